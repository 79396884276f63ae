/*
 * Defines the exception used in WFS processing. Besides a message and a cause, it carries a WFS
 * error code string and a locator string. When a cause is present, printing and toString show the
 * cause instead of this exception's own stack frames. translateWFSErrorResponse picks an OWS
 * exception subclass and a fixed message for each known code, and for a few codes it chooses the
 * subclass by testing the cause's message text. It then hands that exception to the WFS 1.1
 * exception handler, which builds an XML exception report element.
 */
package oracle.spatial.wfs;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.ows.exception.InvalidParameterValueException;
import oracle.spatial.ows.exception.InvalidUpdateSequenceException;
import oracle.spatial.ows.exception.MissingParameterValueException;
import oracle.spatial.ows.exception.NoApplicableCodeException;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ows.exception.OWSExceptionHandlerFactory;
import oracle.spatial.ows.exception.OWSExceptionHandlerType;
import oracle.spatial.ows.exception.OperationNotSupportedException;
import oracle.spatial.ows.exception.VersionNegotiationFailedException;
import oracle.xml.parser.v2.XMLElement;

/**
 * code and locator start as empty strings, so instances built by any constructor except the
 * four-argument one report "" rather than null for both.
 */
public class WFSException extends java.lang.Exception 
{
  /**
   * Fixed serialization id, so serialized instances stay readable as long as this value is kept.
   */
  private static final long serialVersionUID = 6176246439779025980L;
	/**
	 * Both fields are public, so callers can overwrite code or locator after construction, and
	 * translateWFSErrorResponse reads them through the getters.
	 */
	public String code = "";
	public String locator = "";

  /**
   * Used only by translateWFSErrorResponse, at FINEST level, so the code/locator trace appears
   * only when that level is enabled for this logger name.
   */
  private static final Logger logger = 
    Logger.getLogger(WFSException.class.getName());

	/**
	 * Leaves the message and cause null; code and locator keep their "" defaults.
	 */
	public WFSException() 
	{
    super();
	}
  // used in catch where relevant info is present in a throwable
  public WFSException( Throwable cause ) 
	{
    // Throwable(Throwable) sets the message to cause.toString() when the cause is non-null, so
    // toString then shows the cause text twice: once as the message and once as the original
    // exception.
    super(cause);
	}
  public WFSException(String message) 
	{
    super(message);
	}
  public WFSException(String message, Throwable cause) 
	{
    super(message, cause);
	}
	
  /**
   * The only constructor that sets code and locator, which translateWFSErrorResponse needs in
   * order to pick anything other than the "Undefined Exception" default. A null wfsCode makes the
   * first equals call in that method throw NullPointerException.
   */
  public WFSException(String wfsCode, String wfsLocator, String message, Throwable cause) 
	{
    super(message, cause);
		code = wfsCode;
		locator = wfsLocator;
	}

	public String getCode()
	{
		return code;
	}

	public String getLocator()
	{
		return locator;
	}
	
  /**
   * Routes to the PrintStream overload so that the default printing path also substitutes the
   * cause's trace.
   */
  public void printStackTrace() 
	{
    printStackTrace(System.err);
  }

  /**
   * With a cause, prints this exception's toString line followed by the cause's full trace, so
   * this exception's own stack frames never appear. Locking the writer keeps the two parts
   * together when several threads print to it.
   */
  public void printStackTrace(PrintWriter pw) 
	{
    if (this.getCause() == null) 
		{
      super.printStackTrace(pw);
    } 
		else 
		{
      synchronized (pw) {
        pw.println(this);
        getCause().printStackTrace(pw);
      }
    }
  }
	
  /**
   * Same behaviour as the PrintWriter overload, locking the stream so that concurrent output does
   * not interleave between the summary line and the cause trace.
   */
  public void printStackTrace(java.io.PrintStream ps) 
	{
    if (this.getCause() == null) 
		{
      super.printStackTrace(ps);
    } 
		else 
		{
      synchronized (ps) 
			{
        ps.println(this);
        getCause().printStackTrace(ps);
      }
    }
  }

