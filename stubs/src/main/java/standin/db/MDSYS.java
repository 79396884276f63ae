/*
 * Stand-in for the database's spatial operators, geometry constructors and SDO_VERSION owned by MDSYS: Java over JTS,
 * registered as H2 aliases in schema MDSYS by standin/db/schema.sql. It also reads and builds the stored geometry
 * values (oracle.sql.STRUCT MDSYS.SDO_GEOMETRY: gtype, srid, point, elemInfo, ordinates) for the package classes.
 */
package standin.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.operation.distance.DistanceOp;

/**
 * Evaluates spatial operators by turning the stored SDO_GEOMETRY structs into 2-D JTS geometries,
 * and builds and reads those structs; the operators answer 'TRUE' or 'FALSE'.
 */
public final class MDSYS {
    private MDSYS() {
    }

    private static final GeometryFactory GF = new GeometryFactory();

    // ---- constructors and attributes ----

    public static STRUCT sdo_geometry(BigDecimal gtype, BigDecimal srid, Object point, BigDecimal[] elemInfo, BigDecimal[] ordinates) throws SQLException {
        return new STRUCT("MDSYS.SDO_GEOMETRY", new Object[] {gtype, srid, point, elemInfo, ordinates});
    }

    public static STRUCT sdo_point_type(BigDecimal x, BigDecimal y, BigDecimal z) {
        return new STRUCT("MDSYS.SDO_POINT_TYPE", new Object[] {x, y, z});
    }

    /** g.sdo_srid, g.sdo_gtype, g.sdo_point.x|y|z (the translator's form of these attribute paths). */
    public static BigDecimal sdo_num_attr(Object g, String path) throws SQLException {
        Object[] a = attrs(g);
        if (a == null) return null;
        Object v = switch (path) {
            case "SDO_GTYPE" -> a[0];
            case "SDO_SRID" -> a[1];
            default -> a[2] == null ? null : ((Struct) a[2]).getAttributes()["XYZ".indexOf(path.charAt(path.length() - 1))];
        };
        return v == null ? null : new BigDecimal(v.toString());
    }

    /** g.sdo_ordinates, g.sdo_elem_info (null for a point stored in the point attribute). */
    public static BigDecimal[] sdo_array_attr(Object g, String path) throws SQLException {
        Object[] a = attrs(g);
        return a == null ? null : decimals(nums(a[path.equals("SDO_ELEM_INFO") ? 3 : 4]));
    }

    public static String sdo_version() {
        // A fixed string, unlike Oracle's SDO_VERSION, which reports the installed release.
        return "19.0.0.0.0";
    }

    // ---- operators ----

    public static String sdo_anyinteract(Object g, Object q) throws SQLException {
        return test(g, q, Geometry::intersects);
    }

    public static String sdo_equal(Object g, Object q) throws SQLException {
        return test(g, q, Geometry::equalsTopo);
    }

    public static String sdo_touch(Object g, Object q) throws SQLException {
        return test(g, q, Geometry::touches);
    }

    public static String sdo_overlaps(Object g, Object q) throws SQLException {
        return test(g, q, Geometry::overlaps);
    }

    public static String sdo_overlapbdydisjoint(Object g, Object q) throws SQLException {
        return test(g, q, Geometry::crosses);
    }

    /** 'mask=a+b': true when any of the listed relations of g to q holds. */
    public static String sdo_relate(Object g, Object q, String params) throws SQLException {
        String masks = params(params).getOrDefault("MASK", "");
        BiPredicate<Geometry, Geometry> any = (a, b) -> false;
        for (String m : masks.toUpperCase(Locale.ROOT).split("\\+")) {
            BiPredicate<Geometry, Geometry> p = switch (m) {
                case "CONTAINS" -> Geometry::contains;
                case "COVERS" -> Geometry::covers;
                case "EQUAL" -> Geometry::equalsTopo;
                case "INSIDE" -> Geometry::within;
                case "COVEREDBY" -> Geometry::coveredBy;
                case "ANYINTERACT" -> Geometry::intersects;
                case "TOUCH" -> Geometry::touches;
                // Only these seven masks are taken; Oracle also accepts OVERLAPBDYDISJOINT,
                // OVERLAPBDYINTERSECT and ON, which throw here.
                default -> throw new SQLException("SDO_RELATE: unknown mask " + m);
            };
            any = any.or(p);
        }
        return test(g, q, any);
    }

