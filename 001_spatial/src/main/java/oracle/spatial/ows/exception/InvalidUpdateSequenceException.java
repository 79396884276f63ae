/*
 * OWS InvalidUpdateSequence error; the constructors with arguments fix that code and always pass a
 * null locator, so the report has no locator attribute.
 */
package oracle.spatial.ows.exception;

public class InvalidUpdateSequenceException extends OWSException
{

  public InvalidUpdateSequenceException() {
	 
  }

  public InvalidUpdateSequenceException(String exceptionText, String debugContext, String debugUser)
  {
    super(exceptionText,  "InvalidUpdateSequence", null, debugContext, debugUser);
  }
  
  public InvalidUpdateSequenceException(String exceptionText, String debugContext, String debugUser, Throwable debugCause)
  {
    super(exceptionText, "InvalidUpdateSequence", null, debugContext, debugUser, debugCause);
  }
}
