/*
 * Stand-in for the database package DBMS_XMLINDEX: keeps the registered XML index parameters (a name and its text)
 * in MDSYS.XMLINDEX_PARAMETERS$ of schema.sql until they are dropped.
 */
package standin.db;

import java.sql.Connection;
import java.sql.SQLException;

public final class DBMS_XMLINDEX {
    private DBMS_XMLINDEX() {
    }

    public static void registerParameter(Connection conn, String name, String parameters) throws SQLException {
        dropParameter(conn, name);
        SDO_WFS_PROCESS.exec(conn, "insert into MDSYS.XMLINDEX_PARAMETERS$ (NAME, PARAMETERS) values (?, ?)", name, parameters);
    }

    public static void dropParameter(Connection conn, String name) throws SQLException {
        SDO_WFS_PROCESS.exec(conn, "delete from MDSYS.XMLINDEX_PARAMETERS$ where NAME = ?", name);
    }
}
