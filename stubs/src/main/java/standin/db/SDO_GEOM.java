/* Stand-in for the database's geometry package SDO_GEOM: the minimum and maximum ordinate of a dimension. */
package standin.db;

import java.sql.SQLException;

public final class SDO_GEOM {
    private SDO_GEOM() {
    }

    public static Double sdo_min_mbr_ordinate(Object g, int dim) throws SQLException {
        return extreme(g, dim, -1);
    }

    public static Double sdo_max_mbr_ordinate(Object g, int dim) throws SQLException {
        return extreme(g, dim, 1);
    }

    /** The largest (sign 1) or smallest (sign -1) ordinate of dimension dim (1-based), or null. */
    private static Double extreme(Object g, int dim, int sign) throws SQLException {
        if (g == null) return null;
        double[] ord = MDSYS.nums(MDSYS.attrs(g)[4]), point = MDSYS.point(g);
        Double best = point == null || Double.isNaN(point[dim - 1]) ? null : point[dim - 1];
        int dims = MDSYS.dims(g);
        for (int k = dim - 1; ord != null && k < ord.length; k += dims) if (best == null || sign * ord[k] > sign * best) best = ord[k];
        return best;
    }
}
