/*
 * Keeps up to five model-space resolutions keyed by a one-letter type and writes them as XML or
 * JSON. populateMetadata is called once per element and sets only the field named by that
 * element's type attribute. Both writers walk TYPES and values() together, so output always
 * follows the order X, Y, Z, T, S and leaves out null entries.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resolutions of the model coordinate system by dimension (X, Y, Z, T, S), each written as
 * &lt;spatialResolution type="X"&gt;0.5&lt;/spatialResolution&gt;.
 */
class ResolutionType
{
	Double m_xResolution = null;
	Double m_yResolution = null;
	Double m_zResolution = null;
	Double m_tResolution = null;
	Double m_sResolution = null;
	private String m_elementName;

	ResolutionType(String elementName)
	{
		m_elementName = elementName;
	}

	private static final String[] TYPES = {"X", "Y", "Z", "T", "S"};

	private Double[] values()
	{
		return new Double[] {m_xResolution, m_yResolution, m_zResolution, m_tResolution, m_sResolution};
	}

	/** Reads one element; its type attribute names the dimension, a value that does not parse is skipped. */
	void populateMetadata(Node node)
	{
		Element elem = (Element) node;
		// The type is upper-cased, so type="x" counts as X. A missing attribute gives an empty
		// string, which matches no branch.
		String type = elem.getAttribute("type").toUpperCase();
		String value = elem.getFirstChild() == null ? null : elem.getFirstChild().getNodeValue();
		try
		{
			// The value is parsed before the type is checked, so a bad number leaves every field
			// unchanged. An unknown type parses but stores nothing.
			Double d = Double.valueOf(value.trim());
			if (type.equals("X"))			m_xResolution = d;
			else if (type.equals("Y"))		m_yResolution = d;
			else if (type.equals("Z"))		m_zResolution = d;
			else if (type.equals("T"))		m_tResolution = d;
			else if (type.equals("S"))		m_sResolution = d;
		}
		catch (Exception e)
		{
			if (JGeoRaster.m_debug) e.printStackTrace();
		}
	}

	String getXMLString(String prefix)
	{
		String rc = "";
		Double[] values = values();
		for (int i = 0; i < TYPES.length; i++)
		{
			if (values[i] != null)
				rc += prefix + "<" + m_elementName + " type=\"" + TYPES[i] + "\">" + values[i].toString() + "</" + m_elementName + ">\n";
		}
		return rc;
	}

	String getJSONString(String prefix, String name)
	{
		StringBuilder rc = new StringBuilder();
		Double[] values = values();
		for (int i = 0; i < TYPES.length; i++)
		{
			if (values[i] != null)
				rc.append(rc.length() == 0 ? "" : ",").append("\"").append(TYPES[i]).append("\":").append(values[i].doubleValue());
		}
		// With no values the JSON result is an empty string rather than an empty object. For
		// example, X 0.5 and Y 0.5 give the prefix followed by "name":{"X":0.5,"Y":0.5}.
		if (rc.length() == 0)
			return "";
		return prefix + "\"" + name + "\":{" + rc + "}";
	}
}
