/*
 * Builds a multimodal connect-link table from a subnetwork's split-link table and the network's
 * link and node tables. createConnectLinks first resolves the table names. It then drops and
 * recreates two scratch tables and the target table, and fills the positive scratch table with two
 * connect geometries for each split row. Reversed copies go to the negative scratch table for
 * links that have an opposite-direction twin. Both scratch tables are then expanded into four
 * kinds of target rows and dropped. tableExists guards every drop, and reverseOrdinates flips the
 * point order for the reversed copies.
 */
package oracle.spatial.network.apps.multimodal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

/**
 * This class provides a way to generate the connect link table used by
 * Multimodal Travel Query.  The table is created from the split link table
 * of a subnetwork and the LINK and NODE tables of the network.
 *
 * The format of the table follows the convention as shown below:
 *
 * NODE_ID          NUMBER
 * LINK_ID          NUMBER
 * START_NODE_ID    NUMBER
 * END_NODE_ID      NUMBER
 * START_NODE_TYPE  NUMBER
 * END_NODE_TYPE    NUMBER
 * GEOMETRY         SDO_GEOMETRY
 * COST             NUMBER
 * S                NUMBER
 */
public class ConnectLinksGenerator
{


  /** Sets the global logging level.
   */
  private static void setLogLevel(String logLevel)
  {
    // Maps a level name, ignoring case, to the number passed to Logger.setGlobalLevel: FINEST 0,
    // DEBUG 3, INFO 4, WARN 5, ERROR 7 and FATAL 9. A null or unrecognised name falls through to
    // 7, the same as ERROR.
    if( "FATAL".equalsIgnoreCase(logLevel) )
      Logger.setGlobalLevel(9);
    else if( "ERROR".equalsIgnoreCase(logLevel) )
      Logger.setGlobalLevel(7);
    else if( "WARN".equalsIgnoreCase(logLevel) )
      Logger.setGlobalLevel(5);
    else if( "INFO".equalsIgnoreCase(logLevel) )
      Logger.setGlobalLevel(4);
    else if( "DEBUG".equalsIgnoreCase(logLevel) )
      Logger.setGlobalLevel(3);
    else if( "FINEST".equalsIgnoreCase(logLevel) )
      Logger.setGlobalLevel(0);
    else
      Logger.setGlobalLevel(7); //default
  }


