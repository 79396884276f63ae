/*
 * Defines what the WCS request handling writes its output through: status and headers, a lazily
 * created XML writer, raw bytes and attachments, a SOAP flag, and the service's public URL.
 */
package oracle.spatial.wcs.servlet;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamWriter;

public interface WCSResponseInterface extends Closeable {
	void setStatus(int sc);

	void setHeader(String header,String value);
	
	XMLStreamWriter getXMLStreamWriter();
	
	void close() throws IOException;

	void AddAttachment(String cid, String contentType, InputStream inputStream) throws IOException;

	void write(byte[] buffer) throws IOException;

	boolean isSOAP();

	void setSOAP(boolean b);

	String getServiceURL();
	
}
