/*
 * Serves geocoding over HTTP. GET and POST both take an xml_request parameter, parse it into a DOM
 * and pass each input_location element to a shared GeocoderImpl. Results go back as XML, JSON, or
 * a callback form named by callback_id. The geocoder and its GeocoderConfigList are built once in
 * init, from the gcs_config path or a default under WEB-INF/config, and an admin posting
 * restart=true can rebuild them on a background thread. Until the geocoder field is set, requests
 * get a not-ready error, and failures are written as small XML documents that log the request kept
 * in currentReq.
 */
package oracle.spatial.geocoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.esapi.DataValidator;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.spatial.geocoder.server.GeocoderConfigList;
import oracle.spatial.geocoder.server.GeocoderImpl;
import oracle.spatial.geocoder.util.GCUtil;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;

public class GCServer extends HttpServlet {
    private static Logger log = Logger.getLogger("oracle.spatial.geocoder.GCServer");

    /**
     * Null until a start attempt succeeds, and set back to null during a restart; doPost and
     * restart both test it to decide whether the service is available.
     */
    GeocoderImpl geocoder = null;
    /**
     * Static, so one value is shared by every instance of the servlet; init and restart both
     * recompute it from the gcs_config init parameter.
     */
    public static String configFile = null;
    /**
     * Raw xml_request of the request being handled, kept only so reportError and reportException
     * can log it; cleared at the start of each doPost.
     */
    String currentReq = null;
    GeocoderConfigList configList = null;
    String rootPath = null;
    /**
     * Kept from init so restart can re-read the context path and init parameters.
     */
    ServletConfig config = null;

    protected static String containerName = null;

    /**
     * Runs the same start-up steps as GCStart on another thread, so restart can answer at once; it
     * reads configFile, rootPath and containerName as restart left them.
     */
    class GCStarter implements Runnable {
        public void run() {
            try {
                configList = new GeocoderConfigList(new File(configFile), rootPath);
                geocoder = new GeocoderImpl(configList, containerName);
                
                log.info("*** Oracle Spatial Geocoder ready. ***");
                System.out.println("*** Oracle Spatial Geocoder ready. ***");
            }
            catch (Exception e) {
                log.error(e);
                log.fatal("!!! Oracle Spatial Geocoder FAILED to start. !!!");
                System.out.println("!!! Oracle Spatial Geocoder FAILED to start. !!!");
            }
        }
    }

    /**
     * Builds the configuration list and geocoder on the calling thread, so by the time init
     * returns the servlet is either ready or has failed.
     */
    public void GCStart() {
        try {
            configList = new GeocoderConfigList(new File(configFile), rootPath);
            geocoder = new GeocoderImpl(configList, containerName);

            log.info("*** Oracle Spatial Geocoder ready. ***");
            System.out.println("*** Oracle Spatial Geocoder ready. ***");
        }
        catch (Exception e) {
            log.error(e);
            log.fatal("!!! Oracle Spatial Geocoder FAILED to start. !!!");
            System.out.println("!!! Oracle Spatial Geocoder FAILED to start. !!!");
        }
    }

    /**
     * Derives rootPath from the deployed web root, with a trailing separator so the default config
     * path can be appended, then starts the geocoder synchronously.
     */
    public void init(ServletConfig s) throws ServletException {
        config = s;
        super.init(config);

        containerName = config.getServletContext().getClass().getName();
        rootPath = config.getServletContext().getRealPath("/");
        if (!rootPath.endsWith(File.separator)) rootPath+=File.separator;

        configFile = config.getInitParameter("gcs_config");
        if (configFile == null) {
            configFile = rootPath+"WEB-INF"+File.separator+"config"+
                    File.separator+"geocodercfg.xml";
        }
        
        GCStart();
    }

    public void destroy() {
        log.error("!!! Oracle Spatial Geocoder stopped. !!!");
    }

    /**
     * GET takes the same path as POST, so xml_request may also come from the query string.
     */
    public void doGet(HttpServletRequest s_req, HttpServletResponse s_res)
    throws ServletException, IOException {
        doPost(s_req, s_res);
    }