  /**
   * This method creates the multimodal connect link table.
   *
   * @param conn        The database connection.
   * @param nwName      The network name.
   * @param subnetName  The subnetwork name.
   * @param tabName     The name of the connect link table to be created.
   * @exception SQLException  If a database error occurs
   */
  public void createConnectLinks(Connection conn, String nwName, String subnetName,
                                 String tabName) throws SQLException
  {
    try
    {
      // Both names are checked against a 128-character limit because they are spliced straight
      // into table names and SQL text below; the target table name is enquoted instead.
      nwName = Util.checkSQLName(nwName, 128);
      subnetName = Util.checkSQLName(subnetName, 128);
      String connectLinkTabName = Util.enquoteTableName(conn, tabName);
      // The default prefix drops the last three characters of the network name, so a network named
      // ABC_MM gives ABC_LINK$ and ABC_NODE$. A name shorter than three characters makes substring
      // throw, and the catch below turns that into an SQLException.
      tabName = nwName.substring(0,nwName.length() - 3);
      String linkTabName = tabName+"_LINK$";
      String nodeTabName = tabName+"_NODE$";
      String mmLinkTabName = nwName+"_MM_LINK$";
      String posTabName = nwName+"_POS_CONNECT_LINK$";
      String negTabName = nwName+"_NEG_CONNECT_LINK$";
      String newLinkTabName = connectLinkTabName;
      // tabName is reused: from here on it names the subnetwork's split-link table, which is the
      // source of the first pass.
      tabName = subnetName+"_SPLIT_LINK$";
      String statement;
      String statement2;
      PreparedStatement pstmt;
      ResultSet rset;

      //use the base link and node tables registered for the network, if any
      pstmt = conn.prepareStatement("SELECT base_link_table_name, base_node_table_name "+
          " FROM multimodal_aggr_net_metadata "+
          " WHERE upper(network_name) = ? ");
      // The match is on upper-cased names, so it ignores case; when a row exists, its two enquoted
      // table names replace the derived defaults in every later join.
      pstmt.setString(1,nwName.toUpperCase());
      rset = pstmt.executeQuery();
      String sNName = null;
      String sLName = null;
      if (rset.next())
      {
        sLName = Util.enquoteTableName(conn, rset.getString(1));
        sNName = Util.enquoteTableName(conn, rset.getString(2));
        linkTabName = sLName;
        nodeTabName = sNName;
      }
      rset.close();
      pstmt.close();

      pstmt = conn.prepareStatement("SELECT service_link_table_name "+
          " FROM multimodal_component_metadata "+
          " WHERE upper(network_name) = ?"+
              " AND upper(subnetwork_name) = ?");
      pstmt.setString(1,nwName.toUpperCase());
      pstmt.setString(2,subnetName.toUpperCase());
      rset = pstmt.executeQuery();
      if (rset.next())
      {
        rset.getString(1);
      }
      rset.close();
      pstmt.close();






      // Each scratch table is dropped with PURGE if present and recreated empty, so a rerun never
      // sees rows from an earlier run.
      if (tableExists(conn, posTabName))
      {
        pstmt = conn.prepareStatement("DROP TABLE "+posTabName+" PURGE");
        rset = pstmt.executeQuery();
        rset.close();
        pstmt.close();
      }//end if
      conn.commit();

      // The positive scratch table holds one row per split row: the node and link ids plus the two
      // connect geometries built in the first loop.
      pstmt = conn.prepareStatement("CREATE TABLE "+posTabName+
          " (node_id number, link_id number, geometry_1 sdo_geometry, "+
          "geometry_2 sdo_geometry) NOLOGGING ");
      rset = pstmt.executeQuery();
      rset.close();
      pstmt.close();
      conn.commit();




      // The negative scratch table has the same columns and receives reversed copies of positive
      // rows under a negated link id.
      if (tableExists(conn, negTabName))
      {
        pstmt = conn.prepareStatement("DROP TABLE "+negTabName+" PURGE");
        rset = pstmt.executeQuery();
        rset.close();
        pstmt.close();
      }//end if
      conn.commit();

      pstmt = conn.prepareStatement("CREATE TABLE "+negTabName+
          " (node_id number, link_id number, geometry_1 sdo_geometry, "+
          "geometry_2 sdo_geometry) NOLOGGING ");
      rset = pstmt.executeQuery();
      rset.close();
      pstmt.close();
      conn.commit();




      // The target table is replaced too, so any connect links already stored under that name are
      // lost.
      if (tableExists(conn, newLinkTabName))
      {
        pstmt = conn.prepareStatement("DROP TABLE "+newLinkTabName+" PURGE");
        rset = pstmt.executeQuery();
        rset.close();
        pstmt.close();
      }
      conn.commit();

      pstmt = conn.prepareStatement("CREATE TABLE "+newLinkTabName+" "+
          "(node_id number, link_id number, start_node_id number, end_node_id number, "+
          "start_node_type number,  end_node_type number, geometry sdo_geometry, "+
          " cost number, s number) "+
          " NOLOGGING ");
      rset = pstmt.executeQuery();
      rset.close();
      pstmt.close();
      conn.commit();

      statement = "INSERT /*+ APPEND */ INTO "+posTabName+
          " (node_id, link_id , geometry_1, geometry_2) "+
          " VALUES (?,?,?,?)";

      // Every split row is read with the split node's point geometry and its two pieces, either of
      // which may be null.
      statement2 = "SELECT t1.node_id, t1.link_id, t1.node_geometry, "+
          "t1.geometry_1, t1.geometry_2 "+
          " FROM "+tabName +" t1 ";

      // Fallback lookups for when a split row lacks a piece: statement3 fetches the point of the
      // link's start node, and statement4 the point of its end node.
      String statement3 = "SELECT t2.geometry "+
          " FROM "+linkTabName+" t1, "+nodeTabName+" t2 "+
          " WHERE "+
          " t1.link_id = ? AND " +
          " t1.start_node_id = t2.node_id ";

      String statement4 = "SELECT t2.geometry "+
          " FROM "+linkTabName+" t1, "+nodeTabName+" t2 "+
          " WHERE "+
          " t1.link_id = ? AND " +
          " t1.end_node_id = t2.node_id ";

      pstmt = conn.prepareStatement(statement2);
      rset = pstmt.executeQuery();

      PreparedStatement pstmt3;
      ResultSet rset3;
      PreparedStatement pstmt4;
      ResultSet rset4;

      Struct nodePointStruct = null;
      long nodeID = -1;
      long linkID = -1;
      Struct g1 = null;
      Struct g2 = null;
      int dim = -1;
      int srid = -1;
      double[] pointCoord = null;
      double[] lineCoord = null;
      Struct g1NewStruct = null;
      Struct g2NewStruct = null;
      JGeometry g1New = null;
      JGeometry g2New = null;
      PreparedStatement postmt;
      ResultSet rset5;
      while (rset.next())
      {
        nodeID = rset.getLong(1);
        linkID = rset.getLong(2);
        nodePointStruct = null;
        nodePointStruct = (Struct)rset.getObject(3);
        g1 = null;
        g1 = (Struct)rset.getObject(4);
        g2 = null;
        g2 = (Struct)rset.getObject(5);
        JGeometry nodePoint = JGeometry.loadJS(nodePointStruct);
        dim = nodePoint.getDimensions();
        srid = nodePoint.getSRID();
        pointCoord = nodePoint.getPoint();
        // The array has room for two points of the node's size, and the neighbour point is copied
        // in beside the node point, so both must have the same number of ordinates; a 2D node
        // (x,y) gives a 4-element array.
        lineCoord = new double[pointCoord.length*2];
        // With no geometry_1, the piece becomes a straight two-point line from the link's start
        // node to the split node.
        if ( g1 == null )
        {
          //Use the neighbor split point to create a new LRS geom.
          //In this case, it will be the neighbor's starting node's location.
          pstmt3 = conn.prepareStatement(statement3);
          pstmt3.setLong(1, linkID);
          rset3 = pstmt3.executeQuery();
          if (rset3.next())
          {
            Struct pointNgbStruct = (Struct)rset3.getObject(1);
            JGeometry pointNgb = JGeometry.loadJS(pointNgbStruct);
            double[] pointNgbCoord = pointNgb.getPoint();
            for( int i = 0; i < pointNgbCoord.length; i++ )
              lineCoord[i] = pointNgbCoord[i];
            for( int i = 0; i < pointCoord.length; i++ )
              lineCoord[i+pointNgbCoord.length] = pointCoord[i];
          }//end if
          g1New = JGeometry.createLinearLineString(lineCoord,dim,srid);
          rset3.close();
          pstmt3.close();
        }//end if
        else
        {
          // Otherwise the stored piece is joined to the node point by connectPointLine; the two
          // calls differ only in the flag, false here and true for geometry_2.
          JGeometry tmpGeom = JGeometry.loadJS(g1);
          g1New =
            JGeometryUtility.connectPointLine(nodePoint, tmpGeom, false);
        }//end else
        // Mirror of the geometry_1 case with the order swapped: the node point comes first and the
        // link's end node second, so the line runs from the split node to the end node.
        if ( g2 == null )
        {
          //Use the neighbor split point to create a new LRS geom.
          //In this case, it will be the neighbor's ending node's location.
          pstmt4 = conn.prepareStatement(statement4);
          pstmt4.setLong(1, linkID);
          rset4 = pstmt4.executeQuery();
          if (rset4.next())
          {
            Struct pointNgbStruct = (Struct)rset4.getObject(1);
            JGeometry pointNgb = JGeometry.loadJS(pointNgbStruct);
            double[] pointNgbCoord = pointNgb.getPoint();
            for( int i = 0; i < pointCoord.length; i++ )
              lineCoord[i] = pointCoord[i];
            for( int i = 0; i < pointNgbCoord.length; i++ )
              lineCoord[i+pointCoord.length] = pointNgbCoord[i];
          }//end if
          g2New = JGeometry.createLinearLineString(lineCoord,dim,srid);
          rset4.close();
          pstmt4.close();
        }//end if
        else
        {
          JGeometry tmpGeom = JGeometry.loadJS(g2);
          g2New =
            JGeometryUtility.connectPointLine(nodePoint, tmpGeom, true);
        }//end else
        g1NewStruct = null;
        // Each geometry is converted to a database object for binding, and a fresh insert
        // statement is prepared and closed for every row.
        g1NewStruct = (Struct)JGeometry.storeJS(g1New, conn);
        g2NewStruct = null;
        g2NewStruct = (Struct)JGeometry.storeJS(g2New, conn);
        postmt = conn.prepareStatement(statement);
        postmt.setLong(1, nodeID);
        postmt.setLong(2, linkID);
        postmt.setObject(3, g1NewStruct);
        postmt.setObject(4, g2NewStruct);
        rset5 = postmt.executeQuery();
        // Each row is committed as soon as it is inserted.
        conn.commit();
        rset5.close();
          postmt.close();  
      }//end while




      statement = "INSERT /*+ APPEND */ INTO "+negTabName+
          " (node_id, link_id , geometry_1, geometry_2) "+
          " VALUES (?,?,?,?)";
      // Only positive rows whose link has a twin running the other way are selected, where t3 is
      // any link whose start and end nodes are t2's end and start nodes. A link with several such
      // twins yields one row per twin.
      statement2 = "SELECT t1.node_id, t1.link_id, "+
          " t1.geometry_1, t1.geometry_2 "+
          " FROM "+posTabName +" t1, "+
          linkTabName+" t2, "+linkTabName+" t3 "+
          " WHERE "+
          " t1.link_id = t2.link_id AND " +
          " t2.start_node_id = t3.end_node_id AND " +
          " t2.end_node_id = t3.start_node_id ";
      pstmt = conn.prepareStatement(statement2);
      rset = pstmt.executeQuery();
      while (rset.next())
      {
        nodeID = rset.getLong(1);
        linkID = rset.getLong(2);
        g1 = (Struct)rset.getObject(3);
        g2 = (Struct)rset.getObject(4);
        // Both pieces are reversed point by point, so each runs opposite to its positive copy;
        // dimension and SRID come from geometry_1 and are used for both.
        JGeometry tmpGeom = JGeometry.loadJS(g1);
        lineCoord = tmpGeom.getOrdinatesArray();
        dim = tmpGeom.getDimensions();
        srid = tmpGeom.getSRID();
        tmpGeom = JGeometry.loadJS(g2);
        pointCoord = tmpGeom.getOrdinatesArray();
        g1New = JGeometry.createLinearLineString(
            reverseOrdinates(lineCoord,dim),
            dim,srid);
        g2New = JGeometry.createLinearLineString(
            reverseOrdinates(pointCoord,dim),
            dim,srid);
        g1NewStruct = JGeometry.storeJS(g1New, conn);
        g2NewStruct = JGeometry.storeJS(g2New, conn);
        postmt = conn.prepareStatement(statement);
        postmt.setLong(1, nodeID);
        // The negated id marks the reversed copy; the later joins on negTabName match link rows
        // whose link_id equals this negative value.
        postmt.setLong(2, -linkID);
        postmt.setObject(3, g1NewStruct);
        postmt.setObject(4, g2NewStruct);
        rset5 = postmt.executeQuery();
        conn.commit();
        rset5.close();
        postmt.close();
      }//end while



      // The target gets four kinds of rows, each joined to the link table by link id, with cost
      // taken as the LRS segment length of the chosen geometry and s copied from the link. This
      // first kind takes positive geometry_1 as a link from the link's start node (type 1) to the
      // split node (type 2).
      statement = "INSERT /*+ APPEND */ INTO "+newLinkTabName+
          " (node_id, link_id, start_node_id, end_node_id, "+
          "start_node_type, end_node_type, geometry, cost, s) "+
          " SELECT t1.node_id node_id, t1.link_id link_id, "+
          " t2.start_node_id start_node_id, t1.node_id end_node_id, "+
          " ? start_node_type, ? end_node_type, t1.geometry_1 geometry, "+
          " sdo_lrs.geom_segment_length(t1.geometry_1),t2.s "+
          " FROM "+posTabName+" t1, "+
          linkTabName+" t2 "+
          " WHERE "+
          "t1.link_id = t2.link_id ";
      pstmt = conn.prepareStatement(statement);
      pstmt.setInt(1,1);
      pstmt.setInt(2,2);
      rset = pstmt.executeQuery();
      // A commit is needed before the next insert: Oracle refuses to read or write a table loaded
      // by a direct-path (APPEND) insert again in the same transaction until that load is
      // committed.
      conn.commit();
      rset.close();
      pstmt.close();


      // Positive geometry_2 becomes a link from the split node (type 2) to the link's end node
      // (type 1).
      statement = "INSERT /*+ APPEND */ INTO "+newLinkTabName+
          " (node_id, link_id, start_node_id, end_node_id, "+
          "start_node_type, end_node_type,geometry, cost, s) "+
          " SELECT t1.node_id node_id, t1.link_id link_id, "+
          " t1.node_id start_node_id, t2.end_node_id end_node_id, "+
          " ? start_node_type, ? end_node_type, t1.geometry_2 geometry, "+
          " sdo_lrs.geom_segment_length(t1.geometry_2),t2.s "+
          " FROM "+posTabName+" t1, "+
          linkTabName+" t2 "+
          " WHERE "+
          "t1.link_id = t2.link_id ";
      pstmt = conn.prepareStatement(statement);
      pstmt.setInt(1,2);
      pstmt.setInt(2,1);
      rset = pstmt.executeQuery();
      conn.commit();
      rset.close();
      pstmt.close();

      // Negative geometry_1 becomes a link from the split node (type 2) to the end node of the
      // link row with the negated id (type 1).
      statement = "INSERT /*+ APPEND */ INTO "+newLinkTabName+
          " (node_id, link_id, start_node_id, end_node_id, "+
          "start_node_type, end_node_type, geometry, cost, s) "+
          " SELECT t1.node_id node_id, t1.link_id link_id, "+
          " t1.node_id start_node_id, t2.end_node_id end_node_id, "+
          " ? start_node_type, ? end_node_type, t1.geometry_1 geometry, "+
          " sdo_lrs.geom_segment_length(t1.geometry_1),t2.s "+
          " FROM "+negTabName+" t1, "+
          linkTabName+" t2 "+
          " WHERE "+
          "t1.link_id = t2.link_id ";
      pstmt = conn.prepareStatement(statement);
      pstmt.setInt(1,2);
      pstmt.setInt(2,1);
      rset = pstmt.executeQuery();
      conn.commit();
      rset.close();
      pstmt.close();

      // Negative geometry_2 becomes a link from that link's start node (type 1) to the split node
      // (type 2), completing the four kinds of rows.
      statement = "INSERT /*+ APPEND */ INTO "+newLinkTabName+
          " (node_id, link_id, start_node_id, end_node_id, "+
          "start_node_type, end_node_type, geometry, cost, s) "+
          " SELECT t1.node_id node_id, t1.link_id link_id, "+
          " t2.start_node_id start_node_id, t1.node_id end_node_id, "+
          " ? start_node_type, ? end_node_type, t1.geometry_2 geometry, "+
          " sdo_lrs.geom_segment_length(t1.geometry_2), t2.s "+
          " FROM "+negTabName+" t1, "+
          linkTabName+" t2 "+
          " WHERE "+
          "t1.link_id = t2.link_id ";
      pstmt = conn.prepareStatement(statement);
      pstmt.setInt(1,1);
      pstmt.setInt(2,2);
      rset = pstmt.executeQuery();
      conn.commit();
      rset.close();
      pstmt.close();

     //drops the temp table
      tabName = posTabName;
      // The scratch tables are dropped only after all four inserts have read them; each drop is
      // again guarded by tableExists.
      statement = "DROP TABLE "+tabName +" PURGE";
      if (tableExists(conn, tabName))
      {
        pstmt = conn.prepareStatement(statement);
        rset = pstmt.executeQuery();
        rset.close();
        pstmt.close();
      }
      tabName = negTabName;
      statement = "DROP TABLE "+tabName +" PURGE";
      if (tableExists(conn, tabName))
      {
        pstmt = conn.prepareStatement(statement);
        rset = pstmt.executeQuery();
        rset.close();
        pstmt.close();
      }//end if
    }
    catch(Exception e)
    {
      // Errors are printed and passed to the caller as SQLException; the tables may be left half
      // built.
      e.printStackTrace();
      // An SQLException passes through unchanged, and any other exception is wrapped, so callers
      // only ever see SQLException.
      if (e instanceof SQLException)
        throw (SQLException)e;
      throw new SQLException(e);
    }//end catch
  }//end createConnectLinks



