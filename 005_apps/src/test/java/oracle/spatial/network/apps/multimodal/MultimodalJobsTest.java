/*
 * Runs each multimodal job through NDMMultimodalWrapper on a small network the test builds in a
 * fresh database, then checks the rows or user data the job wrote. Every test gets its own
 * temporary directory, which is set as standin.db before connect() opens the connection and hands
 * it to the wrapper. User data written by a job is checked by loading an LOD configuration that
 * names a reader class and its table, then reading nodes and links through the cached NetworkIO.
 * The link-building jobs need the pre-link user data written and its configuration loaded first.
 * After them the test opens a new connection before querying, and close() skips a connection
 * already closed.
 */
package oracle.spatial.network.apps.multimodal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.LogicalPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.NodeCostCalculator;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.UserData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The multimodal jobs M0-M10, run as the database host runs them (setConnection, then the static
 * wrapper call) on the H2 database stand-in, each on a small network the test makes.
 */
class MultimodalJobsTest {
    /**
     * A new directory per test, so each test starts with an empty database.
     */
    @TempDir
    Path dir;
    /**
     * open() replaces this and the wrapper's connection together, so both refer to the same one.
     */
    Connection conn;

    @BeforeEach
    void connect() throws Exception {
        // Set before open() so that the connection below lands in this test's directory.
        System.setProperty("standin.db", dir.resolve("db").toString());
        conn = open();
    }

    @AfterEach
    void close() throws Exception {
        if (!conn.isClosed())
            conn.close();
    }

    private static Connection open() throws Exception {
        // The URL names no database; the location comes from the standin.db property.
        Connection c = DriverManager.getConnection("jdbc:oracle:kprb:");
        // Nothing the helpers insert is committed until a network builder calls conn.commit() at
        // its end.
        c.setAutoCommit(false);
        // The jobs take no connection argument, so each newly opened connection must be registered
        // here as well.
        NDMMultimodalWrapper.setConnection(c);
        return c;
    }

    // ---------------------------------------------------------------- M0

    @Test
    void loadConfigRejectsAMalformedDocument() throws Exception {
        // An unclosed document is reported as an LODNetworkException, not as a raw parser error.
        assertThrows(LODNetworkException.class, () -> NDMMultimodalWrapper.loadConfig(clob("<LODConfigs><networkConfig>")));
    }

    // ---------------------------------------------------------------- M1, M1b

    @Test
    void multimodalUserDataHasSortedSchedulesAndServiceLinks() throws Exception {
        mmNetwork();
        // Two rows come out, as many as MM_NET has partitions.
        NDMMultimodalWrapper.writeMultimodalUserData("MM_NET", "MULTIMODAL_COMPONENT_METADATA", "MM_UD", 2);
        assertEquals(2, count("MM_UD"));

        // Reads category 1 through MultimodalUserDataIOVersion1 from the MM_UD table just written.
        config("MM_NET", null, null, 1, "MultimodalUserDataIOVersion1", "multimodalBlobTableName", "MM_UD");
        NetworkIO io = LODNetworkManager.getCachedNetworkIO(conn, "MM_NET", "MM_NET", null);
        // Node 2's first user data value is a map from schedule number to a map from hour to
        // departure times.
        Map schedules = (Map) io.readLogicalNodes(new long[] {2}, true)[0].getCategorizedUserData().getUserData(1).get(0);
        // Stored as 08:40, 08:10, the hour 8 times come back sorted.
        assertEquals(List.of("08:10:00", "08:40:00"), times((Date[]) ((Map) schedules.get((short) 1)).get((short) 8)));
        // Node 2's second schedule column is null, so schedule 2 has no key at all.
        assertNull(schedules.get((short) 2));
        UserData link = io.readLogicalLinks(new long[] {11}, true)[0].getCategorizedUserData().getUserData(1);
        assertEquals(List.of(1, 1.0, 1), List.of(link.get(0), link.get(1), link.get(2)));
    }

    @Test
    void componentUserDataKeepsEachLinksType() throws Exception {
        busComponent();
        // Two rows, as the BUS component has two partitions.
        NDMMultimodalWrapper.writeComponentUserData("MM_NET", "BUS", "BUS_UD", 1);
        assertEquals(2, count("BUS_UD"));

        config("BUS", null, null, 1, "MultimodalUserDataIOVersion1", "multimodalBlobTableName", "BUS_UD");
        NetworkIO io = LODNetworkManager.getCachedNetworkIO(conn, "BUS", "BUS", null);
        Map schedules = (Map) io.readLogicalNodes(new long[] {1}, true)[0].getCategorizedUserData().getUserData(1).get(0);
        // Departures 09:10 and 08:10 are stored in that order; hours() flattens the hour keys 8
        // and 9 into 08:10, 09:10.
        assertEquals(List.of("08:10:00", "09:10:00"), times(hours((Map) schedules.get((short) 1))));
        LogicalLink[] links = io.readLogicalLinks(new long[] {31, 32}, true);
        // Both links keep link type 2, and link 31's third value is its route id 7.
        assertEquals(List.of(2, 2, 7), List.of(links[0].getUserData(1).get(0), links[1].getUserData(1).get(0), links[0].getUserData(1).get(2)));
    }

    // ---------------------------------------------------------------- M2, M5

