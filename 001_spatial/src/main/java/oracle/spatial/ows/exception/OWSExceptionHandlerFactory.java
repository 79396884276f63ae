/*
 * Singleton factory that maps an OWSExceptionHandlerType to a handler.
 */
package oracle.spatial.ows.exception;

import oracle.spatial.wfs.WFS11ExceptionHandler;

/**
 * OWSExceptionHandlerFactory.java - A factory class to return Exception Handler
 * object for the given type
 */

public class OWSExceptionHandlerFactory
{

  private static final OWSExceptionHandlerFactory FACTORY = new OWSExceptionHandlerFactory();

  private OWSExceptionHandlerFactory()
  {

  }

  public static OWSExceptionHandlerFactory getInstance()
  {
    return FACTORY;
  }

  /**
   * Compares by identity, which works because the type constants are unique instances.
   * WFS11ExceptionHandler yields WFS11ExceptionHandler.getInstance(); any other value, including
   * null, yields null.
   */
  public OWSExceptionHandler create(OWSExceptionHandlerType exceptionHandlerType)
  {
    OWSExceptionHandler handler = null;
    if (exceptionHandlerType == OWSExceptionHandlerType.WFS11ExceptionHandler) 
    {
      handler = WFS11ExceptionHandler.getInstance();
    }
    return handler;
  }
}
