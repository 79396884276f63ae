/*
 * Builds two derived data sets for a multimodal transit network stored in the database: binary
 * user-data blobs, one per partition, that list service nodes and links, and a table of
 * inter-route transfer links found by cost-limited network searches.
 * writePreInterRouteLinkUserDataForAllPartition rebuilds the work tables (NODE_DETAILS, a
 * temporary link table tagged with start and end partition ids, and a fresh user data table). It
 * then calls writePreInterRouteLinkUserData once per partition, which reads that partition's rows
 * through the static query helpers and streams them into one blob row. createInterRouteLinks opens
 * the network through the LOD API and searches from each node of every route toward the nodes of
 * every other route, using the nested constraint and goal filter. It stores the cheapest paths it
 * finds as transfer links. The constraint and the filter report the same shared userDataCategories
 * array, and most failures are caught and printed rather than thrown.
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
import java.sql.Struct;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODGoalNode;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.SpatialPath;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

public class MMInterRouteLinkGenerator 
{
    /**
     * Used only by createInterRouteLinks for its progress messages; every other method reports
     * through System.out.
     */
    private static final Logger logger = Logger.getLogger(MMInterRouteLinkGenerator.class.getName());

    //LOD service related constants - UPDATE THEM APPROPRIATELY.
    private static int NUMRECORDLIMIT =100;
    /**
     * User data category that createInterRouteLinks hands to both the link-type constraint and the
     * goal filter, and the second entry of userDataCategories.
     */
    private static int MM_IR_LINK_USERDATA_CATEGORY =1;

    /**
     * Built once during class initialisation from the value MM_IR_LINK_USERDATA_CATEGORY has at
     * that moment; because that field is not final, a later assignment to it would not change this
     * array. Both nested classes return this same array instance.
     */
    private static final int[] userDataCategories = { 0 , MM_IR_LINK_USERDATA_CATEGORY};


    //Set the log level
    private static void setLogLevel(String logLevelStr)
    {
        // The name is matched case-insensitively and turned into a numeric global level. Any other
        // string falls through to 7, the same as ERROR, and so does null, because equalsIgnoreCase
        // called on a literal returns false for null. The only caller, createInterRouteLinks,
        // passes "ERROR".
        if ("FATAL".equalsIgnoreCase(logLevelStr))
        {
            Logger.setGlobalLevel(9);
        }
        else if ("ERROR".equalsIgnoreCase(logLevelStr))
        {
            Logger.setGlobalLevel(7);
        }
        else if ("WARN".equalsIgnoreCase(logLevelStr))
        {
            Logger.setGlobalLevel(5);
        }
        else if ("INFO".equalsIgnoreCase(logLevelStr))
        {
            Logger.setGlobalLevel(4);
        }
        else if ("DEBUG".equalsIgnoreCase(logLevelStr))
        {
            Logger.setGlobalLevel(3);
        }
        else if ("FINEST".equalsIgnoreCase(logLevelStr))
        {
            Logger.setGlobalLevel(0);
        }
        else
        {
            // Set default level to ERROR
            Logger.setGlobalLevel(7);
        }
    }

    /**
     * Returns one MultimodalNode per row of the node table whose partition_id equals partitionID,
     * in the order the database returns them. On any exception it prints the trace and returns the
     * nodes read so far, so the result is never null but may be empty or partial.
     */
    private static Vector getNodesInPartition(Connection conn, 
                                              String nodeTblName, 
                                              int partitionID) {
        
        Vector allServiceNodes = new Vector();
        HashMap stopToDepartureTimesMap = new HashMap();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        try 
        {
            String enquotednodetablename = Util.enquoteTableName(conn, nodeTblName);
            // The four columns are read back by position 1 to 4 below, so their order here must
            // match the getLong and getInt calls in the loop.
            PreparedStatement selectStmt = conn.prepareStatement("SELECT node_id, route_id, direction_id, node_type " +
                                             " FROM "+enquotednodetablename+
                                             " WHERE partition_id = ?");

            selectStmt.setInt(1, partitionID);
            ResultSet rs = selectStmt.executeQuery();

            while (rs.next()) 
            {
                long nodeID         = rs.getLong(1);
                int routeID         = rs.getInt(2);
                int directionID     = rs.getInt(3);
                int nodeType        = rs.getInt(4);
                allServiceNodes.add(new MultimodalNode(nodeID, routeID, directionID, nodeType));
            }
            rs.close();
            selectStmt.close();
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }

        return allServiceNodes;

    }

    /**
     * Collects links whose start and end partition are both partitionID. It needs a table with
     * snode_pid and enode_pid columns, such as the temporary link table built by
     * writePreInterRouteLinkUserDataForAllPartition. On an exception it returns whatever was read
     * so far, possibly an empty vector.
     */
    private static Vector getInternalLinksInPartition(Connection conn, 
                                                       String linkTblName, 
                                                       int partitionID) {

        Vector allInternalLinks = new Vector();
        try 
        {
            
            String enquotedlinktablename = Util.enquoteTableName(conn, linkTblName);
            PreparedStatement selectStmt = conn.prepareStatement("SELECT l.link_id,l.link_type, l.cost, l.route_id " +
                                                                " FROM "+enquotedlinktablename+" l " + 
                                                                " WHERE  l.snode_pid = l.enode_pid" +
                                                                " AND  l.snode_pid = ?");
            selectStmt.setInt(1, partitionID);
            ResultSet rs = selectStmt.executeQuery();
            while (rs.next()) 
            {
                  long linkID           = rs.getLong(1);
                  int linkType          = rs.getInt(2);
                  double linkCost       = rs.getDouble(3);
                  int routeID           = rs.getInt(4);
                  allInternalLinks.add(new MultimodalLink(linkID, linkType, linkCost, routeID));                       
            }
            selectStmt.close();
            rs.close();
            
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return allInternalLinks;
    }

    /**
     * Collects links that start in partitionID and end in another partition. A link that crosses
     * from partition 1 to partition 2 is returned here for partition 1 and by
     * getBoundaryInLinksForPartition for partition 2, so it appears in the blobs of both
     * partitions.
     */
    private static Vector getBoundaryOutLinksForPartition(Connection conn, 
                                                          String linkTblName, 
                                                          int partitionID) {        
        Vector allBoundaryOutLinks = new Vector();
        try 
        {
            String enquotedlinktablename = Util.enquoteTableName(conn, linkTblName);
            PreparedStatement selectStmt = conn.prepareStatement("SELECT l.link_id,l.link_type, l.cost, l.route_id " +
                                                                " FROM "+enquotedlinktablename+" l " + 
                                                                " WHERE  l.snode_pid <> l.enode_pid" +
                                                                " AND  l.snode_pid = ? ");                                            
            selectStmt.setInt(1, partitionID);
            ResultSet rs = selectStmt.executeQuery();
            while (rs.next()) 
            {
                  long linkID           = rs.getLong(1);
                  int linkType          = rs.getInt(2);
                  double linkCost       = rs.getDouble(3);
                  int routeID           = rs.getInt(4);
                  allBoundaryOutLinks.add(new MultimodalLink(linkID, linkType, linkCost, routeID));   
                               
            }
            selectStmt.close();
            rs.close();
            
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return allBoundaryOutLinks;
        
    }

    
    /**
     * Collects links that end in partitionID and start in another partition, the mirror of
     * getBoundaryOutLinksForPartition. Errors are printed and yield the rows read so far.
     */
    private static Vector getBoundaryInLinksForPartition(Connection conn, 
                                                  String linkTblName, 
                                                  int partitionID) {
       
        Vector allBoundaryInLinks = new Vector();      
            
        try 
        {            
            String enquotedlinktablename = Util.enquoteTableName(conn, linkTblName);
            PreparedStatement selectStmt = conn.prepareStatement("SELECT l.link_id,l.link_type, l.cost, l.route_id " +
                                                                " FROM "+enquotedlinktablename+" l " + 
                                                                " WHERE  l.snode_pid <> l.enode_pid" +
                                                                " AND  l.enode_pid = ? ");                                            
            selectStmt.setInt(1, partitionID);
            ResultSet rs = selectStmt.executeQuery();
            while (rs.next()) 
            {
                  long linkID           = rs.getLong(1);
                  int linkType          = rs.getInt(2);
                  double linkCost       = rs.getDouble(3);
                  int routeID           = rs.getInt(4);
                  allBoundaryInLinks.add(new MultimodalLink(linkID, linkType, linkCost, routeID)); 
            }
            rs.close();
            selectStmt.close();
            
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        } 
        return allBoundaryInLinks;       
    }

    /**
     * Writes one row (partition_id, blob) for the given partition. The blob holds an int partition
     * id, an int node count, then a 20-byte record per node (long id, int route, int direction,
     * int type), then an int link count and a 24-byte record per link (long id, int type, double
     * cost, int route). For example, 2 nodes and 3 links give 4 + 4 + 40 + 4 + 72 = 124 bytes. Any
     * exception rolls the row back.
     */
    public void writePreInterRouteLinkUserData(Connection conn,
                                                 String MMnetworkName, 
                                                 String MMsubNWName,
                                                 String userdataTableName,
                                                 String serviceNodeTableName,
                                                 String internalLinkTabName,
                                                 int partitionID) 
    {
           
        int numNodes =0;
        int numLinks =0;
        Blob userDataBlob = null;

        try 
        {
            //Check if the network name and subnetwork name as per naming convention
            Util.checkSQLName(MMnetworkName, 128);
            Util.checkSQLName(MMsubNWName, 128);
 
            String enquoteduserdatatablename = Util.enquoteTableName(conn, userdataTableName);
            String enquotedlinktablename = Util.enquoteTableName(conn, internalLinkTabName);
            String enquotednodetablename = Util.enquoteTableName(conn, serviceNodeTableName);

            Vector serviceNodes = new Vector();
            
            Vector tempLinks1 = new Vector();
            Vector tempLinks2 = new Vector();
            Vector links = new Vector();

            // Each helper catches its own errors, so a failed query shows up here as an empty
            // vector rather than an exception. An empty internal-link list then triggers the throw
            // further down.
            serviceNodes = getNodesInPartition(conn, enquotednodetablename, partitionID);
            tempLinks1 = getInternalLinksInPartition(conn, enquotedlinktablename, partitionID);
            tempLinks2 = getBoundaryOutLinksForPartition(conn, enquotedlinktablename, partitionID);
            links = getBoundaryInLinksForPartition(conn, enquotedlinktablename, partitionID);                

            //Disable auto commit            
            conn.setAutoCommit(false);

            // A blob column must hold a locator before bytes can be streamed into it, so the row
            // is created first with an empty blob. Auto commit is already off, so this insert and
            // the locking select below belong to one transaction.
            PreparedStatement insertStmt = 
                   conn.prepareStatement("INSERT INTO "+enquoteduserdatatablename +
                                        " (partition_id, blob) "+
                                        " VALUES " +
                                        " (?, EMPTY_BLOB())");
            //Insert a record with 0 size blob.
            insertStmt.setInt(1, partitionID);
            int rowcount = insertStmt.executeUpdate();
            System.out.println(rowcount + " row(s) updated");
            insertStmt.close();

            //Write the preComputeInfo to the user data table.
            PreparedStatement selectStmt = 
                    conn.prepareStatement("SELECT blob FROM "+enquoteduserdatatablename+
                                          " WHERE partition_id = ? "+ 
                                          " FOR UPDATE");
            selectStmt.setInt(1, partitionID);
            ResultSet rset = selectStmt.executeQuery();
            // The row inserted above is visible inside the same transaction, so next() is expected
            // to find it. If it does not, getBlob throws and the catch block rolls everything
            // back.
            rset.next();
            userDataBlob = rset.getBlob(1);
            selectStmt.close();


            // Writing starts at byte position 1, the first byte of the blob. DataOutputStream
            // writes every value big-endian with a fixed width, so a reader must use the same
            // types in the same order.
            OutputStream ostream = userDataBlob.setBinaryStream(1);
            DataOutputStream dostream = new DataOutputStream(ostream);

            // Header field one is the partition id, followed by the node count and the node
            // records.
            dostream.writeInt(partitionID);
           
            // An empty node list is only reported; the count 0 is still written, so the blob keeps
            // its layout with an empty node section.
            if (serviceNodes == null || serviceNodes.size() ==0) 
            {
                System.out.println("No service nodes in partition "+partitionID);
            } 
            System.out.println("Partition ID : "+partitionID+"; Nodes :: "+serviceNodes.size());
            // The count is written before the records, so a reader knows how many 20-byte node
            // records follow.
            dostream.writeInt(serviceNodes.size());

            System.out.println("***Generating user data information for nodes in partition "+partitionID+"***");
            if (serviceNodes.size() > 0) 
            {                    
                for (int i=0; i< serviceNodes.size(); i++) 
                {
                    MultimodalNode node = (MultimodalNode) serviceNodes.elementAt(i);
                    dostream.writeLong(node.getNodeID());
                    dostream.writeInt(node.getRouteNumber());
                    dostream.writeInt(node.getDirectionId());
                    dostream.writeInt(node.getNodeType());
                    numNodes++;
                }
            }

            // A partition with no internal links throws. The catch below then prints the error and
            // rolls back, so the half-written blob and the inserted row are discarded.
            if (tempLinks1 == null || tempLinks1.size() ==0) 
            {
                throw new Exception("No internal links in partition "+partitionID);
            } 

            // The link section covers internal, out-boundary and in-boundary links, written in
            // that order below, even though the message prints in-boundary before out-boundary.
            // For example, 5 internal, 2 out and 3 in links give a count of 10 followed by 10
            // records.
            int totalNumLinks= tempLinks1.size()+
                               tempLinks2.size()+
                               links.size();    
            
            System.out.println("Partition ID : "+partitionID+
                                "; Internal links :: "+tempLinks1.size()+
                                "; In-boundary Links :: "+links.size()+
                                "; Out-boundary links :: "+tempLinks2.size()+
                                "; Total :: "+totalNumLinks);

            dostream.writeInt(totalNumLinks);

            System.out.println("***Generating user data information for Links for partition "+partitionID+"***");       

            
            // Each link record is long id, int type, double cost and int route, 24 bytes; the
            // three loops below use the same record format.
            if (tempLinks1.size() > 0) 
            {                 
                for ( int i= 0; i<tempLinks1.size(); i++ )
                {
                    MultimodalLink link = (MultimodalLink)tempLinks1.elementAt(i);
                    dostream.writeLong(link.getLinkId());
                    dostream.writeInt(link.getLinkType());
                    dostream.writeDouble(link.getCost());
                    dostream.writeInt(link.getRouteId());
                    numLinks++;
                }
            }

            // Out-boundary links come second in the blob, right after the internal links.
            if (tempLinks2.size() > 0) 
            {                 
                for ( int i= 0; i<tempLinks2.size(); i++ )
                {
                    MultimodalLink link = (MultimodalLink)tempLinks2.elementAt(i);
                    dostream.writeLong(link.getLinkId());
                    dostream.writeInt(link.getLinkType());
                    dostream.writeDouble(link.getCost());
                    dostream.writeInt(link.getRouteId());
                    numLinks++;
                }
            }

            // In-boundary links come last, so a reader can only tell the three groups apart by
            // re-deriving partition ids; the blob stores just the combined count.
            if (links.size() > 0) 
            {                 
                for ( int i= 0; i<links.size(); i++ )
                {
                    MultimodalLink link = (MultimodalLink)links.elementAt(i);
                    dostream.writeLong(link.getLinkId());
                    dostream.writeInt(link.getLinkType());
                    dostream.writeDouble(link.getCost());
                    dostream.writeInt(link.getRouteId());
                    numLinks++;
                }
            }


            // The streams are closed before the commit so that every buffered byte reaches the
            // blob while the row is still locked in the open transaction.
            dostream.close();
            ostream.close();
            rset.close();
                                   
            //Release the lock on the row.
            conn.commit();
            
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            try 
            {
                conn.rollback();
            } 
            catch (SQLException se) 
            {
                se.printStackTrace();
            }
        } 
    }
    

    /**
     * Returns true when the TAB view lists at least one object with the upper-cased name. Any
     * exception, including a name rejected by checkSQLName, is printed and reported as false.
     */
    private static boolean tableExists(Connection conn, String tableName) 
    {
        boolean exists = false;
        try 
        {
            
            // TNAME is compared with the upper-cased name, so a table created under a quoted
            // mixed-case name is reported as absent.
            String trueTableName = Util.checkSQLName(tableName.toUpperCase(), 128);
                        
            PreparedStatement pstmt = conn.prepareStatement("SELECT COUNT(*) FROM TAB WHERE TNAME = ? ");
            pstmt.setString(1, trueTableName);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) 
            {       
                if (rs.getInt(1) != 0) 
                {
                     exists = true;
                }
            }
            rs.close();
            pstmt.close();
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }

        return exists;
    }

    /**
     * Runs the whole blob build. It reads table names from the multimodal metadata and rebuilds
     * NODE_DETAILS from service nodes of type 2. It recreates the user data table and builds a
     * temporary link table carrying each end's partition id. It then writes one blob per distinct
     * partition and drops the temporary link table. The name checks and enquote calls before the
     * try block are outside its catch, so their exceptions reach the caller.
     */
    public void writePreInterRouteLinkUserDataForAllPartition(Connection conn,
                                                              String MMNWName, 
                                                              String MMsubNWName, 
                                                              String serviceNodeTableName,
                                                              String internalLinkTabName,
                                                              String partitionTableName,
                                                              long itemIdDecrValue, 
                                                              long baseItemId, 
                                                              long stopNodeIdBase,
                                                              long stopNodeIdIncrementValue,
                                                              String userDataTablName) throws SQLException 
    {
        String logLevelStr = "ERROR";

        String trueTempLinkTableName = null;
        String trueServiceNodeTableName = null;
        String trueServiceLinkTableName = null;
        String trueConnectNodeTablename = null;

        String MM_NWName = Util.checkSQLName(MMNWName, 128);
        String MM_SubNWName = Util.checkSQLName(MMsubNWName, 128);
       
        String trueLinkTableNameInsideQuotes = Util.enquoteTableName(conn, internalLinkTabName);
        String trueServiceNodeTableNameInsideQuotes = Util.enquoteTableName(conn, serviceNodeTableName);
        String truepartitionTableNameInsideQuotes = Util.enquoteTableName(conn, partitionTableName);
        String trueUserDataTableNameInsideQuotes = Util.enquoteTableName(conn, userDataTablName);

        // These are fallback names. trueStopNodeTableNamewithoutQuotes is replaced by the metadata
        // value when a metadata row is found, and otherwise used as is in the NODE_DETAILS join.
        String trueServiceNodeTableNamewithoutQuotes = MM_SubNWName + "_SERVICE_NODE$";
        String trueServiceLinkTableNamewithoutQuotes = MM_SubNWName + "_SERVICE_LINK$";
        String trueStopNodeTableNamewithoutQuotes = MM_SubNWName + "_STOP_NODE_ID_MAP";
        String trueConnectNodeTableNamewithoutQuotes = MM_SubNWName + "_CONNECT_LINK$";


        Vector serviceNodeIds = new Vector();
        
        try 
        {

            //Get the metadata info
            PreparedStatement selectStmt = conn.prepareStatement("SELECT stop_node_map_table_name, service_node_table_name "+
                                                                 " FROM multimodal_component_metadata "+                                                                                                   
                                                                 " WHERE upper(network_name) = ?"+
                                                                 " AND upper(subnetwork_name) = ?");
            // Both sides are upper-cased, so the network and subnetwork names match regardless of
            // case. Only the first matching row is read.
            selectStmt.setString(1,MM_NWName.toUpperCase());
            selectStmt.setString(2,MM_SubNWName.toUpperCase());                          

            ResultSet rs = selectStmt.executeQuery();
            if(rs.next()) 
            {

                    trueStopNodeTableNamewithoutQuotes = Util.enquoteTableName(conn, rs.getString(1));
                    trueServiceNodeTableName = Util.enquoteTableName(conn, rs.getString(2));
        
            }
            rs.close();
            selectStmt.close();
            
            String nodedetailtablename = "NODE_DETAILS";

            // NODE_DETAILS is an unquoted fixed name in the current schema. It is dropped and
            // recreated on every run so that rows from an earlier run are not mixed in, and it is
            // left in place when the method ends.
            if (tableExists(conn, "NODE_DETAILS")) 
            {                                        
                // Drop tempNodeDetails table
                PreparedStatement dropStmt = conn.prepareStatement("DROP TABLE NODE_DETAILS PURGE");
                ResultSet dropRs = dropStmt.executeQuery();                    
                dropRs.close();
                dropStmt.close();
            }

            long modvalue = 1000000000000L;

            // Column order here does not matter for the insert below, which names its target
            // columns explicitly.
            PreparedStatement cStmt = 
                  conn.prepareStatement("CREATE TABLE "+nodedetailtablename+
                                        " (node_id number, route_id number, direction_id number, "+                                                 
                                                " stop_id number, node_type number, partition_id number)"+
                                        " NOLOGGING");

            ResultSet rset = cStmt.executeQuery();
            rset.close();
            cStmt.close();
            
            // Each service node is joined to its stop row, whose node id is derived
            // arithmetically, and to its partition row. Only nodes of node_type 2 that appear in
            // both tables are copied. Nodes missing from the partition table or the stop map are
            // left out, because all joins are inner joins.
            PreparedStatement insertStmt = 
                  conn.prepareStatement("INSERT /*+ APPEND */ INTO "+nodedetailtablename +
                                        " (node_id, route_id, direction_id, stop_id, partition_id, node_type) "+
                                        " SELECT"+
                                        " t1.node_id, t1.route_id, t2.direction_id, t2.stop_id, t3.partition_id, t1.node_type "+
                                        " FROM "+ trueServiceNodeTableNameInsideQuotes +" t1, " + trueStopNodeTableNamewithoutQuotes+" t2, "+truepartitionTableNameInsideQuotes+" t3 "+
                                        " WHERE mod(t1.node_id,:a)-:b = t2.node_id"+
                                        " AND  t1.node_id = t3.node_id"+
                                        " AND  t1.node_type=?");
            // The :a and :b placeholders are bound by position like the third '?'. For example,
            // with itemIdDecrValue 1000 and baseItemId 5, node 12345 gives mod(12345, 1000) - 5 =
            // 340 and joins to stop map node 340.
            insertStmt.setLong(1, itemIdDecrValue);
            insertStmt.setLong(2, baseItemId);
            insertStmt.setInt(3, 2);

            rset = insertStmt.executeQuery();
            rset.close();
            insertStmt.close();            

            // The same metadata row is read again, this time for the service link and connect link
            // table names.
            selectStmt = conn.prepareStatement("SELECT service_link_table_name, connect_link_table_name "+
                                                                " FROM multimodal_component_metadata "+                                                                                                   
                                                                " WHERE upper(network_name) = ?"+
                                                                " AND upper(subnetwork_name) = ?");
            selectStmt.setString(1,MM_NWName.toUpperCase());
            selectStmt.setString(2,MM_SubNWName.toUpperCase());                         

            rs = selectStmt.executeQuery();
            if(rs.next()) 
            {

                trueServiceLinkTableName = Util.enquoteTableName(conn, rs.getString(1));
                trueConnectNodeTablename = Util.enquoteTableName(conn, rs.getString(2));       
            }
            rs.close();
            selectStmt.close();                        

            
            //Create the blob user data table.            
           
            if (tableExists(conn, userDataTablName)) 
            {
                System.out.println("User Data blob Table does exists.");
                System.out.println("Dropping user data table");

                // The existence check uses the raw userDataTablName while the drop uses the
                // enquoted name. Dropping and recreating the table leaves exactly the rows written
                // by this run, at most one per partition.
                selectStmt = conn.prepareStatement("drop table " + trueUserDataTableNameInsideQuotes + " purge");
                rs = selectStmt.executeQuery();
                conn.commit();
                rs.close();
                selectStmt.close();
            }

            //Now create the user data table.
            insertStmt = 
                conn.prepareStatement("CREATE TABLE "+trueUserDataTableNameInsideQuotes + 
                                      " (partition_id number, blob BLOB)" );

            rset = insertStmt.executeQuery();
            conn.commit();
            rset.close();
            insertStmt.close();

            
            // The temporary link table is named after the network, not the subnetwork, and is left
            // unquoted.
            trueTempLinkTableName = MM_NWName+"_MM_TEMP_LINK$";

            if (tableExists(conn, trueTempLinkTableName)) 
            {                                        
                // Drop temp link table
                PreparedStatement dropStmt = conn.prepareStatement("DROP TABLE " + trueTempLinkTableName + " PURGE");
                ResultSet dropRs = dropStmt.executeQuery();                    
                conn.commit();
                dropRs.close();
                dropStmt.close();
            }

            PreparedStatement cStmt2 = 
                  conn.prepareStatement("CREATE TABLE "+ trueTempLinkTableName +                                                 
                                        " (link_id number, link_type number,"+
                                        " start_node_id number, end_node_id number,"+
                                        " cost number, route_id number, "+
                                        " snode_pid number, enode_pid number) "+
                                        " NOLOGGING");

            ResultSet rset2 = cStmt2.executeQuery();
            conn.commit();
            rset2.close();
            cStmt2.close();
            


            // Every link is tagged with the partition of its start node and of its end node. For
            // example, a link from node 5 in partition 1 to node 9 in partition 2 gets snode_pid 1
            // and enode_pid 2, which makes it an out-boundary link of partition 1 and an
            // in-boundary link of partition 2. Links whose ends are missing from the partition
            // table are dropped by the inner joins.
            PreparedStatement insertStmt2 =  
                  conn.prepareStatement("INSERT INTO "+trueTempLinkTableName+
                                        " (link_id, link_type, start_node_id, "+                                                  
                                               " end_node_id, cost, route_id,"+
                                               " snode_pid, enode_pid) "+
                                        " SELECT"+
                                        " t1.link_id,t1.link_type,t1.start_node_id,t1.end_node_id, "+ 
                                               " t1.cost,t1.route_id, t2.partition_id, t3.partition_id "+
                                        " FROM "+trueLinkTableNameInsideQuotes+" t1, "+truepartitionTableNameInsideQuotes+" t2, "+truepartitionTableNameInsideQuotes+" t3 "+
                                        " WHERE t1.start_node_id = t2.node_id"+
                                        " AND t1.end_node_id = t3.node_id");
            
            rset2 = insertStmt2.executeQuery();
            conn.commit();
            rset2.close();                                
            insertStmt2.close();
                              
            // Partitions are visited once each, in ascending id order.
            selectStmt = conn.prepareStatement("SELECT distinct partition_id "+                                                                      
                                               " FROM "+truepartitionTableNameInsideQuotes+" ORDER BY partition_id");

            rs = selectStmt.executeQuery();
            while(rs.next()) 
            {
                // Each call commits or rolls back on its own. A partition that fails, for example
                // because it has no internal links, ends up with no row, while later partitions
                // are still written.
                writePreInterRouteLinkUserData(conn,
                                                 MM_NWName, 
                                                 MM_SubNWName,
                                                 trueUserDataTableNameInsideQuotes,
                                                 nodedetailtablename,
                                                 trueTempLinkTableName,
                                                 rs.getInt(1)); 
            }
            rs.close();
            selectStmt.close();
            
            // Only the temporary link table is removed here; the user data table is the result,
            // and NODE_DETAILS is kept until the next run.
            if(tableExists(conn, trueTempLinkTableName))
            {
                PreparedStatement dropStmt = conn.prepareStatement("DROP TABLE "+trueTempLinkTableName +" PURGE");
                ResultSet rs1 = dropStmt.executeQuery();
                conn.commit();
                rs1.close();
                dropStmt.close();

            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        } 
    }


    /**
     * Returns the distinct route ids of the subnetwork's route table in ascending order, as
     * Integer values. On any exception it prints the trace and returns the ids read so far,
     * possibly none.
     */
    public static Vector findAllRoutes(Connection conn, 
                                               String MMNetworkName, 
                                               String MMSubnetworkName) 
    {               
        Vector allRouteIds = new Vector();
        String trueNodeTableName = null;                      
        
        try 
        {
            String trueNetworkName = Util.checkSQLName(MMNetworkName, 128);
            String trueSubnetName = Util.checkSQLName(MMSubnetworkName, 128);            
            trueNodeTableName = trueSubnetName + "_ROUTE$";

            //Get the route table name from the multimodal metadata table.
            PreparedStatement selectStmt = conn.prepareStatement("SELECT route_table_name"+
                                                                 " FROM multimodal_component_metadata "+                                                                                                   
                                                                 " WHERE upper(network_name) = ?"+
                                                                 " AND upper(subnetwork_name) = ?");
            selectStmt.setString(1,trueNetworkName.toUpperCase());
            selectStmt.setString(2,trueSubnetName.toUpperCase());                         

            ResultSet rs = selectStmt.executeQuery();
            if(rs.next()) 
            {
                // A metadata row replaces the default <subnetwork>_ROUTE$ name; without one, the
                // default name is used.
                trueNodeTableName = rs.getString(1);
                System.out.println("Route table : "+trueNodeTableName);
            }
            rs.close();
            selectStmt.close();
            
            String trueNodeTable = Util.checkSQLName(trueNodeTableName, 128);

            selectStmt = conn.prepareStatement("SELECT distinct route_id "+
                                               " FROM "+trueNodeTable+" ORDER BY route_id ");
            rs = selectStmt.executeQuery();
            while(rs.next()) 
            {
                // Autoboxed to Integer; createInterRouteLinks unboxes the ids with an (int) cast.
                allRouteIds.add(rs.getInt(1));
            }
            rs.close();
            selectStmt.close();
        }
        catch ( Exception e )         
        {
            e.printStackTrace();
        } 

        return allRouteIds;
    }

    /**
     * Returns the ids of the nodes whose route_id equals routeID, as Long values, taken from the
     * node table registered for nwName in the network metadata. The default <network>_NODE$ name
     * is used when no metadata row exists. Errors yield an empty or partial vector.
     */
    public static Vector findAllNodesInRoute(Connection conn, 
                                           String nwName, 
                                           int routeID) 
    {
               
        Vector allNodeIds = new Vector();       

        String trueNodeTableName  = null;
               
        try 
        {
            String trueNetworkName = Util.checkSQLName(nwName, 128);            
            trueNodeTableName = trueNetworkName + "_NODE$";

            //Get the node table name from the metadata table.
            PreparedStatement selectStmt = conn.prepareStatement("SELECT node_table_name"+
                                                                 " FROM user_sdo_network_metadata "+                                                                                                   
                                                                 " WHERE upper(network) = ?");
            selectStmt.setString(1,trueNetworkName.toUpperCase());                        

            ResultSet rs = selectStmt.executeQuery();
            if(rs.next()) 
            {
                // The registered node table replaces the default name and is then passed through
                // checkSQLName before it is concatenated into the query.
                trueNodeTableName = rs.getString(1);
            }
            rs.close();
            selectStmt.close();
            
            String trueNodeTable = Util.checkSQLName(trueNodeTableName, 128);

            selectStmt = conn.prepareStatement("SELECT node_id "+
                                               " FROM "+trueNodeTable+
                                               " WHERE route_id = ? ");
            selectStmt.setInt(1, routeID);

            rs = selectStmt.executeQuery();
            while(rs.next()) 
            {
                // The ids are stored as Long, and GoalNodeFilter later matches node ids against
                // these values with equals.
                allNodeIds.add(rs.getLong(1));
            }
            rs.close();
            selectStmt.close();

        }
        catch ( Exception e )         
        {
            e.printStackTrace();
        } 

        return allNodeIds;
    }

    
    //costLImit is the value for distance (s) beyond which a node is not reachable from another node.
    //sColumnValue is current value for Delta (min) which will be filled in s column.
    public static void createInterRouteLinks(Connection conn, 
                                                   String MMNetworkName, 
                                                   String MMSubnetworkName, 
                                                   String nwName,
                                                   String interRouteLinkTableName,
                                                   int costLimit,
                                                   double sColumnValue) throws SQLException
    {
        // The search runs as nested loops: every ordered pair of distinct routes, then every node
        // of the first route as a start point. Each search is a cost-limited walk restricted to
        // link types 1 and 3, ending at any node of the second route. The cheapest results become
        // rows of a recreated transfer link table. For three routes 10, 20 and 30 there are six
        // ordered pairs, so (10, 20) and (20, 10) are searched separately.
        String pathToConfigFile = "oracle/spatial/network/apps/multimodal/LODConfigs.xml";

        String trueMMNWName = null;
        String trueMMSubNWName = null;
        String networkName = null;
        String trueInterRouteLinkTableName = null;
        String trueInterRouteLinkTableNameWithQUotes = null;
        String trueNodeTableName = null;
        String truePartitionTableName = null;
        String trueLinkTableName = null;
        String logLevelStr = "ERROR";
        NetworkIO netIO = null;
        NetworkAnalyst net = null;
        long totalNumTransferLinks = 0;
                
        trueMMNWName = Util.checkSQLName(MMNetworkName, 128);
        trueMMSubNWName = Util.checkSQLName(MMSubnetworkName, 128);
        trueInterRouteLinkTableName = interRouteLinkTableName;
        trueInterRouteLinkTableNameWithQUotes = Util.enquoteTableName(conn, trueInterRouteLinkTableName);    
        networkName = Util.checkSQLName(nwName, 128);
        trueNodeTableName = trueMMSubNWName+ "_SERVICE_NODE$";
        trueLinkTableName = trueMMSubNWName+ "_LINK$";
        truePartitionTableName = trueMMSubNWName + "_PART$";
        
        try 
        {
            //Set the log level
            setLogLevel(logLevelStr);
            
            //Load the configuration file.    
            InputStream is = ClassLoader.getSystemResourceAsStream(pathToConfigFile);                   
            // The configuration is loaded through the system class loader, so the XML file must be
            // on the application class path before the network IO is created.
            LODNetworkManager.getConfigManager().loadConfig(is);

            System.out.println(networkName);
            
            //Creating the Network IO for inter route link calculation.
            netIO = LODNetworkManager.getCachedNetworkIO(conn, networkName, networkName, null);

            //Get the network Analyst 
            net = LODNetworkManager.getNetworkAnalyst(netIO);

            //Check and drop if exists the inter route link table. 
            if ( tableExists(conn, trueInterRouteLinkTableName) ) 
            {
    
                // An earlier transfer link table is dropped so that link ids, which restart at 1
                // on every run, stay unique within the table.
                PreparedStatement pStmt = conn.prepareStatement("DROP TABLE "+trueInterRouteLinkTableNameWithQUotes+ " PURGE");

                ResultSet rs = pStmt.executeQuery();
                logger.info("Existing inter route links table dropped.");
                rs.close();
                pStmt.close();
            }           
           
            //Create the table for route links.
            logger.info("***Creating inter route links table***");
            // Every row gets the same s value, sColumnValue. The geometry column takes the path
            // shape when one is available.
            PreparedStatement pStmt = 
                    conn.prepareStatement("CREATE TABLE "+ trueInterRouteLinkTableNameWithQUotes+
                                          "(link_id number, "+
                                            "start_node_id number,"+
                                            "end_node_id number, "+
                                            "start_route_id number, "+
                                            "end_route_id number, "+
                                            "cost number,"+
                                            "geometry mdsys.sdo_geometry, "+
                                            "s number) "+
                                          " NOLOGGING");

            ResultSet rs1 = pStmt.executeQuery();
            pStmt.close();

            System.out.println("*****BEGIN: Creating inter route links*****");
            int linkCount = 0; 
            long linkStartNodeId = 0;
            long linkEndNodeId = 0;
            double linkCost = 0.0;

            //set commit to false
            conn.setAutoCommit(false);

            // allowed link types: 1 and 3
            Vector allLinkTypes = new Vector();
            allLinkTypes.add(1);
            allLinkTypes.add(3);

            //Setup the network constraint.
            LODNetworkConstraint netConst = new RestrictLinksToSpecifiedLinksConstraint(allLinkTypes,MM_IR_LINK_USERDATA_CATEGORY);

            //Reset the network cost calculators.
            net.resetCostCalculators();


            Struct pStruct = null;
            int routeID_1 = 0;
            int routeID_2 = 0;

            long startNodeId = -1;

            // setup prepared statement for inserting links in link table            
            String insertSQL = "INSERT /*+ APPEND */ INTO "+ trueInterRouteLinkTableNameWithQUotes +
                               " (link_id, start_node_id, end_node_id,"+
                                " start_route_id, end_route_id,"+
                                " cost, geometry, s)"+
                               " VALUES  (?,?,?,?,?,?,?,?) ";                                
            // Prepared once and reused for every batch until the loops end.
            PreparedStatement insertStmt = conn.prepareStatement(insertSQL);

            // insert links

            JGeometry geom = null;
            LogicalSubPath[] paths1 = null;
            System.out.println("linkCount linkStartNodeId linkEndNodeId startRouteId linkCost");
            
            Vector allRoutes = findAllRoutes(conn, trueMMNWName, trueMMSubNWName);
            for (int i=0; i<allRoutes.size(); i++) 
            {
                routeID_1 = (int)allRoutes.elementAt(i);
                System.out.println("Route : "+routeID_1);
                // The nodes of the first route are read once per outer iteration, while the nodes
                // of the second route are re-queried for every pair, giving one query per ordered
                // pair.
                Vector allNodesInRoute1 = findAllNodesInRoute(conn, networkName, routeID_1);
                for (int j =0; j< allRoutes.size(); j++) 
                {
                    routeID_2 = (int)allRoutes.elementAt(j);
                    System.out.println(routeID_1+" --> "+routeID_2);
                    if ( routeID_1 != routeID_2) 
                    {
                        Vector allNodesInRoute2 = findAllNodesInRoute(conn, networkName, routeID_2);
                        //For each node in allNodesInRoute1
                        for (int k=0; k< allNodesInRoute1.size(); k++) 
                        {
                            // A new filter, with its own copy of the second route's node list, is
                            // built for every start node.
                            GoalNodeFilter goalFilter = new GoalNodeFilter(allNodesInRoute2,MM_IR_LINK_USERDATA_CATEGORY);
                            startNodeId = (Long)allNodesInRoute1.elementAt(k);

                            // Perform a separate analysis for each starting node to find route                       

                            // starting point is at the beginning of the node

                            paths1 = net.withinCost(new PointOnNet(startNodeId), costLimit, netConst, goalFilter);
                            // Only paths whose first cost is at most that of the first returned
                            // path are stored. For example, costs 4.0, 4.0 and 6.5 keep the first
                            // two; if the first path is the most expensive, every returned path is
                            // kept.
                            if ( paths1 != null && paths1.length > 0 ) 
                            {
                                double a = paths1[0].getCosts()[0];
                                for (int l = 0; l < paths1.length; l++) 
                                {                            
                                    LogicalSubPath transferLink = paths1[l];
                                    if (paths1[l].getCosts()[0] <=a) 
                                    {                            
                                        linkCount++;
                                        // The end node ids, geometry and cost come from the
                                        // spatial form of the path, while the route ids come from
                                        // the loop variables.
                                        SpatialPath spatialPath = netIO.readSpatialPath(transferLink.getReferencePath());
                                        linkStartNodeId = spatialPath.getStartNodeId();
                                        linkEndNodeId = spatialPath.getEndNodeId();
                                        geom = spatialPath.getGeometry();
                                        linkCost = spatialPath.getCosts()[0];

                                        //Compute the geometry if any
                                        if (geom != null) {                                
                                            pStruct = JGeometry.storeJS(geom, conn);
                                        } 

                                        // link_id is the running linkCount, so ids run 1, 2, 3 and
                                        // so on across every route pair of one run.
                                        insertStmt.setLong(1,linkCount);
                                        insertStmt.setLong(2,linkStartNodeId);
                                        insertStmt.setLong(3, linkEndNodeId);
                                        insertStmt.setInt(4, routeID_1);
                                        insertStmt.setInt(5, routeID_2);
                                        insertStmt.setDouble(6, linkCost);
                                        insertStmt.setObject(7, pStruct);
                                        insertStmt.setDouble(8, sColumnValue);
                                        
                                        insertStmt.addBatch();
                                    }
                                  
                                }
                            }
                            
                        }
                    }   
                    // The batch is sent after a route pair only when the running count is an exact
                    // multiple of 1000. For example, at 1000 it is sent, while at 1234 the rows
                    // wait for the executeBatch that follows the outer route.
                    if (linkCount % 1000 == 0) 
                    {
                        insertStmt.executeBatch();
                    } 
                    //comitting the rows to the table
                    conn.commit();

                }
                // Sends whatever the inner pairs left in the batch and commits it once every pair
                // starting from routeID_1 has been searched.
                insertStmt.executeBatch();                
                conn.commit();
           }
           
             // insert the final batch
            insertStmt.executeBatch();
            conn.commit();

            rs1.close();
            insertStmt.close();
            System.out.println();
            conn.commit();
            // linkCount counts the rows added to batches, which equals the rows inserted when
            // every batch succeeds.
            logger.info("Number of transfer links : "+linkCount);
            logger.info("*****END: Finding Transfer Links*****");
            
        } 
        catch (Exception e) 
        {
            // Rows committed for earlier route pairs stay in the table when a later step fails.
            e.printStackTrace();
        } 
    }
     

    public static void main(String[] args) 
    {
 
    }
    
    /**
     * 
     *Network Constraint
     * 
     */
    private static class RestrictLinksToSpecifiedLinksConstraint implements LODNetworkConstraint 
    {
        // the internal userdata Category id for the user data attached to the links.
        private int userDataCategory = -1;
        /**
         * Holds Integer values. contains compares by equals, so the Integer read from user data
         * matches the autoboxed 1 and 3 added by createInterRouteLinks.
         */
        Vector requiredLinkTypes = new Vector();

        /**
         * Constructor.
         * @param linkTypes Allowed link types for which the user data has to be defined.
         * @param userDataCategory User data category by which which user data is accessed from the loaded link.
         */
        public RestrictLinksToSpecifiedLinksConstraint(Vector linkTypes, 
                                                        int userDataCategory) 
        {
            // Only the category and a copy of the allowed types are stored, so changing the
            // caller's vector later does not affect the constraint.
            this.userDataCategory = userDataCategory;
            this.requiredLinkTypes.addAll(linkTypes);
        }
      
        /**
         * A link passes when it has no user data in the configured category, or when the first
         * element of that data is one of the allowed types. For example, with allowed types 1 and
         * 3, data [3] passes, [2] fails and missing data passes.
         */
        public boolean isSatisfied(LODAnalysisInfo lai) 
        {
            boolean returnVal = true;            
            // Null stands for the start of the search, before any link is traversed, and is always
            // accepted.
            LogicalLink currentLink = lai.getNextLink();

            int linkType = 0;

            // do not check for any start link.
            if (currentLink == null) 
            {
                return returnVal;
            }

            int id = 0;

            linkType = id;
            if (currentLink.getCategorizedUserData().getUserData(
                    userDataCategory) != null) 
            {
                // The link type is taken as the first element of the category's list and cast to
                // Integer; data of another type would throw ClassCastException.
                id =
                        (Integer)currentLink.getCategorizedUserData().getUserData(userDataCategory).get(0);
                if (!requiredLinkTypes.contains(id)) 
                {
                    returnVal = false;
                }
            }

            return returnVal;
        }

        /**
         * Partial expansion is never reported for either the current or the next node.
         */
        public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo lai) 
        {
            return false;
        }

        public boolean isNextNodePartiallyExpanded(LODAnalysisInfo lai) 
        {
            return false;
        }

        /**
         * The constraint carries no user objects.
         */
        public int getNumberOfUserObjects() 
        {
            return 0;
        }

        /**
         * Reports the shared {0, MM_IR_LINK_USERDATA_CATEGORY} array, which includes the category
         * read in isSatisfied.
         */
        public int[] getUserDataCategories() 
        {
            return userDataCategories;
        }
      
        /**
         * The analyst is ignored, since the constraint needs only its fixed category and types.
         */
        public void setNetworkAnalyst(NetworkAnalyst networkAnalyst) 
        {
        }

        /**
         * There is no per-search state to clear, so one instance can be reused across searches.
         */
        public void reset() 
        {
        }
    }



    /**
     * 
     * Goal Node Filter
     */    

    public static class GoalNodeFilter implements LODGoalNode 
    {

        // the internal userdata Category id for the user data attached to the nodes.
        private int userDataCategory = -1;
    
        /**
         * Holds the target node ids copied from the caller's vector, which are Long values from
         * findAllNodesInRoute.
         */
        Vector goalNodes = new Vector();

        /**
         * Constructor to pass the user data category by which user data linked to the nodes is accessed.
         * @param userDataCategory
         */
        public GoalNodeFilter(Vector nodes, int userDataCategory) 
        {
            // userDataCategory is stored but not consulted by isGoal, which looks only at node
            // ids.
            this.userDataCategory = userDataCategory;
            this.goalNodes.addAll(nodes);
        }
   

        /**
         * Checks if the node is a target node based on whether the node id is 
         * present in the list.
         * @param node The node.
         * @return True of the node is present in the target node list or is null, false otherwise.
         */
         public boolean isGoal(LogicalNetNode node) 
         {
            boolean retVal = false;
            // A null node counts as a goal, as the method comment states.
            if (node == null) 
            {
                return true;
            }
            
            // contains uses equals, so a match needs the boxed node id to be a Long equal to one
            // of the stored values. A search from a node of one route therefore stops at any node
            // of the other route.
            if ( goalNodes.contains(node.getId()) )
            {
                retVal = true;
            }
            return retVal;
         }

        /**
         * Reports the same shared array as the link constraint.
         */
        public int[] getUserDataCategories() 
        {
            return userDataCategories;
        }
    
        /**
         * The analyst is ignored; the filter decides from its node list alone.
         */
        public void setNetworkAnalyst(NetworkAnalyst networkAnalyst) 
        {
        }
    }
}