    public void doPost(
        HttpServletRequest s_req,
        HttpServletResponse s_res
    )
    throws ServletException, IOException {
        currentReq = null;
        
        // The encoding must be set before the first getParameter call, otherwise the parameters
        // may already have been decoded with the container default.
        s_req.setCharacterEncoding("UTF-8");
        String restart = s_req.getParameter("restart");
        s_res.setContentType("text/html");
        
        if (restart != null && restart.equals("true")) {
            String url = s_req.getRequestURI();
            // Both conditions are needed: the caller must hold the gc_admin role and the URI must
            // end with gcadmin; otherwise only a refusal message is written.
            boolean adminReq = (s_req.isUserInRole("gc_admin")&&url.endsWith("gcadmin"));
            
            PrintWriter pw = s_res.getWriter();
            writeHeader(pw);

            if (adminReq) {
                restart(pw);
            } else {
                pw.println("<center><h3>Admin privilege is required for this operation!</h3></center>");
            }
            
            pw.println("</body></html>");
            pw.close();
            
            return;
        }

        s_res.setContentType("text/xml; charset=UTF-8");
        // set response character encoding to UTF-8
        try {
            s_res.setCharacterEncoding("UTF-8");
        } 
        // any failure here, including errors, is ignored
        catch (Exception | Error e) {}
        // set request character encoding to UTF-8
        s_req.setCharacterEncoding("UTF-8");
        String reqStr = s_req.getParameter("xml_request");
        // A blank callback_id is treated as absent, which selects plain JSON instead of the
        // callback form.
        String callbackId = DataValidator.sanitize(s_req.getParameter("callback_id"), true);
        if (callbackId != null && callbackId.trim().length() == 0)
        	callbackId = null;
        // get format
        String format = s_req.getParameter("format");
        
        currentReq = reqStr;
        log.debug(reqStr);

        // Because currentReq is already set, the not-ready error logged by reportError includes
        // the request text.
        if (geocoder == null) {
            reportError(s_res, "Geocoder is not ready!");
            return;
        }

        if (reqStr == null || reqStr.length() <= 0) {
            log.info("Geocoder received null/empty string for xml_request.");
            reportError(s_res, "Geocoder received null/empty string for xml_request.");
            return;
        }

        XMLDocument xmlDoc = null;
        // A first parse failure is retried once on the text rewritten by
        // XMLHelper4Geocoder.UTFEncode; only a second failure reaches the client.
        try {
            xmlDoc = parse(reqStr);
        }
        catch (Exception tempEx) {
            String newReqStr = XMLHelper4Geocoder.UTFEncode(reqStr);
            try {
                xmlDoc = parse(newReqStr);
            }
            catch (Exception ex) {
                log.info("Cannot parse the following xml string:");
                reportException(s_res, ex);
                return;
            }
        }

        ArrayList resultSet = null;
        String response = null;
        try {
            resultSet = process(xmlDoc);
            // check if json format requested
            if (!"JSON".equalsIgnoreCase(format)) {
                response = XMLHelper4Geocoder.reverse(resultSet);
            }
            else if (callbackId != null) {
            	response = GCUtil.getJSResponse(resultSet, callbackId);
            }
            // convert to JSON
            else {
            	response = GCUtil.getJSONResponse(resultSet);
            }
        }
        catch (LBSException ex) {
            log.debug(ex);
            reportException(s_res, ex);
            return;
        }
        PrintWriter pw = s_res.getWriter();
        
        log.debug(response);

        // replace all XSS facilitating characters
        pw.println(oracle.spatial.esapi.DataValidator.sanitize(response, true));
        pw.close();
    }

