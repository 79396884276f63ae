/*
 * Exercises the traffic jobs end to end against a four-node network built for each test. Setup
 * opens the connection, hands it to NDMTrafficWrapper, then creates and commits the network
 * tables. Each test calls the static wrapper entry points or the library classes and checks the
 * resulting tables, BLOBs, log text or route costs. BLOBs are checked by reading their byte layout
 * back with DataInputStream, and query rows are flattened to space-joined strings so expected rows
 * can be written as literals. Route costs come from a shortest path 1 to 4 under a user-data
 * configuration loaded just before, and reloaded when the data it reads has changed.
 */
package oracle.spatial.network.apps.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.PointOnNet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The traffic jobs T1-T7: the wrapper entry points run as the database host runs them
 * (setConnection, then the static call), the library classes on the network engine, all on the H2
 * database stand-in with a small network the test makes.
 */
class TrafficJobsTest {
    /**
     * JUnit creates a new temporary directory for each test, so the database path and the log file
     * differ from test to test.
     */
    @TempDir
    Path dir;
    /**
     * Shared by every helper; auto-commit is off, so writes become visible only through the
     * explicit commits in exec and network.
     */
    Connection conn;
    /**
     * Path of the log file the wrapper jobs append to; tests read it back to check the logged
     * messages.
     */
    String log;

    /**
     * The order matters: the database path property is set before the connection is opened, and
     * the wrapper receives the connection before any job runs.
     */
    @BeforeEach
    void connect() throws Exception {
        // Points the database at a path inside this test's temporary directory before the kprb URL
        // is opened.
        System.setProperty("standin.db", dir.resolve("db").toString());
        conn = DriverManager.getConnection("jdbc:oracle:kprb:");
        conn.setAutoCommit(false);
        // The wrapper entry points take no connection argument, so they use this one registered
        // here.
        NDMTrafficWrapper.setConnection(conn);
        log = dir.resolve("traffic.log").toString();
        network();
    }

    @AfterEach
    void close() throws Exception {
        // Teardown closes the connection only while it is still open.
        if (!conn.isClosed())
            conn.close();
    }

    // ---------------------------------------------------------------- T1 and its variants

    @Test
    void userDataHasOneBlobPerPartitionWithTheDayRecords() throws Exception {
        NDMTrafficWrapper.writeTrafficUserData("TN", 1, "TN_TRAFFIC", "TN_SPEED", "TN_UD", false, log);

        // Writing user data also records the data version that the partition BLOB headers below
        // repeat.
        assertEquals(List.of("11.2.0.3.1"), rows("SELECT data_version FROM NDM_TRAFFIC_DATA_VERSION"));
        // Partitions 1 and 2 come from the node table; partition 0 holds only link 102, the one
        // link with link_level 2.
        assertEquals(List.of("0", "1", "2"), rows("SELECT partition_id FROM TN_UD WHERE sampling_id = 1 ORDER BY 1"));
        List<String> p1 = blob("TN_UD", 1);
        // Header fields: the version string is 10 chars long, "11.2.0.3.1", then partition 1, 7
        // day patterns and 2 links.
        assertEquals("10 11.2.0.3.1 1 7 2", p1.get(0));
        assertEquals(List.of("101", "102"), ids(p1));
        // Days 3 to 7 are stripped so only Sunday (weekend series) and Monday (weekday series) are
        // compared; each series gains a trailing pair, so 1,90,33,18,41,90 becomes
        // 1,90,33,18,41,90,0,90.
        assertEquals("101 1:1:1,80,0,80 2:1:1,90,33,18,41,90,0,90", p1.get(1).replaceAll(" [3-7]:\\S*", ""));
        // internal (link table, then speed table), then the in-link from partition 1
        List<String> p2 = blob("TN_UD", 2);
        assertEquals(List.of("103", "104", "102"), ids(p2));
        // Link 104 comes from the speed table, so each day is one pair at index 0 with that day's
        // speed: Sunday 50, Monday 51.
        assertTrue(p2.get(2).startsWith("104 1:1:0,50 2:1:0,51 "), p2.get(2));
        assertEquals(List.of("102"), ids(blob("TN_UD", 0)));

        // without overwrite nothing is written again
        exec("DELETE FROM TN_UD WHERE partition_id = 0");
        NDMTrafficWrapper.writeTrafficUserData("TN", 1, "TN_TRAFFIC", "TN_SPEED", "TN_UD", false, log);
        // Only partitions 1 and 2 remain: the deleted partition 0 row is not rewritten when
        // overwrite is false.
        assertEquals(2, rows("SELECT 1 FROM TN_UD").size());
        assertTrue(Files.readString(Path.of(log)).contains("Set overwrite to TRUE"));
    }

