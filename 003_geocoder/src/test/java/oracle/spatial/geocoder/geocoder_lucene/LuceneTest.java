/*
 * Builds a place index once for the class by loading the eloc script into the geo schema and
 * running GeocoderIndexer.main into the gl directory. It then checks the index from several sides:
 * the raw Lucene index and alias file, searches through GeocoderLucene with each ranking method,
 * the analyzer's tokens, and geocoding with the index switched on and off. All tests share the one
 * index. The test that adds a row deletes it and reindexes again in finally, so the others still
 * see four documents.
 */
package oracle.spatial.geocoder.geocoder_lucene;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.util.Pair;

import oracle.spatial.geocoder.GeoData;
import oracle.spatial.geocoder.geocoder_lucene.analyzers.StandardGeocoderAnalyzer;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.geocoder_lucene.core.GeocoderLucene;
import oracle.spatial.geocoder.geocoder_lucene.core.GeocoderLuceneEntry;
import oracle.spatial.geocoder.geocoder_lucene.indexer.GeocoderIndexer;
import oracle.spatial.geocoder.server.GeocoderConfigList;
import oracle.spatial.geocoder.server.GeocoderImpl;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The place index built from ELOC_SEARCH_TABLE, its searches, and geocoding that falls back on it. */
public class LuceneTest
{
  /**
   * Set once in index() and read by every test.
   */
  static File dir;

  @BeforeAll
  static void index() throws Exception
  {
    GeoData.dir();
    GeoData.run("geocoder/eloc.sql", "geo");
    dir = new File(GeoData.dir(), "gl");
    dir.mkdirs();
    // The indexer takes its database URL, user and password from these properties; its only
    // argument is the output directory.
    System.setProperty("geocoder.indexer.url", GeoData.URL);
    System.setProperty("geocoder.indexer.user", "geo");
    System.setProperty("geocoder.indexer.password", "geo");
    GeocoderIndexer.main(new String[] {dir.getPath()});
  }

  @Test
  void indexHoldsEveryRowAndTheAliases() throws Exception
  {
    // The Lucene index itself lives in the index subdirectory of dir.
    try (DirectoryReader r = DirectoryReader.open(FSDirectory.open(new File(dir, "index").toPath()))) {
      // Four documents are expected whichever test ran first, because searchesThePlaces removes
      // its added row and rebuilds.
      assertEquals(4, r.numDocs());
    }
    // A non-empty aliases/synonyms.ser shows the aliases were serialized alongside the index.
    assertTrue(new File(dir, "aliases/synonyms.ser").length() > 0);
  }

  @Test
  void searchesThePlaces() throws Exception
  {
    // The base path is passed with a trailing separator.
    String base = dir.getPath() + File.separator;
    for (String method : new String[] {"default", "maxfield", "bayes"}) {
      // Each method gets its own searcher, closed by try-with-resources before the next one opens.
      try (GeocoderLucene gl = new GeocoderLucene(base, method, false)) {
        // only the default searcher corrects spelling
        GeocoderLuceneEntry best = gl.searchQuery(method.equals("default") ? "SPRINGFELD IL" : "SPRINGFIELD IL")[0];
        // The method name is the failure message, so a failure names the ranking that failed.
        assertEquals("2|SPRINGFIELD|US", best.getAreaId() + "|" + best.getAreaName() + "|" + best.getCountryCode(), method);
        assertEquals(39.80, best.getCenterLatitude(), 1e-9);
        assertEquals("city=\"SPRINGFIELD\" region=\"IL\"", best.getSearchKey());
        // Hierarchy ids come as a map from a level key to an area id.
        assertEquals("2", best.getHierarchyIds().get("levelAreaId2"));
      }
    }
    try (GeocoderLucene gl = new GeocoderLucene(base, true)) {
      assertEquals("SPRINGFIELD", gl.searchById("2").getAreaName());
      // Suggestions come back in lower case; the limit 1 keeps only the best one.
      assertArrayEquals(new String[] {"springfield"}, gl.getSuggestions("springfeld", 1));
      // A category filter is a list of field and value pairs; countryCode US matches three of the
      // four documents.
      List<Pair<String, String>> us = new ArrayList<>(Arrays.asList(new Pair<>("countryCode", "US")));
      GeocoderLuceneEntry[] inUS = gl.searchByCategory("default", 10, us);
      assertEquals(3, inUS.length);
      for (GeocoderLuceneEntry e : inUS) assertEquals("US", e.getCountryCode());
      assertEquals("SPRINGFIELD", gl.searchQuery("SPFD")[0].getAreaName());

      try (Connection c = GeoData.connect(); Statement s = c.createStatement()) {
        s.execute("INSERT INTO eloc_search_table (AREA_ID, AREA_NAME, COUNTRY_CODE_2, \"KEY\", LANG_CODE, ADMIN_LEVEL, LEVEL1_AREA_ID, "
          + "LEVEL2_AREA_ID, CENTER_LONG, CENTER_LAT) VALUES ('5', 'PEORIA', 'US', 'US|ILLINOIS|PEORIA', 'ENG', 2, '1', '5', -89.6, 40.7)");
      }
      // Rebuilds into the same directory while gl is still open.
      GeocoderIndexer.main(new String[] {dir.getPath()});
      // update() makes the open searcher see the rebuilt index, so PEORIA is found without a new
      // GeocoderLucene.
      gl.update();
      assertEquals("PEORIA", gl.searchQuery("PEORIA")[0].getAreaName());
    }
    finally {
      // Runs even when an assertion failed, deleting PEORIA and rebuilding so the shared index is
      // back to its four rows.
      try (Connection c = GeoData.connect(); Statement s = c.createStatement()) {
        s.execute("DELETE FROM eloc_search_table WHERE AREA_ID = '5'");
      }
      GeocoderIndexer.main(new String[] {dir.getPath()});
    }
  }

