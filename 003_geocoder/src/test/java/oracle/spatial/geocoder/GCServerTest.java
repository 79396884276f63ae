/*
 * Boots the GCServer servlet in an embedded Tomcat on a free port with the place index turned off,
 * then drives it over HTTP with form posts. The tests check a single forward geocode, a batch with
 * an unmatched address, and JSON and callback output. They also check reverse geocoding of points
 * with and without a country, and the HTTP client's parsing of replies. Further tests cover error
 * replies for bad requests and that restart works only through the protected admin path. Every
 * reply is returned as the status code, a space and the body.
 */
package oracle.spatial.geocoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.geocoder.client.HttpClientGeocoder;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * GCServer in an embedded Tomcat, registered as web.xml registers it (/gcserver, /gcadmin for role
 * gc_admin), on the test's US set.
 */
public class GCServerTest
{
  static Tomcat tomcat;
  static String base;

  /**
   * One address that matches MAIN ST in Springfield and one whose street and city have no data, so
   * batches hold both outcomes.
   */
  static final String MAIN_ST = "<input_location id=\"1\"><input_address match_mode=\"DEFAULT\"><unformatted country=\"US\">"
    + "<address_line value=\"123 N MAIN ST\"/><address_line value=\"SPRINGFIELD IL 62701\"/></unformatted></input_address></input_location>";
  static final String UNKNOWN_ST = "<input_location id=\"2\"><input_address><unformatted country=\"US\">"
    + "<address_line value=\"5 ELM AVE\"/><address_line value=\"NOWHERE 99999\"/></unformatted></input_address></input_location>";

  @BeforeAll
  static void start() throws Exception
  {
    // With the index off, GeocoderImpl builds plain GenericGeocoder instances without place index
    // retries.
    File cfg = GeoData.config("<geocoderluceneavailability>false</geocoderluceneavailability>");
    File root = new File(GeoData.dir(), "tomcat");
    new File(root, "webapp").mkdirs();
    tomcat = new Tomcat();
    tomcat.setBaseDir(root.getPath());
    // Port 0 lets the operating system pick a free port; the actual one is read back after start
    // to form the base URL.
    tomcat.setPort(0);
    Context ctx = tomcat.addContext("/spatial", new File(root, "webapp").getAbsolutePath());
    Wrapper w = Tomcat.addServlet(ctx, "GCServer", new GCServer());
    w.addInitParameter("gcs_config", cfg.getPath());
    ctx.addServletMappingDecoded("/gcserver", "GCServer");
    ctx.addServletMappingDecoded("/gcadmin", "GCServer");
    // Only /gcadmin requires the gc_admin role; /gcserver stays open, so the servlet itself must
    // refuse admin actions there.
    SecurityConstraint sc = new SecurityConstraint();
    sc.addAuthRole("gc_admin");
    SecurityCollection col = new SecurityCollection();
    col.addPatternDecoded("/gcadmin");
    sc.addCollection(col);
    ctx.addConstraint(sc);
    ctx.addSecurityRole("gc_admin");
    LoginConfig lc = new LoginConfig();
    lc.setAuthMethod("BASIC");
    ctx.setLoginConfig(lc);
    ctx.getPipeline().addValve(new BasicAuthenticator());
    // An in-memory user with the gc_admin role, used by restartsForAdminOnly.
    tomcat.addUser("gcadmin", "secret");
    tomcat.addRole("gcadmin", "gc_admin");
    // Calling getConnector before start creates the default HTTP connector, which start does not
    // add on its own.
    tomcat.getConnector();
    tomcat.start();
    base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/spatial";
  }

  @AfterAll
  static void stop() throws Exception
  {
    tomcat.stop();
    tomcat.destroy();
  }

