/*
 * Builds and reads small XML documents that describe features and table metadata. The two
 * getXMLString methods create a fresh DOM with a named root through createNewDocument and add one
 * element per Feature using addChild and addAttribute. They then serialize the tree to an indented
 * string with createStringFromXMLDocument. On the reading side, parseString sanitizes and parses
 * text into an XMLElement, and selectFirstFeatureNode, getTagValue and getNameValueMap pull values
 * back out. The class holds no state besides a shared logger; serialization errors are logged and
 * give null, while parse errors are rethrown as IllegalArgumentException.
 */
package oracle.spatial.wfs.xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.spatial.esapi.DataValidator;
import oracle.spatial.wfs.beans.Feature;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLUtil {
    private static final Logger logger =
        Logger.getLogger(XMLUtil.class.getName());

    /**
     * The private constructor keeps the class a static-only helper.
     */
    private XMLUtil() {
    }

    /**
     * Writes one "feature" element per list entry under a root element named by root. Every child
     * element is added even when its getter returns null; in that case the element is simply
     * empty. An empty list yields only the root element.
     */
    public static String getXMLStringFromFeatures(List<Feature> features,
                                                  String root) {
        Document doc = createNewDocument(root);
        Element rootElement = doc.getDocumentElement();

        Element element = null;
        for (Feature feature : features) {
            element = doc.createElement("feature");
            // The published flag is stored as an attribute holding "true" or "false", not as a
            // child element.
            addAttribute(element, "published",
                         Boolean.toString(feature.isPublished()));
            addChild(element, "objectType", feature.getObjectType());
            addChild(element, "table", feature.getTableName());
            addChild(element, "owner", feature.getTableOwner());
            addChild(element, "srid", feature.getSrid());
            addChild(element, "column", feature.getSpatialColumnName());
            addChild(element, "id", feature.getFeatureTypeId());
            addChild(element, "name", feature.getFeatureTypeName());
            addChild(element, "alias", feature.getNamespaceAlias());
            addChild(element, "version", feature.getWfsVersion());
            addChild(element, "url", feature.getNamespaceURL());
            // Arrays.toString renders an array of "ID" and "GEOM" as "[ID, GEOM]". A null array
            // becomes an empty string rather than the text "null".
            addChild(element, "columnNames", (feature.getColumnNames() == null) ? "" : 
                Arrays.toString(feature.getColumnNames()));
            rootElement.appendChild(element);
        }

        return createStringFromXMLDocument(doc);
    }

    /**
     * Builds a "tables" document with one "object" element per feature.
     */
    public static String getXMLStringFromMetaData(List<Feature> features) {
        Document doc = createNewDocument("tables");
        Element rootElement = doc.getDocumentElement();

        Element objectElement = null;
        Element columnElement = null;

        for (Feature feature : features) {
            objectElement = doc.createElement("object");

            addAttribute(objectElement, "name", feature.getTableName());
            addAttribute(objectElement, "type", feature.getObjectType());
            addAttribute(objectElement, "published",
                         Boolean.toString(feature.isPublished()));

            // The featureName and featureId attributes appear only for published features. Readers
            // must not expect them on unpublished objects.
            if (feature.isPublished()) {
                addAttribute(objectElement, "featureName",
                             feature.getFeatureTypeName());
                addAttribute(objectElement, "featureId",
                             feature.getFeatureTypeId());
            }

            // Each metadata row is read by position: index 0 is the name, index 1 goes under
            // "null", and index 2 is the type. A row shorter than three entries throws
            // ArrayIndexOutOfBoundsException.
            for (String[] column : feature.getMetaData()) {
                // A null value gives an empty container element that the three calls below then
                // fill.
                columnElement = addChild(objectElement, "column", null);
                addChild(columnElement, "name", column[0]);
                addChild(columnElement, "null", column[1]);
                addChild(columnElement, "type", column[2]);
            }
            rootElement.appendChild(objectElement);
        }
        return createStringFromXMLDocument(doc);
    }

    /**
     * Returns a new document that holds only a root element named rootName. If a
     * ParserConfigurationException occurs, it is logged and null is returned.
     */
    private static Document createNewDocument(String rootName) {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        Document doc = null;
        try {
            docBuilder = docFactory.newDocumentBuilder();

            // root element
            doc = docBuilder.newDocument();

            Element rootElement = doc.createElement(rootName);
            doc.appendChild(rootElement);
        } catch (ParserConfigurationException e) {
            logger.log(Level.SEVERE, "Error creating new XML document", e);
        }

        return doc;
    }

    private static Element addChild(Element parent, String tag, String value) {
        // The child is created by the parent's owning document, so it can be appended without
        // importing it.
        Element child = parent.getOwnerDocument().createElement(tag);
        // A null value leaves the element without a text node. Returning the child lets callers
        // nest further elements under it.
        if (value != null) {
            child.appendChild(parent.getOwnerDocument().createTextNode(value));
        }
        parent.appendChild(child);

        return child;
    }

    private static void addAttribute(Element parent, String key, String value) {
        Attr attr = parent.getOwnerDocument().createAttribute(key);
        attr.setValue(value);
        // setAttributeNode replaces any existing attribute of the same name on the element.
        parent.setAttributeNode(attr);
    }

    public static String createStringFromXMLDocument(Document doc) {
        String result = null;
        try {
            // normalize merges adjacent text nodes before output, so each value is written as one
            // run of text.
            doc.getDocumentElement().normalize();
            TransformerFactory transformerFactory =
                TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            // INDENT "yes" asks the transformer to add line breaks and indentation to the output.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult streamResult = new StreamResult(new StringWriter());
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, streamResult);
            // result stays null when the transform throws, so callers receive null rather than an
            // exception.
            result = streamResult.getWriter().toString();
        } catch (TransformerException e) {
            logger.log(Level.SEVERE, "Error in transformation of xml string.",
                       e);
        }

        return result;
    }

    public static XMLElement parseString(String xml) {
        DOMParser parser = new DOMParser();

        Document doc = null;
        String sxml = null;

        try {
              // Sanitizing runs before parsing. A failure in either step is logged and rethrown,
              // so the return below runs only after a successful parse.
              sxml = DataValidator.sanitizeXML(xml);  // replace bad chars in xml
              parser.parse(new StringReader(sxml));
              doc = parser.getDocument();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in parsing xml string.", e);
            throw new IllegalArgumentException("Error in parsing xml string.", e);
        }

        return (XMLElement)doc.getDocumentElement();
    }

    public static XMLElement selectFirstFeatureNode(String xml) {
        XMLElement element = parseString(xml);

        XMLElement feature = null;
        try {
            // "feature" is a relative XPath, so it matches only direct children of the root named
            // feature. The method returns null when there is no match or the selection fails; a
            // parse error from parseString still propagates.
            NodeList list = element.selectNodes("feature");
            if (list != null && list.getLength() > 0) {
                feature = (XMLElement)list.item(0);
            }
        } catch (XSLException e) {
            logger.log(Level.SEVERE, "Error selecting nodes.", e);
        }

        return feature;
    }

    public static String getTagValue(XMLElement element, String tag) {
        String value = null;
        try {
            // tag is evaluated as an XPath relative to element, and only the text of the first
            // match is returned. The result is null when nothing matches or the selection throws.
            NodeList nl = element.selectNodes(tag);
            if (nl != null && nl.getLength() > 0) {
                XMLElement node = (XMLElement)nl.item(0);
                value = node.getText();
            }
        } catch (XSLException e) {
            logger.log(Level.SEVERE, "Error getting tag value.", e);
        }
        return value;
    }

    public static String getAttributeValue(XMLElement element, String attribute) {
        // The DOM getAttribute returns an empty string, not null, when the attribute is absent.
        return element.getAttribute(attribute);
    }

    public static HashMap<String, String> getNameValueMap(Element parent) {
        HashMap<String, String> map = new HashMap<String, String>();
        Element element;
        NodeList children = parent.getChildNodes();
        // Only direct element children are collected; text and comment nodes are skipped.
        for (int i = 0; i < children.getLength(); i++) {
            if (!(children.item(i) instanceof Element))
                continue;
            element = (Element)children.item(i);
            // With duplicate names, a later child overwrites an earlier one. For example, two "a"
            // children keep only the second one's text.
            map.put(element.getNodeName(), element.getTextContent());
        }
        return map;
    }

    public static Element appendDemoFeatureChild(Element root, boolean protek,
                                                 String name, String path) {
        Element child = root.getOwnerDocument().createElement("feature");

        // The locked attribute is added only when protek is true. Otherwise it is absent, not set
        // to "false".
        if (protek)
            addAttribute(child, "locked", "true");

        addChild(child, "name", name);
        addChild(child, "path", path);
        root.appendChild(child);

        return child;
    }

    public static Element appendDemoRequestChild(Element root, int id,
                                                 int type, String file) {
        Element child = root.getOwnerDocument().createElement("request");
        // The id appears both as an attribute and in the display name, so id 7 gives id="7" and
        // the name "Request 7".
        addAttribute(child, "id", String.valueOf(id));
        addChild(child, "name", "Request " + id);
        addChild(child, "type", String.valueOf(type));
        addChild(child, "file", file);
        root.appendChild(child);

        return child;
    }

}
