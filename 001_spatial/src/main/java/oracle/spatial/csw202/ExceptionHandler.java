/*
 * Maps failures to OWS exceptions and writes them as XML. The nested Exception enum pairs each OWS
 * exception code with an HTTP status and, for two entries, a default text. getOWSException turns
 * an entry and a locator into an OWSException whose code is the entry's name and whose context is
 * the status as text, which CSWHandler parses back into the response status. generateException
 * classifies any Java exception by type and message text, and generateExceptionResponse appends an
 * OWS 2.0 report to a DOM node.
 */
package oracle.spatial.csw202;

import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

import oracle.spatial.csw202.util.SessionBasedLogging;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.ows.exception.OWSException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExceptionHandler {
	private static Logger logger = Logger.getLogger(ExceptionHandler.class.getName());
	private static String DONT_EXIST = "RECORDTYPE DOES NOT EXIST";
	private static String NO_SUCH_FIELD = "NoSuchField";
	private static String ILLEGAL_FIELD_SEQUENCE = "IllegalFieldSequence";
	/**
	 * This enum hides java.lang.Exception inside the class, which is why ordinary exceptions are
	 * spelled java.lang.Exception here.
	 */
	public static enum Exception{
		EmptyRecordIdList(404),
		IllegalFieldSequence(404),
		InvalidEncodingSyntax("Document received does not conform with protocol syntax.",400),
		InvalidParameterValue(400),
		InvalidUpdateSequence(400),
		MissingParameterValue(" parameter value is missing",400),
		NoApplicableCode(300),
		NoSuchRecord(404),
		NoSuchField(404),
		OperationNotSupported(501),
		OptionNotSupported(501),
		VersionNegotiationFailed(400);
		
		String exceptionText;
		int code;
		
		Exception(String text, int statusCode){
			exceptionText = text;
			code = statusCode;
		}
		
		Exception(int code){
			this.code = code;
		}
		
		public String getExceptionText(){
			return exceptionText;
		}
		/**
		 * The code is the constant's own name, e.g. "NoSuchRecord", so renaming a constant changes
		 * what clients receive.
		 */
		public String getExceptionCode(){
			return this.name();
		}
		
		public int getCode(){
			return code;
		}
	}
	
	/**
	 * 
	 * @param ex OWSException object to write.
	 * @param parent Node the exception report is appended to.
	 */
	public static void generateExceptionResponse(final OWSException ex, final Node parent){
		// A Document has no owner document, so when the parent is a Document itself the report is
		// appended directly to it.
		Document owner = parent.getOwnerDocument();			
		if (owner==null) 
			owner = (Document) parent;			
     	final Element parentNode = owner.createElementNS("http://www.opengis.net/ows/2.0","ows:ExceptionReport");
     	parentNode.setAttribute("version", "2.0.2");
     	parentNode.setAttribute("language", "");
     	final Element exceptionNode = owner.createElementNS("http://www.opengis.net/ows/2.0","ows:Exception");
     	parentNode.appendChild(exceptionNode);
     	exceptionNode.setAttribute("exceptionCode", ex.getExceptionCode()); 
     	if(!Util.isEmpty(ex.getLocator()))
     		exceptionNode.setAttribute("locator",ex.getLocator());
    	if(!Util.isEmpty(ex.getText())){
    		final Element exceptionTextNode = owner.createElementNS("http://www.opengis.net/ows/2.0","ows:ExceptionText");
    		exceptionNode.appendChild(exceptionTextNode);
    		exceptionTextNode.setTextContent(ex.getText());
    	}
    	parent.appendChild(parentNode);
	}
	
	public static oracle.spatial.ows.exception.OWSException getOWSException(final Exception e, final String locator){
		return getOWSException(e.getExceptionText(), e, locator);
	}
	
	public static oracle.spatial.ows.exception.OWSException getOWSException(final String exceptionText, final Exception e, final String locator){
		return new OWSException(exceptionText, e.getExceptionCode(), locator, String.valueOf(e.getCode()), null);
	}
	
	public static OWSException getNoApplicableCodeException(final java.lang.Exception e){
		writeSessionLog(e);
		return new OWSException(e.getMessage(), Exception.NoApplicableCode.getExceptionCode(), null, String.valueOf(Exception.NoApplicableCode.getCode()),null);
	}
	
	private static void writeSessionLog(final java.lang.Exception ex){
		SessionBasedLogging.writeLog(logger, ex);
	}
	
	public static OWSException generateException(final java.lang.Exception e){
		writeSessionLog(e);
		if (e instanceof JAXBException){
			// Reports the quoted part of the cause's message as the locator
			final String temp = ((JAXBException)e).getCause().getMessage(); 
			// E.g. a cause message "unexpected element 'x'" gives index just past the first quote
			// and end at the second, so the locator is "x"; with no closing quote end is -1 and
			// the locator is null.
			final int index = temp.indexOf('\'') + 1;
			final int end = temp.indexOf('\'', index);
			return getOWSException(ExceptionHandler.Exception.InvalidEncodingSyntax, end < 0 ? null : temp.substring(index, end));	
		}
		// A message containing the record-type marker maps to NoSuchRecord; one containing
		// NoSuchField gets the fixed locator "Range Subsetting Extension", whatever field it
		// names.
		String message = e.getMessage();
		if (message != null) {
		    if(message.contains(DONT_EXIST)){
				// Uses only the first line of the message, or the whole of a single-line one; the
				// locator is the text after the last ": " before the marker, less the space before
				// it.
				final int end = message.indexOf('\n');
				final String temp = end < 0 ? message : message.substring(0, end);
				// E.g. "Error: rt1 RECORDTYPE DOES NOT EXIST" gives start 5 + 2 = 7 and end 11 - 1
				// = 10, so the locator is "rt1".
				return getOWSException(ExceptionHandler.Exception.NoSuchRecord, 
						temp.substring(temp.lastIndexOf(':') + 2, temp.indexOf(DONT_EXIST) - 1));
			}else if(message.contains(NO_SUCH_FIELD))
				return getOWSException(ExceptionHandler.Exception.NoSuchField, "Range Subsetting Extension");
		} else {
		    // A null message falls back to the class name, e.g. "java.lang.NullPointerException",
		    // which holds no colon.
		    message = e.getClass().getName();
		}
		// The locator is everything after the first colon: "Invalid: bad" gives " bad" with its
		// leading space, and a message with no colon is kept whole since -1 + 1 is 0.
		return getOWSException(ExceptionHandler.Exception.NoApplicableCode, 
				message.substring(message.indexOf(':') + 1));
	}
}
