/*
 * Converts road-network partitions that carry time-dependent link costs between database tables
 * and a serialized binary form. The write path starts in writeTemporalPartitionBlob, which reads
 * the network metadata. For each partition ID it queries the nodes, internal links, boundary
 * out-links and boundary in-links, turns each link's per-day speed series into nested maps through
 * computeCostsMap, and streams everything with ObjectOutputStream into a BLOB row. The read path,
 * blobToPartition, consumes the same field order with ObjectInputStream and rebuilds a
 * LogicalPartition whose nodes and links carry temporal user data under category 1, adding
 * placeholder nodes for link endpoints that lie in other partitions. The two paths share only the
 * blob layout, so a field added or reordered on one side has to be matched on the other.
 */
package oracle.spatial.network.apps.traffic;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import oracle.jdbc.OracleArray;
import oracle.jdbc.OracleBlob;
import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.CategorizedUserDataImpl;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LogicalNetLinkImpl;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalNetNodeImpl;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.LogicalPartitionImpl;
import oracle.spatial.network.apps.multimodal.MultimodalNode;
import oracle.spatial.network.lod.PartitionBlobTranslator;
import oracle.spatial.util.Util;

/**
 * Only the reading half of the translator interface does work; blobs are produced by the static
 * writer methods below, not by partitionToBlob.
 */
public class TemporalPartitionBlobTranslator implements PartitionBlobTranslator {
  /**
   * Category key under which blobToPartition stores node and link user data, and the only category
   * it registers on the rebuilt partition; its value 1 is also passed as a degree when placeholder
   * nodes are built.
   */
  public static final int USER_DATA_DEFAULT_CATEGORY    = 1;
  public static final int USER_DATA_INDEX_LINK_COST_SERIES   = 0;
  public static final int USER_DATA_CATEGORY_TEMPORAL = 2;
  
  public static final int USER_DATA_INDEX_X  = 0;
  public static final int USER_DATA_INDEX_Y  = 1;

  /**
   * Max link level given to placeholder nodes created for boundary-link endpoints outside the
   * partition, because the blob does not record their level.
   */
  public static final int UNKNOWN_MAX_LINK_LEVEL  = -1;

  //the number of categories that the user data is grouped into. user data 
  //  interpretation is based on the user data category, which can have any 
  //  user-defined integer value  
  private int numUserDataCategories  = USER_DATA_DEFAULT_CATEGORY;

  /**
   * Constructs a temporal partition blob translator.
   * 
   * @param numUserDataCategories the number of categories that the user data is 
   * grouped into. User data interpretation is based on the user data category,
   * which can have any user-defined integer value.
   */
  public TemporalPartitionBlobTranslator(int numUserDataCategories) {
    // No range check is made; the value is passed unchanged as the size of every
    // CategorizedUserDataImpl that blobToPartition builds.
    this.numUserDataCategories = numUserDataCategories;
  }

