/*
 * Stand-in for the spatial Java library's oracle.spatial.util.Util: checks and quotes the table, column and
 * schema names that callers splice into SQL.
 */
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;

public class Util {
    /** What else a checked name may hold: an SQL type name such as NUMBER(10,2), or a URL. */
    public enum CheckType { SQLType, URL }

    private static final String PLAIN_NAME = "[A-Za-z][A-Za-z0-9_$#]*";

    /** The name unchanged (null gives null); SQLException when it is too long or could end or extend the SQL. */
    public static String checkSQLName(String name, int maxLen) throws SQLException {
        return checkSQLName(name, maxLen, null);
    }

    public static String checkSQLName(String name, int maxLen, CheckType type) throws SQLException {
        if (name == null)
            return null;
        if (name.length() > maxLen)
            throw new SQLException("name longer than " + maxLen + ": " + name);
        String body = name;
        if (type != CheckType.URL && body.length() > 1 && body.startsWith("\"") && body.endsWith("\""))
            body = body.substring(1, body.length() - 1);
        if (type == CheckType.SQLType)
            body = body.replaceAll("(?<=\\S) (?=\\S)|[(),]", "");
        String bad = type == CheckType.URL ? "(?s).*[\"';\\s].*" : "(?s).*(['\";\\s(),]|--|/\\*).*";
        if (body.matches(bad))
            throw new SQLException("invalid SQL name: " + name);
        return name;
    }

    public static String enquoteTableName(Connection conn, String name) throws SQLException {
        return enquoteNameSQLName(conn, name);
    }

    public static String enquoteColumnName(Connection conn, String name) throws SQLException {
        return enquoteNameSQLName(conn, name);
    }

    public static String enquoteNameSQLName(Connection conn, String name, boolean quoteAll) throws SQLException {
        return enquoteNameSQLName(conn, name);
    }

    /**
     * A plain SQL name as it is, any other name in double quotes with inner quotes doubled; OWNER.NAME part by
     * part (a part already in double quotes stays as it is). Null gives null.
     */
    public static String enquoteNameSQLName(Connection conn, String name) throws SQLException {
        if (name == null)
            return null;
        StringBuilder out = new StringBuilder();
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i <= name.length(); i++) {
            if (i < name.length() && name.charAt(i) == '"')
                quoted = !quoted;
            if (i == name.length() || (name.charAt(i) == '.' && !quoted)) {
                String part = name.substring(start, i);
                if (start > 0)
                    out.append('.');
                if (part.matches(PLAIN_NAME) || part.matches("\"([^\"]|\"\")+\""))
                    out.append(part);
                else
                    out.append('"').append(part.replace("\"", "\"\"")).append('"');
                start = i + 1;
            }
        }
        return out.toString();
    }
}
