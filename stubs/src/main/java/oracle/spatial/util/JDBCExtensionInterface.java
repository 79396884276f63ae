/*
 * Stand-in for the spatial Java library's oracle.spatial.util.JDBCExtensionInterface: what a servlet container
 * supplies for JDBC (its data sources, unwrapping to the driver's types). The web application's start-up listener
 * implements it per container.
 */
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;
import javax.sql.DataSource;
import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.StructDescriptor;
import oracle.xdb.XMLType;

public interface JDBCExtensionInterface {
    OracleConnection getOracleConnection(Connection nativeConnection) throws SQLException;

    void clearStatementCache(Connection nativeConnection) throws SQLException;

    JGeometry getJGeometry(Object struct) throws SQLException;

    Datum[] getOracleAttributes(Object struct) throws SQLException;

    StructDescriptor getStructDescriptor(Object struct) throws SQLException;

    Datum[] getOracleArray(Object array) throws SQLException;

    ArrayDescriptor getArrayDescriptor(Object array) throws SQLException;

    void closeOracleConnection(OracleConnection oraConnection) throws SQLException;

    XMLType getXMLType(Object xml) throws SQLException;

    DataSource[] getDataSource(String... names);
}
