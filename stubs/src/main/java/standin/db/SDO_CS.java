/* Stand-in for the database's coordinate system package SDO_CS: TRANSFORM between 4326 and 3857 (spherical Mercator). */
package standin.db;

import java.sql.SQLException;

import oracle.sql.STRUCT;

public final class SDO_CS {
    private SDO_CS() {
    }

    private static final double R = 6378137;

    /** The geometry in the target SRID: unchanged for the same SRID, 4326 to 3857 and back; any other pair throws. */
    public static Object transform(Object g, int srid) throws SQLException {
        int from = MDSYS.srid(g);
        if (g == null || from == srid) return g;
        // Only 4326 to 3857 and back converts in this stub; the database's TRANSFORM supports many
        // more SRID pairs.
        boolean toMercator = from == 4326 && srid == 3857;
        if (!toMercator && !(from == 3857 && srid == 4326)) throw new SQLException("SDO_CS.TRANSFORM: no transformation from SRID " + from + " to " + srid);
        Object[] a = MDSYS.attrs(g);
        double[] point = MDSYS.point(g), ord = MDSYS.nums(a[4]);
        int dims = MDSYS.dims(g);
        if (point != null) move(point, 0, toMercator);
        for (int k = 0; ord != null && k + 1 < ord.length; k += dims) move(ord, k, toMercator);
        return MDSYS.geometry(((Number) a[0]).intValue(), srid, point, MDSYS.nums(a[3]), ord);
    }

    private static void move(double[] c, int k, boolean toMercator) {
        double x = c[k], y = c[k + 1];
        if (toMercator) {
            c[k] = R * Math.toRadians(x);
            c[k + 1] = R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(y) / 2));
        } else {
            c[k] = Math.toDegrees(x / R);
            c[k + 1] = Math.toDegrees(2 * Math.atan(Math.exp(y / R)) - Math.PI / 2);
        }
    }
}
