/*
 * Validates the traffic data version and caches it in a static field. The constructor reads
 * NDM_TRAFFIC_DATA_VERSION when that table exists, checks that it holds one row with a supported
 * major version, and stores the value for getTrafficDataVersion.
 */
package oracle.spatial.network.apps.traffic;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.spatial.network.lod.LODNetworkException;

public class TrafficDataVersion
{
  private static String dataVersion = "11.2.0.3.1";

  public TrafficDataVersion(Connection conn)
  {
    String message = null;
    String version = dataVersion;
    try {
      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery(
        "SELECT COUNT(*) FROM TAB where TNAME='NDM_TRAFFIC_DATA_VERSION'");
      if (rs.next() && rs.getInt(1) > 0) {
        rs = stmt.executeQuery("SELECT data_version FROM " +
                               "NDM_TRAFFIC_DATA_VERSION");
        if (rs.next())
          version = rs.getString(1);
        // Only the text before the first dot is compared, so "11.2" passes and "12.1" fails. A
        // version without a dot makes substring throw, which ends as a RuntimeException.
        if (version.substring(0, version.indexOf(".")).compareTo("11")
          != 0)
          message = "unsupported data version " + version;
        if (rs.next() && message == null)
          message = "Muliple data versions found in table";
      }
      if (message != null)
        throw new LODNetworkException(
          "Traffic data version table corrupted: " + message);
      dataVersion = version;
      rs.close();
      stmt.close();
      // The caller's connection is closed here, but only on success.
      conn.close();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
  }

  public static String getTrafficDataVersion() 
  {
    return dataVersion;
  }
}
