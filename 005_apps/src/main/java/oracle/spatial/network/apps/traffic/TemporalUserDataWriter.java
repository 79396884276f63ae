/*
 * Builds one serialized record per network partition that holds each link's time-dependent speed
 * data, and stores it as a BLOB row in a user-data table. writeTemporalUserDataForAllPartition
 * recreates that table, reads the link and partition table names, the pattern count and the speed
 * unit from metadata, then calls writeTemporalUserData for every partition id in range. That
 * method gathers three link groups through the three query helpers and writes them into the
 * partition's BLOB. The helpers scale each stored speed series to meters per second and reduce it
 * with computeCostsMap. Errors are mostly logged and swallowed, so a failed partition does not
 * stop the others.
 */
package oracle.spatial.network.apps.traffic;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import oracle.jdbc.OracleArray;
import oracle.jdbc.OracleBlob;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

public class TemporalUserDataWriter
{
  private static final Logger log = Logger.getLogger(TemporalUserDataWriter.class.getName());

  // Key 0 holds the maximum speed; the other keys (1-based indices) hold only the speeds that differ from it.
  public static Map<Integer,Float> computeCostsMap(final float[] speedSeries) {

    Map<Integer,Float> costMap = new HashMap<Integer,Float>();

    try {
      // A null or empty series throws here. The catch below logs it and the method returns an
      // empty map, which is what the link readers store for a pattern whose speed array is NULL.
      float maxspeed = speedSeries[0];
      for (int i = 1; i < speedSeries.length; i++) {
        if (speedSeries[i] > maxspeed) maxspeed = speedSeries[i];
      }

      costMap.put(0, maxspeed);

      // Example: the series [10, 20, 20, 15] has maximum 20, so the map becomes {0=20, 1=10,
      // 4=15}, and positions 2 and 3 are implied by key 0.
      for (int i = 0; i < speedSeries.length; i++) {
        // The test is exact float equality, so a value that differs from the maximum only by
        // rounding is still stored explicitly.
        if (speedSeries[i] != maxspeed)
          costMap.put(i+1, speedSeries[i]);
      }

    } catch (Exception ex) {
      log.error("Error while compressing the speed series.");
      ex.printStackTrace();
    }

    return costMap;
  }

