/*
 * Keeps the current request's data source in a per-thread slot, so setDataSource must run on a
 * thread before getDataSourceName or getConnection there. Both read the slot without a check, so
 * calling them first throws NullPointerException. cleanRequestData empties the slot so a reused
 * thread does not carry one request's data source into the next. The close helpers do nothing on
 * null and log a close failure instead of throwing it.
 */
package oracle.spatial.wcs.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.spatial.util.JDBCAdapter;

/**
 * Holds the data source of the current request (set by WCSFilter from the path info) and closes
 * JDBC resources quietly.
 */
public class DBUtil {

    /**
     * Used only by the close helpers to report a failed close.
     */
    private static Logger logger = Logger.getLogger(DBUtil.class.getName());

    private DBUtil() {
    }

    /**
     * Holds the name as A and the looked-up DataSource as B, one pair per thread.
     */
    private static ThreadLocal<Util.Pair<String, DataSource>> tl = new ThreadLocal<>();

    /**
     * "/jdbc/mydb" or "jdbc/mydb" gives the name "mydb" and the data source "jdbc/mydb".
     */
    public static void setDataSource(String resourceRef) {
        // The slash is removed first, so "/jdbc/mydb" and "jdbc/mydb" reach the lookup as the same
        // reference.
        if (resourceRef.startsWith("/")) {
            resourceRef = resourceRef.substring(1);
        }
        String dataSourceName;
        if (resourceRef.startsWith("jdbc/")) {
            dataSourceName = resourceRef.substring("jdbc/".length());
        } else {
            dataSourceName = resourceRef;
        }
        // The lookup receives the reference with its "jdbc/" prefix kept, while only the name
        // loses it.
        tl.set(Util.Pair.of(dataSourceName, JDBCAdapter.getDataSource(new String[]{resourceRef})[0]));
    }

    public static String getDataSourceName() {
        return tl.get().getA();
    }

    public static void cleanRequestData() {
        // Using remove rather than set(null) drops the thread's entry entirely.
        tl.remove();
    }

    public static Connection getConnection() throws SQLException {
        return tl.get().getB().getConnection();
    }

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
            logger.severe("Error closing stmt:" + e.getMessage());
        }
    }

    public static void close(ResultSet rs) {
        if (rs != null) try {
            rs.close();
        } catch (SQLException e) {
            logger.severe("Error closing rs:" + e.getMessage());
        }
    }
}
