/*
 * Loads per-link traffic patterns for a logical network from serialized blobs stored one per
 * partition and sampling id, and attaches them to links as user data. The read entry points first
 * rebuild the set of kept pattern ids from the pattern choice, then fetch the partition blob
 * through readTemporalBlob and decode it link by link. The partition reader checks the blob's
 * version string against the NDM_TRAFFIC_DATA_VERSION table and stores data on every link found in
 * the partition. The per-link reader maps each requested edge to its partition through the EDGE
 * table and rescans that partition's blob until the edge appears.
 */
package oracle.spatial.network.apps.traffic;

import java.io.DataInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.CategorizedUserDataImpl;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LODUserDataIO;
import oracle.spatial.network.lod.LODUserDataIOSDO;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.LogicalPartitionImpl;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.network.lod.XMLConfigurable;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.w3c.dom.Element;

/**
 * Configured either by constructor arguments or by init from XML; the settings in the fields below
 * are read on every call, so they must be set before any readUserData call.
 */
public class TemporalUserDataIOVersion3 extends LODUserDataIOSDO implements LODUserDataIO, XMLConfigurable {
  private static final Logger logger = Logger.getLogger(TemporalUserDataIOVersion3.class.getName());

  /**
   * Slot 0 of a categorized user data array; readTemporalData leaves it null when it creates a new
   * container.
   */
  public static final int USER_DATA_DEFAULT_CATEGORY = 0;
  /**
   * Slot 1 is where the traffic data goes when readTemporalData builds a new container for a link.
   */
  public static final int MAX_USER_DATA_CATEGORY = 1;
  
  /**
   * Table holding one blob per partition and sampling id; its name is concatenated into SQL after
   * being validated in readTemporalBlob.
   */
  private String    temporalBlobTableName = "TP_USER_DATA";
  /**
   * Second key of the blob lookup, bound together with the partition id.
   */
  private int       samplingId = 1;
  /**
   * Used only to build the LogicalPartitionImpl instances in the edge-based readUserData; the
   * constructor taking a data source without a name, and init, leave it empty.
   */
  private String    networkName = "";
  /**
   * 1 keeps patterns 1 to 7; any other value keeps only patterns 1 and 4 (see
   * setTrafficPatternIndexes).
   */
  private int trafficPatternChoice = 0;
  /**
   * Holds Short ids so that contains(id) with a short id autoboxes to an equal Short. It is
   * cleared and refilled at the start of each readUserData call and read by both readTemporalData
   * methods.
   */
  private ArrayList patternIndexes = new ArrayList();
  
  public TemporalUserDataIOVersion3()
  {

  }
  
  /**
   * Leaves trafficPatternChoice at 0, so only patterns 1 and 4 are kept.
   */
  public TemporalUserDataIOVersion3(Connection conn, String networkName, int categoryId, String temporalBlobTableName, int samplingId)
  {
    super(conn, null, categoryId);
    this.networkName = networkName;
    this.temporalBlobTableName = temporalBlobTableName;
    this.samplingId = samplingId;
  }

  public TemporalUserDataIOVersion3(Connection conn, String networkName, int categoryId, 
                             String temporalBlobTableName, int samplingId, int choice)
  {
    super(conn, null, categoryId);
    this.networkName = networkName;
    this.temporalBlobTableName = temporalBlobTableName;
    this.samplingId = samplingId;
    this.trafficPatternChoice = choice;
  }

  /**
   * Leaves networkName empty, which the edge-based readUserData then passes into every
   * LogicalPartitionImpl it creates.
   */
  public TemporalUserDataIOVersion3(DbDataSource dbDataSource, int categoryId, String temporalBlobTableName,
                             int samplingId)
  {
    super(dbDataSource, null, categoryId);
    this.temporalBlobTableName = temporalBlobTableName;
    this.samplingId = samplingId;
  }

