/*
 * Stand-in for the network engine's network reader. On first use it reads the network named in
 * USER_SDO_NETWORK_METADATA: either its node, link and partition tables, or, when the network's
 * configuration names a partition BLOB translator, the BLOBs of its partition BLOB table. It keeps
 * the whole network in memory (one LogicalPartition per partition id) and runs the configured
 * user data readers over the partitions when an analysis needs their categories.
 */
package oracle.spatial.network.lod;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.ds.DbDataSource;

public class NetworkIO {
    private final Connection conn;
    private final String networkName;
    private final LODConfigManager.LODConfig config;
    private Map<Integer, LogicalPartitionImpl> partitions;
    final Map<Long, LogicalNetNode> nodes = new LinkedHashMap<>();
    final Map<Long, LogicalNetLink> links = new LinkedHashMap<>();
    final Map<Long, List<LogicalNetLink>> outLinks = new HashMap<>();
    final Map<Long, List<LogicalNetLink>> inLinks = new HashMap<>();

    NetworkIO(Connection conn, String networkName, LODConfigManager.LODConfig config) {
        this.conn = conn;
        this.networkName = networkName;
        this.config = config;
    }

    Connection getConnection() {
        return conn;
    }

    public LogicalLink[] readLogicalLinks(long[] ids, boolean withUserData) throws LODNetworkException {
        load();
        if (withUserData)
            loadUserData(config.userDataIOs.keySet().stream().mapToInt(Integer::intValue).toArray());
        LogicalLink[] result = new LogicalLink[ids.length];
        for (int i = 0; i < ids.length; i++)
            result[i] = links.get(ids[i]);
        return result;
    }

    public LogicalNode[] readLogicalNodes(long[] ids, boolean withUserData) throws LODNetworkException {
        load();
        if (withUserData)
            loadUserData(config.userDataIOs.keySet().stream().mapToInt(Integer::intValue).toArray());
        LogicalNode[] result = new LogicalNode[ids.length];
        for (int i = 0; i < ids.length; i++)
            result[i] = nodes.get(ids[i]);
        return result;
    }

    public SpatialPath readSpatialPath(LogicalPath path) throws LODNetworkException {
        load();
        double[] ords = new double[0];
        int dim = 2, srid = 0;
        try {
            for (long id : path.getLinkIds()) {
                Object g = ((LogicalNetLinkImpl) links.get(id)).geometry;
                if (!(g instanceof Struct))
                    return new SpatialPath(path, null);
                JGeometry line = JGeometry.loadJS((Struct) g);
                dim = line.getDimensions();
                srid = line.getSRID();
                double[] o = line.getOrdinatesArray();
                // a vertex shared with the previous link is not repeated
                int skip = ords.length >= dim && Arrays.equals(Arrays.copyOfRange(ords, ords.length - dim, ords.length),
                                                                Arrays.copyOfRange(o, 0, dim)) ? dim : 0;
                int n = ords.length;
                ords = Arrays.copyOf(ords, n + o.length - skip);
                System.arraycopy(o, skip, ords, n, o.length - skip);
            }
        } catch (SQLException e) {
            throw new LODNetworkException(e);
        }
        return new SpatialPath(path, ords.length == 0 ? null : JGeometry.createLinearLineString(ords, dim, srid));
    }

    public SpatialPath[] readSpatialPaths(LogicalPath[] paths) throws LODNetworkException {
        SpatialPath[] result = new SpatialPath[paths.length];
        for (int i = 0; i < paths.length; i++)
            result[i] = readSpatialPath(paths[i]);
        return result;
    }

    /** Runs the configured reader of each category over every partition. */
    synchronized void loadUserData(int[]... categoryLists) throws LODNetworkException {
        load();
        DbDataSource ds = new DbDataSource(conn, true);
        for (int[] categories : categoryLists) {
            if (categories == null)
                continue;
            for (int category : categories) {
                LODUserDataIO io = config.userDataIOs.get(category);
                if (io == null)
                    continue;
                if (io instanceof LODUserDataIOSDO)
                    ((LODUserDataIOSDO) io).setDataSource(ds);
                for (LogicalPartition p : partitions.values())
                    io.readUserData(p);
            }
        }
    }

