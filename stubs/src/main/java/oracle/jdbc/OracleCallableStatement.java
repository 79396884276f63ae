/* Stand-in for the JDBC driver library's oracle.jdbc.OracleCallableStatement. */
package oracle.jdbc;

import java.sql.CallableStatement;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement {
}