  /**
   * Reads the links whose start and end nodes both lie in partition_id and returns one
   * TemporalLink per link, each with a cost map per pattern. On any exception it logs the last
   * link id read and returns the links collected before the failure.
   */
  private static Vector getInternalLinksInPartition(Connection conn, String linkTableName, String partTableName, String speedTableName, int numPatterns, int partition_id, float factor) {

    Vector vInternalLinksInPartition = new Vector();
    long lid = 0;

    try {

      String qualifiedPartTableName = Util.enquoteTableName(conn,  partTableName);
      String qualifiedSpeedTableName = Util.enquoteTableName(conn, speedTableName);
      String qualifiedLinkTableName = Util.enquoteTableName(conn, linkTableName);

      // A missing table is only logged; the query below still runs, and its failure is handled by
      // the catch.
      if (!tableExists(conn, qualifiedPartTableName))
        log.error(qualifiedPartTableName + " does not exist!!");
      else if (!tableExists(conn, qualifiedSpeedTableName))
        log.error(qualifiedSpeedTableName + " does not exist!!");
      else if (!tableExists(conn, qualifiedLinkTableName))
        log.error(qualifiedLinkTableName + " doesnot exist!!");


      // Each link read in this call receives its own map, keyed by pattern id.
      Map xcostMap = null;

      // Query to retrieve information about the internal links of the partition
      PreparedStatement pstmt1 = null;

      ResultSet rset1 = null;
      int xpart_id = -1;
      float len = 0;
      short s = 0;
      short f = 0;
      int xtpid = -1;

      xcostMap = new HashMap();
      String tpidC = "";

      // Builds the per-pattern column list. For numPatterns 2 it is
      // ls.tp_id_1,ls.link_speed_series_1,ls.tp_id_2,ls.link_speed_series_2, appended after the
      // eight fixed columns.
      for (int i = 1; i <= numPatterns; i++) {
        tpidC += "ls.tp_id_"+i + "," + "ls.link_speed_series_"+i;

        if (i< numPatterns)
          tpidC += ",";
      }

      // The p1/p2 self-join on the partition table keeps only links whose two endpoints share the
      // requested partition. The inner join also drops links that have no row in the speed table.
      pstmt1 = conn.prepareStatement("SELECT l.link_id,l.start_node_id,l.end_node_id,l.link_level," +
          "p1.partition_id,l.length,l.s,l.f,"+tpidC+ " FROM "+ qualifiedLinkTableName + " l," +
        qualifiedPartTableName + " p1," + qualifiedPartTableName +
         " p2, "+  qualifiedSpeedTableName + " ls WHERE "+
          "l.link_id = ls.link_id AND " +
          " l.start_node_id=p1.node_id AND l.end_node_id=p2.node_id AND "+
          "p1.partition_id=p2.partition_id AND p1.partition_id=?");

      pstmt1.setInt(1, partition_id);
      rset1 = pstmt1.executeQuery();
      while (rset1.next()) {
        lid    = rset1.getLong(1);
        long start_node_id = rset1.getLong(2);
        long end_node_id   = rset1.getLong(3);
        int link_level     = rset1.getInt(4);
        xpart_id  = rset1.getInt(5);
        len  = rset1.getFloat(6);
        s    = rset1.getShort(7);
        f    = rset1.getShort(8);
        xcostMap = new HashMap();

        for (int j = 1; j <= numPatterns; j++) {
          // Pattern j's columns follow the eight fixed ones in pairs: for j=1 the id is column 9
          // and the series column 10, and for j=2 they are columns 11 and 12.
          xtpid = rset1.getInt(8 + (j * 2 - 1) );

          OracleArray oarray1 =  (OracleArray) rset1.getObject(8 + (j * 2 ));

          BigDecimal[] bigDSpeedSeries = null;
          float[] xspeedSeries = null;
          // A NULL speed array leaves xspeedSeries null, so computeCostsMap returns an empty map
          // for that pattern.
          if (oarray1 != null) {
            bigDSpeedSeries = (BigDecimal[]) oarray1.getArray();


            xspeedSeries = new float[bigDSpeedSeries.length];        // the array that return here is speed_series_1 or 2 or ..
            for (int k = 0; k < bigDSpeedSeries.length; k++) {
              // Each stored value is scaled by factor into meters per second; for example, 60 with
              // the mph factor becomes about 26.82.
              xspeedSeries[k] = bigDSpeedSeries[k].floatValue() * factor;

            }

          }

          Map<Integer,Float> speed2CostMap = computeCostsMap(xspeedSeries);

          // Pattern ids are the map keys, so if two pattern columns carry the same id, only the
          // later series is kept.
          xcostMap.put(xtpid, speed2CostMap);
        }

        // Internal links carry the same partition id as both their source and target partition.
        TemporalLink tCostLink  = new TemporalLink(lid, start_node_id, end_node_id, link_level, xpart_id, xpart_id,
                                    len, s, f, xcostMap);
        vInternalLinksInPartition.add(tCostLink);
      }
      pstmt1.close();
      rset1.close();
    } catch (Exception ex) {
      log.error("Error while collecting info for user data generation for internal link " + lid + " in Partition " + partition_id);
      ex.printStackTrace();
    }

    return vInternalLinksInPartition;
  }

