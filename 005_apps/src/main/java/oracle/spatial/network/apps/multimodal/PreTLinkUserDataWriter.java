package oracle.spatial.network.apps.multimodal;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Vector;

import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

/**
 * This class generates detailed blob data including boundary links and nodes for a partition
 *
 */
public class PreTLinkUserDataWriter {

	private static final Logger logger =
			Logger.getLogger(PreTLinkUserDataWriter.class.getName());

	/**
	 * Maps a level name to a Logger global level, ignoring case; any other name, including null,
	 * falls back to 7 as for ERROR.
	 */
	private static void setLogLevel(String logLeveInput) {

		if("FATAL".equalsIgnoreCase(logLeveInput)) {
			Logger.setGlobalLevel(9);
		}else if ("ERROR".equalsIgnoreCase(logLeveInput))
			Logger.setGlobalLevel(7);
		else if ("WARN".equalsIgnoreCase(logLeveInput))
			Logger.setGlobalLevel(5);
		else if ("INFO".equalsIgnoreCase(logLeveInput))
			Logger.setGlobalLevel(4);
		else if ("DEBUG".equalsIgnoreCase(logLeveInput))
			Logger.setGlobalLevel(3);
		else if ("FINEST".equalsIgnoreCase(logLeveInput))
			Logger.setGlobalLevel(0);
		else // default to the ERROR level
			Logger.setGlobalLevel(7);
	}

	// This function calculates the node information for all nodes from service node table that lies in a specific partition
	private static Vector getNodesInPartition(Connection srcConn, String nodeTableName, String partitionTableName, int partition_id) {
		// Every node in the partition gets a fixed cost of 1.0; on an error the list built so far
		// is returned, possibly empty.
		Vector nodesInPartition = new Vector();
		new HashMap();
		SimpleDateFormat formatter = new SimpleDateFormat  ("HH:mm");
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {           

			partitionTableName = Util.enquoteTableName(srcConn, partitionTableName);
			nodeTableName = Util.enquoteTableName(srcConn, nodeTableName);

			String sql = "SELECT n1.node_id," +
					"p1.partition_id " +
					" FROM " +
					nodeTableName + " n1, " +
					partitionTableName +" p1 " +
					" WHERE n1.node_id = p1.node_id " +
					" AND p1.partition_id = ?";

			pst = srcConn.prepareStatement(sql);
			pst.setInt(1,partition_id); 

			rs = pst.executeQuery();

			while (rs.next()) {

				long nodeID = rs.getLong(1);
				int partitionID = rs.getInt(2);                                                                                                    

				// Cost value will be set to 1.0 as default
				nodesInPartition.addElement(new MultimodalNode(nodeID, 1.0));

			}
			rs.close();
			pst.close();
		}catch  (Exception e) {
			e.printStackTrace();
		}
		return nodesInPartition;
	}//getNodesInPartition

	// This function calculates the internal links information for links that lies in a specific partition
	private static Vector getInternalLinksInPartition(Connection srcConn, String linkTableName, String partitionTableName, int partition_id) {
		Vector internalLinksInPartition = new Vector();

		PreparedStatement pst = null;
		ResultSet rs = null;

		try {

			partitionTableName = Util.enquoteTableName(srcConn, partitionTableName);
			linkTableName = Util.enquoteTableName(srcConn, linkTableName);
			

			//      This code is retrieving all the links that have start and end node having the same partition id.
			String sql = "SELECT l.link_id,l.link_type, l.cost, l.route_id " + 
					" FROM " + partitionTableName +" p1, " +
					partitionTableName +" p2, " +
					linkTableName + " l " + 
					" WHERE  l.start_node_id=p1.node_id " +
					"AND l.end_node_id=p2.node_id " + 
					"AND p1.partition_id=p2.partition_id " + 
					"AND p1.partition_id=? ";

			pst = srcConn.prepareStatement(sql);
			pst.setInt(1,partition_id);

			rs = pst.executeQuery();

			while (rs.next()){

				long linkID = rs.getLong(1);
				int linkType = rs.getInt(2);
				double cost = rs.getDouble(3);
				int routeID = rs.getInt(4);

				internalLinksInPartition.addElement(new MultimodalLink(linkID, linkType, cost, routeID));

			}

			pst.close();
			rs.close();

		}catch (Exception e) {
			e.printStackTrace();
		}
		return internalLinksInPartition;
	}//getInternalLinksInPartition

