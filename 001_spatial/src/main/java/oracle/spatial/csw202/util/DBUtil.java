/*
 * Keeps the current thread's data source with its short name, and provides JDBC helpers built on
 * it. A request first calls a setDataSource overload, which stores a name/DataSource pair in an
 * InheritableThreadLocal. getDataSource, getDataSourceName and getConnection then read that pair,
 * and cleanRequestData removes it, which CSWFilter does after each HTTP request. The close helpers
 * ignore null and log rather than rethrow, and bindInputParameters turns a list of CacheItem
 * values into positional PreparedStatement parameters.
 */
package oracle.spatial.csw202.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.ROWID;

public class DBUtil {

    private static Logger logger = Logger.getLogger(DBUtil.class.getName());


    /**
     * Private constructor; only static members are used.
     */
    private DBUtil() {
    }

    /**
     * Per-thread pair of short name and DataSource; being inheritable, threads created while it is
     * set start with the parent's pair.
     */
    private static ThreadLocal<oracle.spatial.wcs.util.Util.Pair<String, DataSource>> tl = new InheritableThreadLocal<>();

    /**
     * Stores the given source with an empty name, for callers that already hold a DataSource
     * rather than a resource name.
     */
    public static void setDataSource(DataSource ds) {
        tl.set(oracle.spatial.wcs.util.Util.Pair.of("", ds));
    }

    /**
     * Strips one leading slash, then derives the short name. Path info "/jdbc/csw_admin_ds"
     * becomes "jdbc/csw_admin_ds", looked up as is and named "csw_admin_ds"; "/mydb" is both
     * looked up and named "mydb".
     */
    public static void setDataSource(String resourceRef) {
        if (resourceRef.startsWith("/")) {
            resourceRef = resourceRef.substring(1);
        }
        String dataSourceName;
        if (resourceRef.startsWith("jdbc/")) {
            dataSourceName = resourceRef.substring("jdbc/".length());
        } else {
            dataSourceName = resourceRef;
        }
        // Only the first element of the array returned for the one-name lookup is kept.
        tl.set(oracle.spatial.wcs.util.Util.Pair.of(dataSourceName, JDBCAdapter.getDataSource(new String[]{resourceRef})[0]));
    }

    /**
     * Needs a prior setDataSource on this thread, or an inherited value; otherwise tl.get() is
     * null and this throws NullPointerException.
     */
    public static DataSource getDataSource() {
        return tl.get().getB();
    }

    public static String getDataSourceName() {
        return tl.get().getA();
    }

    public static void cleanRequestData() {
        tl.remove();
    }

    /**
     * Asks the current data source for a connection each call; the caller must release it, e.g.
     * with close(Connection).
     */
    public static Connection getConnection() throws SQLException {
        return getDataSource().getConnection();
    }

    /**
     * Null-safe; a SQLException from close is logged at SEVERE and not rethrown, so this can run
     * in a finally block without hiding an earlier exception.
     */
    public static void close(Connection conn) {
        if (conn == null) return;
        try {
            conn.close();
        } catch (SQLException e) {
            logger.severe("Error closing conn:" + e.getMessage());

        }
    }

    public static void close(Statement stmt) {
        if (stmt != null) try {
            stmt.close();
        } catch (SQLException e) {
            logger.severe("Error closing conn:" + e.getMessage());
        }
    }

    public static void close(ResultSet rs) {
        if (rs != null) try {
            rs.close();
        } catch (SQLException e) {
            logger.severe("Error closing conn:" + e.getMessage());
        }
    }

    /**
     * Binds each CacheItem at index i + 1, since JDBC parameters start at 1, picking the setter
     * from getType(). A null or empty list binds nothing, and an element that is not a CacheItem
     * throws ClassCastException.
     */
    public static void bindInputParameters(Connection conn, PreparedStatement stmt, List<Object> inputParameters) throws SQLException {
        if (inputParameters == null || inputParameters.size() == 0) return;

        for (int i = 0; i < inputParameters.size(); i++) {
            CacheItem cacheItem = (CacheItem) inputParameters.get(i);

            if (cacheItem.getType() == Types.VARCHAR) {
                stmt.setString(i + 1, cacheItem.strVal());
            } else if (cacheItem.getType() == Types.FLOAT) {
                stmt.setFloat(i + 1, ((Float) cacheItem.getContent()).floatValue());
            } else if (cacheItem.getType() == Types.DOUBLE) {
                stmt.setDouble(i + 1, ((Double) cacheItem.getContent()).doubleValue());
            } else if (cacheItem.getType() == Types.REAL) {
                // REAL is bound through setBigDecimal, so its content must be a BigDecimal.
                stmt.setBigDecimal(i + 1, (BigDecimal) cacheItem.getContent());
            } else if (cacheItem.getType() == Types.INTEGER || cacheItem.getType() == Types.NUMERIC) {
                // For INTEGER or NUMERIC the setter depends on the content's class: Integer goes
                // to setInt, while oracle.sql.NUMBER and Double go to setDouble. Content of any
                // other class gets no setter call.
                if (cacheItem.getContent().getClass().getName().equals("java.lang.Integer")) {
                    stmt.setInt(i + 1, ((Integer) cacheItem.getContent()).intValue());
                } else if (cacheItem.getContent().getClass().getName().equals("oracle.sql.NUMBER")) {
                    stmt.setDouble(i + 1, ((oracle.sql.NUMBER) cacheItem.getContent()).doubleValue());
                } else if (cacheItem.getContent().getClass().getName().equals("java.lang.Double")) {
                    stmt.setDouble(i + 1, ((Double) cacheItem.getContent()).doubleValue());
                }
            } else if (cacheItem.getType() == Integer.MIN_VALUE) {
                // geometry content
                stmt.setObject(i + 1, JGeometry.storeJS((JGeometry) cacheItem.getContent(), conn));
            } else if (cacheItem.getType() == Integer.MIN_VALUE + 1) {
                // content bound as-is
                stmt.setObject(i + 1, cacheItem.getContent());
            } else if (cacheItem.getType() == Types.ROWID) {
                stmt.setRowId(i + 1, (ROWID) cacheItem.getContent());
            } else if (cacheItem.getType() == Types.ARRAY) {
                stmt.setObject(i + 1, cacheItem.getContent());
            }
        }
    }

}
