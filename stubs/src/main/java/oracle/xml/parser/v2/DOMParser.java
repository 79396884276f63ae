/*
 * Stand-in for the XML parser library's oracle.xml.parser.v2.DOMParser: a namespace-aware
 * Xerces DOM parser whose documents are XMLDocuments made of XMLElements.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;

import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser {
    private final org.apache.xerces.parsers.DOMParser parser = new org.apache.xerces.parsers.DOMParser();
    private PrintStream errorStream = System.err;
    private boolean showWarnings;
    private boolean preserveWhitespace = true;

    public DOMParser() {
        try {
            parser.setFeature("http://xml.org/sax/features/namespaces", true);
            parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                    XMLDocument.class.getName());
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        }
        parser.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
                report("Warning", e);
            }

            public void error(SAXParseException e) {
                report("Error", e);
            }

            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }
        });
    }

    private void report(String kind, SAXParseException e) {
        if (showWarnings) {
            errorStream.println(kind + " at line " + e.getLineNumber() + ", column "
                    + e.getColumnNumber() + ": " + e.getMessage());
        }
    }

    public void parse(InputStream in) throws SAXException, IOException {
        parse(new InputSource(in));
    }

    public void parse(Reader in) throws SAXException, IOException {
        parse(new InputSource(in));
    }

    /** Parses the document; one that is not well-formed throws XMLParseException. */
    public void parse(InputSource in) throws SAXException, IOException {
        try {
            parser.parse(in);
        } catch (SAXParseException e) {
            throw e instanceof XMLParseException ? e : new XMLParseException(e);
        }
        if (!preserveWhitespace) {
            dropWhitespace(parser.getDocument());
        }
    }

    private static void dropWhitespace(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().isBlank()) {
                node.removeChild(child);
            } else {
                dropWhitespace(child);
            }
            child = next;
        }
    }

    public XMLDocument getDocument() {
        return (XMLDocument) parser.getDocument();
    }

    public void setEntityResolver(EntityResolver resolver) {
        parser.setEntityResolver(resolver);
    }

    /** 0: not validating. */
    public void setValidationMode(int mode) {
        // Any nonzero mode means Xerces DTD validation only, while the library's schema modes
        // validate against an XSD.
        setFeature("http://xml.org/sax/features/validation", mode != 0);
    }

    /** false: text nodes of white space only are dropped. */
    public void setPreserveWhitespace(boolean preserve) {
        preserveWhitespace = preserve;
    }

    /** Where warnings and errors go when they are shown. */
    public void setErrorStream(PrintStream out) {
        errorStream = out;
    }

    public void showWarnings(boolean show) {
        showWarnings = show;
    }

    /**
     * ExpandEntityRef false keeps entity references as nodes (Xerces still gives them their
     * replacement text as children). EntityExpansionDepth turns on Xerces' security manager, whose
     * limit on entity expansions stops a document of nested entities from blowing up. Standalone
     * and UseDTDForValidation are accepted: without validation they change nothing.
     */
    public void setAttribute(String key, Object value) {
        switch (key) {
            case "oracle.xml.parser.XMLParser.ExpandEntityRef":
                setFeature("http://apache.org/xml/features/dom/create-entity-ref-nodes",
                        !((Boolean) value));
                break;
            case "oracle.xdkjava.security.entityExpansionDepth":
                try {
                    // The value given is ignored, so Xerces' default expansion limit applies
                    // rather than the depth the library would enforce.
                    parser.setProperty("http://apache.org/xml/properties/security-manager",
                            new org.apache.xerces.util.SecurityManager());
                } catch (SAXException e) {
                    throw new IllegalStateException(e);
                }
                break;
            case "oracle.xml.parser.XMLParser.Standalone":
            case "oracle.xml.parser.XMLParser.UseDTDForValidation":
                break;
            default:
                throw new IllegalArgumentException("unknown parser attribute " + key);
        }
    }

    private void setFeature(String feature, boolean on) {
        try {
            parser.setFeature(feature, on);
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        }
    }
}