  /**
   * Reads the links that start in partition_id and end in a different partition, with the same
   * per-pattern cost maps as the internal reader. The query adds one partition column, which
   * shifts every later column by one.
   */
  private static Vector getBoundaryOutLinksForPartition(Connection conn, String linkTableName, String partTableName, String speedTableName, int numPatterns, int partition_id, float factor) {

    Vector vBoundaryOutLinksForPartition = new Vector();
    long lid = 0;

    try {
      String qualifiedPartTableName = Util.enquoteTableName(conn,  partTableName);
      String qualifiedSpeedTableName = Util.enquoteTableName(conn, speedTableName);
      String qualifiedLinkTableName = Util.enquoteTableName(conn, linkTableName);

      if (!tableExists(conn, qualifiedPartTableName))
        log.error(qualifiedPartTableName + " does not exist!!");
      else if (!tableExists(conn, qualifiedSpeedTableName))
        log.error(qualifiedSpeedTableName + " does not exist!!");
      else if (!tableExists(conn, qualifiedLinkTableName))
        log.error(qualifiedLinkTableName + " doesnot exist!!");


      Map xcostMap = null;

      PreparedStatement pstmt1 = null;


      ResultSet rset1 = null;
      int from_part_id = -1;
      int to_part_id = -1;

      float len = 0;
      short s = 0;
      short f = 0;

      int xtpid = -1;

      xcostMap = new HashMap();
      String tpidC = "";

      for (int i = 1; i <= numPatterns; i++) {
        tpidC += "ls.tp_id_"+i + "," + "ls.link_speed_series_"+i;

        if (i< numPatterns)
          tpidC += ",";
      }
      // p1 matches the start node and is fixed to partition_id, while p2 matches the end node; the
      // <> condition excludes internal links.
      pstmt1 = conn.prepareStatement("SELECT l.link_id,l.start_node_id,l.end_node_id,l.link_level, p1.partition_id,p2.partition_id,"+
                 "l.length,l.s,l.f," + tpidC+ " FROM "+ qualifiedLinkTableName + " l," + qualifiedPartTableName + " p1," +
                 qualifiedPartTableName + " p2, " + qualifiedSpeedTableName + " ls WHERE "+
          "l.link_id = ls.link_id AND " +
          "l.start_node_id = p1.node_id AND l.end_node_id=p2.node_id AND p1.partition_id<>p2.partition_id AND p1.partition_id=?");


      pstmt1.setInt(1, partition_id);
      rset1 = pstmt1.executeQuery();

      while (rset1.next()) {

        lid    = rset1.getLong(1);
        long start_node_id = rset1.getLong(2);
        long end_node_id   = rset1.getLong(3);
        int link_level     = rset1.getInt(4);

        from_part_id  = rset1.getInt(5);
        to_part_id = rset1.getInt(6);

        len  = rset1.getFloat(7);
        s    = rset1.getShort(8);
        f    = rset1.getShort(9);

        xcostMap = new HashMap();
        for (int j = 1; j <= numPatterns; j++) {
          // With nine fixed columns, pattern j's id is column 9+2j-1 and its series is column
          // 9+2j, for example columns 10 and 11 for j=1.
          xtpid = rset1.getInt(9 + (j * 2 - 1) );
          OracleArray oarray1 =  (OracleArray) rset1.getObject(9 + (j * 2 ));
          BigDecimal[] bigDSpeedSeries = null;
          float[] xspeedSeries = null;
          if (oarray1 != null) {
            bigDSpeedSeries = (BigDecimal[]) oarray1.getArray();
            xspeedSeries = new float[bigDSpeedSeries.length];
            for (int k = 0; k < bigDSpeedSeries.length; k++) {
              xspeedSeries[k] = bigDSpeedSeries[k].floatValue() * factor;
            }
          }

          Map<Integer,Float> speed2CostMap = computeCostsMap(xspeedSeries);

          xcostMap.put(xtpid, speed2CostMap);
        }

        // The partitions are passed as start partition (the requested one) followed by end
        // partition.
        TemporalLink tCostLink  = new TemporalLink(lid, start_node_id, end_node_id, link_level,
                                    from_part_id, to_part_id, len, s, f, xcostMap);
        vBoundaryOutLinksForPartition.add(tCostLink);
      }

      pstmt1.close();
      rset1.close();
    } catch (Exception ex) {
      log.error("Error while collecting info for user data generation for external link " + lid + " in partition " + partition_id);
      ex.printStackTrace();
    }

    return vBoundaryOutLinksForPartition;
  }


