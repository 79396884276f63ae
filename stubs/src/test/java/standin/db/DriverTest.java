package standin.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLXML;
import java.sql.Statement;

import javax.xml.transform.dom.DOMSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleArray;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.pool.OracleDataSource;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.xml.parser.v2.XMLDocument;

/** The driver over H2: connections, users as schemas, values, statement kinds, metadata type names. */
class DriverTest {

    @BeforeAll
    static void database() throws Exception {
        System.setProperty("standin.db", Files.createTempDirectory("standin").resolve("spatial").toString());
        System.clearProperty("standin.db.user");
    }

    /** Each way the code opens a connection reaches the same database and the default user. */
    @Test
    void connectionsEachWayShareOneDatabase() throws Exception {
        // S/wfs/WFSAdmin.java:304-306
        DriverManager.registerDriver(new oracle.jdbc.driver.OracleDriver());
        OracleConnection admin = (OracleConnection) DriverManager.getConnection(
                "jdbc:oracle:thin:@dbhost.example:11010:rc5", "", "");
        try (Statement s = admin.createStatement()) {
            s.execute("CREATE TABLE shared_row (id NUMBER)");
            s.execute("INSERT INTO shared_row VALUES (7)");
        }
        admin.commit();
        OracleDataSource ds = new OracleDataSource();
        ds.setURL("jdbc:oracle:thin:@localhost:1521/spatial");
        ds.setUser("spatial");
        // In the real driver, defaultConnection() and the kprb URL work only inside the database's
        // own Java VM; here they, like the data source, open the same H2 database.
        Connection[] others = {ds.getConnection(), new OracleDriver().defaultConnection(),
            DriverManager.getConnection("jdbc:oracle:kprb:")};
        for (Connection c : others) {
            try (ResultSet rs = c.createStatement().executeQuery("SELECT id FROM shared_row")) {
                assertTrue(rs.next());
                assertEquals(7, rs.getInt(1));
            }
            assertEquals("SPATIAL", c.getSchema());
            assertSame(c, c.unwrap(OracleConnection.class)._getPC());
            c.close();
        }
        admin.close();
    }

    /** A GEO connection: USER, schema, user name, URL and GEO.-qualified names agree. */
    @Test
    void usersAreSchemas() throws Exception {
        String url = "jdbc:oracle:thin:geo/geo@localhost:1521:orcl";
        try (Connection geo = DriverManager.getConnection(url)) {
            geo.createStatement().execute("CREATE TABLE gc_country_profile (country_name VARCHAR2(60))");
            geo.createStatement().execute("INSERT INTO GEO.gc_country_profile VALUES ('US')");
            ResultSet rs = geo.createStatement().executeQuery("SELECT USER FROM DUAL");
            rs.next();
            assertEquals("GEO", rs.getString(1));
            assertEquals("GEO", geo.getSchema());
            assertEquals("GEO", geo.getMetaData().getUserName());
            assertEquals(url, geo.getMetaData().getURL());
        }
        try (Connection other = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:orcl", "scott", "x")) {
            ResultSet rs = other.createStatement().executeQuery("SELECT country_name FROM GEO.gc_country_profile");
            assertTrue(rs.next());
            assertEquals("US", rs.getString(1));
        }
    }

    /** EMPTY_BLOB() then SELECT ... FOR UPDATE: the stream written after the statement is closed is kept. */
    @Test
    void blobSelectedForUpdateWritesBack() throws Exception {
        try (Connection conn = new OracleDriver().defaultConnection()) {
            conn.createStatement().executeQuery("CREATE TABLE tlink_blob (partition_id NUMBER, blob BLOB)");
            // N/multimodal/MMTransferLinkBlobGenerator.java:236-269
            conn.setAutoCommit(false);
            PreparedStatement insert = conn.prepareStatement(
                    "INSERT INTO tlink_blob (partition_id, blob)  VALUES  (?, EMPTY_BLOB())");
            insert.setInt(1, 3);
            insert.executeUpdate();
            insert.close();
            PreparedStatement select = conn.prepareStatement(
                    "SELECT blob FROM tlink_blob WHERE partition_id = ?  FOR UPDATE");
            select.setInt(1, 3);
            ResultSet rs = select.executeQuery();
            rs.next();
            Blob blob = rs.getBlob(1);
            select.close();
            OutputStream outstream = blob.setBinaryStream(1);
            DataOutputStream dos = new DataOutputStream(outstream);
            dos.writeInt(3);
            dos.writeLong(42L);
            dos.close();
            conn.commit();
            ResultSet back = conn.createStatement().executeQuery("SELECT blob FROM tlink_blob");
            back.next();
            assertArrayEquals(new byte[] {0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 42}, back.getBytes(1));
        }
    }

