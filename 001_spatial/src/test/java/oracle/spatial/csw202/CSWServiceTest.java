/*
 * Drives the catalog service over HTTP against the running web app. start builds two record tables
 * with three matching records each, sharing titles and bounding boxes, and registers the DCMI
 * table. Each test first calls catalog to choose the table served, then sends a KVP GET, an XML
 * POST or a SOAP request and checks the parsed reply. Because JUnit sets no required test order,
 * each test selects its catalog itself. The shared field current makes the admin restart happen
 * only when the selection changes.
 */
package oracle.spatial.csw202;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.spatial.geometry.JGeometry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import oracle.spatial.ws.common.WebApp;

/**
 * The catalog service's jobs through the real web.xml on an embedded Tomcat, against a DCMI and an ISO 19139 catalog
 * in the stand-in database.
 */
class CSWServiceTest {
    /**
     * These namespaces locate elements in replies; exception reports are looked up under the OWS
     * namespace without the 2.0 suffix, written inline.
     */
    static final String CSW = "http://www.opengis.net/cat/csw/2.0.2", OWS2 = "http://www.opengis.net/ows/2.0",
            GMD = "http://www.isotc211.org/2005/gmd", DC = "http://purl.org/dc/elements/1.1/";
    /**
     * Set once in start, and all request URLs are built from it.
     */
    static String base;
    /**
     * Starts at 1 to match the row start inserts, so the first catalog(1) triggers no restart.
     */
    static int current = 1;
    /**
     * One client is shared by every request of every test.
     */
    static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        base = WebApp.get().base;
        // CREATE TABLE fails if the tables already exist, so start needs a schema without them.
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/spatial"); Statement s = c.createStatement()) {
            for (String t : new String[] {"DCMI_RECORDS", "ISO_RECORDS"})
                s.execute("CREATE TABLE " + t + " (METADATA_ID VARCHAR2(4000) PRIMARY KEY, RECORD_XML XMLTYPE, RECORD_GEOM SDO_GEOMETRY)");
            // This single service-info row is what catalog later rewrites.
            s.execute("INSERT INTO USER_SDO_CSW_SERVICE_INFO (XSD_ID, TABLE_NAME) VALUES (1, 'DCMI_RECORDS')");
            // In ascending order these titles run Lake, River, Road, and only the first two
            // contain "water".
            String[] titles = {"Lake water quality", "River water levels", "Road network"};
            // Record i gets identifier rec-(i+1) or iso-(i+1) and a box from (10i,10i) to
            // (10i+1,10i+1). That gives boxes 0..1, 10..11 and 20..21.
            for (int i = 0; i < 3; i++) {
                insert(c, "DCMI_RECORDS", "rec-" + (i + 1), "<csw:Record xmlns:csw=\"" + CSW + "\" xmlns:dc=\"" + DC
                        + "\" xmlns:ows=\"http://www.opengis.net/ows\"><dc:identifier>rec-" + (i + 1) + "</dc:identifier><dc:title>" + titles[i]
                        + "</dc:title><dc:type>dataset</dc:type><ows:BoundingBox><ows:LowerCorner>" + 10 * i + " " + 10 * i
                        + "</ows:LowerCorner><ows:UpperCorner>" + (10 * i + 1) + " " + (10 * i + 1) + "</ows:UpperCorner></ows:BoundingBox></csw:Record>", i);
                // Only the third ISO record has hierarchy level "service"; the other two are
                // "dataset".
                insert(c, "ISO_RECORDS", "iso-" + (i + 1), "<gmd:MD_Metadata xmlns:gmd=\"" + GMD + "\" xmlns:gco=\"http://www.isotc211.org/2005/gco\">"
                        + "<gmd:fileIdentifier><gco:CharacterString>iso-" + (i + 1) + "</gco:CharacterString></gmd:fileIdentifier>"
                        + "<gmd:hierarchyLevel><gmd:MD_ScopeCode codeListValue=\"" + (i == 2 ? "service" : "dataset") + "\">" + (i == 2 ? "service" : "dataset") + "</gmd:MD_ScopeCode></gmd:hierarchyLevel>"
                        + "<gmd:identificationInfo><gmd:MD_DataIdentification><gmd:citation><gmd:CI_Citation><gmd:title><gco:CharacterString>" + titles[i]
                        + "</gco:CharacterString></gmd:title></gmd:CI_Citation></gmd:citation><gmd:abstract><gco:CharacterString>About " + titles[i]
                        + "</gco:CharacterString></gmd:abstract><gmd:topicCategory><gmd:MD_TopicCategoryCode>inlandWaters</gmd:MD_TopicCategoryCode></gmd:topicCategory>"
                        + "<gmd:extent><gmd:EX_Extent><gmd:geographicElement><gmd:EX_GeographicBoundingBox><gmd:westBoundLongitude><gco:Decimal>" + 10 * i
                        + "</gco:Decimal></gmd:westBoundLongitude><gmd:eastBoundLongitude><gco:Decimal>" + (10 * i + 1) + "</gco:Decimal></gmd:eastBoundLongitude>"
                        + "<gmd:southBoundLatitude><gco:Decimal>" + 10 * i + "</gco:Decimal></gmd:southBoundLatitude><gmd:northBoundLatitude><gco:Decimal>" + (10 * i + 1)
                        + "</gco:Decimal></gmd:northBoundLatitude></gmd:EX_GeographicBoundingBox></gmd:geographicElement></gmd:EX_Extent></gmd:extent>"
                        + "</gmd:MD_DataIdentification></gmd:identificationInfo></gmd:MD_Metadata>", i);
            }
        }
    }

    static void insert(Connection c, String table, String id, String xml, int i) throws Exception {
        // The values bind by position: identifier, XML, then geometry, matching the column order
        // of the CREATE TABLE.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (?, ?, ?)")) {
            ps.setString(1, id);
            ps.setString(2, xml);
            // The geometry is the same rectangle as the record's XML box, in SRID 4326, so spatial
            // filters and the XML agree.
            ps.setObject(3, JGeometry.storeJS(new JGeometry(10 * i, 10 * i, 10 * i + 1, 10 * i + 1, 4326), c));
            ps.execute();
        }
    }

    /** Points the catalog at the DCMI (1) or ISO (2) table and reloads it through the admin console. */
    static void catalog(int xsdId) throws Exception {
        // Skipping an unchanged selection avoids restarting the server before every test.
        if (xsdId == current) return;
        current = xsdId;
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/spatial");
             PreparedStatement ps = c.prepareStatement("UPDATE USER_SDO_CSW_SERVICE_INFO SET XSD_ID = ?, TABLE_NAME = ?")) {
            ps.setInt(1, xsdId);
            ps.setString(2, xsdId == 1 ? "DCMI_RECORDS" : "ISO_RECORDS");
            ps.execute();
        }
        // The restart makes the server reload the catalog settings just written, and send asserts
        // it answered 200.
        send(HttpRequest.newBuilder(URI.create(base + "/cswadmin")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("request=RestartServer")), 200);
    }

    static Document send(HttpRequest.Builder request, int status) throws Exception {
        HttpResponse<String> r = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // The body is the failure message, so a wrong status shows the server's reply.
        assertEquals(status, r.statusCode(), r.body());
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for every getElementsByTagNameNS lookup in these tests;
        // without it they find nothing.
        f.setNamespaceAware(true);
        // An empty body gives null rather than a document.
        return r.body().isEmpty() ? null : f.newDocumentBuilder().parse(new InputSource(new StringReader(r.body())));
    }

    static Document get(String query, int status) throws Exception {
        // The query is appended as given, so callers must URL-encode values themselves, as the
        // spatial filter test does.
        return send(HttpRequest.newBuilder(URI.create(base + "/csw?" + query)), status);
    }

    static Document post(String path, String type, String body) throws Exception {
        // Every POST here expects status 200.
        return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body)), 200);
    }

    static List<String> texts(Document d, String ns, String name) {
        List<String> out = new ArrayList<>();
        NodeList nodes = d.getElementsByTagNameNS(ns, name);
        // Texts come back trimmed and in document order, which the list comparisons depend on.
        for (int i = 0; i < nodes.getLength(); i++) out.add(nodes.item(i).getTextContent().trim());
        return out;
    }

    static Element parameter(Document d, String name) {
        // Returns null when no OWS 2.0 Parameter has that name, so a caller's getTextContent would
        // then throw.
        NodeList nodes = d.getElementsByTagNameNS(OWS2, "Parameter");
        for (int i = 0; i < nodes.getLength(); i++)
            if (name.equals(((Element) nodes.item(i)).getAttribute("name"))) return (Element) nodes.item(i);
        return null;
    }

    @Test
    void getCapabilitiesByKvp() throws Exception {
        catalog(1);
        Document d = get("service=CSW&request=GetCapabilities", 200);
        assertEquals("csw:Record", parameter(d, "typeNames").getTextContent().trim());
        Element get = (Element) d.getElementsByTagNameNS(OWS2, "Get").item(0);
        // The Get endpoint must be exactly the base URL plus "/csw".
        assertEquals(base + "/csw", get.getAttributeNS("http://www.w3.org/1999/xlink", "href"));
        // The capabilities must list five operations.
        assertEquals(5, d.getElementsByTagNameNS(OWS2, "Operation").getLength());
    }

    @Test
    void describeRecord() throws Exception {
        catalog(1);
        Document d = post("/csw", "text/xml", "<csw:DescribeRecord xmlns:csw=\"" + CSW + "\" service=\"CSW\" version=\"2.0.2\" outputFormat=\"application/xml\""
                + " schemaLanguage=\"http://www.w3.org/XML/Schema\"><csw:TypeName>csw:Record</csw:TypeName></csw:DescribeRecord>");
        Element component = (Element) d.getElementsByTagNameNS(CSW, "SchemaComponent").item(0);
        // The schema component's target namespace must be the CSW namespace, and it must hold
        // exactly one XML Schema schema element.
        assertEquals(CSW, component.getAttribute("targetNamespace"));
        assertEquals(1, component.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "schema").getLength());
    }

    @Test
    void getCapabilitiesOverSoap() throws Exception {
        catalog(1);
        // A SOAP 1.2 envelope is posted to the SOAP endpoint, and the capabilities come back
        // inside its Body.
        Document d = post("/CSWWS", "application/soap+xml", "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>"
                + "<csw:GetCapabilities xmlns:csw=\"" + CSW + "\" service=\"CSW\"/></env:Body></env:Envelope>");
        Element body = (Element) d.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Body").item(0);
        Element caps = (Element) body.getElementsByTagNameNS(CSW, "Capabilities").item(0);
        assertEquals("2.0.2", caps.getAttribute("version"));
        // The advertised POST address ends with "/csw" even though the request arrived through the
        // SOAP endpoint.
        assertTrue(((Element) d.getElementsByTagNameNS(OWS2, "Post").item(0)).getAttributeNS("http://www.w3.org/1999/xlink", "href").endsWith("/csw"));
    }

    @Test
    void errorReplies() throws Exception {
        catalog(1);
        // An unknown section name gives 400 with code InvalidParameterValue and locator
        // "Sections".
        Document d = get("service=CSW&request=GetCapabilities&sections=Foo", 400);
        Element e = (Element) d.getElementsByTagNameNS("http://www.opengis.net/ows", "Exception").item(0);
        assertEquals("InvalidParameterValue", e.getAttribute("exceptionCode"));
        assertEquals("Sections", e.getAttribute("locator"));
        // The unqualified type name "Record" is rejected with locator "csw:TypeName"; the next
        // request expects 400 for an unknown element set name.
        d = get("service=CSW&version=2.0.2&request=DescribeRecord&typeName=Record", 400);
        assertEquals("csw:TypeName", ((Element) d.getElementsByTagNameNS("http://www.opengis.net/ows", "Exception").item(0)).getAttribute("locator"));
        get("service=CSW&version=2.0.2&request=GetRecords&typeNames=csw:Record&elementSetName=tiny", 400);
    }

    @Test
    void getRecordsDcmiWithFilter() throws Exception {
        catalog(1);
        // "%water%" matches "Lake water quality" and "River water levels", so rec-1 and rec-2
        // match; "Road network" does not.
        Document d = post("/csw", "text/xml", "<csw:GetRecords xmlns:csw=\"" + CSW + "\" xmlns:ogc=\"http://www.opengis.net/ogc\" service=\"CSW\" version=\"2.0.2\""
                + " resultType=\"results\"><csw:Query typeNames=\"csw:Record\"><csw:ElementSetName>brief</csw:ElementSetName><csw:Constraint version=\"1.1.0\">"
                + "<ogc:Filter><ogc:PropertyIsLike wildCard=\"%\" singleChar=\"_\" escapeChar=\"\\\"><ogc:PropertyName>dc:title</ogc:PropertyName>"
                + "<ogc:Literal>%water%</ogc:Literal></ogc:PropertyIsLike></ogc:Filter></csw:Constraint></csw:Query></csw:GetRecords>");
        assertEquals("2", ((Element) d.getElementsByTagNameNS(CSW, "SearchResults").item(0)).getAttribute("numberOfRecordsMatched"));
        assertEquals(2, d.getElementsByTagNameNS(CSW, "BriefRecord").getLength());
        assertEquals(List.of("rec-1", "rec-2"), texts(d, DC, "identifier"));
    }

    @Test
    void getRecordsSortedAndPaged() throws Exception {
        catalog(1);
        // Sorting dc:title descending gives Road network, River water levels, Lake water quality.
        String query = "service=CSW&version=2.0.2&request=GetRecords&typeNames=csw:Record&elementSetName=brief&resultType=results&sortBy=dc:title:D";
        // Start 2 with at most 1 record gives River alone: 3 matched, 1 returned, next record 3.
        Document d = get(query + "&startPosition=2&maxRecords=1", 200);
        assertEquals(List.of("River water levels"), texts(d, DC, "title"));
        assertPage(d, "3", "1", "3");
        // Start 3 with at most 2 records leaves only Lake, so 1 is returned and next is 0.
        d = get(query + "&startPosition=3&maxRecords=2", 200);
        assertEquals(List.of("Lake water quality"), texts(d, DC, "title"));
        assertPage(d, "3", "1", "0");
        // Start 5 lies past all three matches, so nothing is returned and next is 0.
        assertPage(get(query + "&startPosition=5&maxRecords=2", 200), "3", "0", "0");
    }

    /** The SearchResults counts of one page: all matches, the records in this page, the next page's start (0: none). */
    static void assertPage(Document d, String matched, String returned, String next) {
        Element results = (Element) d.getElementsByTagNameNS(CSW, "SearchResults").item(0);
        // The counts are compared as attribute strings, so "3" and "03" would differ.
        assertEquals(List.of(matched, returned, next), List.of(results.getAttribute("numberOfRecordsMatched"),
                results.getAttribute("numberOfRecordsReturned"), results.getAttribute("nextRecord")));
    }

    @Test
    void getRecordsKvpSpatialFilter() throws Exception {
        catalog(1);
        // The envelope from -1,-1 to 0.5,0.5 overlaps only rec-1's box from 0 to 1; the boxes at
        // 10 and 20 lie outside it.
        String bbox = "<ogc:BBOX><ogc:PropertyName>ows:BoundingBox</ogc:PropertyName><gml:Envelope xmlns:gml=\"http://www.opengis.net/gml\" srsName=\"EPSG:4326\">"
                + "<gml:lowerCorner>-1 -1</gml:lowerCorner><gml:upperCorner>0.5 0.5</gml:upperCorner></gml:Envelope></ogc:BBOX>";
        String query = "service=CSW&version=2.0.2&request=GetRecords&typeNames=csw:Record&elementSetName=brief&resultType=results"
                + "&constraintLanguage=FILTER&constraint_language_version=1.1.0&constraint=";
        String filter = "<ogc:Filter xmlns:ogc=\"http://www.opengis.net/ogc\">%s</ogc:Filter>";
        // The filter is UTF-8 URL-encoded as the constraint value, and the plain BBOX yields
        // rec-1.
        assertEquals(List.of("rec-1"), texts(get(query + URLEncoder.encode(String.format(filter, bbox), StandardCharsets.UTF_8), 200), DC, "identifier"));
        // Negating the same BBOX yields the two records outside it, in stored order.
        assertEquals(List.of("rec-2", "rec-3"), texts(get(query + URLEncoder.encode(String.format(filter, "<ogc:Not>" + bbox + "</ogc:Not>"),
                StandardCharsets.UTF_8), 200), DC, "identifier"));
    }

    @Test
    void getRecordsIsoBrief() throws Exception {
        // Switching to 2 rewrites the row and restarts the server, so the ISO table is served.
        catalog(2);
        Document d = get("service=CSW&version=2.0.2&request=GetRecords&typeNames=gmd:MD_Metadata&elementSetName=brief&resultType=results", 200);
        // Brief ISO results still come back as MD_Metadata elements, one per stored record.
        assertEquals(3, d.getElementsByTagNameNS(GMD, "MD_Metadata").getLength());
        assertEquals(List.of("iso-1", "iso-2", "iso-3"), texts(d, GMD, "fileIdentifier"));
        assertEquals(List.of("Lake water quality", "River water levels", "Road network"), texts(d, GMD, "title"));
        // Start 3 with at most 2 records returns only iso-3, so next is 0.
        d = get("service=CSW&version=2.0.2&request=GetRecords&typeNames=gmd:MD_Metadata&elementSetName=brief&resultType=results"
                + "&startPosition=3&maxRecords=2", 200);
        assertEquals(List.of("iso-3"), texts(d, GMD, "fileIdentifier"));
        assertPage(d, "3", "1", "0");
        // Start 5 without maxRecords is also past the end: 3 matched, 0 returned.
        assertPage(get("service=CSW&version=2.0.2&request=GetRecords&typeNames=gmd:MD_Metadata&elementSetName=brief&resultType=results"
                + "&startPosition=5", 200), "3", "0", "0");
    }

    @Test
    void getRecordByIdDcmi() throws Exception {
        catalog(1);
        // The ids are comma-separated; rec-2 is not asked for and must not appear.
        Document d = get("service=CSW&version=2.0.2&request=GetRecordById&id=rec-1,rec-3&elementSetName=brief", 200);
        assertEquals(2, d.getElementsByTagNameNS(CSW, "BriefRecord").getLength());
        assertEquals(List.of("rec-1", "rec-3"), texts(d, DC, "identifier"));
    }

    @Test
    void getRecordByIdIsoFull() throws Exception {
        catalog(2);
        Document d = post("/csw", "text/xml", "<csw:GetRecordById xmlns:csw=\"" + CSW + "\" service=\"CSW\" version=\"2.0.2\"><csw:Id>iso-2</csw:Id>"
                + "<csw:ElementSetName>full</csw:ElementSetName></csw:GetRecordById>");
        // The root's local name shows which operation answered.
        assertEquals("GetRecordByIdResponse", d.getDocumentElement().getLocalName());
        assertEquals(List.of("iso-2"), texts(d, GMD, "fileIdentifier"));
        // The full element set must include the abstract, stored as "About River water levels".
        assertEquals(List.of("About River water levels"), texts(d, GMD, "abstract"));
    }
}
