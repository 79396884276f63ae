/*
 * Stand-in for the network engine's path: its nodes and links in order, the costs on arrival at
 * each node (getCostsToNodes), the node cost paid at each node (getCostsAtNodes) and the total.
 */
package oracle.spatial.network.lod;

public class LogicalPath {
    private final long[] nodeIds;
    private final long[] linkIds;
    private final double[][] costsToNodes;
    private final double[][] costsAtNodes;

    LogicalPath(long[] nodeIds, long[] linkIds, double[][] costsToNodes, double[][] costsAtNodes) {
        this.nodeIds = nodeIds;
        this.linkIds = linkIds;
        this.costsToNodes = costsToNodes;
        this.costsAtNodes = costsAtNodes;
    }

    public long[] getNodeIds() {
        return nodeIds;
    }

    public long[] getLinkIds() {
        return linkIds;
    }

    public double[] getCosts() {
        return costsToNodes[costsToNodes.length - 1];
    }

    public double[][] getCostsToNodes() {
        return costsToNodes;
    }

    public double[][] getCostsAtNodes() {
        return costsAtNodes;
    }

    public long getStartNodeId() {
        return nodeIds[0];
    }

    public long getEndNodeId() {
        return nodeIds[nodeIds.length - 1];
    }
}
