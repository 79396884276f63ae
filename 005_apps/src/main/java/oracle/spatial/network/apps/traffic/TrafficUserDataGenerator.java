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
import java.util.TimeZone;
import java.util.Vector;

import oracle.jdbc.OracleArray;
import oracle.jdbc.OracleBlob;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

/** This class is to generate the user data for
 * Pattern-aware shortest path and nearest neighbor routing algorithms.
 * The user data for every partiton will be stored in the user data table
 * with type blob and following format.
 * <p>
 * 1. Partition ID
 * <p>
 * 2. No of links combining all three categories internal, in-boundary
 * and out-boundary.
 * <p>
 * 3. For each link data is stored as link-id, a flag telling whether a
 * cost map follows, and the map from predictor-id to costmap
 * <p> costmap is converted to a hashmap
 */
public class  TrafficUserDataGenerator
{

  /**
   * Start time index of the time series. starts from 0
   */
  private int startTimeIndex;
  /**
   * End time index of the time series.
   * <br>Note: startTimeIndex:endTimeIndex are used as (s:e+1) to iterate over time series.
   */
  private int endTimeIndex;
  /**
   * Number of intervals in the sampling
   */
  private int numIntervals;
  /**
   * Time zone
   */
  private TimeZone est = TimeZone.getTimeZone("US/Eastern");

  private static final Logger log
    = Logger.getLogger(TrafficUserDataGenerator.class.getName());

  /**
   * Creates an empty traffic user data generator
   */
  public TrafficUserDataGenerator(){}

  /**
   * Creates a traffic user data generator for the given range of
   * time indexes of the speed series
   */
  public TrafficUserDataGenerator(int startTimeIndex, int endTimeIndex)
  {
    // Assigning two ints cannot throw, so this catch never runs.
    try {
      this.startTimeIndex = startTimeIndex;
      this.endTimeIndex = endTimeIndex;   
    }
    catch(Exception e){
      e.printStackTrace();
    }
  }

