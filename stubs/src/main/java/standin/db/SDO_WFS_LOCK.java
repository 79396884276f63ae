/*
 * Stand-in for the database package MDSYS.SDO_WFS_LOCK (WFS row locks): keeps the tables enabled for locking in
 * MDSYS.WFS_LOCK_ENABLED_TABLES$ of schema.sql.
 */
package standin.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

public final class SDO_WFS_LOCK {
    private SDO_WFS_LOCK() {
    }

    /** Enables row locks on owner.table (again: no change). */
    public static void registerFeatureTable(Connection conn, String owner, String table) throws SQLException {
        unregisterFeatureTable(conn, owner, table);
        SDO_WFS_PROCESS.exec(conn, "insert into MDSYS.WFS_LOCK_ENABLED_TABLES$ (TABLE_NAME) values (?)", dataPointer(owner, table));
    }

    public static void unregisterFeatureTable(Connection conn, String owner, String table) throws SQLException {
        SDO_WFS_PROCESS.exec(conn, "delete from MDSYS.WFS_LOCK_ENABLED_TABLES$ where TABLE_NAME = ?", dataPointer(owner, table));
    }

    /** OWNER.TABLE, the data pointer of the feature types of the table. */
    static String dataPointer(String owner, String table) {
        return (owner + "." + table).toUpperCase(Locale.ROOT);
    }
}
