/*
 * Holds the data of an OWS exception report: text, code and locator, plus a debug context and
 * user. createExceptionReportElement renders only the first three; context and user appear in
 * toString and through their getters. Subclasses fix the code, and the caller attaches the element
 * built from the given document.
 */
package oracle.spatial.ows.exception;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * OWSException.java - A base exception for all OWS services
 */

public class OWSException extends Exception

{
  private String exceptionText;
  private String exceptionCode;
  private String locator;
  private String context;
  private String user;

  public OWSException() {
  }

  public OWSException(String exceptionText, String exceptionCode, String locator, String debugContext, String debugUser)
  {
    this.exceptionText  = exceptionText;
    this.exceptionCode  = exceptionCode;
    this.locator        = locator;
    this.context = debugContext;
    this.user    = debugUser;
  }
  
  public OWSException(String exceptionText, String exceptionCode, String locator, String debugContext, String debugUser,
      Throwable debugCause)
  {
    this.exceptionText  = exceptionText;
    this.exceptionCode  = exceptionCode;
    this.locator        = locator;
    this.context = debugContext;
    this.user    = debugUser;
    
    // The cause is attached through initCause because the implicit no-argument Exception
    // constructor leaves it unset; getCause then returns debugCause.
    initCause(debugCause);
  }

  public XMLElement createExceptionReportElement(XMLDocument doc, String namespaceUri, String localName)
  {
    XMLElement exceptionReportElement = (XMLElement)doc.createElementNS(namespaceUri, localName);
    // Null and empty strings count as absent, so no attribute or child is written for them.
    if ((exceptionCode != null) && (!exceptionCode.equals("")))
    {
      exceptionReportElement.setAttribute("exceptionCode", exceptionCode);
    }
    
    if ((locator != null) && (!locator.equals("")))
    {
      exceptionReportElement.setAttribute("locator", locator);
    }
    
    if ((exceptionText != null) && (!exceptionText.equals("")))
    {
      // The child always uses the ows prefix together with the namespaceUri passed in, whatever
      // localName is.
      XMLElement xmlEx = (XMLElement)doc.createElementNS(namespaceUri, "ows:ExceptionText");
      exceptionReportElement.appendChild(xmlEx);
      xmlEx.appendChild(doc.createTextNode(exceptionText));
    }
    
    return exceptionReportElement;
  }
  
  public String getExceptionCode()
  {
    return exceptionCode;
  }
  
  public String getLocator()
  {
    return locator;
  }
  
  public String getText()
  {
    return exceptionText;
  }
  
  public String getContext()
  {
    return context;
  }
  
  public String getUser()
  {
    return user;
  }

  /**
   * Unlike the report element, empty strings are still printed. For example, text "x" with code
   * NoApplicableCode gives the class name followed by "; ExceptionText: x; ExceptionCode:
   * NoApplicableCode".
   */
  public String toString() 
  {
    String s = getClass().getName();
    
    if (exceptionText != null)
    {
      s += "; ExceptionText: " + exceptionText;
    }
    
    if (exceptionCode != null)
    {
      s += "; ExceptionCode: " + exceptionCode;
    }
    
    if (locator != null)
    {
      s += "; Locator: " + locator;
    }
    
    if (context != null)
    {
      s += "; Context: " + context;
    }
    
    if (user != null)
    {
      s += "; User: " + user;
    }
    
    return s;
  }
  
}
