/*
 * The database stand-in's host: every jdbc:oracle: connection goes to one local H2 database, whose
 * file the setting standin.db names (default ./standin-db/spatial under the working directory);
 * AUTO_SERVER lets the web application and a tool share it. Users are schemas: a connection's user
 * (upper-cased; the setting standin.db.user, default SPATIAL, when none is given) is an H2 user with
 * admin rights and the fixed password below, created on first use together with its schema of the
 * same name, which is the connection's schema (searched before MDSYS). A new database first gets
 * the schema resource standin/db/schema.sql; a new user schema gets standin/db/user-schema.sql.
 */
package standin.db;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.tools.RunScript;

import oracle.jdbc.OracleConnection;

public final class Database {
    /** The password of every user; the stand-in checks none given to it. */
    public static final String PASSWORD = "standin";
    /** The user that creates the database, the schemas and the users. */
    static final String ADMIN = "STANDIN";

    private static final Set<String> READY = ConcurrentHashMap.newKeySet();

    private Database() {
    }

    /** The H2 URL of the database the settings name. */
    public static String h2Url() {
        return "jdbc:h2:" + new File(System.getProperty("standin.db", "./standin-db/spatial")).getAbsolutePath()
                + ";MODE=Oracle;AUTO_SERVER=TRUE;NON_KEYWORDS=KEY,OFFSET;DB_CLOSE_DELAY=-1";
    }

    /**
     * A connection for the jdbc:oracle: url: its user is the URL's (user/password@...), else the
     * given one, else the default user.
     */
    public static OracleConnection connect(String url, String user) throws SQLException {
        String rest = url.substring(url.indexOf(':', "jdbc:oracle:".length()) + 1);
        String name = rest.contains("@") ? rest.substring(0, rest.indexOf('@')).split("/")[0] : "";
        name = !name.isEmpty() ? name : user != null && !user.isEmpty() ? user
                : System.getProperty("standin.db.user", "SPATIAL");
        name = name.toUpperCase();
        String h2 = h2Url();
        // The database refuses an unknown user; here any user name is accepted and its schema
        // built on first use.
        prepare(h2, name);
        Connection conn = open(h2, name);
        try (Statement s = conn.createStatement()) {
            s.execute("SET SCHEMA " + quote(name));
            s.execute("SET SCHEMA_SEARCH_PATH " + quote(name) + ", MDSYS");
        }
        return Jdbc.connection(conn, url, false);
    }

    /**
     * OracleDriver.defaultConnection() and jdbc:oracle:kprb: - the connection of the statement running
     * a stand-in routine on this thread (closing it leaves that statement's connection open), else a
     * new connection of the default user.
     */
    public static Connection defaultConnection() throws SQLException {
        Jdbc.Conn current = Jdbc.CURRENT.get();
        return current != null ? Jdbc.connection(current.h2, current.url, true) : connect("jdbc:oracle:kprb:", null);
    }

    private static synchronized void prepare(String h2, String user) throws SQLException {
        if (READY.contains(h2 + '|' + user)) {
            return;
        }
        try (Connection admin = open(h2, ADMIN); Statement s = admin.createStatement()) {
            if (!schemaExists(admin, "MDSYS")) {
                runScript(admin, "schema.sql");
            }
            if (!schemaExists(admin, user)) {
                s.execute("CREATE USER IF NOT EXISTS " + quote(user) + " PASSWORD '" + PASSWORD + "' ADMIN");
                s.execute("CREATE SCHEMA " + quote(user) + " AUTHORIZATION " + quote(user));
                s.execute("SET SCHEMA " + quote(user));
                runScript(admin, "user-schema.sql");
            }
        }
        READY.add(h2 + '|' + user);
    }

    private static Connection open(String h2, String user) throws SQLException {
        Properties p = new Properties();
        p.setProperty("user", user);
        p.setProperty("password", PASSWORD);
        return org.h2.Driver.load().connect(h2, p);
    }

    private static boolean schemaExists(Connection conn, String schema) throws SQLException {
        try (PreparedStatement s = conn.prepareStatement(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?")) {
            s.setString(1, schema);
            try (ResultSet rs = s.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    private static void runScript(Connection conn, String resource) throws SQLException {
        try (InputStreamReader in = new InputStreamReader(Database.class.getResourceAsStream(resource),
                StandardCharsets.UTF_8)) {
            RunScript.execute(conn, in);
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
    }

    static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }
}
