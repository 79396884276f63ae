package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleConnectionPoolDataSource;
import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.geocoder.util.Logger;

/**
 * ConnectionManager class manages database connections of the application.
 */
public class ConnectionManager
{
	private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.ConnectionManager");
	
    public static final String CACHE_NAME = "GCDS_CACHE";
    public static final int   MAX_CONNECTION     = 100;
    public static final int   LOGIN_TIMEOUT      = 30;    // in seconds
    public static final int   INACTIVITY_TIMEOUT = 1800;
    public static final int   PROP_CHECK_INTERVAL= 60;
    public static final int   ABAND_CONN_TIMEOUT = 900;

    // data sources keyed by connection parameters or JNDI name
    static Hashtable<String, DataSource> masterPool = new Hashtable<String, DataSource>(3);
    Connection conn = null;
    
    static int connectionCacheCount = 0;

	/**
     * Create a db connection manager object.
     */
    public ConnectionManager() {
    }

    /**
     * Create a connection manager object wrapping an existing connection.
     */
    public ConnectionManager(Connection conn_in)
    {
    	this.conn = conn_in;
    }
    
    
    
    /**
     * Close a connection
     * 
     * @param conn_in
     *            Connection to close
     */
    synchronized public void release(Connection conn_in) {
       if (conn_in != null)
       {
			try {
				conn_in.close();
			} catch (Exception e) {
			}
		}
     }

	/**
	 * Get the connection given to the constructor.
	 * 
	 * @return Database connection, or null if none was given.
	 * 
	 */
	synchronized public Connection getConnection() throws SQLException {
		return conn;
	}

	/**
	 * Get a pooled connection to a specific database.
	 * <BR>
	 * @param host
	 *            Database host
	 * @param port
	 *            Database port
	 * @param sid
	 *            Database SID
	 * @param userName
	 *            User name
	 * @param password
	 *            Password
	 * @param driverType
	 *            Driver type (oci8, thin) case insensitive
	 * @return Database connection
	 * 
	 */
	synchronized public Connection getConnection(String host, String port, String sid, String userName,
			String password, String driverType) throws SQLException {
		return getConnection( host, port, sid, userName,
				password, driverType, null);
	}

	/**
	 * Get a pooled connection to a specific database.
	 * <BR>
	 * @param connStr
	 *            Connection string
	 * @param userName
	 *            User
	 * @param password 
	 * @return Database connection
	 * 
	 */
	synchronized public Connection getConnection(String connStr, String userName,
			String password) throws SQLException {
		return getConnection( null, null, null, userName,
				password, null, connStr);

	}
	
	/**
	 * Get a pooled connection to a specific database.
	 * <BR>
	 * @param host
	 *            Database host
	 * @param port
	 *            Database port
	 * @param sid
	 *            Database SID
	 * @param userName
	 *            User name
	 * @param password
	 *            Password
	 * @param driverType
	 *            Driver type (oci8, thin) case insensitive
	 * @param connStr
	 *            Connection String
	 * @return Database connection
	 * 
	 */
	private synchronized Connection getConnection(String host, String port, String sid, String userName,
			String password, String driverType, String connStr) throws SQLException {
		OracleConnectionPoolDataSource ds;
		Connection connection = null;
		String connectionKey = null;
		String fullUrl = null;

		// A blank connect string means the host, port, SID and driver form the URL and key.
		if( connStr == null || connStr.trim().length()== 0) {
			// The password is part of the key, so the same user with another password gets a
			// separate data source.
			connectionKey = constructKey( host, port, sid, userName, password, driverType );
			fullUrl = getConnStr( driverType, host, port, sid );
		}else {
			connectionKey = constructKey( connStr, userName,password);
			fullUrl = connStr;
		}

		ds = (OracleConnectionPoolDataSource) masterPool.get(connectionKey);
		if (ds == null) {
			ds = new OracleConnectionPoolDataSource();
			log.debug("Adding a OracleDataSource:" + fullUrl  + "," + userName);
			ds.setURL(fullUrl);
			ds.setNetworkProtocol("tcp");

			ds.setUser(userName);
			ds.setPassword(password);
			ds.setLoginTimeout(LOGIN_TIMEOUT);

			masterPool.put(connectionKey, ds);
		}

		try {
			// Each call takes a new physical connection from the data source, which closing the
			// connection closes.
			connection = ds.getConnection();
		
		} catch (java.lang.UnsatisfiedLinkError er) {
			// native OCI library not available, fall back to the thin driver
			log.error(er.toString());
			// Rebuilds a thin URL from host, port and SID; with a connect string given these are
			// null and the default oci8 URL comes back.
			fullUrl = getConnStr( "thin", host, port, sid);
			log
					.warn("Trying to get pooled connection for a second time [key="
							+ fullUrl + "," + userName + "].");
			ds.setURL(fullUrl);

			connection = ds.getConnection();

		} catch (SQLException er) {
			log.error(er);
			log.warn("Trying to get pooled connection for a second time [key="
					+ fullUrl + "," + userName + "].");
			// A single retry on SQL failure; a second failure propagates to the caller.
			connection = ds.getConnection();

		}
		return connection;
	}

