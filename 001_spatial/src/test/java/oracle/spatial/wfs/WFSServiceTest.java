/*
 * Runs the WFS service end to end over HTTP against a live database, checking both the responses
 * and the service's own tables. The @BeforeAll hook creates a ROADS table with three line
 * features. The ordered tests then publish it through the console and exercise GetCapabilities,
 * DescribeFeatureType, GetFeature, filters, locking and transactions. The tests share database
 * state and must run in @Order sequence: test 1 publishes the Roads and Roads10 types that later
 * tests query, test 10 deletes row 2, and locks taken in one test are still held in the next. The
 * get, post and wfs helpers send requests, ids pulls feature ids out of responses, and count reads
 * one integer back over JDBC.
 */
package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.ws.common.WebApp;

/**
 * The WFS jobs of the started program: the real web.xml and context.xml on an embedded Tomcat, over
 * a fresh stand-in database holding the test's ROADS table (published as myns:Roads 1.1.0 and
 * myns:Roads10 1.0.0).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WFSServiceTest {
    /**
     * Every direct JDBC connection in this class uses this URL and the SPATIAL account, the same
     * owner the console is told to publish from, so the checks see the rows the service reads.
     */
    static final String DB_URL = "jdbc:oracle:thin:@localhost:1521/spatial";
    /**
     * Namespace given to the console on every publish; features therefore come back under the myns
     * prefix, and the capabilities check looks for an xmlns:myns declaration carrying this value.
     */
    static final String NS = "http://example.com/myns";
    /**
     * Attributes shared by the root element of every POSTed request: the wfs, ogc, gml and myns
     * prefix declarations plus service="WFS". Test 3 shows that a different service value is
     * rejected with status 400.
     */
    static final String XMLNS = "xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:ogc=\"http://www.opengis.net/ogc\""
            + " xmlns:gml=\"http://www.opengis.net/gml\" xmlns:myns=\"" + NS + "\" service=\"WFS\"";
    /**
     * Temporary directory created once in start; later tests write schema, description and logging
     * files into it.
     */
    static Path dir;
    /**
     * Root URL of the running web app; get and post append each path and query to it.
     */
    static String base;
    /**
     * One client shared by every request in the class.
     */
    static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // Read before the table exists, so each test knows where to send its requests.
        base = WebApp.get().base;
        dir = Files.createTempDirectory("wfs");
        // The connection and statement are closed when setup ends; the rows are inserted before
        // any test runs.
        try (Connection c = DriverManager.getConnection(DB_URL, "SPATIAL", "x"); Statement s = c.createStatement()) {
            // The column definitions feed the published schema: the schema checks expect NAME as a
            // string of maxLength 40 and the nullable LANES as optional and nillable.
            s.execute("create table ROADS(ID NUMBER PRIMARY KEY, NAME VARCHAR2(40) NOT NULL, LANES NUMBER, OPENED DATE, GEOM SDO_GEOMETRY)");
            // Registers GEOM with SRID 4326, the same srid that publish sends to the console.
            s.execute("insert into MDSYS.ALL_SDO_GEOM_METADATA (OWNER, TABLE_NAME, COLUMN_NAME, SRID) values ('SPATIAL', 'ROADS', 'GEOM', 4326)");
            PreparedStatement ps = c.prepareStatement("insert into ROADS values (?, ?, ?, ?, ?)");
            // Each row holds ID, NAME, LANES, an OPENED date string, and the four ordinates of a
            // two-point line. Row 1 runs (0,0)-(2,2), row 2 runs (5,5)-(6,7), and row 3 runs
            // (20,20)-(21,21). Every spatial expectation below is traced from these ordinates.
            Object[][] rows = {{1, "Main St", 2, "2001-05-01", new double[]{0, 0, 2, 2}},
                    {2, "Side Rd", 1, "2010-01-01", new double[]{5, 5, 6, 7}}, {3, "Far Way", 4, "2020-01-01", new double[]{20, 20, 21, 21}}};
            for (Object[] r : rows) {
                // Parameters 1 to 3 are ID, NAME and LANES, in the column order of the insert.
                for (int i = 0; i < 3; i++) ps.setObject(i + 1, r[i]);
                // Date.valueOf expects yyyy-mm-dd, the form the rows use.
                ps.setDate(4, java.sql.Date.valueOf((String) r[3]));
                // Builds a 2D line string (gtype 2002) with element info 1,2,1: it starts at
                // ordinate 1 and is a line of straight segments. storeJS turns it into a database
                // object for this connection.
                ps.setObject(5, JGeometry.storeJS(new JGeometry(2002, 4326, new int[]{1, 2, 1}, (double[]) r[4]), c));
                ps.execute();
            }
        }
    }

    /**
     * Plain GET of a path and query under base; callers read the body or the headers.
     */
    static HttpResponse<String> get(String pathAndQuery) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + pathAndQuery)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Sends the body with the given Content-Type and returns the whole response, so callers can
     * check the status.
     */
    static HttpResponse<String> post(String path, String contentType, String body) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Posts WFS XML and returns only the body. The status is dropped, so the tests detect failures
     * by looking for ExceptionReport or exception codes in the text.
     */
    static String wfs(String request) throws Exception {
        return post("/wfs", "text/xml", request).body();
    }

    /**
     * Builds the console's publish request for the ROADS table with columns ID, NAME, LANES,
     * OPENED and GEOM, with NAME mandatory. Only the action, the WFS version and the feature type
     * name vary between calls.
     */
    static String publish(String action, String version, String name) throws Exception {
        String xml = "<r><feature action=\"" + action + "\" srid=\"4326\"><version>" + version + "</version><owner>SPATIAL</owner>"
                + "<namespaceURL>" + NS + "</namespaceURL><namespaceAlias>myns</namespaceAlias><featureName>" + name + "</featureName>"
                + "<spatialColumnName>GEOM</spatialColumnName><tableName>ROADS</tableName><isFeatureConstructor>TRUE</isFeatureConstructor>"
                + "<descriptionFile/><descriptionXSDFile/><objectType>TABLE</objectType><cmStr>ID,NAME,LANES,OPENED,GEOM</cmStr>"
                + "<mandatoryColumnInfoStr>NAME</mandatoryColumnInfoStr><customSrsNamePrefixes/></feature></r>";
        // The XML travels form-encoded in the xmlRequest field. The trimmed body is compared with
        // "SUCCESS" by the callers.
        return post("/wfsconsole?request=PublishFeature", "application/x-www-form-urlencoded",
                "xmlRequest=" + URLEncoder.encode(xml, StandardCharsets.UTF_8)).body().trim();
    }

    /**
     * Returns the first column of the first row. It is used both for count(*) queries and to read
     * back a single FEATURETYPEID.
     */
    static int count(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(DB_URL, "SPATIAL", "x"); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** The gml:id / fid values of the features, in document order. */
    static String ids(String collection) {
        // Joins every match with commas. Three members with ids 1, 2 and 3 give "1,2,3", and a
        // response with no ids gives "".
        StringBuilder b = new StringBuilder();
        // Matches the gml:id attributes of 1.1.0 output and the fid attributes of 1.0.0 output, so
        // one helper serves both versions. It also picks up the ogc:FeatureId fid attributes
        // inside SOAP and filter echoes.
        Matcher m = Pattern.compile("(?:gml:id|fid)=\"([^\"]*)\"").matcher(collection);
        while (m.find()) b.append(b.length() == 0 ? "" : ",").append(m.group(1));
        return b.toString();
    }

    // ---- publish a table, GetCapabilities, DescribeFeatureType ----

    @Test
    @Order(1)
    void publishAndUnpublishThroughTheConsole() throws Exception {
        // Publishing must write three kinds of metadata rows, and unpublishing must remove all of
        // them.
        assertEquals("SUCCESS", publish("PublishFeature", "1.1.0", "Roads"));
        assertEquals(1, count("select count(*) from MDSYS.WFS_FEATURETYPE$ where FEATURETYPENAME = 'Roads'"));
        // Five tag rows, as many as the columns named in cmStr.
        assertEquals(5, count("select count(*) from MDSYS.WFS_FEATURETYPETAGS$"));
        // The lock-enabled table is recorded as OWNER.TABLE.
        assertEquals(1, count("select count(*) from MDSYS.WFS_LOCK_ENABLED_TABLES$ where TABLE_NAME = 'SPATIAL.ROADS'"));
        // Unpublishing leaves all three tables empty, not just the Roads rows, since only one type
        // was published at this point.
        assertEquals("SUCCESS", publish("UnpublishFeature", "1.1.0", "Roads"));
        assertEquals(0, count("select count(*) from MDSYS.WFS_FEATURETYPE$"));
        assertEquals(0, count("select count(*) from MDSYS.WFS_FEATURETYPETAGS$"));
        assertEquals(0, count("select count(*) from MDSYS.WFS_LOCK_ENABLED_TABLES$"));
        // the types the later jobs read
        assertEquals("SUCCESS", publish("PublishFeature", "1.1.0", "Roads"));
        // A second type over the same table at version 1.0.0. Capabilities then list each type
        // only under its own version.
        assertEquals("SUCCESS", publish("PublishFeature", "1.0.0", "Roads10"));
    }

    @Test
    @Order(2)
    void listsTablesWithTheirPublishedFeatures() throws Exception {
        // The console's table listing is JSON. ROADS must be flagged as published, with its five
        // columns and one geometry column.
        String json = post("/wfsconsole?request=GetAllTablesAndFeatures", "application/x-www-form-urlencoded", "").body();
        assertTrue(json.contains("\"published\":\"true\",\"tableName\":\"ROADS\""), json);
        assertTrue(json.contains("\"columnNames\":\"ID,NAME,LANES,OPENED,GEOM\",\"geometryColCount\":1"), json);
    }

    /**
     * One capabilities request reused as a plain POST, inside a SOAP envelope, and with a wrong
     * service value.
     */
    static final String GETCAP = "<wfs:GetCapabilities xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:ows=\"http://www.opengis.net/ows\""
            + " service=\"WFS\" version=\"1.1.0\"><ows:AcceptVersions><ows:Version>1.1.0</ows:Version></ows:AcceptVersions></wfs:GetCapabilities>";

    @Test
    @Order(3)
    void getCapabilitiesByGetPostAndSoap() throws Exception {
        // Matching "myns:Roads<" with the trailing "<" keeps it from matching "myns:Roads10<". The
        // check thus proves that the 1.1.0 list holds Roads and not Roads10.
        String caps = get("/wfs?SERVICE=WFS&REQUEST=GetCapabilities&VERSION=1.1.0").body();
        assertTrue(caps.contains("myns:Roads<") && !caps.contains("myns:Roads10<") && caps.contains("xmlns:myns=\"" + NS), caps);
        assertTrue(get("/wfs?SERVICE=WFS&REQUEST=GetCapabilities&VERSION=1.0.0").body().contains("myns:Roads10<"));
        assertTrue(wfs(GETCAP).contains("myns:Roads<"));
        // A request sent in a SOAP envelope gets its answer wrapped in an envelope too.
        String soap = wfs("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + GETCAP + "</S:Body></S:Envelope>");
        assertTrue(soap.contains("Envelope") && soap.contains("myns:Roads<"), soap);
        // service="X" must fail with HTTP 400 and an exception report whose locator names the
        // service attribute.
        HttpResponse<String> bad = post("/wfs", "text/xml", GETCAP.replace("service=\"WFS\"", "service=\"X\""));
        assertEquals(400, bad.statusCode());
        assertTrue(bad.body().contains("ExceptionReport") && bad.body().contains("locator=\"service\""), bad.body());
    }

    /**
     * Checks shared by every Roads or Roads10 schema. The element carries the given name with a
     * type called nameType in some prefix, substitutes for gml:_Feature, extends
     * AbstractFeatureType and has a geometry property. NAME is a string restricted to 40
     * characters, and LANES is optional and nillable.
     */
    static void assertRoadsSchema(String xsd, String name) {
        // (?s) lets .* cross line breaks, so the type pattern matches anywhere in a multi-line
        // schema.
        assertTrue(xsd.contains("name=\"" + name + "\"") && xsd.matches("(?s).*type=\"\\w+:" + name + "Type\".*") && xsd.contains("gml:_Feature"), xsd);
        assertTrue(xsd.contains("gml:AbstractFeatureType") && xsd.contains("GeometryPropertyType"), xsd);
        assertTrue(xsd.contains("<xsd:element name=\"NAME\"><xsd:simpleType><xsd:restriction base=\"xsd:string\"><xsd:maxLength value=\"40\"/>"), xsd);
        assertTrue(xsd.contains("<xsd:element minOccurs=\"0\" name=\"LANES\" nillable=\"true\""), xsd);
    }

    @Test
    @Order(4)
    void describeFeatureTypeByNameIsStoredAndReused() throws Exception {
        // The first DescribeFeatureType by name stores the generated schema in
        // DESCRIBEFEATURETYPE, which the next line counts.
        assertRoadsSchema(get("/wfs?SERVICE=WFS&VERSION=1.1.0&REQUEST=DescribeFeatureType&TYPENAME=myns:Roads").body(), "Roads");
        assertEquals(1, count("select count(*) from MDSYS.WFS_FEATURETYPE$ where DESCRIBEFEATURETYPE is not null"));
        // With no TYPENAME, version 1.1.0 still answers with the Roads schema, the only type
        // published at that version.
        assertRoadsSchema(get("/wfs?SERVICE=WFS&VERSION=1.1.0&REQUEST=DescribeFeatureType").body(), "Roads");
    }

    @Test
    @Order(5)
    void describeFeatureTypeById() throws Exception {
        // count reads the id of Roads10 here, not a count.
        int id = count("select FEATURETYPEID from MDSYS.WFS_FEATURETYPE$ where FEATURETYPENAME = 'Roads10'");
        // Describing by FEATURETYPEID at 1.0.0 must store a second schema, so two rows have one
        // afterwards.
        assertRoadsSchema(get("/wfs?SERVICE=WFS&VERSION=1.0.0&REQUEST=DescribeFeatureType&FEATURETYPEID=" + id).body(), "Roads10");
        assertEquals(2, count("select count(*) from MDSYS.WFS_FEATURETYPE$ where DESCRIBEFEATURETYPE is not null"));
    }

    @Test
    @Order(6)
    void describeFeatureTypeByPost() throws Exception {
        String req = "<wfs:DescribeFeatureType " + XMLNS + " version=\"1.1.0\"><wfs:TypeName>myns:Roads</wfs:TypeName></wfs:DescribeFeatureType>";
        assertRoadsSchema(wfs(req), "Roads");
        // An unpublished type name must give an exception report and no Roads schema.
        String unknown = wfs(req.replace("myns:Roads", "myns:Rivers"));
        assertTrue(unknown.contains("ExceptionReport") && !unknown.contains("RoadsType"), unknown);
    }

    // ---- GetFeature ----

    @Test
    @Order(7)
    void getFeatureByKvp() throws Exception {
        // Base query that the BBOX, FILTER, SORTBY, FEATUREID and SRSNAME variants below extend.
        String kvp = "/wfs?SERVICE=WFS&VERSION=1.1.0&REQUEST=GetFeature&TYPENAME=myns:Roads";
        HttpResponse<String> all = get(kvp);
        // 1.1.0 output is served with a GML 3.1.1 content type.
        assertTrue(all.headers().firstValue("Content-Type").orElse("").contains("gml/3.1.1"));
        // All three rows are returned, and the bounding envelope reaches 21 21 from row 3's end
        // point.
        assertTrue(all.body().contains("numberOfFeatures=\"3\"") && all.body().contains("<gml:upperCorner>21.0 21.0</gml:upperCorner>"), all.body());
        // gml:id equals the ID column, and the properties follow the cmStr column order, starting
        // with ID then NAME.
        assertTrue(all.body().contains("<myns:Roads gml:id=\"1\"><myns:ID>1</myns:ID><myns:NAME>Main St</myns:NAME>"), all.body());
        // Either posList form is accepted, with or without srsDimension.
        assertTrue(all.body().contains("<gml:posList srsDimension=\"2\">0 0 2 2</gml:posList>") || all.body().contains("<gml:posList>0 0 2 2</gml:posList>"), all.body());
        // Box (-1,-1)-(5.5,5.5): row 1 lies inside it, and row 2's start (5,5) falls within it,
        // while row 3 is far off. The result is "1,2", the same with or without the trailing CRS.
        assertEquals("1,2", ids(get(kvp + "&BBOX=-1,-1,5.5,5.5").body()));
        assertEquals("1,2", ids(get(kvp + "&BBOX=-1,-1,5.5,5.5,EPSG:4326").body()));
        String filter = "<ogc:Filter xmlns:ogc=\"http://www.opengis.net/ogc\"><ogc:PropertyIsEqualTo><ogc:PropertyName>myns:NAME</ogc:PropertyName>"
                + "<ogc:Literal>Main St</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter>";
        // The filter XML is URL-encoded into the FILTER parameter and selects only Main St.
        assertEquals("1", ids(get(kvp + "&FILTER=" + URLEncoder.encode(filter, StandardCharsets.UTF_8)).body()));
        // Descending NAME order is "Side Rd", "Main St", "Far Way", so the ids are 2,1,3. With
        // PROPERTYNAME=LANES the output keeps LANES and the mandatory NAME but drops ID.
        String sorted = get(kvp + "&PROPERTYNAME=myns:LANES&SORTBY=myns:NAME%20D").body();
        assertEquals("2,1,3", ids(sorted));
        assertTrue(sorted.contains("<myns:LANES>") && sorted.contains("<myns:NAME>") && !sorted.contains("<myns:ID>"), sorted);
        assertEquals("2", ids(get(kvp + "&FEATUREID=2").body()));
        // Reprojection to web mercator: row 1's point at longitude 2 maps to x = 6378137 × 2 ×
        // π/180 ≈ 222638.98.
        String moved = get(kvp + "&FEATUREID=1&SRSNAME=EPSG:3857").body();
        assertTrue(moved.contains("srsName=\"EPSG:3857\"") && moved.contains("222638.98"), moved);
        // resultType=hits reports the count of 3 without any feature members.
        String hits = get(kvp + "&resultType=hits").body();
        assertTrue(hits.contains("numberOfFeatures=\"3\"") && !hits.contains("featureMember"), hits);
    }

    /**
     * Builds a POSTed GetFeature holding one query with the given filter body. Version 1.0.0
     * targets Roads10 and any other version targets Roads. extra is appended to the root's
     * attributes, for example maxFeatures.
     */
    static String query(String version, String filter, String extra) {
        return "<wfs:GetFeature " + XMLNS + " version=\"" + version + "\"" + extra + "><wfs:Query typeName=\"myns:"
                + ("1.0.0".equals(version) ? "Roads10" : "Roads") + "\"><ogc:Filter>" + filter + "</ogc:Filter></wfs:Query></wfs:GetFeature>";
    }

    @Test
    @Order(8)
    void getFeatureByXmlAndSoapPost() throws Exception {
        // Box (0,0)-(10,10) covers rows 1 and 2 but not row 3.
        String box = "<ogc:BBOX><ogc:PropertyName>myns:GEOM</ogc:PropertyName><gml:Box srsName=\"EPSG:4326\"><gml:coordinates>0,0 10,10</gml:coordinates></gml:Box></ogc:BBOX>";
        // maxFeatures="1" cuts the two matches down to feature 1. 1.0.0 output uses gml:Box,
        // gml:coordinates and fid attributes.
        String v10 = wfs(query("1.0.0", box, " maxFeatures=\"1\""));
        assertTrue(v10.contains("<gml:Box") && v10.contains("<gml:coordinates") && v10.contains("fid=\"1\""), v10);
        assertEquals("1", ids(v10));
        // Each of the two queries would return all three rows, yet the result is "1,2":
        // maxFeatures caps the whole response, not each query.
        String twoQueries = "<wfs:GetFeature " + XMLNS + " version=\"1.1.0\" maxFeatures=\"2\"><wfs:Query typeName=\"myns:Roads\"/>"
                + "<wfs:Query typeName=\"myns:Roads\"/></wfs:GetFeature>";
        assertEquals("1,2", ids(wfs(twoQueries)));
        // Without maxFeatures, the SOAP form returns both rows in the box inside S:Body.
        String soap = wfs("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + query("1.0.0", box, "") + "</S:Body></S:Envelope>");
        assertTrue(soap.contains("S:Body") && "1,2".equals(ids(soap)), soap);
        // The quote after Roads limits the replacement to the typeName attribute. An unknown type
        // must give InvalidParameterValue.
        String unknown = wfs(query("1.1.0", box, "").replace("myns:Roads\"", "myns:Rivers\""));
        assertTrue(unknown.contains("InvalidParameterValue"), unknown);
    }

    @Test
    @Order(9)
    void filterOperatorsSelectTheirRows() throws Exception {
        // Envelope (-1,-1)-(7,8) fully holds rows 1 and 2, whose farthest point is (6,7). Within
        // therefore gives 1,2, and Disjoint leaves 3.
        String env = "<gml:Envelope srsName=\"EPSG:4326\"><gml:lowerCorner>-1 -1</gml:lowerCorner><gml:upperCorner>7 8</gml:upperCorner></gml:Envelope>";
        assertEquals("1,2", ids(wfs(query("1.1.0", "<ogc:Within><ogc:PropertyName>myns:GEOM</ogc:PropertyName>" + env + "</ogc:Within>", ""))));
        assertEquals("3", ids(wfs(query("1.1.0", "<ogc:Disjoint><ogc:PropertyName>myns:GEOM</ogc:PropertyName>" + env + "</ogc:Disjoint>", ""))));
        // Point (3,3). Row 1's end (2,2) is about 157 km away (1° is about 111 km, times √2),
        // while row 2's nearest point (5,5) is about 314 km away. So within 200000 m gives only 1,
        // and Beyond gives 2,3.
        String pt = "<gml:Point srsName=\"EPSG:4326\"><gml:pos>3 3</gml:pos></gml:Point>";
        assertEquals("1", ids(wfs(query("1.1.0", "<ogc:DWithin><ogc:PropertyName>myns:GEOM</ogc:PropertyName>" + pt
                + "<ogc:Distance units=\"m\">200000</ogc:Distance></ogc:DWithin>", ""))));
        // With * as the wildcard, *a* matches the lowercase a in "Main St" and "Far Way" but
        // nothing in "Side Rd", giving 1,3.
        assertEquals("1,3", ids(wfs(query("1.1.0", "<ogc:PropertyIsLike wildCard=\"*\" singleChar=\".\" escapeChar=\"!\">"
                + "<ogc:PropertyName>myns:NAME</ogc:PropertyName><ogc:Literal>*a*</ogc:Literal></ogc:PropertyIsLike>", ""))));
        // The date literal compares with OPENED: 2010 and 2020 are later than 2005, but 2001 is
        // not.
        assertEquals("2,3", ids(wfs(query("1.1.0", "<ogc:PropertyIsGreaterThan><ogc:PropertyName>myns:OPENED</ogc:PropertyName>"
                + "<ogc:Literal>2005-01-01</ogc:Literal></ogc:PropertyIsGreaterThan>", ""))));
        String geom = "<ogc:PropertyName>myns:GEOM</ogc:PropertyName>";
        // Template for a two-point line; String.format fills in its ordinates.
        String line = "<gml:LineString srsName=\"EPSG:4326\"><gml:posList>%s</gml:posList></gml:LineString>";
        // (0.5,0.5)-(1,1) lies inside row 1's line, so only row 1 contains it.
        assertEquals("1", ids(wfs(query("1.1.0", "<ogc:Contains>" + geom + String.format(line, "0.5 0.5 1 1") + "</ogc:Contains>", ""))));
        // Same ordinates as row 2, so only row 2 equals it.
        assertEquals("2", ids(wfs(query("1.1.0", "<ogc:Equals>" + geom + String.format(line, "5 5 6 7") + "</ogc:Equals>", ""))));
        // Starts at (2,2), row 1's end point, so the lines touch without sharing interior.
        assertEquals("1", ids(wfs(query("1.1.0", "<ogc:Touches>" + geom + String.format(line, "2 2 3 5") + "</ogc:Touches>", ""))));
        // Crosses row 1 at (1,1).
        assertEquals("1", ids(wfs(query("1.1.0", "<ogc:Crosses>" + geom + String.format(line, "0 2 2 0") + "</ogc:Crosses>", ""))));
        // Shares the stretch (1,1)-(2,2) with row 1 and extends past it, so the two overlap.
        assertEquals("1", ids(wfs(query("1.1.0", "<ogc:Overlaps>" + geom + String.format(line, "1 1 3 3") + "</ogc:Overlaps>", ""))));
        assertEquals("2,3", ids(wfs(query("1.1.0", "<ogc:Beyond>" + geom + pt + "<ogc:Distance units=\"m\">200000</ogc:Distance></ogc:Beyond>", ""))));
        String name = "<ogc:PropertyName>myns:NAME</ogc:PropertyName>";
        // The Or matches row 1 by name and row 2 by its LANES value of 1, inside the 0 to 1 range.
        // Negating it leaves only row 3.
        assertEquals("3", ids(wfs(query("1.1.0", "<ogc:Not><ogc:Or><ogc:PropertyIsEqualTo>" + name + "<ogc:Literal>Main St</ogc:Literal>"
                + "</ogc:PropertyIsEqualTo><ogc:PropertyIsBetween><ogc:PropertyName>myns:LANES</ogc:PropertyName><ogc:LowerBoundary>"
                + "<ogc:Literal>0</ogc:Literal></ogc:LowerBoundary><ogc:UpperBoundary><ogc:Literal>1</ogc:Literal></ogc:UpperBoundary>"
                + "</ogc:PropertyIsBetween></ogc:Or></ogc:Not>", ""))));
        // matchCase="false" lets "SIDE RD" match "Side Rd".
        assertEquals("2", ids(wfs(query("1.1.0", "<ogc:PropertyIsEqualTo matchCase=\"false\">" + name + "<ogc:Literal>SIDE RD</ogc:Literal>"
                + "</ogc:PropertyIsEqualTo>", ""))));
        // NAME is NOT NULL, so no feature matches and ids returns "".
        assertEquals("", ids(wfs(query("1.1.0", "<ogc:PropertyIsNull>" + name + "</ogc:PropertyIsNull>", ""))));
    }

    // ---- LockFeature, GetFeatureWithLock, Transaction ----

    static final String LOCK = "<wfs:LockFeature " + XMLNS + " version=\"1.1.0\" expiry=\"5\" lockAction=\"ALL\"><wfs:Lock typeName=\"myns:Roads\">"
            + "<ogc:Filter><ogc:PropertyIsLessThan><ogc:PropertyName>myns:ID</ogc:PropertyName><ogc:Literal>3</ogc:Literal>"
            + "</ogc:PropertyIsLessThan></ogc:Filter></wfs:Lock></wfs:LockFeature>";

    /**
     * Finds the lock id either as a wfs:LockId element (LockFeature responses) or as a lockId
     * attribute (GetFeatureWithLock collections). The id is taken as uppercase hex, and the
     * assertion fails if none is found.
     */
    static String lockId(String response) {
        Matcher m = Pattern.compile("(?:<wfs:LockId>|lockId=\")([0-9A-F]+)").matcher(response);
        assertTrue(m.find(), response);
        return m.group(1);
    }

    @Test
    @Order(10)
    void lockFeatureAllThenSome() throws Exception {
        // LOCK locks every road with ID below 3, which is rows 1 and 2, with lockAction ALL.
        String first = wfs(LOCK);
        assertTrue(first.contains("<wfs:FeaturesLocked><ogc:FeatureId fid=\"1\"/><ogc:FeatureId fid=\"2\"/></wfs:FeaturesLocked>"), first);
        // Repeating the ALL lock fails because both rows are already held.
        assertTrue(wfs(LOCK).contains("ExceptionReport"));
        // SOME still answers with a lock id but lists row 1 as not locked. That id is used below
        // as one that does not cover row 2.
        String some = wfs(LOCK.replace("ALL", "SOME"));
        assertTrue(some.contains("<wfs:FeaturesNotLocked><ogc:FeatureId fid=\"1\"/>"), some);
        // the locked rows cannot be deleted without the lock id or with another lock's id, and can with it
        String delete = "<wfs:Transaction " + XMLNS + " version=\"1.1.0\">%s<wfs:Delete typeName=\"myns:Roads\"><ogc:Filter>"
                + "<ogc:FeatureId fid=\"2\"/></ogc:Filter></wfs:Delete></wfs:Transaction>";
        // Deleting locked row 2 without a lock id is refused as a missing parameter.
        assertTrue(wfs(String.format(delete, "")).contains("MissingParameterValue"));
        // The SOME lock's id does not hold row 2, so the delete fails and all three rows remain.
        assertTrue(wfs(String.format(delete, "<wfs:LockId>" + lockId(some) + "</wfs:LockId>")).contains("ExceptionReport"));
        assertEquals(3, count("select count(*) from ROADS"));
        // Only the id of the lock that holds row 2 lets the delete through. From here on ROADS
        // keeps rows 1 and 3.
        String done = wfs(String.format(delete, "<wfs:LockId>" + lockId(first) + "</wfs:LockId>"));
        assertTrue(done.contains("<wfs:totalDeleted>1</wfs:totalDeleted>"), done);
        assertEquals(2, count("select count(*) from ROADS"));
    }

    @Test
    @Order(11)
    void getFeatureWithLockLocksWhatItReturns() throws Exception {
        // Requests feature 3 and locks what is returned, for the same expiry as LOCK.
        String withLock = "<wfs:GetFeatureWithLock " + XMLNS + " version=\"1.1.0\" expiry=\"5\"><wfs:Query typeName=\"myns:Roads\"><ogc:Filter>"
                + "<ogc:FeatureId fid=\"3\"/></ogc:Filter></wfs:Query></wfs:GetFeatureWithLock>";
        String fc = wfs(withLock);
        assertEquals("3", ids(fc));
        // Asserts that the returned collection carries a lock id.
        lockId(fc);
        // Row 3 is now locked, so repeating the request fails.
        assertTrue(wfs(withLock).contains("ExceptionReport"));
        // The changed filter selects ID greater than 2, which after test 10 is only row 3. With
        // lockAction ALL the request fails because row 3 is already held.
        assertTrue(wfs(LOCK.replace("PropertyIsLessThan", "PropertyIsGreaterThan").replace(">3<", ">2<")).contains("ExceptionReport"));
    }

    @Test
    @Order(12)
    void transactionInsertsUpdatesAndDeletes() throws Exception {
        // Inserts feature 10 and renames it within one transaction. The update sees the insert
        // made earlier in the same request.
        String tx = wfs("<wfs:Transaction " + XMLNS + " version=\"1.1.0\"><wfs:Insert handle=\"i1\"><myns:Roads><myns:ID>10</myns:ID>"
                + "<myns:NAME>New Rd</myns:NAME><myns:GEOM><gml:LineString srsName=\"EPSG:4326\"><gml:posList>1 1 2 2</gml:posList>"
                + "</gml:LineString></myns:GEOM></myns:Roads></wfs:Insert><wfs:Update typeName=\"myns:Roads\"><wfs:Property>"
                + "<wfs:Name>myns:NAME</wfs:Name><wfs:Value>Renamed</wfs:Value></wfs:Property><ogc:Filter><ogc:FeatureId fid=\"10\"/>"
                + "</ogc:Filter></wfs:Update></wfs:Transaction>");
        assertTrue(tx.contains("<wfs:totalInserted>1</wfs:totalInserted><wfs:totalUpdated>1</wfs:totalUpdated>"), tx);
        // The response reports the new feature's id.
        assertTrue(tx.contains("<ogc:FeatureId fid=\"10\"/>"), tx);
        assertEquals(1, count("select count(*) from ROADS where ID = 10 and NAME = 'Renamed'"));
        // Roads10 reads the same table, so a 1.0.0 delete removes the row inserted through Roads.
        // Its response uses the 1.0.0 WFS_TransactionResponse form with SUCCESS.
        String v10 = wfs("<wfs:Transaction " + XMLNS + " version=\"1.0.0\"><wfs:Delete typeName=\"myns:Roads10\"><ogc:Filter>"
                + "<ogc:FeatureId fid=\"10\"/></ogc:Filter></wfs:Delete></wfs:Transaction>");
        assertTrue(v10.contains("wfs:WFS_TransactionResponse") && v10.contains("<wfs:SUCCESS/>"), v10);
        assertEquals(0, count("select count(*) from ROADS where ID = 10"));
        // the summary counts the features an operation deletes
        String road = "<myns:Roads><myns:ID>%d</myns:ID><myns:NAME>Tmp</myns:NAME></myns:Roads>";
        // Inserts two features without GEOM, then deletes every feature named Tmp. The summary
        // totals are 2 inserted, 0 updated and 2 deleted, and no Tmp rows remain.
        String two = wfs("<wfs:Transaction " + XMLNS + " version=\"1.1.0\"><wfs:Insert>" + String.format(road, 20) + String.format(road, 21)
                + "</wfs:Insert><wfs:Delete typeName=\"myns:Roads\"><ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>myns:NAME"
                + "</ogc:PropertyName><ogc:Literal>Tmp</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter></wfs:Delete></wfs:Transaction>");
        assertTrue(two.contains("<wfs:totalInserted>2</wfs:totalInserted><wfs:totalUpdated>0</wfs:totalUpdated><wfs:totalDeleted>2<"), two);
        assertEquals(0, count("select count(*) from ROADS where NAME = 'Tmp'"));
    }

    // ---- XMLType wrapper schema ----

    @Test
    @Order(13)
    void xmlTypeWrapperSchemaIsGeneratedAndStored() throws Exception {
        // Adds wrapper info row 7 for the Roads type on column DOC, whose schema declares elements
        // item and other.
        try (Connection c = DriverManager.getConnection(DB_URL, "SPATIAL", "x");
             PreparedStatement ps = c.prepareStatement("insert into MDSYS.WFS_FEATURETYPEXMLCOLINFO$ (ID, FEATURETYPEID, COLUMNNAME,"
                     + " NAMESPACEURL, XSD, LASTUPDATETS) values (7, ?, 'DOC', 'http://example.com/doc', ?, ?)")) {
            ps.setInt(1, count("select FEATURETYPEID from MDSYS.WFS_FEATURETYPE$ where FEATURETYPENAME = 'Roads'"));
            ps.setString(2, "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"http://example.com/doc\">"
                    + "<xsd:element name=\"item\" type=\"xsd:string\"/><xsd:element name=\"other\" type=\"xsd:string\"/></xsd:schema>");
            // Sets LASTUPDATETS one minute before the request that follows.
            ps.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis() - 60000));
            ps.execute();
        }
        // The response is a generated wrapper schema. It uses the column's namespace, is tagged
        // xmlTypeId=7, and declares a complex type ft_<digits>_DOCTYPE whose sequence refers to
        // item.
        String xsd = get("/wfs?SERVICE=WFS&VERSION=1.0.0&REQUEST=DescribeFeatureType&XMLTYPEWRAPPERID=7").body();
        assertTrue(xsd.contains("targetNamespace=\"http://example.com/doc\"") && xsd.contains("xmlTypeId=7"), xsd);
        assertTrue(xsd.matches("(?s).*<xsd:complexType name=\"ft_\\d+_DOCTYPE\"><xsd:sequence><xsd:element ref=\"\\w+:item\"/>.*"), xsd);
        // Generating the wrapper stores it with its generation time in row 7.
        assertEquals(1, count("select count(*) from MDSYS.WFS_FEATURETYPEXMLCOLINFO$ where XSDWRAPPERDESC is not null and LASTWRAPPERGENERATETS is not null"));
        // A second request for the same id again returns the wrapper type.
        String stored = get("/wfs?SERVICE=WFS&VERSION=1.0.0&REQUEST=DescribeFeatureType&XMLTYPEWRAPPERID=7").body();
        assertTrue(stored.contains("_DOCTYPE\"") && stored.contains("xmlTypeId=7"), stored);
    }

    @Test
    @Order(14)
    void describeDocumentTypesSharingASchemaById() throws Exception {
        // One schema file is shared by both types. Each type gets its own description file, and
        // WFSAdmin.main registers it from the name, schema path and description path.
        Path xsd = Files.writeString(dir.resolve("geometryFeatures.xsd"), WFSAdminTest.XSD);
        for (String name : new String[] {"Points", "Lines"}) {
            Path desc = Files.writeString(dir.resolve(name + ".xml"), "<FeatureType xmlns=\"http://www.opengis.net/wfs\""
                    + " xmlns:cite=\"http://www.opengis.net/cite/geometry\"><Name>cite:" + name + "</Name><Title>" + name + "</Title></FeatureType>");
            WFSAdmin.main(new String[] {name, xsd.toString(), desc.toString()});
        }
        int points = count("select FEATURETYPEID from MDSYS.WFS_FEATURETYPE$ where FEATURETYPENAME = 'Points'");
        int lines = count("select FEATURETYPEID from MDSYS.WFS_FEATURETYPE$ where FEATURETYPENAME = 'Lines'");
        // Both ids are passed comma-separated. The answer must name Points and Lines but not
        // Polygons.
        String both = get("/wfs?SERVICE=WFS&VERSION=1.0.0&REQUEST=DescribeFeatureType&FEATURETYPEID=" + points + "," + lines).body();
        assertTrue(both.contains("name=\"Points\"") && both.contains("name=\"Lines\"") && !both.contains("name=\"Polygons\""), both);
        // Types registered through WFSAdmin appear in the 1.0.0 capabilities.
        assertTrue(get("/wfs?SERVICE=WFS&REQUEST=GetCapabilities&VERSION=1.0.0").body().contains("cite:Points"));
    }

    @Test
    @Order(15)
    void xmlTypeColumnPathsInFiltersAndUpdates() throws Exception {
        try (Connection c = DriverManager.getConnection(DB_URL, "SPATIAL", "x"); Statement st = c.createStatement()) {
            // A table with an XMLType column. Its rows hold documents whose a:item is x (ID 1) and
            // y (ID 2) and have no geometry.
            st.execute("create table DOCS(ID NUMBER PRIMARY KEY, NAME VARCHAR2(20), DOC XMLTYPE, GEOM SDO_GEOMETRY)");
            st.execute("insert into MDSYS.ALL_SDO_GEOM_METADATA (OWNER, TABLE_NAME, COLUMN_NAME, SRID) values ('SPATIAL', 'DOCS', 'GEOM', 4326)");
            for (String[] r : new String[][] {{"1", "x"}, {"2", "y"}})
                st.execute("insert into DOCS (ID, NAME, DOC) values (" + r[0] + ", 'd', '<a:rec xmlns:a=\"http://example.com/a\"><a:item>"
                        + r[1] + "</a:item></a:rec>')");
        }
        // Publishes DOCS as myns:Docs with ID, NAME, DOC and GEOM, NAME mandatory.
        String xml = "<r><feature action=\"PublishFeature\" srid=\"4326\"><version>1.1.0</version><owner>SPATIAL</owner>"
                + "<namespaceURL>" + NS + "</namespaceURL><namespaceAlias>myns</namespaceAlias><featureName>Docs</featureName>"
                + "<spatialColumnName>GEOM</spatialColumnName><tableName>DOCS</tableName><isFeatureConstructor>TRUE</isFeatureConstructor>"
                + "<descriptionFile/><descriptionXSDFile/><objectType>TABLE</objectType><cmStr>ID,NAME,DOC,GEOM</cmStr>"
                + "<mandatoryColumnInfoStr>NAME</mandatoryColumnInfoStr><customSrsNamePrefixes/></feature></r>";
        assertEquals("SUCCESS", post("/wfsconsole?request=PublishFeature", "application/x-www-form-urlencoded",
                "xmlRequest=" + URLEncoder.encode(xml, StandardCharsets.UTF_8)).body().trim());
        String a = " xmlns:a=\"http://example.com/a\"";
        // A property path reaching into the XML column. The a prefix is declared on the request
        // root so the path resolves, and only the document with item y matches.
        String fc = wfs("<wfs:GetFeature " + XMLNS + a + " version=\"1.1.0\"><wfs:Query typeName=\"myns:Docs\"><ogc:Filter><ogc:PropertyIsEqualTo>"
                + "<ogc:PropertyName>myns:DOC/a:rec/a:item</ogc:PropertyName><ogc:Literal>y</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter></wfs:Query></wfs:GetFeature>");
        assertEquals("2", ids(fc));
        // The returned feature carries the XML content itself.
        assertTrue(fc.contains(">y</a:item>"), fc);
        // Sets item to z through the same path, only in feature 1. The checks below confirm that
        // row 2 keeps y.
        String upd = wfs("<wfs:Transaction " + XMLNS + a + " version=\"1.1.0\"><wfs:Update typeName=\"myns:Docs\"><wfs:Property>"
                + "<wfs:Name>myns:DOC/a:rec/a:item</wfs:Name><wfs:Value>z</wfs:Value></wfs:Property><ogc:Filter><ogc:FeatureId fid=\"1\"/>"
                + "</ogc:Filter></wfs:Update></wfs:Transaction>");
        assertTrue(upd.contains("<wfs:totalUpdated>1</wfs:totalUpdated>"), upd);
        assertEquals(1, count("select count(*) from DOCS where ID = 1 and DOC like '%<a:item>z</a:item>%'"));
        assertEquals(1, count("select count(*) from DOCS where ID = 2 and DOC like '%<a:item>y</a:item>%'"));
    }

    @Test
    @Order(16)
    void insertGeneratesAMissingCharacterKey() throws Exception {
        try (Connection c = DriverManager.getConnection(DB_URL, "SPATIAL", "x"); Statement st = c.createStatement()) {
            // The primary key is character data, and the insert below leaves it out.
            st.execute("create table CODES(CODE VARCHAR2(20) PRIMARY KEY, NAME VARCHAR2(20), GEOM SDO_GEOMETRY)");
            st.execute("insert into MDSYS.ALL_SDO_GEOM_METADATA (OWNER, TABLE_NAME, COLUMN_NAME, SRID) values ('SPATIAL', 'CODES', 'GEOM', 4326)");
        }
        String xml = "<r><feature action=\"PublishFeature\" srid=\"4326\"><version>1.1.0</version><owner>SPATIAL</owner>"
                + "<namespaceURL>" + NS + "</namespaceURL><namespaceAlias>myns</namespaceAlias><featureName>Codes</featureName>"
                + "<spatialColumnName>GEOM</spatialColumnName><tableName>CODES</tableName><isFeatureConstructor>TRUE</isFeatureConstructor>"
                + "<descriptionFile/><descriptionXSDFile/><objectType>TABLE</objectType><cmStr>CODE,NAME,GEOM</cmStr>"
                + "<mandatoryColumnInfoStr>NAME</mandatoryColumnInfoStr><customSrsNamePrefixes/></feature></r>";
        assertEquals("SUCCESS", post("/wfsconsole?request=PublishFeature", "application/x-www-form-urlencoded",
                "xmlRequest=" + URLEncoder.encode(xml, StandardCharsets.UTF_8)).body().trim());
        // idgen="GenerateNew" asks the service to supply the missing CODE key; the count
        // afterwards finds a non-null CODE.
        String tx = wfs("<wfs:Transaction " + XMLNS + " version=\"1.1.0\"><wfs:Insert handle=\"insert-idgen\" idgen=\"GenerateNew\">"
                + "<myns:Codes><myns:NAME>gen</myns:NAME></myns:Codes></wfs:Insert></wfs:Transaction>");
        assertTrue(tx.contains("<wfs:totalInserted>1</wfs:totalInserted>"), tx);
        assertEquals(1, count("select count(*) from CODES where NAME = 'gen' and CODE is not null"));
    }

    @Test
    @Order(17)
    void settingsAfterTheLoggingAreReadWhenItNamesAConfigFile() throws Exception {
        // A logging file whose path the saved configuration will name in a configFile element.
        Path logging = Files.write(dir.resolve("logging.properties"), ".level=INFO\n".getBytes(StandardCharsets.UTF_8));
        // Loads the current configuration and points its schema base at another location. It then
        // inserts a configFile element right after file_count.
        String config = get("/wfsconsole?request=GetConfigFile").body().replace("http://schemas.opengis.net/wfs/1.0.0/", "http://example.com/ex/")
                .replace("</file_count>", "</file_count><configFile>" + logging + "</configFile>");
        try {
            // Saves the changed configuration with restartNeeded=true.
            assertEquals("SUCCESS", post("/wfsconsole?request=SaveConfigurationFile", "application/x-www-form-urlencoded", "Service=WFS"
                    + "&restartNeeded=true&fileTxt=" + URLEncoder.encode(config, StandardCharsets.UTF_8)).body().trim());
            // An unknown type triggers an error whose schema reference shows whether the new base
            // is in use, and hence whether the settings after the logging entry were read.
            String error = get("/wfs?SERVICE=WFS&VERSION=1.0.0&REQUEST=GetFeature&TYPENAME=myns:None").body();
            assertTrue(error.contains("http://example.com/ex/OGC-exception.xsd"), error);
        } finally {
            // Runs even when an assertion fails, so the saved configuration is rolled back from
            // the backup after the test.
            post("/wfsconsole?request=RestoreBackup", "application/x-www-form-urlencoded", "Service=WFS");
        }
    }
}
