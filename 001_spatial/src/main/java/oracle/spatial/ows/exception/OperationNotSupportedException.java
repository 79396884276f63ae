/*
 * OWS OperationNotSupported error; both constructors fix that code and pass the locator, with an
 * optional cause, to OWSException.
 */
package oracle.spatial.ows.exception;

public class OperationNotSupportedException extends OWSException
{

  public OperationNotSupportedException(String exceptionText, String locator, String context, String user)
  {
    super(exceptionText, "OperationNotSupported", locator, context, user);
  }
  
  public OperationNotSupportedException(String exceptionText, String locator, String context, String user, Throwable cause)
  {
    super(exceptionText, "OperationNotSupported", locator, context, user, cause);
  }
}
