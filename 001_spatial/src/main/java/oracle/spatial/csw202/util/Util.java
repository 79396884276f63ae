package oracle.spatial.csw202.util;

import com.sun.xml.bind.marshaller.CharacterEscapeHandler;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.beans.CSWResponse;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.util.GML;
import oracle.spatial.util.GML3g;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Util {

  private static Logger logger = Logger.getLogger(Util.class.getName());

  public static final Pattern spacePattern = Pattern.compile("\\s");
  /**
   * Accepts versions such as "2.0.2" or "1.10.12": any number of leading digits, then two parts of
   * one or two digits each.
   */
  public static final Pattern versionPattern = Pattern.compile("^\\d+\\.\\d\\d?\\.\\d\\d?$");

  /**
   * Gets given parameters from map.  If many values exists then first only value is returned .
   * Ignore case in matching.
   *
   * @param map map of parameters
   * @param name parameter name
   * @return value for given keyword name
   */
  public static String getValue(final Map<String, String[]> map, final String name) {
    String[] values = getAllValues(map, name);
    if (values != null) {
      return values[0];
    } else {
      return null;
    }
  }

  /**
   * Get all values for given key
   * @param map map of key
   * @param name parameter name
   * @return array of values
   */
  public static String[] getAllValues(final Map<String, String[]> map, final String name) {
    if (map == null || name == null) {
      return null;
    }
    // An exact key match is tried first; only then is a case-insensitive scan used. If several
    // keys differ only in case, map iteration order decides which one wins.
    String[] values = map.get(name);
    if (values != null) {
      return values;
    }
    Set<Map.Entry<String, String[]>> mapSet = map.entrySet();
    for (Map.Entry mapEntry : mapSet) {
      String key = (String) mapEntry.getKey();
      if (name.equalsIgnoreCase(key)) {
        return (String[]) mapEntry.getValue();
      }
    }
    return null;
  }

  /**
   * Gets the first child node with given name
   *
   * @param nodes list of nodes
   * @param name child name
   * @return matching node, or null if none
   */
  public static Node getChildNode(final NodeList nodes, final String name) {
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      // Compares local names, so namespace prefixes are ignored. Nodes built without namespace
      // awareness have a null local name and never match.
      if (name.equals(node.getLocalName())) {
        return node;
      }
    }
    return null;
  }

  /**
   * Gets all child nodes with given name
   *
   * @param nodes list of nodes
   * @param name child name
   * @return array of nodes
   */
  public static List<Node> getChildNodes(final NodeList nodes, final String name) {
    List<Node> nodeList = new ArrayList<Node>();

    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (name.equals(node.getLocalName())) {
        nodeList.add(node);
      }
    }
    return nodeList;
  }

  /**
   * Gets attribute from given node.
   *
   * @param node node
   * @param name attribute name
   * @return attribute value
   */
  public static String getAttribute(final Node node, final String name) {
    if (node == null || node.getAttributes() == null || name == null) {
      return null;
    }
    Node attr = node.getAttributes().getNamedItem(name);
    if (attr != null) {
      return attr.getNodeValue();
    }
    return null;
  }  

  /**
   * Gets text values of the children of given node having given tag name
   *
   * @param node xml node
   * @param name tag name
   * @param checker checker
   * @return string array
   */
  public static String[] getValueArray(final Node node, final String name,
    final Pattern checker) {

    if (node ==null || name == null) {
      return Constants.EMPTY_STRING_ARRAY;
    }
    List<String> names = new ArrayList<String>();
    NodeList children = node.getChildNodes();

    if (children.getLength() == 0) {
      return Constants.EMPTY_STRING_ARRAY;
    }

    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      String nodeName = child.getLocalName();
      if (name.equals(nodeName)) {
        // The text is taken from the first child of the element only.
        String value = (String) child.getFirstChild().getNodeValue();
        // A null checker accepts every value; otherwise the whole value must match the pattern.
        if (checker == null || (checker != null && checker.matcher(value).matches())) {
          names.add(value);
        }
      }
    }
    return names.toArray(Constants.EMPTY_STRING_ARRAY);

  }  
 
  /**
   * Method tells if given string is null or blank.
   * @param value value
   * @return true if value is null or blank, false otherwise
   */
  public static final boolean isEmpty(final String value) {
    // A string of only whitespace counts as empty.
    if (value == null || value.trim().length() == 0) {
      return true;
    }
    return false;
  }

  /**
   * Method tells if given array is empty
   * @param values array of objects
   * @return true if array is null or holds only nulls, false otherwise
   */
  public static final boolean isEmptyArray(final Object[] values) {
    // A null or zero-length array, or one holding only nulls, is empty. A single non-null element
    // makes it non-empty.
    boolean isEmpty = true;
    if (values == null) {
      return isEmpty;
    }
    for (int i = 0; i < values.length; i++) {
      if (values[i] != null) {
        isEmpty = false;
        break;
      }
    }
    return isEmpty;
  }

  /**
   * Contexts are costly to build, so one is kept per response class name and shared. Marshallers
   * are created on each call.
   */
  private static Map<String,JAXBContext> contextMap = new HashMap<String,JAXBContext>();

  public static void writeResponse(CSWResponse response, XMLStreamWriter writer) {
    try {
      JAXBContext jc = contextMap.get(response.getClass().getName());
      if (jc == null) {
        synchronized (contextMap) {
          jc = contextMap.get(response.getClass().getName());
          if (jc == null) {
            jc = JAXBContext.newInstance(response.getClass()); // Thread-safe, add to map
            contextMap.put(response.getClass().getName(),jc);
          }
        }
      }
      
      Marshaller marshaller = jc.createMarshaller(); // Not thread-safe
      marshaller.setProperty("jaxb.schemaLocation",
          "http://www.opengis.net/cat/csw/2.0.2"
          +" http://schemas.opengis.net/csw/2.0.2/CSW-discovery.xsd");
      // Fragment mode omits the XML declaration, so the output can be placed inside a document the
      // writer has already started.
      marshaller.setProperty("jaxb.fragment", Boolean.TRUE);
      marshaller.marshal(response, writer);
    } catch (JAXBException e) {
      // Marshalling errors are only logged; the caller receives no exception and may be left with
      // partial output.
      logger.severe(e.toString());
    }
  }

  public static void writeFullResponse(CSWResponse response, OutputStreamWriter writer) {
    try {
      JAXBContext jc = contextMap.get(response.getClass().getName());
      if (jc == null) {
        synchronized (contextMap) {
          jc = contextMap.get(response.getClass().getName());
          if (jc == null) {
            jc = JAXBContext.newInstance(response.getClass()); // Thread-safe, add to map
            contextMap.put(response.getClass().getName(),jc);
          }
        }
      }

      Marshaller marshaller = jc.createMarshaller(); // Not thread-safe
      marshaller.setProperty("jaxb.schemaLocation",
          "http://www.opengis.net/cat/csw/2.0.2"
          +" http://schemas.opengis.net/csw/2.0.2/CSW-discovery.xsd");
      // Don't escape any characters
      marshaller.setProperty("com.sun.xml.bind.characterEscapeHandler",
          new CharacterEscapeHandler() {
          // Characters are written exactly as given, with no escaping, so text values must already
          // be well-formed XML.
          public void escape(char[] buf, int start, int len,
                             boolean isAttValue, Writer out)
            throws IOException 
          { out.write(buf, start, len); }
        });    
      // jaxb.fragment is not set here, so unlike writeResponse the output begins with an XML
      // declaration.
      marshaller.marshal(response, writer);
    } catch (JAXBException e) {
      logger.severe(e.toString());
    }
  }

  /**
   * Simple tuple class
   * @param <T>
   * @param <V>
   */
  public static class Pair<T,V> {
    /**
     * Immutable. getA returns the first value and getB the second.
     */
    private final T first;
    private final V second;

    private Pair(T t, V v) {
      this.first = t;
      this.second = v;
    }

    public static <T,V> Pair<T,V> of(T t, V v) {
      return new Pair<T,V>(t,v);
    }

    public T getA() {
      return first;
    }

    public V getB() {
      return second;
    }
  }

  /**
     * Generate GML geometry using GML utilities
     * @param geomNode GML Geometry Node
     * @param isV3 GML v3
     * @return JGeometry
     * @throws OWSException
     */
  public static JGeometry generateGeometry(Node geomNode, boolean isV3) throws OWSException {
    /* Check for SRSName */
    String srsns;
    String checkname;
    String srsns_prefix=null;
    // The attribute name is matched ignoring case, and a blank srsName counts as absent. The
    // prefix is the text before the first colon, so "EPSG:4326" gives "EPSG".
    checkname = XMLUtil.getAttributeOrDefault(geomNode, "srsName", null);
    if (checkname != null && checkname.indexOf(":") > -1) { 
      srsns_prefix = checkname.substring(0,checkname.indexOf(":"));
    }
        
    Connection conn = null;
    try {
      conn = DBUtil.getConnection();
      // With no prefix, or an SDO, EPSG or URN prefix, the GML library's default namespace is
      // used. Any other prefix takes the namespace from the database table instead.
      if (srsns_prefix == null || srsns_prefix.equalsIgnoreCase("SDO") ||
          srsns_prefix.equalsIgnoreCase("EPSG") ||
          srsns_prefix.equalsIgnoreCase("URN") )
        srsns = null;
      else 
        srsns = getSRSNS(conn);
      //Set Connection
      
      GML.setConnection(conn);
      
      /* Convert the GML node to a geometry */
      JGeometry jgeo = null;
      
      if (srsns == null) { // Ignore SrsName prefix from GetRecords request param or defeault namespace
        if (isV3)
          jgeo = oracle.spatial.util.GML3g.fromNodeToGeometry(geomNode);
        else
          jgeo = oracle.spatial.util.GML.fromNodeToGeometry(geomNode);
      }
      else {
        if (isV3) {
          GML3g.setsrsNameSpace(srsns);
          jgeo = oracle.spatial.util.GML3g.fromNodeToGeometry(geomNode);
        }
        else { // V2.1.2
          GML.setsrsNameSpace(srsns);
          jgeo = oracle.spatial.util.GML.fromNodeToGeometry(geomNode);
        }
        // Unset namespace
        GML.setsrsNameSpace(null);
        GML3g.setsrsNameSpace(null);
      }
      
      // The connection is also static in GML and is closed in finally, so it is detached here
      // before that happens.
      GML.setConnection(null);
      return jgeo;
    } catch (Exception e) {
      // Unset namespace
      GML.setsrsNameSpace(null);
      GML3g.setsrsNameSpace(null);
      GML.setConnection(null);
      // Every failure, including the OWSException from getSRSNS, is reported as the same
      // InvalidParameterValue, and the original cause is dropped.
      throw ExceptionHandler.getOWSException("Geometry cannot be generated from XML.",
          ExceptionHandler.Exception.InvalidParameterValue, "");
    } finally { DBUtil.close(conn); } 
  }

  private static String getSRSNS (Connection conn) throws OWSException {
    String srsns=null;
    ResultSet result = null;
    PreparedStatement qry = null;
    // Only the first row is read. An empty table means the prefix cannot be resolved.
    String srsnsqry = "SELECT SRSNAMESPACE FROM MDSYS.SrsNameSpace_Table";
    try {
      qry = conn.prepareStatement(srsnsqry);
      result = qry.executeQuery();
      if (result.next()) {
        srsns = result.getString(1);
      } else {
        throw ExceptionHandler.getOWSException("GML has unregistered SrsNameSpace/SrsName",
            ExceptionHandler.Exception.InvalidParameterValue, "");
      }
    } catch (SQLException s) {
      throw ExceptionHandler.getOWSException("GML has unregistered SrsNameSpace/SrsName",
            ExceptionHandler.Exception.InvalidParameterValue, s.getMessage());
    } catch (OWSException owse) {
      throw owse;
    } finally { DBUtil.close(result); DBUtil.close(qry); }
    return srsns;
  }

  


  public static Node convStringToNode(String xml) throws OWSException, SAXException, IOException, ParserConfigurationException {
    if (isEmpty(xml)) { return null; }
    xml = xml.trim();
    // Strips leading non-word characters that stand directly before the first '<'; for example
    // "#!<ogc:Filter>" becomes "<ogc:Filter>".
    xml = xml.replaceFirst("^([\\W]+)<","<");
    // Drops anything after the last '>'. If there is no '>', lastIndexOf gives -1, the string
    // becomes empty and parsing throws SAXException.
    xml = xml.substring(0, xml.lastIndexOf('>') + 1);
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // Reject DOCTYPE declarations to prevent external entity resolution
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    DocumentBuilder b = factory.newDocumentBuilder();
    Document doc = b.parse(new InputSource(new StringReader(xml)));
    logger.info(nodeToString(doc.getFirstChild()));
    // getElementsByTagName matches the qualified name literally, so only a filter written with the
    // "ogc" prefix is found. Another prefix bound to the same namespace gives no match and a null
    // return; with several matches the first in document order wins.
    NodeList nl = doc.getElementsByTagName("ogc:" + Constants.FILTER_TAG);
    logger.info("Number of nodes: " + Integer.toString(nl.getLength()));
    return(nl.item(0));
  }
  
  private static String nodeToString(Node node) {

    StringWriter sw = new StringWriter();
    try {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(node), new StreamResult(sw));
    } catch (TransformerException te) {
        logger.severe("The nodeToString Transformer Exception");
    }
    // If the transform fails, whatever was written so far is returned, possibly an empty string.
    return sw.toString();
  }
  
  public static void close(Closeable obj) {
    if (obj != null) {
      try {
        obj.close();
      } catch (IOException e) {
        // Failures to close are logged and not rethrown.
        logger.log(Level.SEVERE, "Error closing object", e);
      }
    }
  }
}
