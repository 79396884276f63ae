/*
 * OWS MissingParameterValue error; both constructors fix that code and pass the locator, with an
 * optional cause, to OWSException.
 */
package oracle.spatial.ows.exception;

public class MissingParameterValueException extends OWSException
{

  public MissingParameterValueException(String exceptionText, String locator, String context, String user)
  {
    super(exceptionText, "MissingParameterValue", locator, context, user);
  }
  
  public MissingParameterValueException(String exceptionText, String locator, String context, String user, Throwable cause)
  {
    super(exceptionText, "MissingParameterValue", locator, context, user, cause);
  }
}
