/*
 * Stand-in for the network engine's path with geometry: the path's costs and end nodes and one
 * line string made of its links' geometries, in order (null when a link has none).
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

public class SpatialPath {
    private final LogicalPath path;
    private final JGeometry geometry;

    SpatialPath(LogicalPath path, JGeometry geometry) {
        this.path = path;
        this.geometry = geometry;
    }

    public double[] getCosts() {
        return path.getCosts();
    }

    public long getStartNodeId() {
        return path.getStartNodeId();
    }

    public long getEndNodeId() {
        return path.getEndNodeId();
    }

    public JGeometry getGeometry() {
        return geometry;
    }
}
