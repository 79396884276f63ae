package oracle.spatial.wcs.process.getCoverage;

/**
 * The axes of a coverage in its CRS: one DimElement per axis, the row axis first, with its model
 * and cell ranges and its offset vector ("v0 v1 origin").
 */
public class Dim {

    private String srs;
    private DimElement[] dimArray;

    public Dim() {
    }

    public void setSRS(String srs) {
        this.srs = srs;
    }

    public String getSRS() {
        return srs;
    }

    /**
     * The array is stored, not copied, so later changes by the caller show through.
     */
    public void setDimArray(DimElement[] dimArray) {
        this.dimArray = dimArray;
    }

    public DimElement[] getDimArray() {
        return dimArray;
    }

    public static class DimElement {
        public String name;
        public String uom;
        public String modelMin;
        public String modelMax;
        public String cellMin;
        public String cellMax;
        public String offsetVector;
        /** Set when a slice removes this axis from the output. */
        public boolean isHiden = false;

        /**
         * Values are kept as given, as strings, and none is parsed or checked.
         */
        public DimElement(int axisIndex, String name, String uom, String modelMin, String modelMax,
                String cellMin, String cellMax, String offsetVector) {
            this.name = name;
            this.uom = uom;
            this.modelMin = modelMin;
            this.modelMax = modelMax;
            this.cellMin = cellMin;
            this.cellMax = cellMax;
            this.offsetVector = offsetVector;
        }
    }
}