  /**
   * Reads the links that end in partition_id and start in another partition, mirroring the
   * outbound reader.
   */
  private static Vector getBoundaryInLinksForPartition(Connection conn, String linkTableName, String partTableName, String speedTableName, int numPatterns,  int partition_id, float factor) {

    Vector vBoundaryInLinksForPartition = new Vector();
    long lid = 0;

    try {

      String qualifiedPartTableName = Util.enquoteTableName(conn,  partTableName);
      String qualifiedSpeedTableName = Util.enquoteTableName(conn, speedTableName);
      String qualifiedLinkTableName = Util.enquoteTableName(conn, linkTableName);

      if (!tableExists(conn, qualifiedPartTableName))
        log.error(qualifiedPartTableName + " does not exist!!");
      else if (!tableExists(conn, qualifiedSpeedTableName))
        log.error(qualifiedSpeedTableName + " does not exist!!");
      else if (!tableExists(conn, qualifiedLinkTableName))
        log.error(qualifiedLinkTableName + " doesnot exist!!");


      Map xcostMap =null;

      PreparedStatement pstmt1 = null;
      ResultSet rset1 = null;

      int from_part_id = -1;
      int to_part_id = -1;

      float len = 0;
      short s = 0;
      short f = 0;

      int xtpid = -1;
      xcostMap = new HashMap();
      String tpidC = "";

      for (int i = 1; i <= numPatterns; i++) {
        tpidC += "ls.tp_id_"+i + "," + "ls.link_speed_series_"+i;
        if (i< numPatterns)
          tpidC += ",";
      }
      // Here p1 joins the end node and is fixed to partition_id, while p2 joins the start node.
      // Column 5 is therefore the requested partition and column 6 is the link's start partition.
      pstmt1 = conn.prepareStatement("SELECT l.link_id,l.start_node_id,l.end_node_id,l.link_level, " +
          "p1.partition_id,p2.partition_id,l.length,l.s,l.f,"+tpidC+ " FROM "+ qualifiedLinkTableName + " l," +
                 qualifiedPartTableName + " p1," + qualifiedPartTableName + " p2," + qualifiedSpeedTableName + " ls "+
          "WHERE l.link_id=ls.link_id AND l.end_node_id=p1.node_id AND "+
          "l.start_node_id=p2.node_id AND p1.partition_id<>p2.partition_id AND p1.partition_id=?");

      pstmt1.setInt(1, partition_id);
      rset1 = pstmt1.executeQuery();

      while (rset1.next()) {

        lid    = rset1.getLong(1);

        long start_node_id = rset1.getLong(2);
        long end_node_id   = rset1.getLong(3);

        int link_level     = rset1.getInt(4);

        from_part_id  = rset1.getInt(5);

        to_part_id = rset1.getInt(6);

        len  = rset1.getFloat(7);
        s    = rset1.getShort(8);
        f    = rset1.getShort(9);


        xcostMap = new HashMap();
        for (int j = 1; j <= numPatterns; j++) {
          xtpid = rset1.getInt(9 + (j * 2 - 1) );

          OracleArray oarray1 =  (OracleArray) rset1.getObject(9 + (j * 2 ));

          BigDecimal[] bigDSpeedSeries = null;
          float[] xspeedSeries = null;
          if (oarray1 != null) {
            bigDSpeedSeries = (BigDecimal[]) oarray1.getArray();
            xspeedSeries = new float[bigDSpeedSeries.length];
            for (int k = 0; k < bigDSpeedSeries.length; k++) {
              xspeedSeries[k] = bigDSpeedSeries[k].floatValue() * factor;
            }
          }

          Map<Integer,Float> speed2CostMap = computeCostsMap(xspeedSeries);

          xcostMap.put(xtpid, speed2CostMap);
        }

        // The two ids are passed swapped, so the constructor receives the start node's partition
        // first and the requested end partition second, the same order the outbound reader uses.
        TemporalLink tCostLink  = new TemporalLink(lid, start_node_id, end_node_id, link_level,
                                         to_part_id, from_part_id,
                                         len, s, f, xcostMap);
        vBoundaryInLinksForPartition.add(tCostLink);
      }
      rset1.close();
      pstmt1.close();
    } catch (Exception ex) {
      log.error("Error while collecting info for user data generation for external link " + lid + " in partition " + partition_id);
      ex.printStackTrace();
    }

    return vBoundaryInLinksForPartition;
  }