  public TemporalUserDataIOVersion3(DbDataSource dbDataSource, String networkName,  int categoryId, String temporalBlobTableName,
                             int samplingId)
  {
    super(dbDataSource, null, categoryId);
    this.networkName = networkName;
    this.temporalBlobTableName = temporalBlobTableName;
    this.samplingId = samplingId;
  }

  public TemporalUserDataIOVersion3(DbDataSource dbDataSource, String networkName,  int categoryId, String 
                                    temporalBlobTableName,
                             int samplingId, int choice)
  {
    super(dbDataSource, null, categoryId);
    this.networkName = networkName;
    this.temporalBlobTableName = temporalBlobTableName;
    this.samplingId = samplingId;
    this.trafficPatternChoice = choice;
  }

  public String getXMLSchema()
  {
    return null;
  }

  /**
   * Reads three child element values; networkName is not set here. A samplingId or
   * trafficPatternChoice value that is not an integer makes Integer.parseInt throw
   * NumberFormatException out of init.
   */
  public void init(Element ioParamsElem)
  {
    temporalBlobTableName = XMLUtility.getFirstChildElementValue(ioParamsElem, null, 
                                                                 "temporalBlobTableName");              
    samplingId = Integer.parseInt(XMLUtility.getFirstChildElementValue(ioParamsElem, null, 
                                                                       "samplingId"));                                                                      
    trafficPatternChoice = Integer.parseInt(XMLUtility.getFirstChildElementValue(ioParamsElem, null, 
                                                                       "trafficPatternChoice"));                                                                      
    

    logger.debug("temporalBlobTableName is " + temporalBlobTableName);

  }

  // selects which pattern ids are kept when reading the blob
  private void setTrafficPatternIndexes(){

    logger.debug("Traffic pattern choice = "+trafficPatternChoice);

    // Clearing first lets repeated reads switch choice without mixing in ids from the previous
    // set.
    patternIndexes.clear();
    
    // Choice 1 keeps ids 1 through 7; every other choice, including the default 0, keeps ids 1 and
    // 4.
    if (trafficPatternChoice == 1){
      patternIndexes.add(new Short((short)1));
      patternIndexes.add(new Short((short)2));
      patternIndexes.add(new Short((short)3));
      patternIndexes.add(new Short((short)4)); 
      patternIndexes.add(new Short((short)5));
      patternIndexes.add(new Short((short)6));
      patternIndexes.add(new Short((short)7));          
    }
    else{      
      patternIndexes.add(new Short((short)1));
      patternIndexes.add(new Short((short)4));

    }

  }

