/*
 * Part of the database stand-in: the block runner for the generated PL/SQL blocks that have no registered handler
 * (the WFS publishing and administration blocks). Only the constructs those blocks use, listed in stubs/README.md:
 * declarations of scalars, string lists and REF CURSORs; assignment, EXTEND, element assignment; SELECT INTO,
 * INSERT, UPDATE, DELETE and EXECUTE IMMEDIATE with variables turned into binds; nested blocks with
 * "exception when others then null"; IF, FOR over a collection's range, cursor loops; calls of procedure classes.
 * '?' binds are positional over the whole block.
 */
package standin.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Tokenizes the block once, then walks the token list with the cursor p and interprets statements
 * and expressions directly against the connection; variables, cursors and '?' binds live in maps
 * and arrays shared by all nested blocks.
 */
final class PlSql {
    private final Connection conn;
    private final Object[] binds;
    private final List<String> t = new ArrayList<>();
    private final List<Integer> bindAt = new ArrayList<>();
    private final Map<String, Object> vars = new HashMap<>();
    private final Map<String, ResultSet> cursors = new HashMap<>();
    private final Map<String, Boolean> notFound = new HashMap<>();
    private int p;

    private PlSql(Connection conn, String text, Object[] binds) {
        this.conn = conn;
        this.binds = binds;
        int n = text.length(), i = 0, bind = 0;
        while (i < n) {
            char c = text.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '\'' || c == '"') {
                while (j < n && (text.charAt(j) != c || (j + 1 < n && text.charAt(j + 1) == c && j++ >= 0))) j++;
                j = Math.min(j + 1, n);
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#') {
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || "_$#".indexOf(text.charAt(j)) >= 0
                        || (text.charAt(j) == '.' && Character.isDigit(c) && j + 1 < n && Character.isDigit(text.charAt(j + 1))))) j++;
            } else {
                for (String two : new String[] {":=", "||", "..", "<>", "!=", "<=", ">=", "=>"}) if (text.startsWith(two, i)) j = i + 2;
            }
            t.add(text.substring(i, j));
            bindAt.add(text.charAt(i) == '?' ? bind++ : -1);
            i = j;
        }
    }

    /** Runs the block text with its binds; OUT values are written back into binds. */
    static void run(Connection conn, String text, Object[] binds) throws SQLException {
        PlSql r = new PlSql(conn, text, binds);
        r.block();
    }

    // ---- tokens ----

    private String at(int i) {
        return i < t.size() ? t.get(i) : "";
    }

    private boolean is(String s) {
        return at(p).equalsIgnoreCase(s);
    }

    private void expect(String s) throws SQLException {
        if (!is(s)) throw new SQLException("block runner: expected " + s + " at '" + at(p) + "' in " + String.join(" ", t));
        p++;
    }

    private int skipTo(String s) {
        int depth = 0, i = p;
        for (; i < t.size(); i++) {
            if (at(i).equals("(")) depth++;
            else if (at(i).equals(")")) depth--;
            else if (depth == 0 && at(i).equalsIgnoreCase(s)) break;
        }
        return i;
    }

    // ---- statements ----

    private void block() throws SQLException {
        if (is("declare")) {
            p++;
            while (!is("begin")) declaration();
        }
        expect("begin");
        int handler = findHandler(false);
        try {
            statements("end", "exception");
        } catch (SQLException | RuntimeException e) {
            if (handler < 0) throw e;
        }
        p = handler >= 0 ? handler : exit ? findHandler(true) : p; // an EXIT leaves the rest of the block to the enclosing LOOP
        if (is("exception")) {
            // Any exception part is skipped unread and acts as WHEN OTHERS THEN NULL whatever it
            // names, where PL/SQL matches the named exceptions and runs their statements.
            p = skipTo("end");
        }
        expect("end");
        if (is(";")) p++;
    }

    /** Position of this block's "exception" (when others then null) part, or else, with orEnd, of its "end" (-1 without). */
    private int findHandler(boolean orEnd) {
        int depth = 0;
        for (int i = p; i < t.size(); i++) {
            String w = at(i).toLowerCase(Locale.ROOT);
            if ((w.equals("begin") || ((w.equals("if") || w.equals("loop")) && !at(i - 1).equalsIgnoreCase("end")))) depth++;
            else if (w.equals("end")) {
                if (depth == 0) return orEnd ? i : -1;
                depth--;
                if (at(i + 1).equalsIgnoreCase("if") || at(i + 1).equalsIgnoreCase("loop")) i++;
            } else if (w.equals("exception") && depth == 0) return i;
        }
        return -1;
    }

    private void declaration() throws SQLException {
        if (is("type")) { p = skipTo(";") + 1; return; }
        String name = at(p++).toLowerCase(Locale.ROOT);
        int end = skipTo(";"), assign = p;
        while (assign < end && !at(assign).equals(":=")) assign++;
        String type = String.join(" ", t.subList(p, assign)).toLowerCase(Locale.ROOT);
        Object v = null;
        if (assign < end) { p = assign + 1; v = expr(); }
        else if (type.contains("stringlist") || type.contains("dim_array")) v = null;
        vars.put(name, v);
        p = end + 1;
    }

    private void statements(String... enders) throws SQLException {
        while (p < t.size() && !exit) {
            for (String e : enders) if (is(e)) return;
            statement();
        }
    }

    private boolean exit;

    private void statement() throws SQLException {
        String w = at(p).toLowerCase(Locale.ROOT);
        switch (w) {
            case "begin": case "declare": block(); return;
            case "null": p += 2; return;
            case "if": ifStatement(); return;
            case "for": forLoop(); return;
            case "loop": loop(); return;
            case "exit": {
                p++;
                // Only EXIT WHEN is read; a bare EXIT, which PL/SQL allows, fails here.
                expect("when");
                exit = truth(expr());
                expect(";");
                return;
            }
            case "open": {
                String c = at(p + 1).toLowerCase(Locale.ROOT);
                p += 2;
                expect("for");
                String sql = String.valueOf(expr());
                expect(";");
                cursors.put(c, conn.prepareStatement(sql).executeQuery());
                return;
            }
            case "fetch": {
                String c = at(p + 1).toLowerCase(Locale.ROOT);
                p += 2;
                expect("into");
                List<String> into = names(skipTo(";"));
                ResultSet rs = cursors.get(c);
                boolean row = rs.next();
                notFound.put(c, !row);
                if (row) for (int i = 0; i < into.size(); i++) vars.put(into.get(i), rs.getObject(i + 1));
                return;
            }
            case "close": cursors.remove(at(p + 1).toLowerCase(Locale.ROOT)); p += 3; return;
            case "execute": {
                p += 2; // execute immediate
                String sql = String.valueOf(expr());
                expect(";");
                immediate(sql);
                return;
            }
            case "select": case "insert": case "update": case "delete": sql(); return;
            default:
        }
        if (vars.containsKey(w) && at(p + 1).equals(".") && at(p + 2).equalsIgnoreCase("extend")) {
            list(w).add(null);
            p += 4;
        } else if (vars.containsKey(w) && at(p + 1).equals("(")) {
            p += 2;
            int i = ((Number) num(expr())).intValue();
            expect(")");
            expect(":=");
            Object v = expr();
            expect(";");
            List<Object> l = list(w);
            while (l.size() < i) l.add(null);
            l.set(i - 1, v);
        } else if (at(p).equals("?") && at(p + 1).equals(":=")) {
            int b = bindAt.get(p);
            p += 2;
            binds[b] = expr();
            expect(";");
        } else if (vars.containsKey(w) && at(p + 1).equals(":=")) {
            p += 2;
            vars.put(w, expr());
            expect(";");
        } else {
            call();
        }
    }

    @SuppressWarnings("unchecked")
    private List<Object> list(String name) {
        Object v = vars.get(name);
        if (v == null) vars.put(name, v = new ArrayList<>());
        return (List<Object>) v;
    }

    private List<String> names(int end) {
        List<String> out = new ArrayList<>();
        for (; p < end; p++) if (!at(p).equals(",")) out.add(at(p).toLowerCase(Locale.ROOT));
        p = end + 1;
        return out;
    }

    private void ifStatement() throws SQLException {
        p++;
        boolean c = truth(expr());
        expect("then");
        int thenStart = p;
        int elseAt = -1, depth = 0, i = p;
        for (; i < t.size(); i++) {
            String w = at(i).toLowerCase(Locale.ROOT);
            if (w.equals("if") && !at(i - 1).equalsIgnoreCase("end")) depth++;
            else if (w.equals("end") && at(i + 1).equalsIgnoreCase("if")) { if (depth-- == 0) break; }
            else if (w.equals("else") && depth == 0) elseAt = i;
        }
        int endIf = i;
        if (c) { p = thenStart; statements("else", "end"); }
        else if (elseAt >= 0) { p = elseAt + 1; statements("end"); }
        p = endIf + 3; // end if ;
    }

    private int loopEnd(int from) {
        int depth = 0;
        for (int i = from; i < t.size(); i++) {
            if (at(i).equalsIgnoreCase("loop") && !at(i - 1).equalsIgnoreCase("end")) depth++;
            else if (at(i).equalsIgnoreCase("end") && at(i + 1).equalsIgnoreCase("loop") && --depth == 0) return i;
        }
        return t.size();
    }

    private void forLoop() throws SQLException {
        String v = at(p + 1).toLowerCase(Locale.ROOT);
        p += 3; // for v in
        int from = ((Number) num(expr())).intValue();
        expect("..");
        int to = ((Number) num(expr())).intValue();
        int body = p + 1, end = loopEnd(p);
        for (int i = from; i <= to; i++) {
            vars.put(v, BigDecimal.valueOf(i));
            p = body;
            statements("end");
        }
        vars.remove(v);
        p = end + 3;
    }

    private void loop() throws SQLException {
        int body = p + 1, end = loopEnd(p);
        exit = false;
        while (!exit) {
            p = body;
            while (!exit && !(is("end") && at(p + 1).equalsIgnoreCase("loop"))) statement();
        }
        exit = false;
        p = end + 3;
    }

    /** SELECT [INTO], INSERT, UPDATE, DELETE: variables become binds. */
    private void sql() throws SQLException {
        int end = skipTo(";");
        List<String> into = null;
        StringBuilder s = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (int i = p; i < end; i++) {
            String w = at(i), lw = w.toLowerCase(Locale.ROOT);
            if (lw.equals("into") && at(p).equalsIgnoreCase("select")) {
                into = new ArrayList<>();
                for (i++; !at(i).equalsIgnoreCase("from"); i++) if (!at(i).equals(",")) into.add(at(i).toLowerCase(Locale.ROOT));
                w = "from";
            } else if (w.equals("?")) {
                values.add(binds[bindAt.get(i)]);
            } else if (vars.containsKey(lw) && !at(i - 1).equals(".") && !at(i + 1).equals(".") && !(into == null && selectList(i))
                    && !List.of("=", "<", ">", "<>", "!=", "<=", ">=").contains(at(i + 1).toLowerCase(Locale.ROOT)) && !at(i + 1).equalsIgnoreCase("like")) {
                values.add(jdbc(vars.get(lw)));
                w = "?";
            }
            s.append(w).append(' ');
        }
        p = end + 1;
        String text = s.toString().replaceAll("(?i)([\\w$#]+)\\s*\\.\\s*([\\w$#]+)\\s*\\.\\s*nextval", "NEXT VALUE FOR $1.$2");
        // the user's geometry metadata is a view over ALL_SDO_GEOM_METADATA: its rows are deleted there
        text = text.replaceAll("(?i)^delete\\s+from\\s+(mdsys\\s*\\.\\s*)?user_sdo_geom_metadata\\s+where\\s+",
                "delete from MDSYS.ALL_SDO_GEOM_METADATA where OWNER = USER and ");
        try (PreparedStatement ps = conn.prepareStatement(text)) {
            for (int i = 0; i < values.size(); i++) ps.setObject(i + 1, values.get(i));
            if (into == null) { ps.execute(); return; }
            try (ResultSet rs = ps.executeQuery()) {
                // Extra rows are not checked: the first row is taken where PL/SQL raises
                // TOO_MANY_ROWS.
                if (!rs.next()) throw new SQLException("ORA-01403: no data found");
                for (int i = 0; i < into.size(); i++) vars.put(into.get(i), rs.getObject(i + 1));
            }
        }
    }

    /** True for a token between the SELECT that starts the statement and its INTO: a column, not a variable. */
    private boolean selectList(int i) {
        if (!at(p).equalsIgnoreCase("select")) return false;
        for (int k = p; k < i; k++) if (at(k).equalsIgnoreCase("into") || at(k).equalsIgnoreCase("from")) return false;
        return true;
    }

    private static Object jdbc(Object v) {
        return v instanceof List<?> l ? l.stream().map(PlSql::jdbc).toArray() : v;
    }

    /** EXECUTE IMMEDIATE: a block runs here, other text as a statement; spatial index DDL is accepted as is. */
    private void immediate(String sql) throws SQLException {
        String s = sql.trim(), l = s.toLowerCase(Locale.ROOT);
        if (l.startsWith("begin") || l.startsWith("declare")) { run(conn, s, new Object[0]); return; }
        // GRANT does nothing, index DDL is only recorded and DROP PACKAGE only deletes a row,
        // whereas the database runs them.
        if (l.startsWith("grant ")) return;
        java.util.regex.Matcher idx = java.util.regex.Pattern.compile("create (?:unique )?index (\\S+) on (?:\\S+_rv\\(.*|.* indextype is .*)").matcher(l);
        if (idx.matches()) { // an XML or spatial index: recorded, no structure
            SDO_WFS_PROCESS.exec(conn, "insert into MDSYS.WFS_RECORDED_INDEXES$ (INDEX_NAME) values (?)", idx.group(1).toUpperCase(Locale.ROOT));
            return;
        }
        if (l.startsWith("drop index ") && SDO_WFS_PROCESS.rows(conn, "select 1 from MDSYS.WFS_RECORDED_INDEXES$ where INDEX_NAME = ?",
                s.substring(11).trim().toUpperCase(Locale.ROOT)).size() > 0) {
            SDO_WFS_PROCESS.exec(conn, "delete from MDSYS.WFS_RECORDED_INDEXES$ where INDEX_NAME = ?", s.substring(11).trim().toUpperCase(Locale.ROOT));
            return;
        }
        if (l.startsWith("drop package ")) {
            SDO_WFS_PROCESS.exec(conn, "delete from MDSYS.WFS_PROC_PACKAGES$ where PACKAGENAME = ?", s.substring(13).trim().toUpperCase(Locale.ROOT));
            return;
        }
        try (java.sql.Statement st = conn.createStatement()) {
            st.execute(s);
        }
    }

    /** A call of a procedure class: [OWNER.]PKG.NAME[(args)]; */
    private void call() throws SQLException {
        List<String> name = new ArrayList<>();
        name.add(at(p++));
        while (is(".")) { p++; name.add(at(p++)); }
        List<Object> args = new ArrayList<>();
        if (is("(")) {
            p++;
            while (!is(")")) {
                args.add(expr());
                if (is(",")) p++;
            }
            p++;
        }
        expect(";");
        if (name.size() == 3) name.remove(0);
        invoke(name.size() == 2 ? name.get(0) : "MDSYS", name.get(name.size() - 1), args);
    }

    private Object invoke(String pkg, String routine, List<Object> args) throws SQLException {
        Class<?> c = Translator.procedureClass(pkg);
        for (Method m : c == null ? new Method[0] : c.getMethods()) {
            Class<?>[] ps = m.getParameterTypes();
            if (!m.getName().equalsIgnoreCase(routine) || ps.length != args.size() + 1 || ps[0] != Connection.class) continue;
            Object[] a = new Object[ps.length];
            a[0] = conn;
            for (int i = 1; i < ps.length; i++) a[i] = Translator.convert(jdbc(args.get(i - 1)), ps[i]);
            try {
                return m.invoke(null, a);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof SQLException x) throw x;
                throw new SQLException(pkg + "." + routine + ": " + e.getCause(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new SQLException(e);
            }
        }
        throw new SQLException("unknown routine " + pkg + "." + routine + " with " + args.size() + " arguments");
    }

    // ---- expressions ----

    private Object expr() throws SQLException {
        Object v = comparison();
        // AND and OR share one precedence, group left to right and always evaluate both sides,
        // whereas PL/SQL binds AND tighter and short-circuits; a OR b AND c is read here as (a OR
        // b) AND c.
        while (is("or") || is("and")) {
            boolean and = is("and");
            p++;
            Object r = comparison();
            v = and ? truth(v) && truth(r) : truth(v) || truth(r);
        }
        return v;
    }

    private Object comparison() throws SQLException {
        Object v = concat();
        if (is("is")) {
            p++;
            boolean not = is("not");
            if (not) p++;
            expect("null");
            return not == (v != null);
        }
        if (is("=") || is("<>") || is("!=")) {
            boolean eq = is("=");
            p++;
            Object r = concat();
            // A null operand makes = false and <> true rather than NULL as in PL/SQL, so IF x <> y
            // is taken when x is null; <, >, <= and >= are not parsed.
            boolean same = v != null && r != null && (v instanceof Number || r instanceof Number
                    ? num(v).compareTo(num(r)) == 0 : v.toString().equals(r.toString()));
            return eq == same;
        }
        return v;
    }

    private Object concat() throws SQLException {
        Object v = sum();
        while (is("||")) {
            p++;
            Object r = sum();
            // Two null operands give '' here, where Oracle gives NULL.
            v = (v == null ? "" : text(v)) + (r == null ? "" : text(r));
        }
        return v;
    }

    static String text(Object v) {
        return v instanceof BigDecimal b ? b.stripTrailingZeros().toPlainString() : v.toString();
    }

    private Object sum() throws SQLException {
        Object v = term();
        while (is("+") || is("-")) {
            boolean plus = is("+");
            p++;
            BigDecimal r = num(term());
            v = plus ? num(v).add(r) : num(v).subtract(r);
        }
        return v;
    }

    private static BigDecimal num(Object v) {
        return v instanceof BigDecimal b ? b : new BigDecimal(v.toString().trim());
    }

    private Object term() throws SQLException {
        String w = at(p), lw = w.toLowerCase(Locale.ROOT);
        p++;
        if (w.equals("(")) { Object v = expr(); expect(")"); return v; }
        if (w.equals("-")) return num(term()).negate();
        if (w.equals("?")) return binds[bindAt.get(p - 1)];
        // An empty literal '' gives an empty string, where Oracle treats it as NULL, so '' IS NULL
        // is false here.
        if (w.startsWith("'")) return w.substring(1, w.length() - 1).replace("''", "'");
        if (Character.isDigit(w.charAt(0))) return new BigDecimal(w);
        if (lw.equals("null")) return null;
        if (lw.equals("not")) return !truth(term());
        if (vars.containsKey(lw) || cursors.containsKey(lw) || notFound.containsKey(lw)) {
            // Every % attribute returns the NOTFOUND flag, so %FOUND gives the opposite of PL/SQL,
            // and before the first fetch it is true where PL/SQL gives NULL.
            if (is("%")) { p += 2; return notFound.getOrDefault(lw, true); }
            Object v = vars.get(lw);
            if (is(".")) {
                String attr = at(p + 1).toLowerCase(Locale.ROOT);
                p += 2;
                int n = v == null ? 0 : ((List<?>) v).size();
                // FIRST is 1 and LAST equals COUNT even for an empty collection, where PL/SQL
                // gives NULL for both.
                return BigDecimal.valueOf(attr.equals("count") ? n : attr.equals("first") ? 1 : n);
            }
            if (is("(")) { p++; int i = num(expr()).intValue(); expect(")"); return ((List<?>) v).get(i - 1); }
            return v;
        }
        // a function: [owner.]name(args)
        List<String> name = new ArrayList<>(List.of(lw));
        while (is(".")) { p++; name.add(at(p++).toLowerCase(Locale.ROOT)); }
        List<Object> args = new ArrayList<>();
        if (is("(")) {
            p++;
            while (!is(")")) { args.add(expr()); if (is(",")) p++; }
            p++;
        }
        String f = name.get(name.size() - 1);
        switch (f) {
            case "upper": return args.get(0) == null ? null : text(args.get(0)).toUpperCase(Locale.ROOT);
            case "lower": return args.get(0) == null ? null : text(args.get(0)).toLowerCase(Locale.ROOT);
            case "substr": {
                String s = text(args.get(0));
                int from = num(args.get(1)).intValue();
                from = from > 0 ? from - 1 : from < 0 ? s.length() + from : 0;
                int to = args.size() > 2 ? Math.min(s.length(), from + num(args.get(2)).intValue()) : s.length();
                // A length of 0 gives an empty string and a negative one throws, where Oracle's
                // SUBSTR returns NULL for both.
                return from >= s.length() ? null : s.substring(from, to);
            }
            case "instr": return BigDecimal.valueOf(text(args.get(0)).indexOf(text(args.get(1))) + 1);
            case "to_char": return args.get(0) == null ? null : text(args.get(0));
            default: return args; // a collection constructor (StringList(), SDO_DIM_ARRAY(...), SDO_DIM_ELEMENT(...))
        }
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean b ? b : v != null;
    }
}
