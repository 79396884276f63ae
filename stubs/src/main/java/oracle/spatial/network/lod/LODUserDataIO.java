/*
 * Stand-in for the network engine's user data reader/writer: loads one category of user data
 * into the nodes and links of a partition.
 */
package oracle.spatial.network.lod;

public interface LODUserDataIO {
    void readUserData(LogicalPartition partition) throws LODNetworkException;

    void writeUserData(LogicalPartition partition) throws LODNetworkException;

    int getCategoryId();
}
