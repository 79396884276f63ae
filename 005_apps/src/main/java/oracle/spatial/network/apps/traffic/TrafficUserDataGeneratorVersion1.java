/*
 * Builds one binary blob per partition and sampling ID from rows of a link table and stores it in
 * a user data table, encoding each speed series as a list of change points.
 * writeTemporalUserDataForAllPartition prepares a version table and the user data table, calls
 * writeTemporalUserData for every distinct partition of the network, and then calls
 * writeTemporalUserDataForPartitionZero for level-2 links. writeTemporalUserDataForOnePartition
 * regenerates a single partition. Each writer inserts a row with an empty blob, locks it with
 * SELECT ... FOR UPDATE, streams a header and link records through a DataOutputStream, and
 * commits. All methods share the static logFile writer, which each writer closes in its finally
 * block, and error logging throws an Error that the Exception catch blocks do not stop.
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
 * Instances hold only the inclusive speed-array index range; all logging goes through static
 * state, so every instance shares one log writer.
 */
public class TrafficUserDataGeneratorVersion1
{
    /**
     * First array index, inclusive, read from each speed series; when a series is present, its
     * value is always written under change-point index 1.
     */
    private int startTimeIndex;
    /**
     * Last array index, inclusive; each non-null speed array needs at least endTimeIndex + 1
     * elements, or the scan throws ArrayIndexOutOfBoundsException.
     */
    private int endTimeIndex; 	 
    private int numIntervals;
    private TimeZone est = TimeZone.getTimeZone("US/Eastern");
    private static final Logger log = Logger.getLogger(TrafficUserDataGeneratorVersion1.class.getName());
    /**
     * Shared writer for every log call; it is null until a writer method opens it, and logMessage
     * turns a write on a null or closed writer into an Error.
     */
    private static FileWriter logFile = null;
    private static final String EOS = "EOS";
    
    /**
     * Both indexes stay 0 here, so each non-null series is encoded from element 0 alone and the
     * change-point loop never runs.
     */
    public TrafficUserDataGeneratorVersion1()
    {
    }
     
