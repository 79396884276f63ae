/*
 * Stores per-dimension metadata in four parallel lists that grow on demand. Setting any value for
 * dimension d pads every list to at least d+1 entries, using a null name and zero bounds and
 * tolerance. It also raises the dimension count to d+1 if that is larger. Getters never grow the
 * lists, so reading past the last padded dimension throws IndexOutOfBoundsException. The spatial
 * index dimension is kept apart from the count and defaults to 2.
 */
package oracle.spatial.ws;

import java.util.ArrayList;
import java.util.List;

/**
 * The geometry metadata of one spatial path: per dimension its name, bounds and tolerance, then
 * SRID, SRS namespace and alias, and the dimension count of the spatial index.
 */
public class GeomMetaInfo {
    private final List<String> dimNames = new ArrayList<String>();
    private final List<Double> lbs = new ArrayList<Double>();
    private final List<Double> ubs = new ArrayList<Double>();
    private final List<Double> tolerances = new ArrayList<Double>();
    /**
     * Counts only dimensions reached through a setter. Setting only setTolerance(2, t) gives 3,
     * while dimensions 0 and 1 keep their zero defaults.
     */
    private int numOfDimensions;
    private int srid;
    private String srsNS;
    private String srsNSAlias;
    private int spatialIndexDimension = 2;

    public GeomMetaInfo() {
    }

    /**
     * This constructor pads the lists but does not set the count, so new GeomMetaInfo(3) holds
     * three entries yet reports zero dimensions until a setter runs.
     */
    public GeomMetaInfo(int dims) {
        for (int i = 0; i < dims; i++)
            grow(i);
    }

    private void grow(int dim) {
        // When index dim already exists this adds nothing; for a negative dim the loop does not
        // run and the following set throws.
        while (dimNames.size() <= dim) {
            dimNames.add(null);
            lbs.add(0d);
            ubs.add(0d);
            tolerances.add(0d);
        }
    }

    private void used(int dim) {
        grow(dim);
        // Math.max keeps the count from shrinking when a lower dimension is set after a higher
        // one.
        numOfDimensions = Math.max(numOfDimensions, dim + 1);
    }

    public void setDimName(int dim, String name) { used(dim); dimNames.set(dim, name); }
    public String getDimName(int dim) { return dimNames.get(dim); }
    public void setLB(int dim, double v) { used(dim); lbs.set(dim, v); }
    public double getLB(int dim) { return lbs.get(dim); }
    public void setUB(int dim, double v) { used(dim); ubs.set(dim, v); }
    public double getUB(int dim) { return ubs.get(dim); }
    public void setTolerance(int dim, double v) { used(dim); tolerances.set(dim, v); }
    public double getTolerance(int dim) { return tolerances.get(dim); }
    public int getNumOfDimensions() { return numOfDimensions; }
    public void setSRID(int srid) { this.srid = srid; }
    public int getSRID() { return srid; }
    public void setSRSNS(String ns) { srsNS = ns; }
    public String getSRSNS() { return srsNS; }
    public void setSRSNSAlias(String alias) { srsNSAlias = alias; }
    public String getSRSNSAlias() { return srsNSAlias; }
    public void setSpatialIndexDimension(int d) { spatialIndexDimension = d; }
    public int getSpatialIndexDimension() { return spatialIndexDimension; }
}
