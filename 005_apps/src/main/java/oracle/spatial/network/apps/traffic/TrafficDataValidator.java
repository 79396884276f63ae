/*
 * Reads per-partition traffic blobs from a database table and either summarizes them, checks them,
 * or unpacks them into relational tables. Every reader parses the same binary layout through
 * DataInputStream: a length-prefixed char version string, then the partition id, the pattern count
 * and the link count, then for each link a long id followed by its patterns. Each pattern is a
 * short id, an int count and shorts ended by -999. validateTrafficUserData prepares a result table
 * and hands off to readTrafficUserData or readTrafficUserDataForBasics, while the translate
 * methods drop or create speed tables and pass each blob to translateTrafficUserDataBlob, which
 * batches inserts of SDO_NUMBER_ARRAY values. All logging goes through one static FileWriter,
 * which each reading or translating method opens before it logs.
 */
package oracle.spatial.network.apps.traffic;

import java.io.DataInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import oracle.jdbc.OracleConnection;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

/**
 *
 *
 * Description: Utility that performs various tasks for Temporal analysis of Network Data
 *
 */
public class TrafficDataValidator {
  private static final Logger logger = Logger.getLogger(TrafficDataValidator.class.getName());
  /**
   * Shared target of logMessage, null until some method opens it. logMessage turns a write to a
   * null or closed writer into an Error, so a writer must be open before any log call. Methods
   * that call readTemporalBlob or the read methods reopen it afterwards, because those methods
   * close it in their finally blocks.
   */
  private static FileWriter logFile = null;

  /** The columns of the by-day speed table, which translateTrafficUserDataBlob fills. */
  private static final String SPEED_BY_DAY_COLUMNS = " (link_id number, partition_id number,  sampling_id number, spweekday number, spweekend number," + " sunday_speed number, " + " monday_speed number, " + " tuesday_speed number, " + " wednesday_speed number, " + " thursday_speed number, " + " friday_speed number, " + " saturday_speed number)  NOLOGGING";

  public static String networkName = "";

 
  public TrafficDataValidator() {
  }
  