  /**
   * Returns a LogicalPartition read from the given blob. Errors while reading
   * are printed and thrown as a LODNetworkException.
   * @param partitionGroupName the name of the partition group this partition 
   *  is from
   * @param partitionId the ID of this partition
   * @param maxReturnedLinkLevel the max_link_level value in the partition table
   * @param blob a blob to be converted into a logical partition
   * @param addUserDataCategories not used
   */
  public LogicalPartition blobToPartition(String partitionGroupName, 
                               int partitionId, int maxReturnedLinkLevel, 
                               InputStream blob, boolean addUserDataCategories) 
                               throws LODNetworkException {
  
    // The partition is created before parsing so that nodes and links can be added as they are
    // read; on any failure it is dropped and only the exception leaves the method.
    LogicalPartition lp = new LogicalPartitionImpl(partitionGroupName, 
                                                   partitionId, 
                                                   maxReturnedLinkLevel);
    try {
      // The ObjectInputStream constructor reads and checks the stream header that
      // ObjectOutputStream wrote in writeTemporalPBlobForAPartition, so a blob not written that
      // way fails at this point.
      ObjectInputStream b = new ObjectInputStream(blob);

      // Header order is partition ID, then node count, matching the first two writes of the
      // writer.
      int bPid = b.readInt();
      // This exception is thrown inside the try block; the catch below prints it and passes it on.
      if(bPid != partitionId)
        throw new LODNetworkException("Partition ID in the blob is not the same as the requested partition ID.");
      int numNodes = b.readInt();

      // Each node record is: id (long), x and y (float), its partition ID, its max link level, an
      // out-link count followed by that many link IDs, then an in-link count followed by that many
      // IDs. Every field has to be consumed, used or not, so that the next record starts at the
      // right byte.
      for(int t = 0; t < numNodes; t++) {
        long id = b.readLong();
        float f_x = b.readFloat();
        float f_y = b.readFloat();

        int nodepid = b.readInt();

        int maxLinkLevel = b.readInt();

        // The link ID arrays are filled only to advance the stream; only their lengths reach the
        // node, as its degrees.
        int numOutLinks = b.readInt();
        long[] outLinks = new long[numOutLinks];
        for(int j = 0; j < numOutLinks; j++) {
          outLinks[j] = b.readLong();
        }
        int numInLinks = b.readInt();
        long[] inLinks = new long[numInLinks];
        for(int j = 0; j < numInLinks; j++) {
          inLinks[j] = b.readLong();
        }
      
        // user data
        TemporalNodeUserData ud = new TemporalNodeUserData(f_x, f_y);
             
        // Node user data holds the coordinates and is stored under category 1 in a container sized
        // by the constructor argument.
        CategorizedUserData categorizedUserData = 
          new CategorizedUserDataImpl(numUserDataCategories);
        categorizedUserData.setUserData(USER_DATA_DEFAULT_CATEGORY, ud); 

        // The node keeps both the level limit the caller asked for and its own max link level from
        // the blob; the degrees are the counts just read, with the in-link count passed before the
        // out-link count.
        LogicalNetNodeImpl node = 
          new LogicalNetNodeImpl(id, nodepid,
                                 maxReturnedLinkLevel, 
                                 0.0, // not tracked from the blobs
                                 true, // isVirtual node
                                 maxLinkLevel,
                                 numInLinks,
                                 numOutLinks,
                                 categorizedUserData);
        // The node is registered under the partition ID read from its record, so the getNode
        // lookups in the link loops find it by ID.
        lp.addNode(node, nodepid);
      } // Done reading the nodes

      // internal link

      int numILinks = b.readInt();
      // The three link counts come before any link record, in the order internal, boundary out,
      // boundary in; the three loops below must run in that same order.
      int numELinks = b.readInt();
      int numIELinks = b.readInt();

      // Both references are reused across all three loops and are overwritten by getNode on every
      // iteration.
      LogicalNetNode start = null;
      LogicalNetNode end = null;
      // Internal link record: link ID, start and end node IDs, level, length, speed limit,
      // function class, day count, and the serialized day map only when that count is nonzero.
      for(int t = 0; t < numILinks; t++) {

        long linkId = b.readLong();
        long startId = b.readLong();
        long endId = b.readLong();
        int linkLevel = b.readInt();
        // The stored length becomes the link cost, e.g. a length of 120.5 gives a cost of 120.5.
        float fcost = b.readFloat();
        b.readShort(); // speed limit
        b.readShort(); // function class
      
        // Zero means no map object follows in the stream and day2costs stays null; any other value
        // is followed by one serialized HashMap.
        int dayCount = b.readInt();
        HashMap day2costs = null;
        if(dayCount != 0)
          day2costs = (HashMap)b.readObject();

        // Both endpoints of an internal link belong to this partition and were added in the node
        // loop, so no placeholder is created here.
        start = lp.getNode(startId);
        end = lp.getNode(endId);
        // The link user data wraps the day-to-cost map (day 1 to 4 mapping to the map built by
        // computeCostsMap), or null when none was stored.
        TemporalLinkUserData ud = new TemporalLinkUserData(day2costs);
             
        CategorizedUserData categorizedUserData = 
          new CategorizedUserDataImpl(numUserDataCategories);
        categorizedUserData.setUserData(USER_DATA_DEFAULT_CATEGORY, ud); 
        // Blob links are built as directed from start to end and as non-virtual.
        LogicalNetLinkImpl link = new LogicalNetLinkImpl(linkId, linkLevel,
                                  start, end,
                                  fcost,
                                  false, // not virtual
                                  true, // is directed
                                  categorizedUserData) ;
        lp.addLink(link); 
      }// end internal links

      // A boundary out-link record has the end node's partition ID inserted after the level; the
      // start node is in this partition, while the end node may not be.
      for(int t = 0; t < numELinks ; t++) {

        long linkId = b.readLong();
        long startId = b.readLong();
        long endId = b.readLong();
        int linkLevel = b.readInt();
        int endNodePID = b.readInt();
        float fcost = b.readFloat();
        b.readShort(); // speed limit
        b.readShort(); // function class
        int dayCount = b.readInt();
        HashMap day2costs = null;
        if(dayCount!=0)
          day2costs = (HashMap)b.readObject();
        start = lp.getNode(startId);
        end = lp.getNode(endId);

        // When the end node is not in the partition, a placeholder is built from the ID and
        // partition ID in the record, with unknown max link level, in-degree 1 (the constant's
        // value), out-degree 0 and no user data. It is added to the partition, so later links to
        // the same node find it through getNode.
        if (end == null) {
          end = new LogicalNetNodeImpl(endId, endNodePID,
                                       maxReturnedLinkLevel, 
                                       0.0, // not tracked from the blobs
                                       true, // isVirtual node
                                       UNKNOWN_MAX_LINK_LEVEL,
                                       USER_DATA_DEFAULT_CATEGORY, // in-degree
                                       0, // out-degree
                                       null) ;
          lp.addNode(end, endNodePID);
        }//if viritual node

        TemporalLinkUserData ud = new TemporalLinkUserData(day2costs);
             
        CategorizedUserData categorizedUserData = 
          new CategorizedUserDataImpl(numUserDataCategories);
        categorizedUserData.setUserData(USER_DATA_DEFAULT_CATEGORY, ud); 
        LogicalNetLinkImpl link = new LogicalNetLinkImpl(linkId, linkLevel,
                                        start, end, fcost,
                                        false, // not virtual 
                                        true, // is directed
                                        categorizedUserData) ;

        lp.addLink(link); 
      }// end external links
      // A boundary in-link record carries the start node's partition ID instead, and the start
      // node is the one that may be absent.
      for(int t = 0; t < numIELinks ; t++) {

        long linkId = b.readLong();
        long startId = b.readLong();
        long endId = b.readLong();
        int linkLevel = b.readInt();
        int startNodePID = b.readInt();
        float fcost = b.readFloat();
        b.readShort(); // speed limit
        b.readShort(); // function class
        int dayCount = b.readInt();
        HashMap day2costs = null;
        if(dayCount!=0)
          day2costs = (HashMap)b.readObject();

        start = lp.getNode(startId);
        end = lp.getNode(endId);

        // Mirror of the out-link case: the placeholder start node gets in-degree 0 and out-degree
        // 1.
        if(start == null) {
          start = new LogicalNetNodeImpl(startId, startNodePID,
                                       maxReturnedLinkLevel, 
                                       0.0, // not tracked from the blobs
                                       true, // isVirtual node
                                       UNKNOWN_MAX_LINK_LEVEL,
                                       0, // in-degree
                                       USER_DATA_DEFAULT_CATEGORY, // out-degree
                                       null) ;
          lp.addNode(start, startNodePID);
        }//if viritual node
       
        TemporalLinkUserData ud = new TemporalLinkUserData(day2costs);
             
        CategorizedUserData categorizedUserData = 
          new CategorizedUserDataImpl(numUserDataCategories);
        categorizedUserData.setUserData(USER_DATA_DEFAULT_CATEGORY, ud); 
        LogicalNetLinkImpl link = new LogicalNetLinkImpl(linkId, linkLevel,
                                        start, end, fcost,
                                        false, // not virtual
                                        true, // is directed
                                        categorizedUserData) ;

        lp.addLink(link); 
      }// end boundary in-links

      // Category 1 is registered only after every record has been read; a failure earlier skips
      // it, along with the returned partition.
      lp.addUserDataCategory(USER_DATA_DEFAULT_CATEGORY);
    } catch(Exception e) {
      // Any read or deserialization failure ends up here and is passed on to the caller.
      e.printStackTrace();
      // An LODNetworkException, such as the ID mismatch above, is rethrown unchanged. Others,
      // including EOFException from a truncated blob and ClassNotFoundException from readObject,
      // are wrapped.
      throw e instanceof LODNetworkException ? (LODNetworkException) e : new LODNetworkException(e);
    }
     
  return lp;
  }

