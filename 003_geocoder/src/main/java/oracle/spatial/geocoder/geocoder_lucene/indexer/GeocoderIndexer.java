/*
 * Reads every row of one database table and indexes each as a location. It then writes the alias
 * engine to a file under the index directory. The constructor checks the directory and creates its
 * "index" and "aliases" subdirectories. indexDatabase opens the connection, the LocationIndexer
 * and the alias output stream together. It maps each row's columns into a LocationEntry and passes
 * it to the indexer. After the last row it serializes the indexer's alias engine. The entry point
 * adds a trailing separator to the path, because every path here is built by plain string
 * concatenation.
 */
package oracle.spatial.geocoder.geocoder_lucene.indexer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.geocoder.geocoder_lucene.resources.Definitions;

public class GeocoderIndexer {

    private static final String MAIN_QUERY = "SELECT * FROM ELOC_SEARCH_TABLE";
    private static final String JDBC_HOST = "jdbc:oracle:thin:@db.example:1521/orcl.example";
    private static final String JDBC_USER = "DB_USER";
    private static final String JDBC_PSWD = "DB_PASSWORD";
    private String indexPath = null;
    private final static Logger LOGGER = Logger.getLogger(GeocoderIndexer.class.getName());

    public GeocoderIndexer(String indexPath) throws Exception {
        // The directory must already exist; only its two subdirectories are created here.
        if (!(new File(indexPath).isDirectory())) {
            throw new Exception("No directory found");
        }
        this.indexPath = indexPath;

        //Create index and aliases files directories
        File indexFile = new File(indexPath + "index" + File.separator);
        File aliasesFile = new File(indexPath + "aliases" + File.separator);

        //If index directory does not exist, create it
        if (!indexFile.exists()) {
            // The result of mkdir is not checked, so a failure here shows up only later when the
            // files are opened.
            indexFile.mkdir();
        }

        //If aliases directory does not exist, create it
        if (!aliasesFile.exists()) {
            aliasesFile.mkdir();
        }
    }

    public void indexDatabase() {
        // System properties override the default connection settings in the constants. The
        // resources are closed in reverse order: alias stream, file, indexer, then connection.
        try (Connection conn = DriverManager.getConnection(System.getProperty("geocoder.indexer.url", JDBC_HOST),
                System.getProperty("geocoder.indexer.user", JDBC_USER), System.getProperty("geocoder.indexer.password", JDBC_PSWD));
                LocationIndexer index = new LocationIndexer(indexPath);
                FileOutputStream fout = new FileOutputStream(new File(indexPath + "aliases" + File.separator + "synonyms.ser"));
                ObjectOutputStream aliasesOut = new ObjectOutputStream(fout)) {

            LOGGER.log(Level.INFO, "Starting database indexation");

            long begin = System.currentTimeMillis();

            ResultSet rs = conn.createStatement().executeQuery(MAIN_QUERY);
            while (rs.next()) {
                //Read general data
                LocationEntry entry = new LocationEntry();
                String areaId = rs.getString("AREA_ID");
                String areaName = rs.getString("AREA_NAME");
                String key = rs.getString("KEY");
                String aliases = rs.getString("ALIASES");
                String langCode = rs.getString("LANG_CODE");

                //Read admin info
                int adminLevel = rs.getInt("ADMIN_LEVEL");
                List<String> levelAreaId = new ArrayList<String>();

                //Store all levels of the hierarchy
                for (int i = 0; i < adminLevel; i++) {
                    levelAreaId.add(rs.getString(Definitions.LEVEL_AREA_ID[i]));
                }

                //Read other fields
                double centerLong = rs.getDouble("CENTER_LONG");
                double centerLat = rs.getDouble("CENTER_LAT");
                String postal = rs.getString("POSTAL_CODE");
                String countryCode = rs.getString("COUNTRY_CODE_2");
                String realName = rs.getString("REAL_NAME");
                String govCode = rs.getString("GOVERNMENT_CODE");
                String searchKey = rs.getString("SEARCH_KEY");

                entry.setAdminLevel(adminLevel);
                entry.setAliases(aliases);
                entry.setAreaId(areaId);
                entry.setAreaName(areaName);
                entry.setCenterLatitude(centerLat);
                entry.setCenterLongitude(centerLong);
                entry.setCountryCode(countryCode);
                entry.setGovCode(govCode);
                entry.setKey(key);
                entry.setLangCode(langCode);
                entry.setLevelAreaId(levelAreaId);
                entry.setPostalCode(postal);
                entry.setRealName(realName);
                entry.setSearchKey(searchKey);

                index.index(entry);
            }
            // The engine is written only after every row has been indexed, so it reflects the
            // indexer's state at the end of the table.
            aliasesOut.writeObject(index.getAliasEngine());

            long end = System.currentTimeMillis();
            // Elapsed time is logged in milliseconds.
            LOGGER.log(Level.INFO, "End of indexation process (Total time: {0})", end - begin);
        } catch (SQLException | IOException ex) {
            // SQL and I/O failures are logged and not rethrown, so the caller cannot tell that
            // indexing stopped early, and synonyms.ser may be left empty.
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Indexes the search table into the directory args[0]; the connection comes from the
     * settings geocoder.indexer.url, .user and .password.
     */
    public static void main(String[] args) throws Exception {
        // args[0] is required; with no arguments this throws ArrayIndexOutOfBoundsException.
        String dir = args[0].endsWith(File.separator) ? args[0] : args[0] + File.separator;
        new GeocoderIndexer(dir).indexDatabase();
    }
}