    /**
     * Rebuilds only when a geocoder exists; during a start still in progress, or after a failed
     * one, geocoder is null and the request is refused.
     */
    private void restart(PrintWriter pw) {
        if (geocoder != null) {
            // Connections are closed and the field cleared before the start thread runs, so
            // requests arriving during the rebuild get the not-ready error.
            geocoder.closeConnections();
            geocoder = null;

            // Re-reads the same settings as init, so a changed gcs_config parameter or deployment
            // path takes effect.
            containerName = config.getServletContext().getClass().getName();
            rootPath = config.getServletContext().getRealPath("/");
            if (!rootPath.endsWith(File.separator)) rootPath+=File.separator;

            configFile = config.getInitParameter("gcs_config");
            if (configFile == null) {
                configFile = rootPath+"WEB-INF"+File.separator+"config"+
                        File.separator+"geocodercfg.xml";
            }

            System.out.println("Restarting geocoder server...");
            // Because the start runs on its own thread, the success message below is written
            // before the new geocoder has finished starting.
            Thread starter = new Thread(new GCStarter());
            starter.start();
            
            pw.println("<center><h3>Geocoder has been restarted!</h3></center><hr>");
            pw.println("<A href=\"admin.jsp\">Go back to admin page</A>");
        }
        else {
            pw.print("<center><h3>"+
                    "Geocoder is still being started. " +
                    "It cannot be restarted! Please try again later." +
                    "</h3></center><hr>");
        }
    }

    /**
     * Static so it can run without a servlet instance. The text first passes through
     * DataValidator.sanitizeXML, and the parser gets no entity resolver and validation mode 0. Any
     * parse error is wrapped in an LBSException with code 1.
     */
    public static XMLDocument parse(String reqStr) throws LBSException {
        XMLDocument doc = null;

        DOMParser dp = new DOMParser();
        
        StringReader stringReader = null;
        
        try {
        	String xmlString = DataValidator.sanitizeXML(reqStr);
        	stringReader = new StringReader(xmlString);
        } catch (Exception e) {
        	
        }
        
        dp.setEntityResolver(null);
        dp.setAttribute("oracle.xml.parser.XMLParser.Standalone", Boolean.TRUE);
        dp.setAttribute("oracle.xml.parser.XMLParser.UseDTDForValidation", Boolean.TRUE);
        dp.setValidationMode(0);

        try {
            dp.parse(stringReader);
            doc = dp.getDocument();
        }
        catch (Exception ex) {
            throw new LBSException(
                1,
                "cannot parse your following xml request.\n", ex);
        }
        finally {
            stringReader.close();
        }

        return doc;
    }

    /**
     * Embeds errStr in a geocoder_error element as given, without escaping, then closes the
     * writer, so nothing more can be written to this response.
     */
    public void reportError(HttpServletResponse s_res, String errStr) {
        try {
            log.info(currentReq);
            log.info(errStr);
            PrintWriter pw = s_res.getWriter();
            pw.print("<?xml version=\"1.0\" ?>"+
                    " <geocoder_error> "+errStr+"</geocoder_error>");
            pw.close();
        }
        catch (Exception ex) {
            log.error(ex);
        }
    }

