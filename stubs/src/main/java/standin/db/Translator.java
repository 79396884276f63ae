/*
 * Stand-in for the database host's SQL and PL/SQL dialect: rewrites each statement text the project sends into H2 SQL,
 * or routes a stored-procedure call or PL/SQL block to a Java procedure class of this package. The rules are listed
 * in stubs/README.md; all work outside quoted text.
 */
package standin.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * translate lexes a statement into tokens. Text opening with {, BEGIN or DECLARE goes to call,
 * which yields a ProcedureCall for a lone routine call and a BlockCall otherwise. All other text
 * passes through token rewrites in a fixed order and is rendered back. Routines are public
 * methods, invoked without an instance, of classes in standin.db found by upper-cased package name
 * and taking a Connection first. Block handlers sit in shared concurrent maps keyed by normalized
 * text or by pattern; the first block call lacking an exact handler initializes the package's
 * classes once, so registrations made while they load take effect.
 */
public final class Translator {
    private Translator() {
    }

    /** A PL/SQL block of several statements: reads its IN values from binds and writes its OUT values into them. */
    public interface Block {
        void run(Connection conn, Object[] binds) throws SQLException;
    }

    private static final Map<String, Block> BLOCKS = new ConcurrentHashMap<>();
    private static volatile boolean classesLoaded;

    /** Registers the handler of a block by its text (white space collapsed, case ignored). */
    public static void register(String text, Block block) {
        BLOCKS.put(normal(text), block);
    }

    /** A block whose text varies (names spliced into it): the handler also gets the match of its text. */
    public interface PatternBlock {
        void run(Connection conn, Matcher text, Object[] binds) throws SQLException;
    }

    private static final Map<Pattern, PatternBlock> PATTERN_BLOCKS = new ConcurrentHashMap<>();

    /** Registers the handler of the blocks whose text (white space collapsed, case kept) the pattern matches. */
    public static void register(Pattern text, PatternBlock block) {
        PATTERN_BLOCKS.put(text, block);
    }

    private static Block byPattern(String text) {
        String s = text.trim().replaceAll("\\s+", " ");
        for (Map.Entry<Pattern, PatternBlock> e : PATTERN_BLOCKS.entrySet()) {
            Matcher m = e.getKey().matcher(s);
            if (m.matches()) return (conn, binds) -> e.getValue().run(conn, m, binds);
        }
        return null;
    }

    private static String normal(String text) {
        return text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    // ---- tokens ----
    private static final int WS = 0, STR = 1, QID = 2, CMT = 3, WORD = 4, BIND = 5, PUNCT = 6;

    private static final class Tok {
        final int kind;
        final String text;
        int bind;

        Tok(int kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        boolean is(String s) {
            return (kind == WORD || kind == PUNCT) && text.equalsIgnoreCase(s);
        }
    }

    private static boolean wordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    private static final String[] TWO = {":=", "=>", "<=", ">=", "<>", "!=", "||"};

    private static List<Tok> lex(String s) {
        List<Tok> out = new ArrayList<>();
        int n = s.length(), i = 0, binds = 0;
        while (i < n) {
            char c = s.charAt(i);
            int j = i + 1, kind;
            if (Character.isWhitespace(c)) {
                while (j < n && Character.isWhitespace(s.charAt(j))) j++;
                kind = WS;
            } else if (c == '\'' || c == '"') {
                while (j < n && (s.charAt(j) != c || (j + 1 < n && s.charAt(j + 1) == c && j++ >= 0))) j++;
                j = Math.min(j + 1, n);
                kind = c == '\'' ? STR : QID;
            } else if (s.startsWith("--", i)) {
                j = s.indexOf('\n', i);
                j = j < 0 ? n : j;
                kind = CMT;
            } else if (s.startsWith("/*", i)) {
                j = s.indexOf("*/", i + 2);
                j = j < 0 ? n : j + 2;
                kind = CMT;
            } else if (wordChar(c)) {
                while (j < n && wordChar(s.charAt(j))) j++;
                kind = WORD;
            } else if (c == '?' || (c == ':' && j < n && wordChar(s.charAt(j)))) {
                while (c == ':' && j < n && wordChar(s.charAt(j))) j++;
                kind = BIND;
            } else {
                for (String two : TWO) if (s.startsWith(two, i)) j = i + 2;
                kind = PUNCT;
            }
            Tok t = new Tok(kind, s.substring(i, j));
            if (kind == BIND) t.bind = ++binds;
            out.add(t);
            i = j;
        }
        return out;
    }

    private static Tok raw(String text) {
        return new Tok(PUNCT, text);
    }

    private static int next(List<Tok> t, int i) {
        for (i++; i < t.size() && (t.get(i).kind == WS || t.get(i).kind == CMT); i++) ;
        return i;
    }

    private static int prev(List<Tok> t, int i) {
        for (i--; i >= 0 && (t.get(i).kind == WS || t.get(i).kind == CMT); i--) ;
        return i;
    }

    private static boolean at(List<Tok> t, int i, String s) {
        return i >= 0 && i < t.size() && t.get(i).is(s);
    }

    private static boolean word(List<Tok> t, int i) {
        return i >= 0 && i < t.size() && t.get(i).kind == WORD;
    }

    /** Index of the parenthesis closing the one at open, or the list's size. */
    private static int close(List<Tok> t, int open) {
        int depth = 0;
        for (int i = open; i < t.size(); i++) {
            if (t.get(i).is("(")) depth++;
            else if (t.get(i).is(")") && --depth == 0) return i;
        }
        return t.size();
    }

    /** The arguments between from (inclusive) and to (exclusive), split at top-level commas. */
    private static List<List<Tok>> args(List<Tok> t, int from, int to) {
        List<List<Tok>> out = new ArrayList<>();
        List<Tok> cur = new ArrayList<>();
        int depth = 0;
        for (int i = from; i < to; i++) {
            Tok k = t.get(i);
            if (k.is("(")) depth++;
            else if (k.is(")")) depth--;
            if (depth == 0 && k.is(",")) {
                out.add(cur);
                cur = new ArrayList<>();
            } else cur.add(k);
        }
        if (!cur.isEmpty() || !out.isEmpty()) out.add(cur);
        return out;
    }

    private static String text(List<Tok> t) {
        StringBuilder b = new StringBuilder();
        for (Tok k : t) b.append(k.text);
        return b.toString().trim();
    }

    // ---- translation ----

    /** Rewrites one statement text; never null. */
    public static Translation translate(String text) {
        List<Tok> t = lex(XMLDB.rewrite(text));
        int first = next(t, -1);
        if (at(t, first, "{") || at(t, first, "begin") || at(t, first, "declare")) return new Translation(null, call(t, text), false);
        String kind = first < t.size() ? t.get(first).text.toUpperCase(Locale.ROOT) : "";
        xmlCast(t);
        attributePaths(t);
        names(t);
        for (int i = 0; i < t.size(); i++) {
            int n = next(t, i);
            Tok k = t.get(i);
            // Oracle's PURGE and NOLOGGING options are blanked out of DROP, CREATE and ALTER
            // statements, so they change nothing here.
            if ((k.is("PURGE") || k.is("NOLOGGING")) && Set.of("DROP", "CREATE", "ALTER").contains(kind)) {
                t.set(i, raw(""));
            } else if (k.is("VARRAY") && kind.equals("CREATE") && at(t, next(t, n), "STORE")) {
                // The VARRAY column's STORE AS LOB clause, with any parenthesized storage list
                // after it, is removed, so the array column is created without Oracle's LOB
                // storage setting.
                int lob = next(t, next(t, next(t, n))), open = next(t, lob);   // VARRAY c STORE AS LOB [(…)]
                t.subList(i, at(t, open, "(") ? close(t, open) + 1 : lob + 1).clear();
                t.add(i, raw(""));
            } else if (k.is("EMPTY_BLOB") && at(t, n, "(") && at(t, next(t, n), ")")) {
                t.subList(i, next(t, n) + 1).clear();
                t.add(i, raw("X''"));
            } else if (k.is("TABLE") && at(t, n, "(")) {
                table(t, i, n);
            } else if (k.is("(") && at(t, n, "(") && (at(t, prev(t, i), "FROM") || at(t, prev(t, i), ","))) {
                int alias = next(t, close(t, n)), end = next(t, alias);
                if (word(t, alias) && end == close(t, i)) {
                    t.set(end, raw(""));
                    t.set(i, raw(""));
                }
            } else if (k.is("OFFSET") && (at(t, n, ",") || at(t, n, "FROM")) && (at(t, prev(t, i), ",") || at(t, prev(t, i), "SELECT"))) {
                // OFFSET used as a select-list column, as in SELECT id, OFFSET FROM t, is quoted
                // in upper case because H2 treats OFFSET as a keyword where Oracle accepts it as a
                // name.
                t.set(i, raw("\"OFFSET\""));
            }
        }
        nearestNeighbours(t);
        String sql = render(t);
        String head = sql.trim().toUpperCase(Locale.ROOT);
        boolean query = Stream.of("SELECT", "WITH", "VALUES", "TABLE", "(").anyMatch(head::startsWith);
        return new Translation(sql, null, query);
    }

    private static String render(List<Tok> t) {
        Set<Integer> seen = new HashSet<>();
        boolean indexed = false;
        for (Tok k : t) if (k.kind == BIND) indexed |= !seen.add(k.bind);
        StringBuilder b = new StringBuilder();
        for (Tok k : t) b.append(k.kind == BIND ? (indexed ? "?" + k.bind : "?") : k.text);
        return b.toString();
    }

    /** WFS: XMLCast(x as T) → CAST(x as T); the XMLQUERY inside was rewritten by XMLDB. */
    private static void xmlCast(List<Tok> t) {
        for (int i = 0; i < t.size(); i++) if (t.get(i).is("XMLCast") && at(t, next(t, i), "(")) t.set(i, raw("CAST"));
    }

    /** Rule 3: x.col.sdo_point.x|y|z, x.col.sdo_ordinates|sdo_elem_info|sdo_srid|sdo_gtype become functions. */
    private static void attributePaths(List<Tok> t) {
        for (int i = 0; i + 4 < t.size(); i++) {
            if (!word(t, i) || !at(t, i + 1, ".") || !word(t, i + 2) || !at(t, i + 3, ".") || !word(t, i + 4)) continue;
            if (i > 0 && at(t, i - 1, ".")) continue;
            String attr = t.get(i + 4).text.toUpperCase(Locale.ROOT);
            String col = t.get(i).text + "." + t.get(i + 2).text;
            int end = i + 4;
            String fn;
            if (attr.equals("SDO_POINT") && at(t, i + 5, ".") && word(t, i + 6)) {
                fn = "MDSYS.SDO_NUM_ATTR(" + col + ", 'SDO_POINT." + t.get(i + 6).text.toUpperCase(Locale.ROOT) + "')";
                end = i + 6;
            } else if (attr.equals("SDO_SRID") || attr.equals("SDO_GTYPE")) {
                fn = "MDSYS.SDO_NUM_ATTR(" + col + ", '" + attr + "')";
            } else if (attr.equals("SDO_ORDINATES") || attr.equals("SDO_ELEM_INFO")) {
                fn = "CAST(MDSYS.SDO_ARRAY_ATTR(" + col + ", '" + attr + "') AS DECFLOAT ARRAY)"; // typed: sent intact to a second program
            } else continue;
            t.subList(i, end + 1).clear();
            t.add(i, raw(fn));
        }
    }

    /** Rule 2: the owner before a package is dropped; zero-argument routines written bare get parentheses. */
    private static void names(List<Tok> t) {
        for (int i = 0; i < t.size(); i++) {
            if (!word(t, i) || (i > 0 && at(t, i - 1, "."))) continue;
            boolean owner = t.get(i).is("MDSYS") || t.get(i).is("SYS");
            if (owner && at(t, i + 1, ".") && word(t, i + 2) && at(t, i + 3, ".") && word(t, i + 4)) {
                t.subList(i, i + 2).clear();
            }
            int last = at(t, i + 1, ".") && word(t, i + 2) ? i + 2 : i;
            if (at(t, last + 1, ".") || at(t, next(t, last), "(") || at(t, next(t, last), "=>")) continue;
            String pkg = last == i ? "MDSYS" : t.get(i).text;
            if (zeroArg(pkg, t.get(last).text)) t.add(last + 1, raw("()"));
        }
    }

    private static boolean zeroArg(String pkg, String name) {
        Class<?> c = procedureClass(pkg);
        if (c == null) return false;
        for (Method m : c.getMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (m.getName().equalsIgnoreCase(name) && (p.length == 0 || (p.length == 1 && p[0] == Connection.class))) return true;
        }
        return false;
    }

    private static final Map<String, Class<?>> CLASSES = new ConcurrentHashMap<>();

    /** The procedure class of a database package, or null. */
    static Class<?> procedureClass(String pkg) {
        Class<?> c = CLASSES.computeIfAbsent(pkg.toUpperCase(Locale.ROOT), p -> {
            try {
                return Class.forName("standin.db." + p, true, Translator.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                return Void.class;
            }
        });
        return c == Void.class ? null : c;
    }

    private static final Set<String> NOT_ALIAS = Set.of("WHERE", "ORDER", "GROUP", "UNION", "JOIN", "LEFT", "RIGHT",
            "INNER", "OUTER", "CROSS", "ON", "CONNECT", "START", "MINUS", "INTERSECT", "FETCH", "HAVING", "FOR");

    /** Rule 6: TABLE(?) is the bound array's table with the column COLUMN_VALUE; TABLE(PKG.FN(args)) the table function. */
    private static void table(List<Tok> t, int i, int open) {
        int end = close(t, open), in = next(t, open);
        if (end >= t.size()) return;
        // Elements of the bound array are always cast to VARCHAR, so COLUMN_VALUE holds text
        // whatever the collection's element type, unlike Oracle, where COLUMN_VALUE keeps the
        // element type; the alias defaults to "TABLE$" when none follows.
        if (t.get(in).kind == BIND && next(t, in) == end) {
            int a = next(t, end);
            String alias = "\"TABLE$\"";
            if (word(t, a) && !NOT_ALIAS.contains(t.get(a).text.toUpperCase(Locale.ROOT))) {
                alias = t.get(a).text;
                end = a;
            }
            Tok bind = t.get(in);
            t.subList(i, end + 1).clear();
            t.addAll(i, List.of(raw("UNNEST(CAST("), bind, raw(" AS VARCHAR ARRAY)) AS " + alias + "(COLUMN_VALUE)")));
        } else if (word(t, in) && at(t, in + 1, ".") && word(t, in + 2)) {
            int after = next(t, in + 2);
            t.remove(end);
            if (after == end) t.add(in + 3, raw("()"));
            t.subList(i, in).clear();
        }
    }

    private static final Pattern NUM_RES = Pattern.compile("(?i)sdo_num_res\\s*=\\s*(\\d+)");

    /**
     * SDO_NN: the select block holding SDO_NN(g, q, params[, n]) = 'TRUE' is ordered nearest first by the distance,
     * keeps the first sdo_num_res rows and takes a ROWNUM limit of the same block after that order;
     * SDO_NN_DISTANCE(n) becomes the distance of g to q in the unit of the params.
     */
    private static void nearestNeighbours(List<Tok> t) {
        for (int i = 0; i < t.size(); i++) {
            int open = next(t, i);
            if (!t.get(i).is("SDO_NN") || !at(t, open, "(")) continue;
            int end = close(t, open);
            List<List<Tok>> a = args(t, open + 1, end);
            if (a.size() < 3) continue;
            List<Tok> dist = new ArrayList<>(List.of(raw("MDSYS.SDO_NN_DISTANCE(")));
            for (int k = 0; k < 3; k++) {
                if (k > 0) dist.add(raw(", "));
                dist.addAll(a.get(k));
            }
            dist.add(raw(")"));
            String label = a.size() > 3 ? text(a.get(3)) : "";
            Matcher m = NUM_RES.matcher(text(a.get(2)));
            long limit = m.find() ? Long.parseLong(m.group(1)) : Long.MAX_VALUE;
            int s = i, depth = 0;
            for (; s > 0; s--) {
                if (t.get(s - 1).is(")")) depth++;
                else if (t.get(s - 1).is("(") && depth-- == 0) break;
            }
            int e = end + 1;
            for (depth = 0; e < t.size(); e++) {
                if (t.get(e).is("(")) depth++;
                else if (t.get(e).is(")") && depth-- == 0) break;
            }
            List<Tok> out = new ArrayList<>();
            depth = 0;
            for (int j = s; j < e; j++) {
                Tok k = t.get(j);
                int n = next(t, j);
                if (k.is("(")) depth++;
                if (k.is(")")) depth--;
                if (k.is("SDO_NN_DISTANCE") && at(t, n, "(") && text(t.subList(n + 1, close(t, n))).equals(label)) {
                    if (out.size() > 1 && out.get(out.size() - 1).is(".") && out.get(out.size() - 2).is("MDSYS")) out.subList(out.size() - 2, out.size()).clear();
                    out.addAll(dist);
                    j = close(t, n);
                } else if (depth == 0 && k.is("ROWNUM") && word(t, next(t, n)) && t.get(next(t, n)).text.matches("\\d+")) {
                    // A ROWNUM bound with a literal at this block's own level becomes the FETCH
                    // FIRST limit, applied after the distance order. ROWNUM <= 10 gives 10 and
                    // ROWNUM < 10 gives 9, and a smaller sdo_num_res wins. Any other operator,
                    // even > or =, gives the number itself, unlike Oracle's ROWNUM comparison.
                    long v = Long.parseLong(t.get(next(t, n)).text);
                    limit = Math.min(limit, at(t, n, "<") ? v - 1 : v);
                    int p = out.size() - 1;
                    while (p >= 0 && (out.get(p).kind == WS || out.get(p).kind == CMT)) p--;
                    j = next(t, n);
                    if (p >= 0 && out.get(p).is("AND")) out.subList(p, out.size()).clear();
                    else if (at(t, next(t, j), "AND")) j = next(t, j);
                    else out.add(raw(" 1=1"));
                } else out.add(k);
            }
            out.add(raw(" ORDER BY "));
            out.addAll(dist);
            if (limit < Long.MAX_VALUE) out.add(raw(" FETCH FIRST " + limit + " ROWS ONLY "));
            t.subList(s, e).clear();
            t.addAll(s, out);
            i = s + out.size();
        }
    }

    // ---- calls and blocks (rule 7) ----

    private static RoutedCall call(List<Tok> t, String source) {
        List<Tok> s = new ArrayList<>();
        for (Tok k : t) if (k.kind != WS && k.kind != CMT) s.add(k);
        int binds = (int) s.stream().filter(k -> k.kind == BIND).count();
        int i = 0, result = -1;
        if (s.get(0).is("declare")) return new BlockCall(source, binds);
        boolean brace = s.get(0).is("{");
        i++;
        if (i < s.size() && s.get(i).kind == BIND && (at(s, i + 1, ":=") || at(s, i + 1, "="))) {
            result = s.get(i).bind - 1;
            i += 2;
        }
        if (brace && at(s, i, "call")) i++;
        List<String> name = new ArrayList<>();
        while (word(s, i)) {
            name.add(s.get(i++).text);
            if (!at(s, i, ".")) break;
            i++;
        }
        int argEnd = i;
        if (!name.isEmpty() && at(s, i, "(")) argEnd = close(s, i);
        int after = at(s, i, "(") ? argEnd + 1 : i;
        boolean simple = !name.isEmpty() && (brace ? at(s, after, "}") && after + 1 == s.size()
                : at(s, after, ";") && at(s, after + 1, "end") && (after + 2 == s.size() || (at(s, after + 2, ";") && after + 3 == s.size())));
        if (!simple) return new BlockCall(source, binds);
        if (name.size() == 3) name.remove(0);
        String pkg = name.size() == 2 ? name.get(0) : "MDSYS", routine = name.get(name.size() - 1);
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (List<Tok> a : at(s, i, "(") ? args(s, i + 1, argEnd) : List.<List<Tok>>of()) {
            String n = null;
            if (a.size() > 2 && a.get(1).is("=>")) {
                n = a.get(0).text;
                a = a.subList(2, a.size());
            }
            Object v;
            // Only binds, NULL, string literals and plain numbers are taken as arguments; any
            // other expression is kept as Unsupported and fails with SQLException when the call
            // runs, where Oracle would evaluate it.
            if (a.size() == 1 && a.get(0).kind == BIND) v = new Bind(a.get(0).bind - 1);
            else if (a.size() == 1 && a.get(0).is("null")) v = null;
            else if (a.size() == 1 && a.get(0).kind == STR) v = a.get(0).text.substring(1, a.get(0).text.length() - 1).replace("''", "'");
            else if (text(a).matches("-?[0-9.]+")) v = new BigDecimal(text(a));
            else v = new Unsupported(text(a));
            names.add(n);
            values.add(v);
        }
        return new ProcedureCall(pkg, routine, binds, result, names, values);
    }

    private record Bind(int index) {
    }

    private record Unsupported(String text) {
    }

    private static final class ProcedureCall implements RoutedCall {
        private final String pkg, routine;
        private final int params, result;
        private final List<String> names;
        private final List<Object> values;

        ProcedureCall(String pkg, String routine, int params, int result, List<String> names, List<Object> values) {
            this.pkg = pkg;
            this.routine = routine;
            this.params = params;
            this.result = result;
            this.names = names;
            this.values = values;
        }

        @Override
        public int parameterCount() {
            return params;
        }

        private Method method() throws SQLException {
            Class<?> c = procedureClass(pkg);
            Method best = null;
            for (Method m : c == null ? new Method[0] : c.getMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (!m.getName().equalsIgnoreCase(routine) || p.length == 0 || p[0] != Connection.class || p.length <= values.size()) continue;
                if (best == null || p.length == values.size() + 1) best = m;
            }
            if (best == null) throw new SQLException("unknown routine " + pkg + "." + routine + " with " + values.size() + " arguments");
            return best;
        }

        @Override
        public void execute(Connection conn, Object[] binds, Object[] outs) throws SQLException {
            Method m = method();
            Parameter[] ps = m.getParameters();
            Object[] args = new Object[ps.length];
            int[] outSlot = new int[ps.length];
            java.util.Arrays.fill(outSlot, -1);
            args[0] = conn;
            for (int k = 0; k < values.size(); k++) {
                int j = k + 1;
                if (names.get(k) != null) {
                    for (j = 1; j < ps.length && !ps[j].getName().equalsIgnoreCase(names.get(k)); j++) ;
                    if (j == ps.length) throw new SQLException("routine " + pkg + "." + routine + " has no parameter " + names.get(k));
                }
                Object v = values.get(k);
                Class<?> type = ps[j].getType();
                if (v instanceof Unsupported u) throw new SQLException("unsupported argument " + u.text() + " of " + pkg + "." + routine);
                if (v instanceof Bind b) {
                    v = binds[b.index()];
                    if (type.isArray() && !(v instanceof Object[]) && !(v instanceof java.sql.Array) && !(v != null && v.getClass().isArray())) {
                        outSlot[j] = b.index();
                        args[j] = java.lang.reflect.Array.newInstance(type.getComponentType(), 1);
                        continue;
                    }
                }
                args[j] = convert(v, type);
            }
            // Parameters given no argument get null, or 0 and false for primitives, rather than
            // declared defaults as an Oracle routine would use, since a Java method has none.
            for (int j = 1; j < ps.length; j++) if (args[j] == null && ps[j].getType().isPrimitive()) args[j] = convert(0, ps[j].getType());
            Object r;
            try {
                r = m.invoke(null, args);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof SQLException x) throw x;
                throw new SQLException(pkg + "." + routine + ": " + e.getCause(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new SQLException(e);
            }
            if (result >= 0) outs[result] = r;
            for (int j = 1; j < ps.length; j++) if (outSlot[j] >= 0) outs[outSlot[j]] = java.lang.reflect.Array.get(args[j], 0);
        }
    }

    /** Converts a bound or literal value to the Java parameter type of a routine. */
    static Object convert(Object v, Class<?> type) throws SQLException {
        if (type.isPrimitive() && v == null) v = 0;
        if (v == null || type.isInstance(v)) return v;
        if (v instanceof Clob c) v = c.getSubString(1, (int) c.length());
        if (v instanceof java.sql.SQLXML x) v = x.getString();
        if (type == String.class) return v.toString();
        if (v instanceof java.sql.Array a) v = a.getArray();
        if (type.isArray() && v instanceof Object[] in) {
            Object out = java.lang.reflect.Array.newInstance(type.getComponentType(), in.length);
            for (int i = 0; i < in.length; i++) java.lang.reflect.Array.set(out, i, convert(in[i], type.getComponentType()));
            return out;
        }
        BigDecimal n = v instanceof BigDecimal d ? d : v instanceof Boolean f ? (f ? BigDecimal.ONE : BigDecimal.ZERO) : new BigDecimal(v.toString());
        if (type == int.class || type == Integer.class) return n.intValue();
        if (type == long.class || type == Long.class) return n.longValue();
        if (type == double.class || type == Double.class) return n.doubleValue();
        if (type == float.class || type == Float.class) return n.floatValue();
        if (type == short.class || type == Short.class) return n.shortValue();
        if (type == boolean.class || type == Boolean.class) return n.signum() != 0;
        if (type == BigDecimal.class) return n;
        throw new SQLException("cannot pass " + v.getClass().getName() + " as " + type.getName());
    }

    private static final class BlockCall implements RoutedCall {
        private final String text;
        private final int params;

        BlockCall(String text, int params) {
            this.text = text;
            this.params = params;
        }

        @Override
        public int parameterCount() {
            return params;
        }

        @Override
        public void execute(Connection conn, Object[] binds, Object[] outs) throws SQLException {
            String key = normal(text);
            if (!BLOCKS.containsKey(key) && !classesLoaded) loadProcedureClasses();
            Block b = BLOCKS.containsKey(key) ? BLOCKS.get(key) : byPattern(text);
            Object[] slots = binds.clone();
            if (b == null) PlSql.run(conn, text, slots); // the block runner
            else b.run(conn, slots);
            System.arraycopy(slots, 0, outs, 0, Math.min(slots.length, outs.length));
        }
    }

    /** Initializes every class of this package beside this one, so that their static blocks register their blocks. */
    private static synchronized void loadProcedureClasses() {
        classesLoaded = true;
        List<String> files = new ArrayList<>();
        try {
            Path p = Paths.get(Translator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(p)) {
                try (Stream<Path> s = Files.list(p.resolve("standin/db"))) {
                    s.forEach(f -> files.add(f.getFileName().toString()));
                }
            } else {
                try (JarFile j = new JarFile(p.toFile())) {
                    j.stream().map(e -> e.getName()).filter(n -> n.startsWith("standin/db/"))
                            .forEach(n -> files.add(n.substring("standin/db/".length())));
                }
            }
        } catch (Exception e) {
            return;
        }
        for (String f : files) if (f.endsWith(".class") && !f.contains("$") && !f.contains("/")) procedureClass(f.substring(0, f.length() - 6));
    }
}
