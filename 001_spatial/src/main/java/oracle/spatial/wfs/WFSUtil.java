package oracle.spatial.wfs;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WFSUtil {
	private static final Logger logger = Logger.getLogger(WFSUtil.class.getName());
	private static final char LIKE_WILDCARD = '%';
	private static final char LIKE_SINGLECHAR = '_';
	private static final char LIKE_ESCAPECHAR = '\\';

	/**
	 * Only the first entry bound to the WFS namespace is used. If that entry has no colon, the
	 * search stops and null is returned.
	 */
	static String getWFSAlias(ArrayList nsAliasList) {
		String WFSAlias = null;
		for (int i = 0; i < nsAliasList.size(); i++) {
			String[] aliasPair = (String[]) nsAliasList.get(i);
			if (!aliasPair[1].equals(CacheConstants.WFS_URL)) {
				continue;
			}
			int index = aliasPair[0].indexOf((String) CacheConstants.COLON);
			if (index != -1) {
				WFSAlias = aliasPair[0].substring(index + 1);

			}
			break;
		}
		return WFSAlias;
	}

	/**
	 * Copies into tmpNsAliasList each declaration whose prefix appears in a step of xpath. An
	 * existing key is never overwritten, so the first declaration wins. For "/wfs:A/gml:b",
	 * xmlns:wfs and xmlns:gml are added when declared.
	 */
	static void accumulateNsAliasList(String xpath, ArrayList nsAliasList,
			Hashtable tmpNsAliasList) {
		StringTokenizer st = new StringTokenizer(xpath, "/");
		String cxpath = "";
		while (st.hasMoreTokens()) {
			String elem = st.nextToken();
			if (elem.indexOf(":") > -1) {
				String nsprefix = elem.substring(0, elem.indexOf(":"));
				for (int i = 0; i < nsAliasList.size(); i++) {
					String[] nsAlias = (String[]) nsAliasList.get(i);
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

	static String getGMLAlias(List nsAliasList) {
		for (int i = 0; i < nsAliasList.size(); i++) {
			String[] pair = (String[]) nsAliasList.get(i);
			if (pair[1].equals(CacheConstants.GML_URL)) {
				// With no colon indexOf gives -1, so the whole name is returned. "xmlns:gml" gives
				// "gml".
				return (pair[0].substring(pair[0].indexOf(CacheConstants.COLON) + 1));
			}
		}
		return null;
	}

	static String getFMAliasName(WFSRequest request, String name) {
		List nsAliasList = request.getRootAttrs();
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
	 * Builds a string like `xmlns:gml="uri" ` with a trailing space. Hashtable order is
	 * unspecified, so the order of declarations varies.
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

	static String getNSAlias(String nameSpace, List<String[]> nsAliasList,
			WFSRequest request, Node node) {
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
	 * Returns the key as stored, for example "xmlns:gml". If several keys map to the same URI,
	 * Hashtable order decides which one is returned.
	 */
	static String getNSAlias(String nameSpace, Hashtable tmpNsAliasList) {
		Enumeration en = tmpNsAliasList.keys();
		while (en.hasMoreElements()) {
			String nsprefix = (String) en.nextElement();
			if (((String) tmpNsAliasList.get(nsprefix)).equals(nameSpace)) {
				return nsprefix;
			}

		}
		if (nameSpace != null
				&& nameSpace.equals("http://www.w3.org/2001/XMLSchema"))
			return "xsd";
		return null;
	}

	/**
	 * Expands every "[*]" step into numbered steps [1]..[n], using the count of matches in root.
	 * For "a[*]/b[*]" with two a elements, the first pass yields "a[1]/b[*]" and "a[2]/b[*]", and
	 * later passes expand each b step in turn.
	 */
	public static ArrayList<String> enumeratePaths(XMLDocument root,
			String xpath, Hashtable<String, String> nsTable)
			throws oracle.xml.parser.v2.XSLException {
		ArrayList<String> paths = new ArrayList<String>();
		int count = 0;
		paths.add(xpath); // Add first xpath expression

		while (hasStar(paths)) {
			for (int i = 0; i < paths.size(); i++) {
				if (paths.get(i) == null)
					continue;
				String path = (String) paths.get(i);
				if (hasStar(path)) {
					// The expanded entry is set to null rather than removed, so indexes stay valid
					// while new entries are appended. Appended entries are reached in the same
					// pass because size() is re-read.
					paths.set(i, null);
					String prefix = getStarPrefix(path);
					String suffix = getStarSuffix(path);
					// A count of 0 drops the path entirely, so the result can be empty.
					count = getCount(prefix, nsTable, root);
					for (int index = 1; index < count + 1; index++)
						paths.add(prefix + '[' + index + ']' + suffix);
				}
			}
		}
		ArrayList<String> final_paths = new ArrayList<String>();
		for (int i = 0; i < paths.size(); i++) {
			if (paths.get(i) != null)
				final_paths.add(paths.get(i));
		}
		return final_paths;
	}

	/**
	 * Probes string[1], string[2], ... and stops at the first index that does not match exactly
	 * one node. It returns the last index that matched, or 0 when none did. For three sibling
	 * matches it returns 3.
	 */
	public static int getCount(String string, Hashtable<String, String> nsTable,
			XMLDocument root) throws oracle.xml.parser.v2.XSLException {
		int count = 0;
		int i = 1;
		boolean repeat = true;
		XMLElement docElem = (XMLElement) root.getDocumentElement();
		XMLElement nsResolver = null;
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

	public static boolean hasStar(String path) {
		if (path == null)
			return false;
		String star = "[*]";
		if (path.indexOf(star) > -1)
			return true;
		return false;
	}

	public static boolean hasStar(ArrayList<String> paths) {
		for (int i = 0; i < paths.size(); i++) {
			if (paths.get(i) != null && hasStar(paths.get(i)))
				return true;
		}
		return false;
	}

	public static String getStarPrefix(String path) {
		String star = "[*]";
		int ind = path.indexOf(star);
		String prefix = path.substring(0, ind);
		return prefix;
	}

	public static String getStarSuffix(String path) {
		String star = "[*]";
		int ind = path.indexOf(star);
		String suffix = path.substring(ind + star.length());
		return suffix;
	}

	/* Set the NS resolver elements. */
	public static XMLElement getNSResolver(Hashtable<String, String> table) {
		String val;
		XMLElement nsResolver = (XMLElement) new XMLDocument()
				.createElement("wfsNSResolve");
		Enumeration en = table.keys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			val = table.get(key);
			// Each value becomes a prefix bound to its key, so the table must map namespace URI to
			// prefix.
			nsResolver.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:"
					+ val, key);
		}
		return nsResolver;
	}

	/**
	 * Walks both paths segment by segment and stops at the end of prefixElem. Extra segments of
	 * elemPath are dropped, and elemPath must have at least as many segments, or nextToken throws.
	 */
	public static String generateLikePatternRep(String prefixElem,
			String elemPath) {
		StringTokenizer st1 = new StringTokenizer(prefixElem,
				CacheConstants.SPATIALPATHELEMSEP);
		StringTokenizer st2 = new StringTokenizer(elemPath,
				CacheConstants.SPATIALPATHELEMSEP);
		String str = "";
		while (st1.hasMoreTokens()) {
			String elem1 = st1.nextToken();
			String elem2 = st2.nextToken();
			if (elem1.equals(elem2)) {
				if (!str.equals(""))
					str = str + CacheConstants.SPATIALPATHELEMSEP + elem1;
				else
					str = elem1;
			} else {
				// A differing segment keeps the prefix form only when it carries a numeric index.
				// Otherwise the elemPath segment is turned into a pattern.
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

	public static boolean actualArrElem(String elem) {
		String str = getNameSegment(elem);
		// Requires a '[' after position 0 and an integer before the first ']'. "a[2]" passes;
		// "a[]", "a[x]" and "[2]" do not.
		if (str.indexOf("[") > 0 && str.indexOf("]") > 0) {
			int s = str.indexOf("[");
			int e = str.indexOf("]");
			if (e > s) {
				if (isInt(str.substring(s + 1, e)))
					return true;
				else
					return false;
			}
			return false;
		}
		return false;
	}

	public static boolean notArrElem(String elem) {
		String str = getNameSegment(elem);
		logger.log(Level.FINEST, "notArrElem  : {0}", elem);
		logger.log(Level.FINEST, "name : {0}", str);
		// Unlike actualArrElem, any bracketed suffix counts as an array element here, numeric or
		// not.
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

	public static boolean isInt(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			logger.log(Level.SEVERE, e.getMessage() , e);
			return false;
		}
	}

	/**
	 * The tag is looked up by attribute name in column metadata, or by XML type attribute name
	 * otherwise. A null list or a tag not found raises WFS-1010.
	 */
	static boolean isTagTypeSimple(String tagName, List<Map<String, Object>> colList,
			boolean fromMetaData, WFSRequest request) throws WFSException {
		if (fromMetaData) {
			if (colList != null)
				for (int i = 0; i < colList.size(); i++) {
					Map colMetaData = (Map) colList.get(i);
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
		WFSProcessor.throwWFSException(request, "WFS-1010", null);
		return false;
	}

	static boolean isSimpleDBType(String typename, String attrDBType) {
		boolean simple = false;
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
		// A name without a dot is taken as a built-in type. Schema-qualified names count as simple
		// only for SDO_GEOMETRY and XMLTYPE.
		if (dbType.indexOf(".") < 0)
			return true;
		else if (dbType.toUpperCase().indexOf(".SDO_GEOMETRY") > -1)
			return true;
		else if (dbType.toUpperCase().indexOf(".XMLTYPE") >= 0)
			return true;
		else
			return false;
	}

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
	 * Strips everything through the first colon and trims, so " gml:pos " gives "pos".
	 */
	static String trimNS(String colTagName) {
		int i = colTagName.indexOf(CacheConstants.COLON);
		if (i == -1)
			return colTagName.trim();
		else
			return colTagName.substring(i + 1).trim();
	}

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
	 * Both arrays hold six values in the order getMBR returns for 3D. The first call copies the
	 * current box; later calls widen minMBR to enclose both boxes.
	 */
	static void computeMinBoundingBox3D(double[] curMBR, double[] minMBR,
			boolean initial, int srid) {
		if (initial) {
			minMBR[0] = curMBR[0];
			minMBR[1] = curMBR[1];
			minMBR[2] = curMBR[2];
			minMBR[3] = curMBR[3];
			minMBR[4] = curMBR[4];
			minMBR[5] = curMBR[5];
		} else {
			int[] elemInfo = new int[6];
			double[] ordcoord = new double[12];
			/*
			 * Build the box from its datum points (two points which represent
			 * the lower left and upper right corners of the bounding box)
			 */
			elemInfo[0] = 1;
			elemInfo[1] = 1007;
			elemInfo[2] = 3;
			// The second box starts at ordinate 7, right after the six ordinates of the first box.
			elemInfo[3] = 7;
			elemInfo[4] = 1007;
			elemInfo[5] = 3;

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

			JGeometry geom = new JGeometry(3009, srid, elemInfo, ordcoord);

			double[] mbr = geom.getMBR();
			minMBR[0] = mbr[0];
			minMBR[1] = mbr[1];
			minMBR[2] = mbr[2];
			minMBR[3] = mbr[3];
			minMBR[4] = mbr[4];
			minMBR[5] = mbr[5];
		}
	}

	static void computeMinBoundingBox(double[] curMBR, double[] minMBR,
			boolean initial, int srid, int dim) {
		if (initial) {
			minMBR[0] = curMBR[0];
			minMBR[1] = curMBR[1];
			minMBR[2] = curMBR[2];
			minMBR[3] = curMBR[3];
		} else {
			// With one dimension only slots 0 and 1 are used, as lower and upper bound. For cur
			// {2,9} and min {3,7} the result is {2,9}.
			if (dim == 1) {
				if (curMBR[0] < minMBR[0])
					minMBR[0] = curMBR[0];
				if (curMBR[1] > minMBR[1])
					minMBR[1] = curMBR[1];
			} else { // 2D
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
				// The second box starts at ordinate 5, after the four ordinates of the first. Its
				// interpretation is copied from a box built by the rectangle constructor, so both
				// use the same form.
				elemInfo[3] = 5;
				elemInfo[4] = 1003;
				elemInfo[5] = geom2.getElemInfo()[2];

				ordcoord[0] = curMBR[0];
				ordcoord[1] = curMBR[1];
				ordcoord[2] = curMBR[2];
				ordcoord[3] = curMBR[3];
				ordcoord[4] = minMBR[0];
				ordcoord[5] = minMBR[1];
				ordcoord[6] = minMBR[2];
				ordcoord[7] = minMBR[3];

				JGeometry geom = new JGeometry(2007, srid, elemInfo, ordcoord);

				double[] mbr = geom.getMBR();
				minMBR[0] = mbr[0];
				minMBR[1] = mbr[1];
				minMBR[2] = mbr[2];
				minMBR[3] = mbr[3];
			}
		}
	}

	/**
	 * Shallow copy, so elements are shared. Null in gives null out.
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

	public static boolean containingOnlyNumbers(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		int i = 0;
		// If str starting with -
		if (str.charAt(i) == '-') {
			i++;
		}
		for (; i < str.length(); i++) {
			// If any char is a non-numeric char then it returns false ..
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Most results are java.sql.Types codes, for example VARCHAR2 maps to 12 and any TIMESTAMP
	 * variant to 93. The two values returned for XMLTYPE and SDO_GEOMETRY lie outside those
	 * constants, so callers can tell them apart. Unknown names map to 1111.
	 */
	public static int convertColumnTypeToJDBCOracleTypes(String columnType) {
		columnType = columnType.toUpperCase();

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
		String clobStr = null;
		if (clob == null)
			return clobStr;
		BufferedReader br = new BufferedReader(clob.getCharacterStream());
		String s = null;

		StringBuffer sb = new StringBuffer();
		// readLine drops line terminators, so lines are joined with no separator.
		while ((s = br.readLine()) != null) {
			sb.append(s);
		}
		clobStr = sb.toString();
		return clobStr;
	}

	/**
	 * Release locks previously held if the corresponding access to the metadata
	 * is done.
	 */
	public static void releaseLocks(WFSRequest request, Connection jdbcConnection)
			throws WFSException {
		// Only transaction requests are handled, as the cast to TransactionRequest shows.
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
					try {
						try {
							String sql = null;
							try {

								sql = "begin ? := MDSYS.SDO_WFS_LOCK.queryTokenSessionMap(?); end;";
								callStatement(sql, jdbcConnection, lockId, true);
							} catch (SQLException e) {
								// We probably do not have the lock id in the
								// session map. Try to transfer anyway.
							}
							/* Let the base release the lock of the VA. */
							sql = "begin MDSYS.SDO_WFS_LOCK.transferTokenById(?) ; end;";
							// The transfer is committed before the session map entry is deleted. A
							// failed transfer is rolled back and reported as WFS-1064, and
							// deletion is skipped.
							callStatement(sql, jdbcConnection, lockId, false);
							jdbcConnection.commit();
						} catch (SQLException e) {
							jdbcConnection.rollback();
							logger.log(Level.SEVERE, e.getMessage() , e);
							throw e;
						}
						/* Delete token of this session from SessionMap */
						String sql = "begin MDSYS.SDO_WFS_LOCK.deleteTokenSessionMap(?); end;";
						callStatement(sql, jdbcConnection, lockId, false);
						jdbcConnection.commit();
					} catch (SQLException e) {
						WFSProcessor.throwWFSException(request, "WFS-1064", e);
					}
				}
			}
			// Runs for every transaction request, with or without a lock id.
			WFSProcessor.deleteCurrentSessionToken(jdbcConnection, request);
		}
		return;
	}

	public static String callStatement(String sql,
			Connection jdbcConnection, String lockId, boolean getToken) throws SQLException {
		OracleCallableStatement stmt = null;
		String token = null;
		try {
			stmt = (OracleCallableStatement) jdbcConnection
					.prepareCall(sql);
			// With getToken, parameter 1 is the function result and the lock id is parameter 2.
			// Without it, the lock id is parameter 1 and null is returned.
			if (getToken) {
				stmt.registerOutParameter(1, Types.VARCHAR);
				stmt.setString(2, lockId);
			} else {
				stmt.setString(1, lockId);
				stmt.setQueryTimeout(Config.getQueryTimeout());
			}
			logger.log(Level.FINEST, "DB Command: {0}", sql);
			logger.log(Level.FINEST, "LockId: {0}", lockId);
			stmt.execute();
			if (getToken)
				token = stmt.getString(1);
		} finally {
			// Closed even when execute fails, so the statement is always released.
			Util.close(stmt);
		}
		return token;
	}

}
