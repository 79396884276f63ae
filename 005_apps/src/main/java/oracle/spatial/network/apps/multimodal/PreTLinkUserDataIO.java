package oracle.spatial.network.apps.multimodal;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.Blob;
import java.sql.Connection;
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
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.network.lod.XMLConfigurable;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

import org.w3c.dom.Element;

/**
 * This class defines the user data IO class for multi-modal preTransfer-link paths.
 *
 */
public class PreTLinkUserDataIO extends LODUserDataIOSDO implements LODUserDataIO, XMLConfigurable {

	/**
	 * Log output goes under the MultimodalUserDataIO class name, not under this class's name.
	 */
	private static final Logger logger = Logger.getLogger(MultimodalUserDataIO.class.getName());

	/**
	 * Maximum number of categories holding user data.
	 */
	public final static int MAX_USER_DATA_CATEGORY = 1;
	/**
	 * Logical network name.
	 */
	public static final String networkName = "NAVTEQ_DC_MM"; 

	// User blob table in which all multi-modal information is stored 
	private String userDataBlobTableName = null;


	public PreTLinkUserDataIO() {
		super();
	}

	/**
	 * The blob table name must be set here or through init before any partition is read, because
	 * every read builds its query from it.
	 */
	public PreTLinkUserDataIO(Connection conn, int userDataCategory, String blobTableName) {
		super(conn, null, userDataCategory);
		this.userDataBlobTableName = blobTableName;
	}

	public PreTLinkUserDataIO(DbDataSource dbDataSource, int userDataCategory, String blobTableName) {
		super(dbDataSource, null, userDataCategory);
		this.userDataBlobTableName = blobTableName;
	}

	public String getXMLSchema() {
		return null;
	}

	public void init(Element elm) {
		userDataBlobTableName = XMLUtility.getFirstChildElementValue(elm, null, "tLinkBlobTableName");
		logger.debug("tLinkBlobTableNameName is "+userDataBlobTableName);     
	}

	/**
	 * This method reads user data of a category for a given partition. 
	 * SINCE DATA IS STORED AS A WHOLE IN BLOB, READING DATA FOR ONE PARTICULAR CATEGORY = READING THE WHOLE BLOB.
	 * To avoid re-reading user data an information about the categories loaded for the 
	 * partition is stored in partition (LogicalPartition.addUserDataCategory()).
	 *
	 * Note: Data is read via JDBC.
	 * 
	 * @param partition the partition to read user data for.
	 */
	public void readUserData(LogicalPartition partition) {
		int userDataCategory = getCategoryId();
		// The blob holds every category at once, so a partition already marked loaded is skipped
		// rather than read again.
		if (partition.isUserDataCategoryLoaded(userDataCategory)) {
			// user data has been already read
			return;
		}
		DbDataSource dbDataSource = getDataSource();
		DbConnection conn = null;
		try {
			conn = dbDataSource.getConnection();
			readMultimodalData(partition, conn.getUnwrappedConnection());
			// mark user data category being loaded for this partition
			partition.addUserDataCategory(userDataCategory);
		}catch (Exception e) {
			logger.error(e);
		}finally {
			// A cached connection stays open for the data source; only an uncached one is closed
			// here.
			if(!dbDataSource.isConnectionCached())
				closeConnection(conn);
		}
	}

