/*
 * Stand-in for the JDBC driver library's oracle.jdbc.pool.OracleConnectionPoolDataSource: pooled
 * connections of the local database stand-in, each handing out one connection of its user.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class OracleConnectionPoolDataSource extends OracleDataSource implements ConnectionPoolDataSource {

    /** The stand-in is reached in-process; the protocol changes nothing. */
    public void setNetworkProtocol(String protocol) {
    }

    @Override
    public PooledConnection getPooledConnection() throws SQLException {
        return pooled(getConnection());
    }

    @Override
    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        return pooled(getConnection(user, password));
    }

    private static PooledConnection pooled(Connection conn) {
        return new PooledConnection() {
            @Override
            public Connection getConnection() {
                return conn;
            }

            @Override
            public void close() throws SQLException {
                conn.close();
            }

            @Override
            public void addConnectionEventListener(ConnectionEventListener listener) {
            }

            @Override
            public void removeConnectionEventListener(ConnectionEventListener listener) {
            }

            @Override
            public void addStatementEventListener(StatementEventListener listener) {
            }

            @Override
            public void removeStatementEventListener(StatementEventListener listener) {
            }
        };
    }
}