    @Test
    void preTransferLinkUserDataTypesBaseServiceAndConnectLinks() throws Exception {
        mmNetwork();
        // One row per partition of MM_NET.
        NDMMultimodalWrapper.writePreTLinkUserData("MM_NET", "MM_PRET_UD");
        assertEquals(2, count("MM_PRET_UD"));

        config("MM_NET", null, null, 1, "PreTLinkUserDataIO", "tLinkBlobTableName", "MM_PRET_UD");
        NetworkIO io = LODNetworkManager.getCachedNetworkIO(conn, "MM_NET", "MM_NET", null);
        LogicalLink[] links = io.readLogicalLinks(new long[] {1, 11, 21}, true);
        // Base link 1, service link 11 and connect link 21 get types 0, 1 and 2, their types in
        // MM_LINK_TYPE$.
        assertEquals(List.of(0, 1, 2), List.of(links[0].getUserData(1).get(0), links[1].getUserData(1).get(0), links[2].getUserData(1).get(0)));
        LogicalNode[] nodes = io.readLogicalNodes(new long[] {2, 3}, true);
        // Stop node 2 carries a value, while node 3, not a service node, has no category 1 user
        // data.
        assertEquals(1.0, nodes[0].getCategorizedUserData().getUserData(1).get(0));
        assertNull(nodes[1].getCategorizedUserData().getUserData(1));
    }

    @Test
    void transferLinksJoinServiceNodesOverWalkAndConnectLinks() throws Exception {
        mmNetwork();
        NDMMultimodalWrapper.writePreTLinkUserData("MM_NET", "MM_PRET_UD");
        NDMMultimodalWrapper.loadConfig(clob(configXml("MM_NET", null, null, 1, "PreTLinkUserDataIO", "tLinkBlobTableName", "MM_PRET_UD")));
        // 20 is the limit on the walking cost and 0.5 goes into s: 2 to 4 walks 2->3 (10) then
        // connect 3->4 (5), cost 15; 4 to 6 walks 4->5 then 5->6, also 15.
        NDMMultimodalWrapper.createTransferLinks("MM_NET", "MM_NET", "MM_TLINK$", 20, 0.5);

        // A fresh connection for the queries, registered with the wrapper as well.
        conn = open();
        // the bus link 2->4 (cost 1) is not taken; 2->6 and 6->2 cost 30, over the limit
        assertEquals(List.of("2 4 15 0.5", "4 2 15 0.5", "4 6 15 0.5", "6 4 15 0.5"),
                     rows("SELECT start_node_id, end_node_id, cost, s FROM MM_TLINK$ ORDER BY 1, 2"));
        // Node n lies at x = 10(n-1), so the link from 2 to 4 runs through nodes 2, 3 and 4 at x =
        // 10, 20 and 30.
        assertArrayEquals(new double[] {10, 0, 20, 0, 30, 0}, geometry("SELECT geometry FROM MM_TLINK$ WHERE start_node_id = 2").getOrdinatesArray());
    }

    // ---------------------------------------------------------------- M3, M7

    @Test
    void preInterRouteLinkUserDataGivesEachStopsRouteDirectionAndType() throws Exception {
        transitNetwork();
        NDMMultimodalWrapper.writePreInterRouteLinkUserData("MM_NET", "TR", "TR_SERVICE_NODE$", "TR_LINK$", "TR_PART$",
                                                            1000, 0, 0, 0, "TR_IR_UD");
        assertEquals(2, count("TR_IR_UD"));

        config("TR", null, null, 1, "MMInterRouteLinkUserDataIO", "tLinkBlobTableName", "TR_IR_UD");
        NetworkIO io = LODNetworkManager.getCachedNetworkIO(conn, "TR", "TR", null);
        UserData stop = io.readLogicalNodes(new long[] {3}, true)[0].getCategorizedUserData().getUserData(1);
        // Stop 3 gives route 2, direction 3 % 2 = 1 from its stop map row, and node type 2.
        assertEquals(List.of(2, 1, 2), List.of(stop.get(0), stop.get(1), stop.get(2)));
        // Link 2 keeps its link type 3.
        assertEquals(3, io.readLogicalLinks(new long[] {2}, true)[0].getUserData(1).get(0));
    }

    @Test
    void interRouteLinksJoinTheTwoRoutes() throws Exception {
        transitNetwork();
        NDMMultimodalWrapper.writePreInterRouteLinkUserData("MM_NET", "TR", "TR_SERVICE_NODE$", "TR_LINK$", "TR_PART$",
                                                            1000, 0, 0, 0, "TR_IR_UD");
        NDMMultimodalWrapper.loadConfig(clob(configXml("TR", null, null, 1, "MMInterRouteLinkUserDataIO", "tLinkBlobTableName", "TR_IR_UD")));
        // Each cost is a sum of link costs: 1 to 3 rides 1->2 (5) then transfers 2->3 (2) for 7,
        // and 3 to 1 rides 3->4 (5) then transfers 4->1 (3) for 8, all within the limit 10.
        NDMMultimodalWrapper.createInterRouteLinks("MM_NET", "TR", "TR", "TR_IRLINK$", 10, 2.0);

        // the type 0 link 1->3 is not taken; from each stop only the cheapest link is kept
        assertEquals(List.of("1 3 1 2 7", "2 3 1 2 2", "3 1 2 1 8", "4 1 2 1 3"),
                     rows("SELECT start_node_id, end_node_id, start_route_id, end_route_id, cost FROM TR_IRLINK$ ORDER BY 1"));
        // The link from 1 to 3 passes stop 2: x = 0, 10, 20.
        assertArrayEquals(new double[] {0, 0, 10, 0, 20, 0},
                          geometry("SELECT geometry FROM TR_IRLINK$ WHERE start_node_id = 1").getOrdinatesArray());
    }

