/*
 * Stand-in for the network engine's wrapped JDBC connection.
 */
package oracle.spatial.network.ds;

import java.sql.Connection;

public class DbConnection {
    private final Connection connection;

    public DbConnection(Connection connection) {
        this.connection = connection;
    }

    public Connection getUnwrappedConnection() {
        return connection;
    }
}