  /**
   * Omits the class name. For example, message "bad input" with cause new IOException("x") yields
   * "Message:bad input\nOriginal exception :\njava.io.IOException: x". A null message prints as
   * "Message:null\n".
   */
  public String toString() 
	{
    String s = "Message:" + getMessage() + "\n";
    if (this.getCause() != null) 
		{
      s += "Original exception :\n" + getCause().toString();
    }
    return s;
  }

  /**
   * Every input is read from the argument we, not from this instance. Codes are compared exactly
   * and case-sensitively against the literals, so "wfs-1001" or an unlisted code falls through to
   * the final NoApplicableCodeException. Only some branches pass the locator on; most pass null.
   */
  public XMLElement translateWFSErrorResponse(WFSException we)
  {
    String wfsErrorCode = we.getCode();
    String wfsErrorLocator = we.getLocator();
    
    // The cause's message matters only for codes WFS-1002, 1018, 1028, 1033 and 1064, where it
    // selects the exception subclass. With no cause, or a null cause message, those codes take
    // their NoApplicableCodeException branch.
    Throwable causeEx = we.getCause();
    String originalExMessage = null;
    if(causeEx != null)
    {
      originalExMessage = causeEx.getMessage();
    }
    // Parameters are supplied as an array so that {0} and {1} are filled in only if FINEST is
    // actually logged.
    logger.log(Level.FINEST, "locator: {0} code: {1}", new Object[]{wfsErrorLocator, wfsErrorCode});

    String inextoo_code = null;
    String inextoo_locator = null;
    
    OWSException ogcReqEx;

    if(wfsErrorCode.equals("WFS-1001"))
    {
      ogcReqEx = new NoApplicableCodeException("XML Parser Exception", null, null, null);
    }
    // if error cause is the table alias "t" being an invalid identifier, we would throw InvalidParameterValue Exception
    else if(wfsErrorCode.equals("WFS-1002"))
    {
      // The message is lowercased and the literal is already lowercase, so the substring match
      // ignores case. Any other SQL failure under this code becomes NoApplicableCodeException with
      // the same text.
      if((originalExMessage != null) && (originalExMessage.toLowerCase().contains("ora-00904: \"t\": invalid identifier")))
      {
        ogcReqEx = new InvalidParameterValueException("SQL Exception during db processing", null, null, null);      
      }
      else
      {
        ogcReqEx = new NoApplicableCodeException("SQL Exception during db processing", null, null, null);
      }
    }
    else if(wfsErrorCode.equals("WFS-1003"))
    {
      ogcReqEx = new NoApplicableCodeException("IO Exception", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1004"))
    {
      ogcReqEx = new NoApplicableCodeException("SDO Data Exception", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1005"))
    {
      ogcReqEx = new NoApplicableCodeException("SAX Exception", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1006"))
    {
      ogcReqEx = new NoApplicableCodeException("XSL Exception during processing input", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1007"))
    {
      // The locator is passed through unchanged. For instances built without one it is "", not
      // null.
      ogcReqEx = new InvalidParameterValueException("Invalid propertyName in the filter condition", wfsErrorLocator, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1008"))
    {
      ogcReqEx = new InvalidParameterValueException("Invalid spatial operator name", wfsErrorLocator, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1009"))
    {
      ogcReqEx = new InvalidParameterValueException("Invalid Insert parameter",  wfsErrorLocator, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1010"))
    {
      // Reports this code as a missing parameter, with the caller's locator attached.
      ogcReqEx = new MissingParameterValueException("Internal Error: Tag Metadata not found", wfsErrorLocator, null, null);						  
    }
    else if(wfsErrorCode.equals("WFS-1011"))
    {	
      ogcReqEx = new NoApplicableCodeException("Internal Error: Number format error", null, null, null);									  
    }
    else if(wfsErrorCode.equals("WFS-1012"))
    {
      ogcReqEx = new NoApplicableCodeException("Internal Error: While Instantiating JGeometry from XML Node", null, null, null);				
    }
    else if(wfsErrorCode.equals("WFS-1013"))
    {
      ogcReqEx = new NoApplicableCodeException("Internal Error: SQLException during db update/delete", null, null, null);															
    }
    else if(wfsErrorCode.equals("WFS-1014"))
    {
      ogcReqEx = new NoApplicableCodeException("Internal Error: SDO Data Exception  during db update/delete", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1015"))
    {
      ogcReqEx = new NoApplicableCodeException("Internal Error: SQL Exception  during synchronizing cache", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1016"))
    {
      ogcReqEx = new NoApplicableCodeException("Internal Error: During WFS Response Generation", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1017"))
    {
      // Only a null locator is replaced with "version"; the "" default from the shorter
      // constructors is passed on as an empty locator.
      ogcReqEx = new InvalidParameterValueException("WFS Version not supported", (wfsErrorLocator == null)? "version": wfsErrorLocator, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1018"))
    {
      // Requires the whole cause message to equal the literal, ignoring case, not merely to
      // contain it. On a match, that cause message itself becomes the report text.
      if( originalExMessage != null &&
         originalExMessage.equalsIgnoreCase("The feature contains multiple spatial properties and the PropertyName must be specified in the WFS request"))
      {
        ogcReqEx = new InvalidParameterValueException(originalExMessage, null, null, null);
      }
      else 
      {
        // Used whenever the cause message differs, including a null cause, so the caller sees only
        // the generic CacheManager text.
        ogcReqEx = new NoApplicableCodeException("Exception in CacheManager", null, null, null);
      }
    }
    else if(wfsErrorCode.equals("WFS-1019"))
    {
      ogcReqEx = new InvalidParameterValueException("Unsupported outputFormat", wfsErrorLocator, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1020"))
    {
      ogcReqEx = new NoApplicableCodeException("SQL Exception during processing input", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1021"))
    {
      ogcReqEx = new InvalidParameterValueException("Unknown Feature Type", wfsErrorLocator, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1022"))
    {
      ogcReqEx = new NoApplicableCodeException("Error while updating XML Content", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1023"))
    {
      ogcReqEx = new MissingParameterValueException("Document based feature type instances needs to have a fid", 
        wfsErrorLocator, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1024"))
    {
      ogcReqEx = new NoApplicableCodeException("Exception occured while processing Date field", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1025"))
    {
      // WFS-1025, 1041, 1046 and 1053 are the codes mapped to OperationNotSupportedException, each
      // carrying the locator.
      ogcReqEx = new OperationNotSupportedException("Unsupported type in primary key", wfsErrorLocator, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1026"))
    {
      ogcReqEx = new NoApplicableCodeException("Date processing exception while processing primary key", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1027"))
    {
      ogcReqEx = new NoApplicableCodeException("Requested Feature instances cannot be locked", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1028"))
    {
      // Both the cause message and the literal are uppercased, so this is a case-insensitive
      // substring test. The missing-LockId test runs first, so a message containing both phrases
      // yields MissingParameterValueException. All three outcomes share the same report text.
      if(originalExMessage != null && originalExMessage.toUpperCase().contains("Row cannot be locked due to missing LockId".toUpperCase()))
      {
        ogcReqEx = new MissingParameterValueException("Exception occured during locking feature instances", null, null, null);    
      }
      else if (originalExMessage != null && originalExMessage.toUpperCase().contains("Cannot lock exception due to invalid LockId".toUpperCase()))
      {
        ogcReqEx = new InvalidParameterValueException("Exception occured during locking feature instances", null, null, null);        
      }
      else
      {
        ogcReqEx = new NoApplicableCodeException("Exception occured during locking feature instances", null, null, null);
      }
    }
    else if(wfsErrorCode.equals("WFS-1029"))
    {
      ogcReqEx = new NoApplicableCodeException("All requested feature instances cannot be locked", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1030"))
    {
      ogcReqEx = new NoApplicableCodeException("SQL Exception during db processing", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1031"))
    {
      ogcReqEx = new NoApplicableCodeException("Client does not have necessary privileges to execute this request", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1032"))
    {
      ogcReqEx = new NoApplicableCodeException("XSL Exception during processing database information", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1033"))
    {
      // Each of the three tests compares the entire cause message, ignoring case. Any of these
      // three exact messages yields InvalidParameterValueException; anything else, including a
      // longer message that contains one of them, yields NoApplicableCodeException. The report
      // text is identical either way.
      if( (originalExMessage != null) && 
          (originalExMessage.equalsIgnoreCase("Invalid Insert parameter"))
        )
      {
        ogcReqEx = new InvalidParameterValueException("Exception during processing gml node", null, null, null);      
      }
      else if(originalExMessage != null && originalExMessage.equalsIgnoreCase("Invalid Update parameter"))
      {
        ogcReqEx = new InvalidParameterValueException("Exception during processing gml node", null, null, null);      
       
      }      
      else if(originalExMessage != null && originalExMessage.equalsIgnoreCase("Invalid srsName for the Geometry Element"))
      {
        ogcReqEx = new InvalidParameterValueException("Exception during processing gml node", null, null, null);      
       
      }            
      else ogcReqEx = new NoApplicableCodeException("Exception during processing gml node", null, null, null);

    }
    else if(wfsErrorCode.equals("WFS-1034"))
    {
      ogcReqEx = new NoApplicableCodeException("Exception during extracting srsName", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1035"))
    {
      ogcReqEx = new NoApplicableCodeException("Runtime Exception during parsing input", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1036"))
    {
      ogcReqEx = new NoApplicableCodeException("Exception during parsing input", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1037"))
    {
      ogcReqEx = new NoApplicableCodeException("Runtime Exception during processing DB content", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1038"))
    {
      ogcReqEx = new NoApplicableCodeException("Exception during processing DB content", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1039"))
    {
      ogcReqEx = new NoApplicableCodeException("Runtime Exception during generating output", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1040"))
    {
      ogcReqEx = new NoApplicableCodeException("Exception during generating output", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1041"))
    {
      ogcReqEx = new OperationNotSupportedException("Exception No featureType declared in this WFS Server", wfsErrorLocator	, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1042"))
    {
      ogcReqEx = new NoApplicableCodeException("Exception during processing request", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1043"))
    {
      ogcReqEx = new NoApplicableCodeException("Need to drop existing xmltable index on feature type before changing index metadata information", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1044"))
    {
      ogcReqEx = new InvalidParameterValueException("Invalid Path provided", wfsErrorLocator, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1045"))
    {
      ogcReqEx = new InvalidParameterValueException("Invalid FeatureType metadata provided", wfsErrorLocator, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1046"))
    {
      ogcReqEx = new OperationNotSupportedException("Cannot Query GML2 and GML3 type instances together.", wfsErrorLocator, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1047"))
    {
      ogcReqEx = new NoApplicableCodeException("Primary spatial column objects cannot have different number of dimensions.", null, null, null);
    }
    else  if(wfsErrorCode.equals("WFS-1048"))	
    {
      ogcReqEx = new NoApplicableCodeException("Exception during processing insert statement.", null, null, null);
    }
		else if(wfsErrorCode.equals("WFS-1049"))	
		{
			ogcReqEx = new NoApplicableCodeException("No version attribute is specifed for the request", null, null, null);			
		}		
		else if(wfsErrorCode.equals("WFS-1050"))	
		{
			// error code VersionNegotiationFailed
			ogcReqEx = new VersionNegotiationFailedException("None of requested versions are supported", null, null, null);			
		}		
		else if(wfsErrorCode.equals("WFS-1051"))	
		{
			// error code VersionNegotiationFailed
			ogcReqEx = new VersionNegotiationFailedException("Specified version is not a valid version number", null, null, null);			
		}
		else if(wfsErrorCode.equals("WFS-1052"))	
		{
			// Same null-only substitution as WFS-1017, here defaulting the locator to "service".
			ogcReqEx = new InvalidParameterValueException("Service attribute is not specified as WFS", (wfsErrorLocator == null) ? "service" : wfsErrorLocator, null, null);
		}
		else if(wfsErrorCode.equals("WFS-1053"))	
		{
			// The locator is passed as given, even when it is null.
			ogcReqEx = new OperationNotSupportedException("Operation is not supported", wfsErrorLocator, null, null);
		}
		else if(wfsErrorCode.equals("WFS-1054"))	
		{
			// MissingParameterValueException
			ogcReqEx = new MissingParameterValueException("Correct namespace is missing", wfsErrorLocator, null, null);
		}
		else if(wfsErrorCode.equals("WFS-1055"))	
		{
			// InvalidParameterValueException
			ogcReqEx = new InvalidParameterValueException("Query tag is not found", wfsErrorLocator, null, null);
		}
		else if(wfsErrorCode.equals("WFS-1056"))	
		{
			// NoApplicableCodeException
			ogcReqEx = new NoApplicableCodeException("All of the <_Id> elements in a <Filter> must be either GmlObjectIds or FeatureIds", null, null, null);
		}
		else if(wfsErrorCode.equals("WFS-1057"))	
		{
			// InvalidUpdateSequenceException
			ogcReqEx = new InvalidUpdateSequenceException("UPDATESEQUENCE parameter (long) value in the request is greater than the one in the service metadata", (wfsErrorLocator == null) ? "updatesequence" : wfsErrorLocator , null, null);
		}
		else if(wfsErrorCode.equals("WFS-1058"))	
		{
			// InvalidParameterValueException
			ogcReqEx = new InvalidParameterValueException("UPDATESEQUENCE parameter must be a long number", (wfsErrorLocator == null) ?  "updatesequence" : wfsErrorLocator, null, null);
		}
		else if(wfsErrorCode.equals("WFS-1059"))	
		{
			// InvalidParameterValueException
			ogcReqEx = new InvalidParameterValueException("Invalid datatype for the table", wfsErrorLocator, null, null);
		}
		else if(wfsErrorCode.equals("WFS-1060"))	
		{
			// InvalidParameterValueException
			ogcReqEx = new InvalidParameterValueException("Invalid parameter for wfs:Native", wfsErrorLocator, null, null);
		}
		else if(wfsErrorCode.equals("WFS-1061"))	
		{
			// MissingParameterValueException
			ogcReqEx = new MissingParameterValueException("Transaction Delete request schema requires exactly one filter element", wfsErrorLocator, null, null);
		}
		else if(wfsErrorCode.equals("WFS-1062"))	
		{
			// NoApplicableCodeException
			ogcReqEx = new NoApplicableCodeException("GML Converter needs a valid connection for deciding on whether to reorder coordinate axis sequence", null, null, null);
		}
    else if(wfsErrorCode.equals("WFS-1063")) 
    {
      ogcReqEx = new NoApplicableCodeException("wfs:Update/wfs:Property/wfs:Name node value's (Geometry) type (from ft XSD stored in cache) " +
      "does not match GML Geometry type in the node value of wfs:Value", null, null, null);
    }
    else if(wfsErrorCode.equals("WFS-1064"))
    {
      // Uses the same two phrase tests as WFS-1028 but in the opposite order. A message containing
      // both phrases gives InvalidParameterValueException here, whereas WFS-1028 gives
      // MissingParameterValueException.
      if ((originalExMessage != null) && (originalExMessage.toUpperCase().contains("Cannot lock exception due to invalid LockId".toUpperCase())))      
      {
        ogcReqEx = new InvalidParameterValueException ("SQL Exception while releasing all locks matching lockId during processing Input, or the lockId was expired or does not match", null, null, null);         
      }
      else if ((originalExMessage != null) && (originalExMessage.toUpperCase().contains("Row cannot be locked due to missing LockId".toUpperCase())))                
      {
        ogcReqEx = new MissingParameterValueException ("SQL Exception while releasing all locks matching lockId during processing Input, or the lockId was expired or does not match", null, null, null);         
      }
      else
      {
        // Reached when the cause message is null or contains neither phrase.
        ogcReqEx = new NoApplicableCodeException ("SQL Exception while releasing all locks matching lockId during processing Input, or the lockId was expired or does not match", null, null, null);         
      }
    }
    else if(wfsErrorCode.equals("WFS-1065"))	
    {
      // Shares its wording with the exact cause message that WFS-1033 tests for, but here the
      // locator comes from the code's own exception rather than from a cause.
      ogcReqEx = new InvalidParameterValueException("Invalid Update parameter", wfsErrorLocator, null, null);
    }
    else
    {
      // Catch-all for any code not matched above, including the "" default code. It passes no
      // locator.
      ogcReqEx = new NoApplicableCodeException("Undefined Exception", null, null, null);
    }  
        
  	// Every branch assigns ogcReqEx exactly once, so it is definitely assigned here. The factory's
  	// WFS 1.1 handler turns the chosen exception into the returned report element.
  	return OWSExceptionHandlerFactory.getInstance().create(OWSExceptionHandlerType.WFS11ExceptionHandler)
  	  .createExceptionReport(ogcReqEx);
  }
}
