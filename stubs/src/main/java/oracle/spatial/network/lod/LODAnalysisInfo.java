/*
 * Stand-in for the network engine's analysis state handed to cost calculators and constraints:
 * the node the search stands on, the link it came in by (null at the start), the link it is about
 * to take, and the costs accumulated so far.
 */
package oracle.spatial.network.lod;

public class LODAnalysisInfo {
    private final LogicalNetNode currentNode;
    private final LogicalLink currentLink;
    private final LogicalLink nextLink;
    private final double[] currentCosts;

    LODAnalysisInfo(LogicalNetNode currentNode, LogicalLink currentLink, LogicalLink nextLink,
                    double[] currentCosts) {
        this.currentNode = currentNode;
        this.currentLink = currentLink;
        this.nextLink = nextLink;
        this.currentCosts = currentCosts;
    }

    public LogicalNetNode getCurrentNode() {
        return currentNode;
    }

    public LogicalLink getCurrentLink() {
        return currentLink;
    }

    public LogicalLink getNextLink() {
        return nextLink;
    }

    public double[] getCurrentCosts() {
        return currentCosts;
    }
}
