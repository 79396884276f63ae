/*
 * Stand-in for the database's SQL/XML operators the catalog service (CSW) sends: XMLQUERY, XMLEXISTS, XMLTRANSFORM,
 * XMLElement/XMLAttributes and XMLAgg, with fn:collection("oradb:/SCHEMA/TABLE"). rewrite() turns them into calls of
 * the H2 aliases below (registered by standin/db/schema.sql); XQuery runs in BaseX, XSLT in JAXP. See stubs/README.md.
 */
package standin.db;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.basex.core.Context;
import org.basex.io.IOContent;
import org.basex.io.serial.Serializer;
import org.basex.query.QueryProcessor;
import org.basex.query.iter.Iter;
import org.basex.query.value.ValueBuilder;
import org.basex.query.value.item.Item;
import org.basex.query.value.node.DBNode;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class XMLDB {
    private XMLDB() {
    }

    private static Context context;

    /** BaseX keeps its settings under org.basex.path: the working directory, not the user's home. */
    private static synchronized Context context() {
        if (context == null) {
            if (System.getProperty("org.basex.path") == null) System.setProperty("org.basex.path", new File("basex").getAbsolutePath());
            context = new Context();
        }
        return context;
    }

    // ---- rewriting of the statement text ----

    private static final Pattern CALL = Pattern.compile("(?i)\\b(XMLQUERY|XMLEXISTS|XMLTRANSFORM|XMLELEMENT|XMLAGG)\\s*\\(");

    /** Rewrites the SQL/XML operators of one statement (outside quoted text) into the aliases; other text stays. */
    public static String rewrite(String sql) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int j = quoteEnd(sql, i);
                out.append(sql, i, j);
                i = j;
                continue;
            }
            Matcher m = CALL.matcher(sql).region(i, sql.length());
            if ((i == 0 || !Character.isLetterOrDigit(sql.charAt(i - 1))) && m.lookingAt()) {
                int open = m.end() - 1, close = closing(sql, open);
                out.append(call(m.group(1).toUpperCase(Locale.ROOT), split(sql.substring(open + 1, close))));
                i = close + 1;
                continue;
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static String call(String op, List<String> args) {
        switch (op) {
            // The database's XMLAgg joins the XML values of all rows of a group into one value;
            // here the argument is only rewritten and wrapped in parentheses, so each row keeps
            // its own value and nothing is aggregated.
            case "XMLAGG":
                return "(" + rewrite(args.get(0)) + ")";
            case "XMLTRANSFORM":
                return "STANDIN_XMLTRANSFORM(" + rewrite(args.get(0)) + ", " + rewrite(args.get(1)) + ")";
            case "XMLELEMENT": {
                StringBuilder b = new StringBuilder("STANDIN_XMLELEMENT('").append(unquote(args.get(0))).append("', ");
                b.append(args.size() > 2 ? rewrite(args.get(2)) : "NULL");
                String attrs = args.size() > 1 ? args.get(1).trim() : "";
                if (attrs.toUpperCase(Locale.ROOT).startsWith("XMLATTRIBUTES")) {
                    for (String a : split(attrs.substring(attrs.indexOf('(') + 1, closing(attrs, attrs.indexOf('('))))) {
                        Matcher as = Pattern.compile("(?is)(.*)\\s+AS\\s+(\"[^\"]*\"|\\w+)\\s*").matcher(a);
                        if (as.matches()) b.append(", '").append(unquote(as.group(2))).append("', ").append(rewrite(as.group(1).trim()));
                    }
                }
                return b.append(")").toString();
            }
            default: {
                // XMLQUERY('q' PASSING a [AS "n"], ... RETURNING CONTENT), XMLEXISTS('q' PASSING a [AS "n"], ...)
                String all = String.join(",", args);
                int q = quoteEnd(all, all.indexOf('\''));
                String query = all.substring(all.indexOf('\''), q);
                String rest = all.substring(q).replaceFirst("(?is)\\s+RETURNING\\s+CONTENT\\s*$", "");
                rest = rest.replaceFirst("(?is)^\\s*PASSING\\s+", "");
                String item = "NULL";
                StringBuilder vars = new StringBuilder();
                for (String a : split(rest)) {
                    Matcher as = Pattern.compile("(?is)(.*?)\\s+AS\\s+(\"[^\"]*\"|\\w+)\\s*").matcher(a);
                    if (as.matches()) vars.append(", '").append(unquote(as.group(2))).append("', ").append(as.group(1).trim());
                    else if (!a.isBlank()) item = a.trim();
                }
                return "STANDIN_" + op + "(" + query + ", " + item + vars + ")";
            }
        }
    }

    private static String unquote(String s) {
        s = s.trim();
        return s.startsWith("\"") || s.startsWith("'") ? s.substring(1, s.length() - 1) : s;
    }

    private static int quoteEnd(String s, int i) {
        char q = s.charAt(i);
        int j = i + 1;
        while (j < s.length()) {
            if (s.charAt(j) == q) {
                if (j + 1 < s.length() && s.charAt(j + 1) == q) j += 2;
                else return j + 1;
            } else j++;
        }
        return s.length();
    }

    private static int closing(String s, int open) {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"') i = quoteEnd(s, i) - 1;
            else if (c == '(') depth++;
            else if (c == ')' && --depth == 0) return i;
        }
        return s.length();
    }

    /** Splits at top-level commas, outside quotes and parentheses. */
    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"') i = quoteEnd(s, i) - 1;
            else if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out;
    }

    // ---- the aliases ----

    /** XMLQUERY ... RETURNING CONTENT: the serialized result, null when it is empty. */
    public static String standin_xmlquery(Connection conn, String query, String item, String... vars) throws SQLException {
        // The result comes back as serialized text, not as an XMLType value as the database's
        // XMLQUERY returns.
        String result = evaluate(conn, query, item, vars, false);
        return result.isEmpty() ? null : result;
    }

    /** XMLEXISTS: true when the result sequence is not empty. */
    public static Boolean standin_xmlexists(Connection conn, String query, String item, String... vars) throws SQLException {
        return item == null ? null : !evaluate(conn, query, item, vars, true).isEmpty();
    }

    private static final Pattern PROLOG = Pattern.compile("^(\\s*declare\\s+namespace\\s+[\\w.-]+\\s*=\\s*\"[^\"]*\"\\s*;)*");
    private static final Pattern COLLECTION = Pattern.compile("fn:collection\\(\\s*\"oradb:/(\\w+)/(\\w+)\"\\s*\\)");

    /**
     * Runs the XQuery in BaseX with the item (a document) as context and the PASSING values as external string
     * variables; fn:collection("oradb:/S/T") becomes a variable bound to one ROW document per row of table S.T.
     * With exists set, only whether the result is empty counts ("x" or "").
     */
    private static String evaluate(Connection conn, String query, String item, String[] vars, boolean exists) throws SQLException {
        List<String[]> collections = new ArrayList<>();
        Matcher cm = COLLECTION.matcher(query);
        StringBuilder q = new StringBuilder();
        while (cm.find()) {
            collections.add(new String[] {cm.group(1), cm.group(2)});
            cm.appendReplacement(q, Matcher.quoteReplacement("$standin_collection" + (collections.size() - 1)));
        }
        cm.appendTail(q);
        Matcher pm = PROLOG.matcher(q);
        pm.lookingAt();
        // The ora prefix is declared so that queries naming it compile, but it is bound to
        // urn:standin:ora, not to the database's own namespace for that prefix.
        StringBuilder decl = new StringBuilder("declare namespace ora=\"urn:standin:ora\"; ");
        for (int i = 0; i + 1 < vars.length; i += 2) decl.append("declare variable $").append(vars[i]).append(" external; ");
        for (int i = 0; i < collections.size(); i++) decl.append("declare variable $standin_collection").append(i).append(" external; ");
        q.insert(pm.end(), " " + decl);
        try {
            synchronized (XMLDB.class) {
                Context ctx = context();
                try (QueryProcessor qp = new QueryProcessor(q.toString(), ctx)) {
                    if (item != null) qp.context(new DBNode(new IOContent(item)));
                    // Named PASSING values arrive as xs:string, so only string operations apply to
                    // them, whereas the database binds an XMLType argument as XML that a path can
                    // step into.
                    for (int i = 0; i + 1 < vars.length; i += 2) qp.variable(vars[i], vars[i + 1]);
                    for (int i = 0; i < collections.size(); i++) qp.variable("standin_collection" + i, rows(conn, collections.get(i), qp));
                    Iter iter = qp.iter();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (Serializer ser = qp.serializer(bytes)) {
                        for (Item it; (it = iter.next()) != null; ) {
                            if (exists) return "x";
                            ser.serialize(it);
                        }
                    }
                    return bytes.toString(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            throw new SQLException("XQuery failed: " + e.getMessage(), e);
        }
    }

    /**
     * One document node <ROW><COLUMN>document</COLUMN>...</ROW> per row, with the table's XMLTYPE columns. PUBLIC
     * stands for a public synonym: a table not in schema PUBLIC is looked up in the connection's schema.
     */
    private static Object rows(Connection conn, String[] table, QueryProcessor qp) throws Exception {
        // The database's fn:collection over a relational table gives a ROW element with every
        // column; here a ROW holds only the table's XMLTYPE columns, and a table with none yields
        // the empty sequence.
        List<String> cols = columns(conn, table);
        if (cols.isEmpty() && "PUBLIC".equals(table[0])) cols = columns(conn, table = new String[] {conn.getSchema(), table[1]});
        ValueBuilder vb = new ValueBuilder(qp.qc);
        if (cols.isEmpty()) return vb.value();
        try (PreparedStatement ps = conn.prepareStatement("SELECT \"" + String.join("\", \"", cols) + "\" FROM \"" + table[0] + "\".\"" + table[1] + "\"");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder("<ROW>");
                for (int i = 0; i < cols.size(); i++) {
                    String v = rs.getString(i + 1);
                    row.append('<').append(cols.get(i)).append('>').append(v == null ? "" : v.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "")).append("</").append(cols.get(i)).append('>');
                }
                vb.add(new DBNode(new IOContent(row.append("</ROW>").toString())));
            }
        }
        return vb.value();
    }

    private static List<String> columns(Connection conn, String[] table) throws SQLException {
        List<String> cols = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND DOMAIN_NAME = 'XMLTYPE' ORDER BY ORDINAL_POSITION")) {
            ps.setString(1, table[0]);
            ps.setString(2, table[1]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) cols.add(rs.getString(1));
            }
        }
        return cols;
    }

    /** XMLTRANSFORM(x, stylesheet): each top-level element of x transformed as its own document, results joined. */
    public static String standin_xmltransform(String xml, String stylesheet) throws SQLException {
        if (xml == null) return null;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document wrapper = f.newDocumentBuilder().parse(new InputSource(new StringReader("<w>" + xml + "</w>")));
            StringWriter out = new StringWriter();
            for (Node n = wrapper.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() != Node.ELEMENT_NODE) continue;
                Document doc = f.newDocumentBuilder().newDocument();
                doc.appendChild(doc.importNode(n, true));
                Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(stylesheet.trim())));
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                t.transform(new DOMSource(doc), new StreamResult(out));
            }
            return out.toString();
        } catch (Exception e) {
            throw new SQLException("XMLTRANSFORM failed: " + e.getMessage(), e);
        }
    }

    /** XMLElement("n", XMLAttributes('v' AS "a", ...), c): the element's text, with no content when c is null. */
    public static String standin_xmlelement(String name, String content, String... attributes) {
        StringBuilder b = new StringBuilder("<").append(name);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            b.append(' ').append(attributes[i]).append("=\"").append(attributes[i + 1].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append('"');
        }
        // Content is appended as given, markup and all, whereas SQL/XML XMLElement escapes a
        // character-string argument and inserts only XML values as markup; attribute values escape
        // just &, " and <.
        return b.append('>').append(content == null ? "" : content).append("</").append(name).append('>').toString();
    }

    // ---- extractValue and updateXML (WFS, XMLType columns) ----

    private static final Pattern XMLNS_DECL = Pattern.compile("xmlns(?::([\\w.-]+))?\\s*=\\s*\"([^\"]*)\"");

    /** The XPath of a statement with the prefixes its namespace declarations ('xmlns:a="uri" ...') bind. */
    private static javax.xml.xpath.XPathExpression xpath(String path, String namespaces) throws Exception {
        java.util.Map<String, String> ns = new java.util.HashMap<>();
        Matcher m = XMLNS_DECL.matcher(namespaces == null ? "" : namespaces);
        while (m.find()) ns.put(m.group(1) == null ? "" : m.group(1), m.group(2));
        javax.xml.xpath.XPath x = javax.xml.xpath.XPathFactory.newInstance().newXPath();
        x.setNamespaceContext(new javax.xml.namespace.NamespaceContext() {
            public String getNamespaceURI(String prefix) { return ns.getOrDefault(prefix, ""); }
            public String getPrefix(String uri) { return null; }
            public java.util.Iterator<String> getPrefixes(String uri) { return null; }
        });
        return x.compile(path);
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** extractValue(doc, xpath, namespaces): the text of the first node the XPath selects, null when none. */
    public static String extractvalue(String doc, String path, String namespaces) throws SQLException {
        if (doc == null) return null;
        try {
            // XPathConstants.NODE yields the first selected node in document order, so a path
            // matching several nodes gives the first one's text, where the database's extractValue
            // raises an error for more than one node.
            Node n = (Node) xpath(path, namespaces).evaluate(parse(doc), javax.xml.xpath.XPathConstants.NODE);
            return n == null ? null : n.getTextContent();
        } catch (Exception e) {
            throw new SQLException("extractValue failed: " + e.getMessage(), e);
        }
    }

    /**
     * updateXML(doc, xpath, value, namespaces): the document with the selected nodes' content replaced by the
     * value (text, or an XML document whose root replaces the node); a null value empties them.
     */
    public static String updatexml(String doc, String path, String value, String namespaces) throws SQLException {
        if (doc == null) return null;
        try {
            Document d = parse(doc);
            org.w3c.dom.NodeList nodes = (org.w3c.dom.NodeList) xpath(path, namespaces).evaluate(d, javax.xml.xpath.XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                if (value != null && value.trim().startsWith("<") && n.getNodeType() == Node.ELEMENT_NODE)
                    n.getParentNode().replaceChild(d.importNode(parse(value).getDocumentElement(), true), n);
                else
                    n.setTextContent(value == null ? "" : value);
            }
            StringWriter out = new StringWriter();
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(d), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new SQLException("updateXML failed: " + e.getMessage(), e);
        }
    }
}
