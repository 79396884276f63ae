/*
 * Stand-in for the network engine's network buffer: what a search from some points reaches within
 * a cost, forward (networkBuffer) or backward (reachingNetworkBuffer).
 */
package oracle.spatial.network.lod;

import java.util.Map;

public class NetworkBuffer {
    private final Elements elements;
    /** Per link: the cost at its start (forward) or end (reaching), and the link's own costs. */
    private final Map<Long, double[][]> linkCosts;
    private final boolean reaching;

    NetworkBuffer(long[] nodes, LinkIntervals[] intervals, Map<Long, double[][]> linkCosts,
                  boolean reaching) {
        this.elements = new Elements(nodes, intervals);
        this.linkCosts = linkCosts;
        this.reaching = reaching;
    }

    public Elements getElements() {
        return elements;
    }

    /** The cost of reaching the point from the buffer's start points; null when outside it. */
    public double[] getCosts(PointOnNet point) {
        double[][] c = linkCosts.get(point.getId());
        if (point.isNode() || c == null)
            return null;
        double f = reaching ? 1 - point.getPercentage() : point.getPercentage();
        double[] costs = new double[c[0].length];
        for (int i = 0; i < costs.length; i++)
            costs[i] = c[0][i] + f * c[1][i];
        return costs;
    }

    public static class Elements {
        private final long[] nodes;
        private final LinkIntervals[] intervals;

        Elements(long[] nodes, LinkIntervals[] intervals) {
            this.nodes = nodes;
            this.intervals = intervals;
        }

        public long[] getNodes() {
            return nodes;
        }

        public LinkIntervals[] getLinkIntervals() {
            return intervals;
        }
    }

    public static class LinkIntervals {
        private final LogicalLink link;

        LinkIntervals(LogicalLink link) {
            this.link = link;
        }

        public LogicalLink getLink() {
            return link;
        }
    }
}
