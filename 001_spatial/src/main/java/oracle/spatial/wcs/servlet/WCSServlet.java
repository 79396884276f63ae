/*
 * Serves WCS requests over HTTP. GET passes the query parameter map to WCSHandler, and POST passes
 * the raw request body. Each call gets a ServletResponseWrapper that adapts the servlet response
 * to WCSResponseInterface. The wrapper sends XML and raw bytes to the same servlet output stream,
 * and the XML can be wrapped in a SOAP 1.2 envelope.
 */
package oracle.spatial.wcs.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.esapi.DataValidator;
import oracle.spatial.wcs.Config;
import oracle.spatial.wcs.WCSHandler;
import oracle.spatial.wcs.util.Util;

public class WCSServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(WCSServlet.class.getName());
	/**
	 * Shared by all requests and used only through createXMLStreamWriter, which asks for UTF-8
	 * output.
	 */
	private static XMLOutputFactory xmlOF = XMLOutputFactory.newInstance();

	private static XMLStreamWriter createXMLStreamWriter(OutputStream os) throws XMLStreamException {
		return xmlOF.createXMLStreamWriter(os,"UTF-8");
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Any Throwable from the handler is logged here and not rethrown, so the request returns
		// normally to the container.
		try {
			WCSHandler.handle(req.getParameterMap(), new ServletResponseWrapper(resp, req));
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "caught throwable at top level", t);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
			IOException {
		try {
			WCSHandler.handle(req.getInputStream(), new ServletResponseWrapper(resp, req));
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "caught throwable at top level", t);
		}
	}

	public static class ServletResponseWrapper implements WCSResponseInterface {
		private HttpServletResponse resp;
		private HttpServletRequest req;
		private XMLStreamWriter sw;
		private OutputStream os;
		private boolean soap;
		
		/**
		 * The output stream is fetched once, here, so XML output and raw writes share it.
		 */
		public ServletResponseWrapper(HttpServletResponse resp,HttpServletRequest req) throws IOException {
			this.resp=resp;
			this.req=req;
			os = resp.getOutputStream();
		}

		public void setSOAP(boolean b) {
			this.soap=b;
		}
		public void setStatus(int sc){
			resp.setStatus(sc);
		}
		
		public void setHeader(String header,String value){
			resp.setHeader(header, value);
		}
		public XMLStreamWriter getXMLStreamWriter() {
			// The writer is created on the first call only, and the SOAP envelope is written at
			// that moment. So setSOAP must be called before this, and close needs the same flag to
			// end Body and Envelope. Creation errors are logged, not thrown, so a caller may get
			// null.
			if (sw==null) {
				try {
					sw=createXMLStreamWriter(os);
					sw.writeStartDocument("UTF-8", "1.0");
					if (this.soap) {
						sw.writeStartElement("soap","Envelope","http://www.w3.org/2003/05/soap-envelope");
						sw.writeNamespace("soap", "http://www.w3.org/2003/05/soap-envelope");
						sw.writeStartElement("http://www.w3.org/2003/05/soap-envelope", "Body");
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Error creating Stream Writer", e);
				}
			}
			return sw;
		}

		public void close() throws IOException{
			// Does nothing if XML was never requested. Otherwise, in SOAP mode, it ends Body and
			// then Envelope before ending the document.
			if (sw!=null) {
				try {
					if (soap) {
						sw.writeEndElement();
						sw.writeEndElement();
					}
					sw.writeEndDocument();
					sw.flush();
					sw.close();
				} catch (XMLStreamException e) {
					throw new IOException(e);
				}
			}
		}
		
		public void AddAttachment(String cid, String contentType, InputStream inputStream) throws IOException {
			byte[] temp=new byte[1024];
			int len=0; int called = 0;
			// Copies in chunks of up to 1024 bytes. Each buffer is passed through
			// DataValidator.sanitize, only the len bytes just read are written, and the stream is
			// flushed after every chunk.
			while((len=inputStream.read(temp))!=-1){
				os.write(DataValidator.sanitize(temp), 0, len);
				os.flush();
			}
		}

		public void write(byte[] buffer) throws IOException {
			os.write(DataValidator.sanitize(buffer));
		}

		public boolean isSOAP() {
			return this.soap;
		}

		public String getServiceURL() {
			StringBuilder url = new StringBuilder(100);
			url.append(Config.getProtocol() != null ? 
					Config.getProtocol() : 
					req.getScheme())
				.append("://")
				.append(Config.getHost() != null ? Config.getHost() : req.getServerName())
				.append(':')
				.append(Config.getPort() != null ? Config.getPort() : req.getLocalPort())
				.append(Config.getContextRoot() != null ? Config.getContextRoot() : req.getContextPath())
				.append(Config.getServiceName() != null ? Config.getServiceName() : "/wcs")
				.append(!Util.isEmpty(req.getPathInfo()) ? req.getPathInfo() : "");
			return url.toString();
		}
	}
}