    @Test
    void variantsWithoutSpeedTableDefaultOrRangeWriteTheirRows() throws Exception {
        // The overload without a speed table writes series without the trailing pair, as the check
        // below shows: Sunday is just 1,80.
        NDMTrafficWrapper.writeTrafficUserData("TN", 1, "TN_TRAFFIC", "TN_UD1", false, log);
        assertEquals(List.of("101", "102"), ids(blob("TN_UD1", 1)));
        assertTrue(blob("TN_UD1", 1).get(1).startsWith("101 1:1:1,80 2:1:1,90,33,18,41,90 "));

        NDMTrafficWrapper.writeTrafficUserDataFromBlob("TN", 1, "TN_TRAFFIC", "TN_SPEED", "TN_UD2", false, log);
        assertEquals(List.of("103", "104", "102"), ids(blob("TN_UD2", 2)));
        // Read from the stored series, partition 2 keeps link order 103, 104, 102, and link 103's
        // series again lacks the trailing pair.
        assertTrue(blob("TN_UD2", 2).get(1).startsWith("103 1:1:1,80 "));

        NDMTrafficWrapper.writeTrafficUserData("TN", 1, "08:00 AM", "10:00 AM", "TN_TRAFFIC", "TN_SPEED", "TN_UD3", false, log);
        NDMTrafficWrapper.writeTrafficUserData("TN", 1, "TN_TRAFFIC", "TN_SPEED", "TN_UD", false, log);
        // The 08:00 to 10:00 run gives a partition 2 BLOB equal to the whole-day run's.
        assertEquals(blob("TN_UD", 2), blob("TN_UD3", 2));

        exec("UPDATE TN_SPEED SET sunday_speed = 40");
        // Rewrites partition 2 alone after Sunday speeds became 40; the query below shows
        // partitions 0 and 1 still have their rows.
        NDMTrafficWrapper.writeTrafficUserDataForOnePartition("TN", 2, 1, "TN_TRAFFIC", "TN_SPEED", "TN_UD", log);
        assertEquals(List.of("0", "1", "2"), rows("SELECT partition_id FROM TN_UD ORDER BY 1"));
        assertTrue(blob("TN_UD", 2).get(2).startsWith("104 1:1:0,40 "));

        // an end before the start gives a negative buffer size, and the generator's Error escapes
        assertThrows(Error.class, () -> NDMTrafficWrapper.writeTrafficUserData("TN", 1, "10:00 AM", "08:00 AM", "TN_TRAFFIC",
                                                                               "TN_SPEED", "TN_UD4", false, log));
    }

    // ---------------------------------------------------------------- T2

    @Test
    void schemaCheckLogsBothTablesOrTheMissingOne() throws Exception {
        StringBuilder profiles = new StringBuilder();
        // Adds profile_1 to profile_7, so SP_HSNP has every column the check looks for and only
        // the table-exists and schema lines are logged.
        for (int i = 1; i <= 7; i++)
            profiles.append(", profile_").append(i).append(" number");
        exec("CREATE TABLE SP_HSNP (shp_id number, val_dir varchar2(1), spweekday number, spweekend number" + profiles + ")",
             "CREATE TABLE SP_HSPR (profile_id number, time_slot number, rel_sp number)");
        NDMTrafficWrapper.checkTablesAndSchemas("TN", 1, log);
        String text = Files.readString(Path.of(log));
        assertTrue(text.contains("Checking the schema of SP_HSNP") && text.contains("Checking the schema of SP_HSPR"), text);

        exec("DROP TABLE SP_HSPR");
        NDMTrafficWrapper.checkTablesAndSchemas("TN", 1, log);
        assertTrue(Files.readString(Path.of(log)).contains("does not exist!!"));

        // missing columns: each is logged and the check answers false
        exec("CREATE TABLE SP_HSPR (profile_id number)");
        // Calls the validator directly, because the wrapper returns no result; a table with only
        // profile_id must answer false.
        assertFalse(new TrafficDataValidator().checkTablesAndSchemas(conn, "TN", 1, log));
        text = Files.readString(Path.of(log));
        assertTrue(text.contains("SP_HSPR : Column TIME_SLOT is missing") && text.contains("SP_HSPR : Column REL_SP is missing"), text);
    }

