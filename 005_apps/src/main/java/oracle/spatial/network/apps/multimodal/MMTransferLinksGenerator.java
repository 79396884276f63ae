/*
 * Packs each network partition's links into a binary blob of link id, type and cost, and builds
 * transfer links between two subnetworks with cost-bounded searches.
 * writePreTransferLinkUserDataForAllPartition rebuilds the user-data table and a temporary link
 * table that tags each link with the partitions of both ends. It then calls
 * writePreTransferLinkUserData once per partition, and that method gathers the partition's
 * internal, outgoing and incoming links through three query helpers. createTransferLinks resolves
 * table names from metadata and stores the network IO and analyst in static fields. For every
 * start service node and every route of the end subnetwork it runs a withinCost search, limited by
 * RestrictLinksToSpecifiedLinksConstraint and stopped by GoalNodeFilter, and batch-inserts one
 * link per search that finds a path.
 */
package oracle.spatial.network.apps.multimodal;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODGoalNode;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalPath;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

/**
 * Holds no instance state of its own; analyst and networkIO are static, so every instance shares
 * them and each createTransferLinks call replaces them.
 */
public class MMTransferLinksGenerator {
    private final static Logger logger = Logger.getLogger(MMTransferLinksGenerator.class.getName());
    /**
     * Formats with at most six fraction digits, for example 1.23456789 becomes 1.234568.
     */
    private static final NumberFormat formatter = new DecimalFormat("#.######");
    private static int NUMRECORDLIMIT      = 100;
    /**
     * Category 1 holds the per-link data that the link-type constraint reads.
     */
    private static int MM_PRETLINK_USERDATA_CATEGORY = 1;
    /**
     * Returned by both the constraint and the goal filter, so the analyst is told that categories
     * 0 and 1 are both needed.
     */
    private final static int[] userDataCategories = { 0, MM_PRETLINK_USERDATA_CATEGORY };
    private static NetworkAnalyst analyst = null;
    private static NetworkIO networkIO = null;

    public MMTransferLinksGenerator()
    {
    }

    /**
     * Matches the name without regard to case; an unknown name or null falls through to 7, the
     * same level as ERROR, because equalsIgnoreCase(null) is false.
     */
    private static void setLogLevel(String logLevelStr) {
        if ("FATAL".equalsIgnoreCase(logLevelStr))
                        Logger.setGlobalLevel(9);
                else if ("ERROR".equalsIgnoreCase(logLevelStr))
                        Logger.setGlobalLevel(7);
                else if ("WARN".equalsIgnoreCase(logLevelStr))
                        Logger.setGlobalLevel(5);
                else if ("INFO".equalsIgnoreCase(logLevelStr))
                        Logger.setGlobalLevel(4);
                else if ("DEBUG".equalsIgnoreCase(logLevelStr))
                        Logger.setGlobalLevel(3);
                else if ("FINEST".equalsIgnoreCase(logLevelStr))
                        Logger.setGlobalLevel(0);
                else
                        Logger.setGlobalLevel(7);
    }

    /**
     * Returns links whose start and end nodes both lie in partitionId, read from the temporary
     * link table's snode_pid and enode_pid columns; on any exception the trace is printed and the
     * links read so far are returned, so an error looks like an empty partition.
     */
    private  static Vector getInternalLinksInPartition(Connection conn, String linkTableName, int partitionId) {
        Vector links = new Vector();
        try {
            // A table name cannot be a bind parameter, so it is quoted and concatenated, while the
            // partition id is bound below.
            linkTableName=Util.enquoteTableName(conn, linkTableName);
            PreparedStatement stmt = conn
                    .prepareStatement(""
                            + "SELECT "
                            + "l.link_id,l.link_type, l.cost "
                            + " FROM " +linkTableName+ " l "
                            + " WHERE  l.snode_pid = l.enode_pid"
                            + " AND  l.snode_pid = ?");

            stmt.setInt(1, partitionId);

            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                long linkId = rs.getLong(1);
                int linkType= rs.getInt(2);
                double cost     = rs.getDouble(3);
                links.add(new MultimodalLink(linkId, linkType, cost, 0));
            } //while
            stmt.close();
            rs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return links;
    }