  /**
   * Not supported; writes nothing and always returns <code>true</code>.
   */
  public boolean partitionToBlob(LogicalPartition lp, OutputStream blob, 
                                 boolean hasObjectID) 
                                 throws LODNetworkException {

    return true;
  }

  /**
   * Returns MultimodalNode objects for one partition. On any SQL error the nodes collected so far
   * are returned.
   */
  private static Vector getNodesInPartition(Connection conn, int partitionID) {
    Vector nodes = new Vector(); // MultimodalNode objects

    try {

      // Nodes come from a table whose name is written into the query rather than taken from the
      // network metadata, filtered by the bound partition ID.
      String nodeQuery = "SELECT node_id,partition_id,x,y, "+
               "out_degree,out_links,in_degree,in_links,max_link_level "+
               " FROM navteq_sf_node_in_out_link$ "+
             " WHERE partition_id = ?";
      
      PreparedStatement pStmt = conn.prepareStatement(nodeQuery);
      pStmt.setInt(1,partitionID);
      ResultSet rs = pStmt.executeQuery();     

      while(rs.next()) {
        long id = rs.getLong(1);               
        // The row's partition ID is read and dropped; the node is built with the partitionID
        // argument instead.
        rs.getInt(2);
        float f_x  = rs.getFloat(3);          
        float f_y  = rs.getFloat(4);
        int  out_deg   = rs.getInt(5);
        OracleArray outFromArray = (OracleArray) rs.getObject(6);
        BigDecimal[] out_links = null;
        
        long[] outLinks = null;
             
        // When the out-degree is zero or negative, the array column is not read and outLinks stays
        // null; the blob writer turns a null array into a count of 0.
        if(out_deg>0) {
          // The database array elements arrive as BigDecimal and are narrowed to long with
          // longValue.
          out_links = (BigDecimal[]) outFromArray.getArray();
          outLinks = new long[out_links.length];
        
          for(int i = 0; i<out_links.length; i++)
              outLinks[i]=out_links[i].longValue(); }

          int  in_deg   = rs.getInt(7);
          OracleArray inFromArray = (OracleArray) rs.getObject(8);
          BigDecimal[] in_links = null;      
          long []inLinks = null;  
        
          // The in-links follow the same rule: a nonpositive in-degree leaves inLinks null.
          if(in_deg>0) {
            in_links = (BigDecimal[]) inFromArray.getArray();
            inLinks = new long[in_links.length];
            if(id==199417711)
              System.out.println("Inlinks:("+in_deg+")");
        
            for(int i = 0; i<in_links.length; i++) {
              inLinks[i]=in_links[i].longValue(); }
          }//if
        int maxLinkLevel = rs.getInt(9);

        MultimodalNode n = new MultimodalNode(id, partitionID, f_x, f_y,              
                                           outLinks, inLinks, maxLinkLevel );
        nodes.add(n);
      } // while

      // The closes run only after the loop finishes; on an exception they are skipped and the
      // nodes built so far are returned.
      rs.close();
      rs = null;
      pStmt.close();
      pStmt = null;
      }  catch (Exception e) {
        e.printStackTrace();
      }   
    return nodes;
  }

