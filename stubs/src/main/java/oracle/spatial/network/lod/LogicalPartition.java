/*
 * Stand-in for the network engine's loaded partition: its nodes (internal ones and the external
 * ends of its boundary links), its links, and the user data categories loaded into them.
 */
package oracle.spatial.network.lod;

public interface LogicalPartition {
    int getPartitionId();

    LogicalNetNode getNode(long id);

    LogicalNetLink getLink(long id);

    void addNode(LogicalNetNode node, int partitionId);

    void addLink(LogicalNetLink link);

    void addUserDataCategory(int category);

    boolean isUserDataCategoryLoaded(int category);

    int getNumberOfInternalNodes();

    int getNumberOfExternalNodes();
}
