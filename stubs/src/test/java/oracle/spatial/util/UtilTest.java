/*
 * Checks that Util.checkSQLName keeps plain, quoted, type and URL names but throws SQLException on
 * quotes, semicolons, comment marks, spaces, parentheses or a name past the limit, and what the
 * enquote methods quote.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import org.junit.jupiter.api.Test;

class UtilTest {
    @Test
    void checkSQLNameKeepsNamesAndRefusesInjection() throws SQLException {
        assertEquals("SCOTT.ROADS_$1", Util.checkSQLName("SCOTT.ROADS_$1", 30));
        assertEquals("\"My_Tab\"", Util.checkSQLName("\"My_Tab\"", 30));
        assertEquals("NUMBER(10, 2)", Util.checkSQLName("NUMBER(10, 2)", 30, Util.CheckType.SQLType));
        assertEquals("http://x/a#b", Util.checkSQLName("http://x/a#b", 80, Util.CheckType.URL));
        assertNull(Util.checkSQLName(null, 3));
        for (String bad : new String[] {"T' OR 1=1", "T;DROP", "T--", "T/*", "A B", "A\"B", "F(X)", "ABCDEFGHIJKLMNOPQRSTUVWXYZ12345"})
            assertThrows(SQLException.class, () -> Util.checkSQLName(bad, 30), bad);
        assertThrows(SQLException.class, () -> Util.checkSQLName("NUMBER(10,  2)", 30, Util.CheckType.SQLType));
        assertThrows(SQLException.class, () -> Util.checkSQLName("http://x/a b", 80, Util.CheckType.URL));
    }

    @Test
    void enquoteQuotesOnlyWhatIsNotAPlainName() throws SQLException {
        assertEquals("NET_NODE$", Util.enquoteTableName(null, "NET_NODE$"));
        assertEquals("SCOTT.\"my tab\"", Util.enquoteTableName(null, "SCOTT.my tab"));
        assertEquals("\"a\"\"b\"", Util.enquoteColumnName(null, "a\"b"));
        assertEquals("\"S.x\".T", Util.enquoteNameSQLName(null, "\"S.x\".T"));
        assertNull(Util.enquoteNameSQLName(null, null, false));
    }
}