  public  String getXMLSchema() {
    return null;
  }
  
 
  /**
   * Level-1 validation. Parses the blob for one partition and sampling id and writes one row per
   * link to targetTableIn. For each of the first seven patterns the row holds the last speed
   * value, the smallest speed value and the number of speed values. Nothing is written when no
   * blob is found or when the blob's partition id differs. Exceptions, including read errors, are
   * printed with the current link and pattern and are not thrown. Rows go in batches of 1000, each
   * committed.
   */
  public static void  readTrafficUserData(Connection conn, String blobTableIn, int partitonId, int samplingId, String targetTableIn, String logFileName) throws SQLException {
    // linkId, linksRead and patternId are declared outside the try so the catch block can report
    // where parsing stopped.
    long linkId = 0;
    int linksRead = 0;
    short patternId =0;
    
    String targetTable = Util.checkSQLName(targetTableIn, 128);
    String blobTable = Util.checkSQLName(blobTableIn, 128);
    
    try {
      logFile = new FileWriter(logFileName,true);
      
      Blob blob = readTemporalBlob(conn, blobTable, partitonId, samplingId,logFileName);
      // Reopened because readTemporalBlob closes the shared logFile in its finally block; logging
      // without this would throw an Error.
      logFile = new FileWriter(logFileName,true);
      
      if ((blob == null) || (blob.length() == 0)) {
        logInfoMessage("There is no traffic blob for partition "+partitonId );
        return;
      }
      
      InputStream is = blob.getBinaryStream();
      
      // The stream reads big-endian values strictly in the order written, so a field read out of
      // order shifts every later value.
      DataInputStream dis = new DataInputStream(is);

      //Version Info
      int versionLen = dis.readInt();
      // The version is an int count followed by that many two-byte chars, as readChar reads them;
      // a count of 3 consumes 4 + 6 bytes.
      char[] chs = new char[versionLen];
      for (int i=0; i < versionLen; i++) {
        chs[i] = dis.readChar();
      }
      String version = new String(chs);
      logInfoMessage("Version Info : " + versionLen + ", "+version);
      
      //Basics
      int partitionId = dis.readInt();
      // After the version come three ints in this order: partition id, patterns per link, number
      // of links. The pattern count applies to every link in the blob.
      int numPatterns = dis.readInt();
      int numLinks = dis.readInt();
    
    
     // The blob was fetched by the requested id, but the id stored inside it must also match; on a
     // mismatch the method logs it and returns before preparing any insert.
     if ( partitonId != partitionId ) {
      logInfoMessage("PartitonId in the Blob ("+partitionId+") is not the same as requested partition ID ("+partitonId+")");
      return;
     }

      // Read patterns and metadata for each link
      
      PreparedStatement ps = conn.prepareStatement("INSERT INTO "+targetTable+" (partition_id, sampling_id, link_id,   max_speed_1, max_speed_2, max_speed_3,   max_speed_4, max_speed_5, max_speed_6,   max_speed_7, min_speed_1, min_speed_2,   min_speed_3, min_speed_4, min_speed_5,   min_speed_6, min_speed_7,   length_1, length_2, length_3, length_4,  length_5, length_6, length_7)  VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ");
      
      // numIter and modLeft drive the flush of the final partial batch. With 2500 links and
      // batchSize 1000, numIter is 3 and modLeft is true, so full batches flush at links 1000 and
      // 2000. When link 2500 is bound, batches equals numIter - 1 = 2 and the last 500 rows are
      // executed. With 2000 links modLeft is false, and the flush at link 2000 covers everything.
      int batchSize = 1000;
      int numIter = (numLinks/batchSize) + 1;
      int batches = 0;
      boolean execute = true;
      boolean modLeft = (numLinks%batchSize) !=0;
      long ctime0 = System.currentTimeMillis();
      for (int n=0; n < numLinks; n++) {
        linksRead = n+1;
        // Each link record starts with its 8-byte id, followed by numPatterns pattern records.
        linkId = dis.readLong();
        // Per-link accumulators for up to seven patterns. Max and length start at 0 and min at
        // 32767 (Short.MAX_VALUE), so a pattern slot the blob does not fill is written as 0, 32767
        // and 0.
        short maxSpeed1= 0, maxSpeed2= 0, maxSpeed3= 0, maxSpeed4= 0, maxSpeed5= 0, maxSpeed6= 0, maxSpeed7=0;
        short minSpeed1= 32767 , minSpeed2= 32767 , minSpeed3= 32767 , minSpeed4= 32767 , minSpeed5= 32767 , minSpeed6= 32767 , minSpeed7= 32767 ;
        short length1 = 0, length2 = 0, length3 = 0, length4 = 0, length5 = 0, length6 = 0, length7 = 0;
        
        // The element count is read but the loop below ends on the -999 terminator, not on that
        // count.
        for (int p=0; p < numPatterns; p++) {
          patternId = dis.readShort();
          int numPatternElements = dis.readInt();
          boolean foundMin=false;
          int ind = 0;
          int rc = 0;
          short minVal = 32767;
          short val;
          ArrayList<Short> indexArray = new ArrayList<Short>();
          ArrayList<Short> dataArray = new ArrayList<Short>();
         // Values alternate by position: the 1st, 3rd, 5th shorts go to indexArray and the 2nd,
         // 4th to dataArray, whose minimum is tracked. For shorts 0, 40, 10, 35, -999 the indices
         // are [0, 10], the data is [40, 35] and minVal is 35.
         do {
          ind++;
          val = dis.readShort();
          if ( val != -999 ) {
          if ( (ind%2) == 1 ) {
          indexArray.add(new Short(val));
          }
           else {
          dataArray.add(new Short(val));
          if ( val < minVal) {
            minVal = val;
            foundMin = true;
          }
        }
      }
        } while (  val != -999);
        short[] indices = new short[indexArray.size()];
        short[] data = new short[dataArray.size()];
        short numElt = (short)dataArray.size();


        // The loop runs over the index count and reads data at the same position, so each index is
        // expected to have a matching data value.
        for (int i=0; i < indexArray.size(); i++){
           indices[i] = indexArray.get(i);
           data[i]= dataArray.get(i);
    }
        // foundMin stays false only when no data value is below 32767; the minimum is then taken
        // as the last data value, the same value stored as max.
        if ( !foundMin ) {
          minVal = data[data.length-1]; // if there is no other point, the min is same as max
        }
          // The last data value goes to the max column. With data [40, 35] from the example above,
          // max is 35, min is 35 and length is 2. Pattern positions past the seventh fall to
          // default and are read but not recorded.
          switch(p+1) {
            case 1:
              maxSpeed1 = data[data.length-1];
              minSpeed1 = minVal;
              length1 = numElt;
              break;
            case 2:
              maxSpeed2 = data[data.length-1];
              minSpeed2 = minVal;
              length2 = numElt;
              break;
            case 3:
              maxSpeed3 = data[data.length-1];
              minSpeed3 = minVal;
              length3 = numElt;
              break;
            case 4:
              maxSpeed4 = data[data.length-1];
              minSpeed4 = minVal;
              length4 = numElt;
              break;
            case 5:
              maxSpeed5 = data[data.length-1];
              minSpeed5 = minVal;
              length5 = numElt;
              break;
            case 6:
              maxSpeed6 = data[data.length-1];
              minSpeed6 = minVal;
              length6 = numElt;
              break;
            case 7:
              maxSpeed7 = data[data.length-1];
              minSpeed7 = minVal;
              length7 = numElt;
              break;
            default:
          }
        }

      // Parameters follow the INSERT column order: three ids, then seven max speeds, seven min
      // speeds and seven lengths.
      ps.setLong(1,partitonId );
      ps.setLong(2, samplingId);
      ps.setLong(3, linkId);
      ps.setShort(4, maxSpeed1);
      ps.setShort(5, maxSpeed2);
      ps.setShort(6, maxSpeed3);
      ps.setShort(7, maxSpeed4);
      ps.setShort(8, maxSpeed5);
      ps.setShort(9, maxSpeed6);
      ps.setShort(10, maxSpeed7);
      ps.setShort(11, minSpeed1);
      ps.setShort(12, minSpeed2);
      ps.setShort(13, minSpeed3);
      ps.setShort(14, minSpeed4);
      ps.setShort(15, minSpeed5);
      ps.setShort(16, minSpeed6);
      ps.setShort(17, minSpeed7);
      ps.setShort(18, length1);
      ps.setShort(19, length2);
      ps.setShort(20, length3);
      ps.setShort(21, length4);
      ps.setShort(22, length5);
      ps.setShort(23, length6);
      ps.setShort(24, length7);
     
      // Every row is added to the batch; on each multiple of batchSize the batch is also executed
      // and committed.
      if ( ((n+1) % batchSize != 0) ) {
        ps.addBatch();
      }
      else {
        ps.addBatch();
        ps.executeBatch();
        
        conn.commit();
        batches++;
        long ctime = System.currentTimeMillis();
      }
      // Flushes the remainder on the last link, as in the numIter example above.
      if ( batches == numIter -1 && linksRead == numLinks && modLeft ) {
        ps.executeBatch();
        conn.commit();
        batches++;
      }
     
      }
      // END Links loop
      ps.close();
    } catch (Exception e) {
      // Rows committed by earlier full batches stay in the table; the failure position goes to
      // standard output, not the log file.
      System.out.println("Exception::::Partition ID = "+partitonId);
      System.out.println("Link ID = "+linkId);
      System.out.println("Number of links already read = "+linksRead);
      System.out.println("Current Pattern ID = "+patternId);
      e.printStackTrace();
       
    } finally {  
      try {
        // Runs on the early returns as well, so the writer opened after readTemporalBlob is closed
        // on every path that reaches the try.
        logFile.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Level-2 validation. Reads only the blob header and inserts a single row into targetTableIn
   * with the partition id, sampling id, pattern count, link count and version string, then
   * commits. Nothing past the header is read. Exceptions are printed, not thrown.
   */
  public static void readTrafficUserDataForBasics(Connection conn, String blobTableIn, int partitonId, int samplingId, String targetTableIn, String logFileName) throws SQLException {


    String blobTable = Util.checkSQLName(blobTableIn, 128);
    String targetTable = Util.checkSQLName(targetTableIn, 128);


    try {
      logFile = new FileWriter(logFileName,true);
      Blob blob = readTemporalBlob(conn, blobTable, partitonId, samplingId,logFileName);
      
      // Reopened because readTemporalBlob closed the shared writer.
      logFile = new FileWriter(logFileName,true);
      
      if ((blob == null) || (blob.length() == 0)) {
        logInfoMessage("There is no traffic blob for partition "+partitonId);
        return;
      }

      InputStream is = blob.getBinaryStream();

      DataInputStream dis = new DataInputStream(is);

      //Version Info
      int versionLen = dis.readInt();
      char[] chs = new char[versionLen];
      for (int i=0; i < versionLen; i++) {
        chs[i] = dis.readChar();
      }
      String version = new String(chs);
      logInfoMessage("Version Info : " + versionLen + ", " + version);

      //Basics
      int partitionId = dis.readInt();
      int numPatterns = dis.readInt();
      int numLinks = dis.readInt();

      // Check partition id
      if (partitonId != partitionId) {
        logInfoMessage("PartitonId in the Blob ("+partitionId+") is not the same as requested partition ID ("+partitonId+")");
        return;
      }

      // Insert data into the table

      PreparedStatement ps = conn.prepareStatement("INSERT INTO "+targetTable+ " (partition_id, sampling_id, number_of_patterns,   number_of_links, version)   VALUES (?,?,?,?,?) ");

      // This is the id read from the blob, equal to the requested one once the check above has
      // passed.
      ps.setInt(1,partitionId );
      ps.setInt(2, samplingId);
      ps.setInt(3, numPatterns);
      ps.setInt(4, numLinks);
      ps.setString(5, version);
      ResultSet rs = ps.executeQuery();
      conn.commit();
      ps.close();
      rs.close();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {  
      try {
        logFile.close();  
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
    
  
  /**
   * Fetches the blob column for one partition and sampling id, using only the first matching row.
   * Returns null when no row matches, when the column is null, or when an exception occurs, since
   * exceptions are printed and swallowed. It opens and closes the shared logFile itself, so
   * callers must reopen it afterwards.
   */
  private static Blob readTemporalBlob(Connection conn, String tableName,  int partitionId, int samplingId, String logFileName) throws LODNetworkException, SQLException {
    String  fromTable = Util.checkSQLName(tableName, 128);
    PreparedStatement ps = null;
    Blob blob = null;
    ResultSet rs = null;
    try {
      logFile = new FileWriter(logFileName,true);
      ps = conn.prepareStatement("SELECT blob FROM "+fromTable+ " WHERE partition_id = ? AND " +   " sampling_id = ?");
      ps.setInt(1, partitionId);
      ps.setInt(2,samplingId);

      rs = ps.executeQuery();
      if ( rs.next() ) {
        blob = (Blob)rs.getBlob(1);
      if (blob == null) {
        logInfoMessage("No blob read for partition "+partitionId );
      }
      }
      
      ps.close();
      rs.close();
    } catch (Exception e ) {
      e.printStackTrace();
    } finally {
      try {
        logFile.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    return blob;
  }
  
  /**
   * Checks that SP_HSNP and SP_HSPR exist and have the expected columns, and logs each missing
   * column. The PROFILE_n columns expected in SP_HSNP depend on number_of_patterns in
   * ndm_traffic_metadata for the network, matched case-insensitively, and the sampling id; 5
   * patterns require PROFILE_1 to PROFILE_5. A missing table returns false at once, and any
   * exception also gives false.
   */
  public boolean checkTablesAndSchemas(Connection conn, String network, int samplingId, String logFileName) {

    boolean isValid = true;
    try {
      // Used when ndm_traffic_metadata has no row for this network and sampling id, so PROFILE_1
      // to PROFILE_7 are then expected.
      int numPatterns = 7;
      PreparedStatement ps = conn.prepareStatement("SELECT number_of_patterns FROM ndm_traffic_metadata " +" WHERE upper(network_name) = ? AND sampling_id = ? ");
      ps.setString(1, network.toUpperCase());
      ps.setInt(2, samplingId);
      ResultSet rs = ps.executeQuery();
      if ( rs.next() ) {
        // Only the first matching metadata row is used.
        numPatterns = rs.getInt(1);
      }
      ps.close();
      rs.close();
 
      String userTablePrefix = Util.checkSQLName(network, 128);
      
      logFile = new FileWriter(logFileName,true);
      String tableName =  null;

      // Check for SP_HSNP table
      tableName = "SP_HSNP";
      
      // Table names are looked up as fixed names, not built from the network name.
      if ( !tableExists(conn, tableName) ) {
        logInfoMessage( tableName+" does not exist!!");
        return false;
      }
      else {
        
        logInfoMessage("Checking the schema of "+tableName);
        HashSet<String> schemaInfo = getSchemaInfo(conn, tableName);
        // A missing column is logged as an error and the check goes on, so the log lists every
        // missing column and the method returns false.
        if (!schemaInfo.contains("SHP_ID")) {
          isValid = false;
          logMessage ("[ERROR] " + tableName+" : Column SHP_ID is missing ", true);
        }
        if (!schemaInfo.contains("VAL_DIR")) {
          isValid = false;
          logMessage ("[ERROR] " + tableName+" : Column VAL_DIR is missing ", true);
        }
        if (!schemaInfo.contains("SPWEEKDAY")) {
          isValid = false;
          logMessage ("[ERROR] " + tableName+" : Column SPWEEKDAY is missing ", true);
        }
        if (!schemaInfo.contains("SPWEEKEND"))  {
          isValid = false;
          logMessage ("[ERROR] " + tableName+" : Column SPWEEKEND is missing ", true);
        }
        for (int i=0; i < numPatterns; i++) {
          String cName = "PROFILE_"+(i+1);
          if ( !schemaInfo.contains(cName)) {
            isValid = false;
            logMessage ("[ERROR] " + tableName+" : Column "+cName+" is missing ", true);
          }
        }
      }
    
    // Check for SP_HSPR table
    
    tableName = "SP_HSPR";
    
    // SP_HSPR is checked even when SP_HSNP had missing columns, so one run reports problems in
    // both tables.
    if ( !tableExists(conn, tableName) ) {
      logInfoMessage( tableName+" does not exist!!");
      return false;
    }
    else {
      logInfoMessage( "Checking the schema of "+ tableName);
      HashSet<String> schemaInfo = getSchemaInfo(conn, tableName);
        if (!schemaInfo.contains("PROFILE_ID")) {
          isValid = false;
          logMessage ("[ERROR] " + tableName+" : Column PROFILE_ID is missing ", true);
        }
        if (!schemaInfo.contains("TIME_SLOT")) {
          isValid = false;
          logMessage ("[ERROR] " + tableName+" : Column TIME_SLOT is missing ", true);
        }
        if (!schemaInfo.contains("REL_SP")) {
          isValid = false;
          logMessage ("[ERROR] " + tableName+" : Column REL_SP is missing ", true);
        }
      }
    
    
    }
    catch (Exception e ) {
      e.printStackTrace();
      isValid = false;
    } finally {
      try {
        logFile.close();
      } catch (Exception e) { e.printStackTrace();}
    }
   return isValid;  
  }
  
  /**
   * Returns the upper-cased column names of tableName, taken from the metadata of a one-row query.
   * The metadata is available even when the table is empty. If the query itself fails, the error
   * is printed and the set comes back empty, so checkTablesAndSchemas then reports every expected
   * column as missing.
   */
  public static HashSet getSchemaInfo(Connection conn, String tableName) throws SQLException {
    HashSet<String> schemaAttributes = new HashSet<String>();

    String query=null;
    PreparedStatement ps = null;
    String tName = Util.checkSQLName(tableName, 128);
    try {
      query =  "SELECT * FROM "+tName+" WHERE ROWNUM = 1";
      ps = conn.prepareStatement(query);
      ResultSet rs = ps.executeQuery();
      if ( rs == null )
        return schemaAttributes;

      ResultSetMetaData meta = rs.getMetaData();
      for (int i=1; i <= meta.getColumnCount(); i++) {
        String name = meta.getColumnName(i).toUpperCase();
        schemaAttributes.add(name);
      }
    }  catch (Exception e) {
      e.printStackTrace();
    }
    return schemaAttributes;
  }

  
  /**
   * Counts rows of the Oracle TAB view whose TNAME equals the upper-cased name, so a table is
   * found only if its stored name is upper case. Any exception gives false, which callers treat as
   * an absent table and may then try to create it.
   */
  private static boolean tableExists(Connection conn, String tableName)   {
    boolean tableExists = false;
    
    try {
      String tName = Util.checkSQLName(tableName.toUpperCase(), 128);
      
      PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM TAB WHERE TNAME = ? ");
      ps.setString(1, tName);
        
      ResultSet rs = ps.executeQuery();
      if ((rs.next()) && (rs.getInt(1) != 0)) {
          tableExists = true;
        }
      rs.close();
      ps.close();
    } catch (Exception e) {
      
      e.printStackTrace();
    }
    return tableExists;
  }

    
    /* 
    * Read the blob data stored as BLOB and store in tables as VARRAYs
    */
  public static void translateAllTrafficUserDataBlobs(Connection conn, String networkName, String srcBlobTable, String targetTable, int samplingId, int batchSize, String logFileName) {
    
    // Rebuilds targetTable from scratch. It drops the table if present and creates it with seven
    // SDO_NUMBER_ARRAY speed series and no partition column. Then, in partition order, it passes
    // each blob with a positive partition id and the given sampling id to the one-table
    // translateTrafficUserDataBlob. Exceptions are printed and not rethrown.
    Blob blob = null;
    ResultSet rs = null;
    Statement stmt = null;
    PreparedStatement ps = null;
    try {
    String blobTable = Util.checkSQLName(srcBlobTable, 128);
    String speedTable = Util.checkSQLName(targetTable, 128);
    logFile = new FileWriter(logFileName,true);
    // Dropped with PURGE so the old table does not stay in the Oracle recycle bin.
    if ( tableExists(conn, speedTable ) ) {
      // Drop the existing table
      ps = conn.prepareStatement("DROP TABLE "+speedTable + " PURGE");
      rs = ps.executeQuery();
      conn.commit();
      ps.close();
      rs.close();
    }
    // Create target table
    ps = conn.prepareStatement("CREATE TABLE "+speedTable+" (link_id number, sampling_id number, spweekday number, spweekend number," +" speed_series_1 sdo_number_array, " +" speed_series_2 sdo_number_array, " +" speed_series_3 sdo_number_array, " +" speed_series_4 sdo_number_array, " +" speed_series_5 sdo_number_array, " +" speed_series_6 sdo_number_array, " +" speed_series_7 sdo_number_array)  NOLOGGING");
    rs = ps.executeQuery();
      conn.commit();
      ps.close();
      rs.close();
      stmt = null;
    
     // partition_id > 0 leaves out rows with zero or negative ids.
     ps = conn.prepareStatement("SELECT partition_id, sampling_id, blob FROM "+blobTable+ " WHERE partition_id > 0 AND sampling_id = ? " + " ORDER BY partition_id, sampling_id");
     ps.setInt(1, samplingId);
     
     rs = ps.executeQuery();
    while (rs.next() ) {
      int partitionId = rs.getInt(1); // partition id
      int sId = rs.getInt(2); // sampling id
      blob = (Blob)rs.getBlob(3);
      logInfoMessage("PID, SID = "+partitionId+", "+sId);
      
       // A null blob is logged and still passed on; translateTrafficUserDataBlob returns early for
       // it.
       if (blob == null) {
        logInfoMessage("No blob read for partition "+partitionId );
      }
      // The called overload saves the shared writer and puts it back in its finally block, so
      // logging in this loop keeps working after each call.
      translateTrafficUserDataBlob(conn, networkName, blob, partitionId,sId, speedTable, batchSize, logFileName);
    }
     // close the statement
     ps.close();
     rs.close();
    }
    catch (Exception e ) {e.printStackTrace();};
  }
  
  /* 
   * Read the blob data stored as BLOB and store in tables as VARRAYs
   */
  public static void translateAllTrafficUserDataBlobs(Connection conn, String networkName, String srcBlobTable, String targetTable, String targetByDayTable, int samplingId, int batchSize, String logFileName) throws SQLException {

    // Same flow as the overload above, but it rebuilds two tables. The speed table now has a
    // partition_id column, and each speed series is stored as a nocache, nologging LOB. The by-day
    // table is built from SPEED_BY_DAY_COLUMNS. Each blob goes to the two-table
    // translateTrafficUserDataBlob, and the time each one took is logged.
    Blob blob = null;
    ResultSet rs = null;
    Statement stmt = null;
    PreparedStatement ps = null;
    String network = Util.checkSQLName(networkName, 128);
    String blobTable = Util.checkSQLName(srcBlobTable, 128);
    String speedTable = Util.checkSQLName(targetTable, 128);
    String speedByDayTable = Util.checkSQLName(targetByDayTable, 128);
    try {
      logFile = new FileWriter(logFileName,true);
      // Both tables are dropped on every run, so earlier results for other sampling ids are lost
      // along with these.
      if ( tableExists(conn, speedTable ) ) {
        ps = conn.prepareStatement("DROP TABLE " + speedTable + " PURGE");
        rs = ps.executeQuery();
        conn.commit();
        ps.close();
        rs.close();
      }
      if ( tableExists(conn, speedByDayTable ) ) {
        ps = conn.prepareStatement("DROP TABLE " + speedByDayTable + " PURGE");
        rs = ps.executeQuery();
        conn.commit();
        ps.close();
        rs.close();
      }       // Create target table
      ps = conn.prepareStatement("CREATE TABLE " + speedTable + " (link_id number, partition_id number,  sampling_id number, spweekday number, spweekend number," + " speed_series_1 sdo_number_array, " + " speed_series_2 sdo_number_array, " + " speed_series_3 sdo_number_array, " + " speed_series_4 sdo_number_array, " + " speed_series_5 sdo_number_array, " + " speed_series_6 sdo_number_array, " + " speed_series_7 sdo_number_array)  varray speed_series_1 store as LOB (nocache nologging) " + " varray speed_series_2 store as LOB (nocache nologging) " + " varray speed_series_3 store as LOB (nocache nologging) " + " varray speed_series_4 store as LOB (nocache nologging) " + " varray speed_series_5 store as LOB (nocache nologging) " + " varray speed_series_6 store as LOB (nocache nologging) " + " varray speed_series_7 store as LOB (nocache nologging) " + " NOLOGGING");
      rs = ps.executeQuery();
      conn.commit();
      ps.close();
      rs.close();       //create a bydaytable
      ps = conn.prepareStatement("CREATE TABLE " + speedByDayTable + SPEED_BY_DAY_COLUMNS);
      rs = ps.executeQuery();
      conn.commit();
      ps.close();
      rs.close();
      stmt = null;
      ps = conn.prepareStatement("SELECT partition_id, sampling_id, blob FROM " + blobTable + " WHERE partition_id > 0 AND sampling_id = ? " + " ORDER BY partition_id, sampling_id");
      ps.setInt(1, samplingId);
      rs = ps.executeQuery();
      while (rs.next()) {
        int partitionId = rs.getInt(1); // partition id
        int sId = rs.getInt(2); // sampling id
        blob = (Blob)rs.getBlob(3);
        if (blob == null) {
          logInfoMessage("No blob read for partition " + partitionId);
        }
        long startTime = System.currentTimeMillis();
        // The two-table overload assigns a new writer to logFile and leaves it open, so the log
        // call below writes through that writer.
        translateTrafficUserDataBlob(conn, network, blob, partitionId, sId, speedTable, speedByDayTable, batchSize, logFileName);
        long endTime = System.currentTimeMillis();
        // Integer division: 1999 ms is logged as 1 sec.
        logInfoMessage("PID, SID = " + partitionId + ", " + sId+" : Time = "+((long)(endTime - startTime)/1000)+" sec");
      }
      // close the statement
      ps.close();
      rs.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
    
 

    
    /* 
    * Read the blob data stored as BLOB for a range of partitions and store in tables as VARRAYs
    */
    public static void  translateTrafficUserDataBlobsForPartitionRange(Connection conn, String networkName, String srcBlobTable, String targetTable, String targetByDayTable, int startPartitionId, int endPartitionId, int samplingId, int batchSize,  boolean replace, String logFileName) throws SQLException {
      
      // Translates only the blobs whose partition id lies in the inclusive range from
      // startPartitionId to endPartitionId for the given sampling id; 10 to 12 takes partitions
      // 10, 11 and 12. Unlike the full rebuild it keeps existing tables. The speed table is
      // dropped only when replace is true, and each table is created only if absent, so the by-day
      // table is never dropped here and new rows are appended to it.
      String network = Util.checkSQLName(networkName, 128);
      String blobTable = Util.checkSQLName(srcBlobTable, 128);
      String speedTable = Util.checkSQLName(targetTable, 128);
      String speedByDayTable = Util.checkSQLName(targetByDayTable, 128);
      
      Blob blob = null;
      Statement stmt = null;
      PreparedStatement ps = null;
      
      try {
        
        logFile = new FileWriter(logFileName,true);
        
        
        
        // After a drop, the existence check below fails, so a dropped table is recreated with the
        // same columns.
        if ( tableExists(conn, speedTable ) && (replace)) {
          
          ps = conn.prepareStatement("DROP TABLE "+speedTable + " PURGE");
          ResultSet rs = ps.executeQuery();
          conn.commit();
          ps.close();
          rs.close();
        }
        
        
        
        // Create target table
        if ( !tableExists(conn, speedTable ) ) {
          
          ps = conn.prepareStatement("CREATE TABLE "+ speedTable+" (link_id number, partition_id number, sampling_id number, spweekday number, spweekend number," +
          " speed_series_1 sdo_number_array, " +
          " speed_series_2 sdo_number_array, " +
          " speed_series_3 sdo_number_array, " +
          " speed_series_4 sdo_number_array, " +
          " speed_series_5 sdo_number_array, " +
          " speed_series_6 sdo_number_array, " +
          " speed_series_7 sdo_number_array)  "+
          "NOLOGGING");
          
          
          ResultSet rs = ps.executeQuery();
          
          conn.commit();
          ps.close();
          rs.close();
        }
        
        
        stmt = null;
        
        if ( !tableExists(conn, speedByDayTable ) ) {
          ps = conn.prepareStatement("CREATE TABLE " + speedByDayTable + SPEED_BY_DAY_COLUMNS);
          ResultSet rs = ps.executeQuery();
          conn.commit();
          ps.close();
          rs.close();
        }
        
        // The range is inclusive and combined with partition_id > 0, so only positive ids are read
        // even when startPartitionId is 0 or below.
        ps = conn.prepareStatement("SELECT partition_id, sampling_id, blob FROM "+blobTable+ " WHERE partition_id > 0 AND sampling_id = ? "  +" AND  partition_id >= ? AND partition_id <= ? "  +" ORDER BY partition_id, sampling_id");
        ps.setInt(1, samplingId);
        ps.setInt(2, startPartitionId);
        ps.setInt(3, endPartitionId);
        
        ResultSet rs = ps.executeQuery();
        while (rs.next() ) {
          int partitionId = rs.getInt(1); // partition id
          int sId = rs.getInt(2); // sampling id
          blob = (Blob)rs.getBlob(3);
          logInfoMessage("PID, SID = "+partitionId+", "+sId);
          if (blob == null) {
            logInfoMessage("No blob read for partition "+partitionId );
          }
          
          long startTime = System.currentTimeMillis();
          // The by-day table name is passed as the caller gave it; the callee runs it through
          // Util.checkSQLName itself.
          translateTrafficUserDataBlob(conn, network, blob, partitionId, sId, speedTable,targetByDayTable,  batchSize, logFileName);
          long endTime = System.currentTimeMillis();
          logInfoMessage("Time = "+ ((long)(endTime - startTime)/1000)+" sec");
        }
        // close the statement
        ps.close();
        rs.close();
      }
      catch (Exception e ) {e.printStackTrace();};
    }
    
     /* 
    * Read the blob data stored as BLOB and store in tables as VARRAYs
     */
    public static void  translateTrafficUserDataBlob(Connection conn, String networkName, Blob blob, int partitionId, int samplingId, String targetTable, int batchSize, String logFileName) {
      
        // Parses one blob and inserts one row per link into targetTable with the link id, the
        // sampling id and up to seven SDO_NUMBER_ARRAY speed series. Each series holds every short
        // of a pattern up to the -999 terminator. Rows are batched by batchSize with a commit per
        // batch. Exceptions are printed and logged with the failing link and pattern, and the
        // statement is closed in finally.
        Blob blob1 = null;
        // Keeps the caller's writer so this method can open its own and put the caller's back in
        // finally.
        FileWriter callerLog = logFile;
        PreparedStatement ps = null;
        int linksRead = 0;
        long linkId = 0;
        short patternId =0;
        
        try {
            String speedTable = Util.checkSQLName(targetTable, 128);
            logFile = new FileWriter(logFileName,true);
            if ( (blob == null) || (blob.length() == 0) ) {
              logInfoMessage("There is no traffic blob for partition "+partitionId);
              return;
            }
            
            InputStream is = blob.getBinaryStream();
          
            DataInputStream dis = new DataInputStream(is);
            
            //Version Info
            int versionLen = dis.readInt();
            char[] chs = new char[versionLen];
            for (int i=0; i < versionLen; i++) {
              chs[i] = dis.readChar();
            }
            String version = new String(chs);
            logInfoMessage("Version Info : " + versionLen + ", "+version);
            
            //Basics
            int pId = dis.readInt();
            int numPatterns = dis.readInt();
            int numLinks = dis.readInt();
            
            logInfoMessage("PID = "+partitionId+" : Number of links = "+numLinks+" From blob "+pId);
            
            if ( partitionId != pId ) {
              logInfoMessage("PartitonId in the Blob ("+pId+") is not the same as requested partition ID ("+partitionId+")");
              return;
            }
            ps = conn.prepareStatement("INSERT INTO "+speedTable+" (link_id, sampling_id, speed_series_1, speed_series_2, " +" speed_series_3, speed_series_4, speed_series_5, " +" speed_series_6, speed_series_7)  VALUES (?,?,?,?,?,?,?,?, ?) ");
            
            
            
            short[] indices = null;
            short[] data = null;
            
            // Same remainder logic as in readTrafficUserData. batchSize must be positive, since 0
            // makes this division throw ArithmeticException.
            int numIter = (numLinks/batchSize) + 1;
            int batches = 0;
            boolean execute = true;
            boolean modLeft = (numLinks%batchSize) !=0;
          long ctime0 = System.currentTimeMillis();
            
            for (int n=0; n < numLinks; n++) {
                linksRead = n+1;
                linkId = dis.readLong();
                short[] dataArray1 = null;
                short[] dataArray2 = null;
                short[] dataArray3 = null;
                short[] dataArray4 = null;
                short[] dataArray5 = null;
                short[] dataArray6 = null;
                short[] dataArray7 = null;
                for (int p=0; p < numPatterns; p++) {
                    
                  patternId = dis.readShort();
                  int numPatternElements = dis.readInt();
                  
                  
                    int ind = 0;
                    int rc = 0;
                    short val;
                    ArrayList<Short> dataArray = new ArrayList<Short>();
                    // Unlike readTrafficUserData, every short before -999 is kept, indices and
                    // speeds together, so the pattern 0, 40, 10, 35 gives the four-element array
                    // [0, 40, 10, 35].
                    do {
                      
                      ind++;
                      val = dis.readShort();
                      if ( val != -999 ) {
                        dataArray.add(new Short(val));
                      }
                    } while ( val != -999);
                    
                    data = new short[dataArray.size()];
                    
                    
                    for (int i=0; i < dataArray.size(); i++){
                      
                      data[i]= dataArray.get(i);
                    }
                    int len = data.length;
                    // Patterns past the seventh are still read, which keeps the stream aligned,
                    // but they are dropped. Slots for patterns the link lacks stay null when
                    // bound.
                    switch(p+1) {
                        case 1:
                            dataArray1 = new short[len];
                            System.arraycopy(data,0,dataArray1,0,len);
                            break;
                        case 2:
                            dataArray2 = new short[len];
                            System.arraycopy(data,0,dataArray2,0,len);
                            break;
                        case 3:
                            dataArray3 = new short[len];
                            System.arraycopy(data,0,dataArray3,0,len);
                            break;
                        case 4:
                            dataArray4 = new short[len];
                            System.arraycopy(data,0,dataArray4,0,len);
                            break;
                        case 5:
                            dataArray5 = new short[len];
                            System.arraycopy(data,0,dataArray5,0,len);
                            break;
                        case 6:
                            dataArray6 = new short[len];
                            System.arraycopy(data,0,dataArray6,0,len);
                            break;
                        case 7:
                            dataArray7 = new short[len];
                            System.arraycopy(data,0,dataArray7,0,len);
                            break;
                        default:
                    }
                }
                
                ps.setLong(1, linkId);
                ps.setLong(2, samplingId);
                // createARRAY builds a value of the database collection type SDO_NUMBER_ARRAY from
                // each short array.
                ps.setObject(3,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  dataArray1));
                ps.setObject(4,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  dataArray2));
                ps.setObject(5,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  dataArray3));
                ps.setObject(6,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  dataArray4));
                ps.setObject(7,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  dataArray5));
                ps.setObject(8,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  dataArray6));
                ps.setObject(9,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  dataArray7));
                
                
                
                if ( ((n+1) % batchSize != 0) ) {
                  ps.addBatch();
                }
                else {
                ps.addBatch();
                ps.executeBatch();
                conn.commit();
                // The batch is cleared after each flush; the link count, the batch count and the
                // JVM's free and total memory are then logged.
                ps.clearBatch();
                batches++;
                
                long ctime = System.currentTimeMillis();
                logInfoMessage( linksRead +"  "+batches);
                Runtime rt = Runtime.getRuntime();
                long f = rt.freeMemory();
                long t = rt.totalMemory();
                logInfoMessage("Free, total " +f+"    "+t);
                ctime0 = ctime;
                }
                // Remainder flush for the last link, with the same logging as a full batch.
                if ( batches == numIter -1 && linksRead == numLinks && modLeft ) {
                  ps.executeBatch();
                  conn.commit();
                  ps.clearBatch();
                  logInfoMessage( linksRead +"  "+batches);
                  Runtime rt = Runtime.getRuntime();
                  long f = rt.freeMemory();
                  long t = rt.totalMemory();
                  logInfoMessage("Free, total " +f+"    "+t);
                  batches++;
                }
            }
            // END Links loop
        } catch (Exception e) {e.printStackTrace();
         logInfoMessage("Exception Link ID = "+linkId+" Number of links read = "+linksRead+" Current pattern = "+patternId);
        } finally {
          try {
            if (ps != null) ps.close();
            // Only a writer opened in this call is closed; the next line restores the caller's
            // writer whether or not an error occurred.
            if (logFile != callerLog) logFile.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
          logFile = callerLog;
        } 
    }
    
    /* 
    * Read the blob data stored as BLOB and store it in 2 tables: the speed table gets the patterns as VARRAYs,
    * the by day table gets the links whose patterns all have 2-element records.
    */
  public static void translateTrafficUserDataBlob(Connection conn, String networkName, Blob blob, int partitionId, int samplingId, String targetTable, String targetByDayTable, int batchSize, String logFileName) throws SQLException {
    
    // Each link goes to exactly one table. When every pattern of the link holds exactly two
    // shorts, the second short of each becomes that day's speed in the by-day table. Otherwise the
    // link's patterns go to the speed table as arrays. The two statements batch on separate
    // counters, and both are executed and committed after the loop. Exceptions are printed and
    // logged with the failing link and pattern.
    String network = Util.checkSQLName(networkName, 128);
    String speedTable = Util.checkSQLName(targetTable, 128);
    String speedByDayTable = Util.checkSQLName(targetByDayTable, 128);
    Blob blob1 = null;
    PreparedStatement ps = null;
    PreparedStatement ps1 = null;
    int linksRead = 0;
    long linkId = 0;
    short patternId = 0;
    try {
      logFile = new FileWriter(logFileName,true);
      if ((blob == null) || (blob.length() == 0)) {
        logInfoMessage("There is no traffic blob for partition " + partitionId);
        return;
      }
      InputStream is = blob.getBinaryStream();
      DataInputStream dis = new DataInputStream(is);
      //Version Info
      int versionLen = dis.readInt();
      char[] chs = new char[versionLen];
      for (int i = 0; i < versionLen; i++) {
        chs[i] = dis.readChar();
      }
      String version = new String(chs);
      logInfoMessage("Version Info : " + versionLen + ", " + version);
      //Basics
      int pId = dis.readInt();
      int numPatterns = dis.readInt();
      int numLinks = dis.readInt();
      if (partitionId != pId) {
        logInfoMessage("PartitonId in the Blob (" + pId + ") is not the same as requested partition ID (" + partitionId + ")");
        return;
      }
      ps = conn.prepareStatement("INSERT INTO " + speedTable + " (link_id, sampling_id, partition_id, speed_series_1, speed_series_2, " + " speed_series_3, speed_series_4, speed_series_5, " + " speed_series_6, speed_series_7)  VALUES (?,?,?,?,?,?,?,?,?,?) ");
      //for day by day table
      ps1 = conn.prepareStatement("INSERT INTO " + speedByDayTable + " (link_id, sampling_id, partition_id, sunday_speed, monday_speed, tuesday_speed, wednesday_speed, thursday_speed, friday_speed, saturday_speed)  VALUES (?,?,?,?,?,?,?,?,?,?) ");
      short[] indices = null;
      short[] data = null;
      // batches counts flushes of either statement, so the remainder check below can differ from
      // the per-statement counters. The unconditional executeBatch after the loop is what flushes
      // both remainders.
      int numIter = (numLinks / batchSize) + 1;
      int batches = 0;
      boolean execute = true;
      boolean modLeft = (numLinks % batchSize) != 0;
      long ctime0 = System.currentTimeMillis();
      // counters for by day records and pattern records
      int links = 0;
      int patterns = 0;
      for (int n = 0; n < numLinks; n++) {
        linksRead = n + 1;
        linkId = dis.readLong();
        short[] dataArray1 = null;
        short[] dataArray2 = null;
        short[] dataArray3 = null;
        short[] dataArray4 = null;
        short[] dataArray5 = null;
        short[] dataArray6 = null;
        short[] dataArray7 = null;
        // Day speeds default to 1, so days beyond numPatterns are written as 1 in the by-day row.
        short daySpeed1 = 1;
        short daySpeed2 = 1;
        short daySpeed3 = 1;
        short daySpeed4 = 1;
        short daySpeed5 = 1;
        short daySpeed6 = 1;
        short daySpeed7 = 1;
        
        // Starts at 1 and is cleared by any pattern whose length is not 2; a link with no patterns
        // keeps 1 and gets a by-day row of all 1s.
        int dayByDay = 1;
        for (int p = 0; p < numPatterns; p++) {
          patternId = dis.readShort();
          int numPatternElements = dis.readInt();
          int ind = 0;
          int rc = 0;
          short val;
          ArrayList<Short> dataArray = new ArrayList<Short>();
          do {
            ind++;
            val = dis.readShort();
            if (val != -999) {
              dataArray.add(new Short(val));
            }
          } while (val != -999);
          data = new short[dataArray.size()];
          for (int i = 0; i < dataArray.size(); i++) {
            data[i] = dataArray.get(i);
          }
          int len = data.length;
          
          // For the two-short pattern 0, 55, the day speed is data[1] = 55 and the first short is
          // not stored.
          if (len == 2) {
            
            // set the by day table
            dayByDay = (dayByDay == 1 ? 1 : 0);
            
            switch (p + 1) {
            case 1:
              daySpeed1 = data[1];
              break;
            case 2:
              daySpeed2 = data[1];
              break;
            case 3:
              daySpeed3 = data[1];
              break;
            case 4:
              daySpeed4 = data[1];
              break;
            case 5:
              daySpeed5 = data[1];
              break;
            case 6:
              daySpeed6 = data[1];
              break;
            case 7:
              daySpeed7 = data[1];
              break;
            default: 
              
            }
            
          } else {
            // A pattern of any other length sends the whole link to the speed table. Two-short
            // patterns in such a link only set day speeds, so their array slots stay null.
            dayByDay = 0;
            switch (p + 1) {
            case 1:
              dataArray1 = new short[len];
              System.arraycopy(data, 0, dataArray1, 0, len);
              break;
            case 2:
              dataArray2 = new short[len];
              System.arraycopy(data, 0, dataArray2, 0, len);
              break;
            case 3:
              dataArray3 = new short[len];
              System.arraycopy(data, 0, dataArray3, 0, len);
              break;
            case 4:
              dataArray4 = new short[len];
              System.arraycopy(data, 0, dataArray4, 0, len);
              break;
            case 5:
              dataArray5 = new short[len];
              System.arraycopy(data, 0, dataArray5, 0, len);
              break;
            case 6:
              dataArray6 = new short[len];
              System.arraycopy(data, 0, dataArray6, 0, len);
              break;
            case 7:
              dataArray7 = new short[len];
              System.arraycopy(data, 0, dataArray7, 0, len);
              break;
            default: 
              
            }
          }
        }
        // add to the day by day table only if patterns all correspond to 2 element records .
        
        if (dayByDay == 1) {
          // links counts by-day rows; with batchSize 500, the 500th and 1000th such row each
          // execute and commit ps1.
          links = links + 1;
          ps1.setLong(1, linkId);
          ps1.setLong(2, samplingId);
          ps1.setInt(3, partitionId);
          ps1.setShort(4, daySpeed1);
          ps1.setShort(5, daySpeed2);
          ps1.setShort(6, daySpeed3);
          ps1.setShort(7, daySpeed4);
          ps1.setShort(8, daySpeed5);
          ps1.setShort(9, daySpeed6);
          ps1.setShort(10, daySpeed7);
          if ((links % batchSize != 0)) {
            ps1.addBatch();
          } else {
            ps1.addBatch();
            ps1.executeBatch();
            conn.commit();
            batches++;
          }
        } else { 
          // patterns counts speed-table rows, which are batched on their own multiples of
          // batchSize.
          patterns = patterns + 1;
          
          ps.setLong(1, linkId);
          ps.setLong(2, samplingId);
          ps.setInt(3, partitionId);
          
          ps.setObject(4, ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY", dataArray1));
          ps.setObject(5, ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY", dataArray2));
          ps.setObject(6, ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY", dataArray3));
          ps.setObject(7, ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY", dataArray4));
          ps.setObject(8, ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY", dataArray5));
          ps.setObject(9, ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY", dataArray6));
          ps.setObject(10, ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY", dataArray7));
          if ((patterns % batchSize != 0)) {
            ps.addBatch();
          } else {
            ps.addBatch();
            ps.executeBatch();
            conn.commit();
            batches++;
            long ctime = System.currentTimeMillis();
          }
        }
        // incomplete batch
        if (batches == numIter - 1 && linksRead == numLinks && modLeft) {
          ps.executeBatch();
          ps1.executeBatch();
          conn.commit();
          batches++;
        }
        
        
      }
      // Flushes the rows still pending in both statements and commits them.
      ps.executeBatch();
      ps1.executeBatch();
      conn.commit();
      // END Links loop
      ps.close();
      ps1.close();
    } catch (Exception e) {
      e.printStackTrace();
      logInfoMessage("Exception Link ID = " + linkId + " Number of links read = " + linksRead + " Current pattern = " + patternId);
      // Closed here and checked again in finally; isClosed keeps the second close from running on
      // a closed statement.
      if  ( (ps != null) && !ps.isClosed() )
        ps.close();
      if ( (ps1 != null) && !ps1.isClosed() )
        ps1.close();
    }  finally {
      if  ( (ps != null) && !ps.isClosed() )
        ps.close();
      if ( (ps1 != null) && !ps1.isClosed() )
        ps1.close();
    }
  }
    
    /* 
    * Read the blob data stored as BLOB and store the index and speed arrays in a table as VARRAYs
    */
    public static void  translateTrafficUserData(Connection conn, String networkName, String blobTableIn, int partitionId, int samplingId, String targetTable, int batchSize,  boolean replace, String logFileName) throws SQLException {

      // Writes one partition's links to targetTable as paired index and speed arrays, splitting
      // each pattern's shorts by position into index_array_k and speed_array_k. The table is
      // created when absent. When it already holds rows for this partition and sampling id, the
      // call stops unless replace is true, and in that case those rows are deleted just before the
      // inserts. Exceptions are printed, not thrown.
      String network = Util.checkSQLName(networkName, 128);
      
      String blobTable = Util.checkSQLName(blobTableIn, 128);
      
      String targetTable1 = Util.checkSQLName(targetTable, 128);
      
        Blob blob = null;
        Statement stmt = null;
        PreparedStatement ps = null;
        
        int linksRead = 0;
        long linkId = 0;
        int patternsRead = 0;
        try {
            
            logFile = new FileWriter(logFileName,true);
             blob = readTemporalBlob(conn, blobTable, partitionId, samplingId, logFileName);
            // Reopened because readTemporalBlob closed the shared writer.
            logFile = new FileWriter(logFileName,true);
            if ((blob == null) || (blob.length() == 0)) {
                logInfoMessage("There is no traffic blob for partition "+partitionId );
                System.out.println("There is no traffic blob for partition "+partitionId);
                return;
            }
            
            // Stays false for a newly created table, so the delete further down runs only when
            // matching rows were found.
            boolean isExist = false;
            if ( tableExists(conn, targetTable1 ) ) {
              
              ps = conn.prepareStatement("SELECT count(*) from "+targetTable1+" WHERE partition_id = ? AND sampling_id = ? ");
              ps.setInt(1, partitionId);
              ps.setInt(2, samplingId);
              ResultSet rs = ps.executeQuery();
              if ( rs.next() ) {
                if ( rs.getInt(1) >0 )
                  isExist = true;
              }
              ps.close();
              rs.close();
              
              if ( isExist && !replace ) {
                logInfoMessage ("Rows exist for the partitionId "+partitionId+" and sampling Id "+samplingId+" and overwite option is not set ");
                return;
              }
            }
            else {
              // Seventeen columns: three ids, then an index array and a speed array for each of
              // seven patterns, matching the INSERT below.
              ps = conn.prepareStatement("CREATE TABLE "+targetTable1+" (partition_id number, sampling_id number, link_id number, index_array_1 sdo_number_array, speed_array_1 sdo_number_array, "+
              " index_array_2 sdo_number_array, speed_array_2 sdo_number_array, " +
              " index_array_3 sdo_number_array, speed_array_3 sdo_number_array, "+
              " index_array_4 sdo_number_array, speed_array_4 sdo_number_array, "+
              " index_array_5 sdo_number_array, speed_array_5 sdo_number_array, "+
              " index_array_6 sdo_number_array, speed_array_6 sdo_number_array, "+
              " index_array_7 sdo_number_array, speed_array_7 sdo_number_array)  "+
              "NOLOGGING");
              
              
              ResultSet rs = ps.executeQuery();
              
              conn.commit();
              ps.close();
              rs.close();
            }
            
            InputStream is = blob.getBinaryStream();
          
            DataInputStream dis = new DataInputStream(is);
            
            //Version Info
            int versionLen = dis.readInt();
            char[] chs = new char[versionLen];
            for (int i=0; i < versionLen; i++) {
              chs[i] = dis.readChar();
            }
            String version = new String(chs);
            logInfoMessage("Version Info : " + versionLen + ", "+version);
            
            //Basics
            int pId = dis.readInt();
            int numPatterns = dis.readInt();
            int numLinks = dis.readInt();
            
            
            
            // This check comes after any create above and before the delete below. On a mismatch,
            // old rows for this partition are kept and nothing new is inserted.
            if ( partitionId != pId ) {
              logInfoMessage("PartitonId in the Blob ("+pId+") is not the same as requested partition ID ("+partitionId+")");
              return;
            }
            
            if ( isExist  ) {
              ps = conn.prepareStatement("DELETE FROM "+targetTable1+" WHERE partition_id = ? AND sampling_id = ? ");
              ps.setInt(1, partitionId);
              ps.setInt(2, samplingId);
              ResultSet rs = ps.executeQuery();
              conn.commit();
              ps.close();
              rs.close();
            }
            
            ps = conn.prepareStatement("INSERT INTO "+targetTable1+" (partition_id, sampling_id, link_id,  index_array_1, speed_array_1,  index_array_2, speed_array_2,  index_array_3, speed_array_3,  index_array_4, speed_array_4,  index_array_5, speed_array_5,  index_array_6, speed_array_6,  index_array_7, speed_array_7)  VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ");
            
            short[] indices = null;
            short[] data = null;
            
            // Same batching and remainder logic as readTrafficUserData, keyed on lnkCount.
            int numIter = (numLinks/batchSize) + 1;
            int batches = 0;
            boolean execute = true;
            boolean modLeft = (numLinks%batchSize) !=0;
            long ctime0 = System.currentTimeMillis();
            
            for (int n=0; n < numLinks; n++) {
              int lnkCount = n+1;
                long lnkid = dis.readLong();
                
                short[] indexArray1 = null;
                short[] indexArray2 = null;
                short[] indexArray3 = null;
                short[] indexArray4 = null;
                short[] indexArray5 = null;
                short[] indexArray6 = null;
                short[] indexArray7 = null;
                short[] dataArray1 = null;
                short[] dataArray2 = null;
                short[] dataArray3 = null;
                short[] dataArray4 = null;
                short[] dataArray5 = null;
                short[] dataArray6 = null;
                short[] dataArray7 = null;
                for (int p=0; p < numPatterns; p++) {
                  
                  int patternId = dis.readShort();
                  int numPatternElements = dis.readInt();
                    
                    
                    int ind = 0;
                    int rc = 0;
                    short val;
                    ArrayList<Short> indexArray = new ArrayList<Short>();
                    ArrayList<Short> dataArray = new ArrayList<Short>();
                    // Odd positions are indices and even positions are speeds: 0, 40, 10, 35 gives
                    // index_array [0, 10] and speed_array [40, 35].
                    do {
                      
                      ind++;
                      val = dis.readShort();
                      if ( val != -999 ) {
                        if ( (ind%2) == 1 ) {
                          indexArray.add(new Short(val));
                        }
                        else {
                          dataArray.add(new Short(val));
                        }
                      }
                    } while ( val != -999);
                    
                    indices = new short[indexArray.size()];
                    data = new short[dataArray.size()];
                    
                    
                    for (int i=0; i < indexArray.size(); i++){
                      indices [i] = indexArray.get(i);
                      data[i]= dataArray.get(i);
                    }
                    int idxLen = indices.length;
                    int dataArrayLen = data.length;
                    switch(p+1) {
                        case 1:
                            indexArray1 = new short[idxLen];
                            dataArray1 = new short[dataArrayLen];
                            System.arraycopy(indices,0,indexArray1,0,idxLen);
                            System.arraycopy(data,0,dataArray1,0,dataArrayLen);
                            break;
                        case 2:
                            indexArray2 = new short[idxLen];
                            dataArray2 = new short[dataArrayLen];
                            System.arraycopy(indices,0,indexArray2,0,idxLen);
                            System.arraycopy(data,0,dataArray2,0,dataArrayLen);
                            break;
                        case 3:
                            indexArray3 = new short[idxLen];
                            dataArray3 = new short[dataArrayLen];
                            System.arraycopy(indices,0,indexArray3,0,idxLen);
                            System.arraycopy(data,0,dataArray3,0,dataArrayLen);
                            break;
                        case 4:
                            indexArray4 = new short[idxLen];
                            dataArray4 = new short[dataArrayLen];
                            System.arraycopy(indices,0,indexArray4,0,idxLen);
                            System.arraycopy(data,0,dataArray4,0,dataArrayLen);
                            break;
                        case 5:
                            indexArray5 = new short[idxLen];
                            dataArray5 = new short[dataArrayLen];
                            System.arraycopy(indices,0,indexArray5,0,idxLen);
                            System.arraycopy(data,0,dataArray5,0,dataArrayLen);
                            break;
                        case 6:
                            indexArray6 = new short[idxLen];
                            dataArray6 = new short[dataArrayLen];
                            System.arraycopy(indices,0,indexArray6,0,idxLen);
                            System.arraycopy(data,0,dataArray6,0,dataArrayLen);
                            break;
                        case 7:
                            indexArray7 = new short[idxLen];
                            dataArray7 = new short[dataArrayLen];
                            System.arraycopy(indices,0,indexArray7,0,idxLen);
                            System.arraycopy(data,0,dataArray7,0,dataArrayLen);
                            break;
                        default:
                    }
                }
                
                // The requested id, equal to the blob's id once the check above has passed.
                ps.setLong(1,partitionId);
                ps.setLong(2,samplingId);
                ps.setLong(3,lnkid);
                ps.setObject(4,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  indexArray1));
                ps.setObject(5,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  dataArray1));
                ps.setObject(6,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  indexArray2));
                ps.setObject(7,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  dataArray2));
                ps.setObject(8,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  indexArray3));
                ps.setObject(9,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  dataArray3));
                ps.setObject(10,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  indexArray4));
                ps.setObject(11,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  dataArray4));
                ps.setObject(12,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  indexArray5));
                ps.setObject(13,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  dataArray5));
                ps.setObject(14,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  indexArray6));
                ps.setObject(15,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  dataArray6));
                ps.setObject(16,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  indexArray7));
                ps.setObject(17,  ((OracleConnection)conn).createARRAY("SDO_NUMBER_ARRAY",  dataArray7));
              
              if ( ((n+1) % batchSize != 0) ) {
                ps.addBatch();
              }
              else {
                ps.addBatch();
                ps.executeBatch();
                conn.commit();
                batches++;
                long ctime = System.currentTimeMillis();
                
              }
              // incomplete batch
              if ( batches == numIter -1 && lnkCount == numLinks && modLeft ) {
                ps.executeBatch();
                conn.commit();
                batches++;
              }
              
            }
            
            ps.close();
        } catch (Exception e ) {
          e.printStackTrace();
        }
    }
    
    /* 
    * Validate the traffic blob of a partition and write the results to the target table
    */
    public static void  validateTrafficUserData(Connection conn, String networkName, String blobTableIn, int partitionId, int samplingId, int valLevel,  String targetTableIn, boolean replace, String logFileName) throws SQLException {
      // Entry point for validation. It prepares targetTableIn and runs level 1 (per-link max, min
      // and length per pattern, through readTrafficUserData) or level 2 (a header summary, through
      // readTrafficUserDataForBasics). Any other level is logged and handled as level 2. With
      // replace, the table is dropped and recreated for the chosen level. Without it, existing
      // rows for this partition and sampling id are deleted and the table is reused as is, so its
      // columns must already suit the level.
      String network = Util.checkSQLName(networkName, 128);
      
      String blobTable = Util.checkSQLName(blobTableIn, 128);
      
      String targetTable = Util.checkSQLName(targetTableIn, 128);
      
      String network1 = "'"+network.toUpperCase()+"'";
      

        try {
          long startTime = System.currentTimeMillis();
            // Opened before any log call; the read methods called below open and close the writer
            // themselves.
            logFile = new FileWriter(logFileName,true);
            
            boolean tableExists = true;
           
            if ( tableExists(conn, targetTable ) ) {
              if ( replace ) {
                // DROP THE TABLE
                PreparedStatement ps = conn.prepareStatement("DROP TABLE "+targetTable+ " PURGE");
                ResultSet rs = ps.executeQuery();
                tableExists = false;
                ps.close();
                rs.close();
              }
              else {
                // Clears earlier results for this partition and sampling id so the new run does
                // not add a second set of rows.
                PreparedStatement ps = conn.prepareStatement("DELETE FROM "+targetTable+" WHERE partition_id = ? AND "+ " sampling_id = ? ");
                ps.setInt(1,partitionId);
                ps.setInt(2,samplingId);
                ResultSet rs = ps.executeQuery();
                ps.close();
                rs.close();
              }
            }
            else {
              tableExists = false;
            }
            
          // The column sets match the INSERTs in the two read methods: 24 columns for level 1 and
          // 5 for level 2.
          if ( !tableExists ) {
            // CREATE THE TABLE
            PreparedStatement ps;
            
            if ( valLevel == 1 ) {
              ps = conn.prepareStatement("CREATE TABLE "+targetTable+" (partition_id number, sampling_id number,  link_id number, max_speed_1 number,  max_speed_2 number, max_speed_3 number, max_speed_4 number, max_speed_5 number, max_speed_6 number, max_speed_7 number, min_speed_1 number, min_speed_2 number, min_speed_3 number, min_speed_4 number, min_speed_5 number, min_speed_6 number, min_speed_7 number, length_1 number,  length_2 number, length_3 number,  length_4 number, length_5 number,  length_6 number, length_7 number )  NOLOGGING");
              ResultSet rs = ps.executeQuery();
              ps.close();
              rs.close();
            }
            else {
             // Shallow validation
              ps = conn.prepareStatement("CREATE TABLE "+targetTable+" (partition_id number, sampling_id number,  number_of_patterns number,  number_of_links number, version varchar2(32))  NOLOGGING");
              ResultSet rs = ps.executeQuery();
              ps.close();
              rs.close();
            }
            
          }
            // Cases 1 and 2 follow the table layouts created above; the default also uses the
            // level-2 reader, which matches the level-2 table created for that value.
            switch(valLevel) {
              case 1:
                readTrafficUserData(conn, blobTable, partitionId, samplingId, targetTable, logFileName );
                break;
              case 2:
                readTrafficUserDataForBasics(conn, blobTable, partitionId, samplingId, targetTable, logFileName );
                break;
              default:
                logInfoMessage(valLevel+" : Invalid value for validation level");
                // fall back to the basic checks
                logInfoMessage ("Performing basic checks ...");
                readTrafficUserDataForBasics(conn, blobTable, partitionId, samplingId, targetTable, logFileName );
            }
              // print the time
              long endTime = System.currentTimeMillis();
              // Both read methods close the shared writer in finally, so it is reopened before the
              // total time is logged.
              logFile = new FileWriter(logFileName,true);
              logInfoMessage("Total time = "+((long) ((endTime-startTime)/1000))+" sec.");
        } catch (Exception e ) {
          e.printStackTrace();
        }
    }
  
  
  /**
   * Wraps the exception message into an error line; like the String overload, it ends by throwing
   * an Error.
   */
  protected static void logErrorMessage (Exception exception) {
    String s1 = "[ERROR] " + "Exception thrown : \n        "+exception.getMessage();
    logErrorMessage(s1);
  }

  /**
   * Logs the message with a date line and then always throws an Error, so no caller continues past
   * this call.
   */
  protected static void logErrorMessage (String s) {
    logMessage("[ERROR] " + s, true);
    throw new Error("User data generation failed!");
  }

  protected static void logInfoMessage (String s) {
    logMessage("[INFO] " + s);
  }

  protected static void logMessage (String s) {
    logMessage(s, false);
  }

  /**
   * Writes to the shared logFile and flushes at once, so the file is up to date even if the run
   * fails later. Any write failure, including a null or closed writer, becomes an Error, which the
   * catch (Exception) blocks elsewhere do not catch.
   */
  protected static void logMessage (String s, boolean includeDate) {

    try {
      // With includeDate, the current date is written on its own line above the message.
      if (includeDate)
        logFile.write(new Date().toString() +"\n");
      
      logFile.write(s +"\n");
      logFile.flush();
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new Error("Failure in writing to log file");
    }
  }

   
}
