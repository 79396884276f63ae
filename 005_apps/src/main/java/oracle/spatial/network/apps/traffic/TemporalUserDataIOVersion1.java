package oracle.spatial.network.apps.traffic;

import java.io.DataInputStream;
import java.io.InputStream;
import java.sql.Blob;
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
import oracle.spatial.network.lod.UserData;
import oracle.spatial.network.lod.XMLConfigurable;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

import org.w3c.dom.Element;

/**
 * An object to provide read/write capabilities for 
 * LODUserData instances from/to a partition object.<BR>
 */
public class TemporalUserDataIOVersion1 extends LODUserDataIOSDO
  implements LODUserDataIO, XMLConfigurable
{
  /**
   * The network name.
   */
  public static final String networkName = "TM_BELGIUM";

  /**
   * The default sampling id
   */
  private int samplingId = 1;
  
  public static final int USER_DATA_DEFAULT_CATEGORY = 0;

  public static final int MAX_USER_DATA_CATEGORY = 1;

  /**
   * The user data index of the X co-ordinate
   */
  public static final int USER_DATA_INDEX_X = 0;

  /**
   * The user data index of the Y co-ordinate
   */
  public static final int USER_DATA_INDEX_Y = 1;

  /**
   * The user data index of the link cost series
   */
  public static final int USER_DATA_INDEX_LINK_COST_SERIES = 0;
  

  /**
   * The Logger
   */
  private static final Logger logger = 
    Logger.getLogger(TemporalUserDataIOVersion1.class.getName());

  /**
   * The temporal data blob table name
   */
  private String temporalBlobTableName = "TP_USER_DATA";

  public TemporalUserDataIOVersion1()
  {
  }
  
  /**
   * 
   * @param conn
   * @param categoryID
   * @param temporalBlobTableName
   */
  public TemporalUserDataIOVersion1(java.sql.Connection conn, int categoryID,
      String temporalBlobTableName, int samplingId)
  { 
    super(conn,null,categoryID);
    this.temporalBlobTableName = temporalBlobTableName;
    this.samplingId = samplingId;
  }

  /**
   * 
   * @param dataSource
   * @param categoryID
   * @param temporalBlobTableName
   */
  public TemporalUserDataIOVersion1(DbDataSource dataSource, int categoryID,
      String temporalBlobTableName, int samplingId)
  { 
    super(dataSource,null,categoryID);
    this.temporalBlobTableName = temporalBlobTableName;
    this.samplingId = samplingId;
  }

  /**
   * Dummy method for now.
   * @see oracle.spatial.network.lod.XMLConfigurable#getXMLSchema()
   */
  public String getXMLSchema()
  {
    return null;
  }

  /**
   * Initialize the object using the XMLElement passed.
   * @see oracle.spatial.network.lod.XMLConfigurable#init(org.w3c.dom.Element)
   */
  public void init(Element e)
  {
    temporalBlobTableName = 
      XMLUtility.getFirstChildElementValue(e, null, "temporalBlobTableName");
    samplingId = 
      Integer.parseInt(
         XMLUtility.getFirstChildElementValue(e, null, "samplingId"));
    logger.debug("temporalBlobTableName is " + temporalBlobTableName);
  }

  /**
   * Instructions for reading user data from its underlying
   * persistent medium: database/file system.<BR>
   * @param part
   */
  public void readUserData(LogicalPartition part)
  {
    int dataCategory = this.getCategoryId();
    int pid = part.getPartitionId();

    if (part.isUserDataCategoryLoaded(dataCategory))
      return;

    DbDataSource dataSource = this.getDataSource();
    DbConnection dbConn = null;

    try
    {
      dbConn = dataSource.getConnection();
      readTemporalData(part,dbConn.getUnwrappedConnection());
      part.addUserDataCategory(dataCategory);   
    }
    catch(Exception e)
    {
      logger.error(e);
    }
    finally
    {
      if(!dataSource.isConnectionCached())
        closeConnection(dbConn);
    }
  }
  
  /**
   * 
   * @param part
   * @param dbConn
   */
  private void readTemporalData(LogicalPartition part, java.sql.Connection dbConn)
  {
    int dataCategory = this.getCategoryId();
    int pid = part.getPartitionId();

    int linkNum = 0;
    int i=0;
    long linkId=0;
    short patternId=0;

    try
    {
      Blob temporalBlob = readTemporalBlob(pid, dbConn);
      // A zero-length blob is treated like a missing one, so nothing is read and no data is set.
      if(temporalBlob==null || temporalBlob.length()==0)
      {
        System.out.println("There is no traffic blob for partition " + pid);
        return;
      }
      InputStream is = temporalBlob.getBinaryStream();
      DataInputStream ois = new DataInputStream(is);

      //first 4 bytes of the blob: length of the data version string
      int stringLength = ois.readInt();
      // The version is stored as a 4-byte count followed by that many 2-byte chars, e.g. count 3
      // then 6 bytes for "1.0".
      char[] stringChars = new char[stringLength];
      for(int j=0; j<stringLength; j++)
      {
        stringChars[j] = ois.readChar();
      }
      // string representing the data version in the blob
      String dataVersionBlob = new String(stringChars);
      
      // If the version table is empty this placeholder is compared, so any blob fails the version
      // check.
      String dataVersionDb = "Null String";
      // query for the data version on the database
      String dataVersionQuery = "SELECT data_version FROM NDM_TRAFFIC_DATA_VERSION";
      PreparedStatement dataVersionPstmt = dbConn.prepareStatement(dataVersionQuery);

      ResultSet dbRs = dataVersionPstmt.executeQuery();
      if(dbRs.next())
        dataVersionDb = dbRs.getString(1);
      dbRs.close();
      dataVersionPstmt.close();
      
      // If the data version blob and the one on the database matches, proceed.
      // Otherwise, throw an error.
      if(!dataVersionDb.equalsIgnoreCase(dataVersionBlob))
        throw new LODNetworkException("Traffic Data Version mismatch :  Data Version : "
            + dataVersionDb + "; Blob data version : " + dataVersionBlob);
      
      //next 4 bytes of the blob: partition id
      int pidInBlob = ois.readInt();
      //next 4 bytes of the blob: number of patterns in the blob
      int patternNum = ois.readInt();
      //next 4 bytes of the blob: number of links in the blob
      linkNum = ois.readInt();

      // The partition id is checked only after the version, pattern count and link count have all
      // been read.
      if(pid != pidInBlob)
      {
        System.out.println("PartitonId in the Blob (" + pidInBlob + ") is not the " +
            "same as requested partition ID (" + pid + ")");
        return;
      }


      //now start reading in link user data
      for(i = 0; i < linkNum; i++)
      {
        //first long is link id.
        linkId = ois.readLong();
        
        HashMap patterns = new HashMap();
       
        // Every link holds exactly patternNum pattern records, in the order pattern id, 4-byte
        // size, then the values.
        for(int k = 0; k < patternNum; k++)
        {
          // the pattern id
          patternId = ois.readShort();
          //next 4  bytes give the  size of the link user data blob
          int linkBlobSize = ois.readInt();

          // integer indicating the number of entries in the blob for the current link / pattern combination
          int numEntries = 0;
          // short holding the value that has just been read
          short temp = 0;
          // ArrayList containing all values read that are at an even index in the blob ie. all link traversal costs
          ArrayList costs1 = new ArrayList();
          // ArrayList containing all values read that are at an odd index in the blob ie. all confidence interval values
          // for the link traversal costs read into the previous ArrayList
          ArrayList costs2 = new ArrayList();
          // Values alternate cost, confidence, cost, confidence and end with the sentinel -999, so
          // the sentinel itself can never be stored as a value; e.g. 120, 5, 130, 6, -999 gives
          // costs {120,130} and intervals {5,6}.
          do
          {
            // increment the entry count
            numEntries++;
            
            // read in the next short value
            temp = ois.readShort();
            // if the entry read in is not the identifier indicated the end of the confidence interval list,
            // then it is either a link traversal cost value or a confidence interval value
            if(temp!=-999)
            {
              // numEntires above counts also the number of costs + the number of confidence interval values for the link.
              // the confidence interval values always occur after  the link traversal cost. Therefore numEntries with an odd
              // value is a link traversal cost value, which needs to be added to costs1 above
              // with an even value it is a confidence interval value for the link traversal cost in the preceding entry
              // which needs to be added to costs2 above
              if(numEntries%2==1)
                costs1.add(new Short(temp));
              else
                costs2.add(new Short(temp));
            }
            // keep reading from the IO stream until the -999 identifier representing end of the confidence interval list occurs.
          }while(temp!=-999);
          
          // create a short array for each of the ArrayLists above
          short[] lTCosts = new short[costs1.size()];
          short[] cIinter = new short[costs2.size()];
          // add the elements above into the short arrays
          for(int l=0; l<costs1.size(); l++)
          {
            lTCosts[l]=((Short) costs1.get(l)).shortValue();
            // This loop indexes both arrays by the cost count, so each cost must be followed by
            // its confidence value or the shorter list runs out.
            cIinter[l]=((Short) costs2.get(l)).shortValue();
          }
          
          // initialize a costarrays implementation using the two short arrays above
          // (containing the link traversal costs and confidence interval values for the current link and pattern id)
          CostArraysImpl costArray = new CostArraysImpl(lTCosts, cIinter);
          
          // add the current link/pattern id / cost array triplet to the hashmap of patterns
          patterns.put(new Short(patternId), costArray);
        }
        
        TemporalLinkUserData linkUserData = new TemporalLinkUserData(patterns);
        
        LogicalNetLink l = part.getLink(linkId);  
        if(l != null)
        {
          CategorizedUserData catUserData = l.getCategorizedUserData();
          if(catUserData == null)
          {
            // A fresh holder puts the data at index 1 regardless of dataCategory, whereas an
            // existing holder uses dataCategory.
            UserData[] exampleUserData = new UserData[]{null,linkUserData};
            catUserData = new CategorizedUserDataImpl(exampleUserData);
            l.setCategorizedUserData(catUserData);
          }
          else catUserData.setUserData(dataCategory,linkUserData);
        }
      }
    }
    catch(Exception ex)
    {
      // The loop counters are logged so a failing blob can be traced to the link and pattern where
      // reading stopped.
      System.out.println("Exception::::Partition ID = " + pid);
      System.out.println("Link ID = " + linkId);
      System.out.println("Number of links already read = " + i);
      System.out.println("Current Pattern ID = " + patternId);
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * 
   * @param partitionId
   * @param dbConn
   * @return
   * @throws LODNetworkException
   */
  private Blob readTemporalBlob(int partitionId, java.sql.Connection dbConn)
  throws LODNetworkException
  {
    PreparedStatement ps = null;
    Blob b = null;
    ResultSet rs = null;
    try
    {
      temporalBlobTableName = 
        Util.checkSQLName(temporalBlobTableName, 128);
      
      String sql=("SELECT blob FROM " + temporalBlobTableName + 
        " WHERE partition_id = ?" + " AND " + " sampling_id = ?");
      ps = dbConn.prepareStatement(sql);

      ps.setInt(1, partitionId);
      ps.setInt(2,samplingId);

      rs= ps.executeQuery();

      if(rs.next())
      {
        b = rs.getBlob(1);
        if(b==null)
          throw new LODNetworkException(
              "No blob read for partition " + partitionId);
      }
      ps.close();  
      rs.close();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      if(e instanceof LODNetworkException)
        throw (LODNetworkException) e;
      throw new LODNetworkException(e.toString());
    }
    //may return null but it is expected.
    return b;
  }

  /**
   * Instructions for writing user data to its underlying
   * persistent medium: database/file system.<BR>
   * @param part
   */
  public void writeUserData(LogicalPartition part)
  {//not supported yet
    try
    {
      int pid = part.getPartitionId();


    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
}
