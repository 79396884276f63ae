/*
 * Builds one binary record per partition of a multimodal network, covering its scheduled nodes and
 * links, and stores each record as a BLOB row keyed by partition id. The two public driver methods
 * work the same way. Each resolves table names from network metadata and recreates work tables
 * that tag every link with the partitions of its start and end nodes and every scheduled node with
 * its partition. Each then calls writeMultimodalUserData once per distinct partition id found in
 * the partition table. writeMultimodalUserData counts the rows, inserts and locks an empty BLOB,
 * and streams a header, node schedules and link records through a DataOutputStream. It commits
 * each partition on its own, or rolls back on any error. Work table names are fixed per network or
 * component name, so two runs for the same name in one schema drop and recreate each other's
 * tables.
 */
package oracle.spatial.network.apps.multimodal;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import oracle.spatial.util.Util;

/**
 * The only instance state is dFormat. The drivers rely on writeMultimodalUserData reading the
 * SCH_PID and LINK_PIDS tables they have just built and committed, so any other caller must supply
 * tables with the same column names.
 */
public class MultimodalUserDataGeneratorVersion1
{
    /**
     * Parses schedule time strings for sorting and formats them back. Its pattern length, 8
     * characters, is written in every node record as the width of one time entry and sets the
     * length of the end marker. SimpleDateFormat holds mutable state, so calls on one instance
     * must not run concurrently.
     */
    SimpleDateFormat dFormat = new SimpleDateFormat("HH:mm:ss");

    public MultimodalUserDataGeneratorVersion1 () {}
    