	// This function calculates the outgoing links that has start node in the partition and ENDS IN A DIFFERENT PARTITION 

	private static Vector getBoundaryOutLinksForPartition(Connection srcConn, String linkTableName, String partitionTableName, int partition_id)
	{
		Vector boundaryOutLinksForPartition = new Vector();

		PreparedStatement pst = null;
		ResultSet rs = null;

		try {

			partitionTableName = Util.enquoteTableName(srcConn, partitionTableName);
			linkTableName = Util.enquoteTableName(srcConn, linkTableName);
			

			// Internal, outbound and inbound sets are disjoint: internal needs both ends in the
			// partition, outbound only the start and inbound only the end, so no link is written
			// twice.
			String sql = "SELECT l.link_id,l.link_type, l.cost, l.route_id " + 
					" FROM " +
					linkTableName + " l, " +
					partitionTableName + " p1," +
					partitionTableName +  " p2 " +
					" WHERE  l.start_node_id=p1.node_id " +
					"AND l.end_node_id=p2.node_id " + 
					"AND p1.partition_id<>p2.partition_id " + 
					"AND p1.partition_id=?"; 

			pst = srcConn.prepareStatement(sql);
			pst.setInt(1, partition_id);

			rs = pst.executeQuery();

			while (rs.next())
			{
				long linkID = rs.getLong(1);
				int linkType = rs.getInt(2);
				double cost = rs.getDouble(3);
				int routeID = rs.getInt(4);

				boundaryOutLinksForPartition.addElement(new MultimodalLink(linkID, linkType, cost, routeID));
			}

			pst.close();
			rs.close();

		}catch (Exception e) {
			e.printStackTrace();
		}
		return boundaryOutLinksForPartition;
	}//getBoundaryOutLinksForPartition

	// This function calculates the incoming links that has end node in the partition and STARTS IN A DIFFERENT PARTITION 

	private static Vector getBoundaryInLinksForPartition(Connection srcConn, String linkTableName, String partitionTableName, int partition_id) {

		Vector boundaryInLinksForPartition = new Vector();

		PreparedStatement pst = null;
		ResultSet rs = null;

		try {

			partitionTableName = Util.enquoteTableName(srcConn, partitionTableName);
			linkTableName = Util.enquoteTableName(srcConn, linkTableName);
			

			// Here p1 is the requested partition and holds the end node, the reverse of the
			// outbound query.
			String sql = "SELECT l.link_id,l.link_type, l.cost, l.route_id " + 
					" FROM " +
					linkTableName + " l, " +
					partitionTableName + " p1," +
					partitionTableName +  " p2 " +
					" WHERE  l.start_node_id=p2.node_id " + 
					"AND l.end_node_id=p1.node_id " + 
					"AND p1.partition_id<>p2.partition_id " + 
					"AND p1.partition_id=? "; 

			pst = srcConn.prepareStatement(sql);
			pst.setInt(1,partition_id);

			rs = pst.executeQuery();

			while (rs.next())
			{
				long linkID = rs.getLong(1);
				int linkType = rs.getInt(2);
				double cost = rs.getDouble(3);
				int routeID = rs.getInt(4);

				boundaryInLinksForPartition.addElement(new MultimodalLink(linkID, linkType, cost, routeID));

			}

			rs.close();
			pst.close();

		}catch (Exception e) {
			e.printStackTrace();
		}
		return boundaryInLinksForPartition;
	}//getBoundaryInLinksForPartition

