/*
 * Builds one binary BLOB of links per partition of a multimodal network and stores it as one row
 * per partition in a user-named table. writeTransferLinkBlobForAllPartition resolves the network's
 * table names from metadata and recreates the BLOB table. It then fills a scratch table that tags
 * each link with the partitions of its start and end nodes. It calls writeTransferLinkBlob once
 * per distinct partition id and drops the scratch table at the end. writeTransferLinkBlob uses
 * three query helpers to split a partition's links into internal, outgoing-boundary and
 * incoming-boundary sets, then streams them into a freshly inserted empty BLOB in the layout
 * MMTransferLinkUserDataIO reads back.
 */
package oracle.spatial.network.apps.multimodal;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

public class MMTransferLinkBlobGenerator
{
    private static final Logger logger =
        Logger.getLogger(MMTransferLinkBlobGenerator.class.getName());

    private static int NUMRECORDLIMIT = 100;


    /**
     * Category 1 is the slot where MMTransferLinkUserDataIO places these records when it creates a
     * link's user data array; slot 0 is left empty, matching the pair in userDataCategories.
     */
    private static int MM_IR_LINK_USERDATA_CATEGORY=1;     
    private final static int[] userDataCategories = { 0, MM_IR_LINK_USERDATA_CATEGORY };

    /**
     * Maps a level name, ignoring case, to a numeric Logger global level: FATAL 9, ERROR 7, WARN
     * 5, INFO 4, DEBUG 3, FINEST 0. Any other name, including null, gets 7, the same as ERROR.
     */
    private static void setLogLevel(String logLevel)
    {
        if ("FATAL".equalsIgnoreCase(logLevel))
            Logger.setGlobalLevel(9);
        else if ("ERROR".equalsIgnoreCase(logLevel))
            Logger.setGlobalLevel(7);
        else if ("WARN".equalsIgnoreCase(logLevel))
            Logger.setGlobalLevel(5);
        else if ("INFO".equalsIgnoreCase(logLevel))
            Logger.setGlobalLevel(4);
        else if ("DEBUG".equalsIgnoreCase(logLevel))
            Logger.setGlobalLevel(3);
        else if ("FINEST".equalsIgnoreCase(logLevel))
            Logger.setGlobalLevel(0);
        else
            Logger.setGlobalLevel(7);
    }

    /**
     * Links whose start and end nodes lie in the same partition. An error is printed and thrown.
     */
    private static Vector getInternalLinksInPartition(
        Connection conn,
        String linkTableName, int partitionID)
    {
        // Returns an empty Vector, never null, when the partition has no such links; rows are
        // added in whatever order the query returns, since it has no ORDER BY.
        Vector oVLinks = new Vector();
        PreparedStatement stmt;
        ResultSet rset;
        try
        {
            String quotedLinkTableName = Util.enquoteTableName(conn, linkTableName);
            // The column order here fixes the indexes read below: 1 link_id, 2 start_node_id, 3
            // end_node_id, 4 link_type, 5 cost, 6 route_id.
            String sqlstr =
                "SELECT l.link_id, l.start_node_id, l.end_node_id, " +
                " l.link_type, l.cost, l.route_id " +
                " FROM " + quotedLinkTableName + " l " + 
                " WHERE  l.snode_pid = l.enode_pid AND " +
                " l.snode_pid = ?";
            
            stmt = conn.prepareStatement (sqlstr);
            stmt.setInt(1,partitionID);
            
            rset = stmt.executeQuery ();
            while(rset.next())
            {
                long tLinkID = rset.getLong(1);
                long startNodeID = rset.getLong(2);
                long endNodeID = rset.getLong(3);
                int linkType = rset.getInt(4);
                double cost = rset.getDouble(5);
                int routeId = rset.getInt(6);
                MultimodalLink tLink = 
                    new MultimodalLink(tLinkID, startNodeID, endNodeID, 
                        cost, linkType, routeId);
                oVLinks.add(tLink);
            }
           
            stmt.close();
            rset.close();
        }
        catch(Exception e)
        {
          e.printStackTrace();
          throw new RuntimeException(e);
        }
        return oVLinks;
    }

