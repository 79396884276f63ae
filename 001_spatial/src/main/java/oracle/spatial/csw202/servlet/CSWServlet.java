/*
 * Receives HTTP requests for the CSW service and hands them to CSWHandler together with a wrapper
 * that implements CSWResponseInterface over the servlet response. For GET the handler receives the
 * query parameter map, and for POST it receives the raw request body stream. The wrapper puts
 * every kind of output (StAX XML, UTF-8 characters, raw bytes, XML fragments) on the one servlet
 * output stream it takes when it is built, creating each writer lazily on first use. It also
 * builds the service URL from Config overrides, falling back to request values.
 */
package oracle.spatial.csw202.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.csw202.CSWHandler;
import oracle.spatial.csw202.Config;
import oracle.spatial.csw202.util.Util;

/**
 * This is the publicly accessible endpoint for the service, and will be the 
 * class which the servlet engine calls to handle CSW requests.
 */
public class CSWServlet extends HttpServlet 
{
  private static final long serialVersionUID = 1L;
  private static Logger logger = Logger.getLogger(CSWServlet.class.getName());
  /**
   * One shared factory; each XML stream writer it creates encodes output as UTF-8.
   */
  private static XMLOutputFactory xmlOF = XMLOutputFactory.newInstance();
  private static XMLStreamWriter createXMLStreamWriter(OutputStream out)
        throws XMLStreamException 
  {
      return xmlOF.createXMLStreamWriter(out, "UTF-8");
  }
  
  protected void doGet(HttpServletRequest req, HttpServletResponse res) 
      throws ServletException, IOException 
  {
    try {
      // Anything thrown here, Errors included, is logged and not rethrown, so the container sees a
      // normal return.
      CSWHandler.handle(req.getParameterMap(),
              new ServletResponseWrapper(res,req));
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "caught throwable at top level", t);
    }
  }
  protected void doPost(HttpServletRequest req, HttpServletResponse res) 
      throws ServletException, IOException 
  {
   try {
      // A POST hands over the request body stream unread, leaving its parsing to CSWHandler.
      CSWHandler.handle(req.getInputStream(), 
                        new ServletResponseWrapper(res,req));
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "caught throwable at top level", t);
    }
  }

  /**
   * This class exists so CSWHandler can operate without any direct
   * dependencies on servlets while maintaining the servlet handling
   * for the normal case.
   */
  private static class ServletResponseWrapper implements CSWResponseInterface 
  {

    HttpServletResponse response;
    HttpServletRequest request;
    XMLStreamWriter sw ;
    OutputStreamWriter swr ;
    OutputStream os ;

    public ServletResponseWrapper(HttpServletResponse res,HttpServletRequest req) 
        throws IOException 
    {
      this.response = res;
      this.request = req;
      // Taking the byte stream up front commits this response to getOutputStream, so every writer
      // below is layered on os and none can use the servlet's getWriter.
      this.os = res.getOutputStream() ;
    }

    @Override
    public void setStatus(int error) {
        this.response.setStatus(error);
    }

    @Override
    public void setContentType(String s) {
        this.response.setContentType(s);
    }

    @Override
    public OutputStreamWriter getOutputStreamWriter()
    {
    	// Created once and reused; if UTF-8 were unsupported the error would only be printed and
    	// null returned.
    	if (swr == null)
    	{
    		try 
			{
				swr = new OutputStreamWriter(os,"UTF-8") ;
			}
    		catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
    	}
    	return swr;
	}
    @Override
    public XMLStreamWriter getXMLStreamWriter() 
    {
    	// On the first call the writer is created and the XML declaration written, so later calls
    	// return the same writer without writing a second declaration.
    	if (sw == null)
    	{
    		try 
    		{
				sw = createXMLStreamWriter(os);
	            sw.writeStartDocument("UTF-8", "1.0");
			} 
    		catch (XMLStreamException e) 
			{
				e.printStackTrace();
			}
    		catch (FactoryConfigurationError e) 
			{
				e.printStackTrace();
			}
    	}
    	return sw;
    }

    @Override
	public void closeOSW() throws IOException
	{
		// Closing the OutputStreamWriter also closes os, so nothing can be written to the response
		// afterwards.
		swr.flush();
		swr.close();
	}
	@Override
	public void closeWriter() throws XMLStreamException 
	{
          // writeEndDocument closes any start elements still open before the flush.
          sw.writeEndDocument();
          sw.flush();
          sw.close();
	}

    @Override
    public void write(byte[] bytes) throws IOException {
        // Sends the whole array as raw bytes, bypassing both writers.
        write(bytes,bytes.length);
    }

    @Override
    public void write(byte[] bytes, int length) throws IOException {
        os.write(bytes,0,length);
    }

    @Override
	public void writeXMLFragment(byte buf[]) 
	throws XMLStreamException
	{
		writeXMLFragment(buf,buf.length) ;
	}

    @Override
	public void writeXMLFragment(byte buf[],int len) 
	throws XMLStreamException
	{
		// flush pending XML output so the raw bytes follow it in order
		if (sw != null)
		{
			// Writing empty text makes the StAX writer finish a pending start tag, so the fragment
			// lands inside that element rather than inside its tag.
			sw.writeCharacters("") ;
			sw.flush();
		}
    	try 
		{
			os.write(buf,0,len) ;
			os.flush();
		}
    	catch (IOException e) 
		{
    		// Only the message of the I/O error is carried over, not the exception itself as a
    		// cause.
    		throw new XMLStreamException(e.getMessage());
		}
	}


    @Override
    public boolean isSOAP() {
        // A response coming through this servlet wrapper is never SOAP.
        return false;
    }

    @Override
    public String getServiceURL() 
    {
        // The parts are concatenated with no separators beyond "://" and ":", so a context root or
        // service name set in Config must begin with "/"; for example, with no Config values, port
        // 8080 and context path "/app" produce ":8080/app/csw", followed by any path info.
        StringBuilder sb = new StringBuilder(100);

        // Each Config value overrides the part taken from the request; with none set, a protocol
        // is taken from the request scheme, the port is always written, and the service name defaults to
        // "/csw".
        sb.append(Config.getProtocol() != null ?
                    Config.getProtocol() :
                    request.getScheme())
          .append("://")
          .append(Config.getHost() != null ? Config.getHost() : request.getServerName())
          .append(':')
          .append(Config.getPort() != null ? Config.getPort() : request.getLocalPort())
          .append(Config.getContextRoot() != null ? Config.getContextRoot() : request.getContextPath())
          .append(Config.getServiceName() != null ? Config.getServiceName() : "/csw")
          .append(!Util.isEmpty(request.getPathInfo()) ? request.getPathInfo() : "");
        
        return sb.toString();
    }
  }
}
