/*
 * Calls the geocoder's SQL-callable entry points the way the database host does, and checks what
 * they return. SQLGeocoderStub gets its connection from a static setConnection call made
 * beforehand. SQLParserStub and the no-argument GeocoderVersion instead use the host's default
 * connection, which these tests point at the GEO user through the standin.db.user system property
 * and clear again in a finally. Results come back either as semicolon-joined rows or in the fields
 * of a one-element SQLParserStub array used as an out-parameter. Two tests start a second JVM
 * through program(), which hands it this JVM's class path and database location and checks its
 * exit code.
 */
package oracle.spatial.geocoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.spatial.geocoder.client.ExtractParserProfile;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.GeocoderVersion;
import oracle.spatial.geocoder.parser.AddressFormatProfile;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.geocoder.server.GeocoderConfigList;

import org.junit.jupiter.api.Test;

/** The SQL-callable entry points, the version and the profile export, called as the database host calls them. */
public class SQLEntryPointsTest
{
  /**
   * One US address of two unformatted lines, the same address the semicolon requests below carry
   * as 123 N MAIN ST:SPRINGFIELD IL 62701:.
   */
  static final String ADDRESS = "<geocode_request><address_list><input_location id=\"1\"><input_address>"
    + "<unformatted country=\"US\"><address_line value=\"123 N MAIN ST\"/><address_line value=\"SPRINGFIELD IL 62701\"/>"
    + "</unformatted></input_address></input_location></address_list></geocode_request>";

  @Test
  void geocodesThroughSQLGeocoderStub() throws Exception
  {
    // Set before any stub call, since none of the calls below is given a connection of its own.
    SQLGeocoderStub.setConnection(GeoData.connect());
    // Each record is id;country;match mode; then its address lines, each ended by a colon, then a
    // closing semicolon; the two records here give two rows.
    String[] rows = (String[]) SQLGeocoderStub.batchGeocodeAddress(
      "1;US;DEFAULT;123 N MAIN ST:SPRINGFIELD IL 62701:;2;US;DEFAULT;5 ELM AVE:NOWHERE 99999:;", "GEO", 1).getArray();
    // One row per record, in input order: the second row starts with its id 2 whatever it matched.
    assertEquals(2, rows.length);
    // the putAddressIntoStringBuffer layout: ... settlement;municipality;region;postal code;...;house number;
    // base name;type;...;side;percent;edge id;vector;match code;;longitude;latitude;...
    String[] f = rows[0].split(";");
    // Split on semicolons, index 8 is the settlement, 10 the region, 11 the postal code, 15 to 17
    // the house number, base name and type, 22 the side, 24 the edge id and 28 the longitude; the
    // whole row is the failure message.
    assertEquals("SPRINGFIELD|IL|62701|123|MAIN|ST|R|11|-89.65", String.join("|", f[8], f[10], f[11], f[15], f[16], f[17], f[22], f[24], f[28]), rows[0]);
    // The percent along edge 11 is a computed fraction, so it is compared within 0.001 rather than
    // as text.
    assertEquals(0.2245, Double.parseDouble(f[23]), 0.001, rows[0]);
    // Either match code 1 or 2 is accepted.
    assertTrue(f[26].matches("[12]"), rows[0]);
    assertEquals(39.80022, Double.parseDouble(f[29]), 0.0001, rows[0]);
    assertTrue(rows[1].startsWith("2;"), rows[1]);

    // geocodeAddress writes its result into rec[0] instead of returning it.
    SQLParserStub[] rec = {new SQLParserStub()};
    SQLGeocoderStub.geocodeAddress("1;US;DEFAULT;123 N MAIN ST:SPRINGFIELD IL 62701:;", "GEO", rec, 0);
    assertEquals("123", rec[0].houseNumber);
    assertEquals(11, rec[0].edgeId);

    SQLParserStub[] rev = {new SQLParserStub()};
    // A point just beside the geocoded address; getting side L and the same edge 11 back ties the
    // reverse lookup to the forward result.
    SQLGeocoderStub.reverseGeocodeAddress("GEO", -89.65003, 39.8003, 8307, "US", rev);
    assertEquals("L", rev[0].sideStr);
    assertEquals(11, rev[0].edgeId);
    assertEquals("SPRINGFIELD", rev[0].settlement);
    assertEquals("IL", rev[0].region);
  }