    // ---------------------------------------------------------------- M4

    @Test
    void connectLinksSplitEachBaseLinkAtItsStop() throws Exception {
        exec("CREATE TABLE ROAD_NODE$ (node_id number, geometry sdo_geometry)",
             "CREATE TABLE ROAD_LINK$ (link_id number, start_node_id number, end_node_id number, s number)",
             "CREATE TABLE BUS_SPLIT_LINK$ (node_id number, link_id number, node_geometry sdo_geometry,"
             + " geometry_1 sdo_geometry, geometry_2 sdo_geometry)");
        // Names ROAD_LINK$ and ROAD_NODE$ as the base network of MM_NET.
        insert("multimodal_aggr_net_metadata", "MM_NET", "ROAD_LINK$", "ROAD_NODE$");
        insert("ROAD_NODE$", 1, point(0, 0));
        insert("ROAD_NODE$", 2, point(10, 0));
        // Base link 100 runs from node 1 at (0,0) to node 2 at (10,0); -100 is the same link
        // reversed.
        insert("ROAD_LINK$", 100, 1, 2, 5);
        insert("ROAD_LINK$", -100, 2, 1, 5);
        // Stop 50 lies on the link itself and has no split geometries.
        insert("BUS_SPLIT_LINK$", 50, 100, point(4, 0), null, null);
        // Stop 60 lies off the link, with pieces from node 1 up to (0,4) and from (10,4) down to
        // node 2.
        insert("BUS_SPLIT_LINK$", 60, 100, point(3, 4), line(0, 0, 0, 4), line(10, 4, 10, 0));
        conn.commit();
        // Stop 50 splits link 100 at x = 4, giving costs 4 and 6; stop 60's costs are each piece's
        // length plus the straight distance from the stop to that piece's end, 4 + 3 = 7 and 4 + 7
        // = 11. Base nodes get type 1, the stop type 2, and s 5 is copied from the base link.
        NDMMultimodalWrapper.createConnectLinks("MM_NET", "BUS", "BUS_CONNECT_LINK$");

        // node link start end start-type end-type cost s; the reverse link -100 gives the pieces reversed
        assertEquals(List.of("50 -100 2 50 1 2 6 5", "50 -100 50 1 2 1 4 5", "50 100 1 50 1 2 4 5", "50 100 50 2 2 1 6 5",
                             "60 -100 2 60 1 2 11 5", "60 -100 60 1 2 1 7 5", "60 100 1 60 1 2 7 5", "60 100 60 2 2 1 11 5"),
                     rows("SELECT node_id, link_id, start_node_id, end_node_id, start_node_type, end_node_type, cost, s"
                          + " FROM BUS_CONNECT_LINK$ ORDER BY 1, 2, 3"));
    }

    // ---------------------------------------------------------------- M6

    @Test
    void tripGeometryRunsThroughTheStopsInOrder() throws Exception {
        exec("CREATE TABLE TRIP_NODE$ (node_id number, geometry sdo_geometry)",
             "CREATE TABLE TRIPS (trip_id number, stop_sequence number, node_id number)");
        // TRIP registers only a node table; its link and partition columns stay null.
        insert("user_sdo_network_metadata", "TRIP", "TRIP_NODE$", null, null, null, null);
        for (int i = 1; i <= 3; i++)
            insert("TRIP_NODE$", i, point(i, 10 * i));
        // Trip 7's stops are inserted out of sequence order.
        insert("TRIPS", 7, 2, 3);
        insert("TRIPS", 7, 1, 1);
        insert("TRIPS", 7, 3, 2);
        // Trip 8 has a single stop.
        insert("TRIPS", 8, 1, 2);
        conn.commit();
        NDMMultimodalWrapper.computeGeometryForTrips("TRIP", "TRIPS", "TRIP_GEOM");

        // Only trip 7 gets a row; trip 8, with one stop, gets none.
        assertEquals(List.of("7"), rows("SELECT trip_id FROM TRIP_GEOM"));
        // Sorted by stop_sequence, trip 7 visits nodes 1, 3, 2, at (1,10), (3,30), (2,20).
        assertArrayEquals(new double[] {1, 10, 3, 30, 2, 20}, geometry("SELECT geometry FROM TRIP_GEOM").getOrdinatesArray());
    }

    // ---------------------------------------------------------------- M8, M9

    private static final long M = 1000000000006L, W = 3000000000001L, X = 2000000000008L, Y = 2000000000009L;

    @Test
    void preMMTransferLinkUserDataGivesEachLinksTypeAndCost() throws Exception {
        aggregateNetwork();
        NDMMultimodalWrapper.writePreMMTLinkUserData("AGG", "AGG_PRE_UD");
        // Two rows, one per partition {M, W} and {X, Y}.
        assertEquals(2, count("AGG_PRE_UD"));

        config("AGG", null, null, 1, "MMPreTransferLinkUserDataIO", "tLinkBlobTableName", "AGG_PRE_UD");
        LogicalLink[] links = LODNetworkManager.getCachedNetworkIO(conn, "AGG", "AGG", null).readLogicalLinks(new long[] {2, 4}, true);
        // Link 2 (W->X) gives type 3 and cost 4.0, link 4 (M->Y) gives type 2 and cost 1.0.
        assertEquals(List.of(3, 4.0, 2, 1.0), List.of(links[0].getUserData(1).get(0), links[0].getUserData(1).get(1),
                                                   links[1].getUserData(1).get(0), links[1].getUserData(1).get(1)));
    }

