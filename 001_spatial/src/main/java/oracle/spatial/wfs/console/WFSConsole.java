/*
 * Runs the WFS admin console as one servlet: GET is treated as POST, and the "request" parameter
 * picks a handler. Most handlers call Config or another console helper and then write through
 * sendResponse. That method sets the content type and an "outcome" header, then writes each
 * message through DataValidator.sanitize. The log handlers work directly against the paths from
 * Config.getLogPath. getLog streams only the bytes past a client-supplied position and returns the
 * new position in a "logPosition" header, so a client can poll for new lines. downloadLog sends a
 * whole log as a single-entry zip.
 */
package oracle.spatial.wfs.console;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.esapi.DataValidator;
import oracle.spatial.wfs.Config;

public class WFSConsole extends HttpServlet {

  private static final long serialVersionUID = -4545333819253773447L;
  private static final Logger logger = 
    Logger.getLogger(WFSConsole.class.getName());

  private static final String XML_CONTENT_TYPE = "text/xml; charset=UTF-8";
  private static final String TEXT_CONTENT_TYPE = "text/plain; charset=UTF-8";


  /**
   * Sends GET into the same dispatch as POST, so every console action works with either method.
   */
  public void doGet(HttpServletRequest request,
                    HttpServletResponse response) throws ServletException,
                                                         IOException {

    doPost(request, response);
  } // end doGet

  public void doPost(HttpServletRequest request,
                     HttpServletResponse response) throws ServletException,
                                                          IOException {

    // Matching is exact and case-sensitive ("Log" and "downloadLog" differ in case style). An
    // unknown or missing type is logged only at FINEST and leaves the response empty, with no
    // outcome header.
    String requestType = request.getParameter("request");
    logger.info("Processing request of type: " + requestType);
    if ("SaveConfigurationFile".equals(requestType)) {
      processSaveConfigurationFile(request, response);
    } else if ("SaveCapabilitiesFile".equals(requestType)) {
      processSaveCapabilitiesFile(request, response);
    } else if ("PublishFeature".equals(requestType)) {
      processPublishFeature(request, response);
    } else if ("RestartServer".equals(requestType)) {
      processRestartServer(request, response);
    } else if ("RestoreBackup".equals(requestType)) {
      processRestoreBackup(request, response);
    } else if ("Log".equals(requestType)) {
      processLog(request, response);
    } else if ("downloadLog".equals(requestType)) {
      processDownloadLog(request, response);
    } else if ("GetConfigFile".equals(requestType)) {
      processGetConfigFile(request, response);
    } else if ("GetCapabilitiesFile".equals(requestType)) {
      processGetCapabilitiesFile(request, response);
    } else if ("GetAllTablesAndFeatures".equals(requestType)) {
      processGetAllTables(request, response);
    } else if ("GetLogFileList".equals(requestType)) {
      processGetLogFileList(request, response);
    } else {
      logger.log(Level.FINEST, "request type not supported:{0}", requestType);
    }
  }