  /**
   * Returns an array parallel to tableObjectIds: slot i holds the decoded traffic data of edge i,
   * or null when the edge is not in EDGE or its partition yields nothing. If an exception occurs,
   * it is logged and the partly filled array is returned.
   */
  public UserData[] readUserData(String tableType, long[] tableObjectIds)
  {
    UserData[] userData = new UserData[tableObjectIds.length];
    DbDataSource dbDataSource = getDataSource();
    DbConnection dbConnection = null;

    // Run before the type check so patternIndexes reflects the current choice even on the early
    // return.
    setTrafficPatternIndexes();

    try {
        dbConnection = dbDataSource.getConnection();
        Connection conn = dbConnection.getUnwrappedConnection();

        // Only link data exists; any other type returns null, and the finally block still releases
        // the connection.
        if (!"LINK".equalsIgnoreCase(tableType))
        {
          logger.error("Invalid user data table type " + tableType);
          logger.error("Traffic user data is associated with links");
          return null;
        }

        HashMap partitionIds = new HashMap();
        // Resolves all requested edges to partitions in one round trip by binding the whole id
        // array as an Oracle SDO_NUMBER_ARRAY collection and unnesting it with table().
        PreparedStatement p = conn.prepareStatement(
          "SELECT t.edge_id, t.partition_id " +
   		       " FROM EDGE t " +
		         " WHERE t.edge_id in " +
		          " (SELECT column_value FROM table(:varray)) ");

        ArrayDescriptor d = ArrayDescriptor.createDescriptor("SDO_NUMBER_ARRAY",conn);
        p.setArray(1, new ARRAY(d, conn, tableObjectIds));

        ResultSet rs = p.executeQuery();
        while (rs.next())
        {
          long edgeId = rs.getLong(1);
          int partitionId = rs.getInt(2);
          // Keys are autoboxed Long values, so the containsKey and get calls below, which box the
          // long ids the same way, find them.
          partitionIds.put(edgeId, partitionId);
        }
        rs.close();
        p.close();
        rs = null;
        p = null;

        // Fixed category passed to each LogicalPartitionImpl, independent of getCategoryId().
        int userDataCategoryId = 1;

        // Each found edge triggers a fresh blob read and scan in readTemporalData, so edges
        // sharing a partition read the same blob once per edge.
        for (int i=0; i < tableObjectIds.length; i++)
        {
          if (partitionIds.containsKey(tableObjectIds[i]))
          {
            int partitionId = ((Integer)partitionIds.get(tableObjectIds[i])).intValue();

            userData[i] = readTemporalData(
              new LogicalPartitionImpl(networkName, partitionId, userDataCategoryId), 
                   tableObjectIds[i], conn);
          }
          else {
             userData[i] = null;
          }
        }
    }
    catch (Exception e)
    {
        logger.error(e);
    }
    finally {
      // A cached connection stays open for reuse; otherwise it is closed whether or not the read
      // succeeded.
      if (!dbDataSource.isConnectionCached())
        closeConnection(dbConnection);
    }
    return userData;

  }


  /**
   * Loads traffic data for every link of one partition into that partition's link objects, then
   * marks the category loaded so later calls return at once.
   */
  public void readUserData(LogicalPartition logicalPartition)
  {
    int userDataCategoryId = getCategoryId();
    logicalPartition.getPartitionId();

    setTrafficPatternIndexes();

    // Skips the database entirely when this category was already loaded into the partition.
    if (logicalPartition.isUserDataCategoryLoaded(userDataCategoryId))
          return;

    DbDataSource dbDataSource = getDataSource();
    DbConnection dbConnection = null;

    try 
    {
        dbConnection = dbDataSource.getConnection();
	      readTemporalData(logicalPartition, dbConnection.getUnwrappedConnection());
        // Reached after readTemporalData returns normally, including its silent returns for a
        // missing blob or a partition id mismatch, so those cases also mark the category as
        // loaded.
        logicalPartition.addUserDataCategory(userDataCategoryId);
    } 
    catch (Exception e) 
    {
        logger.error(e);
    }
    finally {
      if (!dbDataSource.isConnectionCached())
        closeConnection(dbConnection);
    }
  }


