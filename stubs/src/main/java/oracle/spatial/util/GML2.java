/*
 * Stand-in for the spatial Java library's oracle.spatial.util.GML2: writes an MDSYS.SDO_GEOMETRY value as one
 * GML 2 geometry element (Point, LineString, Polygon, MultiPoint, MultiLineString, MultiPolygon) whose root
 * declares the gml namespace and carries the srsName. The GML 3 writer GML3 shares the writing below.
 */
package oracle.spatial.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import oracle.spatial.geometry.JGeometry;

public class GML2 {
    private static final String GML_NS = "http://www.opengis.net/gml";

    public static String to_GMLGeometry(Struct geom, String srsNameInUrnForm, int axisOrder, Connection conn)
            throws SQLException {
        return write(geom, null, null, srsNameInUrnForm, axisOrder, false);
    }

    public static String to_GMLGeometry(Struct geom, String srsNs, String srsNsAlias, String srsNameInUrnForm,
            int axisOrder, Connection conn) throws SQLException {
        return write(geom, srsNs, srsNsAlias, srsNameInUrnForm, axisOrder, false);
    }

    /**
     * The GML 2 (gml3 false) or GML 3 text of the geometry. srsName: alias:srid with srsNs, else
     * urn:ogc:def:crs:EPSG::srid for "TRUE", EPSG:srid for "FALSE" or null, else the given prefix and the SRID;
     * none for SRID 0. axisOrder 2 swaps x and y.
     */
    static String write(Struct struct, String srsNs, String srsNsAlias, String srsNameInUrnForm, int axisOrder,
            boolean gml3) throws SQLException {
        JGeometry g = JGeometry.loadJS(struct);
        int kind = ((Number) struct.getAttributes()[0]).intValue() % 100;
        int dims = g.getDimensions();
        List<double[]> points = new ArrayList<>();
        List<List<double[]>> lines = new ArrayList<>();
        List<List<List<double[]>>> polygons = new ArrayList<>();
        if (g.getOrdinatesArray() == null) {
            points.add(g.getPoint());
        } else {
            double[] ords = g.getOrdinatesArray();
            int[] info = g.getElemInfo();
            for (int t = 0; t + 2 < info.length; t += 3) {
                int start = info[t] - 1;
                int end = t + 3 < info.length ? info[t + 3] - 1 : ords.length;
                int etype = info[t + 1];
                List<double[]> pos = new ArrayList<>();
                for (int i = start; i + dims <= end; i += dims) {
                    double[] p = new double[dims];
                    System.arraycopy(ords, i, p, 0, dims);
                    pos.add(p);
                }
                if (etype == 1) {
                    points.addAll(pos);
                } else if (etype == 2 && info[t + 2] == 1) {
                    lines.add(pos);
                } else if ((etype == 1003 || etype == 2003) && (info[t + 2] == 1 || info[t + 2] == 3)) {
                    if (info[t + 2] == 3 && dims == 2 && pos.size() == 2) {
                        double[] a = pos.get(0), b = pos.get(1);
                        pos = List.of(a, new double[] {b[0], a[1]}, b, new double[] {a[0], b[1]}, a);
                    }
                    if (etype == 1003 || polygons.isEmpty())
                        polygons.add(new ArrayList<>());
                    polygons.get(polygons.size() - 1).add(pos);
                } else {
                    throw new SQLException("geometry element type " + etype + "," + info[t + 2] + " not supported");
                }
            }
        }
        StringBuilder out = new StringBuilder();
        switch (kind) {
        case 1:
            point(out, points.get(0), axisOrder, gml3);
            break;
        case 2:
            line(out, lines.get(0), axisOrder, gml3);
            break;
        case 3:
            polygon(out, polygons.get(0), axisOrder, gml3);
            break;
        case 5:
            out.append("<gml:MultiPoint>");
            for (double[] p : points) {
                out.append("<gml:pointMember>");
                point(out, p, axisOrder, gml3);
                out.append("</gml:pointMember>");
            }
            out.append("</gml:MultiPoint>");
            break;
        case 6:
            String multi = gml3 ? "MultiCurve" : "MultiLineString", member = gml3 ? "curveMember" : "lineStringMember";
            out.append("<gml:").append(multi).append('>');
            for (List<double[]> l : lines) {
                out.append("<gml:").append(member).append('>');
                line(out, l, axisOrder, gml3);
                out.append("</gml:").append(member).append('>');
            }
            out.append("</gml:").append(multi).append('>');
            break;
        case 7:
            multi = gml3 ? "MultiSurface" : "MultiPolygon";
            member = gml3 ? "surfaceMember" : "polygonMember";
            out.append("<gml:").append(multi).append('>');
            for (List<List<double[]>> rings : polygons) {
                out.append("<gml:").append(member).append('>');
                polygon(out, rings, axisOrder, gml3);
                out.append("</gml:").append(member).append('>');
            }
            out.append("</gml:").append(multi).append('>');
            break;
        default:
            throw new SQLException("geometry type " + kind + " not supported");
        }
        StringBuilder root = new StringBuilder(" xmlns:gml=\"" + GML_NS + "\"");
        int srid = g.getSRID();
        if (srid != 0) {
            String srsName;
            if (srsNs != null) {
                root.append(" xmlns:").append(srsNsAlias).append("=\"").append(escape(srsNs)).append('"');
                srsName = srsNsAlias + ":" + srid;
            } else if ("TRUE".equals(srsNameInUrnForm)) {
                srsName = "urn:ogc:def:crs:EPSG::" + srid;
            } else if (srsNameInUrnForm == null || "FALSE".equals(srsNameInUrnForm)) {
                srsName = "EPSG:" + srid;
            } else {
                srsName = srsNameInUrnForm + srid;
            }
            root.append(" srsName=\"").append(escape(srsName)).append('"');
        }
        return out.insert(out.indexOf(">"), root).toString();
    }