    /**
     * Writes one partition's row into the output table. It reads a node table with node_id,
     * partition_id and schedule_1..schedule_N array columns, and a link table with snode_pid and
     * enode_pid columns. The BLOB holds an int partition id, an int schedule count, an int node
     * count, the node records, an int link count and then the link records. Errors are printed
     * after a rollback and are not rethrown, so a caller's loop goes on to the next partition.
     */
    public void writeMultimodalUserData(Connection conn,
            String networkName,
            int scheduleNum,
            String userDataBLOBTxbName,
            String nodeInfoTableName,
            String lpidTableName,
            int partitionId)
    {
        // The format puts each count ahead of the records it describes, so all counts are taken
        // before any byte is written.
        int numNodes = 0;
        int numIntLinks = 0;
        int numBoundaryInLinks = 0;
        int numBoundaryOutLinks = 0;
        try
        {
            networkName = Util.checkSQLName(networkName,128);
           // Table names cannot be bind parameters, so they go through the Util helpers before
           // being concatenated into the SQL below.
           String lpidTable = Util.enquoteTableName(conn, lpidTableName);
           String userDataBLOBTxbTable =
               Util.enquoteTableName(conn, userDataBLOBTxbName);
           String amNodeTbl = Util.enquoteTableName(conn, nodeInfoTableName);
            // With auto-commit off, the empty-BLOB insert, the row lock from FOR UPDATE and the
            // stream writes form one transaction, ended by the commit or the rollback below. The
            // setting stays on the connection after this method returns.
            conn.setAutoCommit(false);
            // 1. Count nodes in partition
            PreparedStatement ps1 = conn.prepareStatement("SELECT count(node_id) FROM "+amNodeTbl+" WHERE partition_id = ?");
            // The count uses the same table and filter as the node query below, so the number
            // written matches the node records that follow as long as the table does not change in
            // between.
            ps1.setInt(1,partitionId);
            ResultSet rs1 = ps1.executeQuery();
            rs1.next();
            numNodes = rs1.getInt(1);
            ps1.close();
            rs1.close();
            
            // 2. Count internal links in partition
            PreparedStatement ps2 = conn.prepareStatement("SELECT count(link_id) FROM "+lpidTable+" WHERE snode_pid = enode_pid AND snode_pid  = ?");
            // The three link counts split links by which end lies in this partition: both ends,
            // only the start node, or only the end node. The three sets are disjoint, so their sum
            // is the link count written later. A link that crosses partitions is written once in
            // each of its two partitions' BLOBs.
            ps2.setInt(1,partitionId);
            ResultSet rs2 = ps2.executeQuery();
            rs2.next();
            numIntLinks = rs2.getInt(1);
            ps2.close();
            rs2.close();

            // Boundary in-link and out-link
           PreparedStatement psBIn = conn.prepareStatement("SELECT count(link_id) FROM "+lpidTable+" WHERE snode_pid <> enode_pid AND snode_pid  = ?");
           psBIn.setInt(1,partitionId);
           ResultSet rsBIn = psBIn.executeQuery();
           rsBIn.next();
           numBoundaryInLinks = rsBIn.getInt(1);
           psBIn.close();
           rsBIn.close();

           PreparedStatement psBOut = conn.prepareStatement("SELECT count(link_id) FROM "+lpidTable+" WHERE snode_pid <> enode_pid AND enode_pid  = ?");
           psBOut.setInt(1,partitionId);
           ResultSet rsBOut = psBOut.executeQuery();
           rsBOut.next();
           numBoundaryOutLinks = rsBOut.getInt(1);
           psBOut.close();
           rsBOut.close();

            // scheduleCount bounds both the schedule select list and the per-node column loop.
            int scheduleCount = scheduleNum;

            // The row starts with EMPTY_BLOB() because a LOB locator must exist before content can
            // be streamed into it. The drivers truncate or create the output table first, so this
            // is normally the only row with this partition id.
            PreparedStatement ps = conn.prepareStatement("INSERT INTO "+userDataBLOBTxbTable+" (partition_id, blob)  VALUES  (?, EMPTY_BLOB())");
            ps.setInt(1, partitionId);
            int k = ps.executeUpdate();
            System.out.println(k + " row(s) updated");
            ps.close();

            // FOR UPDATE locks the new row so that its BLOB can be written through the locator
            // fetched below.
            PreparedStatement ps9 = conn.prepareStatement("SELECT blob FROM "+userDataBLOBTxbTable+" WHERE partition_id = ?  FOR UPDATE");
            ps9.setInt(1, partitionId);
            ResultSet rs9 = ps9.executeQuery();

            rs9.next();
            Blob multiBlob = rs9.getBlob(1);
            ps9.close();
            rs9.close();

            // Writing starts at position 1, the first byte of the BLOB. DataOutputStream writes
            // every number big-endian, and writeChars writes two bytes per character.
            OutputStream outputStream = multiBlob.setBinaryStream(1L);
            DataOutputStream d_BinOp = new DataOutputStream(outputStream);

            d_BinOp.writeInt(partitionId);   // PartitionId     ->   1 integer
            d_BinOp.writeInt(scheduleNum);   // # of Schedules  ->   1 integer

            // Write Node data
            // 1. Number of nodes
            if(numNodes == 0){
               // A partition with no nodes still gets a node count of 0 and no node records.
               System.out.println("No service nodes in partition "+partitionId);
            }

            System.out.println("Partition ID : "+partitionId+"; Nodes :: "+numNodes);
            d_BinOp.writeInt(numNodes);       //                 ->   1 integer

            // 2. Node data
            String transColsStr = "";
            // Builds the schedule select list. For scheduleNum 3 it yields "n1.schedule_1,
            // n1.schedule_2, n1.schedule_3  ".
            for (int s = 1; s <= scheduleCount; s++) {
                transColsStr = transColsStr+("n1.schedule_"+s);
                if( s < scheduleCount){
                    transColsStr = transColsStr+(", ");
                }
            }
            transColsStr = transColsStr+("  ");
            //     1) node id
            PreparedStatement ps0 = conn.prepareStatement("SELECT n1.node_id, "+
                                                    transColsStr          +
                                                    " FROM "+amNodeTbl+" n1  WHERE n1.partition_id = ?");
            ps0.setInt(1,partitionId);
            ResultSet rs0 = ps0.executeQuery();
            // Each node record is a long node id and an int width. Then, for every schedule
            // column, it holds a short column number, an int flag, the sorted times when the flag
            // is 1, and an end marker. Example with width 8, two schedules, schedule_1 =
            // {'08:30:00','07:15:00'} and schedule_2 null: 8 + 4 + (2 + 4 + 2*16 + 16) + (2 + 4 +
            // 16) = 88 bytes, with the times stored as 07:15:00 then 08:30:00.
            while (rs0.next())
            {
                d_BinOp.writeLong(rs0.getLong(1));            // 1st column (node id)  -> 8 long

                // Check for Date format  ----->>  (pattern size)
                d_BinOp.writeInt(dFormat.toPattern().length()); // 	 -> 4 integer

                // Result columns start at 2 because column 1 is node_id. Column idx holds
                // schedule_(idx-1), and that number is what gets written as the short.
                for(short idx = 2 ; idx <= (scheduleCount+1) ; idx++) // schedules in nodes
                {
                    d_BinOp.writeShort((short)(idx-1));        			// column number  	->  2 bytes
                    Array labels123 = (Array)rs0.getObject(idx);   // schedules

                    if(labels123 != null) //   ***    Node has a Schedule  ***
                    {
                        // No count of times is written. A reader finds the end of the list by
                        // reaching the marker of T characters.
                        d_BinOp.writeInt(1);		// code = 1 ... which means NOT zero    (this is for sorted array)
                        // -----   Get , Sort, and Write value in file  ------
                        String A[] = (String [])labels123.getArray();   // Values
                        Date D[] = new Date[A.length];
                        for(int i = 0; i < A.length; i++) {
                            D[i] = dFormat.parse(A[i]);         //  string to date
                        }
                        // The parsed values share one base day, so sorting them orders the entries
                        // by time of day.
                        Arrays.sort(D);								// Sort dates
                        for(int i = 0; i < D.length; i++) {
                            // Formatting with HH:mm:ss always yields 8 characters, so each time
                            // entry takes 16 bytes, the same width written above.
                            d_BinOp.writeChars(dFormat.format(D[i]).toString());      //  Date to string
                        }
                    }
                    else    //   ***   Node do not have a Schedule  ***
                    {
                        // A null schedule gets flag 0 and no times, but it still gets the end
                        // marker below.
                        d_BinOp.writeInt(0);		// code = 0
                    }

                    // The marker has as many T characters as the pattern, so it fills exactly one
                    // time-entry slot: TTTTTTTT, 16 bytes.
                    String temp2 = "";
                    for(int j = 0; j < dFormat.toPattern().length(); j++){
                        temp2 = temp2 +("T");
                    }
                    d_BinOp.writeChars(temp2);                            // "T" (temp to mark end of array)
                }   // ************ ******* All the transit route column values end here  *********************** ***********
            }
            d_BinOp.flush();
            ps0.close();
            rs0.close();

            // Internal Link Data
            if(numIntLinks == 0){
                System.out.println("No internal links in partition "+partitionId);
            }
            // Number of links
            int numLinks = numIntLinks + numBoundaryInLinks + numBoundaryOutLinks;
            System.out.println("Partition ID : "+partitionId+"; Internal links :: "+numIntLinks+
                                "; In-boundary Links :: "+numBoundaryInLinks+"; Out-boundary links :: "+numBoundaryOutLinks+"; Total :: "+numLinks);
            // numLinks is written once, ahead of all three link sections. A reader therefore takes
            // them as a single list of numLinks records, with no separator between sections.
            d_BinOp.writeInt(numLinks);       //                 ->   1 integer

            
            // Internal links (snodo =enodo = partitionID)
            PreparedStatement ps1b = conn.prepareStatement("SELECT l.link_id, l.link_type"+
            											   ", l.cost, l.route_id"+
                                                           "  FROM "+lpidTable+" l  WHERE l.snode_pid = l.enode_pid AND l.snode_pid = ?");
            ps1b.setInt(1,partitionId);
            ResultSet rs1b = ps1b.executeQuery();
            // Each link record is 24 bytes: a long id, an int type, a double cost and an int route
            // id. Internal links come first, then links that start here, then links that end here,
            // matching the order of the counts above.
            while (rs1b.next())
            {
                long  temp1 = rs1b.getLong(1);      //   link id
                int temp2 = rs1b.getInt(2);      //   link type
                double temp3 = rs1b.getDouble(3);   //   cost
                int temp4 = rs1b.getInt(4);   //   roadsegment id

                d_BinOp.writeLong(temp1);                        // Link id
                d_BinOp.writeInt((int)temp2);                 // Link Type
                d_BinOp.writeDouble(temp3);                      // Cost
                d_BinOp.writeInt((int)temp4);				   // RoadSegment id
            }
            d_BinOp.flush();
            ps1b.close();
            rs1b.close();

            // Internal In-Boundary links ( sNode = partitionID AND eNode <> partitionID )
            PreparedStatement ps1bIn = conn.prepareStatement("SELECT l.link_id, l.link_type"+
            		                                         ", l.cost, l.route_id"+
                                                             "  FROM "+lpidTable+" l  WHERE l.snode_pid <> l.enode_pid AND l.snode_pid = ?");
            ps1bIn.setInt(1,partitionId);
            ResultSet rs1bIn = ps1bIn.executeQuery();
            // These are links that start in this partition and end elsewhere. The same link
            // appears in the out-boundary section of the other partition's BLOB.
            while (rs1bIn.next())
            {
                long  temp1 = rs1bIn.getLong(1);      //   link id
                int temp2 = rs1bIn.getInt(2);      //   link type
                double temp3 = rs1bIn.getDouble(3);   //   cost
                int temp4 = rs1bIn.getInt(4);   //   roadsegment id

                d_BinOp.writeLong(temp1);                        // Link id
                d_BinOp.writeInt((int)temp2);                 // Link Type
                d_BinOp.writeDouble(temp3);                      // Cost
                d_BinOp.writeInt((int)temp4);				   // RoadSegment id
            }
            d_BinOp.flush();
            ps1bIn.close();
            rs1bIn.close();

            // Internal Out-Boundary links ( eNode = partitionID AND sNode <> partitionID )
            PreparedStatement ps1bOut = conn.prepareStatement("SELECT l.link_id, l.link_type"+
            		                                         ", l.cost, l.route_id"+
                                                             "  FROM "+lpidTable+" l  WHERE l.snode_pid <> l.enode_pid AND l.enode_pid = ?");
            ps1bOut.setInt(1,partitionId);
            ResultSet rs1bOut = ps1bOut.executeQuery();
            // These are links that end in this partition and start elsewhere. The record layout
            // matches the two sections above.
            while (rs1bOut.next())
            {
                long  temp1 = rs1bOut.getLong(1);      //   link id
                int temp2 = rs1bOut.getInt(2);      //   link type
                double temp3 = rs1bOut.getDouble(3);   //   cost
                int temp4 = rs1bOut.getInt(4);   //   roadsegment id

                d_BinOp.writeLong(temp1);                        // Link id
                d_BinOp.writeInt((int)temp2);                 // Link Type
                d_BinOp.writeDouble(temp3);                      // Cost
                d_BinOp.writeInt((int)temp4);				   // RoadSegment id
            }
            d_BinOp.flush();
            ps1bOut.close();
            rs1bOut.close();

            // Closing the Data Stream
            d_BinOp.close();
            outputStream.close();
            rs1bOut.close();
            // The commit makes the written BLOB visible and releases the row lock taken by FOR
            // UPDATE.
            conn.commit();
        }
      catch (Exception e)
      {
        try
        {
            // The rollback removes this partition's inserted row and any partial BLOB content.
            // Partitions written earlier were committed by their own calls and stay in place.
            conn.rollback();
        }
        catch (SQLException re)
        {
            re.printStackTrace();
        }
        // The exception is printed but not rethrown, so callers cannot tell from the return that
        // this partition failed.
        e.printStackTrace();
      }

    }

