/*
 * Stand-in for the network engine's partition implementation.
 */
package oracle.spatial.network.lod;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LogicalPartitionImpl implements LogicalPartition {
    private final String networkName;
    private final int partitionId;
    private final int level;
    private final Map<Long, LogicalNetNode> nodes = new LinkedHashMap<>();
    private final Map<Long, LogicalNetLink> links = new LinkedHashMap<>();
    private final Set<Integer> loadedCategories = new HashSet<>();
    private int internalNodes;

    public LogicalPartitionImpl(String networkName, int partitionId, int level) {
        this.networkName = networkName;
        this.partitionId = partitionId;
        this.level = level;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public LogicalNetNode getNode(long id) {
        return nodes.get(id);
    }

    public LogicalNetLink getLink(long id) {
        return links.get(id);
    }

    public void addNode(LogicalNetNode node, int nodePartitionId) {
        if (nodes.put(node.getId(), node) == null && nodePartitionId == partitionId)
            internalNodes++;
    }

    public void addLink(LogicalNetLink link) {
        links.put(link.getId(), link);
    }

    public void addUserDataCategory(int category) {
        loadedCategories.add(category);
    }

    public boolean isUserDataCategoryLoaded(int category) {
        return loadedCategories.contains(category);
    }

    public int getNumberOfInternalNodes() {
        return internalNodes;
    }

    public int getNumberOfExternalNodes() {
        return nodes.size() - internalNodes;
    }

    Collection<LogicalNetNode> nodes() {
        return nodes.values();
    }

    Collection<LogicalNetLink> links() {
        return links.values();
    }
}
