package oracle.spatial.csw202.process.getRecords;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.util.DBUtil;
import oracle.spatial.ows.exception.OWSException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Runs the GetRecords and GetRecordById queries and maps filter operators to the database's
 * spatial operators.
 */
public class ProcessDB {

	private static final Logger logger = Logger.getLogger(ProcessDB.class.getName());

	/**
	 * Static methods only.
	 */
	private ProcessDB() {
	}

	/**
	 * Runs the query with its bind values and adds one document per non-empty row (column 1 as
	 * text) to docs. Every element is renamed to its unprefixed name in its own namespace, since
	 * the response builders look elements up by their local name.
	 */
	public static void runQuery(String sql, List<Object> binds, List<Document> docs) throws OWSException {
		try (Connection conn = DBUtil.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
			// Bind values are applied in list order to the statement's placeholders.
			DBUtil.bindInputParameters(conn, stmt, binds);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Any row holding a DOCTYPE fails to parse, and that fails the whole query.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					String xml = rs.getString(1);
					// Null or blank rows yield no document.
					if (xml == null || xml.trim().isEmpty()) {
						continue;
					}
					Document doc = builder.parse(new InputSource(new StringReader(xml)));
					NodeList elements = doc.getElementsByTagName("*");
					for (int i = elements.getLength() - 1; i >= 0; i--) {
						Element e = (Element) elements.item(i);
						if (e.getPrefix() != null) {
							// Only the prefix goes: gmd:title becomes title in the same namespace.
							// Unprefixed elements are left as they are.
							doc.renameNode(e, e.getNamespaceURI(), e.getLocalName());
						}
					}
					docs.add(doc);
				}
			}
		} catch (SQLException ex) {
			// SQL failures are logged together with the statement and reported as
			// InvalidParameterValue with an empty locator. Every other failure goes through
			// generateException.
			logger.log(Level.SEVERE, "SQLException on query " + sql, ex);
			throw ExceptionHandler.getOWSException("SQLException Error during Query Element Processing",
					ExceptionHandler.Exception.InvalidParameterValue, "");
		} catch (Exception ex) {
			throw ExceptionHandler.generateException(ex);
		}
	}

	/**
	 * The database operator of an OGC spatial operator; Disjoint and Beyond are the negations the
	 * caller writes around SDO_ANYINTERACT and SDO_WITHIN_DISTANCE.
	 */
	public static String getSpatialDBOp(String ogcOp) throws OWSException {
		// Names match with case. A null ogcOp throws NullPointerException. Contains and Within map
		// to the same operator, and this method does not tell them apart.
		switch (ogcOp) {
			case "BBOX":
			case "Disjoint":
			case "Intersects":
				return "SDO_ANYINTERACT";
			case "Equals":
				return "SDO_EQUAL";
			case "Contains":
			case "Within":
				return "SDO_RELATE";
			case "Crosses":
				return "SDO_OVERLAPBDYDISJOINT";
			case "Overlaps":
				return "SDO_OVERLAPS";
			case "Touches":
				return "SDO_TOUCH";
			case "Beyond":
			case "DWithin":
				return "SDO_WITHIN_DISTANCE";
			default:
				throw ExceptionHandler.getOWSException("Unsupported spatial operator " + ogcOp,
						ExceptionHandler.Exception.InvalidParameterValue, ogcOp);
		}
	}

	/**
	 * Turns a LIKE pattern in %/_/\ form into full-text terms joined by " ftand ": the text is
	 * split at unescaped % and _, escapes are dropped, and empty pieces are left out. For example
	 * "%lake%water%" gives "lake ftand water".
	 */
	public static String parseSearch(String pattern) {
		StringBuilder terms = new StringBuilder();
		StringBuilder term = new StringBuilder();
		// The loop runs one step past the end with a '%' sentinel so the last term is flushed. For
		// example, "lake" gives "lake" and "" gives "".
		for (int i = 0; i <= pattern.length(); i++) {
			char c = i < pattern.length() ? pattern.charAt(i) : '%';
			// A backslash takes the next character literally: "50\%_off" gives "50% ftand off". A
			// trailing backslash is kept as an ordinary character.
			if (c == '\\' && i + 1 < pattern.length()) {
				term.append(pattern.charAt(++i));
			} else if (c == '%' || c == '_') {
				// Pieces are trimmed, so "% lake %" gives "lake".
				String t = term.toString().trim();
				if (!t.isEmpty()) {
					terms.append(terms.length() > 0 ? " ftand " : "").append(t);
				}
				term.setLength(0);
			} else {
				term.append(c);
			}
		}
		return terms.toString();
	}
}
