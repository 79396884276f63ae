/*
 * Static helpers that turn OGC filter XML into Oracle SQL with positional binds, map request
 * property paths onto feature-type column metadata, and move values between JDBC columns and
 * CacheItems. generateWhereClause either joins primary-key matches for FeatureId or GmlObjectId
 * lists, or hands the node to generateFilterOpWhereClause. That method recurses through logical
 * operators and passes operands to generateExprWhereClause, generateColumnAlias and
 * generateGeometry. Each emitted '?' is paired with a CacheItem appended to the caller's list in
 * text order, so that order must be kept. The path walkers share one rule set for a leading
 * feature-type step, attributes, collections and nested objects.
 */
package oracle.spatial.wfs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML3g;
import oracle.spatial.util.GML;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSSpatialCollectionInfo;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.DateException;
import oracle.spatial.ws.cache.DateUtil;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.ROWID;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;



public class WFSUtil {
	/**
	 * Class-wide logger; nearly all diagnostics here are written at FINEST, so they cost little
	 * unless that level is switched on.
	 */
	private static final Logger logger = Logger.getLogger(WFSUtil.class.getName());
	/**
	 * Oracle LIKE metacharacters: '%' for any run of characters, '_' for one character and '\\' as
	 * escape, the same three characters getOraclePattern writes into converted patterns.
	 */
	private static final char LIKE_WILDCARD = '%';
	private static final char LIKE_SINGLECHAR = '_';
	private static final char LIKE_ESCAPECHAR = '\\';

	/**
	 * Scans the [declaration, uri] pairs for the first whose uri is the WFS namespace and returns
	 * the text after the colon in its declaration, so "xmlns:wfs" gives "wfs". A matching
	 * declaration without a colon leaves the result null, and no later pair is checked.
	 */
	static String getWFSAlias(ArrayList nsAliasList) {
		String WFSAlias = null;
		for (int i = 0; i < nsAliasList.size(); i++) {
			String[] aliasPair = (String[]) nsAliasList.get(i);
			if (!aliasPair[1].equals(CacheConstants.WFS_URL)) {
				continue;
			}
			// The prefix is everything after the first colon, so a declaration such as "xmlns:w"
			// yields "w".
			int index = aliasPair[0].indexOf((String) CacheConstants.COLON);
			if (index != -1) {
				WFSAlias = aliasPair[0].substring(index + 1);

			}
			// The loop stops at the first WFS pair whether or not it carried a prefix, so a later
			// prefixed WFS declaration never replaces an unprefixed earlier one.
			break;
		}
		return WFSAlias;
	}

	/**
	 * Splits the XPath on '/' and, for each prefixed step, copies the matching "xmlns:prefix"
	 * declaration from nsAliasList into tmpNsAliasList under that declaration name. For "a:x/b:y"
	 * with both prefixes declared, the table gains "xmlns:a" and "xmlns:b" mapped to their uris.
	 */
	static void accumulateNsAliasList(String xpath, ArrayList nsAliasList,
			Hashtable tmpNsAliasList) {
		StringTokenizer st = new StringTokenizer(xpath, "/");
		String cxpath = "";
		while (st.hasMoreTokens()) {
			String elem = st.nextToken();
			// Unprefixed steps contribute nothing; only the text before the first colon of a step
			// is used as the prefix.
			if (elem.indexOf(":") > -1) {
				String nsprefix = elem.substring(0, elem.indexOf(":"));
				for (int i = 0; i < nsAliasList.size(); i++) {
					String[] nsAlias = (String[]) nsAliasList.get(i);
					// An existing key is never overwritten, so the first declaration seen for a
					// prefix wins when the list declares it twice.
					if (nsAlias[0]
							.equals("xmlns:"
									+ nsprefix)
							&& tmpNsAliasList.get("xmlns:"
									+ nsprefix) == null) {
						tmpNsAliasList.put("xmlns:"
								+ nsprefix, nsAlias[1]);
					}
				}

			}
		}

	}

	/**
	 * Returns the prefix bound to the GML namespace, or null when no pair binds it.
	 */
	static String getGMLAlias(List nsAliasList) {
		for (int i = 0; i < nsAliasList.size(); i++) {
			String[] pair = (String[]) nsAliasList.get(i);
			if (pair[1].equals(CacheConstants.GML_URL)) {
				// When the declaration has no colon, indexOf gives -1 and substring(0) returns the
				// whole declaration text, e.g. "xmlns" for a default namespace.
				return (pair[0].substring(pair[0].indexOf(CacheConstants.COLON) + 1));
			}
		}
		return null;
	}

	/**
	 * Same prefix lookup as getGMLAlias, but for any namespace uri and using the request's root
	 * attributes as the list.
	 */
	static String getFMAliasName(WFSRequest request, String name) {
		List nsAliasList = request.getRootAttrs();
		// A request without root attributes has no prefixes to offer, so the answer is null rather
		// than an exception.
		if (nsAliasList == null) {
			return null;
		}
		for (int i = 0; i < nsAliasList.size(); i++) {
			String[] pair = (String[]) nsAliasList.get(i);
			if (pair[1].equals(name))
				return (pair[0]
						.substring(pair[0].indexOf(CacheConstants.COLON) + 1));
		}
		return null;
	}

	/**
	 * Prefix bound to the OGC filter namespace; a colon-less declaration is returned whole, and
	 * null means no pair binds that uri.
	 */
	static String getOGCAlias(List nsAliasList) {
		for (int i = 0; i < nsAliasList.size(); i++) {
			String[] pair = (String[]) nsAliasList.get(i);
			if (pair[1].equals(CacheConstants.OGC_URL))
				return (pair[0]
						.substring(pair[0].indexOf(CacheConstants.COLON) + 1));
		}
		return null;
	}

