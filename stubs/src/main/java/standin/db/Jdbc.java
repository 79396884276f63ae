/*
 * The database stand-in's JDBC objects: proxies over H2's connection, statements, result sets and
 * their metadata that implement the oracle.jdbc interfaces. Every statement text goes through the
 * Translator; a call it routes runs in Java (RoutedCall) with this thread's current connection set;
 * values cross as the driver's types (oracle.sql values, the stand-in's SQLXML, OracleBlob, ARRAY).
 */
package standin.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.serial.SerialClob;

import org.h2.tools.SimpleResultSet;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;
import oracle.xdb.XMLType;

/**
 * Wraps H2's JDBC objects in dynamic proxies that implement Oracle's driver interfaces. For each
 * call, a proxy's Rule either returns a result or returns PASS, in which case the same method runs
 * on the H2 object. Statement texts go through Translator. A routed call collects its set values
 * in binds and runs in Java, filling outs. For the whole run, the connection sits in CURRENT so
 * that defaultConnection() hands it out. Result sets map H2's column type names to the host's
 * names, and a Blob read by SELECT ... FOR UPDATE carries the UPDATE that writes it back.
 */
final class Jdbc {
    /** The connection whose statement runs on this thread (defaultConnection() hands it out). */
    static final ThreadLocal<Conn> CURRENT = new ThreadLocal<>();

    /** SELECT col FROM table WHERE cond FOR UPDATE: its Blob writes go back with UPDATE. */
    private static final Pattern FOR_UPDATE =
            Pattern.compile("(?is)\\s*SELECT\\s+(\\S+)\\s+FROM\\s+(\\S+)\\s+WHERE\\s+(.+?)\\s+FOR\\s+UPDATE\\s*;?\\s*");

    private static final Object PASS = new Object();

    private Jdbc() {
    }

    static OracleConnection connection(Connection h2, String url, boolean borrowed) {
        return new Conn(h2, url, borrowed).proxy;
    }

    private interface Rule {
        /** The result of the call on the proxy, or PASS to call the same method of the H2 object. */
        Object apply(Object proxy, Method m, String name, Object[] a) throws Throwable;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Object target, Rule rule) {
        InvocationHandler h = (proxy, m, args) -> {
            String name = m.getName();
            Object[] a = args == null ? new Object[0] : args;
            if ((name.equals("unwrap") || name.equals("isWrapperFor")) && ((Class<?>) a[0]).isInstance(proxy)) {
                return name.equals("unwrap") ? proxy : Boolean.TRUE;
            }
            if (name.equals("equals") && m.getDeclaringClass() == Object.class) {
                return proxy == a[0];
            }
            Object r = rule.apply(proxy, m, name, a);
            return r != PASS ? r : call(target, m, args);
        };
        return (T) Proxy.newProxyInstance(Jdbc.class.getClassLoader(), new Class<?>[] {type}, h);
    }

