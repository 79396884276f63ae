/*
 * Loads the per-partition link BLOBs written by MMTransferLinkBlobGenerator and attaches each
 * record to the matching link of a LogicalPartition as categorized user data. The table name comes
 * from a constructor or from the tLinkBlobTableName element passed to init. readUserData opens a
 * connection, readMultimodalBlob fetches the partition's row, and readMultimodalData decodes it
 * into TransferLinkUserData objects. Each link's values are then read and written through the
 * index constants.
 */
package oracle.spatial.network.apps.multimodal;

import java.io.DataInputStream;
import java.io.InputStream;
import java.sql.Blob;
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

public class MMTransferLinkUserDataIO extends LODUserDataIOSDO  implements LODUserDataIO, XMLConfigurable
{
  /*
   * logger
   */
  private static final Logger logger =
      Logger.getLogger(MultimodalUserDataIO.class.getName());

  /**
   * Category 1 is also the fixed slot readMultimodalData fills when it creates a new user data
   * array for a link.
   */
  public final static int MAX_USER_DATA_CATEGORY = 1;

  /**
   * These indexes are accepted by TransferLinkUserData.get and set. They run 0 to 4 without gaps,
   * so getNumberOfUserData returns 5; their order differs from the field order inside the BLOB.
   */
  public static final int USER_DATA_INDEX_START_NODE_ID = 0;        
    
  public static final int USER_DATA_INDEX_END_NODE_ID = 1;        
    
  public static final int USER_DATA_INDEX_ROUTE_ID = 2; 

  public static final int USER_DATA_INDEX_LINK_COST = 3; 

  public static final int USER_DATA_INDEX_LINK_TYPE = 4;      

  public static final String networkName = "NAVTEQ_DC_MM";

  private String   userDataBlobTableName = null;

  public MMTransferLinkUserDataIO()
  {
  }

  // Add constructors that take different parameters.
 public MMTransferLinkUserDataIO(Connection connection, int category, String tableName)
 {               
      super(connection,null,category);
      this.userDataBlobTableName = tableName;
 }

  public MMTransferLinkUserDataIO(DbDataSource dataSource, int category, String tableName)
  {               
    super(dataSource, null, category);
    this.userDataBlobTableName = tableName;
  }

    @Override
    public String getXMLSchema()
    {
        return null;
    }

    /**
     * Initialize the IO interface with the XML. Reads the name of the
     * transfer link blob table.
     */
    @Override
    public void init(Element configElem)
    {
        // The name read here replaces any name given to a constructor and is only checked when a
        // blob is read.
        userDataBlobTableName = XMLUtility.getFirstChildElementValue(configElem, null,"tLinkBlobTableName");
        logger.debug("tLinkBlobTableNameName is "+ this.userDataBlobTableName);
    }

    
    /*
     * Read user data of this reader's category and set it within the partition object
     * 
     * @param partition
     */
    public void readUserData(LogicalPartition partition)
    {
        // Loads at most once per partition and category: the loaded flag is tested first and set
        // after readMultimodalData returns. Because readMultimodalData catches its own errors, the
        // flag is set whenever a connection was obtained, even if no data was attached.
        int categoryId = this.getCategoryId();
        // check if user data is already read
        if (partition.isUserDataCategoryLoaded(categoryId))
        {
            return;
        }

        DbDataSource dataSource = this.getDataSource();
        DbConnection dbCon = null;
        try
        {
            dbCon = dataSource.getConnection();
            readMultimodalData(partition, dbCon.getUnwrappedConnection());
            partition.addUserDataCategory(categoryId);
        }
        catch (Exception e)
        {
            logger.error(e);
        }
        finally
        {
            // close connection if this cannot be cached
            if (!dataSource.isConnectionCached())
            {
                closeConnection(dbCon);
            }
        }
    }
    