    /**
     * Stores the range without checking it; the writers read speeds from startTimeIndex to
     * endTimeIndex inclusive.
     */
    public TrafficUserDataGeneratorVersion1(int startTimeIndex, int endTimeIndex)
    {
        try
        {
            this.startTimeIndex = startTimeIndex;
            this.endTimeIndex = endTimeIndex;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the blob for the given partition ID from every link at link level 2 for the sampling
     * ID, with no filter on partition columns; the all-partition run passes 0. The header and link
     * records use the same layout as writeTemporalUserData, and the level-2 count is the link
     * total. The method opens the shared log itself, closes it in finally, and raises any failure
     * as an Error after logging it.
     */
    public void writeTemporalUserDataForPartitionZero(Connection conn,String logFilePathName,
                                  String userDataTableName, String linkTableName,
                                  int numSpeedSeries, 
                                  int samplingId, int partitionId, float conversion, String trafficDataVersion)
    {
        
        ResultSet rs = null;
        long linkId = 0;
        try 
        {
            // Identifiers cannot be bound as parameters, so table names are validated before they
            // are concatenated into the SQL text.
            userDataTableName = Util.checkSQLName(userDataTableName, 128);
            linkTableName = Util.checkSQLName(linkTableName, 128);
            
			// Append mode keeps messages from earlier calls; this is the writer that the finally
			// block closes.
			logFile = new FileWriter(logFilePathName, true);
            logInfoMessage("Generating User Data for Partition " + partitionId );
            
            Runtime.getRuntime().gc();
            
            // Autocommit is off so the inserted row, the FOR UPDATE lock and the blob writes stay
            // in one transaction, which the commit at the end publishes.
            conn.setAutoCommit(false);
            
            int numIntervals = endTimeIndex - startTimeIndex + 1;
            
            // ------------------------------------------------------------------
            // create a row with an EMPTY_BLOB order to be able to stream the data
            // ------------------------------------------------------------------
            PreparedStatement ps = conn.prepareStatement("INSERT INTO " + userDataTableName +
                                                         " (partition_id, sampling_id, blob)"+
                                                         "  VALUES " +
                                                         " (?, ?, EMPTY_BLOB())");
            
            // The row is inserted before the links are counted, so a sampling ID with no level-2
            // links still ends with a committed row whose blob is empty.
            ps.setInt(1, partitionId);
            ps.setInt(2, samplingId);
            
            
            int tableUpdated = ps.executeUpdate(); // return 1 if row is updated , 0 otherwise
            logInfoMessage(tableUpdated + 
                           " row(s) updated in the user data table " + userDataTableName);
            
            ps.close();
            
                PreparedStatement pStmt = null;  
                // Partition zero draws only on links at level 2; the same value filters the count
                // query and the read query, so the two agree.
                int linkLevel = 2;
            // ----------------------------------------
            // Get No. of links at link level 2 for the sampling ID
            // ----------------------------------------   
                String qy = "SELECT count(ls.link_id) " + 
                            " FROM " + linkTableName +  " ls " +
                            " WHERE ls.link_level = ? AND ls.sampling_id = ? ";
                System.out.println(qy);
                pStmt = conn.prepareStatement(qy);
                pStmt.setInt(1, linkLevel);
                pStmt.setInt(2, samplingId);         
                rs = pStmt.executeQuery();  // query is processed here
                // A COUNT query always returns one row, so the result of next() is not needed.
                rs.next(); 
                int links = rs.getInt(1);
                pStmt.close();
                rs.close();
                
                // With no links, the empty-blob row is committed and the method returns; the
                // finally block still closes the log.
                if (links == 0)  
                {
                    logInfoMessage("No links in Partition " + partitionId );
                    conn.commit();
                    return;
                }
                
            
                
              
            // ----------------------------------------
            // Lock the partition's row and get its blob for writing
            // ----------------------------------------                                
            qy = "SELECT blob FROM " + userDataTableName  +
                 " WHERE partition_id = ? AND  sampling_id = ?  FOR UPDATE";
            pStmt = conn.prepareStatement(qy);
            pStmt.setInt(1,partitionId);                
            pStmt.setInt(2,samplingId);    
            rs = pStmt.executeQuery();
            // Selecting FOR UPDATE locks the row inserted above, so its blob locator can be
            // written through in this transaction.
            rs.next();
            
            Blob blob = rs.getBlob(1);
            
            pStmt.close();
            
            // Writing starts at position 1, the first byte of the blob; the stream stays open
            // until every link record has been written.
            OutputStream out = blob.setBinaryStream(1L);
            DataOutputStream das = new DataOutputStream(out); 
            
            // Header layout: the version's char count as an int, then its chars at two bytes each
            // (a 5-char version takes 4 + 10 bytes), then the partition ID and the series count as
            // ints.
            das.writeInt(trafficDataVersion.length());
            das.writeChars(trafficDataVersion);
            das.writeInt(partitionId);   
            das.writeInt(numSpeedSeries);   
            
            logInfoMessage("Partition ID : " + partitionId + "; " +
                           "Links in partition 0 " + links );
            
            // The link total comes from the count query, which uses the same filter as the read
            // query below, so a reader can loop over exactly this many records.
            das.writeInt(links);
            
            log.debug("***Generating user data information for Links for partition " + partitionId + "***");
            int linkCount = 0;
            String speedSeries = "";
            // Builds the column list speed_series_1 through speed_series_N; for N = 3 it yields
            // "ls.speed_series_1,ls.speed_series_2,ls.speed_series_3" with no trailing comma.
            for (int z = 1; z <= numSpeedSeries; z++)
            {
                speedSeries += "ls.speed_series_" + z;
                if (z < numSpeedSeries) speedSeries += ",";
            }
            
            
            // Timing starts after the header, so it covers only reading and encoding the link
            // records.
            long t1 = System.currentTimeMillis();
            // Read speed entries row-by-row
            qy = "SELECT ls.link_id,ls.spweekday,ls.spweekend," + speedSeries +  
                 " FROM " + linkTableName +  " ls " +        
                 " WHERE ls.link_level = ? AND ls.sampling_id=? " ;
            
            pStmt = conn.prepareStatement(qy);
            pStmt.setInt(1,linkLevel);
            pStmt.setInt(2,samplingId);
            
            rs = pStmt.executeQuery();  // query is processed here
            
            // linkCount starts at 1 and grows once per row, so the progress message fires when it
            // reaches 10000, that is after the 9999th row.
            linkCount = 1;
            
            
            while (rs.next())
            {
                // linkId is declared outside the try, so the failure message can name the last
                // link that was read.
                linkId = rs.getLong(1);    
                
                short profileId_Weekday = rs.getShort(2); 
                short profileId_Weekend = rs.getShort(3); 
                
                short speed;
              
                // Each link record is the link ID as a long, followed by numSpeedSeries series
                // blocks, each closed by -999.
                das.writeLong(linkId);
                linkCount++;
                
                for (int  i = 1; i <= numSpeedSeries; i++)
                {
                    // The series number i is written as the day index, so seven series give days 1
                    // to 7.
                    short dayIndex = (short)i;
                    das.writeShort(dayIndex);
                    
                    short profileId = 0;
                    
                    boolean allSpeedsNull = true;
                    
                    // Days 2 to 6 take the weekday profile and every other day takes the weekend
                    // profile; for example, day 3 gives spweekday and day 7 gives spweekend.
                    if ((dayIndex > 1) && (dayIndex < 7))
                    {
                        profileId = profileId_Weekday; 
                    }
                    else
                    {
                        profileId = profileId_Weekend;
                    }
                    
                    
                    
                    allSpeedsNull = true;
                    
                    // Column i + 3 holds speed_series_i, because columns 1 to 3 are link_id,
                    // spweekday and spweekend.
                    Array springLinkSpeeds = (Array)rs.getObject(i + 3);
                    BigDecimal[] linkSpeeds = null;
                    
                    //check if link speeds is null; if null then indicate it and 
                    //write out the profile id to indicate what times it is vary by
                    if (springLinkSpeeds != null)
                    {
                        // Flag 1 marks a series that has speeds; the else branch writes flag 0 and
                        // no change points.
                        das.writeInt(1);
                        // The cast expects the SQL array's elements as BigDecimal; shortValue
                        // later drops any fraction, so 42.9 becomes 42.
                        linkSpeeds = (BigDecimal[])springLinkSpeeds.getArray();
                        
                        numIntervals = endTimeIndex - startTimeIndex + 1;
                        short speedsArr[] = new short[numIntervals];
                        int curIndex = 0;
                        
                        
                        //write out the first row
                        
                        int startIntervalTemp = startTimeIndex;
                        
                        // The speed at startTimeIndex opens the list under index 1; a null element
                        // there throws NullPointerException, which the catch reports with this
                        // linkId.
                        short curSpeed = linkSpeeds[startIntervalTemp].shortValue();
            
                        das.writeShort(1);
                        das.writeShort(curSpeed);
                        
                        // Worked example: start 0, end 4 and speeds 30,30,null,45,45 give the
                        // pairs (1,30) and (3,45). Null elements are skipped, a pair is written
                        // only when the speed changes, and later pairs carry the raw array index
                        // z.
                        for (int z = startIntervalTemp + 1; z <= endTimeIndex; z++)
                        {                
                            if (linkSpeeds[z] == null)
                            {
                                continue;
                            }
                            
                            speed = linkSpeeds[z].shortValue();
                            
                            if (speed != curSpeed)
                            {
                                //write out the last pair
                                das.writeShort((short)z);
                                das.writeShort(speed);
                                curSpeed = speed;
                            }   
                        }
                        
                        // Index 0 ends the change-point list and is followed by the profile ID
                        // chosen for this day.
                        das.writeShort(0);
                        das.writeShort(profileId);
                    }
                    else
                    {
                        // A null series is written as flag 0, an immediate end index 0 and the
                        // profile ID, so readers find the same trailer in both cases.
                        das.writeInt(0);
                        das.writeShort(0);
                        das.writeShort(profileId);
                    }
                    
                    // -999 closes each series block, whichever branch wrote it.
                    das.writeShort(-999);
                }
                
                if ((linkCount % 10000) == 0)
                    logInfoMessage(linkCount + " links completed");
            }
            
            
            // Flushing moves the buffered bytes into the blob stream before the stream is closed
            // and the transaction committed.
            das.flush();
            pStmt.close();
            rs.close();
            out.close();
            rs.close();
            pStmt.close();
            
            // The commit publishes the row and its blob and releases the FOR UPDATE lock.
            conn.commit();
            long t2 = System.currentTimeMillis();
            // Integer division truncates, so a run of 1999 ms is logged as 1 sec.
            logInfoMessage("Time taken (Partition 0): " + (t2-t1)/1000 + "  sec." );
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // logErrorMessage writes the message and then throws an Error, which leaves this
            // method once the finally block has closed the log.
            logErrorMessage("User Data Generation failed for partition " + partitionId + "; Check Link " + linkId);
            logErrorMessage(e);
        }
        finally
        {
            try
            {
                // Because the shared writer is closed here, callers must open logFile again before
                // they log anything more.
                logFile.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        
    }  
    
    //****************************************
    public void writeTemporalUserData(Connection conn, String logFilePathName,
                                  String userDataTableName, String linkTableName,
                                  int numSpeedSeries, 
                                  int samplingId, int partitionId, float conversion, String trafficDataVersion)
    {
        
        // Builds the blob for one partition from three link groups, written in order: internal
        // links (both end nodes in the partition), outbound links (start node inside, end node
        // elsewhere) and inbound links (end node inside, start node elsewhere). A link from
        // partition A to partition B is therefore stored twice, in A's blob as outbound and in B's
        // blob as inbound. Records use the same layout as the partition-zero writer.
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        long linkId = 0;
        try 
        {
            userDataTableName = Util.checkSQLName(userDataTableName, 128);
            linkTableName = Util.checkSQLName(linkTableName, 128);
            
            int numIntervals = endTimeIndex - startTimeIndex + 1;
            
			// A writer left open by a caller is closed before a new append-mode writer replaces it
			// in the shared field.
			if (logFile != null) logFile.close();
			logFile = new FileWriter(logFilePathName, true);
            
            conn.setAutoCommit(false);
            
            // ----------------------------------------
            // Get No. of internal links of the partition (snode_pid = enode_pid = pid)
            // and sampling ID
            // ----------------------------------------
               
            String qy = "SELECT count(ls.link_id) " + 
                        " FROM " + linkTableName + " ls " + 
                        " WHERE ls.snode_pid = ls.enode_pid AND " + 
                        " ls.snode_pid=? AND ls.sampling_id=? ";
            // The three counts use the same WHERE clauses as the three read queries below, so
            // their sum matches the number of records streamed after the header.
            pStmt = conn.prepareStatement(qy);
            pStmt.setInt(1, partitionId);
            pStmt.setInt(2, samplingId);
          
            rs = pStmt.executeQuery();  // query is processed here
            rs.next(); //for count
            int InternalLinksCount = rs.getInt(1);
            pStmt.close();
            rs.close();
                
            
            // ----------------------------------------
            // Get No. of Out Bound links of the partition (snode_pid = pid)
            // and sampling ID
            // ----------------------------------------  
                
            qy = "SELECT count(ls.link_id) " + 
                 " FROM " + linkTableName + " ls "  + 
                 " WHERE ls.snode_pid <> ls.enode_pid AND " + 
                 " ls.snode_pid=? AND ls.sampling_id=? ";
            pStmt = conn.prepareStatement(qy);
            pStmt.setInt(1, partitionId);
            pStmt.setInt(2, samplingId);
          
            rs = pStmt.executeQuery();
            rs.next(); //for count
            int OBLinksCount = rs.getInt(1);
            pStmt.close();
            rs.close();
            
            
            // ----------------------------------------
            // Get No. of In Bound  links of the partition (enode_pid = pid)
            // and sampling ID
            // ----------------------------------------  
                
            qy = "SELECT count(ls.link_id) " + 
                 " FROM " + linkTableName + " ls " + 
                 " WHERE ls.snode_pid <> ls.enode_pid AND " + 
                 " ls.enode_pid=? AND ls.sampling_id=? ";
            pStmt = conn.prepareStatement(qy);
            pStmt.setInt(1, partitionId);
            pStmt.setInt(2, samplingId);
          
            rs = pStmt.executeQuery(); 
            rs.next(); //for count
            int IBLinksCount = rs.getInt(1);
            pStmt.close();
            rs.close();
            
            // A partition without internal links is only noted; its boundary links are still
            // written.
            if (InternalLinksCount == 0)
            {
                logInfoMessage("No internal links in partition " + partitionId);
            }
            
            logInfoMessage("Partition ID : " + partitionId + "; " +
                           "Internal links :: " +  InternalLinksCount + 
                           "; In-boundary Links :: " + IBLinksCount + 
                           "; Out-boundary links :: " + OBLinksCount + ";" );
            
            // ------------------------------------------------------------------
            // create a row with an EMPTY_BLOB order to be able to stream the data
            // ------------------------------------------------------------------
            
            
            PreparedStatement ps = conn.prepareStatement("INSERT INTO " + userDataTableName +
                                                         " (partition_id, sampling_id, blob)"+
                                                         "  VALUES " +
                                                         " (?, ?, EMPTY_BLOB())");
            
            // The row is inserted before the zero-link check, so a partition with no links of any
            // kind keeps a committed row with an empty blob.
            ps.setInt(1, partitionId);
            ps.setInt(2, samplingId);
            
            
            int tableUpdated = ps.executeUpdate(); // return 1 if row is updated , 0 otherwise
            log.debug(tableUpdated + 
                           " row(s) updated in the user data table " + userDataTableName);
            
            ps.close();
            
            // links is the header total; for example, 120 internal, 15 outbound and 12 inbound
            // links give 147 records.
            int links = InternalLinksCount + OBLinksCount + IBLinksCount;
            // Returning here commits the empty-blob row; the finally block closes the log, as it
            // does on the normal path.
            if (links == 0)  
            {
                logInfoMessage("No links in Partition " +  partitionId );
                conn.commit();
                return;
            }
            
              
            // ----------------------------------------
            // Lock the partition's row and get its blob for writing
            // ----------------------------------------                                
            qy = "SELECT blob FROM " + userDataTableName  +
                 " WHERE partition_id = ? AND  sampling_id = ?  FOR UPDATE";
            // FOR UPDATE locks the freshly inserted row so its blob can be streamed within this
            // transaction.
            pStmt = conn.prepareStatement(qy);
            pStmt.setInt(1,partitionId);                
            pStmt.setInt(2,samplingId);   
            
            rs = pStmt.executeQuery();
            rs.next();
            
            Blob blob = rs.getBlob(1);
            
            pStmt.close();
            
            OutputStream out = blob.setBinaryStream(1L);
            DataOutputStream das = new DataOutputStream(out); 
                                 
            // ------------------------------------------------------------------
            // Write the header information -
            //   Version, Partition Id, No.of Speed Series and No. of Links
            // ------------------------------------------------------------------
            das.writeInt(trafficDataVersion.length());
            // The version text goes out as two-byte chars after its int length, so a reader needs
            // the length first to know how many chars follow.
            das.writeChars(trafficDataVersion);
            das.writeInt(partitionId);   
            das.writeInt(numSpeedSeries);   
            // The header ends with the combined link count; the three groups follow back to back
            // with no separator between them.
            das.writeInt(links);   
            
            logInfoMessage("***Writing user data information for Links for partition " + 
                           partitionId + "***");
                    
            int linkCount = 0;
            
           
            
            // t1 is taken after the header, so the first timing covers only the internal group.
            long t1 = System.currentTimeMillis();
            
            String speedSeries = "";
            // The same column list serves all three group queries, so every record holds the same
            // number of series blocks.
            for (int z = 1; z <= numSpeedSeries; z++)
            {
                speedSeries += "ls.speed_series_" + z;
                if (z < numSpeedSeries) speedSeries += ",";
            }
            
    // Read INTERNAL links 
            qy = "SELECT ls.link_id,ls.spweekday,ls.spweekend," + speedSeries +  
                 " FROM " + linkTableName +  " ls " +        
                 " WHERE ls.snode_pid = ls.enode_pid AND " +   
                 " ls.snode_pid=? AND ls.sampling_id=? " ;
                 
            pStmt = conn.prepareStatement(qy);
            pStmt.setInt(1,partitionId);
            pStmt.setInt(2,samplingId);
            
            rs = pStmt.executeQuery();  // query is processed here
            
            linkCount = 0;
            
            logInfoMessage("INTERNAL LINKS");
            
            while (rs.next())
            {
                linkId = rs.getLong(1);       
                    
            
                short profileId_Weekday = rs.getShort(2); 
                short profileId_Weekend = rs.getShort(3); 
                
                short  speed;
               
                // An internal link record: the link ID as a long, then one block per series, each
                // ending in -999.
                das.writeLong(linkId);
                linkCount++;
                
                 for (int  i = 1; i <= numSpeedSeries; i++)
                {
                    short dayIndex = (short)i;
                    das.writeShort(dayIndex);
                    
                    short profileId = 0;
                    
                    boolean allSpeedsNull = true;
                    
                    // Days 2 to 6 use spweekday and the rest use spweekend, as in the
                    // partition-zero writer.
                    if ((dayIndex > 1) && (dayIndex < 7))
                    {
                        profileId = profileId_Weekday; 
                    }
                    else
                    {
                        profileId = profileId_Weekend;
                    }
                    
                    
                    
                    allSpeedsNull = true;
                    
                    // Speed series columns start at index 4, after link_id, spweekday and
                    // spweekend.
                    Array springLinkSpeeds = (Array)rs.getObject(i + 3);
                    BigDecimal[] linkSpeeds = null;
                    
                    //check if link speeds is null; if null then indicate it and 
                    //write out the profile id to indicate what times it is vary by
                    if (springLinkSpeeds != null)
                    {
                        das.writeInt(1);
                        // Elements are cast to BigDecimal and truncated to short when compared and
                        // written.
                        linkSpeeds = (BigDecimal[])springLinkSpeeds.getArray();
                        
                        numIntervals = endTimeIndex - startTimeIndex + 1;
                        short speedsArr[] = new short[numIntervals];
                        int curIndex = 0;
                        
                        
                        
                        //write out the first row
                        
                        int startIntervalTemp = startTimeIndex;
                        
                        
                        // The first element of the range is written under index 1, whatever
                        // startTimeIndex is.
                        short curSpeed = linkSpeeds[startIntervalTemp].shortValue();
                        das.writeShort(1);
                        das.writeShort(curSpeed);
                        
                       
            
                        // Worked example: start 2, end 5 and speeds 40,40,50,50 at indexes 2 to 5
                        // give (1,40), (4,50), then (0, profileId).
                        for (int z = startIntervalTemp + 1; z <= endTimeIndex; z++)
                        {                
                            if (linkSpeeds[z] == null)
                            {
                                continue;
                            }
                            
                            speed = linkSpeeds[z].shortValue();
                            
                            if (speed != curSpeed)
                            {
                                //write out the last pair
                                das.writeShort((short)z);
                                das.writeShort(speed);
                            
                               
                                curSpeed = speed;
                            }   
                        }
                        
                        // Index 0 ends the list; the profile ID follows so a reader knows which
                        // day profile applies.
                        das.writeShort(0);
                        das.writeShort(profileId);
                        
                    }
                    else
                    {
                        // Flag 0 means no speeds, and it is still followed by the end index and
                        // the profile ID.
                        das.writeInt(0);
                        das.writeShort(0);
                        das.writeShort(profileId);
                        
                    }
                    
                     // -999 marks the end of this series block.
                     das.writeShort(-999);
                }
                
                   
            }
       
            // Flushing after each group keeps buffered bytes moving into the blob; the same stream
            // continues with the boundary groups.
            das.flush();
            
            pStmt.close();
            rs.close();
            long t2 = System.currentTimeMillis();
            logInfoMessage("Time taken (Internal Links): " + (t2-t1)/1000 + "  sec." );
            
            // -------------------------------------------------------
            // Write User Data for Out Bound Links 
            // -------------------------------------------------------
            Runtime.getRuntime().gc();
            

            long t3 = System.currentTimeMillis();
    // Read OUT BOUND links 
            logInfoMessage("OUT BOUNDARY LINKS");
            // Outbound records follow the internal ones in the same stream with the identical
            // record layout.
            qy = "SELECT ls.link_id,ls.spweekday,ls.spweekend," + speedSeries + 
                 " FROM " + linkTableName + " ls " +
                 " WHERE ls.snode_pid <> ls.enode_pid AND " +   
                 " ls.snode_pid=? AND ls.sampling_id=? ";  
                 
            
            pStmt = conn.prepareStatement(qy);
            pStmt.setInt(1, partitionId);
            pStmt.setInt(2, samplingId);
            
            rs = pStmt.executeQuery();  // query is processed here            
                       
            
            linkCount = 0;
            
            while (rs.next())
            {
                linkId = rs.getLong(1);    
            
                short profileId_Weekday = rs.getShort(2); 
                short profileId_Weekend = rs.getShort(3);
                short  speed;
              
                // Each outbound record begins with its link ID, exactly as in the internal group.
                das.writeLong(linkId);
                linkCount++;
                
                for (int  i = 1; i <= numSpeedSeries; i++)
                {
                    short dayIndex = (short)i;
                    das.writeShort(dayIndex);
                    
                    short profileId = 0;
                    
                    boolean allSpeedsNull = true;
                    
                    // Weekday profile for days 2 to 6, weekend profile otherwise.
                    if ((dayIndex > 1) && (dayIndex < 7))
                    {
                        profileId = profileId_Weekday; 
                    }
                    else
                    {
                        profileId = profileId_Weekend;
                    }
                    
                    
                    
                    allSpeedsNull = true;
                    
                    Array springLinkSpeeds = (Array)rs.getObject(i + 3);
                    BigDecimal[] linkSpeeds = null;
                    
                    //check if link speeds is null; if null then indicate it and 
                    //write out the profile id to indicate what times it is vary by
                    if (springLinkSpeeds != null)
                    {
                        das.writeInt(1);
                        linkSpeeds = (BigDecimal[])springLinkSpeeds.getArray();
                        
                        numIntervals = endTimeIndex - startTimeIndex + 1;
                        short speedsArr[] = new short[numIntervals];
                        int curIndex = 0;
                        
                        
                        //write out the first row
                        
                        int startIntervalTemp = startTimeIndex;
                        
                        // A null speed at startTimeIndex throws here and ends the whole partition
                        // through the catch block.
                        short curSpeed = linkSpeeds[startIntervalTemp].shortValue();
            
                        das.writeShort(1);
                        das.writeShort(curSpeed);
                        
                        // Only speed changes produce a pair; nulls are skipped without ending the
                        // current run.
                        for (int z = startIntervalTemp + 1; z <= endTimeIndex; z++)
                        {                
                            if (linkSpeeds[z] == null)
                            {
                                continue;
                            }
                            
                            speed = linkSpeeds[z].shortValue();
                            
                            if (speed != curSpeed)
                            {
                                //write out the last pair
                                das.writeShort((short)z);
                                das.writeShort(speed);
                                curSpeed = speed;
                            }   
                        }
                        
                        das.writeShort(0);
                        das.writeShort(profileId);
                    }
                    else
                    {
                        das.writeInt(0);
                        das.writeShort(0);
                        das.writeShort(profileId);
                    }
                    
                    // Series terminator, as in the other groups.
                    das.writeShort(-999);
                }
                
                
            }
            
            // Flush the outbound bytes before the inbound group is read.
            das.flush();
            pStmt.close();
            rs.close();
            long t4 = System.currentTimeMillis();
            logInfoMessage("Time taken (Out Boundary Links): " + (t4-t3)/1000 + "  sec." );
            
            Runtime.getRuntime().gc();
           
            // -------------------------------------------------------
            // Write User Data for In Bound Links 
            // -------------------------------------------------------

            long t5 = System.currentTimeMillis();
    // Read In Bound links 
            logInfoMessage("IN BOUNDARY LINKS");       
            // Inbound records are the last group in the blob, matching the order assumed by the
            // header count.
            qy = "SELECT ls.link_id,ls.spweekday,ls.spweekend," + speedSeries +
                 " FROM " + linkTableName + " ls " + 
                 " WHERE ls.snode_pid <> ls.enode_pid AND " +   
                 " ls.enode_pid=? AND ls.sampling_id=? ";
            
            pStmt = conn.prepareStatement(qy);
            pStmt.setInt(1, partitionId);
            pStmt.setInt(2, samplingId);
            
            rs = pStmt.executeQuery();  // query is processed here
            
                
            linkCount = 0;
            
            while (rs.next())
            {
                linkId = rs.getLong(1);    
            
                short profileId_Weekday = rs.getShort(2); 
                short profileId_Weekend = rs.getShort(3); 
                
                short speed;
                
                das.writeLong(linkId);
                linkCount++;
                
                for (int  ii = 1; ii <= numSpeedSeries; ii++)
                {
                    short dayIndex = (short)ii;
                    
                    short profileId = 0;
                    
                    boolean allSpeedsNull = true;
                    
                    if ((dayIndex > 1) && (dayIndex < 7))
                    {
                        profileId = profileId_Weekday; 
                    }
                    else
                    {
                        profileId = profileId_Weekend;
                    }
                    
                    // The profile is chosen before the day index is written here, but nothing is
                    // written in between, so the bytes match the other groups.
                    das.writeShort(dayIndex);
                    
                    allSpeedsNull = true;
                    
                    // Column ii + 3 is speed_series_ii.
                    Array springLinkSpeeds = (Array)rs.getObject(ii + 3);
                    BigDecimal[] linkSpeeds = null;
                    
                    //check if link speeds is null; if null then indicate it and 
                    //write out the profile id to indicate what times it is vary by
                    if (springLinkSpeeds != null)
                    {
                        das.writeInt(1);
                        linkSpeeds = (BigDecimal[])springLinkSpeeds.getArray();
                        
                        numIntervals = endTimeIndex - startTimeIndex + 1;
                        short speedsArr[] = new short[numIntervals];
                        int curIndex = 0;
                        
                        
                        //write out the first row
                        
                        int startIntervalTemp = startTimeIndex;
                        
                        
                        short curSpeed = linkSpeeds[startIntervalTemp].shortValue();
            
                        das.writeShort(1);
                        das.writeShort(curSpeed);
                         
            
                        // The same change-point scan as in the other groups, ending with index 0
                        // and the profile ID.
                        for (int z = startIntervalTemp + 1; z <= endTimeIndex; z++)
                        {                
                            if (linkSpeeds[z] == null)
                            {
                                continue;
                            }
                            
                            speed = linkSpeeds[z].shortValue();
                            
                            if (speed != curSpeed)
                            {
                                //write out the last pair
                                das.writeShort((short)z);
                                das.writeShort(speed);
                            
                               
                                curSpeed = speed;
                            }   
                        }

                        das.writeShort(0);
                        das.writeShort(profileId);
                    }
                    else
                    {
                        das.writeInt(0);
                        das.writeShort(0);
                        das.writeShort(profileId);
                    }
                    
                      
                    // Series terminator for inbound records.
                    das.writeShort(-999);
                }
            }
            das.flush();
            pStmt.close();
            rs.close();
            
            long t6 = System.currentTimeMillis();
            logInfoMessage("Time taken (In Boundary Links): " + (t6-t5)/1000 + "  sec." );
            
            Runtime.getRuntime().gc();
            
            // The blob stream is closed only after all three groups are written; the commit then
            // publishes the blob and releases the row lock.
            out.close();
            rs.close();
            pStmt.close();
            conn.commit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            logErrorMessage("User Data Generation failed for partition " + partitionId + "; Check Link " + linkId);
            logErrorMessage(e);
        }
        finally
        {
            try
            {
                logFile.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        
    }    
    
    //*******************************
    private static boolean tableExists(Connection con, String tableName)
    {
        // Reports whether TAB lists the name; any exception is printed and yields false.
        boolean tableExists = false;
        
        try
        {
            // The name is upper-cased because unquoted names are stored that way in the
            // dictionary, so traffic_ud is looked up as TRAFFIC_UD.
            tableName = tableName.toUpperCase();
            tableName = Util.checkSQLName(tableName, 128);        
            
            // The name is bound as a value here, not concatenated, because it is compared as data.
            String sql = "SELECT COUNT(*) FROM TAB WHERE TNAME = ? ";
            PreparedStatement pStmtExists = con.prepareStatement(sql);
            pStmtExists.setString(1, tableName);
            
            ResultSet rsExists = pStmtExists.executeQuery();
            
            if (rsExists.next())
            {
                int tableCount = rsExists.getInt(1);
                if (tableCount != 0)
                {
                    tableExists = true;
                }
            }        
            
            rsExists.close();
            pStmtExists.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return tableExists;
    } 
    
    public void writeTemporalUserDataForOnePartition(Connection conn, String logFilePathName,
                                                       String networkName, int partitionId, int samplingId, 
                                                       String linkTableName, String userDataTableName) throws SQLException
                                                       
    {
        // The network name is validated here but used only by the all-partition method's metadata
        // lookup.
        networkName = Util.checkSQLName(networkName, 128);
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        String trafficDataVersion = TrafficDataVersion.getTrafficDataVersion();
        
        try 
        {
            userDataTableName = Util.checkSQLName(userDataTableName, 128);
            linkTableName = Util.checkSQLName(linkTableName, 128);
            
			logFile = new FileWriter(logFilePathName, true);
            
            // ---------------------------------------
            // Number of speed series
            // ---------------------------------------
                    
            int numSpeedSeries = 7;
            float conversion = 0.2777778f; //0.277778 (mps/kmph) = 1/3.6
            
            // Remove existing rows for this partition and sampling ID
            if (tableExists(conn, userDataTableName) == true)
            {
                // Deleting first keeps a single row per partition and sampling ID, because
                // writeTemporalUserData inserts a new row rather than updating one.
                String qy = "DELETE FROM " + userDataTableName +
                            " WHERE partition_id = ? AND " +
                            "sampling_id = ? ";
                                                            
                pStmt = conn.prepareStatement(qy);
                pStmt.setInt(1, partitionId);
                pStmt.setInt(2, samplingId);
                rs = pStmt.executeQuery(); 
                
                pStmt.close();
                rs.close();
            }
            long t1 = System.currentTimeMillis();
            
            // The callee opens, uses and closes the shared log itself.
            writeTemporalUserData(conn, logFilePathName, userDataTableName, linkTableName, numSpeedSeries,
                                  samplingId, partitionId, conversion, trafficDataVersion);
           
            // The log is reopened because writeTemporalUserData closes the shared writer in its
            // finally block.
            logFile = new FileWriter(logFilePathName, true);
            
            long t2 = System.currentTimeMillis();
            
            // Whole seconds only: the elapsed milliseconds are divided with integer division.
            logInfoMessage("Time taken for partition " + partitionId + " : " + (t2-t1)/1000 + "  sec." );
            System.out.println("Time : " + (t2-t1)/1000 + "  sec." );
            
            Runtime.getRuntime().gc();
            
            Runtime.getRuntime().freeMemory();
            Runtime.getRuntime().totalMemory();
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
            logErrorMessage(e);
        }	    
        finally
        {
            try
            {
                logFile.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    //***********************************************************************************    
    public void writeTemporalUserDataForAllPartition(Connection conn,String logFilePathName,
                                                     String networkName, int samplingId,
                                                     String linkTableName, String userDataTableName,
                                                     boolean overwrite) throws SQLException
    {
        
        // Runs the full build for one sampling ID: it records the data version, prepares the user
        // data table according to overwrite, writes a blob for every distinct partition of the
        // network, and then writes the level-2 blob under partition 0. With overwrite false and
        // existing rows for the sampling ID, it returns before generating anything.
        networkName = Util.checkSQLName(networkName, 128);
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        String col_partition_id = "partition_id";
        
        
        String trafficDataVersion = TrafficDataVersion.getTrafficDataVersion();
        userDataTableName = Util.checkSQLName(userDataTableName, 128);
        linkTableName = Util.checkSQLName(linkTableName, 128);
       
        try
        {
            System.out.println("Log file : " + logFilePathName);
            // This block only reports on the log path to the console; execution continues either
            // way, and FileWriter in append mode creates a missing file.
            File file = new File(logFilePathName);
            
            if (file.exists())
            {
                System.out.println("File exists" );
            }
            else
            {
                System.out.println("File not found!");
            }
                
            
            if (file.canWrite())
            {
                System.out.println("Can Write");
            }
            else
            {
                System.out.println("Cannot Write");
            }
            
        }
        catch(Exception e)
        {
            System.out.println("At file check");
            e.printStackTrace();
        }
        
        try 
        {
        
            long totalTime1 = System.currentTimeMillis();
            
            // Opened after the console checks; every later log call in this method writes through
            // this shared field.
            logFile = new FileWriter(logFilePathName, true);
            
            String template = "";
            
                // The version table is emptied or created, so after the insert below it holds one
                // row with the current version.
                if (tableExists(conn, "NDM_TRAFFIC_DATA_VERSION"))
                {
                    template = "TRUNCATE TABLE NDM_TRAFFIC_DATA_VERSION";     
                }
                else
                {
                    template = "CREATE TABLE NDM_TRAFFIC_DATA_VERSION " +
                               " (data_version varchar2(32)) ";
                }

                Statement stmt = conn.createStatement();
                stmt.executeUpdate(template);
                conn.commit();

                stmt.close();
                
                template = "INSERT INTO NDM_TRAFFIC_DATA_VERSION values (?)";
                
                pStmt = conn.prepareStatement(template);
                pStmt.setString(1, trafficDataVersion);
                
                rs = pStmt.executeQuery();
                
                rs.next();
                
                pStmt.close();
                rs.close();
                
                // Logged once per run, before any partition is processed.
                logInfoMessage("Traffic data version set to " + trafficDataVersion);
            
            
            // start running the blob generation for each partition
            
            logInfoMessage("Starting blob generation");               
            
            // ---------------------------------------
            // Create the User Data Table
            
            template = "CREATE TABLE " + userDataTableName +  
                   " (partition_id number, sampling_id number, blob BLOB) " + 
                   " NOLOGGING"; 
            
    // Create the user data table if it does not exist
        if (tableExists(conn, userDataTableName) == false)
        {
            // The table is created only when TAB does not list it; its columns match the INSERT
            // and SELECT statements used by the writers.
            logInfoMessage("User data table " + userDataTableName + " does not exist");
           
            // create table for user data
            logInfoMessage("Creating User data table " + userDataTableName );
            pStmt = conn.prepareStatement(template);
            rs = pStmt.executeQuery();

            conn.commit();
        }
        else
        {     
            // With overwrite, every blob row for this sampling ID is deleted and committed before
            // regeneration; without it, any existing row stops the run.
            if (overwrite == true)
            {
                logInfoMessage("Deleting rows for sampling ID = " + samplingId + " in " + userDataTableName );
                
                template = "DELETE FROM " + userDataTableName + " WHERE sampling_id = ? " ;
                pStmt = conn.prepareStatement(template);
                pStmt.setInt(1, samplingId);
                
                rs = pStmt.executeQuery();
                
                conn.commit();
            }
            else
            {
                template = "SELECT count(*) FROM " + userDataTableName + " WHERE sampling_id = ? " ;
                
                pStmt = conn.prepareStatement(template);
                pStmt.setInt(1, samplingId);
                rs = pStmt.executeQuery();
                
                int cnt = 0;
                if (rs.next())
                {
                    cnt = rs.getInt(1);
                }
                
                // The early return still passes through finally, which closes the log.
                if ( cnt > 0)
                {   
                    logInfoMessage("Blobs exist for sampling ID = " + samplingId + " in " + userDataTableName );
                    logInfoMessage("Set overwrite to TRUE to regenerate blobs" );

                    return;
                }
            }
        }
       
            
            
            // ---------------------------------------
            // Number of speed series
            // ---------------------------------------

            int numSpeedSeries = 7;
            // The conversion factor is passed through to each writer call along with the seven
            // series.
            float conversion = 0.2777778f; //0.277778 (mps/kmph) = 1/3.6
            
            // ---------------------------------------
            // get the partition table name
            // ---------------------------------------
            
            template = "SELECT partition_table_name" + 
                       " FROM " +  " user_sdo_network_metadata " + 
                       " WHERE upper(network) = ? ";
            
            // The partition table is found by a case-insensitive match on the network name; an
            // unknown network returns no row, and getString then throws SQLException.
            pStmt = conn.prepareStatement(template);
            pStmt.setString(1, networkName.toUpperCase());
            rs = pStmt.executeQuery();
            
            rs.next();
            
            String partitionTableName = rs.getString(1);
            
            pStmt.close();
            rs.close();
            
            // The name read from metadata is validated before it is concatenated into the next
            // query.
            partitionTableName = Util.checkSQLName(partitionTableName, 128);
            
            // ---------------------------------------
            // get the distinct partition ids from partition table
            // ---------------------------------------
            template = "SELECT distinct " + col_partition_id +
                       " FROM " +  partitionTableName + 
                       " ORDER BY " + col_partition_id + " ";
            
            // Partitions are processed in ascending ID order, each once because of DISTINCT.
            pStmt = conn.prepareStatement(template);           
            rs = pStmt.executeQuery();
            
            int partitionId;
            int pCount = 0;
            
            while (rs.next())
            {
                
                pCount++;
               
                partitionId = rs.getInt(1);
                System.out.println(pCount + ":  PID = " + partitionId );
                
                logInfoMessage("Creating user data for partition " + partitionId);
              
                long t1 = System.currentTimeMillis();
                
                // Each partition is its own transaction, because writeTemporalUserData commits at
                // its end; a failure raises an Error that stops the loop.
                writeTemporalUserData(conn,logFilePathName, userDataTableName, linkTableName, numSpeedSeries,
                                      samplingId, partitionId, conversion, trafficDataVersion);
            
                // The log is reopened after each partition, because the callee closed the shared
                // writer.
                logFile = new FileWriter(logFilePathName, true);
                
                long t2 = System.currentTimeMillis();
                logInfoMessage("Time : " + (t2-t1)/1000 + "  sec." );
                System.out.println("Time : " + (t2-t1)/1000 + "  sec." );
                
                Runtime.getRuntime().gc();
                
                Runtime.getRuntime().freeMemory();
                Runtime.getRuntime().totalMemory();
            }
            
            rs.close();
            pStmt.close();
            
            // The log is reopened before the partition-zero pass.
            logFile = new FileWriter(logFilePathName, true);
           
            
            long z1 = System.currentTimeMillis();
            
            // Partition zero is written last, from level-2 links, under partition ID 0.
            writeTemporalUserDataForPartitionZero(conn,logFilePathName, userDataTableName, 
                                                  linkTableName, numSpeedSeries, samplingId, 0, 
                                                  conversion,  trafficDataVersion);
            
            // The partition-zero writer also closes the log in finally, so it is opened again for
            // the closing messages.
            logFile = new FileWriter(logFilePathName, true);
            long z2 = System.currentTimeMillis();
            
            logInfoMessage("Time : " + (z2-z1)/1000 + "  sec." );
            
            Runtime.getRuntime().gc();
            
            long totalTime2 = System.currentTimeMillis();
            
            // Total time spans from the version-table setup to the end of partition zero, in whole
            // seconds.
            logInfoMessage("Total Time taken  = " + 
                           (totalTime2 - totalTime1)/1000 + 
                           " sec" );
            
            
               
        }
        catch(Exception e)
        {
            e.printStackTrace();
            logErrorMessage(e);
        }
        finally
        {
            try
            {
                logFile.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Only the exception's message is logged, so a null message appears as "null" and no stack
     * trace reaches the file.
     */
    protected static void logErrorMessage(Exception e)
    {
        logErrorMessage("[ERROR] Exception thrown : \n        " + e.getMessage());
    }
    
    /**
     * Writes the message after a timestamp line and then always throws an Error, which the catch
     * (Exception) blocks in this class do not catch.
     */
    protected static void logErrorMessage(String msg)
    {
        logMessage("[ERROR] " + msg, true);
        throw new Error("User data generation failed!");
    }
    
    /**
     * Info messages carry no timestamp line.
     */
    protected static void logInfoMessage(String msg)
    {
        logMessage("[INFO] " + msg, false);
    }
    
    protected static void logMessage(String msg)
    {
        logMessage(msg, false);
    }
    
    /**
     * Each message is flushed at once, so the file is current even if the run ends abruptly; any
     * write failure, including a null or closed writer, becomes an Error.
     */
    protected static void logMessage(String msg, boolean prependTimestamp)
    {
        try
        {
            if (prependTimestamp)
            {
                logFile.write((new Date()).toString() + "\n");
            }
            logFile.write(msg + "\n");
            logFile.flush();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new Error("Failure in writing to log file");
        }
    }
    
    
}