	public void writePreTLinkUserData(Connection srcConn, String networkName, String userDataBlobTableName, String LinkTableName, int partition_id) {

		int numberOfNodes = 0;
		int numberOfLinks = 0;
		Blob multimodalBlob = null;
		try {
			networkName = Util.checkSQLName(networkName, 128);
			userDataBlobTableName = Util.enquoteTableName(srcConn, userDataBlobTableName);
			LinkTableName = Util.enquoteTableName(srcConn, LinkTableName);
			

			//Vector for service nodes in the partition
			Vector transNodeVec = new Vector();
			Vector internalLinkVec = new Vector();
			Vector boundaryOutLinkVec = new Vector();
			Vector boundaryInLinkVec = new Vector();

			// Used when the multimodal metadata has no row for the network.
			String serviceNodeTable = "SERVICE_NODE$";
			PreparedStatement ps1 = srcConn.prepareStatement("SELECT service_node_table_name FROM " +
					"ndm_multimodal_metadata " +
					" WHERE upper(network_name) = ? ");

			ps1.setString(1, networkName.toUpperCase());
			ResultSet rs1 = ps1.executeQuery();
			if (rs1.next()) {
				serviceNodeTable = rs1.getString(1);
				serviceNodeTable = Util.enquoteTableName(srcConn, serviceNodeTable);
			}
			rs1.close();
			ps1.close();

			String	partitionTableName;
			PreparedStatement ps = srcConn.prepareStatement(
					"SELECT partition_table_name FROM " +
							" user_sdo_network_metadata WHERE network = ?");
			ps.setString(1, networkName);
			ResultSet rs = ps.executeQuery();
			// The result of next is not checked; with no metadata row getString throws, the
			// exception is caught at the end, and nothing is written for this partition.
			rs.next();
			partitionTableName = rs.getString(1);
			partitionTableName = Util.enquoteTableName(srcConn, partitionTableName);
			rs.close();
			ps.close();

			transNodeVec = getNodesInPartition(srcConn, serviceNodeTable, partitionTableName, partition_id);
			internalLinkVec = getInternalLinksInPartition(srcConn, LinkTableName, partitionTableName, partition_id);
			boundaryOutLinkVec = getBoundaryOutLinksForPartition (srcConn, LinkTableName, partitionTableName, partition_id);
			boundaryInLinkVec = getBoundaryInLinksForPartition (srcConn, LinkTableName, partitionTableName, partition_id);

			// Autocommit is off so the row locked by the FOR UPDATE select keeps a writable blob
			// until the commit below.
			srcConn.setAutoCommit(false);

			// insert an empty BLOB in the table
			PreparedStatement ps10 = srcConn.prepareStatement("INSERT INTO " + userDataBlobTableName + " (partition_id, blob)  VALUES "  + "  (?, EMPTY_BLOB())");
			ps10.setInt(1, partition_id);
			int ret = ps10.executeUpdate ();
			System.out.println (ret+" row(s) updated");
			ps10.close ();

			// Select the BLOB row that was just inserted
			PreparedStatement ps3 = srcConn.prepareStatement("SELECT blob FROM " + userDataBlobTableName + " WHERE partition_id = ?  FOR UPDATE");
			ps3.setInt(1, partition_id);
			ResultSet rs3 = ps3.executeQuery();
			rs3.next();
			multimodalBlob = rs3.getBlob(1);
			ps3.close();

			// The write order must match readMultimodalData in PreTLinkUserDataIO; any change here
			// needs the same change there.
			OutputStream outStream = multimodalBlob.setBinaryStream(1L);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream (outStream);

			// write partition ID to the blob to ensure that the blob table stores correct information.
			objectOutputStream.writeInt(partition_id);
			// Writing all information in the nodes to a ObjectOutputStream
			if (transNodeVec == null || transNodeVec.size() == 0)
				System.out.println("No service nodes in partition " + partition_id);

			System.out.println("Partition ID : " + partition_id + "; Nodes :: " + transNodeVec.size());
			// Zero nodes is allowed; the count is still written so the reader finds the link
			// section where it expects it.
			objectOutputStream.writeInt(transNodeVec.size());

			System.out.println("***Generating user data information for nodes in partition "+partition_id+"***");
			if (transNodeVec.size() > 0) {
				for (int i = 0; i < transNodeVec.size(); i++) {
					MultimodalNode node = (MultimodalNode)(transNodeVec.elementAt(i));
					objectOutputStream.writeLong(node.getNodeID());
					objectOutputStream.writeDouble(node.getCost());
					numberOfNodes ++;
				}
			}

			// Thrown after the node section is written; it is caught below, so the commit for this
			// partition is skipped and its inserted row is rolled back.
			if (internalLinkVec == null || internalLinkVec.size() == 0)
				throw new Exception("No internal links in partition " + partition_id);

			// For example 10 internal, 3 outbound and 2 inbound links give a count of 15, followed
			// by 15 records in that order.
			int totalLinkSize = internalLinkVec.size() + boundaryOutLinkVec.size() + boundaryInLinkVec.size();

			System.out.println("Partition ID : " + partition_id + "; Internal links :: " + internalLinkVec.size() +
					"; In-boundary Links :: " + boundaryInLinkVec.size() +
					"; Out-boundary links :: " + boundaryOutLinkVec.size() + "; Total :: " + totalLinkSize);
			objectOutputStream.writeInt(totalLinkSize);

			System.out.println("***Generating user data information for Links for partition "+partition_id+"***");
			if (internalLinkVec.size() > 0) {
				for (int i = 0; i < internalLinkVec.size(); i++) {
					MultimodalLink link = (MultimodalLink)(internalLinkVec.elementAt(i));
					objectOutputStream.writeLong(link.getLinkId());
					objectOutputStream.writeInt(link.getLinkType());
					objectOutputStream.writeDouble(link.getCost());
					objectOutputStream.writeInt(link.getRouteId());
					numberOfLinks++;
				}
			}
			if (boundaryOutLinkVec.size() > 0) {
				for (int i = 0; i < boundaryOutLinkVec.size(); i++) {
					MultimodalLink link = (MultimodalLink)(boundaryOutLinkVec.elementAt(i));
					objectOutputStream.writeLong(link.getLinkId());
					objectOutputStream.writeInt(link.getLinkType());
					objectOutputStream.writeDouble(link.getCost());
					objectOutputStream.writeInt(link.getRouteId());
					numberOfLinks++;
				}
			}
			if (boundaryInLinkVec.size() > 0) {
				for (int i = 0; i < boundaryInLinkVec.size(); i++) {
					MultimodalLink link = (MultimodalLink)(boundaryInLinkVec.elementAt(i));
					objectOutputStream.writeLong(link.getLinkId());
					objectOutputStream.writeInt(link.getLinkType());
					objectOutputStream.writeDouble(link.getCost());
					objectOutputStream.writeInt(link.getRouteId());
					numberOfLinks++;
				}
			}
			// Closing flushes the object stream's buffered bytes into the blob; this must happen
			// before the commit.
			objectOutputStream.close();
			outStream.close();
			rs3.close();
			srcConn.commit();

		}
		catch(Exception e) {
			e.printStackTrace();
			try {
				srcConn.rollback();
			} catch (SQLException se) {
				se.printStackTrace();
			}
		}
	}//writePreTLinkUserData