  //treat -1 specially
  /**
   * Compresses a speed series into a map: key 0 holds the maximum speed,
   * key i+1 holds the speed of interval i when it differs from the maximum.
   * @param speedSeries  Time series speed for each time interval
   * @return Map
   */
  public static Map<Integer, Float> computeCostsMap(float[] speedSeries)
  {
    Map<Integer,Float> map = new HashMap<Integer, Float>();
    //find the 'maxSpeed'
    try {
      // An empty series throws here. The exception is logged and the returned map is then empty,
      // with not even key 0 set.
      float maxSpeed = speedSeries[0];
      for(int i=1; i< speedSeries.length; i++) {
        // A -1 marker can never be the maximum unless every sample is -1. In that case key 0 holds
        // -1 and no other key is added.
        if(speedSeries[i]>maxSpeed) {
          maxSpeed = speedSeries[i];
        }
      }
      // Key 0 holds the maximum and key i+1 holds interval i, so interval keys are shifted by one.
      // For example, {10, 20, 15} gives {0=20, 1=10, 3=15}. Interval 1 equals the maximum and is
      // left out, so a reader must fall back to key 0 for any interval key that is absent.
      map.put(0, maxSpeed);
      for(int i=0; i<speedSeries.length; i++) {
        if(speedSeries[i]!=maxSpeed) {
          //Skip the -1 values
          if(speedSeries[i]!=-1) {
            map.put(i+1, speedSeries[i]);
          }
        }
      }
    }
    catch(Exception e) {
      log.error("Error while compressing the speed series.");
      e.printStackTrace();
    }

    return map;
  }

  
  private Vector getInternalLinksInPartition(Connection conn,
      String linkTableName, int predictor_cnt, int samplingID, int pid, float factor)
  throws SQLException{  
    //Initialize the vector to store internal links
    Vector internalLocLinksVec = new Vector();
    long currLID = 0;
    int timeSeriesLength = this.endTimeIndex - this.startTimeIndex + 1;

    linkTableName = Util.checkSQLName(linkTableName, 128);

    try {
      if (!tableExists(conn, linkTableName)) {
        log.error(linkTableName + " does not exist!!");
        // Returns null instead of an empty vector. writeTemporalUserData treats both null and
        // empty as a partition that has no internal links.
        return null;
      }

      // This map is created once and refilled for each row in the loop below. Each TemporalLink
      // is given its own copy, so later rows do not change the cost maps of earlier links.
      Map<Integer, Map<Integer, Float>> linkCostMap = new HashMap<Integer, Map<Integer, Float>>();
      //Build the list of speed series columns
      String speed_series_str = "";
      for(int i = 1 ; i <= predictor_cnt; i++) {
        speed_series_str += "ls.speed_series_" + i;
        if(i < predictor_cnt) {
          speed_series_str += ",";
        }
      }

      PreparedStatement tablePS = conn.prepareStatement(
          "SELECT ls.link_id," + speed_series_str
          + " FROM "
          + linkTableName
          + " ls "
          + " WHERE ls.snode_pid = ls.enode_pid"
          + " AND "
          + " ls.snode_pid=? AND ls.sampling_id=?");
      tablePS.setInt(1, pid);
      tablePS.setInt(2, samplingID);

      ResultSet rs = tablePS.executeQuery();

      while (rs.next()) {
        currLID = rs.getLong(1);
        for(int i=2; i<=predictor_cnt + 1; i++) {
          OracleArray speedSeries = (OracleArray)rs.getObject(i);

          //Treat NULLs in the Speed series specially
          //To store the speed values from ORAArray object to float[]
          float[] speedArr = null;

          if(speedSeries != null) {
            // get BigDecimal[]
            BigDecimal[] res = (BigDecimal[]) speedSeries.getArray();
            //Initialize the speedArr
            speedArr = new float[timeSeriesLength];
            //Convert the speed values to m/s
            int j = 0;
            // Copies only the window startTimeIndex..endTimeIndex of the stored series, so
            // speedArr index j maps to time startTimeIndex + j. For example, start 96 and end 191
            // give 96 values with speedArr[0] taken from res[96]. A stored array shorter than
            // endTimeIndex + 1 throws here, and the catch below then ends this partition's link
            // collection early.
            for (int time = this.startTimeIndex; time <= this.endTimeIndex; time++) {
              if (res[time] != null) {
                speedArr[j] = (res[time].floatValue())*factor;
              }
              else {
                // A NULL sample becomes -1 so that computeCostsMap can leave it out of the cost
                // map. This only holds while real speeds, once multiplied by factor, never equal
                // -1.
                speedArr[j] = (float)-1.0;
              }
              //Update the counters
              j++;
            }//for(time...)
          }//if(speedSeries != null)

          Map<Integer, Float> costMap = new HashMap<Integer, Float>();
          if(speedArr != null) {
            costMap = computeCostsMap(speedArr);
          }
          else {
            costMap = null;
          }

          //Add predictor_id and cost map to the map
          linkCostMap.put(i - 1, costMap);
          
        }//for(i)

        //Add a new temporalLink object into vector
        TemporalLink tmpLink = new TemporalLink(currLID,
            new HashMap<Integer, Map<Integer, Float>>(linkCostMap));
        internalLocLinksVec.add(tmpLink);
      }//while(rs.next)

      tablePS.close();
      rs.close();
    }//try
    catch (Exception e) {
      log.error("Error while collecting info for user data generation for " +
        "internal link " + currLID + " in Partition " + pid);
      e.printStackTrace();
    }

    return internalLocLinksVec;
  }

