/*
 * Loads per-partition link user data for a logical network partition from a binary blob, stored
 * one row per partition id in a database table. readUserData skips a partition whose category is
 * already loaded, decodes the blob through readMultimodalData on a connection from the data
 * source, and marks the category loaded. Unlike the node-and-link reader, the blob carries only a
 * link section, and every link gets route id 0. The table name comes from a constructor or from
 * init and must be set before reading.
 */
package oracle.spatial.network.apps.multimodal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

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

public class MMPreTransferLinkUserDataIO 
extends LODUserDataIOSDO 
implements LODUserDataIO, XMLConfigurable {

  private static final Logger logger =
    Logger.getLogger(MultimodalUserDataIO.class.getName());

  public static final int MAX_USER_DATA_CATEGORY = 1;

  public static final int USER_DATA_INDEX_ROUTE_NUMBER = 0;
  public static final int USER_DATA_INDEX_DIRECTION_ID = 1;
  public final static String networkName = "NAVTEQ_DC_MM";

  /**
   * This is null after the no-argument constructor until init supplies it, and it is replaced by
   * the checked name on each read.
   */
  private String userDataBlobTableName = null;

  public MMPreTransferLinkUserDataIO() {
  }
  
  public MMPreTransferLinkUserDataIO(Connection conn, int userDataCategoryId, String blobTableName) {
    super(conn, null, userDataCategoryId);
    this.userDataBlobTableName = blobTableName;
  }

  public MMPreTransferLinkUserDataIO(DbDataSource dataSource, int userDataCategoryId, String blobTableName) {
    super(dataSource, null, userDataCategoryId);
    this.userDataBlobTableName = blobTableName;
  }
  
  public String getXMLSchema() {
    return null;
  }

  public void init(Element elem)
  {
    userDataBlobTableName =
      XMLUtility.getFirstChildElementValue(elem, null,
                                           "tLinkBlobTableName");
    logger.debug("tLinkBlobTableNameName is " + userDataBlobTableName);

  }
  public void readUserData(LogicalPartition lp) 
  {
    int userDataCategoryId = getCategoryId();
    // Returning here means a loaded partition is never decoded twice.
    if (lp.isUserDataCategoryLoaded(userDataCategoryId))
      return;
    DbDataSource dataSource = getDataSource();
    DbConnection dc = null;
    try
    {
      dc = dataSource.getConnection();
      this.readMultimodalData(lp,
                              dc.getUnwrappedConnection());
      
      // This also runs when readMultimodalData found no blob or caught an error, because that
      // method does not rethrow.
      lp.addUserDataCategory(userDataCategoryId);
    }
    catch(Exception lne)
    {
      logger.error(lne);
      return;
    } 
    finally
    {
      // A cached connection is kept open for reuse; otherwise it is closed on every exit.
      if (!dataSource.isConnectionCached())
        closeConnection(dc);
    }   
        
  }
  
  private void readMultimodalData(LogicalPartition ltp, Connection conn) {
    int userDataCategoryId = getCategoryId();
    int pid = ltp.getPartitionId();
    ltp.getNumberOfInternalNodes();
    ltp.getNumberOfExternalNodes();

    try {
       // Layout: int partition id, int link count, then per link a long id, an int and a double,
       // 20 bytes each. For example, 3 links give 4 + 4 + 60 = 68 bytes.
       java.sql.Blob b = readMultimodalBlob(pid, conn);
       if (b == null || (b.length() == 0L)) {
          System.out.println("There is no blob for partition " + pid);
          return;
       }
       java.io.InputStream is = b.getBinaryStream();
       java.io.DataInputStream is2 = new java.io.DataInputStream(is);
       int pid2 = is2.readInt();
       if (pid != pid2) {
           System.out.println("PartitonId in the Blob (" + pid2 + ") is not the same as requested partition ID (" + pid + ")");
           return;
        }
        int count = is2.readInt();
        for (int i = 0; i < count; i +=1) {
           long id = is2.readLong();
           int tDistId = is2.readInt();
           double tDist = is2.readDouble();
           // The blob holds no route id, so each link's entry has 0 in that slot.
           int routeId = 0;
           MultimodalLinkUserData mlud = new MultimodalLinkUserData(tDistId, tDist, routeId);
           // The record is consumed before the lookup, so links outside this partition are skipped
           // without misaligning the stream.
           LogicalNetLink ll = ltp.getLink(id);
           if (ll != null) {
              CategorizedUserData cud = 
                 (CategorizedUserData)ll.getCategorizedUserData();
              if (cud == null) {
                 // The data goes in slot 1 of a new two-slot container; an existing container gets
                 // it at this reader's category id.
                 UserData[] uda = {null, mlud};
                 cud = new CategorizedUserDataImpl(uda);
                 ll.setCategorizedUserData(cud);
              } else {
                 cud.setUserData(userDataCategoryId, mlud);
              }
           }
       }
    }
    catch(Exception ex)
    {
       ex.printStackTrace();
    }
 }
  
  /**
   * The result is null when no row matches or when any exception, including the one raised for a
   * null column, is printed and caught here.
   */
  private java.sql.Blob readMultimodalBlob(int partId, Connection conn) throws LODNetworkException 
{
    PreparedStatement pstmt = null;
    java.sql.Blob multimodalBlob = null;
    ResultSet rset = null;

    try {

          // The checked name, limited to 128 characters, is what gets concatenated into the query.
          userDataBlobTableName =
             Util.checkSQLName(userDataBlobTableName,
                               128);

           pstmt = conn.prepareStatement("SELECT blob FROM " +
                                         userDataBlobTableName + " WHERE partition_id = ?");

           pstmt.setInt(1, partId);
           rset = pstmt.executeQuery();
           if (rset.next()) {
               multimodalBlob = rset.getBlob(1);
               if (multimodalBlob == null) {
                   throw new LODNetworkException("No blob read for partition " + partId);
               }
           }
           pstmt.close();
           rset.close();

    } catch (Exception ex) {
        ex.printStackTrace();
    }
    
    return multimodalBlob;
  }
  
  public void writeUserData(LogicalPartition lp) 
  {
    try {
      lp.getPartitionId();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }    

  }
}