    // ---------------------------------------------------------------- T3

    @Test
    void validationGivesEachLinksSpeedsAndAPartitionSummary() throws Exception {
        NDMTrafficWrapper.writeTrafficUserData("TN", 1, "TN_TRAFFIC", "TN_SPEED", "TN_UD", false, log);
        NDMTrafficWrapper.validateTrafficUserData("TN", "TN_UD", 1, 1, 1, "TN_CHECK", true, log);
        // Series lengths count index/speed pairs including the trailing one: weekday 1,33,41,0
        // gives 4 with speeds 90 to 18, weekend 1,0 gives 2 at 80.
        assertEquals(List.of("1 1 101 90 18 4 80 80 2", "1 1 102 90 18 4 80 80 2"),
                     rows("SELECT partition_id, sampling_id, link_id, max_speed_2, min_speed_2, length_2, max_speed_1, min_speed_1,"
                          + " length_1 FROM TN_CHECK ORDER BY 3"));

        NDMTrafficWrapper.validateTrafficUserData("TN", "TN_UD", 2, 1, 2, "TN_SUMMARY", true, log);
        // Summary for partition 2, sampling 1: 7 day patterns, 3 links (103, 104 and the in-link
        // 102) and the data version.
        assertEquals(List.of("2 1 7 3 11.2.0.3.1"), rows("SELECT * FROM TN_SUMMARY"));
    }

    // ---------------------------------------------------------------- T4

    @Test
    void translationGivesTheSeriesBackAsArrays() throws Exception {
        NDMTrafficWrapper.writeTrafficUserData("TN", 1, "TN_TRAFFIC", "TN_SPEED", "TN_UD", false, log);
        NDMTrafficWrapper.translateTrafficUserData("TN", "TN_UD", 1, 1, "TN_ARRAYS", 10, true, log);
        // Each series is split into its indexes and its speeds, so Monday's 1,90,33,18,41,90,0,90
        // becomes [1, 33, 41, 0] and [90, 18, 90, 90].
        assertEquals(List.of("101 [1, 33, 41, 0] [90, 18, 90, 90] [1, 0] [80, 80]", "102 [1, 33, 41, 0] [90, 18, 90, 90] [1, 0] [80, 80]"),
                     rows("SELECT link_id, index_array_2, speed_array_2, index_array_1, speed_array_1 FROM TN_ARRAYS ORDER BY 1"));

        NDMTrafficWrapper.translateAllTrafficUserDataBlobs("TN", "TN_UD", "TN_SERIES", 1, 10, log);
        // Link 102 appears twice, once from partition 1 and once as partition 2's in-link; 104
        // keeps its single Monday pair 0, 51.
        assertEquals(List.of("101 [1, 90, 33, 18, 41, 90, 0, 90]", "102 [1, 90, 33, 18, 41, 90, 0, 90]",
                             "102 [1, 90, 33, 18, 41, 90, 0, 90]", "103 [1, 90, 33, 18, 41, 90, 0, 90]", "104 [0, 51]"),
                     rows("SELECT link_id, speed_series_2 FROM TN_SERIES ORDER BY 1"));
    }