    @Test
    void mmTransferLinksReachEachRouteOfTheEndSubnetwork() throws Exception {
        aggregateNetwork();
        NDMMultimodalWrapper.writePreMMTLinkUserData("AGG", "AGG_PRE_UD");
        NDMMultimodalWrapper.loadConfig(clob(configXml("AGG", null, null, 1, "MMPreTransferLinkUserDataIO", "tLinkBlobTableName", "AGG_PRE_UD")));
        // 20 and 2.0; the 2.0 shows up in s and divides the length: M to X goes M->W (3) and W->X
        // (4), length 7, cost 7 / 2.0 = 3.5; M to Y goes M->W then W->Y (10), length 13, cost 6.5,
        // shorter than 15 through X. Start network 1 and end network 2 are the ids of METRO and
        // BUS.
        NDMMultimodalWrapper.createMMTransferLinks("AGG", "METRO", "BUS", "AGG_MMTLINK$", 20, 2.0);

        // A fresh connection for the query, registered with the wrapper as well.
        conn = open();
        // the type 2 link M->Y (cost 1) is not taken
        assertEquals(List.of(M + " " + X + " 7 3.5 2 1 2 1 5", M + " " + Y + " 13 6.5 2 1 2 1 5"),
                     rows("SELECT start_node_id, end_node_id, length, cost, s, start_network_id, end_network_id, link_level, link_type"
                          + " FROM AGG_MMTLINK$ ORDER BY 2"));
    }

    // ---------------------------------------------------------------- the writers without a job

    @Test
    void transferLinkBlobKeepsEachLinksTypeAndWritersReportTheirFailures() throws Exception {
        busComponent();
        MMTransferLinkBlobGenerator generator = new MMTransferLinkBlobGenerator();
        // One BLOB per partition of BUS, written into BUS_TL.
        generator.writeTransferLinkBlobForAllPartition(conn, "BUS", "BUS_TL");
        // partition 1: its internal link 31, then link 32 leaving it (id, start, end, type, cost, route)
        try (Statement s = conn.createStatement(); ResultSet r = s.executeQuery("SELECT blob FROM BUS_TL WHERE partition_id = 1")) {
            r.next();
            // The BLOB is read back as plain DataInput values, in the order they were written.
            DataInputStream in = new DataInputStream(r.getBlob(1).getBinaryStream());
            // The two leading ints read 1 and 2, the second matching the two link records read
            // next.
            assertEquals(List.of(1, 2), List.of(in.readInt(), in.readInt()));
            List<String> links = new ArrayList<>();
            for (int i = 0; i < 2; i++)
                links.add(in.readLong() + " " + in.readLong() + " " + in.readLong() + " " + in.readInt() + " " + in.readDouble() + " " + in.readInt());
            // Both links keep type 2 and their costs 600 and 120.
            assertEquals(List.of("31 1 2 2 600.0 0", "32 2 3 2 120.0 0"), links);
        }
        // Given a table the test never creates, the single-partition writer throws a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> generator.writeTransferLinkBlob(conn, "BUS", "NO_LINKS", "BUS_TL", 1));
        // For an unknown network the user data writer lets the SQLException pass out.
        assertThrows(SQLException.class, () -> new MultimodalUserDataWriter().writeMultimodalUserDataForAllPartition(conn, "NO_NET", "NO_UD"));
    }

    // ---------------------------------------------------------------- M10

    @Test
    void routingWaitsForTheScheduledDepartureAndPrintsTheTrip() throws Exception {
        busComponent();
        NDMMultimodalWrapper.writeComponentUserData("MM_NET", "BUS", "BUS_UD", 1);
        // linkUserData loads the COST and S columns as link user data for the cost calculators.
        config("BUS", null, "<column>COST</column><column>S</column>", 1, "MultimodalUserDataIOVersion1", "multimodalBlobTableName", "BUS_UD");

        NetworkIO io = LODNetworkManager.getCachedNetworkIO(conn, "BUS", "BUS", null);
        LogicalPath path = route(io);
        assertArrayEquals(new long[] {1, 2, 3}, path.getNodeIds());
        // Leaving at 08:00 with the first departure at 08:10, the wait at node 1 costs 600 s.
        assertEquals(600, path.getCostsAtNodes()[0][0]);
        // The total of 1320 s is 600 of waiting + 600 on link 31 + 120 on link 32.
        assertEquals(1320, path.getCosts()[0]);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Prints the trip from start time 08:00:00 into a byte buffer so the text can be checked.
        MultimodalPrintUtility.print(conn, io, new PrintStream(out, true), "MM_NET", path, 0, false, 0, false, "08:00:00", 0, "");
        String printed = out.toString();
        // The stop name comes from BUS_STOP_NODE_ID_MAP and R7 from BUS_ROUTE$.
        assertTrue(printed.contains("Drive/Walk to\nMain Street\nBoard Route R7 (Inbound)\nDep. Time : 08:10:00"), printed);
        // Arrival at 08:22 is departure 08:10 + 600 s + 120 s.
        assertTrue(printed.contains("Get down at Harbour\nAt 08:22:00"), printed);
    }