    private static Object call(Object target, Method m, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable x = e.getCause();
            // H2's "table or view not found" carries the host's code, which callers look for in the message
            throw x instanceof SQLException q && q.getErrorCode() >= 42102 && q.getErrorCode() <= 42104
                    ? new SQLException("ORA-00942: table or view does not exist: " + q.getMessage(), q.getSQLState(), q.getErrorCode(), q) : x;
        }
    }

    static final class Conn {
        final Connection h2;
        final String url;
        final OracleConnection proxy;

        Conn(Connection h2, String url, boolean borrowed) {
            this.h2 = h2;
            this.url = url;
            this.proxy = proxy(OracleConnection.class, h2, (p, m, name, a) -> {
                switch (name) {
                    case "createStatement":
                        return new Stmt(this, (Statement) call(h2, m, a), null, Statement.class).proxy;
                    case "prepareStatement":
                    case "prepareCall":
                        Translation t = Translator.translate((String) a[0]);
                        Statement s;
                        if (t.call != null) {
                            s = h2.createStatement();
                        } else {
                            a[0] = t.sql;
                            s = (Statement) call(h2, m, a);
                        }
                        return new Stmt(this, s, t, name.equals("prepareCall") ? OracleCallableStatement.class
                                : OraclePreparedStatement.class).proxy;
                    case "createSQLXML":
                        return new StandinSQLXML(null);
                    case "createOracleArray":
                    case "createARRAY":
                    // Oracle's driver throws an unsupported-feature error for createArrayOf. This
                    // stub builds an ARRAY from it as for createARRAY, taking the type name from
                    // the first argument and the elements from the second.
                    case "createArrayOf":
                        return new ARRAY(ArrayDescriptor.createDescriptor((String) a[0], (Connection) p), (Connection) p, a[1]);
                    case "_getPC":
                        return p;
                    case "getMetaData":
                        return proxy(DatabaseMetaData.class, h2.getMetaData(), (mp, mm, mn, ma) ->
                                mn.equals("getURL") ? url : mn.equals("getConnection") ? p : PASS);
                    case "close":
                        // On a borrowed connection (one that defaultConnection() hands out while a
                        // routed call runs), close does nothing here, so the H2 connection of the
                        // running statement stays open.
                        return borrowed ? null : PASS;
                    default:
                        return PASS;
                }
            });
        }

        /** Runs the action with this connection as the thread's current one. */
        Object run(Action action) throws Throwable {
            Conn previous = CURRENT.get();
            CURRENT.set(this);
            try {
                return action.run();
            } finally {
                CURRENT.set(previous);
            }
        }
    }

    private interface Action {
        Object run() throws Throwable;
    }

    /** A statement: plain, prepared or callable; over H2, or running a routed call. */
    static final class Stmt {
        final Conn conn;
        final Statement h2;
        final Translation translation;
        final Object proxy;
        final Map<Integer, Object> binds = new TreeMap<>();
        Object[] outs = new Object[0];
        boolean wasNull;

        Stmt(Conn conn, Statement h2, Translation translation, Class<?> type) {
            this.conn = conn;
            this.h2 = h2;
            this.translation = translation;
            this.proxy = proxy(type, h2, this::apply);
        }

        private Object apply(Object p, Method m, String name, Object[] a) throws Throwable {
            boolean routed = translation != null && translation.call != null;
            if (name.startsWith("set") && a.length >= 2 && a[0] instanceof Integer) {
                Object v = name.equals("setNull") ? null : toH2(a[1]);
                binds.put((Integer) a[0], v);
                if (routed) {
                    return null;
                }
                if (v != a[1] || m.getDeclaringClass() == OraclePreparedStatement.class) {
                    ((PreparedStatement) h2).setObject((Integer) a[0], v);
                    return null;
                }
                return PASS;
            }
            // For a routed call, OUT values are read from outs by index and converted by as() to
            // the getter's return type. For example, getInt on a slot holding the string "42"
            // gives 42. An index past outs gives null here, where Oracle's driver reports an
            // invalid column index.
            if (routed && m.getDeclaringClass() == CallableStatement.class && a.length == 1 && name.startsWith("get")) {
                int i = (Integer) a[0];
                Object v = i <= outs.length ? outs[i - 1] : null;
                wasNull = v == null;
                return as(v, m.getReturnType());
            }
            switch (name) {
                case "clearParameters":
                    binds.clear();
                    return routed ? null : PASS;
                case "registerOutParameter":
                    // The SQL type given to registerOutParameter is ignored for routed calls in
                    // this stub. Only the getter's return type decides the conversion.
                    return routed ? null : PASS;
                case "wasNull":
                    return routed ? wasNull : PASS;
                case "getConnection":
                    return conn.proxy;
                case "getResultSet":
                    ResultSet rs = h2.getResultSet();
                    return rs == null ? null : new Rs(this, rs, null).proxy;
                case "executeQuery":
                case "execute":
                case "executeUpdate":
                case "executeLargeUpdate":
                case "addBatch":
                    if (a.length > 0) {
                        Translation t = Translator.translate((String) a[0]);
                        a[0] = t.sql;
                        return execute(m, name, a, t);
                    }
                    return translation == null ? PASS : execute(m, name, a, translation);
                default:
                    return PASS;
            }
        }

        private Object execute(Method m, String name, Object[] a, Translation t) throws Throwable {
            return conn.run(() -> {
                if (t.call != null) {
                    Object[] in = new Object[t.call.parameterCount()];
                    // Bind indexes above the routine's parameter count are silently dropped here
                    // instead of raising an error, and unbound slots stay null.
                    binds.forEach((i, v) -> {
                        if (i <= in.length) {
                            in[i - 1] = v;
                        }
                    });
                    outs = new Object[in.length];
                    t.call.execute(conn.proxy, in, outs);
                    return name.equals("executeQuery") ? new Rs(this, new SimpleResultSet(), null).proxy
                            : as(null, m.getReturnType());
                }
                // A non-query sent through executeQuery runs and yields an empty result set in
                // this stub, not an error.
                if (name.equals("executeQuery") && !t.isQuery) {
                    if (a.length > 0) {
                        h2.execute(t.sql);
                    } else {
                        ((PreparedStatement) h2).execute();
                    }
                    return new Rs(this, new SimpleResultSet(), null).proxy;
                }
                Object r = call(h2, m, a);
                return r instanceof ResultSet ? new Rs(this, (ResultSet) r, t.sql).proxy : r;
            });
        }
    }

    /** A result set; a Blob read by SELECT ... FOR UPDATE writes back to its row. */
    static final class Rs {
        final Stmt stmt;
        final ResultSet h2;
        final Object proxy;
        private String update;
        private Object[] updateBinds;
        private String[] typeNames;

        Rs(Stmt stmt, ResultSet h2, String sql) {
            this.stmt = stmt;
            this.h2 = h2;
            Matcher forUpdate = FOR_UPDATE.matcher(sql == null ? "" : sql);
            if (forUpdate.matches()) {
                update = "UPDATE " + forUpdate.group(2) + " SET " + forUpdate.group(1) + " = ? WHERE "
                        + forUpdate.group(3);
                updateBinds = stmt.binds.values().toArray();
            }
            this.proxy = proxy(OracleResultSet.class, h2, this::apply);
        }

        private Object apply(Object p, Method m, String name, Object[] a) throws Throwable {
            int i = name.matches("getObject|getArray|getBlob|getSQLXML") && a[0] instanceof String
                    ? h2.findColumn((String) a[0]) : a.length > 0 && a[0] instanceof Integer ? (Integer) a[0] : 0;
            switch (name) {
                case "getStatement":
                    return stmt.proxy;
                case "getMetaData":
                    ResultSetMetaData meta = h2.getMetaData();
                    return proxy(ResultSetMetaData.class, meta, (mp, mm, mn, ma) ->
                            mn.equals("getColumnTypeName") ? typeName((Integer) ma[0])
                            : mn.equals("getPrecision") && typeName((Integer) ma[0]).matches("MDSYS.SDO_GEOMETRY|SYS.XMLTYPE")
                            ? 0 : PASS);
                case "getObject":
                case "getArray":
                    if (a.length != 1) {
                        return PASS;
                    }
                    Object v = h2.getObject(i);
                    return v instanceof Array ? new ARRAY(new ArrayDescriptor(typeName(i), null), null, v) : v;
                case "getBlob":
                    Blob b = h2.getBlob(i);
                    return b == null ? null : new StandinBlob(b.getBytes(1, (int) b.length()),
                            update == null ? null : stmt.conn.h2, update, updateBinds);
                case "getSQLXML":
                    String x = h2.getString(i);
                    return x == null ? null : new StandinSQLXML(x);
                case "getNUMBER":
                    BigDecimal d = h2.getBigDecimal(i);
                    return d == null ? null : new NUMBER(d);
                case "getCHAR":
                    String c = h2.getString(i);
                    return c == null ? null : new CHAR(c, CHAR.DEFAULT_CHARSET);
                case "getROWID":
                    String r = h2.getString(i);
                    return r == null ? null : new ROWID(r);
                case "getRAW":
                    return h2.getBytes(i);
                case "getREF":
                    return h2.getRef(i);
                case "getBFILE":
                    return h2.getObject(i);
                default:
                    return PASS;
            }
        }

        /**
         * The host's type name of column i: the domain's (MDSYS.SDO_GEOMETRY, SYS.XMLTYPE, MDSYS.<collection>)
         * for a table column of a domain, else VARCHAR2, CHAR, NUMBER, CLOB, BLOB, RAW, DATE, TIMESTAMP for H2's types.
         */
        private String typeName(int i) throws SQLException {
            ResultSetMetaData meta = h2.getMetaData();
            if (typeNames == null) {
                typeNames = new String[meta.getColumnCount()];
            }
            if (typeNames[i - 1] == null) {
                String domain = null;
                if (meta.getTableName(i) != null && !meta.getTableName(i).isEmpty()) {
                    try (PreparedStatement s = stmt.conn.h2.prepareStatement("SELECT DOMAIN_NAME FROM "
                            + "INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
                        s.setString(1, meta.getSchemaName(i));
                        s.setString(2, meta.getTableName(i));
                        s.setString(3, meta.getColumnName(i));
                        try (ResultSet rs = s.executeQuery()) {
                            domain = rs.next() ? rs.getString(1) : null;
                        }
                    }
                }
                String h = meta.getColumnTypeName(i);
                typeNames[i - 1] = domain != null ? (domain.equals("XMLTYPE") ? "SYS." : "MDSYS.") + domain
                        : h.endsWith(" ARRAY") ? "ARRAY"
                        : h.startsWith("CHARACTER VARYING") || h.startsWith("VARCHAR") ? "VARCHAR2"
                        : h.equals("CHARACTER") ? "CHAR"
                        : h.equals("CHARACTER LARGE OBJECT") ? "CLOB"
                        : h.equals("BINARY LARGE OBJECT") ? "BLOB"
                        : h.startsWith("BINARY") ? "RAW"
                        : h.startsWith("TIMESTAMP") ? (meta.getScale(i) == 0 ? "DATE" : "TIMESTAMP")
                        : h.equals("JAVA_OBJECT") ? "MDSYS.SDO_GEOMETRY"
                        : h.matches("NUMERIC|DECFLOAT|INTEGER|BIGINT|SMALLINT|TINYINT|REAL|DOUBLE PRECISION") ? "NUMBER"
                        : h;
            }
            return typeNames[i - 1];
        }
    }

    /** A bound value as H2 takes it (and as routed calls receive it). */
    static Object toH2(Object v) throws SQLException {
        if (v instanceof Array) {
            Object elements = ((Array) v).getArray();
            if (elements == null) {
                return null;
            }
            Object[] values = ((Object[]) elements).clone();
            for (int i = 0; i < values.length; i++) {
                values[i] = toH2(values[i]);
            }
            return java.util.Arrays.copyOf(values, values.length, Object[].class);
        }
        return v instanceof STRUCT ? v
                : v instanceof Datum ? ((Datum) v).toJdbc()
                : v instanceof SQLXML ? ((SQLXML) v).getString()
                : v instanceof XMLType ? ((XMLType) v).getStringVal()
                : v instanceof StandinBlob ? ((StandinBlob) v).getBytes(1, (int) ((StandinBlob) v).length())
                : v;
    }

    /** A value a routed call put in an OUT slot, as the getter's return type. */
    static Object as(Object v, Class<?> type) throws SQLException {
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            if (v == null && !type.isPrimitive()) {
                return null;
            }
            if (v instanceof Boolean) {
                v = (Boolean) v ? 1 : 0;
            }
            BigDecimal d = v == null ? BigDecimal.ZERO : v instanceof Datum ? new BigDecimal(((Datum) v).stringValue())
                    : new BigDecimal(v.toString().trim());
            return type == int.class || type == Integer.class ? (Object) d.intValue()
                    : type == long.class || type == Long.class ? (Object) d.longValue()
                    : type == double.class || type == Double.class ? (Object) d.doubleValue()
                    : type == float.class || type == Float.class ? (Object) d.floatValue()
                    : type == short.class || type == Short.class ? (Object) d.shortValue()
                    : type == byte.class || type == Byte.class ? (Object) d.byteValue()
                    : type == boolean.class ? (Object) (d.signum() != 0) : d;
        }
        if (v == null) {
            return null;
        }
        if (type == String.class) {
            return v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length())
                    : v instanceof Datum ? ((Datum) v).stringValue()
                    : v instanceof SQLXML ? ((SQLXML) v).getString() : v.toString();
        }
        if (type == Blob.class && v instanceof byte[]) {
            return new StandinBlob((byte[]) v, null, null, null);
        }
        if (type == byte[].class && v instanceof Blob) {
            return ((Blob) v).getBytes(1, (int) ((Blob) v).length());
        }
        if (type == Clob.class && v instanceof String) {
            return new SerialClob(((String) v).toCharArray());
        }
        if (type == SQLXML.class && v instanceof String) {
            return new StandinSQLXML((String) v);
        }
        if ((type == Array.class || type == Object.class) && v instanceof Object[]) {
            return new ARRAY(null, null, v);
        }
        return v;
    }
}
