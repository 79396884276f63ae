package oracle.spatial.wcs.dao;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.wcs.ExceptionHandler;
import oracle.spatial.wcs.beans.coverage.AbstractCoverage;
import oracle.spatial.wcs.beans.coverage.CapabilitiesCoverage;
import oracle.spatial.wcs.beans.coverage.CoverageBuilder;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200;
import oracle.spatial.wcs.util.DBUtil;
import oracle.spatial.wcs.util.SessionBasedLogging;

/*******************************************
 *
 * Justification: DBDAO a DAOInterface Implementation that uses a oracle database to
 * access coverages
 *
 ******************************************/

public class DBDAO implements DAOInterface {
	private static final Logger logger = Logger.getLogger(DBDAO.class.getName());

	/**
	 * DESCRIBE_COVERAGES Function Call: array
	 */
	private static final String DESCRIBE_COVERAGES = "SELECT * FROM TABLE(MDSYS.SDO_WCS.describeCoverage(?))";

	/**
	 * {COVERAGE_TYPE getCoverage (service, coverageId, version, request, format,
	 * subType, georaster)}
	 */
	private static final String GET_COVERAGE = "{CALL MDSYS.SDO_WCS.getCoverage(?,?,?,?,?,?,?)}";

	/**
	 * COVERAGES_FOR_CAPABILITIES Function listing the coverages for GetCapabilities
	 */
	private static final String COVERAGES_FOR_CAPABILITIES = "SELECT * FROM TABLE(MDSYS.SDO_WCS.getCapabilities)";

	private static final String DELETE_TEMP_GEORASTER = "{CALL MDSYS.SDO_WCS.deleteTempGeoraster(?)}";

	private static final String SUPPORTED_CRS = "SELECT SRID FROM SDO_COORD_REF_SYS WHERE COORD_REF_SYS_KIND = 'PROJECTED' OR COORD_REF_SYS_KIND = 'GEOGRAPHIC2D' ORDER BY SRID";

	private static final String STRING_ARRAY = "SDO_STRING2_ARRAY";

	/**
	 * Gets a listing with all coverages to be used in GetCapabilities
	 * 
	 * @return array of capability coverages
	 */
	@Override
	public CapabilitiesCoverage[] getCoveragesForCapabilities() {
		List<CapabilitiesCoverage> l = new ArrayList<CapabilitiesCoverage>();
		Connection conn = null;
		Statement statement = null;
		ResultSet rs = null;
		try {
			conn = DBUtil.getConnection();
			statement = conn.createStatement();
			rs = statement.executeQuery(COVERAGES_FOR_CAPABILITIES);
			while(rs.next()) {
				// Column 3 is the WGS84 extent and may be null, in which case the coverage gets no
				// WGS84BoundingBox.
				Object wgs84 = rs.getObject(3);
				double[] wgs84Coords = null;
				if(wgs84 != null) {wgs84Coords = JDBCAdapter.getJGeometry(wgs84).getOrdinatesArray();}
				// Column 4, the native extent, is dereferenced without a null check, so it must
				// always be present.
				JGeometry geom = JDBCAdapter.getJGeometry(rs.getObject(4));
				double[] ordinates = geom.getOrdinatesArray();
				// Ordinates are read as [minX, minY, maxX, maxY]; for 1 2 3 4 the corners become
				// "1.0 2.0" and "3.0 4.0".
				l.add(new CapabilitiesCoverage(
					rs.getString(1), rs.getString(2),
					wgs84 != null
						?new GetCapabilitiesResponseV200.WGS84BoundingBox(wgs84Coords[0] + " " + wgs84Coords[1], wgs84Coords[2] + " " + wgs84Coords[3])
						:null, 
					new GetCapabilitiesResponseV200.BoundingBox(ordinates[0] + " " + ordinates[1], ordinates[2] + " " + ordinates[3],
						                    geom.getSRID() == 0 ? null : "http://www.opengis.net/def/crs/EPSG/0/" + geom.getSRID(), 
						                    String.valueOf(geom.getDimensions()))));
			}
		} catch (SQLException e) {
			// A SQL error is only logged, so GetCapabilities still returns whatever coverages were
			// read before the failure.
			logger.log(Level.SEVERE, "Error discovering coverages ", e);
		}finally {
        	    DBUtil.close(rs);
    	        DBUtil.close(statement);
    	        DBUtil.close(conn);
		}
		return l.toArray(new CapabilitiesCoverage[l.size()]);
	}