    @Test
    void routingFindsTheSameRouteOnANetworkReadThroughTheBlobTranslator() throws Exception {
        busComponent();
        NDMMultimodalWrapper.writeComponentUserData("MM_NET", "BUS", "BUS_UD", 1);
        // Points BUS at a partition BLOB table, which partitionBlob fills below.
        exec("CREATE TABLE BUS_PBLOB$ (link_level number, partition_id number, blob BLOB)",
             "UPDATE user_sdo_network_metadata SET partition_blob_table_name = 'BUS_PBLOB$' WHERE network = 'BUS'");
        // Partition 1 holds nodes 1 and 2, sees node 3 of partition 2 as external, and lists both
        // links.
        partitionBlob(1, new long[] {1, 2, 3}, new int[] {1, 1, 2}, new long[][] {{31, 1, 2, 600}, {32, 2, 3, 120}});
        // Partition 2 holds node 3, sees node 2, and lists only link 32, which reaches it.
        partitionBlob(2, new long[] {3, 2}, new int[] {2, 1}, new long[][] {{32, 2, 3, 120}});
        conn.commit();
        // Naming MMBlobTranslator makes partitions load from the BLOBs instead of the tables.
        config("BUS", "oracle.spatial.network.apps.multimodal.MMBlobTranslator", null, 1, "MultimodalUserDataIOVersion1",
               "multimodalBlobTableName", "BUS_UD");

        LogicalPath path = route(LODNetworkManager.getCachedNetworkIO(conn, "BUS", "BUS", null));
        // The translator must map the stored link ids back to 31 and 32.
        assertArrayEquals(new long[] {31, 32}, path.getLinkIds());
        // The same wait and total as when the network is read from its tables.
        assertEquals(600, path.getCostsAtNodes()[0][0]);
        assertEquals(1320, path.getCosts()[0]);
    }

    /** The host's part of a multimodal route: calculators on the analyst, then the shortest path from 1 to 3. */
    private static LogicalPath route(NetworkIO io) throws Exception {
        NetworkAnalyst analyst = LODNetworkManager.getNetworkAnalyst(io);
        // One link and one node calculator, so each cost array below has a single entry at index
        // 0.
        analyst.setLinkCostCalculators(new LinkCostCalculator[] {new MultimodalLinkCostCalculatorVersion1(0, 1)});
        analyst.setNodeCostCalculators(new NodeCostCalculator[] {
            new MultimodalNodeCostCalculatorVersion1("10 Dec 2026 08:00:00 AM", 1)}); // a Thursday
        // From node 1 to node 3.
        return analyst.shortestPath(new PointOnNet(1), new PointOnNet(3), null);
    }

    // ---------------------------------------------------------------- the networks

    /**
     * Six nodes on a line, two partitions (1-3, 4-6); stops 2 (route 1), 4 and 6 (route 2). Walk
     * links (type 0) 1->2, 2<->3, 4<->5; connect links (type 2) 3<->4, 5<->6; bus links (type 1)
     * 2->4 (route 1) and 4->6 (route 2).
     */
    private void mmNetwork() throws Exception {
        // MM_LINK$ holds every link of all three kinds; each kind also goes into its own table.
        exec("CREATE TABLE MM_NODE$ (node_id number, geometry sdo_geometry)",
             "CREATE TABLE MM_PART$ (node_id number, partition_id number)",
             "CREATE TABLE MM_LINK$ (link_id number, start_node_id number, end_node_id number, cost number, geometry sdo_geometry)",
             "CREATE TABLE MM_BASE_LINK$ (link_id number, start_node_id number, end_node_id number, length number)",
             "CREATE TABLE MM_SERVICE_LINK$ (link_id number, start_node_id number, end_node_id number, cost number, route_id number)",
             "CREATE TABLE MM_CONNECT_LINK$ (link_id number, start_node_id number, end_node_id number, cost number)",
             "CREATE TABLE MM_SERVICE_NODE$ (node_id number, route_id number, node_type number)",
             "CREATE TABLE MM_LINK_TYPE$ (link_id number, link_type number)",
             "CREATE TABLE MM_NODE_SCH$ (node_id number, schedule_1 sdo_string_array, schedule_2 sdo_string_array)");
        // MM_NET names COST as its cost column.
        insert("user_sdo_network_metadata", "MM_NET", "MM_NODE$", "MM_LINK$", "MM_PART$", "COST", null);
        insert("ndm_multimodal_metadata", "MM_NET", "MM_SERVICE_NODE$", "MM_SERVICE_LINK$", "MM_BASE_LINK$", "MM_CONNECT_LINK$",
               null, null, null, "MM_NODE_SCH$", "MM_LINK$", "MM_LINK_TYPE$");
        insert("multimodal_component_metadata", "MM_NET", "MM_NET", "MM_LINK$", "MM_SERVICE_NODE$", "MM_SERVICE_LINK$",
               "MM_CONNECT_LINK$", "MM_NODE_SCH$", "MM_LINK_TYPE$", null, null);
        insert("ndm_component_network_metadata", "MM_NET", "MM_NET", "MM_LINK$", 1);
        // Nodes 1-3 go to partition 1, nodes 4-6 to partition 2.
        for (int n = 1; n <= 6; n++) {
            insert("MM_NODE$", n, point(10 * (n - 1), 0));
            insert("MM_PART$", n, n <= 3 ? 1 : 2);
        }
        // Each row is id, start, end and cost; service rows add the route id.
        long[][] base = {{1, 1, 2, 10}, {2, 2, 3, 10}, {3, 3, 2, 10}, {4, 4, 5, 10}, {5, 5, 4, 10}};
        long[][] service = {{11, 2, 4, 1, 1}, {12, 4, 6, 1, 2}};
        long[][] connect = {{21, 3, 4, 5}, {22, 4, 3, 5}, {23, 5, 6, 5}, {24, 6, 5, 5}};
        // links == base compares references, so each array picks its own table and link type (0
        // base, 1 service, 2 connect).
        for (long[][] links : new long[][][] {base, service, connect})
            for (long[] l : links) {
                insert(links == base ? "MM_BASE_LINK$" : links == service ? "MM_SERVICE_LINK$" : "MM_CONNECT_LINK$",
                       links == service ? new Object[] {l[0], l[1], l[2], l[3], l[4]} : new Object[] {l[0], l[1], l[2], l[3]});
                // The geometry runs from the start node's x to the end node's: link 11 from (10,0)
                // to (30,0).
                insert("MM_LINK$", l[0], l[1], l[2], l[3], line(10 * (l[1] - 1), 0, 10 * (l[2] - 1), 0));
                insert("MM_LINK_TYPE$", l[0], links == base ? 0 : links == service ? 1 : 2);
            }
        // Columns: node, route, node type.
        insert("MM_SERVICE_NODE$", 2, 1, 2);
        insert("MM_SERVICE_NODE$", 4, 2, 2);
        insert("MM_SERVICE_NODE$", 6, 2, 2);
        // Stored out of order, so sorting by the writer shows in the result.
        insert("MM_NODE_SCH$", 2, new String[] {"08:40:00", "08:10:00"}, null);
        // Node 4 has both schedule columns, node 2 only the first.
        insert("MM_NODE_SCH$", 4, new String[] {"08:20:00"}, new String[] {"10:00:00"});
        conn.commit();
    }

