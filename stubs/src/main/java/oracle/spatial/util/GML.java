/*
 * Stand-in for the spatial Java library's oracle.spatial.util.GML: reads a GML 2 geometry element (Point,
 * LineString, Polygon, Box, MultiPoint, MultiLineString, MultiPolygon) into a JGeometry. The GML 3 reader GML3g
 * shares the reading below.
 */
package oracle.spatial.util;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GML {
    private static Connection connection;
    private static String srsNameSpace;

    /** Kept only: reading needs no lookup. Null clears. */
    public static void setConnection(Connection conn) {
        connection = conn;
    }

    /** The namespace of a custom srsName prefix; the SRID is read from the digits after the prefix. Null clears. */
    public static void setsrsNameSpace(String ns) {
        srsNameSpace = ns;
    }

    public static JGeometry fromNodeToGeometry(Node node) throws DataException {
        return read(node, false);
    }

    /** Reads a GML 2 (gml3 false) or GML 3 geometry element; its srsName gives the SRID, none gives 0. */
    static JGeometry read(Node node, boolean gml3) throws DataException {
        Element e = (Element) node;
        String srsName = e.getAttribute("srsName");
        int srid = 0;
        if (srsName != null && !srsName.isEmpty()) {
            String code = srsName.substring(Math.max(srsName.lastIndexOf(':'), srsName.lastIndexOf('#')) + 1);
            if (!code.matches("\\d+"))
                throw new DataException("srsName without a numeric SRID: " + srsName);
            srid = Integer.parseInt(code);
        }
        Shape s = new Shape();
        int kind = readInto(e, s, gml3);
        int[] info = new int[s.info.size()];
        for (int i = 0; i < info.length; i++)
            info[i] = s.info.get(i);
        double[] ords = new double[s.ords.size()];
        for (int i = 0; i < ords.length; i++)
            ords[i] = s.ords.get(i);
        return new JGeometry(s.dims * 1000 + kind, srid, info, ords);
    }

    /** The element info and ordinates read so far, and the number of values per position. */
    private static final class Shape {
        final List<Integer> info = new ArrayList<>();
        final List<Double> ords = new ArrayList<>();
        int dims = 2;

        void add(int etype, int interp, double[] coords, int dims) {
            this.dims = dims;
            info.add(ords.size() + 1);
            info.add(etype);
            info.add(interp);
            for (double c : coords)
                ords.add(c);
        }
    }

    /** Adds the geometry of e to s and gives its kind (1 point, 2 line, 3 polygon, 5-7 multi). */
    private static int readInto(Element e, Shape s, boolean gml3) throws DataException {
        String name = e.getLocalName();
        switch (name) {
        case "Point":
            addCoords(e, s, 1, 1, gml3);
            return 1;
        case "LineString":
            addCoords(e, s, 2, 1, gml3);
            return 2;
        case "Polygon":
            for (Element ring : children(e)) {
                String r = ring.getLocalName();
                boolean outer = r.equals(gml3 ? "exterior" : "outerBoundaryIs");
                if (!outer && !r.equals(gml3 ? "interior" : "innerBoundaryIs"))
                    throw new DataException("unexpected " + r + " in Polygon");
                for (Element lr : children(ring)) {
                    if (!lr.getLocalName().equals("LinearRing"))
                        throw new DataException("unexpected " + lr.getLocalName() + " in " + r);
                    addCoords(lr, s, outer ? 1003 : 2003, 1, gml3);
                }
            }
            return 3;
        case "Box":
        case "Envelope":
            if (gml3 != name.equals("Envelope"))
                break;
            addCoords(e, s, 1003, 3, gml3);
            return 3;
        case "MultiPoint":
            return readMembers(e, s, gml3, 1, 5, gml3 ? "pointMember pointMembers" : "pointMember");
        case "MultiLineString":
            return readMembers(e, s, gml3, 2, 6, "lineStringMember");
        case "MultiCurve":
            if (gml3)
                return readMembers(e, s, gml3, 2, 6, "curveMember curveMembers");
            break;
        case "MultiPolygon":
            return readMembers(e, s, gml3, 3, 7, "polygonMember");
        case "MultiSurface":
            if (gml3)
                return readMembers(e, s, gml3, 3, 7, "surfaceMember surfaceMembers");
            break;
        default:
        }
        throw new DataException("GML geometry not supported: " + name);
    }

    private static int readMembers(Element e, Shape s, boolean gml3, int memberKind, int kind, String memberNames)
            throws DataException {
        for (Element m : children(e)) {
            if (!(" " + memberNames + " ").contains(" " + m.getLocalName() + " "))
                throw new DataException("unexpected " + m.getLocalName() + " in " + e.getLocalName());
            for (Element g : children(m))
                if (readInto(g, s, gml3) != memberKind)
                    throw new DataException("unexpected " + g.getLocalName() + " in " + m.getLocalName());
        }
        return kind;
    }

    /** Reads the positions of a Point, LineString, LinearRing, Box or Envelope and adds them as one element. */
    private static void addCoords(Element e, Shape s, int etype, int interp, boolean gml3) throws DataException {
        List<Double> values = new ArrayList<>();
        int dims = 0;
        String dimAttr = "";
        for (Node n = e; n instanceof Element && dimAttr.isEmpty(); n = n.getParentNode())
            dimAttr = String.valueOf(((Element) n).getAttribute("srsDimension")).replace("null", "");
        for (Element c : children(e)) {
            String name = c.getLocalName();
            String text = c.getTextContent().trim();
            if (name.equals("coordinates")) {
                for (String tuple : text.split("\\s+")) {
                    String[] parts = tuple.split(",");
                    dims = parts.length;
                    for (String p : parts)
                        values.add(parse(p));
                }
            } else if (!gml3 && name.equals("coord")) {
                dims = 0;
                for (Element xyz : children(c)) {
                    values.add(parse(xyz.getTextContent().trim()));
                    dims++;
                }
            } else if (gml3 && (name.equals("pos") || name.equals("posList") || name.equals("lowerCorner")
                    || name.equals("upperCorner"))) {
                String own = c.getAttribute("srsDimension");
                String[] parts = text.split("\\s+");
                dims = own != null && !own.isEmpty() ? Integer.parseInt(own) : !dimAttr.isEmpty() ? Integer.parseInt(dimAttr)
                        : name.equals("posList") ? 2 : parts.length;
                for (String p : parts)
                    values.add(parse(p));
            } else {
                throw new DataException("unexpected " + name + " in " + e.getLocalName());
            }
        }
        if (dims < 2 || values.isEmpty() || values.size() % dims != 0)
            throw new DataException("bad coordinates in " + e.getLocalName());
        double[] coords = new double[values.size()];
        for (int i = 0; i < coords.length; i++)
            coords[i] = values.get(i);
        s.add(etype, interp, coords, dims);
    }

    private static double parse(String v) throws DataException {
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException ex) {
            throw new DataException("not a number: " + v);
        }
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                list.add((Element) n);
        return list;
    }
}