    @Test
    void singlePairLinksGoToTheByDayTable() throws Exception {
        NDMTrafficWrapper.writeTrafficUserData("TN", 1, "TN_TRAFFIC", "TN_SPEED", "TN_UD", false, log);
        NDMTrafficWrapper.translateAllTrafficUserDataBlobs("TN", "TN_UD", "TN_SERIES", "TN_BYDAY", 1, 10, log);
        // Given a by-day table, link 104, whose days are single pairs, lands there with its daily
        // speeds 50, 51 and 56 instead of in the series table.
        assertEquals(List.of("104 2 50 51 56"), rows("SELECT link_id, partition_id, sunday_speed, monday_speed, saturday_speed FROM TN_BYDAY"));
        assertEquals(List.of("101 1", "102 1", "102 2", "103 2"), rows("SELECT link_id, partition_id FROM TN_SERIES ORDER BY 1, 2"));

        // Translating only partition 2 with the flag set leaves TN_SERIES holding just that
        // partition's rows, while TN_BYDAY ends with two rows.
        NDMTrafficWrapper.translateTrafficUserDataBlobsForPartitionRange("TN", "TN_UD", "TN_SERIES", "TN_BYDAY", 2, 2, 1, 10, true, log);
        assertEquals(List.of("102 2 [1, 90, 33, 18, 41, 90, 0, 90]", "103 2 [1, 90, 33, 18, 41, 90, 0, 90]"),
                     rows("SELECT link_id, partition_id, speed_series_3 FROM TN_SERIES ORDER BY 1"));
        assertEquals(2, rows("SELECT 1 FROM TN_BYDAY").size());
    }

    // ---------------------------------------------------------------- T5

    @Test
    void timezoneUserDataLoadsAsEachLinksOffset() throws Exception {
        NDMTrafficWrapper.writeTrafficTimezoneUserData("TN");
        // One time-zone row per partition listed in TN_COV_PARTITIONS.
        assertEquals(List.of("1", "2"), rows("SELECT partition_id FROM TP_TZ_USER_DATA ORDER BY 1"));

        config("<linkUserData><column>LENGTH</column><column>SPEED_LIMIT</column></linkUserData>"
               + reader(2, "TrafficTimezoneUserDataIO", "<trafficTimeZoneBlobTableName>TP_TZ_USER_DATA</trafficTimeZoneBlobTableName>"));
        NetworkIO io = LODNetworkManager.getCachedNetworkIO(conn, "TN", "TN", null);
        // Category 2's first user-data value is the link's offset from TN_COVLINK_TZ$: 0 for link
        // 101, 2 for link 103.
        assertEquals(List.of(0, 2), List.of(io.readLogicalLinks(new long[] {101}, true)[0].getUserData(2).get(0),
                                            io.readLogicalLinks(new long[] {103}, true)[0].getUserData(2).get(0)));
    }

    // ---------------------------------------------------------------- T6

    @Test
    void routeCostsMoreInTheMorningPeakAndFollowsTheTimeZone() throws Exception {
        NDMTrafficWrapper.writeTrafficUserData("TN", 1, "TN_TRAFFIC", "TN_SPEED", "TN_UD", false, log);
        NDMTrafficWrapper.writeTrafficTimezoneUserData("TN");
        // Category 1 reads the traffic BLOBs of sampling 1 and category 2 the time zones; the
        // calculators below are given both category ids.
        String readers = "<linkUserData><column>LENGTH</column><column>SPEED_LIMIT</column></linkUserData>"
            + reader(1, "TemporalUserDataIOVersion2", "<temporalBlobTableName>TN_UD</temporalBlobTableName><samplingId>1</samplingId>")
            + reader(2, "TrafficTimezoneUserDataIO", "<trafficTimeZoneBlobTableName>TP_TZ_USER_DATA</trafficTimeZoneBlobTableName>");
        config(readers);

        // 900 m at 90 km/h take 36 s, at 18 km/h 180 s; 14 Dec 2026 is a Monday
        assertEquals(108, cost(new TrafficLinkCostCalculator("14 Dec 2026 03:00 AM", 1, 2)), 0.01);
        // link 103 (offset 2) looks its speed up two hours earlier: at 06:36, then at 08:31
        assertEquals(396, cost(new TrafficLinkCostCalculator("14 Dec 2026 08:30 AM", 1, 2)), 0.01);
        // At 10:30 links 101 and 102 take 36 s each; link 103, entered at 10:31:12, is looked up
        // at 08:31 and is slow: 36 + 36 + 180 = 252.
        assertEquals(252, cost(new TrafficLinkCostCalculator("14 Dec 2026 10:30 AM", 1, 2)), 0.01);

        // BLOBs of another data version load nothing: each link costs length / speed limit
        exec("UPDATE NDM_TRAFFIC_DATA_VERSION SET data_version = '11.2.0.2'");
        // The configuration is reloaded so the user data is read again under the changed version.
        config(readers);
        // Each link then costs 900 / 90 = 10, and three links give 30.
        assertEquals(30, cost(new TrafficLinkCostCalculator("14 Dec 2026 08:30 AM", 1, 2)), 0.01);
    }

