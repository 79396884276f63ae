/*
 * OWS OptionNotSupported error; the constructors with arguments fix that code and pass the locator
 * and optional cause, and the empty constructor leaves every field null.
 */
package oracle.spatial.ows.exception;

public class OptionNotSupportedException extends OWSException
{

  public OptionNotSupportedException( ) {
	 
  }

  public OptionNotSupportedException(String exceptionText, String locator, String context, String user)
  {
    super(exceptionText, "OptionNotSupported", locator, context, user);
  }  
  
  public OptionNotSupportedException(String exceptionText, String locator, String context, String user, Throwable cause)
  {
    super(exceptionText, "OptionNotSupported", locator, context, user, cause);
  }
}
