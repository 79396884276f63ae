/*
 * Builds one serialized BLOB per network partition. Each BLOB holds the partition's nodes with
 * their sorted schedule times, followed by every link that starts or ends in that partition.
 * writeMultimodalUserDataForAllPartition resolves table names from the network and multimodal
 * metadata, then creates or truncates the user data table. It also rebuilds a temporary link table
 * and calls writeMultimodalUserData once for each distinct partition id. That method gathers
 * nodes, internal links, outgoing boundary links and incoming boundary links through four static
 * query helpers. It then inserts an empty BLOB row, reopens it with SELECT ... FOR UPDATE and
 * streams the records into it before committing.
 */
package oracle.spatial.network.apps.multimodal;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import oracle.jdbc.OracleArray;
import oracle.spatial.util.Util;

/**
 * Has no fields; each method prepares and closes its own statements on the connection it is given,
 * and the caller owns that connection and its transaction.
 */
public class MultimodalUserDataWriter {

    /**
     * Reads every node of the given partition together with num_schedules schedule array columns.
     * Any exception is printed and rethrown as an unchecked exception, so a failure is not mistaken
     * for a short or empty result.
     */
    private static Vector getNodesInPartition(Connection conn, String node_table,
                                              String partition_table,
                                              int num_schedules,
                                              int partition_id) {

        // Filled with one MultimodalNode per result row, in the order the database returns them.
        Vector in_parti_nodes = new Vector();

        try {

            Map<Integer, Date[]> schedule_set = new HashMap<Integer, Date[]>();

            // Table names cannot be bind parameters, so both are quoted through Util before being
            // concatenated into the SQL text.
            node_table = Util.enquoteTableName(conn, node_table);
            partition_table = Util.enquoteTableName(conn, partition_table);

            // Builds the schedule column list; for num_schedules = 3 it yields "n1.schedule_1,
            // n1.schedule_2, n1.schedule_3  ", and the trailing spaces keep it apart from the FROM
            // clause that follows.
            String schedule_get = "";
            for (int i = 1; i <= num_schedules; i++) {
                schedule_get = schedule_get + "n1.schedule_" + i;
                if (i < num_schedules) {
                    schedule_get = schedule_get + ", ";
                }
            }
            schedule_get = schedule_get + "  ";

            PreparedStatement get_nodes_stmt;
            // Joins the node table to the partition table on node_id, so only nodes assigned to
            // the bound partition are returned; column 1 is the node id, column 2 the partition
            // id, and columns 3 onward the schedules.
            get_nodes_stmt =
                conn.prepareStatement("SELECT n1.node_id,p1.partition_id," + schedule_get +
                                      " FROM " + node_table + " " + "n1, " +
                                      partition_table + " " +
                                      "p1  WHERE n1.node_id = p1.node_id AND p1.partition_id = ?");

            get_nodes_stmt.setInt(1, partition_id);
            
            ResultSet resultSet = get_nodes_stmt.executeQuery();
            while (resultSet.next()) {

                long nodeID = resultSet.getLong(1);
                int partition = resultSet.getInt(2);
                for(int k=1;k<=num_schedules;k++){
                // Schedule k sits in result column 2+k, so schedule_1 is column 3; each column is
                // read as an Oracle array of time strings.
                String [] s = (String []) ((OracleArray) resultSet.getObject(2+k)).getArray();
                // t counts the non-null strings, so parsed times are packed at the front of d with
                // no gaps.
                int t=0;
                Date [] d = new Date [s.length];
                for(int j=0;j<s.length;j++){
                    // Null array entries are skipped and do not advance t.
                    if(s[j] == null){
                    }
                    else{
                       // A time-only pattern yields a Date on the epoch day in the default time
                       // zone, so "08:30:00" becomes 08:30 on 1 January 1970; a malformed string
                       // throws ParseException, which the catch below turns into a
                       // RuntimeException.
                       d[t]=new SimpleDateFormat("HH:mm:ss").parse(s[j]);
                       t++;
                    }
                }
                // Only the first t entries are filled; the rest stay null
                Arrays.sort(d, 0, t);
                // Keys run from 1 to num_schedules, matching the schedule column numbers.
                schedule_set.put(k,d);
                }
                in_parti_nodes.add(new MultimodalNode(nodeID, partition, schedule_set));
            }
            resultSet.close();
            get_nodes_stmt.close();

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return in_parti_nodes;
    }

    /**
     * Returns the links whose start node and end node both belong to partition_id. Exceptions are
     * only printed, so a query failure yields an empty or partial vector; writeMultimodalUserData
     * treats an empty result as "no internal links" and rolls back that partition.
     */
    private static Vector getInternalLinksInPartition(Connection conn,
                                                      String link_table,
                                                      String partition_table,
                                                      int partition_id) {

        Vector links_in_patition = new Vector();

        try {
            link_table = Util.enquoteTableName(conn, link_table);
            partition_table = Util.enquoteTableName(conn, partition_table);


            PreparedStatement get_nodes_stmt;
            // The partition table is joined twice, once for each link end, and both ends must map
            // to the same partition id, which is the bound one.
            get_nodes_stmt =
                conn.prepareStatement("SELECT l.link_id,l.link_type,l.cost, l.route_id FROM " +
                                      partition_table + " " + "p1, " +
                                      partition_table + " " + "p2, " +
                                      link_table + " " + "l  WHERE  " +
                                      "l.start_node_id=p1.node_id AND " +
                                      "l.end_node_id=p2.node_id AND " +
                                      "p1.partition_id=p2.partition_id AND " +
                                      "p1.partition_id=? ");
            get_nodes_stmt.setInt(1, partition_id);
            ResultSet resultSet = get_nodes_stmt.executeQuery();
            while (resultSet.next()) {

                // Columns are read by position in the SELECT order; JDBC getInt and getDouble
                // return 0 for SQL NULL, so a null route_id arrives as 0.
                long link_id = resultSet.getLong(1);
                int link_type = resultSet.getInt(2);
                double cost = resultSet.getDouble(3);
                int route_id = resultSet.getInt(4);

                links_in_patition.add(new MultimodalLink(link_id, link_type,
                                                         cost, route_id));
            }
            get_nodes_stmt.close();
            resultSet.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return links_in_patition;
    }

    /**
     * Returns links that start in partition_id and end in any other partition. Errors are printed
     * and swallowed, leaving an empty or partial vector.
     */
    private static Vector getBoundaryOutLinksForPartition(Connection conn,
                                                          String link_table,
                                                          String partition_table,
                                                          int partition_id) {

        Vector boundary_links_in_patition = new Vector();

        try {

            link_table = Util.enquoteTableName(conn, link_table);
            partition_table = Util.enquoteTableName(conn, partition_table);

            PreparedStatement get_nodes_stmt;
            // p1 is tied to the start node and p2 to the end node, and p1 must be the requested
            // partition while p2 must differ, which selects outgoing cross-partition links.
            get_nodes_stmt =
                conn.prepareStatement("SELECT l.link_id,l.link_type,l.cost,l.route_id  FROM "  +
                                      link_table + " " + "l, " +
                                      partition_table + " " + "p1," +
                                      partition_table + " " + "p2 " +
                                      " WHERE  l.start_node_id=p1.node_id AND " +
                                      "l.end_node_id=p2.node_id AND " +
                                      "p1.partition_id<>p2.partition_id AND " +
                                      "p1.partition_id=?");
            get_nodes_stmt.setInt(1, partition_id);
            ResultSet resultSet = get_nodes_stmt.executeQuery();
            while (resultSet.next()) {



                long link_id = resultSet.getLong(1);
                int link_type = resultSet.getInt(2);
                double cost = resultSet.getDouble(3);
                int route_id = resultSet.getInt(4);

                boundary_links_in_patition.add(new MultimodalLink(link_id,
                                                                  link_type,
                                                                  cost,
                                                                  route_id));
            }
            get_nodes_stmt.close();
            resultSet.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return boundary_links_in_patition;
    }

    /**
     * Mirror of getBoundaryOutLinksForPartition, returning links that end in partition_id and
     * start in another partition; errors are again printed and swallowed.
     */
    private static Vector getBoundaryInLinksForPartition(Connection conn,
                                                         String link_table,
                                                         String partition_table,
                                                         int partition_id) {

        Vector boundary_links_IN_patition = new Vector();
        try {
            link_table = Util.enquoteTableName(conn, link_table);
            partition_table = Util.enquoteTableName(conn, partition_table);

            PreparedStatement get_nodes_stmt;
            // Here p1 matches the end node and p2 the start node, so the requested partition is
            // the destination side of each link.
            get_nodes_stmt =
                conn.prepareStatement("SELECT l.link_id,l.link_type,l.cost,l.route_id  FROM " +
                                      link_table + " " + "l, " +
                                      partition_table + " " + "p1," +
                                      partition_table + " " + "p2 " +
                                      " WHERE  l.start_node_id=p2.node_id AND " +
                                      "l.end_node_id=p1.node_id AND " +
                                      "p1.partition_id<>p2.partition_id AND " +
                                      "p1.partition_id=? ");
            get_nodes_stmt.setInt(1, partition_id);
            ResultSet resultSet = get_nodes_stmt.executeQuery();
            while (resultSet.next()) {

                long link_id = resultSet.getLong(1);
                int link_type = resultSet.getInt(2);
                double cost = resultSet.getDouble(3);
                int route_id = resultSet.getInt(4);

                boundary_links_IN_patition.add(new MultimodalLink(link_id,
                                                                  link_type,
                                                                  cost,
                                                                  route_id));
            }
            resultSet.close();
            get_nodes_stmt.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
        return boundary_links_IN_patition;
    }


    /**
     * Writes the BLOB for one partition. Layout in write order: int partition id, int node count,
     * then per node a long id and an int flag (0 without schedules, 1 followed by the schedule map
     * object). Next comes an int total link count, then per link a long id, int type, double cost
     * and int route id, with internal links first, then outgoing and then incoming boundary links.
     * Exceptions are printed and not rethrown, so the caller continues with the next partition.
     */
    public void writeMultimodalUserData(Connection conn, String network,
                                        String user_data_table_name,
                                        String link_table, int partition_id
                                        ) {
        int num_nodes = 0;
        int num_links = 0;
        try {

            // The network name is validated with a 128-character limit because it is later
            // concatenated into the default schedule table name.
            network = Util.checkSQLName(network, 128);
            link_table = Util.enquoteTableName(conn, link_table);
            user_data_table_name =
                    Util.enquoteTableName(conn, user_data_table_name);
            Vector internal_links_in_patition = new Vector();
            Vector nodes_IN_patition = new Vector();
            Vector boundary_out_links_for_partition = new Vector();
            Vector boundary_in_links_for_partition = new Vector();
            PreparedStatement prepstmt_pname;
            // The partition table is looked up case-insensitively, comparing upper(network) with
            // the upper-cased name.
            String sql_stmt_pname =
                "SELECT partition_table_name FROM " + " user_sdo_network_metadata " + " WHERE upper(network) = ? ";
            prepstmt_pname = conn.prepareStatement(sql_stmt_pname);
            prepstmt_pname.setString(1, network.toUpperCase());
            ResultSet resultSet_pname = prepstmt_pname.executeQuery();
            // If the network has no metadata row, the getString below throws an SQLException, and
            // the catch at the end skips this partition.
            resultSet_pname.next();

            String partition_table_name =
                Util.enquoteTableName(conn, resultSet_pname.getString(1));
            resultSet_pname.close();
            prepstmt_pname.close();
            String node_schedule_table;
            // This is the default schedule table name, used only when there is no multimodal
            // metadata row. It is built from the validated network name.
            node_schedule_table = network + "_NODE_SCH$";
            // A row in the multimodal metadata overrides the default schedule table name; only
            // that metadata value is quoted here.
            PreparedStatement sch = conn.prepareStatement("SELECT node_schedule_table_name FROM " +
                                                         " ndm_multimodal_metadata " +
                                                         " WHERE upper(network_name)= "+ " ?");
            sch.setString(1, network.toUpperCase());
            ResultSet rs = sch.executeQuery();
            if(rs.next()){
                node_schedule_table = rs.getString(1);
                node_schedule_table = Util.enquoteTableName(conn, node_schedule_table);
            }
            rs.close();
            sch.close();

            // Six schedule columns, schedule_1 to schedule_6, are expected in the node schedule
            // table.
            nodes_IN_patition = getNodesInPartition(conn, node_schedule_table ,partition_table_name, 6,
                                                    partition_id);


            internal_links_in_patition =
                    getInternalLinksInPartition(conn, link_table, partition_table_name,
                                                partition_id);

            boundary_out_links_for_partition =
                    getBoundaryOutLinksForPartition(conn, link_table, partition_table_name,
                                                    partition_id);

            boundary_in_links_for_partition =
                    getBoundaryInLinksForPartition(conn, link_table, partition_table_name,
                                                   partition_id);
            // With auto-commit off, the insert and the BLOB contents become visible together at
            // the commit below, or are discarded by the rollback taken when the partition has no
            // internal links.
            conn.setAutoCommit(false);

            PreparedStatement stmt;
            // EMPTY_BLOB() stores an empty LOB locator; the row must then be selected FOR UPDATE
            // to obtain a writable Blob for it.
            stmt =
                    conn.prepareStatement("INSERT INTO " + user_data_table_name +
                                          " (partition_id, blob) " +
                                          " VALUES " +
                                          " (?, EMPTY_BLOB())");
            stmt.setInt(1, partition_id);
            int update = stmt.executeUpdate();
            // Reports the insert count, which is 1 for a successful single-row insert.
            System.out.println(update + " row(s) updated");
            stmt.close();
            // FOR UPDATE locks the new row for this transaction so the BLOB can be written through
            // its locator.
            stmt =
                    conn.prepareStatement("SELECT blob FROM " + user_data_table_name +
                                          " WHERE partition_id = ? " +
                                          " FOR UPDATE");
            stmt.setInt(1, partition_id);
            ResultSet rset = stmt.executeQuery();

            // The row inserted just above is expected, so only the first result row is used.
            rset.next();

            Blob b = rset.getBlob(1);
            stmt.close();


            // Writing starts at position 1, the first byte of the BLOB.
            OutputStream os = b.setBinaryStream(1L);
            // ObjectOutputStream writes its own stream header first, so the data must be read back
            // with an ObjectInputStream and in the same order as it is written here.
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(os);

            //Storing partition ID
            /******************Start Writing nodes***********************************/
            objectOutputStream.writeInt(partition_id);

            // An empty node list is only reported; a node count of 0 is still written below and
            // writing continues.
            if (nodes_IN_patition == null || nodes_IN_patition.size() == 0) {
                System.out.println("No service nodes in partition " +
                                   partition_id);
            }
            System.out.println("Partition ID : " + partition_id + "; Nodes :: " +
                   nodes_IN_patition.size());
            objectOutputStream.writeInt(nodes_IN_patition.size());
            System.out.println("***Generating user data information for nodes in partition "+partition_id+"***");
            if (nodes_IN_patition.size() > 0) {
                for (int i = 0; i < nodes_IN_patition.size(); i++) {
                    MultimodalNode node = (MultimodalNode)nodes_IN_patition.elementAt(i);
                    //Storing node id
                    objectOutputStream.writeLong(node.getNodeID());
                    Map<Integer, Date[]> schedule_set = node.getNodeScheduleMap();
                    // The int flag tells a reader whether a serialized map follows, so a node
                    // without schedules costs no object in the stream.
                    if(schedule_set == null){
                        objectOutputStream.writeInt(0);
                    }else{
                        objectOutputStream.writeInt(1);
                        objectOutputStream.writeObject(schedule_set);
                    }
                    num_nodes++;
                }
            }


            /***************End writing nodes******************************************/

            /*************************Start Writing Links**************************/

            if (internal_links_in_patition == null ||
                    internal_links_in_patition.size() == 0) {
                // A partition with no internal links is an error. The inserted row is rolled back
                // before the exception, and later partitions are still processed by the caller.
                conn.rollback();
                throw new Exception("No internal links in partition " +
                                    partition_id);
            }
            // The count written covers all three link groups; for example 10 internal, 3 outgoing
            // and 2 incoming links give 15, followed by 15 link records.
            int num_links_in_paration = internal_links_in_patition.size() +
                    boundary_out_links_for_partition.size() +
                    boundary_in_links_for_partition.size();
            System.out.println("Partition ID : " + partition_id + "; Internal links :: " +
                   internal_links_in_patition.size() +
                   "; In-boundary Links :: " + boundary_in_links_for_partition.size() +
                   "; Out-boundary links :: " +
                   boundary_out_links_for_partition.size() +
                   "; Total :: " + num_links_in_paration);
            //Number of links in this partition.
            objectOutputStream.writeInt(num_links_in_paration);
            System.out.println("***Generating user data information for Links for partition "+partition_id+"***");
            // Internal links are written first; the three loops must keep this order because the
            // record count alone does not mark where one group ends.
            if (internal_links_in_patition.size() > 0) {
                for (int i = 0; i < internal_links_in_patition.size(); i++) {
                    MultimodalLink link =
                        (MultimodalLink)internal_links_in_patition.elementAt(i);
                    //Storing Link ID Link type, cost and route id
                    objectOutputStream.writeLong(link.getLinkId());
                    objectOutputStream.writeInt(link.getLinkType());
                    objectOutputStream.writeDouble(link.getCost());
                    objectOutputStream.writeInt(link.getRouteId());
                    num_links++;
                }
            }
            // Outgoing boundary links come second, using the same four-field record as internal
            // links.
            if (boundary_out_links_for_partition.size() > 0) {
                for (int i = 0; i < boundary_out_links_for_partition.size();
                     i++) {
                    MultimodalLink link =
                        (MultimodalLink)boundary_out_links_for_partition.elementAt(i);
                    //Storing Link ID Link type, cost and route id
                    objectOutputStream.writeLong(link.getLinkId());
                    objectOutputStream.writeInt(link.getLinkType());
                    objectOutputStream.writeDouble(link.getCost());
                    objectOutputStream.writeInt(link.getRouteId());
                    num_links++;
                }
            }
            // Incoming boundary links come last.
            if (boundary_in_links_for_partition.size() > 0) {
                for (int i = 0; i < boundary_in_links_for_partition.size();
                     i++) {
                    MultimodalLink link =
                        (MultimodalLink)boundary_in_links_for_partition.elementAt(i);
                    //Storing Link ID Link type, cost and route id
                    objectOutputStream.writeLong(link.getLinkId());
                    objectOutputStream.writeInt(link.getLinkType());
                    objectOutputStream.writeDouble(link.getCost());
                    objectOutputStream.writeInt(link.getRouteId());
                    num_links++;
                }
            }
            // Closing the object stream flushes its buffered data into the BLOB stream, so it must
            // happen before the commit.
            objectOutputStream.close();
            os.close();
            rset.close();
            // Commits the inserted row and its BLOB contents as one transaction.
            conn.commit();
        } catch (Exception e) {
            // Errors are printed only; any work not yet committed is left to the connection's
            // transaction state.
            e.printStackTrace();
        }
    }


    /**
     * Counts matching rows in the current schema's TAB view for the upper-cased, validated name
     * and reports true when the count is nonzero. Any exception is printed and reported as false.
     */
    private static boolean tableExists(Connection conn, String tablename)
    {
      boolean tablefound = false;
      try {
                    // The name is bound as a parameter here, because it is compared as a value
                    // rather than used as an identifier.
                    String query = "SELECT COUNT(*) FROM TAB WHERE TNAME = ? ";
                    String tname = Util.checkSQLName(tablename.toUpperCase(),
                                                     128);
                    PreparedStatement ps = conn.prepareStatement(query);
                    ps.setString(1, tname);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        int cnt = rs.getInt(1);
                        if (cnt != 0)
                            tablefound = true;
                    }
                    rs.close();
                    ps.close();
                    }
                    catch(Exception e1) {
                        e1.printStackTrace();
                    }
                       return tablefound;
    }

    /**
     * Prepares a temporary link table that combines ordinary links (route 0) with service links
     * (type 1), clears or creates the user data table, and then writes one BLOB per partition.
     * An error is printed and thrown as an SQLException.
     */
    public void writeMultimodalUserDataForAllPartition(Connection conn,
                                                       String network,
                                                       String user_data_table) throws SQLException {
        // Both names are validated because they are concatenated into DDL and DML below.
        network = Util.checkSQLName(network, 128);
        user_data_table = Util.checkSQLName(user_data_table, 128);

        // Default table names are derived from the network name and are replaced by the multimodal
        // metadata values when a row exists.
        String orig_link_table_name_sql = network + "_LINK$";
        String service_link_table_name_sql = network + "_SERVICE_LINK$";
        String link_type_table_name_sql = network + "_LINK_TYPE$";
        Vector allPartitions = new Vector();

        PreparedStatement stmt ;
        ResultSet rset;
        try {
            // Unlike writeMultimodalUserData, this lookup compares the network column exactly,
            // without upper-casing either side.
            String sql =
                "SELECT partition_table_name FROM " + " user_sdo_network_metadata " +
                " WHERE network = ?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, network);
            rset = stmt.executeQuery();
            // A network without a metadata row makes the getString below throw, which is rethrown
            // as an SQLException at the end.
            rset.next();
            String data = rset.getString(1);
            rset.close();
            stmt.close();
            String partion_table = Util.checkSQLName(data, 128);

            //Get link table names from multimodal metadata

            String sql_metadata =
                    "SELECT link_table_name,service_link_table_name,link_type_table_name " +
                           " FROM " +
                           " ndm_multimodal_metadata " +
                           " WHERE upper(network_name) = " +
                           "? ";
            PreparedStatement stmt_metadata = conn.prepareStatement(sql_metadata);
            stmt_metadata.setString(1, network.toUpperCase());
            ResultSet rset_metadata = stmt_metadata.executeQuery();
            if(rset_metadata.next()){
                orig_link_table_name_sql = rset_metadata.getString(1);
                service_link_table_name_sql = rset_metadata.getString(2);
                link_type_table_name_sql = rset_metadata.getString(3);
            }
            rset_metadata.close();
            stmt_metadata.close();       

            // Values read from the metadata are validated as well, since all three are
            // concatenated into the INSERT statements below.
            orig_link_table_name_sql = Util.checkSQLName(orig_link_table_name_sql, 128);
            service_link_table_name_sql = Util.checkSQLName(service_link_table_name_sql, 128);
            link_type_table_name_sql = Util.checkSQLName(link_type_table_name_sql, 128);


            // Collects each partition id once; the order they are processed in is whatever the
            // database returns.
            String sqlNodes =
                "SELECT distinct partition_id  FROM " + partion_table;
            stmt = conn.prepareStatement(sqlNodes);
            rset = stmt.executeQuery();

            while (rset.next()) {
                int partition_id = rset.getInt(1);
                allPartitions.add(partition_id);
            }
            rset.close();
            stmt.close();
            //create or truncate user data table
            if (!tableExists(conn,user_data_table)) {
                System.out.println("User Data blob Table does not exist!!");
                stmt = conn.prepareStatement("CREATE TABLE " + user_data_table +
                                             " (partition_id number, blob BLOB)");
                rset = stmt.executeQuery();
                conn.commit();
          }
            else{
                stmt =
                        conn.prepareStatement("TRUNCATE TABLE " + user_data_table);
                rset = stmt.executeQuery();
                conn.commit();
            }
            //close result set and statement
            rset.close();
            stmt.close();
            
            //Temporary link table for intermodal and multimodal
            
            String temp_link_table_name = network + "_TEMP_LINK$";
            boolean temp_link_table_flag = tableExists(conn,temp_link_table_name);
             // An existing temporary table is dropped with PURGE, which skips the recycle bin, so
             // the CREATE below does not fail on an existing name.
             if(temp_link_table_flag == true){
                 String drop_sql = "DROP TABLE " + temp_link_table_name + " PURGE";
                 stmt = conn.prepareStatement(drop_sql);
                 rset = stmt.executeQuery();
                 conn.commit();
                 rset.close();
                 stmt.close();
             }
            String craete_link_temp = "CREATE TABLE " + temp_link_table_name + " (link_id number, link_type number, start_node_id number, end_node_id number, cost number, route_id number) ";
            stmt = conn.prepareStatement(craete_link_temp);
            rset = stmt.executeQuery();
            conn.commit();
            rset.close();
            stmt.close();
            // Copies ordinary links with their type from the link type table and a route id of 0,
            // excluding any link id present in the service link table so that no link is copied
            // twice.
            String temp_link_inser = "INSERT INTO " + temp_link_table_name + " (link_id, link_type, start_node_id, end_node_id, cost, route_id) " + 
            "SELECT t1.link_id,t2.link_type,t1.start_node_id,t1.end_node_id,t1.cost,0 FROM " + orig_link_table_name_sql + " t1, " + link_type_table_name_sql + " t2 " + 
            "WHERE t1.link_id=t2.link_id AND t1.link_id NOT IN " + 
            " (SELECT link_id FROM " + service_link_table_name_sql + " )" ;  
            stmt = conn.prepareStatement(temp_link_inser);
            rset = stmt.executeQuery();
            conn.commit();
            rset.close();
            stmt.close();
            // Service links are added with link type 1 and keep their own route id.
            String temp_service_link_inser = "INSERT INTO " + temp_link_table_name + " (link_id, link_type,start_node_id,end_node_id, cost, route_id) " + 
            "SELECT t1.link_id,1,t1.start_node_id,t1.end_node_id,t1.cost,t1.route_id FROM " +
            service_link_table_name_sql + " t1 " ;
            stmt = conn.prepareStatement(temp_service_link_inser);
            rset = stmt.executeQuery();
            conn.commit();
            rset.close();
            stmt.close();
            int numPartions = allPartitions.size();
            System.out.println("Number of partitions = " + numPartions);
            int i, partition_id;
            // Each partition is written independently; a failure inside writeMultimodalUserData is
            // printed there and the loop moves on.
            for (i = 0; i < allPartitions.size(); i++) {
                // The ids were autoboxed to Integer when added to the raw Vector, so they are
                // unboxed here.
                partition_id = ((Integer)allPartitions.elementAt(i)).intValue();
                System.out.println(i + " : " + partition_id);
                writeMultimodalUserData(conn, network, user_data_table,
                                        temp_link_table_name, partition_id);
            }
             
             // The temporary table is dropped only after every partition has been written, because
             // each partition's link queries read from it.
             temp_link_table_flag = tableExists(conn,temp_link_table_name);
             if(temp_link_table_flag == true){
                 String drop_sql = "DROP TABLE " + temp_link_table_name + " PURGE";
                 stmt = conn.prepareStatement(drop_sql);
                 rset = stmt.executeQuery();
                 conn.commit();
                 rset.close();
                 stmt.close();
             }
        } catch (Exception e) {
            e.printStackTrace();
            // SQLExceptions are rethrown as they are, and any other exception is wrapped with its
            // message and cause.
            if (e instanceof SQLException)
                throw (SQLException) e;
            throw new SQLException(e.getMessage(), e);
        }
    }
}