  private Vector getBoundaryOutLinksForPartition(Connection conn,
      String linkTableName, int predictor_cnt, int samplingID, int pid, float factor)
  throws SQLException{

    //Initialize the vector to store out-boundary links
    Vector outBoundaryLinksVec = new Vector();
    long currLID = 0;
    int timeSeriesLength = this.endTimeIndex - this.startTimeIndex + 1;

    linkTableName = Util.checkSQLName(linkTableName, 128);

    try {
      if (!tableExists(conn, linkTableName)) {
        log.error(linkTableName + " does not exist!!");
      }

      // This map is refilled for each row, and each TemporalLink gets its own copy, in the same
      // way as for internal links.
      Map<Integer, Map<Integer, Float>> linkCostMap = new HashMap<Integer, Map<Integer, Float>>();
      //Process the links that end on the boundary
      String speed_series_str = "";
      for(int i = 1 ; i <= predictor_cnt; i++) {
        speed_series_str += "ls.speed_series_" + i;
        if(i < predictor_cnt) {
          speed_series_str += ",";
        }
      }

      PreparedStatement tablePS = conn.prepareStatement(
          "SELECT ls.link_id," + speed_series_str
          + " FROM "
          + linkTableName
          + " ls "
          + " WHERE ls.snode_pid <>ls.enode_pid"
          + " AND "
          + " ls.snode_pid=? AND ls.sampling_id = ?");
      tablePS.setInt(1, pid);
      tablePS.setInt(2, samplingID);

      ResultSet rs = tablePS.executeQuery();

      while (rs.next()) {
        currLID = rs.getLong(1);
        for(int i=2; i<=predictor_cnt + 1; i++) {
          OracleArray speedSeries = (OracleArray)rs.getObject(i);

          //To store the raw speed values from ORAArray object to float[]
          float[] speedArr = null;

          if(speedSeries != null) {
            // get BigDecimal[]
            BigDecimal[] res = (BigDecimal[]) speedSeries.getArray();
            //Initialize the speedArr
            speedArr = new float[timeSeriesLength];
            //Convert the speed values to m/s
            int j = 0;
            for (int time = this.startTimeIndex; time <= this.endTimeIndex; time++) {
              if (res[time] != null) {
                speedArr[j] = (res[time].floatValue())*factor;
              }
              else {
                speedArr[j] = (float)-1.0;
              }
              //Update the counters
              j++;
            }//for(time...)
          }//if(speedSeries != null)

          Map<Integer, Float> costMap = new HashMap<Integer, Float>();
          if(speedArr != null) {
            costMap = computeCostsMap(speedArr);
          }
          else {
            costMap = null;
          }

          //Add predictor_id and cost map to the map
          linkCostMap.put(i - 1, costMap);
        }//for(i)

        //Add a new temporalLink object into vector
        TemporalLink tmpLink = new TemporalLink(currLID,
            new HashMap<Integer, Map<Integer, Float>>(linkCostMap));
        outBoundaryLinksVec.add(tmpLink);
      }//while(rs.next)

      tablePS.close();
      rs.close();
    }//try
    catch (Exception e) {
      log.error("Error while collecting info for user data generation for " +
                  "external link " + currLID + " in partition " + pid);
      e.printStackTrace();
    }

    return outBoundaryLinksVec;
  }

