/*
 * Stand-in for the network engine's factory of partitions; the expected element counts are
 * only hints and are not needed here.
 */
package oracle.spatial.network.lod;

public class LODNetworkFactory {
    public static LogicalPartition createLogicalPartition(String networkName, int partitionId,
                                                          int level, int internalNodes,
                                                          int externalNodes, int internalLinks,
                                                          int externalLinks) {
        return new LogicalPartitionImpl(networkName, partitionId, level);
    }
}
