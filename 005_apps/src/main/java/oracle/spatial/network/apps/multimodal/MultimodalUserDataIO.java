/*
 * Loads per-partition multimodal node schedules and link attributes from a table of serialized
 * blobs, and attaches them to the partition's nodes and links under this reader's category.
 * readUserData gets a connection and calls readMultimodalData, which fetches the partition's blob
 * through readMultimodalBlob and reads it with Java object serialization. The blob holds a
 * partition id and a node count, then for each node an id, a flag and optionally a serialized Map,
 * then a link count and, for each link, an id, type, cost and route id. The table name comes from
 * a constructor or from init.
 */
package oracle.spatial.network.apps.multimodal;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.XMLConfigurable;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

import org.w3c.dom.Element;

/**
 * Multimodal user data IO class
 */
public class MultimodalUserDataIO extends LODUserDataIOSDO implements LODUserDataIO, XMLConfigurable
{
	/**
	 * Shared by all instances; readUserData uses it to log read failures.
	 */
	private final static Logger logger = Logger.getLogger(MultimodalUserDataIO.class.getName());
	
    /**
     * Refers to the user data category that contains data associated     
     * with multimodal node data.  
     */
    public final static int USER_DATA_CATEGORY_DEFAULT = 0;
    public final static int MAX_USER_DATA_CATEGORY = 1;

    public final static int USER_DATA_INDEX_SPEED_LIMIT = 0;

    /**
     * Refers to the indexes into the multimodal data.
     */
    public final static int USER_DATA_INDEX_LINK_TYPE = 0;
    /**
     * Index positions for the link fields, listed in the same order in which readMultimodalData
     * reads type, cost and route id.
     */
    public final static int USER_DATA_INDEX_LINK_COST = 1;
    public final static int USER_DATA_INDEX_LINK_ROUTEID = 2;
    public final static int USER_DATA_INDEX_NODE_SCHEDULE = 0;
    
    /**
     * Refers to the link types for multimodal application
     */
    public final static int TYPE_TRANSFER_LINK = 3;
    public final static int TYPE_CONNECT_LINK = 2;
    public final static int TYPE_SERVICE_LINK = 1;
    public final static int TYPE_ROAD_LINK = 0;
    
    /**
     * Name of the network
     */
    public final static String networkName = "NAVTEQ_DC_MM";
    
    // name of table containing Blobs with multimodal data
    private String multimodalBlobTableName = null;
    
    public MultimodalUserDataIO()
    {
    }

    /**
     * Passes null as the superclass's second argument; the table name is stored as given and goes
     * through Util.checkSQLName only when a blob is read.
     */
    public MultimodalUserDataIO(DbDataSource dataSource, int categoryID,
    		                    String multimodalBlobTableName)
    {
        super(dataSource, null, categoryID);
        this.multimodalBlobTableName = multimodalBlobTableName;
    }

    public MultimodalUserDataIO(Connection con, int categoryID, 
    		                    String multimodalBlobTableName)
    {
        super(con, null, categoryID);
        this.multimodalBlobTableName = multimodalBlobTableName;
    }
    
    public String getXMLSchema()
    {
    	return null;
    }
    
    public void init(Element element) 
    {
	    // Replaces any table name given to a constructor, so init must run before the first
	    // readUserData call if it is used.
	    multimodalBlobTableName = XMLUtility.getFirstChildElementValue(element,null,"multimodalBlobTableName");
	    logger.debug("multimodalBlobTableName is "+multimodalBlobTableName);
	    System.out.println("multimodalBlobTableName is "+multimodalBlobTableName);	
    }
   

	/**
	 * Loads this category once per partition; a failure is logged and the category is not marked
	 * loaded, so a later call retries it.
	 */
	public void readUserData(LogicalPartition partition)
	{
		
	    int category = getCategoryId();

	    // If the user data categories has already been loaded, then return.
	    if (partition.isUserDataCategoryLoaded(category))
	    {
	        return;
	    }
	
	    // Read the user data associated with the partition
	    DbDataSource dataSource = getDataSource();
	    DbConnection dbConn = null;
	    try
	    {
            dbConn = dataSource.getConnection();
            
            // The unwrapped JDBC connection is passed on because readMultimodalBlob prepares plain
            // JDBC statements on it.
            readMultimodalData(partition,dbConn.getUnwrappedConnection());
            
            // Add the user data category to the partition.
            partition.addUserDataCategory(category);
	    }
	    catch (Exception e)
	    {
	        logger.error(e);

	    }
	    finally
	    {
	        // Connections from a caching data source stay open for reuse; only uncached ones are
	        // closed here.
	        if (!dataSource.isConnectionCached())
	            closeConnection(dbConn); 
	    }
		
	}
	   