    /** Collections: STRINGLIST back as String[], createARRAY(short[]) back as BigDecimal[], nesting as ARRAYs. */
    @Test
    void collectionsRoundTrip() throws Exception {
        try (Connection conn = new OracleDriver().defaultConnection()) {
            conn.createStatement().execute(
                    "CREATE TABLE coll (id NUMBER, names STRINGLIST, speeds SDO_NUMBER_ARRAY, lists STRINGLISTLIST)");
            OracleConnection oc = (OracleConnection) conn;
            // S/wfs/WFSUtil.java, N/traffic/TrafficDataValidator.java:893, S/wfs/WFSAdmin.java:3549-3551
            Array names = oc.createOracleArray("MDSYS.STRINGLIST", new Datum[] {new CHAR("a", CHAR.DEFAULT_CHARSET), null});
            Array lists = oc.createOracleArray("MDSYS.STRINGLISTLIST",
                    new Array[] {oc.createOracleArray("MDSYS.STRINGLIST", new String[] {"x", "y"})});
            PreparedStatement ps = conn.prepareStatement("INSERT INTO coll VALUES (?, ?, ?, ?)");
            ps.setInt(1, 1);
            ps.setArray(2, names);
            ps.setObject(3, oc.createARRAY("SDO_NUMBER_ARRAY", new short[] {5, 60}));
            ps.setObject(4, lists);
            ps.executeUpdate();
            ps.setInt(1, 2);
            ps.setObject(2, null);
            ps.setObject(3, oc.createARRAY("SDO_NUMBER_ARRAY", null));
            ps.setObject(4, null);
            ps.executeUpdate();
            ResultSet rs = conn.createStatement().executeQuery("SELECT names, speeds, lists FROM coll ORDER BY id");
            rs.next();
            assertArrayEquals(new String[] {"a", null}, (String[]) rs.getArray(1).getArray());
            assertArrayEquals(new BigDecimal[] {new BigDecimal(5), new BigDecimal(60)},
                    (BigDecimal[]) ((OracleArray) rs.getObject(2)).getArray());
            Object[] nested = (Object[]) rs.getArray("LISTS").getArray();
            assertArrayEquals(new String[] {"x", "y"}, (String[]) ((Array) nested[0]).getArray());
            rs.next();
            assertEquals(null, rs.getObject(3));
            // N/multimodal/MultimodalPrintUtility.java:1483-1491
            PreparedStatement prepstmt = conn.prepareStatement("SELECT id FROM coll WHERE "
                    + " id IN " + " (SELECT column_value FROM table(:varray)) ");
            ArrayDescriptor aDescriptor = ArrayDescriptor.createDescriptor("SDO_NUMBER_ARRAY", conn);
            prepstmt.setArray(1, new ARRAY(aDescriptor, conn, new long[] {2, 9}));
            ResultSet rslt = prepstmt.executeQuery();
            assertTrue(rslt.next());
            assertEquals(2, rslt.getLong(1));
            assertFalse(rslt.next());
        }
    }

    /** XML written as S/wfs/servlet/WFSServlet.java:544-546, read back as the parser stand-in's DOM. */
    @Test
    void sqlxmlReadsBackAsXMLDocument() throws Exception {
        try (Connection conn = new OracleDriver().defaultConnection()) {
            conn.createStatement().execute("CREATE TABLE ft_desc (id NUMBER, xsd XMLTYPE)");
            PreparedStatement ps = conn.prepareStatement("INSERT INTO ft_desc VALUES (1, ?)");
            SQLXML sqlxml = conn.createSQLXML();
            sqlxml.setString("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><xsd:element name=\"a\"/></xsd:schema>");
            ps.setSQLXML(1, sqlxml);
            ps.executeUpdate();
            ResultSet rs = conn.prepareStatement("SELECT xsd FROM ft_desc").executeQuery();
            rs.next();
            XMLDocument doc = (XMLDocument) rs.getSQLXML(1).getSource(DOMSource.class).getNode();
            assertEquals("http://www.w3.org/2001/XMLSchema", doc.getDocumentElement().getNamespaceURI());
        }
    }

    /** SELECT * ... WHERE ROWNUM < 1 (S/wfs/db/DBUtil.java:1593-1609) reports the host's type names. */
    @Test
    void metadataGivesHostTypeNames() throws Exception {
        try (Connection conn = new OracleDriver().defaultConnection()) {
            conn.createStatement().execute(
                    "CREATE TABLE roads (name VARCHAR2(40), lanes NUMBER, geom SDO_GEOMETRY, doc XMLTYPE)");
            ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM " + "ROADS" + " WHERE ROWNUM < 1");
            ResultSetMetaData meta = rs.getMetaData();
            assertEquals("VARCHAR2", meta.getColumnTypeName(1));
            assertEquals(40, meta.getPrecision(1));
            assertEquals("NUMBER", meta.getColumnTypeName(2));
            assertEquals("MDSYS.SDO_GEOMETRY", meta.getColumnTypeName(3));
            assertEquals(0, meta.getPrecision(3));
            assertEquals("SYS.XMLTYPE", meta.getColumnTypeName(4));
            assertTrue(rs instanceof OracleResultSet);
        }
    }

