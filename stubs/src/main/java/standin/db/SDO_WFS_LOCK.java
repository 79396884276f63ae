/*
 * Stand-in for the database package MDSYS.SDO_WFS_LOCK (WFS row locks): the tables enabled for locking
 * (WFS_LOCK_ENABLED_TABLES$), lock tokens with their expiry and session (WFS_LOCK_TOKENS$) and the rows each token
 * holds (WFS_LOCKED_ROWS$, a row being a data pointer OWNER.TABLE and a key string), in schema.sql. A token is live
 * while its expiry lies ahead; the locks of dead tokens do not count. A registered table gets the trigger Guard,
 * which refuses an update or delete of a row that a live token holds unless that token is bound to the session.
 */
package standin.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.UUID;

import org.h2.api.Trigger;

public final class SDO_WFS_LOCK {
    private SDO_WFS_LOCK() {
    }

    static final String INVALID = "Cannot lock exception due to invalid LockId";
    static final String MISSING = "Row cannot be locked due to missing LockId";

    /** Enables row locks on owner.table (again: no change). */
    public static void registerFeatureTable(Connection conn, String owner, String table) throws SQLException {
        unregisterFeatureTable(conn, owner, table);
        SDO_WFS_PROCESS.exec(conn, "insert into MDSYS.WFS_LOCK_ENABLED_TABLES$ (TABLE_NAME) values (?)", dataPointer(owner, table));
        SDO_WFS_PROCESS.exec(conn, "create trigger " + guard(owner, table) + " before update, delete on " + quoted(owner) + "."
                + quoted(table) + " for each row call '" + Guard.class.getName() + "'");
    }

    public static void unregisterFeatureTable(Connection conn, String owner, String table) throws SQLException {
        SDO_WFS_PROCESS.exec(conn, "delete from MDSYS.WFS_LOCK_ENABLED_TABLES$ where TABLE_NAME = ?", dataPointer(owner, table));
        SDO_WFS_PROCESS.exec(conn, "drop trigger if exists " + guard(owner, table));
    }

    /** The name of the Guard trigger of owner.table, in the table's schema. */
    static String guard(String owner, String table) {
        return quoted(owner) + "." + quoted("WFS_LOCK$" + table);
    }

    static String quoted(String name) {
        return Database.quote(name.toUpperCase(Locale.ROOT));
    }

    /**
     * The host's row lock on a registered table: an update or delete of a row fails while a live token that is not
     * bound to the session holds the row's key (the key columns of the table's feature types, joined by ";").
     */
    public static final class Guard implements Trigger {
        private String table;
        private final List<String> columns = new ArrayList<>();

        @Override
        public void init(Connection conn, String schema, String trigger, String tableName, boolean before, int type) throws SQLException {
            table = dataPointer(schema, tableName);
            for (Object[] r : SDO_WFS_PROCESS.rows(conn, "select COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA = ?"
                    + " and TABLE_NAME = ? order by ORDINAL_POSITION", schema, tableName))
                columns.add((String) r[0]);
        }