  /** The second program of geocodesFromASecondProgramOnTheSameDatabase: prints house number and edge of a geocode and a reverse geocode. */
  public static void main(String[] args) throws Exception
  {
    // A separate JVM has no GeoData connection, so it opens the database by URL as user geo.
    SQLGeocoderStub.setConnection(java.sql.DriverManager.getConnection(GeoData.URL, "geo", "geo"));
    SQLParserStub[] rec = {new SQLParserStub()}, rev = {new SQLParserStub()};
    SQLGeocoderStub.geocodeAddress("1;US;DEFAULT;123 N MAIN ST:SPRINGFIELD IL 62701:;", "GEO", rec, 0);
    SQLGeocoderStub.reverseGeocodeAddress("GEO", -89.65003, 39.8003, 8307, "US", rev);
    // The test matches this line as result, house number, edge, side and reverse edge, in that
    // order.
    System.out.println("result " + rec[0].houseNumber + " " + rec[0].edgeId + " " + rev[0].sideStr + " " + rev[0].edgeId);
  }

  @Test
  void geocodesFromASecondProgramOnTheSameDatabase() throws Exception
  {
    // this JVM holds the database; the other program reaches it through H2's server, as a tool beside the started program does
    GeoData.dir();
    // Exit code 0 is required, then the printed line must carry the same values the in-process
    // test checks.
    String out = program(0, SQLEntryPointsTest.class.getName());
    assertTrue(out.contains("result 123 11 L 11"), out);
  }