	/**
	 * This method read the blob table and retrieve the binary stream, which is then translated to an ObjectInputStream
	 * and then the node and link properties are set as categorized user data on the partition's nodes and links
	 */
	private void readMultimodalData (LogicalPartition partition, Connection conn) {
		int userdataCategory = getCategoryId();
		int partition_id = partition.getPartitionId();
		partition.getNumberOfInternalNodes();
		partition.getNumberOfExternalNodes();

		try {                                              

			// When no row matches the partition this is null; the NullPointerException on the next
			// line is caught below and the partition gets no data.
			Blob blob = readMultimodalBlob(partition_id, conn);
			InputStream inStream = blob.getBinaryStream();
			// The read order must match writePreTLinkUserData exactly: partition id, node count, a
			// long and a double per node, link count, then a long, int, double and int per link.
			ObjectInputStream outputStream = new ObjectInputStream (inStream);

			// Reading Partition ID
			int partitionIdCheck = outputStream.readInt();
			// Guards against a blob stored under another partition id; nothing is set on nodes or
			// links when the ids differ.
			if (partition_id != partitionIdCheck) {
				System.out.println("PartitonId in the Blob ("+partitionIdCheck+") is not the same as requested partition ID ("+partition_id+")");
				return;
			}

			// Number of nodes 
			int numNodes = outputStream.readInt();

			HashMap linkTransNodeUserData = new HashMap();

			for (int i = 0; i < numNodes ; i++) {                                 
				long nodeID = outputStream.readLong();
				double cost = outputStream.readDouble();                            
  
				// Both fields are read before the lookup, so the stream stays aligned even when
				// the node is not in this partition.
				LogicalNetNode node = partition.getNode(nodeID);
				TLinkNodeUserData transNode = new TLinkNodeUserData(cost);

				// nodes not loaded in this partition are skipped
				if (node != null) {
					CategorizedUserData cUData = node.getCategorizedUserData();
					if(cUData == null) {
						// Sized for two categories; this data goes into the slot for the current
						// category id.
						cUData = new CategorizedUserDataImpl(2);
						node.setCategorizedUserData(cUData);
					}
					cUData.setUserData(userdataCategory, transNode);
				}
			}

			// Number of links
			int numLinks = outputStream.readInt();
			for (int i = 0; i < numLinks ; i++) {
				long linkID = outputStream.readLong();
				int typeID = outputStream.readInt();
				double linkCost = outputStream.readDouble();
				int routeID = outputStream.readInt();
				MultimodalLinkUserData transLink = new MultimodalLinkUserData(typeID, linkCost, routeID);
				// As with nodes, all four fields are consumed before the lookup to keep later
				// records aligned.
				LogicalNetLink link = partition.getLink(linkID);

				// links not loaded in this partition are skipped
				if (link != null) {
					CategorizedUserData cUData = link.getCategorizedUserData();
					if(cUData == null) {
						// A new holder has two slots, with this data in slot 1 and slot 0 left
						// empty.
						UserData[] userData = new UserData[2];
						userData[0] = null;
						userData[1] = transLink;
						cUData = new CategorizedUserDataImpl(userData);
						link.setCategorizedUserData(cUData);
					} else {
						cUData.setUserData(userdataCategory, transLink);
					}
				}
			}
		} catch (Exception eq) {
			eq.printStackTrace();
			throw new RuntimeException(eq);
		}
	} 

	/**
	 * This method reads the blob table for a given partition
	 */
	private Blob readMultimodalBlob(int partition_id, Connection connSrc) throws LODNetworkException {

		PreparedStatement ps = null; 
		Blob blob = null; 
		ResultSet rs = null; 
		try {                                

			// The table name is concatenated into the SQL, so it is checked against the
			// 128-character identifier rules first; the checked value replaces the field.
			userDataBlobTableName = Util.checkSQLName(userDataBlobTableName, 128);
			String sql = "SELECT blob FROM " + userDataBlobTableName + " WHERE partition_id = ?";
			ps = connSrc.prepareStatement(sql);
			ps.setInt(1, partition_id);
			rs = ps.executeQuery();
			// Returns null when no row matches; a row holding a null blob throws, which is caught
			// below and also returns null.
			if (rs.next()) {
				//get the blob
				blob = rs.getBlob(1);
				if (blob == null)
					throw new LODNetworkException("No blob read for partition "+partition_id);
			}
                       
			ps.close();
			rs.close();
		} catch (Exception eq) {
			eq.printStackTrace();
		}
		return blob;
	}
  
	/**
	 * Not implemented since this is in the read-only mode
	 */
	public void writeUserData(LogicalPartition partition) {
		try { 
			partition.getPartitionId();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * This class represents the user data for Transfer-Link nodes
	 */
	private static class TLinkNodeUserData implements UserData
	{
		/**
		 * Holds one cost per transfer-link node; every data code reads or writes this same value.
		 */
		private double cost = 0.0;

		protected TLinkNodeUserData(double cost)
		{
			this.cost = cost;
		}

		public Object get(int dataCode)
		{
			switch(dataCode)
			{    
			default:
				return new Double(this.cost);
			}
		}
		public void set(int dataCode, Object value)
		{
			switch(dataCode)
			{
			default:
				// The value must be a Double; anything else throws ClassCastException.
				this.cost = ((Double)value).doubleValue();       
			}
		}
		public int getNumberOfUserData()
		{
			return 1;
		}

		public Object clone()
		{
			return new TLinkNodeUserData(this.cost);
		}
	}

}
