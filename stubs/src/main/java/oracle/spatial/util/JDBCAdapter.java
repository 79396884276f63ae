/*
 * Stand-in for the spatial Java library's oracle.spatial.util.JDBCAdapter: hands each JDBC call to the container
 * extension set at start-up by initialize.
 */
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import javax.sql.DataSource;
import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.StructDescriptor;

public class JDBCAdapter {
    private static volatile JDBCExtensionInterface extension;

    public static void initialize(JDBCExtensionInterface ext) {
        extension = ext;
    }

    public static DataSource[] getDataSource(String... names) {
        return extension.getDataSource(names);
    }

    public static OracleConnection getOracleConnection(Connection conn) throws SQLException {
        return extension.getOracleConnection(conn);
    }

    public static void closeOracleConnection(OracleConnection conn) throws SQLException {
        extension.closeOracleConnection(conn);
    }

    public static JGeometry getJGeometry(Object struct) throws SQLException {
        return extension.getJGeometry(struct);
    }

    public static StructDescriptor getStructDescriptor(Struct struct) throws SQLException {
        return extension.getStructDescriptor(struct);
    }
}