  /**
   * Example: costs {3, 5, 5, 2} give x = 5, so the map is {0=5, 1=3, 4=2}; positions 2 and 3 equal
   * the maximum and are left out. A null or empty array throws on costs[0], the exception is
   * printed, and an empty map is returned.
   */
  public static Map<Integer, Float> computeCostsMap(float[] costs) {
    Map day2coef = new HashMap();
    
    try{
      // Linear scan for the highest cost, seeded with the first element.
      float x = costs[0];
      for (int k = 1; k<costs.length; k++)
          if(costs[k]>x)
              x = costs[k];

      /*
      * Highest cost is stored under key 0; the other costs are stored
      * (at their 1-based position) only when they differ from it
      */
      day2coef.put(0, x);
      // j runs from 1 to length, so j is the 1-based key and j-1 the array index.
      for (int j =1; j<=costs.length; j++)
          if(costs[j-1]!=x)
              day2coef.put(j, costs[j-1]);
    
      
    } catch(Exception e){
      e.printStackTrace();
    }
    return day2coef;
  }

    /**
   * Returns all internal links for the specified partition 
   */
  private static Vector getInternalLinksInPartition(Connection conn, String linkTableName, String nodeTableName, int partitionID) {
    Vector internalLinks = new Vector();
    try {
      // Table names cannot be bind variables, so they are passed through enquoteTableName before
      // being joined into the SQL text.
      linkTableName = Util.enquoteTableName(conn, linkTableName);
      nodeTableName = Util.enquoteTableName(conn, nodeTableName);
      // The speed table name is built in, and four day columns are read per link.
      String speedTable = "NAVTEQ_SF_DAY_LINK_SPEED$";
      int dayNum = 4;
      
      Map<Integer, Float> day2coef;
      Map linkCostMapWithDay = new HashMap();
      
      // A link is internal when both endpoint nodes have the same partition, equal to the
      // argument. The inner join on the speed table means that a link with no row there is not
      // returned.
      String internalLinkQuery = "SELECT l.link_id,l.start_node_id,"+
      "l.end_node_id,l.link_level,"+
      "p1.partition_id,l.length,l.s,l.f,"+
      "ls.link_speed_series_1,"+
    "ls.link_speed_series_2,ls.link_speed_series_3,ls.link_speed_series_4" +
      "  FROM "+linkTableName+" l,"+nodeTableName+ " p1,"+nodeTableName+
      " p2, "+speedTable +" ls"+
      " WHERE l.link_id = ls.link_id AND " + 
      " l.start_node_id=p1.node_id AND l.end_node_id=p2.node_id AND "+
      "p1.partition_id=p2.partition_id AND p1.partition_id=?";
      
    
      PreparedStatement pStmt = conn.prepareStatement(internalLinkQuery);
      pStmt.setInt(1, partitionID);
      ResultSet rs = pStmt.executeQuery();

      long linkID, start_nodeID, end_nodeID;
      int linkLevel, part_id;
      float length;
      short s_dir, f_dir;
      
      while(rs.next()) { // loop over all data
        linkID = rs.getLong(1);
        start_nodeID = rs.getLong(2);
        end_nodeID =  rs.getLong(3);
        linkLevel = rs.getInt(4);
        part_id = rs.getInt(5);
        length = rs.getFloat(6);
        s_dir = rs.getShort(7);
        f_dir = rs.getShort(8);
    
        // A new map per link keeps links from sharing day maps.
        linkCostMapWithDay = new HashMap();
        // Day d is read from select column 8 + d, that is columns 9 to 12.
        for(int dayCount = 1; dayCount<=dayNum;dayCount++ ) {
            OracleArray ar = (OracleArray)rs.getObject(8+dayCount);
            float[] dayCost = null;
            // A null array leaves dayCost null, and computeCostsMap then returns an empty map.
            // That map is still stored under the day, so every internal link gets keys 1 through
            // 4.
            if (ar != null){
                BigDecimal[] arr = (BigDecimal[]) ar.getArray();
                dayCost = new float[arr.length];
                
                for(int k = 0; k<arr.length; k++)
                    dayCost[k] = arr[k].floatValue();
            }
            
            day2coef = computeCostsMap(dayCost);
        	linkCostMapWithDay.put(dayCount, day2coef);
        }// for days loop
   
    
        // Internal links use the same partition ID for both endpoints.
        TemporalLink internalLink = new TemporalLink(linkID, start_nodeID,
                                               end_nodeID, linkLevel,
                                               part_id, part_id,
                                               length, s_dir, f_dir,linkCostMapWithDay); 
        internalLinks.add(internalLink);
      }//while loop
    
      // These closes are skipped on an exception, and the links gathered so far are returned.
      pStmt.close();
      pStmt = null;
        
      rs.close();
      rs = null;        
    
    } catch(Exception e) {
      e.printStackTrace();
    }
    
    return internalLinks;
    }


