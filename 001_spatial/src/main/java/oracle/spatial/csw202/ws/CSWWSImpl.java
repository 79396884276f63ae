/*
 * Serves CSW requests that arrive as SOAP 1.2 messages by streaming the handler's output into the
 * response through a pipe. invoke creates an empty response message and connects a
 * PipedOutputStream to a PipedInputStream. It then starts a thread that writes the envelope
 * opening, passes the first element child of the request body to CSWHandler.handle with a
 * SOAPCSWResponse, and finally writes the closing tags. The response's SOAP part takes its content
 * from the read end. SOAPCSWResponse directs both its XMLStreamWriter and raw fragment writes into
 * the same pipe, so writes from the two paths must stay in order.
 */
package oracle.spatial.csw202.ws;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.BindingType;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceProvider;

import oracle.spatial.csw202.CSWHandler;
import oracle.spatial.csw202.servlet.CSWResponseInterface;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.csw202.Config;

import org.w3c.dom.Node;

/**
 * CSWWSImpl.java - A Web Service Provider class for CSW WebService
 */
@WebServiceProvider(targetNamespace = "http://www.opengis.net/cat/csw202/wsdl", serviceName = "CSW202WS", portName = "Csw202SoapPort", wsdlLocation = "WEB-INF/wsdl/csw202/csw202.wsdl")
@BindingType(value = "http://www.w3.org/2003/05/soap/bindings/HTTP/")
@ServiceMode(value = Service.Mode.MESSAGE)
public class CSWWSImpl implements Provider<SOAPMessage> {
	/**
	 * Injected by the JAX-WS container; invoke reads the servlet request from its message context.
	 */
	@Resource
	private WebServiceContext wsContext;
	
	/**
	 * Written in the producer's finally block, so the envelope is closed even when handling fails.
	 */
	private final static byte[] CLOSE_SOAP_BODY_AND_ENV = "</env:Body></env:Envelope>".getBytes();
	/**
	 * Written before any handler output; the envelope namespace is the SOAP 1.2 one, matching the
	 * binding and the message factory.
	 */
	private final static byte[] OPEN_SOAP_ENV_AND_BODY = "<?xml version='1.0' encoding='UTF-8'?><env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>".getBytes();
	
	private static Logger logger = Logger.getLogger(CSWWSImpl.class.getName());
	/**
	 * Response sink handed to CSWHandler; setStatus and setContentType do nothing here, and all
	 * output goes to the shared pipe.
	 */
	static class SOAPCSWResponse implements CSWResponseInterface{


		/**
		 * Shared by all instances; stays null if factory configuration fails, which is only
		 * logged.
		 */
		private static XMLOutputFactory outputFactory = getOutputFactory();

		/**
		 * Created on the first getXMLStreamWriter call; writeXMLFragment and closeWriter use it,
		 * so that call must come first.
		 */
		private XMLStreamWriter sw;
		/**
		 * Created on the first getOutputStreamWriter call; closeOSW uses it.
		 */
		OutputStreamWriter swr ; 
		private SOAPMessage responseMessage;
		private PipedOutputStream pos;
		private HttpServletRequest request;
		
        public SOAPCSWResponse(SOAPMessage responseMessage, PipedOutputStream pos, HttpServletRequest request){
                this.responseMessage = responseMessage;
                this.pos = pos;
                this.request = request;  
        }

		private static XMLOutputFactory getOutputFactory(){
	      XMLOutputFactory outputFactory = null;
		  try {
			  outputFactory = XMLOutputFactory.newInstance(); 
	      } catch (FactoryConfigurationError e1) {
	    	  logger.severe(e1.getMessage());
	      }
	    
	      return outputFactory;
		}
		@Override
		public void setStatus(int sc)
		{
			
		}
		@Override
		public void setContentType(String ct)
		{
		
		}

