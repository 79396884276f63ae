/*
 * Stand-in for the spatial Java library's oracle.spatial.geometry.JGeometry: a geometry as the database's
 * SDO_GEOMETRY holds it (gtype = dimensions * 1000 + kind, srid, optional point, element info triplets and
 * ordinates), with its conversion to and from the STRUCT value MDSYS.SDO_GEOMETRY(SDO_GTYPE, SDO_SRID,
 * SDO_POINT MDSYS.SDO_POINT_TYPE(X, Y, Z), SDO_ELEM_INFO, SDO_ORDINATES) that the database stand-in stores.
 */
package oracle.spatial.geometry;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Arrays;
import oracle.sql.STRUCT;

public class JGeometry implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int gtype;
    private final int srid;
    private final double[] point;
    private final int[] elemInfo;
    private final double[] ordinates;

    private JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates) {
        this.gtype = gtype;
        this.srid = srid;
        this.point = point;
        this.elemInfo = elemInfo;
        this.ordinates = ordinates;
    }

    public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates) {
        this(gtype, srid, null, elemInfo, ordinates);
    }

    /** A rectangle given by its lower left and upper right corners. */
    public JGeometry(double minX, double minY, double maxX, double maxY, int srid) {
        this(2003, srid, null, new int[] {1, 1003, 3}, new double[] {minX, minY, maxX, maxY});
    }

    public static JGeometry createLinearLineString(double[] coords, int dims, int srid) {
        return new JGeometry(dims * 1000 + 2, srid, new int[] {1, 2, 1}, coords.clone());
    }

    public static JGeometry createLinearPolygon(double[] coords, int dims, int srid) {
        return new JGeometry(dims * 1000 + 3, srid, new int[] {1, 1003, 1}, coords);
    }

    public int getSRID() {
        return srid;
    }

    public int getDimensions() {
        return gtype / 1000;
    }

    public int[] getElemInfo() {
        return elemInfo;
    }

    /** The ordinates; null when the geometry is only a point attribute. */
    public double[] getOrdinatesArray() {
        return ordinates;
    }

    /** The coordinates of a single point: the point attribute, or the ordinates when they hold one point. */
    public double[] getPoint() {
        if (point != null)
            return point;
        if (ordinates != null && ordinates.length == getDimensions())
            return ordinates;
        return null;
    }

    /** [minX, minY, maxX, maxY], or [minX, minY, minZ, maxX, maxY, maxZ] for three dimensions. */
    public double[] getMBR() {
        int dims = getDimensions();
        double[] ords = ordinates != null ? ordinates : point;
        double[] mbr = new double[2 * dims];
        Arrays.fill(mbr, 0, dims, Double.POSITIVE_INFINITY);
        Arrays.fill(mbr, dims, 2 * dims, Double.NEGATIVE_INFINITY);
        for (int i = 0; i + dims <= ords.length; i += dims) {
            for (int d = 0; d < dims; d++) {
                mbr[d] = Math.min(mbr[d], ords[i + d]);
                mbr[dims + d] = Math.max(mbr[dims + d], ords[i + d]);
            }
        }
        return mbr;
    }

    public String toStringFull() {
        return "JGeometry (gtype=" + gtype + ", dim=" + getDimensions() + ", srid=" + srid
                + ", Point=" + Arrays.toString(point) + ", ElemInfo=" + Arrays.toString(elemInfo)
                + ", Ordinates=" + Arrays.toString(ordinates) + ")";
    }

    /** Reads an MDSYS.SDO_GEOMETRY value; null gives null. */
    public static JGeometry loadJS(Struct st) throws SQLException {
        if (st == null)
            return null;
        Object[] a = st.getAttributes();
        double[] point = null;
        if (a[2] != null) {
            Object[] p = ((Struct) a[2]).getAttributes();
            point = p.length > 2 && p[2] != null ? new double[] {num(p[0]), num(p[1]), num(p[2])}
                    : new double[] {num(p[0]), num(p[1])};
        }
        double[] info = doubles(a[3]);
        int[] elemInfo = null;
        if (info != null) {
            elemInfo = new int[info.length];
            for (int i = 0; i < info.length; i++)
                elemInfo[i] = (int) info[i];
        }
        return new JGeometry((int) num(a[0]), a[1] == null ? 0 : (int) num(a[1]), point, elemInfo, doubles(a[4]));
    }

    public static STRUCT store(JGeometry geom, Connection conn) throws SQLException {
        return storeJS(geom, conn);
    }

    public static STRUCT storeJS(JGeometry geom, Connection conn) throws SQLException {
        Object[] point = null;
        if (geom.point != null)
            point = new Object[] {dec(geom.point[0]), dec(geom.point[1]),
                geom.point.length > 2 ? dec(geom.point[2]) : null};
        BigDecimal[] info = null;
        if (geom.elemInfo != null) {
            info = new BigDecimal[geom.elemInfo.length];
            for (int i = 0; i < info.length; i++)
                info[i] = BigDecimal.valueOf(geom.elemInfo[i]);
        }
        BigDecimal[] ords = null;
        if (geom.ordinates != null) {
            ords = new BigDecimal[geom.ordinates.length];
            for (int i = 0; i < ords.length; i++)
                ords[i] = dec(geom.ordinates[i]);
        }
        return new STRUCT("MDSYS.SDO_GEOMETRY", new Object[] {BigDecimal.valueOf(geom.gtype),
            geom.srid == 0 ? null : BigDecimal.valueOf(geom.srid),
            point == null ? null : new STRUCT("MDSYS.SDO_POINT_TYPE", point), info, ords});
    }

    /** The same value as storeJS(geom, conn); the type descriptors are not needed. */
    public static STRUCT storeJS(JGeometry geom, Connection conn, Object[] descriptors) throws SQLException {
        return storeJS(geom, conn);
    }

    /** The names of the four SQL types a geometry value is made of. */
    public static Object[] getOracleDescriptorsStr() {
        return new Object[] {"MDSYS.SDO_GEOMETRY", "MDSYS.SDO_POINT_TYPE", "MDSYS.SDO_ELEM_INFO_ARRAY",
            "MDSYS.SDO_ORDINATE_ARRAY"};
    }

    private static double num(Object o) {
        return ((Number) o).doubleValue();
    }

    private static double[] doubles(Object o) {
        if (o == null)
            return null;
        Object[] a = (Object[]) o;
        double[] d = new double[a.length];
        for (int i = 0; i < a.length; i++)
            d[i] = num(a[i]);
        return d;
    }

    private static BigDecimal dec(double d) {
        return BigDecimal.valueOf(d);
    }
}
