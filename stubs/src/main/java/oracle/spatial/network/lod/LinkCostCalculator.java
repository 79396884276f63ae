/*
 * Stand-in for the network engine's link cost callback: gives the cost of the next link of a
 * search; each calculator set on an analyst fills one cost index.
 */
package oracle.spatial.network.lod;

public interface LinkCostCalculator {
    double getLinkCost(LODAnalysisInfo info);

    int[] getUserDataCategories();
}
