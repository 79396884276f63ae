package oracle.xml.parser.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;

class XMLDocumentTest {
    private static XMLDocument parse(String xml) throws Exception {
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader(xml));
        return parser.getDocument();
    }

    @Test
    void selectedNodesCanBeRemovedAndPrintKeepsEncodingAndNamespaces() throws Exception {
        XMLDocument doc = parse("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
                + "<w:Caps xmlns:w=\"urn:wfs\"><w:A/><w:A/><b>\u00e9</b></w:Caps>");
        XMLElement resolver = (XMLElement) new XMLDocument().createElement("r");
        resolver.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:x", "urn:wfs");
        XMLElement root = (XMLElement) doc.getDocumentElement();
        NodeList found = root.selectNodes("//x:A", resolver);
        for (int i = 0; i < found.getLength(); i++) {
            root.removeChild(found.item(i));
        }
        XMLElement pos = (XMLElement) doc.createElement("pos");
        pos.setAttribute("xmlns", "urn:gml"); // as WFSAdmin does
        root.appendChild(doc.createElementNS("urn:gml", "gml:Point")).appendChild(pos);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.print(out);
        assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<w:Caps xmlns:w=\"urn:wfs\"><b>\u00e9</b>"
                + "<gml:Point xmlns:gml=\"urn:gml\"><pos xmlns=\"urn:gml\"/></gml:Point></w:Caps>", out.toString("ISO-8859-1"));
        assertEquals("UTF-8", new XMLDocument().getEncoding());
    }

    @Test
    void absentAttributeIsNullAndMalformedInputGivesPosition() throws Exception {
        XMLElement root = (XMLElement) parse("<config level=\"\"/>").getDocumentElement();
        assertEquals("", root.getAttribute("level"));
        assertNull(root.getAttribute("log_level"));

        XMLParseException e = assertThrows(XMLParseException.class,
                () -> new DOMParser().parse(new ByteArrayInputStream("<a>\n<b></a>".getBytes("UTF-8"))));
        assertEquals(2, e.getLineNumber());
        assertThrows(XSLException.class, () -> root.selectNodes("//["));
    }

    @Test
    void limitedParserRejectsNestedEntities() {
        StringBuilder xml = new StringBuilder("<!DOCTYPE r [<!ENTITY e0 \"xxxxxxxxxx\">");
        for (int i = 1; i <= 6; i++) {
            xml.append("<!ENTITY e" + i + " \"" + ("&e" + (i - 1) + ";").repeat(10) + "\">");
        }
        DOMParser parser = new DOMParser();
        parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", false);
        parser.setAttribute("oracle.xdkjava.security.entityExpansionDepth", 1);
        assertThrows(XMLParseException.class, () -> parser.parse(new StringReader(xml + "]><r>&e6;</r>")));
    }
}