  /**
   * Returns all boudary outlinks for the specified partition 
   */
  private static Vector getBoundaryOutLinksForPartition(Connection conn, String linkTableName, String nodeTableName, int partitionID) {
   Vector outLinks = new Vector();
   try {
     linkTableName = Util.enquoteTableName(conn, linkTableName);
     nodeTableName = Util.enquoteTableName(conn, nodeTableName);
  
     String speedTable = "NAVTEQ_SF_DAY_LINK_SPEED$";
     int dayNum = 4;
     Map<Integer, Float> day2coef;
   
    
     // p1 is the start node's partition, fixed to the argument; p2 is the end node's partition,
     // which must differ.
     String boundaryOutQuery = "SELECT l.link_id,l.start_node_id,l.end_node_id,l.link_level, "+
    "p1.partition_id,p2.partition_id,l.length,l.s,"+
    "l.f, ls.link_speed_series_1,ls.link_speed_series_2,"+
    "ls.link_speed_series_3,ls.link_speed_series_4"+
    "  FROM "+linkTableName+" l,"+ nodeTableName+ 
    " p1,"+nodeTableName+" p2, "+ speedTable +" ls"+
    " WHERE l.link_id = ls.link_id AND"+
    " l.start_node_id = p1.node_id AND"+
    " l.end_node_id=p2.node_id AND"+
    " p1.partition_id<>p2.partition_id AND"+
    " p1.partition_id=?";

      PreparedStatement pStmt = conn.prepareStatement(boundaryOutQuery);
      pStmt.setInt(1, partitionID);
      ResultSet rs = pStmt.executeQuery();

      long linkID, start_nodeID, end_nodeID;
      int linkLevel, start_pid, end_pid;
      float length;
      short s_dir, f_dir;
      float[] dayCost;
      BigDecimal[] arr;
      OracleArray ar;

      Map linkCostMapWithDay = new HashMap();
    
      while(rs.next()) { // loop over all data
        linkID = rs.getLong(1);
        start_nodeID = rs.getLong(2);
        end_nodeID =  rs.getLong(3);
        linkLevel = rs.getInt(4);

        start_pid = rs.getInt(5);
        end_pid = rs.getInt(6);
    
        length = rs.getFloat(7);
        s_dir = rs.getShort(8);
        f_dir = rs.getShort(9);
        
        // A new map per link keeps links from sharing day maps.
        linkCostMapWithDay = new HashMap();
        for(int dayCount = 1; dayCount<=dayNum;dayCount++ ) {
          // Day d is read from column 9 + d (columns 10 to 13), one later than in the internal
          // query because of the extra partition column.
          ar = (OracleArray)rs.getArray(9+dayCount);
          
          // Unlike the internal-link method, a null series adds no key for that day, so a link's
          // map can hold fewer than four days, or none.
          if (ar != null){
            arr = (BigDecimal[]) ar.getArray();
            dayCost = new float[arr.length];
            
            for(int k = 0; k<arr.length; k++)
              dayCost[k] = arr[k].floatValue();
            
            day2coef = computeCostsMap(dayCost);
    
            linkCostMapWithDay.put(dayCount, day2coef);
          }// if arr!=null
        }// for days loop
        
        //create a TemporalLink
        TemporalLink bOutLink = new TemporalLink(linkID, start_nodeID,
         end_nodeID, linkLevel,
         start_pid, end_pid,
         length, s_dir, f_dir,linkCostMapWithDay);

        // The link carries the start node's partition ID (p1) and the end node's partition ID
        // (p2), in that order.
        outLinks.add(bOutLink);

      }//while loop
    
      pStmt.close();
      pStmt = null;
        
      rs.close();
      rs = null;        
    
    } catch(Exception e) {
      e.printStackTrace();
    }
     
    return outLinks;
  }

