/*
 * Stand-in for the network engine's node implementation. Only the id, partition and user data
 * are read back; the other constructor values are kept as given.
 */
package oracle.spatial.network.lod;

public class LogicalNetNodeImpl implements LogicalNetNode {
    private final long id;
    private final int partitionId;
    private final int level;
    private final double cost;
    private final boolean flag;
    private final int[] attributes;
    private CategorizedUserData userData;

    public LogicalNetNodeImpl(long id, int partitionId, int level, double cost, boolean flag,
                              int attribute1, int attribute2, int attribute3,
                              CategorizedUserData userData) {
        this.id = id;
        this.partitionId = partitionId;
        this.level = level;
        this.cost = cost;
        this.flag = flag;
        this.attributes = new int[] {attribute1, attribute2, attribute3};
        this.userData = userData;
    }

    public long getId() {
        return id;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public CategorizedUserData getCategorizedUserData() {
        return userData;
    }

    public void setCategorizedUserData(CategorizedUserData data) {
        this.userData = data;
    }
}