  /** Runs the class's main with the arguments as a program of its own on this JVM's database: its output, after its exit code is checked. */
  static String program(int exitCode, String... classAndArgs) throws Exception
  {
    // The child runs the same java binary and class path and gets standin.db forwarded, so it
    // opens the database this JVM holds.
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
      System.getProperty("java.class.path"), "-Dstandin.db=" + System.getProperty("standin.db")));
    command.addAll(Arrays.asList(classAndArgs));
    // Merging stderr into stdout puts a failing child's stack trace into the assertion message.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Output is read to the end before waitFor, so a child that fills the pipe cannot block while
    // this JVM waits for it.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(exitCode, p.waitFor(), out);
    return out;
  }

  @Test
  void reverseGeocodesInACountryOtherThanUS() throws Exception
  {
    GeoData.dir();
    // Loads the de.sql data as user geo2 beside the GEO data and connects as that user; the same
    // coordinates as the US test are then looked up with country DE.
    GeoData.run("geocoder/de.sql", "geo2");
    SQLGeocoderStub.setConnection(java.sql.DriverManager.getConnection(GeoData.URL, "geo2", "geo2"));
    SQLParserStub[] rev = {new SQLParserStub()};
    SQLGeocoderStub.reverseGeocodeAddress("GEO2", -89.65003, 39.8003, 8307, "DE", rev);
    assertEquals("DE", rev[0].country);
    assertEquals("L", rev[0].sideStr);
    assertEquals(11, rev[0].edgeId);
  }

  @Test
  void parsesThroughSQLParserStub() throws Exception
  {
    GeoData.dir();
    System.setProperty("standin.db.user", "GEO"); // the host's default connection is the data's user
    try {
      SQLParserStub[] out = {new SQLParserStub()};
      // The arguments are the request XML, country US, language ENG and the out array.
      SQLParserStub.parseAddress(ADDRESS, "US", "ENG", out);
      assertEquals("123", out[0].houseNumber);
      assertEquals("N", out[0].streetPrefix);
      assertEquals("MAIN", out[0].baseName);
      assertEquals("ST", out[0].streetType);
      assertEquals("SPRINGFIELD", out[0].settlement);
      assertEquals("IL", out[0].region);
      assertEquals("62701", out[0].postalCode);
      // Parsing fills the address fields but leaves the latitude at 0.0.
      assertEquals(0.0, out[0].latitude);
    }
    finally {
      // Cleared in finally so no later test resolves the default connection to GEO by accident.
      System.clearProperty("standin.db.user");
    }
  }

  @Test
  void reportsVersions() throws Exception
  {
    GeoData.dir();
    System.setProperty("standin.db.user", "GEO");
    try {
      // The no-argument constructor reads the version over the default connection set just above.
      new GeocoderVersion();
      assertEquals("19.0.0.0.0:1", GeocoderVersion.getGeocoderVersion());
    }
    finally {
      System.clearProperty("standin.db.user");
    }
    // A configuration with the Lucene index switched off; the data directory path is passed with a
    // trailing separator.
    File cfg = GeoData.config("<geocoderluceneavailability>false</geocoderluceneavailability>");
    new GeocoderVersion(new GeocoderConfigList(cfg, GeoData.dir().getPath() + File.separator));
    // Data version and country list are maps, keyed here by "1:GEO", whose values are String
    // arrays.
    assertEquals("[0.1]", Arrays.toString((String[]) GeocoderVersion.getGeocoderDataVersion().get("1:GEO")));
    assertEquals("[US]", Arrays.toString((String[]) GeocoderVersion.getGeocoderCountryList().get("1:GEO")));
  }

  @Test
  void exportsParserProfile() throws Exception
  {
    File us = new File(GeoData.dir(), "us.txt");
    // Run in this JVM, since on success it returns normally; -f names the profile file to write.
    ExtractParserProfile.main(new String[] {"-h", "127.0.0.1", "-p", "1521", "-s", "GEO", "-u", "geo", "-d", "geo", "-c", "US", "-f", us.getPath()});
    String text = new String(Files.readAllBytes(us.toPath()), StandardCharsets.UTF_8);
    // Each profile section is written as its NAME =, then its entries between brace lines.
    assertTrue(text.startsWith("COUNTRY_NAME =\n{\nUS, USA, UNITED STATES\n}\n\nADDRESS_FORMAT_STRING = \n{\n[HOUSE_NUMBER] [STREET]"), text);
    assertTrue(text.contains("STREET_TYPE_KEYWORD =\n{\n2, S, AVE, AV, AVE, AVENUE\n2, S, ST, ST, STR, STREET\n}"), text);
    GeocoderAddress a = new GeocoderAddress();
    a.unformattedAddressLines = new String[] {"123 N MAIN ST", "SPRINGFIELD IL 62701"};
    try (FileReader in = new FileReader(us, StandardCharsets.UTF_8)) {
      // Reading the exported file back as a profile must parse the address into the same parts
      // parseAddress gave, so the export round-trips.
      new GenericAddressParser(new AddressFormatProfile("US", in)).parse(a);
    }
    assertEquals("123|N|MAIN|ST|SPRINGFIELD|IL|62701",
      String.join("|", a.houseNumber, a.streetPrefix, a.baseName, a.streetType, a.builtUpArea, a.order1, a.postalCode));
  }

  @Test
  void profileExportOfAUserWithoutProfilesFails() throws Exception
  {
    // a program of its own, as the export ends the JVM with its exit code
    File none = new File(GeoData.dir(), "none.txt");
    // For user noprofiles the export must exit with code 1, and its output must name
    // GC_PARSER_PROFILES.
    String out = program(1, ExtractParserProfile.class.getName(), "-h", "127.0.0.1", "-p", "1521", "-s", "GEO", "-u", "noprofiles",
      "-d", "x", "-c", "US", "-f", none.getPath());
    assertTrue(out.contains("GC_PARSER_PROFILES"), out);
  }
}