  private Vector getBoundaryInLinksForPartition(Connection conn,
      String linkTableName, int predictor_cnt, int samplingID, int pid, float factor)
  throws SQLException {

    //Initialize the vector to store in-boundary links
    Vector inBoundaryLinksVec = new Vector();
    long currLID = 0;
    int timeSeriesLength = this.endTimeIndex - this.startTimeIndex + 1;

    linkTableName = Util.checkSQLName(linkTableName, 128);

    try {
      if (!tableExists(conn, linkTableName)) {
        log.error(linkTableName + " does not exist!!");
      }

      // This map is refilled for each row, and each TemporalLink gets its own copy, in the same
      // way as for internal links.
      Map<Integer, Map<Integer, Float>> linkCostMap = new HashMap<Integer, Map<Integer, Float>>();
      //Process the boundary links ending in this partition
      String speed_series_str = "";
      for(int i = 1 ; i <= predictor_cnt; i++) {
        speed_series_str += "ls.speed_series_" + i;
        if(i < predictor_cnt) {
          speed_series_str += ",";
        }
      }

      PreparedStatement tablePS = conn.prepareStatement(
          "SELECT ls.link_id," + speed_series_str
          + " FROM "
          + linkTableName
          + " ls "
          + " WHERE ls.snode_pid <>ls.enode_pid"
          + " AND "
          + " ls.enode_pid=? AND ls.sampling_id=?");
      tablePS.setInt(1, pid);
      tablePS.setInt(2, samplingID);

      ResultSet rs = tablePS.executeQuery();

      while (rs.next()) {
        currLID = rs.getLong(1);
        for(int i=2; i<=predictor_cnt + 1; i++) {
          OracleArray speedSeries = (OracleArray)rs.getObject(i);

          //To store the raw speed values from ORAArray object to float[]
          float[] speedArr = null;

          if(speedSeries != null) {
            // get BigDecimal[]
            BigDecimal[] res = (BigDecimal[]) speedSeries.getArray();
            //Initialize the speedArr
            speedArr = new float[timeSeriesLength];
            //Convert the speed values to m/s
            //Also store the data into speedArray
            int j = 0;
            for (int time = this.startTimeIndex; time <= this.endTimeIndex; time++) {
              if (res[time] != null) {
                speedArr[j] = (res[time].floatValue())*factor;
              }
              else {
                speedArr[j] = (float)-1.0;
              }
              //Update the counters
              j++;
            }//for(time...)
          }//if(speedSeries != null)

          Map<Integer, Float> costMap = new HashMap<Integer, Float>();
          if(speedArr != null) {
            costMap = computeCostsMap(speedArr);
          }
          else {
            costMap = null;
          }

          //Add predictor_id and cost map to the map
          linkCostMap.put(i - 1, costMap);
        }//for(i)

        //Add a new temporalLink object into vector
        TemporalLink tmpLink = new TemporalLink(currLID,
            new HashMap<Integer, Map<Integer, Float>>(linkCostMap));
        inBoundaryLinksVec.add(tmpLink);
      }//while(rs.next)

      tablePS.close();
      rs.close();
    }//try
    catch (Exception e) {
      log.error("Error while collecting info for user data generation for " +
                  "external link " + currLID + " in partition " + pid);
      e.printStackTrace();
    }

    return inBoundaryLinksVec;
  }