  /**
   * Decodes the partition blob into one TemporalLinkUserDatav3 per link. Layout: int version
   * length, that many chars, int partition id, int pattern count, int link count; then per link a
   * long id and, per pattern, a short id, an int, and shorts alternating value and flag up to a
   * -999 terminator. Any exception is printed with the position reached and rethrown as
   * RuntimeException.
   */
  private void readTemporalData(LogicalPartition logicalPartition, Connection conn)
  {
     int partitionId = logicalPartition.getPartitionId();
     int userDataCategoryId = getCategoryId();
     // linkId, numLinks and currentPatternID track the decoding position only so the catch block
     // can report where decoding stopped.
     long linkId = 0;
     int numLinks = 0;
     short currentPatternID = 0;

     try {
        Blob tpBlob = readTemporalBlob(partitionId, conn);

        if (tpBlob == null || tpBlob.length() == 0)
        {
           System.out.println("There is no traffic blob for partition " + partitionId);
           return;
        }

        InputStream is = tpBlob.getBinaryStream();
        DataInputStream dis = new DataInputStream(is);

        int dataVersionLength = dis.readInt();
        char dataVersionChar[] = new char[dataVersionLength];

        for(int i = 0; i < dataVersionLength; i++) {
            dataVersionChar[i] = dis.readChar();      
        }

        String tpDataVersion = new String(dataVersionChar);

        // Kept when the version table has no row, in which case the comparison below is made
        // against this text.
        String tableDataVersion = "Null String";    

        PreparedStatement psV = conn.prepareStatement("SELECT data_version FROM NDM_TRAFFIC_DATA_VERSION");
              
        ResultSet rsV = psV.executeQuery();
              
        if (rsV.next()){
          tableDataVersion = rsV.getString(1);              
        }
        
        // Case-insensitive match is required before any link is decoded; a mismatch throws and
        // surfaces as a RuntimeException from the catch block.
        if (!tableDataVersion.equalsIgnoreCase(tpDataVersion) ){  
           throw new LODNetworkException("Traffic Data Version mismatch :  Data Version : " + tableDataVersion + "; Blob data version : " + tpDataVersion);
        }         
    
        psV.close();
        rsV.close();

        int numRead = dis.readInt();
        int patternCount = dis.readInt();
        int linkCount = dis.readInt();
       

        // A blob whose embedded partition id differs from the requested one is reported and
        // skipped without touching any link.
        if (partitionId != numRead)
        {
          System.out.println("PartitonId in the Blob (" + numRead + ") is not the same as requested partition ID (" + partitionId + ")");
          return;
        }
      
        for (int i=0; i < linkCount; i++)
        {
           numLinks = i;
           linkId = dis.readLong(); 

           ArrayList values = new ArrayList();
           ArrayList flags = new ArrayList();
           ArrayList patternIds = new ArrayList();
           ArrayList maxArray = new ArrayList();
           ArrayList indexArray = new ArrayList();
   
           // Every pattern must be read to advance the stream, even those not kept; the contains
           // checks decide only what is stored.
           for (int j=0; j < patternCount; j++) {
             short id = dis.readShort();
             currentPatternID = id;
             // Read only to skip the int stored after the pattern id; its value is not used.
             int hashcode = dis.readInt();
        
             int index = 0;
             int index2 = 0;     
             short max = 0;
             ArrayList values2 = new ArrayList();
             ArrayList flags2  = new ArrayList();
        
             // The id is narrowed to a byte, so kept ids must fit in the byte range to round-trip.
             if (patternIndexes.contains(id)) patternIds.add(new Byte(Short.valueOf(id).byteValue()));

             // Reads shorts until -999: odd positions are values, even positions flags. Example:
             // 10, 3, 20, 5, -999 gives values [10, 20], flags [3, 5] and max 5.
             while (true){
                 index++;
                 short aShort = dis.readShort();
                 if (aShort != -999) {
                    if (index%2 == 1){ // odd index = values 
                       if (patternIndexes.contains(id)) values2.add(new Short(aShort));
                    }
                    else //even index = flags
                    {
                       // max starts at 0, so a pattern whose flags are all negative or which has
                       // no flags gets max 0.
                       if (aShort > max){
                          max = aShort;
                       }
                       if (patternIndexes.contains(id)) flags2.add(new Short(aShort));
                    }
                 }
                 if (aShort == -999)
                    break;
              }

              if (patternIndexes.contains(id)) maxArray.add(new Short(max));
              if (patternIndexes.contains(id)){
                values.addAll(values2);
                flags.addAll(flags2);
              }
              if (patternIndexes.contains(id)){
                // The -32768 marker is added to both lists so they stay the same length and
                // aligned index by index.
                values.add( Short.valueOf((short)-32768 ));   // mark the end of a pattern in the list using arbitrary negative value
                flags.add( Short.valueOf((short)-32768) );
              }
              // Each kept pattern's segment length includes its end marker; in the example above,
              // 2 values plus the marker gives 3.
              if (patternIndexes.contains(id)) indexArray.add(Short.valueOf((short)(values2.size()+1)));
           }

          byte patternIdArray2[] = new byte[patternIds.size()];
          short maxArray2[] = new short[maxArray.size()];
          short indexArray2[] = new short[indexArray.size()];


          // The three lists receive an entry for exactly the same kept patterns, so one index
          // walks them in step.
          for (int j=0; j < patternIds.size(); j++)
          {
             patternIdArray2[j] = ((Byte)patternIds.get(j)).byteValue();
             maxArray2[j] = ((Short)maxArray.get(j)).shortValue();
             indexArray2[j] = ((Short)indexArray.get(j)).shortValue();
          }   


          short valuesArray2[] = new short[values.size()];
          byte flagsArray2[] = new byte[flags.size()];
         
          int maxIndex2 = 0;
          // Requires at least one kept pattern for the link; with none, maxArray2 is empty and
          // this read throws ArrayIndexOutOfBoundsException, which the catch turns into a
          // RuntimeException.
          short currentMax2 = maxArray2[maxIndex2];


          // Stores each flag as the pattern's max minus the flag, narrowed to a byte. With max 5,
          // flags 3 and 5 become 2 and 0. A marker becomes -128 and moves to the next pattern's
          // max, staying on the last one after the final marker.
          for (int k=0; k < values.size(); k++)
          {
             valuesArray2[k] = ((Short)values.get(k)).shortValue();
             short value = ((Short)flags.get(k)).shortValue();
             
                  
             if (value == -32768 ){              
                  flagsArray2[k] = -128;
                  if (maxIndex2 < maxArray2.length - 1){
                  	 maxIndex2++;
               	     currentMax2 = maxArray2[maxIndex2];                  	
                  }
             }
             else
                flagsArray2[k] = Short.valueOf((short)(currentMax2 - value)).byteValue(); 
          }

          TemporalLinkUserDatav3 tb2 = new TemporalLinkUserDatav3(patternIdArray2, maxArray2, indexArray2, 
                                                            valuesArray2, flagsArray2);
           
          // Links in the blob that are not part of this partition are skipped; their bytes have
          // already been consumed.
          LogicalNetLink logicalLink = logicalPartition.getLink(linkId);
          if (logicalLink != null)
          {
                  CategorizedUserData cud = logicalLink.getCategorizedUserData();
                  if (cud == null )
                  {
                     // A link with no container gets a new one whose slot 0 is null and slot 1
                     // holds the traffic data, regardless of getCategoryId().
                     UserData[] uData = 
                            {null, tb2};
                            logicalLink.setCategorizedUserData(new CategorizedUserDataImpl(uData));
                  }
                  else
                  {
                    // set the temporal data for the link
                    cud.setUserData(userDataCategoryId, tb2);
                   }
           }
         }
     } catch (Exception e) {
            System.out.println("Exception::::Partition ID = " + partitionId);
            System.out.println("Link ID = " + linkId);
            System.out.println("Number of links already read = " + numLinks);
            System.out.println("Current Pattern ID = " + currentPatternID);
            e.printStackTrace();
            throw new RuntimeException(e);

     }
   }

