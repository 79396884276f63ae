/*
 * Turns a raw WCS request into a response. An InputStream is parsed into a DOM element and
 * validated as XML or SOAP, a Map is validated as key-value parameters, and the resulting
 * WCSRequest is then run by its own request processor. Every failure ends in processException,
 * which writes an OWS 2.0 ExceptionReport, wrapped in a SOAP Fault when the request came as SOAP,
 * and then closes the response. Session logging state is cleaned after every call, whether it
 * succeeded or failed.
 */
package oracle.spatial.wcs;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.servlet.WCSResponseInterface;
import oracle.spatial.wcs.util.SessionBasedLogging;
import oracle.spatial.wcs.util.Util;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLParseException;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class serves as handler of incoming WCS requests. Incoming requests are either
 * xml documents or parameter maps. This class converts the request input into WCS
 * request objects and processing engine. Contains helper methods for parsing and
 * exception processing.
 */
public class WCSHandler {
    /**
     * Prefixes and namespaces used only when writing exception reports and SOAP faults.
     */
    private static final String XSI_ALIAS = "xsi";
    private static final String SCHEMA_INSTANCE_NS = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String OWS_ALIAS = "ows";
    private static final String OWS_NAMESPACE = "http://www.opengis.net/ows/2.0";
    private static final String ENV_ALIAS = "env";
    private static final String ENVELOPE_NAMESPACE = "http://www.w3.org/2003/05/soap-envelope";
    private static final Logger logger = Logger.getLogger(WCSHandler.class.getName());

    /**
     * Method to handle WCS request.
     * @param request Takes in a parameter map or xml document as input request.
     * @param response Interface handling output of the request.
     */
    public static void handle(Object request, WCSResponseInterface response) {
        WCSRequest wcsRequest = null;

        try {
            if (request instanceof InputStream) {
                Util.Pair<WCSRequest, Boolean> requestPair = RequestValidator
                        .getRequest(parse((InputStream) request));

                wcsRequest = requestPair.getA();
                // The SOAP flag is stored before processing, so any later error is written by
                // processException inside a Fault because it reads response.isSOAP().
                response.setSOAP(requestPair.getB());
            } else if (request instanceof Map) {
                wcsRequest = RequestValidator.getRequest((Map<String, String[]>) request);
            } else {
                // Any other request type fails and goes through the same OWSException handling as
                // a validation error.
                throw new OWSException();
            }

            wcsRequest.getRequestProcessor().process(wcsRequest, response);
        } catch (OWSException e) {
            try {
                // getContext() is parsed as the HTTP status, so a context of 400 sets status 400;
                // a null or non-numeric context is logged and the status is left unchanged.
                response.setStatus(Integer.parseInt(e.getContext()));
            } catch (NumberFormatException nfe) {
                logger.log(Level.WARNING, "Exception does not have status", nfe);
            }
            processException(e, response);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Non OWSException", e);
            // Unexpected exceptions give status 500 and are converted by
            // ExceptionHandler.generateException before the report is written.
            response.setStatus(500);
            processException(ExceptionHandler.generateException(e), response);
        } finally {
            // Runs on every path, including after a report was written for a failure.
            SessionBasedLogging.clean();
        }
    }

    /**
     * Method to parse XML request.
     * @param request InputStream id the request document.
     * @return Parsed Node object.
     * @throws OWSException
     */
    private static Node parse(InputStream request) throws OWSException {
        // Returns the document element of the parsed stream; each parser failure is rethrown as an
        // OWSException marked InvalidEncodingSyntax, except unexpected errors.
        Node node = null;

        try {
            DOMParser parser = new DOMParser();
            // external entities are never resolved
            parser.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            parser.parse(request);
            // Takes the document element as the root, skipping any leading DOCTYPE, comment or
            // processing instruction.
            node = parser.getDocument().getDocumentElement();
        } catch (XMLParseException e) {
            logger.log(Level.FINE, "Error Parsing Request", e);
            String errorMessage = e.getMessage();
            int line = e.getLineNumber();
            // A line number of -1 means the position is unknown; otherwise the message is
            // prefixed, for example lineNumber:3 columnNumber:7 followed by the parser message.
            if (line != -1) {
                errorMessage = "lineNumber:" + line + " columnNumber:" + e.getColumnNumber() + " "
                        + errorMessage;
            }
            throw new OWSException(errorMessage,
                    ExceptionHandler.Exception.InvalidEncodingSyntax.getExceptionCode(),
                    "request",
                    String.valueOf(ExceptionHandler.Exception.InvalidEncodingSyntax
                            .getCode()),
                    null);
        } catch (SAXException e) {
            logger.log(Level.FINE, "Error Parsing Request", e);
            // Other SAX errors carry the generic InvalidEncodingSyntax text instead of the parser
            // message.
            throw new OWSException(ExceptionHandler.Exception.InvalidEncodingSyntax.getExceptionText(),
                    ExceptionHandler.Exception.InvalidEncodingSyntax.getExceptionCode(),
                    "request",
                    String
                            .valueOf(ExceptionHandler.Exception.InvalidEncodingSyntax.getCode()),
                    null);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Parsing Request", e);
            // Failures that are not parse errors, such as an I/O error reading the stream, are
            // logged at SEVERE and surface as a default OWSException.
            throw new OWSException();
        }

        return node;
    }