  /**
   * Iterates over the links in the partition and finds out the
   * 1. internal links
   * 2. boundary links (2 different types)
   * calls functions to get the speed map for the time series of speeds.
   * Stores the converted map for each link into the output table
   * in the blob type column
   * @param conn
   * @param outputTable
   * @param inputTable
   * @param numPredictors
   * @param samplingID
   * @param pid
   * @param factor
   */
  public void writeTemporalUserData(Connection conn,
      String outputTable, String inputTable,
      int numPredictors, int samplingID, int pid, float factor)
  throws SQLException {

    long currLID = 0;
    inputTable = Util.checkSQLName(inputTable, 128);
    outputTable = Util.checkSQLName(outputTable, 128);

    try {
      //Fetch the internal links for the partition
      Vector internalLocLinksVec = new Vector();

      //Fetch the speed infromation for out-boundary links
      Vector outBoundaryLinksVec = new Vector();
      //in-boundary links
      Vector inBoundaryLinksVec = new Vector();

      log.info("Generating User Data for Partition " + pid);

      internalLocLinksVec = getInternalLinksInPartition(conn,
          inputTable, numPredictors, samplingID, pid, factor);

      outBoundaryLinksVec = getBoundaryOutLinksForPartition(conn,
          inputTable, numPredictors, samplingID, pid, factor);

      inBoundaryLinksVec = getBoundaryInLinksForPartition(conn,
          inputTable, numPredictors, samplingID, pid, factor);

      //Now the vector has objects of temporalLinks class
      //Store all links along with costmap in the output table
      conn.setAutoCommit(false);

      PreparedStatement ps = conn.prepareStatement(
          "INSERT INTO " + outputTable
          + " (partition_id, sampling_id, blob) "
          + " VALUES "
          + " (?, ?, EMPTY_BLOB())");
      ps.setInt(1, pid);
      ps.setInt(2, samplingID);

      int rows = ps.executeUpdate();

      log.debug(rows + " row(s) updated in the user data table " + outputTable);

      ps.close();

      // The row is selected FOR UPDATE because the locator taken from EMPTY_BLOB has to be locked
      // before it can be written through a stream.
      ps = conn.prepareStatement(
          "SELECT blob FROM "
          + outputTable
          + " WHERE partition_id = ? "
          + " AND "
          + " sampling_id = ? "
          + " FOR UPDATE");
      ps.setInt(1, pid);
      ps.setInt(2, samplingID);

      ResultSet rs = ps.executeQuery();
      // This expects the row that was just inserted. If earlier rows share the same partition_id
      // and sampling_id, only the first one returned is written.
      rs.next();
      OracleBlob myBlob = (OracleBlob) rs.getBlob(1);
      ps.close();

      //Use OutputStream to write the data to blob
      OutputStream myBlobStream = myBlob.setBinaryStream(1L);
      //Use ObjectOutputStream to write object type data
      ObjectOutputStream ooutstr = new ObjectOutputStream(myBlobStream);
      //Write partition id + no of links in the partition
      ooutstr.writeInt(pid);

      // This check runs after the INSERT and after pid has been written. When it throws, the
      // commit below is skipped, and the insert is rolled back in the catch below.
      if(internalLocLinksVec == null || internalLocLinksVec.size() == 0) {
        log.error("No internal links in partition " + pid);
        throw new Exception("No internal links in partition " + pid);
      }

      log.debug("Partition ID : " + pid + "; Internal links :: " +
          internalLocLinksVec.size() +
          "; In-boundary Links :: " + inBoundaryLinksVec.size() + "; " +
          "Out-boundary links :: " + outBoundaryLinksVec.size() + ";");

      // The link count written here has to equal the number of records that follow. The three
      // loops below write internal, then out-boundary, then in-boundary links, in that order.
      ooutstr.writeInt(internalLocLinksVec.size() + outBoundaryLinksVec.size()
          + inBoundaryLinksVec.size());
      log.debug("***Generating user data information for Links for partition " +
          pid + "***");

      if(internalLocLinksVec.size() > 0) {
        for (int i = 0; i < internalLocLinksVec.size(); i++) {
          TemporalLink myTempLink = (TemporalLink)internalLocLinksVec.elementAt(i);
          currLID = myTempLink.getLinkId();

          // Each record is written as link id (long), then a flag (int), then the serialized map
          // only when the flag is 1. A reader must check the flag before it calls readObject.
          ooutstr.writeLong(myTempLink.getLinkId());
          Map currMap = myTempLink.getLinkCostMapWithDay();

          if(currMap == null) {
            ooutstr.writeInt(0);
          }
          else {
            //Indicates existence of valid object
            ooutstr.writeInt(1);
            ooutstr.writeObject(currMap);
          }

          ooutstr.flush();
        }//for internal links
      }//if(internalLocLinksVec.size()>0

      if(outBoundaryLinksVec.size() > 0) {
        for (int i = 0; i < outBoundaryLinksVec.size(); i++) {

          TemporalLink myTempLink =
            (TemporalLink) outBoundaryLinksVec.elementAt(i);
          currLID = myTempLink.getLinkId();
          ooutstr.writeLong(myTempLink.getLinkId());
          Map currMap = myTempLink.getLinkCostMapWithDay();

          if(currMap == null) {
            ooutstr.writeInt(0);
          }
          else {
            ooutstr.writeInt(1);
            ooutstr.writeObject(currMap);
          }

          ooutstr.flush();
        }//for out boundary links
      }//if(outBoundaryLinksVec.size()>0

      if(inBoundaryLinksVec.size() > 0) {
        for (int i = 0; i < inBoundaryLinksVec.size(); i++) {

          TemporalLink myTempLink =
            (TemporalLink) inBoundaryLinksVec.elementAt(i);
          currLID = myTempLink.getLinkId();
          ooutstr.writeLong(myTempLink.getLinkId());
          Map currMap = myTempLink.getLinkCostMapWithDay();

          if(currMap == null) {
            ooutstr.writeInt(0);
          }
          else {
            ooutstr.writeInt(1);
            ooutstr.writeObject(currMap);
          }

          ooutstr.flush();
        }//for in boundary links
      }//if(inBoundaryLinksVec.size()>0

      // The blob stream is closed before the commit, so that the buffered object stream data is
      // flushed into the LOB first.
      myBlobStream.close();
      rs.close();
      ps.close();

      conn.commit();
    }//try
    catch (Exception e) {
      log.error("User Data Generation failed for partition " + pid +
          "; Check Link " + currLID);
      e.printStackTrace();
      if (!conn.getAutoCommit()) {
        conn.rollback();
      }
    }
  }