    /** Reads the network into memory, once. */
    synchronized void load() throws LODNetworkException {
        // This stub reads the whole network on first use, unlike the library's load-on-demand
        // reader, which reads partitions as an analysis reaches them.
        if (partitions != null)
            return;
        partitions = new TreeMap<>();
        try {
            String nodeTable, linkTable, partitionTable, costColumn, blobTable;
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT node_table_name, link_table_name, partition_table_name, link_cost_column, "
                    + "partition_blob_table_name FROM user_sdo_network_metadata WHERE upper(network) = upper(?)")) {
                ps.setString(1, networkName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next())
                        throw new LODNetworkException("Network " + networkName + " not found");
                    nodeTable = rs.getString(1);
                    linkTable = rs.getString(2);
                    partitionTable = rs.getString(3);
                    costColumn = rs.getString(4) == null ? "COST" : rs.getString(4);
                    blobTable = rs.getString(5);
                }
            }
            if (config.translator != null)
                loadFromBlobs(name(blobTable));
            else
                loadFromTables(name(nodeTable), name(linkTable), partitionTable == null ? null : name(partitionTable),
                               costColumn.toUpperCase());
        } catch (SQLException e) {
            partitions = null;
            throw new LODNetworkException(e);
        } catch (LODNetworkException | RuntimeException e) {
            partitions = null;
            throw e;
        }
        for (LogicalNetNode n : nodes.values())
            if (n.getCategorizedUserData() == null)
                n.setCategorizedUserData(new CategorizedUserDataImpl(1));
        for (LogicalNetLink l : links.values()) {
            if (l.getCategorizedUserData() == null)
                l.setCategorizedUserData(new CategorizedUserDataImpl(1));
            outLinks.computeIfAbsent(l.getStartNodeId(), k -> new ArrayList<>()).add(l);
            inLinks.computeIfAbsent(l.getEndNodeId(), k -> new ArrayList<>()).add(l);
        }
    }

    private void loadFromTables(String nodeTable, String linkTable, String partitionTable, String costColumn)
        throws SQLException {
        Map<Long, Integer> nodePartition = new HashMap<>();
        if (partitionTable != null)
            try (PreparedStatement ps = conn.prepareStatement("SELECT node_id, partition_id FROM " + partitionTable);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    nodePartition.put(rs.getLong(1), rs.getInt(2));
            }
        try (PreparedStatement ps = conn.prepareStatement("SELECT node_id FROM " + nodeTable);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next())
                tableNode(rs.getLong(1), nodePartition);
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + linkTable);
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            Map<String, Integer> columns = new HashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++)
                columns.put(md.getColumnName(i).toUpperCase(), i);
            Integer geometry = columns.get("GEOMETRY");
            while (rs.next()) {
                LogicalNetNode start = tableNode(rs.getLong("START_NODE_ID"), nodePartition);
                LogicalNetNode end = tableNode(rs.getLong("END_NODE_ID"), nodePartition);
                CategorizedUserData cud = new CategorizedUserDataImpl(1);
                if (!config.linkUserDataColumns.isEmpty()) {
                    Double[] values = new Double[config.linkUserDataColumns.size()];
                    for (int i = 0; i < values.length; i++) {
                        double v = rs.getDouble(config.linkUserDataColumns.get(i));
                        values[i] = rs.wasNull() ? null : v;
                    }
                    cud.setUserData(0, new ColumnUserData(values));
                }
                LogicalNetLinkImpl link = new LogicalNetLinkImpl(rs.getLong("LINK_ID"), start.getPartitionId(), 1,
                                                                 start, end, rs.getDouble(costColumn), false, true, cud);
                link.geometry = geometry == null ? null : rs.getObject(geometry);
                links.put(link.getId(), link);
                partition(start.getPartitionId()).addLink(link);
                partition(end.getPartitionId()).addLink(link);
                partition(start.getPartitionId()).addNode(end, end.getPartitionId());
                partition(end.getPartitionId()).addNode(start, start.getPartitionId());
            }
        }
    }

    private LogicalNetNode tableNode(long id, Map<Long, Integer> nodePartition) {
        LogicalNetNode node = nodes.get(id);
        if (node == null) {
            int pid = nodePartition.getOrDefault(id, 1);
            node = new LogicalNetNodeImpl(id, pid, 1, 0, false, -1, 0, 0, new CategorizedUserDataImpl(1));
            nodes.put(id, node);
            partition(pid).addNode(node, pid);
        }
        return node;
    }

    private LogicalPartitionImpl partition(int pid) {
        return partitions.computeIfAbsent(pid, p -> new LogicalPartitionImpl(networkName, p, 1));
    }

    private void loadFromBlobs(String blobTable) throws SQLException, LODNetworkException {
        List<Integer> pids = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT DISTINCT partition_id FROM " + blobTable + " ORDER BY partition_id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next())
                pids.add(rs.getInt(1));
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT blob FROM " + blobTable + " WHERE partition_id = ?")) {
            for (int pid : pids) {
                ps.setInt(1, pid);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next())
                        continue;
                    Blob blob = rs.getBlob(1);
                    LogicalPartition p = config.translator.blobToPartition(networkName, pid, 1, blob.getBinaryStream(), true);
                    if (!(p instanceof LogicalPartitionImpl))
                        throw new LODNetworkException("Unsupported partition type " + p.getClass().getName());
                    partitions.put(pid, (LogicalPartitionImpl) p);
                }
            }
        }
        // A node is taken from the partition that owns it, a link from its start node's partition.
        for (LogicalPartitionImpl p : partitions.values())
            for (LogicalNetNode n : p.nodes())
                if (!nodes.containsKey(n.getId()) || n.getPartitionId() == p.getPartitionId())
                    nodes.put(n.getId(), n);
        for (LogicalPartitionImpl p : partitions.values())
            for (LogicalNetLink l : p.links()) {
                LogicalNetNode start = nodes.get(l.getStartNodeId());
                if (!links.containsKey(l.getId()) || (start != null && start.getPartitionId() == p.getPartitionId()))
                    links.put(l.getId(), l);
            }
        // Every partition then shares the chosen objects, so user data read into one is seen by all.
        for (LogicalPartitionImpl p : partitions.values()) {
            for (LogicalNetNode n : new ArrayList<>(p.nodes()))
                p.addNode(nodes.get(n.getId()), n.getPartitionId());
            for (LogicalNetLink l : new ArrayList<>(p.links()))
                p.addLink(links.get(l.getId()));
        }
    }

    /** A table or column name read from the metadata, checked before it goes into SQL text. */
    private static String name(String name) throws LODNetworkException {
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_$#]*(\\.[A-Za-z][A-Za-z0-9_$#]*)?"))
            throw new LODNetworkException("Invalid table name " + name);
        return name;
    }

    /** Category 0 of a link loaded from its table: the configured linkUserData columns, in order. */
    static class ColumnUserData implements UserData {
        private static final long serialVersionUID = 1L;
        private Object[] values;

        ColumnUserData(Object[] values) {
            this.values = values;
        }

        public Object get(int index) {
            return index < values.length ? values[index] : null;
        }

        public void set(int index, Object value) {
            if (index >= values.length)
                values = Arrays.copyOf(values, index + 1);
            values[index] = value;
        }

        public int getNumberOfUserData() {
            return values.length;
        }

        public Object clone() {
            return new ColumnUserData(values.clone());
        }
    }
}