    /** 'distance=d unit=u': the distance of g to q is at most d. */
    public static String sdo_within_distance(Connection c, Object g, Object q, String params) throws SQLException {
        Map<String, String> p = params(params);
        if (g == null || q == null || !p.containsKey("DISTANCE")) return "FALSE";
        return distance(c, g, q) <= Double.parseDouble(p.get("DISTANCE")) * unit(p.get("UNIT")) ? "TRUE" : "FALSE";
    }

    /** SDO_NN: holds for rows within DISTANCE when the params give one; the translator orders and limits the rows. */
    public static String sdo_nn(Connection c, Object g, Object q, String params) throws SQLException {
        Map<String, String> p = params(params);
        if (g == null || q == null) return "FALSE";
        if (!p.containsKey("DISTANCE")) return "TRUE";
        return distance(c, g, q) <= Double.parseDouble(p.get("DISTANCE")) * unit(p.get("UNIT")) ? "TRUE" : "FALSE";
    }

    /**
     * The number argument is ignored, and no SDO_NN param other than DISTANCE and UNIT is read, so
     * sdo_num_res limits nothing here.
     */
    public static String sdo_nn(Connection c, Object g, Object q, String params, int number) throws SQLException {
        return sdo_nn(c, g, q, params);
    }

    /** The translator's form of SDO_NN_DISTANCE(n): the distance of g to q in the unit of the SDO_NN params. */
    public static Double sdo_nn_distance(Connection c, Object g, Object q, String params) throws SQLException {
        return g == null || q == null ? null : distance(c, g, q) / unit(params(params).get("UNIT"));
    }

    private static String test(Object g, Object q, BiPredicate<Geometry, Geometry> p) throws SQLException {
        Geometry a = jts(g), b = jts(q);
        return a != null && b != null && p.test(a, b) ? "TRUE" : "FALSE";
    }

    // ---- helpers ----

    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*([^\\s,]+)");

    static Map<String, String> params(String text) {
        Map<String, String> m = new HashMap<>();
        Matcher x = PARAM.matcher(text == null ? "" : text);
        while (x.find()) m.put(x.group(1).toUpperCase(Locale.ROOT), x.group(2));
        return m;
    }

    /** Metres per unit. */
    static double unit(String u) throws SQLException {
        // Only metres, kilometres and miles are known; Oracle accepts further units such as FOOT,
        // which throw here.
        switch (u == null ? "M" : u.toUpperCase(Locale.ROOT)) {
            case "M": case "METER": case "METRE": return 1;
            case "KM": case "KILOMETER": return 1000;
            case "MILE": return 1609.344;
            default: throw new SQLException("unknown unit " + u);
        }
    }

    private static final Map<Integer, Boolean> GEOGRAPHIC = new ConcurrentHashMap<>();

    static boolean geographic(Connection c, int srid) throws SQLException {
        Boolean g = GEOGRAPHIC.get(srid);
        if (g == null) {
            try (PreparedStatement s = c.prepareStatement("SELECT COORD_REF_SYS_KIND FROM MDSYS.SDO_COORD_REF_SYS WHERE SRID = ?")) {
                s.setInt(1, srid);
                try (ResultSet r = s.executeQuery()) {
                    g = r.next() && "GEOGRAPHIC2D".equals(r.getString(1));
                }
            }
            GEOGRAPHIC.put(srid, g);
        }
        return g;
    }

