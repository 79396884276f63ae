package oracle.spatial.network.apps.traffic;

import java.io.DataInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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
 * The IO class for temporal data, to initialize the application with
 * temporal data.
 */
public class TemporalUserDataIOVersion2 extends LODUserDataIOSDO
                                 implements LODUserDataIO, XMLConfigurable
{
  private static final Logger logger =
                              Logger.getLogger(TemporalUserDataIOVersion2.class.getName());

  /**
   * Default category ID for traffic user data
   */
  public static final int USER_DATA_DEFAULT_CATEGORY = 0;

  /**
   * Max category ID for traffic user data
   */
  public static final int MAX_USER_DATA_CATEGORY = 1;

  private String temporalBlobTableName = "TP_USER_DATA";
  private int    samplingId            = 1;
  private String networkName           = "";

  public TemporalUserDataIOVersion2()
  {
    super();
  }

  /**
   * Construct the object using the database connection information.
   *
   * @param userConn    Database connection
   * @param blobTName   Name of the blob table
   * @param catId       ID of the user data category handled by this object
   * @param samplingId  Sampling ID used for this temporal data
   */
  public TemporalUserDataIOVersion2(Connection userConn, String networkName, int catId, 
                             String blobTName, int samplingId)
  {
    super(userConn, null, catId);
    this.networkName = networkName;
    temporalBlobTableName = blobTName;
    this.samplingId = samplingId;
  }

  /**
   * Construct the object using the data source information.
   *
   * @param catId       ID of the user data category handled by this object
   * @param blobTName   Name of the blob table
   * @param samplingId  Sampling ID used for this temporal data
   */
  public TemporalUserDataIOVersion2(DbDataSource ds, int catId, 
                             String blobTName, int samplingId)
  {
    // networkName stays empty with this constructor.
    super(ds, null, catId);
    temporalBlobTableName = blobTName;
    this.samplingId = samplingId;
  }

  /**
   * Construct the object using the data source information.
   *
   * @param catId       ID of the user data category handled by this object
   * @param blobTName   Name of the blob table
   * @param samplingId  Sampling ID used for this temporal data
   */
  public TemporalUserDataIOVersion2(DbDataSource ds, String networkName, int catId, 
                             String blobTName, int samplingId)
  {
    super(ds, null, catId);
    this.networkName = networkName;
    temporalBlobTableName = blobTName;
    this.samplingId = samplingId;
  }

  /**
   * Return the XML schema required by this object.
   *
   * @return the XML schema
   */
  public String getXMLSchema()
  {
    return null;
  }

  /**
   * Initialize the object using the data source information in the XML
   * document.
   *
   * @param xmlElem  the XML element containing the data source information.
   */
  public void init(Element xmlElem)
  {
    temporalBlobTableName = XMLUtility.getFirstChildElementValue(xmlElem, null,
                                               "temporalBlobTableName");
    // parseInt throws if samplingId is absent or not numeric, so init fails before the table name
    // is logged.
    samplingId = Integer.parseInt(
                 XMLUtility.getFirstChildElementValue(xmlElem, null,
                                            "samplingId"));
    logger.debug("temporalBlobTableName is " + 
                       temporalBlobTableName);
  }

  /**
   * Read temporal data for the given link IDs.
   *
   * @param type the user data table type; only links are supported
   * @param ids  the link IDs for which to read traffic data
   * @return the user data for each link, or null for unknown links
   */
  public UserData[] readUserData(String type, long[] ids)
  {
    UserData[] objs = new UserData[ids.length];
    DbDataSource ds = getDataSource();
    DbConnection dbConn = null;
    try
    {
      dbConn = ds.getConnection();
      Connection conn = dbConn.getUnwrappedConnection();
      // Only link data is supported. Other types return null rather than an array.
      if (!"LINK".equalsIgnoreCase(type)) 
      {
        logger.error("Invalid user data table type " + type);
        logger.error("Traffic user data is associated with links");
        return null;
      }
      HashMap idMap = new HashMap();

      // One query resolves every requested ID to its partition. IDs missing from EDGE are left
      // null below.
      PreparedStatement stmt = conn.prepareStatement(
        "SELECT t.edge_id, t.partition_id "
       + " FROM EDGE t "
       + " WHERE t.edge_id in "
       + " (SELECT column_value FROM table(:varray)) ");
      ArrayDescriptor arrayDesc =
               ArrayDescriptor.createDescriptor("SDO_NUMBER_ARRAY", conn);
      oracle.sql.ARRAY array = new ARRAY(arrayDesc, conn, ids);
      stmt.setArray(1, array);

      ResultSet rs = stmt.executeQuery();
      while(rs.next())
      {
        long id = rs.getLong(1);
        int partitionId = rs.getInt(2);
        // Keys are boxed Long, and containsKey(ids[i]) boxes the same way, so lookups match.
        idMap.put(id, partitionId);
      } 
      rs.close();
      stmt.close();

      for (int i = 0; i < ids.length; i++)
      {
        if (idMap.containsKey(ids[i]))
        {
          int partitionId = (Integer)idMap.get(ids[i]);
          // The partition's network name comes from networkName, which stays empty when the
          // constructor without it is used.
          LogicalPartition part = new LogicalPartitionImpl(networkName, partitionId, 1);
          UserData obj = readTemporalData(part, ids[i], conn);
          objs[i] = obj;
        }
        else
          objs[i] = null;
      }
    }
    catch(Exception e)
    {
      logger.error(e);
      // On failure the array is returned partly filled. Entries not reached yet are null.
      return objs; 
    }
    finally
    {
      // Cached connections belong to the data source and must stay open. Only uncached ones are
      // closed here.
      if (!ds.isConnectionCached())
        closeConnection(dbConn);
    }
    return objs;
  }

  /**
   * Read temporal data for the given partition ID.
   * 
   * @param partition the partition for which to read traffic data.
   */
  public void readUserData(LogicalPartition partition)
  {
    int categoryId = getCategoryId();
    partition.getPartitionId();
    // Already-loaded categories are skipped, so repeated calls do not reread the blob.
    if (partition.isUserDataCategoryLoaded(categoryId)) return;

    DbDataSource ds = getDataSource();
    DbConnection dbConn = null;
    try
    {
      dbConn = ds.getConnection();
      Connection conn = dbConn.getUnwrappedConnection();
      readTemporalData(partition, conn);
      // readTemporalData handles its own errors and returns normally after any of its early exits.
      // This line is therefore reached in those cases too, and the partition is then not read
      // again for this category.
      partition.addUserDataCategory(categoryId);
    }
    catch(Exception e)
    {
      logger.error(e);
      return; 
    }
    finally
    {
      if (!ds.isConnectionCached())
        closeConnection(dbConn);
    }
  }


  /**
   * Read temporal data.
   *
   * @param partition     the logical partition
   * @param conn          the database connection
   */
  private void readTemporalData(LogicalPartition partition,
                                Connection conn)
  {
    int partId = partition.getPartitionId();
    int categoryId = getCategoryId();
    long linkId = 0L;
    int linksComplete = 0;
    short patternId = 0;
    try
    {
      Blob blob = readTemporalBlob(partId, conn);
      if (blob == null || blob.length() == 0)
      {
        System.out.println("There is no traffic blob for partition " + partId);
        return;
      }
 
      InputStream is = blob.getBinaryStream();
      DataInputStream dis = new DataInputStream(is);
      // Blob layout, read in this order: an int character count, that many chars of data version,
      // then ints for partition ID, pattern count and link count. After that come link records,
      // each a long link ID followed by one entry per pattern.
      int rc = dis.readInt();
      char tempChars[] = new char[rc];
      for (int k = 0; k < rc; k++)
      {
        tempChars[k] = dis.readChar();
      }
      String currentDataVersionBlob = new String(tempChars);

      //Read the data version from DB and compare  - Begin
      String currentDataVersionDB = "Null String";    
      PreparedStatement stmt = conn.prepareStatement
                  ("SELECT data_version FROM NDM_TRAFFIC_DATA_VERSION");
      ResultSet rs = stmt.executeQuery();
      if(rs.next())
      {  
        currentDataVersionDB = rs.getString(1);
      }   
      // If NDM_TRAFFIC_DATA_VERSION has no row, the placeholder text is compared instead. A
      // mismatch throws, the catch below only prints it, and no link in this partition receives
      // data.
      if (!currentDataVersionDB.equalsIgnoreCase(currentDataVersionBlob))
        throw new LODNetworkException ("Traffic Data Version mismatch :  Data Version : "
          + currentDataVersionDB + "; Blob data version : " + currentDataVersionBlob);
      //Read the data version from DB and compare  - End - close the stmt and rs objects

      stmt.close();
      rs.close();

      // These header fields follow the version string, so the string must be fully consumed first.
      int partitionID = dis.readInt();
      int numberOfPatterns = dis.readInt();
      int numberOfLinks = dis.readInt();

      if (partId != partitionID)
      {
        System.out.println("PartitonId in the Blob (" + partitionID + 
                     ") is not the same as requested partition ID (" + partId + ")");
        return;
      }

      // Records are variable length, so links can only be reached by reading sequentially.
      for (int i = 0; i < numberOfLinks; i++)
      {
        linksComplete = i;
        linkId = dis.readLong();
        Map patterns = new HashMap();
        for (int j = 0; j < numberOfPatterns; j++)
        {
          short patId = dis.readShort();
          patternId = patId;
          // number of costs, not used
          dis.readInt();
          short costValue = 0;
          int costCount = 0;
          ArrayList costDuration = new ArrayList();
          ArrayList cost = new ArrayList();
          // values alternate between duration and cost until the -999 terminator
          do
          { 
            costCount++;
            costValue = dis.readShort();
            if (costValue != -999) 
            {
              if (costCount%2 == 1)
                costDuration.add(new Short(costValue));
              else
                cost.add(new Short(costValue));
            }
          }while (costValue != -999);
          short[] costD = new short[costDuration.size()]; 
          short[] costV = new short[cost.size()]; 
          // Both arrays are indexed by the duration count, so each pattern must have as many costs
          // as durations.
          for (int k = 0; k < costDuration.size(); k++)
          { 
            costD[k] = ((Short) costDuration.get(k)).shortValue();
            costV[k] = ((Short) cost.get(k)).shortValue();
          }

          CostArrays ca = new CostArraysImpl(costD, costV);
          patterns.put(patId, ca);
        }
        TemporalLinkUserData tld = new TemporalLinkUserData(patterns);
        LogicalNetLink link = partition.getLink(linkId);
        // Links in the blob that are not in this partition are read and then dropped, which keeps
        // the stream aligned for the next record.
        if (link != null)
        {
          CategorizedUserData obj = link.getCategorizedUserData();
          if (obj == null)
          {
            // A new container holds two slots, one for each category ID from 0 to
            // MAX_USER_DATA_CATEGORY. The traffic data goes in the slot of this object's category
            // and the other slot stays null.
            UserData [] objs = new UserData [2];
            objs[categoryId] = tld; 
            obj = new CategorizedUserDataImpl(objs);
            link.setCategorizedUserData(obj);
          }
          else
            obj.setUserData(categoryId, tld);
        }
      }
    }
    catch(Exception e)
    {
      System.out.println("Exception::::Partition ID = " + partId);
      System.out.println("Link ID = " + linkId);
      System.out.println("Number of links already read = " + linksComplete);
      System.out.println("Current Pattern ID = " + patternId);
      e.printStackTrace();
    }
  }

  /**
   * Read temporal data for the specified partition ID and link.
   *
   * @param partition     the logical partition
   * @param linkId        the link id
   * @param conn          the database connection
   */
  private UserData readTemporalData(LogicalPartition partition,
                                    long linkId,
                                    Connection conn)
  {
    int partId = partition.getPartitionId();
    long id = 0L;
    int linksComplete = 0;
    TemporalLinkUserData tld = null;
    short patternId = 0;
    try
    {
      Blob blob = readTemporalBlob(partId, conn);
      if (blob == null || blob.length() == 0)
      {
        System.out.println("There is no traffic blob for partition " + partId);
        return null;
      }
 
      InputStream is = blob.getBinaryStream();
      DataInputStream dis = new DataInputStream(is);
      int rc = dis.readInt();
      // skip the data version string
      for (int k = 0; k < rc; k++)
      {
        dis.readChar();
      }

      int partitionID = dis.readInt();
      int numberOfPatterns = dis.readInt();
      int numberOfLinks = dis.readInt();

      if (partId != partitionID)
      {
        System.out.println("PartitonId in the Blob (" + partitionID + 
                     ") is not the same as requested partition ID (" + partId + ")");
        return null;
      }

      // Every preceding record must be parsed to reach the wanted link. Each call re-reads the
      // blob from the start, so a lookup costs up to one full scan of the partition.
      for (int i = 0; i < numberOfLinks; i++)
      {
        linksComplete = i;
        id = dis.readLong();
        Map patterns = new HashMap();
        for (int j = 0; j < numberOfPatterns; j++)
        {
          short patId = dis.readShort();
          patternId = patId;
          // number of costs, not used
          dis.readInt();
          short costValue = 0;
          int costCount = 0;
          ArrayList costDuration = new ArrayList();
          ArrayList cost = new ArrayList();
          // values alternate between duration and cost until the -999 terminator
          do
          { 
            costCount++;
            costValue = dis.readShort();
            if (costValue != -999) 
            {
              if (costCount%2 == 1)
                costDuration.add(new Short(costValue));
              else
                cost.add(new Short(costValue));
            }
          }while (costValue != -999);
          short[] costD = new short[costDuration.size()]; 
          short[] costV = new short[cost.size()]; 
          for (int k = 0; k < costDuration.size(); k++)
          { 
            costD[k] = ((Short) costDuration.get(k)).shortValue();
            costV[k] = ((Short) cost.get(k)).shortValue();
          }

          CostArrays ca = new CostArraysImpl(costD, costV);
          patterns.put(patId, ca);
        }
        // Returns at the first record with a matching ID. If no record matches, tld stays null.
        if (id == linkId) 
        {
          tld = new TemporalLinkUserData(patterns);
          return tld;
        }
      }
    }
    catch(Exception e)
    {
      System.out.println("Exception::::Partition ID = " + partId);
      System.out.println("Link ID = " + id);
      System.out.println("Number of links already read = " + linksComplete);
      System.out.println("Current Pattern ID = " + patternId);
      e.printStackTrace();
    }
    System.out.println("====");
    return tld;
  }

  /**
   * Read a blob from the blob table for the given partition 
   * ID and the sampling ID.
   *
   * @param partId the partition ID
   * @param conn   the database connection
   * @return the blob read
   */
  private Blob readTemporalBlob(int partId, Connection conn)
                         throws LODNetworkException
  {
    PreparedStatement stmt = null;
    Blob blob = null;
    ResultSet rs = null;
    try
    {
      // The table name is concatenated into SQL rather than bound, so it is checked as an SQL name
      // of at most 128 characters first.
      temporalBlobTableName = Util.checkSQLName(temporalBlobTableName, 128);
      stmt = conn.prepareStatement("SELECT blob FROM " + 
                                   temporalBlobTableName +
                                   " WHERE partition_id = ? AND "
                                   + " sampling_id = ?");
      stmt.setInt(1, partId);
      stmt.setInt(2, samplingId);
      rs = stmt.executeQuery();
      // With no matching row, null is returned. A row with a null blob throws, but the catch below
      // prints it and still returns null.
      if (rs.next())
      {
        blob = rs.getBlob(1);
        //The blob will be null if it is an empty column of default blob value
        if(blob == null)
        {                        
          throw new LODNetworkException("No blob read for partition " + partId);
        }        
      }
      stmt.close();
      rs.close();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return blob;
  }

  /**
   * Write temporal data into the database.
   *
   * @param partition the partition for which to write traffic data.
   */
  public void writeUserData(LogicalPartition partition)
  {
    try
    {
      partition.getPartitionId();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Check if the traffic user data are in the database.
   *
   * @return if the traffic data table is in the database
   */
  public boolean userDataExists()
  {
    boolean exists = tableExists(temporalBlobTableName);
    if (!exists)
      logger.debug("Traffic user data table " + temporalBlobTableName +
                   " does not exist");
    return exists;
  }

  /**
   * Check if a table exists in the database.
   *
   * @param tabName the table name
   * @return if the table is in the database
   */
  public boolean tableExists(String tabName)
  {
    DbDataSource ds = getDataSource();
    DbConnection dbConn = null;
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean exists = false;
    try
    {
      dbConn = ds.getConnection();
      conn = dbConn.getUnwrappedConnection();
      // Upper-cased because the tab view stores unquoted Oracle names in upper case.
      tabName = Util.checkSQLName(tabName.toUpperCase(), 128);
      stmt = conn.prepareStatement(
                  "SELECT count(*) FROM tab "
                + "WHERE tname = ?");
      stmt.setString(1, tabName);
      rs = stmt.executeQuery();
      if (rs.next())
      {
        int count = rs.getInt(1);
        // A count above zero is treated as existing. Any error leaves the result false.
        if (count > 0)
          exists = true;
      }
      rs.close();
      stmt.close();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (!ds.isConnectionCached())
        closeConnection(dbConn);
    }
    return exists;
  }
}
