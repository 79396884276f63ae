/* Stand-in for the database's SYS.DBMS_ASSERT package: checks a schema name and quotes a name. */
package standin.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class DBMS_ASSERT {
    private DBMS_ASSERT() {
    }

    /** The name when a schema of that name exists, else an error. */
    public static String schema_name(Connection c, String name) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT 1 FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?")) {
            p.setString(1, name);
            try (ResultSet r = p.executeQuery()) {
                if (name == null || !r.next()) throw new SQLException("ORA-44001: invalid schema " + name, "42000", 44001);
            }
        }
        return name;
    }

    /** The name in double quotes, inner double quotes doubled. */
    public static String enquote_name(Connection c, String name) {
        // Case is kept, whereas the database's ENQUOTE_NAME upper-cases by default.
        return name == null ? null : '"' + name.replace("\"", "\"\"") + '"';
    }
}
