/*
 * Turns one catalogue request into a response: handle accepts a raw XML stream, a key-value
 * parameter map or a parsed DOM node, has RequestValidator build a CSWRequest from it, and lets
 * that request's processor write the response. An OWSException sets the HTTP status from its
 * context and is written as an OWS exception report, inside a SOAP 1.2 Fault when the response is
 * SOAP. Any other exception is logged, mapped through ExceptionHandler and reported with status
 * 500.
 */
package oracle.spatial.csw202;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.servlet.CSWResponseInterface;
import oracle.spatial.csw202.util.SessionBasedLogging;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.ows.exception.OWSException;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CSWHandler {
	private final static String OWS_ALIAS = "ows";
	private final static String OWS_NAMESPACE = "http://www.opengis.net/ows";
	private final static String ENV_ALIAS = "env";
	private final static String ENVELOPE_NAMESPACE= "http://www.w3.org/2003/05/soap-envelope";
	/* Use TRUE to read requests posted from an HTML form */
	private final static String HTML_FORM_USED = "FALSE"; 
	private static Logger logger = Logger.getLogger(CSWHandler.class.getName()); 
	
	/**
	 * Parses the request, runs it and writes the response or an exception report.
	 * @param input an InputStream, a parameter Map or a DOM Node
	 * @param response
	 * @throws IOException
	 */	
	public static void handle(final Object input, final CSWResponseInterface response) throws IOException{
		try{ 
			CSWRequest request;
			if (input instanceof InputStream) {
		        final Node xml = parse((InputStream)input);
		        request = RequestValidator.getRequest(xml);
			}else if (input instanceof Map)
				request = RequestValidator.getRequest((Map)input);
			else{
				// Any other type, null included since instanceof is false for null, ends in a
				// default OWSException that is reported like any other OWS error.
				if (input instanceof Node)
					request = RequestValidator.getRequest((Node)input);
				else
					throw new OWSException();
			}
			// On success the processor writes the whole response; this method writes output only
			// on the failure paths below.
			request.getRequestProcessor().process(request, response);
		}
		catch(final oracle.spatial.ows.exception.OWSException oe){
			try {
				// The context holds the HTTP status as text, e.g. "400" for InvalidEncodingSyntax;
				// a null or non-numeric context only logs a warning and keeps the current status,
				// and the report is still written.
				response.setStatus(Integer.parseInt(oe.getContext()));
			} catch (NumberFormatException nfe) {
				logger.warning("Exception does not have status");
				logger.warning(nfe.toString());
			}
			processException(oe, response);
		}
		catch (final java.lang.Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			// Every non-OWS failure gets status 500, whatever code generateException maps it to;
			// the report then carries that code and locator.
			response.setStatus(500);
			processException(ExceptionHandler.generateException(e), response);
		}
		finally{
			SessionBasedLogging.clean();
		}
	}
	
	/**
	 * 
	 * @param is
	 * @return the first child of the parsed document
	 * @throws OWSException
	 */
	private static Node parse(final InputStream is) throws OWSException{
		try {
			final DOMParser parser = new DOMParser();
			// External entities are never resolved
			parser.setEntityResolver(new EntityResolver() {
				// Returning an empty source instead of null stops the parser from opening the
				// system identifier itself, so a referenced entity contributes no text.
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			if(HTML_FORM_USED.equalsIgnoreCase("TRUE"))
				parser.parse(htmlFormReader(is));
			else 
				parser.parse(is);
			return parser.getDocument().getFirstChild();
		}catch(SAXException se){
			logger.log(Level.SEVERE, "parse error", se);
			// Malformed XML becomes InvalidEncodingSyntax with locator "request" and context
			// "400", which handle turns into HTTP status 400.
			throw new OWSException(ExceptionHandler.Exception.InvalidEncodingSyntax.getExceptionText(), ExceptionHandler.Exception.InvalidEncodingSyntax.getExceptionCode(), "request",  String.valueOf(ExceptionHandler.Exception.InvalidEncodingSyntax.getCode()),null);
		}
		catch (final Exception e) {
			logger.severe(e.toString());
			throw new OWSException();
		}
	}
	
	private static void printInputStream(InputStream is) throws IOException{
		final BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String line;
		while ((line = rd.readLine()) != null)
			System.out.println(line);
		rd.close();
	}
	/**
	 * Reads the whole body into memory and closes the source stream, returning a new in-memory
	 * stream that holds only the XML part, encoded as UTF-8.
	 */
	private static ByteArrayInputStream htmlFormReader(InputStream is) throws IOException{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int b;
		while(( b = is.read())!= -1)
			baos.write(b);
		is.close();
		baos.flush();
		baos.close();
		String requestString = "";
		// A body with neither "<" nor a space is taken as URL-encoded and decoded as UTF-8, e.g.
		// "request=%3CGetRecords" becomes "request=<GetRecords"; a body already showing markup or
		// spaces is read as UTF-8 unchanged.
		if (baos.toString().indexOf("<") < 0 && baos.toString().indexOf(" ") < 0)
			requestString = URLDecoder.decode(baos.toString(), "UTF-8");
		else
			requestString = baos.toString("UTF-8");
		// Drops whatever precedes the first "<", such as a form field name and "="; with no "<" at
		// all, indexOf gives -1 and substring throws, which parse reports as a bare OWSException.
		requestString = requestString.substring(requestString.indexOf("<"));
		logger.finest("requestString: " + requestString);
		final String encoding = "UTF-8";
		return new ByteArrayInputStream(encoding == null ? requestString.getBytes() : requestString.getBytes(encoding));
	}
	 
	/**
	 * Writes an OWS exception report, wrapped in a SOAP fault for SOAP requests.
	 * @param ex
	 * @param response
	 */
	private static void processException(final oracle.spatial.ows.exception.OWSException ex, final CSWResponseInterface response){
		try{
			response.setContentType("text/xml"); //Will always be text/xml
			final XMLStreamWriter xmlsw = response.getXMLStreamWriter();
			// For SOAP the report sits inside Fault/Detail after Fault/Code and Fault/Reason;
			// Detail and Fault stay open here and are closed after the report.
			if(response.isSOAP()){
				xmlsw.writeStartElement(ENV_ALIAS, "Fault", ENVELOPE_NAMESPACE);
				xmlsw.writeNamespace(ENV_ALIAS, ENVELOPE_NAMESPACE);
				xmlsw.writeStartElement(ENVELOPE_NAMESPACE,"Code");
					xmlsw.writeStartElement(ENVELOPE_NAMESPACE,"Value");
						xmlsw.writeCharacters(ENV_ALIAS + ":" + "Receiver"); //It is assumed that all Exceptions will be an Receiver Exceptions.
					xmlsw.writeEndElement();
				xmlsw.writeEndElement();
				xmlsw.writeStartElement(ENVELOPE_NAMESPACE,"Reason");
					xmlsw.writeStartElement(ENVELOPE_NAMESPACE,"Text");
						xmlsw.writeCharacters("Server exception was encountered.");
					xmlsw.writeEndElement();
				xmlsw.writeEndElement();
				xmlsw.writeStartElement(ENVELOPE_NAMESPACE,"Detail");
			}
				xmlsw.writeStartElement(OWS_ALIAS,"ExceptionReport",OWS_NAMESPACE);
				xmlsw.writeNamespace(OWS_ALIAS,OWS_NAMESPACE);
				xmlsw.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
				xmlsw.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", 
						OWS_NAMESPACE + " http://schemas.opengis.net/ows/1.0.0/owsExceptionReport.xsd");
				xmlsw.writeAttribute("version", "1.2.0");
				xmlsw.writeStartElement(OWS_NAMESPACE,"Exception");
					xmlsw.writeAttribute("exceptionCode", ex.getExceptionCode());
					// When Util.isEmpty reports the locator or the text empty, that attribute or
					// the ExceptionText element is left out.
					if(!Util.isEmpty(ex.getLocator()))
						xmlsw.writeAttribute("locator",ex.getLocator());
					if(!Util.isEmpty(ex.getText())){
						xmlsw.writeStartElement(OWS_NAMESPACE,"ExceptionText");
							xmlsw.writeCharacters(ex.getText());
						xmlsw.writeEndElement();
					}
				xmlsw.writeEndElement();
			xmlsw.writeEndElement();
			if(response.isSOAP()){
					xmlsw.writeEndElement(); //End detail
				xmlsw.writeEndElement(); //fault
			}
		}catch(final Exception ec){
			logger.severe(ec.toString());
		}finally{
			try {
				response.closeWriter();
			} catch (XMLStreamException xe) {
				logger.severe(xe.toString());
			}
		}
	}
}