  /**
   * Lists only log files that exist on disk, by name without directory, joined by commas. For
   * example, if paths "/a/wfs.log" and "/a/wfs.log.1" exist, the result is "wfs.log,wfs.log.1". If
   * none exist, the body is empty.
   */
  private void processGetLogFileList(HttpServletRequest request,
                                     HttpServletResponse response) {
    String[] logPaths = Config.getLogPath();
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < logPaths.length; i++) {
      File f = new File(logPaths[i]);
      if (f.exists()) {
        names.append(f.getName()).append(",");
      }
    }
    // delete last ","
    if (names.length() > 0) {
      // Drops the trailing comma left by the loop. The length check keeps an empty list from
      // failing here.
      names.deleteCharAt(names.length() - 1);
    }
    sendResponse(request, response, TEXT_CONTENT_TYPE, true,names);
  }

  private void processGetAllTables(HttpServletRequest request,
                                   HttpServletResponse response) {
    final CharSequence tables = MetaDataHandler.getTablesAndFeaturesAsJSON();
    sendResponse(request, response, "application/json; charset=UTF-8", true,tables);

  }

  private void processGetCapabilitiesFile(HttpServletRequest request,
                                          HttpServletResponse response) {
    String version = 
        DataValidator.sanitize(request.getParameter("version"), true);
    // Only the presence of "template" matters, not its value. With it, the template file for the
    // version is returned; without it, "1.1.0" selects the 1.1.0 template and any other value,
    // including none, selects 1.0.0.
    if (DataValidator.sanitize(request.getParameter("template"), true) != null) {
      //Get capabilities template file for given version.
      sendResponse(request, response, 
                   Config.getCapabilitiesTemplateFile(version));
    } else {
      //Get capabilities template for given version.
      sendResponse(request, response, ("1.1.0".equals(version)) ? 
                   Config.getCapabilitiesTemplate1_1_0() : 
                   Config.getCapabilitiesTemplate1_0_0());
    }
  }

  private void processGetConfigFile(HttpServletRequest request,
                                    HttpServletResponse response) {
    sendResponse(request, response, Config.getFileContent());
  }

  private void processLog(HttpServletRequest request,
                          HttpServletResponse response) {
    // A missing or non-numeric logPosition makes Long.parseLong throw NumberFormatException before
    // any response is written.
    long logPosition = 
      Long.parseLong(request.getParameter("logPosition"));
    String fileName = 
      DataValidator.sanitize(request.getParameter("fileName"),
                             true);
    getLog(fileName, logPosition, response);
  }

  private void processDownloadLog(HttpServletRequest request,
                                  HttpServletResponse response) {
    // The name is only used as a suffix to match against the configured log paths inside
    // downloadLog.
    String fileName = request.getParameter("fileName");
    downloadLog(fileName, response);
  }

  private void processSaveConfigurationFile(HttpServletRequest request,
                                            HttpServletResponse response) {
    // The handler's message is sent as plain text with a SUCCESS outcome, whatever the message
    // says.
    final String msg =
      ConfigurationFileHandler.saveConfigurationFile(request);
    sendResponse(request, response, TEXT_CONTENT_TYPE, true, msg);
  }

  private void processRestoreBackup(HttpServletRequest request,
                                    HttpServletResponse response) {
    // The message goes out through the default overload, so it is labelled text/xml with a SUCCESS
    // outcome.
    String msg = ConfigurationFileHandler.restoreBackup(request);
    sendResponse(request, response, msg);
  }

  private void processPublishFeature(HttpServletRequest request,
                                     HttpServletResponse response) {
    final String xmlRequest = request.getParameter("xmlRequest");
    final String msg = FeatureHandler.handleFeature(xmlRequest);
    sendResponse(request, response, TEXT_CONTENT_TYPE, true, msg);
  }

  /**
   * reloadWSProperties also calls Config.reloadServiceConfiguration, so the configuration is
   * reloaded twice. The response has no messages, which gives an empty XML body with a SUCCESS
   * outcome.
   */
  private void processRestartServer(HttpServletRequest request,
                                    HttpServletResponse response) {
    // Reload configuration.
    Config.reloadServiceConfiguration();
    // Reload WFS server with new configuration.
    reloadWSProperties();
    sendResponse(request, response);
  }

  private void processSaveCapabilitiesFile(HttpServletRequest request,
                                           HttpServletResponse response) {
    // The reply is written before the reload, so the client gets the save message even if the
    // reload that follows throws.
    sendResponse(request, response, TEXT_CONTENT_TYPE, true,
             CapabilitiesFileHandler.saveCapabilitiesFile(request));
    Config.reloadServiceConfiguration();
  }

  /**
   * Shortcut used by the XML-returning handlers: text/xml content, SUCCESS outcome, and zero or
   * more message parts.
   */
  private void sendResponse(HttpServletRequest request,
                            HttpServletResponse response, CharSequence... msg) {
    sendResponse(request, response, XML_CONTENT_TYPE, true, msg);
  }

  /**
   * The status flag only controls the "outcome" header; the body is written the same way either
   * way. Each part is sanitized on its own and appended in order. An IOException is logged and not
   * rethrown, so the caller cannot tell the write failed.
   */
  private void sendResponse(HttpServletRequest request,
                            HttpServletResponse response, String contentType,
                            boolean status, CharSequence... msg) {
    PrintWriter respWriter;
    try {
      // set the content type(and optionally the character
      // encoding) (must be before calling getWriter())
      response.setContentType(contentType);
      // Headers must be set before the writer is obtained and data written, because a committed
      // response ignores later header changes.
      response.setHeader("outcome", status?"SUCCESS":"ERROR");

      // stream used to write the response
      respWriter = response.getWriter();
      for(int i = 0;i<msg.length;i++) {
        respWriter.append(DataValidator.sanitize(msg[i].toString(), true));
      }
    } catch (IOException ioException) {
      logger.log(Level.SEVERE,"Error sending response!",ioException);
    }
  }

  /**
   * Static, so other code can trigger a configuration reload without a servlet instance.
   */
  public static void reloadWSProperties() {
      Config.reloadServiceConfiguration();
  }

  /**
   * Sends the log bytes from the client's position onward and reports where the next poll should
   * start. For example, a client at 3000 with a 3500-byte log gets a logPosition header of 3500
   * and the 500 new bytes.
   */
  private void getLog(String fileName, final long pos,
                      HttpServletResponse response) {
    long position = pos;
    String logNameTobePrinted = null;
    
    // Find logname to be returned.
    String[] logPaths = Config.getLogPath();
    File logFile = null;
    for (int i = 0; i < logPaths.length; i++) {
      // Matches by suffix and takes the first hit in configured order. "wfs.log" would also match
      // a path ending in "oldwfs.log" if that path comes first.
      if (logPaths[i].endsWith(fileName)) {
        logNameTobePrinted = logPaths[i];
        logFile = new File(logNameTobePrinted);
        break;
      }
    }
    // With no match, nothing is written: no content type, no outcome header and no logPosition
    // header.
    if(logFile==null) {
    	logger.log(Level.SEVERE, "fileName not found {0}", fileName);
      return;
    }
    
    // Get the log length.
    long logLength = logFile.length();
    response.setContentType(TEXT_CONTENT_TYPE);
    response.setHeader("outcome", "SUCCESS");
    // Check if the file has rolled over and if the log view is updated to the
    // new log
    if (position > logLength) {
      // Reset the position.
      response.setHeader("logPosition",
                         "0");
    } else {
      // Return the new log position.
      response.setHeader("logPosition",
                         String.valueOf(logLength));
    }
    RandomAccessFile raf = null;
    try {
      // Serialize only the new data in log file.
      if (position > logLength) {
        // Log File has rolled over
        File logFileRolledOver = new File(logPaths[1]);
        logLength = logFileRolledOver.length();
        raf = new RandomAccessFile(logFileRolledOver, "r");
        // Skip to the requested position in the file.
        raf.seek(position);
      } else {
        raf = new RandomAccessFile(logFile, "r");
        // Log file had not rolled over so return only the new data
        if (position > 0L) {
          // skip to the requested position in the file.
          raf.seek(position);
        }
      }
      // Reads in 1 KB chunks. The buffer shrinks for the final partial chunk, so the loop never
      // reads past logLength. For example, at position 3000 with length 3500, it makes one
      // 500-byte read.
      byte[] buf = new byte[1024];
      PrintWriter respWriter = response.getWriter();
      while (position < logLength) {
        /*
         * Check how much to read. If less than 1kb then read only the
         * remaining stream.
         */
        if (logLength - position < 1024) {
          // buf length is < 1024
          buf = new byte[(int)(logLength - position)];
        }
        // A -1 before logLength is reached means the open file ended early. Reading then carries
        // on in the second configured path at the same position.
        int bytesread = raf.read(buf);
        if (bytesread == -1) {
          // reached the end of file
          close(raf);
          // Continue reading from the log with the next lowest precedence
          raf = new RandomAccessFile(new File(logPaths[1]),
                                     "r");
          raf.seek(position);
          // Stops if the second path has nothing beyond the position, which keeps the loop from
          // spinning on two exhausted files.
          if (position >= raf.length()) {
            // no further data available in either log
            break;
          }
        } else {
          position += bytesread;
          // Bytes are turned into text with the platform default charset, not the UTF-8 named in
          // the content type.
          respWriter.print(new String(buf));
        }

      }
    } catch (FileNotFoundException fnfe) {
      logger.log(Level.SEVERE,fnfe.getMessage(),fnfe);
    } catch (IOException ioe) {
    	logger.log(Level.SEVERE,ioe.getMessage(),ioe);
    } finally {
      // Closes whichever file is open last, including one opened after the switch inside the loop.
      close(raf);
    }
  }

  /**
   * Closes quietly: null is skipped and an IOException on close is dropped, so cleanup never hides
   * an earlier result.
   */
  private static void close(final Closeable closeable) {
    try {
      if (closeable != null)
        closeable.close();
    } catch (IOException ioex) {
      //ignore
    }
  }
  
  private void downloadLog(String fileName, HttpServletResponse response) {
	  // A missing name ends the call with an empty response and no zip headers.
	  if(fileName == null){
		return;
	  }	  
	  String logNameTobePrinted = null;
    
    // Find logname to be returned.
    String[] logPaths = Config.getLogPath();
    // Uses the same first-suffix-match rule as getLog, so both handlers resolve a given name to
    // the same file.
    for (int i = 0; i < logPaths.length; i++) {
      if (logPaths[i].endsWith(fileName)) {
        logNameTobePrinted = logPaths[i];
        break;
      }
    }
    if (logNameTobePrinted == null) {
      return;
    }
   
    try {
    	response.setContentType("application/x-zip-compressed");
        // The download name is the requested name plus ".zip", and the single zip entry inside
        // carries the requested name.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + ".zip\"");
        ZipOutputStream zip = new ZipOutputStream(response.getOutputStream());
        zip.putNextEntry(new ZipEntry(fileName));
        FileInputStream fis=null;
        try{
        	fis = new FileInputStream(logNameTobePrinted);
        	byte[] data = new byte[1024];
        	int ch;
        	// read returns -1 at end of file. The "> 0" test also stops on a zero return, which a
        	// 1024-byte buffer does not produce before the end.
        	while ((ch = fis.read( data )) > 0){
        		zip.write(data, 0, ch);
         	}
        } finally {
        	if (fis != null) {
        		fis.close();
        	}
        }
        zip.closeEntry();
        zip.close();     
    } catch (FileNotFoundException fnfe) {
      logger.log(Level.SEVERE,fnfe.getMessage(),fnfe);
    } catch (IOException ioe) {
    	logger.log(Level.SEVERE,ioe.getMessage(),ioe);
    }
  }  
}