	private static boolean tableExists(Connection srcConn, String tableName)
	{
		boolean tableExists = false;
		try {
			// The name is upper-cased and looked up in TAB, which lists objects of the current
			// schema only.
			tableName = Util.checkSQLName(tableName.toUpperCase(), 128);
			PreparedStatement ps1 = srcConn.prepareStatement("SELECT COUNT(*) FROM TAB WHERE " +
					"TNAME = ? ");
			ps1.setString(1, tableName);
			ResultSet rs1 = ps1.executeQuery();
			if (rs1.next() && (rs1.getInt(1) != 0))
				tableExists = true;
			rs1.close();
			ps1.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return tableExists;
	}
	/**
	 * This method will generate user data (pre-transfer link user data) for all partitions of a multi-modal network.
	 *  
	 *  <p>Algorithm Description:
	 *	<p>Input: A multi-modal network for which the pre-transfer link user data needs to be generated.
	 *	<p>Output: The user data blob table populated with one blob per partition.  
	 *	
	 *	Steps
	 *	-----------------------
	 *	1. Create (or truncate) the Blob Table.
	 *	2. Create a temporary link table holding the base, service and connect links.
	 *	3. For each partition, get a blob object from the table and store an output stream in an Object Output Stream
	 *	3a. Write the nodes of the partition to the object output stream
     *  3b. Write the internal and boundary links of the partition to the object output stream
	 *
	 * @param srcConn  A Connection to the database.
	 * @param networkName Multi-modal network name for which the user data is being generated for all partitions
	 * @param userDataBlobTableName the name of the table that holds the blob with the user data (created implicitly in this method)
	 * @throws SQLException if an SQL Exception occurs
	 */

	public void writePreTLinkUserDataForAllPartition(Connection srcConn, String networkName, String userDataBlobTableName) throws SQLException {

		// Validated first because the name is concatenated into table names and SQL below.
		networkName = Util.checkSQLName(networkName, 128);
		userDataBlobTableName = Util.enquoteTableName(srcConn, userDataBlobTableName);

		// Drops the last three characters to build the default base link table name, so
		// NAVTEQ_DC_MM gives NAVTEQ_DC_LINK$. A name shorter than three characters throws here,
		// outside the try.
		String networkNameN = networkName.substring(0, networkName.length() - 3);
		String baseNetworkLinkTableName = networkNameN+"_LINK$";
		String serviceLinkTable = networkName+"_SERVICE_LINK$";
		String connectLinkTable = networkName+"_CONNECT_LINK$";

		Vector pidVec = new Vector();

		try {
			//get all the required table names.
			PreparedStatement ps1 = srcConn.prepareStatement("SELECT service_link_table_name, " +
					" base_link_table_name," +
					" connect_link_table_name " +
					" FROM ndm_multimodal_metadata " +
					" WHERE upper(network_name) = ? ");
			ps1.setString(1, networkName.toUpperCase());
			ResultSet rs1 = ps1.executeQuery();
			// Table names from the metadata row replace the defaults built above; each name is
			// checked before it is concatenated into SQL.
			if (rs1.next()) {
				serviceLinkTable = rs1.getString(1);
				baseNetworkLinkTableName = rs1.getString(2);
				connectLinkTable = rs1.getString(3);
			}
			rs1.close();
			ps1.close();
			serviceLinkTable = Util.checkSQLName(serviceLinkTable, 128);
			baseNetworkLinkTableName = Util.checkSQLName(baseNetworkLinkTableName, 128);
			connectLinkTable = Util.checkSQLName(connectLinkTable, 128);

			String   partitionTableName;
			PreparedStatement ps = srcConn.prepareStatement(
					"SELECT partition_table_name FROM " +
							" user_sdo_network_metadata " +
							" WHERE network = ? ");
			ps.setString(1, networkName.toUpperCase());
			ResultSet rs = ps.executeQuery();
			rs.next();
			partitionTableName = rs.getString(1);
			rs.close();
			ps.close();

			partitionTableName = Util.checkSQLName(partitionTableName, 128);
			// DISTINCT gives one entry per partition, so each partition gets one blob row.
			ps = srcConn.prepareStatement("SELECT distinct partition_id  FROM " + partitionTableName);
			rs = ps.executeQuery();
			while (rs.next())
				pidVec.add(rs.getInt(1));

			rs.close();
			ps.close();
			
			// An existing table is truncated rather than reused, because writePreTLinkUserData
			// only inserts and would otherwise add a second row for a partition.
			if (tableExists(srcConn, userDataBlobTableName) == false) {
				System.out.println("User Data blob Table does not exist!!");
				// create table to store the user data for partitions, one blob per partition
				ps1 = srcConn.prepareStatement("CREATE TABLE "+ userDataBlobTableName
						+" (partition_id number, blob BLOB)");
				rs1 = ps1.executeQuery();
				srcConn.commit();
			} else {
				ps1 = srcConn.prepareStatement("TRUNCATE TABLE " + userDataBlobTableName);
				rs1 = ps1.executeQuery();
				srcConn.commit();
			}
			rs1.close();
			ps1.close();

			// Now we will be creating a new table name to store all types of links
			String linkTableName = networkName +"_MM_TEMP_LINK$";

			// Any earlier temporary link table is dropped, bypassing the recycle bin with PURGE,
			// so the CREATE below does not fail on an existing name.
			if (tableExists(srcConn, linkTableName) == true) {
				ps1 = srcConn.prepareStatement("DROP TABLE " + linkTableName + " PURGE");
				rs1 = ps1.executeQuery();
				srcConn.commit();
				rs1.close();
				ps1.close();
			}

			//create a table to store all types of link information.
			ps1 = srcConn.prepareStatement("CREATE TABLE "+linkTableName
					+ " (link_id number, link_type number, start_node_id number, "
					+ "end_node_id number, cost number, route_id number) ");
			rs1 = ps1.executeQuery();
			srcConn.commit();
			rs1.close();
			ps1.close();

			//Populate the temporary link table from base network, service link and connect link tables
			String linkCostColumn = "LENGTH";
			ps1 = srcConn.prepareStatement("SELECT link_cost_column FROM user_sdo_network_metadata " +
					" WHERE upper(link_table_name) = ? ");

			ps1.setString(1, baseNetworkLinkTableName.toUpperCase());
			rs1 = ps1.executeQuery();
			if (rs1.next()) {
				linkCostColumn = rs1.getString(1);
			}
			rs1.close();
			ps1.close();
			linkCostColumn = Util.checkSQLName(linkCostColumn, 128);

			// Link type codes in the combined table are 0 for base links with route 0, 1 for
			// service links with their own route id, and 2 for connect links with route 0. These
			// codes reach the blob unchanged.
			ps1 = srcConn.prepareStatement("INSERT INTO " + linkTableName +
					" (link_id, link_type, start_node_id, end_node_id, cost, route_id) " +
					" SELECT t1.link_id,0," +
					"t1.start_node_id,t1.end_node_id, " +
					"t1." + linkCostColumn + ", 0 " +
					"FROM " + baseNetworkLinkTableName + " t1 ");
			rs1 = ps1.executeQuery();
			srcConn.commit();
			rs1.close();
			ps1.close();

			ps1 = srcConn.prepareStatement("INSERT INTO " + linkTableName +
					" (link_id, link_type,start_node_id,end_node_id, cost, route_id) " +
					" SELECT t1.link_id,1," +
					"t1.start_node_id,t1.end_node_id," +
					" cost, route_id " +
					"FROM " + serviceLinkTable + " t1 ");
			rs1 = ps1.executeQuery();
			srcConn.commit();
			rs1.close();
			ps1.close();

			ps1 = srcConn.prepareStatement("INSERT INTO " + linkTableName +
					" (link_id, link_type,start_node_id,end_node_id, cost, route_id) " +
					" SELECT t1.link_id,2," +
					"t1.start_node_id,t1.end_node_id," +
					" cost, 0 " +
					"FROM " + connectLinkTable + " t1 ");
			rs1 = ps1.executeQuery();
			srcConn.commit();
			rs1.close();
			ps1.close();


			// loop through the list of partition IDs
			System.out.println("Number of partitions = " + pidVec.size());
			// Each partition commits on its own; a failure in one is printed and the loop goes on
			// to the next.
			for (int i = 0; i < pidVec.size(); i++) {
				int pid = ((Integer)pidVec.elementAt(i)).intValue();
				System.out.println(i + " : " + pid);
				writePreTLinkUserData(srcConn, networkName, userDataBlobTableName, linkTableName, pid);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	} //writePreTLinkUserDataForAllPartition

}
