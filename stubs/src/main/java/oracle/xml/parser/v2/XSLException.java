/*
 * Stand-in for the XML parser library's oracle.xml.parser.v2.XSLException: an XPath expression
 * that could not be evaluated.
 */
package oracle.xml.parser.v2;

public class XSLException extends Exception {
    private static final long serialVersionUID = 1L;

    public XSLException(String message, Throwable cause) {
        super(message, cause);
    }
}