    /**
     * Returns the links that leave partitionID: the start node lies in it and the end node in
     * another partition. The same link also has enode_pid equal to that other partition, so
     * getBoundaryInLinksForPartition returns it there and it lands in two BLOBs. Failures are
     * printed and rethrown as RuntimeException; no match gives an empty Vector.
     */
    private static Vector getBoundaryOutLinksForPartition(Connection conn,
        String linkTableName, int partitionID)
    {
        Vector oVLinks = new Vector();
        PreparedStatement stmt;
        ResultSet rset;
        try
        {
            String quotedLinkTableName = Util.enquoteTableName(conn, linkTableName);
            String sqlstr =
                "SELECT l.link_id, l.start_node_id, l.end_node_id, " +
                " l.link_type, l.cost, l.route_id " +
                " FROM " + quotedLinkTableName + " l " +
                " WHERE  l.snode_pid <> l.enode_pid AND " +
                " l.snode_pid = ? ";

            stmt = conn.prepareStatement (sqlstr);
            stmt.setInt(1,partitionID);
            
            rset = stmt.executeQuery ();
            
            while(rset.next())
            {
                long tLinkID = rset.getLong(1);
                long startNodeID = rset.getLong(2);
                long endNodeID = rset.getLong(3);
                int linkType = rset.getInt(4);
                double cost = rset.getDouble(5);
                int routeId = rset.getInt(6);               

                MultimodalLink tLink = new MultimodalLink(tLinkID, 
                        startNodeID, endNodeID, cost, linkType, routeId);
                oVLinks.add(tLink);
            }
           
            stmt.close();
            rset.close();
        }
        catch(Exception e)
        {
          e.printStackTrace();
          throw new RuntimeException(e);
        }
        return oVLinks;
    }

    
    /**
     * Returns the links entering partitionID from another partition, the mirror of the outgoing
     * query. For one partition the internal, outgoing and incoming conditions exclude each other,
     * so no link is returned twice for the same partition.
     */
    private static Vector getBoundaryInLinksForPartition(Connection conn,
        String linkTableName, int partitionID)
    {
        Vector oVLinks = new Vector();
        PreparedStatement stmt;
        ResultSet rset;
        try
        {
            String quotedLinkTableName = Util.enquoteTableName(conn, linkTableName);
            String sqlstr =
                "SELECT l.link_id, l.start_node_id, l.end_node_id, " +
                " l.link_type, l.cost, l.route_id " +
                " FROM " + quotedLinkTableName + " l " +
                " WHERE  l.snode_pid <> l.enode_pid AND " +
                " l.enode_pid = ? ";
            
            stmt = conn.prepareStatement (sqlstr);
            stmt.setInt(1,partitionID);
            
            rset = stmt.executeQuery ();
           
            while(rset.next())
            {
                long tLinkID = rset.getLong(1);
                long startNodeID = rset.getLong(2);
                long endNodeID = rset.getLong(3);
                int linkType = rset.getInt(4);
                double cost = rset.getDouble(5);
                int routeId = rset.getInt(6);
                
                MultimodalLink tLink =new MultimodalLink(tLinkID, startNodeID, 
                        endNodeID, cost, linkType, routeId);
                oVLinks.add(tLink);
            }
           
            rset.close();
            stmt.close();
        }
        catch(Exception e)
        {
          e.printStackTrace();
          throw new RuntimeException(e);
        }
        return oVLinks;
    }

    public MMTransferLinkBlobGenerator()
    {
    }

