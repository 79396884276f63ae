/* Stand-in for the JDBC driver library's oracle.jdbc.OracleConnection: the driver's connection type. */
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
