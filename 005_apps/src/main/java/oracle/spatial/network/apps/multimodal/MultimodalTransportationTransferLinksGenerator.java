/*
 * Builds a table of transfer links for a multimodal subnetwork by running, for each service node
 * in partition-then-node order, a within-cost search that may only use links whose multimodal type
 * is 0 or 2 and that stops at nodes carrying multimodal user data. Each path found becomes one row
 * holding a running link id, its start and end node ids, its first cost, its geometry and a
 * caller-given s value. Table names are looked up in metadata tables, falling back to names built
 * from the subnetwork name. The nested constraint and goal filter both return the shared static
 * category array, and the static analyst and networkIO fields are reassigned on each call to
 * createTransferLinks.
 */
package oracle.spatial.network.apps.multimodal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;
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
import oracle.spatial.network.lod.SpatialPath;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

public class MultimodalTransportationTransferLinksGenerator {
    /**
     * The logger is keyed by the class name of TransferLinksGenerator rather than by this class.
     */
    private static final Logger logger = Logger.getLogger(TransferLinksGenerator.class.getName());

    private static final NumberFormat formatter = new DecimalFormat("#.######");
    // default value.
    private static int NUMRECORDLIMIT = 100;
    /**
     * Category 1 holds the multimodal link type (element 0, an Integer) on links and marks goal
     * nodes; both nested classes report categories {0, 1} so the analyst loads that data.
     */
    private static int MM_PRETLINK_USERDATA_CATEGORY = 1;
    private static final int[] userDataCategories = { 0, MM_PRETLINK_USERDATA_CATEGORY };

    /**
     * Both fields are static and set at the start of each createTransferLinks call, after the
     * metadata lookups.
     */
    private static NetworkAnalyst analyst;
    private static NetworkIO networkIO;

