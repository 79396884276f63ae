/*
 * Drives the WCS service and its admin console over HTTP end to end, checking each response
 * against the single raster row that start() inserts into RASTER_STORE. The tests run in @Order
 * sequence and share server and database state. The first test publishes, unpublishes and
 * republishes that raster as coverage RDT_1_1, and it must leave it published because every later
 * test requests RDT_1_1. call() is the only HTTP path, and get() keeps just the body.
 * tempRasters() reads the database directly to confirm that GetCoverage requests leave no rows in
 * SDO_WCS_TEMP_RASTER.
 */
package oracle.spatial.wcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import oracle.spatial.ws.common.WebApp;

/**
 * The WCS servlet and its admin console in an embedded Tomcat, started from the real web.xml and context.xml, on the
 * stand-in database holding one raster: DEMO.IMAGES.RASTER, RDT_1 / 1, 3 rows x 4 columns, bands red and nir.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class WCSTest {
    /**
     * Base URL of the running web app, set once in start() and prefixed to every path given to
     * call().
     */
    static String base;

    /**
     * JDBC URL; start() and tempRasters() each open their own short-lived connection to it through
     * DriverManager.
     */
    static final String URL = "jdbc:oracle:thin:@localhost:1521/spatial";

    @BeforeAll
    static void start() throws Exception {
        base = WebApp.get().base;
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
            // The row describes a 3x4 raster whose upper-left corner is (10.0, 50.0) with 0.5
            // degree cells, and the expected extents in the tests are derived from these values.
            // It is inserted once for the whole class and no test removes it.
            s.executeUpdate("INSERT INTO RASTER_STORE (OWNER, TABLE_NAME, COLUMN_NAME, RDT_TABLE_NAME, RASTER_ID, SRID, AXIS_LABELS,"
                    + " UOM_LABELS, ROW_COUNT, COLUMN_COUNT, BAND_NAMES, CELL_DEPTH, ULX, ULY, X_RES, Y_RES, NATIVE_FORMAT, CELLS)"
                    + " VALUES ('DEMO', 'IMAGES', 'RASTER', 'RDT_1', 1, 4326, 'Lat Long', 'deg deg', 3, 4, 'red,nir', '8BIT_U',"
                    + " 10.0, 50.0, 0.5, 0.5, 'image/tiff', X'00640165026603670A6E0B6F0C700D7114781579167A177B')");
        }
    }

    /** Status, Content-Type and body of a GET (body null) or POST. */
    static String[] call(String path, String body, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // HttpURLConnection sends a GET unless output is enabled, so supplying a body turns the
        // request into a POST with the given Content-Type.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // getInputStream throws for 4xx and 5xx statuses, so error bodies are read from
        // getErrorStream instead. That stream is null when the server sent no body, and the next
        // line turns that case into an empty string.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // Element 3 is the server's outcome header, which the admin tests compare with SUCCESS. It
        // is null when the header is absent.
        return new String[] {String.valueOf(status), c.getContentType(), text, c.getHeaderField("outcome")};
    }

    static String get(String path) throws Exception {
        return call(path, null, null)[2];
    }

    static int tempRasters() throws Exception {
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement();
                ResultSet r = s.executeQuery("SELECT COUNT(*) FROM SDO_WCS_TEMP_RASTER")) {
            // COUNT(*) always yields exactly one row, so the result of next() is not checked.
            r.next();
            return r.getInt(1);
        }
    }

    @Test
    @Order(1)
    void adminConsoleCoverageActions() throws Exception {
        // Before init, the first line of the raster list is the init call that the console expects
        // to be run, not a raster.
        assertEquals("data:CALL MDSYS.SDO_WCS.init()", get("/wcsadmin?request=listGeoRasters").lines().findFirst().get());
        String[] init = call("/wcsadmin?request=init", null, null);
        assertEquals("SUCCESS", init[3]);
        assertTrue(get("/wcsadmin?request=listGeoRasters").startsWith("data:null,DEMO,IMAGES,RASTER,1,RDT_1"));
        assertEquals("{\"georasterColumnsArray\":[[\"DEMO\",\"IMAGES\",\"RASTER\"]]}", get("/wcsadmin?request=GetGeorasterTables").trim());
        assertEquals("Publish Coverage completed.", get("/wcsadmin?request=PublishCoverage&body=DEMO,IMAGES,RASTER&action=true").trim());
        // A column name that does not exist in DEMO.IMAGES yields the error text rather than an
        // HTTP failure.
        assertEquals("Error when publish coverage", get("/wcsadmin?request=PublishCoverage&body=DEMO,IMAGES,NOPE&action=true").trim());
        assertTrue(get("/wcsadmin?request=GetCoverages").startsWith("data:RDT_1_1,DEMO,IMAGES,RASTER,1,RDT_1"));
        assertTrue(!get("/wcsadmin?request=GetNotPublishedGeoRasters").contains("RDT_1"));
        assertEquals("Unpublish coverage completed", get("/wcsadmin?request=UnpublishCoverage&body=RDT_1_1").trim());
        // A second unpublish of the same coverage id fails because the first one already removed
        // it.
        assertEquals("Error unpublishing coverage", get("/wcsadmin?request=UnpublishCoverage&body=RDT_1_1").trim());
        assertTrue(!get("/wcs?service=WCS&request=GetCapabilities").contains("RDT_1_1"));
        // Publishing by owner, table, column, raster id and RDT table returns the coverage id,
        // here RDT_1 plus raster id 1 giving RDT_1_1.
        assertEquals("RDT_1_1", get("/wcsadmin?request=PublishGeoRaster&body=DEMO,IMAGES,RASTER,1,RDT_1").trim());
        assertEquals("Unpublish Coverage completed.", get("/wcsadmin?request=PublishCoverage&body=DEMO,IMAGES,RASTER&action=false").trim());
        String query = "/wcsadmin?request=PublishByQuery&columnName=RASTER&fromClause=DEMO.IMAGES&whereClause=&action=";
        // RASTER_ID=2 matches no row, so nothing is published. An empty whereClause then publishes
        // the one raster, and repeating it publishes 0 because that raster is already published.
        assertEquals("0 GeoRasters published successfully.", get(query.replace("whereClause=", "whereClause=RASTER_ID%3D2") + "true").trim());
        assertEquals("1 GeoRasters published successfully.", get(query + "true").trim());
        assertEquals("0 GeoRasters published successfully.", get(query + "true").trim());
        assertEquals("1 GeoRasters unpublished successfully.", get(query + "false").trim());
        // Leaves RDT_1_1 published for the tests that follow.
        assertEquals("Publish Coverage completed.", get("/wcsadmin?request=PublishCoverage&body=DEMO,IMAGES,RASTER&action=true").trim());
    }

    @Test
    @Order(2)
    void getCapabilities() throws Exception {
        // The lower-case service value must be accepted.
        String[] r = call("/wcs?service=wcs&request=GetCapabilities", null, null);
        assertEquals("200", r[0]);
        assertTrue(r[1].startsWith("text/xml"));
        // Strips namespace prefixes from tag names, e.g. "</wcs:CoverageId>" becomes
        // "</CoverageId>", so the patterns below ignore prefixes.
        String xml = r[2].replaceAll("<(/?)[a-zA-Z0-9]+:", "<$1");
        assertTrue(xml.contains("<CoverageId>RDT_1_1</CoverageId>"), xml);
        // The extent spans cell origins: Long runs from 10.0 to 10.0 + (4-1)*0.5 = 11.5, and Lat
        // runs from 50.0 - (3-1)*0.5 = 49.0 to 50.0.
        assertTrue(xml.matches("(?s).*<WGS84BoundingBox[^>]*><LowerCorner>10.0 49.0</LowerCorner><UpperCorner>11.5 50.0</UpperCorner>.*"), xml);
        assertTrue(xml.matches("(?s).*<BoundingBox crs=\"http://www.opengis.net/def/crs/EPSG/0/4326\" dimensions=\"2\">"
                + "<LowerCorner>10.0 49.0</LowerCorner><UpperCorner>11.5 50.0</UpperCorner>.*"), xml);
        String crs = "<crsSupported>http://www.opengis.net/def/crs/EPSG/0/";
        // The supported CRS list must appear in this exact order, with no other entry between
        // these three.
        assertTrue(xml.contains(crs + "3857</crsSupported>" + crs + "4269</crsSupported>" + crs + "4326</crsSupported>"), xml);
        assertTrue(!xml.contains("EPSG/0/4979"));
        assertTrue(xml.contains("<formatSupported>application/gml+xml</formatSupported></ServiceMetadata>")
                || xml.contains("<formatSupported>application/gml+xml</formatSupported><Extension>"), xml);
    }

    @Test
    @Order(3)
    void describeCoverage() throws Exception {
        // The unknown id NOPE in the list is dropped rather than failing the request, so exactly
        // one description comes back.
        String xml = get("/wcs?service=WCS&version=2.0.1&request=DescribeCoverage&coverageId=RDT_1_1,NOPE").replaceAll("<(/?)[a-zA-Z0-9]+:", "<$1");
        // Corners follow the Lat Long axis order, and grid high is rows-1 and columns-1 (2 3). A
        // row step moves Lat by -0.5 and a column step moves Long by +0.5.
        assertTrue(xml.matches("(?s).*<Envelope [^>]*axisLabels=\"Lat Long\".*<lowerCorner>49.0 10.0</lowerCorner>"
                + "<upperCorner>50.0 11.5</upperCorner>.*<low>0 0</low><high>2 3</high>.*<pos[^>]*>50.0 10.0</pos>.*"
                + "<offsetVector[^>]*>-0.5 0.0</offsetVector><offsetVector[^>]*>0.0 0.5</offsetVector>.*"
                + "<field name=\"red\"/><field name=\"nir\"/>.*<nativeFormat>image/tiff</nativeFormat>.*"), xml);
        assertEquals(1, xml.split("<CoverageDescription ").length - 1);
        // Only version 2.0.1 is served, so 2.0.0 is rejected with a version negotiation exception.
        assertTrue(call("/wcs?service=WCS&version=2.0.0&request=DescribeCoverage&coverageId=RDT_1_1", null, null)[2].contains("VersionNegotiationFailed"));
    }

    @Test
    @Order(4)
    void describeCoverageSoap() throws Exception {
        // A SOAP 1.2 request; the reply must keep the description inside a SOAP Envelope and Body.
        String[] r = call("/wcs", "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                + "<wcs:DescribeCoverage xmlns:wcs=\"http://www.opengis.net/wcs/2.0\" service=\"WCS\" version=\"2.0.1\">"
                + "<wcs:CoverageId>RDT_1_1</wcs:CoverageId></wcs:DescribeCoverage></soap:Body></soap:Envelope>", "application/soap+xml");
        String xml = r[2].replaceAll("<(/?)[a-zA-Z0-9]+:", "<$1");
        assertTrue(xml.matches("(?s).*<Envelope.*<Body>.*<CoverageDescription .*<CoverageId>RDT_1_1</CoverageId>.*</Body>.*"), xml);
    }

    static String tupleList(String xml) {
        // Captures the text of the tupleList element. If there is no match, replaceAll returns the
        // whole document, so the assertion failure shows it.
        return xml.replaceAll("(?s).*<gml:tupleList[^>]*>([^<]*)</gml:tupleList>.*", "$1").trim();
    }

    @Test
    @Order(5)
    void getCoverageTrimmed() throws Exception {
        // Lat 49.5 to 50 keeps rows 0 and 1, and Long 10.5 to 11 keeps columns 1 and 2, which
        // gives a 2x2 grid.
        String[] r = call("/wcs?service=WCS&version=2.0.1&request=GetCoverage&coverageId=RDT_1_1&subset=Lat(49.5,50)&subset=Long(10.5,11)", null, null);
        assertTrue(r[1].startsWith("application/gml+xml"), r[1]);
        String xml = r[2];
        assertTrue(xml.matches("(?s).*<gml:lowerCorner>49.5 10.5</gml:lowerCorner><gml:upperCorner>50.0 11.0</gml:upperCorner>.*"
                + "<gml:low>0 0</gml:low><gml:high>1 1</gml:high>.*<gml:pos[^>]*>50.0 10.5</gml:pos>.*"), xml);
        // Four tuples, one per kept cell, each holding the red and nir values.
        assertEquals("1,101 2,102 11,111 12,112", tupleList(xml));
        // Temporary rasters made for the subset must be gone once the response is sent.
        assertEquals(0, tempRasters());
    }

    @Test
    @Order(6)
    void getCoverageXml() throws Exception {
        // Posted as plain XML: range subsetting keeps only nir, and only Long is trimmed, so all
        // three rows remain.
        String xml = call("/wcs", "<wcs:GetCoverage xmlns:wcs=\"http://www.opengis.net/wcs/2.0\" service=\"WCS\" version=\"2.0.1\"><wcs:Extension>"
                + "<rsub:RangeSubset xmlns:rsub=\"http://www.opengis.net/wcs/rangesubsetting/1.0\"><rsub:RangeItem><rsub:RangeComponent>nir"
                + "</rsub:RangeComponent></rsub:RangeItem></rsub:RangeSubset></wcs:Extension><wcs:CoverageId>RDT_1_1</wcs:CoverageId>"
                + "<wcs:DimensionTrim><wcs:Dimension>Long</wcs:Dimension><wcs:TrimLow>10.5</wcs:TrimLow><wcs:TrimHigh>11</wcs:TrimHigh>"
                + "</wcs:DimensionTrim><wcs:format>application/gml+xml</wcs:format></wcs:GetCoverage>", "text/xml")[2];
        assertEquals("101 102 111 112 121 122", tupleList(xml));
        // Three rows by the two Long columns 10.5 and 11.0 gives grid high 2 1 and the six values
        // above.
        assertTrue(xml.contains("<gml:low>0 0</gml:low><gml:high>2 1</gml:high>"), xml);
        assertEquals(1, xml.split("<swe:field ").length - 1, xml);
    }

    @Test
    @Order(7)
    void getCoverageErrors() throws Exception {
        String q = "/wcs?service=WCS&version=2.0.1&request=GetCoverage&coverageId=";
        // Each case holds the query suffix, the expected exceptionCode, the expected locator and
        // the HTTP status.
        String[][] cases = {
            {"NOPE", "NoSuchCoverage", "NOPE", "404"},
            {"RDT_1_1&subset=Height(1,2)", "InvalidAxisLabel", "Height", "404"},
            {"RDT_1_1&subset=Lat(10,20)", "InvalidSubsetting", "Lat", "404"},
            {"RDT_1_1&rangesubset=blue", "NoSuchField", "Range Subsetting Extension", "404"},
            {"RDT_1_1&rangesubset=nir:red", "InvalidSubsetting", "Range Subsetting Extension", "404"},
            {"RDT_1_1&scalefactor=2", "NoApplicableCode", " scaling is not supported", "500"},
            {"RDT_1_1&format=image/tiff", "NoApplicableCode", "wcs:format", "500"}};
        for (String[] c : cases) {
            String[] r = call(q + c[0], null, null);
            assertTrue(r[2].contains("exceptionCode=\"" + c[1] + "\" locator=\"" + c[2] + "\""), c[0] + ": " + r[2]);
            assertEquals(c[3], r[0], c[0]);
        }
        // Failed requests must also leave no temporary rasters behind.
        assertEquals(0, tempRasters());
    }

    @Test
    @Order(8)
    void proxyIsReadWhenLoggingNamesAConfigFile() throws Exception {
        Path logging = Files.createTempFile("logging", ".properties");
        Files.write(logging, ".level=INFO\n".getBytes(StandardCharsets.UTF_8));
        // Sets a proxy host and adds a configFile entry naming the temporary logging file, so the
        // saved configuration carries both.
        String config = get("/wcsadmin?request=GetConfigurationFile").replace("<host/>", "<host>proxy.example.com</host>")
                .replace("</file_count>", "</file_count><configFile>" + logging + "</configFile>");
        try {
            // Sent as a form POST because the URL-encoded configuration can be long.
            String[] saved = call("/wcsadmin", "request=SaveConfigurationFile&fileTxt=" + URLEncoder.encode(config, StandardCharsets.UTF_8),
                    "application/x-www-form-urlencoded");
            assertEquals("SUCCESS", saved[3]);
            String caps = get("/wcs?service=WCS&request=GetCapabilities");
            // Capabilities links must now point at the proxy host instead of the local server.
            assertTrue(caps.contains("href=\"http://proxy.example.com:"), caps);
        } finally {
            // Runs even if an assertion fails, so the original configuration is back for any later
            // run.
            call("/wcsadmin", "request=RestoreBackup", "application/x-www-form-urlencoded");
        }
    }
}