  /**
   * Returns all boundary inlinks for the specified partition 
   */
  private static Vector getBoundaryInLinksForPartition(Connection conn, String linkTableName, String nodeTableName, int partitionID) {
    Vector inLinks = new Vector();
    try {
      linkTableName = Util.enquoteTableName(conn, linkTableName);
      nodeTableName = Util.enquoteTableName(conn, nodeTableName);

        String speedTable = "NAVTEQ_SF_DAY_LINK_SPEED$";
        int dayNum = 4;
        Map linkCostMapWithDay = new HashMap();
      
        // Here p1 is the end node's partition, fixed to the argument, and p2 is the start node's.
        // Column 5 (read into start_pid) therefore holds the end node's partition, and column 6
        // (end_pid) holds the start node's.
        String boundaryInQuery = "SELECT l.link_id,l.start_node_id,l.end_node_id,l.link_level, "+
        "p1.partition_id,p2.partition_id,l.length,l.s,l.f,"+
        " ls.link_speed_series_1,ls.link_speed_series_2,"+
        "ls.link_speed_series_3,ls.link_speed_series_4"+
        " FROM "+linkTableName+" l,"+nodeTableName+" p1,"+nodeTableName+
        " p2,"+speedTable+" ls" +
        " WHERE l.link_id=ls.link_id AND l.end_node_id=p1.node_id AND"+
        " l.start_node_id=p2.node_id AND p1.partition_id<>p2.partition_id AND"+
        " p1.partition_id=?";
      
        PreparedStatement pStmt = conn.prepareStatement(boundaryInQuery);
        pStmt.setInt(1, partitionID);
        ResultSet rs = pStmt.executeQuery();

        long linkID, start_nodeID, end_nodeID;
        int linkLevel, start_pid, end_pid;
        float length;
        short s_dir, f_dir;
        float[] dayCost;
        Map<Integer, Float> day2coef;
        
        while(rs.next()) { // loop over all data
          linkID = rs.getLong(1);
          start_nodeID = rs.getLong(2);
          end_nodeID =  rs.getLong(3);
          linkLevel = rs.getInt(4);

          start_pid = rs.getInt(5);
          end_pid = rs.getInt(6);
      

          length = rs.getFloat(7);
          s_dir = rs.getShort(8);
          f_dir = rs.getShort(9);
          linkCostMapWithDay = new HashMap();
          for(int dayCount = 1; dayCount<=dayNum;dayCount++ ) {
            // Same column layout as the out-link query: day d is read from column 9 + d.
            OracleArray ar = (OracleArray)rs.getArray(9+dayCount);
            
            // Days with a null series are left out of the map, as in the out-link method.
            if(ar!=null){
              BigDecimal[] arr = (BigDecimal[]) ar.getArray();
              dayCost = new float[arr.length];

              for(int k = 0; k<arr.length; k++)
                dayCost[k] = arr[k].floatValue();
              
              day2coef = computeCostsMap(dayCost);
      
              linkCostMapWithDay.put(dayCount, day2coef);
              
            } //arr !=null

          }//for days loop

          // Passing (end_pid, start_pid) puts the start node's partition first, the same order as
          // the out-link call. For example, a link from partition 7 into partition 3, queried for
          // partition 3, reads start_pid 3 and end_pid 7 and passes 7 then 3.
          TemporalLink bInLink = new TemporalLink(linkID, start_nodeID,
                   end_nodeID, linkLevel,
                   end_pid, start_pid,
                   length, s_dir, f_dir,linkCostMapWithDay); 
          inLinks.add(bInLink);
        }//while loop
      
        rs.close();
        rs = null; 
        pStmt.close();
        pStmt = null;
       
    
    } catch(Exception e) {
      e.printStackTrace();
    }
    return inLinks;
  } 