    /** Metres between g and q: great-circle between the nearest points for a geographic SRID, else planar. */
    static double distance(Connection c, Object g, Object q) throws SQLException {
        Geometry a = jts(g), b = jts(q);
        int srid = srid(q) != 0 ? srid(q) : srid(g);
        if (!geographic(c, srid)) return a.distance(b);
        Coordinate[] p = DistanceOp.nearestPoints(a, b);
        double f1 = Math.toRadians(p[0].y), f2 = Math.toRadians(p[1].y);
        double h = Math.pow(Math.sin((f2 - f1) / 2), 2)
                + Math.cos(f1) * Math.cos(f2) * Math.pow(Math.sin(Math.toRadians(p[1].x - p[0].x) / 2), 2);
        // A sphere of mean radius 6371008.8 m is used, where Oracle computes geodetic distances on
        // the ellipsoid of the SRID, so results differ slightly.
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static Object[] attrs(Object g) throws SQLException {
        return g == null ? null : ((Struct) g).getAttributes();
    }

    static int srid(Object g) throws SQLException {
        Object[] a = attrs(g);
        return a == null || a[1] == null ? 0 : ((Number) a[1]).intValue();
    }

    static double[] nums(Object o) throws SQLException {
        if (o instanceof java.sql.Array a) o = a.getArray();
        if (o instanceof double[] d) return d;
        if (!(o instanceof Object[] in)) return null;
        double[] d = new double[in.length];
        for (int i = 0; i < in.length; i++) d[i] = ((Number) in[i]).doubleValue();
        return d;
    }

    static BigDecimal[] decimals(double[] d) {
        if (d == null) return null;
        BigDecimal[] b = new BigDecimal[d.length];
        for (int i = 0; i < d.length; i++) b[i] = BigDecimal.valueOf(d[i]);
        return b;
    }

    static STRUCT geometry(int gtype, int srid, double[] point, double[] elemInfo, double[] ordinates) {
        STRUCT p = point == null ? null : sdo_point_type(BigDecimal.valueOf(point[0]), BigDecimal.valueOf(point[1]),
                point.length > 2 && !Double.isNaN(point[2]) ? BigDecimal.valueOf(point[2]) : null);
        return new STRUCT("MDSYS.SDO_GEOMETRY", new Object[] {BigDecimal.valueOf(gtype), srid == 0 ? null : BigDecimal.valueOf(srid), p,
                decimals(elemInfo), decimals(ordinates)});
    }

    /** The point attribute as {x, y, z (NaN when absent)}, or null. */
    static double[] point(Object g) throws SQLException {
        Object[] a = attrs(g);
        if (a == null || a[2] == null) return null;
        Object[] p = ((Struct) a[2]).getAttributes();
        return new double[] {((Number) p[0]).doubleValue(), ((Number) p[1]).doubleValue(), p[2] == null ? Double.NaN : ((Number) p[2]).doubleValue()};
    }

    static int dims(Object g) throws SQLException {
        int d = ((Number) attrs(g)[0]).intValue() / 1000;
        return d < 2 ? 2 : d;
    }

    /** The 2-D JTS geometry of a stored value (null gives null). */
    static Geometry jts(Object g) throws SQLException {
        JGeometry j = JGeometry.loadJS((Struct) g);
        if (j == null) return null;
        int[] elem = j.getElemInfo();
        double[] ord = j.getOrdinatesArray(), pt = j.getPoint();
        if (elem == null || ord == null) return pt == null ? null : GF.createPoint(new Coordinate(pt[0], pt[1]));
        int dims = Math.max(2, j.getDimensions());
        List<Geometry> parts = new ArrayList<>();
        LinearRing shell = null;
        List<LinearRing> holes = new ArrayList<>();
        for (int e = 0; e + 2 < elem.length; e += 3) {
            int start = elem[e] - 1, type = elem[e + 1], interp = elem[e + 2];
            int stop = e + 3 < elem.length ? elem[e + 3] - 1 : ord.length;
            List<Coordinate> cs = new ArrayList<>();
            // Only x and y are read, and arcs and circles are read as straight segments through
            // their stored points, unlike Oracle, which keeps true curves.
            for (int k = start; k + 1 < stop; k += dims) cs.add(new Coordinate(ord[k], ord[k + 1]));
            if (type % 1000 == 1) {
                for (Coordinate c : cs) parts.add(GF.createPoint(c));
            } else if (type == 2) {
                parts.add(GF.createLineString(cs.toArray(new Coordinate[0])));
            } else if (type % 1000 == 3) {
                if (interp == 3) {
                    Coordinate lo = cs.get(0), hi = cs.get(1);
                    cs = List.of(lo, new Coordinate(hi.x, lo.y), hi, new Coordinate(lo.x, hi.y), lo);
                } else if (!cs.get(0).equals2D(cs.get(cs.size() - 1))) {
                    cs.add(cs.get(0));
                }
                LinearRing ring = GF.createLinearRing(cs.toArray(new Coordinate[0]));
                if (type == 1003) {
                    if (shell != null) parts.add(GF.createPolygon(shell, holes.toArray(new LinearRing[0])));
                    shell = ring;
                    holes = new ArrayList<>();
                } else holes.add(ring);
            }
        }
        if (shell != null) parts.add(GF.createPolygon(shell, holes.toArray(new LinearRing[0])));
        return GF.buildGeometry(parts);
    }

    /** NLS_UPPER(s) (the WFS filters' matchCase="false"): s in upper case. */
    public static String nls_upper(String s) {
        // Uses locale-neutral Java upper-casing, not the session's NLS settings as Oracle's
        // NLS_UPPER does.
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }
}
