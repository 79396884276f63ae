/*
 * Gathers the paths and path type strings of one entry. getPathContent and getPathType join them
 * with SPATIALCOLSEP in the order they were added, so one path gives its value alone and none
 * gives an empty string. Collection paths are read one at a time by index instead.
 */
package oracle.spatial.ws;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.ws.cache.CacheConstants;

/**
 * The paths of one entry (a spatial, mandatory, timestamp, index or collection path). Several
 * paths (a choice) are joined by SPATIALCOLSEP ("<>"). The info type is 0 plain, 1 choice,
 * 2 collection.
 */
public class PathInfo {
    private final List<Path> paths = new ArrayList<Path>();
    private final List<Integer> pathInfoTypes = new ArrayList<Integer>();
    /**
     * This list is filled independently of paths, so the two may hold different counts.
     */
    private final List<String> pathTypes = new ArrayList<String>();
    /**
     * Defaults to 1 until a caller sets it.
     */
    private int numOfOccurrences = 1;
    private ArrayList<String[]> pathSepInfo;

    public void addPath(Path p) {
        paths.add(p);
    }

    public void addPathInfoType(int t) {
        pathInfoTypes.add(t);
    }

    public void addPathType(String t) {
        pathTypes.add(t);
    }

    public void setNumOfOccurrences(int n) {
        numOfOccurrences = n;
    }

    public int getNumOfOccurrences() {
        return numOfOccurrences;
    }

    public void setPathSepInfo(ArrayList<String[]> info) {
        pathSepInfo = info;
    }

    public ArrayList<String[]> getPathSepInfo() {
        return pathSepInfo;
    }

    public String getPathContent() {
        List<String> values = new ArrayList<String>();
        for (Path p : paths)
            values.add(p.getValue());
        // For example, paths with values "A" and "B" give "A<>B".
        return String.join(CacheConstants.SPATIALCOLSEP, values);
    }

    public String getPathType() {
        return String.join(CacheConstants.SPATIALCOLSEP, pathTypes);
    }

    /**
     * Index i follows the order of addPath calls, and an index out of range throws.
     */
    public String getCollectionPathContent(int i) {
        return paths.get(i).getValue();
    }

    public int getCollectionPathContentSize() {
        return paths.size();
    }
}
