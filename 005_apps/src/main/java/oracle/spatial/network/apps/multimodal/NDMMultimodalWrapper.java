/*
 * A static initializer opens the server-side default connection once, when the class loads, and
 * keeps it in m_conn. Every entry point passes m_conn to its worker object, and setConnection
 * replaces it for all later calls. Levels 1 to 6 are translated to the Logger's own numeric scale
 * before being set globally. Most entry points switch logging to INFO before working, but
 * createMMTransferLinks leaves the level unchanged. Several methods wrap exceptions in
 * RuntimeException, while createInterRouteLinks, writePreMMTLinkUserData and createMMTransferLinks
 * only print the stack trace.
 */
package oracle.spatial.network.apps.multimodal;

import java.io.InputStream;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.util.Logger;

/**
 * Static entry points that run inside the database JVM. Each one sets a logging level, delegates
 * to a generator or writer using the shared connection, and either prints or rethrows any
 * exception.
 */
public class NDMMultimodalWrapper {
  
  /**
   * Used for info messages in the entry points and for errors in loadConfig.
   */
  private static final Logger log =
      Logger.getLogger(NDMMultimodalWrapper.class.getName());
  
  /**
   * Wrapper logging levels, running from most severe (1) to most verbose (6); mapToLoggerLevel
   * converts them to Logger values.
   */
  public static final int LEVEL_FATAL = 1;
  public static final int LEVEL_ERROR = 2;
  public static final int LEVEL_WARN = 3;
  public static final int LEVEL_INFO = 4;
  public static final int LEVEL_DEBUG = 5;
  public static final int LEVEL_FINEST = 6;
  
  /**
   * Shared by every entry point; it stays null if the static initializer fails and setConnection
   * is never called.
   */
  private static Connection m_conn = null;
  
  static {
      try {
          // Sets ERROR as the default level at class load, before any entry point raises it to
          // INFO.
          setLoggingLevel(LEVEL_ERROR);
          m_conn = getConnection();
      }
      catch (Exception e) { 
          // The failure is only printed, so the class still loads and m_conn stays null.
          System.err.println(e.toString());
      }
  }

  /**
   * The kprb URL is the Oracle server-side internal driver, which connects to the calling database
   * session. Auto-commit is turned off, so workers that need their changes kept must commit
   * themselves.
   */
  private static Connection getConnection() throws ClassNotFoundException, SQLException { 
      // JDBC4: 
      // No need to load driver. If not yet loaded, 
      // DriverManager will be doing that
      String url = "jdbc:oracle:kprb:";
      Connection conn = DriverManager.getConnection(url); 
      conn.setAutoCommit(false);
      return conn;
  }
  
  /**
   * Replaces the connection used by all later calls, which allows the entry points to run on a
   * connection supplied by the caller.
   */
  public static void setConnection(Connection conn) {
      m_conn = conn;
  }
  
  // Maps the wrapper's level constants to the Logger's numeric levels
  private static int mapToLoggerLevel(int level) {
      // For example, LEVEL_WARN (3) maps to 5, and any value outside 1 to 6, such as 0, falls
      // through to 7, the same as LEVEL_ERROR.
      switch (level) {
          case LEVEL_FATAL:
              return 9;
          case LEVEL_ERROR:
              return 7;
          case LEVEL_WARN:
              return 5;
          case LEVEL_INFO:
              return 4;
          case LEVEL_DEBUG:
              return 3;
          case LEVEL_FINEST:
              return 0;
      }
      return 7;
  }
  
    public static void setLoggingLevel(int level) { 
        int loggerLevel = mapToLoggerLevel(level);
        // The level is global, so it affects all Logger output and not only this class.
        Logger.setGlobalLevel(loggerLevel);
    }
    