	/**
	 * Get a connection from a container data source looked up by JNDI name.
	 * <BR>
	 * 
	 * @return Database connection
	 * 
	 * @param jndiName
	 *            JNDI Name
	 * @throws NamingException
	 * @throws SQLException
	 */
	synchronized public Connection getConnection(String jndiName)
			throws SQLException, NamingException {
		DataSource ds;
		Connection connection = null;
		String connectionKey = jndiName;
		
		log.debug("Getting pooled connection [key="
				+ connectionKey + "]");
		// JNDI lookups happen once per name; later calls reuse the stored data source.
		ds = (DataSource) masterPool.get(connectionKey);

		Context ctx;
		try {
			if (ds == null) {
				ctx = new InitialContext();
				ds = (DataSource) ctx.lookup(connectionKey);
				ds.setLoginTimeout(LOGIN_TIMEOUT);

				log.debug("Adding container datasource " + connectionKey);
				masterPool.put(connectionKey, ds);
				ctx.close();
			}

			connection = ds.getConnection();

			
		} catch (SQLException er) {
			if (ds != null) {
				// A single retry; a second SQLException propagates, but a NamingException from the
				// lookup is thrown directly.
				connection = ds.getConnection();
			
				return connection;
			}
		}

		return connection;
	}

	synchronized public Connection unWrapIt(Connection connection)
			throws SQLException, NamingException {
		if (connection == null) {
			return connection;
		}
		try {
			if (connection.isWrapperFor(OracleConnection.class)) {
				
				OracleConnection oc = connection.unwrap(OracleConnection.class); 
				// Returns the driver's inner connection instead of the wrapper; if unwrapping
				// fails the given connection is returned unchanged.
				connection = oc._getPC();

			}

		} catch (SQLException er) {
			
			log.error(er);
		}
		return connection;
	}

	/**
	 *  Close all connections to the database
	 */
	public static void closeAll() {

		log
				.warn("closing all connection caches and their pooled connections.");

		// Only OracleDataSource instances are closed; others are skipped and all entries are
		// removed afterwards.
		for (DataSource dsObj : masterPool.values()) {

			if (dsObj != null) {

				try {
					((OracleDataSource) dsObj).close();
				} catch (ClassCastException ex) {
					// Do nothing
				} catch (SQLException sqlex) {
					log.error("error closing a connection");
				}

			}
		}
		masterPool.clear();
	}

	/**
	 *  Generate key used for searching hash
	 */
	private String constructKey( String host, String port, String sid,  String userName, String password, String driverType )
	{
		return host + "_" + sid + "_" + port + "_" + userName + "_" + password + "_" + driverType;
	}

	/**
	 *  Generate key used for searching hash
	 */
	private String constructKey( String connName, String userName, String password )
	{
		return connName + "_" + userName + "_" + password;
	}

	/**
	 *  print status information
	 */
	public String reportStatus() {


		return "Connection manager has "+ masterPool.size() +" connection caches.";
	}

	/**
	 *  Get connection string based on driver type and connection parameters
	 * @param driverType
	 *            Driver type (oci8, thin) case insensitive
	 * @param host
	 *            Database host
	 * @param port
	 *            Database port
	 * @param sid
	 *            Database SID
	 * @return Connection string
	 * 
	 */
	public static String getConnStr( String driverType, String host, String port, String sid) {

		// Any missing host, port, SID or driver yields the bare oci8 URL, relying on the local
		// default database.
		if (host == null || host.length() == 0 || port == null
				|| port.length() == 0 || sid == null || sid.length() == 0
				|| driverType == null) {
			// just use defaults
			return "jdbc:oracle:oci8:@";
		}
		if (driverType.equalsIgnoreCase("default")) {
			return "jdbc:oracle:oci8:@";
		} else if (driverType.equalsIgnoreCase("thin")) {

			return "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
		} else if (driverType.equalsIgnoreCase("oci8")||
				driverType.equalsIgnoreCase("oci") ) {
			return "jdbc:oracle:oci8:@(DESCRIPTION = (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = "
					+ host
					+ ")(PORT = "
					+ port
					+ ")))(CONNECT_DATA = (SID = "
					+ sid
					+ ")))";
		} else if (driverType
				.equalsIgnoreCase("kprb")) {
		} else {
			return null;
		}

		return null;
	}
	/**
	 * Return value of parameter in connect string
	 * 
	 * @param getParam
	 *            Parameter to find value from
	 * @param connStr
	 *            Connection String
	 * @return value of parameter - null if not found
	 */ 
	public static String getConnParam( String getParam, String connStr) {

		String connectStr = connStr;
		// The name is matched case-insensitively but the value keeps its case; it runs from the
		// next '=' to the first ')' after the name, e.g. "HOST" in "(HOST = db1)(PORT = 1521)"
		// gives "db1".
		int ind = connectStr.toUpperCase().indexOf(getParam.toUpperCase());
		if (ind == -1)
			return null;
		connectStr = connectStr.substring(ind + getParam.length(), connectStr
				.length());
		ind = connectStr.indexOf("=");
		String retstr = connectStr.substring(ind + 1, connectStr.indexOf(")"));
		return retstr.trim();

	}

}