  /**
   * Scans the partition blob from the start until the link with tableObjectId is decoded and
   * returns it. The version prefix is read only to advance the stream and is not compared. Returns
   * null when the blob is missing, the partition id differs, the link is absent, or an exception
   * occurs, which is printed and not rethrown.
   */
  private UserData readTemporalData(LogicalPartition logicalPartition, long tableObjectId, Connection conn)
  {
         int partitionId = logicalPartition.getPartitionId();
         long linkId = 0;
         int numLinks = 0;
         TemporalLinkUserDatav3 tb = null;
         short currentPatternID = 0;
  
         try {
                Blob tpBlob = readTemporalBlob(partitionId, conn);

                if (tpBlob == null || tpBlob.length() == 0)
                {
                   System.out.println("There is no traffic blob for partition " + partitionId);
                   return null;
                }

                InputStream is = tpBlob.getBinaryStream();
                DataInputStream dis = new DataInputStream(is);

                int dataVersionLength = dis.readInt();

                char dataVersionChar[] = new char[dataVersionLength];

                for(int i = 0; i < dataVersionLength; i++) {
                    dataVersionChar[i] = dis.readChar();
                }

                String dataVersion = new String(dataVersionChar);

                int numRead = dis.readInt();
                int patternCount = dis.readInt();
                int linkCount = dis.readInt();

                if (partitionId != numRead)
                {
                  System.out.println("PartitonId in the Blob (" + numRead + ") is not the same as requested partition ID (" + partitionId + ")");
                  return null;
                }

                for (int i=0; i < linkCount; i++)
                {
                   numLinks = i;
                   linkId = dis.readLong();
        
                   ArrayList values = new ArrayList();
                   ArrayList flags = new ArrayList();
                   ArrayList patternIds = new ArrayList();
                   ArrayList maxArray = new ArrayList();
                   ArrayList indexArray = new ArrayList();
        
                   // Each link is decoded in full, with the same rules as the partition reader,
                   // before its id is compared, because the stream has to move past every link's
                   // patterns to reach the next link.
                   for (int j=0; j < patternCount; j++) {
                     short id = dis.readShort();
                     currentPatternID = id;
                     int hashcode = dis.readInt();
        
                     int index = 0;
                     int index2 = 0;

                     short max = 0;
                     ArrayList values2 = new ArrayList();
                     ArrayList flags2  = new ArrayList();
        
                     if (patternIndexes.contains(id)) patternIds.add(new Byte(Short.valueOf(id).byteValue()));

                     while (true){
                         index++;
                         short aShort = dis.readShort();
                         if (aShort != -999) {
                            if (index%2 == 1){ // odd index = values 
                               if (patternIndexes.contains(id)) values2.add(new Short(aShort));
                            }
                            else //even index = flags
                            {
                               if (aShort > max){
                                  max = aShort;
                               }
                               if (patternIndexes.contains(id)) flags2.add(new Short(aShort));
                            }
                         }
                         if (aShort == -999)
                            break;
                     }

                     if (patternIndexes.contains(id)) maxArray.add(new Short(max));
                     if (patternIndexes.contains(id)){
                        values.addAll(values2);
                        flags.addAll(flags2);
                     }
                     if (patternIndexes.contains(id)){
                        values.add( Short.valueOf((short)-32768 ));   // mark the end of a pattern in the list using arbitrary negative value
                        flags.add( Short.valueOf((short)-32768) );
                     }
                     if (patternIndexes.contains(id)) indexArray.add(Short.valueOf((short)(values2.size()+1)));

                  }

                  byte patternIdArray2[] = new byte[patternIds.size()];
                  short maxArray2[] = new short[maxArray.size()];
                  short indexArray2[] = new short[indexArray.size()];


                  for (int j=0; j < patternIds.size(); j++)
                  {
                     patternIdArray2[j] = ((Byte)patternIds.get(j)).byteValue();
                     maxArray2[j] = ((Short)maxArray.get(j)).shortValue();
                     indexArray2[j] = ((Short)indexArray.get(j)).shortValue();
                  }   


                  short valuesArray2[] = new short[values.size()];
                  byte flagsArray2[] = new byte[flags.size()];

                  int maxIndex2 = 0;
                  // As in the partition reader, a link with no kept pattern makes this index fail;
                  // here the exception is printed and the method returns null.
                  short currentMax2 = maxArray2[maxIndex2];


                  for (int k=0; k < values.size(); k++)
                  {
                     valuesArray2[k] = ((Short)values.get(k)).shortValue();
                     short value = ((Short)flags.get(k)).shortValue();

                     if (value == -32768 ){
                          flagsArray2[k] = -128;
                          if (maxIndex2 < maxArray2.length - 1){
                               maxIndex2++;
                               currentMax2 = maxArray2[maxIndex2];
                          }				       
                     }
                     else
                        flagsArray2[k] = Short.valueOf((short)(currentMax2 - value)).byteValue(); 
                    }



                    // Returns at the first link whose id matches; the remaining links are not
                    // read.
                    if (linkId == tableObjectId){
                        tb = new TemporalLinkUserDatav3(patternIdArray2, maxArray2, indexArray2, 
                                                          valuesArray2, flagsArray2);
                        return tb;
                    }
            }
       } catch (Exception e) {
               System.out.println("Exception::::Partition ID = " + partitionId);
               System.out.println("Link ID = " + linkId);
               System.out.println("Number of links already read = " + numLinks);
               System.out.println("Current Pattern ID = " + currentPatternID);
               e.printStackTrace();

       }
       // Reached when the link was not found or an exception occurred; tb is still null at this
       // point.
       System.out.println("====");
       return tb;
   }


