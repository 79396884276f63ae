/*
 * Stand-in for the network engine's point on a network: a node, or a point on a link at a
 * fraction (0..1) of its length measured from its start.
 */
package oracle.spatial.network.lod;

public class PointOnNet {
    private final long id;
    private final double percentage;
    private final boolean node;

    public PointOnNet(long nodeId) {
        this.id = nodeId;
        this.percentage = 0;
        this.node = true;
    }

    public PointOnNet(long linkId, double percentage) {
        this.id = linkId;
        this.percentage = percentage;
        this.node = false;
    }

    public boolean isNode() {
        return node;
    }

    public double getPercentage() {
        return percentage;
    }

    /** The node id, or the link id of a point on a link. */
    public long getId() {
        return id;
    }
}
