/*
 * Stand-in for the network engine's analyst: Dijkstra searches over a NetworkIO's network.
 * Leaving node u by link L costs the node costs of u plus the cost of L; each link cost calculator
 * fills one cost index (the i-th node cost calculator adds to index i), and index 0 drives the
 * search. Without calculators a link costs its getCost().
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class NetworkAnalyst {
    private final NetworkIO io;
    private LinkCostCalculator[] linkCostCalculators;
    private NodeCostCalculator[] nodeCostCalculators;

    NetworkAnalyst(NetworkIO io) {
        this.io = io;
    }

    public void setLinkCostCalculators(LinkCostCalculator[] calculators) {
        this.linkCostCalculators = calculators;
    }

    public void setNodeCostCalculators(NodeCostCalculator[] calculators) {
        this.nodeCostCalculators = calculators;
    }

    public void resetCostCalculators() {
        linkCostCalculators = null;
        nodeCostCalculators = null;
    }

    /** One sub-path per goal node reached within the cost (the start not counted), by cost. */
    public LogicalSubPath[] withinCost(PointOnNet start, double cost, LODNetworkConstraint constraint,
                                       LODGoalNode goal) throws LODNetworkException {
        prepare(constraint, goal);
        Search s = search(new PointOnNet[] {start}, true, cost, constraint, -1);
        List<LogicalSubPath> result = new ArrayList<>();
        for (Label l : s.settled.values())
            if (l.previous != null && l.costs[0] <= cost && (goal == null || goal.isGoal(io.nodes.get(l.nodeId))))
                result.add(new LogicalSubPath(s.path(l.nodeId)));
        return result.toArray(new LogicalSubPath[0]);
    }

    /** The cheapest path between two points, or null when the end cannot be reached. */
    public LogicalPath shortestPath(PointOnNet start, PointOnNet end, LODNetworkConstraint constraint)
        throws LODNetworkException {
        prepare(constraint, null);
        long target = end.isNode() ? end.getId() : io.links.get(end.getId()).getStartNodeId();
        Search s = search(new PointOnNet[] {start}, true, Double.POSITIVE_INFINITY, constraint, target);
        return s.settled.containsKey(target) ? s.path(target) : null;
    }

    public NetworkBuffer networkBuffer(PointOnNet[] starts, double cost, LODNetworkConstraint constraint)
        throws LODNetworkException {
        return buffer(starts, cost, constraint, true);
    }

    public NetworkBuffer reachingNetworkBuffer(PointOnNet[] starts, double cost, LODNetworkConstraint constraint)
        throws LODNetworkException {
        return buffer(starts, cost, constraint, false);
    }

    private NetworkBuffer buffer(PointOnNet[] starts, double cost, LODNetworkConstraint constraint,
                                 boolean forward) throws LODNetworkException {
        prepare(constraint, null);
        Search s = search(starts, forward, cost, constraint, -1);
        List<Long> nodes = new ArrayList<>();
        for (Label l : s.settled.values())
            if (l.costs[0] <= cost)
                nodes.add(l.nodeId);
        List<NetworkBuffer.LinkIntervals> intervals = new ArrayList<>();
        for (long id : s.entered.keySet())
            intervals.add(new NetworkBuffer.LinkIntervals(io.links.get(id)));
        return new NetworkBuffer(nodes.stream().mapToLong(Long::longValue).toArray(),
                                 intervals.toArray(new NetworkBuffer.LinkIntervals[0]), s.entered, !forward);
    }

    /** Lets the constraint and goal start afresh and loads the user data everyone asks for. */
    private void prepare(LODNetworkConstraint constraint, LODGoalNode goal) throws LODNetworkException {
        io.load();
        List<int[]> categories = new ArrayList<>();
        if (constraint != null) {
            constraint.setNetworkAnalyst(this);
            constraint.reset();
            categories.add(constraint.getUserDataCategories());
        }
        if (goal != null) {
            goal.setNetworkAnalyst(this);
            categories.add(goal.getUserDataCategories());
        }
        if (linkCostCalculators != null)
            for (LinkCostCalculator c : linkCostCalculators)
                categories.add(c.getUserDataCategories());
        if (nodeCostCalculators != null)
            for (NodeCostCalculator c : nodeCostCalculators)
                categories.add(c.getUserDataCategories());
        io.loadUserData(categories.toArray(new int[0][]));
    }

    private int numberOfCosts() {
        int n = 1;
        if (linkCostCalculators != null)
            n = Math.max(n, linkCostCalculators.length);
        if (nodeCostCalculators != null)
            n = Math.max(n, nodeCostCalculators.length);
        return n;
    }

    /** The node costs paid at the info's current node and the costs of its next link. */
    private double[][] stepCosts(LODAnalysisInfo info) {
        int n = numberOfCosts();
        double[] nodeCosts = new double[n];
        double[] linkCosts = new double[n];
        if (nodeCostCalculators != null)
            for (int i = 0; i < nodeCostCalculators.length; i++)
                nodeCosts[i] = nodeCostCalculators[i].getNodeCost(info);
        if (linkCostCalculators == null)
            linkCosts[0] = info.getNextLink().getCost();
        else
            for (int i = 0; i < linkCostCalculators.length; i++)
                linkCosts[i] = linkCostCalculators[i].getLinkCost(info);
        return new double[][] {nodeCosts, linkCosts};
    }

    /** A settled or tentative node of a search. */
    private static class Label {
        final long nodeId;
        final double[] costs;
        final LogicalLink previous;
        final double[] nodeCostsAtPrevious;

        Label(long nodeId, double[] costs, LogicalLink previous, double[] nodeCostsAtPrevious) {
            this.nodeId = nodeId;
            this.costs = costs;
            this.previous = previous;
            this.nodeCostsAtPrevious = nodeCostsAtPrevious;
        }
    }

    private class Search {
        final Map<Long, Label> settled = new LinkedHashMap<>();
        /** Links entered within the cost limit: cost at the link's entry end, and the link's costs. */
        final Map<Long, double[][]> entered = new LinkedHashMap<>();
        final boolean forward;

        Search(boolean forward) {
            this.forward = forward;
        }

        LogicalPath path(long target) {
            List<Label> labels = new ArrayList<>();
            for (Label l = settled.get(target); l != null;
                 l = l.previous == null ? null : settled.get(other(l.previous, l.nodeId)))
                labels.add(0, l);
            int n = labels.size();
            long[] nodeIds = new long[n];
            long[] linkIds = new long[n - 1];
            double[][] costsTo = new double[n][];
            double[][] costsAt = new double[n][];
            for (int i = 0; i < n; i++) {
                Label l = labels.get(i);
                nodeIds[i] = l.nodeId;
                costsTo[i] = l.costs;
                costsAt[i] = i + 1 < n ? labels.get(i + 1).nodeCostsAtPrevious : new double[l.costs.length];
                if (i > 0)
                    linkIds[i - 1] = l.previous.getId();
            }
            return new LogicalPath(nodeIds, linkIds, costsTo, costsAt);
        }

        long other(LogicalLink link, long nodeId) {
            return forward ? link.getStartNodeId() : link.getEndNodeId();
        }
    }

    private Search search(PointOnNet[] starts, boolean forward, double limit, LODNetworkConstraint constraint,
                          long target) {
        Search s = new Search(forward);
        Map<Long, Label> best = new HashMap<>();
        PriorityQueue<Label> queue = new PriorityQueue<>(Comparator.comparingDouble((Label l) -> l.costs[0]));
        int n = numberOfCosts();
        for (PointOnNet p : starts) {
            Label l;
            if (p.isNode()) {
                l = new Label(p.getId(), new double[n], null, null);
            } else {
                // A point on a link starts at the link's end (forward) or start (reaching), with the
                // part of the link's cost between the point and that node.
                LogicalNetLink link = io.links.get(p.getId());
                LogicalNetNode from = io.nodes.get(link.getStartNodeId());
                double[][] c = stepCosts(new LODAnalysisInfo(from, null, link, new double[n]));
                double f = forward ? 1 - p.getPercentage() : p.getPercentage();
                double[] costs = new double[n];
                double[] entry = new double[n];
                for (int i = 0; i < n; i++) {
                    costs[i] = f * c[1][i];
                    entry[i] = (f - 1) * c[1][i];
                }
                s.entered.put(link.getId(), new double[][] {entry, c[1]});
                l = new Label(forward ? link.getEndNodeId() : link.getStartNodeId(), costs, null, null);
            }
            Label old = best.get(l.nodeId);
            if (old == null || l.costs[0] < old.costs[0]) {
                best.put(l.nodeId, l);
                queue.add(l);
            }
        }
        while (!queue.isEmpty()) {
            Label u = queue.poll();
            if (s.settled.containsKey(u.nodeId) || best.get(u.nodeId) != u)
                continue;
            if (u.costs[0] > limit)
                break;
            s.settled.put(u.nodeId, u);
            if (u.nodeId == target)
                break;
            List<LogicalNetLink> next = (forward ? io.outLinks : io.inLinks).get(u.nodeId);
            if (next == null)
                continue;
            for (LogicalNetLink link : next) {
                long v = forward ? link.getEndNodeId() : link.getStartNodeId();
                LogicalNetNode node = io.nodes.get(forward ? u.nodeId : v);
                LODAnalysisInfo info = new LODAnalysisInfo(node, forward ? u.previous : null, link, u.costs);
                if (constraint != null && !constraint.isSatisfied(info))
                    continue;
                double[][] c = stepCosts(info);
                double[] costs = new double[n];
                for (int i = 0; i < n; i++)
                    costs[i] = u.costs[i] + c[0][i] + c[1][i];
                if (Double.isNaN(costs[0]) || Double.isInfinite(costs[0]))
                    continue;
                if (u.costs[0] < limit && !s.entered.containsKey(link.getId())) {
                    double[] entry = new double[n];
                    for (int i = 0; i < n; i++)
                        entry[i] = u.costs[i] + c[0][i];
                    s.entered.put(link.getId(), new double[][] {entry, c[1]});
                }
                Label old = best.get(v);
                if (!s.settled.containsKey(v) && (old == null || costs[0] < old.costs[0])) {
                    Label l = new Label(v, costs, link, c[0]);
                    best.put(v, l);
                    queue.add(l);
                }
            }
        }
        return s;
    }
}