    /**
     * Component BUS of MM_NET: stop 1 (route 7, departures 08:10 and 09:10 on weekdays) -> 2 -> 3,
     * partitions {1, 2} and {3}; links 31 (600 s) and 32 (120 s) of type 2.
     */
    private void busComponent() throws Exception {
        exec("CREATE TABLE BUS_NODE$ (node_id number, geometry sdo_geometry)",
             "CREATE TABLE BUS_PART$ (node_id number, partition_id number)",
             "CREATE TABLE BUS_LINK$ (link_id number, start_node_id number, end_node_id number, cost number, link_type number,"
             + " route_id number, s number)",
             "CREATE TABLE BUS_NODE_SCH$ (node_id number, schedule_1 sdo_string_array)",
             "CREATE TABLE BUS_STOP_NODE_ID_MAP (node_id number, route_id number, direction_id number, stop_id number, stop_name varchar2(40))",
             "CREATE TABLE BUS_ROUTE$ (route_id number, route_short_name varchar2(10))");
        insert("user_sdo_network_metadata", "BUS", "BUS_NODE$", "BUS_LINK$", "BUS_PART$", "COST", null);
        insert("multimodal_component_metadata", "MM_NET", "BUS", "BUS_LINK$", null, null, null, "BUS_NODE_SCH$", "BUS_LINK_TYPE$",
               "BUS_ROUTE$", "BUS_STOP_NODE_ID_MAP");
        for (int n = 1; n <= 3; n++) {
            insert("BUS_NODE$", n, point(n, 0));
            insert("BUS_PART$", n, n <= 2 ? 1 : 2);
        }
        // Columns: id, start, end, cost, link type, route, s.
        insert("BUS_LINK$", 31, 1, 2, 600, 2, 7, 1);
        insert("BUS_LINK$", 32, 2, 3, 120, 2, 7, 1);
        // Stored out of order and checked sorted.
        insert("BUS_NODE_SCH$", 1, new String[] {"09:10:00", "08:10:00"});
        // Direction 0 on route 7; the names appear in the printed trip.
        insert("BUS_STOP_NODE_ID_MAP", 1, 7, 0, 1, "Main Street");
        insert("BUS_STOP_NODE_ID_MAP", 2, 7, 0, 2, "Market");
        insert("BUS_STOP_NODE_ID_MAP", 3, 7, 0, 3, "Harbour");
        insert("BUS_ROUTE$", 7, "R7");
        conn.commit();
    }

    /**
     * Two routes of four stops on a line: route 1 (stops 1, 2, partition 1), route 2 (3, 4,
     * partition 2). Ride links (type 1) 1->2, 3->4; transfer links (type 3) 2->3, 4->1; a type 0
     * link 1->3.
     */
    private void transitNetwork() throws Exception {
        exec("CREATE TABLE TR_NODE$ (node_id number, route_id number, geometry sdo_geometry)",
             "CREATE TABLE TR_PART$ (node_id number, partition_id number)",
             "CREATE TABLE TR_LINK$ (link_id number, link_type number, start_node_id number, end_node_id number, cost number,"
             + " route_id number, geometry sdo_geometry)",
             "CREATE TABLE TR_SERVICE_NODE$ (node_id number, route_id number, node_type number)",
             "CREATE TABLE TR_STOP_NODE_ID_MAP (node_id number, direction_id number, stop_id number)",
             "CREATE TABLE TR_ROUTE$ (route_id number)");
        insert("user_sdo_network_metadata", "TR", "TR_NODE$", "TR_LINK$", "TR_PART$", "COST", null);
        insert("multimodal_component_metadata", "MM_NET", "TR", "TR_LINK$", "TR_SERVICE_NODE$", "TR_SERVICE_LINK$", "TR_CONNECT_LINK$", null, null,
               "TR_ROUTE$", "TR_STOP_NODE_ID_MAP");
        for (int n = 1; n <= 4; n++) {
            // Nodes 1-2 are on route 1 and 3-4 on route 2; each route is also its own partition.
            int route = n <= 2 ? 1 : 2;
            insert("TR_NODE$", n, route, point(10 * (n - 1), 0));
            insert("TR_PART$", n, route);
            insert("TR_SERVICE_NODE$", n, route, 2);
            // Direction n % 2 (1 for nodes 1 and 3), stop id 100 + n.
            insert("TR_STOP_NODE_ID_MAP", n, n % 2, 100 + n);
        }
        insert("TR_ROUTE$", 1);
        insert("TR_ROUTE$", 2);
        // Each row: id, type, start, end, cost, route.
        long[][] links = {{1, 1, 1, 2, 5, 1}, {2, 3, 2, 3, 2, 0}, {3, 1, 3, 4, 5, 2}, {4, 0, 1, 3, 1, 0}, {5, 3, 4, 1, 3, 0}};
        for (long[] l : links)
            insert("TR_LINK$", l[0], l[1], l[2], l[3], l[4], l[5], line(10 * (l[2] - 1), 0, 10 * (l[3] - 1), 0));
        conn.commit();
    }

