package oracle.spatial.ws;

import java.util.ArrayList;

/**
 * The collection paths of a feature type, each with the geometry metadata of its items.
 */
public class CollectionPathInfo {
    private final ArrayList<PathInfo> pathInfos = new ArrayList<PathInfo>();
    private final ArrayList<GeomMetaInfo> geomMetaInfos = new ArrayList<GeomMetaInfo>();

    /**
     * Adds both at once, so index i of the two lists always refers to the same path.
     */
    public void addPathInfo(PathInfo p, GeomMetaInfo g) {
        pathInfos.add(p);
        geomMetaInfos.add(g);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList getPathInfos() {
        return pathInfos;
    }

    public PathInfo getPathInfo(int i) {
        return pathInfos.get(i);
    }

    public GeomMetaInfo getGeomMetaInfo(int i) {
        return geomMetaInfos.get(i);
    }
}
