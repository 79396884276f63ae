/*
 * Stand-in for the network engine's geometry helper used by the connect link generator.
 */
package oracle.spatial.network.lod.util;

import oracle.spatial.geometry.JGeometry;

public class JGeometryUtility {
    /** A new line: the point put before the line's first vertex (atStart) or after its last. */
    public static JGeometry connectPointLine(JGeometry point, JGeometry line, boolean atStart) {
        int dim = line.getDimensions();
        double[] p = point.getPoint();
        double[] ords = line.getOrdinatesArray();
        double[] result = new double[ords.length + dim];
        System.arraycopy(p, 0, result, atStart ? 0 : ords.length, dim);
        System.arraycopy(ords, 0, result, atStart ? dim : 0, ords.length);
        return JGeometry.createLinearLineString(result, dim, line.getSRID());
    }
}
