/*
 * Stand-in for the database package DBMS_WM (workspace manager): keeps which tables are version-enabled in
 * MDSYS.WM_VERSIONED_TABLES$ of schema.sql.
 */
package standin.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

public final class DBMS_WM {
    private DBMS_WM() {
    }

    public static void enableVersioning(Connection conn, String table) throws SQLException {
        disableVersioning(conn, table);
        SDO_WFS_PROCESS.exec(conn, "insert into MDSYS.WM_VERSIONED_TABLES$ (TABLE_NAME) values (?)", table.toUpperCase(Locale.ROOT));
    }

    public static void disableVersioning(Connection conn, String table) throws SQLException {
        SDO_WFS_PROCESS.exec(conn, "delete from MDSYS.WM_VERSIONED_TABLES$ where TABLE_NAME = ?", table.toUpperCase(Locale.ROOT));
    }
}
