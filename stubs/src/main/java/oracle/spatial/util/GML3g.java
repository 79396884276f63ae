/*
 * Stand-in for the spatial Java library's oracle.spatial.util.GML3g: reads a GML 3 geometry element (Point,
 * LineString, Polygon, Envelope, MultiPoint, MultiCurve, MultiLineString, MultiSurface, MultiPolygon) into a
 * JGeometry, and tells whether a geographic SRID's axes are to be swapped.
 */
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;
import org.w3c.dom.Node;

public class GML3g {
    private static String srsNameSpace;

    /** The namespace of a custom srsName prefix; the SRID is read from the digits after the prefix. Null clears. */
    public static void setsrsNameSpace(String ns) {
        srsNameSpace = ns;
    }

    public static JGeometry fromNodeToGeometry(Node node) throws DataException {
        return GML.read(node, true);
    }

    /** 1 when consider is 1 and the SRID is a two-dimensional geographic one, else 0. */
    public static int reverseAxisOrder(int consider, int srid, Connection conn) throws SQLException, DataException {
        if (consider != 1)
            return 0;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COORD_REF_SYS_KIND FROM MDSYS.SDO_COORD_REF_SYS WHERE SRID = ?")) {
            ps.setInt(1, srid);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && "GEOGRAPHIC2D".equals(rs.getString(1)) ? 1 : 0;
            }
        }
    }
}
