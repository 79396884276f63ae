/*
 * Holds an optional cell coordinate by dimension and converts it between an XML metadata node, XML
 * text and JSON text. populateMetadata fills the five Long fields from an element's children. Both
 * writers walk NAMES and values() in step, so members come out in the fixed order row, column,
 * band, vertical, temporal, and any null member is left out. The element name given at
 * construction wraps the XML output; the JSON key comes from the caller instead.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A cell coordinate (such as the upper-left coordinate ULTCoordinate) by dimension: row, column, band,
 * vertical, temporal. Each member is optional.
 */
class CellCoordinateType
{
  /**
   * Null means the member was absent; both writers skip null members.
   */
  Long m_row = null;
  Long m_column = null;
  Long m_band = null;
  Long m_vertical = null;
  Long m_temporal = null;
  private String m_elementName;

  CellCoordinateType(String elementName)
  {
    m_elementName = elementName;
  }

  /** The members' names, in the order of values(). */
  private static final String[] NAMES = {"row", "column", "band", "vertical", "temporal"};

  /**
   * Built fresh on each call, so the writers see the current field values. Its order must match
   * NAMES index by index.
   */
  private Long[] values()
  {
    return new Long[] {m_row, m_column, m_band, m_vertical, m_temporal};
  }

  boolean validate()
    throws GeoRasterException
  {
    boolean bRet = true;
    return bRet;
  }

  protected String getJSONString(String sIndentation, String name)
    throws GeoRasterException
  {
    StringBuilder sb = new StringBuilder();
    String sIndent = sIndentation + "    ";
    sb.append(sIndentation).append("\"").append(name).append("\":{");
    // The first member is preceded by a newline only and later ones by a comma and a newline, so
    // no trailing comma appears. With every member null, the result is the name, "{", a newline
    // and "}".
    String sep = "\n";
    Long[] values = values();
    for (int i = 0; i < NAMES.length; i++)
    {
      if (values[i] != null)
      {
        sb.append(sep).append(sIndent).append("\"").append(NAMES[i]).append("\":").append(values[i].longValue());
        sep = ",\n";
      }
    }
    sb.append("\n").append(sIndentation).append("}");
    return sb.toString();
  }

  String getXMLString(String sIndentation)
    throws GeoRasterException
  {
    // Children are indented two spaces more than the wrapper. For example, row 0 and column 0
    // under ULTCoordinate give four lines: <ULTCoordinate>, <row>0</row>, <column>0</column>,
    // </ULTCoordinate>.
    String sRet = sIndentation + "<" + m_elementName + ">\n";
    Long[] values = values();
    for (int i = 0; i < NAMES.length; i++)
    {
      if (values[i] != null)
        sRet += sIndentation + "  " + "<" + NAMES[i] + ">" + values[i].longValue() + "</" + NAMES[i] + ">\n";
    }
    sRet += sIndentation + "</" + m_elementName + ">\n";
    return sRet;
  }

  /**
   * Reads one child per member (names compared ignoring case); a value that does not parse is skipped.
   */
  void populateMetadata(Node xmlNode)
  {
    NodeList oNL = ((Element) xmlNode).getChildNodes();
    for (int i = 0; i < oNL.getLength(); i++)
    {
      if (oNL.item(i) instanceof Element)
      {
        Element elem = (Element) oNL.item(i);
        String name = elem.getNodeName();
        // An empty element has no first child, so value stays null. value.trim() then throws, and
        // the catch leaves that member unchanged.
        String value = elem.getFirstChild() == null ? null : elem.getFirstChild().getNodeValue();
        try
        {
          // Unknown child names fall through with no effect. A later duplicate child overwrites an
          // earlier one.
          if (name.equalsIgnoreCase("row"))
            m_row = Long.valueOf(value.trim());
          else if (name.equalsIgnoreCase("column"))
            m_column = Long.valueOf(value.trim());
          else if (name.equalsIgnoreCase("band"))
            m_band = Long.valueOf(value.trim());
          else if (name.equalsIgnoreCase("vertical"))
            m_vertical = Long.valueOf(value.trim());
          else if (name.equalsIgnoreCase("temporal"))
            m_temporal = Long.valueOf(value.trim());
        }
        catch (Exception e)
        {
          if (JGeoRaster.m_debug) e.printStackTrace();
        }
      }
    }
  }
}
