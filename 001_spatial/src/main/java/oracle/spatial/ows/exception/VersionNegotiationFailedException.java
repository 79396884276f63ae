/*
 * OWS VersionNegotiationFailed error; the constructors with arguments fix that code and always
 * pass a null locator, and the empty constructor leaves every field null.
 */
package oracle.spatial.ows.exception;

public class VersionNegotiationFailedException extends OWSException
{

  public VersionNegotiationFailedException( ) {
	 
  }

  public VersionNegotiationFailedException(String exceptionText, String debugContext, String debugUser)
  {
    super(exceptionText, "VersionNegotiationFailed", null, debugContext, debugUser);
  }
  
  public VersionNegotiationFailedException(String exceptionText, String debugContext, String debugUser, Throwable debugCause)
  {
    super(exceptionText, "VersionNegotiationFailed", null, debugContext, debugUser, debugCause);
  } 
}