    /**
     * Reads the CLOB as ASCII into the LOD config manager. Any failure is logged and rethrown as
     * LODNetworkException, unlike some other entry points, which swallow errors.
     */
    public static void loadConfig(Clob config) throws LODNetworkException {
    	try {
    		InputStream is = config.getAsciiStream();
    		LODNetworkManager.getConfigManager().loadConfig(is);
    	} catch (Exception e) {
    		log.error(e);
    		throw new LODNetworkException(e);
    	}
    }
    
    /**
     * linkTable is passed last to the generator and is the name logged as the user data table,
     * while multimodallinkTable is passed third; any exception is wrapped in RuntimeException.
     */
    public static void writeMultimodalUserData(String network,
                                               String multimodallinkTable, String linkTable, int partition) { 
        setLoggingLevel(LEVEL_INFO);
        try {
            String mmdLinkTable = linkTable;
            System.out.println("User Data Table = " +mmdLinkTable);
            log.info("User data table = " + mmdLinkTable);
            MultimodalUserDataGeneratorVersion1 multimodaluserdata = new MultimodalUserDataGeneratorVersion1();
            multimodaluserdata.writeMultimodalUserDataForAllPartition(m_conn, 
                                                 network,
                                                multimodallinkTable, partition, mmdLinkTable);
            
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

    }
    
    
    /**
     * Same flow as writeMultimodalUserData, but it calls writeMultimodalUserDataForSubNetwork with
     * partition_id.
     */
    public static void writeComponentUserData(String network,
                                               String multimodallinkTable, String linkTable, int partition_id) { 
        setLoggingLevel(LEVEL_INFO);
        try {
            String mmdLinkTable = linkTable;
            System.out.println("User Data Table = " +mmdLinkTable);
            log.info("User data table = " + mmdLinkTable);
            MultimodalUserDataGeneratorVersion1 multimodaluserdata = new MultimodalUserDataGeneratorVersion1();
            multimodaluserdata.writeMultimodalUserDataForSubNetwork(m_conn, 
                                                 network,
                                                multimodallinkTable, partition_id, mmdLinkTable);
            
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

    }
        
        /**
         * Delegates to PreTLinkUserDataWriter for all partitions of the network and wraps any
         * exception in RuntimeException.
         */
        public static void writePreTLinkUserData(String network, String tlinkTable)
        {
            setLoggingLevel(LEVEL_INFO);
            try
            {
                String mmdtLinkTable = tlinkTable;
                log.info("Pre T Link user data table = " + mmdtLinkTable);
                PreTLinkUserDataWriter pre = new PreTLinkUserDataWriter();
                pre.writePreTLinkUserDataForAllPartition(m_conn, network, tlinkTable);
                
            }
            catch(Exception ex)
            {
                throw new RuntimeException(ex);
            }
        }

         /**
          * Passes every argument through unchanged to MMInterRouteLinkGenerator and wraps any
          * exception in RuntimeException.
          */
         public static void writePreInterRouteLinkUserData(String network, String nodeTable, String linkTable, String packedPartitionTable, String memberTable, long serviceType, long incompatibility_allowance_trainToBus, long incompatibility_allowance_busToTrain, long incompatibility_allowance_accross_trains, String interTable)
        {
            setLoggingLevel(LEVEL_INFO);
            try
            {
                String interRouteTable = interTable;
                log.info("Pre Inter-route Link user data table = " + interRouteTable);
                MMInterRouteLinkGenerator mmdInterLinkUserData = new MMInterRouteLinkGenerator();
                mmdInterLinkUserData.writePreInterRouteLinkUserDataForAllPartition(m_conn, network, nodeTable, linkTable, packedPartitionTable, memberTable, serviceType, incompatibility_allowance_trainToBus, incompatibility_allowance_busToTrain, incompatibility_allowance_accross_trains, interTable);

            }
            catch(Exception ex)
            {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Delegates to ConnectLinksGenerator, with connect_link_table as the output table.
         */
        public static void createConnectLinks(String netname, String node_table, String connect_link_table) {
          setLoggingLevel(LEVEL_INFO);
          try {
              String outTable = connect_link_table;
              System.out.println("Output of Wrapper Method : " + outTable);
              log.info("Output of Wrapper Method : " + outTable);
              ConnectLinksGenerator connectlinkgen = new ConnectLinksGenerator();
              connectlinkgen.createConnectLinks(m_conn, netname, node_table, 
                                                 outTable);
             
          } catch (Exception ex) {
            throw new RuntimeException(ex);
          }
        }

        /**
         * Passes the transfer type and the maximum distance through unchanged to
         * MultimodalTransportationTransferLinksGenerator.
         */
        public static void createTransferLinks(String netname, String node_table, String transport_transfer_link_table_name, int transport_connections_type, double transport_connections_dist_max) {
          setLoggingLevel(LEVEL_INFO);
          try {

              String outTable = transport_transfer_link_table_name;
              System.out.println("Output of Wrapper Method : " + outTable);
              log.info("Output of Wrapper Method : " + outTable);
              MultimodalTransportationTransferLinksGenerator multitransfer = new MultimodalTransportationTransferLinksGenerator();
              multitransfer.createTransferLinks(m_conn, netname, node_table, transport_transfer_link_table_name, transport_connections_type, transport_connections_dist_max);
             
          } catch (Exception ex) {
            throw new RuntimeException(ex);
          }
        }

         /**
          * Delegates to TripGeometryCalculator with the trip and output geometry tables.
          */
         public static void computeGeometryForTrips(String network, String trip_table, String trip_geom_table)
         {
             setLoggingLevel(LEVEL_INFO);
             try{
                 System.out.println("Output of Wrapper method : "+ trip_geom_table);
                 log.info("Output of Wrapper Method : " + trip_geom_table);
                 TripGeometryCalculator trip = new TripGeometryCalculator();
                 trip.computeGeometryForTrips(m_conn, network, trip_table, trip_geom_table);
             }
         catch(Exception ex){
            throw new RuntimeException(ex);
         }
       
    }

        /**
         * Exceptions are only printed here, so a caller sees normal completion even when link
         * creation fails.
         */
        public static void createInterRouteLinks(String network_name, String node_table, String owner_partition_table, String inter_route_table, int type, double distance){
            setLoggingLevel(LEVEL_INFO);
		try
		{
			System.out.println("Output of Wrapper method in " + inter_route_table);
			log.info("Output of Wrapper method in " + inter_route_table);
			MMInterRouteLinkGenerator inter = new MMInterRouteLinkGenerator();
                        inter.createInterRouteLinks(m_conn, network_name, node_table, owner_partition_table, inter_route_table, type, distance);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

        /**
         * Like createInterRouteLinks, this method prints errors instead of rethrowing them.
         */
        public static void writePreMMTLinkUserData(String network, String mmtlink_table)
        {
            setLoggingLevel(LEVEL_INFO);
		try
		{
			System.out.println("Output of Wrapper method in " + mmtlink_table);
			log.info("Output of Wrapper method in " + mmtlink_table);
			MMTransferLinksGenerator mmt = new MMTransferLinksGenerator();
			mmt.writePreTransferLinkUserDataForAllPartition(m_conn, network, mmtlink_table);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

        /**
         * Unlike the other entry points, this does not call setLoggingLevel, so the level left by
         * the previous call stays in effect; errors are only printed.
         */
        public static void createMMTransferLinks(String network_name, String node_table, String owner_partition_table, String mmt_table, int type, double distance)
	{
		try
		{
			System.out.println("Output of Wrapper method in " + mmt_table);
			log.info("Output of Wrapper method in " + mmt_table);
			MMTransferLinksGenerator mmt = new MMTransferLinksGenerator();
			mmt.createTransferLinks(m_conn, network_name, node_table, owner_partition_table, mmt_table, type, distance);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
    
}
