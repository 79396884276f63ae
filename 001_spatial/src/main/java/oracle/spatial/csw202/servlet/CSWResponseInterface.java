/*
 * Declares the response operations that CSW handler code writes through. These cover status and
 * content type, an XML stream writer or character writer, raw byte output, and already serialized
 * XML fragments. It also reports whether the exchange is SOAP and gives the service's base URL.
 */
package oracle.spatial.csw202.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This interface defines a minimal interface to the response object
 * used by the CSW handler code.
 */
public interface CSWResponseInterface {

  public void setStatus(int status);
  public void setContentType(String contentType);
  public XMLStreamWriter getXMLStreamWriter() ;
  public OutputStreamWriter getOutputStreamWriter() ;
  /**
   * Flushes and closes the character writer from getOutputStreamWriter.
   */
  public void closeOSW() throws IOException;
  /**
   * Ends the XML document begun by getXMLStreamWriter, then flushes and closes that writer.
   */
  public void closeWriter() throws XMLStreamException ;
  public void write(byte[] buf) throws IOException;
  public void write(byte[] buf,int len) throws IOException;
  /**
   * Appends preserialized XML bytes after whatever the XML writer has produced so far.
   */
  public void writeXMLFragment(byte buf[]) throws XMLStreamException ;
  public void writeXMLFragment(byte buf[],int len) throws XMLStreamException ;
  public boolean isSOAP();
  public String getServiceURL();
}
