package oracle.spatial.wcs;

import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.util.SessionBasedLogging;
import oracle.spatial.wcs.util.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds OWS 2.0 exception reports and maps internal exceptions to OWS exception codes.
 */
public class ExceptionHandler {


  //error messages to search in generic exceptions to identify specific exceptions
  private static String DONT_EXIST = "coverage was not found";
  private static String INVALID_AXIS_LABEL = "dimention not found";
  private static String SUBSETTING = "Subsetting";
  private static String NO_SUCH_FIELD = "NoSuchField";
  private static String ILLEGAL_FIELD_SEQUENCE = "IllegalFieldSequence";
  private static String SCALE_AXIS_UNDEFINED = "ScaleAxisUndefined";

  

  /**
   * This method generates OGC exceptionReport and appends it to doc object
   * @param exception contains information for generating report
   * @param doc report will be appended to this object
   */
  public static void generateExceptionResponse (OWSException exception, Node doc) {
      // A Document has no owner document, so doc is then used as the document itself.
      Document xdoc = doc.getOwnerDocument();
      if (xdoc == null) {
          xdoc = (Document)doc;
      }
     //generate ExceptionReport element and append it to doc
      Element  root = xdoc.createElementNS("http://www.opengis.net/ows/2.0", 
                                        "ows:ExceptionReport");
      // Only one Exception element is written per report.
      root.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsd:schemaLocation", 
                          "http://www.opengis.net/ows/2.0 http://schemas.opengis.net/ows/2.0/owsExceptionReport.xsd");
      root.setAttribute("version", "2.0.1");
      //generate Exceptio element
      Element el = xdoc.createElementNS("http://www.opengis.net/ows/2.0", "ows:Exception");
      root.appendChild(el);
      el.setAttribute("exceptionCode", exception.getExceptionCode());
       //add locator if not empty
      if (!Util.isEmpty(exception.getLocator())) {
        el.setAttribute("locator",
                              exception.getLocator());
      }
        //add exceptionText if not empty
      if (!Util.isEmpty(exception.getText())) {
        Element elem =
          xdoc.createElementNS("http://www.opengis.net/ows/2.0", "ows:ExceptionText");
        el.appendChild(elem); 
        elem.setTextContent(exception.getText());
      }
          //add generated document object to final document
      doc.appendChild(root);
  }
  
  public static OWSException getOWSException(Exception e, String locator) {
    // Uses the enum's default text, which is null for constants built with only a code.
    return getOWSException(e.getExceptionText(), e, locator);
  }
  
  public static OWSException getOWSException(String returnedText, Exception exception, String locator) {
    // The enum constant name becomes the OWS exceptionCode, and the number is passed as a string.
    return new OWSException(returnedText, exception.getExceptionCode(), locator, String.valueOf(exception.getCode()), null);
  }
  
  public static OWSException getNoApplicableCodeException (java.lang.Exception e) {
    writeSessionLog(e);
    return new OWSException(e.getMessage(), Exception.NoApplicableCode.getExceptionCode(), null, String.valueOf(Exception.NoApplicableCode.getCode()), null);
  }
  
  private static void writeSessionLog(java.lang.Exception e) {
    SessionBasedLogging.writeLog(logger, e);
  }
  
  private static int firstLineEnd(String s) {
    int i = s.indexOf('\n');
    return i < 0 ? s.length() : i;
  }
  
  /**
   * The numbers are HTTP-style status codes passed on with each OWSException; this enum shadows
   * java.lang.Exception inside this class.
   */
  public static enum Exception {
    EmptyCoverageIdList(404),
    IllegalFieldSequence(404),
    InterpolationMethodNotSupported(404),
    InvalidAxisLabel(404),
    InvalidCoverageType(404),
    InvalidEncodingSyntax("Document received does not conform with protocol syntax.", 400),
    InvalidExtent(404),
    InvalidParameterValue(400),
    InvalidScaleFactor(404),
    InvalidSubsetting(404),
    InvalidUpdateSequence(400),
    MissingParameterValue(" parameter value is missing", 400),
    NoApplicableCode(500),
    NoSuchCoverage(404),
    NoSuchField(404),
    OperationNotSupported(501),
    OptionNotSupported(501),
    ScaleAxisUndefined(404),
    VersionNegotiationFailed(400);
    
    String exceptionText;
    int code;
    Exception(String exceptionText, int code) {
      this.exceptionText = exceptionText;
      this.code = code;
    }
    Exception(int code) {
      this.code = code;
    }
    public String getExceptionText() {
      return exceptionText;
    }
    public String getExceptionCode() {
      return name();
    }
    public int getCode() {
      return code;
    }
  }
  
  private static Logger logger = Logger.getLogger(ExceptionHandler.class.getName());
  
  /**
   * Maps a generic exception to an OWSException by inspecting its message.
   * @param e exception to map
   * @return the matching OWSException
   */
  public static OWSException generateException (java.lang.Exception e) {
    // Exceptions that are already OWS exceptions pass through unchanged and are not logged.
    if(e instanceof OWSException)
    {
      return (OWSException)e;
    }
    
    writeSessionLog(e);
    
    if (e instanceof JAXBException) {
      // Takes the first single-quoted token of the cause message as the locator, none without a
      // quote; a missing cause throws here.
      String s = ((JAXBException)e).getCause().getMessage();
      int beginIndex = s.indexOf('\'') + 1;
      int endIndex = s.indexOf('\'', beginIndex);
      return getOWSException(Exception.InvalidEncodingSyntax, endIndex < 0 ? null : s.substring(beginIndex, endIndex));
    } else {
      String message = e.getMessage();
      //need to search another exceptions       
      if (message != null) {
        if (message.contains(DONT_EXIST)) {
          // Each branch reads up to the first newline, or to the end of a single-line message.
          String text = message.substring(0, firstLineEnd(message));
          // The coverage id starts two characters after the last colon of the first line and ends
          // at the next space.
          int beginIndex = text.lastIndexOf(':') + 2;
          return getOWSException(Exception.NoSuchCoverage, text.substring(beginIndex, text.indexOf(' ', beginIndex)));
        } else if ( message.contains(INVALID_AXIS_LABEL)) {
          String text = message.substring(0, firstLineEnd(message));
          return getOWSException(Exception.InvalidAxisLabel, text.substring(text.lastIndexOf(':') + 2, text.indexOf(INVALID_AXIS_LABEL) - 1));
        } else if (message.contains(SUBSETTING)) {
            // The locator is the text after "Subsetting" plus one separator character, up to the
            // first newline or the end of the message.
            String locator = message.substring(message.indexOf(SUBSETTING) + SUBSETTING.length() + 1, firstLineEnd(message));
              return getOWSException(Exception.InvalidSubsetting, locator);
        } else if ( message.contains(NO_SUCH_FIELD)) {
          return getOWSException(Exception.NoSuchField, "Range Subsetting Extension");
        } else if (message.contains(ILLEGAL_FIELD_SEQUENCE)) {
          // An illegal field sequence is reported as InvalidSubsetting, not IllegalFieldSequence.
          return getOWSException(Exception.InvalidSubsetting, "Range Subsetting Extension");
        } else if (message.contains(SCALE_AXIS_UNDEFINED)) {
            String locator = 
            message.substring(message.indexOf(SCALE_AXIS_UNDEFINED) + SCALE_AXIS_UNDEFINED.length() + 1, 
                              firstLineEnd(message));
            return getOWSException(Exception.ScaleAxisUndefined, locator);
        }
      }
      //cannot find spezific exception for given "e", need to generate new OWSException
      try {
          // For "X: detail\n..." the locator becomes " detail". A null message or one with no
          // newline falls to the catch below.
          int beginIndex = message.indexOf(':') + 1;
          return getOWSException(Exception.NoApplicableCode, message.substring(beginIndex, message.indexOf('\n', beginIndex)));
      } catch (java.lang.Exception e1) {//unable to read "e" message. cannot parse message text
        return getOWSException(Exception.NoApplicableCode, message);
      }
   }
  }
}