    /**
     * For an LBSException the fault text is its description. For any other exception it comes from
     * sw, which has nothing written to it, so the text is empty and falls back to Invalid XML
     * Request. Brackets and quotes are escaped before the text is embedded in component_error.
     */
    public void reportException(HttpServletResponse s_res, Exception jvmEx) {
        StringWriter sw = new StringWriter(4096);
        PrintWriter pw = new PrintWriter(sw);

        PrintWriter genPw = null;

        try {
            genPw = s_res.getWriter();
            String faultString = null;

            StringBuffer strBuffer = null;
            if (jvmEx != null && jvmEx instanceof LBSException) {
                LBSException generEx = (LBSException) jvmEx;
                strBuffer = new StringBuffer(generEx.description);
            }
            else {
                strBuffer = new StringBuffer(sw.toString());
            }

            faultString = removeXMLEntities(strBuffer).toString();
            if (faultString.length()==0)
               faultString = new String("Invalid XML Request");

            String errStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<component_error>" +
                    faultString +
                    "</component_error>";

            log.debug(currentReq);
            log.debug(errStr);
            genPw.println(errStr);
        }
        catch (Exception ex) {
            log.error(ex);
        }
        finally {
            // Close failures are ignored, and genPw is closed even if building the message failed.
            try {
                genPw.close();
                sw.close();
                pw.close();
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Returns the text after the first ?> when that appears past position 0, e.g. <?xml
     * version="1.0"?><a/> gives <a/>; a string without ?> comes back unchanged.
     */
    String stripXMLHeader(String xmlStr) {
        int headerEnd = xmlStr.indexOf("?>");
        if (headerEnd > 0)
            return xmlStr.substring(headerEnd+2, xmlStr.length());
        else
            return xmlStr;
    }

    /**
     * Escapes angle brackets and quote characters in place. The quote passes run after the bracket
     * passes, so the "&lt;" entities inserted earlier contain no quotes and are not re-escaped.
     */
    private static StringBuffer removeXMLEntities(StringBuffer strBuffer) {

        StringBuffer newSB = strBuffer;
        int index1 = -1;
        String fault = newSB.toString();
        // Each pass rescans from the start after every replacement and ends because the inserted
        // entity lacks the searched character; for example a<b>"c" becomes
        // a&lt;b&gt;&quot;c&quot;.
        while((index1 = fault.indexOf("<")) >= 0){

            newSB = newSB.replace(index1, index1+1, "&lt;");
            fault = newSB.toString();

        }

        while((index1 = fault.indexOf(">")) >= 0){

            newSB = newSB.replace(index1, index1+1, "&gt;");
            fault = newSB.toString();

        }

        while((index1 = fault.indexOf("\"")) >= 0) {

            newSB = newSB.replace(index1, index1+1, "&quot;");
            fault = newSB.toString();
        }

        while((index1 = fault.indexOf("'")) >= 0){

            newSB = newSB.replace(index1, index1+1, "&apos;");
            fault = newSB.toString();

        }

        return newSB;
    }

    /**
     * Selects every /geocode_request/address_list/input_location element. One element goes to
     * geocode, several go to batchGeocode in document order, and none raises an LBSException with
     * code 1. XPath errors are rewrapped as LBSException carrying their message.
     */
    public ArrayList process(XMLDocument xmlDoc)
    throws LBSException, RemoteException {
        try {
            NodeList addrNodeList = xmlDoc.selectNodes("/geocode_request/address_list/input_location");
            ArrayList resultSet = null;

            if (addrNodeList == null || addrNodeList.getLength() == 0) {
                throw new LBSException (
                    1,
                    "Input geocoder address is empty");
            }
            else if (addrNodeList.getLength()==1) {
                GeocoderAddress addr =
                    XMLHelper4Geocoder.createGCAddrFromLocationNode((XMLElement)(addrNodeList.item(0)));
                resultSet = geocoder.geocode(addr);
            }
            else {
                ArrayList vec = new ArrayList(addrNodeList.getLength());
                for (int i=0; i<addrNodeList.getLength(); i++) {
                    vec.add(i,
                        XMLHelper4Geocoder.createGCAddrFromLocationNode((XMLElement)(addrNodeList.item(i))));
                }
                resultSet = geocoder.batchGeocode(vec);
            }
            return resultSet;
        }
        catch (XSLException tempEx) {
            throw new LBSException(1, tempEx.getMessage());
        }
    }

    /**
     * Copies the head.html resource found next to this class into the page byte by byte. Copying
     * stops at end of stream or at a zero byte, and a read error only prints a message, leaving a
     * partial header.
     */
    private void writeHeader(Writer w) {
        final String headtagLocation="head.html";
        InputStream is = oracle.spatial.geocoder.GCServer.class.getResourceAsStream(headtagLocation);
        
        try {
            int c = is.read();
            while (c > 0){
                w.write(c);
                c=is.read();
            }
        }
        catch (Exception ex) {
            System.out.println("Could not open file "+headtagLocation+"!");
        }
    }
}