    @Test
    void version3CalculatorGivesTheSameSlowAndFastTimes() throws Exception {
        NDMTrafficWrapper.writeTrafficUserData("TN", 1, "TN_TRAFFIC", "TN_SPEED", "TN_UD", false, log);
        NDMTrafficWrapper.writeTrafficTimezoneUserData("TN");
        config("<linkUserData><column>LENGTH</column><column>SPEED_LIMIT</column></linkUserData>"
               + reader(1, "TemporalUserDataIOVersion3", "<temporalBlobTableName>TN_UD</temporalBlobTableName><samplingId>1</samplingId>"
                        + "<trafficPatternChoice>1</trafficPatternChoice>")
               + reader(2, "TrafficTimezoneUserDataIO", "<trafficTimeZoneBlobTableName>TP_TZ_USER_DATA</trafficTimeZoneBlobTableName>"));

        assertEquals(108, cost(new TrafficLinkCostCalculatorv3("14 Dec 2026 03:00 AM", 1, 2)), 0.01);
        // this variant loads the time zones but reads none: link 103 is slow too
        assertEquals(540, cost(new TrafficLinkCostCalculatorv3("14 Dec 2026 08:30 AM", 1, 2)), 0.01);
    }

    // ---------------------------------------------------------------- T7

    @Test
    void incidentSlowsTheLinksAfterItInsideItsWindow() throws Exception {
        config("<linkUserData><column>LENGTH</column><column>SPEED_LIMIT</column></linkUserData>");
        // Links reached after the incident at node 2 within 3 hops get a speed factor: 0.2 for the
        // first, 0.4 for the next.
        Map<Long, Double> impacted = new TrafficImpactZones(conn, "TN").findImpactedLinks(new PointOnNet(2), 3);
        assertEquals(List.of(0.2, 0.4), List.of(impacted.get(102L), impacted.get(103L)));

        String file = dir.resolve("realtime.bin").toString();
        new RealTimeTrafficUpdateUserData("TN");
        // The real-time factors are written to a file, which category 4 then reads through the
        // configuration below.
        RealTimeTrafficUpdateUserData.writeTrafficUserData(conn, new PointOnNet[] {new PointOnNet(2)}, 3, file);
        config("<linkUserData><column>LENGTH</column><column>SPEED_LIMIT</column></linkUserData>"
               + reader(4, "RealTimeTrafficUserDataIO", "<realTimeUserDataFileName>" + file + "</realTimeUserDataFileName>"));
        // link 101 (before the incident, hop 0) keeps 0.95; 102 runs at 0.2, 103 at 0.4 of 90 km/h
        assertEquals(10 / 0.95 + 10 / 0.2 + 10 / 0.4, cost(new RealTimeTrafficLinkCostCalculator("01 Jan 2015 10:30 AM", 4, 3)), 0.01);
        // At 15:00 the factors do not apply, so the cost falls back to 10 per link: 30.
        assertEquals(30, cost(new RealTimeTrafficLinkCostCalculator("01 Jan 2015 03:00 PM", 4, 3)), 0.01);
    }

    // ---------------------------------------------------------------- the partition BLOB translator

