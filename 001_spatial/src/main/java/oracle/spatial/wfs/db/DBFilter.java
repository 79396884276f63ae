/*
 * Sets a per-request data source for each HTTP request, runs the rest of the filter chain, then
 * clears the request data. The data source name comes from the request's extra path info, or from
 * getConnectionJndiName when that is empty. Any exception from the chain becomes a WFS 1.1
 * exception report sent with status 400. DBUtil.cleanRequestData runs in the finally block whether
 * the chain succeeded or failed. Non-HTTP requests pass straight through, with no data source set
 * and no cleanup.
 */
package oracle.spatial.wfs.db;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.spatial.ows.exception.NoApplicableCodeException;
import oracle.spatial.ows.exception.OWSExceptionHandlerFactory;
import oracle.spatial.ows.exception.OWSExceptionHandlerType;
import oracle.spatial.wfs.WFSUtil;
import oracle.xml.parser.v2.XMLElement;

public class DBFilter implements Filter {

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response,
		 FilterChain chain) throws IOException, ServletException {
        	if(request instanceof HttpServletRequest){
    		HttpServletRequest httpServletRequest = (HttpServletRequest)request;
            try {
        		if(WFSUtil.isEmpty(httpServletRequest.getPathInfo())){
        			DBUtil.setDataSource(getConnectionJndiName());
        		}
        		else{
        			// The path info is passed unchanged, leading slash included, so a request
        			// whose extra path is /jdbc/x hands "/jdbc/x" to setDataSource.
        			DBUtil.setDataSource(httpServletRequest.getPathInfo());	
        		}
                chain.doFilter(request, response);
            }
            catch (Exception e) {
                generateErrorRespones((HttpServletResponse) response);
            }
            finally {
               DBUtil.cleanRequestData();
            }
        }
		
        else{
        	   chain.doFilter(request, response);
        }
    }

    public void init(FilterConfig config) throws ServletException {

    }

    /**
     * Always reports the same generic NoApplicableCodeException text without the real cause. An
     * identity Transformer writes the report straight into the response stream. If that fails, the
     * error is only printed, which leaves the 400 status with a partial or empty body.
     */
    private void generateErrorRespones(HttpServletResponse response) {
        XMLElement root =
            OWSExceptionHandlerFactory.getInstance().create(OWSExceptionHandlerType.WFS11ExceptionHandler)
                .createExceptionReport(new NoApplicableCodeException("Undefined Exception", null, null, null));
        response.setContentType("text/xml; charset=UTF-8");

        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

        TransformerFactory transFactory = TransformerFactory.newInstance();
        try {
            Transformer transformer = transFactory.newTransformer();
            transformer.transform(new DOMSource(root), new StreamResult(response.getOutputStream()));
        }
        catch (TransformerConfigurationException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (TransformerException e) {
            e.printStackTrace();
        }

    }
    /**
     * Public and non-final, so a subclass can override it to supply another default JNDI name.
     */
    public String getConnectionJndiName()
    {
    	// Default JNDI name of the data source
    	return("jdbc/WFS_ADMIN_CONN_NAME");
    }
}