  private static boolean tableExists(Connection conn, String name) {
    boolean tableExists = false;

    try {
      // The name is upper-cased because TAB stores unquoted identifiers in upper case. Any
      // exception is reported as the table not existing.
      name = Util.checkSQLName(name.toUpperCase(), 128);
      PreparedStatement sanityCheckPS =
        conn.prepareStatement("SELECT COUNT(*) FROM TAB WHERE TNAME = ? " );
      sanityCheckPS.setString(1, name);
      ResultSet rs = sanityCheckPS.executeQuery();
      if (rs.next()) {
        if (rs.getInt(1) != 0) {
          tableExists = true;
        }
      }
      rs.close();
      sanityCheckPS.close();
    }
    catch(Exception e){
      e.printStackTrace();
    }

    return tableExists;
  }

  public void writeTemporalUserDataForAllPartition(Connection conn,
    String network, int itvType,
    String hierarchyTable, String speedSeriesTable, String userDataTable, 
    boolean compute) throws SQLException{

    network = Util.checkSQLName(network, 128);
    // The name is only upper-cased for the _COV_PARTITIONS table name built below.
    String networkStr = "'" + network.toUpperCase() + "'";
    hierarchyTable = Util.checkSQLName(hierarchyTable, 128);
    speedSeriesTable =  Util.checkSQLName(speedSeriesTable, 128);
    String outputTable = Util.checkSQLName(userDataTable, 128);

    // Partition ids are read from this table, which is named from the network name.
    String coor_part_str = network + "_COV_PARTITIONS";
    String queryStr = "";

    try {
      ResultSet rs = null;

      queryStr = "CREATE TABLE " + outputTable +
        " (partition_id number, sampling_id number, blob BLOB)  NOLOGGING";
      //Check if the table exists
      if (!tableExists(conn, outputTable)) {
        log.info("User data table " + outputTable + " does not exist");
        log.info("Creating User data table " + outputTable);
        log.debug("Query Str : " + queryStr);
        PreparedStatement createTable =
          conn.prepareStatement(queryStr);
        rs = createTable.executeQuery();
        conn.commit();
      }
      else if (compute) {
        log.info("Deleting rows for sampling ID = " + itvType +
            " in " + outputTable);
        queryStr = "DELETE FROM " + outputTable +
          " WHERE sampling_id = ? ";
          
        log.debug("Query Str : " + queryStr);
        PreparedStatement psOut = conn.prepareStatement(queryStr);
        psOut.setInt(1, itvType);
        rs = psOut.executeQuery();
        conn.commit();
      }
      else { //compute == false
        queryStr = "SELECT count(*) FROM " + outputTable +
          " WHERE sampling_id = ? ";
        int cnt = 0;

        PreparedStatement psOut = conn.prepareStatement(queryStr);
        psOut.setInt(1, itvType);
        rs = psOut.executeQuery();
        if(rs.next())
          cnt = rs.getInt(1);

        // When compute is false and blobs already exist for the sampling id, nothing is generated.
        // Generation continues only when the count is 0.
        if (cnt > 0) {
          log.error("Blobs exist for sampling ID = " + itvType +
              " in " + outputTable);
          log.error("Set overwrite to TRUE to regenerate blobs");
          return;
        }
      }

      queryStr = "SELECT link_table_name,partition_table_name FROM " +
        " user_sdo_network_metadata " +
        " WHERE upper(network) = ?";

      PreparedStatement psTabName = conn.prepareStatement(queryStr);
      psTabName.setString(1, network.toUpperCase());
      rs = psTabName.executeQuery();

      // This assumes the network is registered in the metadata. With no row, the getString call
      // throws and the whole run ends in the catch below.
      rs.next();
      String link_table_str = rs.getString(1);
      String partition_table_str = rs.getString(2);
      rs.close();
      psTabName.close();

      link_table_str = Util.checkSQLName(link_table_str, 128);
      partition_table_str = Util.checkSQLName(partition_table_str, 128);

      queryStr = "SELECT number_of_patterns FROM " +
        " NDM_TRAFFIC_METADATA " +
        " WHERE upper(network_name)=?" + " AND " + " sampling_id = ?";

      psTabName = conn.prepareStatement(queryStr);
      psTabName.setString(1, network.toUpperCase());
      psTabName.setInt(2, itvType);
      rs = psTabName.executeQuery();

      rs.next();
      // The number of patterns sets how many speed_series_N columns are read for each link.
      int num_predictors = rs.getInt(1);

      rs.close();
      psTabName.close();

      //These are used to decide the conversion factor for Speed column
      //All the speed values are stored as m/s in user table
      //Get the units of the speed column

      queryStr = "SELECT traf_attr_unit FROM ndm_traffic_metadata " +
               "WHERE  upper(network_name) = ? AND  sampling_id = ? ";

      psTabName = conn.prepareStatement(queryStr);
      psTabName.setString(1, network.toUpperCase());
      psTabName.setInt(2, itvType);
      rs = psTabName.executeQuery();

      rs.next();

      String myUnit = rs.getString(1);

      rs.close();
      psTabName.close();

      // Every value is scaled to m/s. An unknown unit leaves the values as they are, with factor
      // 1. A null unit throws on equalsIgnoreCase.
      float unitConversionFactor = 1;
      if(myUnit.equalsIgnoreCase("mps")) {
        unitConversionFactor = 1;
      }
      else if(myUnit.equalsIgnoreCase("mph")) {
        // For mph, 1 mph = 0.44704 m/s.
        unitConversionFactor = 0.44704F;
      }
      else if(myUnit.equalsIgnoreCase("kmph")) {
        // For kmph, 1000 / 3600 = 0.2777778.
        unitConversionFactor = (float) 1000/(float)3600;
      }
      else {
        unitConversionFactor = (float) 1;
      }
      System.out.println ("Conversion factor = " + unitConversionFactor);
      
      queryStr = "SELECT count(*) FROM " + coor_part_str;
      PreparedStatement ps = conn.prepareStatement(queryStr);
      rs = ps.executeQuery();
      
      int actual_num_partitions = 0;
      rs.next();
      actual_num_partitions = rs.getInt(1);
      System.out.println("Number of partitions = " + actual_num_partitions); 
      rs.close();
      ps.close();
      
      queryStr = "SELECT partition_id " +
        "  FROM " + coor_part_str +
        " ORDER BY partition_id ";
      ps = conn.prepareStatement(queryStr);
      rs = ps.executeQuery();
      int cnt = 0;
      while(rs.next()) {
        int pn = rs.getInt(1);
        int pid = pn;
        cnt++;
        System.out.println (cnt + ":  PID = " + pn);
        //Fire the user data generation function for the partition
        log.debug("Creating user data for partition " + pn);
        // Partitions are processed in ascending id order, and each one commits on its own. A
        // failure in one partition is logged inside writeTemporalUserData and does not stop the
        // loop.
        writeTemporalUserData(conn, outputTable, speedSeriesTable,
            num_predictors, itvType, pid, unitConversionFactor);
      }
      
      rs.close();
      ps.close();
    } catch (Exception e) {
        e.printStackTrace();
    }
  }
}
