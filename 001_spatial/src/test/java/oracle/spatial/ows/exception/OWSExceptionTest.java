/*
 * Round-trips an OWS exception report through the XML printer and parser. The report element is
 * built for a fresh document, made its root, printed to bytes and parsed back. The assertions read
 * the reparsed nodes, so an element or namespace declaration lost while printing shows up as a
 * wrong namespace URI or name.
 */
package oracle.spatial.ows.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class OWSExceptionTest {
    private static final String OWS = "http://www.opengis.net/ows";

    @Test
    void exceptionReportPrintsAndParsesBackInTheOwsNamespace() throws Exception {
        XMLDocument doc = new XMLDocument();
        doc.appendChild(new OWSException("text", "InvalidParameterValue", "loc", null, null)
                .createExceptionReportElement(doc, OWS, "ows:Exception"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.print(out);

        DOMParser parser = new DOMParser();
        parser.parse(new ByteArrayInputStream(out.toByteArray()));
        Element exception = parser.getDocument().getDocumentElement();
        assertEquals(OWS, exception.getNamespaceURI());
        assertEquals("Exception", exception.getLocalName());
        assertEquals("InvalidParameterValue", exception.getAttribute("exceptionCode"));
        assertEquals("loc", exception.getAttribute("locator"));
        // The cast needs ExceptionText to be the first child node, so a whitespace text node
        // printed before it would throw here.
        Element text = (Element) exception.getFirstChild();
        assertEquals(OWS, text.getNamespaceURI());
        assertEquals("ExceptionText", text.getLocalName());
        assertEquals("text", text.getTextContent());
    }
}
