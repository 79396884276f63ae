/* Stand-in for the JDBC driver library's oracle.jdbc.OracleArray: the driver's collection type. */
package oracle.jdbc;

import java.sql.Array;

public interface OracleArray extends Array {
}