    @Test
    void blobOfAnotherPartitionIsRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream holds only an ObjectOutputStream header and the int 1.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeInt(1);
        }
        // A partition stored as 1 must not be accepted when partition 2 is requested, so the
        // translator must throw LODNetworkException.
        assertThrows(LODNetworkException.class, () -> new TemporalPartitionBlobTranslator(1)
                .blobToPartition("TN", 2, 1, new ByteArrayInputStream(bytes.toByteArray()), true));
    }

    // ---------------------------------------------------------------- the network

    /**
     * Network TN: nodes 1-4 on a line, partitions {1, 2} and {3, 4}; links 101 (1->2), 102 (2->3,
     * level 2), 103 (3->4) of 900 m at 90 km/h with weekday series slow (18) from 08:00 to 10:00,
     * and the speed-table link 104 (4->3, 50..56 by day); link 103 lies in time zone offset 2.
     */
    private void network() throws Exception {
        // TN_TRAFFIC stores day series 1 to 7 as number arrays; series 1 and 7 carry the weekend
        // data and 2 to 6 the weekday data, as inserted below.
        exec("CREATE TABLE TN_NODE$ (node_id number)",
             "CREATE TABLE TN_PART$ (node_id number, partition_id number)",
             "CREATE TABLE TN_LINK$ (link_id number, start_node_id number, end_node_id number, length number, speed_limit number)",
             "CREATE TABLE TN_TRAFFIC (link_id number, spweekday number, spweekend number, speed_series_1 sdo_number_array,"
             + " speed_series_2 sdo_number_array, speed_series_3 sdo_number_array, speed_series_4 sdo_number_array,"
             + " speed_series_5 sdo_number_array, speed_series_6 sdo_number_array, speed_series_7 sdo_number_array,"
             + " snode_pid number, enode_pid number, sampling_id number, link_level number)",
             "CREATE TABLE TN_SPEED (link_id number, sunday_speed number, monday_speed number, tuesday_speed number,"
             + " wednesday_speed number, thursday_speed number, friday_speed number, saturday_speed number,"
             + " snode_pid number, enode_pid number, sampling_id number, link_level number)",
             "CREATE TABLE TN_COV_PARTITIONS (partition_id number)",
             "CREATE TABLE TN_COVLINK_TZ$ (link_id number, timezone number, partition_id number)");
        insert("user_sdo_network_metadata", "TN", "TN_NODE$", "TN_LINK$", "TN_PART$", "LENGTH", null);
        // Sampling 1 has 96 slots a day, so slot 33 starts at 08:00 and slot 41 at 10:00, with 7
        // day patterns and speeds in kmph.
        insert("ndm_traffic_metadata", "TN", 1, 96, 7, "kmph");
        for (int n = 1; n <= 4; n++) {
            insert("TN_NODE$", n);
            insert("TN_PART$", n, n <= 2 ? 1 : 2);
        }
        // Index/speed pairs: 90 from slot 1, 18 from slot 33 and 90 again from slot 41; the
        // weekend is 80 all day.
        Integer[] weekday = {1, 90, 33, 18, 41, 90}, weekend = {1, 80};
        // Each row is link id, start node, end node, start partition, end partition, link level.
        long[][] links = {{101, 1, 2, 1, 1, 1}, {102, 2, 3, 1, 2, 2}, {103, 3, 4, 2, 2, 1}};
        for (long[] l : links) {
            insert("TN_LINK$", l[0], l[1], l[2], 900, 90);
            insert("TN_TRAFFIC", l[0], 90, 80, weekend, weekday, weekday, weekday, weekday, weekday, weekend, l[3], l[4], 1, l[5]);
        }
        insert("TN_LINK$", 104, 4, 3, 900, 90);
        // The values run Sunday to Saturday, then the start and end partition, sampling id and
        // link level.
        insert("TN_SPEED", 104, 50, 51, 52, 53, 54, 55, 56, 2, 2, 1, 1);
        insert("TN_COV_PARTITIONS", 1);
        insert("TN_COV_PARTITIONS", 2);
        insert("TN_COVLINK_TZ$", 101, 0, 1);
        insert("TN_COVLINK_TZ$", 103, 2, 2);
        // insert does not commit, so the whole network becomes visible with this single commit.
        conn.commit();
    }

    // ---------------------------------------------------------------- helpers

    /** The cost of the route 1 -> 4 with the calculator on the analyst. */
    private double cost(LinkCostCalculator calculator) throws Exception {
        // The network IO comes from the manager's cache, so it reflects the configuration loaded
        // last.
        NetworkAnalyst analyst = LODNetworkManager.getNetworkAnalyst(LODNetworkManager.getCachedNetworkIO(conn, "TN", "TN", null));
        analyst.setLinkCostCalculators(new LinkCostCalculator[] {calculator});
        // Returns the first cost of the path from node 1 to node 4.
        return analyst.shortestPath(new PointOnNet(1), new PointOnNet(4), null).getCosts()[0];
    }

    private void config(String body) throws Exception {
        // Wraps the body in the configuration for network TN so it replaces what loadConfig held
        // for that network.
        String xml = "<LODConfigs><networkConfig><network>TN</network><LODConfig>" + body + "</LODConfig></networkConfig></LODConfigs>";
        LODNetworkManager.getConfigManager().loadConfig(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    private static String reader(int category, String className, String parameters) {
        // Every user-data reader is named by its simple class name inside the traffic package.
        return "<userDataIO><categoryId>" + category + "</categoryId><className>oracle.spatial.network.apps.traffic." + className
            + "</className><parameters>" + parameters + "</parameters></userDataIO>";
    }

    /**
     * Decodes a partition's traffic BLOB: the header "count version partition patterns links", then
     * per link "id day:count:values…" with the -999 ends left out.
     */
    private List<String> blob(String table, int partition) throws Exception {
        List<String> out = new ArrayList<>();
        // Only sampling 1 is read, and a missing row fails the test at the assertion below.
        try (PreparedStatement ps = conn.prepareStatement("SELECT blob FROM " + table + " WHERE partition_id = ? AND sampling_id = 1")) {
            ps.setInt(1, partition);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            Blob b = rs.getBlob(1);
            DataInputStream in = new DataInputStream(b.getBinaryStream());
            // The fields must be read in exactly the writer's order and widths; one misread shifts
            // every later value.
            int length = in.readInt();
            StringBuilder version = new StringBuilder();
            for (int i = 0; i < length; i++)
                version.append(in.readChar());
            int pid = in.readInt(), patterns = in.readInt(), links = in.readInt();
            out.add(length + " " + version + " " + pid + " " + patterns + " " + links);
            for (int l = 0; l < links; l++) {
                StringJoiner link = new StringJoiner(" ");
                link.add(String.valueOf(in.readLong()));
                for (int d = 0; d < patterns; d++) {
                    // Each day starts with a short day number and an int count, then short values
                    // ending at -999.
                    String day = in.readShort() + ":" + in.readInt() + ":";
                    StringJoiner values = new StringJoiner(",");
                    for (short v = in.readShort(); v != -999; v = in.readShort())
                        values.add(String.valueOf(v));
                    link.add(day + values);
                }
                out.add(link.toString());
            }
        }
        return out;
    }

    private static List<String> ids(List<String> blob) {
        List<String> ids = new ArrayList<>();
        // Skips the header line and keeps each link line's first token, its id.
        for (String link : blob.subList(1, blob.size()))
            ids.add(link.split(" ")[0]);
        return ids;
    }

    private void exec(String... sql) throws Exception {
        try (Statement s = conn.createStatement()) {
            for (String q : sql)
                s.execute(q);
        }
        // Commits once after all statements, so several DDL and DML lines act as one step.
        conn.commit();
    }

    private void insert(String table, Object... values) throws Exception {
        // One placeholder per value, so the caller must pass every column of the table in order.
        StringBuilder q = new StringBuilder("INSERT INTO " + table + " VALUES (");
        for (int i = 0; i < values.length; i++)
            q.append(i == 0 ? "?" : ", ?");
        try (PreparedStatement ps = conn.prepareStatement(q.append(")").toString())) {
            for (int i = 0; i < values.length; i++)
                ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        }
    }

    /** Each row's columns, numbers and number arrays written plainly, joined by spaces. */
    private List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                StringJoiner row = new StringJoiner(" ");
                // Every column is rendered, so expected strings follow the SELECT's column order.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    row.add(text(rs.getObject(i)));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private static String text(Object v) throws Exception {
        if (v instanceof Array) {
            StringJoiner values = new StringJoiner(", ", "[", "]");
            for (Object o : (Object[]) ((Array) v).getArray())
                values.add(text(o));
            return values.toString();
        }
        // Numbers are normalized so 90 and 90.00 both print as "90"; array elements go through the
        // same rule recursively.
        return v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros().toPlainString() : String.valueOf(v);
    }
}