		@Override
		public OutputStreamWriter getOutputStreamWriter()
		{
			if (swr == null)
			{
				try {
					swr = new OutputStreamWriter(pos, "UTF-8");    			
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
			return swr;
		}
		@Override
		public XMLStreamWriter getXMLStreamWriter()
		{
			// Created once and reused, so the handler always writes through one stream writer; on
			// XMLStreamException it is logged and null is returned.
			if (sw == null)
			{
				try {
						sw= outputFactory.createXMLStreamWriter(pos);


				} catch (XMLStreamException e) {
					logger.severe(e.toString());
				}

			}
			return sw;

		}

		@Override
		public void write(byte[] csw) throws IOException
		{

		}
		@Override
		public void writeXMLFragment(byte[] csw) throws XMLStreamException
		{

	      // Writing empty characters makes the stream writer emit the pending end of any open
	      // start tag, so the raw bytes land after a complete tag.
	      sw.writeCharacters("");
	      // Flushing pushes buffered writer output into the pipe before the raw bytes; otherwise
	      // the fragment could appear ahead of earlier markup.
	      sw.flush(); //these ensure correct order of output        
	      try {
	    	  pos.write(csw);
	    	  pos.flush();
	    	  
			} catch (IOException e) {
				// Only the message of the IOException is kept.
				throw new XMLStreamException(e.getMessage());
			}

		}
		@Override
		public void closeWriter()throws XMLStreamException
		{
			sw.flush();
			// Under the StAX contract, closing an XMLStreamWriter leaves the underlying stream
			// open, so the pipe is still writable for the closing tags.
			sw.close();
		}
		@Override
		public void closeOSW() throws IOException
		{
			swr.flush();
			// Closing the OutputStreamWriter also closes the PipedOutputStream beneath it.
			swr.close();
		}
		@Override
		public boolean isSOAP() {
			
			return true;
		}
		@Override
		public String getServiceURL() {
			StringBuilder urlBuf = new StringBuilder(100);
			urlBuf.append(!Util.isEmpty(Config.getProtocol())? Config.getProtocol() : request.getScheme());
			urlBuf.append("://");          
			urlBuf.append(!Util.isEmpty(Config.getHost())? Config.getHost() : request.getServerName()).append(':');        
			urlBuf.append(!Util.isEmpty(Config.getPort())? Config.getPort() : request.getLocalPort());         
			urlBuf.append((!Util.isEmpty(Config.getContextRoot())? Config.getContextRoot() : request.getContextPath()));
			urlBuf.append(!Util.isEmpty(Config.getServiceName()) ? Config.getServiceName(): "/csw");
			urlBuf.append(!Util.isEmpty(request.getPathInfo())? request.getPathInfo(): "");
			return urlBuf.toString();
		}

		@Override
		public void write(byte[] csw, int len) throws IOException
		{

		}
		@Override
		public void writeXMLFragment(byte[] csw, int len) throws XMLStreamException
		{

		}

	}


	
	
	
	/**
	 * Cached factory, created on the first createMessage call.
	 */
	private static MessageFactory mf ;
	
	private static MessageFactory getMessageFactory()
	{
		MessageFactory mf = null;
		
        try {
			// Returns null after logging if the SOAP 1.2 factory cannot be created.
			mf = MessageFactory.newInstance("SOAP 1.2 Protocol");
		} catch (SOAPException e) {
			logger.severe(e.toString());
		}
  
        
        return mf;
	}
	
	/**
	 * Synchronized, so concurrent invocations share one lazily created factory.
	 */
	public synchronized static SOAPMessage createMessage() throws SOAPException
	{
		if (mf == null)
		{
			mf = getMessageFactory();
		}
		return mf.createMessage();
	}
	
	@Override
	public SOAPMessage invoke(final SOAPMessage request)
	{
		// Returned while the producer thread may still be writing; it stays null if message
		// creation fails.
		SOAPMessage response = null;
		
		try {
			response = createMessage();
			final SOAPMessage fResponse = response;
			
			PipedOutputStream pos = new PipedOutputStream();
			// The ends are used on different threads. A single thread writing more than the pipe
			// buffer before reading would block.
			PipedInputStream pis = new PipedInputStream(pos);
			// Standard JAX-WS message-context key for the servlet request; getServiceURL reads
			// scheme, host, port and paths from it.
			final HttpServletRequest servletRequest = (HttpServletRequest)wsContext.getMessageContext().get("javax.xml.ws.servlet.request");
			//TODO can start this thread from ExecutorService 
			// the response is produced by a separate thread and read back through the pipe
			(new Thread(){
				public void run(){
					
					  try {
						pos.write(OPEN_SOAP_ENV_AND_BODY);
						 Iterator currBodyIt = request.getSOAPBody().getChildElements();

						 Node cswRequest = null;
						 //the CSW request is the first element child of <soap:body>
						 while (currBodyIt.hasNext())
						 {
							 //text nodes may appear as children of SOAPBody; they are skipped
							 Node currChild = (Node) currBodyIt.next();
							 // If the body has no element child, cswRequest stays null and null is
							 // passed to the handler.
							 if (currChild.getNodeType() == Node.ELEMENT_NODE)
							 {
								 cswRequest = currChild;
								 break;
							 }
	
						 }
						CSWHandler.handle(cswRequest, new SOAPCSWResponse(fResponse, pos, servletRequest));
					} catch (IOException e) {
							logger.severe(e.toString());
					} catch (SOAPException e) {
							logger.severe(e.toString());
					} finally
					{
					
						 try {
							// Closing the write end lets the reader see end of stream; without it,
							// reading the SOAP part would wait indefinitely.
							pos.write(CLOSE_SOAP_BODY_AND_ENV);
							pos.flush();
							pos.close();
						} catch (Exception e) {
							logger.severe(e.toString());
						}

					}
					

				}
			   
		    }).start();
			 // The SOAP part reads from the pipe that the producer thread fills.
			 response.getSOAPPart().setContent(new StreamSource(pis));
			
		} catch (IOException e1) {
			logger.severe(e1.toString());
		} catch (SOAPException e1) {
			logger.severe(e1.toString());
		}
		 
		 return response;
	}
	
	
	
}