    /**
     * Returns links that start in partitionId and end in some other partition; errors are handled
     * as in getInternalLinksInPartition.
     */
    private static Vector getBoundaryOutLinksForPartition(Connection conn, String linkTableName, int partitionId) {
        Vector links = new Vector();
        try {
            linkTableName=Util.enquoteTableName(conn, linkTableName);
            PreparedStatement stmt = conn
                    .prepareStatement(""
                            + "SELECT "
                            + "l.link_id,l.link_type, l.cost  "
                            + " FROM " +linkTableName+ " l "
                            + " WHERE  l.snode_pid <> l.enode_pid"
                            + " AND  l.snode_pid = ? "); 

            stmt.setInt(1, partitionId);

            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                long linkId = rs.getLong(1);
                int linkType= rs.getInt(2);
                double cost = rs.getDouble(3);
                links.add(new MultimodalLink(linkId, linkType, cost, 0));
            } //while
            stmt.close();
            rs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return links;
    }

    /**
     * Returns links that end in partitionId and start elsewhere, so a link crossing partitions
     * appears here for its end partition and in the out set for its start partition.
     */
    private static Vector getBoundaryInLinksForPartition(Connection conn, String linkTableName, int partitionId) {
        Vector links = new Vector();
        try {
            linkTableName=Util.enquoteTableName(conn, linkTableName);
            PreparedStatement stmt =
                conn.prepareStatement(""
                        + "SELECT "
                        + "l.link_id,l.link_type, l.cost "
                        + " FROM " +linkTableName+ " l "
                        + " WHERE  l.snode_pid <> l.enode_pid"
                        + " AND  l.enode_pid = ? "); 
            stmt.setInt(1, partitionId);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                long linkId = rs.getLong(1);
                int linkType= rs.getInt(2);
                double cost     = rs.getDouble(3);
                links.add(new MultimodalLink(linkId, linkType, cost, 0));
            } //while
            rs.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return links;
    }