  static String post(String path, String form, String user) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
    c.setDoOutput(true);
    // user is given as "name:password" and sent Base64-encoded as HTTP Basic credentials.
    if (user != null)
      c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
    try (OutputStream out = c.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    // Replies of 400 or more are read from the error stream, since getInputStream throws for them.
    try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
      return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  static String geocode(String locations, String more) throws Exception
  {
    // Wraps the location elements in geocode_request and address_list, URL-encodes the result as
    // xml_request, and appends extra form fields such as "&format=JSON".
    return post("/gcserver", "xml_request=" + URLEncoder.encode("<geocode_request><address_list>" + locations
      + "</address_list></geocode_request>", "UTF-8") + more, null);
  }

  static String attr(String xml, String name)
  {
    // Returns the first attribute with this name anywhere in the reply, so with several matches
    // only the first is checked.
    Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(xml);
    return m.find() ? m.group(1) : null;
  }

  @Test
  void geocodesSingleBatchAndJson() throws Exception
  {
    String one = geocode(MAIN_ST, "");
    assertTrue(one.startsWith("200 <geocode_response><geocode id=\"1\"><match "), one);
    assertTrue(attr(one, "match_code").matches("[12]"), one);
    assertEquals("123", attr(one, "house_number"), one);
    assertEquals("SPRINGFIELD", attr(one, "settlement"), one);
    assertEquals("IL", attr(one, "order1_area"), one);
    assertEquals("62701", attr(one, "postal_code"), one);
    assertEquals("R", attr(one, "side"), one);
    assertEquals("11", attr(one, "edge_id"), one);
    // percent is the fraction along the chosen side's house number range, as HouseNumberHelper
    // derives it from the range ends.
    assertEquals(0.2245, Double.parseDouble(attr(one, "percent")), 0.001, one);
    assertEquals(39.80022, Double.parseDouble(attr(one, "latitude")), 0.0001, one);
    assertEquals(-89.65, Double.parseDouble(attr(one, "longitude")), 0.0001, one);

    String batch = geocode(MAIN_ST + UNKNOWN_ST, "");
    // The unmatched second address still gets its own geocode element, empty and in input order
    // after the first.
    assertTrue(batch.contains("<geocode id=\"1\"><match ") && batch.contains("<geocode id=\"2\"></geocode>"), batch);

    String json = geocode(MAIN_ST, "&format=JSON");
    // The id and longitude appear bare and the house number quoted, following how GCUtil.write
    // treats numbers and other values.
    assertTrue(json.startsWith("200 {\"geocode_response\":[{\"id\":1,\"matches\":[{\"longitude\":-89.65,"), json);
    assertTrue(json.contains("\"house_number\":\"123\"") && json.contains("\"edge_id\":11"), json);
    String js = geocode(MAIN_ST, "&format=JSON&callback_id=cb");
    // substring(4) drops the "200 " prefix, so the callback reply must be exactly the JSON reply
    // wrapped as cb(...);.
    assertEquals("cb(" + json.substring(4).trim() + ");", js.substring(4).trim());
  }

  @Test
  void reverseGeocodesPoints() throws Exception
  {
    // a few metres west (left) of MAIN ST, 30% along segment 11
    String point = "<input_location id=\"7\" country=\"US\" x=\"-89.65003\" y=\"39.8003\" srid=\"8307\"/>";
    // The second pass drops the country, so GeocoderImpl takes the first reverse geocoder it holds
    // instead of looking one up by code.
    for (String loc : new String[] {point, point.replace(" country=\"US\"", "")}) {
      String r = geocode(loc, "");
      assertTrue(r.contains("<geocode id=\"7\"><match "), r);
      assertEquals("N MAIN ST", attr(r, "street"), r);
      assertEquals("L", attr(r, "side"), r);
      assertEquals(0.3, Double.parseDouble(attr(r, "percent")), 0.01, r);
      // The reverse geocoder must give an even house number for this point on the left side.
      assertEquals(0, Integer.parseInt(attr(r, "house_number")) % 2, r);
      assertEquals("11", attr(r, "edge_id"), r);
      assertEquals(-89.65, Double.parseDouble(attr(r, "longitude")), 1e-6, r);
      assertEquals("SPRINGFIELD", attr(r, "settlement"), r);
      assertEquals("IL", attr(r, "order1_area"), r);
      assertEquals("US", attr(r, "country"), r);
    }
    // 8 miles east of any segment
    String far = geocode(point.replace("-89.65003", "-89.5"), "");
    // Too far from any segment, the point yields a geocode element with no match while the status
    // stays 200.
    assertTrue(far.startsWith("200 <geocode_response><geocode") && !far.contains("<match"), far);
  }

  @Test
  void httpClientReturnsTheReplysAddresses() throws Exception
  {
    HttpClientGeocoder client = new HttpClientGeocoder(base + "/gcserver", null, 80);
    GeocoderAddress a = new GeocoderAddress();
    a.setId(5);
    a.unformattedAddressLines = new String[] {"123 N MAIN ST", "SPRINGFIELD IL 62701"};
    // The client turns the reply's first match into a client GeocoderAddress, echoing the input id
    // 5.
    GeocoderAddress m = (GeocoderAddress) client.geocode(a).get(0);
    assertEquals(5, m.getId());
    assertEquals("123", m.houseNumber);
    assertEquals("N MAIN ST", m.getStreet());
    assertEquals("SPRINGFIELD", m.settlement);
    assertEquals("IL", m.getRegion());
    assertEquals("62701", m.getPostalCode());
    assertEquals('R', m.side);
    assertEquals(11, m.edgeId);
    assertEquals(0.2245, m.percent, 0.001);
    assertTrue(m.getMatchCode() <= 2);
    assertEquals(39.80022, m.getCoordinates()[1], 0.0001);

    GeocoderAddress form = new GeocoderAddress();
    form.setId(6);
    form.setStreet("123 N MAIN ST");
    form.setSettlement("SPRINGFIELD");
    form.setRegion("IL");
    form.setPostalCode("62701");
    form.setCountry("US");
    GeocoderAddress none = new GeocoderAddress();
    none.setId(8);
    none.setCoordinates(-89.0, 38.0);
    ArrayList batch = client.batchGeocode(new ArrayList(Arrays.asList(form, none)));
    assertEquals(2, batch.size());
    assertEquals("123", ((GeocoderAddress) ((ArrayList) batch.get(0)).get(0)).houseNumber);
    GeocoderAddress empty = (GeocoderAddress) ((ArrayList) batch.get(1)).get(0);
    assertEquals(8, empty.getId());
    // The point has no nearby road, so the batch's entry for it comes back with its id and without
    // coordinates.
    assertEquals(null, empty.getCoordinates());
    assertTrue(client.getCountryList().isEmpty());
  }

  @Test
  void reportsRequestErrors() throws Exception
  {
    assertTrue(post("/gcserver", "xml_request=", null).contains("<geocoder_error>"));
    // An address list with no locations is refused with a component error naming the empty input.
    assertTrue(geocode("", "").contains("<component_error>Input geocoder address is empty</component_error>"));
    assertTrue(post("/gcserver", "xml_request=%3Cgeocode_request%3E", null).contains("<component_error>cannot parse"));
    String unknown = geocode(MAIN_ST.replace("country=\"US\"", "country=\"XX\""), "");
    // The country XX has no parser, so the reply carries GeocoderImpl's "cannot find
    // AddressParser" message with the given country.
    assertTrue(unknown.contains("<component_error>") && unknown.contains("cannot find AddressParser for XX"), unknown);
  }

  @Test
  void restartsForAdminOnly() throws Exception
  {
    assertTrue(post("/gcserver", "restart=true", null).contains("Admin privilege is required for this operation!"));
    // Without credentials the BasicAuthenticator answers 401 before the servlet runs.
    assertTrue(post("/gcadmin", "restart=true", null).startsWith("401"));
    assertTrue(post("/gcadmin", "restart=true", "gcadmin:secret").contains("Geocoder has been restarted!"));
    String reply = null;
    // Polls up to 100 times with 100 ms pauses, about ten seconds in all, until the restarted
    // geocoder stops answering "not ready".
    for (int i = 0; i < 100; i++, Thread.sleep(100))
      if (!(reply = geocode(MAIN_ST, "")).contains("Geocoder is not ready!")) break;
    assertTrue(reply.contains("house_number=\"123\""), reply);
  }
}
