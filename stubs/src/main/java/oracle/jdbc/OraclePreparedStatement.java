/* Stand-in for the JDBC driver library's oracle.jdbc.OraclePreparedStatement. */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.NUMBER;
import oracle.sql.ROWID;

public interface OraclePreparedStatement extends PreparedStatement {
    void setNUMBER(int parameterIndex, NUMBER value) throws SQLException;

    void setROWID(int parameterIndex, ROWID value) throws SQLException;
}