  /**
   * Writes one partition's BLOB. A row with an empty BLOB is inserted, then reselected FOR UPDATE
   * to lock it and obtain a writable locator, and then filled through an object stream. The table
   * must already exist and should hold no earlier row for this partition, because the select reads
   * only the first matching row.
   */
  public void writeTemporalUserData(Connection conn, String userDataTableName, String linkTableName,
                          String partTableName, String speedTableName, int numPatterns, int partition_id, float factor) {

    long lid = 0;

    try {


      String qualifiedUserDataTableName = Util.enquoteTableName(conn, userDataTableName);
      String qualifiedPartTableName = Util.enquoteTableName(conn,  partTableName);
      String qualifiedLinkTableName = Util.enquoteTableName(conn, linkTableName);
      String qualifiedSpeedTableName = Util.enquoteTableName(conn, speedTableName);


      Vector vInternalLinksInPartition = new Vector();
      Vector vBoundaryOutLinksForPartition = new Vector();
      Vector vBoundaryInLinksForPartition = new Vector();

      Vector vInternal = null;
      Vector vBoundaryOut= null;
      Vector vBoundaryIn = null;

      log.info("Generating User Data for Partition " + partition_id);

      // Each reader handles its own errors, so a failed query yields an empty or partial vector
      // here rather than an exception.
      vInternal = getInternalLinksInPartition(conn, qualifiedLinkTableName, qualifiedPartTableName,
                                                   qualifiedSpeedTableName, numPatterns, partition_id, factor);
      vInternalLinksInPartition = vInternal;

      vBoundaryOut = getBoundaryOutLinksForPartition(conn, qualifiedLinkTableName, qualifiedPartTableName,
                                                  qualifiedSpeedTableName, numPatterns, partition_id, factor);
      vBoundaryOutLinksForPartition = vBoundaryOut;


      vBoundaryIn = getBoundaryInLinksForPartition(conn, qualifiedLinkTableName, qualifiedPartTableName,
                                                   qualifiedSpeedTableName, numPatterns, partition_id, factor);
      vBoundaryInLinksForPartition = vBoundaryIn;

      PreparedStatement pstmt = null;

      // Auto-commit is off, so the inserted row and its BLOB content are committed together at the
      // end; any exception before then skips the commit.
      conn.setAutoCommit(false);

      pstmt = conn.prepareStatement(
                     "INSERT INTO " + qualifiedUserDataTableName +
                      " (partition_id, blob)  VALUES  (?, "+
                      "EMPTY_BLOB())");

      pstmt.setInt(1, partition_id);

      int nRows = pstmt.executeUpdate();

      log.debug("" + nRows + " row(s) updated in the user data table " + qualifiedUserDataTableName);
      pstmt.close();


      pstmt = conn.prepareStatement("SELECT blob FROM " +
                                    qualifiedUserDataTableName +
                                    " WHERE partition_id = ? "
                                    + " FOR UPDATE");


      pstmt.setInt(1, partition_id);
      ResultSet rset = pstmt.executeQuery();

      rset.next();
      OracleBlob blob = (OracleBlob)rset.getBlob(1);
      pstmt.close();


      // Stream layout: an int partition id and an int total link count. Then, for each link in
      // internal, outbound and inbound order, a long link id and an int flag, followed by the
      // serialized cost map when the flag is 1.
      OutputStream os = blob.setBinaryStream(1L);
      ObjectOutputStream oos = new ObjectOutputStream(os);
      oos.writeInt(partition_id);

      // A partition without internal links throws after the partition id has been written, so the
      // commit is skipped even when boundary links exist.
      if (vInternalLinksInPartition == null || vInternalLinksInPartition.size() == 0) {
        log.error("No internal links in partition " + partition_id);
        throw new Exception("No internal links in partition " + partition_id);
      }

      else {
        log.debug("Partition ID : " + partition_id + "; Internal links :: " + vInternalLinksInPartition.size() +
                            "; In-boundary Links :: " + vBoundaryInLinksForPartition.size() +
                            "; Out-boundary links :: " + vBoundaryOutLinksForPartition.size() + ";");


        // The count covers all three groups; for example, 40 internal, 3 outbound and 5 inbound
        // links give 48 entries.
        oos.writeInt(vInternalLinksInPartition.size() + vBoundaryOutLinksForPartition.size() + vBoundaryInLinksForPartition.size());

      }

      log.debug("***Generating user data information for Links for partition " + partition_id + "***");

    if (vInternalLinksInPartition.size() > 0) {
      for (int i=0; i<vInternalLinksInPartition.size(); i++) {

          TemporalLink tCostLink = (TemporalLink) vInternalLinksInPartition.elementAt(i);

          lid =  tCostLink.getLinkId();
          oos.writeLong(tCostLink.getLinkId());

          // A null cost map is written as flag 0 with no object, so the flag tells whether an
          // object follows the link id.
          Map xlinkCostMap = tCostLink.getLinkCostMapWithDay();
          if (xlinkCostMap == null)
            oos.writeInt(0);
          else {
            oos.writeInt(1);
            oos.writeObject(xlinkCostMap);
          }
      }
    }

    if (vBoundaryOutLinksForPartition.size() > 0) {
    for (int i=0; i<vBoundaryOutLinksForPartition.size(); i++) {
        TemporalLink tCostLink = (TemporalLink) vBoundaryOutLinksForPartition.elementAt(i);
        lid =  tCostLink.getLinkId();
        oos.writeLong(tCostLink.getLinkId());

        Map xlinkCostMap = tCostLink.getLinkCostMapWithDay();
        if (xlinkCostMap == null)
          oos.writeInt(0);
        else {
          oos.writeInt(1);
          oos.writeObject(xlinkCostMap);
        }
      }
    }

    if (vBoundaryInLinksForPartition.size() > 0) {
    for (int i=0; i<vBoundaryInLinksForPartition.size(); i++) {

        TemporalLink tCostLink = (TemporalLink) vBoundaryInLinksForPartition.elementAt(i);

        lid =  tCostLink.getLinkId();
        oos.writeLong(tCostLink.getLinkId());

        Map xlinkCostMap = tCostLink.getLinkCostMapWithDay();
        if (xlinkCostMap == null)
          oos.writeInt(0);
        else {
          oos.writeInt(1);
          oos.writeObject(xlinkCostMap);
        }
      }
    }

      os.close();
      rset.close();

      conn.commit();
    } catch (Exception ex) {
      // lid is the last link whose record was started, or 0 if the failure came before the link
      // loops.
      log.error("User Data Generation failed for partition " + partition_id + "; Check Link " + lid );
      ex.printStackTrace();
    }
  }

