/*
 * Typesafe enumeration: the private constructor limits instances to the declared constant, so the
 * factory can compare by identity. toString returns the name.
 */
package oracle.spatial.ows.exception;

/**
 * OWSExceptionHandlerType.java - Enum class to represent exception report types
 */

public class OWSExceptionHandlerType
{
  private final String type;

  private OWSExceptionHandlerType(String type)
  {
    this.type = type;
  }

  public String toString()
  {
    return type;
  }

  public final static OWSExceptionHandlerType WFS11ExceptionHandler      = new OWSExceptionHandlerType("WFS11ExceptionHandler");
}
