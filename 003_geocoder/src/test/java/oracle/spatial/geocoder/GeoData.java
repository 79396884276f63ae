package oracle.spatial.geocoder;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * The tests' database and config: a small US set (resource geocoder/us.sql) loaded once per JVM
 * through the stand-in driver into schema GEO of a fresh stand-in database, and a geocoder config
 * pointing at it.
 */
public class GeoData
{
  public static final String URL = "jdbc:oracle:thin:@//127.0.0.1:1521/geo";
  static File dir;

  /**
   * Creates the directory and loads us.sql on the first call only; later calls return the same
   * directory. It is synchronized so tests running in parallel in one JVM load the data once.
   * standin.db is set before run opens the first connection.
   */
  public static synchronized File dir() throws Exception
  {
    if (dir == null) {
      dir = Files.createTempDirectory("geocoder").toFile();
      System.setProperty("standin.db", new File(dir, "db").getPath());
      run("geocoder/us.sql", "geo");
    }
    return dir;
  }

  public static Connection connect() throws Exception
  {
    dir();
    return DriverManager.getConnection(URL, "geo", "geo");
  }

  /** Runs a resource of statements, each ended by a line holding only "/", as the user. */
  public static void run(String resource, String user) throws Exception
  {
    String text;
    try (InputStream in = GeoData.class.getClassLoader().getResourceAsStream(resource)) {
      text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    try (Connection c = DriverManager.getConnection(URL, user, user); Statement s = c.createStatement()) {
      // Statements are split on a line holding only "/", and only "\n" line ends are recognised.
      for (String sql : text.split("\n/\n")) {
        // Only whole-line "--" comments are removed. Pieces left empty, such as the one after the
        // last "/", are skipped.
        sql = sql.replaceAll("(?m)^--.*$", "").trim();
        if (sql.length() > 0) s.execute(sql);
      }
    }
  }

  /** A geocoder config file on the test database; extra goes inside GeocoderConfig. */
  public static File config(String extra) throws Exception
  {
    // The name comes from extra's hashCode, so the same extra always rewrites the same file in the
    // shared directory.
    File cfg = new File(dir(), "geocodercfg" + extra.hashCode() + ".xml");
    Files.write(cfg.toPath(), ("<GeocoderConfig>"
      + "<logging log_level=\"WARN\" log_thread_name=\"false\" log_time=\"false\"><log_output name=\"System.out\"/></logging>"
      + "<geocoder type=\"THICK_CLIENT\"><database jdbc_connect_string=\"" + URL + "\" user=\"geo\" password=\"geo\""
      + " load_db_parser_profiles=\"true\"/><parameters cache_admin=\"true\" cache_postcode=\"false\""
      + " fuzzy_string_distance=\"75\" fuzzy_leading_char_match=\"3\" debug_level=\"0\" seed_test=\"true\""
      + " load_db_parser_profiles=\"true\" elocation=\"false\"/></geocoder>" + extra + "</GeocoderConfig>")
      .getBytes(StandardCharsets.UTF_8));
    return cfg;
  }
}
