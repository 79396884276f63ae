/*
 * Stand-in for the network engine's node cost callback: gives the cost of passing the current
 * node of a search before it takes the next link.
 */
package oracle.spatial.network.lod;

public interface NodeCostCalculator {
    double getNodeCost(LODAnalysisInfo info);

    int[] getUserDataCategories();
}