    private static void point(StringBuilder out, double[] p, int axisOrder, boolean gml3) {
        out.append("<gml:Point>");
        coords(out, List.of(p), axisOrder, gml3 ? "pos" : "coordinates");
        out.append("</gml:Point>");
    }

    private static void line(StringBuilder out, List<double[]> pos, int axisOrder, boolean gml3) {
        out.append("<gml:LineString>");
        coords(out, pos, axisOrder, gml3 ? "posList" : "coordinates");
        out.append("</gml:LineString>");
    }

    private static void polygon(StringBuilder out, List<List<double[]>> rings, int axisOrder, boolean gml3) {
        out.append("<gml:Polygon>");
        for (int i = 0; i < rings.size(); i++) {
            String boundary = gml3 ? (i == 0 ? "exterior" : "interior") : (i == 0 ? "outerBoundaryIs" : "innerBoundaryIs");
            out.append("<gml:").append(boundary).append("><gml:LinearRing>");
            coords(out, rings.get(i), axisOrder, gml3 ? "posList" : "coordinates");
            out.append("</gml:LinearRing></gml:").append(boundary).append('>');
        }
        out.append("</gml:Polygon>");
    }

    /** coordinates "x,y x,y", or pos/posList "x y x y" with srsDimension. */
    private static void coords(StringBuilder out, List<double[]> pos, int axisOrder, String element) {
        boolean gml2 = element.equals("coordinates");
        out.append("<gml:").append(element);
        out.append(gml2 ? " decimal=\".\" cs=\",\" ts=\" \">" : " srsDimension=\"" + pos.get(0).length + "\">");
        for (int i = 0; i < pos.size(); i++) {
            double[] p = pos.get(i).clone();
            if (axisOrder == 2) {
                double x = p[0];
                p[0] = p[1];
                p[1] = x;
            }
            for (int d = 0; d < p.length; d++) {
                if (i > 0 || d > 0)
                    out.append(d > 0 && gml2 ? ',' : ' ');
                out.append(BigDecimal.valueOf(p[d]).stripTrailingZeros().toPlainString());
            }
        }
        out.append("</gml:").append(element).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