    /**
     * Expects the temporary link table filled by writePreTransferLinkUserDataForAllPartition. It
     * writes one blob row for the partition: int partitionId, int record count, then one 20-byte
     * record per link (long id, int type, double cost) in the order internal, outgoing, incoming.
     * Example: 3 internal, 2 out and 1 in give count 6 and 8 + 6*20 = 128 bytes.
     */
    public void writePreTransferLinkUserData(Connection conn, String networkName,
                                               String userDataTableName, String tempLinkTableName, int partitionId) {
        int cnt =0;
        int numLinks=0;
        Vector paths = null;
        try {
            Util.checkSQLName(networkName, 128);

            userDataTableName = Util.enquoteTableName(conn, userDataTableName);
            tempLinkTableName=Util.enquoteTableName(conn, tempLinkTableName);

            Vector linksInPartition=new Vector();
            Vector nodeIds = new Vector();

            // All three link sets are read before the insert, so the blob row is written only
            // after the queries finish.
            Vector internalLinksInPartition=
                getInternalLinksInPartition(conn, tempLinkTableName, partitionId);
            Vector boundaryOutLinksforPartition=
                getBoundaryOutLinksForPartition(conn, tempLinkTableName, partitionId);
            Vector boundaryInLinksforPartition=
                getBoundaryInLinksForPartition(conn, tempLinkTableName, partitionId);

            // With auto-commit off, the inserted row, its locked select and the stream writes
            // commit together at the end of this method.
            conn.setAutoCommit(false);
            // EMPTY_BLOB() creates a writable locator; the row is then selected FOR UPDATE to lock
            // it and obtain that locator.
            PreparedStatement stmt =
                conn.prepareStatement("INSERT INTO " + userDataTableName +
                                        " (partition_id, blob) "+
                                        " VALUES  (?, EMPTY_BLOB())");
            stmt.setInt(1, partitionId);
            int num = stmt.executeUpdate();
            System.out.println(num+" row(s) updated");
            stmt.close();

            // Selecting by partition_id assumes one row per partition, which holds because the
            // caller recreates the table before looping over partitions.
            stmt = conn.prepareStatement("SELECT blob " +
                                        "FROM " + userDataTableName +
                                        " WHERE partition_id = ? "+
                                        " FOR UPDATE");
            stmt.setInt(1, partitionId);
            ResultSet rset = stmt.executeQuery();
            rset.next();
            Blob blob =  rset.getBlob(1);
            stmt.close();
            // Writing starts at position 1, the start of the blob.
            OutputStream blobOutputStream = blob.setBinaryStream(1l);

            DataOutputStream dos = new DataOutputStream(blobOutputStream);

            dos.writeInt(partitionId);

            int size = 0;
            // A partition with no internal links throws here after the partition id is written but
            // before the count; the catch at the end of this method prints it, and the caller's
            // loop goes on to the next partition.
            if(internalLinksInPartition != null && internalLinksInPartition.size() != 0) {
                size = internalLinksInPartition.size()+
                    boundaryOutLinksforPartition.size()+
                    boundaryInLinksforPartition.size();
            }
            else 
            {
                throw 
                    new Exception("No internal links in partition "+partitionId);
            }
            System.out.println("Partition ID : " + partitionId + 
                             "; Internal links :: " +internalLinksInPartition.size() + 
                             "; In-boundary Links :: " +boundaryInLinksforPartition.size() +
                             "; Out-boundary links :: " +boundaryOutLinksforPartition.size()+
                             "; Total :: " + size
                             );
            // Readers use this count to know how many 20-byte records follow; it is the sum of the
            // three set sizes.
            dos.writeInt(size);

            MultimodalLink link;
            System.out.println("***Generating user data information for Links for partition "+partitionId+"***");
            if(internalLinksInPartition.size() > 0) {
                // DataOutputStream writes big-endian: 8 bytes for the id, 4 for the type, 8 for
                // the cost.
                for(int ii=0; ii < internalLinksInPartition.size(); ii++) {
                    link = (MultimodalLink)internalLinksInPartition.elementAt(ii);

                    dos.writeLong(link.getLinkId());
                    dos.writeInt(link.getLinkType());
                    dos.writeDouble(link.getCost());
                    cnt++;
                }
            }
            if(boundaryOutLinksforPartition.size() > 0) {
                for(int ii=0; ii < boundaryOutLinksforPartition.size(); ii++) {
                    link = (MultimodalLink)boundaryOutLinksforPartition.elementAt(ii);

                    dos.writeLong(link.getLinkId());
                    dos.writeInt(link.getLinkType());
                    dos.writeDouble(link.getCost());
                    cnt++;
                }
            }
            if(boundaryInLinksforPartition.size() > 0) {
                for(int ii=0; ii < boundaryInLinksforPartition.size(); ii++) {
                    link = (MultimodalLink)boundaryInLinksforPartition.elementAt(ii);

                    dos.writeLong(link.getLinkId());
                    dos.writeInt(link.getLinkType());
                    dos.writeDouble(link.getCost());

                    cnt++;
                }
            }
            // Closing the data stream flushes it into the blob stream, which must happen before
            // the commit so the bytes are part of this transaction.
            dos.close();
            blobOutputStream.close();
            rset.close();
            conn.commit();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the user-data table and the temporary link table for the network, then writes one
     * blob per partition in ascending partition id order. Source table names come from the network
     * name plus the suffixes _LINK$ and _PART$.
     */
    public void writePreTransferLinkUserDataForAllPartition(Connection conn, String networkName, 
                                               String userDataTableName) throws SQLException {
        String logLevelStr = "ERROR";
        // Replaces networkName with the value that checkSQLName returns after checking it against
        // a 128-character limit.
        networkName=Util.checkSQLName(networkName, 128);

        userDataTableName = Util.enquoteTableName(conn, userDataTableName);
        String nodeTableName = networkName + "_NODE$";
        String linkTableName = networkName + "_LINK$";
        String partitionTableName = networkName + "_PART$";

        Vector paths = null; 
        try {
            // An existing user-data table is dropped with PURGE, so all earlier blobs are lost on
            // every run.
            boolean exists = tableExists(conn, userDataTableName);
            if(exists) {
                System.out.println("User Data blob Table does exists.");
                System.out.println("Dropping user data table");
                PreparedStatement stmt =
                    conn.prepareStatement("drop table "+userDataTableName+" purge");
                ResultSet rset = stmt.executeQuery();
                conn.commit();
                rset.close();
                stmt.close();
            }
            // One row per partition: the partition id and its blob.
            PreparedStatement stmt = 
                conn.prepareStatement("CREATE TABLE " + userDataTableName +
                                      " (partition_id number, "+
                                      "blob BLOB)");
            ResultSet rset = stmt.executeQuery();
            conn.commit();
            rset.close();
            stmt.close();

            String tempLinkTableName = networkName + "_TEMP_LINK$";

            // The temporary table is likewise rebuilt from scratch each run.
            exists = tableExists(conn, tempLinkTableName);
            if(exists) {
                stmt = 
                conn.prepareStatement("DROP TABLE "+tempLinkTableName+" PURGE");
                rset = stmt.executeQuery();
                conn.commit();
                rset.close();
                stmt.close();
            }
            stmt =
                conn.prepareStatement("CREATE TABLE " + tempLinkTableName +
                                        " (link_id number, link_type number, start_node_id number,"+
                                        " end_node_id number, cost number, "+
                                        " snode_pid number, enode_pid number) "+
                                        " NOLOGGING");
            rset = stmt.executeQuery();
            conn.commit();
            rset.close();
            stmt.close();

            // Joins the link table with the partition table twice, once per end node, to tag each
            // link with both partitions. Example: link 7 from node 10 in partition 1 to node 20 in
            // partition 2 becomes snode_pid 1, enode_pid 2, making it an out link of partition 1
            // and an in link of partition 2. Links whose end node has no partition row are dropped
            // by the inner join.
            stmt =
                conn.prepareStatement("INSERT INTO " + tempLinkTableName +
                                        " (link_id, link_type, start_node_id,  end_node_id, cost, snode_pid, enode_pid) "+
                                        " SELECT t1.link_id,t1.link_type,t1.start_node_id,t1.end_node_id, "+
                                        " t1.cost, t2.partition_id, t3.partition_id " +
                                        " FROM " + linkTableName + " t1, " + partitionTableName +" t2, "+
                                                partitionTableName + " t3 "+
                                        " WHERE t1.start_node_id = t2.node_id AND t1.end_node_id = t3.node_id");
            rset = stmt.executeQuery();
            conn.commit();
            rset.close();
            stmt.close();

            // Each partition is handled on the same connection, and each call commits its own blob
            // row.
            stmt =
                conn.prepareStatement("SELECT distinct partition_id "+
                                      " FROM " + partitionTableName +
                                      " ORDER BY partition_id");
            rset = stmt.executeQuery();

            while(rset.next()) {
                int partitionId = rset.getInt(1);
                writePreTransferLinkUserData(conn, networkName, userDataTableName,
                                               tempLinkTableName, partitionId);
            }
            rset.close();
            stmt.close();
        } catch(Exception e) { 
            e.printStackTrace();
        }
    }


    /**
     * The route table defaults to <subnetwork>_ROUTE$ and is replaced by
     * multimodal_component_metadata's value when a row exists; names are compared in upper case.
     * Returns the distinct route ids as Integers in ascending order, or the ids read so far if an
     * error is printed.
     */
    public static Vector findAllRoutes(Connection conn, String networkName, String subnetworkName) {
        Vector routeIds = new Vector();
        try {
            networkName=Util.checkSQLName(networkName, 128);
            subnetworkName=Util.checkSQLName(subnetworkName, 128);
            String routeTableName = subnetworkName +"_ROUTE$";
            PreparedStatement stmt2 = conn.prepareStatement("SELECT route_table_name FROM multimodal_component_metadata "+
                     " WHERE upper(network_name) = ? AND upper(subnetwork_name) = ?");
            stmt2.setString(1, networkName.toUpperCase());
            stmt2.setString(2, subnetworkName.toUpperCase());
            ResultSet rs2 = stmt2.executeQuery();
            if (rs2.next()) {
                routeTableName = rs2.getString(1);
            }
            rs2.close();
            stmt2.close();
            // Checked again because the name now comes from a table row rather than from the
            // caller.
            routeTableName = Util.checkSQLName(routeTableName, 128);
            PreparedStatement stmt = conn.prepareStatement("SELECT distinct route_id FROM "+routeTableName+
                " ORDER BY route_id");
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                routeIds.add(rs.getInt(1));
            }
            rs.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return routeIds;
    }

    /**
     * Joins the subnetwork's node table with METRO_BUS_STOP_NODE_ID_MAP to get the nodes on
     * routeId. It returns them as Longs encoded with the same formula that createTransferLinks
     * uses for start nodes, so the goal filter compares ids of the same form.
     */
    public static Vector findAllNodesInRoute(Connection conn, String networkName, String subnetworkName, int subnetworkId, int routeId) {
        Vector nodeIds = new Vector();
        try {
            networkName=Util.checkSQLName(networkName, 128);
            subnetworkName=Util.checkSQLName(subnetworkName, 128);
            String nodeTableName = subnetworkName +"_NODE$";
            PreparedStatement stmt = conn.prepareStatement("SELECT t1.node_id FROM "+nodeTableName+" t1,  METRO_BUS_STOP_NODE_ID_MAP t2 "+
                " WHERE t1.node_id = t2.node_id AND t2.route_id = ? ");
            stmt.setInt(1, routeId);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // Computed in long arithmetic: subnetwork 2 and node 15 give 2*1000000000000 + 15
                // + 1 = 2000000000016.
                nodeIds.add((long)subnetworkId * 1000000000000L + rs.getLong(1) + 1);
            }
            rs.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nodeIds;
    }

    /**
     * Rebuilds transferLinkTable and fills it with links from the start subnetwork's service nodes
     * to route nodes of the end subnetwork. cost bounds each search; constant divides the found
     * cost to give the stored cost. The connection is closed before returning, even after an
     * error, so callers cannot reuse it.
     */
    public void createTransferLinks(Connection conn, String networkName, String startSubnetwork, String endSubnetwork, String transferLinkTable, int cost, double constant) throws SQLException {
        // The configuration is loaded through the system class loader, so it must be on the
        // application class path.
        String configFile = "oracle/spatial/network/apps/multimodal/LODConfigs.xml";
        String logLevelStr = "ERROR";

        networkName=Util.checkSQLName(networkName, 128);
        startSubnetwork=Util.checkSQLName(startSubnetwork, 128);
        endSubnetwork=Util.checkSQLName(endSubnetwork, 128);
        transferLinkTable=Util.enquoteTableName(conn, transferLinkTable);

        // Defaults built from the subnetwork and network names; each metadata lookup below
        // replaces its default only when a row is found.
        String startServiceNode = startSubnetwork +"_SERVICE_NODE$";
        String endServiceNode = endSubnetwork +"_SERVICE_NODE$";
        String linkTableName = networkName + "_LINK$";
        String partitionTableName = networkName + "_PART$";
        String sql = null;
        Vector links = new Vector();
        LogicalSubPath[] paths = null;
        Vector network = null;
        Vector predLinkUserDataSchema = null;
        double costScale = 0.0;
        boolean exists = false;
        try {
            setLogLevel(logLevelStr);
            InputStream config =  ClassLoader.getSystemResourceAsStream(configFile);
            LODNetworkManager.getConfigManager().loadConfig(config);
            System.out.println("Create transfer links : " + networkName + "  " + configFile);

            //--
            PreparedStatement stmt2 = conn.prepareStatement("SELECT service_node_table_name  FROM multimodal_component_metadata "+
                                     " WHERE upper(network_name) = ? AND upper(subnetwork_name) =?");
            stmt2.setString(1, networkName.toUpperCase());
            stmt2.setString(2, startSubnetwork.toUpperCase());
            ResultSet rs2 = stmt2.executeQuery();
            // Only the first matching row is used; with none, the <start>_SERVICE_NODE$ default
            // remains.
            if (rs2.next()) {
                startServiceNode = rs2.getString(1);
            }
            rs2.close();
            stmt2.close();
            startServiceNode = Util.checkSQLName(startServiceNode, 128);
            System.out.println("1. Service node table: " + startServiceNode);
            
            //--
            stmt2 = conn.prepareStatement("SELECT service_node_table_name  FROM multimodal_component_metadata "+
                                     " WHERE upper(network_name) = ? AND upper(subnetwork_name) =?");
            stmt2.setString(1, networkName.toUpperCase());
            stmt2.setString(2, endSubnetwork.toUpperCase());
            rs2 = stmt2.executeQuery();
            if (rs2.next()) {
                endServiceNode = rs2.getString(1);
            }
            rs2.close();
            stmt2.close();
            System.out.println("2. Service node table: " + endServiceNode);
            
            // Checked after the metadata value may have replaced the default.
            endServiceNode = Util.checkSQLName(endServiceNode, 128);
        
            //--
            int startSubnetworkId = 1;
            // The id defaults to 1 when ndm_component_network_metadata has no row for the start
            // subnetwork; the end id below uses the same default.
            stmt2 = conn.prepareStatement("SELECT subnetwork_id  FROM ndm_component_network_metadata "+
                                     " WHERE upper(network_name) = ? AND upper(subnetwork_name) =?");
            stmt2.setString(1, networkName.toUpperCase());
            stmt2.setString(2, startSubnetwork.toUpperCase());
            rs2 = stmt2.executeQuery();
            if (rs2.next()) {
                startSubnetworkId = rs2.getInt(1);
            }
            rs2.close();
            stmt2.close();
            System.out.println("3. Subnetwork ID: " + startSubnetworkId);
            
            //--
            int endSubnetworkId = 1;
            stmt2 = conn.prepareStatement("SELECT subnetwork_id  FROM ndm_component_network_metadata "+
                                     " WHERE upper(network_name) = ? AND upper(subnetwork_name) =?");
            stmt2.setString(1, networkName.toUpperCase());
            stmt2.setString(2, endSubnetwork.toUpperCase());
            rs2 = stmt2.executeQuery();
            if (rs2.next()) {
                endSubnetworkId = rs2.getInt(1);
            }
            rs2.close();
            stmt2.close();
            System.out.println("4. Subnetwork ID: " + endSubnetworkId);
            //--
            stmt2 = conn.prepareStatement("SELECT link_table_name  FROM ndm_aggr_network_metadata "+
                                     " WHERE upper(network_name) = ? ");
            // Takes the network's link table name from the aggregate metadata, replacing the
            // <network>_LINK$ default.
            stmt2.setString(1, networkName.toUpperCase());
            rs2 = stmt2.executeQuery();
            if (rs2.next()) {
                linkTableName = rs2.getString(1);
            }
            rs2.close();
            stmt2.close();
            linkTableName = Util.checkSQLName(linkTableName, 128);
            System.out.println("5. Link table: " + linkTableName);
            
            //--
            stmt2 = conn.prepareStatement("SELECT partition_table_name  FROM user_sdo_network_metadata "+
                                     " WHERE upper(network) = ? ");
            // The partition table name comes from user_sdo_network_metadata, replacing the
            // <network>_PART$ default.
            stmt2.setString(1, networkName.toUpperCase());
            rs2 = stmt2.executeQuery();
            if (rs2.next()) {
                partitionTableName = rs2.getString(1);
            }
            rs2.close();
            stmt2.close();
            partitionTableName = Util.checkSQLName(partitionTableName, 128);
            System.out.println("6. Partition table: " + partitionTableName);
            
            //--
        
            networkIO = LODNetworkManager.getCachedNetworkIO(conn, networkName, networkName, null);

            analyst = LODNetworkManager.getNetworkAnalyst(networkIO);

            // An existing transfer table is dropped with PURGE, so each call discards earlier
            // transfer links.
            exists = tableExists(conn, transferLinkTable);
            
            if(exists) {
                PreparedStatement stmt3 =
                    conn.prepareStatement("DROP TABLE "+transferLinkTable+" PURGE");
                ResultSet rset3 = stmt3.executeQuery();
                logger.info("Existing transfer links table dropped.");
                rset3.close();
                stmt3.close();
            }
            logger.info("***Creating transfer links table***");
            
            // geometry is never filled by the insert below and stays null.
            PreparedStatement stmt1 =
                conn.prepareStatement("CREATE TABLE " + transferLinkTable +
                                      "(link_id number, "+
                                      "start_node_id number,"+
                                      "end_node_id number,"+
                                      "start_network_id number, "+
                                      "end_network_id number, "+
                                      "cost number,"+
                                      "length number, "+
                                      "link_level number, "+
                                      "link_type number, "+
                                      "geometry mdsys.sdo_geometry, "+
                                      "s number) "+
                                      " NOLOGGING");
            ResultSet rset = stmt1.executeQuery();
            rset.close();
            stmt1.close();
            System.out.println("*****BEGIN: Finding transfer links*****");
            int cnt = 0;
            // Batches are committed explicitly: every time more than 500 new links pile up, and
            // after each start node.
            conn.setAutoCommit(false);
            long nodeId1 = -1;

            Vector linkTypeV = new Vector();

            // Links of types 1 and 3 are allowed; a link whose category-1 data carries any other
            // type is refused during the search.
            linkTypeV.add(new Integer(1));
            linkTypeV.add(new Integer(3));

           LODNetworkConstraint  validLinkLODConstraint =
                          new RestrictLinksToSpecifiedLinksConstraint(linkTypeV, MM_PRETLINK_USERDATA_CATEGORY);
            analyst.resetCostCalculators();
            // Reads every node of the start service-node table in ascending order and encodes it,
            // for example subnetwork 1 and node 42 give 1000000000043.
            PreparedStatement stmt = conn.prepareStatement("SELECT t1.node_id FROM "+startServiceNode+" t1 "+
                                                           " ORDER BY t1.node_id ");
            ResultSet rs = stmt.executeQuery();
            Vector startNodes = new Vector();
            int startNodeId = 0; 
            while (rs.next()) {
                startNodeId = rs.getInt(1);
                startNodes.add((long)startSubnetworkId * 1000000000000L + rs.getLong(1) + 1);
            }
            rs.close();
            stmt.close();
            long c_time = System.currentTimeMillis();
            int startNodeNumber = 0;
            int cnt2 = 0;
            int prevCnt = 0;
            int bus_stop = 0;
            System.out.println("START : withincost");
            c_time = System.currentTimeMillis();
            // Routes are read once, but the nodes of each route are queried again for every start
            // node, so the node query runs startNodes × routes times.
            Vector routes = findAllRoutes(conn, networkName, endSubnetwork);
            // The ten placeholders are bound in the listed column order, so position 6 is cost and
            // position 5 is s.
            PreparedStatement stmt5 = conn.prepareStatement("INSERT /*+ APPEND */ INTO " + transferLinkTable + 
                                    " (link_id, start_node_id, end_node_id,"+
                                    "length, s, cost, start_network_id,  "+
                                    "end_network_id, link_level, link_type)"+
                                    " VALUES  (?,?,?,?,?,?,?,?,?,?) ");
            // At most one transfer link is produced per pair of start node and route, because only
            // the first path of each search is kept: 40 start nodes and 12 routes give at most 480
            // rows.
            for (int i = 0; i < startNodes.size(); i++) {
                for (int k = 0; k < routes.size(); k++) {
                    int routeId = (int)(Integer)routes.elementAt(k);
                    Vector endNodes = findAllNodesInRoute(conn, networkName, endSubnetwork, endSubnetworkId, routeId);
                    System.out.println("Start Node number: " + (i + 1) + " End route = " + routeId +
                                        " Number of nodes in route = " + endNodes.size());
                    // A new filter per route limits the goals to that route's encoded nodes.
                    GoalNodeFilter filter = new GoalNodeFilter(endNodes, MM_PRETLINK_USERDATA_CATEGORY);
                    nodeId1 = ((Long)startNodes.elementAt(i)).longValue();
                    PointOnNet networkLoc = new PointOnNet(nodeId1);
                    paths = null;
                    // Searches outward from the start node up to cost, under the link-type
                    // constraint, with the route's nodes as goals.
                    paths = analyst.withinCost(networkLoc, cost, validLinkLODConstraint, filter);
                    if ((paths != null) && (paths.length > 0)) {
                        LogicalSubPath subpath;
                        System.out.println("Start Node "+nodeId1+" To route "+
                                            routeId+"  "+paths.length+" paths");
                        long startId = -1;
                        long endId = -1;
                        double linkCost = 0.0;
                        cnt++;
                        // The link's ends and cost come from the first path's reference path;
                        // getCosts()[0] is its first cost value.
                        subpath = paths[0];
                        LogicalPath path = subpath.getReferencePath();
                        startId = path.getStartNodeId();
                        endId = path.getEndNodeId();
                        linkCost = path.getCosts()[0];

                        // link_id is the running count 1, 2, 3, and so on across all start nodes
                        // and routes.
                        stmt5.setLong(1, cnt);
                        stmt5.setLong(2, startId);
                        stmt5.setLong(3, endId);
                        // length holds the raw path cost, s holds constant, and cost is their
                        // quotient, for example 300 / 60 = 5.0; constant must be non-zero to give
                        // a finite cost.
                        stmt5.setDouble(4, linkCost);
                        stmt5.setDouble(5, constant);
                        stmt5.setObject(6, linkCost / constant);
                        // Network ids are the queried subnetwork ids; fixed column values:
                        // link_level 1, link_type 5.
                        stmt5.setInt(7, startSubnetworkId);
                        stmt5.setInt(8, endSubnetworkId);
                        stmt5.setInt(9, 1);
                        stmt5.setInt(10, 5);
                        stmt5.addBatch();
                    } //if
                    // Flushes when more than 500 links were added since the last flush, for
                    // example cnt 501 and prevCnt 0.
                    if((cnt-prevCnt)>500) {
                        stmt5.executeBatch();
                        prevCnt = cnt;
                        System.out.println("Link Count = " + cnt + "   Prev Link Count = " + prevCnt);
                        conn.commit();
                    } //if
                } //for route
                // Flushes what is left after all routes of one start node, so each start node's
                // links are committed before the next begins.
                stmt5.executeBatch();
                conn.commit();
            } //for
            // Runs the batch one last time after the loops before the final commit.
            stmt5.executeBatch();
            c_time = System.currentTimeMillis();
            rs.close();
            stmt.close();
            stmt1.close();
            stmt5.close();
            System.out.println();
            conn.commit();
            logger.info("Number of transfer links : " + cnt);
            logger.info("*****END: Finding Transfer Links*****");
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Closed on both the success and error paths; any close error is ignored.
        if (conn != null) {
           try {
              if (conn != null)
                 conn.close();
           } catch (Exception e) {}
        }
    }

    /**
     * Counts rows in the TAB catalog view whose TNAME matches the upper-cased name; any error is
     * printed and reported as false.
     */
    private static boolean tableExists(Connection conn, String tableName) {
        boolean exists = false;
        try {
            tableName = tableName.toUpperCase();
            tableName=Util.checkSQLName(tableName, 128);
            PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM TAB WHERE TNAME = ? ");

            stmt.setString(1, tableName);

            ResultSet rset = stmt.executeQuery();

            while (rset.next()) {
                int cnt = rset.getInt(1);
                if (cnt != 0)
                    exists = true;
            }
            rset.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(exists);
    }

    /**
     * Lets a link through when it has no category-1 user data or when that data's link type is in
     * the allowed list; a missing next link also passes.
     */
    private static class RestrictLinksToSpecifiedLinksConstraint  implements LODNetworkConstraint {

      private int mmPretLinkUserDataCategory = -1;

      Vector requiredLinkTypes = new Vector();
  
      public RestrictLinksToSpecifiedLinksConstraint(Vector linkTypes, int mmPretLinkUserDataCategory) {

          this.mmPretLinkUserDataCategory = mmPretLinkUserDataCategory;
          requiredLinkTypes.addAll(linkTypes);
      }
  
      /**
       * With types 1 and 3 allowed, a link typed 1 passes, a link typed 2 is refused, and a link
       * with no category-1 data passes.
       */
      public boolean isSatisfied(LODAnalysisInfo info) {
          int c = 0;
          LogicalLink nextLink = info.getNextLink();
          if (nextLink == null)
              return true;
          
          int linkType = 0;
          if(nextLink.getCategorizedUserData().getUserData(mmPretLinkUserDataCategory) != null) {
              // Element 0 of the category-1 user data (a MultimodalLinkUserData) is the link type;
              // it must be an Integer, or the cast throws during analysis.
              linkType = (Integer)(nextLink.getCategorizedUserData().getUserData(mmPretLinkUserDataCategory).get(0));
              // The int is boxed to an Integer, so it matches the Integers in requiredLinkTypes
              // through equals.
              return requiredLinkTypes.contains(linkType);
          }
          else    
              return true;
      }
  
      /**
       * Nodes are never reported as partly expanded and no user objects are kept, so this
       * constraint has no per-search state for reset to clear.
       */
      public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info) {return false;}
  
      public boolean isNextNodePartiallyExpanded(LODAnalysisInfo info) {return false;}
  
      public int getNumberOfUserObjects() {return 0;}
  
      /**
       * Returns the shared static array of categories 0 and 1.
       */
      public int[] getUserDataCategories() {return userDataCategories;}
  
      public void setNetworkAnalyst(NetworkAnalyst networkAnalyst){}
  
      public void reset() {}
    }
    
   /**
    * Marks a node as a goal when its id is in the list given to the constructor; a null node also
    * counts as a goal.
    */
   public static class GoalNodeFilter implements LODGoalNode
   {
     private int mmPretLinkUserDataCategory = -1;
     /**
      * Holds the Long ids from findAllNodesInRoute; contains compares with equals, so a node id
      * must box to a Long of the same value to match.
      */
     Vector goalNodes = new Vector();
 
     /**
      * Copies the given ids into its own vector, so later changes to the caller's vector do not
      * affect this filter.
      */
     public GoalNodeFilter(Vector nodeIds, int mmPretLinkUserDataCategory)
     {
       this.mmPretLinkUserDataCategory = mmPretLinkUserDataCategory;
       goalNodes.addAll(nodeIds);
     }
 
     public boolean isGoal(LogicalNetNode node)
     {
       boolean goalNode = false;
       if (node == null) {
         return true;
       }
       // Vector.contains scans the whole list, so each check takes time in proportion to the
       // number of nodes on the route.
       if (goalNodes.contains(node.getId()))
         goalNode = true;
       return goalNode;
     }
 
     public int[] getUserDataCategories() {
       return userDataCategories;
     }
 
     /**
      * The analyst is not needed, since goals depend only on node ids.
      */
     public void setNetworkAnalyst(NetworkAnalyst networkAnalyst)
     {
     }
   }
 
}