    /**
     * Writes the report through the response's XMLStreamWriter and closes the response in every
     * case; a failure while writing is logged together with the original exception and is not
     * rethrown.
     */
    private static void processException(OWSException e, WCSResponseInterface response) {
        try {
            XMLStreamWriter xsw = response.getXMLStreamWriter();

            // For SOAP, the report sits inside env:Fault/env:Detail, after a fixed Code value
            // env:Receiver and a Reason text; Fault and Detail stay open until the end.
            if (response.isSOAP()) {
                xsw.writeStartElement(
                        ENV_ALIAS,
                        "Fault",
                        ENVELOPE_NAMESPACE);
                // Declaring the env namespace on Fault lets the nested elements, written by
                // namespace URI only, resolve to the env prefix.
                xsw.writeNamespace(ENV_ALIAS, ENVELOPE_NAMESPACE);

                xsw.writeStartElement(ENVELOPE_NAMESPACE,
                        "Code");
                xsw.writeStartElement(ENVELOPE_NAMESPACE, "Value");
                xsw.writeCharacters(ENV_ALIAS + ':'
                        + "Receiver");
                xsw.writeEndElement();
                xsw.writeEndElement();

                xsw.writeStartElement(ENVELOPE_NAMESPACE,
                        "Reason");
                xsw.writeStartElement(ENVELOPE_NAMESPACE,
                        "Text");
                xsw.writeCharacters("Server exception was encountered.");
                xsw.writeEndElement();
                xsw.writeEndElement();

                xsw.writeStartElement(ENVELOPE_NAMESPACE,
                        "Detail");
            }

            // The ExceptionReport carries version 2.0.1 and a schemaLocation; exceptionCode is
            // always written, while locator and ExceptionText appear only when non-empty.
            xsw.writeStartElement(OWS_ALIAS,
                    "ExceptionReport", OWS_NAMESPACE);
            xsw.writeNamespace(OWS_ALIAS, OWS_NAMESPACE);
            xsw.writeNamespace(XSI_ALIAS, SCHEMA_INSTANCE_NS);
            xsw.writeAttribute(XSI_ALIAS, SCHEMA_INSTANCE_NS,
                    "schemaLocation",
                    "http://www.opengis.net/ows/2.0 http://schemas.opengis.net/ows/2.0/owsExceptionReport.xsd");
            xsw.writeAttribute("version", "2.0.1");
            xsw.writeStartElement(OWS_NAMESPACE,
                    "Exception");
            xsw.writeAttribute("exceptionCode",
                    e.getExceptionCode());
            if (!Util.isEmpty(e.getLocator())) {
                xsw.writeAttribute("locator",
                        e.getLocator());
            }

            if (!Util.isEmpty(e.getText())) {
                xsw.writeStartElement(OWS_NAMESPACE,
                        "ExceptionText");
                xsw.writeCharacters(e.getText());
                xsw.writeEndElement();
            }

            // Closes Exception, then ExceptionReport.
            xsw.writeEndElement();

            xsw.writeEndElement();

            if (response.isSOAP()) {
                // Closes Detail and then Fault, the two elements the SOAP branch left open.
                xsw.writeEndElement();
                xsw.writeEndElement();
            }
        } catch (Exception ignored) {
            logger.log(Level.SEVERE, "Error writing exceptio message", ignored);
            logger.log(Level.SEVERE, "source error", e);
        } finally {
            Util.close(response);
        }
    }
}