  /**
   * Inserts one row for the partition, then fills its BLOB with the layout that blobToPartition
   * reads. Every failure, including the empty-node and empty-internal-link checks, is printed and
   * swallowed, so the caller moves on to the next partition.
   */
  private static void writeTemporalPBlobForAPartition(Connection conn, String blobTableName, 
                                            Vector nodeVector, Vector internalLinks, 
                                            Vector boundaryOutLinks, 
                                            Vector boundaryInLinks, int partitionID, 
                                            int linkLevel) {
    try {
      blobTableName = Util.enquoteTableName(conn, blobTableName);
      // The table is created with DDL on first use. The name is already enquoted here, and
      // tableExists strips the quotes before comparing.
      if(!tableExists(conn,blobTableName)) {

        conn.prepareStatement("CREATE TABLE " + blobTableName + 
                              " (link_level number," + 
                              "partition_id number," +
                              "blob BLOB, "+ //blob is of type BLOB
                              "num_inodes number,"+
                              "num_enodes number, "+
                              "num_ilinks number, " +
                              "num_elinks number, "+
                              "num_inlinks number, "+
                              "num_outlinks number, "+
                              "user_data_included char(1) )").executeQuery();
        conn.commit();
      } // blob table does not exist yet
    
      // EMPTY_BLOB() gives the new row a locator; the content is written afterwards through the
      // locator selected below.
      String blobInsert = "INSERT INTO " + blobTableName + 
                          "(link_level,partition_id,"+
    "num_inodes,"+
    "num_enodes,num_ilinks,"+
    "num_elinks,num_inlinks,num_outlinks,"+
    "user_data_included,blob) VALUES "+
    "(?,?,?,?,?,?,?,?,?,EMPTY_BLOB())";
      
      // With auto-commit off, the insert and the BLOB content are committed together by the commit
      // at the end; a failure in between leaves both uncommitted by this method.
      conn.setAutoCommit(false);
    
      // A partition with no nodes, or with no internal links, is rejected before any row is
      // inserted.
      if(nodeVector==null || nodeVector.size()==0)
        throw new Exception("No nodes in partition "+partitionID);
    
      if(internalLinks == null || internalLinks.size()==0)
        throw new Exception("No internal links in partition "+partitionID);
    
      PreparedStatement pStmt = conn.prepareStatement(blobInsert);

      pStmt.setInt(1, linkLevel);
      pStmt.setInt(2, partitionID); 
    
      pStmt.setInt(3, nodeVector.size());
      // num_enodes is recorded as the sum of boundary in-links and out-links, the same value as
      // num_elinks.
      pStmt.setInt(4, (boundaryInLinks.size()+boundaryOutLinks.size ()));
      pStmt.setInt(5, internalLinks.size());
      pStmt.setInt(6, boundaryInLinks.size()+boundaryOutLinks.size());
      pStmt.setInt(7, boundaryInLinks.size());
      pStmt.setInt(8, boundaryOutLinks.size()); 
      pStmt.setString(9, "Y");
    
      pStmt.executeUpdate();
      pStmt.close();
      pStmt = null;
    
      //Retrieving BLOB
      pStmt = conn.prepareStatement("SELECT blob FROM "+ blobTableName +
                                    " WHERE partition_id = ?  FOR UPDATE");
      pStmt.setInt(1,partitionID);
    
      // FOR UPDATE locks the selected row so that its BLOB locator can be written; the first row
      // returned for this partition ID is used.
      ResultSet blobReader = pStmt.executeQuery();

      blobReader.next();
    
      oracle.jdbc.OracleBlob blob = (oracle.jdbc.OracleBlob) 
                                    blobReader.getBlob(1);
      pStmt.close();
    
      // Writing starts at offset 1 because BLOB positions are 1-based.
      java.io.OutputStream os = blob.setBinaryStream(1);
      // ObjectOutputStream writes its stream header first, which the ObjectInputStream in
      // blobToPartition expects.
      ObjectOutputStream outPid = new ObjectOutputStream(os);

      //for a partition
      //write the header stuff
      outPid.writeInt(partitionID);
      // Header: partition ID, then node count, the two values blobToPartition reads first.
      outPid.writeInt(nodeVector.size());
      
      //write nodes
      for(int l =0; l<nodeVector.size(); l++) {
        MultimodalNode n = (MultimodalNode)nodeVector.elementAt(l);
        outPid.writeLong(n.getNodeID());  
        outPid.writeFloat(n.getX());
        outPid.writeFloat(n.getY());
        outPid.writeInt(n.getPartitionID()); 
        outPid.writeInt(n.getMaxLinkLevel());

        // A null link array is written as a count of 0 with no IDs; the reader then allocates an
        // empty array.
        long[] out = n.getOutLinks();          
        if(out == null)
          outPid.writeInt((int)0);
        else {
          outPid.writeInt(out.length); //out-degree
          for(int k = 0; k<out.length; k++)
            outPid.writeLong(out[k]);
        }
        long[] in = n.getInLinks();
        if(in == null)
          outPid.writeInt((int)0);
        else {
          outPid.writeInt(in.length); //in-degree
          for(int k = 0; k<in.length; k++)
            outPid.writeLong(in[k]);
        } // else
      }// writing nodes

      //write number of links in each category
      if(internalLinks == null)
        outPid.writeInt((int)0);
      else
        outPid.writeInt(internalLinks.size());

      // The counts are written in the order internal, boundary out, boundary in, matching the
      // three loops below and the reader's three reads.
      if(boundaryOutLinks == null)
        outPid.writeInt((int)0);
      else
        outPid.writeInt(boundaryOutLinks.size());

      if(boundaryInLinks == null)
        outPid.writeInt((int)0);
      else
        outPid.writeInt(boundaryInLinks.size());
    
      if(internalLinks != null) {
        for(int l =0; l<internalLinks.size(); l++) {
          // Length is written where the reader takes the link cost. Next comes the number of days
          // in the map, then the whole day map as a single serialized object.
          TemporalLink i = (TemporalLink)internalLinks.elementAt(l);
          outPid.writeLong(i.getLinkId());
          outPid.writeLong(i.getStartNodeId());
          outPid.writeLong(i.getEndNodeId());
          outPid.writeInt(i.getLinkLevel());
          outPid.writeFloat(i.getLength());
          outPid.writeShort(i.getSpeedLimit());
          outPid.writeShort(i.getFuncClass());
          Map linkCostMapWithDay = i.getLinkCostMapWithDay();
        
          if (linkCostMapWithDay==null){
              outPid.writeInt((int)0);  
          } else {
            outPid.writeInt(i.getLinkCostMapWithDay().size());
            outPid.writeObject(linkCostMapWithDay);
          }
        } // for internal links
      } // if there is any internal link
      else
        System.out.println("***No internal links in partition "+partitionID);
    
      if(boundaryOutLinks != null) {
        for(int l =0; l<boundaryOutLinks.size(); l++) {
          TemporalLink bo = (TemporalLink)boundaryOutLinks.elementAt(l);

          outPid.writeLong(bo.getLinkId());
          outPid.writeLong(bo.getStartNodeId());
          outPid.writeLong(bo.getEndNodeId());
          outPid.writeInt(bo.getLinkLevel());
        
          // Boundary out-links carry the end node's partition ID right after the level, where the
          // reader reads endNodePID.
          outPid.writeInt(bo.getEndNodePid());
        
          outPid.writeFloat(bo.getLength());
          outPid.writeShort(bo.getSpeedLimit());
          outPid.writeShort(bo.getFuncClass());

          Map linkCostMapWithDay = bo.getLinkCostMapWithDay();
                
          if (linkCostMapWithDay == null){
            outPid.writeInt((int)0);
          } else {
            outPid.writeInt(bo.getLinkCostMapWithDay().size());
            outPid.writeObject(linkCostMapWithDay);
          }

        }
      }// if there is any boundary-outlinks
      else
        System.out.println("***No boundary out-links in partition "+partitionID);
    
      if(boundaryInLinks != null) {
        for(int l =0; l<boundaryInLinks.size(); l++) {
          TemporalLink bi = (TemporalLink)boundaryInLinks.elementAt(l);
          outPid.writeLong(bi.getLinkId());
          outPid.writeLong(bi.getStartNodeId());
          outPid.writeLong(bi.getEndNodeId());
          outPid.writeInt(bi.getLinkLevel());
        
          // Boundary in-links carry the start node's partition ID in the same position, where the
          // reader reads startNodePID.
          outPid.writeInt(bi.getStartNodePid());
        
          outPid.writeFloat(bi.getLength());
          outPid.writeShort(bi.getSpeedLimit());
          outPid.writeShort(bi.getFuncClass());

          Map linkCostMapWithDay = bi.getLinkCostMapWithDay();
        
          if (linkCostMapWithDay == null){
            outPid.writeInt((int)0);
          } else {
            outPid.writeInt(bi.getLinkCostMapWithDay().size());
            outPid.writeObject(linkCostMapWithDay);
          }
        } // for boundary in-links 
      }// if there is any boundary in-links 
      else
        System.out.println("***No boundary in-links in partition "+partitionID);

    // push buffered primitive data to the blob before closing it
    outPid.flush();
    // Closing the BLOB stream completes the write into the locked locator before the commit.
    os.close();
    blobReader.close ();
    blobReader = null;
    // The commit covers both the inserted row and its BLOB content.
    conn.commit();  
    
    } catch(Exception e) {
      e.printStackTrace();
    }
  }  
  /**
   * Returns whether the TAB view lists the name; any exception is printed and leaves the result
   * false.
   */
  private static boolean tableExists(Connection conn, String tName) {
    PreparedStatement pStmt;

    ResultSet rs;
    boolean tableExists = false;
    int numRows = 0;

    try {
      // Quotes are removed and the name is uppercased to match how names are stored in the dictionary.
      tName = tName.replace("\"", "").toUpperCase();
      // checkSQLName with a limit of 128 validates the name; a rejection is caught below and
      // yields false.
      tName = Util.checkSQLName(tName, 128);
       pStmt = 
       conn.prepareStatement("SELECT COUNT(*) FROM TAB WHERE TNAME = ? ");
       pStmt.setString(1, tName);

       rs = pStmt.executeQuery();

       if(rs.next()) {
        numRows = rs.getInt(1);

        if(numRows != 0)
            tableExists = true;
      }

      rs.close();
      rs = null;
      pStmt.close();
      pStmt = null;

    } catch(Exception e) {
      e.printStackTrace();
    }
    
    return tableExists;

  }