	private void readMultimodalData(LogicalPartition partition,Connection con)
	{
		
		int category = getCategoryId();
		int partitionID = partition.getPartitionId();
		try
		{
			Blob multiModalBlob = readMultimodalBlob(partitionID,con);
			
			InputStream bin = multiModalBlob.getBinaryStream();
	
			// The ObjectInputStream constructor reads a serialization stream header first, so the
			// blob must have been written by an ObjectOutputStream.
			ObjectInputStream ois = new ObjectInputStream(bin);
			
			// read partition ID and check that it matches
			// the expected partition ID
			int check_partition_id = ois.readInt();
			// On a mismatch nothing is attached and no exception is thrown, so readUserData still
			// goes on to mark the category loaded.
			if (partitionID != check_partition_id)
			{
				System.out.println("PartitonId in the Blob ("
						+check_partition_id
						+") is not the same as requested partition ID ("
						+partitionID+")");
				return;
			}		
			
			int noOfNodes = ois.readInt();
	
			// This variable is reassigned for every node, so each node gets its own deserialized
			// map or null.
			Map scheduleMap = new HashMap();
			for (int i = 0; i < noOfNodes; i++)
			{
				long nodeID = ois.readLong();			
				
				// Read schedule data for this node: 
				int isData = ois.readInt(); // to check for NULL Map
				// A flag of 1 means a serialized Map follows; any other value means no map is
				// stored and the node's schedule is null.
				if (isData == 1)
					scheduleMap = (Map) ois.readObject(); 
				else
					scheduleMap = null;
				
				MultimodalNodeUserData muNodeUserData = new MultimodalNodeUserData(scheduleMap);
									
				// Set user data
				LogicalNetNode node = partition.getNode(nodeID);
				// Records for node ids absent from the partition are still read, which keeps the
				// stream aligned for the following records, and are then dropped.
				if (node != null)
				{
					CategorizedUserData ud = node.getCategorizedUserData();
					if (ud == null)
					{
						// A container is created only when the node has none, so user data stored
						// under other categories is kept.
						ud = new CategorizedUserDataImpl(2);
						node.setCategorizedUserData(ud);
					}
					ud.setUserData(category, muNodeUserData);
				}
			}
			
			// The link section begins right after the last node record and has fixed-width
			// records: a long, an int, a double and an int.
			int noOfLinks = ois.readInt();
			
			for (int i = 0; i < noOfLinks; i++)
			{
				long linkID = ois.readLong();
				
				int linkType = ois.readInt();
				
				double linkCost = ois.readDouble();
				
				int routeId = ois.readInt();
				MultimodalLinkUserData muLinkUserData = new MultimodalLinkUserData(linkType,linkCost,routeId);
				
				// As with nodes, links missing from the partition are read and skipped.
				LogicalNetLink link = partition.getLink(linkID);
				if (link != null)
				{
					CategorizedUserData userData = link.getCategorizedUserData();
					if (userData == null)
					{
						userData = new CategorizedUserDataImpl(2);
						link.setCategorizedUserData(userData);
					}
					userData.setUserData(category, muLinkUserData);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// The wrapped exception reaches readUserData's catch, which logs it and leaves the
			// category unmarked.
			throw new RuntimeException(ex);
		}	
	}

	
	// Read the blob of data for a partition
	private Blob readMultimodalBlob(int partID,Connection con) 
	 throws LODNetworkException
	{
		PreparedStatement stmt = null;
		Blob blob = null;
		ResultSet rs = null;		
		try
		{
			// Only the partition id can be a bind parameter, so the table name is passed through
			// Util.checkSQLName with a 128-character limit before being concatenated into the SQL
			// text.
			multimodalBlobTableName = Util.checkSQLName(multimodalBlobTableName, 
					                                    128);
			String sql = "SELECT blob FROM "+multimodalBlobTableName+" WHERE partition_id = ?";
			stmt = con.prepareStatement(sql);
			stmt.setInt(1, partID);
			rs = stmt.executeQuery();
	
			// Only the first row is used; if there is no row, blob stays null.
			if (rs.next())
			{
				blob = rs.getBlob(1);
				if (blob == null)
					throw new LODNetworkException("No blob read for partition "+partID);			
			}
			stmt.close();
			rs.close();
	
		}
		catch(Exception e)
		{
			// Errors here are printed and not rethrown, so the caller receives whatever blob value
			// was set, possibly null.
			e.printStackTrace();
		}	
		return blob;		
	}

	/**
	 * Writing is not supported; the call has no effect.
	 */
	public void writeUserData(LogicalPartition partition)
	{}
	
	
}
