/*
 * Contract for logging an OWSException with debug context and user, and for turning it into an
 * exception report element, optionally in a given XMLDocument.
 */
package oracle.spatial.ows.exception;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * OWSExceptionHandler.java - Exception handler for OWS exceptions
 */

public interface OWSExceptionHandler
{
  public abstract void logException(String debugContext, String debugUser, OWSException exception);
  
  public abstract XMLElement createExceptionReport(OWSException exception);
  
  public abstract XMLElement createExceptionReport(OWSException exception, XMLDocument doc);
}
