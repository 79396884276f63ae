/* Stand-in for the JDBC driver library's oracle.jdbc.OracleConnection: the driver's connection type. */
package oracle.jdbc;

import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.ARRAY;

public interface OracleConnection extends Connection {
    /** A collection of the named type; elements: an array (String[], Datum[], Array[], short[], ...) or null. */
    Array createOracleArray(String typeName, Object elements) throws SQLException;

    ARRAY createARRAY(String typeName, Object elements) throws SQLException;

    /** The physical connection: this one. */
    OracleConnection _getPC();
}
