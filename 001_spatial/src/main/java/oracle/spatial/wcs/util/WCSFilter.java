package oracle.spatial.wcs.util;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * A Filter class that selects the data source for each request from its path
 * information.
 */
public class WCSFilter implements Filter {

	public void destroy() {

	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {

		if (!(request instanceof HttpServletRequest)) {
			// if no HttpServletRequest, pass it on unchanged.
			filterChain.doFilter(request, response);
			return;
		}

		try {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			// wcs Service request information.
			if (Util.isEmpty(httpRequest.getPathInfo())) {
				DBUtil.setDataSource(Constants.ADMIN_DS_NAME);
			}
			else {
				DBUtil.setDataSource(httpRequest.getPathInfo());
			}
		
			filterChain.doFilter(request, response);
			return;
		} catch (IOException e) {
			throw e;
		} catch (ServletException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
		finally {
			// Runs after every HTTP request, including failed ones, so per-request data does not
			// leak into the next request on the same thread.
			DBUtil.cleanRequestData();
		}
	}

	public void init(FilterConfig arg0) throws ServletException {

	}

}