    /**
     * Decodes the BLOB layout written by the generator: int partition id, int record count, then
     * per record long link id, long start node, long end node, int type, double cost and int route
     * id. Nothing is attached when the BLOB is missing or empty or its header names another
     * partition. An error partway through is printed, and links already handled keep their data.
     */
    private void readMultimodalData(LogicalPartition partition,
                                    Connection dbCon)
    {
        int categoryId = this.getCategoryId();
        int partitionID = partition.getPartitionId();
        partition.getNumberOfInternalNodes();
        partition.getNumberOfExternalNodes();
        try
        {
            Blob blob = readMultimodalBlob(partitionID, dbCon);
            if(blob == null || blob.length() == 0)
            {
                System.out.println("There is no blob for partition " + partitionID);
                return;
            }
            InputStream instream = blob.getBinaryStream();
            DataInputStream dis = new DataInputStream(instream);
            int pidFromBlob = dis.readInt();
            if(partitionID != pidFromBlob)
            {
                System.out.println("PartitonId in the Blob (" + pidFromBlob +
                                   ") is not the same as requested partition ID (" +
                                   partitionID + ")");
                return;
            }
            int ltotal = dis.readInt();

            for(int l = 0; l < ltotal; l++)
            {
                long link_id = dis.readLong();
                long start_node_id = dis.readLong();
                long end_node_id = dis.readLong();
                int link_type = dis.readInt();
                double cost = dis.readDouble();
                int route_id = dis.readInt();

                // The link id is used only to find the link and is not kept in the user data.
                TransferLinkUserData eObj =
                    new TransferLinkUserData(start_node_id, end_node_id,
                                           link_type, cost, route_id);
                LogicalNetLink link = partition.getLink(link_id);
                // Records for links this partition does not hold are skipped; a boundary link
                // appears in the BLOBs of both of its partitions.
                if (link != null)
                {
                    CategorizedUserData catUserData =
                        link.getCategorizedUserData();
                    if (catUserData == null)
                    {
                        // A new array has length 2 and always puts the record in slot 1 whatever
                        // categoryId is; an existing CategorizedUserData instead gets the record
                        // at categoryId.
                        UserData[] catUserDataArray = new UserData[2];
                        catUserDataArray[0] = null; // dummy value for category 0
                        catUserDataArray[1] = eObj;
                        catUserData =
                                new CategorizedUserDataImpl(catUserDataArray);
                        link.setCategorizedUserData(catUserData);
                    }
                    else
                    {
                        catUserData.setUserData(categoryId, eObj);
                    }
                }
            }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
    }        
    /**
     * Returns null when the table has no row for the partition, or on any error. A null BLOB
     * column raises LODNetworkException inside the try, where it is caught and printed, so the
     * caller also sees null. The validated table name is stored back into the field.
     */
    private Blob readMultimodalBlob(int partitionID, Connection dbCon) throws LODNetworkException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Blob blob = null;
        try
        {
            userDataBlobTableName = Util.checkSQLName(userDataBlobTableName, 128); // check the table name
            // Get the TLink BLOB of the partition
            String strQuery = "SELECT blob FROM " + userDataBlobTableName + 
                      " WHERE partition_id = ?";
            ps = dbCon.prepareStatement(strQuery);
            ps.setInt(1, partitionID);
            rs = ps.executeQuery();
            if(rs.next())
            {
                blob = rs.getBlob(1);
                if(blob == null)
                {    
                    throw (new LODNetworkException("No blob read for partition " + partitionID));
                }
            }
            ps.close();
            rs.close();
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        return blob;
    }

    /*
     * Writing transfer link user data is not supported; nothing is written.
     * 
     * @param partition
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
     * Holds one transfer link's values, accessed by index through the USER_DATA_INDEX constants;
     * the link id is not among them.
     */
    private static class TransferLinkUserData implements UserData
    {
        private long startNodeId;
        private long endNodeId;
        private int linkType;
        private double linkCost;
        private int routeId;

        protected TransferLinkUserData(long _startNodeId, long _endNodeId, int _linkType, 
            double _linkCost, int _routeId)
        {
            startNodeId = _startNodeId;
            endNodeId = _endNodeId;
            routeId = _routeId;
            linkCost = _linkCost;
            linkType = _linkType;
        }

        @Override
        public Object get(int index)
        {
            // Values come back boxed as Long, Integer or Double; an index outside 0 to 4 gives
            // null.
            switch (index)
            {
                case USER_DATA_INDEX_START_NODE_ID:
                    return startNodeId;
                case USER_DATA_INDEX_END_NODE_ID:
                    return endNodeId;
                case USER_DATA_INDEX_ROUTE_ID:
                    return routeId;
                case USER_DATA_INDEX_LINK_COST:
                    return linkCost;
                case USER_DATA_INDEX_LINK_TYPE:
                    return linkType;
            }
            return null;
        }
        @Override
        public void set(int index, Object value)
        {
            // value must be the boxed type that get returns for the same index, or a
            // ClassCastException follows; unknown indexes are ignored.
            switch (index)
            {
                case USER_DATA_INDEX_START_NODE_ID:
                    startNodeId = ((Long) value).longValue();
                    break;
                case USER_DATA_INDEX_END_NODE_ID:
                    endNodeId = ((Long) value).longValue();
                    break;
                case USER_DATA_INDEX_ROUTE_ID:
                    routeId = ((Integer) value).intValue();
                    break;
                case USER_DATA_INDEX_LINK_COST:
                    linkCost = ((Double) value).doubleValue();
                    break;
                case USER_DATA_INDEX_LINK_TYPE:
                    linkType = ((Integer) value).intValue();
            }
        }
        @Override
        public int getNumberOfUserData()
        {
            return USER_DATA_INDEX_LINK_TYPE+1;
        }
        @Override
        public Object clone()
        {
            // Copies all five fields into a new object, so later changes to the clone leave this
            // one unchanged.
            return new TransferLinkUserData(startNodeId, endNodeId, linkType,linkCost, routeId);
        }
    }
}
