/*
 * Loads per-partition node and link user data for a logical network partition from a binary blob,
 * stored one row per partition id in a database table. readUserData skips a partition whose
 * category is already loaded, runs readMultimodalData on a connection from the data source, and
 * then marks the category loaded. readMultimodalData gets the blob from readMultimodalBlob, checks
 * its leading partition id, and decodes a node section into IRLinkNodeUserData and a link section
 * into MultimodalLinkUserData. The table name must be set by a constructor or by init before any
 * read.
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
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.network.lod.XMLConfigurable;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

import org.w3c.dom.Element;

public class MMInterRouteLinkUserDataIO 
extends LODUserDataIOSDO 
implements LODUserDataIO, XMLConfigurable {

  private static final Logger logger =
    Logger.getLogger(MultimodalUserDataIO.class.getName());

  public static final int MAX_USER_DATA_CATEGORY = 1;

  /**
   * Slot indexes understood by IRLinkNodeUserData get and set; any other index reads as null and
   * is ignored on write.
   */
  public static final int USER_DATA_INDEX_ROUTE_NUMBER = 0;
  public static final int USER_DATA_INDEX_DIRECTION_ID = 1;
  public static final int USER_DATA_INDEX_NODE_TYPE = 2;

  public final static String networkName = "NAVTEQ_DC_MM";

  /**
   * After the no-argument constructor this stays null until init sets it; each blob read replaces
   * it with the checked name.
   */
  private String userDataBlobTableName = null;

  public MMInterRouteLinkUserDataIO() {
  }
  
  public MMInterRouteLinkUserDataIO(Connection conn, int userDataCategoryId, String blobTableName) {
    super(conn, null, userDataCategoryId);
    this.userDataBlobTableName = blobTableName;
  }

  public MMInterRouteLinkUserDataIO(DbDataSource dataSource, int userDataCategoryId, String blobTableName) {
    super(dataSource, null, userDataCategoryId);
    this.userDataBlobTableName = blobTableName;
  }
  
  public String getXMLSchema() {
    return null;
  }

  /**
   * Overwrites any name given to a constructor with the first tLinkBlobTableName child of the
   * element.
   */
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
    // Returning here means repeated calls for a loaded partition never decode the blob again.
    if (lp.isUserDataCategoryLoaded(userDataCategoryId))
      return;
    DbDataSource dataSource = getDataSource();
    DbConnection dc = null;
    try
    {
      dc = dataSource.getConnection();
      this.readMultimodalData(lp,
                              dc.getUnwrappedConnection());
      
      // readMultimodalData handles its own exceptions and missing blobs, so the category is marked
      // loaded even when nothing was attached; an exception while obtaining the connection skips
      // this step.
      lp.addUserDataCategory(userDataCategoryId);
    }
    catch(Exception lne)
    {
      logger.error(lne);
      return;
    } 
    finally
    {
      // A cached connection stays open for later reads; otherwise it is closed on both the success
      // path and the error path.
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
       // Big-endian layout: int partition id; int node count, then per node a long id and three
       // ints (20 bytes); int link count, then per link a long id, int, double and int (24 bytes).
       // For example, 2 nodes and 1 link give 4 + 4 + 40 + 4 + 24 = 76 bytes.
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
           int routeNumber = is2.readInt();
           int directionId = is2.readInt();
           int nTypeValue = is2.readInt();
           int nodeType = nTypeValue;
           // Each record is read in full even when no node matches, which keeps the stream aligned
           // on the next record.
           LogicalNetNode ldn = ltp.getNode(id);
           IRLinkNodeUserData nud = new IRLinkNodeUserData(routeNumber, directionId, nodeType);
           if (ldn != null) {
              CategorizedUserData cud = 
                 (CategorizedUserData) ldn.getCategorizedUserData();
              // A node without a container gets a new one constructed with 2, and the entry is
              // then stored at this reader's category id.
              if (cud == null) {
                 cud = new CategorizedUserDataImpl(2);
                 ldn.setCategorizedUserData(cud);
              }
              cud.setUserData(userDataCategoryId, nud);

          }
       }
       count = is2.readInt();
       for (int i = 0; i < count; i +=1) {
          long id = is2.readLong();
          int tDistId = is2.readInt();
          double tDist = is2.readDouble();
          int routeId = is2.readInt();
          MultimodalLinkUserData mlud = new MultimodalLinkUserData(tDistId, tDist, routeId);
          LogicalNetLink ll = ltp.getLink(id);
          if (ll != null) {
             CategorizedUserData cud = 
                (CategorizedUserData)ll.getCategorizedUserData();
             if (cud == null) {
                 // A new container built from this array holds the data in slot 1, whatever the
                 // category id; an existing container gets the data at the category id.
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
   * Returns the first matching row's blob, or null when no row matches; every exception, including
   * the one thrown for a null column, is printed and caught here.
   */
  private java.sql.Blob readMultimodalBlob(int partId, Connection conn) throws LODNetworkException 
{
    PreparedStatement pstmt= null;
    java.sql.Blob multimodalBlob = null;
    ResultSet rset = null;
    
    try {

       // The name is concatenated into the SQL, so it goes through Util.checkSQLName with a
       // 128-character limit; the partition id is bound as a parameter.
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
  
  /**
   * set unboxes its value as an Integer for each of the three slots.
   */
  private static class IRLinkNodeUserData implements UserData {

    private int routeNumber;
    private int directionId;
    private int nodeType;
    
    protected IRLinkNodeUserData(int rNumber, int dId, int nType) {
      this.routeNumber = rNumber;
      this.directionId = dId;
      this.nodeType = nType;
    }
    
  	public Object get(int index) {
  	  
  		switch(index) {
  		case USER_DATA_INDEX_ROUTE_NUMBER:  			
  			  return routeNumber;
  			
  		case USER_DATA_INDEX_DIRECTION_ID: 			 
  			   return directionId;
  			
  		case USER_DATA_INDEX_NODE_TYPE: 		
 	           return nodeType;	
 	           
  		default:  				
  		    return null;
  		}
  	}
  	
  	public void set(int index, Object value) {
      switch (index) { 
      case USER_DATA_INDEX_ROUTE_NUMBER: 				  
                  this.routeNumber = ((Integer)value).intValue();
                  break;
      
      case USER_DATA_INDEX_DIRECTION_ID:  
      	         this.directionId = ((Integer)value).intValue();
      	         break;
      	        
      case USER_DATA_INDEX_NODE_TYPE:
      	         this.nodeType = ((Integer)value).intValue();
      	         break;
      	            
       default:	break;
      }
  		
  	}
  	public int getNumberOfUserData() {
      return 3;
  	}
  	
   public Object clone() {
      
      return new IRLinkNodeUserData(routeNumber, directionId, nodeType);
  	}
  };

}
