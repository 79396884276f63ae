package oracle.spatial.wfs;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.ws.Util;

public class WFSUtilDAO {
  
  private static final Logger logger = Logger.getLogger(WFSUtilDAO.class.getName());
  
  /**
   * Calls the database lock package to restart the expiry of the given lock token. The statement
   * is closed in every case, but SQLException still propagates.
   */
  public static void resetTokenExpiry (Connection c, String lid) throws SQLException {
    CallableStatement cstmt = null;
    try {
      String sql = "begin MDSYS.SDO_WFS_LOCK.resetTokenExpiry(?); end; ";
      
      cstmt = c.prepareCall(sql);
      cstmt.setString(1, lid);
      
      logger.log(Level.FINEST,"DB Command: {0}", sql);
      logger.log(Level.FINEST,"Parameter 1: {0}", lid);
      
      cstmt.execute();
    } finally {
      Util.close(cstmt);
    }
  }

	/**
	 * Returns j_geom unchanged when it is already in the target SRID. Otherwise it returns the
	 * database transform, or null if the query returns no row or the transform fails.
	 */
	public static JGeometry transformGeom(Connection connection, JGeometry j_geom,
			String destsrid) {

		int srid = -1;

        logger.log(Level.FINEST,"destsrid: {0}", destsrid);
		// Accepts a bare number such as "4326" or a prefixed form such as "EPSG:4326"; everything
		// after the first colon is parsed, so "EPSG:4326" gives 4326. A value that is not numeric
		// throws NumberFormatException.
		if (destsrid.indexOf(":") < 0) {
			srid = Integer.parseInt(destsrid);
		} else {
			srid = Integer.parseInt(destsrid
					.substring(destsrid.indexOf(":") + 1));
		}
        logger.log(Level.FINEST,"srid: {0}", srid);
        logger.log(Level.FINEST,"j_geom.getSRID(): {0}", j_geom.getSRID());
		// If it is same returning same j_geom or else do querying to the database.
		if (srid == j_geom.getSRID()) {
			return j_geom;
		} else {
      // The guard avoids building the full geometry strings when FINEST is off.
      if (logger.isLoggable(Level.FINEST)) {
        logger.log(Level.FINEST,"SRID : ********* : {0}",srid);
        logger.log(Level.FINEST,"destSRID : ********* : {0}",destsrid);
        logger.log(Level.FINEST,"geom: {0}", j_geom.toString());
        logger.log(Level.FINEST,"geom full: {0}", j_geom.toStringFull());
      }
			PreparedStatement stmt = null;
			JGeometry result = null;
			ResultSet result_set = null;
			try {
				stmt = connection
						.prepareStatement("select mdsys.sdo_cs.transform(?, ?) from dual");
				stmt.setObject(1, JGeometry.storeJS(j_geom, connection));
				stmt.setInt(2, srid);
				result_set = stmt.executeQuery();
				if (result_set.next()) {
					result = JDBCAdapter.getJGeometry(result_set.getObject(1));
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE,"exception on transform " + j_geom.toStringFull() + " to " + srid,
						e);
				// On any failure no geometry is returned, as when the query returns no row.
				return null;
			} finally {
				Util.close(result_set, stmt);
			}
			return result;
		}
	}
}