    /**
     * Aggregate network AGG with global node ids: metro stop 5 (M, subnetwork 1) -> W -> bus stops
     * 7 (X, route 100) and 8 (Y, route 200) of subnetwork 2; links M->W (type 1, 3), W->X (type 3,
     * 4), W->Y (type 1, 10), X->Y (type 1, 8) and the type 2 link M->Y (1). Partitions {M, W} and {X, Y}.
     */
    private void aggregateNetwork() throws Exception {
        exec("CREATE TABLE AGG_NODE$ (node_id number)",
             "CREATE TABLE AGG_PART$ (node_id number, partition_id number)",
             "CREATE TABLE AGG_LINK$ (link_id number, link_type number, start_node_id number, end_node_id number, cost number)",
             "CREATE TABLE METRO_SERVICE_NODE$ (node_id number)",
             "CREATE TABLE BUS_NODE$ (node_id number)",
             "CREATE TABLE BUS_ROUTE$ (route_id number)",
             "CREATE TABLE METRO_BUS_STOP_NODE_ID_MAP (node_id number, route_id number)");
        insert("user_sdo_network_metadata", "AGG", "AGG_NODE$", "AGG_LINK$", "AGG_PART$", "COST", null);
        // Two components of AGG: METRO and BUS.
        insert("multimodal_component_metadata", "AGG", "METRO", null, "METRO_SERVICE_NODE$", null, null, null, null, null, null);
        insert("multimodal_component_metadata", "AGG", "BUS", null, "BUS_SERVICE_NODE$", null, null, null, null, "BUS_ROUTE$", null);
        // METRO gets network id 1 and BUS 2, which become the start and end network ids of the MM
        // transfer links.
        insert("ndm_component_network_metadata", "AGG", "METRO", null, 1);
        insert("ndm_component_network_metadata", "AGG", "BUS", null, 2);
        insert("ndm_aggr_network_metadata", "AGG", "AGG_LINK$", null);
        long[] nodes = {M, W, X, Y};
        for (int i = 0; i < nodes.length; i++) {
            insert("AGG_NODE$", nodes[i]);
            // M and W go to partition 1, X and Y to partition 2.
            insert("AGG_PART$", nodes[i], i < 2 ? 1 : 2);
        }
        // Columns: id, type, start, end, cost.
        insert("AGG_LINK$", 1, 1, M, W, 3);
        insert("AGG_LINK$", 2, 3, W, X, 4);
        insert("AGG_LINK$", 3, 1, W, Y, 10);
        insert("AGG_LINK$", 4, 2, M, Y, 1);
        insert("AGG_LINK$", 5, 1, X, Y, 8);
        insert("METRO_SERVICE_NODE$", 5);
        insert("BUS_NODE$", 7);
        insert("BUS_NODE$", 8);
        insert("BUS_ROUTE$", 100);
        insert("BUS_ROUTE$", 200);
        // Stops 7 and 8 map to routes 100 and 200.
        insert("METRO_BUS_STOP_NODE_ID_MAP", 7, 100);
        insert("METRO_BUS_STOP_NODE_ID_MAP", 8, 200);
        conn.commit();
    }

