/*
 * Builds binary speed-profile BLOBs, one row per partition and sampling ID in a user data table.
 * The data comes from per-link speed series arrays in a link table and, where a speed series table
 * is given, from its per-day speeds. The all-partition entry points reset a version table and
 * prepare the user data table. They then call a per-partition writer for each partition ID in the
 * network's partition table, and finally a partition zero writer that picks links by link level
 * instead of node partition. Each writer inserts an empty BLOB row, counts links, locks the row,
 * streams a header and one record per link, then commits.
 */
package oracle.spatial.network.apps.traffic;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.TimeZone;

import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

/**
 * Instances carry only the time window from the constructor. The log writer is a static field, so
 * every instance and every static log method write through the same FileWriter, and whichever
 * method assigned it last owns it. Each writer method assigns logFile on entry and closes it in
 * its finally block. That is why the callers in this class assign a fresh FileWriter after every
 * writer call before they log again.
 */
public class TrafficUserDataGeneratorVersion2 {


  /**
   * startTimeIndex and endTimeIndex are set only by the two-argument constructor. Each writer
   * derives endTimeIndex - startTimeIndex + 1 into a local named numIntervals that shadows this
   * field; for example, 0 and 95 give 96.
   */
  private int startTimeIndex, endTimeIndex, numIntervals;

  private TimeZone est = TimeZone.getTimeZone("US/Eastern");

  /**
   * Class-wide logger used for debug lines, separate from the plain-text file written through the
   * static logFile writer.
   */
  private static final Logger log =
    Logger.getLogger(TrafficUserDataGeneratorVersion2.class.getName());

  //log file for debugging
  private static FileWriter logFile = null;
  private static final String EOS =
    "EOS";

  /**
   * Leaves both time indices at 0, so every writer computes an interval count of 0 - 0 + 1 = 1.
   */
  public TrafficUserDataGeneratorVersion2() {

  }

