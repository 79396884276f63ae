/*
 * Stand-in for the XML parser library's oracle.xml.parser.v2.XMLParseException: a document that
 * is not well-formed, with the parser's message, line and column.
 */
package oracle.xml.parser.v2;

import org.xml.sax.SAXParseException;

public class XMLParseException extends SAXParseException {
    private static final long serialVersionUID = 1L;

    XMLParseException(SAXParseException e) {
        super(e.getMessage(), e.getPublicId(), e.getSystemId(), e.getLineNumber(), e.getColumnNumber(), e);
    }
}
