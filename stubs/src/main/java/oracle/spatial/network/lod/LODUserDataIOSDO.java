/*
 * Stand-in for the network engine's base class of database user data readers: keeps the category
 * id and the data source; reading and writing do nothing until a subclass overrides them.
 */
package oracle.spatial.network.lod;

import java.sql.Connection;

import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;

public class LODUserDataIOSDO implements LODUserDataIO {
    private DbDataSource dataSource;
    private int categoryId;

    public LODUserDataIOSDO() {
    }

    /** The connection stays the caller's: readers do not close it. */
    public LODUserDataIOSDO(Connection conn, NetworkMetadata metadata, int categoryId) {
        this(new DbDataSource(conn, true), metadata, categoryId);
    }

    public LODUserDataIOSDO(DbDataSource dataSource, NetworkMetadata metadata, int categoryId) {
        this.dataSource = dataSource;
        this.categoryId = categoryId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public DbDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DbDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void readUserData(LogicalPartition partition) throws LODNetworkException {
    }

    public void writeUserData(LogicalPartition partition) throws LODNetworkException {
    }

    protected static void closeConnection(Connection conn) {
        try {
            if (conn != null)
                conn.close();
        } catch (Exception e) {
            // nothing to do: the connection is gone either way
        }
    }

    protected static void closeConnection(DbConnection conn) {
        if (conn != null)
            closeConnection(conn.getUnwrappedConnection());
    }
}
