/*
 * Stand-in for the network engine's data source of its user data readers. The stand-in's is
 * always one JDBC connection; when it is the network's own (cached), readers must not close it.
 */
package oracle.spatial.network.ds;

import java.sql.Connection;

public class DbDataSource {
    private final DbConnection connection;
    private final boolean cached;

    public DbDataSource(Connection connection, boolean cached) {
        this.connection = new DbConnection(connection);
        this.cached = cached;
    }

    public DbConnection getConnection() {
        return connection;
    }

    public boolean isConnectionCached() {
        return cached;
    }
}
