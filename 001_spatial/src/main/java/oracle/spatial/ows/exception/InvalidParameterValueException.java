/*
 * OWS InvalidParameterValue error; the constructors with arguments fix that code and pass the
 * locator and optional cause to OWSException.
 */
package oracle.spatial.ows.exception;

public class InvalidParameterValueException extends OWSException
{

  /**
   * Leaves every field null, so the report element gets no attributes or text.
   */
  public InvalidParameterValueException( ) 
  {
  }

  public InvalidParameterValueException(String exceptionText, String locator, String debugContext, String debugUser)
  {
    super(exceptionText, "InvalidParameterValue", locator, debugContext, debugUser);
  }  
  
  public InvalidParameterValueException(String exceptionText, String locator, String debugContext, String debugUser, Throwable debugCause)
  {
    super(exceptionText, "InvalidParameterValue", locator, debugContext, debugUser, debugCause);
  }
}
