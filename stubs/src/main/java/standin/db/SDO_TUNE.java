/* Stand-in for the database's tuning package SDO_TUNE: EXTENT_OF, the bounding rectangle of a geometry column. */
package standin.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import oracle.sql.STRUCT;

public final class SDO_TUNE {
    private SDO_TUNE() {
    }

    /** The rectangle (gtype 2003, elemInfo 1,1003,3) of the column's geometries with their SRID; null for none. */
    public static STRUCT extent_of(Connection c, String table, String column) throws SQLException {
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        int srid = 0;
        boolean any = false;
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT " + name(column) + " FROM " + name(table))) {
            while (r.next()) {
                Object g = r.getObject(1);
                if (g == null) continue;
                for (int d = 1; d <= 2; d++) {
                    Double lo = SDO_GEOM.sdo_min_mbr_ordinate(g, d), hi = SDO_GEOM.sdo_max_mbr_ordinate(g, d);
                    if (lo == null) continue;
                    box[d - 1] = Math.min(box[d - 1], lo);
                    box[d + 1] = Math.max(box[d + 1], hi);
                }
                srid = any ? srid : MDSYS.srid(g);
                any = true;
            }
        }
        return any ? MDSYS.geometry(2003, srid, null, new double[] {1, 1003, 3}, box) : null;
    }

    /**
     * This stub ignores useIndex; the database can take the extent from the spatial index instead
     * of scanning rows.
     */
    public static STRUCT extent_of(Connection c, String table, String column, String useIndex) throws SQLException {
        return extent_of(c, table, column);
    }

    /** A possibly owner-qualified name, each part quoted in upper case. */
    private static String name(String n) {
        StringBuilder b = new StringBuilder();
        for (String part : n.split("\\.")) b.append(b.length() > 0 ? "." : "").append('"').append(part.replace("\"", "").toUpperCase(Locale.ROOT)).append('"');
        return b.toString();
    }
}