	/**
	 * Gets a coverage usually the byte array of an image file
	 * 
	 * @param coverageId
	 *            the id of the coverage to retrieve
	 * @param service
	 *            MUST BE WCS as defined by the standard
	 * @param version
	 *            version of the request as defined by the standard
	 * @param request
	 *            get coverage
	 * @param format
	 *            format of the target image file
	 * @return AbstractCoverage
	 * @throws OWSException
	 *             for DB and other issues
	 */
	@Override
	public AbstractCoverage getCoverage(String coverageId, String service, String version, String request, String format)
			throws OWSException {
		// Logs the raw request parameters for this session before touching the database.
		SessionBasedLogging
				.log(coverageId + ' ' + service + ' ' + version + ' ' + request + ' ' + format);
		Connection conn = null;
		CallableStatement statement = null;
		Blob coverage = null;
		String coverageType = null;
		try {
			conn = DBUtil.getConnection();
			statement = conn.prepareCall(GET_COVERAGE);
			statement.setString(1, service);
			statement.setString(2, coverageId);
			statement.setString(3, version);
			statement.setString(4, request);
			statement.setString(5, format);
			// Parameter 6 returns the coverage type string and parameter 7 the coverage content as
			// a BLOB.
			statement.registerOutParameter(6, Types.VARCHAR);
			statement.registerOutParameter(7, Types.BLOB);
			statement.execute();
			coverageType = statement.getString(6);
			coverage = statement.getBlob(7);
			SessionBasedLogging.log(coverageType);
			// The connection stays open on success because the coverage built here still reads the
			// BLOB through it; the coverage's release path must close it.
			return CoverageBuilder.getCoverage(coverageId, coverageType, coverage, conn);
		} catch (SQLException e) {
			// Only on failure is the connection closed here, since no coverage will own it.
			DBUtil.close(conn);
			throw ExceptionHandler.generateException(e);
		} finally {
			DBUtil.close(statement);
		}

	}

	/**
	 * Describes requested coverages.
	 * 
	 * @param ids
	 *            array of ids of coverages. Must not be null. Length must be
	 *            greater than zero.
	 * @return array of coverages .
	 * @throws OWSException
	 */
	@Override
	public AbstractCoverage[] describeCoverages(String[] ids) throws OWSException {
		// A null or empty id list is rejected before any connection is opened.
		if (ids == null || ids.length == 0) {
			throw new OWSException();
		} else {
			List<AbstractCoverage> l = new ArrayList<AbstractCoverage>();
			OracleConnection conn = null;
			Array array = null;
			PreparedStatement statement = null;
			ResultSet rs = null;
			try {
				conn = JDBCAdapter.getOracleConnection(DBUtil.getConnection());
				// Binding the ids as an SDO_STRING2_ARRAY needs the Oracle-specific connection,
				// hence the unwrap above.
				array = conn.createOracleArray(STRING_ARRAY, ids);
				statement = conn.prepareStatement(DESCRIBE_COVERAGES);
				statement.setArray(1, array);
				rs = statement.executeQuery();
				// Each result row becomes one described coverage; ids that match nothing simply
				// give fewer rows.
				while (rs.next()) {
					l.add(CoverageBuilder.getDescribeCoverage(rs));
				} 
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Error Describing Coverage", e);
				throw ExceptionHandler.generateException(e);
			} finally {
				DBUtil.close(rs);
				DBUtil.close(statement);
				DBUtil.close(conn);
			}
			return l.toArray(new AbstractCoverage[l.size()]);
		}
	}

	/**
	 * Errors, including a non-numeric id that fails Integer.parseInt, are logged and swallowed so
	 * cleanup never fails the caller.
	 */
	@Override
	public void deleteTemporaryRaster(String georasterId) {
		Connection conn = null;
		CallableStatement statement = null;

		try {
			conn = DBUtil.getConnection();
			statement = conn.prepareCall(DELETE_TEMP_GEORASTER);
			statement.setInt(1, Integer.parseInt(georasterId));
			statement.execute();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Deleting Temporary Georaster" + georasterId, e);
		} finally {
			DBUtil.close(statement);
			DBUtil.close(conn);
		}
	}

	/**
	 * Adds an EPSG URI for every projected or 2D geographic CRS, in ascending SRID order.
	 */
	@Override
	public void addSupportedCRS(GetCapabilitiesResponseV200.ServiceMetadata sm) throws OWSException {
		Connection conn = null;
		Statement statement = null;
		ResultSet rs = null;
		try {
		    conn = DBUtil.getConnection();
		    statement = conn.createStatement();
		    rs = statement.executeQuery(SUPPORTED_CRS);
		    while (rs.next()) {
			sm.addCrsSupported("http://www.opengis.net/def/crs/EPSG/0/" + rs.getString(1));
		    }
		} catch(Exception e) {
		    // Logged only at FINEST because the error is rethrown as an OWSException for the
		    // caller.
		    logger.log(Level.FINEST, "Error discovering supported CRS", e);
		    throw ExceptionHandler.generateException(e);
		} finally {
		    DBUtil.close(rs);
		    DBUtil.close(statement);
		    DBUtil.close(conn);
		}
	}

}