  /**
   * Stores the window as given, with no range check. An end index below the start gives a zero or
   * negative interval count: 5 and 3 give -1. The writers allocate a short array of that length
   * for each non-null series, so a negative count makes that allocation throw.
   */
  public TrafficUserDataGeneratorVersion2(int startTime, int endTime) {
    try {
      startTimeIndex = startTime;
      endTimeIndex = endTime;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


    /**
     * Write Information as blob for partition 0 using LinkID, LinkLevel
     * @param conn - Connection to Traffic Schema
     * @param logFileName - log file
     * @param userDataTable - user data table name
     * @param linkTable - link table
     * @param seriesCount - number of time series
     * @param samplingId - Sampling ID of the Network data
     * @param partitionId - partition Id
     * @param speedLimitFactor - not used
     * @param trafficVersion - traffic data version
     */
  public void writeTemporalUserDataForPartitionZero(Connection conn,
                                                    String logFileName,
                                                    String userDataTable,
                                                    String linkTable,
                                                    int seriesCount,
                                                    int samplingId,
                                                    int partitionId,
                                                    float speedLimitFactor,
                                                    String trafficVersion) {
    // Declared outside the try so the catch can report the last link ID read; it stays 0 when the
    // failure comes before the first link row.
    long lid = 0;

    try {
      //Initialization Starts Here
      String userTableName = Util.checkSQLName(userDataTable, 128);
      // Each table name goes through Util.checkSQLName before it is spliced into SQL text, because
      // JDBC can bind values but not identifiers as ? parameters.
      String linkTableName = Util.checkSQLName(linkTable, 128);
      // Opens the shared static writer in append mode. The finally block at the end closes it on
      // every path, including the early return, so any caller that logs afterwards must assign a
      // new writer first.
      logFile = new FileWriter(logFileName, true);

      logInfoMessage("Generating User Data for Partition "+partitionId);

      // The following code is for writing to a blob
      Blob dataBlob;
      // With autocommit off, the empty-BLOB insert, the row lock and the streamed content belong
      // to one transaction that the commit near the end makes visible at once. A commit after the
      // insert alone would publish a row whose BLOB is still empty.
      conn.setAutoCommit(false);

      // Local interval count from the constructor's window, e.g. indices 0 and 95 give 96; it only
      // sizes a scratch array below.
      int numIntervals = endTimeIndex - startTimeIndex + 1;

      // Insert a new BLOB
      String insertSql = "INSERT INTO " + userTableName +
        " (partition_id, sampling_id, blob)  VALUES  (?, ?, EMPTY_BLOB())";
      // Creates the row that the rest of the method fills. EMPTY_BLOB() gives a real LOB locator
      // rather than NULL, so the row can be fetched and streamed into later. Nothing here removes
      // an earlier row for the same IDs; the all-partition methods delete rows or stop beforehand.
      PreparedStatement pstmt = conn.prepareStatement(insertSql);
      pstmt.setInt(1, partitionId);
      pstmt.setInt(2, samplingId);
      int numRowsInserted = pstmt.executeUpdate();
      logInfoMessage(numRowsInserted + " row(s) updated in the user data table " + userTableName);
      pstmt.close();

      //Link level for partition 0 is 2
      int linkLevel =  2;

      // Counts level-2 links for this sampling ID. The result goes into the header before any link
      // record is streamed, so it must match the number of rows the later SELECT with the same
      // WHERE clause returns.
      String internalLinksCountSql =
        "SELECT count(ls.link_id)  FROM " + linkTableName +
        " ls " + " WHERE ls.link_level = ? AND " +
        "ls.sampling_id = ? ";
      System.out.println(internalLinksCountSql);
      PreparedStatement pstmt_internal_count =
        conn.prepareStatement(internalLinksCountSql);
      pstmt_internal_count.setInt(1, linkLevel);
      pstmt_internal_count.setInt(2, samplingId);

      ResultSet rs_internal_count = pstmt_internal_count.executeQuery();
      // COUNT always yields exactly one row, so next() is called once without a check.
      rs_internal_count.next();
      int nInternalLinks = rs_internal_count.getInt(1);
      pstmt_internal_count.close();
      rs_internal_count.close();

      // The total written to the header; in this one-table variant it is the link-table count
      // alone.
      int nNumLinks = nInternalLinks;

      // With no links, the row inserted above keeps its empty BLOB and is committed. The table
      // therefore still gains a row for this partition and sampling ID even when nothing is
      // written.
      if (nNumLinks == 0) {
        logInfoMessage("No links in Partition " + partitionId);
        conn.commit();
        return;
      }

      // Fetches the BLOB locator of the row just inserted and locks that row; an Oracle LOB write
      // through a locator needs the row locked in the current transaction. If several rows match,
      // only the first is read.
      String getUpdateSqlForPartition0 = "SELECT blob FROM " + userTableName +
        " WHERE " + "partition_id = ? AND " + " sampling_id = ? "+
        " FOR UPDATE";

      PreparedStatement pstmt_upd =
        conn.prepareStatement(getUpdateSqlForPartition0);

      // Set corresponding values in prepared statement
      pstmt_upd.setInt(1, partitionId);
      pstmt_upd.setInt(2, samplingId);

      // Execute prepared statement
      ResultSet rs_upd = pstmt_upd.executeQuery();
      // Moves to the first matching row; the insert above guarantees at least one exists within
      // this transaction.
      rs_upd.next();
      dataBlob = rs_upd.getBlob(1);
      // Closing the statement here does not end the transaction. The Blob obtained from it is used
      // to stream the content, and rs_upd and pstmt_upd are closed again after the stream.
      pstmt_upd.close();

      // Position 1 is the first byte of the BLOB, so the content is written from its start.
      OutputStream bos = dataBlob.setBinaryStream(1L);

      // Header layout, all big-endian: an int with the version string's character count, the
      // string as two-byte chars, then ints for the partition ID, the series count and the link
      // count. For a three-character version that is 4 + 6 + 4 + 4 + 4 = 22 bytes before the first
      // link record.
      DataOutputStream dos = new DataOutputStream(bos);

      // Write information about partition id and version number
      dos.writeInt(trafficVersion.length());
      // writeChars emits two bytes per char with no terminator, so a reader needs the length int
      // written just before it.
      dos.writeChars(trafficVersion);

      //Partition ID
      dos.writeInt(partitionId);

      // Number of intervals
      dos.writeInt(seriesCount);

      // The same total is written next, and the reader relies on it to know how many link records
      // follow.
      logInfoMessage("Partition ID : " + partitionId + "; Links in partition 0 " + nNumLinks);
      // Number of links for which speeds are stored in this blob
      dos.writeInt(nNumLinks);

      //Initialization ends here.

      log.debug("***Generating user data information for Links for partition " +
        partitionId + "***");

      // Builds the select list of series columns. For example, seriesCount 3 gives
      // "ls.speed_series_1,ls.speed_series_2,ls.speed_series_3", with no comma after the last. A
      // seriesCount of 0 leaves it empty, and the SELECT then ends in a dangling comma.
      String seriesColumns = "";
      for (int i = 1; i <= seriesCount; i++) {
        seriesColumns = seriesColumns + "ls.speed_series_" + i;
        if (i < seriesCount) {
          seriesColumns = seriesColumns + ",";
        }
      }

      //Start Performance
      long start = System.currentTimeMillis();

      // Column order matters to the loop below: 1 is link_id, 2 and 3 are the weekday and weekend
      // limits, and 4 onward are the series, one per day.
      String internalLinkSql =
        "SELECT ls.link_id,ls.spweekday,ls.spweekend," + seriesColumns +
        " FROM " + linkTableName + " ls  WHERE ls.link_level = ? AND ls.sampling_id=? ";
      PreparedStatement pstmt_internal =
        conn.prepareStatement(internalLinkSql);
      pstmt_internal.setInt(1, linkLevel);
      pstmt_internal.setInt(2, samplingId);

      // Same WHERE clause as the count query, so the rows written here are the ones counted into
      // the header.
      ResultSet rs_internal = pstmt_internal.executeQuery();

      // Gather speed information for each day
      Array array = null;
      BigDecimal[] tsSpeeds = null;
      int numSpeeds;
      int linkCount = 1;
      int addBoolean1=0;
      int addBoolean2=0;

      // Each row becomes one link record: an 8-byte link ID, then for each day a short day index,
      // an optional int 1 followed by the speed shorts, and finally the short -999.
      while (rs_internal.next()) {
        // Read the link id
        lid = rs_internal.getLong(1);

        // getShort returns 0 for SQL NULL, so wasNull is the only way to tell a missing limit from
        // a zero one; the value itself is not kept in this variant.
        rs_internal.getShort(2);
        if(rs_internal.wasNull()){
          addBoolean1 = 1;
        }
        rs_internal.getShort(3);
        if(rs_internal.wasNull()){
          addBoolean2 = 1;
        }
        // Combines the two null flags into a single 0-or-1 value: 0 only while neither flag is
        // set.
        int addBoolean = (addBoolean1 == 0 && addBoolean2 == 0) ? 0 : 1;

        // The link ID starts the record; the catch reports the same ID if anything below fails.
        dos.writeLong(lid);
        // Starts at 1 and is bumped before the progress check, so after the 9,999th row the
        // counter reads 10,000 and the message reports "10000 links completed".
        linkCount++;

        // Series columns run from 4 to seriesCount + 3, so col - 3 gives 1-based day indices. For
        // 7 series that is columns 4 through 10 and days 1 through 7.
        for (short col = 4; col <= seriesCount + 3; col++) {

          // Time series index
          dos.writeShort((short) (col - 3));

          // A NULL series column comes back as a null Array. In that case this variant writes only
          // the day index and the closing -999, with neither the count int nor any speeds.
          array = (Array) rs_internal.getObject(col);
          tsSpeeds = null;
          numSpeeds = endTimeIndex - startTimeIndex + 1;
          // Only a present array gets the int 1 and its values.
          if (array != null) {

            // Write no. of intervals as 1
            dos.writeInt(1);

            // Get speeds as BigDecimal array (original data types in Oracle DB)
            tsSpeeds = (BigDecimal[])array.getArray();

            short[] tspeeds = new short[numIntervals];

            int interval = 0;
            // Every non-null element becomes one short through BigDecimal.shortValue. That drops
            // any fraction and keeps only the low 16 bits, so 70.9 is written as 70. Null elements
            // are skipped, not padded, and no element count precedes the values.
            for (interval = 0; interval < tsSpeeds.length; interval++) {
              if (tsSpeeds[interval] != null) {
                dos.writeShort(tsSpeeds[interval].shortValue());
              }
            }
          }
          // Written for every day, whether or not the series was present, so each day record ends
          // with the same two bytes.
          dos.writeShort((short) -999);
        }

        // Progress line every 10,000 on the counter that started at 1.
        if (linkCount % 10000 == 0) { //10000 Links
          logInfoMessage(linkCount + " links completed");
        }
      }

      // Pushes anything the underlying BLOB stream still holds before the statements are closed.
      dos.flush();
      pstmt_internal.close();
      rs_internal.close();

      // The BLOB stream is closed before the commit, so the committed row holds the complete
      // content.
      bos.close();
      rs_upd.close();
      pstmt_upd.close();
      //Commit every partition
      conn.commit();

      //End Performance
      long end = System.currentTimeMillis();
      // Integer division truncates, so 2,500 ms is logged as 2 sec and anything under a second as
      // 0.
      logInfoMessage("Time taken (Partition 0): " +((end-start)/1000)+"  sec.");


    } catch (Exception e) {
      // Checked exceptions from JDBC or the stream all land here, after which the error is logged.
      e.printStackTrace();
      // logErrorMessage(String) writes a time-stamped line and then throws an Error. That Error
      // leaves this method once the finally block has closed the log, and callers that catch only
      // Exception do not stop it.
      logErrorMessage("User Data Generation failed for partition " + partitionId + "; Check Link "+ lid);
      logErrorMessage(e);
    } finally {
      try {
        // Runs on every exit, including the empty-partition return, and leaves the static writer
        // closed for whoever logs next.
        logFile.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }


  /**
   * Writes speed data for q specific number of time interval for Insertion as Blob.
   * @param conn - Connection to Traffic Schema
   * @param logFileName - log file
   * @param userDataTable - user data table name
   * @param linkTable - link table
   * @param speedSeriesTable - speed series table
   * @param seriesCount - number of time series
   * @param samplingId - Sampling ID of the Network data
   * @param partitionId - partition Id
   * @param speedLimitFactor - not used
   * @param trafficVersion - traffic data version
   */

  public void writeTemporalUserDataForPartitionZero(Connection conn,
                                                    String logFileName,
                                                    String userDataTable,
                                                    String linkTable,
                                                    String speedSeriesTable,
                                                    int seriesCount,
                                                    int samplingId,
                                                    int partitionId,
                                                    float speedLimitFactor,
                                                    String trafficVersion) {
    // Same flow as the one-table partition zero writer, but level-2 links are counted in both
    // tables. The link-table records are written first, in the form with per-day defaults,
    // followed by the speed-table records. The header total covers both groups.
    long lid = 0;

    try {
      //Initialization Starts Here
      String userTableName = Util.checkSQLName(userDataTable, 128);
      String linkTableName = Util.checkSQLName(linkTable, 128);
      // The speed series table is spliced into the SQL in the same way, so it too goes through
      // Util.checkSQLName first.
      String speedTableName = Util.checkSQLName(speedSeriesTable, 128);
      logFile = new FileWriter(logFileName, true);

      logInfoMessage("Generating User Data for Partition "+partitionId);

      // The following code is for writing to a blob
      Blob dataBlob;

      // Autocommit off keeps the insert, lock and stream in one transaction that ends with the
      // commit after the stream closes.
      conn.setAutoCommit(false);

      int numIntervals = endTimeIndex - startTimeIndex + 1;

      // Insert a new BLOB
      String insertSql = "INSERT INTO " + userTableName +
        " (partition_id, sampling_id, blob)  VALUES  (?, ?, EMPTY_BLOB())";
      // The empty-BLOB row is inserted before the counts, so an empty result still leaves a
      // committed row behind.
      PreparedStatement pstmt = conn.prepareStatement(insertSql);
      pstmt.setInt(1, partitionId);
      pstmt.setInt(2, samplingId);
      int numRowsInserted = pstmt.executeUpdate();
      logInfoMessage(numRowsInserted + " row(s) updated in the user data table " + userTableName);
      pstmt.close();

      //Link level for partition 0 is 2
      int linkLevel =  2;

      // First of two level-2 counts; the two are added because both groups of records go into the
      // same BLOB.
      String internalLinksCountSql =
        "SELECT count(ls.link_id)  FROM " + linkTableName +
        " ls " + " WHERE ls.link_level = ? AND " +
        "ls.sampling_id = ? ";
      System.out.println(internalLinksCountSql);
      PreparedStatement pstmt_internal_count =
        conn.prepareStatement(internalLinksCountSql);
      pstmt_internal_count.setInt(1, linkLevel);
      pstmt_internal_count.setInt(2, samplingId);

      ResultSet rs_internal_count = pstmt_internal_count.executeQuery();
      rs_internal_count.next();
      int nInternalLinks = rs_internal_count.getInt(1);

      pstmt_internal_count.close();
      rs_internal_count.close();

      // Number of links of the same level in the speed series table
      int nSpeedInternalLinks = 0;
      // Same link level and sampling ID filter as the link-table count, applied to the speed
      // series table.
      String internalSpeedLinksCountSql =
        "SELECT count(ls.link_id)  FROM " + speedTableName +
        " ls  WHERE ls.link_level = ? AND ls.sampling_id = ? ";

      PreparedStatement pstmt_speed_internal_count =
        conn.prepareStatement(internalSpeedLinksCountSql);
      pstmt_speed_internal_count.setInt(1, linkLevel);
      pstmt_speed_internal_count.setInt(2, samplingId);

      ResultSet rs_speed_internal_count =
        pstmt_speed_internal_count.executeQuery();
      rs_speed_internal_count.next();
      nSpeedInternalLinks = rs_speed_internal_count.getInt(1);
      pstmt_speed_internal_count.close();
      rs_speed_internal_count.close();

      // Header total: for example, 1,200 series links plus 300 speed-table links gives 1,500 link
      // records.
      int nNumLinks = nInternalLinks + nSpeedInternalLinks;

      // The return happens only when both tables lack level-2 links; one empty table alone still
      // produces a BLOB.
      if (nNumLinks == 0) {
        logInfoMessage("No links in Partition " + partitionId);
        conn.commit();
        return;

      }

      // Locks the just-inserted row and returns its locator, as the Oracle LOB write through
      // setBinaryStream needs.
      String getUpdateSqlForPartition0 = "SELECT blob FROM " + userTableName +
        " WHERE " + "partition_id = ? AND " + " sampling_id = ? "+
                                                      " FOR UPDATE";

      PreparedStatement pstmt_upd =
        conn.prepareStatement(getUpdateSqlForPartition0);

      // Set corresponding values in prepared statement
      pstmt_upd.setInt(1, partitionId);
      pstmt_upd.setInt(2, samplingId);

      // Execute prepared statement
      ResultSet rs_upd = pstmt_upd.executeQuery();
      rs_upd.next();
      dataBlob = rs_upd.getBlob(1);
      pstmt_upd.close();

      // Writing starts at the first byte of the BLOB.
      OutputStream bos = dataBlob.setBinaryStream(1L);

      DataOutputStream dos = new DataOutputStream(bos);

      // Write information about partition id and version number
      dos.writeInt(trafficVersion.length());
      dos.writeChars(trafficVersion);

      //Partition ID
      dos.writeInt(partitionId);

      // Number of intervals
      dos.writeInt(seriesCount);

      // The logged total is the same value written to the header on the next line.
      logInfoMessage("Partition ID : " + partitionId + "; Links in partition 0 " + nNumLinks);
      // Number of links for which speeds are stored in this blob
      dos.writeInt(nNumLinks);

      //Initialization ends here.

      log.debug("***Generating user data information for Links for partition " +
                partitionId + "***");

      // Same series column list as the one-table variant: for example, 3 gives three
      // comma-separated columns with no trailing comma.
      String seriesColumns = "";
      for (int i = 1; i <= seriesCount; i++) {
        seriesColumns = seriesColumns + "ls.speed_series_" + i;
        if (i < seriesCount) {
          seriesColumns = seriesColumns + ",";
        }
      }

      //Start Performance
      long start = System.currentTimeMillis();

      // Columns 2 and 3 carry the limits that seed each day's default below; 4 onward are the
      // series.
      String internalLinkSql =
        "SELECT ls.link_id,ls.spweekday,ls.spweekend," + seriesColumns +
        " FROM " + linkTableName + " ls  WHERE ls.link_level = ? AND ls.sampling_id=? ";
      PreparedStatement pstmt_internal = conn.prepareStatement(internalLinkSql);
      pstmt_internal.setInt(1, linkLevel);
      pstmt_internal.setInt(2, samplingId);

      ResultSet rs_internal = pstmt_internal.executeQuery();

      // Gather speed information for each day
      Array array = null;
      BigDecimal[] tsSpeeds = null;
      int numSpeeds;
      short speed = 0;
      short spweek=0,spweekend=0;
      int linkCount = 1;
      int addBoolean1=0;
      int addBoolean2=0;

      // Each link-table row becomes one link record with a day record per series column.
      while (rs_internal.next()) {
        // Read the link id
        lid = rs_internal.getLong(1);

        // Both flags are cleared for every row, so one link's missing limit does not carry over to
        // the next link.
        addBoolean1 = 0;
        addBoolean2 = 0;
        // getShort turns NULL into 0, so wasNull right after each read records whether that limit
        // was really present.
        spweek = rs_internal.getShort(2);
        if(rs_internal.wasNull()){
          addBoolean1 = 1;
        }
        // The weekend limit becomes the default for day 1 and for days 7 and above.
        spweekend = rs_internal.getShort( 3);
        if(rs_internal.wasNull()){
          addBoolean2 = 1;
        }
        // 1 if a speed limit is missing
        int addBoolean = (addBoolean1 == 0 && addBoolean2 == 0) ? 0 : 1;

        // The record opens with the 8-byte link ID.
        dos.writeLong(lid);
        linkCount++;

        // col - 3 gives 1-based day indices, e.g. columns 4 to 10 for days 1 to 7.
        for (short col = 4; col <= seriesCount + 3; col++) {

          // Time series index
          short day = (short) (col - 3);
          // Each day record begins with its index, even when the series for that day is NULL.
          dos.writeShort(day);

          // Default speed: weekday limit for days 2-6, weekend limit otherwise
          short spDefaultInt = 0;
          // Days 2 through 6 take the weekday limit; day 1 and day 7 or higher take the weekend
          // limit. A missing limit leaves the default at 0, so with a null weekday limit days 2
          // through 6 start from 0.
          if(day>1 && day<7){
            if(addBoolean1==0){
              spDefaultInt = spweek;
            }
          } else if(addBoolean2==0){
            spDefaultInt = spweekend;
          }

          // A NULL series column gives a null Array, handled by the else branch below, which still
          // writes a default.
          array = (Array) rs_internal.getObject(col);
          tsSpeeds = null;
          numSpeeds = endTimeIndex - startTimeIndex + 1;
          // Present series: int 1, the non-null speeds, then a short 0 and the default. Missing
          // series: int 0, short 0 and the default with no speeds. Either way the day record ends
          // with -999.
          if (array != null) {

            // Write no. of intervals as 1
            dos.writeInt(1);

            // Get speeds as BigDecimal array (original data types in Oracle DB)
            tsSpeeds = (BigDecimal[])array.getArray();

            // Sized from the constructor window, which must give a non-negative count or the
            // allocation throws.
            short[] tspeeds = new short[numIntervals];

            int interval = 0;

            // Without a speed limit the default is taken from the series
            if (addBoolean!=0 && tsSpeeds[1]!=null){
                  // With either limit missing, the default switches to the series' second element,
                  // replacing even a present limit. For example, a null weekday limit, a weekend
                  // limit of 50 and a series starting 30, 40 make day 1's default 40, not 50.
                  spDefaultInt = tsSpeeds[1].shortValue();
            }

            // Each non-null element is written, and while a limit is missing the default rises to
            // the largest value at an odd index. Tracing 30, 40, 60, 45, 70 from a default of 40:
            // index 3 gives 45, and the 60 and 70 at even indices are ignored, so 45 is written.
            for (interval = 0; interval < tsSpeeds.length; interval++) {
              if (tsSpeeds[interval] != null) {

                // shortValue drops fractions and keeps the low 16 bits of the decimal value.
                speed = tsSpeeds[interval].shortValue();
                dos.writeShort(speed);

                //fill in the default value
                if(speed>spDefaultInt && (interval%2==1) && addBoolean!=0) spDefaultInt =speed;
              }
            }

           // The short 0 and the default follow the speeds, so they come after a variable number
           // of values and before -999.
           dos.writeShort((short) 0);
           // The default chosen above: a limit, or the value derived from the series when a limit
           // is missing.
           dos.writeShort(spDefaultInt);
          }
          else {
           // Int 0 in place of the int 1 used for a present series, followed by the same short 0
           // and default pair, so a link without a series still carries a default for that day.
           dos.writeInt(0);
           dos.writeShort((short) 0);
           dos.writeShort(spDefaultInt);
          }
          // Every day record, present or missing, ends with this short.
          dos.writeShort((short) -999);
        }

        if (linkCount % 10000 == 0) { //10000 Links
          logInfoMessage(linkCount + " links completed");
        }
      }

      // Ends the link-table group; the speed-table records go to the same stream directly after
      // it.
      dos.flush();
      pstmt_internal.close();
      rs_internal.close();

      // Links of the speed series table: one speed per day
      String linkSpeedSql =
          "SELECT ls.link_id, ls.sunday_speed, ls.monday_speed," +
          "  ls.tuesday_speed, ls.wednesday_speed," +
          " ls.thursday_speed, ls.friday_speed, ls.saturday_speed " +
          " FROM " +
          speedTableName+
          " ls " +
          " WHERE ls.link_level = ? AND " +
          " ls.sampling_id=? ";

      // Reads link IDs and seven day columns in order from Sunday to Saturday for the same link
      // level and sampling ID as the count.
      PreparedStatement pstmt_in_speed = conn.prepareStatement(linkSpeedSql);
      pstmt_in_speed.setInt(1, linkLevel);
      pstmt_in_speed.setInt(2,samplingId);
      ResultSet rs_in_speed = pstmt_in_speed.executeQuery();

      // Each speed-table row becomes a link record with one value per day. For 7 days that is 8 +
      // 7 × 12 = 92 bytes, since each day takes 2 + 4 + 2 + 2 + 2 bytes.
      while (rs_in_speed.next()) {
        // Read the link id
        lid = rs_in_speed.getLong(1);
        // Speed-table records use the same leading link ID as the series records, so a reader
        // cannot tell the two groups apart by layout.
        dos.writeLong(lid);
        // Keeps counting from where the series loop stopped, so progress would cover both groups,
        // though only the series loop logs it.
        linkCount++;
        // Write profile for each "speed day" one-by-one
        for (short day = 1; day <= seriesCount; day++) {
              // Column day + 1 maps day 1 to sunday_speed and day 7 to saturday_speed. getShort
              // turns NULL into 0. Only seven day columns are selected, so seriesCount above 7
              // would ask for a column that does not exist.
              speed = rs_in_speed.getShort(day+1);
              // Each day is written with the int 1, the short 0 and the single speed in the slot
              // where series records put their default, then -999.
              dos.writeShort(day);
              dos.writeInt(1);
              dos.writeShort((short) 0);
              dos.writeShort( speed);
              dos.writeShort((short) -999);

          }//Writing for each day is over
      }

      // Flushes the speed-table records before their statement is closed.
      dos.flush();
      pstmt_in_speed.close();
      rs_in_speed.close();

      // The stream is closed before the commit, so the committed BLOB holds both groups in full.
      bos.close();
      rs_upd.close();
      pstmt_upd.close();
      //Commit every partition
      conn.commit();

      //End Performance
      long end = System.currentTimeMillis();
      // Covers both groups, measured from just before the series query; integer seconds,
      // truncated.
      logInfoMessage("Time taken (Partition 0): " +((end-start)/1000)+"  sec.");


    } catch (Exception e) {
      // The logErrorMessage call that follows throws an Error after writing, so the failure
      // reaches the caller once the log is closed.
      e.printStackTrace();
      logErrorMessage("User Data Generation failed for partition " + partitionId + "; Check Link "+ lid);
      logErrorMessage(e);
    } finally {
      try {
        logFile.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }


  /**
    * Writes the partition 0 blob from the link table series and the speed table.
    * @param conn - Connection to Traffic Schema
    * @param logFileName - log file
    * @param userDataTable - user data table name
    * @param linkTable - link table
    * @param speedSeriesTable - speed series table
    * @param seriesCount - number of time series
    * @param samplingId - Sampling ID of the Network data
    * @param partitionId - partition Id
    * @param speedLimitFactor - not used
    * @param trafficVersion - traffic data version
    */
  public void writeTemporalUserDataForPartitionZeroFromBlob(Connection conn,
                                                    String logFileName,
                                                    String userDataTable,
                                                    String linkTable,
                                                    String speedSeriesTable,
                                                    int seriesCount,
                                                    int samplingId,
                                                    int partitionId,
                                                    float speedLimitFactor,
                                                    String trafficVersion) {
    // Same counts, header and speed-table records as the two-table partition zero writer.
    // Link-table series use the plain form, though: day index, int 1 with speeds only when the
    // series is present, and -999, with no short 0 and default pair.
    long lid = 0;

    try {
      //Initialization Starts Here
      String userTableName = Util.checkSQLName(userDataTable, 128);
      String linkTableName = Util.checkSQLName(linkTable, 128);
      // Like the other table names, the speed table is passed through Util.checkSQLName before it
      // is concatenated into SQL.
      String speedTableName = Util.checkSQLName(speedSeriesTable, 128);
      logFile = new FileWriter(logFileName, true);

      logInfoMessage("Generating User Data for Partition "+partitionId);

      // The following code is for writing to a blob
      Blob dataBlob;

      conn.setAutoCommit(false);

      int numIntervals = endTimeIndex - startTimeIndex + 1;

      // Insert a new BLOB
      String insertSql = "INSERT INTO " + userTableName +
        " (partition_id, sampling_id, blob)  VALUES  (?, ?, EMPTY_BLOB())";
      PreparedStatement pstmt = conn.prepareStatement(insertSql);
      pstmt.setInt(1, partitionId);
      pstmt.setInt(2, samplingId);
      int numRowsInserted = pstmt.executeUpdate();
      logInfoMessage(numRowsInserted + " row(s) updated in the user data table " + userTableName);
      pstmt.close();

      //Link level for partition 0 is 2
      int linkLevel =  2;


      String internalLinksCountSql =
        "SELECT count(ls.link_id)  FROM " + linkTableName +
        " ls " + " WHERE ls.link_level = ? AND " +
        "ls.sampling_id = ? ";
      System.out.println(internalLinksCountSql);
      PreparedStatement pstmt_internal_count =
        conn.prepareStatement(internalLinksCountSql);
      pstmt_internal_count.setInt(1, linkLevel);
      pstmt_internal_count.setInt(2, samplingId);

      ResultSet rs_internal_count = pstmt_internal_count.executeQuery();
      rs_internal_count.next();
      int nInternalLinks = rs_internal_count.getInt(1);

      pstmt_internal_count.close();
      rs_internal_count.close();

      // Number of links of the same level in the speed series table
      int nSpeedInternalLinks = 0;
      String internalSpeedLinksCountSql =
        "SELECT count(ls.link_id)  FROM " + speedTableName +
        " ls  WHERE ls.link_level = ? AND ls.sampling_id = ? ";

      PreparedStatement pstmt_speed_internal_count =
        conn.prepareStatement(internalSpeedLinksCountSql);
      pstmt_speed_internal_count.setInt(1, linkLevel);
      pstmt_speed_internal_count.setInt(2, samplingId);

      ResultSet rs_speed_internal_count =
        pstmt_speed_internal_count.executeQuery();
      rs_speed_internal_count.next();
      nSpeedInternalLinks = rs_speed_internal_count.getInt(1);
      pstmt_speed_internal_count.close();
      rs_speed_internal_count.close();

      // The header total again covers both tables, so both groups below must be written in full.
      int nNumLinks = nInternalLinks + nSpeedInternalLinks;

      if (nNumLinks == 0) {
        logInfoMessage("No links in Partition " + partitionId);
        conn.commit();
        return;

      }

      String getUpdateSqlForPartition0 = "SELECT blob FROM " + userTableName +
        " WHERE " + "partition_id = ? AND " + " sampling_id = ? "+
                                                      " FOR UPDATE";

      PreparedStatement pstmt_upd =
        conn.prepareStatement(getUpdateSqlForPartition0);

      // Set corresponding values in prepared statement
      pstmt_upd.setInt(1, partitionId);
      pstmt_upd.setInt(2, samplingId);

      // Execute prepared statement
      ResultSet rs_upd = pstmt_upd.executeQuery();
      rs_upd.next();
      dataBlob = rs_upd.getBlob(1);
      pstmt_upd.close();

      // Streams from the first byte of the locked BLOB.
      OutputStream bos = dataBlob.setBinaryStream(1L);

      DataOutputStream dos = new DataOutputStream(bos);

      // Write information about partition id and version number
      dos.writeInt(trafficVersion.length());
      dos.writeChars(trafficVersion);

      //Partition ID
      dos.writeInt(partitionId);

      // Number of intervals
      dos.writeInt(seriesCount);

      logInfoMessage("Partition ID : " + partitionId + "; Links in partition 0 " + nNumLinks);
      // Number of links for which speeds are stored in this blob
      dos.writeInt(nNumLinks);

      //Initialization ends here.

      log.debug("***Generating user data information for Links for partition " +
                partitionId + "***");

      String seriesColumns = "";
      for (int i = 1; i <= seriesCount; i++) {
        seriesColumns = seriesColumns + "ls.speed_series_" + i;
        if (i < seriesCount) {
          seriesColumns = seriesColumns + ",";
        }
      }

      //Start Performance
      long start = System.currentTimeMillis();

      // Same column layout as the other series queries, with the limits in columns 2 and 3.
      String internalLinkSql =
        "SELECT ls.link_id,ls.spweekday,ls.spweekend," + seriesColumns +
        " FROM " + linkTableName + " ls  WHERE ls.link_level = ? AND ls.sampling_id=? ";

      PreparedStatement pstmt_internal = conn.prepareStatement(internalLinkSql);
      pstmt_internal.setInt(1, linkLevel);
      pstmt_internal.setInt(2, samplingId);

      ResultSet rs_internal = pstmt_internal.executeQuery();

      // Gather speed information for each day
      Array array = null;
      BigDecimal[] tsSpeeds = null;
      int numSpeeds;
      short speed = 0;
      int linkCount = 1;
      int addBoolean1=0;
      int addBoolean2=0;

      // Each row gets the plain day records: day index, int 1 and speeds if present, then -999.
      while (rs_internal.next()) {
        // Read the link id
        lid = rs_internal.getLong(1);

        // Only the null check on the limit matters here; the value read is discarded.
        rs_internal.getShort(2);
        if(rs_internal.wasNull()){
          addBoolean1 = 1;
        }
        rs_internal.getShort(3);
        if(rs_internal.wasNull()){
          addBoolean2 = 1;
        }
        int addBoolean = (addBoolean1 == 0 && addBoolean2 == 0) ? 0 : 1;

        dos.writeLong(lid);
        linkCount++;
        // col - 3 again yields day indices 1 through seriesCount.
        for (short col = 4; col <= seriesCount + 3; col++) {

          // Time series index
          dos.writeShort((short) (col - 3));

          array = (Array) rs_internal.getObject(col);
          tsSpeeds = null;
          numSpeeds = endTimeIndex - startTimeIndex + 1;

          // A NULL series writes nothing between the day index and -999 in this form.
          if (array != null) {

            // Write no. of intervals as 1
            dos.writeInt(1);

            // Get speeds as BigDecimal array (original data types in Oracle DB)
            tsSpeeds = (BigDecimal[])array.getArray();

            short[] tspeeds = new short[numIntervals];

            int interval = 0;

            // Non-null elements only, each narrowed by shortValue, e.g. 55.5 becomes 55.
            for (interval = 0; interval < tsSpeeds.length; interval++) {
              if (tsSpeeds[interval] != null) {
                speed = tsSpeeds[interval].shortValue();
                dos.writeShort(speed);
              }
            }

          }
          // Ends every day record in this form.
          dos.writeShort((short) -999);
        }

        if (linkCount % 10000 == 0) { //10000 Links
          logInfoMessage(linkCount + " links completed");
        }
      }

      dos.flush();
      pstmt_internal.close();
      rs_internal.close();

      // Links of the speed series table: one speed per day
      String linkSpeedSql =
          "SELECT ls.link_id, ls.sunday_speed, ls.monday_speed," +
          "  ls.tuesday_speed, ls.wednesday_speed," +
          " ls.thursday_speed, ls.friday_speed, ls.saturday_speed " +
          " FROM " +
          speedTableName+
          " ls " +
          " WHERE ls.link_level = ? AND " +
          " ls.sampling_id=? ";

      // Speed-table rows follow the series rows, in the same stream and with the same level and
      // sampling filter.
      PreparedStatement pstmt_in_speed = conn.prepareStatement(linkSpeedSql);
      pstmt_in_speed.setInt(1, linkLevel);
      pstmt_in_speed.setInt(2,samplingId);
      ResultSet rs_in_speed = pstmt_in_speed.executeQuery();
      // Each row writes 92 bytes for seven days, as in the two-table partition zero writer.
      while (rs_in_speed.next()) {
        // Read the link id
        lid = rs_in_speed.getLong(1);
        dos.writeLong(lid);
        linkCount++;
        // Write profile for each "speed day" one-by-one
        for (short day = 1; day <= seriesCount; day++) {
              // NULL day speeds arrive as 0 from getShort; day 1 reads the Sunday column at index
              // 2.
              speed = rs_in_speed.getShort(day+1);
              dos.writeShort(day);
              dos.writeInt(1);
              dos.writeShort((short) 0);
              dos.writeShort(speed);
              dos.writeShort((short) -999);
          }//Writing for each day is over
      }

      dos.flush();
      pstmt_in_speed.close();
      rs_in_speed.close();

      // The stream is closed before the commit so the committed row holds both groups.
      bos.close();
      rs_upd.close();
      pstmt_upd.close();
      //Commit every partition
      conn.commit();

      //End Performance
      long end = System.currentTimeMillis();
      logInfoMessage("Time taken (Partition 0): " +((end-start)/1000)+"  sec.");


    } catch (Exception e) {
      e.printStackTrace();
      logErrorMessage("User Data Generation failed for partition " + partitionId + "; Check Link "+ lid);
      logErrorMessage(e);
    } finally {
      try {
        logFile.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }


  /**
   * Writes one partition's BLOB from both tables, grouping links by their end-node partitions. Six
   * queries stream records in a fixed order: link-table internal, speed-table internal, link-table
   * out, speed-table out, link-table in and speed-table in. Series records use the form with a
   * short 0 and a per-day default after the speeds. The header carries the sum of all six counts.
   */
  public void writeTemporalUserData(Connection conn,
                                    String logFileName,
                                    String userDataTable,
                                    String linkTable,
                                    String speedSeriesTable,
                                    int seriesCount,
                                    int samplingId,
                                    int partitionId,
                                    float speedLimitFactor,
                                    String trafficVersion) {
    // Tracks the last link ID read across all six loops so the error message can name it.
    long lid = 0;

    try {

      String userTableName = Util.checkSQLName(userDataTable, 128);
      String linkTableName = Util.checkSQLName(linkTable, 128);
      String speedTableName = Util.checkSQLName(speedSeriesTable, 128);
      // Derived name, e.g. partition 130 gives ceil(130 / 64.0) = 3 and so "<link table>_3", and
      // partition 64 gives suffix 1.
      String linkLevelName = linkTableName +"_"+ (int)Math.ceil((float) partitionId/64.0);

      // Sizes a scratch array only; a negative count from a reversed window would make its
      // allocation throw.
      int numIntervals = endTimeIndex - startTimeIndex + 1;

      // The following code is for writing to a blob
      Blob dataBlob;

      logFile = new FileWriter(logFileName, true);

      // The transaction spans the insert, lock, all six groups and the final commit.
      conn.setAutoCommit(false);

      // Internal links have both end nodes in this partition. Out links start here and end
      // elsewhere; in links end here and start elsewhere. The equality test in the first and the
      // inequality in the other two keep the three groups disjoint. Each clause starts with the
      // alias " ls" because it follows the table name directly.
      String internalWhere =
        " ls  WHERE ls.snode_pid = ls.enode_pid AND  ls.snode_pid=? AND ls.sampling_id=? ";
      // Out links: start node in this partition, end node in another.
      String outWhere =
        " ls  WHERE ls.snode_pid <> ls.enode_pid AND  ls.snode_pid=? AND ls.sampling_id=? ";
      // In links: end node in this partition, start node in another.
      String inWhere =
        " ls  WHERE ls.snode_pid <> ls.enode_pid AND  ls.enode_pid=? AND ls.sampling_id=? ";

      // Six count queries, one per table and group, each bound to this partition and sampling ID
      // in the same order as the later selects.
      PreparedStatement pstmt_internal_count =
        conn.prepareStatement("SELECT count(ls.link_id)  FROM " + linkTableName + internalWhere);
      pstmt_internal_count.setInt(1, partitionId);
      pstmt_internal_count.setInt(2, samplingId);
      ResultSet rs_internal_count = pstmt_internal_count.executeQuery();
      rs_internal_count.next();
      int nLinkInternalLinks = rs_internal_count.getInt(1);
      pstmt_internal_count.close();
      rs_internal_count.close();

      PreparedStatement pstmt_speed_internal_count =
        conn.prepareStatement("SELECT count(ls.link_id)  FROM " + speedTableName + internalWhere);
      pstmt_speed_internal_count.setInt(1, partitionId);
      pstmt_speed_internal_count.setInt(2, samplingId);
      ResultSet rs_speed_internal_count = pstmt_speed_internal_count.executeQuery();
      rs_speed_internal_count.next();
      int nSpeedInternalLinks = rs_speed_internal_count.getInt(1);
      pstmt_speed_internal_count.close();
      rs_speed_internal_count.close();

      PreparedStatement pstmt_out_count =
        conn.prepareStatement("SELECT count(ls.link_id)  FROM " + linkTableName + outWhere);
      pstmt_out_count.setInt(1, partitionId);
      pstmt_out_count.setInt(2, samplingId);
      ResultSet rs_out_count = pstmt_out_count.executeQuery();
      rs_out_count.next();
      int nLinkOutLinks = rs_out_count.getInt(1);
      pstmt_out_count.close();
      rs_out_count.close();

      PreparedStatement pstmt_speed_out_count =
        conn.prepareStatement("SELECT count(ls.link_id)  FROM " + speedTableName + outWhere);
      pstmt_speed_out_count.setInt(1, partitionId);
      pstmt_speed_out_count.setInt(2, samplingId);
      ResultSet rs_speed_out_count = pstmt_speed_out_count.executeQuery();
      rs_speed_out_count.next();
      int nSpeedOutLinks = rs_speed_out_count.getInt(1);
      pstmt_speed_out_count.close();
      rs_speed_out_count.close();

      PreparedStatement pstmt_in_count =
        conn.prepareStatement("SELECT count(ls.link_id)  FROM " + linkTableName + inWhere);
      pstmt_in_count.setInt(1, partitionId);
      pstmt_in_count.setInt(2, samplingId);
      ResultSet rs_in_count = pstmt_in_count.executeQuery();
      rs_in_count.next();
      int nLinkInLinks = rs_in_count.getInt(1);
      pstmt_in_count.close();
      rs_in_count.close();

      PreparedStatement pstmt_speed_in_count =
        conn.prepareStatement("SELECT count(ls.link_id)  FROM " + speedTableName + inWhere);
      pstmt_speed_in_count.setInt(1, partitionId);
      pstmt_speed_in_count.setInt(2, samplingId);
      ResultSet rs_speed_in_count = pstmt_speed_in_count.executeQuery();
      rs_speed_in_count.next();
      int nSpeedInLinks = rs_speed_in_count.getInt(1);
      pstmt_speed_in_count.close();
      rs_speed_in_count.close();

      // Per-group totals across both tables; the log line reports them, and their sum goes into
      // the header.
      int nInternalLinks = nLinkInternalLinks + nSpeedInternalLinks;
      int nOutLinks = nLinkOutLinks + nSpeedOutLinks;
      int nInLinks = nLinkInLinks + nSpeedInLinks;

      // Only logged. A partition with boundary links but no internal ones still gets a BLOB.
      if(nInternalLinks==0){
        logInfoMessage("No internal links in partition "+partitionId);
      }

      // Written before the insert, so the counts are in the log even if the insert fails.
      logInfoMessage("Partition ID : " + partitionId + "; Internal links :: " + nInternalLinks +
        "; In-boundary Links :: " + nInLinks + "; Out-boundary links :: " + nOutLinks+";");

      // Insert a new BLOB
      String insertSql = "INSERT INTO " + userTableName +
        " (partition_id, sampling_id, blob)  VALUES  (?, ?, EMPTY_BLOB())";

      // The insert happens after the counts but before the zero check, so a partition without
      // links still ends with a committed row holding an empty BLOB.
      PreparedStatement pstmt = conn.prepareStatement(insertSql);
      pstmt.setInt(1, partitionId);
      pstmt.setInt(2, samplingId);
      int numRowsInserted = pstmt.executeUpdate();
      log.debug(numRowsInserted + " row(s) updated in the user data table " +
                userTableName);

      pstmt.close();

      // For example, 800 internal, 40 out and 35 in gives 875 link records in the header.
      int partitionLinkCount = nInternalLinks + nOutLinks + nInLinks;
      // Returns only when all six counts are 0; the finally block still closes the log.
      if (partitionLinkCount == 0) {
        logInfoMessage("No links in Partition " + partitionId);
        conn.commit();
        return;
      }

      // Locks the new row and fetches its locator before any byte is streamed.
      String getUpdateSql = "SELECT blob FROM " + userTableName +
        " WHERE partition_id = ? AND " + " sampling_id = ? " + " FOR UPDATE";

      PreparedStatement pstmt_upd = conn.prepareStatement(getUpdateSql);
      pstmt_upd.setInt(1, partitionId);
      pstmt_upd.setInt(2, samplingId);
      ResultSet rs_upd = pstmt_upd.executeQuery();
      rs_upd.next();
      dataBlob = rs_upd.getBlob(1);
      pstmt_upd.close();

      // Streams from the first byte of the locked BLOB.
      OutputStream bos = dataBlob.setBinaryStream(1L);
      DataOutputStream dos = new DataOutputStream(bos);

      // Write information about partition id and version number
      dos.writeInt(trafficVersion.length());
      dos.writeChars(trafficVersion);
      // Partition ID directly after the version chars, then the series count and the link total.
      dos.writeInt(partitionId);

      // Number of intervals
      dos.writeInt(seriesCount);

      // Number of links for which speeds are stored in this blob
      dos.writeInt(partitionLinkCount);

      logInfoMessage("***Writing user data information for Links for partition " +
                partitionId + "***");

      // Times the internal group across both tables.
      long internalLinkStart = System.currentTimeMillis();

      // Series list, e.g. 7 gives ls.speed_series_1 through ls.speed_series_7 joined by commas.
      String seriesColumns = "";
      for (int i = 1; i <= seriesCount; i++) {
        seriesColumns = seriesColumns + "ls.speed_series_" + i;
        if (i < seriesCount) {
          seriesColumns = seriesColumns + ",";
        }
      }
      // A shared prefix; each use appends a table name and one of the WHERE strings, which supply
      // the ls alias.
      String seriesSelect = "SELECT ls.link_id,ls.spweekday,ls.spweekend," +
        seriesColumns + " FROM ";
      // Selects the link ID and seven day speeds, Sunday first, so column day + 1 gives day's
      // speed.
      String speedSelect =
        "SELECT ls.link_id, ls.sunday_speed, ls.monday_speed,  ls.tuesday_speed, ls.wednesday_speed,  ls.thursday_speed, ls.friday_speed, ls.saturday_speed  FROM ";

      // Gather speed information for each day
      Array array = null;
      BigDecimal[] tsSpeeds = null;

      // Shared across all loops; every row overwrites the limits before use.
      short speed = 0, spweek = 0, spweekend = 0;
      int numSpeeds;
      // Progress counters here only count; none of them is logged.
      int linkCount = 1;
      int nullBoolean = 0, nullBoolean2 = 0;

      /***** INTERNAL LINKS START HERE *****/
      logInfoMessage("INTERNAL LINKS");

      // The same WHERE clause as the internal count, so the number of rows written matches that
      // part of the header.
      PreparedStatement pstmt_internal =
        conn.prepareStatement(seriesSelect + linkTableName + internalWhere);
      pstmt_internal.setInt(1, partitionId);
      pstmt_internal.setInt(2, samplingId);
      ResultSet rs_internal = pstmt_internal.executeQuery();

      // Each row becomes a link record in the form with per-day defaults.
      while (rs_internal.next()) {
        lid = rs_internal.getLong(1);

        // Cleared per row, so a missing limit affects only its own link.
        nullBoolean = 0;
        nullBoolean2 = 0;
        // wasNull right after each getShort records whether the limit was NULL, since getShort
        // turns NULL into 0.
        spweek = rs_internal.getShort(2);
        if(rs_internal.wasNull()){
          nullBoolean = 1;
        }
        spweekend = rs_internal.getShort( 3);
        if(rs_internal.wasNull()){
          nullBoolean2 = 1;
        }
        // 1 if a speed limit is missing
        int modifyDefault = (nullBoolean == 0 && nullBoolean2 == 0) ? 0 : 1;

        // The record starts with the 8-byte link ID.
        dos.writeLong(lid);
        linkCount++;

        // Day index col - 3 runs from 1 to seriesCount.
        for (short col = 4; col <= seriesCount + 3; col++) {
          // Time series index
          short day = (short) (col - 3);
          dos.writeShort(day);

          // Default speed: weekday limit for days 2-6, weekend limit otherwise
          short spDefaultInt = 0;
          // Days 2 through 6 use the weekday limit and the rest use the weekend limit; a NULL
          // limit leaves the default at 0.
          if (day > 1 && day < 7) {
            if (nullBoolean == 0) {
              spDefaultInt = spweek;
            }
          } else if (nullBoolean2 == 0) {
            spDefaultInt = spweekend;
          }

          // A NULL column gives a null Array and takes the else branch.
          array = (Array) rs_internal.getObject(col);
          tsSpeeds = null;
          numSpeeds = endTimeIndex - startTimeIndex + 1;

          // Present series: int 1, speeds, short 0, default, -999. Absent series: int 0, short 0,
          // default, -999.
          if (array != null) {
            dos.writeInt(1);
            tsSpeeds = (BigDecimal[])array.getArray();
            short[] tspeeds = new short[numIntervals];
            int interval = 0;

            // Without a speed limit the default is taken from the series
            if (modifyDefault != 0 && tsSpeeds[1] != null) {
              // With a limit missing, the second series element replaces the limit-based default,
              // e.g. 40 instead of a weekend limit of 50.
              spDefaultInt = tsSpeeds[1].shortValue();
            }
            // Writes each non-null element and, when a limit is missing, raises the default to the
            // largest odd-index value. For 30, 40, 60, 45, 70 that makes 45.
            for (interval = 0; interval < tsSpeeds.length; interval++) {
              if (tsSpeeds[interval] != null) {
                speed = tsSpeeds[interval].shortValue();
                dos.writeShort(speed);
                // Only odd indices count, so a higher even-index value such as 70 at index 4 never
                // becomes the default.
                if (speed > spDefaultInt && interval % 2 == 1 && modifyDefault != 0) {
                  spDefaultInt = speed;
                }
              }
            }
            // Short 0 and the default follow the variable-length speeds.
            dos.writeShort((short) 0);
            dos.writeShort(spDefaultInt);
          }
          else {
            // Int 0 instead of int 1 for a NULL series, still followed by the default.
            dos.writeInt(0);
            dos.writeShort((short) 0);
            dos.writeShort(spDefaultInt);
          }
          // Closes each day record in both branches.
          dos.writeShort((short) -999);
        }
      }

      // Flushes the internal series group before its statement is closed.
      dos.flush();
      pstmt_internal.close();
      rs_internal.close();

      // Speed-table internal links follow directly after the series ones, as the header total
      // expects.
      PreparedStatement pstmt_internal_speed =
        conn.prepareStatement(speedSelect + speedTableName + internalWhere);
      pstmt_internal_speed.setInt(1, partitionId);
      pstmt_internal_speed.setInt(2, samplingId);
      ResultSet rs_internal_speed = pstmt_internal_speed.executeQuery();
      // Counted only; nothing logs this total.
      int speedLinkCount = 1;
      // Each row writes 8 bytes of link ID plus 12 bytes per day, 92 bytes for seven days.
      while (rs_internal_speed.next()) {
        lid = rs_internal_speed.getLong(1);
        dos.writeLong(lid);
        speedLinkCount++;
        for (short day = 1; day <= seriesCount; day++) {
          // NULL day speeds become 0; day 1 reads the Sunday column.
          speed = rs_internal_speed.getShort(day + 1);
          dos.writeShort(day);
          dos.writeInt(1);
          dos.writeShort((short) 0);
          dos.writeShort(speed);
          dos.writeShort((short) -999);
        }
      }
      dos.flush();
      pstmt_internal_speed.close();
      rs_internal_speed.close();

      /***** INTERNAL LINKS ENDS HERE *****/

      long internalLinkEnd = System.currentTimeMillis();
      // Integer seconds for both internal groups, truncated, e.g. 1,999 ms logs as 1 sec.
      logInfoMessage("Time taken (Internal Links): " +((internalLinkEnd-internalLinkStart)/1000)+"  sec.");

      // Times the out-boundary groups from both tables.
      long outLinkStart = System.currentTimeMillis();

      /**** OUT BOUNDARY LINKS ****/
      logInfoMessage("OUT BOUNDARY LINKS");

      // Out links use the same record form as internal links, including the per-day defaults.
      PreparedStatement pstmt_out =
        conn.prepareStatement(seriesSelect + linkTableName + outWhere);
      pstmt_out.setInt(1, partitionId);
      pstmt_out.setInt(2, samplingId);

      ResultSet rs_out = pstmt_out.executeQuery();
      int outLinkCount = 1;
      // Same per-row null handling as the internal loop, with flags cleared for every row.
      while (rs_out.next()) {
        // Read the link id
        lid = rs_out.getLong(1);
        nullBoolean = 0;
        nullBoolean2 = 0;
        spweek = rs_out.getShort(2);
        if(rs_out.wasNull()){
          nullBoolean = 1;
        }
        spweekend = rs_out.getShort( 3);
        if(rs_out.wasNull()){
          nullBoolean2 = 1;
        }

        // Record starts with the link ID, as in every group.
        dos.writeLong(lid);
        outLinkCount++;

        for (short col = 4; col <= seriesCount + 3; col++) {
          // Time series index
          short day = (short) (col - 3);
          dos.writeShort(day);

          // Same day-to-limit rule as internal links: days 2 through 6 weekday, others weekend.
          short spDefaultInt = 0;
          if (day > 1 && day < 7) {
            if (nullBoolean == 0) {
              spDefaultInt = spweek;
            }
          } else if (nullBoolean2 == 0) {
            spDefaultInt = spweekend;
          }
          // Evaluated inside the day loop but from per-row flags, so it has the same value for
          // every day of a link.
          int modifyDefault = (nullBoolean == 0 && nullBoolean2 == 0) ? 0 : 1;

          array = (Array) rs_out.getObject(col);
          tsSpeeds = null;
          numSpeeds = endTimeIndex - startTimeIndex + 1;
          // Same two record shapes as the internal group, for a present or NULL series.
          if (array != null) {
            dos.writeInt(1);
            tsSpeeds = (BigDecimal[])array.getArray();
            short[] tspeeds = new short[numIntervals];
            int interval = 0;

            if (modifyDefault != 0 && tsSpeeds[1] != null) {
              spDefaultInt = tsSpeeds[1].shortValue();
            }
            for (interval = 0; interval < tsSpeeds.length; interval++) {
              if (tsSpeeds[interval] != null) {
                speed = tsSpeeds[interval].shortValue();
                dos.writeShort(speed);
                if (speed > spDefaultInt && interval % 2 == 1 && modifyDefault != 0) {
                  spDefaultInt = speed;
                }
              }
            }
            dos.writeShort((short) 0);
            dos.writeShort(spDefaultInt);
          }
          else {
            dos.writeInt(0);
            dos.writeShort((short) 0);
            dos.writeShort(spDefaultInt);
          }
          dos.writeShort((short) -999);
        }
      }
      dos.flush();
      pstmt_out.close();
      rs_out.close();

      // Speed-table out links go right after the link-table out links.
      PreparedStatement pstmt_out_speed =
        conn.prepareStatement(speedSelect + speedTableName + outWhere);
      pstmt_out_speed.setInt(1, partitionId);
      pstmt_out_speed.setInt(2, samplingId);
      ResultSet rs_out_speed = pstmt_out_speed.executeQuery();
      int outSpeedLinkCount = 1;
      // Each row writes the link ID and one five-field record per day.
      while (rs_out_speed.next()) {
        lid = rs_out_speed.getLong(1);
        dos.writeLong(lid);
        for (short day = 1; day <= seriesCount; day++) {
          speed = rs_out_speed.getShort(day + 1);
          dos.writeShort(day);
          dos.writeInt(1);
          dos.writeShort((short) 0);
          dos.writeShort(speed);
          dos.writeShort((short) -999);
        }
        // Counted after the day loop rather than before it; the count is not logged either way.
        outSpeedLinkCount++;
      }
      dos.flush();
      pstmt_out_speed.close();
      rs_out_speed.close();

      long outLinkEnd = System.currentTimeMillis();
      logInfoMessage("Time taken (Out Boundary Links): " +((outLinkEnd-outLinkStart)/1000)+"  sec.");

      long inLinkStart = System.currentTimeMillis();

      /**** IN BOUNDARY LINKS ****/
      logInfoMessage("IN BOUNDARY LINKS");

      // In links last, link table first and speed table second, completing the six-group order the
      // reader sees.
      PreparedStatement pstmt_in =
        conn.prepareStatement(seriesSelect + linkTableName + inWhere);
      pstmt_in.setInt(1, partitionId);
      pstmt_in.setInt(2, samplingId);
      ResultSet rs_in = pstmt_in.executeQuery();

      int inLinkCount = 1;
      // Flags cleared per row before the limits are read.
      while (rs_in.next()) {
        // Read the link id
        lid = rs_in.getLong(1);
        nullBoolean = 0;
        nullBoolean2 = 0;
        spweek = rs_in.getShort(2);
        if(rs_in.wasNull()){
          nullBoolean = 1;
        }
        spweekend = rs_in.getShort( 3);
        if(rs_in.wasNull()){
          nullBoolean2 = 1;
        }
        int modifyDefault = (nullBoolean == 0 && nullBoolean2 == 0) ? 0 : 1;
        dos.writeLong(lid);
        inLinkCount++;

        for (short col = 4; col <= seriesCount + 3; col++) {
          short day = (short) (col - 3);
          // The default is chosen before the day index is written; the bytes come out in the same
          // order as in the other groups.
          short spDefaultInt = 0;
          if (day > 1 && day < 7) {
            if (nullBoolean == 0) {
              spDefaultInt = spweek;
            }
          } else if (nullBoolean2 == 0) {
            spDefaultInt = spweekend;
          }
          // Time series index
          dos.writeShort(day);

          array = (Array) rs_in.getObject(col);
          tsSpeeds = null;
          numSpeeds = endTimeIndex - startTimeIndex + 1;
          if (array != null) {
            dos.writeInt(1);
            tsSpeeds = (BigDecimal[])array.getArray();
            short[] tspeeds = new short[numIntervals];
            int interval = 0;

            if (modifyDefault != 0 && tsSpeeds[1] != null) {
              spDefaultInt = tsSpeeds[1].shortValue();
            }
            for (interval = 0; interval < tsSpeeds.length; interval++) {
              if (tsSpeeds[interval] != null) {
                speed = tsSpeeds[interval].shortValue();
                dos.writeShort(speed);
                if (speed > spDefaultInt && interval % 2 == 1 && modifyDefault != 0) {
                  spDefaultInt = speed;
                }
              }
            }
            dos.writeShort((short) 0);
            dos.writeShort(spDefaultInt);
          }
          else {
            dos.writeInt(0);
            dos.writeShort((short) 0);
            dos.writeShort(spDefaultInt);
          }
          dos.writeShort((short) -999);
        }
      }
      dos.flush();
      pstmt_in.close();
      rs_in.close();

      // Last group written before the stream is closed.
      PreparedStatement pstmt_in_speed =
        conn.prepareStatement(speedSelect + speedTableName + inWhere);
      pstmt_in_speed.setInt(1, partitionId);
      pstmt_in_speed.setInt(2, samplingId);
      ResultSet rs_in_speed = pstmt_in_speed.executeQuery();
      int inSpeedLinkCount = 1;
      while (rs_in_speed.next()) {
        lid = rs_in_speed.getLong(1);
        dos.writeLong(lid);
        inSpeedLinkCount++;
        for (short day = 1; day <= seriesCount; day++) {
          speed = rs_in_speed.getShort(day + 1);
          dos.writeShort(day);
          dos.writeInt(1);
          dos.writeShort((short) 0);
          dos.writeShort(speed);
          dos.writeShort((short) -999);
        }
      }
      dos.flush();
      pstmt_in_speed.close();
      rs_in_speed.close();

      long inLinkEnd = System.currentTimeMillis();
      // Integer seconds for both in-boundary groups.
      logInfoMessage("Time taken (In Boundary Links): " +((inLinkEnd-inLinkStart)/1000)+"  sec.");

      // The stream is closed first, then the result sets, and the commit comes last so the BLOB is
      // complete when it becomes visible.
      bos.close();
      rs_upd.close();
      pstmt_upd.close();
      // Commits this partition alone; earlier partitions were already committed by their own
      // calls.
      conn.commit();

    }
    catch (Exception e) {
      // Prints the stack trace, then logs the error; the logging call throws an Error that
      // propagates after the finally block.
      e.printStackTrace();
      logErrorMessage("User Data Generation failed for partition " + partitionId + "; Check Link "+ lid);
      logErrorMessage(e);
    } finally {
      try {
        logFile.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Link-table-only writer for one partition, grouping links into internal, out and in by end-node
   * partition. It writes the plain series form: day index, int 1 and speeds when present, then
   * -999, with no default fields. It is the writer the first all-partition method calls.
   */
  public void writeTemporalUserData(Connection conn,
                                    String logFileName,
                                    String userDataTable,
                                    String linkTable,
                                    int seriesCount,
                                    int samplingId,
                                    int partitionId,
                                    float speedLimitFactor,
                                    String trafficVersion) {
    long lid = 0;

    try {

      String userTableName = Util.checkSQLName(userDataTable, 128);
      String linkTableName = Util.checkSQLName(linkTable, 128);

      // Sizes a scratch array for each non-null series.
      int numIntervals = endTimeIndex - startTimeIndex + 1;

      // The following code is for writing to a blob
      Blob dataBlob;

      logFile = new FileWriter(logFileName, true);

      conn.setAutoCommit(false);

      // Timestamps bracket the count queries; only countStart is used in the final log line.
      long internalCountStart, internalCountEnd, outCountStart, outCountEnd, countStart, countEnd;

      // Same three disjoint groups as the two-table writer: both ends here, start here only, end
      // here only.
      String internalWhere =
        " ls  WHERE ls.snode_pid = ls.enode_pid AND  ls.snode_pid=? AND ls.sampling_id=? ";
      String outWhere =
        " ls  WHERE ls.snode_pid <> ls.enode_pid AND  ls.snode_pid=? AND ls.sampling_id=? ";
      String inWhere =
        " ls  WHERE ls.snode_pid <> ls.enode_pid AND  ls.enode_pid=? AND ls.sampling_id=? ";

      // Taken before the internal count query.
      internalCountStart = System.currentTimeMillis();

      PreparedStatement pstmt_internal_count =
        conn.prepareStatement("SELECT count(ls.link_id)  FROM " + linkTableName + internalWhere);
      pstmt_internal_count.setInt(1, partitionId);
      pstmt_internal_count.setInt(2, samplingId);

      ResultSet rs_internal_count = pstmt_internal_count.executeQuery();
      rs_internal_count.next();
      int nInternalLinks = rs_internal_count.getInt(1);

      pstmt_internal_count.close();
      rs_internal_count.close();

      // Marks the end of the internal count query.
      internalCountEnd = System.currentTimeMillis();

      outCountStart = System.currentTimeMillis();

      PreparedStatement pstmt_out_count =
        conn.prepareStatement("SELECT count(ls.link_id)  FROM " + linkTableName + outWhere);
      pstmt_out_count.setInt(1, partitionId);
      pstmt_out_count.setInt(2, samplingId);

      ResultSet rs_out_count = pstmt_out_count.executeQuery();
      rs_out_count.next();
      int nOutLinks = rs_out_count.getInt(1);
      pstmt_out_count.close();
      rs_out_count.close();

      outCountEnd = System.currentTimeMillis();

      // Taken just before the in-boundary count, so the final "Time taken" line excludes the
      // internal and out counts.
      countStart = System.currentTimeMillis();

      PreparedStatement pstmt_in_count =
        conn.prepareStatement("SELECT count(ls.link_id)  FROM " + linkTableName + inWhere);
      pstmt_in_count.setInt(1, partitionId);
      pstmt_in_count.setInt(2, samplingId);

      ResultSet rs_in_count = pstmt_in_count.executeQuery();
      rs_in_count.next();
      int nInLinks = rs_in_count.getInt(1);
      pstmt_in_count.close();
      rs_in_count.close();

      countEnd = System.currentTimeMillis();

      // Only logged; boundary links alone still produce a BLOB.
      if(nInternalLinks==0){
        logInfoMessage("No internal links in partition "+partitionId);
      }

      logInfoMessage("Partition ID : " + partitionId + "; Internal links :: " + nInternalLinks +
        "; In-boundary Links :: " + nInLinks + "; Out-boundary links :: " + nOutLinks+";");

      // Insert a new BLOB
      String insertSql = "INSERT INTO " + userTableName +
        " (partition_id, sampling_id, blob)  VALUES  (?, ?, EMPTY_BLOB())";

      // Inserted before the zero check, so a partition without links still gets a committed row
      // with an empty BLOB.
      PreparedStatement pstmt = conn.prepareStatement(insertSql);
      pstmt.setInt(1, partitionId);
      pstmt.setInt(2, samplingId);
      int numRowsInserted = pstmt.executeUpdate();
      log.debug(numRowsInserted + " row(s) updated in the user data table " +
                userTableName);

      pstmt.close();

      // Header total: for example, 500 internal, 20 out and 25 in gives 545.
      int partitionLinkCount = nInternalLinks + nOutLinks + nInLinks;
      if (partitionLinkCount == 0) {
        logInfoMessage("No links in Partition " + partitionId);
        conn.commit();
        return;
      }

      String getUpdateSql = "SELECT blob FROM " + userTableName +
        " WHERE partition_id = ? AND " + " sampling_id = ? " + " FOR UPDATE";

      PreparedStatement pstmt_upd = conn.prepareStatement(getUpdateSql);
      pstmt_upd.setInt(1, partitionId);
      pstmt_upd.setInt(2, samplingId);
      ResultSet rs_upd = pstmt_upd.executeQuery();
      rs_upd.next();
      // Taken after the lock query has returned its row.
      long blobFetched = System.currentTimeMillis();
      dataBlob = rs_upd.getBlob(1);
      pstmt_upd.close();

      // Writing starts at the first BLOB byte.
      OutputStream bos = dataBlob.setBinaryStream(1L);
      DataOutputStream dos = new DataOutputStream(bos);

      // Write information about partition id and version number
      dos.writeInt(trafficVersion.length());
      dos.writeChars(trafficVersion);
      dos.writeInt(partitionId);

      // Number of intervals
      dos.writeInt(seriesCount);

      // Number of links for which speeds are stored in this blob
      dos.writeInt(partitionLinkCount);

      logInfoMessage("***Writing user data information for Links for partition " +
                partitionId + "***");

      // Times the internal group only.
      long internalLinkStart = System.currentTimeMillis();

      String seriesColumns = "";
      for (int i = 1; i <= seriesCount; i++) {
        seriesColumns = seriesColumns + "ls.speed_series_" + i;
        if (i < seriesCount) {
          seriesColumns = seriesColumns + ",";
        }
      }
      // Prefix joined with a table name and a WHERE string; column order is link ID, the two
      // limits, then the series.
      String seriesSelect = "SELECT ls.link_id,ls.spweekday,ls.spweekend," +
        seriesColumns + " FROM ";

      // Gather speed information for each day
      Array array = null;
      BigDecimal[] tsSpeeds = null;
      int numSpeeds;
      // Counts from 1; never logged.
      int linkCount = 1;
      int nullBoolean = 0, nullBoolean2 = 0;

      /***** INTERNAL LINKS START HERE *****/
      PreparedStatement pstmt_internal =
        conn.prepareStatement(seriesSelect + linkTableName + internalWhere);
      pstmt_internal.setInt(1, partitionId);
      pstmt_internal.setInt(2, samplingId);
      ResultSet rs_internal = pstmt_internal.executeQuery();

      logInfoMessage("INTERNAL LINKS");

      // Each row becomes a plain-form link record.
      while (rs_internal.next()) {
        lid = rs_internal.getLong(1);

        // The limit values are discarded; only the null flags are computed.
        rs_internal.getShort(2);
        if(rs_internal.wasNull()){
          nullBoolean = 1;
        }
        rs_internal.getShort( 3);
        if(rs_internal.wasNull()){
          nullBoolean2 = 1;
        }
        int modifyDefault = (nullBoolean == 0 && nullBoolean2 == 0) ? 0 : 1;

        // Link ID opens the record.
        dos.writeLong(lid);
        linkCount++;

        // Day indices 1 through seriesCount from columns 4 onward.
        for (short col = 4; col <= seriesCount + 3; col++) {
          // Time series index
          dos.writeShort((short) (col - 3));

          array = (Array) rs_internal.getObject(col);
          tsSpeeds = null;
          numSpeeds = endTimeIndex - startTimeIndex + 1;
          // A NULL series writes nothing between the day index and -999.
          if (array != null) {
            dos.writeInt(1);
            tsSpeeds = (BigDecimal[])array.getArray();
            short[] tspeeds = new short[numIntervals];
            int interval = 0;
            // Non-null elements only, each narrowed with shortValue.
            for (interval = 0; interval < tsSpeeds.length; interval++) {
              if (tsSpeeds[interval] != null) {
                dos.writeShort(tsSpeeds[interval].shortValue());
              }
            }
          }
          // Ends each day record.
          dos.writeShort((short) -999);
        }
      }

      // Flushes internal records before closing their statement.
      dos.flush();
      pstmt_internal.close();
      rs_internal.close();

      /***** INTERNAL LINKS ENDS HERE *****/

      long internalLinkEnd = System.currentTimeMillis();
      logInfoMessage("Time taken (Internal Links): " +((internalLinkEnd-internalLinkStart)/1000)+"  sec.");

      // Times the out-boundary group.
      long outLinkStart = System.currentTimeMillis();

      /**** OUT BOUNDARY LINKS ****/
      logInfoMessage("OUT BOUNDARY LINKS");

      // Out links written after all internal links, matching the internal-out-in order.
      PreparedStatement pstmt_out =
        conn.prepareStatement(seriesSelect + linkTableName + outWhere);
      pstmt_out.setInt(1, partitionId);
      pstmt_out.setInt(2, samplingId);

      ResultSet rs_out = pstmt_out.executeQuery();
      int outLinkCount = 1;
      // Same plain record form as the internal loop.
      while (rs_out.next()) {
        // Read the link id
        lid = rs_out.getLong(1);
        // Value discarded; wasNull sets the flag.
        rs_out.getShort(2);
        if(rs_out.wasNull()){
          nullBoolean = 1;
        }
        rs_out.getShort( 3);
        if(rs_out.wasNull()){
          nullBoolean2 = 1;
        }

        dos.writeLong(lid);
        outLinkCount++;

        for (short col = 4; col <= seriesCount + 3; col++) {
          // Time series index
          dos.writeShort((short) (col - 3));
          // Evaluated per day from the row's flags.
          int modifyDefault = (nullBoolean == 0 && nullBoolean2 == 0) ? 0 : 1;

          array = (Array) rs_out.getObject(col);
          tsSpeeds = null;
          numSpeeds = endTimeIndex - startTimeIndex + 1;
          if (array != null) {
            dos.writeInt(1);
            tsSpeeds = (BigDecimal[])array.getArray();
            short[] tspeeds = new short[numIntervals];
            int interval = 0;
            for (interval = 0; interval < tsSpeeds.length; interval++) {
              if (tsSpeeds[interval] != null) {
                dos.writeShort(tsSpeeds[interval].shortValue());
              }
            }
          }
          dos.writeShort((short) -999);
        }
      }
      dos.flush();
      pstmt_out.close();
      rs_out.close();

      long outLinkEnd = System.currentTimeMillis();
      logInfoMessage("Time taken (Out Boundary Links): " +((outLinkEnd-outLinkStart)/1000)+"  sec.");

      long inLinkStart = System.currentTimeMillis();

      /**** IN BOUNDARY LINKS ****/
      logInfoMessage("IN BOUNDARY LINKS");

      // In links come last in the stream.
      PreparedStatement pstmt_in =
        conn.prepareStatement(seriesSelect + linkTableName + inWhere);
      pstmt_in.setInt(1, partitionId);
      pstmt_in.setInt(2, samplingId);
      ResultSet rs_in = pstmt_in.executeQuery();

      int inLinkCount = 1;
      // Same plain record form again.
      while (rs_in.next()) {
        // Read the link id
        lid = rs_in.getLong(1);
        rs_in.getShort(2);
        if(rs_in.wasNull()){
          nullBoolean = 1;
        }
        rs_in.getShort( 3);
        if(rs_in.wasNull()){
          nullBoolean2 = 1;
        }
        // Computed from the flags once per row.
        int modifyDefault = (nullBoolean == 0 && nullBoolean2 == 0) ? 0 : 1;
        dos.writeLong(lid);
        inLinkCount++;

        for (short col = 4; col <= seriesCount + 3; col++) {
          // Time series index
          dos.writeShort((short) (col - 3));

          array = (Array) rs_in.getObject(col);
          tsSpeeds = null;
          numSpeeds = endTimeIndex - startTimeIndex + 1;
          if (array != null) {
            dos.writeInt(1);
            tsSpeeds = (BigDecimal[])array.getArray();
            short[] tspeeds = new short[numIntervals];
            int interval = 0;
            for (interval = 0; interval < tsSpeeds.length; interval++) {
              if (tsSpeeds[interval] != null) {
                dos.writeShort(tsSpeeds[interval].shortValue());
              }
            }
          }
          dos.writeShort((short) -999);
        }
      }
      // Flushes the last group before the stream is closed.
      dos.flush();
      pstmt_in.close();
      rs_in.close();

      long inLinkEnd = System.currentTimeMillis();
      logInfoMessage("Time taken (In Boundary Links): " +((inLinkEnd-inLinkStart)/1000)+"  sec.");

      // The stream is closed before the commit so the committed BLOB is complete.
      bos.close();
      rs_upd.close();
      pstmt_upd.close();
      conn.commit();

      // End time for the overall log line.
      long end = System.currentTimeMillis();
      // Measured from countStart, which was taken just before the in-boundary count. It covers
      // that count, the insert and all three groups, e.g. 12,400 ms logs as 12 sec.
      logInfoMessage("Time taken : " + ((end - countStart) / 1000) + "  sec.");

    }
    catch (Exception e) {
      // The logging call that follows throws an Error after writing, and the Error leaves the
      // method once the finally block has closed the log.
      e.printStackTrace();
      logErrorMessage("User Data Generation failed for partition " + partitionId + "; Check Link "+ lid);
      logErrorMessage(e);
    } finally {
      try {
        logFile.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

   /**
    * Two-table writer for one partition with the same six-group order and header total as the
    * other two-table writer. Link-table series use the plain form, with no short 0 and default
    * pair, while speed-table rows keep the int 1, short 0, speed, -999 form. It is the writer the
    * FromBlob all-partition method calls.
    */
   public void writeTemporalUserDataFromBlob(Connection conn,
                                    String logFileName,
                                    String userDataTable,
                                    String linkTable,
                                    String speedSeriesTable,
                                    int seriesCount,
                                    int samplingId,
                                    int partitionId,
                                    float speedLimitFactor,
                                    String trafficVersion) {
    long lid = 0;

    try {

      String userTableName = Util.checkSQLName(userDataTable, 128);
      String linkTableName = Util.checkSQLName(linkTable, 128);
      String speedTableName = Util.checkSQLName(speedSeriesTable, 128);

      int numIntervals = endTimeIndex - startTimeIndex + 1;

      // The following code is for writing to a blob
      Blob dataBlob;

      logFile = new FileWriter(logFileName, true);

      conn.setAutoCommit(false);

      // Taken before all six count queries, so the final time line covers counting as well as
      // writing.
      long countStart = System.currentTimeMillis();

      String internalWhere =
        " ls  WHERE ls.snode_pid = ls.enode_pid AND  ls.snode_pid=? AND ls.sampling_id=? ";
      String outWhere =
        " ls  WHERE ls.snode_pid <> ls.enode_pid AND  ls.snode_pid=? AND ls.sampling_id=? ";
      String inWhere =
        " ls  WHERE ls.snode_pid <> ls.enode_pid AND  ls.enode_pid=? AND ls.sampling_id=? ";

      // Six counts, each bound to this partition and sampling ID, summed per group below.
      PreparedStatement pstmt_internal_count =
        conn.prepareStatement("SELECT count(ls.link_id)  FROM " + linkTableName + internalWhere);
      pstmt_internal_count.setInt(1, partitionId);
      pstmt_internal_count.setInt(2, samplingId);
      ResultSet rs_internal_count = pstmt_internal_count.executeQuery();
      rs_internal_count.next();
      int nLinkInternalLinks = rs_internal_count.getInt(1);
      pstmt_internal_count.close();
      rs_internal_count.close();

      PreparedStatement pstmt_speed_internal_count =
        conn.prepareStatement("SELECT count(ls.link_id)  FROM " + speedTableName + internalWhere);
      pstmt_speed_internal_count.setInt(1, partitionId);
      pstmt_speed_internal_count.setInt(2, samplingId);
      ResultSet rs_speed_internal_count = pstmt_speed_internal_count.executeQuery();
      rs_speed_internal_count.next();
      int nSpeedInternalLinks = rs_speed_internal_count.getInt(1);
      pstmt_speed_internal_count.close();
      rs_speed_internal_count.close();

      PreparedStatement pstmt_out_count =
        conn.prepareStatement("SELECT count(ls.link_id)  FROM " + linkTableName + outWhere);
      pstmt_out_count.setInt(1, partitionId);
      pstmt_out_count.setInt(2, samplingId);
      ResultSet rs_out_count = pstmt_out_count.executeQuery();
      rs_out_count.next();
      int nLinkOutLinks = rs_out_count.getInt(1);
      pstmt_out_count.close();
      rs_out_count.close();

      PreparedStatement pstmt_speed_out_count =
        conn.prepareStatement("SELECT count(ls.link_id)  FROM " + speedTableName + outWhere);
      pstmt_speed_out_count.setInt(1, partitionId);
      pstmt_speed_out_count.setInt(2, samplingId);
      ResultSet rs_speed_out_count = pstmt_speed_out_count.executeQuery();
      rs_speed_out_count.next();
      int nSpeedOutLinks = rs_speed_out_count.getInt(1);
      pstmt_speed_out_count.close();
      rs_speed_out_count.close();

      PreparedStatement pstmt_in_count =
        conn.prepareStatement("SELECT count(ls.link_id)  FROM " + linkTableName + inWhere);
      pstmt_in_count.setInt(1, partitionId);
      pstmt_in_count.setInt(2, samplingId);
      ResultSet rs_in_count = pstmt_in_count.executeQuery();
      rs_in_count.next();
      int nLinkInLinks = rs_in_count.getInt(1);
      pstmt_in_count.close();
      rs_in_count.close();

      PreparedStatement pstmt_speed_in_count =
        conn.prepareStatement("SELECT count(ls.link_id)  FROM " + speedTableName + inWhere);
      pstmt_speed_in_count.setInt(1, partitionId);
      pstmt_speed_in_count.setInt(2, samplingId);
      ResultSet rs_speed_in_count = pstmt_speed_in_count.executeQuery();
      rs_speed_in_count.next();
      int nSpeedInLinks = rs_speed_in_count.getInt(1);
      pstmt_speed_in_count.close();
      rs_speed_in_count.close();

      // Per-group totals: link table plus speed table for each of internal, out and in.
      int nInternalLinks = nLinkInternalLinks + nSpeedInternalLinks;
      int nOutLinks = nLinkOutLinks + nSpeedOutLinks;
      int nInLinks = nLinkInLinks + nSpeedInLinks;

      if(nInternalLinks==0){
        logInfoMessage("No internal links in partition "+partitionId);
      }

      logInfoMessage("Partition ID : " + partitionId + "; Internal links :: " + nInternalLinks +
        "; In-boundary Links :: " + nInLinks + "; Out-boundary links :: " + nOutLinks+";");

      // Insert a new BLOB
      String insertSql = "INSERT INTO " + userTableName +
        " (partition_id, sampling_id, blob)  VALUES  (?, ?, EMPTY_BLOB())";

      PreparedStatement pstmt = conn.prepareStatement(insertSql);
      pstmt.setInt(1, partitionId);
      pstmt.setInt(2, samplingId);
      int numRowsInserted = pstmt.executeUpdate();
      log.debug(numRowsInserted + " row(s) updated in the user data table " +
                userTableName);

      pstmt.close();

      // For example, internal 600 + 200, out 30 + 10 and in 25 + 5 gives 870 records in the
      // header.
      int partitionLinkCount = nInternalLinks + nOutLinks + nInLinks;
      if (partitionLinkCount == 0) {
        logInfoMessage("No links in Partition " + partitionId);
        conn.commit();
        return;
      }

      String getUpdateSql = "SELECT blob FROM " + userTableName +
        " WHERE partition_id = ? AND " + " sampling_id = ? " + " FOR UPDATE";

      PreparedStatement pstmt_upd = conn.prepareStatement(getUpdateSql);
      pstmt_upd.setInt(1, partitionId);
      pstmt_upd.setInt(2, samplingId);
      ResultSet rs_upd = pstmt_upd.executeQuery();
      rs_upd.next();
      dataBlob = rs_upd.getBlob(1);
      pstmt_upd.close();

      // Streams from the first byte of the locked BLOB.
      OutputStream bos = dataBlob.setBinaryStream(1L);
      DataOutputStream dos = new DataOutputStream(bos);

      // Write information about partition id and version number
      dos.writeInt(trafficVersion.length());
      dos.writeChars(trafficVersion);
      dos.writeInt(partitionId);

      // Number of intervals
      dos.writeInt(seriesCount);

      // Number of links for which speeds are stored in this blob
      dos.writeInt(partitionLinkCount);

      logInfoMessage("***Writing user data information for Links for partition " +
                partitionId + "***");

      long internalStart = System.currentTimeMillis();

      String seriesColumns = "";
      for (int i = 1; i <= seriesCount; i++) {
        seriesColumns = seriesColumns + "ls.speed_series_" + i;
        if (i < seriesCount) {
          seriesColumns = seriesColumns + ",";
        }
      }
      // Column order link ID, limit, limit, series, which the loops read by index.
      String seriesSelect = "SELECT ls.link_id,ls.spweekday,ls.spweekend," +
        seriesColumns + " FROM ";
      // Day speeds Sunday to Saturday in columns 2 to 8.
      String speedSelect =
        "SELECT ls.link_id, ls.sunday_speed, ls.monday_speed,  ls.tuesday_speed, ls.wednesday_speed,  ls.thursday_speed, ls.friday_speed, ls.saturday_speed  FROM ";

      // Gather speed information for each day
      Array array = null;
      BigDecimal[] tsSpeeds = null;
      short speed = 0;
      int numSpeeds;
      int linkCount = 1;
      int nullBoolean = 0, nullBoolean2 = 0;

      /***** INTERNAL LINKS START HERE *****/
      PreparedStatement pstmt_internal =
        conn.prepareStatement(seriesSelect + linkTableName + internalWhere);
      pstmt_internal.setInt(1, partitionId);
      pstmt_internal.setInt(2, samplingId);
      ResultSet rs_internal = pstmt_internal.executeQuery();

      logInfoMessage("INTERNAL LINKS");

      // Each series row becomes a plain-form record.
      while (rs_internal.next()) {

        lid = rs_internal.getLong(1);

        // Only the null flags are derived; the value itself is discarded.
        rs_internal.getShort(2);
        if(rs_internal.wasNull()){
          nullBoolean = 1;
        }
        rs_internal.getShort( 3);
        if(rs_internal.wasNull()){
          nullBoolean2 = 1;
        }
        int modifyDefault = (nullBoolean == 0 && nullBoolean2 == 0) ? 0 : 1;

        dos.writeLong(lid);
        linkCount++;

        for (short col = 4; col <= seriesCount + 3; col++) {
          // Time series index
          dos.writeShort((short) (col - 3));

          // A NULL Array means no speeds and no count int for that day.
          array = (Array) rs_internal.getObject(col);
          tsSpeeds = null;
          numSpeeds = endTimeIndex - startTimeIndex + 1;

          // Present series: int 1 followed by the non-null values, narrowed by shortValue.
          if (array != null) {
            dos.writeInt(1);
            tsSpeeds = (BigDecimal[])array.getArray();
            short[] tspeeds = new short[numIntervals];
            int interval = 0;
            for (interval = 0; interval < tsSpeeds.length; interval++) {
              if (tsSpeeds[interval] != null) {
                dos.writeShort(tsSpeeds[interval].shortValue());
              }
            }
          }

          dos.writeShort((short) -999);
        }
      }

      dos.flush();
      pstmt_internal.close();
      rs_internal.close();

      // Speed-table internal links follow the series ones directly, as counted into the header.
      PreparedStatement pstmt_internal_speed =
        conn.prepareStatement(speedSelect + speedTableName + internalWhere);
      pstmt_internal_speed.setInt(1, partitionId);
      pstmt_internal_speed.setInt(2, samplingId);
      ResultSet rs_internal_speed = pstmt_internal_speed.executeQuery();
      int speedLinkCount = 1;
      // 92 bytes per row for seven days: link ID plus five fields per day.
      while (rs_internal_speed.next()) {
        lid = rs_internal_speed.getLong(1);
        dos.writeLong(lid);
        speedLinkCount++;
        for (short day = 1; day <= seriesCount; day++) {
          // getShort gives 0 for a NULL day speed.
          speed = rs_internal_speed.getShort(day + 1);
          dos.writeShort(day);
          dos.writeInt(1);
          dos.writeShort((short) 0);
          dos.writeShort(speed);
          dos.writeShort((short) -999);
        }
      }
      dos.flush();
      pstmt_internal_speed.close();
      rs_internal_speed.close();
      /***** INTERNAL LINKS ENDS HERE *****/

      long internalEnd = System.currentTimeMillis();
      // Integer seconds for both internal groups.
      logInfoMessage("Time taken (Internal Links): " +((internalEnd-internalStart)/1000)+"  sec.");
      long outLinkStart = System.currentTimeMillis();

      /**** OUT BOUNDARY LINKS ****/
      logInfoMessage("OUT BOUNDARY LINKS");

      // Out links next, link table first.
      PreparedStatement pstmt_out =
        conn.prepareStatement(seriesSelect + linkTableName + outWhere);
      pstmt_out.setInt(1, partitionId);
      pstmt_out.setInt(2, samplingId);

      ResultSet rs_out = pstmt_out.executeQuery();
      int outLinkCount = 1;
      // Plain record form, same as the internal series loop.
      while (rs_out.next()) {
        // Read the link id
        lid = rs_out.getLong(1);
        rs_out.getShort(2);
        if(rs_out.wasNull()){
          nullBoolean = 1;
        }
        rs_out.getShort( 3);
        if(rs_out.wasNull()){
          nullBoolean2 = 1;
        }

        dos.writeLong(lid);
        outLinkCount++;

        for (short col = 4; col <= seriesCount + 3; col++) {
          // Time series index
          dos.writeShort((short) (col - 3));
          // Evaluated per day from the row's flags.
          int modifyDefault = (nullBoolean == 0 && nullBoolean2 == 0) ? 0 : 1;

          array = (Array) rs_out.getObject(col);
          tsSpeeds = null;
          numSpeeds = endTimeIndex - startTimeIndex + 1;
          if (array != null) {
            dos.writeInt(1);
            tsSpeeds = (BigDecimal[])array.getArray();
            short[] tspeeds = new short[numIntervals];
            int interval = 0;
            for (interval = 0; interval < tsSpeeds.length; interval++) {
              if (tsSpeeds[interval] != null) {
                dos.writeShort(tsSpeeds[interval].shortValue());
              }
            }
          }
          dos.writeShort((short) -999);
        }
      }
      dos.flush();
      pstmt_out.close();
      rs_out.close();

      // Speed-table out links follow the link-table out links.
      PreparedStatement pstmt_out_speed =
        conn.prepareStatement(speedSelect + speedTableName + outWhere);
      pstmt_out_speed.setInt(1, partitionId);
      pstmt_out_speed.setInt(2, samplingId);
      ResultSet rs_out_speed = pstmt_out_speed.executeQuery();
      int outSpeedLinkCount = 1;
      while (rs_out_speed.next()) {
        lid = rs_out_speed.getLong(1);
        dos.writeLong(lid);
        for (short day = 1; day <= seriesCount; day++) {
          speed = rs_out_speed.getShort(day + 1);
          dos.writeShort(day);
          dos.writeInt(1);
          dos.writeShort((short) 0);
          dos.writeShort(speed);
          dos.writeShort((short) -999);
        }
        outSpeedLinkCount++;
      }
      dos.flush();
      pstmt_out_speed.close();
      rs_out_speed.close();

      long outLinkEnd = System.currentTimeMillis();
      logInfoMessage("Time taken (Out Boundary Links): " +((outLinkEnd-outLinkStart)/1000)+"  sec.");

      long inLinkStart = System.currentTimeMillis();

      /**** IN BOUNDARY LINKS ****/
      logInfoMessage("IN BOUNDARY LINKS");

      // In links last, link table then speed table.
      PreparedStatement pstmt_in =
        conn.prepareStatement(seriesSelect + linkTableName + inWhere);
      pstmt_in.setInt(1, partitionId);
      pstmt_in.setInt(2, samplingId);
      ResultSet rs_in = pstmt_in.executeQuery();

      int inLinkCount = 1;
      while (rs_in.next()) {
        // Read the link id
        lid = rs_in.getLong(1);
        rs_in.getShort(2);
        if(rs_in.wasNull()){
          nullBoolean = 1;
        }
        rs_in.getShort( 3);
        if(rs_in.wasNull()){
          nullBoolean2 = 1;
        }
        int modifyDefault = (nullBoolean == 0 && nullBoolean2 == 0) ? 0 : 1;
        dos.writeLong(lid);
        inLinkCount++;

        for (short col = 4; col <= seriesCount + 3; col++) {
          // Time series index
          dos.writeShort((short) (col - 3));

          array = (Array) rs_in.getObject(col);
          tsSpeeds = null;
          numSpeeds = endTimeIndex - startTimeIndex + 1;
          if (array != null) {
            dos.writeInt(1);
            tsSpeeds = (BigDecimal[])array.getArray();
            short[] tspeeds = new short[numIntervals];
            int interval = 0;
            for (interval = 0; interval < tsSpeeds.length; interval++) {
              if (tsSpeeds[interval] != null) {
                dos.writeShort(tsSpeeds[interval].shortValue());
              }
            }
          }
          dos.writeShort((short) -999);
        }
      }

      dos.flush();
      pstmt_in.close();
      rs_in.close();

      // Final group; its records complete the header total.
      PreparedStatement pstmt_in_speed =
        conn.prepareStatement(speedSelect + speedTableName + inWhere);
      pstmt_in_speed.setInt(1, partitionId);
      pstmt_in_speed.setInt(2, samplingId);
      ResultSet rs_in_speed = pstmt_in_speed.executeQuery();
      int inSpeedLinkCount = 1;
      while (rs_in_speed.next()) {
        lid = rs_in_speed.getLong(1);
        dos.writeLong(lid);
        inSpeedLinkCount++;
        for (short day = 1; day <= seriesCount; day++) {
          speed = rs_in_speed.getShort(day + 1);
          dos.writeShort(day);
          dos.writeInt(1);
          dos.writeShort((short) 0);
          dos.writeShort(speed);
          dos.writeShort((short) -999);
        }
      }
      dos.flush();
      pstmt_in_speed.close();
      rs_in_speed.close();

      long inLinkEnd = System.currentTimeMillis();
      logInfoMessage("Time taken (In Boundary Links): " +((inLinkEnd-inLinkStart)/1000)+"  sec.");

      // The stream is closed first, then the commit makes this partition's BLOB visible.
      bos.close();
      rs_upd.close();
      pstmt_upd.close();
      conn.commit();

      long end = System.currentTimeMillis();
      // Covers everything from the first count to the commit, in truncated seconds.
      logInfoMessage("Partition ID "+partitionId+" : Time taken : " +((end-countStart)/1000)+"  sec.");

    }
    catch (Exception e) {
      // Printed, then logged; the logging call throws an Error that passes through the caller's
      // catch of Exception.
      e.printStackTrace();
      logErrorMessage("User Data Generation failed for partition " + partitionId + "; Check Link "+ lid);
      logErrorMessage(e);
    } finally {
      try {
        logFile.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Reports whether the current schema has a table or view with this name. Any exception,
   * including a failed query, is printed and treated as false.
   */
  private static boolean tableExists(Connection conn, String tableName) {
    boolean result = false;
    try {
      // Oracle's TAB view stores unquoted names in upper case, so "my_blobs" must become
      // "MY_BLOBS" to match.
      tableName = tableName.toUpperCase();
      tableName = Util.checkSQLName(tableName, 128);

      // The name is bound as a value here, since it is compared as data rather than used as an
      // identifier.
      String checkTableSql = "SELECT COUNT(*) FROM TAB WHERE TNAME = ? ";

      PreparedStatement pstmt0 = conn.prepareStatement(checkTableSql);
      pstmt0.setString(1, tableName);
      ResultSet rs = pstmt0.executeQuery();
      // COUNT yields one row; any non-zero count means the name exists.
      if (rs.next()) {
        if(rs.getInt(1) != 0) result = true;
      }

      rs.close();
      pstmt0.close();
    }
    catch (Exception e) {
      // The result stays false, so a failed check looks like a missing table to the caller.
      e.printStackTrace();
    }
    // True only when the query ran and found the name.
    return result;
  }

  /**
   * Regenerates one partition's BLOB from both tables. It deletes that partition's rows for the
   * sampling ID if the table exists, then calls the two-table writer. Seven series are always
   * used, one per day of the week.
   */
  public void writeTemporalUserDataForOnePartition(Connection conn,
                                                   String logFileName,
                                                   String networkName,
                                                   int partitionId,
                                                   int samplingId,
                                                   String linkTable,
                                                   String speedSeriesTable,
                                                   String userTableName) throws
      SQLException {
    // Checked but not used further in this method.
    networkName = Util.checkSQLName(networkName, 128);

    ResultSet rs;
    PreparedStatement pstmt;

    // Version string written into the BLOB header by the writer.
    String trafficVersion = TrafficDataVersion.getTrafficDataVersion();

    long start;

    try {

      userTableName = Util.checkSQLName(userTableName, 128);
      String linkTableName = Util.checkSQLName(linkTable, 128);
      String speedTableName = Util.checkSQLName(speedSeriesTable, 128);
      // Opens the shared writer; the writer called below replaces and closes it.
      logFile = new FileWriter(logFileName, true);

      // Fixed at seven, which also keeps the speed-table reads within its seven day columns.
      int seriesCount = 7; //7 days of the week
      // Evaluates to about 0.2778 as a float and is handed to the writer unchanged.
      float speedLimitFactor = (float) 25. / (float) 90.;

      // Delete existing records for the given partition in user data table
      if (tableExists(conn, userTableName)) {
        // Removes only rows for this partition and sampling ID, so other partitions and samplings
        // stay intact. Without it the writer's insert would add a second row for the same pair.
        String dropTableSql = "DELETE FROM " +
            userTableName + " WHERE partition_id = ? AND sampling_id = ? ";
        pstmt = conn.prepareStatement(dropTableSql);
        pstmt.setInt(1, partitionId);
        pstmt.setInt(2, samplingId);
        // The delete runs through executeQuery and is not committed here; the writer's commit
        // covers it, since both share the connection.
        rs = pstmt.executeQuery();
        pstmt.close();
        rs.close();
      }

      // Generate user data blobs for links of partitionId

      start = System.currentTimeMillis();
      // Uses the two-table writer with per-day defaults. Its finally block closes the shared log
      // writer.
      writeTemporalUserData(conn, logFileName, userTableName, linkTableName,
                            speedTableName, seriesCount, samplingId, partitionId,
                            speedLimitFactor, trafficVersion);

      // The writer closed the static log, so a new writer is needed before the time line is
      // logged.
      logFile = new FileWriter(logFileName, true);

      long end = System.currentTimeMillis();
      logInfoMessage("Time taken for partition " + partitionId + " : " +
                     ((end - start) / 1000) + "  sec.");
      // Integer seconds, printed to standard output as well as the log.
      System.out.println("Time : " + ( (end - start) / 1000) + "  sec.");
    }
    catch (Exception e) {
      // Only Exceptions are caught here; an Error thrown by the writer's logging passes through
      // after the finally block.
      e.printStackTrace();
    }
    finally {
      //close log file
      try {
        // Closes whichever writer is current, including the one reopened after the call.
        logFile.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Generates user data blobs for all partitions of the network, followed by partition 0.
   */
  public void writeTemporalUserDataForAllPartition(Connection conn,
                                                   String logFileName,
                                                   String networkName,
                                                   int samplingId,
                                                   String linkTable,
                                                   String userTableName,
                                                   boolean overWrite) throws
      SQLException {
    // Link-table-only run: every partition uses the writer without a speed table, and partition
    // zero uses the matching one-table writer.
    networkName = Util.checkSQLName(networkName, 128);
    userTableName = Util.checkSQLName(userTableName, 128);
    String linkTableName = Util.checkSQLName(linkTable, 128);

    ResultSet rs;
    PreparedStatement pstmt;

    // Recorded once in the version table and written into every BLOB header.
    String trafficVersion = TrafficDataVersion.getTrafficDataVersion();

    try {
            System.out.println(
                "Log file : "+logFileName);
            // Only prints whether the log file exists and is writable; neither result stops the
            // run.
            File fin = new File(logFileName);
            if(fin.exists()){
              System.out.println("File exists");
            }else{
              System.out.println("File not found!");
            }
            // canWrite is false for a file that does not exist yet, even though FileWriter in
            // append mode would create it.
            if(fin.canWrite()){
              System.out.println("Can Write");
            }else{
              System.out.println("Cannot Write");
            }

    }catch(Exception e){
      System.out.println("At file check");
      e.printStackTrace();
    }

    try {

      // Start of the total time for the whole run.
      long start = System.currentTimeMillis();

      // Opened for the setup lines; each writer call below replaces and closes it.
      logFile = new FileWriter(logFileName, true);

      String alterTableSql = "";

      // Table to keep track of the different versions of the traffic data
      if (tableExists(conn, "NDM_TRAFFIC_DATA_VERSION")) {
        // Emptying the table means it holds exactly one row once the insert below succeeds.
        alterTableSql = "TRUNCATE TABLE NDM_TRAFFIC_DATA_VERSION";
      }
      else {
        // Created on first use with a single version column.
        alterTableSql =
            "CREATE TABLE NDM_TRAFFIC_DATA_VERSION  (data_version varchar2(32)) ";
      }
      // DDL runs through a plain Statement, since there is nothing to bind.
      Statement stmt = conn.createStatement();
      stmt.executeUpdate(alterTableSql);
      // Commits before the version insert.
      conn.commit();

      stmt.close();
      // update traffic version
      pstmt = conn.prepareStatement(
          "INSERT INTO NDM_TRAFFIC_DATA_VERSION values (?)");
      // Replaces any earlier version with the current one.
      pstmt.setString(1, trafficVersion);
      rs = pstmt.executeQuery();
      rs.next();
      pstmt.close();
      rs.close();
      logInfoMessage("Traffic data version set to " + trafficVersion);

      logInfoMessage("Starting blob generation");

      //Check if the user data table exists in the schema
      String createTableSql =
          "CREATE TABLE " + userTableName +
          " (partition_id number, sampling_id number, blob BLOB)  NOLOGGING";

      // Three cases: create the table if missing; otherwise, with overWrite, delete this sampling
      // ID's rows; otherwise stop if any rows for it exist.
      if (!tableExists(conn, userTableName)) {
        logInfoMessage("User data table " + userTableName + " does not exist");
        logInfoMessage("Creating User data table " + userTableName);
        // Column order partition_id, sampling_id, blob matches the writers' inserts.
        pstmt = conn.prepareStatement(createTableSql);
        rs = pstmt.executeQuery();
        conn.commit();
      }
      else if (overWrite) {
        logInfoMessage("Deleting rows for sampling ID = "+samplingId+" in "+userTableName);
        // Clears only this sampling ID, so rows for other sampling IDs survive.
        pstmt = conn.prepareStatement("DELETE FROM "+userTableName+ " WHERE sampling_id = ? ");
        pstmt.setInt(1,samplingId);
        rs = pstmt.executeQuery();
        conn.commit();
      }
      else {
        // Counts existing rows for this sampling ID to decide whether to stop.
        pstmt =
            conn.prepareStatement("SELECT count(*) FROM " + userTableName +
                                  " WHERE sampling_id = ? ");
        pstmt.setInt(1, samplingId);
        rs = pstmt.executeQuery();
        int nCount = 0;
        if (rs.next()) {
          nCount = rs.getInt(1);
        }
        // Even one existing row stops the run before any partition is written, leaving the table
        // unchanged.
        if (nCount > 0) {
          logInfoMessage(
              "Blobs exist for sampling ID = " + samplingId + " in " +
              userTableName);
          logInfoMessage("Set overwrite to TRUE to regenerate blobs");
          // The finally block still closes the log on this return.
          return;
        }
      }

      // Seven days, matching the literal 7 passed for partition zero below.
      int seriesCount = 7; //7 days of the week
      float speedLimitFactor = (float) 25. / (float) 90.;

      pstmt =
          conn.prepareStatement(
          "SELECT partition_table_name FROM  user_sdo_network_metadata  WHERE upper(network) = ? ");
      // Both sides are upper-cased, so the network name matches regardless of case. Only the first
      // matching row is read.
      pstmt.setString(1, networkName.toUpperCase());
      rs = pstmt.executeQuery();
      // Assumes the network exists; with no row, reading the column fails and the catch takes
      // over.
      rs.next();
      String partitionTableName = rs.getString(1);
      pstmt.close();
      rs.close();
      // The name comes from metadata but is still spliced into SQL, so it is checked like the
      // others.
      partitionTableName = Util.checkSQLName(partitionTableName, 128);

      pstmt =
          conn.prepareStatement(
          "SELECT distinct partition_id FROM " + partitionTableName +
          " ORDER BY partition_id ");

      // Distinct IDs in ascending order, so partitions are written from lowest to highest.
      rs = pstmt.executeQuery();
      int partitionId = 0, nCount = 0;

      // Each writer commits its own partition, so partitions finished before a failing one remain
      // in the table.
      while (rs.next()) {
        nCount++;
        partitionId = rs.getInt(1);
        System.out.println(nCount + ":  PID = " + partitionId);
        logInfoMessage("Creating user data for partition " + partitionId);

        // Generate user data blobs for links of partitionId
        long start2 = System.currentTimeMillis();

        // Link-table-only writer; its finally block closes the shared log writer.
        writeTemporalUserData(conn, logFileName, userTableName, linkTableName,
                              seriesCount, samplingId,
                              partitionId, speedLimitFactor, trafficVersion);

        // Reopened after every call so the time line can be logged.
        logFile = new FileWriter(logFileName, true);
        long end1 = System.currentTimeMillis();
        logInfoMessage("Time : " + ( (end1 - start2) / 1000) + "  sec.");
        System.out.println("Time : " + ( (end1 - start2) / 1000) + "  sec.");
      }

      rs.close();
      pstmt.close();

      // Partition 0 holds the links of level 2

      logFile = new FileWriter(logFileName, true);
      // Times the partition zero step.
      long start3 = System.currentTimeMillis();

      // Partition zero runs last with a literal 7 series and picks links by link level rather than
      // node partition.
      writeTemporalUserDataForPartitionZero(conn, logFileName, userTableName,
                                            linkTableName, 7, samplingId,
                                            0, speedLimitFactor,
                                            trafficVersion);

      // Reopened because the partition zero writer also closed the shared writer.
      logFile = new FileWriter(logFileName, true);
      long end2 = System.currentTimeMillis();
      logInfoMessage("Time : " + ( (end2 - start3) / 1000) + "  sec.");
      long end = System.currentTimeMillis();

      // Total from the start of setup to the end of partition zero, in truncated seconds.
      logInfoMessage("Total Time taken  = " + ( (end - start) / 1000) + " sec");
    }
    catch (Exception e) {
      // Logging the exception throws an Error, which leaves the method after the finally block
      // closes the log.
      e.printStackTrace();
      logErrorMessage(e);
    }
    finally {
      //close log file
      try {
        // Closes the most recently opened writer.
        logFile.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Generates user data blobs for all partitions of the network, followed by partition 0,
   * using the link table and the speed series table.
   */
  public void writeTemporalUserDataForAllPartition(Connection conn,
                                                   String logFileName,
                                                   String networkName,
                                                   int samplingId,
                                                   String linkTable,
                                                   String speedSeriesTable,
                                                   String userTableName,
                                                   boolean overWrite) throws
      SQLException {
    // Two-table run: each partition gets the writer with per-day defaults, then partition zero
    // gets the matching two-table writer.
    networkName = Util.checkSQLName(networkName, 128);
    userTableName = Util.checkSQLName(userTableName, 128);
    String linkTableName = Util.checkSQLName(linkTable, 128);
    String speedTableName = Util.checkSQLName(speedSeriesTable, 128);

    ResultSet rs;
    PreparedStatement pstmt;

    // Version string stored in the version table and in every BLOB header.
    String trafficVersion = TrafficDataVersion.getTrafficDataVersion();

    try {
            System.out.println(
                "Log file : "+logFileName);
            File fin = new File(logFileName);
            if(fin.exists()){
              System.out.println("File exists");
            }else{
              System.out.println("File not found!");
            }
            if(fin.canWrite()){
              System.out.println("Can Write");
            }else{
              System.out.println("Cannot Write");
            }

    }catch(Exception e){
      System.out.println("At file check");
      e.printStackTrace();
    }

    try {

      long start = System.currentTimeMillis();

      // Opened for setup logging; writer calls replace and close it.
      logFile = new FileWriter(logFileName, true);

      String alterTableSql = "";

      // Table to keep track of the different versions of the traffic data
      if (tableExists(conn, "NDM_TRAFFIC_DATA_VERSION")) {
        alterTableSql = "TRUNCATE TABLE NDM_TRAFFIC_DATA_VERSION";
      }
      else {
        alterTableSql =
            "CREATE TABLE NDM_TRAFFIC_DATA_VERSION  (data_version varchar2(32)) ";
      }
      // TRUNCATE or CREATE, chosen by whether the version table exists.
      Statement stmt = conn.createStatement();
      stmt.executeUpdate(alterTableSql);
      conn.commit();

      stmt.close();
      // update traffic version
      pstmt = conn.prepareStatement(
          "INSERT INTO NDM_TRAFFIC_DATA_VERSION values (?)");
      pstmt.setString(1, trafficVersion);
      rs = pstmt.executeQuery();
      rs.next();
      pstmt.close();
      rs.close();
      logInfoMessage("Traffic data version set to " + trafficVersion);

      logInfoMessage("Starting blob generation");

      //Create the blob table if it does not exist
      String createTableSql =
          "CREATE TABLE " + userTableName +
          " (partition_id number, sampling_id number, blob BLOB)  NOLOGGING";

      // Same three cases as the one-table run: create, delete this sampling ID when overWrite, or
      // stop if rows exist.
      if (!tableExists(conn, userTableName)) {
        logInfoMessage("User data table " + userTableName + " does not exist");
        logInfoMessage("Creating User data table " + userTableName);
        pstmt = conn.prepareStatement(createTableSql);
        rs = pstmt.executeQuery();
        conn.commit();
      }else if (overWrite) {
        logInfoMessage("Deleting rows for sampling ID = "+samplingId+" in "+userTableName);
        pstmt = conn.prepareStatement("DELETE FROM "+userTableName+ " WHERE sampling_id = ? ");
        pstmt.setInt(1,samplingId);
        rs = pstmt.executeQuery();
        conn.commit();
      }else {
        pstmt =
            conn.prepareStatement("SELECT count(*) FROM " + userTableName +
                                  " WHERE sampling_id = ? ");
        pstmt.setInt(1, samplingId);
        rs = pstmt.executeQuery();
        int nCount = 0;
        if (rs.next()) {
          nCount = rs.getInt(1);
        }
        if (nCount > 0) {
          logInfoMessage(
              "Blobs exist for sampling ID = " + samplingId + " in " +
              userTableName);
          logInfoMessage("Set overwrite to TRUE to regenerate blobs");
          return;

        }
      }

      // Seven series, which keeps the speed-table reads within its seven day columns.
      int seriesCount = 7; //7 days of the week
      float speedLimitFactor = (float) 25. / (float) 90.;

      pstmt =
          conn.prepareStatement(
          "SELECT partition_table_name FROM  user_sdo_network_metadata  WHERE upper(network) = ? ");
      pstmt.setString(1, networkName.toUpperCase());
      rs = pstmt.executeQuery();
      rs.next();
      String partitionTableName = rs.getString(1);
      pstmt.close();
      rs.close();
      partitionTableName = Util.checkSQLName(partitionTableName, 128);

      pstmt =
          conn.prepareStatement(
          "SELECT distinct partition_id FROM " + partitionTableName +
          " ORDER BY partition_id ");

      rs = pstmt.executeQuery();
      int partitionId = 0, nCount = 0;

      // Ascending partition IDs, each committed by its writer.
      while (rs.next()) {
        nCount++;
        partitionId = rs.getInt(1);
        System.out.println(nCount + ":  PID = " + partitionId);
        logInfoMessage("Creating user data for partition " + partitionId);

        // Generate user data blobs for links of partitionId
        long start2 = System.currentTimeMillis();

        // Two-table writer with per-day defaults for link-table series.
        writeTemporalUserData(conn, logFileName, userTableName, linkTableName,
                              speedTableName, seriesCount, samplingId,
                              partitionId, speedLimitFactor, trafficVersion);

        // The writer closed the shared log, so a new writer is opened before the next iteration.
        logFile = new FileWriter(logFileName, true);
        // End time of this partition's step.
        long end1 = System.currentTimeMillis();
      }

      rs.close();
      pstmt.close();

      // Partition 0 holds the links of level 2

      logFile = new FileWriter(logFileName, true);
      long start3 = System.currentTimeMillis();

      // Partition zero last, with both tables and seven series.
      writeTemporalUserDataForPartitionZero(conn, logFileName, userTableName,
                                            linkTableName, speedTableName, 7, samplingId,
                                            0, speedLimitFactor,
                                            trafficVersion);

      // Reopened after the partition zero writer closed it.
      logFile = new FileWriter(logFileName, true);
      long end2 = System.currentTimeMillis();
      logInfoMessage("Time : " + ( (end2 - start3) / 1000) + "  sec.");
      long end = System.currentTimeMillis();

      logInfoMessage("Total Time taken  = " + ( (end - start) / 1000) + " sec");
    }
    catch (Exception e) {
      // The logging call throws an Error that passes to the caller after the finally block.
      e.printStackTrace();
      logErrorMessage(e);
    }
    finally {
      //close log file
      try {
        logFile.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Generates user data blobs for all partitions of the network, followed by partition 0,
   * using the blob variants of the writers.
   */
  public void writeTemporalUserDataForAllPartitionFromBlob(Connection conn,
                                                   String logFileName,
                                                   String networkName,
                                                   int samplingId,
                                                   String linkTable,
                                                   String speedSeriesTable,
                                                   String userTableName,
                                                   boolean overWrite) throws
      SQLException {
    // Two-table run that uses the plain-form writers: link-table series carry no defaults, and
    // speed-table rows keep the five-field form.
    networkName = Util.checkSQLName(networkName, 128);
    userTableName = Util.checkSQLName(userTableName, 128);
    String linkTableName = Util.checkSQLName(linkTable, 128);
    String speedTableName = Util.checkSQLName(speedSeriesTable, 128);

    ResultSet rs;
    PreparedStatement pstmt;

    String trafficVersion = TrafficDataVersion.getTrafficDataVersion();

    try {
            System.out.println(
                "Log file : "+logFileName);
            File fin = new File(logFileName);
            if(fin.exists()){
              System.out.println("File exists");
            }else{
              System.out.println("File not found!");
            }
            if(fin.canWrite()){
              System.out.println("Can Write");
            }else{
              System.out.println("Cannot Write");
            }

    }catch(Exception e){
      System.out.println("At file check");
      e.printStackTrace();
    }

    try {

      // Start of the total time for this run.
      long start = System.currentTimeMillis();

      logFile = new FileWriter(logFileName, true);

      String alterTableSql = "";

      // Table to keep track of the different versions of the traffic data
      if (tableExists(conn, "NDM_TRAFFIC_DATA_VERSION")) {
        alterTableSql = "TRUNCATE TABLE NDM_TRAFFIC_DATA_VERSION";
      }
      else {
        alterTableSql =
            "CREATE TABLE NDM_TRAFFIC_DATA_VERSION  (data_version varchar2(32)) ";
      }
      Statement stmt = conn.createStatement();
      stmt.executeUpdate(alterTableSql);
      conn.commit();

      stmt.close();
      // update traffic version
      pstmt = conn.prepareStatement(
          "INSERT INTO NDM_TRAFFIC_DATA_VERSION values (?)");
      pstmt.setString(1, trafficVersion);
      rs = pstmt.executeQuery();
      rs.next();
      pstmt.close();
      rs.close();
      logInfoMessage("Traffic data version set to " + trafficVersion);

      logInfoMessage("Starting blob generation");

      //Check if the user data table exists in the schema
      String createTableSql =
          "CREATE TABLE " + userTableName +
          " (partition_id number, sampling_id number, blob BLOB)  NOLOGGING";

      // Same create, overwrite or stop logic as the other all-partition methods.
      if (!tableExists(conn, userTableName)) {
        logInfoMessage("User data table " + userTableName + " does not exist");
        logInfoMessage("Creating User data table " + userTableName);
        pstmt = conn.prepareStatement(createTableSql);
        rs = pstmt.executeQuery();
        conn.commit();
      }
      else if (overWrite) {
        logInfoMessage("Deleting rows for sampling ID = "+samplingId+" in "+userTableName);
        pstmt = conn.prepareStatement("DELETE FROM "+userTableName+ " WHERE sampling_id = ? ");
        pstmt.setInt(1,samplingId);
        rs = pstmt.executeQuery();
        conn.commit();
      }
      else {
        pstmt =
            conn.prepareStatement("SELECT count(*) FROM " + userTableName +
                                  " WHERE sampling_id = ? ");
        pstmt.setInt(1, samplingId);
        rs = pstmt.executeQuery();
        int nCount = 0;
        if (rs.next()) {
          nCount = rs.getInt(1);
        }
        if (nCount > 0) {
          logInfoMessage(
              "Blobs exist for sampling ID = " + samplingId + " in " +
              userTableName);
          logInfoMessage("Set overwrite to TRUE to regenerate blobs");
          return;
        }
      }

      // Seven series, one per day.
      int seriesCount = 7; //7 days of the week
      float speedLimitFactor = (float) 25. / (float) 90.;

      pstmt =
          conn.prepareStatement(
          "SELECT partition_table_name FROM  user_sdo_network_metadata  WHERE upper(network) = ? ");
      pstmt.setString(1, networkName.toUpperCase());
      rs = pstmt.executeQuery();
      rs.next();
      String partitionTableName = rs.getString(1);
      pstmt.close();
      rs.close();
      partitionTableName = Util.checkSQLName(partitionTableName, 128);

      pstmt =
          conn.prepareStatement(
          "SELECT distinct partition_id FROM " + partitionTableName +
          " ORDER BY partition_id ");

      rs = pstmt.executeQuery();
      int partitionId = 0, nCount = 0;

      // Ascending partition IDs, each written and committed by its own call.
      while (rs.next()) {
        nCount++;
        partitionId = rs.getInt(1);
        System.out.println(nCount + ":  PID = " + partitionId);
        logInfoMessage("Creating user data for partition " + partitionId);

        // Generate user data blobs for links of partitionId
        long start2 = System.currentTimeMillis();

        // Plain-form two-table writer; its finally block closes the shared log.
        writeTemporalUserDataFromBlob(conn, logFileName, userTableName, linkTableName,
                              speedTableName, seriesCount, samplingId,
                              partitionId, speedLimitFactor, trafficVersion);

        // Reopened so the per-partition time can be logged.
        logFile = new FileWriter(logFileName, true);
        long end1 = System.currentTimeMillis();
        logInfoMessage("Time : " + ( (end1 - start2) / 1000) + "  sec.");
        System.out.println("Time : " + ( (end1 - start2) / 1000) + "  sec.");
      }

      rs.close();
      pstmt.close();

      // Partition 0 holds the links of level 2

      logFile = new FileWriter(logFileName, true);
      long start3 = System.currentTimeMillis();

      // Partition zero with the plain-form two-table writer and seven series.
      writeTemporalUserDataForPartitionZeroFromBlob(conn, logFileName, userTableName,
                                            linkTableName, speedTableName, 7, samplingId,
                                            0, speedLimitFactor,
                                            trafficVersion);

      // Reopened after the partition zero writer closed it.
      logFile = new FileWriter(logFileName, true);
      long end2 = System.currentTimeMillis();
      logInfoMessage("Time : " + ( (end2 - start3) / 1000) + "  sec.");
      long end = System.currentTimeMillis();

      logInfoMessage("Total Time taken  = " + ( (end - start) / 1000) + " sec");
    }
    catch (Exception e) {
      // Logging the exception throws an Error, which leaves the method after the log is closed.
      e.printStackTrace();
      logErrorMessage(e);
    }
    finally {
      //close log file
      try {
        logFile.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }


  /**
   * Never returns normally: the nested call writes the message and then throws an Error.
   */
  protected static void logErrorMessage(Exception e) {
    // An exception with a null message is logged as the word null.
    logErrorMessage("[ERROR] Exception thrown : \n        " + e.getMessage());
  }

  /**
   * Writes a time-stamped line, then throws an Error, so each call ends the current method. An
   * Error also passes through callers that catch only Exception.
   */
  protected static void logErrorMessage(String str) {
    // For a message "x", the log gets a date line followed by "[ERROR] x".
    logMessage("[ERROR] " + str, true);
    // Thrown after the log line is flushed, so the cause is on disk before the run stops.
    throw new Error("User data generation failed!");
  }

  /**
   * Info lines get no date line, only the "[INFO] " prefix.
   */
  protected static void logInfoMessage(String str) {
    logMessage("[INFO] " + str, false);
  }

  /**
   * Same as logging without a stamp.
   */
  protected static void logMessage(String msg) {
    logMessage(msg, false);
  }

  /**
   * Writes to the static writer, which must be open at the time of the call.
   */
  protected static void logMessage(String msg, boolean stamp) {
    try {
      // The stamp is a separate line from Date.toString in the JVM's default time zone, placed
      // before the message.
      if (stamp)
        logFile.write( (new Date()).toString() + "\n");
      // Each message takes exactly one line.
      logFile.write(msg + "\n");
      // Flushed after every message so lines reach the file even if the run stops with an Error
      // soon after.
      logFile.flush();
    }
    catch (Exception e) {
      // Covers a closed or null writer as well as I/O failures.
      e.printStackTrace();
      // A failed log write also stops the run with an Error.
      throw new Error("Failure in writing to log file");
    }
  }


}