        @Override
        public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
            for (Object[] ft : SDO_WFS_PROCESS.rows(conn, "select KEYCOLS from MDSYS.WFS_FEATURETYPE$ where DATAPOINTER = ?", table)) {
                StringJoiner key = new StringJoiner(";");
                for (String col : ((String) ft[0]).split(";")) {
                    Object v = oldRow[columns.indexOf(col.trim().toUpperCase(Locale.ROOT))];
                    key.add(v instanceof Number n ? new oracle.sql.NUMBER(n.toString()).stringValue() : String.valueOf(v));
                }
                if (!SDO_WFS_PROCESS.rows(conn, "select 1 from MDSYS.WFS_LOCKED_ROWS$ r join MDSYS.WFS_LOCK_TOKENS$ k on k.TOKEN_ID = r.TOKEN_ID"
                        + " where r.TABLE_NAME = ? and r.ROW_KEY = ? and k.EXPIRES > ? and (k.SESSION_ID is null or k.SESSION_ID <> ?)",
                        table, key.toString(), now(), sessionId(conn)).isEmpty())
                    throw new SQLException("Row " + key + " of " + table + " is locked by another LockId");
            }
        }
    }

    /** OWNER.TABLE, the data pointer of the feature types of the table. */
    static String dataPointer(String owner, String table) {
        return (owner + "." + table).toUpperCase(Locale.ROOT);
    }

    /** A new token of the calling session, live for five minutes until lockRows sets its expiry. */
    public static String generateTokenId(Connection conn) throws SQLException {
        String token = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        SDO_WFS_PROCESS.exec(conn, "insert into MDSYS.WFS_LOCK_TOKENS$ (TOKEN_ID, EXPIRES, EXPIRY_MINUTES, SESSION_ID) values (?, ?, 5, ?)",
                token, later(5), sessionId(conn));
        return token;
    }

    /**
     * Locks the keys of table for token (expiry now + minutes). A key another live token holds: with lockAll "Y" an
     * error and nothing locked, else it goes to notLocked.
     */
    public static void lockRows(Connection conn, String token, String table, String[] keys, String lockAll, int minutes,
                                String[][] locked, String[][] notLocked) throws SQLException {
        live(conn, token);
        if (SDO_WFS_PROCESS.rows(conn, "select 1 from MDSYS.WFS_LOCK_ENABLED_TABLES$ where TABLE_NAME = ?", table).isEmpty())
            throw new SQLException("Table " + table + " is not enabled for locking");
        List<String> free = new ArrayList<>(), taken = new ArrayList<>();
        for (String key : keys == null ? new String[0] : keys) {
            boolean held = !SDO_WFS_PROCESS.rows(conn, "select 1 from MDSYS.WFS_LOCKED_ROWS$ r join MDSYS.WFS_LOCK_TOKENS$ k"
                    + " on k.TOKEN_ID = r.TOKEN_ID where r.TABLE_NAME = ? and r.ROW_KEY = ? and r.TOKEN_ID <> ? and k.EXPIRES > ?",
                    table, key, token, now()).isEmpty();
            (held ? taken : free).add(key);
        }
        if (!taken.isEmpty() && !"N".equals(lockAll))
            throw new SQLException(MISSING);
        for (String key : free) {
            SDO_WFS_PROCESS.exec(conn, "delete from MDSYS.WFS_LOCKED_ROWS$ where TABLE_NAME = ? and ROW_KEY = ?", table, key);
            SDO_WFS_PROCESS.exec(conn, "insert into MDSYS.WFS_LOCKED_ROWS$ (TABLE_NAME, ROW_KEY, TOKEN_ID) values (?, ?, ?)", table, key, token);
        }
        SDO_WFS_PROCESS.exec(conn, "update MDSYS.WFS_LOCK_TOKENS$ set EXPIRES = ?, EXPIRY_MINUTES = ? where TOKEN_ID = ?", later(minutes), minutes, token);
        locked[0] = free.toArray(new String[0]);
        notLocked[0] = taken.toArray(new String[0]);
    }

    /** Removes the token's locks of these keys. */
    public static void unlockRows(Connection conn, String token, String table, String[] keys) throws SQLException {
        for (String key : keys == null ? new String[0] : keys)
            SDO_WFS_PROCESS.exec(conn, "delete from MDSYS.WFS_LOCKED_ROWS$ where TABLE_NAME = ? and ROW_KEY = ? and TOKEN_ID = ?", table, key, token);
    }

    /** Binds a live token to the calling session. */
    public static void transferTokenById(Connection conn, String token) throws SQLException {
        live(conn, token);
        updateTokenSessionMap(conn, token, sessionId(conn));
    }

    public static String queryTokenSessionMap(Connection conn, String token) throws SQLException {
        List<Object[]> r = SDO_WFS_PROCESS.rows(conn, "select SESSION_ID from MDSYS.WFS_LOCK_TOKENS$ where TOKEN_ID = ?", token);
        return r.isEmpty() ? null : (String) r.get(0)[0];
    }

    public static void updateTokenSessionMap(Connection conn, String token, String session) throws SQLException {
        SDO_WFS_PROCESS.exec(conn, "update MDSYS.WFS_LOCK_TOKENS$ set SESSION_ID = ? where TOKEN_ID = ?", session, token);
    }

    /** Releases all locks of the token and unbinds it; the token itself stays until it expires. */
    public static void deleteTokenSessionMap(Connection conn, String token) throws SQLException {
        SDO_WFS_PROCESS.exec(conn, "delete from MDSYS.WFS_LOCKED_ROWS$ where TOKEN_ID = ?", token);
        updateTokenSessionMap(conn, token, null);
    }

    public static void resetTokenExpiry(Connection conn, String token) throws SQLException {
        List<Object[]> r = SDO_WFS_PROCESS.rows(conn, "select EXPIRY_MINUTES from MDSYS.WFS_LOCK_TOKENS$ where TOKEN_ID = ?", token);
        if (!r.isEmpty())
            SDO_WFS_PROCESS.exec(conn, "update MDSYS.WFS_LOCK_TOKENS$ set EXPIRES = ? where TOKEN_ID = ?",
                    later(((Number) r.get(0)[0]).intValue()), token);
    }

    static void live(Connection conn, String token) throws SQLException {
        if (SDO_WFS_PROCESS.rows(conn, "select 1 from MDSYS.WFS_LOCK_TOKENS$ where TOKEN_ID = ? and EXPIRES > ?", token, now()).isEmpty())
            throw new SQLException(INVALID);
    }

    static String sessionId(Connection conn) throws SQLException {
        return String.valueOf(SDO_WFS_PROCESS.rows(conn, "select SESSION_ID()").get(0)[0]);
    }

    /** sys_context('USERENV', 'SESSIONID') (H2 alias MDSYS.SYS_CONTEXT): the H2 session id; other names null. */
    public static String sys_context(Connection conn, String namespace, String name) throws SQLException {
        // Only USERENV SESSIONID is answered here, and the namespace is ignored. Oracle's
        // SYS_CONTEXT also returns other USERENV parameters such as SESSION_USER; in this stub
        // those give null.
        return "SESSIONID".equalsIgnoreCase(name) ? sessionId(conn) : null;
    }

    static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    static Timestamp later(int minutes) {
        return new Timestamp(System.currentTimeMillis() + minutes * 60000L);
    }
}