  // read the serialized temporal data blob of a partition
  private Blob readTemporalBlob(int partitionId, Connection conn)
   throws LODNetworkException 
  {
    PreparedStatement pStmt = null;
    Blob blob = null;
    ResultSet rs = null;
   
    try 
    {
       // Table names cannot be bound as parameters, so the name is validated with
       // Util.checkSQLName (128-character limit) before concatenation, and the validated result is
       // stored back into the field.
       temporalBlobTableName = Util.checkSQLName(temporalBlobTableName, 
                                                        128);

      pStmt = conn.prepareStatement(
        "SELECT blob FROM " + temporalBlobTableName + 
				" WHERE partition_id = ? AND " +
				" sampling_id = ?");

      pStmt.setInt(1, partitionId);
      pStmt.setInt(2, samplingId);
      rs = pStmt.executeQuery();

      if (rs.next())
      {
          blob = rs.getBlob(1);
          if (blob == null)
          {
            // A row whose blob column is null is turned into an exception, which the catch below
            // prints before returning null.
            throw new LODNetworkException("No blob read for partition " + partitionId);
          }
      }
      pStmt.close();
      rs.close();
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }
    return blob;

  }



  public void writeUserData(LogicalPartition logicalPartition)
  {
    try {
	        logicalPartition.getPartitionId();
	} catch (Exception e) {
	   e.printStackTrace();
     	}

  }

