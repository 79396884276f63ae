package oracle.spatial.network.apps.traffic;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
import oracle.spatial.network.lod.XMLConfigurable;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

import org.w3c.dom.Element;

/**
 * An object to provide read/write capabilities for 
 * LODUserData instances from/to a partition object.<BR>
 */
public class TemporalUserDataIO extends LODUserDataIOSDO
  implements LODUserDataIO, XMLConfigurable
{
  /**
   * The network name.
   */
  public static final String networkName = "";

  /**
   * The default sampling id
   */
  private int samplingId = 1;

  public static final int MAX_USER_DATA_CATEGORY = 4;

  /**
   * The Logger
   */
  private static final Logger logger = 
    Logger.getLogger(TemporalUserDataIO.class.getName());

  /**
   * The temporal data blob table name
   */
  private String temporalBlobTableName = null;

  public TemporalUserDataIO()
  {
  }
  
  /**
   * 
   * @param conn
   * @param categoryID
   * @param temporalBlobTableName
   */
  public TemporalUserDataIO(java.sql.Connection conn, int categoryID,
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
  public TemporalUserDataIO(DbDataSource dataSource, int categoryID,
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
    // A missing or non-numeric samplingId element makes parseInt throw, leaving the object half
    // initialized.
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

    // Reading is skipped once the category is marked loaded, so each partition is read at most
    // once per category.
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
      // Cached connections are shared and must stay open; only uncached ones are closed here.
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
    try
    {
      Blob temporalBlob = readTemporalBlob(pid, dbConn);
      if(temporalBlob == null)
      {
        System.out.println("There is no traffic blob for partition " + pid);
        return;
      }
      InputStream is = temporalBlob.getBinaryStream();
      ObjectInputStream ois = openTemporalStream(is);

      //first 4 bytes of the blob: partition id
      int pidInBlob = ois.readInt();
      //next 4 bytes of the blob: number of links in the blob
      int linkNum = ois.readInt();

      // A mismatched header is raised as an error, so readUserData leaves the category unloaded.
      if(pid != pidInBlob)
      {
        System.out.println("PartitonId in the Blob (" + pidInBlob + ") is not the " +
            "same as requested partition ID (" + pid + ")");
        throw new IOException("PartitonId in the Blob (" + pidInBlob + ") is not the " +
            "same as requested partition ID (" + pid + ")");
      }

      //now start reading in link user data
      for(int i = 0; i < linkNum; i++)
      {
        //first long is link id.
        long linkId = ois.readLong();
        //next 4  bytes give the  size of the link user data blob
        int linkBlobSize = ois.readInt();
        
        // The cost series is read through the restricted stream, so an unexpected class in the
        // blob raises InvalidClassException and aborts the whole partition through the catch
        // below.
        HashMap costSeries = (HashMap) ois.readObject();
        TemporalLinkUserData linkUserData = new TemporalLinkUserData(costSeries);
        
        LogicalNetLink l = part.getLink(linkId);  
        // Links in the blob that are absent from the partition are skipped, but their bytes have
        // already been consumed so the next record stays aligned.
        if(l != null)
        {
          CategorizedUserData catUserData = l.getCategorizedUserData();
          if(catUserData == null)
          {
            // The category id must be below MAX_USER_DATA_CATEGORY (4) for the new holder to
            // accept it.
            catUserData = new CategorizedUserDataImpl(MAX_USER_DATA_CATEGORY);
            l.setCategorizedUserData(catUserData);
          }
          catUserData.setUserData(dataCategory, linkUserData);
        }
      }
    }
    catch(Exception ex)
    {
      System.out.println("Exception::::Partition ID = " + pid);
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * Opens an object stream over the temporal blob that only resolves
   * core java.lang/java.util types and the network's own classes.
   * @param is
   * @return
   * @throws IOException
   */
  private static ObjectInputStream openTemporalStream(InputStream is)
  throws IOException
  {
    // Deserializing the blob could otherwise instantiate any class on the classpath; this stream
    // resolves only an allow-listed set and rejects everything else before the class is loaded.
    return new ObjectInputStream(is)
    {
      protected Class resolveClass(ObjectStreamClass desc)
      throws IOException, ClassNotFoundException
      {
        String name = desc.getName();
        int dim = 0;
        // Array descriptor names start with one '[' per dimension, so "[[Ljava.lang.Short;" gives
        // dim 2 and element "Ljava.lang.Short;".
        while(dim < name.length() && name.charAt(dim) == '[')
          dim++;
        String elem = name.substring(dim);
        if(dim > 0)
        {
          // A one-character element after the brackets is a primitive type code such as "I" or
          // "S", which needs no package check.
          if(elem.length() == 1)
            return super.resolveClass(desc);
          // Object arrays wrap the element class as "L<name>;", which is stripped so the same
          // package rules apply to arrays as to single objects.
          if(elem.startsWith("L") && elem.endsWith(";"))
            elem = elem.substring(1, elem.length() - 1);
        }
        // java.lang and java.util are accepted only for direct members, so a class in a subpackage
        // such as java.util.concurrent is rejected, while anything under oracle.spatial.network is
        // accepted at any depth.
        if(isDirectMember(elem, "java.lang.") ||
           isDirectMember(elem, "java.util.") ||
           elem.startsWith("oracle.spatial.network."))
          return super.resolveClass(desc);
        throw new InvalidClassException(name,
            "Unexpected class in temporal user data");
      }
    };
  }

  private static boolean isDirectMember(String className, String pkg)
  {
    // The dot search starts at the package length, so for "java.util.HashMap" it looks only in
    // "HashMap" and finds none.
    return className.startsWith(pkg) &&
      className.indexOf('.', pkg.length()) < 0;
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
      // The configured table name is concatenated into SQL, so it is checked as an SQL name of at
      // most 128 characters first; the checked value replaces the field.
      temporalBlobTableName = 
        Util.checkSQLName(temporalBlobTableName, 128);
      
      String sql=("SELECT blob FROM " + temporalBlobTableName + 
        " WHERE partition_id = ?" + " AND " + " sampling_id = ?");
      ps = dbConn.prepareStatement(sql);

      ps.setInt(1, partitionId);
      ps.setInt(2,samplingId);

      rs= ps.executeQuery();

      // Only the first matching row is used; no row returns null, which the caller treats as no
      // data.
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
      throw new LODNetworkException(
          "Error reading temporal blob for partition " + partitionId + ": " + e);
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