    /**
     * Level names match case-insensitively, and any other value, null included, falls back to 7,
     * the same as ERROR; for example "debug" gives 3 and "FINEST" gives 0.
     */
    private static void setLogLevel(String logLevel) {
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
     * Creates the transfer links table from within-cost searches starting at each service node.
     *
     * @param connection database connection, closed when done
     * @param networkName network name
     * @param subPartitionName subnetwork name
     * @param transferLinkTableName name of the transfer links table to create
     * @param maximumCost maximum cost of the within-cost search
     * @param costValue value stored in column s of each transfer link
     * @throws SQLException
     */
    public void createTransferLinks(Connection connection, String networkName, String subPartitionName,
            String transferLinkTableName, int maximumCost, double costValue) throws SQLException {
        String logFile = "LODConfigs.xml";
        // The level is fixed here, so setLogLevel always sets level 7 on this path.
        String logLevel = "ERROR";
        // Each name is passed through Util.checkSQLName with a 128 limit because the names are
        // concatenated into SQL text below.
        networkName = Util.checkSQLName(networkName, 128);
        subPartitionName = Util.checkSQLName(subPartitionName, 128);
        transferLinkTableName = Util.checkSQLName(transferLinkTableName, 128);

        // The defaults are derived from the subnetwork name, so subnetwork "BUS" gives
        // BUS_SERVICE_NODE$, BUS_LINK$ and BUS_PART$; each is replaced only if its metadata query
        // returns a row.
        String serviceNodeTable = subPartitionName +
      "_" + "SERVICE_NODE$";
        String linkTable = subPartitionName + "_" + "LINK$";
        String partitionTable = subPartitionName + "_" + "PART$";
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        PreparedStatement ps3 = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        ResultSet rs3 = null;
        ResultSet rs4 = null;
        long currentTxId = 0, currentparentTxId = 0;
        long startNID = 0, endNID = 0;
        double nodeDistance = 0;

        try {
      setLogLevel(logLevel);

      // get service node table associated with subnetwork
      PreparedStatement ps4 =
        connection.prepareStatement(
                                       "SELECT service_node_table_name  FROM multimodal_component_metadata  WHERE upper(network_name) = ? AND upper(subnetwork_name) =?");
      // Both sides are uppercased, so the stored case of network and subnetwork names does not
      // affect the match.
      ps4.setString(1, (networkName).toUpperCase());
      ps4.setString(2, (subPartitionName).toUpperCase());
      rs4 = ps4.executeQuery();
      // Only the first matching row is used; with no row the default name stays.
      if (rs4.next()) {
        serviceNodeTable = rs4.getString(1);
      }
      rs4.close();
      ps4.close();

      ps4 =
        connection.prepareStatement(
                                       "SELECT link_table_name  FROM ndm_component_network_metadata  WHERE upper(network_name) = ? AND upper(subnetwork_name) =?");
      ps4.setString(1, (networkName).toUpperCase());
      ps4.setString(2, (subPartitionName).toUpperCase());
      rs4 = ps4.executeQuery();
      if (rs4.next()) {
        linkTable = rs4.getString(1);
      }
      rs4.close();
      ps4.close();

      ps4 =
        connection.prepareStatement("SELECT partition_table_name  FROM user_sdo_network_metadata  WHERE upper(network) = ? ");
      ps4.setString(1, (networkName).toUpperCase());
      rs4 = ps4.executeQuery();
      if (rs4.next()) {
        partitionTable = rs4.getString(1);
      }
      rs4.close();
      ps4.close();
      // Names read from metadata are checked again, since they also end up concatenated into
      // statements.
      serviceNodeTable = Util.checkSQLName(serviceNodeTable, 128);
      linkTable = Util.checkSQLName(linkTable, 128);
      partitionTable = Util.checkSQLName(partitionTable, 128);


      // The subnetwork name is passed for both name arguments, so the search runs over the
      // subnetwork.
      networkIO =
          LODNetworkManager.getCachedNetworkIO(connection, subPartitionName, subPartitionName, null);
          analyst = LODNetworkManager.getNetworkAnalyst(networkIO);

            // An existing table is dropped with PURGE first, so rerunning replaces the previous
            // output instead of failing on CREATE.
            if (tableExists(connection, transferLinkTableName)) {
                ps =
                        connection.prepareStatement("DROP TABLE " + transferLinkTableName +
                                                    " PURGE");
                rs = ps.executeQuery();
                logger.info("Existing transfer links table dropped.");
                rs.close();
                ps.close();
            }

            logger.info("***Creating transfer links table***");

            ps =
                connection.prepareStatement("CREATE TABLE " + transferLinkTableName +
                            "(link_id number, start_node_id number,end_node_id number,cost number," +
                            "geometry mdsys.sdo_geometry, s number)" +
                            "  NOLOGGING");
            rs3 = ps.executeQuery(); //create table nologging.

            ps.close();

            System.out.println("*****BEGIN: Finding transfer links*****");
      // for all pairs, find transfer links.

      // Find maximum link id.
      ps =
          connection.prepareStatement("SELECT max(link_id) FROM " +
                                          linkTable);
      rs = ps.executeQuery();
      if (rs.next()) {
        long maxLinkID = rs.getInt(1);
          }

      ps.close();
      rs.close();

      int totalTransferLinks = 0;


      // With auto-commit off, rows become durable only at the explicit commits: after every 300th
      // service node's last path and once at the end.
      connection.setAutoCommit(false);

      long iterations = 0;

      // Only link types 0 and 2 may be traversed; any other type on a link carrying category data
      // is rejected by the constraint.
      Vector requiredLinkTypes = new Vector();
      requiredLinkTypes.add(0);
      requiredLinkTypes.add(2);
      RestrictLinksToSpecifiedLinksConstraint constraint =
        new RestrictLinksToSpecifiedLinksConstraint(requiredLinkTypes,
                                                    MM_PRETLINK_USERDATA_CATEGORY);
      GoalNodeFilter goalFilter =
        new GoalNodeFilter(MM_PRETLINK_USERDATA_CATEGORY);
      // Cost calculators are reset so the within-cost search uses the analyst's default link
      // costs.
      analyst.resetCostCalculators();

      // ordered by parition id and then node id
      ps =
          connection.prepareStatement("SELECT t2.partition_id, t1.node_id FROM " +
                  serviceNodeTable + " t1, " +
                  partitionTable +
                  " t2  WHERE t1.node_id = t2.node_id " +
                  " ORDER BY t2.partition_id, t1.node_id ");
      rs = ps.executeQuery();
      long time1 = System.currentTimeMillis();
      // Transfer link ids count up from 1 across all service nodes, one per path written.
      int linkID = 1;
                    int max_record_interations = 0;
                    System.out.println("START : withincost");

                    long start = System.currentTimeMillis();

                    PreparedStatement ps1 =
                        connection.prepareStatement("INSERT /*+ APPEND */ INTO " +
                                        transferLinkTableName +
                        " (link_id,start_node_id,end_node_id,cost,geometry,s) " +
                                                    "VALUES  (?,?,?,?,?,?) ");
	  // Each service node is searched independently, and paths from all of them accumulate in the
	  // same insert batch.
	  while (rs.next()) {
        iterations++;
        int tPartID = rs.getInt(1);
        long tNodeID = rs.getLong(2);

        // use withincost analyst method.
        LogicalSubPath[] links =
          analyst.withinCost(new PointOnNet(tNodeID), maximumCost,
                             constraint, goalFilter);
        int numberOfLinks = links.length;
        totalTransferLinks = totalTransferLinks + numberOfLinks;
                                System.out.println("**" + iterations + "**" + tNodeID + "::" +
                                                   numberOfLinks);
              Struct jGeom = null;
                                LogicalPath[] refomLinks =
                                    new LogicalPath[numberOfLinks];

        // Nodes whose search reaches no goal node add no rows.
        if ((links != null) && (numberOfLinks > 0)) {


                                    // Subpaths are turned into their reference paths so that all
                                    // spatial paths for this node are read in one readSpatialPaths
                                    // call.
                                    for (int lp = 0; lp < links.length; lp++) {
                                        refomLinks[lp] =
                                                links[lp].getReferencePath();
                                    }
                                    SpatialPath[] paths =
                                        networkIO.readSpatialPaths(refomLinks);

                                    // geometry serialization

                                    for (int lp = 0; lp < paths.length; lp++) {
                                        endNID =
                                                paths[lp].getEndNodeId();
                                        startNID =
                                                paths[lp].getStartNodeId();
                                        JGeometry subPathGeom =
                                            paths[lp].getGeometry();
                                        // Only cost index 0 of the path is stored in the cost
                                        // column.
                                        nodeDistance =
                                                ((paths[lp].getCosts())[0]);
                                        jGeom = null;
										// A path without geometry is written with a null geometry
										// column.
										if (subPathGeom != null) {
                                            jGeom =
                                                    JGeometry.storeJS(subPathGeom,
                                                   connection);
                                        }

                ps1.setLong(1, linkID++);
                ps1.setLong(2, startNID);
                                        ps1.setLong(3, endNID);
                ps1.setDouble(4, nodeDistance);
                ps1.setObject(5, jGeom);
                                        ps1.setDouble(6, costValue);
                // Every row is batched; the batch is executed and committed only when iterations
                // is a multiple of 300 and the last path of that node is added, e.g. the fourth of
                // four paths at node 300. If that node has no paths, no flush happens there and
                // rows wait for the final executeBatch.
                if (iterations % 300 != 0) {
                    ps1.addBatch();
                } else {
                  if (lp != numberOfLinks - 1) {
                    ps1.addBatch();
                  } else {
                    ps1.addBatch();
                    ps1.executeBatch();
                    connection.commit();
                    long time2 = System.currentTimeMillis();
                                                System.out.println(iterations +
                                                                   " Time = " +
                  (time2 - start) / 1000 + " sec");
                    start = time2;
                  }
                }
                                    }
                                }

            }
                            // linkID is one past the last id used, so after 5 rows this prints 6.
                            System.out.println(" Final link count = " + linkID);

            // Rows batched since the last periodic flush are written here and committed below.
            ps1.executeBatch();
            long time2 = System.currentTimeMillis();
            rs.close();
            ps.close();
            System.out.println();
            connection.commit();
            logger.info("Number of transfer links : " +
                        totalTransferLinks);
            System.out.println("Run time = " + ((time2 - time1) / 1000) + " sec");
            logger.info("*****END: Finding Transfer Links*****");
        } catch (Exception e) {
                    // Exceptions are printed and rethrown to callers as SQLException. The logged
                    // ids are those of the last path read.
                    logger.info("First node = " + startNID + " Last node = " +
                                endNID);
            e.printStackTrace();
            if (e instanceof SQLException)
                throw (SQLException) e;
            throw new SQLException(e);
        } finally {
        // The connection is closed on success and failure alike, so callers cannot reuse it;
        // errors on close are ignored.
        if (connection != null)
            try {
                connection.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Looks the uppercased name up in TAB and returns true for a nonzero count; any exception is
     * printed and yields false, which then lets CREATE TABLE run.
     */
    private static boolean tableExists(Connection conn, String tableName) {
        PreparedStatement ps = null;
        boolean ret = false;
        try {
            tableName = tableName.toUpperCase();
            tableName = Util.checkSQLName(tableName, 128);
            ps =
                    conn.prepareStatement("SELECT COUNT(*) FROM TAB WHERE TNAME = ? ");
            ps.setString(1, tableName);

            ResultSet rset = ps.executeQuery();

            if (rset.next()) {
                int count = rset.getInt(1);
                if (count != 0)
                    ret = true;
            }
            rset.close();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

  /**
   * Constraint for the within-cost search that accepts a link unless its category data gives a
   * link type missing from the required list.
   */
  private static class RestrictLinksToSpecifiedLinksConstraint implements LODNetworkConstraint {
    private int mmPretLinkUserDataCategory = -1;
    /**
     * The given types are copied into this object's own Vector, so later changes to the caller's
     * Vector do not affect it.
     */
    Vector requiredLinkTypes =  new Vector();

    public RestrictLinksToSpecifiedLinksConstraint(Vector requiredLinkTypes, int mmPretLinkUserDataCategory) {
      this.mmPretLinkUserDataCategory=mmPretLinkUserDataCategory;
      this.requiredLinkTypes.addAll(requiredLinkTypes);
    }

    /**
     * Nodes are never reported as partially expanded.
     */
    public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo laai) {
      return false;
    }

    public boolean isNextNodePartiallyExpanded(LODAnalysisInfo laai) {

      return false;
    }

    // This method is to check data on the link to determine if a link is disabled.
    public boolean isSatisfied(LODAnalysisInfo laai) {
      int linkType=0;
      LogicalLink link = laai.getNextLink();
      // Having no next link counts as satisfied.
      if (link == null)
        return true;
      // Links without data in the category are allowed; otherwise element 0 must be an Integer
      // type in the list, so type 1 is rejected while 0 and 2 pass.
      if( link.getCategorizedUserData().getUserData(mmPretLinkUserDataCategory)!=null){
        linkType = ((Integer) link.getCategorizedUserData().getUserData(mmPretLinkUserDataCategory).get(0)).intValue();
          return requiredLinkTypes.contains(new Integer(linkType));
      } else {
          return true;
      }
    }

    /**
     * The constraint keeps no user objects.
     */
    public int getNumberOfUserObjects() {
        return 0;
    }

    /**
     * Returns the outer class's static array, not a per-instance copy.
     */
    public int[] getUserDataCategories() {
        return userDataCategories;
    }

    /**
     * Holds no per-search state, so reset and setNetworkAnalyst do nothing.
     */
    public void reset() {
    }

    public void setNetworkAnalyst(NetworkAnalyst na) {
    }
}

  /**
   * Goal filter for the within-cost search: a node is a goal when it carries data in the given
   * category, and a null node also counts as a goal.
   */
  public static class GoalNodeFilter implements LODGoalNode {
    private int mmPretLinkUserDataCategory=-1;

    public GoalNodeFilter(int mmPretLinkUserDataCategory) {
      this.mmPretLinkUserDataCategory=mmPretLinkUserDataCategory;
    }


    // A node is a goal if it has user data in the multimodal category.
    public boolean isGoal(LogicalNetNode node) {
      int tType = 0;
      if (node == null)
        return true;
      // The data's content is not inspected; its presence alone decides.
      if (node.getCategorizedUserData().getUserData(mmPretLinkUserDataCategory)==null) {
        return false;
      } else {
        return true;
      }
    }

    /**
     * Shares the same static category array as the constraint.
     */
    public int[] getUserDataCategories() {
      return userDataCategories;
    }
    public void setNetworkAnalyst(NetworkAnalyst networkAnalyst) {
    }

  }

}