	/**
	 * Serialises a declaration table into attribute text, each entry written as key="value"
	 * followed by one space, e.g. xmlns:gml="uri" . An empty table gives an empty string; entry
	 * order follows Hashtable enumeration and is unspecified.
	 */
	static String getNSAliasStr(Hashtable tbl) {
		Enumeration en = tbl.keys();
		String nsStr = "";
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			String val = (String) tbl.get(key);
			nsStr = nsStr + key + "=\"" + val + "\" ";
		}
		return nsStr;
	}

	/**
	 * Finds the prefix for a namespace uri. Without a node it returns the first list entry bound
	 * to the uri exactly as stored; with a node it asks WFSProcessor.resolveNSContentValue for the
	 * declaration in scope. When neither gives a prefix, the XML Schema, GML, OGC and WFS uris
	 * fall back to xsd, gml, ogc and wfs, and any other uri yields null.
	 */
	static String getNSAlias(String nameSpace, List<String[]> nsAliasList,
			WFSRequest request, Node node) {
		// A null uri can have no prefix, so it short-circuits before either lookup.
		if (nameSpace == null) {
			return null;
		}
		if (node == null) {
			for (int i = 0; i < nsAliasList.size(); i++) {
				String[] pair = (String[]) nsAliasList.get(i);
				if (pair[1].equals(nameSpace)) {
					return pair[0];
				}
			}
			// Fallback names for the four well-known namespaces when the flat list does not bind
			// them.
			if (nameSpace.equals("http://www.w3.org/2001/XMLSchema")) {
				return "xsd";
			} else if (nameSpace.equals(CacheConstants.GML_URL)) {
				return "gml";
			} else if (nameSpace.equals(CacheConstants.OGC_URL)) {
				return "ogc";
			} else if (nameSpace.equals(CacheConstants.WFS_URL)) {
				return "wfs";
			} else {
				return null;
			}
		}
		// If node is not null, look for alias in node.
		String nsScopedDef = WFSProcessor.resolveNSContentValue(
				request.getScopedNSList(), node, nameSpace);
		// nsScopedDef is the declaring attribute name; null means no declaration for the uri is in
		// scope at the node, so only the well-known fallbacks remain.
		if (nsScopedDef == null)
			if (nameSpace.equals("http://www.w3.org/2001/XMLSchema"))
				return "xsd";
			else if (nameSpace.equals(CacheConstants.GML_URL))
				return "gml";
			else if (nameSpace.equals(CacheConstants.OGC_URL))
				return "ogc";
			else if (nameSpace.equals(CacheConstants.WFS_URL))
				return "wfs";
			else
				return null;

		// "xmlns" is a default-namespace declaration with no prefix to return, so the fallbacks
		// apply; "xmlns:app" yields "app"; any other declaration text also falls back.
		if (nsScopedDef.equals("xmlns"))
			if (nameSpace.equals("http://www.w3.org/2001/XMLSchema"))
				return "xsd";
			else if (nameSpace.equals(CacheConstants.GML_URL))
				return "gml";
			else if (nameSpace.equals(CacheConstants.OGC_URL))
				return "ogc";
			else if (nameSpace.equals(CacheConstants.WFS_URL))
				return "wfs";
			else
				return null;
		else if (nsScopedDef.indexOf("xmlns:") == 0)
			return nsScopedDef.substring("xmlns:".length());
		else
		// Standard namespace.
		if (nameSpace.equals("http://www.w3.org/2001/XMLSchema"))
			return "xsd";
		else if (nameSpace.equals(CacheConstants.GML_URL))
			return "gml";
		else if (nameSpace.equals(CacheConstants.OGC_URL))
			return "ogc";
		else if (nameSpace.equals(CacheConstants.WFS_URL))
			return "wfs";
		else
			return null;
	}

	/**
	 * Reverse lookup in a table whose keys are treated as prefixes: returns the first key, in
	 * Hashtable enumeration order, whose value equals nameSpace.
	 */
	static String getNSAlias(String nameSpace, Hashtable tmpNsAliasList) {
		Enumeration en = tmpNsAliasList.keys();
		while (en.hasMoreElements()) {
			String nsprefix = (String) en.nextElement();
			// Every value must be a non-null String, since equals is called on the stored value
			// rather than on nameSpace.
			if (((String) tmpNsAliasList.get(nsprefix)).equals(nameSpace)) {
				return nsprefix;
			}

		}
		// Only the XML Schema uri has a fallback here, unlike the four-argument overload which
		// also knows gml, ogc and wfs.
		if (nameSpace != null
				&& nameSpace.equals("http://www.w3.org/2001/XMLSchema"))
			return "xsd";
		return null;
	}

	/**
	 * Expands every "[*]" step of an XPath into explicit positions by counting matches in the
	 * document. "/a/b[*]/c" with three b elements becomes "/a/b[1]/c", "/a/b[2]/c" and
	 * "/a/b[3]/c". A starred prefix with no matches leaves no path for it, so the result can be
	 * empty.
	 */
	public static ArrayList<String> enumeratePaths(XMLDocument root,
			String xpath, Hashtable<String, String> nsTable)
			throws oracle.xml.parser.v2.XSLException {
		ArrayList<String> paths = new ArrayList<String>();
		int count = 0;
		// The list is seeded with the input; starred entries are replaced as they are expanded,
		// and unstarred input comes back unchanged as the only entry.
		paths.add(xpath); // Add first xpath expression

		// Passes repeat until no entry holds a star; a path with two stars needs two expansions,
		// the second made on the copies produced by the first.
		while (hasStar(paths)) {
			// size() is reread on each iteration, so copies appended during this pass are also
			// visited and their own remaining stars expanded.
			for (int i = 0; i < paths.size(); i++) {
				if (paths.get(i) == null)
					continue;
				String path = (String) paths.get(i);
				if (hasStar(path)) {
					// The entry is set to null instead of removed so indexes of the entries still
					// to be visited do not shift during the loop.
					paths.set(i, null);
					String prefix = getStarPrefix(path);
					String suffix = getStarSuffix(path);
					// Counting uses only the text before the first star, so for "a[*]/b[*]" the
					// second star is resolved separately for each concrete "a[n]" copy.
					count = getCount(prefix, nsTable, root);
					for (int index = 1; index < count + 1; index++)
						paths.add(prefix + '[' + index + ']' + suffix);
				}
			}
		}
		// Compact the list by dropping the null placeholders left by expansion.
		ArrayList<String> final_paths = new ArrayList<String>();
		for (int i = 0; i < paths.size(); i++) {
			if (paths.get(i) != null)
				final_paths.add(paths.get(i));
		}
		return final_paths;
	}

	/**
	 * Counts the consecutive positions that exist for a path by probing string[1], string[2] and
	 * so on from the document element until a probe does not return exactly one node; the last
	 * successful index is the count. With three matching elements, probes 1 to 3 succeed, probe 4
	 * fails, and the result is 3; it is 0 when the first probe fails.
	 */
	public static int getCount(String string, Hashtable<String, String> nsTable,
			XMLDocument root) throws oracle.xml.parser.v2.XSLException {
		int count = 0;
		int i = 1;
		boolean repeat = true;
		// Probes are evaluated relative to the root element, so relative prefixes are resolved
		// from there.
		XMLElement docElem = (XMLElement) root.getDocumentElement();
		XMLElement nsResolver = null;
		// A namespace resolver is built only when there are declarations; otherwise selectNodes is
		// called with a null resolver and prefixed steps cannot be bound.
		if (nsTable != null && nsTable.size() != 0) {
			nsResolver = getNSResolver(nsTable);
		}
		while (repeat) {
			NodeList nlist;
			if (nsTable != null && nsTable.size() != 0)
				nlist = docElem.selectNodes(string + "[" + i
						+ "]", nsResolver);
			else
				nlist = docElem.selectNodes(string + "[" + i
						+ "]", null);
			// A probe selecting zero nodes, or several nodes at once when the prefix matches more
			// than one parent, ends the count.
			if (nlist.getLength() == 1) {
				repeat = true;
				count = i;
				i++;
			} else {
				repeat = false;
			}
		}
		return count;
	}

	/**
	 * Null-safe test for the literal step "[*]" anywhere in the path.
	 */
	public static boolean hasStar(String path) {
		if (path == null)
			return false;
		String star = "[*]";
		if (path.indexOf(star) > -1)
			return true;
		return false;
	}

	/**
	 * True if any non-null entry still has a star; null entries are the placeholders
	 * enumeratePaths leaves behind.
	 */
	public static boolean hasStar(ArrayList<String> paths) {
		for (int i = 0; i < paths.size(); i++) {
			if (paths.get(i) != null && hasStar(paths.get(i)))
				return true;
		}
		return false;
	}

	/**
	 * Text before the first "[*]". Callers check hasStar first, because with no star indexOf
	 * returns -1 and substring(0, -1) throws.
	 */
	public static String getStarPrefix(String path) {
		String star = "[*]";
		int ind = path.indexOf(star);
		String prefix = path.substring(0, ind);
		return prefix;
	}

	/**
	 * Text after the first "[*]", e.g. "/a/b[*]/c" gives "/c" and "/a/b[*]" gives an empty suffix.
	 */
	public static String getStarSuffix(String path) {
		String star = "[*]";
		int ind = path.indexOf(star);
		String suffix = path.substring(ind + star.length());
		return suffix;
	}

	/* Set the NS resolver elements. */
	public static XMLElement getNSResolver(Hashtable<String, String> table) {
		// Reads the table as uri mapped to prefix, the opposite of getNSAlias(String, Hashtable),
		// which treats keys as prefixes.
		String val;
		// A detached element serves only to carry xmlns declarations; getCount passes it to
		// selectNodes so that prefixes in probe paths resolve through it.
		XMLElement nsResolver = (XMLElement) new XMLDocument()
				.createElement("wfsNSResolve");
		Enumeration en = table.keys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			val = table.get(key);
			// Each entry becomes an xmlns:<value> attribute whose value is the key, so an entry
			// mapping a uri to "app" declares prefix app for that uri.
			nsResolver.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:"
					+ val, key);
		}
		return nsResolver;
	}

	/**
	 * Walks prefixElem and elemPath step by step, split on SPATIALPATHELEMSEP, and rebuilds a path
	 * with one step per prefixElem step. Equal steps and prefixElem steps carrying a numeric index
	 * such as "b[2]" are kept from prefixElem; other differing steps are replaced by
	 * WFSProcessor.transformGenericPathPattern of the elemPath step. elemPath must have at least
	 * as many steps as prefixElem.
	 */
	public static String generateLikePatternRep(String prefixElem,
			String elemPath) {
		StringTokenizer st1 = new StringTokenizer(prefixElem,
				CacheConstants.SPATIALPATHELEMSEP);
		StringTokenizer st2 = new StringTokenizer(elemPath,
				CacheConstants.SPATIALPATHELEMSEP);
		String str = "";
		// The loop is driven by prefixElem alone, so extra steps in elemPath are ignored.
		while (st1.hasMoreTokens()) {
			String elem1 = st1.nextToken();
			String elem2 = st2.nextToken();
			if (elem1.equals(elem2)) {
				// The separator is written before every step except the first, so the result never
				// starts with it.
				if (!str.equals(""))
					str = str + CacheConstants.SPATIALPATHELEMSEP + elem1;
				else
					str = elem1;
			} else {
				// Only a numeric index in prefixElem keeps its step when the two differ; "b[*]"
				// fails actualArrElem and is replaced by the transformed elemPath step.
				if (actualArrElem(elem1)) {
					if (!str.equals(""))
						str = str + CacheConstants.SPATIALPATHELEMSEP + elem1;
					else
						str = elem1;
				} else if (!str.equals("")) {
					str = str
							+ CacheConstants.SPATIALPATHELEMSEP
							+ WFSProcessor
									.transformGenericPathPattern(elem2);
				} else {
					str = WFSProcessor
							.transformGenericPathPattern(elem2);
				}
			}
		}
		return str;
	}

	/**
	 * True when a '[' appears after the first character and the text between the first '[' and the
	 * first ']' parses as an int. "b[3]" is true; "b[*]", "b[]" and "[3]" are false, the last
	 * because its bracket sits at index 0.
	 */
	public static boolean actualArrElem(String elem) {
		String str = elem;
		if (str.indexOf("[") > 0 && str.indexOf("]") > 0) {
			int s = str.indexOf("[");
			int e = str.indexOf("]");
			if (e > s) {
				// isInt decides; a non-numeric index such as "*" is therefore rejected here and
				// reported through isInt's logging.
				if (isInt(str.substring(s + 1, e)))
					return true;
				else
					return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * Looser inverse of actualArrElem: false whenever a '[' after position 0 is followed somewhere
	 * by a ']', without checking the content, so "b[*]" counts as an array step here.
	 */
	public static boolean notArrElem(String elem) {
		String str = elem;
		logger.log(Level.FINEST, "notArrElem  : {0}", elem);
		logger.log(Level.FINEST, "name : {0}", str);
		// Both brackets must appear after position 0; a ']' before the '[' makes the step count as
		// not indexed.
		if (str.indexOf("[") > 0 && str.indexOf("]") > 0) {
			int s = str.indexOf("[");
			int e = str.indexOf("]");
			if (e > s) {
				return false;
			} else
				return true;

		} else
			return true;
	}

	/**
	 * Whether Integer.parseInt accepts s. Text outside the int range, such as "3000000000", and
	 * decimals such as "2.5" fail, as does null, because parseInt reports null with a
	 * NumberFormatException too.
	 */
	public static boolean isInt(String s) {
		try {
			// Only the parse outcome matters; the parsed value itself is discarded.
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			logger.log(Level.SEVERE, e.getMessage() , e);
			return false;
		}
	}

	/**
	 * Finds tagName in the column list and reports whether its database type is simple according
	 * to isSimple. fromMetaData picks the keys: ATTRNAME and COLUMN_DATA_TYPE for feature columns,
	 * XML_TYPEATTRNAME and DB_ATTRTYPE for attributes of complex types. A null list or no matching
	 * entry raises WFS-1010 through WFSProcessor.throwWFSException.
	 */
	static boolean isTagTypeSimple(String tagName, List<Map<String, Object>> colList,
			boolean fromMetaData, WFSRequest request) throws WFSException {
		if (fromMetaData) {
			if (colList != null)
				for (int i = 0; i < colList.size(); i++) {
					Map colMetaData = (Map) colList.get(i);
					// The first entry whose name equals tagName decides; later entries with the
					// same name are not consulted.
					if (colMetaData.get(CacheConstants.ATTRNAME).equals(
							tagName)) {
						if (isSimple((String) colMetaData
								.get(CacheConstants.COLUMN_DATA_TYPE)))
							return true;
						else
							return false;
					}
				}
		} else {
			if (colList != null)
				for (int i = 0; i < colList.size(); i++) {
					Map attrMetaData = (Map) colList.get(i);
					if (attrMetaData.get(CacheConstants.XML_TYPEATTRNAME).equals(
							tagName)) {
						if (isSimple((String) attrMetaData
								.get(CacheConstants.DB_ATTRTYPE)))
							return true;
						else
							return false;
					}
				}
		}
		// Reached only when no entry matched; the trailing return false is only used if
		// throwWFSException returns without throwing.
		WFSProcessor.throwWFSException(request, "WFS-1010", null);
		return false;
	}

	/**
	 * XMLTYPE and SDO_GEOMETRY type names, compared case-insensitively and exactly, count as
	 * simple, as does any type whose attrDBType is null; all other combinations are not simple.
	 * "MDSYS.SDO_GEOMETRY" is not an exact match and so is not simple here.
	 */
	static boolean isSimpleDBType(String typename, String attrDBType) {
		boolean simple = false;
		// typename is upper-cased for each test, so it must be non-null even when attrDBType is
		// null.
		if (typename.toUpperCase().equals("XMLTYPE")) {
			simple = true;
		} else if (attrDBType == null)
			simple = true;
		else if (typename.toUpperCase().equals("SDO_GEOMETRY"))
			simple = true;

		return simple;
	}

	/*
	 * Checks to see if the dbType is not user defined.
	 */
	static boolean isSimple(String dbType) {
		// A type name without a dot, such as "VARCHAR2", is built in. Dotted names are user types
		// except those containing ".SDO_GEOMETRY" or ".XMLTYPE" in any case, so
		// "MDSYS.SDO_GEOMETRY" is simple and "APP.ADDR_T" is not. dbType must be non-null.
		if (dbType.indexOf(".") < 0)
			return true;
		else if (dbType.toUpperCase().indexOf(".SDO_GEOMETRY") > -1)
			return true;
		else if (dbType.toUpperCase().indexOf(".XMLTYPE") >= 0)
			return true;
		else
			return false;
	}

	/**
	 * True when the table or the tag is null, or when the trimmed tag is not a key. The lookup
	 * trims the tag, so " road " and "road" find the same entry.
	 */
	static boolean isNotIn(String xmlTag, Hashtable wfsColTHash) {
		if (wfsColTHash == null)
			return true;
		else if (xmlTag == null)
			return true;
		if (wfsColTHash.get(xmlTag.trim()) == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Linear equals scan; a null list counts as not containing the column. wfsColumn must be
	 * non-null once the list has entries, since equals is called on it.
	 */
	static <E> boolean isNotIn(String wfsColumn, List<E> maxOccursList) {
		if (maxOccursList == null)
			return true;
		for (int i = 0; i < maxOccursList.size(); i++) {
			if (wfsColumn.equals(maxOccursList.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Drops everything up to and including the first COLON and trims the rest, e.g. "app:road "
	 * gives "road"; an unprefixed name is only trimmed.
	 */
	static String trimNS(String colTagName) {
		int i = colTagName.indexOf(CacheConstants.COLON);
		if (i == -1)
			return colTagName.trim();
		else
			return colTagName.substring(i + 1).trim();
	}

	/**
	 * Any type name containing WFSConstants.DOT counts as user defined, including qualified
	 * SDO_GEOMETRY and XMLTYPE names that isSimple treats as simple; null does not.
	 */
	static boolean isUserDefinedType(String type) {
		if (type == null)
			return false;
		int i = type.indexOf(WFSConstants.DOT);
		if (i > -1) {
			return true;
		}
		return false;
	}

	/**
	 * Grows minMBR, holding the minimum x, y, z then the maximum x, y, z, so that it also covers
	 * curMBR. The first call only copies curMBR. Later calls place both boxes in one JGeometry and
	 * read its MBR back, so the result is their union: [0,0,0,1,1,1] merged with [2,-1,0,3,0,5]
	 * gives [0,-1,0,3,1,5].
	 */
	static void computeMinBoundingBox3D(double[] curMBR, double[] minMBR,
			boolean initial, int srid) {
		// initial must be true on the first call, since minMBR holds no box yet and merging with
		// its old contents would widen the result.
		if (initial) {
			minMBR[0] = curMBR[0];
			minMBR[1] = curMBR[1];
			minMBR[2] = curMBR[2];
			minMBR[3] = curMBR[3];
			minMBR[4] = curMBR[4];
			minMBR[5] = curMBR[5];
		} else {
			// Two element triplets, one per box, index into a twelve-ordinate array holding both
			// boxes' corner points.
			int[] elemInfo = new int[6];
			double[] ordcoord = new double[12];
			/*
			 * Build the box from its datum points (two points which represent
			 * the lower left and upper right corners of the bounding box)
			 */
			elemInfo[0] = 1;
			elemInfo[1] = 1007;
			elemInfo[2] = 3;
			elemInfo[3] = 7;
			elemInfo[4] = 1007;
			elemInfo[5] = 3;

			// The current box's two corner points come first, then the running box's two corner
			// points; getMBR considers all four points.
			ordcoord[0] = curMBR[0];
			ordcoord[1] = curMBR[1];
			ordcoord[2] = curMBR[2];

			ordcoord[3] = curMBR[3];
			ordcoord[4] = curMBR[4];
			ordcoord[5] = curMBR[5];

			ordcoord[6] = minMBR[0];
			ordcoord[7] = minMBR[1];
			ordcoord[8] = minMBR[2];

			ordcoord[9] = minMBR[3];
			ordcoord[10] = minMBR[4];
			ordcoord[11] = minMBR[5];

			// The geometry is built only to compute the combined extent and is discarded after
			// getMBR; srid is carried over unchanged.
			JGeometry geom = new JGeometry(3009, srid, elemInfo, ordcoord);

			// The MBR array is written back element by element, so the caller's minMBR array
			// object stays the same and holds the new extent.
			double[] mbr = geom.getMBR();
			minMBR[0] = mbr[0];
			minMBR[1] = mbr[1];
			minMBR[2] = mbr[2];
			minMBR[3] = mbr[3];
			minMBR[4] = mbr[4];
			minMBR[5] = mbr[5];
		}
	}

	/**
	 * Two-dimensional and one-dimensional variant of computeMinBoundingBox3D. With dim 1 only the
	 * first two entries are used, as a minimum and a maximum. Otherwise both four-value boxes (min
	 * x, min y, max x, max y) go into one JGeometry whose MBR becomes the new running box, so the
	 * result is their union.
	 */
	static void computeMinBoundingBox(double[] curMBR, double[] minMBR,
			boolean initial, int srid, int dim) {
		// The initial copy always reads four values, so arrays need at least four entries even
		// when dim is 1.
		if (initial) {
			minMBR[0] = curMBR[0];
			minMBR[1] = curMBR[1];
			minMBR[2] = curMBR[2];
			minMBR[3] = curMBR[3];
		} else {
			// One-dimensional ranges merge directly: a running [2,5] and a current [1,4] give
			// [1,5], because only a smaller minimum or a larger maximum replaces a value.
			if (dim == 1) {
				if (curMBR[0] < minMBR[0])
					minMBR[0] = curMBR[0];
				if (curMBR[1] > minMBR[1])
					minMBR[1] = curMBR[1];
			} else { // 2D
				// geom1 and geom2 are built only so their element-info arrays can supply the third
				// value used in each of the two element triplets below.
				JGeometry geom1 = new JGeometry(curMBR[0], curMBR[1],
						curMBR[2], curMBR[3], srid);
				JGeometry geom2 = new JGeometry(minMBR[0], minMBR[1],
						minMBR[2], minMBR[3], srid);
				int[] elemInfo = new int[6];
				double[] ordcoord = new double[8];
				/*
				 * Build the box from its datum points (two points which
				 * represent the lower left and upper right corners of the
				 * bounding box)
				 */
				elemInfo[0] = 1;
				elemInfo[1] = 1003;
				elemInfo[2] = geom1.getElemInfo()[2];
				elemInfo[3] = 5;
				elemInfo[4] = 1003;
				elemInfo[5] = geom2.getElemInfo()[2];

				// Ordinates are the current box's four values followed by the running box's four
				// values, so the second element begins right after the first.
				ordcoord[0] = curMBR[0];
				ordcoord[1] = curMBR[1];
				ordcoord[2] = curMBR[2];
				ordcoord[3] = curMBR[3];
				ordcoord[4] = minMBR[0];
				ordcoord[5] = minMBR[1];
				ordcoord[6] = minMBR[2];
				ordcoord[7] = minMBR[3];

				JGeometry geom = new JGeometry(2007, srid, elemInfo, ordcoord);

				// The union MBR replaces all four running values, including ones that did not
				// change.
				double[] mbr = geom.getMBR();
				minMBR[0] = mbr[0];
				minMBR[1] = mbr[1];
				minMBR[2] = mbr[2];
				minMBR[3] = mbr[3];
			}
		}
	}

	/**
	 * Shallow copy: a new list holding the same element references, so changing an element object
	 * is visible through both lists. A null list gives null.
	 */
	static ArrayList copy(ArrayList temp) {
		ArrayList newList = new ArrayList();
		if (temp == null)
			return null;
		for (int i = 0; i < temp.size(); i++) {
			newList.add(temp.get(i));
		}
		return newList;
	}

	/**
	 * True for an optional leading '-' followed only by characters Character.isDigit accepts, e.g.
	 * "-42" is true while "4.2" and "+4" are false. Null or empty text gives false.
	 */
	public static boolean containingOnlyNumbers(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		int i = 0;
		// If str starting with -
		if (str.charAt(i) == '-') {
			i++;
		}
		// The loop starts after the optional sign, so the sign itself is never tested as a digit.
		for (; i < str.length(); i++) {
			// If any char is a non-numeric char then it returns false ..
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Maps a column type name, upper-cased first, to an integer type code by exact name, except
	 * for the substring tests for ".XMLTYPE", ".SDO_GEOMETRY" and "TIMESTAMP". The two extreme
	 * negative values are the markers used elsewhere in this class: Integer.MIN_VALUE for
	 * geometry, as in getCacheItem and logBindParams, and -2147483647 for XML content, which
	 * getCacheItem assigns and logBindParams hides.
	 */
	public static int convertColumnTypeToJDBCOracleTypes(String columnType) {
		// Upper-casing makes the lookup case-insensitive, so "varchar2" and "VARCHAR2" give the
		// same code.
		columnType = columnType.toUpperCase();

		// The XML test runs first, so a qualified "SYS.XMLTYPE" or the name "SQLXML" gets the XML
		// marker. Further down, every character type maps to one code, NUMBER shares NUMERIC's
		// code, DATE, TIME and all TIMESTAMP forms share one code, and unknown names fall through
		// to the code used for OTHER and DISTINCT.
		if (columnType.indexOf(".XMLTYPE") > -1
				|| columnType.equals("SQLXML"))
			return -2147483647;
		else if (columnType.equals("ARRAY"))
			return 2003;
		else if (columnType.equals("BIGINT"))
			return -5;
		else if (columnType.equals("BINARY"))
			return -2;
		else if (columnType.equals("BIT"))
			return -7;
		else if (columnType.equals("BLOB"))
			return 2004;
		else if (columnType.equals("BOOLEAN"))
			return 16;
		else if (columnType.equals("CLOB"))
			return 2005;
        else if ("NCLOB".equals(columnType))
            return 2011;
		else if (columnType.equals("DATALINK"))
			return 70;
		else if (columnType.equals("DECIMAL"))
			return 3;
		else if (columnType.equals("DISTINCT"))
			return 1111;
		else if (columnType.equals("DOUBLE"))
			return 8;
		else if (columnType.equals("FLOAT"))
			return 6;
		else if (columnType.equals("INTEGER"))
			return 4;
		else if (columnType.equals("JAVA_OBJECT"))
			return 2000;
		else if (columnType.equals("LONGVARBINARY"))
			return -4;
		else if (columnType.equals("LONGVARCHAR"))
			return -1;
		else if (columnType.equals("VARCHAR") || columnType.equals("LONGNVARCHAR") || columnType.equals("NVARCHAR") ||
					columnType.equals("VARCHAR2") || columnType.equals("CHAR") || columnType.equals("NCHAR") || 
					columnType.equals("NVARCHAR2"))
			return 12;
		else if (columnType.equals("NULL"))
			return 0;
		else if (columnType.equals("NUMERIC"))
			return 2;
		else if (columnType.equals("NUMBER"))
			return 2;
		else if (columnType.equals("OTHER"))
			return 1111;
		else if (columnType.equals("REAL"))
			return 7;
		else if (columnType.equals("REF"))
			return 2006;
		else if (columnType.equals("ROWID"))
			return -8;
		else if (columnType.indexOf(".SDO_GEOMETRY") > -1)
			return Integer.MIN_VALUE;
		else if (columnType.equals("SMALLINT"))
			return 5;
		else if (columnType.equals("STRUCT"))
			return 2002;
		else if (columnType.equals("DATE") || columnType.indexOf("TIMESTAMP") > -1 || columnType.equals("TIMESTAMPTZ") 
				|| columnType.equals("TIMESTAMPLTZ") || columnType.equals("TIME"))
			return 93;
		else if (columnType.equals("TINYINT"))
			return -6;
		else if (columnType.equals("VARBINARY"))
			return -3;
		else
			return 1111;
	}

	/**
	 * Converts the input Clob to a string
	 */
	public static String clobToStr(Clob clob) throws SQLException, IOException {
		// A null Clob yields null rather than an empty string.
		String clobStr = null;
		if (clob == null)
			return clobStr;
		// The CLOB is read line by line; readLine drops line terminators and none are added back,
		// so text "a\nb" is returned as "ab".
		BufferedReader br = new BufferedReader(clob.getCharacterStream());
		String s = null;

		StringBuffer sb = new StringBuffer();
		while ((s = br.readLine()) != null) {
			sb.append(s);
		}
		// Lines are appended in reading order, so the result keeps the CLOB's character order
		// apart from the removed terminators.
		clobStr = sb.toString();
		return clobStr;
	}

	/**
	 * Release locks previously held if the corresponding access to the metadata
	 * is done.
	 */
	public static void releaseLocks(WFSRequest request, Connection jdbcConnection)
			throws WFSException {
		// Only request type 6 does anything here; its payload is then treated as a
		// TransactionRequest whose lock id and release action decide what is released.
		if (request.getType() == 6) {
			TransactionRequest tr = (TransactionRequest) request.getRequest();
			/*
			 * Get the lockid for this transaction ( if any )
			 */
			String lockId = (String) tr.getLockId();
			String action = (String) tr.getReleaseAction();
			/* Get the token in VA owned by the current session. */
			if (lockId != null) {
				/* LockId is available. */
				if (action == null || "ALL".equals(action)) {
					// Release happens only with a lock id and a release action that is null or
					// "ALL"; any other action skips this block and only the session-token cleanup
					// below runs.
					try {
						try {
							String sql = null;
							try {

								sql = "begin ? := MDSYS.SDO_WFS_LOCK.queryTokenSessionMap(?); end;";
								// getToken is true, so the block's first parameter is read back as
								// a VARCHAR out value and the lock id is bound as the second.
								callStatement(sql, jdbcConnection, lockId, true);
							} catch (SQLException e) {
								// We probably do not have the lock id in the
								// session map. Try to transfer anyway.
							}
							/* Let the base release the lock of the VA. */
							sql = "begin MDSYS.SDO_WFS_LOCK.transferTokenById(?) ; end;";
							// The transfer and its commit form one unit: a failure there rolls
							// back, is logged and rethrown to the outer handler, which turns it
							// into WFS-1064.
							callStatement(sql, jdbcConnection, lockId, false);
							jdbcConnection.commit();
						} catch (SQLException e) {
							jdbcConnection.rollback();
							logger.log(Level.SEVERE, e.getMessage() , e);
							throw e;
						}
						/* Delete token of this session from SessionMap */
						String sql = "begin MDSYS.SDO_WFS_LOCK.deleteTokenSessionMap(?); end;";
						// Removing the session-map entry is a second call with its own commit,
						// made only after the transfer has been committed.
						callStatement(sql, jdbcConnection, lockId, false);
						jdbcConnection.commit();
					} catch (SQLException e) {
						// Any SQLException from the transfer or the session-map cleanup ends up
						// here as WFS-1064.
						WFSProcessor.throwWFSException(request, "WFS-1064", e);
					}
				}
			}
			// Runs for every type-6 request that gets this far, whether or not a lock id or
			// release action was present.
			WFSProcessor.deleteCurrentSessionToken(jdbcConnection, request);
		}
		return;
	}

	/**
	 * Prepares and runs one PL/SQL block with the lock id bound. With getToken the block must have
	 * an out VARCHAR at position 1 and the lock id at 2, and the out value is returned. Otherwise
	 * the lock id is bound at position 1, the Config query timeout is applied, and null is
	 * returned.
	 */
	public static String callStatement(String sql,
			Connection jdbcConnection, String lockId, boolean getToken) throws SQLException {
		OracleCallableStatement stmt = null;
		String token = null;
		try {
			stmt = (OracleCallableStatement) jdbcConnection
					.prepareCall(sql);
			// Parameter positions depend on the flag: the "? := f(?)" form needs the out value at
			// 1, while procedure calls take the lock id at 1.
			if (getToken) {
				stmt.registerOutParameter(1, Types.VARCHAR);
				stmt.setString(2, lockId);
			} else {
				stmt.setString(1, lockId);
				// Only the procedure form gets a query timeout; the token lookup runs with the
				// driver default.
				stmt.setQueryTimeout(Config.getQueryTimeout());
			}
			logger.log(Level.FINEST, "DB Command: {0}", sql);
			logger.log(Level.FINEST, "LockId: {0}", lockId);
			stmt.execute();
			if (getToken)
				token = stmt.getString(1);
		} finally {
			// The statement is closed through Util.close on every path, including when execute
			// throws, and the exception still propagates to the caller.
			Util.close(stmt);
		}
		return token;
	}


/**
 *  Utility class for WFS related operations
 *
 */
    

    protected static void throwCustomException(Exception e, WFSRequest wfsRequest) throws WFSException {
        // Rethrows e inside a try so its runtime class selects the catch block. XSLException
        // becomes WFS-1006, SQLException WFS-1020, a WFSException passes through unchanged, a
        // RuntimeException WFS-1035 and anything else WFS-1036.
        try {
            throw e;
        } catch (XSLException xslEx) {   
            logger.log(Level.FINEST, "Parser Exception: {0}", xslEx.getMessage());
            WFSProcessor.throwWFSException(wfsRequest, "WFS-1006", xslEx);
        } catch (SQLException sqlEx) {
            logger.log(Level.FINEST, "Parser Exception: {0}", sqlEx.getMessage());
            WFSProcessor.throwWFSException(wfsRequest, "WFS-1020", sqlEx);
        } catch (WFSException wfsEx) {
            logger.log(Level.FINEST, "WFSProcessor.processInput throwing wfsEx{0}", wfsEx.getMessage());
            throw wfsEx;
        } catch (RuntimeException rtEx) {
            // A runtime exception whose message is exactly "FeatureTypeID not found" is reported
            // as WFS-1021; WFS-1035 follows only if throwWFSException returns instead of throwing.
            if ("FeatureTypeID not found".equals(rtEx.getMessage())) {
                WFSProcessor.throwWFSException(wfsRequest, "WFS-1021", rtEx);
            }
            WFSProcessor.throwWFSException(wfsRequest, "WFS-1035", rtEx);
        } catch (Exception ex) {
            // The broad catch comes last, so it only receives checked exceptions that none of the
            // earlier blocks matched.
            WFSProcessor.throwWFSException(wfsRequest, "WFS-1036", ex);
        }
    }

    /**
     * Prints a DOM document through Oracle's XMLDocument and returns the text. The document's
     * declared encoding is forced to UTF-8 first, which changes the caller's document object. An
     * IOException is logged and gives null; the argument must really be an XMLDocument or the cast
     * fails.
     */
    public static String convertXMLToString(Document xml) {
        try {
            ByteArrayOutputStream bout;
            XMLDocument xmlDoc = (XMLDocument) xml;
            // Setting the encoding only when it differs avoids touching documents already declared
            // as UTF-8.
            if (!xmlDoc.getEncoding().equals("UTF-8")) {
                xmlDoc.setEncoding("UTF-8");
            }
            bout = new ByteArrayOutputStream();
            xmlDoc.print(bout);
            bout.close();
            // ByteArrayOutputStream.toString() decodes the bytes with the platform default
            // charset, not with the UTF-8 declared above.
            return bout.toString();
        } catch (IOException e1) {
            logger.log(java.util.logging.Level.SEVERE, e1.getMessage(), e1);
        }
        return null;
    }

    /**
     * Wraps each string as an oracle.sql.CHAR in the default charset, keeps null entries as null
     * elements, and builds an MDSYS.ROWPOINTERLIST collection on the underlying Oracle connection.
     * Non-null elements must be Strings or the cast fails.
     */
    static Array convertArrayListToRowPointerList(ArrayList valuesVector, Connection conn) throws SQLException {

        Datum[] values = new Datum[valuesVector.size()];
        for (int i = 0; i < valuesVector.size(); i++) {
            if (valuesVector.get(i) == null) {
                values[i] = null;
            } else {
                // Element order is preserved, so index i of the collection corresponds to
                // valuesVector.get(i).
                values[i] = new CHAR((String) valuesVector.get(i), CHAR.DEFAULT_CHARSET);
            }
        }
        // JDBCAdapter unwraps the connection first, since createOracleArray is an Oracle
        // connection method and conn may be a wrapper.
        return JDBCAdapter.getOracleConnection(conn).createOracleArray("MDSYS.ROWPOINTERLIST", values);
    }

    /**
     * Same conversion as convertArrayListToRowPointerList, producing an MDSYS.STRINGLIST
     * collection instead.
     */
    static Array convertArrayListToStringList(List valuesVector, Connection conn) throws SQLException {

        Datum[] values = new Datum[valuesVector.size()];
        for (int i = 0; i < valuesVector.size(); i++) {
            if (valuesVector.get(i) == null) {
                values[i] = null;
            } else {
                values[i] = new CHAR((String) valuesVector.get(i), CHAR.DEFAULT_CHARSET);
            }
        }
        return JDBCAdapter.getOracleConnection(conn).createOracleArray("MDSYS.STRINGLIST", values);
    }

    /**
     * Local name of a qualified step of the form uri, NS_SEP, name, optionally followed by an
     * index. "span[2]" gives "span"; a name without separator or bracket is returned as is.
     */
    public static String getNameSegment(String tmpStr) {
        int indCol = tmpStr.indexOf(CacheConstants.NS_SEP);
        // Only the first '[' matters, so everything from the index onwards is dropped.
        int indobr = tmpStr.indexOf('[');
        if (indobr == -1) {
            // no [n]
            if (indCol == -1) {
                // no :, no[]
                return tmpStr;
            }
            // no [], has :
            return tmpStr.substring(indCol + CacheConstants.NS_SEP.length());
        }
        // having []
        if (indCol == -1) {
            // has [], no :
            return tmpStr.substring(0, indobr);
        }
        // Both separator and index present: the name lies between them, and the separator length
        // is skipped because NS_SEP may be longer than one character.
        return tmpStr.substring(indCol + CacheConstants.NS_SEP.length(), indobr);
    }

    /**
     * Namespace part of a qualified step: the text before the first NS_SEP. It is null when there
     * is no separator or the separator starts the string, so an empty uri is treated like no uri.
     */
    public static String getNsUrlSegment(String tmpStr) {
        int indCol = tmpStr.indexOf(CacheConstants.NS_SEP);
        if (indCol == -1) {
            return null;
        }
        // A leading separator means an empty namespace, reported as null so callers fall back to a
        // default namespace.
        if (indCol == 0) {
            return null;
        }
        String ns = tmpStr.substring(0, indCol);
        // The WFSConstants.NULL marker text is returned as that constant, so callers can compare
        // it with equals and tell it apart from a real uri.
        if (ns.equals(WFSConstants.NULL)) {
            return WFSConstants.NULL;
        }
        return ns;
    }

    /**
     * Two-value holder whose fields are final and set only through of(); generateWhereClause
     * receives DBUtil's index column names and types in one.
     */
    public static class Pair<T, V> {

        private final T a;
        private final V b;

        /**
         * The private constructor forces creation through of(), which lets the type arguments be
         * inferred at the call site.
         */
        private Pair(T first, V second) {
            this.a = first;
            this.b = second;
        }

        public static <T, V> Pair<T, V> of(T first, V second) {
            return new Pair<T, V>(first, second);
        }

        public T getA() {
            return a;
        }

        public V getB() {
            return b;
        }
    }
    
    /**
     * Whether Float.parseFloat accepts s. Besides plain decimals it accepts forms such as "1e3",
     * "NaN", "Infinity" and a trailing 'f' or 'd'; a null argument throws NullPointerException
     * rather than returning false.
     */
    public static boolean isFloat(String s) {
        boolean isValidFloat = false;

        try {
            Float.parseFloat(s);
            isValidFloat = true;
        } catch (NumberFormatException e) {
        }
        return isValidFloat;
    }
    
    /**
     * Whole numbers within the long range, with an optional sign; "3000000000" passes here
     * although isInt rejects it, and "2.5" fails.
     */
    public static boolean isLong(String s) {
        boolean isValidLong = false;

        try {
            Long.parseLong(s);
            isValidLong = true;
        } catch (NumberFormatException e) {
        }
        return isValidLong;
    }
    
    /**
     * Same grammar as isFloat but parsed as a double; a value too large for a float or double
     * becomes infinity rather than failing.
     */
    public static boolean isDouble(String s) {
        boolean isValidDouble = false;

        try {
            Double.parseDouble(s);
            isValidDouble = true;
        } catch (NumberFormatException e) {
        }
        return isValidDouble;
    }
    
    /**
     * True when any of the four parsers accepts s. isInt runs first and logs its failure, so "2.5"
     * is still numeric through isDouble, while "abc" fails all four.
     */
    public static boolean isNumeric(String s) {
        if (isInt(s) || isDouble(s) || isFloat(s) || isLong(s)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Reads column i of the current row into a CacheItem tagged with the given type code. The
     * content is an Integer, BigInteger, Float, Double or BigDecimal for numeric types, a String
     * for character types, a Timestamp for date and time types, a byte array for binary types, and
     * driver objects for LOB, ROWID, REF, array, struct and RAW columns. Most branches store null
     * for SQL NULL; unlisted type codes set no content.
     */
    public static CacheItem getCacheItem(OracleResultSet ocursor, int i, int type, String[] xsdTypeSql, WFSRequest wfsReq) throws SQLException {
        CacheItem cItem = new CacheItem(wfsReq);
        cItem.setType(type);
        // Integer.MIN_VALUE is this class's geometry marker; the value is fetched with getObject
        // so the caller receives the driver's own object.
        if (type == Integer.MIN_VALUE) {
            cItem.setContent(ocursor.getObject(i));
        } else if (type == Types.INTEGER) {
            // NUMBER columns are read through getNUMBER, and a null there means SQL NULL, stored
            // as null content.
            if (ocursor.getNUMBER(i) != null) {
                cItem.setContent(ocursor.getNUMBER(i).intValue());
            } else {
                cItem.setContent(null);
            }
        } else if (type == Types.BIGINT) {
            if (ocursor.getNUMBER(i) != null) {
                cItem.setContent(ocursor.getNUMBER(i).bigIntegerValue());
            } else {
                cItem.setContent(null);
            }
        } else if (type == Types.FLOAT) {
            if (ocursor.getNUMBER(i) != null) {
                cItem.setContent(ocursor.getNUMBER(i).floatValue());
            } else {
                cItem.setContent(null);
            }
        } else if (type == Types.REAL) {
            if (ocursor.getNUMBER(i) != null) {
                cItem.setContent(ocursor.getNUMBER(i).bigDecimalValue());
            } else {
                cItem.setContent(null);
            }
        } else if (type == Types.DOUBLE) {
            if (ocursor.getNUMBER(i) != null) {
                cItem.setContent(ocursor.getNUMBER(i).doubleValue());
            } else {
                cItem.setContent(null);
            }
        } else if (type == Types.NUMERIC || type == Types.NUMERIC) {
            // NUMERIC values are shaped by the XML schema type in xsdTypeSql[0]: no schema type,
            // or an integer-like one including boolean, reads an int; decimal reads a BigDecimal;
            // float and double read those types. Other schema types, such as string, set no
            // content.
            if ((xsdTypeSql == null) || (xsdTypeSql[0].equals("integer") || xsdTypeSql[0].equals("positiveInteger")
                    || xsdTypeSql[0].equals("negativeInteger") || xsdTypeSql[0].equals("nonNegativeInteger")
                    || xsdTypeSql[0].equals("nonPositiveInteger") || xsdTypeSql[0].equals("int")
                    || xsdTypeSql[0].equals("unsignedInt") || xsdTypeSql[0].equals("short")
                    || xsdTypeSql[0].equals("unsignedShort") || xsdTypeSql[0].equals("byte")
                    || xsdTypeSql[0].equals("unsignedByte") || xsdTypeSql[0].equals("boolean"))) {
                // The int conversion applies to every value in this branch, so fractional digits
                // of the stored number are not kept.
                if (ocursor.getNUMBER(i) != null) {
                    cItem.setContent(ocursor.getNUMBER(i).intValue());
                } else {
                    cItem.setContent(null);
                }
            } else if (xsdTypeSql[0].equals("decimal")) {
                if (ocursor.getNUMBER(i) != null) {
                    cItem.setContent(ocursor.getNUMBER(i).bigDecimalValue());
                } else {
                    cItem.setContent(null);
                }
            } else if (xsdTypeSql[0].equals("float")) {
                if (ocursor.getNUMBER(i) != null) {
                    cItem.setContent(ocursor.getNUMBER(i).floatValue());
                } else {
                    cItem.setContent(null);
                }
            } else if (xsdTypeSql[0].equals("double")) {
                if (ocursor.getNUMBER(i) != null) {
                    cItem.setContent(ocursor.getNUMBER(i).doubleValue());
                } else {
                    cItem.setContent(null);
                }
            }
        } else if (type == Types.DECIMAL) {
            if (ocursor.getNUMBER(i) != null) {
                cItem.setContent(ocursor.getNUMBER(i).bigDecimalValue());
            } else {
                cItem.setContent(null);
            }
        } else if (type == Types.CHAR) {
            // CHAR, VARCHAR and LONGVARCHAR are all read through getCHAR and stored as Java
            // strings.
            if (ocursor.getCHAR(i) != null) {
                cItem.setContent(ocursor.getCHAR(i).stringValue());
            } else {
                cItem.setContent(null);
            }
        } else if (type == Types.VARCHAR) {
            if (ocursor.getCHAR(i) != null) {
                cItem.setContent(ocursor.getCHAR(i).stringValue());
            } else {
                cItem.setContent(null);
            }
        } else if (type == Types.LONGVARCHAR) {
            if (ocursor.getCHAR(i) != null) {
                cItem.setContent(ocursor.getCHAR(i).stringValue());
            } else {
                cItem.setContent(null);
            }
        } else if (type == Types.DATE) { // Date
            // Every date and time code below stores a Timestamp, so consumers see one content
            // class for all of them.
            cItem.setContent(ocursor.getTimestamp(i)); // Timestamp extends java.util.Date
        } else if (type == Types.TIME) {
            cItem.setContent(ocursor.getTimestamp(i));
        } else if (type == Types.TIMESTAMP) {
            cItem.setContent(ocursor.getTimestamp(i));
        } else if (type == OracleTypes.TIMESTAMPTZ) {
            cItem.setContent(ocursor.getTimestamp(i));
        } else if (type == OracleTypes.TIMESTAMPLTZ) {
            cItem.setContent(ocursor.getTimestamp(i));
        } else if (type == Types.BINARY) {
            // All three binary codes store the raw byte array returned by getBytes.
            cItem.setContent(ocursor.getBytes(i));
        } else if (type == Types.VARBINARY) {
            cItem.setContent(ocursor.getBytes(i));
        } else if (type == Types.LONGVARBINARY) {
            cItem.setContent(ocursor.getBytes(i));
        } else if (type == Types.ROWID) { // ROWID
            // The ROWID object itself is stored; logBindParams prints it through stringValue.
            cItem.setContent(ocursor.getROWID(i));
        } else if (type == Types.BLOB) {
            // LOB read failures are logged and swallowed, leaving the item with its type but no
            // content instead of failing the whole row.
            try {
                logger.finest("CacheManager.getCacheItem setContent(Blob)");
                cItem.setContent(ocursor.getBlob(i));
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception: " + ex.getMessage(), ex);
            }
        } else if (type == Types.CLOB) {
            try {
                logger.finest("CacheManager.getCacheItem setContent(Clob)");
                cItem.setContent(ocursor.getClob(i));
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception: " + ex.getMessage(), ex);
            }
        } else if (type == Types.NCLOB) {
            // Unlike BLOB and CLOB, an NCLOB read failure is not caught here and propagates as
            // SQLException.
            cItem.setContent(ocursor.getNClob(i));
        } else if (type == OracleTypes.BFILE) { // BFILE
            cItem.setContent(ocursor.getBFILE(i));
        } else if (type == Types.ARRAY) { // ARRAY
            // Array and struct values are stored as whatever getObject returns, without
            // conversion.
            cItem.setContent(ocursor.getObject(i));
        } else if (type == Types.STRUCT) { // STRUCT
            cItem.setContent(ocursor.getObject(i));
        } else if (type == OracleTypes.OPAQUE || type == -2147483647) {
            // XML columns are always stored with the same type marker
            cItem.setType(-2147483647);
            // A failure to read the SQLXML is only logged, so the item keeps the XML marker and no
            // content.
            java.sql.SQLXML sqlxml = null;
            try {
                sqlxml = ocursor.getSQLXML(i);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "error on get XML column", ex);
            }
            // Content is set only when a value was obtained; a SQL NULL XML column also leaves the
            // content unset.
            if (sqlxml != null) {
                cItem.setContent(sqlxml);
            }
        } else if (type == OracleTypes.RAW) { // RAW
            cItem.setContent(ocursor.getRAW(i));
        } else if (type == Types.REF) { // REF
            cItem.setContent(ocursor.getREF(i));
        } else if (type == OracleTypes.BINARY_FLOAT) { // BINARY FLOAT
            // Binary float and double columns are read through getNUMBER; a SQL NULL there leaves
            // the content unset rather than null.
            if (ocursor.getNUMBER(i) != null) {
                cItem.setContent(ocursor.getNUMBER(i).floatValue());
            }
        } else if (type == OracleTypes.BINARY_DOUBLE) { // BINARY DOUBLE
            if (ocursor.getNUMBER(i) != null) {
                cItem.setContent(ocursor.getNUMBER(i).doubleValue());
            }
        }
        return cItem;
    }
    
    /**
     * Extends the five-argument reader for geometry columns: for WFS 1.1.0 requests whose query
     * names an srsName, the geometry is reprojected through WFSUtilDAO.transformGeom when the
     * requested SRID differs and stored back as a database object. In all other cases the raw
     * column object is kept, and non-geometry types delegate to the five-argument overload.
     */
    public static CacheItem getCacheItem(OracleResultSet ocursor, int i, int type, String[] xsdTypeSql, WFSRequest wfsReq, Query query, Connection connection) throws SQLException {
        CacheItem cItem = new CacheItem(wfsReq);
        cItem.setType(type);
        int nSRID, reqSRID;
        // Content starts null; if no transformed geometry is stored below, the emptiness check
        // falls back to the raw column object.
        cItem.setContent(null);

        if (type == Integer.MIN_VALUE) {
            // geometry column: transform to the requested SRS when needed
            Object obj = null;
            logger.finest("CacheManager.getCacheItem i:" + i);
            obj = ocursor.getObject(i);
            // Reprojection is tried only for WFS 1.1.0 and a non-null value; other versions always
            // receive the stored geometry with its own SRID.
            if (wfsReq.getVersion().equalsIgnoreCase("1.1.0") && obj != null) {
                JGeometry geom = JDBCAdapter.getJGeometry(obj);
                nSRID = geom.getSRID();
                reqSRID = -1;
                // Without an srsName on the query there is no target system, so the geometry is
                // kept as stored.
                String strSRID = query.getSrsName();
                if (strSRID != null) {
                    // The SRID is the number after the last colon once the text has been cut at
                    // "EPSG": "urn:ogc:def:crs:EPSG::4326" gives 4326, and "EPSG:27700" gives
                    // 27700.
                    strSRID = strSRID.substring(strSRID.indexOf("EPSG"));
                    reqSRID = Integer.parseInt(strSRID.substring(strSRID.lastIndexOf(":") + 1));
                    logger.finest("CacheManager.getCacheItem reqSRID:" + reqSRID);
                    // A transform is made only when the requested and stored SRIDs differ; an
                    // equal SRID keeps the raw object.
                    if (reqSRID != nSRID && reqSRID != -1) {
                        geom = WFSUtilDAO.transformGeom(connection, geom, Integer.toString(reqSRID));
                        // JGeometry.store converts the transformed geometry back into a database
                        // object, so both branches hand the caller the same kind of content.
                        cItem.setContent(JGeometry.store(geom, connection));
                    }
                }
            }

            if (cItem.isEmpty()) {
                cItem.setContent(obj);
            }

        } else {
            // All non-geometry columns behave exactly as in the five-argument overload.
            cItem = getCacheItem(ocursor, i, type, xsdTypeSql, wfsReq);
        }
        return cItem;

    }


    /*
     * bindItems contain list of data used in the WHERE Clause. Caution must be made when changing the method parameter values of method
     * generateWhereClause. Only Where clause is required for outside WFS.
     */
    public static String generateWhereClause(Connection connection, Node filter_opNode, String geomTableName, String geomCol, List wfs_namespaceList,
            List<CacheItem> bindItems, Hashtable spatialOps) throws CacheException, SQLException, WFSException {

        // Overload that runs the full generator with isExtended false and no spatial collection
        // table. It first fetches the table's index columns and types through
        // DBUtil.getIndexColsAndTypes.
        ArrayList key_env = new ArrayList();
        Pair pr = DBUtil.getIndexColsAndTypes(geomTableName);

        key_env.add(pr.getA());
        key_env.add(pr.getB());

        // The same bindItems list is passed on, so binds added by the full generator reach this
        // caller.
        return generateWhereClause(connection, filter_opNode, geomTableName, geomCol, wfs_namespaceList, bindItems, spatialOps, false, null);
    }

    /*
     * bindItems contain list of data used in the WHERE Clause. Caution must be made when changing the method parameter values of method
     * generateWhereClause. Only Where clause is required for outside WFS.
     */
    public static String generateWhereClause(Connection connection, Node filter_opNode, String geomTableName, String geomCol, List wfs_namespaceList,
            List<CacheItem> bindItems, Hashtable spatialOps, boolean isExtended, Hashtable<String,WSSpatialCollectionInfo> spatialColTabs) throws CacheException, SQLException, WFSException {
        // No filter node means no where clause; callers get null, not an empty string.
        if (filter_opNode == null) {
            return null;
        }
        // Fresh tables are passed to the operator generator for its alias and uri-lookup
        // parameters, so nothing in them is shared between calls.
        Hashtable spatialOpsTable = new Hashtable();
        Hashtable bindItems2 = new Hashtable();

        StringBuffer whereClauseBuff = new StringBuffer();
        String fid = null;

        // Primary key column names and their types, in matching order; each feature id is split
        // into one bind value per key column.
        List keyList = DBUtil.getPrimaryKeyColumn(geomTableName);
        List keyTypeList = DBUtil.getPrimatyKeyColumnTypes(geomTableName);
        boolean isFid = true;

        // A filter whose element children are all FeatureId or all GmlObjectId becomes an OR of
        // key matches. Mixing the two kinds raises WFS-1056 in isFeatureIdList, and any other
        // child sends the filter to the operator path. A filter with no element children also
        // takes this path and yields an empty string.
        if(isFeatureIdList(filter_opNode)){
        NodeList filter_opNode_children = filter_opNode.getChildNodes();
        if (filter_opNode_children.getLength() >= 0) {
            for (int i = 0; i < filter_opNode_children.getLength(); i++) {
                Node currentNode = filter_opNode_children.item(i);
                // Whitespace and comments between id elements are skipped so they add neither text
                // nor binds.
                if (isNotWSNode(currentNode)) {
                    logger.finest("** node name: " + filter_opNode_children.item(i).getNodeName());
                    logger.finest("** node val: " + filter_opNode_children.item(i).getNodeValue());
                    logger.finest("** node type: " + filter_opNode_children.item(i).getNodeType());
                    // isFid starts true and is cleared after the first id group, so " OR " is
                    // written before the second and every later group.
                    if (!isFid) {
                        whereClauseBuff.append(" OR ");
                    }
                    NamedNodeMap fid_nodemap = currentNode.getAttributes();
                    Node fid_ns_node = null;
                    // ogc:FeatureId carries the id in its unqualified fid attribute; GmlObjectId
                    // carries it in gml:id.
                    if (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentNode.getLocalName().equals(CacheConstants.FEATUREID_TAG)) {
                        fid_ns_node = fid_nodemap.getNamedItem("fid");
                    } else {
                        fid_ns_node = fid_nodemap.getNamedItemNS(CacheConstants.GML_URL, "id");
                    }
                    logger.finest(" fid Attr Node Value : " + fid_ns_node.getNodeValue());
                    fid = fid_ns_node.getNodeValue();
                    if ((currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentNode.getLocalName().equals(CacheConstants.FEATUREID_TAG))
                            || (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentNode.getLocalName().equals(
                                    CacheConstants.GMLOBJECTID_TAG))) {
                        isFid = false;

                        // The id's bind values are added before the placeholders for the same id
                        // are written, keeping the bind list in the same order as the text.
                        getBindParamValue(fid, keyTypeList, bindItems);
                        boolean isFirst = true;
                        // Builds " ( col.K1 = ?  and col.K2 = ? ) " with geomCol as the table
                        // qualifier; for qualifier t and keys ID and VER, two ids give " ( t.ID =
                        // ?  and t.VER = ?  )  OR  ( t.ID = ?  and t.VER = ?  ) ".
                        for (int j = 0; j < keyList.size(); j++) {
                            if (isFirst) {
                                whereClauseBuff.append(" ( ").append(geomCol).append(".").append((String)keyList.get(j)).append(" = ? ");
                                isFirst = false;
                            }
                            else {
                                whereClauseBuff.append(" and ").append(geomCol).append(".").append((String)keyList.get(j)).append(" = ? ");
                            }

                        }
                        // Each id group is closed here, so the OR text between groups always joins
                        // complete parenthesised groups.
                        whereClauseBuff.append(" ) ");
                    }
                }
            }
        }
        logger.finest("where clause: " + whereClauseBuff.toString());
        return whereClauseBuff.toString();
        }
        // Operator path: the caller's spatialOps table becomes the operator generator's namespace
        // table, and nsRequired is false, so the operator is looked for among the filter's
        // children rather than on the filter node itself.
        return generateFilterOpWhereClause(connection, filter_opNode, wfs_namespaceList, geomTableName, bindItems, false, spatialOps, isExtended, spatialColTabs, spatialOpsTable, bindItems2);
    }

    /**
     * Finds an ogc:And, ogc:Or or ogc:Not node. With is_insp_cur_node the given node itself is
     * tested; otherwise only the first element child is examined, and null is returned if that
     * child is some other operator even when a later child would match.
     */
    private static Node getLogicOpNode(Node filter_opNode, boolean is_insp_cur_node) {
        Node logical_op_node = null;
        if (is_insp_cur_node) {
            String currentNsUri = filter_opNode.getNamespaceURI();
            String currentLocalName = filter_opNode.getLocalName();
            if ((currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.AND_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.OR_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.NOT_TAG))) {
                return filter_opNode;
            }
            return null;
        }
        // Child mode skips whitespace text and comments until the first element child, which alone
        // decides the result.
        NodeList filter_opNode_children = filter_opNode.getChildNodes();
        for (int i = 0; i < filter_opNode_children.getLength(); i++) {
            Node currentNode = filter_opNode_children.item(i);

            if (isNotWSNode(currentNode)) {

                String currentNsUri = currentNode.getNamespaceURI();
                String currentLocalName = currentNode.getLocalName();
                if ((currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.AND_TAG))
                        || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.OR_TAG))
                        || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.NOT_TAG))) {
                    return currentNode;
                }
                // Returning inside the loop means only the first element child is ever inspected.
                return null;

            }
        }
        return logical_op_node;

    }

    /**
     * Returns "prefix:" for the last declaration bound to the uri fID that has a colon after
     * position 0, e.g. "xmlns:app" gives "app:"; null when none matches. The loop has no break, so
     * a later declaration overrides an earlier one.
     */
    private static String getAliasInfo(List wfs_namespaceList, String fID) {
        String custAliasPart = null;
        for (int currentNsOf_wfs_ns_defn = 0; currentNsOf_wfs_ns_defn < wfs_namespaceList.size(); currentNsOf_wfs_ns_defn++) {
            String[] wfs_namespaceDetails = (String[]) wfs_namespaceList.get(currentNsOf_wfs_ns_defn);
            if (wfs_namespaceDetails[1].equals(fID)) {
                // A default-namespace declaration has no colon and gives no prefix, so an
                // unprefixed binding leaves the result null.
                if (wfs_namespaceDetails[0].indexOf(":") > 0) {
                    custAliasPart = wfs_namespaceDetails[0].substring(wfs_namespaceDetails[0].indexOf(":") + 1) + ":";
                }
            }
        }

        return (custAliasPart);
    }

    /**
     * Normalises raw attribute pairs into [prefix, uri] entries. Declarations containing
     * CacheConstants.XMLNS or CacheConstants.XSI keep the text after the first colon, other
     * entries containing "xmlns" become a plain "xmlns" entry, and targetNamespace is kept under
     * that name; all other attributes are dropped. WFS and GML default entries are appended when
     * no prefixed or XSI declaration binds those uris.
     */
    static ArrayList populateNameSpaceDefnList(List wfs_namespaceList) {
        ArrayList nsDefnList = new ArrayList();
        boolean wfsAliasFound = false;
        boolean gmlAliasFound = false;
        String[] namespaceElement = null;

        for (int currentNsOf_wfs_ns_defn = 0; currentNsOf_wfs_ns_defn < wfs_namespaceList.size(); currentNsOf_wfs_ns_defn++) {
            String[] wfs_namespaceDetails = (String[]) wfs_namespaceList.get(currentNsOf_wfs_ns_defn);
            // The XMLNS test comes before the plain "xmlns" test, so only declarations that fail
            // it reach the default-namespace branch below.
            if (wfs_namespaceDetails[0].indexOf(CacheConstants.XMLNS) > -1) {
                namespaceElement = new String[2];
                namespaceElement[0] = wfs_namespaceDetails[0].substring(wfs_namespaceDetails[0].indexOf(CacheConstants.COLON) + 1);
                namespaceElement[1] = wfs_namespaceDetails[1];

                if (namespaceElement[1].equals(CacheConstants.WFS_URL)) {
                    wfsAliasFound = true;
                }
                if (namespaceElement[1].equals(CacheConstants.GML_URL)) {
                    gmlAliasFound = true;
                }
                nsDefnList.add(namespaceElement);
            } else if (wfs_namespaceDetails[0].indexOf(CacheConstants.XSI) > -1) {
                // XSI entries are normalised exactly like prefixed declarations and can also
                // satisfy the WFS and GML checks.
                namespaceElement = new String[2];
                namespaceElement[0] = wfs_namespaceDetails[0].substring(wfs_namespaceDetails[0].indexOf(CacheConstants.COLON) + 1);
                namespaceElement[1] = wfs_namespaceDetails[1];

                if (namespaceElement[1].equals(CacheConstants.WFS_URL)) {
                    wfsAliasFound = true;
                }
                if (namespaceElement[1].equals(CacheConstants.GML_URL)) {
                    gmlAliasFound = true;
                }
                nsDefnList.add(namespaceElement);
            } else if (wfs_namespaceDetails[0].indexOf("xmlns") > -1) {
                // A bare default-namespace declaration is recorded as "xmlns" and never counts as
                // binding WFS or GML, even when its uri is one of them.
                namespaceElement = new String[2];
                namespaceElement[0] = "xmlns";
                namespaceElement[1] = wfs_namespaceDetails[1];
                nsDefnList.add(namespaceElement);
            } else if (wfs_namespaceDetails[0].indexOf("targetNamespace") > -1) {
                // targetNamespace is passed through under its own name, so later scans can tell it
                // apart from prefix entries.
                namespaceElement = new String[2];
                namespaceElement[0] = "targetNamespace";
                namespaceElement[1] = wfs_namespaceDetails[1];
                nsDefnList.add(namespaceElement);
            }
        }

        // add default wfs namespace definition if namespace not found. Also add
        // GML namespace definition if namespace not found.
        if (!wfsAliasFound) {
            // Defaults are appended after the request's own entries, so scans that stop at the
            // first match see the request's declarations first.
            namespaceElement = new String[2];
            namespaceElement[0] = CacheConstants.WFS_ALIAS;
            namespaceElement[1] = CacheConstants.WFS_URL;
            nsDefnList.add(namespaceElement);
        }
        if (!gmlAliasFound) {
            namespaceElement = new String[2];
            namespaceElement[0] = CacheConstants.GML_ALIAS;
            namespaceElement[1] = CacheConstants.GML_URL;
            nsDefnList.add(namespaceElement);
        }

        return nsDefnList;
    }

    public ArrayList getFeatureTypeTsInfo(String featureName, ArrayList tsDetails) {
        if (tsDetails == null) {
            return null;
        }
        return null;
    }

    /**
     * Value of the first "version" attribute in the list, or null when absent;
     * generateFilterOpWhereClause then treats the request like a version other than 1.1.0 when
     * choosing the PropertyIsLike escape attribute.
     */
    private static String getWFSVersion(List wfs_namespaceList) {
        String version = null;
        String[] wfs_namespaceDetails = null;
        for (int currentNsOf_wfs_ns_defn = 0; currentNsOf_wfs_ns_defn < wfs_namespaceList.size(); currentNsOf_wfs_ns_defn++) {
            wfs_namespaceDetails = (String[]) wfs_namespaceList.get(currentNsOf_wfs_ns_defn);
            // The version is stored as an ordinary name/value pair alongside the namespace
            // declarations, so it is found by exact key match.
            if (wfs_namespaceDetails[0].equals("version")) {
                version = wfs_namespaceDetails[1]; // get WFS version
                break;
            }
        }
        return version;
    }

    /**
     * Comparison counterpart of getLogicOpNode: tests the node itself, or only its first element
     * child, against the nine ogc:PropertyIs* operators, returning the matching node or null.
     */
    private static Node getComparisonOpNode(Node filter_opNode, boolean is_insp_cur_node) {
        Node comparison_op_node = null;
        if (is_insp_cur_node) {
            String currentNsUri = filter_opNode.getNamespaceURI();
            String currentLocalName = filter_opNode.getLocalName();
            if ((currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISBETWEEN_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISEQUALTO_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISGREATERTHAN_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISLESSTHAN_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISLIKE_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISNOTEQUAL_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISNULL_TAG))) {
                return filter_opNode;
            }
            return null;
        }
        // Child mode looks only at the first element child; whitespace and comments before it are
        // skipped.
        NodeList filter_opNode_children = filter_opNode.getChildNodes();
        for (int i = 0; i < filter_opNode_children.getLength(); i++) {

            Node currentNode = filter_opNode_children.item(i);
            if (isNotWSNode(currentNode)) {

                String currentLocalName = currentNode.getLocalName();

                if ((currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISBETWEEN_TAG))
                        || (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISEQUALTO_TAG))
                        || (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISGREATERTHAN_TAG))
                        || (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentLocalName
                                .equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG))
                        || (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISLESSTHAN_TAG))
                        || (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentLocalName
                                .equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG))
                        || (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISLIKE_TAG))
                        || (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISNOTEQUAL_TAG))
                        || (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISNULL_TAG))) {
                    return filter_opNode_children.item(i);
                }
                // Returning inside the loop ends the search at the first element child, whether or
                // not it matched.
                return null;

            }
        }

        return comparison_op_node;
    }



  /**
   * First child that is neither a comment nor whitespace-only text, or null when there is none,
   * e.g. for an empty <ogc:Literal/>.
   */
  static Node getFirstNonWSChildNode(Node node)
  {
    NodeList nl = node.getChildNodes();
    Node child = null;
    for(int i = 0; i < nl.getLength(); i++)
    {
      child = (Node)nl.item(i);
      // isNotWSNode decides, so a CDATA section or an element counts as the first real child even
      // if it holds only whitespace.
      if(isNotWSNode(child)) return child;
    }
    return null;
  }

  /**
   * Generates where clause for filters containing expressions
   * with arithmetic operations.
   */
  private static String generateExprWhereClause(Node node, List nsDefns,
                                                String featureType,
                                                List bindItems, Hashtable nsCtx)
    throws CacheException, WFSException
  {
    /**
         *  Handle the "add" expression
         */
    if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
       node.getLocalName().equals(CacheConstants.ADD_TAG))
    {
      // Add takes its first two element children as operands; further children are ignored, and a
      // missing second operand reaches the recursive call as null.
      NodeList nl = node.getChildNodes();
      Node arg1 = null;
      Node arg2 = null;
      int noOfArgs = 0;
      for(int i = 0; i < nl.getLength(); i++)
      {
        Node n = (Node)nl.item(i);
        // Whitespace text and comments between operands are not counted, so indentation inside the
        // expression does not shift which child is arg1.
        if(isNotWSNode(n)){
        ++noOfArgs;
        if(noOfArgs == 1)
          arg1 = n;
        else if(noOfArgs == 2)
          arg2 = n;
        }
      }
      // The left operand is generated first, so its binds precede the right operand's, matching
      // the left-to-right placeholders in " ( a + b ) ".
      return " ( " + generateExprWhereClause(arg1, nsDefns, featureType,
                                             bindItems, nsCtx) + " + " +
             generateExprWhereClause(arg2, nsDefns, featureType, bindItems,
                                     nsCtx) + " ) ";
              
    }
    /**
         *  Handle the "sub" expression
         */
    else if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
            node.getLocalName().equals(CacheConstants.SUB_TAG))
    {
      // Sub gathers operands like Add and emits " ( a - b ) ", keeping operand order because
      // subtraction is not commutative.
      NodeList nl = node.getChildNodes();
      Node arg1 = null;
      Node arg2 = null;
      int noOfArgs = 0;
      for(int i = 0; i < nl.getLength(); i++)
      {
        Node n = (Node)nl.item(i);
         if(isNotWSNode(n)){
        ++noOfArgs;
        if(noOfArgs == 1)
          arg1 = n;
        else if(noOfArgs == 2)
          arg2 = n;
        }
      }
      return " ( " + generateExprWhereClause(arg1, nsDefns, featureType,
                                             bindItems, nsCtx) + " - " +
             generateExprWhereClause(arg2, nsDefns, featureType, bindItems,
                                     nsCtx) + " ) ";
    }
    /**
         *  Handle the "div" expression
         */
    else if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
            node.getLocalName().equals(CacheConstants.DIV_TAG))
    {
      // Div gathers operands like Add and emits " ( a / b ) "; the left operand is the numerator.
      NodeList nl = node.getChildNodes();
      Node arg1 = null;
      Node arg2 = null;
      int noOfArgs = 0;
      for(int i = 0; i < nl.getLength(); i++)
      {
        Node n = (Node)nl.item(i);
        if(isNotWSNode(n)){
        ++noOfArgs;
        if(noOfArgs == 1)
          arg1 = n;
        else if(noOfArgs == 2)
          arg2 = n;
        }
      }
      return " ( " + generateExprWhereClause(arg1, nsDefns, featureType,
                                             bindItems, nsCtx) + " / " +
             generateExprWhereClause(arg2, nsDefns, featureType, bindItems,
                                     nsCtx) + " ) ";
    }
    /**
         *  Handle the "mul" expression
         */
    else if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
            node.getLocalName().equals(CacheConstants.MUL_TAG))
    {
      // Mul gathers operands like Add and emits " ( a * b ) ".
      NodeList nl = node.getChildNodes();
      Node arg1 = null;
      Node arg2 = null;
      int noOfArgs = 0;
      for(int i = 0; i < nl.getLength(); i++)
      {
        Node n = (Node)nl.item(i);
        if(isNotWSNode(n)){
        ++noOfArgs;
        if(noOfArgs == 1)
          arg1 = n;
        else if(noOfArgs == 2)
          arg2 = n;
        }
      }
      return " ( " + generateExprWhereClause(arg1, nsDefns, featureType,
                                             bindItems, nsCtx) + " * " +
             generateExprWhereClause(arg2, nsDefns, featureType, bindItems,
                                     nsCtx) + " ) ";
    }
    /**
         *  Handle the "Function" expression
         */
    else if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
            node.getLocalName().equals(CacheConstants.FUNCTION_TAG))
    {
      /*------------------------------------------------
       * Functions are not parsed; all of them
       * return "".
       *--------------------------------------------------
       */
      return "";
    }
    /**
         *  Handle the "PropertyName" expression
         */
    else if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
            node.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG))
    {
      // The PropertyName text is the path; XMLType-backed paths become extractValue expressions
      // and all others a plain "t.COLUMN" chain, neither adding binds.
      String pathName =
          getFirstNonWSChildNode(node).getNodeValue();
      // isXmlColType walks the path against the metadata once here, and the chosen alias builder
      // walks it again.
      if (isXmlColType(nsDefns, featureType, pathName, nsCtx, node)) 
        return generateXmlTypeColumnAlias(nsDefns, featureType, pathName,
                                          nsCtx, node);
      else
        return generateColumnAlias(nsDefns, featureType, pathName, nsCtx, node);
    }
    /**
         *  Handle the "Literal" expression
         */
    else if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
            node.getLocalName().equals(CacheConstants.LITERAL_TAG))
    {
      // handledInWFS becomes 1 once a typed bind has been produced from the compared property's
      // metadata; while it stays 0, the fallback at the end guesses a type from the literal text
      // alone.
      int handledInWFS = 0;
      // A Literal directly under PropertyIsNull is typed from its own text: blank text yields the
      // SQL keyword NULL with no bind, non-numeric text a VARCHAR bind, and numbers a numeric
      // bind.
      if (node.getParentNode().getNamespaceURI().equals(
          CacheConstants.OGC_URL) &&
          node.getParentNode().getLocalName().equals(CacheConstants.
          PROPERTYISNULL_TAG)) 
      {
        // trim() has already run, so the null half of the test below never applies to valStr;
        // blank text is detected by the empty check.
        String valStr =
            getFirstNonWSChildNode(node).getNodeValue().trim();
        if (valStr == null || valStr.equals(""))
          return " NULL ";

        else 
        {
          // For numeric text, the first parser in the order float, double, long, int that accepts
          // it decides the bind type and content class.
          if (!isNumeric(valStr))
          {
            CacheItem bindItem = new CacheItem();
            bindItem.setContent(valStr);
            bindItem.setType(Types.VARCHAR);
            bindItems.add(bindItem);
            return " ? ";          
          }
          else
          { 
            if (isFloat(valStr))
            {
              CacheItem bindItem = new CacheItem();
              bindItem.setContent(Float.valueOf(valStr));
              bindItem.setType(Types.FLOAT);
              bindItems.add(bindItem);
              return " ? ";
            } // float
            else if (isDouble(valStr))
            {
              CacheItem bindItem = new CacheItem();
              bindItem.setContent(Double.valueOf(valStr));
              bindItem.setType(Types.DOUBLE);
              bindItems.add(bindItem);
              return " ? ";
            }//double
            else if (isLong(valStr))
            {
              CacheItem bindItem = new CacheItem();
              bindItem.setContent(new BigDecimal(valStr));
              bindItem.setType(Types.REAL);
              bindItems.add(bindItem);
              return " ? ";
            }
            else if(isInt(valStr))
            {
              CacheItem bindItem = new CacheItem();
              bindItem.setContent(Integer.valueOf(valStr));
              bindItem.setType(Types.INTEGER);
              bindItems.add(bindItem);
              return " ? ";     
            }                      
          }
          // else of numeric processing      
        } // else of valStr==null  
      } // if PropertyIsNull 

      /* get the nearest ancestor comparison op node and get its child
                 * that is a propertyname.
                 */

      Node n = getNearestComparisonOpParent(node, nsDefns);
      // Climbs to the nearest enclosing comparison operator and looks depth-first for a
      // PropertyName inside it; when none is found, it climbs again, stopping at ogc:Filter.
      while (handledInWFS == 0 && n != null) 
      {
        Node propNameNode = findNearestPropertyNameChildNode(n, nsDefns);
        // An operator without a PropertyName, e.g. two literals compared, passes the search to the
        // next operator up the tree.
        if (propNameNode == null) 
          n = getNearestComparisonOpParent(n, nsDefns);
        else 
        {
          // litNode is the Literal's text child, or for a native literal its wfs:Native element,
          // and it is what gets bound.
          Node litNode = getFirstNonWSChildNode(node);
          String propName =
              getFirstNonWSChildNode(propNameNode).getNodeValue();
          // Only non-XMLType properties are typed here; for an XMLType property the loop exits
          // with handledInWFS still 0 and the text-based fallback below binds the literal.
          if (!isXmlColType(nsDefns, featureType, propName, nsCtx, propNameNode)) 
          {
            handledInWFS = 1;
            // colInfo holds the database type, the XML schema type and that type's namespace for
            // the compared property path.
            String[] colInfo =
                generateColumnType(nsDefns, featureType, propName, nsCtx,
                                   propNameNode);
            logger.finest("******************************************************");
            logger.finest("propertyNamePath: " + propName);
            logger.finest("dbType : " + colInfo[0]);
            logger.finest("xmlType : " + colInfo[1]);
            logger.finest("xmlTypeNS : " + colInfo[2]);
            logger.finest("******************************************************");
            // Character columns whose schema type is exactly "string" get a VARCHAR bind of the
            // trimmed literal text.
            if (isDBTypeChar(colInfo[0])
                && isXMLTypeString(colInfo[1])) 
            {
              CacheItem bindItem = new CacheItem();
              // A wfs:Native literal is matched by its qualified name and never bound as text.
              // When safeToIgnore is "True" a null bind is added; otherwise Cache-1009 is raised,
              // whatever the vendorId.
              if (litNode.getNodeName().equalsIgnoreCase("wfs:Native")) 
              {
                NamedNodeMap attrMap = litNode.getAttributes();
                String VendorId = attrMap.getNamedItem("vendorId").getNodeValue();
                String safeToIgnore = attrMap.getNamedItem("safeToIgnore").getNodeValue();

                if ((! VendorId.equalsIgnoreCase("Oracle")) && (safeToIgnore.equalsIgnoreCase("True")))
                  bindItem.setContent(null);               
                else if ((! VendorId.equalsIgnoreCase("Oracle")) && (safeToIgnore.equalsIgnoreCase("False")))
                    throwCacheException("Cache-1009", null); 
                else if ((VendorId.equalsIgnoreCase("Oracle")) && (safeToIgnore.equalsIgnoreCase("True")))
                      bindItem.setContent(null); 
                else if ((VendorId.equalsIgnoreCase("Oracle")) && (safeToIgnore.equalsIgnoreCase("False")))       
                        throwCacheException("Cache-1009", null);
                else
                 throwCacheException("Cache-1009", null);
                }                          
              else
                bindItem.setContent(litNode.getNodeValue().trim());              
              // The VARCHAR type is set after the native check, so a null native bind still counts
              // as a string parameter.
              bindItem.setType(Types.VARCHAR);
              bindItems.add(bindItem);
            } // if char processing
            else if (isDBTypeNumber(colInfo[0]) && isXMLTypeInteger(colInfo[1]))
            {
              // Number columns with an integer or boolean schema type are bound as a Double under
              // NUMERIC, e.g. "42" as 42.0.
              CacheItem bindItem = new CacheItem();
              bindItem.setContent(new Double(litNode.getNodeValue().trim()));
              bindItem.setType(Types.NUMERIC);
              bindItems.add(bindItem);
            } 
            else if (isDBTypeNumber(colInfo[0]) && isXMLTypeDouble(colInfo[1]))
            {
              // Number columns with a double schema type get the same Double/NUMERIC bind as the
              // integer case.
              CacheItem bindItem = new CacheItem();
              bindItem.setContent(new Double(litNode.getNodeValue().trim()));
              bindItem.setType(Types.NUMERIC);
              bindItems.add(bindItem);
            }
            else if (isDBTypeTS(colInfo[0])) 
            { 
              // Date and timestamp literals are bound as text, and the returned placeholder is
              // wrapped in a conversion chosen from the column type and the literal's shape.
              CacheItem bindItem = new CacheItem();
              bindItem.setContent(litNode.getNodeValue().trim());
              bindItem.setType(Types.VARCHAR);
              bindItems.add(bindItem);
              
              if(colInfo[0].indexOf("TIMESTAMP(") >= 0 &&
                 bindItem.strVal().indexOf("Z") >= 0) 
              {
                
               // For a TIMESTAMP(n) column and a literal containing 'Z', translate maps each 'Z'
               // and 'T' to a space and keeps digits, '-', ':' and all other characters before
               // to_timestamp_tz parses the result.
               return "to_timestamp_tz(translate(?, '0123456789-:ZT"+
                      "','0123456789-:  '), 'YYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM') ";
              }
              else if(colInfo[0].indexOf("TIMESTAMP(") >= 0 &&
                      bindItem.strVal().length() > 11 && bindItem.strVal().indexOf("T") < 0) 
              {
                
                // A TIMESTAMP(n) literal longer than 11 characters without a 'T' is parsed with a
                // space between date and time.
                return "to_timestamp_tz(?, 'YYYY-MM-DD"+
                       " HH24:MI:SS.FFTZH:TZM') ";
              }
              else if(colInfo[0].indexOf("TIMESTAMP(") >= 0) 
              {
                
              // Any other TIMESTAMP(n) literal is expected in the 'T'-separated form with
              // fractional seconds and a time-zone offset.
              return "to_timestamp_tz(?, 'YYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM') ";
              }
              else if(colInfo[0].indexOf("DATE") >= 0) 
              {   
              // DATE columns apply the same translate and parse only with the 'YYYY-MM-DD' format.
              return "to_date(translate(?, '0123456789-:ZT"+
                     "','0123456789-:  '),'YYYY-MM-DD')";
              }
                                        
            }
            // Typed cases without a conversion wrapper all return a bare placeholder.
            return " ? ";               
          } // if not an xml type.
          else
            /*
                             * A literal compared with a property defined in terms
                             * of a complex type is not bound here.
                             */
            break;
        }
      } //while is there an ancestor operator node

      // Fallback when no property supplied a type: blank text gives NULL, numbers follow the
      // float, double, long, int order, text containing 'T' that DateUtil parses becomes a
      // to_timestamp_tz conversion, and anything else is bound as VARCHAR.
      if (handledInWFS == 0) 
      {
        /*
                         * Propertyname is not present and check for type.
                         * Defaults to not a numeric.
                         */

        String valStr =
            getFirstNonWSChildNode(node).getNodeValue().trim();
        // As under PropertyIsNull, valStr is already trimmed, so only the empty test can match
        // here.
        if (valStr == null || valStr.equals(""))
          return " NULL ";
        else if (isNumeric(valStr))
        {
          // Numeric text is bound with the type of the first parser that accepts it, in the same
          // order as the PropertyIsNull branch.
          if (isFloat(valStr)) 
          {
            CacheItem bindItem = new CacheItem();
            bindItem.setContent(new Float(valStr));
            bindItem.setType(Types.FLOAT);
            bindItems.add(bindItem);
            return " ? ";
          } // float
          else if (isDouble(valStr)) 
          {
            CacheItem bindItem = new CacheItem();
            bindItem.setContent(new Double(valStr));
            bindItem.setType(Types.DOUBLE);
            bindItems.add(bindItem);
            return " ? ";
          }//double
          else if (isLong(valStr)) 
          {
            CacheItem bindItem = new CacheItem();
            // Here a long-range value is stored as a Long under REAL, whereas the PropertyIsNull
            // branch stores a BigDecimal for the same case.
            bindItem.setContent(new Long(valStr));
            bindItem.setType(Types.REAL);
            bindItems.add(bindItem);
            return " ? ";
          }
          else if(isInt(valStr))
          {
            CacheItem bindItem = new CacheItem();
            bindItem.setContent(new Integer(valStr));
            bindItem.setType(Types.INTEGER);
            bindItems.add(bindItem);
            return " ? ";  
          }          
        }
        else if (isDateTS(valStr)) 
        {
          // Date-time text goes through to_timestamp_tz with a fixed 'T'-separated format, so the
          // database compares it as a timestamp rather than as text.
          CacheItem bindItem = new CacheItem();
          bindItem.setContent(valStr);
          bindItem.setType(Types.VARCHAR);
          bindItems.add(bindItem);
          return "to_timestamp_tz(?, 'YYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM') ";
        }
        else 
        {
          // Non-numeric, non-date text is compared as a string bind.
          CacheItem bindItem = new CacheItem();
          bindItem.setContent(valStr);
          bindItem.setType(Types.VARCHAR);
          bindItems.add(bindItem);
          return " ? ";
        }
      }
    } 
    // Expression elements with no branch here contribute no SQL text and no binds.
    return "";

  }
  
    
  static String[] generateColumnType(List nsDefns, String 
                                             featureType, 
                                             String propertyNamePath,
                                             Hashtable nsCtx, Node node)
      throws CacheException, WFSException 
      {
   
    StringTokenizer st = new StringTokenizer(propertyNamePath, "/");
    boolean firstRound = true;
    String prevXmlType = null, prevXmlTypeNS = null;
    String currAttrType = null, currAttrTypeNS = null, currAttrDataType = null;
    String myXmlType = null, myXmlTypeNS = null, myDataType = null;
    String attrName = null;
    // Normalised [prefix, uri] entries are needed for the prefix-conflict check on the
    // feature-type step.
    ArrayList nsDefnList = populateNameSpaceDefnList(nsDefns);
    int tokenCount = 0;
    int tokenLevel = 0;
    while (st.hasMoreTokens()) 
    {
      String name = st.nextToken();
      // Each step is qualified through the request's namespace context; an unprefixed step with no
      // default namespace in scope takes the feature type's namespace.
      String nsUrl =
          getNsUrlSegment(getFullyQualifiedPropertyName(name, nsDefnList,
                                                        nsCtx,node));
      if (nsUrl == null)
        nsUrl = getNsUrlSegment(featureType);
      String tagName =
          getNameSegment(getFullyQualifiedPropertyName(name,nsDefnList, nsCtx, node));

      //check the first property name tokens to make sure it is a namespace prefixed feature type
      if (tokenCount == 0) 
      {
        // The feature-type step is recognised by local name, so "app:Roads/app:name" and
        // "app:name" resolve to the same property.
        String ftName = getNameSegment(featureType);
        String ftNsUrl = getNsUrlSegment(featureType);
        if (trimNS(name).equals(ftName)) 
        {
          if(name.indexOf(":") > -1)
          {
            String ldNsPrefix = name.substring(0,name.indexOf(":"));
            if(nsDefnList != null)
            {
              for(int p=0;p < nsDefnList.size(); p++)
              {
                String[] filterNSContext = (String[])nsDefnList.get(p);
                // Cache-1001 is raised when the filter binds the feature type's namespace to a
                // different prefix and the step's own prefix is not declared in scope at the node.
                if(filterNSContext[1].equals(ftNsUrl) && 
                   !filterNSContext[0].equals("xmlns")  &&
                   !filterNSContext[0].equals(ldNsPrefix) && 
                   (WFSProcessor.resolveNSValue(nsCtx, node, "xmlns:" +
                                                ldNsPrefix) == null)) 
                 { 
                  throwCacheException("Cache-1001", null);
                } 
              }
            }
          }
          // tokenCount changes only when a feature-type step is skipped, so only one such step is
          // skipped per path.
          tokenCount = tokenCount +1;
          continue;
        }
      }

      // firstRound becomes false after the first step that is not skipped, so level counting
      // starts at the first real property step.
      if (firstRound) 
      {
        tokenLevel = 1;
        // A first-level "@name" is an attribute of the feature element itself, looked up among
        // DBUtil.getFeatureAtts entries.
        if (isAttribute(name)) 
        {
          String attName = name.substring(1);
          List attrs = DBUtil.getFeatureAtts(featureType);
          for (int j = 0; j < attrs.size(); j++) 
          {
            Map m = (Map)attrs.get(j);
            if (((String)m.get(CacheConstants.ATTRNAME)).equals(attName)) 
            {
              myDataType = (String)m.get(CacheConstants.COLUMN_DATA_TYPE);
              myXmlType = (String)m.get(CacheConstants.ATTRTYPE);
              myXmlTypeNS = (String)m.get(CacheConstants.ATTRTYPENSURL);

            }
          }
        }
        else 
        {
          List l = DBUtil.getFeatureTypeTags(featureType);
          for (int i = 0; i < l.size(); i++) 
          {
            Map m = (Map)l.get(i);
            String ptName = (String)m.get(CacheConstants.ATTRNAME);
            String ptNameNS =
                (String)m.get(CacheConstants.ATTRNAMENSURL);

            // A tag matches only when both local name and namespace agree; the previous type is
            // saved so deeper attribute steps can use the parent type.
            if (ptName.equals(tagName) && ptNameNS.equals(nsUrl)) 
            {
              prevXmlType = currAttrType;
              prevXmlTypeNS = currAttrTypeNS;
              currAttrType = (String)m.get(CacheConstants.ATTRTYPE);
              currAttrTypeNS = (String)m.get(CacheConstants.ATTRTYPENSURL);
              currAttrDataType = (String)m.get(CacheConstants.COLUMN_DATA_TYPE);
              attrName = ptName;
              myDataType = currAttrDataType;
              myXmlType = currAttrType;
              myXmlTypeNS = currAttrTypeNS;
            }
          }
        }
      }
      else 
      {
        tokenLevel = tokenLevel + 1;
        if (isAttribute(name)) 
        {
          // An attribute directly under a top-level property: for a simple property column it is
          // looked up among that tag's own attributes, otherwise among the attributes of the
          // property's complex XML type.
          if (tokenLevel == 2) 
          {
            //case when parent node is the binding type.
            if (isSimple(currAttrDataType)) 
            {
              // The '@' is removed before comparing names, since metadata stores attribute names
              // without it.
              String attName = name.substring(1);
              List attrs =
                  DBUtil.getFeatureTypeSingleTagsAttrs(featureType, attrName);
              for (int j = 0; j < attrs.size(); j++) 
              {
                Map m = (Map)attrs.get(j);
                if (((String)m.get(CacheConstants.ATTRNAME)).equals(attName)) 
                {
                  myDataType = (String)m.get(CacheConstants.COLUMN_DATA_TYPE);
                  myXmlType = (String)m.get(CacheConstants.ATTRTYPE);
                  myXmlTypeNS = (String)m.get(CacheConstants.ATTRTYPENSURL);
                }
              }
            }
            else 
            {
              String attName = name.substring(1);
              List attrs = DBUtil.getFeatureTypeComplexTagsAttrs(currAttrTypeNS, currAttrType);
              for (int j = 0; j < attrs.size(); j++) 
              {
                Map m = (Map)attrs.get(j);
                if (((String)m.get(CacheConstants.ATTRNAME)).equals(attName)) 
                {
                  myDataType = (String)m.get(CacheConstants.DB_ATTRTYPE);
                  myXmlType =  (String)m.get(CacheConstants.XML_TYPEATTRTYPE);
                  myXmlTypeNS = (String)m.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                }
              }
            }
          }
          else 
          {
            // Deeper attributes use the parent type when the current column type is simple,
            // because a simple value carries its attributes on the enclosing type.
            if (isSimple(currAttrDataType)) 
            {
              String attName = name.substring(1);
              List attrs = DBUtil.getFeatureTypeComplexTagsAttrs(prevXmlTypeNS, prevXmlType, attrName);
              for (int j = 0; j < attrs.size(); j++) 
              {
                Map m = (Map)attrs.get(j);
                if (((String)m.get(CacheConstants.ATTRNAME)).equals(attName)) 
                {
                  myDataType = (String)m.get(CacheConstants.DB_ATTRTYPE);
                  myXmlType =  (String)m.get(CacheConstants.XML_TYPEATTRTYPE);
                  myXmlTypeNS = (String)m.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                }
              }
            }
            else 
            {
              String attName = name.substring(1);
              // For a complex current type, the attribute is one of that type's own attributes.
              List attrs = DBUtil.getFeatureTypeComplexTagsAttrs(currAttrTypeNS, currAttrType);
              for (int j = 0; j < attrs.size(); j++) 
              {
                Map m = (Map)attrs.get(j);
                if (((String)m.get(CacheConstants.ATTRNAME)).equals(attName)) 
                {
                  myDataType = (String)m.get(CacheConstants.DB_ATTRTYPE);
                  myXmlType = (String)m.get(CacheConstants.XML_TYPEATTRTYPE);
                  myXmlTypeNS = (String)m.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                }
              }
            }
          } //non first level attribute
        }
        else if(isCollectionRef(currAttrTypeNS + CacheConstants.NS_SEP + currAttrType))
        {
          // When the current type is a collection, the step must name the collection's item
          // element, and the item's type becomes current.
          Map complexTagAttrMap = DBUtil.getFeatureTypeComplexTags(currAttrTypeNS, currAttrType);
          String attrType = (String)complexTagAttrMap.get(CacheConstants.XML_TYPEATTRNAME);
          String attrTypeNS = (String)complexTagAttrMap.get(CacheConstants.XML_TYPEATTRNAMENSURL);
          if (attrType.equals(tagName) && attrTypeNS.equals(nsUrl)) 
          {
            prevXmlType = currAttrType;
            prevXmlTypeNS = currAttrTypeNS;
            currAttrType = (String)complexTagAttrMap.get(CacheConstants.XML_TYPEATTRTYPE);
            currAttrTypeNS = (String)complexTagAttrMap.get(CacheConstants.XML_TYPEATTRTYPENSURL);
            currAttrDataType = (String)complexTagAttrMap.get(CacheConstants.DB_ATTRTYPE);
            attrName = attrType;
            myDataType = currAttrDataType;
            myXmlType = currAttrType;
            myXmlTypeNS = currAttrTypeNS;
          }
        }
        else 
        {
          // A nested object step: DBUtil returns a single map for the complex type, wrapped in a
          // one-element list for the matching loop.
          List l = Collections.singletonList(DBUtil.getFeatureTypeComplexTags(currAttrTypeNS, currAttrType));
          for (int i = 0; i < l.size(); i++) 
          {
            Map m = (Map)l.get(i);
            String attrType = (String)m.get(CacheConstants.XML_TYPEATTRNAME);
            String attrTypeNS = (String)m.get(CacheConstants.XML_TYPEATTRNAMENSURL);
            if (attrType.equals(tagName) && attrTypeNS.equals(nsUrl)) 
            {
              prevXmlType = currAttrType;
              prevXmlTypeNS = currAttrTypeNS;
              currAttrType = (String)m.get(CacheConstants.XML_TYPEATTRTYPE);
              currAttrTypeNS = (String)m.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              currAttrDataType = (String)m.get(CacheConstants.DB_ATTRTYPE);
              attrName = attrType;
              myDataType = currAttrDataType;
              myXmlType = currAttrType;
              myXmlTypeNS = currAttrTypeNS;
            }
          }
        }
      }
      // Cleared after each processed step, including attribute steps, so only the very first real
      // step uses the feature-level lookup.
      firstRound = false;
    }

    logger.finest("db attr type : " + myDataType);
    logger.finest("xml attr type : " + myXmlType);
    // myDataType stays null when no step matched metadata, which is reported as WFS-1007 rather
    // than returning partial information.
    if (myDataType == null) 
    {
      throw new WFSException("WFS-1007", "", "", null);
    }
    String[] retArray = new String[3];
    retArray[0] = myDataType;
    retArray[1] = myXmlType;
    retArray[2] = myXmlTypeNS;
    return retArray;
  }
  
  /**
   * Finds, depth first, the first descendant of n
   * that has tag 'PropertyName'.
   */
  private static Node findNearestPropertyNameChildNode(Node n, 
                                                       List nsDefns) 
  {
    // A null start node has no descendants to search.
    if (n == null)
      return null;
    else 
    {
      NodeList nl = n.getChildNodes();
      for (int i = 0; i < nl.getLength(); i++) 
      {
        Node child = (Node)nl.item(i);
        // Elements are checked before their subtrees, so the first PropertyName in document order
        // is found: for Add(PropertyName a, Literal 1) it returns a.
        if(isNotWSNode(child))
        {
        if (child.getNamespaceURI().equals(CacheConstants.OGC_URL) 
             && child.getLocalName().
             equals(CacheConstants.PROPERTYNAME_TAG))
          return child;
        else {
          // A subtree result is returned only when non-null, so an empty subtree lets the scan
          // continue with the next sibling.
          Node c = findNearestPropertyNameChildNode(child, nsDefns);
          if (c != null)
          return c;
        }
        }
      }
      return null;
    }
  }

  



    /**
     * Builds the column expression for a property path of a feature type,
     * or an extractValue() call once the path reaches an XMLType column.
     */
    private static String generateXmlTypeColumnAlias(List namespaces, String typeName, String propertyNamepath, Hashtable nsTable, Node context) throws CacheException {
      String implclass = null;
      String colColumnDataType = null;
      String prevTokenNsUrl = null;
      String prevToken = null;
      String currTokenNsUrl = null;
      String aliasName = null;
      // Walks the same steps as generateColumnAlias, but stops once a column is XMLType and
      // switches to an XPath over that column's content.
      StringTokenizer tokens = new StringTokenizer(propertyNamepath,"/");
      logger.finest("propertyNamePath : " + propertyNamepath);
      boolean firstToken = true;
      // The expression starts at table alias "t" and grows by ".COLUMN" per resolved step, so a
      // two-step path over columns A and B gives "t.A.B".
      StringBuffer xmlTypeSyntax = new StringBuffer("t");
      ArrayList nsDefnList = populateNameSpaceDefnList(namespaces);
      int typeNameSegments = 0;
      int depth = 0;
      // pathSoFar collects the raw steps consumed, including a skipped feature-type step, so
      // getSuffix can cut them from the full path when an XMLType column is reached.
      String pathSoFar = "";
      boolean firstPathSegment = true;

      while( tokens.hasMoreTokens() )
      {
        String tok = tokens.nextToken();
        if (firstPathSegment) {
          pathSoFar = pathSoFar + tok;
          firstPathSegment = false;
        } else {
          pathSoFar = pathSoFar + "/" + tok;
        }
        // A step without a resolvable namespace takes the feature type's namespace, the same
        // default the other path walkers use.
        String ns = getNsUrlSegment( getFullyQualifiedPropertyName( tok, nsDefnList, nsTable, context ) );
        if (ns == null) {
          ns = getNsUrlSegment(typeName);
        }
        String localLeafPart = getNameSegment( getFullyQualifiedPropertyName( tok, nsDefnList, nsTable, context ) );

        // Only the first occurrence of the feature-type name is skipped; typeNameSegments is
        // incremented when it is.
        if (typeNameSegments == 0) {
          String typeLocalPart = getNameSegment(typeName);
          String typeNs = getNsUrlSegment(typeName);
          // a leading segment naming the feature type itself is skipped
          if (trimNS(tok).equals(typeLocalPart)) {
            if (tok.indexOf(":") > -1) {
              String tokenPrefix = tok.substring(0, tok.indexOf(":"));
              if (nsDefnList != null) {
                for (int i = 0; i < nsDefnList.size(); i++) {
                  String[] keyValue = (String[])((String[])nsDefnList.get(i));
                  // Cache-1001 is raised when the filter binds the feature type's namespace to
                  // another prefix and the step's prefix is not declared in scope at the context
                  // node.
                  if (keyValue[1].equals(typeNs) && !keyValue[0].equals("xmlns") && !keyValue[0].equals(tokenPrefix)) {
                    String r = WFSProcessor.resolveNSValue(nsTable, context, "xmlns:" + tokenPrefix);
                    if (r == null) {
                      throwCacheException("Cache-1001",null);
                    }
                  }
                }
              }
            }
            typeNameSegments++;
            continue;
          }
        }

        if (firstToken) {
          // find the simple type from feature level
          logger.finest("First Path Segment: " + tok);
          depth = 1;
          // A first-level attribute maps straight to a feature column and must be the last step.
          if( isAttribute( tok ) ) { // direct feature attribute
            String tokenWithoutAtChar = tok.substring(1);
            List  atts = DBUtil.getFeatureAtts(typeName);
            for( int k=0;k<atts.size();k++ ) {
              Map attsMap = (Map) atts.get(k);
              if ( ((String) attsMap.get(CacheConstants.ATTRNAME)).equals(tokenWithoutAtChar) ) {
                  String columnName =  (String) attsMap.get(CacheConstants.COLUMNNAME);
                  xmlTypeSyntax.append("." + columnName);
                  // Any step after an attribute raises Cache-1001, since attributes have no
                  // children to descend into.
                  if(tokens.hasMoreTokens()) {
                    throwCacheException("Cache-1001",null);
                  }
              }
            }
          } else {
            logger.finest("typeName : " + typeName);
            logger.finest("itemName : " + localLeafPart);
            logger.finest("itemNameNs : " + ns);
            List list = DBUtil.getFeatureTypeTags(typeName);
            for(int i=0;i<list.size();i++)
            {
              Map map = (Map) list.get(i);
              String attrName = (String) map.get(CacheConstants.ATTRNAME);
              String attrNameNs = (String) map.get(CacheConstants.ATTRNAMENSURL);
              logger.finest("attrName : " + attrName);
              logger.finest("attrNameNs : " + attrNameNs);
              // The tag must match both local name and namespace; the matched column is appended
              // and its types become current.
              if(attrName.equals(localLeafPart) && attrNameNs.equals(ns)){
                prevToken = implclass;
                prevTokenNsUrl = currTokenNsUrl;
                implclass=(String) map.get(CacheConstants.ATTRTYPE);
                currTokenNsUrl=(String) map.get(CacheConstants.ATTRTYPENSURL);
                colColumnDataType=(String) map.get(CacheConstants.COLUMN_DATA_TYPE);
                aliasName=attrName;
                String columnName =  (String) map.get(CacheConstants.COLUMNNAME);
                xmlTypeSyntax.append("." + columnName);
                // Once a column is XMLType, the remaining steps become an XPath relative to it:
                // for path "p/info/name" with p stored in XMLType column P, the result is
                // extractValue(t.P,'/info/name/text()','<declarations>'). Both string arguments
                // have their quotes doubled.
                if (colColumnDataType.toUpperCase().indexOf(".XMLTYPE") > -1) {
                   return " extractValue(" + xmlTypeSyntax.toString() + ",'" + escapeSqlLiteral(getSuffix(propertyNamepath, pathSoFar) + "/text()") + "','" + escapeSqlLiteral(getPathNS(namespaces)) + "') ";
                } else {
                  logger.finest("lastTagTypeNS : " + currTokenNsUrl);
                  logger.finest("lastTagType : " + implclass);
                }
              }
            }
          }
          // Set after the first real step, so every later step goes to the nested-step branch.
          firstToken=false;
        } else {   // check for other than first path token
          depth++;
          if( isAttribute( tok ) ) { // Check for Feature Type subelement attribute

            if( depth == 2 ) {
              String tokenWithoutAtChar = tok.substring(1);
              // For a simple top-level column the attribute has its own column: the chain is cut
              // back to "t" and that column appended, so "t.A" becomes "t.B" where B is the
              // attribute's column.
              if( isSimple(colColumnDataType) ) {
                List  atts = DBUtil.getFeatureTypeComplexTagsAttrs( getNsUrlSegment(typeName), getNameSegment(typeName), aliasName );
                for( int k=0;k<atts.size();k++ ) {
                  Map featureTypeAttsMap = (Map) atts.get(k);
                  if ( ((String) featureTypeAttsMap.get(CacheConstants.ATTRNAME)).equals(tokenWithoutAtChar) ) {
                    String columnName =  (String) featureTypeAttsMap.get(CacheConstants.COLUMNNAME);
                    // The cut starts at the first '.', which removes every column already
                    // appended, leaving only "t".
                    xmlTypeSyntax = xmlTypeSyntax.delete(xmlTypeSyntax.toString().indexOf("."), xmlTypeSyntax.length());
                    xmlTypeSyntax.append("." + columnName);
                    if(tokens.hasMoreTokens()) {
                      throwCacheException("Cache-1001",null);
                    }
                  }
                }
              } else {

                // For a complex column the attribute is a field of the object type and is appended
                // to the chain.
                List  attsList = DBUtil.getFeatureTypeComplexTagsAttrs(currTokenNsUrl, implclass );
                for( int k=0;k<attsList.size();k++ ) {
                  Map props = (Map) attsList.get(k);
                  if ( ((String) props.get(CacheConstants.XML_TYPEATTRNAME)).equals( tokenWithoutAtChar ) ) {
                    String columnname =  (String) props.get(CacheConstants.DB_ATTRNAME);
                    xmlTypeSyntax.append("." + columnname);
                    if(tokens.hasMoreTokens()) {
                      throwCacheException("Cache-1001",null);
                    }
                  }
                }
              }
            } else {

              String tokenWithoutAtChar = tok.substring(1);
              // Deeper attributes of a simple value are found on the parent type, keyed by the
              // value's tag name.
              if( isSimple(colColumnDataType) ) {
                List  atts = DBUtil.getFeatureTypeComplexTagsAttrs( prevTokenNsUrl, prevToken, aliasName );
                for( int k=0;k<atts.size();k++ ) {
                  Map featureTypeAttsMap = (Map) atts.get(k);
                  if ( ((String) featureTypeAttsMap.get(CacheConstants.XML_TYPEATTRNAME)).equals(tokenWithoutAtChar) ) {
                    String columnName =  (String) featureTypeAttsMap.get(CacheConstants.DB_ATTRNAME);
                    xmlTypeSyntax.append("." + columnName);
                    if(tokens.hasMoreTokens()) {
                      throwCacheException("Cache-1001",null);
                    }
                  }
                }
              } else {

                List  attsList = DBUtil.getFeatureTypeComplexTagsAttrs(currTokenNsUrl, implclass );
                for( int k=0;k<attsList.size();k++ ) {
                  Map props = (Map) attsList.get(k);
                  if ( ((String) props.get(CacheConstants.XML_TYPEATTRNAME)).equals( tokenWithoutAtChar ) ) {
                    String columnname =  (String) props.get(CacheConstants.DB_ATTRNAME);
                    xmlTypeSyntax.append("." + columnname);
                    if(tokens.hasMoreTokens()) {
                      throwCacheException("Cache-1001",null);
                    }
                  }
                }
              }

            }
          } else if (isCollectionRef(currTokenNsUrl + CacheConstants.NS_SEP + implclass)) {
            // Handle collection of object types (e.g. bridge:span[3])
            int currIdx = getCollectionIndex(tok);
            // The step's [n] index selects one item: the chain so far is wrapped as
            // PKG.getItem(chain, n), so "t.SPANS" with index 3 becomes "PKG.getItem(t.SPANS,3)".
            // The step must carry a bracketed index.
            Map map = DBUtil.getFeatureTypeComplexTags( currTokenNsUrl, implclass );
            String attrName = (String) map.get(CacheConstants.XML_TYPEATTRNAME);
            String attrNameNs = (String) map.get(CacheConstants.XML_TYPEATTRNAMENSURL);
            if( attrName.equals(localLeafPart) && attrNameNs.equals(ns) ) {
              prevToken = implclass;
              prevTokenNsUrl = currTokenNsUrl;
              implclass=(String) map.get(CacheConstants.XML_TYPEATTRTYPE);
              currTokenNsUrl=(String) map.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              String dbarrTypeWithPkgName = ( (String)map.get(CacheConstants.DBARRTYPE) );
              aliasName=attrName;
              // Dots become underscores to form the key for the array type's package name; the
              // resulting type text has no dot, so isSimple treats the collection as simple for a
              // following attribute step.
              colColumnDataType = dbarrTypeWithPkgName.replace( '.', '_' );
              dbarrTypeWithPkgName = (String) DBUtil.getARRtypeNamePackageName().get( colColumnDataType );
              // The chain is rebuilt, not appended to, since the getItem call must wrap the whole
              // expression so far.
              xmlTypeSyntax = new StringBuffer( dbarrTypeWithPkgName + ".getItem(" + xmlTypeSyntax.toString() + "," + currIdx + ")" );
            }
          } else {  // Handle ObjectType nesting

            // A nested object step appends the field's column and may switch to extractValue if
            // that field is XMLType.
            List singleTags = Collections.singletonList( DBUtil.getFeatureTypeComplexTags(currTokenNsUrl, implclass  ) );
            logger.finest(currTokenNsUrl + " : " +  implclass);
            for(int j=0;j<singleTags.size();j++) {
              Map props = (Map) singleTags.get(j);
              String attrName = (String) props.get(CacheConstants.XML_TYPEATTRNAME);
              String attrNameNs = (String) props.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              if (attrName.equals(localLeafPart) && attrNameNs.equals(ns)) {
                prevToken = implclass;
                prevTokenNsUrl = currTokenNsUrl;
                implclass=(String) props.get(CacheConstants.XML_TYPEATTRTYPE);
                currTokenNsUrl=(String) props.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                colColumnDataType=(String) props.get(CacheConstants.DB_ATTRTYPE);
                aliasName=attrName;
                String columnName =  (String) props.get(CacheConstants.DB_ATTRNAME);
                xmlTypeSyntax.append("." + columnName);
                // Same switch to extractValue as at the first level, with the suffix measured from
                // the steps consumed so far.
                if (colColumnDataType.toUpperCase().indexOf(".XMLTYPE") > -1) {
                  return " extractValue(" + xmlTypeSyntax.toString() + ",'" + escapeSqlLiteral(getSuffix(propertyNamepath, pathSoFar) + "/text()") + "','" + escapeSqlLiteral(getPathNS(namespaces)) + "') ";
                }
              }
            }
          }
        }
      }

      // No XMLType column was met, so the plain column chain is returned, the same form
      // generateColumnAlias builds.
      return xmlTypeSyntax.toString();
    }

  /**
   * Drops the first suffix.length() characters of fullpath; with the consumed steps it leaves the
   * rest, e.g. ("a/b/c", "a") gives "/b/c" with its leading slash.
   */
  private static String getSuffix(String fullpath,String suffix) {
    return fullpath.substring(suffix.length());
  }
  /**
   * Namespace declaration text for extractValue and updateXML: each raw entry containing
   * CacheConstants.XMLNS contributes name="uri" plus a space, in list order; empty when there are
   * none.
   */
  private static String getPathNS(List namespaces) {
    String result = new String();
    for( int i=0;i<namespaces.size();i++ ) {
      String[] keyValue = (String[]) namespaces.get(i);
      if (keyValue[0].indexOf(CacheConstants.XMLNS) > -1) {
        result+=keyValue[0] + "=\"" + keyValue[1] + "\" ";
      }
    }
    return result;
  }

  /**
   * Doubles each single quote so the text can sit inside a SQL string literal, e.g. "it's" becomes
   * "it''s"; no other character is changed.
   */
  private static String escapeSqlLiteral(String value) {
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      sb.append(c);
      if (c == '\'') {
        sb.append('\'');
      }
    }
    return sb.toString();
  }

  /**
   * Climbs parents until one is an OGC comparison operator other than PropertyIsNull and returns
   * it. A null node gives null, and reaching ogc:Filter also gives null.
   */
  private static Node getNearestComparisonOpParent(Node domnode,List namespaces) {
      if( domnode==null ) return null;
      
      // The Filter element bounds the search, so the climb never leaves the filter being
      // translated.
      if (domnode.getNamespaceURI().equals(CacheConstants.OGC_URL) && domnode.getLocalName().equals(CacheConstants.FILTER_TAG)) return null;         
         
      Node parentNode=domnode.getParentNode();
      String localName = parentNode.getLocalName();         
            
      // PropertyIsNull is not in this list, so climbing from a literal under it continues above
      // it.
      if (parentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && (localName.equals(CacheConstants.PROPERTYISEQUALTO_TAG) || 
                                                                          localName.equals(CacheConstants.PROPERTYISBETWEEN_TAG) || 
                                                                          localName.equals(CacheConstants.PROPERTYISGREATERTHAN_TAG) || 
                                                                          localName.equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG) || 
                                                                          localName.equals(CacheConstants.PROPERTYISLESSTHAN_TAG) || 
                                                                          localName.equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG) || 
                                                                          localName.equals(CacheConstants.PROPERTYISLIKE_TAG) || 
                                                                          localName.equals(CacheConstants.PROPERTYISNOTEQUAL_TAG)) ) {                    
         return parentNode;    
      } else {
         // The immediate parent is tested first, so a literal directly inside PropertyIsEqualTo
         // returns that operator at once.
         return getNearestComparisonOpParent(parentNode,namespaces);
      }         
    }

    // True for a date-time literal (yyyy-MM-dd'T'HH:mm:ss...), which is compared as a timestamp.
    private static boolean isDateTS(String tsString) {
        try {
            // Requires a 'T' after position 0 and a successful DateUtil.parse; DateUtil reporting
            // a DateException means false.
            return tsString.indexOf('T') > 0 && DateUtil.parse(tsString) != null;
        } catch (DateException e) {
            return false;
        }
    }


   /**
    * Generates a SQL where clause for a filter operator node (logical, comparison
    * or spatial). Bind values are appended to cacheItems.
    * @param conn Database connection to use
    * @param filterNode Node containing the filter operator
    * @param alias_List List of aliases
    * @param featureType feature type that the filter applies to
    * @param cacheItems List of CacheItems receiving the bind values
    * @param nsRequired passed on to the operator node lookups
    * @return the where clause, or null if no supported operator was found
    */
   private static String generateFilterOpWhereClause(Connection conn,
                                              Node filterNode,
                                              List alias_List,
                                              String featureType,
                                              List<CacheItem> cacheItems, boolean nsRequired,
                                              Hashtable nsTable,boolean isPostgis, Hashtable<String, WSSpatialCollectionInfo> postGISColInfoTbl, 
                                              Hashtable<String,String> aliases,
                                              Hashtable<String,String> uriLkUptbl) throws CacheException, WFSException {
      NodeList childNodes;
      Node     childNode;

      String   childNodeName;

      CacheItem cacheItem;


      // Holds the feature type's namespace, not a local name, and is used to find the request's
      // prefix for it, e.g. "app:", when a BBOX needs a PropertyName inserted.
      String ftLocalName = WFSUtil.getNsUrlSegment(featureType);
      String ftLocalNameSegment = WFSUtil.getNameSegment(featureType);
      String columnAlias = getAliasInfo(alias_List, ftLocalName);
      
      
      // Read once per call; only the PropertyIsLike branch uses it.
      String wfsVersion = getWFSVersion(alias_List);

      // See if it is a logical operator
      Node logicOpNode;
      // nsRequired true means filterNode itself is the operator, false means its first element
      // child is examined; recursive calls pass true because they hand over operand nodes
      // directly.
      if((logicOpNode =    getLogicOpNode(filterNode,nsRequired)) != null) {
         // The unprefixed node name, "And" or "Or", is written directly as the SQL keyword between
         // the two operand clauses.
         childNodeName = trimNS(logicOpNode.getNodeName());
         Node firstFilterNode = null;
         Node secondFilterNode = null;
         childNodes = logicOpNode.getChildNodes();

         // Only the first two element children become operands.
         int filterCount = 0;
         for (int i = 0; i < childNodes.getLength(); i++) {
            childNode = childNodes.item(i);
            if (isNotWSNode(childNode)) {
               ++filterCount;
               if (filterCount == 1)
                  firstFilterNode = childNode;
               else if (filterCount == 2)
                  secondFilterNode = childNode;
            }
         }
         
         // Not wraps its single operand as " Not  ( ... ) ".
         if (logicOpNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && logicOpNode.getLocalName().equals(CacheConstants.NOT_TAG)) {
             return " Not " + " ( " +
           		    generateFilterOpWhereClause(conn,firstFilterNode, alias_List, 
           		    		                     featureType, cacheItems, true, nsTable, isPostgis,
           		    		                     postGISColInfoTbl,aliases, uriLkUptbl) + " ) ";
         }

         // And(A, B) yields " ( ( A ) And ( B ) ) ", and the first operand's binds are added
         // before the second's.
         return " ( ( " +
            generateFilterOpWhereClause(conn,firstFilterNode, alias_List, 
         		                         featureType, cacheItems, true, nsTable,isPostgis,
         		                         postGISColInfoTbl,aliases, uriLkUptbl) + " ) " + 
         		                         
            childNodeName + " ( " +
            generateFilterOpWhereClause(conn,secondFilterNode, alias_List, 
                     		             featureType, cacheItems, true, nsTable, isPostgis,
                     		             postGISColInfoTbl,aliases, uriLkUptbl) + " ) " +  
            " ) ";
         
      } else {

         // See if it is a comparison operator
         Node comparisonOpNode;
         // Comparison operators are checked only when no logical operator was found at this node.
         if((comparisonOpNode =
                 getComparisonOpNode(filterNode,nsRequired)) != null) {
            childNodeName = trimNS(comparisonOpNode.getNodeName());

            // Between generates the expression twice, once per bound, so binds the expression
            // contributes are also added twice, matching its two occurrences. "x between 1 and 5"
            // gives "t.X >=  ? and  t.X <=  ? " with binds 1 then 5.
            if(childNodeName.equals(CacheConstants.PROPERTYISBETWEEN_TAG)) {
               childNodes = comparisonOpNode.getChildNodes();

               Node lower_boundary = null;
               Node upper_boundary = null;
               Node expression = null;
               int exprCount = 0;
               for (int i = 0; i < childNodes.getLength(); i++) {
                  childNode = childNodes.item(i);
                  if (isNotWSNode(childNode)) {
                     ++exprCount;
                     if (exprCount == 1)
                        expression = childNode;
                     else if (exprCount == 2)
                        lower_boundary = getFirstNonWSChildNode(childNode);
                     // The boundaries are the first children of LowerBoundary and UpperBoundary,
                     // not those wrapper elements themselves.
                     if (exprCount == 3)
                        upper_boundary = getFirstNonWSChildNode(childNode);
                  }
               }

               return generateExprWhereClause(expression,alias_List,
                                              featureType,cacheItems,nsTable) +
                  " >= " +
                  generateExprWhereClause(lower_boundary,alias_List,
                                          featureType,cacheItems,nsTable) +
                  " and  " +
                  generateExprWhereClause(expression,alias_List,
                                          featureType,cacheItems,nsTable) +
                  " <= " +
                  generateExprWhereClause(upper_boundary,alias_List,
                                          featureType,cacheItems,nsTable);

            } else if(childNodeName.equals(CacheConstants.PROPERTYISEQUALTO_TAG)) {
               childNodes = comparisonOpNode.getChildNodes();

               // matchCase defaults to TRUE; any other value, compared case-insensitively, wraps
               // both sides in NLS_UPPER, making the equality case-insensitive.
               String  matchCase = "TRUE";
               if (((XMLElement) comparisonOpNode).getAttributeNode("matchCase") != null)
                  matchCase = ((XMLElement) comparisonOpNode).getAttributeNode("matchCase").getValue();
               Node firstExpression = null;
               Node secondExpression = null;
               int exprCount = 0;
               for (int i = 0; i < childNodes.getLength(); i++) {
                  childNode = childNodes.item(i);
                  if (isNotWSNode(childNode)) {
                     ++exprCount;
                     if (exprCount == 1)
                        firstExpression = childNode;
                     else if (exprCount == 2)
                        secondExpression = childNode;
                  }
               }

               // Operand order is preserved in both forms, so binds line up with the left and
               // right placeholders.
               if (matchCase.toUpperCase().equals("TRUE"))
                  return generateExprWhereClause(firstExpression,alias_List,
                                                 featureType,cacheItems,nsTable) +
                     " = " +
                     generateExprWhereClause(secondExpression,alias_List,
                                             featureType,cacheItems,nsTable);
               else
                  return "NLS_UPPER( " +
                     generateExprWhereClause(firstExpression,alias_List,
                                             featureType,cacheItems,nsTable) +
                     " ) = NLS_UPPER( " +
                     generateExprWhereClause(secondExpression,alias_List,
                                             featureType,cacheItems,nsTable) +
                     " )";

            } else if(childNodeName.equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)) {
               childNodes = comparisonOpNode.getChildNodes();

               Node firstExpression = null;
               Node secondExpression = null;
               int exprCount = 0;
               for (int i = 0; i < childNodes.getLength(); i++) {
                  childNode = childNodes.item(i);
                  if (isNotWSNode(childNode)) {
                     ++exprCount;
                     if (exprCount == 1)
                        firstExpression = childNode;
                     else if (exprCount == 2)
                        secondExpression = childNode;
                  }
               }

               // Greater-than keeps the request's operand order: the first child is the left side.
               return generateExprWhereClause(firstExpression,alias_List,
                                              featureType,cacheItems,nsTable) +
                  " > " +
                  generateExprWhereClause(secondExpression,alias_List,
                                          featureType,cacheItems,nsTable);

            } else if(childNodeName.equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)) {
               childNodes = comparisonOpNode.getChildNodes();

               Node firstExpression = null;
               Node secondExpression = null;
               int exprCount = 0;
               for (int i = 0; i < childNodes.getLength(); i++) {
                  childNode = childNodes.item(i);
                  if (isNotWSNode(childNode)) {
                     ++exprCount;
                     if (exprCount == 1)
                        firstExpression = childNode;
                     else if (exprCount == 2)
                        secondExpression = childNode;
                  }
               }

               // Greater-or-equal follows the same operand rules as greater-than.
               return generateExprWhereClause(firstExpression,alias_List,
                                              featureType,cacheItems,nsTable) +
                  " >= " +
                  generateExprWhereClause(secondExpression,alias_List,
                                          featureType,cacheItems,nsTable);

            } else if(childNodeName.equals(CacheConstants.PROPERTYISLESSTHAN_TAG)) {
               childNodes = comparisonOpNode.getChildNodes();

               Node firstExpression = null;
               Node secondExpression = null;
               int exprCount = 0;
               for (int i = 0; i < childNodes.getLength(); i++) {
                  childNode = childNodes.item(i);
                  if (isNotWSNode(childNode)) {
                     ++exprCount;
                     if (exprCount == 1)
                        firstExpression = childNode;
                     else if (exprCount == 2)
                        secondExpression = childNode;
                  }
               }

               // Less-than keeps the request's operand order: the first child is the left side.
               return generateExprWhereClause(firstExpression,alias_List,
                                              featureType,cacheItems,nsTable) +
                  " < " +
                  generateExprWhereClause(secondExpression,alias_List,
                                          featureType,cacheItems,nsTable);

            } else if(childNodeName.equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)) {
               childNodes = comparisonOpNode.getChildNodes();

               Node firstExpression = null;
               Node secondExpression = null;
               int exprCount = 0;
               for (int i = 0; i < childNodes.getLength(); i++) {
                  childNode = childNodes.item(i);
                  if (isNotWSNode(childNode)) {
                     ++exprCount;
                     if (exprCount == 1)
                        firstExpression = childNode;
                     else if (exprCount == 2)
                        secondExpression = childNode;
                  }
               }

               // Less-or-equal follows the same operand rules as less-than.
               return generateExprWhereClause(firstExpression,alias_List,
                                              featureType,cacheItems,nsTable) +
                  " <= " +
                  generateExprWhereClause(secondExpression,alias_List,
                                          featureType,cacheItems,nsTable);

            } else if(childNodeName.equals(CacheConstants.PROPERTYISLIKE_TAG)) {
                // The pattern is the Literal's text converted to Oracle syntax and bound first;
                // the escape character is bound second, matching " like  ? ESCAPE ? ".
                childNodes = comparisonOpNode.getChildNodes();
                Attr attr = ((XMLElement) comparisonOpNode).getAttributeNode("wildCard");
    		    Attr attr1 = ((XMLElement) comparisonOpNode).getAttributeNode("singleChar");
                Attr attr2 = null;
    		    // WFS 1.1.0 names the escape attribute escapeChar; other versions, and requests
    		    // with no version entry, use escape.
    		    if(wfsVersion !=null && wfsVersion.equals("1.1.0"))
    		    	attr2 = ((XMLElement) comparisonOpNode).getAttributeNode("escapeChar");
    		    else
    		    	attr2 = ((XMLElement) comparisonOpNode).getAttributeNode("escape");
    		    
                String wildCardValue = attr.getValue();
    		    String singleCharValue = attr1.getValue();
    		    String escapeCharValue = attr2.getValue();

               Node firstExpression = null;
               Node secondExpression = null;
               int exprCount = 0;
               for (int i = 0; i < childNodes.getLength(); i++) {
                  childNode = childNodes.item(i);
                  if (isNotWSNode(childNode)) {
                     ++exprCount;
                     if (exprCount == 1)
                        firstExpression = childNode;
                     else if (exprCount == 2)
                        secondExpression = childNode;
                  }
               }

               // The column side is generated before the pattern is bound, so any binds it adds
               // come first, matching its position left of LIKE.
               String columnContent =
                  generateExprWhereClause(firstExpression,alias_List,
                                          featureType,cacheItems,nsTable);
               String patternString = getFirstNonWSChildNode(secondExpression).getNodeValue().trim();
               // Each of the three attributes must be exactly one character; otherwise an
               // IllegalArgumentException is thrown instead of a CacheException.
               if(wildCardValue !=null && wildCardValue.length() == 1
            		  && singleCharValue!=null && singleCharValue.length() == 1
            		  && escapeCharValue!=null && escapeCharValue.length() == 1) {
            	   patternString = getOraclePattern(patternString, wildCardValue.charAt(0), singleCharValue.charAt(0), escapeCharValue.charAt(0) );
    		       cacheItem = new CacheItem();
                   cacheItem.setContent(patternString);
                   cacheItem.setType(12);
                   cacheItems.add(cacheItem);
               
                   // the converted pattern always uses '\' as escape character
                   cacheItem = new CacheItem();
                   // The escape bind is stored as a Character with the string type code.
                   cacheItem.setContent('\\');
                   cacheItem.setType(12);
                   cacheItems.add(cacheItem);

                   return columnContent +
                      " like  ? " +
                      "ESCAPE " +
                      "? ";
               }
               throw new IllegalArgumentException("invalid PropertyIsLike attribute");

            } else if(childNodeName.equals(CacheConstants.PROPERTYISNOTEQUAL_TAG)) {
               childNodes = comparisonOpNode.getChildNodes();

               String  matchCase = "TRUE";
               if (((XMLElement) comparisonOpNode).getAttributeNode("matchCase") != null)
                  matchCase = ((XMLElement) comparisonOpNode).getAttributeNode("matchCase").getValue();
               Node firstExpression = null;
               Node secondExpression = null;
               int exprCount = 0;
               for (int i = 0; i < childNodes.getLength(); i++) {
                  childNode = childNodes.item(i);

                  if (isNotWSNode(childNode)) {
                     ++exprCount;
                     if (exprCount == 1)
                        firstExpression = childNode;
                     else if (exprCount == 2)
                        secondExpression = childNode;
                  }
               }

               // Not-equal follows the same matchCase rule as equality, producing <> instead of =.
               if (matchCase.toUpperCase().equals("TRUE"))
                  return generateExprWhereClause(firstExpression,alias_List,
                                                 featureType,cacheItems,nsTable) +
                     " <> " +
                     generateExprWhereClause(secondExpression,alias_List,
                                             featureType,cacheItems,nsTable);
               else
                  return "NLS_UPPER( " +
                     generateExprWhereClause(firstExpression,alias_List,
                                             featureType,cacheItems,nsTable) +
                     " ) <> NLS_UPPER( " +
                     generateExprWhereClause(secondExpression,alias_List,
                                             featureType,cacheItems,nsTable) +
                     " )";

            } else if(childNodeName.equals(CacheConstants.PROPERTYISNULL_TAG)) {
               childNodes = comparisonOpNode.getChildNodes();
               Node expression = null;
               int exprCount = 0;
               for (int i = 0; i < childNodes.getLength(); i++) {
                  childNode = childNodes.item(i);
                  if (isNotWSNode(childNode)) {
                     ++exprCount;
                     if (exprCount == 1)
                        expression = childNode;
                  }
               }

               // Only the first element child is used; the result is "<expr> is NULL  ", and a
               // literal operand follows the PropertyIsNull literal rules.
               return generateExprWhereClause(expression,alias_List,
                                              featureType,cacheItems,nsTable) +
                  " is NULL  ";
            }

         } else {

            // See if it is a spatial operator
            Node spatialOpNode;

            // Spatial operators are checked last, only when neither a logical nor a comparison
            // operator matched.
            if((spatialOpNode = getSpatialOpNode(filterNode,nsRequired)) != null) {
               childNodeName = trimNS(spatialOpNode.getNodeName());

               // Relation operators bind the GML geometry as one item and, for Contains and
               // Within, a mask string as a second.
               if(childNodeName.equals(CacheConstants.BBOX_TAG) || 
            		  childNodeName.equals(CacheConstants.EQUALS_TAG) ||
            		  childNodeName.equals(CacheConstants.CONTAINS_TAG) ||
            		  childNodeName.equals(CacheConstants.CROSSES_TAG) ||            		  
            		  childNodeName.equals(CacheConstants.DISJOINT_TAG) ||
            		  childNodeName.equals(CacheConstants.INTERSECTS_TAG) ||
            		  childNodeName.equals(CacheConstants.OVERLAPS_TAG) ||
            		  childNodeName.equals(CacheConstants.TOUCHES_TAG) ||	
            		  childNodeName.equals(CacheConstants.WITHIN_TAG)) {
            	   
                  Node propertyName = null;
                  Node geometryNode = null;

                  childNodes = spatialOpNode.getChildNodes();

                  int spatialOpCount = 0;
                  for (int i = 0; i < childNodes.getLength(); i++) {
                     childNode = childNodes.item(i);
                     // find propertyName and geoNode
                     if (isNotWSNode(childNode)) {
                        ++spatialOpCount;
                        if (spatialOpCount == 1) {
                           propertyName = childNode;
                           // check for bbox without a property name
                           if (childNodeName.equals(CacheConstants.BBOX_TAG)) {
                              // A BBOX whose first element is not an ogc:PropertyName gets one
                              // inserted for the feature type's single geometry column.
                              Node secondChild = propertyName;
                              if (!secondChild.getNodeName().equals("ogc:PropertyName")) {
                                  
                                 // Tags are looked up by feature type id and namespace to find the
                                 // geometry-typed columns.
                                 List bbQuery = DBUtil.getFeatureTypeTags(DBUtil.getID(featureType),getNsUrlSegment(featureType));
                                 // throw exception when more geo columns exist in the feature type
                                 int geoCount = 0;
                                 for (int bbCount = 0; bbCount < bbQuery.size(); bbCount++) {
                                    Map bbMap = (Map) bbQuery.get(bbCount);
                                    String dataType =(String) bbMap.get(CacheConstants.COLUMN_DATA_TYPE);
                                    // A second SDO_GEOMETRY column raises Cache-1011, since
                                    // without a PropertyName the operator could refer to either.
                                    if ((dataType.indexOf("SDO_GEOMETRY"))>=0)  {
                                       if (++geoCount > 1)
                                          throwCacheException("Cache-1011", null );
                                    }
                                 }
                                 // insert a property name for the geometry column
                                 for (int bbCount = 0; bbCount < bbQuery.size(); bbCount++) {
                                    Map bbMap = (Map) bbQuery.get(bbCount);
                                    String dataType =
                                       (String) bbMap.get(CacheConstants.COLUMN_DATA_TYPE);
                                    if ((dataType.indexOf("SDO_GEOMETRY") >= 0)) {
                                       Document parentDom =
                                          childNode.getParentNode().getOwnerDocument();
                                       // The inserted text is prefix, feature-type name, "/",
                                       // prefix, column name, e.g. "app:Roads/app:geom", which
                                       // generateColumnAlias then resolves like a request path.
                                       Text txtPropName =
                                          parentDom.createTextNode(columnAlias + ftLocalNameSegment + "/" +
                                                                   columnAlias +
                                                                   (String) bbMap.get(CacheConstants.ATTRNAME));
                                       Element enPropName =
                                          parentDom.createElement("ogc:PropertyName");
                                       enPropName.appendChild(txtPropName);
                                       // The request DOM is modified in place: the new
                                       // PropertyName becomes the operator's first child.
                                       childNode.getParentNode().insertBefore(enPropName,childNode.getParentNode().getFirstChild());

                                      // enPropName is now the first child, so look up propertyName and geometryNode again
                                      NodeList newFirstChildNodes = spatialOpNode.getChildNodes(); int newSpatialOpCount=0;
                                      // Children are re-read after the insert, so propertyName is
                                      // the new element and geometryNode the original envelope now
                                      // in second place.
                                      for (int idx = 0; idx < newFirstChildNodes.getLength(); idx++) {
                                        Node nChild = newFirstChildNodes.item(idx);
                                        if (isNotWSNode(nChild)) {
                                           newSpatialOpCount++;
                                           if (newSpatialOpCount == 1) {
                                              propertyName = nChild;
                                           }
                                           if (newSpatialOpCount==2)
                                              geometryNode = nChild;
                                        }
                                      }
                                      break; //end of bbox searching
                                    }
                                 }
                                 // Leaves the child scan; both nodes were already set from the
                                 // refreshed child list.
                                 break;
                              }
                           }
                        }
                        // Normal case: the second element child is the geometry.
                        if (spatialOpCount==2)
                           geometryNode = childNode;
                     }
                  }
                  
                  Node childOfPropertyName = getFirstNonWSChildNode(propertyName);
                  
                  String tempPropertyName = null;
                  if (childOfPropertyName != null) {
                     tempPropertyName = childOfPropertyName.getNodeValue();
                  } else {
                     // A PropertyName with no text is rejected as Cache-1001.
                     throwCacheException("Cache-1001", null);
                  }
                     
                  String columnContent =
                     generateColumnAlias(alias_List,featureType,tempPropertyName,nsTable,propertyName);                  
                  // convert gmls to jgeometry
                  boolean isGML3 =false;

                  if (DBUtil.isGML3(featureType)) {
                     isGML3 = true;
                  }
                  // The GML is parsed as GML3 when DBUtil marks the feature type as GML3,
                  // otherwise with the older GML parser.
                  JGeometry jGeometry = generateGeometry(conn, geometryNode, nsTable, isGML3);
                 
                        // The geometry bind is added after the column expression is built,
                        // matching the placeholder after the column in the emitted text.
                        cacheItem = new CacheItem();
                        cacheItem.setContent(jGeometry);
                        cacheItem.setType(Integer.MIN_VALUE);
                        cacheItems.add(cacheItem);

                        /**
                         * logic to support Contains and Within:
                         * use a mask for these operators
                         */
                        String mask = null;                        
                        // Contains and Within use SDO_RELATE with a mask listing covers or
                        // coveredby and equal besides the main relation.
                        if (childNodeName.equals(CacheConstants.CONTAINS_TAG))
                        	mask = "mask=contains+covers+equal";
                        else if (childNodeName.equals(CacheConstants.WITHIN_TAG))
                        	mask = "mask=inside+coveredby+equal";
                        
                      // Disjoint is emitted as a negated SDO_ANYINTERACT, e.g. " NOT(
                      // SDO_ANYINTERACT(t.GEOM, ?) = 'TRUE') "; masked operators take a third
                      // argument for the mask bind.
                      if(mask != null) {
                        cacheItem = new CacheItem();
                        cacheItem.setContent(mask);
                        cacheItem.setType(12);
                        cacheItems.add(cacheItem);                        
                      }

                      // DISJOINT requires this logic
                      if(childNodeName.equals(CacheConstants.DISJOINT_TAG))
                        return " NOT( " +
                             getSpatialDBOp(childNodeName) + "(" + columnContent + ", ?) = 'TRUE') ";	
                      else if(mask==null)
                        return " " +
                          getSpatialDBOp(childNodeName) + "(" + columnContent + ", ?) = 'TRUE' ";
                      else
                          return " " +
                            getSpatialDBOp(childNodeName) + "(" + columnContent + ", ?, ?) = 'TRUE' ";                                                   
                  
               } else if(childNodeName.equals(CacheConstants.BEYOND_TAG) ||
            		    childNodeName.equals(CacheConstants.DWITHIN_TAG)) {
                  // Beyond and DWithin take property, geometry and ogc:Distance as the first three
                  // element children.
                  Node propertyName = null;
                  Node geometryNode = null;
                  Node distance = null;

                  childNodes = spatialOpNode.getChildNodes();

                  int spatialOpCount = 0;
                  for (int i = 0; i < childNodes.getLength(); i++) {
                     childNode = childNodes.item(i);
                     if (isNotWSNode(childNode)) {
                        ++spatialOpCount;
                        if (spatialOpCount == 1)
                           propertyName = childNode;
                        if (spatialOpCount == 2)
                           geometryNode = childNode;
                        if (spatialOpCount == 3)
                           distance = childNode;
                     }
                  }

                  String columnContent =
                            generateColumnAlias(alias_List,featureType,
                                                getFirstNonWSChildNode(propertyName).getNodeValue(),nsTable,
                                                propertyName);
                  // convert gmls to jgeometry
                  boolean isGML3 =false;
                  if (DBUtil.isGML3(featureType)) {
                     isGML3 = true;
                  }
                  // Uses the same GML3 choice as the relation operators, based on DBUtil's flag
                  // for the feature type.
                  JGeometry jGeometry = generateGeometry(conn, geometryNode, nsTable, isGML3);

                        cacheItem = new CacheItem();
                        cacheItem.setContent(jGeometry);
                        cacheItem.setType(Integer.MIN_VALUE);
                        cacheItems.add(cacheItem);

                  String distance_string = getFirstNonWSChildNode(distance).getNodeValue();
                  // The units attribute is required; its text is passed through unchanged.
                  String units_string = distance.getAttributes().getNamedItem("units").getNodeValue();

                        // build distance string
                        String distanceString = "distance=" + distance_string + " unit=" + units_string;
                        // The distance parameter reads "distance=<value> unit=<units>", e.g. value
                        // 10 with units "m" gives "distance=10 unit=m", bound after the geometry.
                        cacheItem = new CacheItem();
                        cacheItem.setContent(distanceString);
                        cacheItem.setType(12);
                        cacheItems.add(cacheItem);
                  
                        // Beyond is the negation of SDO_WITHIN_DISTANCE; both use binds in the
                        // order geometry, distance string.
                        if(childNodeName.equals(CacheConstants.DWITHIN_TAG)) 
                     		return " SDO_WITHIN_DISTANCE (" +
                                 columnContent +
                                 ", ?, ?" +
                                 ") = 'TRUE' ";                                 
                           else if(childNodeName.equals(CacheConstants.BEYOND_TAG))
                              return " NOT( SDO_WITHIN_DISTANCE (" +
                                "" + columnContent + ", ?, ?" +
                                ") = 'TRUE') ";                                 
               }
            }
         }
      }

      // Reached when no logical, comparison or spatial operator is recognised, or when a spatial
      // name has no branch above; callers receive null.
      return null;
   }
   
   /**
    * Rewrites an OGC like pattern into Oracle LIKE syntax with '%', '_' and escape '\\'. Custom
    * wildcard and single-character symbols become '%' and '_', and literal '%', '_' and '\\' in
    * ordinary text are escaped. With wildCard '*', singleChar '.' and escapeChar '!', "a*b.c%"
    * becomes "a%b_c\\%".
    */
   private static String getOraclePattern(String pattern, char wildCard, char singleChar, char escapeChar)
   {
   	
	   // A null or empty pattern gives an empty pattern.
	   if (pattern == null || pattern.length() == 0) {
	      return "";
	   }
	   
	   // if oracle's default pattern then return the pattern as is
	   // to avoid building of another char[]
       if (wildCard == '%' && singleChar == '_' && escapeChar == '\\') {
           // When the request already uses Oracle's own three characters, the pattern is returned
           // untouched.
           return pattern;          
       }
   	
       // The buffer is twice the input length, the most this loop can write, since no input
       // character produces more than two output characters.
       char[] oraclePattern = new char[pattern.length()*2];

       int oraclePatternIndex = 0;
       int patternIndex = 0;
       
       while (patternIndex < pattern.length()) {
       	    char patternCharacter = pattern.charAt(patternIndex);
       	    
       	    // An escape must be followed by one of the three special symbols; a trailing escape or
       	    // any other following character throws IllegalStateException.
       	    if (patternCharacter == escapeChar) {
       	    	
       	    	if (patternIndex+1 == pattern.length()) {
       	    		throw new IllegalStateException("Single escape character can not be the last character in pattern");
       	    	}
       	    	
       	    	char escapedCharacter = pattern.charAt(patternIndex + 1);
       	    	
       	    	// If the escaped symbol is also an Oracle metacharacter, only '\\' is written now
       	    	// and the symbol is handled on the next pass: with wildCard '%' and escape '!',
       	    	// "!%" yields "\\%". Otherwise the symbol is copied literally and skipped.
       	    	if (escapedCharacter == wildCard) {        	    	 
        	    	 // if the characters wildCard, singleChar or escapeChar are
        	    	 // treated as literals escape them
        	    	 if ('%'  == wildCard || '_' == wildCard || '\\' == wildCard) {
        	    		 oraclePattern[oraclePatternIndex++] = '\\';
        	    	} else { // add the escaped character as is and do not consider next char in pattern
        	    		oraclePattern[oraclePatternIndex++] = escapedCharacter;
        	    		patternIndex++;
        	    	}
        	    	
       	    	} else if (escapedCharacter == singleChar) {       	    		 
        	    	 // Escaped single-character symbols follow the same rule: a '\\' plus the
        	    	 // symbol on the next pass, or a literal copy.
        	    	 if ('%'  == singleChar || '_' == singleChar || '\\' == singleChar) {
        	    		 oraclePattern[oraclePatternIndex++] = '\\';
        	    	} else { // add the escaped character as is and do not consider next char in pattern
        	    		oraclePattern[oraclePatternIndex++] = escapedCharacter;
        	    		patternIndex++;
        	    	}        	    		 
       	    		 
       	    	} else if (escapedCharacter == escapeChar) {       	    
       	    		// An escaped escape symbol becomes a literal character in the same way.
       	    		if ('%'  == escapeChar || '_' == escapeChar || '\\' == escapeChar) {
       	    			oraclePattern[oraclePatternIndex++] = '\\';
       	    		} else { // simply add the characters and do not consider next char in pattern
       	    			oraclePattern[oraclePatternIndex++] = escapedCharacter;
       	    			patternIndex++;
       	    		}        	    		        	    		 
       	    	}  else {
     	    	 throw new IllegalStateException("Escpe characte must be followed by a wildCard, singleChar or escapeChar");
     	    }       
       		 
       	 } else if (patternCharacter == wildCard) {
       	   	// replace the wildcard with '%'
       		oraclePattern[oraclePatternIndex++] = '%';
       	 } 
       	 else if  (patternCharacter == singleChar) {
       		// replace the single character with '_'
       		oraclePattern[oraclePatternIndex++] = '_';
       	}
       	 else {
       		// Ordinary text containing Oracle metacharacters is escaped with '\\' so they match
       		// literally, e.g. "50%" becomes "50\\%" when '*' is the wildcard.
       		switch (patternCharacter) {
       		case '%':
       			oraclePattern[oraclePatternIndex++] = '\\';       			
       			oraclePattern[oraclePatternIndex++] = '%';
       			break;
       		case '_':
       			oraclePattern[oraclePatternIndex++] = '\\';       			
       			oraclePattern[oraclePatternIndex++] = '_';
       			break;
       		case '\\':
       			oraclePattern[oraclePatternIndex++] = '\\';       			
       			oraclePattern[oraclePatternIndex++] = '\\';
       			break;
       		default:
       			oraclePattern[oraclePatternIndex++] = patternCharacter;
       		}
       	    		       	
       	 }

       		// The shared increment moves past the current character; the escape branches above add
       		// one more when they consumed two characters.
       		patternIndex++;
       }
       
       // Only the filled part of the buffer is returned.
       return new String(oraclePattern,0,oraclePatternIndex);
       
   }

   /**
    * Converts a GML geometry node into a JGeometry using the GML or GML3g parser with conn. If
    * srsName has a prefix before its last colon other than SDO or EPSG, that prefix is resolved as
    * a namespace and set through GML.setsrsNameSpace for the parse. Any parser exception becomes
    * Cache-1007.
    */
   static JGeometry generateGeometry(
        Connection conn, 
        Node gmlNode, 
        Hashtable nsTable,
        boolean isGML3) throws CacheException {
        // Starts empty, so a geometry without srsName has no prefix and needs no namespace lookup.
        String srsName="";
   
        NamedNodeMap attributes = gmlNode.getAttributes();
        // Only an attribute literally named srsName is read; a prefixed attribute name does not
        // match.
        for(int i=0; i<attributes.getLength(); i++){
            Node n = attributes.item(i);
            if(n.getNodeName().equals("srsName"))
            	srsName = n.getNodeValue();
        }

        String nsPrefix = null;
        String jGeometryNamePrefix = null;
        // "EPSG:4326" has prefix "EPSG" and needs no lookup, while "app:mySrs" is resolved through
        // "xmlns:app".
        if (srsName != null && srsName.lastIndexOf(":") > -1)
            nsPrefix = srsName.substring(0, srsName.lastIndexOf(":"));
        if (nsPrefix != null && !nsPrefix.equalsIgnoreCase("SDO") && !nsPrefix.equalsIgnoreCase("EPSG"))
            jGeometryNamePrefix = WFSProcessor.resolveNSValue(nsTable, gmlNode, "xmlns:"+nsPrefix);
        
        JGeometry jGeometry = null;
        try {
                // GML.setConnection and setsrsNameSpace are static calls, so the values they set
                // are reset after parsing: the namespace right after a prefixed parse, and both
                // values on any exception before Cache-1007 is raised.
                GML.setConnection(conn);
            	if (jGeometryNamePrefix == null) {
            		if(!isGML3)
            			jGeometry = GML.fromNodeToGeometry(gmlNode);
            		else
            			jGeometry = GML3g.fromNodeToGeometry(gmlNode);
            	}
            	else {
            		// The namespace is set only around this one parse and reset right after it.
            		GML.setsrsNameSpace(jGeometryNamePrefix);
            		if(!isGML3)
            			jGeometry = GML.fromNodeToGeometry(gmlNode);
            		else
            			jGeometry = GML3g.fromNodeToGeometry(gmlNode);
            		GML.setsrsNameSpace(null);
            	}
        } catch (Exception ee) {
                GML.setConnection(null);
                GML.setsrsNameSpace(null);
                throwCacheException("Cache-1007", null);
                // Only used if throwCacheException returns, which it never does.
                return null;
        }
    // A successful parse also clears the connection so it is not held after this call.
    GML.setConnection(null);
    return jGeometry;
}



  /**
   * Qualifies a step as uri, NS_SEP, local name. An unprefixed step takes the default namespace in
   * scope; a prefixed one takes the uri bound to its prefix at the node or in the namespace table.
   * When no uri is found, the step is returned unchanged.
   */
  static String getFullyQualifiedPropertyName(String tokenStr,
                                                      ArrayList nsList,
                                                      Hashtable namespacesHashtable,
                                                      Node filterNode) {
    int colonidx = tokenStr.indexOf(":");
    if (colonidx < 0) //The property name is unqualified
    {

      String nsURL =
        WFSProcessor.resolveNSValue(namespacesHashtable, filterNode, "xmlns");
      // An unprefixed step keeps its whole text, index included, after the separator.
      if (nsURL != null) {
        return nsURL + CacheConstants.NS_SEP + tokenStr;
      }
    } else {
      String nsPrefix = tokenStr.substring(0, tokenStr.indexOf(":"));
      String nsURL =
        WFSProcessor.resolveNSValue(namespacesHashtable, filterNode,
                                    "xmlns:" + nsPrefix);
      // The prefix and its colon are dropped, so "app:road[2]" becomes uri, NS_SEP, "road[2]".
      if (nsURL != null) {
        return nsURL + CacheConstants.NS_SEP +
          tokenStr.substring(tokenStr.indexOf(":") + 1);
      }
    }
    return tokenStr;
  }

  // Builds a column alias expression (starting with "t") from a "/" separated
  // property name path, walking the feature type's column metadata.
  static String generateColumnAlias(List csvList, String typeName,
                                            String propertyNamePath,
                                            Hashtable namespacesHashtable,
                                            Node filterNode) throws CacheException {
    StringTokenizer strTok = new StringTokenizer(propertyNamePath, "/");
   
      logger.finest("propertyNamePath : " + propertyNamePath);
   
    // The chain starts at table alias "t"; each resolved step appends ".COLUMN", so a two-step
    // path over columns A and B gives "t.A.B".
    StringBuffer columnAlias = new StringBuffer("t");
    boolean firstStep = true;
    String lastTagType = null;
    String lastTagTypeNS = null;
    String columnDataType = null;
    String attrName = null;

    String prevTagType = null;
    String prevTagTypeNS = null;


    // Normalised [prefix, uri] entries are used only for the prefix-conflict check on the
    // feature-type step.
    ArrayList nsList = populateNameSpaceDefnList(csvList);
    boolean xpathFirstTerm = false;
    int depth = 0;
    while (strTok.hasMoreTokens()) {
      String token = strTok.nextToken();
     
        // A step whose namespace cannot be resolved takes the feature type's namespace.
        String typeNS =
          getNsUrlSegment(getFullyQualifiedPropertyName(token, nsList,
                                                        namespacesHashtable,
                                                        filterNode));
        if (typeNS == null) {
          typeNS = getNsUrlSegment(typeName);
        }
     
        String name =
          getNameSegment(getFullyQualifiedPropertyName(token, nsList,
                                                       namespacesHashtable,
                                                       filterNode));
     
      // Until the feature-type step has been seen, each step is compared with the feature type's
      // local name; a match is validated and skipped, so "app:Roads/app:name" and "app:name"
      // resolve alike.
      if ((!xpathFirstTerm)) {
        String tempName = getNameSegment(typeName);
        String tempTypeNS = getNsUrlSegment(typeName);
        if (trimNS(token).equals(tempName)) {
          if (token.indexOf(":") > -1) {
            String nsName = token.substring(0, token.indexOf(":"));
            if (nsList != null) {
              for (int i = 0; i < nsList.size(); i++) {
                String[] thisEntry = (String[])nsList.get(i);
                if ((thisEntry[1].equals(tempTypeNS)) &&
                    (!thisEntry[0].equals("xmlns")) &&
                    (!thisEntry[0].equals(nsName))) {
                  // Cache-1001 is raised when the filter binds the type's namespace to another
                  // prefix and the step's prefix is undeclared at the node.
                  if (WFSProcessor.resolveNSValue(namespacesHashtable, filterNode,
                                                  "xmlns:" + nsName) ==
                      null) {
                    throwCacheException("Cache-1001", null);
                  }
                }
              }
            }
          }
          xpathFirstTerm = true;
          continue;
        }
      }
      // The first real step resolves against the feature's own attributes or tags and sets the
      // current type.
      if (firstStep) {
       
          logger.finest("First Path Segment: " + token);
       firstStep = false;
       depth = 1;
       if (isAttribute(token)) {
         String pureAttrName = token.substring(1);
         
         List columnsInfo;
         // Feature attributes are looked up by feature type id here.
         columnsInfo = DBUtil.getFeatureAtts(DBUtil.getID(typeName));
           
         for (int y = 0; y < columnsInfo.size(); y++) {
           Map thisColumn = (Map)columnsInfo.get(y);
           if (((String)thisColumn.get(CacheConstants.ATTRNAME)).equals(pureAttrName)) {
             String columnName = (String)thisColumn.get(CacheConstants.COLUMNNAME);
             columnAlias = columnAlias.append("." + columnName);
             if (strTok.hasMoreTokens()) { //Illegal. An attribute should be the last term
               throwCacheException("Cache-1001", null);
             }
           }
         }
       } else { //The Property Name refers to a simple column
        
          logger.finest("typeName : " + typeName);
          logger.finest("itemName : " + name);
          logger.finest("itemNameNs : " + typeNS);
        
         List columnsInfo = DBUtil.getFeatureTypeTags(typeName);
         if (columnsInfo != null) {
           
             logger.finest("***********************");
           for (int y = 0; y < columnsInfo.size(); y++) {
           
               logger.finest("columnsInfo index: " + y);
             Map thisColumn = (Map)columnsInfo.get(y);
             String thisAttrName =
               (String)thisColumn.get(CacheConstants.ATTRNAME);
             String thisAttrNameNs =
               (String)thisColumn.get(CacheConstants.ATTRNAMENSURL);
              
             logger.finest("attrName : " + thisAttrName);
             logger.finest("attrNameNs : " + thisAttrNameNs);
              
             // The first tag matching both name and namespace sets the column, and the break stops
             // at it.
             if ((thisAttrName.equals(name)) &&
                 (thisAttrNameNs.equals(typeNS))) {
                
               prevTagType = lastTagType;
               prevTagTypeNS = lastTagTypeNS;
               lastTagType = (String)thisColumn.get(CacheConstants.ATTRTYPE);
               lastTagTypeNS =
                   (String)thisColumn.get(CacheConstants.ATTRTYPENSURL);
               columnDataType =
                   (String)thisColumn.get(CacheConstants.COLUMN_DATA_TYPE);
               attrName = thisAttrName;
               String columnName =
                 (String)thisColumn.get(CacheConstants.COLUMNNAME);
               columnAlias = columnAlias.append("." + columnName);
                 
                      logger.finest("lastTagTypeNS : " +
                                        lastTagTypeNS);                                 
                     logger.finest("lastTagType : " + lastTagType);
                 
               break;
             }

           }
             logger.finest("***********************");
         }
       }
     } else {
       depth++;
       if (isAttribute(token)) {
         // An attribute directly under a top-level property: a simple column resets the chain to
         // "t" and appends the attribute's own column; a complex column appends the attribute's
         // field.
         if (depth == 2) {
           if (isSimple(columnDataType)) {
             String pureAttrName = token.substring(1);
             List columnsInfo =
                 DBUtil.getFeatureTypeComplexTagsAttrs(getNsUrlSegment(typeName), getNameSegment(typeName), attrName);
             for (int y = 0; y < columnsInfo.size(); y++) {
               Map thisColumn = (Map)columnsInfo.get(y);
               if (((String)thisColumn.get(CacheConstants.ATTRNAME)).equals(pureAttrName)) {
                 String columnName = (String)thisColumn.get(CacheConstants.COLUMNNAME);
                 // The cut starts at the first '.', so every column appended so far is removed
                 // before the attribute column is added.
                 columnAlias = columnAlias.delete(columnAlias.toString().indexOf("."), columnAlias.length());
                 columnAlias = columnAlias.append("." + columnName);
                 if (strTok.hasMoreTokens()) { //Illegal. An attribute should be the last term
                   throwCacheException("Cache-1001", null);
                 }
               }
             }
           } else {
             // Complex columns store attributes as object fields, so the field name is appended
             // after the property's column.
             String pureAttrName = token.substring(1);
             List columnsInfo =
                 DBUtil.getFeatureTypeComplexTagsAttrs(lastTagTypeNS, lastTagType);
             for (int y = 0; y < columnsInfo.size(); y++) {
               Map thisColumn = (Map)columnsInfo.get(y);
               if (((String)thisColumn.get(CacheConstants.XML_TYPEATTRNAME)).equals(pureAttrName)) {
                 String columnName = (String)thisColumn.get(CacheConstants.DB_ATTRNAME);
                 columnAlias = columnAlias.append("." + columnName);
                 if (strTok.hasMoreTokens()) { //Illegal. An attribute should be the last term
                   throwCacheException("Cache-1001", null);
                 }
               }
             }
           }
         } else {
           // Deeper attributes of a simple value are found on the parent type, keyed by the
           // value's tag name.
           if (isSimple(columnDataType)) {
             String pureAttrName = token.substring(1);
             List columnsInfo =
               DBUtil.getFeatureTypeComplexTagsAttrs(prevTagTypeNS,
                                             prevTagType, attrName);
             for (int y = 0; y < columnsInfo.size(); y++) {
               Map thisColumn = (Map)columnsInfo.get(y);
               if (((String)thisColumn.get(CacheConstants.XML_TYPEATTRNAME)).equals(pureAttrName)) {
                 String columnName = (String)thisColumn.get(CacheConstants.DB_ATTRNAME);
                 columnAlias = columnAlias.append("." + columnName);
                 if (strTok.hasMoreTokens()) { //Illegal. An attribute should be the last term
                   throwCacheException("Cache-1001", null);
                 }
               }
             }
           } else {
             // Deeper attributes of a complex value are fields of the current type.
             String pureAttrName = token.substring(1);
             List columnsInfo =
               DBUtil.getFeatureTypeComplexTagsAttrs(lastTagTypeNS, lastTagType);
             for (int y = 0; y < columnsInfo.size(); y++) {
               Map thisColumn = (Map)columnsInfo.get(y);
               if (((String)thisColumn.get(CacheConstants.XML_TYPEATTRNAME)).equals(pureAttrName)) {
                 String columnName = (String)thisColumn.get(CacheConstants.DB_ATTRNAME);
                 columnAlias = columnAlias.append("." + columnName);
                 if (strTok.hasMoreTokens()) { //Illegal. An attribute should be the last term
                   throwCacheException("Cache-1001", null);
                 }
               }
             }
           }
         }
       } else if (isCollectionRef(lastTagTypeNS + CacheConstants.NS_SEP + lastTagType)) {
         //Here, the lastNode refers to a collection
         int index = getCollectionIndex(token);

         // The collection's item element must match name and namespace; the chain becomes
         // PKG.getItem(chain, n) with the step's index.
         Map thisColumn =
           DBUtil.getFeatureTypeComplexTags(lastTagTypeNS, lastTagType);
         String thisAttrName =
           (String)thisColumn.get(CacheConstants.XML_TYPEATTRNAME);
         String thisAttrNameNs =
           (String)thisColumn.get(CacheConstants.XML_TYPEATTRNAMENSURL);
         if ((thisAttrName.equals(name)) && (thisAttrNameNs.equals(typeNS))) {

           prevTagType = lastTagType;
           prevTagTypeNS = lastTagTypeNS;
           lastTagType =
               (String)thisColumn.get(CacheConstants.XML_TYPEATTRTYPE);
           lastTagTypeNS =
               (String)thisColumn.get(CacheConstants.XML_TYPEATTRTYPENSURL);
           String columnName =
             (String)thisColumn.get(CacheConstants.DBARRTYPE);
           attrName = thisAttrName;
           // Dots become underscores to key the array package lookup; the resulting type has no
           // dot, so isSimple treats it as simple for a following attribute step.
           columnDataType = columnName.replace('.', '_');
           String packageName =
             (String)DBUtil.getARRtypeNamePackageName().get(columnDataType);
           columnAlias =
               new StringBuffer(packageName + ".getItem(" + columnAlias.toString() + "," +
                                index + ")");
         }
       } else { //xpath document consists of more than one term
         //Here, the lastNode refers to a complex object
         List columnsInfo =
           Collections.singletonList(DBUtil.getFeatureTypeComplexTags(lastTagTypeNS,
                                                           lastTagType));
           
           logger.finest(lastTagTypeNS +" : "+ lastTagType);
           
         // The list holds the single complex-type map; on a match the field's column is appended
         // and its types become current.
         for (int i = 0; i < columnsInfo.size(); i++) {
           Map thisColumn = (Map)columnsInfo.get(i);
           String thisAttrName =
             (String)thisColumn.get(CacheConstants.XML_TYPEATTRNAME);
           String thisAttrNameNs =
             (String)thisColumn.get(CacheConstants.XML_TYPEATTRNAMENSURL);
           if ((thisAttrName.equals(name)) &&
               (thisAttrNameNs.equals(typeNS))) {
             prevTagType = lastTagType;
             prevTagTypeNS = lastTagTypeNS;
             lastTagType =
                 (String)thisColumn.get(CacheConstants.XML_TYPEATTRTYPE);
             lastTagTypeNS =
                 (String)thisColumn.get(CacheConstants.XML_TYPEATTRTYPENSURL);
             columnDataType =
                 (String)thisColumn.get(CacheConstants.DB_ATTRTYPE);
             attrName = thisAttrName;
             String columnName =
               (String)thisColumn.get(CacheConstants.DB_ATTRNAME);
             columnAlias = columnAlias.append("." + columnName);
           }

         }
       }
     }
    }
    // Steps that matched no metadata add nothing, so an unknown path can come back as just "t" or
    // a partial chain.
    return columnAlias.toString();
  }

  /**
   * Looks up the complex type named by uri, NS_SEP, name and returns true only when its
   * ISARRAYTYPE flag is exactly "Y"; a missing flag means no.
   */
  private static boolean isCollectionRef(String typeNameNS) {
    String typeNS = getNsUrlSegment(typeNameNS);
    String typeName = getNameSegment(typeNameNS);
   
      logger.finest("typeNameWithNs : " + typeNameNS);
   
   
      logger.finest("--------------------------------------");
   
   String result =
     (String)DBUtil.getFeatureTypeComplexTags(typeNS, typeName).get(CacheConstants.ISARRAYTYPE);
   if (result != null) {
     if (result.equals("Y")) {
       return true;
     }
   }
   return false;
  }

  /**
   * Parses the number between the first '[' and the first ']', e.g. "span[3]" gives 3; a step
   * without brackets or with a non-integer index throws.
   */
  private static int getCollectionIndex(String text) {
    String index =
      text.substring(text.indexOf('[') + 1, text.indexOf(']'));
    return new Integer(index).intValue();
  }

  /**
   * Same two modes as getLogicOpNode for the eleven OGC spatial operators. In child mode the
   * namespace test is made on the node passed in, the local name on its first element child, and
   * only that child is considered.
   */
  private static Node getSpatialOpNode(Node spatialFilterNode, boolean initial) {
    // initial true means the node itself is the operator; a node outside the OGC namespace falls
    // through to null.
    if (initial) {
      String localName = spatialFilterNode.getLocalName();
      if (spatialFilterNode.getNamespaceURI().equals(CacheConstants.OGC_URL)) {
        if (localName.equals(CacheConstants.BBOX_TAG) ||
            localName.equals(CacheConstants.BEYOND_TAG) ||
            localName.equals(CacheConstants.CONTAINS_TAG) ||
            localName.equals(CacheConstants.CROSSES_TAG) ||
            localName.equals(CacheConstants.DWITHIN_TAG) ||
            localName.equals(CacheConstants.DISJOINT_TAG) ||
            localName.equals(CacheConstants.EQUALS_TAG) ||
            localName.equals(CacheConstants.INTERSECTS_TAG) ||
            localName.equals(CacheConstants.OVERLAPS_TAG) ||
            localName.equals(CacheConstants.TOUCHES_TAG) ||
            localName.equals(CacheConstants.WITHIN_TAG)) {
          return spatialFilterNode;
        } else {
          return null;
        }
      }
    } else {
      NodeList childNodes = spatialFilterNode.getChildNodes();
      for (int i = 0; i < childNodes.getLength(); i++) {
        Node thisNode = childNodes.item(i);
        if (isNotWSNode(thisNode)) {
          String localName = thisNode.getLocalName();
          if (spatialFilterNode.getNamespaceURI().equals(CacheConstants.OGC_URL)) {
            if (localName.equals(CacheConstants.BBOX_TAG) ||
                localName.equals(CacheConstants.BEYOND_TAG) ||
                localName.equals(CacheConstants.CONTAINS_TAG) ||
                localName.equals(CacheConstants.CROSSES_TAG) ||
                localName.equals(CacheConstants.DWITHIN_TAG) ||
                localName.equals(CacheConstants.DISJOINT_TAG) ||
                localName.equals(CacheConstants.EQUALS_TAG) ||
                localName.equals(CacheConstants.INTERSECTS_TAG) ||
                localName.equals(CacheConstants.OVERLAPS_TAG) ||
                localName.equals(CacheConstants.TOUCHES_TAG) ||
                localName.equals(CacheConstants.WITHIN_TAG)) {
              return thisNode;
            }
          }
          // Returning here ends the scan at the first element child, matched or not.
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Maps an OGC spatial operator name to an SDO function: BBOX, Intersects and Disjoint use
   * SDO_ANYINTERACT, with Disjoint negated by the caller, and Contains and Within use SDO_RELATE
   * with a separately bound mask. Unmapped names raise Cache-1002.
   */
  private static String getSpatialDBOp(String filterType) throws
      CacheException {
    if (filterType.equals(CacheConstants.BBOX_TAG))
      return "SDO_ANYINTERACT";
    else if (filterType.equals(CacheConstants.EQUALS_TAG))
      return "SDO_EQUAL";
    else if (filterType.equals(CacheConstants.CONTAINS_TAG))
      return "SDO_RELATE";
    else if (filterType.equals(CacheConstants.CROSSES_TAG))
      return "SDO_OVERLAPBDYDISJOINT";
    else if (filterType.equals(CacheConstants.DISJOINT_TAG))
      return "SDO_ANYINTERACT";
    else if (filterType.equals(CacheConstants.INTERSECTS_TAG))
      return "SDO_ANYINTERACT";
    else if (filterType.equals(CacheConstants.OVERLAPS_TAG))
      return "SDO_OVERLAPS";
    else if (filterType.equals(CacheConstants.TOUCHES_TAG))
      return "SDO_TOUCH";
    else if (filterType.equals(CacheConstants.WITHIN_TAG))
      return "SDO_RELATE";
    throwCacheException("Cache-1002", null);
    return null;
  }




	/**
	 * Walks the property path with the same step rules as generateColumnAlias and returns true as
	 * soon as a step lands on a column or attribute whose database type contains ".XMLTYPE"; it
	 * returns false when the walk ends without one. A non-XML attribute step followed by further
	 * steps raises Cache-1001.
	 */
	public static boolean isXmlColType(List nameSpaceDefnList, String fetureTypeName, String propertyName, Hashtable nsUriCache, Node operationNode)  throws CacheException {

		StringTokenizer st = new StringTokenizer(propertyName,"/");

		boolean first = true;
		String attrName = null;
		String attrType = null;
		String attrTypeNsUrl = null;
		String dataType = null;
		String gParentTypeName = null;
		String gParentNamespaceUrl = null;
		Object attTypeObject = null;

		// Normalised [prefix, uri] entries are used only for the prefix check on the feature-type
		// step.
		ArrayList cacheNSDefnList = populateNameSpaceDefnList(nameSpaceDefnList);
		boolean first1 = true;
		// depth of the current token below the feature type
		int level = 0;
		logger.finest("propertyNamePath :" + propertyName);

		while (st.hasMoreTokens()) {

			String tok = st.nextToken();
			logger.finest("item : " +tok);

			String tokNsUri = tok;
			tokNsUri = getNsUrlSegment( getFullyQualifiedPropertyName(tokNsUri,cacheNSDefnList,nsUriCache,operationNode));

			logger.finest("itemNS : " + tokNsUri);

			// Unresolvable steps default to the feature type's namespace, as in the other walkers.
			if ( tokNsUri == null) {
				tokNsUri = getNsUrlSegment(fetureTypeName);
			}

			String tokLocal = getNameSegment(getFullyQualifiedPropertyName(tok,cacheNSDefnList,nsUriCache,operationNode));
			

			// first1 is cleared only when a feature-type step is found and skipped.
			if ( first1 && trimNS(tok).equals(getNameSegment(fetureTypeName)) ) {

				if ( tok.indexOf(":") > -1 ) {

					String nsAlias = tok.substring(0,tok.indexOf(":"));

					Object obj = null;
					if ( cacheNSDefnList != null ) {
						for ( int i = 0; i < cacheNSDefnList.size(); i++ ) {

							obj = (Object)cacheNSDefnList.get(i);
							String[] elem = (String[])obj;

							// Cache-1001 is raised when the filter binds the feature type's
							// namespace to another prefix and the step's prefix is not declared at
							// the operation node.
							if ( elem[1].equals(getNsUrlSegment(fetureTypeName)) && ! ( elem[0].equals("xmlns") ) ) {	

								if ( !(elem[0].equals(nsAlias)) ) {
									if ( WFSProcessor.resolveNSValue(nsUriCache,operationNode, "xmlns:" + nsAlias) == null ) {
										WFSUtil.throwCacheException("Cache-1001",null);
									}

								}

							}

						} //end-for loop nsDefnList
					}

				} // end if for namespace alias check
				first1 = false;
				continue;
			} //end-if root level fetureTypeName test condition

			if (first) {

				level = 1;

				// A first-level attribute is an XML column only if its feature column is XMLType.
				if(isAttribute(tok)) { //Attr test

					String tok0 = tok.substring(1);
					List list = DBUtil.getFeatureAtts( DBUtil.getID( fetureTypeName ));
						
					for (int i = 0; i < list.size(); i++) {
						Map map = (Map)list.get(i);

						if(((String)map.get(CacheConstants.ATTRNAME)).equals(tok0)) {		
							String colType = (String)map.get(CacheConstants.COLUMN_DATA_TYPE);
							if(colType.toUpperCase().indexOf(".XMLTYPE") > -1) {
								return true;
							}
							else {
								// continue only advances the inner loop; with no tokens left, the
								// outer loop then ends and false is returned.
								if(!st.hasMoreTokens()) {
									continue;
								}
								else {
									WFSUtil.throwCacheException("Cache-1001",null);
								}
							}

						}

					}

				}

				else { //simple prop test

					// Tags are looked up by feature type id and namespace, and each matching tag's
					// column type is tested for XMLType.
					List list = DBUtil.getFeatureTypeTags( DBUtil.getID( fetureTypeName ), getNsUrlSegment(fetureTypeName) );
					

					for (int i = 0; i < list.size(); i++) {
						Map map = (Map)list.get(i);

						String attrName0 = (String)map.get(CacheConstants.ATTRNAME);
						String attrNsUrl0 = (String)map.get(CacheConstants.ATTRNAMENSURL);

						if( (attrName0.equals(tokLocal)) && (attrNsUrl0.equals(tokNsUri)) ) {
							gParentTypeName = attrType;
							gParentNamespaceUrl = attrTypeNsUrl;

							attrType = (String)map.get(CacheConstants.ATTRTYPE);
							attrTypeNsUrl = (String)map.get(CacheConstants.ATTRTYPENSURL);
							dataType = (String)map.get(CacheConstants.COLUMN_DATA_TYPE);
							attrName = attrName0;				

							String colType = dataType;
							if(colType.toUpperCase().indexOf(".XMLTYPE") > -1) {
								return true;
							}
						}

					}

				}
			}

			else {

				level++;

				if ( isAttribute(tok) ) { //for complex types cases

					// An attribute directly under a top-level property: a simple column looks at
					// the tag's own attributes, a complex one at its type's attributes.
					if ( level == 2 ) { //attribute of a top level property

						if (WFSUtil.isSimple(dataType)) { 
							String tokAttName = tok.substring(1);
							List list = DBUtil.getFeatureTypeComplexTagsAttrs( getNsUrlSegment(fetureTypeName), getNameSegment(fetureTypeName),attrName);
							

							for (int i = 0; i < list.size(); i++) {
								Map map = (Map)list.get(i);

								if(((String)map.get(CacheConstants.ATTRNAME)).equals(tokAttName)) {
									String colType = (String)map.get(CacheConstants.COLUMN_DATA_TYPE);
									if(colType.toUpperCase().indexOf(".XMLTYPE") > -1) {
										return true;
									}
									else {
										if(!st.hasMoreTokens()) {
											continue;
										}
										else {
											WFSUtil.throwCacheException("Cache-1001",null);
										}
									}	
								}

							}

						}
						else {

							String tokAttName = tok.substring(1);
							List list = DBUtil.getFeatureTypeComplexTagsAttrs( attrTypeNsUrl, attrType);
							

							for (int i = 0; i < list.size(); i++) {
								Map map = (Map)list.get(i);
								if(((String)map.get(CacheConstants.ATTRNAME)).equals(tokAttName)) {
									String colType = (String)map.get(CacheConstants.DB_ATTRTYPE);
									if(colType.toUpperCase().indexOf(".XMLTYPE") > -1) {
										return true;
									}
									else {
										if(!st.hasMoreTokens()) {
											continue;
										}
										else {
											WFSUtil.throwCacheException("Cache-1001",null);
										}
									}

								}
							}
						}
					}
					else {

						// Deeper attributes of a simple value are found on the grandparent type,
						// keyed by the value's tag name.
						if (WFSUtil.isSimple(dataType)) { 
							String tokAttName = tok.substring(1);
							List list = DBUtil.getFeatureTypeComplexTagsAttrs( gParentNamespaceUrl, gParentTypeName,attrName);
							

							for (int i = 0; i < list.size(); i++) {
								Map map = (Map)list.get(i);
								if(((String)map.get(CacheConstants.ATTRNAME)).equals(tokAttName)) {
									String colType = (String)map.get(CacheConstants.DB_ATTRTYPE);
									if(colType.toUpperCase().indexOf(".XMLTYPE") > -1) {
										return true;
									}
									else {
										if(!st.hasMoreTokens()) {
											continue;
										}
										else {
											WFSUtil.throwCacheException("Cache-1001",null);
										}
									}

								}
							}

						}
						else {
							String tokAttName = tok.substring(1);
							List list = DBUtil.getFeatureTypeComplexTagsAttrs( attrTypeNsUrl, attrType);
							

							for (int i = 0; i < list.size(); i++) {
								Map map = (Map)list.get(i);
								if(((String)map.get(CacheConstants.ATTRNAME)).equals(tokAttName)) {
									String colType = (String)map.get(CacheConstants.DB_ATTRTYPE);
									if(colType.toUpperCase().indexOf(".XMLTYPE") > -1) {
										return true;
									}
									else {
										if(!st.hasMoreTokens()) {
											continue;
										}
										else {
											WFSUtil.throwCacheException("Cache-1001",null);
										}
									}

								}
							}
						}

					}
				}

				else if ( isCollectionRef(attrTypeNsUrl + CacheConstants.NS_SEP + attrType) ) {

					// A collection step moves to the item type and answers true if the item column
					// is XMLType.
					Map map = DBUtil.getFeatureTypeComplexTags(attrTypeNsUrl,attrType);
						
					String attTypeName = (String)map.get(CacheConstants.XML_TYPEATTRNAME);
					String attTypeNSUrl = (String)map.get(CacheConstants.XML_TYPEATTRNAMENSURL);

					if( (attTypeName.equals(tokLocal)) && (attTypeNSUrl.equals(tokNsUri)) ) {
						gParentTypeName = attrType;
						gParentNamespaceUrl = attrTypeNsUrl;

						attrType = (String)map.get(CacheConstants.XML_TYPEATTRTYPE);
						attrTypeNsUrl = (String)map.get(CacheConstants.XML_TYPEATTRTYPENSURL);
						dataType = (String)map.get(CacheConstants.DB_ATTRTYPE);

						attrName = attTypeName;				

						String colType = dataType;
						if(colType.toUpperCase().indexOf(".XMLTYPE") > -1) {
							return true;
						}					
					}

				}

				else {

					List list = Collections.singletonList(DBUtil.getFeatureTypeComplexTags(attrTypeNsUrl,attrType));
						 
					for (int i = 0; i < list.size(); i++) {
						Map map = (Map)list.get(i);
						String attTypeName = (String)map.get(CacheConstants.XML_TYPEATTRNAME);
						String attTypeNSUrl = (String)map.get(CacheConstants.XML_TYPEATTRNAMENSURL);

						// Null-safe comparison, so a complex type without item metadata simply
						// does not match.
						if( (  (attTypeName != null) &&  (attTypeName.equals(tokLocal) )  ) && ( (attTypeNSUrl != null) && (attTypeNSUrl.equals(tokNsUri)) ) ){
						
							gParentTypeName = attrType;
							gParentNamespaceUrl = attrTypeNsUrl;

							attrType = (String)map.get(CacheConstants.XML_TYPEATTRTYPE);
							attrTypeNsUrl = (String)map.get(CacheConstants.XML_TYPEATTRTYPENSURL);
							dataType = (String)map.get(CacheConstants.DB_ATTRTYPE);

							attrName = attTypeName;				

							String colType = dataType;
							if(colType.toUpperCase().indexOf(".XMLTYPE") > -1) {

								return true;
							}							

						}						 
					}
				}
			}
				// Cleared at the end of every pass, including the one that skipped the
				// feature-type step, so the next step is treated as nested.
				first = false;
			} //end while

			return false;
	}


		/**
		 * Splits a feature id on PK_SEPARATOR_VAL and turns the i-th token into a bind value of
		 * the i-th key type. Character keys give strings; numeric keys give oracle.sql.NUMBER,
		 * Integer, BigInteger, Float, Double or BigDecimal; date and time keys give a Timestamp
		 * parsed by DateUtil. With INTEGER and VARCHAR keys, tokens "7" and "A" give Integer 7 and
		 * "A".
		 */
		private static void getBindParamValue(String paramValue, List<Integer> Typelist, List<CacheItem> paramList) throws SQLException, CacheException {
			try {
			StringTokenizer st = new StringTokenizer(paramValue,CacheConstants.PK_SEPARATOR_VAL);
	
			// One item is added per key type, in key order, matching the key placeholders written
			// by generateWhereClause.
			for(int i =0; i < (Typelist.size()); i++) {
				int type = ((Integer)Typelist.get(i)).intValue();
			
				CacheItem item = new CacheItem();
				item.setType(type);
	
				if(type == Types.VARCHAR)	 {
					item.setContent(st.nextToken());
				}
				else if(type == Types.CHAR)	 {
					item.setContent(st.nextToken());
				}
				else if(type == Types.NUMERIC) {
					NUMBER num = new NUMBER(st.nextToken());
					item.setContent(num);
				}	
				else if(type == Types.INTEGER) {
					Integer n = Integer.valueOf(st.nextToken());
					item.setContent(n);
				}
				else if(type == Types.BIGINT) {
					BigInteger bigNum = new BigInteger(st.nextToken());
					item.setContent(bigNum);
				}
				else if(type == Types.FLOAT) {
					float flt = Float.valueOf(st.nextToken()).floatValue();
					item.setContent(flt);
				}
				else if(type == Types.DOUBLE) {
					double dbl = Double.valueOf(st.nextToken()).doubleValue();
					item.setContent(dbl);
				}
				else if(type == Types.REAL) {
					BigDecimal bigDecimal = new BigDecimal(st.nextToken());
					item.setContent(bigDecimal);
				}	
				else if(type == Types.DECIMAL) {
					BigDecimal bigDecimal = new BigDecimal(st.nextToken());
					item.setContent(bigDecimal);
				}				
				// -101 and -102 are Oracle's TIMESTAMP WITH TIME ZONE and WITH LOCAL TIME ZONE
				else if(type == Types.DATE || type == Types.TIMESTAMP || type == -101 || type == -102 || type == Types.TIME ) {
					// DateUtil parses the token to a Date, and a Timestamp carrying the same
					// millisecond instant is bound.
					Date date = DateUtil.parse(st.nextToken());
					Timestamp timestamp = new Timestamp(date.getTime());
					item.setContent(timestamp);
				}
			
				paramList.add(item);
			}
		} catch(DateException de) {
					// A date parse failure is reported as Cache-1006; other parse failures
					// propagate unchanged.
					WFSUtil.throwCacheException("Cache-1006",de);
		}
	
	}


	/**
	 * Steps starting with '@' name XML attributes; null does not.
	 */
	static boolean isAttribute(String tok) {

		if ( tok == null ) {
			return false;
		} else if (tok.startsWith("@")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when every element child is an ogc:FeatureId or ogc:GmlObjectId, and also when there
	 * are none; false at the first other element. Seeing both kinds raises WFS-1056.
	 */
	private static boolean isFeatureIdList(Node node) throws WFSException{
		boolean gmlObjectId = false;
		boolean featureId = false;
		NodeList childNodes = node.getChildNodes();

		Node elemNode = null;
		for(int i = 0; i < childNodes.getLength(); i++) {
			elemNode = childNodes.item(i);
			if (isNotWSNode(elemNode)){
				// The nested tests reject a child only if it is neither a FeatureId nor a
				// GmlObjectId in the OGC namespace.
				if (!elemNode.getNamespaceURI().equals(CacheConstants.OGC_URL) || !(elemNode.getLocalName().equals(CacheConstants.FEATUREID_TAG)) ) {
					if (!elemNode.getNamespaceURI().equals(CacheConstants.OGC_URL) || !(elemNode.getLocalName().equals(CacheConstants.GMLOBJECTID_TAG)) ) {
						return false;
					}
				}
				if (elemNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && (elemNode.getLocalName().equals(CacheConstants.GMLOBJECTID_TAG)) )
					gmlObjectId = true;
				if (elemNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && (elemNode.getLocalName().equals(CacheConstants.FEATUREID_TAG)) )
				    featureId = true;
				// The mix check runs after each child, so the exception is raised as soon as the
				// second kind appears.
				if (gmlObjectId && featureId)
					throw new WFSException("WFS-1056", null, "All of the <_Id> elements in a <Filter> must be either GmlObjectIds or FeatureIds", null);
			}
		}
	return true;
	}


	/**
	 * False for comments and for text nodes that are null or whitespace-only; every other node
	 * type, including elements and CDATA sections, counts as content.
	 */
	static boolean isNotWSNode(Node node) {

		int type = node.getNodeType(); 

		if ( type == Node.TEXT_NODE ) {
			String txt = node.getNodeValue();
			if ( ( txt == null ) || ( txt.trim().length() == 0 ) ) {
				return false;
			} else {
				return true;
			}
		}

		else if ( type == Node.COMMENT_NODE) {
			return false;
		}

		else {
			return true;
		}
	}


	/**
	 * Case-insensitive exact match of VARCHAR2, CHAR or NVARCHAR2; length-qualified names such as
	 * "VARCHAR2(30)" do not match.
	 */
	private static boolean isDBTypeChar(String dataType) {

		if ( dataType.equalsIgnoreCase("varchar2") ||
				dataType.equalsIgnoreCase("char") || 
				dataType.equalsIgnoreCase("nvarchar2") ) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Case-insensitive exact match of NUMBER, INTEGER or FLOAT; "NUMBER(10)" does not match.
	 */
	private static boolean isDBTypeNumber(String dataType) {

		if ( dataType.equalsIgnoreCase("number") ||
				dataType.equalsIgnoreCase("integer") ||
				dataType.equalsIgnoreCase("float") ) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isDBTypeTS(String dataType) {

		// True for DATE in any case and for any type text containing "timestamp(" or "TIMESTAMP(",
		// e.g. "TIMESTAMP(6) WITH TIME ZONE"; a bare "TIMESTAMP" without parentheses is not
		// matched.
		if ( dataType.indexOf("timestamp(") < 0 && dataType.indexOf("TIMESTAMP(") < 0 && !(dataType.equalsIgnoreCase("DATE"))) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Exact, case-sensitive schema type name "string"; "String" or "xsd:string" do not match.
	 */
	private static boolean isXMLTypeString(String dataType) {

		if (dataType.equals("string")) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Integer and boolean schema types are both bound as numbers, so a boolean literal must be
	 * numeric text.
	 */
	private static boolean isXMLTypeInteger(String dataType) {

		if ( dataType.equals("integer") || dataType.equals("boolean") ){
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Exact schema type name "double"; "float" and "decimal" do not match.
	 */
	private static boolean isXMLTypeDouble(String dataType) {

		if ( dataType.equals("double") ) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Messages for the Cache-10xx keys, filled once in the static initializer and read by
	 * throwCacheException.
	 */
	static private Map<String, String> exceptionMessageBundle = new HashMap<String, String>();
	static {
		
		exceptionMessageBundle.put("Cache-1001","Invalid propertyName in the filter condition");
		exceptionMessageBundle.put("Cache-1002","Invalid spatial operator name");
		exceptionMessageBundle.put("Cache-1003","Exception in WFS processor during insert");
		exceptionMessageBundle.put("Cache-1004","Exception in WFS processor during update");
		exceptionMessageBundle.put("Cache-1005","Exception in WFS processor during delete");
		exceptionMessageBundle.put("Cache-1006","Exception during date processing");
		exceptionMessageBundle.put("Cache-1007","Exception during gml processing");
		exceptionMessageBundle.put("Cache-1008","Exception during index processing");
		exceptionMessageBundle.put("Cache-1009","Unsupported expression type in filter condition");
		exceptionMessageBundle.put("Cache-1010","Exception raised during processing filter condition");
		exceptionMessageBundle.put("Cache-1011","The feature contains multiple spatial properties and the PropertyName must be specified in the WFS request");
	}



	/**
	 * Always throws, so statements after a call, such as a trailing return null, are never
	 * reached; an unknown key gives a null message.
	 */
	private static void throwCacheException(String key, Exception e) throws CacheException {
		String value = (String)exceptionMessageBundle.get(key);
		throw new CacheException(key, value,e);
	}



    /**
     * Generate the Update string for feature Fragments
     * @param ns - List of Namespace definitions
     * @param typeName - qualified feature type name
     * @param propertyNamePath - '/' seprated element names
     * @return The Update string corresponding to the given propertyNamePath
     * @throws CacheException - if the path does not fit the feature type
     */
    public static String generateUpdateStr(List ns, String typeName, String propertyNamePath,
        ArrayList contentItems, ArrayList pathItems, Hashtable nsTable, Node node, Node extraNode) throws CacheException {
        // Walks the path with the same step rules as generateColumnAlias and builds "t.COLUMN"
        // chains as the target of an update assignment; an XMLType column ends the walk with an
        // updateXML assignment instead.
        StringTokenizer st = new StringTokenizer(propertyNamePath, "/");
        logger.finest("propertyNamePath : " + propertyNamePath);

        StringBuffer updateStr = new StringBuffer("t");
        boolean firstTokenFound = true;
        String tagType = null;
        String tagTypeNS = null;
        String colDataType = null;
        String attrName = null;
        String lastTagType = null;
        String lastTagTypeNS = null;
        // propertyNamePathSegment collects the consumed raw steps so the rest of the path can be
        // passed to updateXML.
        String propertyNamePathSegment = "";
        boolean firstTagFound = true;

        // Normalised [prefix, uri] entries are used only for the prefix-conflict check on the
        // feature-type step.
        ArrayList<String[]> nList = populateNameSpaceDefnList(ns);
        boolean foundRoot = false;
        int pathDepth = 0;
        while(st.hasMoreTokens()) {
            String pathElem = st.nextToken();
            if(firstTagFound == true) {
                propertyNamePathSegment = propertyNamePathSegment + pathElem;
                firstTagFound = false;
            } else {
                propertyNamePathSegment = propertyNamePathSegment + "/" + pathElem;
            }
            String pathElemNS = getNsUrlSegment(getFullyQualifiedPropertyName(pathElem, nList, nsTable, node));
            if (pathElemNS == null) {
                pathElemNS = getNsUrlSegment(typeName);
            }
            String pathElemName = getNameSegment(getFullyQualifiedPropertyName(pathElem, nList, nsTable, node));
            // Once the feature-type step has been skipped, later steps are not compared with the
            // feature type name again.
            if(foundRoot != true) {
                String RootName = getNameSegment(typeName);
                String RootNameNS = getNsUrlSegment(typeName);
                if(trimNS(pathElem).equals(RootName)) {
                    if(pathElem.indexOf(":") > -1) {
                        String pathElemPrefix = pathElem.substring(0, pathElem.indexOf(":"));
                        //check for conflict
                        if(nList != null) {
                            for(int count1 = 0; count1 < nList.size(); count1++) {
                                String[] nAttr = (String[])nList.get(count1);
                                // Cache-1001 is raised when the filter binds the type's namespace
                                // to another prefix and the step's prefix is undeclared at the
                                // node.
                                if(nAttr[1].equals(RootNameNS) && (!nAttr[0].equals("xmlns")) && (!nAttr[0].equals(pathElemPrefix))) {
                                    if(WFSProcessor.resolveNSValue(nsTable, node, "xmlns:" + pathElemPrefix) == null)
                                        throwCacheException("Cache-1001", null);
                                }
                            }
                        }
                    }
                    foundRoot = true;
                    continue;
                }
            }
            if(firstTokenFound == true) {
                logger.finest("First Path Segment: " + pathElem);
                pathDepth = 1;
                // A first-level attribute maps to a feature column and must be the last step.
                if(isAttribute(pathElem)) {
                    String attrName1 = pathElem.substring(1);
                    List rList = DBUtil.getFeatureAtts(typeName);
                    for(int count1 = 0; count1<rList.size(); count1++) {
                        Map returnMap = (Map)rList.get(count1);
                        String ATTRNAMETemp = (String)returnMap.get(CacheConstants.ATTRNAME);
                        if(ATTRNAMETemp.equals(attrName1)) {
                            String COLUMNNAME = (String)returnMap.get(CacheConstants.COLUMNNAME);
                            updateStr.append("." + COLUMNNAME);
                            if(st.hasMoreTokens()) {
                                throwCacheException("Cache-1001", null);
                            }

                        }
                    }
                } else {
                    logger.finest("typeName : " + typeName);
                    logger.finest("itemName : " + pathElemName);
                    logger.finest("itemNameNs : " + pathElemNS);

                    // The first-level tag must match name and namespace; its column is appended
                    // and its types become current.
                    List templ = DBUtil.getFeatureTypeTags(typeName);
                    for(int count1 = 0; count1<templ.size(); count1++) {
                        Map tempm = (Map)templ.get(count1);
                        String currType = (String)tempm.get(CacheConstants.ATTRNAME);
                        String currTypeNS = (String)tempm.get(CacheConstants.ATTRNAMENSURL);
                        logger.finest("attrName : " + currType);
                        logger.finest("attrNameNs : " + currTypeNS);
                        if(currType.equals(pathElemName) && currTypeNS.equals(pathElemNS)) {
                            lastTagType = tagType;
                            lastTagTypeNS = tagTypeNS;
                            tagType = (String)tempm.get(CacheConstants.ATTRTYPE);
                            tagTypeNS = (String)tempm.get(CacheConstants.ATTRTYPENSURL);
                            colDataType = (String)tempm.get(CacheConstants.COLUMN_DATA_TYPE);
                            attrName = currType;
                            String COLUMNNAME = (String)tempm.get(CacheConstants.COLUMNNAME);
                            updateStr.append("." + COLUMNNAME);

                            // Reaching an XMLType column ends the walk: the remaining path plus
                            // "/text()" is added to contentItems and the namespace declarations to
                            // pathItems. For path "p/info/name" with p in column P, the content
                            // item is "/info/name/text()" and the result is "t.P =  updateXML(t.P,
                            // ?, null, ?) ".
                            if(colDataType.toUpperCase().indexOf(".XMLTYPE") > -1) {
                                CacheItem cit = new CacheItem();
                                cit.setType(12);
                                cit.setContent(getSuffix(propertyNamePath, propertyNamePathSegment) + "/text()");
                                contentItems.add(cit);
                                
                                CacheItem pit = new CacheItem();
                                pit.setType(12);
                                pit.setContent(getPathNS(ns));
                                pathItems.add(pit);
                                // extraNode decides the middle argument of updateXML: a third
                                // placeholder when present, a literal null otherwise.
                                if(extraNode != null){
                                    return updateStr.toString() + " =  updateXML(" + updateStr.toString() + ", ?, ?, ?) ";
                                } else {
                                    return updateStr.toString() + " =  updateXML(" + updateStr.toString() + ", ?, null, ?) ";
                                }                                
                            }
                            logger.finest("lastTagTypeNS : " + tagTypeNS);
                            logger.finest("lastTagType : " + tagType);
                        }
                    }
                }
            }

            else {
                // Depth counts the steps after the first real one, so 2 means a direct child of a
                // top-level property.
                pathDepth++;

                if(isAttribute(pathElem)) {
                    if(pathDepth == 2) {

                        if(isSimple(colDataType)) {
                            String attrName1 = pathElem.substring(1);
                            // For a simple tag the attribute column is looked up with
                            // getFeatureTypeTag by tag name, and the chain is reset to "t" before
                            // it is appended.
                            List l = Collections.singletonList(DBUtil.getFeatureTypeTag(typeName, attrName));
                            for(int count1 = 0; count1<l.size(); count1++) {
                                Map returnMap = (Map)l.get(count1);
                                String ATTRNAMETemp = (String)returnMap.get(CacheConstants.ATTRNAME);
                                if(ATTRNAMETemp.equals(attrName1)) {
                                    String COLUMNNAME = (String)returnMap.get(CacheConstants.COLUMNNAME);
                                    // The cut starts at the first '.', removing every column
                                    // appended so far before the attribute column.
                                    updateStr = updateStr.delete(updateStr.toString().indexOf("."), updateStr.length());

                                    updateStr.append("." + COLUMNNAME);
                                    if(st.hasMoreTokens()) {
                                        throwCacheException("Cache-1001", null);
                                    }
                                }
                            }
                        } else {
                            // attribute of a complex element
                            String attrName1 = pathElem.substring(1);
                            // A complex column stores the attribute as a field of its object type.
                            List l = DBUtil.getFeatureTypeComplexTagsAttrs(tagTypeNS, tagType);
                            for(int count1 = 0; count1<l.size(); count1++) {
                                Map returnMap = (Map)l.get(count1);
                                String ATTRNAMETemp = (String)returnMap.get(CacheConstants.XML_TYPEATTRNAME);
                                if(ATTRNAMETemp.equals(attrName1)) {
                                    String COLUMNNAME = (String)returnMap.get(CacheConstants.DB_ATTRNAME);
                                    updateStr.append("." + COLUMNNAME);
                                    if(st.hasMoreTokens()) {
                                        throwCacheException("Cache-1001", null);
                                    }

                                }
                            }


                        }
                    }
                    // attribute deeper in the path
                    else {
                        if(isSimple(colDataType)) {
                            String attrName1 = pathElem.substring(1);
                            // Deeper attributes of a simple value are found on the parent type,
                            // keyed by the value's tag name.
                            List l1 = DBUtil.getFeatureTypeComplexTagsAttrs(lastTagTypeNS, lastTagType, attrName);
                            for(int count1 = 0; count1<l1.size(); count1++) {
                                Map returnMap = (Map)l1.get(count1);
                                String ATTRNAMETemp = (String)returnMap.get(CacheConstants.XML_TYPEATTRNAME);
                                if(ATTRNAMETemp.equals(attrName1)) {
                                    String COLUMNNAME = (String)returnMap.get(CacheConstants.DB_ATTRNAME);
                                    updateStr.append("." + COLUMNNAME);
                                    if(st.hasMoreTokens()) {
                                        throwCacheException("Cache-1001", null);
                                    }
                                }
                            }
                        } else {
                            String attrName1 = pathElem.substring(1);
                            List l1 = DBUtil.getFeatureTypeComplexTagsAttrs(tagTypeNS, tagType);
                            for(int count1 = 0; count1<l1.size(); count1++) {
                                Map returnMap = (Map)l1.get(count1);
                                String ATTRNAMETemp = (String)returnMap.get(CacheConstants.XML_TYPEATTRNAME);
                                if(ATTRNAMETemp.equals(attrName1)) {
                                    String COLUMNNAME = (String)returnMap.get(CacheConstants.DB_ATTRNAME);
                                    updateStr.append("." + COLUMNNAME);
                                    if(st.hasMoreTokens()) {
                                        throwCacheException("Cache-1001", null);
                                    }
                                }
                            }
                        }
                    }
                } else {

                    // A collection step wraps the chain as PKG.getItem(chain, n), using the
                    // package DBUtil maps to the underscored array type name.
                    if(isCollectionRef(tagTypeNS + CacheConstants.NS_SEP + tagType)) {
                        int index = getCollectionIndex(pathElem);
                        // collection element: wrap the path in the array package's getItem call
                        Map tv = (Map)DBUtil.getFeatureTypeComplexTags(tagTypeNS, tagType);
                        String itemName = (String)tv.get(CacheConstants.XML_TYPEATTRNAME);
                        String itemNameNs = (String)tv.get(CacheConstants.XML_TYPEATTRNAMENSURL);
                        if(itemName.equals(pathElemName) && itemNameNs.equals(pathElemNS)) {
                            lastTagType = tagType;
                            lastTagTypeNS = tagTypeNS;
                            tagType = (String)tv.get(CacheConstants.XML_TYPEATTRTYPE);
                            tagTypeNS = (String)tv.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                            String colType = (String)tv.get(CacheConstants.DBARRTYPE);
                            attrName = itemName;
                            colDataType = colType.replace('.', '_');
                            String pkgName =
                                (String)DBUtil.getARRtypeNamePackageName().get(colDataType);
                            updateStr = new StringBuffer(pkgName + ".getItem(" + updateStr.toString() + "," + index + ")");
                        }
                    } else {
                        // A nested object step appends the field's column and may switch to
                        // updateXML if that field is XMLType.
                        List l = Collections.singletonList(DBUtil.getFeatureTypeComplexTags(tagTypeNS, tagType));
                        logger.finest(tagTypeNS + " : " + tagType);
                        for(int count1 = 0; count1<l.size(); count1++) {

                            Map returnMap = (Map)l.get(count1);
                            String ATTRNAMETemp = (String)returnMap.get(CacheConstants.XML_TYPEATTRNAME);
                            String ATTRNAMENSURLTemp = (String)returnMap.get(CacheConstants.XML_TYPEATTRNAMENSURL);
                            if(ATTRNAMETemp.equals(pathElemName) && ATTRNAMENSURLTemp.equals(pathElemNS)) {
                                lastTagType = tagType;
                                lastTagTypeNS = tagTypeNS;
                                tagType = (String)returnMap.get(CacheConstants.XML_TYPEATTRTYPE);
                                tagTypeNS = (String)returnMap.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                                colDataType = (String)returnMap.get(CacheConstants.DB_ATTRTYPE);
                                attrName = ATTRNAMETemp;
                                String COLUMNNAME = (String)returnMap.get(CacheConstants.DB_ATTRNAME);
                                updateStr.append("." + COLUMNNAME);
                                if(colDataType.toUpperCase().indexOf(".XMLTYPE") > -1) {
                                    CacheItem cit = new CacheItem();
                                    cit.setType(12);
                                    cit.setContent(getSuffix(propertyNamePath, propertyNamePathSegment) + "/text()");
                                    contentItems.add(cit);
                                    
                                    CacheItem pit = new CacheItem();
                                    pit.setType(12);
                                    pit.setContent(getPathNS(ns));
                                    pathItems.add(pit);
                                    if(extraNode != null){
                                        return updateStr.toString() + " =  updateXML(" + updateStr.toString() + ", ?, ?, ?) ";
                                    } else {
                                        return updateStr.toString() + " =  updateXML(" + updateStr.toString() + ", ?, null, ?) ";
                                    }
                                }
                            }
                        }
                    }

                }
            }
            // Cleared after every processed step, so only the first real step uses the
            // feature-level lookups.
            firstTokenFound = false;

        }

        // Without an XMLType column the result is the bare column chain, e.g. "t.A.B", with no
        // assignment.
        return updateStr.toString();
    }

    /**
     * Builds " order by  " followed by comma-separated entries, each a column chain or
     * extractValue expression plus its checked direction; null when the query has no order paths.
     * Paths, directions and nodes are read at the same index, so the three lists must line up: two
     * paths might give " order by   t.A ASC ,  t.B ".
     */
    public static String generateOrderClause(Query qry, String typeName, List ns, Hashtable nsTable) throws CacheException {
        if(qry.getOrderPaths() == null)
            return null;

        StringBuilder oBuf = new StringBuilder(" order by  ");
        for(int i = 0; i < qry.getOrderPaths().size(); i++) {
            String orderElem = (String)qry.getOrderPaths().get(i);
            // The direction is validated before the path is resolved, so a bad direction fails
            // fast with Cache-1001.
            String orderDir = sortDirection((String)qry.getOrderVals().get(i));
            Node propNode = (Node)qry.getOrderPathNodes().get(i);

            if(i > 0)
                oBuf.append(" , ");
            // xmltype paths get their own alias form
            boolean xmltypePath = isXmlColType(ns, typeName, orderElem, nsTable, propNode);
            // XMLType-backed paths order by the extracted text; other paths order by the column
            // chain.
            if(xmltypePath) {
                oBuf.append(" ").append(generateXmlTypeColumnAlias(ns, typeName, orderElem, nsTable, propNode)).append(" ").append(orderDir);

            } else
                oBuf.append(" ").append(generateColumnAlias(ns, typeName, orderElem, nsTable, propNode)).append(" ").append(orderDir);
        }
        return oBuf.toString();
    }

    /**
     * Blank or null gives no direction keyword; ASC or DESC in any case is returned trimmed as
     * written; anything else raises Cache-1001, so only those two keywords reach the SQL.
     */
    private static String sortDirection(String dir) throws CacheException {
        if(dir == null || dir.trim().length() == 0)
            return "";
        String d = dir.trim();
        if(d.equalsIgnoreCase("ASC") || d.equalsIgnoreCase("DESC"))
            return d;
        throwCacheException("Cache-1001", null);
        return "";
    }

    /**
     * 
     * @param spatialPath the qualified name of the element the XMLTable is built on.
     * @param pathLists array of arraylist. First array of list contains all the path expressions captured from request.
     *        Second array list contains datatype and length.
     * @return the XMLTable clause
     */
    public static String generateXMLTableClause(String spatialPath, ArrayList pathLists) {
        // Maps each namespace uri found in the column paths to a generated alias xtns0, xtns1 and
        // so on, in first-seen order; unqualified steps and the WFSConstants.NULL marker get none.
        Hashtable aliasbilityHT = new Hashtable();
        int count = 0;
        ArrayList colsTemp = (ArrayList)pathLists.get(0);
        // typeinfoCol holds [type, length] pairs indexed like the column paths, so the two lists
        // must have the same order.
        ArrayList typeinfoCol = (ArrayList)pathLists.get(1);
        if(colsTemp != null) {
            for(int i = 0; i < colsTemp.size(); i++) {
                StringTokenizer st = new StringTokenizer((String)colsTemp.get(i), CacheConstants.SPATIALPATHELEMSEP);
                while(st.hasMoreElements()) {
                    String elem = (String)st.nextElement();
                    String nsUrl = getNsUrlSegment(elem);
                    if(nsUrl != null && !nsUrl.equals(WFSConstants.NULL)) {
                        String aliasedCtr = (String)aliasbilityHT.get(nsUrl);
                        if(aliasedCtr == null) {
                            aliasbilityHT.put(nsUrl, "xtns" + count);
                            count++;
                        }
                    }
                }
            }
        }
        // Each column path is rewritten with those aliases; removeRoot below then drops its first
        // step.
        List aliasedColList = getAliasedColList(aliasbilityHT, colsTemp);
        StringBuilder xmlTable = new StringBuilder("XMLTable( ");

        // XMLNamespaces is emitted only when at least one real uri exists; entries follow
        // Hashtable enumeration order, not alias number.
        if(aliasbilityHT.size() > 0 && isNotNullNSHt(aliasbilityHT)) {
            xmlTable.append(" XMLNamespaces (");
            for(Enumeration e = aliasbilityHT.keys(); e.hasMoreElements(); ) {
                String nsUrl = (String)e.nextElement();
                String alias = (String)aliasbilityHT.get(nsUrl);
                if(!nsUrl.equals(WFSConstants.NULL)) {
                    xmlTable.append("'").append(nsUrl).append("' as \"").append(alias).append("\" ");
                    if(e.hasMoreElements())
                        xmlTable.append(",");
                }
            }
            xmlTable.append("), ");
        }
        String spatialPathNsUrl = getNsUrlSegment(spatialPath);
        String spatialPathName = getNameSegment(spatialPath);
        // The row path is the spatial element, prefixed with its alias when qualified, and rows
        // come from t.datacol.
        if((!spatialPathNsUrl.equals(WFSConstants.NULL))) {
            String qualifier = (String)aliasbilityHT.get(spatialPathNsUrl);
            xmlTable.append("'").append(qualifier).append(":").append(spatialPathName).append("' PASSING t.datacol COLUMNS ");
        } else
            xmlTable.append("'").append(spatialPathName).append("' PASSING t.datacol COLUMNS ");

        // Each column becomes indexcol<i> with a SQL type from typeinfoCol[i] and a PATH:
        // attribute paths are used as is, element paths get "/text()". Commas separate all but the
        // last column.
        for(int i = 0; i < aliasedColList.size(); i++) {
            String ColTemp = removeRoot((String)aliasedColList.get(i));
            // Whitespace runs in the type are collapsed, so "TIMESTAMP  WITH   TIME ZONE" still
            // matches isTypeTsTz.
            String type = ((String[])typeinfoCol.get(i))[0].replaceAll("\\s+", " ");
            String length = ((String[])typeinfoCol.get(i))[1];
            // VARCHAR2 and CHAR columns use the given length, e.g. length 40 gives "indexcol0
            // varchar2(40) PATH 'xtns0:name/text()'".
            if(isTypeVarChar(type)) {
                xmlTable.append("indexcol").append(i).append(" varchar2(").append(length).append(") PATH ");
                if(isAttributeAliasedPath(ColTemp)) {
                    xmlTable.append("'").append(ColTemp).append("'");
                } else {
                    xmlTable.append("'").append(ColTemp).append("/text()'");
                }
                if(i < (aliasedColList.size() - 1))
                    xmlTable.append(",");
            } else if(isTypeChar(type)) {
                xmlTable.append("indexcol").append(i).append(" char(").append(length).append(") PATH ");
                if(isAttributeAliasedPath(ColTemp)) {
                    xmlTable.append("'").append(ColTemp).append("'");
                } else {
                    xmlTable.append("'").append(ColTemp).append("/text()'");
                }
                if(i < (aliasedColList.size() - 1))
                    xmlTable.append(",");
            } else if(isTypeTs(type)) {
                // Plain TIMESTAMP columns are always declared with fractional precision 6,
                // whatever length is given.
                xmlTable.append("indexcol").append(i).append(" timestamp").append("(6)").append(" PATH ");
                if(isAttributeAliasedPath(ColTemp)) {
                    xmlTable.append("'").append(ColTemp).append("'");
                } else {
                    xmlTable.append("'").append(ColTemp).append("/text()'");
                }
                if(i < (aliasedColList.size() - 1))
                    xmlTable.append(",");
            } else if(isTypeTsTz(type)) {
                xmlTable.append("indexcol").append(i).append("  timestamp with time zone").append(" PATH ");
                if(isAttributeAliasedPath(ColTemp)) {
                    xmlTable.append("'").append(ColTemp).append("'");
                } else {
                    xmlTable.append("'").append(ColTemp).append("/text()'");
                }
                if(i < (aliasedColList.size() - 1))
                    xmlTable.append(",");
            } else if(isTypeDate(type)) {
                xmlTable.append("indexcol").append(i).append(" ").append("DATE").append(" PATH ");
                if(isAttributeAliasedPath(ColTemp)) {
                    xmlTable.append("'").append(ColTemp).append("'");
                } else {
                    xmlTable.append("'").append(ColTemp).append("/text()'");
                }
                if(i < (aliasedColList.size() - 1))
                    xmlTable.append(",");
            } else {
                // Other types use the length when present, e.g. NUMBER with length "10" gives
                // "indexcol2 NUMBER(10)  PATH '...'", and the bare type name otherwise.
                if((length != null) && (!length.equals("")))
                    xmlTable.append("indexcol").append(i).append(" ").append(type).append("(" + length).append(")").append("  PATH ");
                else
                    xmlTable.append("indexcol").append(i).append(" ").append(type).append("  PATH ");
                if(isAttributeAliasedPath(ColTemp)) {
                    xmlTable.append("'").append(ColTemp).append("'");
                } else {
                    xmlTable.append("'").append(ColTemp).append("/text()'");
                }
                if(i < (aliasedColList.size() - 1))
                    xmlTable.append(",");
            }

        }
        // Closes the XMLTable call; with no column paths the COLUMNS list is left empty.
        xmlTable.append(")");
        return xmlTable.toString();
    }

    /**
     * Drops a leading '/' and then everything up to and including the next '/', so "/root/a/b" and
     * "root/a/b" both give "a/b"; a single step such as "root" comes back whole.
     */
    static String removeRoot(String pathStr) {
        String pathTemp = pathStr;
        if (pathStr == null)
        return null;
        if(pathStr.indexOf("/") == 0)
        pathTemp = pathStr.substring(1);
        return pathTemp.substring(pathTemp.indexOf("/") + 1);
    }

    /**
     * Case-insensitive exact match against the listed numeric SQL type names; "NUMBER(10)" does
     * not match.
     */
    public static boolean isTypeNumber(String name) {
        if(name.toUpperCase().equals("NUMBER") ||
                        name.toUpperCase().equals("NUMERIC") ||
                        name.toUpperCase().equals("FLOAT") ||
                        name.toUpperCase().equals("DOUBLE PRECISION") ||
                        name.toUpperCase().equals("INTEGER") ||
                        name.toUpperCase().equals("INT") ||
                        name.toUpperCase().equals("DECIMAL") ||
                        name.toUpperCase().equals("DEC") ||
                        name.toUpperCase().equals("REAL") ||
                        name.toUpperCase().equals("SMALLINT"))
            return true;
        else
            return false;
    }

    /**
     * Matches only the exact, whitespace-normalised "TIMESTAMP WITH TIME ZONE"; the
     * local-time-zone form is not included.
     */
    public static boolean isTypeTsTz(String name) {
        if(name.toUpperCase().equals("TIMESTAMP WITH TIME ZONE"))
            return true;
        else
            return false;
    }

    /**
     * Exact "TIMESTAMP" only; the time-zone form is handled by isTypeTsTz.
     */
    public static boolean isTypeTs(String name) {
        if(name.toUpperCase().equals("TIMESTAMP"))
            return true;
        else
            return false;
    }

    /**
     * Exact "DATE" in any case.
     */
    public static boolean isTypeDate(String name) {
        if(name.toUpperCase().equals("DATE"))
            return true;
        else
            return false;
    }

    /**
     * Exact "CHAR" in any case; "NCHAR" does not match.
     */
    public static boolean isTypeChar(String name) {
        if(name.toUpperCase().equals("CHAR"))
            return true;
        else
            return false;
    }

    /**
     * Exact "VARCHAR2" in any case; "NVARCHAR2" does not match.
     */
    public static boolean isTypeVarChar(String name) {
        if(name.toUpperCase().equals("VARCHAR2"))
            return true;
        else
            return false;
    }

    /**
     * True when at least one key is a real uri rather than the WFSConstants.NULL marker.
     */
    static boolean isNotNullNSHt(Hashtable ht) {
        boolean anyUrlFound = false;
        for(Enumeration e = ht.keys(); e.hasMoreElements(); ) {

            String nsUrl = (String)e.nextElement();
            if(!nsUrl.equals(WFSConstants.NULL)) {
                anyUrlFound = true;
            }
        }
        return anyUrlFound;
    }

    static List<String> getAliasedColList(Hashtable aliasbilityHT, ArrayList colsList) {
        List aliasedColList = new ArrayList();
        if(colsList != null) {
            for(int i = 0; i < colsList.size(); i++) {
                StringTokenizer st = new StringTokenizer((String)colsList.get(i), CacheConstants.SPATIALPATHELEMSEP);
                boolean isRoot = true;

                String aliasedCol = "";
                while(st.hasMoreElements()) {
                    // The first loop pass reads no token, so the root step is still rewritten;
                    // generateXMLTableClause later drops it with removeRoot.
                    if(isRoot) {
                        isRoot = false;
                        continue;
                    }
                    String elem = (String)st.nextElement();
                    String nsUrl = getNsUrlSegment(elem);
                    String pathElemName = getNameSegment(elem);
                    if(nsUrl != null && !nsUrl.equals(WFSConstants.NULL)) {
                        String aliasedCtr = (String)aliasbilityHT.get(nsUrl);
                        // An attribute step keeps '@' before the alias, since the alias must sit
                        // between '@' and the local name.
                        if((pathElemName.indexOf("@") == 0)) {
                            aliasedCol = aliasedCol + "@" + aliasedCtr + ":" + pathElemName.substring(1);
                        } else
                            aliasedCol = aliasedCol + aliasedCtr + ":" + pathElemName;
                        if(st.hasMoreElements())
                            aliasedCol = aliasedCol + "/";
                    } else {
                        aliasedCol = aliasedCol + pathElemName;
                        if(st.hasMoreElements())
                            aliasedCol = aliasedCol + "/";
                    }

                }
                // One aliased path is added per input path, keeping indexes aligned with
                // typeinfoCol.
                aliasedColList.add(aliasedCol);
            }
        } else
            return null;

        return aliasedColList;
    }


    static boolean isAttributeAliasedPath(String aliasedPath) {
        int idx = aliasedPath.lastIndexOf("/");
        int idx1 = aliasedPath.indexOf("@", idx);
        if(idx1 == (idx + 1))
            return true;

        return false;
    }

    /**
    * Log the parameters that would be used to execute the prepared statement.
    * This should never print password.
    * 
    * @param logger the Logger instance with the appropriate logging level.
    * @param params the List of parameters that would be used to execute the prepared statement.  
    *    If null (i.e. no parameters), this method does nothing.
    */
    public static void logBindParams(Logger logger, List params)
    {
        // Returns early unless FINEST is enabled, so no per-item string conversion happens in
        // normal runs.
        if (!logger.isLoggable(Level.FINEST) || params == null || params.size() == 0)
            return;

        CacheItem cItem;
        for(int idx=0; idx < params.size(); idx ++)
        {
            cItem = (CacheItem)params.get(idx);
            Object[] logParams =  new Object[2];
            // Positions are 1-based, matching JDBC parameter numbering.
            logParams[0] = idx+1;
            //string
            if(cItem.getType() == 12)
                logParams[1] = (cItem).strVal();
            //float
            else if(cItem.getType() == 6)
                logParams[1] = ((Float)cItem.getContent()).toString();
            //double
            else if(cItem.getType() == 8)
                logParams[1] = ((Double)cItem.getContent()).toString();
            //BigDecimal
            else if(cItem.getType() == 7) {
                logParams[1] = ((BigDecimal)cItem.getContent()).toString();
            }
            // numeric or integer
            else if(cItem.getType() == 2 || cItem.getType() == 4 ) {
                // Numeric and integer items are printed according to their runtime class: Integer,
                // oracle.sql.NUMBER or Double; any other class leaves the value slot null.
                if (cItem.getContent().getClass().getName().equals("java.lang.Integer")) {
                    logParams[1] = cItem.getContent();
                } else if (cItem.getContent().getClass().getName().equals("oracle.sql.NUMBER")) {
                    logParams[1] = ((NUMBER)cItem.getContent()).stringValue();
                } else if (cItem.getContent().getClass().getName().equals("java.lang.Double")) {
                    logParams[1] = ((Double)cItem.getContent()).toString();
                }
            }
            //geometry
            else if(cItem.getType() == Integer.MIN_VALUE)
                logParams[1] = ((JGeometry)cItem.getContent()).toStringFull();
            //hidden content
            else if(cItem.getType() == -2147483647) {
                logParams[1] = "content hidden";
            } else if (cItem.getType() == 93 || cItem.getType() == 91 ||
                       cItem.getType() == -101 || cItem.getType() == -102){
                logParams[1] = ((Timestamp)cItem.getContent()).toString();
            } else if (cItem.getType() == -8) {
                    logParams[1] = ((ROWID)cItem.getContent()).stringValue();
                }
            else
                logParams[1] = cItem.getContent().toString();

            // Logged as "Parameter : position : value" with java.util.logging parameter
            // substitution.
            logger.log(Level.FINEST, "Parameter : {0} : {1}", logParams);
        }
    }

    /**
     * Null, empty or whitespace-only text counts as empty.
     */
    public final static boolean isEmpty(String token) {
        return token == null || token.trim().length() == 0;
    }

}
