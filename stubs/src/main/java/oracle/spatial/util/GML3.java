/*
 * Stand-in for the spatial Java library's oracle.spatial.util.GML3: writes an MDSYS.SDO_GEOMETRY value as one
 * GML 3 geometry element (Point/pos, LineString/posList, Polygon, MultiPoint, MultiCurve, MultiSurface) whose
 * root declares the gml namespace and carries the srsName; pos and posList carry srsDimension.
 */
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;

public class GML3 {
    public static String to_GML3Geometry(Struct geom, String srsNameInUrnForm, int axisOrder, Connection conn)
            throws SQLException {
        return GML2.write(geom, null, null, srsNameInUrnForm, axisOrder, true);
    }

    public static String to_GML3Geometry(Struct geom, String srsNs, String srsNsAlias, String srsNameInUrnForm,
            int axisOrder, Connection conn) throws SQLException {
        return GML2.write(geom, srsNs, srsNsAlias, srsNameInUrnForm, axisOrder, true);
    }
}
