/*
 * Stand-in for the database package MDSYS.SDO_META (geometry metadata of the WFS feature tables): sets the
 * MDSYS.ALL_SDO_GEOM_METADATA row of a geometry column.
 */
package standin.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

public final class SDO_META {
    private SDO_META() {
    }

    /** Inserts or replaces the metadata row of owner.table.column (the dimensions are not kept). */
    public static void change_all_sdo_geom_metadata(Connection conn, String owner, String table, String column, Object dimInfo,
                                                    Integer srid) throws SQLException {
        Object[] key = {owner.toUpperCase(Locale.ROOT), table.toUpperCase(Locale.ROOT), column.toUpperCase(Locale.ROOT)};
        SDO_WFS_PROCESS.exec(conn, "delete from MDSYS.ALL_SDO_GEOM_METADATA where OWNER = ? and TABLE_NAME = ? and COLUMN_NAME = ?", key);
        SDO_WFS_PROCESS.exec(conn, "insert into MDSYS.ALL_SDO_GEOM_METADATA (OWNER, TABLE_NAME, COLUMN_NAME, SRID) values (?, ?, ?, ?)",
                key[0], key[1], key[2], srid);
    }
}