  /** A prefix word ("new") joins the next word; at the end of a text it stays, and the next text starts afresh. */
  @Test
  void prefixWordAtTheEndIsKeptAndNotJoinedToTheNextText() throws Exception
  {
    try (StandardGeocoderAnalyzer a = new StandardGeocoderAnalyzer()) {
      // NEW is the last word, so it has nothing to join and comes out on its own after main.
      assertEquals(List.of("main", "new"), terms(a, "MAIN NEW"));
      // A fresh text on the same analyzer must not pick up the NEW left over from the previous
      // call.
      assertEquals(List.of("springfield"), terms(a, "SPRINGFIELD"));
    }
  }

  static List<String> terms(StandardGeocoderAnalyzer a, String text) throws Exception
  {
    List<String> out = new ArrayList<>();
    // The usual token stream order: add the attribute, reset, read, then end; closing it lets the
    // analyzer hand out its next stream.
    try (TokenStream ts = a.tokenStream("content", text)) {
      CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
      ts.reset();
      while (ts.incrementToken()) out.add(term.toString());
      ts.end();
    }
    return out;
  }

  @Test
  void weakMatchIsRetriedWithTheSuggestedCity() throws Exception
  {
    String on = "<geocoderluceneavailability>true</geocoderluceneavailability><geocoderlucenepath>" + dir.getPath()
      + File.separator + "</geocoderlucenepath>";
    String off = "<geocoderluceneavailability>false</geocoderluceneavailability>";
    // codes[0] holds the match code with the index on, codes[1] the one with it off.
    int[] codes = new int[2];
    for (int i = 0; i < 2; i++) {
      // Each pass builds its own configuration file and geocoder, and closes the geocoder's
      // connections at the end.
      GeocoderImpl gc = new GeocoderImpl(new GeocoderConfigList(GeoData.config(i == 0 ? on : off), GeoData.dir().getPath() + File.separator), null);
      GeocoderAddress a = new GeocoderAddress();
      a.matchMode = new MatchMode("DEFAULT");
      a.country = "US";
      a.unformattedAddressLines = new String[] {"123 N MAIN ST", "SPRINGFELD IL 62701"};
      GeocoderAddress best = (GeocoderAddress) gc.geocode(a).get(0);
      codes[i] = best.matchCode;
      // With the index on, the misspelled SPRINGFELD comes back as SPRINGFIELD on edge 11.
      if (i == 0) assertEquals("123|SPRINGFIELD|11", best.houseNumber + "|" + best.settlement + "|" + best.edgeId);
      gc.closeConnections();
    }
    // With the index the match code must be 4 or below, while without it the same input scores
    // above 4.
    assertTrue(codes[0] <= 4 && codes[1] > 4, Arrays.toString(codes));
  }
}
