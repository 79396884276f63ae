package oracle.spatial.network.apps.multimodal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.Util;

/**
 * This class computes one line geometry per trip of a trip table.
 *
 * The trip table holds one row per stop a trip visits:
 *
 * TRIP_ID          NUMBER
 * STOP_SEQUENCE    NUMBER
 * NODE_ID          NUMBER
 *
 * The line of a trip runs through the points of its stops' nodes (the geometry column of the
 * network's node table) in stop sequence order, and goes into the trip geometry table:
 *
 * TRIP_ID          NUMBER
 * GEOMETRY         SDO_GEOMETRY
 */
public class TripGeometryCalculator
{
  public TripGeometryCalculator() { }

  /**
   * Recreates the trip geometry table and fills it with one line per trip. Trips with fewer than
   * two located stops get no row. Errors are printed.
   */
  public void computeGeometryForTrips(Connection conn, String network, String tripTable,
                                      String tripGeomTable)
  {
    try
    {
      // Every name is checked before it is put into SQL text, with 128 as the length limit.
      network = Util.checkSQLName(network, 128);
      tripTable = Util.checkSQLName(tripTable, 128);
      tripGeomTable = Util.checkSQLName(tripGeomTable, 128);

      // The node table comes from the network metadata, with the default name as fallback.
      String nodeTable = network + "_NODE$";
      // Both sides are upper-cased, so the lookup ignores case. With no row, the default name
      // stays.
      PreparedStatement pstmt = conn.prepareStatement("SELECT node_table_name " +
          " FROM user_sdo_network_metadata WHERE upper(network) = ?");
      pstmt.setString(1, network.toUpperCase());
      ResultSet rset = pstmt.executeQuery();
      if (rset.next())
        nodeTable = rset.getString(1);
      rset.close();
      pstmt.close();
      // A name read from the metadata also goes into SQL text, so it is checked too.
      nodeTable = Util.checkSQLName(nodeTable, 128);

      // An existing table is dropped, so every run replaces the previous results.
      if (tableExists(conn, tripGeomTable))
      {
        pstmt = conn.prepareStatement("DROP TABLE " + tripGeomTable + " PURGE");
        rset = pstmt.executeQuery();
        rset.close();
        pstmt.close();
      }
      pstmt = conn.prepareStatement("CREATE TABLE " + tripGeomTable +
          " (trip_id number, geometry sdo_geometry) NOLOGGING");
      rset = pstmt.executeQuery();
      rset.close();
      pstmt.close();

      PreparedStatement insert = conn.prepareStatement("INSERT INTO " + tripGeomTable +
          " (trip_id, geometry) VALUES (?, ?)");
      // Ordering by trip, then stop sequence, lets the loop cut trips where the id changes and
      // keeps stops in order. Stops whose node has no geometry or no row drop out of the join.
      pstmt = conn.prepareStatement("SELECT t1.trip_id, t2.geometry " +
          " FROM " + tripTable + " t1, " + nodeTable + " t2 " +
          " WHERE t1.node_id = t2.node_id AND t2.geometry IS NOT NULL " +
          " ORDER BY t1.trip_id, t1.stop_sequence");
      rset = pstmt.executeQuery();
      List<JGeometry> points = new ArrayList<JGeometry>();
      long tripId = 0;
      while (rset.next())
      {
        // A new trip id writes out the previous trip's points first.
        if (!points.isEmpty() && rset.getLong(1) != tripId)
        {
          insertTrip(conn, insert, tripId, points);
          points.clear();
        }
        tripId = rset.getLong(1);
        points.add(JGeometry.loadJS((Struct)rset.getObject(2)));
      }
      // Writes out the last trip. With no rows the list is empty and nothing is inserted.
      insertTrip(conn, insert, tripId, points);
      rset.close();
      pstmt.close();
      insert.close();
      // There is one commit, at the end. After an exception nothing here commits or rolls back.
      conn.commit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /** Inserts the line through the points of one trip, if it has two points or more. */
  private static void insertTrip(Connection conn, PreparedStatement insert, long tripId,
                                 List<JGeometry> points) throws Exception
  {
    if (points.size() < 2)
      return;
    // The dimension and SRID come from the first point. Every point must have at least dim
    // ordinates.
    int dim = points.get(0).getDimensions();
    double[] ordinates = new double[points.size()*dim];
    // Example: points (1, 10) and (3, 30) with dim 2 give ordinates 1, 10, 3, 30.
    for (int i = 0; i < points.size(); i++)
      System.arraycopy(points.get(i).getPoint(), 0, ordinates, i*dim, dim);
    JGeometry line =
      JGeometry.createLinearLineString(ordinates, dim, points.get(0).getSRID());
    insert.setLong(1, tripId);
    insert.setObject(2, JGeometry.storeJS(line, conn));
    insert.executeUpdate();
  }

  private static boolean tableExists(Connection conn, String tableName)
  {
    boolean ret = false;
    try
    {
      // If the query fails, the table counts as absent.
      PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM TAB WHERE TNAME = ? ");
      ps.setString(1, tableName.toUpperCase());
      ResultSet rset = ps.executeQuery();
      if (rset.next())
        ret = rset.getInt(1) != 0;
      rset.close();
      ps.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return ret;
  }
}