    /** Calls in the code's forms run the procedure class on the calling connection, with binds and OUT values. */
    @Test
    void callsRouteToProcedureClasses() throws Exception {
        try (Connection conn = new OracleDriver().defaultConnection()) {
            conn.createStatement().execute("CREATE TABLE registered (owner VARCHAR2(30), table_name VARCHAR2(30))");
            conn.setAutoCommit(false);
            // S/wfs/db/DBUtil.java:1335
            CallableStatement cs = conn.prepareCall("{CALL mdsys.standin_test.registerFeatureTable(?, ?)}");
            cs.setString(1, "SPATIAL");
            cs.setString(2, "ROADS");
            cs.execute();
            ResultSet rs = conn.createStatement().executeQuery("SELECT owner || '.' || table_name FROM registered");
            assertTrue(rs.next());
            assertEquals("SPATIAL.ROADS", rs.getString(1));
            conn.rollback();
            // S/wfs/LockFeature.java:134-136
            cs = (OracleCallableStatement) conn.prepareCall("begin ? := " + "MDSYS.STANDIN_TEST." + "generateTokenId; end;");
            cs.registerOutParameter(1, java.sql.Types.VARCHAR);
            cs.execute();
            assertEquals("token-1", cs.getString(1));
            // S/wfs/db/DBUtil.java:1350-1373: named arguments, a literal null
            cs = conn.prepareCall("{CALL mdsys.STANDIN_TEST.publishFeatureType(" + "dataSrc                 => ?,"
                    + "schemaLocation          => null," + "isGML3                  => ?," + "ftName                  => ?)}");
            cs.setString(1, "SPATIAL.ROADS");
            cs.setInt(2, 1);
            cs.setString(3, "Roads");
            cs.execute();
            assertEquals("SPATIAL.ROADS|Roads|null|1", STANDIN_TEST.published);
            // S/wcs/dao/DBDAO.java:48: OUT VARCHAR at 6, OUT BLOB at 7
            cs = conn.prepareCall("{CALL MDSYS.STANDIN_TEST.getCoverage(?,?,?,?,?,?,?)}");
            for (int i = 1; i <= 5; i++) {
                cs.setString(i, "v" + i);
            }
            cs.registerOutParameter(6, java.sql.Types.VARCHAR);
            cs.registerOutParameter(7, java.sql.Types.BLOB);
            cs.execute();
            assertEquals("v5;v2", cs.getString(6));
            assertArrayEquals(new byte[] {1, 2, 3}, cs.getBlob(7).getBytes(1, 3));
        }
    }

    /** DDL and DML sent through executeQuery (N/multimodal/MultimodalUserDataGeneratorVersion1.java:447-475) run. */
    @Test
    void ddlThroughExecuteQueryRuns() throws Exception {
        try (Connection conn = new OracleDriver().defaultConnection()) {
            conn.createStatement().execute("CREATE TABLE links_clean (link_id NUMBER, link_type NUMBER, "
                    + "start_node_id NUMBER, end_node_id NUMBER, cost NUMBER, route_id NUMBER)");
            conn.createStatement().execute("INSERT INTO links_clean VALUES (1, 2, 3, 4, 5.5, 6)");
            conn.createStatement().execute("CREATE TABLE ltemp (x NUMBER)");
            String LTemp = "ltemp";
            String linkTableClean = "links_clean";
            String[] texts = {"DROP TABLE " + LTemp + " PURGE",
                "CREATE TABLE " + LTemp + " (link_id number, link_type number, start_node_id number, end_node_id number, "
                    + "cost number, route_id number) ",
                "INSERT INTO " + LTemp + " (link_id, link_type, start_node_id, end_node_id, cost, route_id)  SELECT "
                    + "t1.link_id,t1.link_type,t1.start_node_id,t1.end_node_id,t1.cost, t1.route_id " + " FROM "
                    + linkTableClean + " t1 "};
            for (String text : texts) {
                PreparedStatement ps3 = conn.prepareStatement(text);
                ResultSet rs3 = ps3.executeQuery();
                assertFalse(rs3.next());
                rs3.close();
                ps3.close();
            }
            ResultSet rs = conn.createStatement().executeQuery("SELECT cost FROM ltemp WHERE route_id = 6");
            assertTrue(rs.next());
            assertEquals(5.5, rs.getDouble(1));
        }
    }
}
