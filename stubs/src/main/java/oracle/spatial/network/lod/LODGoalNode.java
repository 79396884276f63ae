/*
 * Stand-in for the network engine's goal filter: tells which reached nodes are goals of a search.
 */
package oracle.spatial.network.lod;

public interface LODGoalNode {
    boolean isGoal(LogicalNetNode node);

    int[] getUserDataCategories();

    void setNetworkAnalyst(NetworkAnalyst analyst);
}
