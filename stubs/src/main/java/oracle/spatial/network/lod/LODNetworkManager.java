/*
 * Stand-in for the network engine's entry point: the configuration manager, one cached NetworkIO
 * per network and connection, and new analysts over a NetworkIO.
 */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class LODNetworkManager {
    private static final LODConfigManager configManager = new LODConfigManager();
    private static final Map<String, NetworkIO> cache = new HashMap<>();

    public static LODConfigManager getConfigManager() {
        return configManager;
    }

    public static synchronized NetworkIO getCachedNetworkIO(Connection conn, String networkName,
                                                            String partitionNetworkName,
                                                            NetworkMetadata metadata) {
        String key = networkName.toUpperCase();
        NetworkIO io = cache.get(key);
        if (io == null || io.getConnection() != conn) {
            io = new NetworkIO(conn, networkName, configManager.getConfig(networkName));
            cache.put(key, io);
        }
        return io;
    }

    public static NetworkAnalyst getNetworkAnalyst(NetworkIO io) {
        return new NetworkAnalyst(io);
    }

    static synchronized void dropCachedNetworkIOs() {
        cache.clear();
    }
}