  /**
   * Reports whether the configured blob table exists, logging at debug level when it does not.
   */
  public boolean userDataExists()
  {
    boolean tableExists = tableExists(temporalBlobTableName);
    if (!tableExists)
        logger.debug("Traffic user data table " + temporalBlobTableName + " does not exist");
    return tableExists;
  }  

  /**
   * Returns true only when the upper-cased, validated name appears in Oracle's TAB view for the
   * connected schema; any error gives false.
   */
  public boolean tableExists(String tableName)
  {
    DbDataSource dataSource = getDataSource();
    PreparedStatement pstatement = null;
    ResultSet rs = null;
    boolean result = false;
    DbConnection dbConn = null;

    try {
      dbConn = dataSource.getConnection();
      Connection conn = dbConn.getUnwrappedConnection();
      // Upper-casing matches the form in which Oracle stores unquoted table names in TAB.
      String tableName2 = Util.checkSQLName(tableName.toUpperCase(), 128);
      pstatement = conn.prepareStatement(
        "SELECT count(*) FROM tab WHERE tname = ?");
      pstatement.setString(1, tableName2);

      rs = pstatement.executeQuery();
      if (rs.next()) {
        if (rs.getInt(1) > 0) {
          result = true;
        }
      }
      rs.close();
      pstatement.close();
    }
    catch (Exception e){
      e.printStackTrace();
    }
    finally {
      if (!dataSource.isConnectionCached())
        closeConnection(dbConn);
    }
    return result;
  }

}