    /**
     * Reports whether the TAB view of the current schema lists tableName, upper-cased and passed
     * through Util.checkSQLName. Any exception is printed and yields false, which sends the
     * callers down their create path.
     */
    private static boolean tableExists(Connection conn, String tableName)
    {
        boolean success = false;
        try
        {
            // Upper-casing matches how Oracle stores unquoted names in its catalog.
            String quotedTableName = Util.checkSQLName(tableName.toUpperCase(),128);

            PreparedStatement ps =
              conn.prepareStatement("SELECT COUNT(*) FROM TAB WHERE TNAME = ? ");

            ps.setString(1, quotedTableName);
            ResultSet rs = ps.executeQuery();
            // COUNT(*) returns one row even when nothing matches, so the result depends on the
            // count being non-zero.
            if(rs.next())
            {
                if(rs.getInt(1) != 0)
                {
                    success = true;
                }
            }
            rs.close();
            ps.close();

        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return success;
    }


    /** This procedure reads the RG tables and writes out parition wise data into a BLOB table in the format acceptable
     * to the multimodal traversal components
     * @param conn
     * @param networkName
     * @param compoenntName
     * @param scheduleNum
     * @param outTableName
     * @throws SQLException
     */

    public void writeMultimodalUserDataForSubNetwork(Connection conn,
            String networkName,
            String compoenntName,
            int scheduleNum,
            String outTableName)
                    throws SQLException
    {
        // These names are checked outside the try, so any exception from the checks reaches the
        // caller. Inside the try, every exception is only printed.
        networkName = Util.checkSQLName(networkName,128);
        compoenntName = Util.checkSQLName(compoenntName,128);
        outTableName = Util.checkSQLName(outTableName,128);
        // These suffix-based names are defaults, used when no metadata row overrides them.
        String linkTableClean = compoenntName + "_LINK$";
        String linkTypeTableName = compoenntName + "_LINK_TYPE$";

        try{
            String partTblNmStr1 = compoenntName+"_"+"PART"+"$";
            // If a network metadata row exists for the component, it replaces the default link
            // table and partition table names.
            PreparedStatement ps1 = conn.prepareStatement("SELECT link_table_name, partition_table_name  FROM user_sdo_network_metadata  WHERE upper(network) = ? ");
            ps1.setString(1,compoenntName.toUpperCase());
            ResultSet rs1 = ps1.executeQuery();
            if(rs1.next())
            {
                linkTableClean=rs1.getString(1);
                partTblNmStr1=rs1.getString(2);
            }
            rs1.close();
            ps1.close();
            linkTableClean= Util.checkSQLName(linkTableClean,128);
            String partTblNm1 = Util.checkSQLName(partTblNmStr1,128);




            String amNodeTbl = compoenntName+"_"+"NODE_SCH"+"$";
            // The component metadata row is matched on both subnetwork and network name. It
            // supplies the node schedule table and link type table names.
            PreparedStatement ps2 = conn.prepareStatement("SELECT node_schedule_table_name, link_type_table_name  FROM multimodal_component_metadata  WHERE upper(subnetwork_name) = ? AND upper(network_name) = ?");
            ps2.setString(1,compoenntName.toUpperCase());
            ps2.setString(2,networkName.toUpperCase());
            ResultSet rs2 = ps2.executeQuery();

            if(rs2.next())
            {
                amNodeTbl=rs2.getString(1);
                linkTypeTableName=rs2.getString(2);
            }
            rs2.close();
            ps2.close();
            amNodeTbl= Util.checkSQLName(amNodeTbl,128);

            linkTypeTableName= Util.checkSQLName(linkTypeTableName,128);

            PreparedStatement ps3;  //This is used by later executions as well
            ResultSet rs3;







            // Step 1. Create table outTAble if it does not exist
            // If it does exist truncate it

            if(!tableExists(conn,outTableName))
            {
                // The output table holds one row per partition: the partition id and the BLOB
                // written by writeMultimodalUserData.
                System.out.println("User Data blob Table does not exist!!");


                String sqlTxt1 = "CREATE TABLE "
                    + outTableName
                    + " (partition_id number, blob BLOB)";

                ps3 = conn.prepareStatement(sqlTxt1);
                rs3 = ps3.executeQuery();

                conn.commit();
            }
            else
            {
                // Truncating removes rows left by an earlier run, so each partition's insert later
                // on is the only row with its id.
                String sqlTxt1 = "TRUNCATE TABLE "
                    + outTableName;

                ps3 = conn.prepareStatement(sqlTxt1);
                rs3 = ps3.executeQuery();
                conn.commit();
            }

            rs3.close();
            ps3.close();



            // Work table names are fixed per component, so an existing table with the same name is
            // dropped and recreated. PURGE bypasses the recycle bin, so the name is free at once.
            String LTemp = compoenntName+"_TEMP_LINK$";

            // Step 2 "LTemp" is the table that has all the schedule links





            //***  create LTemp   ***
            if(tableExists(conn,LTemp)){
                String templateCreatesTxt = "DROP TABLE "
                    + LTemp +" PURGE";
                ps3 =conn.prepareStatement(templateCreatesTxt);
                rs3 = ps3.executeQuery();
                conn.commit();
                rs3.close();
                ps3.close();
            }


            String stmtStrg = "CREATE TABLE "
                + LTemp
                + " (link_id number, link_type number, start_node_id number, end_node_id number, cost number, route_id number) "
                ;

            ps3 = conn.prepareStatement(stmtStrg);
            rs3 = ps3.executeQuery();
            conn.commit();
            rs3.close();
            ps3.close();

            // LTemp is a plain copy of the six link columns from the resolved link table.
            stmtStrg = "INSERT INTO "+LTemp+
            " (link_id, link_type, start_node_id, end_node_id, cost, route_id)  SELECT t1.link_id,t1.link_type,t1.start_node_id,t1.end_node_id,t1.cost, t1.route_id "+
            " FROM "+linkTableClean+" t1 ";


            System.out.println("Query; "+stmtStrg);

            ps3 = conn.prepareStatement(stmtStrg);
            rs3 = ps3.executeQuery();
            conn.commit();
            rs3.close();
            ps3.close();



            String LpidsNew = compoenntName+"_"+"LINK_PIDS";
            //*****   partitionID tables in which each Link has snode and enode    ****
            //*****        LpidsNew        *****
            if(tableExists(conn,LpidsNew)){
                String templateCreatesTxt = "DROP TABLE "
                    + LpidsNew +" PURGE";
                ps3 =conn.prepareStatement(templateCreatesTxt);
                rs3 = ps3.executeQuery();
                conn.commit();
                rs3.close();
                ps3.close();
            }

            String stmtStrg1 = "CREATE TABLE "
                + LpidsNew
                + " (link_id number, link_type number, start_node_id number, end_node_id number, cost number, route_id number, snode_pid number, enode_pid number) "
                ;

            ps3 = conn.prepareStatement(stmtStrg1);
            rs3 = ps3.executeQuery();
            conn.commit();
            rs3.close();
            ps3.close();

            // Joining the partition table twice gives each link the partition of its start node
            // and the partition of its end node. Links whose start or end node has no partition
            // row are left out by the inner join.
            stmtStrg1 = "INSERT INTO "+LpidsNew+
            " (link_id, link_type,start_node_id,end_node_id,  cost, route_id, snode_pid, enode_pid)  SELECT t1.link_id,t1.link_type,t1.start_node_id,t1.end_node_id, t1.cost,t1.route_id, t2.partition_id, t3.partition_id " +
            " FROM "+LTemp+" t1, "+partTblNm1+" t2, "+partTblNm1+" t3 " +
            " WHERE t1.start_node_id = t2.node_id AND  t1.end_node_id = t3.node_id ";

        	System.out.println("\n\nQuery; "+stmtStrg1);

           ps3 = conn.prepareStatement(stmtStrg1);
           rs3 = ps3.executeQuery();
           conn.commit();
           rs3.close();
           ps3.close();

            
            // *** Step 3. Node partition table is created from sch*$Node table with partition info
            String nodeInfoTableName = compoenntName+"_SCH_PID";
            // Currently assuming that amNodeTbl has all the scheduled nodes
            // *** nodeInfoTableName = NodeTbl ****
            String transColsStr = "";
            // Builds three column lists for the same N schedules. With scheduleNum 2 they are the
            // select list "n1.schedule_1, n1.schedule_2 ", the definitions " schedule_1
            // sdo_string_array,  schedule_2  sdo_string_array " and the insert list " schedule_1,
            // schedule_2 ".
            for (int s = 1; s <= scheduleNum; s++) {
                transColsStr = transColsStr+("n1.schedule_"+s);
                if( s < scheduleNum){
                    transColsStr = transColsStr+(", ");
                }
            }
            transColsStr = transColsStr+(" ");

            String transColsStr1 = "";
            for (int s = 1; s <= scheduleNum; s++) {
                transColsStr1 = transColsStr1+(" schedule_"+s+"  "+"sdo_string_array");
                if( s < scheduleNum){
                    transColsStr1 = transColsStr1+(", ");
                }
            }
            transColsStr1 = transColsStr1+(" ");

            String transColsStr11 = "";
            for (int s = 1; s <= scheduleNum; s++) {
                transColsStr11 = transColsStr11+(" schedule_"+s);
                if( s < scheduleNum){
                    transColsStr11 = transColsStr11+(", ");
                }
            }
            transColsStr11 = transColsStr11+(" ");


            //*** create TempTbl2 #1 ****
            if(tableExists(conn,nodeInfoTableName)){
                String templateCreatesTxt = "DROP TABLE "
                    + nodeInfoTableName +" PURGE";
                ps3 =conn.prepareStatement(templateCreatesTxt);
                rs3 = ps3.executeQuery();
                conn.commit();
                rs3.close();
                ps3.close();
            }

            // The schedule columns are typed sdo_string_array, which writeMultimodalUserData reads
            // as java.sql.Array of strings. NOLOGGING reduces redo for this work table.
            String stmtStrg2 = "CREATE TABLE "
                + nodeInfoTableName
                + " (node_id number, partition_id number, "+transColsStr1+" )  NOLOGGING"
                ;

            System.out.println(stmtStrg2);

            ps3 = conn.prepareStatement(stmtStrg2);
            rs3 = ps3.executeQuery();
            conn.commit();
            rs3.close();
            ps3.close();

            //  Writting data from am table to pid included database

            stmtStrg2 = "INSERT "+
              "/*+ APPEND */ INTO " +
              nodeInfoTableName+ " (node_id, partition_id, "+transColsStr11+" ) " +
              " SELECT n1.node_id, p1.partition_id, "+transColsStr+" FROM "+amNodeTbl+" n1, "+partTblNm1+" p1 " +
              " WHERE n1.node_id = p1.node_id ";

            // The APPEND hint requests a direct-path insert. Oracle does not let the session read
            // a table loaded that way until the transaction commits, and the commit right after
            // this insert does that.
            ps3 = conn.prepareStatement(stmtStrg2);
            rs3 = ps3.executeQuery();
            conn.commit();
            rs3.close();
            ps3.close();

            // Start fetching partition info from partition table
            PreparedStatement psPart = null;
            ResultSet rsPart = null;

            // Partition ids come from the partition table, so every partition there gets a BLOB,
            // even one with no scheduled nodes or links.
            String stmtStrg2b = "SELECT distinct partition_id  FROM "+partTblNm1;
            psPart = conn.prepareStatement(stmtStrg2b);
            rsPart = psPart.executeQuery();
            // *** Step 4. Write  User Data to the table (# of partitions)   ******
            int partitionId  = -1;
            while(rsPart.next())
            {
                partitionId = rsPart.getInt(1);    //   1st column  (partition id)
                System.out.println("Partition ID: "+partitionId);

                // The component name is passed as the network name. Each call commits or rolls
                // back only its own partition, so one failure leaves the other partitions' rows in
                // place.
                writeMultimodalUserData(conn, compoenntName, scheduleNum,
                    outTableName, nodeInfoTableName,
                    LpidsNew, partitionId);

            }

            rsPart.close();
            psPart.close();


            //*** Step 5. Dropping the node partition table
            if(tableExists(conn,nodeInfoTableName)){
                // Only the node table is dropped here; TEMP_LINK$ and LINK_PIDS remain after the
                // run.
                String templateCreatesTxt = "DROP TABLE "
                    + nodeInfoTableName +" PURGE";
                ps3 =conn.prepareStatement(templateCreatesTxt);
                rs3 = ps3.executeQuery();
                conn.commit();
                rs3.close();
                ps3.close();
            }
        }
        catch (Exception e)
        {
            // Errors inside the try are printed and not rethrown, so a caller gets a normal return
            // even when a step failed.
            e.printStackTrace();
        }
    }


    /**
     * Writes user data BLOBs for every partition of a whole network. componentMetaName names a
     * metadata table whose row for the network gives the link, service link, link type and node
     * schedule tables; suffix defaults apply when no row matches. Exceptions inside the main block
     * are rethrown as SQLException. Per-partition failures are handled inside
     * writeMultimodalUserData and do not reach here.
     */
    public void writeMultimodalUserDataForAllPartition(Connection conn,
            String networkName,
            String componentMetaName,
            int scheduleNum,
            String outTableName)
                    throws SQLException
    {
        networkName = Util.checkSQLName(networkName,128);
        componentMetaName = Util.checkSQLName(componentMetaName,128);
        outTableName = Util.checkSQLName(outTableName,128);
        String linkTableClean = networkName + "_LINK$";
        String seviceLinkTable = networkName + "_SERVICE_LINK$";
        String linkTypeTableName = networkName + "_LINK_TYPE$";
        String nodeScheduleInfoTableName = networkName + "_NODE_SCH$";

        Integer iPIdx= null;
        Vector vecPid = new Vector();

        try{
            String partTblNmStr1 = "";
            // A metadata row for the network is required here. Without one, getString fails on the
            // empty result and the error is rethrown. Only the bound value is upper-cased, so the
            // stored network name must be upper case to match.
            PreparedStatement ps1 = conn.prepareStatement("SELECT partition_table_name FROM  user_sdo_network_metadata  WHERE network = ? ");
            ps1.setString(1,networkName.toUpperCase());
            ResultSet rs1 = ps1.executeQuery();
            rs1.next();
            partTblNmStr1=rs1.getString(1);
            rs1.close();
            ps1.close();

            String partTblNm1 = Util.checkSQLName(partTblNmStr1,128);


            // componentMetaName is concatenated into the SQL as a table name, so it was checked
            // along with the other names above.
            PreparedStatement ps2 = conn.prepareStatement
                ("SELECT link_table_name,service_link_table_name, link_type_table_name, node_schedule_table_name  FROM "+componentMetaName+" WHERE upper(network_name) = ? ");


            ps2.setString(1,networkName.toUpperCase());
            ResultSet rs2 = ps2.executeQuery();

            if(rs2.next())
            {
                linkTableClean=rs2.getString(1);
                seviceLinkTable=rs2.getString(2);
                linkTypeTableName=rs2.getString(3);
                nodeScheduleInfoTableName=rs2.getString(4);
            }

            rs2.close();
            ps2.close();

            linkTableClean= Util.checkSQLName(linkTableClean,128);
            seviceLinkTable = Util.checkSQLName(seviceLinkTable,128);
            linkTypeTableName= Util.checkSQLName(linkTypeTableName,128);
            nodeScheduleInfoTableName = Util.checkSQLName(nodeScheduleInfoTableName,128);



//          Get a list of partitions from the partition table

            String stmtStrg2b = "SELECT distinct partition_id  FROM "+partTblNm1;
            PreparedStatement psPart = conn.prepareStatement(stmtStrg2b);
            ResultSet rsPart = psPart.executeQuery();

            // All partition ids are collected into the Vector first, so the partition cursor is
            // closed before any work table is built.
            while(rsPart.next()){
                iPIdx = Integer.valueOf(rsPart.getInt(1));
                vecPid.add(iPIdx);
            }
            rsPart.close();
            psPart.close();


            PreparedStatement ps3;
            ResultSet rs3 ;


            // If it doesn't exist, create it
            // If it does exist, truncate it

            if(!tableExists(conn,outTableName))
            {
                System.out.println("User Data blob Table does not exist!!");


                String sqlTxt1 = "CREATE TABLE "
                    + outTableName
                    + " (partition_id number, blob BLOB)";


                ps3 = conn.prepareStatement(sqlTxt1);
                rs3 = ps3.executeQuery();
                conn.commit();
            }

            else
            {

                String sqlTxt1 = "TRUNCATE TABLE "
                    + outTableName;


                ps3 = conn.prepareStatement(sqlTxt1);
                rs3 = ps3.executeQuery();
                conn.commit();
            }



            rs3.close();
            ps3.close();



            // LTemp combines the plain links and the service links into one table, each with a
            // link type.
            String LTemp = networkName+"_TEMP_LINK$";

            //***  create LTemp   ***  Step 2
            if(tableExists(conn,LTemp))
            {
                String templateCreatesTxt = "DROP TABLE "
                    + LTemp +" PURGE";
                ps3 =conn.prepareStatement(templateCreatesTxt);
                rs3 = ps3.executeQuery();
                conn.commit();
                rs3.close();
                ps3.close();
            }



            // A temporary table used to combine the links and service links into a single table
            String stmtStrg = "CREATE TABLE "
                + LTemp
                + " (link_id number, link_type number, start_node_id number, end_node_id number, cost number, route_id number) "
                ;

            ps3 = conn.prepareStatement(stmtStrg);
            rs3 = ps3.executeQuery();
            conn.commit();
            rs3.close();
            ps3.close();

            //Insert the links WHICH ARE NOT IN SERVICE LINK into this temp table and assign them 0
            stmtStrg = "INSERT INTO "+LTemp+
            " (link_id, link_type, start_node_id, end_node_id, cost, route_id)  SELECT t1.link_id,t2.link_type,t1.start_node_id,t1.end_node_id,t1.cost,0"+
            " FROM "+linkTableClean+" t1, "+linkTypeTableName+" t2 "+ 
            " WHERE t1.link_id=t2.link_id AND t1.link_id NOT IN " +
            " (SELECT link_id FROM "+seviceLinkTable+" )";

       // Plain links take their type from the link type table and get route id 0. The NOT IN keeps
       // them separate from the service links added next.
       ps3 = conn.prepareStatement(stmtStrg);
            rs3 = ps3.executeQuery();
            conn.commit();
            rs3.close();
            ps3.close();

            //INSERT THE SERVICE LINKS ALONE INTO THIS TABLE WITH link_type=1
            stmtStrg = "INSERT INTO "+LTemp+
            " (link_id, link_type,start_node_id,end_node_id, cost, route_id)  SELECT t1.link_id,1,t1.start_node_id,t1.end_node_id,t1.cost,t1.route_id" +
            " FROM "+seviceLinkTable+" t1 ";


        // Service links get link_type 1 and keep their own route id.
        ps3 = conn.prepareStatement(stmtStrg);
            rs3 = ps3.executeQuery();
            conn.commit();
            rs3.close();
            ps3.close();



            String LpidsNew = networkName+"_"+"LINK_PIDS";
            //*****   CONTAINS TABLES WITH LINKS AND THEIR SNODE AND ENODE PIDS   ****
            //*****        LpidsNew        *****   Step 3
            if(tableExists(conn,LpidsNew))
            {
                String templateCreatesTxt = "DROP TABLE "
                    + LpidsNew +" PURGE";
                ps3 =conn.prepareStatement(templateCreatesTxt);
                rs3 = ps3.executeQuery();
                conn.commit();
                rs3.close();
                ps3.close();
            }

            String stmtStrg1 = "CREATE TABLE "
                + LpidsNew
                + " (link_id number, link_type number, start_node_id number, end_node_id number, cost number, route_id number, snode_pid number, enode_pid number) "
                ;

            ps3 = conn.prepareStatement(stmtStrg1);
            rs3 = ps3.executeQuery();
            conn.commit();
            rs3.close();
            ps3.close();

            stmtStrg1 = "INSERT INTO "+LpidsNew+
            " (link_id, link_type,start_node_id,end_node_id,  cost, route_id, snode_pid, enode_pid)  SELECT t1.link_id,1,t1.start_node_id,t1.end_node_id, t1.cost,t1.route_id, t2.partition_id, t3.partition_id " +
            " FROM "+seviceLinkTable+" t1, "+partTblNm1+" t2, "+partTblNm1+" t3 " +
            " WHERE t1.start_node_id = t2.node_id AND  t1.end_node_id = t3.node_id ";


       // LINK_PIDS is filled from the service link table alone, with link_type 1, so the BLOB link
       // sections carry only service links. LTemp is not read again after it is filled.
       ps3 = conn.prepareStatement(stmtStrg1);
            rs3 = ps3.executeQuery();
            conn.commit();
            rs3.close();
            ps3.close();
            // *** End of essential tables that we need


            // *** Step 3. Node partition table is created
            String nodeInfoTableName = networkName+"_SCH_PID";
            // Currently assuming that amNodeTbl has all the scheduled nodes
            // *** nodeInfoTableName = NodeTbl ****
            String transColsStr = "";
            for (int s = 1; s <= scheduleNum; s++) {
                transColsStr = transColsStr+("n1.schedule_"+s);
                if( s < scheduleNum){
                    transColsStr = transColsStr+(", ");
                }
            }
            transColsStr = transColsStr+(" ");

            String transColsStr1 = "";
            for (int s = 1; s <= scheduleNum; s++) {
                transColsStr1 = transColsStr1+(" schedule_"+s+"  "+"sdo_string_array");
                if( s < scheduleNum){
                    transColsStr1 = transColsStr1+(", ");
                }
            }
            transColsStr1 = transColsStr1+(" ");

            String transColsStr11 = "";
            for (int s = 1; s <= scheduleNum; s++) {
                transColsStr11 = transColsStr11+(" schedule_"+s);
                if( s < scheduleNum){
                    transColsStr11 = transColsStr11+(", ");
                }
            }
            transColsStr11 = transColsStr11+(" ");

            //*** create TempTbl2 #1 ****
            if(tableExists(conn,nodeInfoTableName)){
                String templateCreatesTxt = "DROP TABLE "
                    + nodeInfoTableName +" PURGE";
                ps3 =conn.prepareStatement(templateCreatesTxt);
                rs3 = ps3.executeQuery();
                conn.commit();
                rs3.close();
                ps3.close();
            }
            String stmtStrg2 = "CREATE TABLE "
                + nodeInfoTableName
                + " (node_id number, partition_id number, "+transColsStr1+" )  NOLOGGING"
                ;

            System.out.println(stmtStrg2);

            // The node table has the same layout as in the subnetwork method, but is filled from
            // the resolved node schedule table.
            PreparedStatement ps11 = conn.prepareStatement(stmtStrg2);
            ResultSet rs11 = ps11.executeQuery();
            conn.commit();
            rs11.close();
            ps11.close();

            //  Writting data from am table to pid included database

            stmtStrg2 = "INSERT "+
            "/*+ APPEND */ INTO " +
            nodeInfoTableName+ " (node_id, partition_id, "+transColsStr11+" ) " +
            " SELECT n1.node_id, p1.partition_id, "+transColsStr+" FROM "+nodeScheduleInfoTableName+" n1, "+partTblNm1+" p1 " +
            " WHERE n1.node_id = p1.node_id ";

          // This is a direct-path insert, so the commit that follows is what lets the
          // per-partition reads see the rows.
          PreparedStatement ps12 = conn.prepareStatement(stmtStrg2);

            ResultSet rsPart1 = ps12.executeQuery();
            conn.commit();
            rsPart1.close();
            ps12.close();

            int partitionIdx = 0;

            System.out.println("Number of partitions = "+vecPid.size());
            int partitionIduu=0;


            // Partitions are written in the order the distinct query returned them, and each call
            // commits its own row.
            for(;partitionIdx<vecPid.size();partitionIdx++)
            {

                partitionIduu =  ((Integer)vecPid.elementAt(partitionIdx)).intValue();
                    System.out.println(partitionIdx+" : "+partitionIduu);
                

                writeMultimodalUserData(conn, networkName, scheduleNum,
                    outTableName, nodeInfoTableName,
                    LpidsNew, partitionIduu);
            }

            //Dropping the temp tables
            if(tableExists(conn,nodeInfoTableName))
            {
                // Both the node table and LINK_PIDS are dropped; TEMP_LINK$ stays.
                String templateCreatesTxt = "DROP TABLE "
                    + nodeInfoTableName +" PURGE";
                ps3 =conn.prepareStatement(templateCreatesTxt);
                rs3 = ps3.executeQuery();
                conn.commit();
                rs3.close();
                ps3.close();
            }
            if(tableExists(conn,LpidsNew)){
                String templateCreatesTxt = "DROP TABLE "
                    + LpidsNew +" PURGE";
                ps3 =conn.prepareStatement(templateCreatesTxt);
                rs3 = ps3.executeQuery();
                conn.commit();
                rs3.close();
                ps3.close();
            }


        }
        catch (Exception e)
        {
            e.printStackTrace();
            // SQLExceptions pass through unchanged. Any other exception is wrapped in a new
            // SQLException with the original as its cause.
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw new SQLException(e);
        }
    }


}
