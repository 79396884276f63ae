/*
 * OWS NoApplicableCode error; the constructors with arguments fix that code and always pass a null
 * locator, so the report carries only the code and text.
 */
package oracle.spatial.ows.exception;

public class NoApplicableCodeException extends OWSException
{

  public NoApplicableCodeException() {
	 
  }

  public NoApplicableCodeException(String exceptionText, String debugContext, String debugUser)
  {
    super(exceptionText, "NoApplicableCode", null, debugContext, debugUser);
  } 
  
  public NoApplicableCodeException(String exceptionText, String debugContext, String debugUser, Throwable debugCause)
  {
    super(exceptionText, "NoApplicableCode", null, debugContext, debugUser, debugCause);
  }
}
