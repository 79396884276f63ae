/*
 * Stand-in for the JDBC driver library's oracle.jdbc.OracleDriver: takes every jdbc:oracle: URL and
 * opens the local database stand-in (standin.db.Database), never the host the URL names.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import standin.db.Database;

public class OracleDriver implements Driver {

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The user is the URL's (user/password@...), else the "user" property, else the default user. */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? Database.connect(url, info == null ? null : info.getProperty("user")) : null;
    }

    /** The connection of the stand-in routine running on this thread, else a new one of the default user. */
    public Connection defaultConnection() throws SQLException {
        return Database.defaultConnection();
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:oracle:") && url.indexOf(':', "jdbc:oracle:".length()) > 0;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