  /**
   * Public entry point of the write path: it writes one BLOB row per partition ID of the named
   * network.
   */
  public static void writeTemporalPartitionBlob(Connection conn, String network) 
    throws SQLException {
    
    // Only this validation runs outside the try block; any failure after it is printed and the
    // method returns normally.
    network = Util.checkSQLName(network, 128);
    
    try {
      String linkTable, blobTable;
    
      //get link, partition and blob table names of the network
      PreparedStatement pStmt = conn.prepareStatement("SELECT link_table_name,"+
                    "partition_table_name, partition_blob_table_name"+
                    " FROM "+ " user_sdo_network_metadata "+ " WHERE network = ? ");
      // Network names are looked up in uppercase.
      pStmt.setString(1, network.toUpperCase());
      ResultSet result = (ResultSet)pStmt.executeQuery();
      // The first metadata row is used; if there is none, the getString calls below throw, and the
      // exception is printed and swallowed.
      result.next();

      // Every partition's row is written with link level 1.
      int linkLevel = 1;

      linkTable = Util.enquoteTableName(conn,result.getString(1));
      // The partition table named in the metadata serves as the node table, both for the link
      // queries and for the partition ID range.
      String nodeTable = Util.enquoteTableName(conn,result.getString(2));
      blobTable = Util.enquoteTableName(conn,result.getString(3));

      result.close();

      Vector nodesInPartition;
      Vector internalLinksInPartition;
      Vector boundaryInLinks;
      Vector boundaryOutLinks;
      
      int startPartition, endPartition, currentPartition;
      
      // The smallest and largest partition IDs bound the main loop.
      String partitionQuery = "SELECT min(partition_id), max(partition_id) "+
                              " FROM "+nodeTable;

      result = conn.prepareStatement(partitionQuery).executeQuery();
      result.next();
      startPartition = result.getInt(1);
      endPartition = result.getInt(2);
      result.close();
      
      // Every ID from min to max inclusive is visited, gaps included; an ID with no nodes makes
      // the writer reject that partition, and the loop continues. Each partition goes through the
      // four queries first and then the single write.
      for (int i = startPartition; i<=endPartition; i++) {
        currentPartition = i;
        
        nodesInPartition = getNodesInPartition(conn, currentPartition);  
        internalLinksInPartition = getInternalLinksInPartition(conn, linkTable, nodeTable,
                                      currentPartition);

          boundaryOutLinks = getBoundaryOutLinksForPartition(conn, linkTable, 
                          nodeTable, currentPartition);

        boundaryInLinks = getBoundaryInLinksForPartition(conn, linkTable, 
                         nodeTable, currentPartition);
                  
        writeTemporalPBlobForAPartition(conn, blobTable, nodesInPartition, 
             internalLinksInPartition,
             boundaryOutLinks,
             boundaryInLinks,
             currentPartition, linkLevel);
      }//main for loop
      
    } //Try
    catch(Exception e) {
      e.printStackTrace();
    }

  }   
}
