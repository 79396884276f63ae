/*
 * Stand-in for the network engine's sub-path: here always the whole of its reference path.
 */
package oracle.spatial.network.lod;

public class LogicalSubPath {
    private final LogicalPath referencePath;

    LogicalSubPath(LogicalPath referencePath) {
        this.referencePath = referencePath;
    }

    public LogicalPath getReferencePath() {
        return referencePath;
    }

    public double[] getCosts() {
        return referencePath.getCosts();
    }
}
