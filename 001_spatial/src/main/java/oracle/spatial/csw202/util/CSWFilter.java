/*
 * Servlet filter that picks the database for each HTTP request and passes the request down the
 * chain. With no path info it uses the admin data source name, otherwise the path info names the
 * data source; the per-thread setting is cleared afterwards. Non-HTTP requests pass through
 * unchanged.
 */
package oracle.spatial.csw202.util;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class CSWFilter implements Filter {
    private static Logger logger = Logger.getLogger(CSWFilter.class.getName());
    public CSWFilter() {
    }

    public void destroy() {
    }


    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (request instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            try {
                if (Util.isEmpty(httpRequest.getPathInfo())) {
                    DBUtil.setDataSource(Constants.ADMIN_DS_NAME);
                } else {
                    DBUtil.setDataSource(httpRequest.getPathInfo());
                }
                chain.doFilter(request, response);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "request processing failed", e);
                // Any failure is logged and rewrapped in a new ServletException, including an
                // IOException or ServletException thrown by the chain.
                throw new ServletException(e);
            } finally {
                // Runs on success and on failure, so a later request served on the same thread
                // does not pick up this request's data source.
                DBUtil.cleanRequestData();
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    public void init(FilterConfig config) throws ServletException {
    }
}