 /**
  * Counts rows in the TAB view whose TNAME equals the upper-cased name after Util.checkSQLName
  * with a 128-character limit. Any exception gives false.
  */
 private static boolean tableExists(Connection con, String tableName) {

   boolean tableExists = false;

   try {
      PreparedStatement pstmt =  con.prepareStatement("SELECT COUNT(*) FROM TAB WHERE TNAME = ? ");

      String checkTName = Util.checkSQLName(tableName.toUpperCase(),128);
      pstmt.setString(1, checkTName);

      ResultSet rset = pstmt.executeQuery();

      if (rset.next()) {

        int nCount = rset.getInt(1);

        if (nCount != 0)
          tableExists = true;
      }

      rset.close();
      pstmt.close();

    } catch (Exception ex) {
      ex.printStackTrace();

    }
    return tableExists;
 }

  /**
   * Rebuilds the user-data table from scratch and fills it for every partition of the named
   * network. Each metadata query reads only its first row; if no row exists, the following getter
   * throws and the catch logs it.
   */
  public void writeTemporalUserDataForAllPartition(Connection conn, String inputNetworkName, String userDataTableName) throws SQLException
  {
    Vector vInternalLinksInPartition = new Vector();
    Vector vBoundaryOutLinksForPartition = new Vector();
    Vector vBoundaryInLinksForPartition = new Vector();

    String qualifiedNetworkName = Util.enquoteNameSQLName(conn, inputNetworkName);
    String qualifiedUserDataTableName = Util.enquoteTableName(conn, userDataTableName);

    try {
      // An existing table is dropped with PURGE, so rows from an earlier run cannot mix with the
      // new ones.
      if (tableExists(conn, qualifiedUserDataTableName)) {
        log.info("Dropping existing user data table " + qualifiedUserDataTableName);
        PreparedStatement pstmt = conn.prepareStatement("DROP TABLE " +qualifiedUserDataTableName + " PURGE");
        ResultSet rset = pstmt.executeQuery();
        conn.commit();
      }


      log.info("Creating User data table " + qualifiedUserDataTableName);
      PreparedStatement pstmt = conn.prepareStatement(
              "CREATE TABLE " + qualifiedUserDataTableName +
              " (partition_id number, blob BLOB)");
      ResultSet rset = pstmt.executeQuery();
      conn.commit();


      PreparedStatement pstmt1 = conn.prepareStatement("SELECT link_table_name,partition_table_name " +
              " FROM  user_sdo_network_metadata "+
              " WHERE network = ? ");
      pstmt1.setString (1,  qualifiedNetworkName.toUpperCase());

     ResultSet rset1 = pstmt1.executeQuery();
     rset1.next();

    String qualifiedLinkTableName = Util.enquoteTableName(conn,  rset1.getString(1));
    String qualifiedPartTableName = Util.enquoteTableName(conn,  rset1.getString(2));

    rset1.close(); pstmt1.close();


    String rawSpeedTableName = qualifiedNetworkName+"_LINK_SPEED$";

    // num_patterns comes from the first row of the speed table and sets how many tp_id/series
    // column pairs the three readers select.
    pstmt1 = conn.prepareStatement("SELECT num_patterns FROM "+rawSpeedTableName);
    rset1 = pstmt1.executeQuery();

    rset1.next();
    int NP = rset1.getInt(1);
    rset1.close(); pstmt1.close();

    pstmt1 = conn.prepareStatement("SELECT traf_attr_unit FROM ndm_traffic_metadata");
    rset1 = pstmt1.executeQuery();

    rset1.next();
    String trafUnit = rset1.getString(1);
    rset1.close(); pstmt1.close();

    // Example: 60 mph times 1609.344/3600 (about 0.44704) gives about 26.82 m/s, and 90 kmph times
    // about 0.2778 gives 25 m/s. An unknown unit keeps values unchanged, and a NULL unit throws at
    // the first comparison, which ends the whole run in the catch.
    float factor = 1.0f;

    // Converts the stored speeds to meters per second
    if (trafUnit.equalsIgnoreCase("mps"))
      factor = 1.0f;
    else if (trafUnit.equalsIgnoreCase("mph"))
      factor = 1609.344f / 3600.0f;
    else if (trafUnit.equalsIgnoreCase("kmph"))
      factor = 1000.0f / 3600.0f;
    else
      factor = 1.0f;


    // A partition table with no rows yields NULL bounds, which getInt reads as 0, so the loop runs
    // once for id 0.
    pstmt1 = conn.prepareStatement("SELECT min(partition_id), max(partition_id)  FROM " + qualifiedPartTableName);
    rset1 = pstmt1.executeQuery();
    rset1.next();
    int minValue = rset1.getInt(1);
    int maxValue = rset1.getInt(2);
    rset1.close(); pstmt1.close();


    int minPartID = minValue;
    int maxPartID = maxValue;

    log.info("Min partition ID :: " + minPartID + "  Max partition ID :: " + maxPartID);

    // Every integer between the bounds is visited; for example, ids 1 to 5 give five calls even if
    // some ids are unused. Such ids fail inside writeTemporalUserData on the missing internal
    // links, are logged there, and the loop moves on.
    for (int i = minPartID; i <= maxPartID; i++) {
      int xpartID = i;
      log.debug("Creating user data for partition " + xpartID);
          writeTemporalUserData(conn, qualifiedUserDataTableName, qualifiedLinkTableName, qualifiedPartTableName,
                                                   rawSpeedTableName, NP, xpartID, factor);
        }
       }
      catch(Exception ex) {
          ex.printStackTrace();
     }

  }
}
