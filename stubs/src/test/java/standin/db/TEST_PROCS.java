/* A procedure class for the call-routing tests: stands for a database package TEST_PROCS. */
package standin.db;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public final class TEST_PROCS {
    static final List<String> CALLS = new ArrayList<>();

    public static void registerFeatureTable(Connection c, String owner, String table) {
        CALLS.add("register " + owner + "." + table);
    }

    public static String generateTokenId(Connection c) {
        return "token-" + CALLS.size();
    }

    public static void publishFeatureType(Connection c, String dataSrc, String ftName, String schemaLocation, String[] columnInfo,
            String srsNs, int isGML3) {
        CALLS.add("publish " + dataSrc + " " + ftName + " " + schemaLocation + " " + String.join("+", columnInfo) + " " + srsNs + " " + isGML3);
    }

    public static void getCoverage(Connection c, String service, String id, String version, String request, String format,
            String[] type, byte[][] content) {
        type[0] = service + ":" + id;
        content[0] = format.getBytes();
    }
}