    /**
     * Writes the partition BLOB that MMBlobTranslator reads: its stamp, then the nodes (stored id =
     * id - 1, partition = pid - 1) and links (stored id = id - 1625034688), each link with a
     * category 0 record (cost, speed 1).
     */
    private void partitionBlob(int pid, long[] nodes, int[] nodePids, long[][] links) throws Exception {
        // Written through ObjectOutputStream in the fixed field order the translator reads;
        // changing the order or width of one field shifts every later one.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeChars("TRANSLATOR");
            // The translator name goes in as its length, then its chars.
            out.writeInt("PartitionBlobTranslator11gR2".length());
            out.writeChars("PartitionBlobTranslator11gR2");
            out.writeBoolean(true);
            // Local nodes are those whose partition is pid: {1,1,2} for partition 1 gives 2 local
            // and 1 external.
            int local = 0;
            for (int p : nodePids)
                local += p == pid ? 1 : 0;
            // Counts: local nodes, external nodes, links, then three zero counts; both callers
            // list the local nodes first, matching these counts.
            for (int count : new int[] {local, nodes.length - local, links.length, 0, 0, 0})
                out.writeInt(count);
            for (int i = 0; i < nodes.length; i++) {
                // Node record: stored id, a double, a flag, stored partition, three ints and a
                // null object.
                out.writeLong(nodes[i] - 1);
                out.writeDouble(0);
                out.writeBoolean(false);
                out.writeInt(nodePids[i] - 1);
                out.writeInt(-1);
                out.writeInt(0);
                out.writeInt(0);
                out.writeObject(null);
            }
            for (long[] l : links) {
                // Link record: stored id, an int, stored start and end, cost, two flags and the
                // category 0 data.
                out.writeLong(l[0] - 1625034688);
                out.writeInt(1);
                out.writeLong(l[1] - 1);
                out.writeLong(l[2] - 1);
                out.writeDouble(l[3]);
                out.writeBoolean(false);
                out.writeBoolean(false);
                // Written as an object, so the reader gets cost and speed 1.0 back.
                out.writeObject(new LinkData(l[3], 1.0));
            }
        }
        // One row per partition, at link level 1.
        insert("BUS_PBLOB$", 1, pid, bytes.toByteArray());
    }

    /** Category 0 of a link as the multimodal cost calculator reads it: (cost, speed). */
    static class LinkData implements UserData {
        private static final long serialVersionUID = 1L;
        private final Object[] values;

        LinkData(Object... values) {
            // Keeps the array it is given: varargs callers get a fresh one, but a caller passing
            // an array shares it.
            this.values = values;
        }

        public Object get(int i) {
            return values[i];
        }

        public void set(int i, Object v) {
            // Writes through to the held array.
            values[i] = v;
        }

        public int getNumberOfUserData() {
            return values.length;
        }

        public Object clone() {
            // Copies the array, so set on a clone leaves this one alone; the elements themselves
            // are shared.
            return new LinkData(values.clone());
        }
    }

    // ---------------------------------------------------------------- helpers

    private void config(String network, String translator, String columns, int category, String reader, String parameter,
                        String table) throws Exception {
        NDMMultimodalWrapper.loadConfig(clob(configXml(network, translator, columns, category, reader, parameter, table)));
    }

    private static String configXml(String network, String translator, String columns, int category, String reader,
                                    String parameter, String table) {
        // The translator and linkUserData elements appear only when given; the reader class name
        // is prefixed with this package.
        return "<LODConfigs><networkConfig><network>" + network + "</network><LODConfig>"
            + (translator == null ? "" : "<partitionBlobTranslator>" + translator + "</partitionBlobTranslator>")
            + (columns == null ? "" : "<linkUserData>" + columns + "</linkUserData>")
            + "<userDataIO><categoryId>" + category + "</categoryId><className>oracle.spatial.network.apps.multimodal." + reader
            + "</className><parameters><" + parameter + ">" + table + "</" + parameter + "></parameters></userDataIO>"
            + "</LODConfig></networkConfig></LODConfigs>";
    }

    private Clob clob(String text) throws Exception {
        // Made on the test connection, which is also the wrapper's.
        Clob c = conn.createClob();
        c.setString(1, text);
        return c;
    }

    private void exec(String... sql) throws Exception {
        try (Statement s = conn.createStatement()) {
            for (String q : sql)
                s.execute(q);
        }
    }

    private void insert(String table, Object... values) throws Exception {
        // No column list: values fill the table's columns in order, so their count must match the
        // table.
        StringBuilder q = new StringBuilder("INSERT INTO " + table + " VALUES (");
        for (int i = 0; i < values.length; i++)
            q.append(i == 0 ? "?" : ", ?");
        try (PreparedStatement ps = conn.prepareStatement(q.append(")").toString())) {
            for (int i = 0; i < values.length; i++)
                ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        }
    }

    private int count(String table) throws Exception {
        // COUNT(*) comes back from rows() as a string.
        return Integer.parseInt(rows("SELECT COUNT(*) FROM " + table).get(0));
    }

    /** Each row's columns, numbers written plainly, joined by spaces. */
    private List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                StringJoiner row = new StringJoiner(" ");
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    // A Number becomes a plain string without trailing zeros, so 15.0 prints as 15
                    // and 3.50 as 3.5 whatever the column type; other values go through
                    // String.valueOf.
                    row.add(v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros().toPlainString() : String.valueOf(v));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private JGeometry geometry(String sql) throws Exception {
        try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            // Fails the test when the query finds no row.
            assertTrue(rs.next());
            return JGeometry.loadJS((Struct) rs.getObject(1));
        }
    }

    private Struct point(double x, double y) throws Exception {
        // A single point with SRID 0.
        return JGeometry.storeJS(new JGeometry(2001, 0, new int[] {1, 1, 1}, new double[] {x, y}), conn);
    }

    private Struct line(double... xy) throws Exception {
        // Two ordinates per vertex, SRID 0.
        return JGeometry.storeJS(JGeometry.createLinearLineString(xy, 2, 0), conn);
    }

    private static Date[] hours(Map byHour) {
        List<Date> all = new ArrayList<>();
        // The TreeMap sorts the hour keys, so times come out hour by hour, each hour's array in
        // its own order.
        for (Object h : new java.util.TreeMap(byHour).values())
            all.addAll(List.of((Date[]) h));
        return all.toArray(new Date[0]);
    }

    private static List<String> times(Date[] dates) {
        List<String> times = new ArrayList<>();
        for (Date d : dates)
            times.add(new SimpleDateFormat("HH:mm:ss").format(d));
        return times;
    }
}