    /**
     * Writes one partition's row in its own transaction. The layout, big-endian as
     * DataOutputStream writes it, is: int partition id, int link count, then per link long id,
     * long start node, long end node, int type, double cost and int route id, which is 40 bytes
     * each. A partition with 3 links gives 8 + 3 × 40 = 128 bytes. On any failure the transaction
     * is rolled back and the exception is rethrown as RuntimeException.
     */
    public void writeTransferLinkBlob(Connection conn, 
        String pNetworkSchemaName, String pnpLinkTableName, 
        String linkBlobTableName, int pPartitionId)
    {
        int writeTLinkcount = 0;
        int numRecords = 0;

        try
        {
            Util.enquoteNameSQLName(conn, pNetworkSchemaName);

            String tLinkWithPartitionIDTableName = Util.enquoteTableName(conn, pnpLinkTableName);
                
            String newTableName = Util.enquoteTableName(conn, linkBlobTableName);
                
            
            Vector inLinksVt = new Vector ();
            Vector outLinksVt = new Vector ();
            Vector internalLinksVt = new Vector ();
            // All three lists are loaded fully into memory before anything is written, because the
            // header needs their combined size ahead of the records.
            internalLinksVt = getInternalLinksInPartition (conn, 
                tLinkWithPartitionIDTableName, pPartitionId); 
            outLinksVt = getBoundaryOutLinksForPartition (conn, 
                tLinkWithPartitionIDTableName, pPartitionId);
            inLinksVt = getBoundaryInLinksForPartition (conn, 
                tLinkWithPartitionIDTableName, pPartitionId);
            
            // turn off auto commit
            conn.setAutoCommit(false);
            // Insert an empty blob row for the partition
            String addMMLinkToTableQueryString = "INSERT INTO " + 
                newTableName + 
                " (partition_id, blob) " + 
                " VALUES  (?, EMPTY_BLOB())";
            PreparedStatement addImageToTableStmt = 
                conn.prepareStatement(addMMLinkToTableQueryString);
            addImageToTableStmt.setInt(1, pPartitionId);
            // The row starts with an empty BLOB locator; the SELECT ... FOR UPDATE below reads it
            // back and locks the row, and the content is then written through that locator rather
            // than by the INSERT.
            int num = addImageToTableStmt.executeUpdate();
            System.out.println(num + " row(s) updated");
            addImageToTableStmt.close();

            // Get the BLOB from the table
            // Select the BLOB column from the table
            String selectForBlobQueryString = "SELECT blob FROM " + 
                newTableName + 
                " WHERE partition_id = ? " + 
                " FOR UPDATE";
            PreparedStatement selectBlobStmt = conn.prepareStatement(
                selectForBlobQueryString);
            selectBlobStmt.setInt(1, pPartitionId);
            ResultSet rs = selectBlobStmt.executeQuery();
            
            rs.next();
            
            Blob blob = rs.getBlob(1);

            selectBlobStmt.close();
           
            // Open the binary stream to write link data
            OutputStream outstream = blob.setBinaryStream(1);

            DataOutputStream dos = new DataOutputStream(outstream);
 

            dos.writeInt(pPartitionId);

            if(internalLinksVt == null || internalLinksVt.size() == 0)
            {
                System.out.println("No internal links in partition " + pPartitionId);
            }

            // The count written into the header must equal the number of records that follow,
            // since the reader loops exactly that many times; it is the sum of the three lists
            // written by the loops below.
            int ltotal = internalLinksVt.size() + outLinksVt.size() 
                + inLinksVt.size();
            System.out.println("Partition ID : " + pPartitionId + "; Internal links :: " + internalLinksVt.size() + 
                "; In-boundary Links :: " + inLinksVt.size() + "; Out-boundary links :: " + 
                outLinksVt.size() + "; Total :: " +  ltotal);

            dos.writeInt(ltotal);

            System.out.println("***Generating user data information for Links for partition " + pPartitionId + "***");
            // Records go internal first, then outgoing, then incoming boundary links; the reader
            // looks links up by id, so it relies only on the count, not on this order.
            if(internalLinksVt.size() > 0)
            {
                for(int l = 0 ; l < internalLinksVt.size(); l++)
                {
                    MultimodalLink lLink = 
                        (MultimodalLink)internalLinksVt.elementAt(l);
                    dos.writeLong(lLink.getLinkId());
                    dos.writeLong(lLink.getStartNodeId());
                    dos.writeLong(lLink.getEndNodeId());
                    dos.writeInt(lLink.getLinkType());
                    dos.writeDouble(lLink.getCost());
                    dos.writeInt(lLink.getRouteId());
                    writeTLinkcount++;
                }
            }
            if(outLinksVt.size() > 0)
            {
                for(int l = 0 ; l < outLinksVt.size(); l++)
                {
                    MultimodalLink lLink =
                        (MultimodalLink)outLinksVt.elementAt(l);

                    dos.writeLong(lLink.getLinkId());
                    dos.writeLong(lLink.getStartNodeId());
                    dos.writeLong(lLink.getEndNodeId());
                    dos.writeInt(lLink.getLinkType());
                    dos.writeDouble(lLink.getCost());
                    dos.writeInt(lLink.getRouteId());

                    writeTLinkcount++;
                }
            }

            if(inLinksVt.size() > 0)
            {
                for(int l = 0 ; l < inLinksVt.size(); l++)
                {
                    MultimodalLink lLink =
                        (MultimodalLink)inLinksVt.elementAt(l);
                    dos.writeLong(lLink.getLinkId());
                    dos.writeLong(lLink.getStartNodeId());
                    dos.writeLong(lLink.getEndNodeId());
                    dos.writeInt(lLink.getLinkType());
                    dos.writeDouble(lLink.getCost());
                    dos.writeInt(lLink.getRouteId());
                    writeTLinkcount++;
                }
            }

            // The streams are closed before the commit so that all written bytes belong to the
            // committed row; the commit also releases the FOR UPDATE lock.
            dos.close();
            outstream.close();
            rs.close();

            conn.commit();
        }
        catch(Exception e)
        {
          e.printStackTrace();
          // Rollback undoes only this partition's inserted row; partitions written by earlier
          // calls were already committed.
          try
          {
            conn.rollback();
          }
          catch(SQLException re)
          {
            re.printStackTrace();
          }
          throw new RuntimeException(e);
        }
    }

    
    /**
     * Looks the table up in the current schema through the TAB view, matching the upper-cased name
     * after Util.checkSQLName. Any exception, including one from a null name, is printed and
     * reported as false.
     */
    private static boolean tableExists(Connection conn, String tName)
    {
        PreparedStatement pstmt;
        ResultSet ts;
        int num = 0;
        boolean iTableExists = false;
        try
        {
            // validate the table name
            String safeName = Util.checkSQLName(tName.toUpperCase(), 128);
            String tableCheckQueryStr = "SELECT COUNT(*) " +
            "FROM TAB " + "WHERE TNAME = ? ";

            pstmt = conn.prepareStatement(tableCheckQueryStr);
            pstmt.setString(1, safeName);
            ts = pstmt.executeQuery();
            if(ts.next())
            {
                num = ts.getInt(1);
                if(num != 0 )
                {
                    iTableExists = true;
                }
            }
            ts.close();
            pstmt.close();
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        return iTableExists;
    }  

    /**
     * Rebuilds linkBlobTableName for the network pNetworkSchemaName. Any exception is printed and
     * rethrown as SQLException, so a failure in one partition stops the loop. Earlier partitions
     * remain committed, and the scratch table is not dropped.
     */
    public void writeTransferLinkBlobForAllPartition(Connection conn, 
        String pNetworkSchemaName, String linkBlobTableName) 
        throws SQLException
    {
        PreparedStatement pstmt;
        ResultSet ts;
        ResultSet rset;
        String tLinkTableName = "ERROR";

        pNetworkSchemaName =
            Util.checkSQLName(pNetworkSchemaName, 128);
        linkBlobTableName =
            Util.checkSQLName(linkBlobTableName, 128); 
        // These defaults are derived from the network name; each is replaced only when the
        // metadata queries below find a row.
        String partitionTableName = 
            pNetworkSchemaName + "_NODE$";
        String linkTableName = 
            pNetworkSchemaName + "_LINK$";
        String nodePartitionTableName = 
            pNetworkSchemaName + "_PART$";
        String nodeTableName = pNetworkSchemaName + "_TRANSFER_LINK$";

        try
        {
            String netMetaSchemaQuery1String =
                "SELECT link_table_name, " + 
                "node_table_name, partition_table_name " + 
                " FROM user_sdo_network_metadata" + " WHERE upper(network) = ?";

            pstmt = conn.prepareStatement(netMetaSchemaQuery1String);

            pstmt.setString(1, pNetworkSchemaName.toUpperCase());
            ts = pstmt.executeQuery();
            if(ts.next())
            {
                // Columns map by position: link_table_name, then node_table_name into
                // partitionTableName, then partition_table_name into nodePartitionTableName, which
                // is the table joined and scanned for partition ids below.
                linkTableName = ts.getString(1);
                partitionTableName = ts.getString(2);
                nodePartitionTableName = ts.getString(3);;
            }
            ts.close();
            pstmt.close();

            linkTableName = Util.checkSQLName(linkTableName, 128);
      
            partitionTableName  = 
                Util.checkSQLName(partitionTableName, 128);
            nodePartitionTableName = 
                Util.checkSQLName(nodePartitionTableName, 128);

            String netMetaSchemaQuery2String =
                "SELECT transfer_link_table_name" + 
                " FROM ndm_aggr_network_metadata " + " WHERE upper(network_name) = ?";

            pstmt = conn.prepareStatement(netMetaSchemaQuery2String);

            pstmt.setString(1, pNetworkSchemaName.toUpperCase());
            ts = pstmt.executeQuery();
            if(ts.next())
            {
                nodeTableName = ts.getString(1);
            }
            ts.close();
            pstmt.close();

            nodeTableName             = Util.checkSQLName(nodeTableName, 128); 

            // The BLOB table is dropped and recreated, so each run starts empty and every
            // partition then inserts exactly one row of its own.
            if(tableExists(conn, linkBlobTableName))
            {
                System.out.println("User Data blob Table does exists.");
                System.out.println("Dropping user data table");

                // drop the user data blob table if the table exists
                String strTableDrop = "drop table " + linkBlobTableName + " purge";
                pstmt = conn.prepareStatement(strTableDrop);

                rset = pstmt.executeQuery();
                conn.commit();
                rset.close();
                pstmt.close();
            }

            // Creating the user data blob table
            String strTableCreate = "CREATE TABLE " + linkBlobTableName + 
                " (partition_id number, blob BLOB)";
            pstmt = conn.prepareStatement(strTableCreate);
            rset = pstmt.executeQuery();
            conn.commit();
            rset.close();
            pstmt.close();
            
            String cmdStr = null;
            // This scratch table, named after the network, holds each link with the partition ids
            // of its start and end nodes; it is recreated here and dropped once all partitions are
            // written.
            String tLinkWithPartitionIDTableName =
                pNetworkSchemaName + "_TLINK_WITH_PID";

            if (tableExists(conn, tLinkWithPartitionIDTableName))
            {
                cmdStr= "DROP TABLE " + tLinkWithPartitionIDTableName + " PURGE";
                
                pstmt = conn.prepareStatement(cmdStr);
                rset = pstmt.executeQuery();
                conn.commit();
                rset.close();
                pstmt.close();
            }
            
            cmdStr = "CREATE TABLE " + tLinkWithPartitionIDTableName+
            " (link_id number, link_type number, start_node_id number," +
            " end_node_id number, cost number, route_id number," +
            "  snode_pid number, enode_pid number)  NOLOGGING";

            pstmt = conn.prepareStatement(cmdStr);
            rset = pstmt.executeQuery();
            conn.commit();
            rset.close();
            pstmt.close();
            
            // Joins the link table to the partition table twice, once on the start node and once
            // on the end node, to fill snode_pid and enode_pid; route_id is stored as 0 for every
            // link. A link whose start or end node has no row in the partition table drops out of
            // the join and so out of every BLOB.
            cmdStr = "INSERT INTO " + tLinkWithPartitionIDTableName + 
                " (link_id, link_type, start_node_id, " + 
                " end_node_id, cost, route_id, snode_pid, enode_pid) "+
                " SELECT t1.link_id,t1.link_type,t1.start_node_id,t1.end_node_id, "+
                " t1.cost, 0,"+
                " t2.partition_id, t3.partition_id " +
                " FROM "+ 
                linkTableName+" t1, " +
                nodePartitionTableName+" t2, "+
                nodePartitionTableName+" t3 " +
                " WHERE t1.start_node_id = t2.node_id AND t1.end_node_id = t3.node_id";
            
            pstmt = conn.prepareStatement(cmdStr);
            rset = pstmt.executeQuery();
            conn.commit();
            rset.close();
            pstmt.close();
            
            
            //Create the blob for each partition
            String nodeQueryString = 
                "SELECT distinct partition_id " +
                " FROM " + nodePartitionTableName + 
                " ORDER BY partition_id";
            pstmt = conn.prepareStatement(nodeQueryString);
            ts = pstmt.executeQuery();
            int partitionID;
            while(ts.next())
            {
                partitionID = ts.getInt(1);
                writeTransferLinkBlob(conn, pNetworkSchemaName, 
                    tLinkWithPartitionIDTableName, linkBlobTableName, partitionID);
            }
            ts.close();
            pstmt.close();
            if (tableExists(conn, tLinkWithPartitionIDTableName))
            {
                cmdStr= "DROP TABLE " + tLinkWithPartitionIDTableName + " PURGE";
                
                pstmt = conn.prepareStatement(cmdStr);
                rset = pstmt.executeQuery();
                conn.commit();
                rset.close();
                pstmt.close();
            }
        }
        catch(Exception e)
        {
          e.printStackTrace();
          if (e instanceof SQLException)
            throw (SQLException) e;
          throw new SQLException(e.getMessage(), e);
        }
    }
}
