/* Stand-in for the JDBC driver library's oracle.jdbc.OracleResultSet: column values as the driver's types. */
package oracle.jdbc;

import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.CHAR;
import oracle.sql.NUMBER;
import oracle.sql.ROWID;

public interface OracleResultSet extends ResultSet {
    /** null for SQL NULL, as for the three below. */
    NUMBER getNUMBER(int columnIndex) throws SQLException;

    CHAR getCHAR(int columnIndex) throws SQLException;

    ROWID getROWID(int columnIndex) throws SQLException;

    byte[] getRAW(int columnIndex) throws SQLException;

    Ref getREF(int columnIndex) throws SQLException;

    Object getBFILE(int columnIndex) throws SQLException;
}
