/*
 * Stand-in for the network engine's link implementation: a directed link from its start node to
 * its end node. Only the id, partition, ends, cost and user data are read back; the other
 * constructor values are kept as given. Links loaded from tables also keep their geometry.
 */
package oracle.spatial.network.lod;

public class LogicalNetLinkImpl implements LogicalNetLink {
    private final long id;
    private final int partitionId;
    private final int level;
    private final long startNodeId;
    private final long endNodeId;
    private final double cost;
    private final boolean flag1;
    private final boolean flag2;
    private CategorizedUserData userData;
    /** The link's geometry (a database STRUCT) when it was loaded from a link table. */
    Object geometry;

    public LogicalNetLinkImpl(long id, int level, LogicalNetNode start, LogicalNetNode end,
                              double cost, boolean flag1, boolean flag2,
                              CategorizedUserData userData) {
        this(id, start == null ? -1 : start.getPartitionId(), level, start, end, cost, flag1, flag2,
             userData);
    }

    public LogicalNetLinkImpl(long id, int partitionId, int level, LogicalNetNode start,
                              LogicalNetNode end, double cost, boolean flag1, boolean flag2,
                              CategorizedUserData userData) {
        this.id = id;
        this.partitionId = partitionId;
        this.level = level;
        this.startNodeId = start == null ? -1 : start.getId();
        this.endNodeId = end == null ? -1 : end.getId();
        this.cost = cost;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.userData = userData;
    }

    public long getId() {
        return id;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public double getCost() {
        return cost;
    }

    public long getStartNodeId() {
        return startNodeId;
    }

    public long getEndNodeId() {
        return endNodeId;
    }

    public CategorizedUserData getCategorizedUserData() {
        return userData;
    }

    public void setCategorizedUserData(CategorizedUserData data) {
        this.userData = data;
    }

    public UserData getUserData(int category) {
        return userData == null ? null : userData.getUserData(category);
    }
}
