/*
 * Stand-in for the network engine's search constraint: a link is taken only if isSatisfied.
 */
package oracle.spatial.network.lod;

public interface LODNetworkConstraint {
    boolean isSatisfied(LODAnalysisInfo info);

    boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info);

    boolean isNextNodePartiallyExpanded(LODAnalysisInfo info);

    int getNumberOfUserObjects();

    int[] getUserDataCategories();

    void setNetworkAnalyst(NetworkAnalyst analyst);

    void reset();
}