  /**
   * Detects if a table already exists.
   *
   * @param conn The database connection.
   * @param tabName The name of the table.
   * @return Returns a true if the table already exists.
   */
  private static boolean tableExists(Connection conn, String tabName)
  {
    boolean retval = false;
    try
    {
      // The name is upper-cased before it is compared with TNAME in the TAB view, and any non-zero
      // count counts as existing. Any failure, including a null name, is printed and reported as
      // false, so the caller skips its drop.
      tabName = Util.checkSQLName(tabName.toUpperCase(), 128);
      String query = "SELECT COUNT(*) FROM TAB WHERE TNAME = ? ";
      PreparedStatement stmt = conn.prepareStatement(query);
      stmt.setString(1, tabName);
      ResultSet rset = stmt.executeQuery();
      if( rset.next() && rset.getInt(1) != 0 )
        retval = true;

      rset.close();
      stmt.close();
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
    return retval;
  }//end tableExists



  /**
   * Reverses the order of the points while keeping each point's ordinates in order. With dim 2,
   * {1,2, 3,4, 5,6} becomes {5,6, 3,4, 1,2}, because point i is written to slot numPoint-1-i. A
   * dim of zero makes the division throw ArithmeticException.
   */
  private static double[] reverseOrdinates(double[] ordinates, int dim)
  {
    double[] newOrdinates = new double[ordinates.length];

    int numPoint = ordinates.length/dim;
    for( int i=0; i<numPoint; i++ )
    {
      int pos1 = dim*i;
      int pos2 = ordinates.length - (i+1)*dim;
      for( int j=0; j<dim; j++ )
        newOrdinates[pos2+j] = ordinates[pos1+j];

    }//end for
    return newOrdinates;
  }//end reverseOrdinates




}
