/*
 * Stand-in for the network engine's node of a loaded partition.
 */
package oracle.spatial.network.lod;

public interface LogicalNetNode extends LogicalNode {
    int getPartitionId();

    void setCategorizedUserData(CategorizedUserData data);
}
