/*
 * Dispatches admin-console HTTP requests, chosen by the "request" parameter, to handlers. These
 * publish or unpublish georaster data through AdminConsoleDAO, read, save, reload or restore the
 * service configuration through Config, and list, tail or zip-download the log files named by
 * Config.getLogPath. Single replies go through sendResponse, which sets the content type and an
 * "outcome" header before printing sanitized values. List replies are streamed through PushWriter
 * as server-sent events that end with a close event. Failures are logged rather than returned as
 * HTTP error statuses, because doPost catches every Throwable.
 */
package oracle.spatial.wcs.adminConsole;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.esapi.DataValidator;
import oracle.spatial.wcs.Config;
import oracle.spatial.wcs.util.Util;

import org.xml.sax.SAXException;

/*****************************************************
 * 
 * Servlet used by clients to request and publish georasters.
 *
 *****************************************************/
public class AdminConsoleServlet extends HttpServlet
{
  /**
   * Shared by all handlers; this log is the only place most failures are reported.
   */
  private static final Logger logger =
      Logger.getLogger(AdminConsoleServlet.class.getName());
  private static final long serialVersionUID = -3096348962401717037L;
  /**
   * Values written into the "outcome" response header by sendResponse and getLog.
   */
  private static final String SUCCESS_TXT = "SUCCESS";
  private static final String ERROR_TXT   = "ERROR";
  private static final String XML_CONTENT_TYPE =
      "text/xml; charset=UTF-8";
  private static final String PLAIN_TEXT_CONTENT_TYPE =
      "text/plain; charset=UTF-8";
  
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
  throws ServletException, IOException
  {
    // GET and POST share one dispatcher, so every request type works with either method.
    doPost(req,resp);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
  throws ServletException
  {
    // Wraps the whole dispatch so that any failure, such as a NumberFormatException from a bad
    // logPosition or a split on a missing body, is only logged and the client gets whatever was
    // written so far.
    try
    {
    String request = req.getParameter("request");
    /**********************
     * publish a coverage/georaster
     *********************/
    if("PublishCoverage".equals(request))
    {
      // A body of "a,b,c" gives three params; a missing body parameter makes split fail, which
      // ends in the outer catch.
      String[] params =
               Util.commaPattern.split(req.getParameter("body"));
      // With a wrong count the request ends with only a log entry, and no outcome header or body.
      if(params.length != 3)
      {
        logger.log(Level.SEVERE,"parameterVaildationFailed");
        return;
      }
      // Boolean.valueOf is true only for "true" in any case, so a missing or other action value
      // unpublishes.
      boolean publish = Boolean.valueOf(req.getParameter("action"));
      String str = null;
      if(publish)
      {
        str = AdminConsoleDAO.publishGeoRasterTable(params[0],
                      params[1],params[2]);
      }
      else
      {
        str = AdminConsoleDAO.unpublishGeoRasterTable(params[0],
                              params[1],params[2]);
      }
      sendResponse(req,resp,PLAIN_TEXT_CONTENT_TYPE,
                   SUCCESS_TXT,str);
    }
    /***************************
     * unpublish a coverage
     **************************/
    else if("UnpublishCoverage".equals(request))
    {
      String str = AdminConsoleDAO.unpublishCoverage(req.getParameter("body"));
      sendResponse(req,resp,PLAIN_TEXT_CONTENT_TYPE,SUCCESS_TXT,str);
    }
    /***************************
     * request all published coverages
     **************************/
    else if("GetCoverages".equals(request))
    {
      PushWriter pw = null;
      try
      {
        pw = new PushWriter(resp);
        AdminConsoleDAO.getPublishedCoverages(pw);
      }
      catch(IOException ioe)
      {
        logger.log(Level.SEVERE,"Error creating response stream",ioe);
      }
      finally
      {
        // PushWriter.close sends the terminating close event; pw is still null here if the
        // constructor threw.
        Util.close(pw);
      }
    }
    /**************************
     * request service configuration file
     *************************/
    else if("GetConfigurationFile".equals(request))
    {
      // The configuration text is sent as XML after sendResponse passes it through
      // DataValidator.sanitize.
      CharSequence fileTxt = Config.getFileContent();
      sendResponse(req,resp,XML_CONTENT_TYPE,SUCCESS_TXT,fileTxt);
    }
    /**************************
     * save configuration file and reload configuration file
     *************************/
    else if("SaveConfigurationFile".equals(request)) 
    {
      try
      {
        String fileString = req.getParameter("fileTxt");
        Config.saveConfigurationFile(fileString);
        // The success reply is written before the reload runs, so it does not reflect whether the
        // reload succeeds.
        sendResponse(req,resp,PLAIN_TEXT_CONTENT_TYPE,SUCCESS_TXT,
                    SUCCESS_TXT);
        // reload config
        Config.reloadServiceConfiguration();
      }
      catch(IOException e)
      {
        logger.log(Level.SEVERE,"Error Save Configuration File",e);
        sendResponse(req,resp,PLAIN_TEXT_CONTENT_TYPE,ERROR_TXT,
                    e.getMessage());
      }
      catch(SAXException e)
      {
        logger.log(Level.SEVERE,"Config file validation error",e);
        // Only the text after the first semicolon is sent, so "X; lineNumber: 3; msg" becomes "
        // lineNumber: 3; msg". With no semicolon, indexOf gives -1 and the whole string is sent.
        sendResponse(req,resp,PLAIN_TEXT_CONTENT_TYPE,ERROR_TXT,
                    e.toString().substring(
                    e.toString().indexOf(';')+1));
      }
    }
    else if("RestartServer".equals(request))
    {
      Config.reloadServiceConfiguration();
      // No values are passed, so only the headers and an empty body go back.
      sendResponse(req,resp,PLAIN_TEXT_CONTENT_TYPE,SUCCESS_TXT);
    }
    else if("RestoreBackup".equals(request))
    {
      try
      {
        CharSequence ret = Config.restoreBackup();
        sendResponse(req,resp,XML_CONTENT_TYPE,SUCCESS_TXT,ret);
      }
      catch(IOException e)
      {
        // On failure only an ERROR outcome with an empty body is sent.
        sendResponse(req,resp,PLAIN_TEXT_CONTENT_TYPE,ERROR_TXT);
        logger.log(Level.SEVERE,"Error while restororing backup ",e);
      }      
    }
    /**********************************
     * Returns log file
     *********************************/
    else if("Log".equals(request))
    {
      String fileName = req.getParameter("fileName");
      String logPosStr = req.getParameter("logPosition");
      // getLog returns the next offset in its logPosition header, which a caller can pass back
      // here to read only the bytes added since.
      long logPosition = Long.parseLong(logPosStr);
      getLog(fileName,logPosition,resp);
    }
    /**********************************
     * Download log file
     *********************************/
    else if("downloadLog".equals(request))
    {
      String fileName = req.getParameter("fileName");
      // The sanitized name is what downloadLog matches against the configured paths and puts into
      // the Content-Disposition header.
      fileName = DataValidator.sanitize(fileName,true);
      downloadLog(fileName,resp);
    }
    /**********************************
     * list GeoRasters
     *********************************/
    else if("listGeoRasters".equals(request))
    {
      PushWriter pw = null;
      try
      {
        pw = new PushWriter(resp);
        AdminConsoleDAO.getGeoRaster(pw);
      }
      catch(IOException ioe)
      {
        logger.log(Level.SEVERE,"Error creating response stream",ioe);
      }
      finally
      {
        Util.close(pw);
      }
    }
    /*****************************
     * get not published georasters
     ****************************/
    else if("GetNotPublishedGeoRasters".equals(request))
    {
      PushWriter pw = null;
      try
      {
        pw = new PushWriter(resp);
        AdminConsoleDAO.getNotPublishedGeoRaster(pw);
      }
      catch(IOException ioe)
      {
        logger.log(Level.SEVERE,"Error creating response stream",ioe);
      }
      finally
      {
        Util.close(pw);
      }
    }
    /**************************
     * publish georaster
     *************************/
    else if("PublishGeoRaster".equals(request))
    {
      // publishGeoraster needs exactly five comma-separated fields; any other count logs and
      // returns with no reply.
      String[] params = 
             Util.commaPattern.split(req.getParameter("body"));
      /* check parameters */
      if(params.length != 5)
      {
        logger.log(Level.SEVERE,"parameterVaildationFailed");
        return;
      }
      String str = AdminConsoleDAO.publishGeoraster(params[0],
                             params[1],params[2],params[3],
                             params[4]);
      sendResponse(req,resp,PLAIN_TEXT_CONTENT_TYPE,SUCCESS_TXT,str);
    }
    /************************
     * publish georaster tables by table name or by sdo_georaster column
     ***********************/
    else if("PublishByQuery".equals(request))
    {
      String columnName = req.getParameter("columnName");
      String fromClause = req.getParameter("fromClause");
      String whereClause = req.getParameter("whereClause");
      boolean publish = Boolean.parseBoolean(req.getParameter("action"));
      String str = AdminConsoleDAO.publishByQuery(columnName,fromClause,
                 whereClause,publish);
      // A null outcome leaves the outcome header unset for this request type.
      sendResponse(req,resp,PLAIN_TEXT_CONTENT_TYPE,null,str);
    }
    /***************************
     * request all available georaster tables of user connection
     **************************/
    else if("GetGeorasterTables".equals(request))
    {
      // Each entry must hold at least three strings, which sendAllRasterTablesAsJSON reads by
      // index.
      List<String[]> grTables = AdminConsoleDAO.getGeoRasterTables();
      sendAllRasterTablesAsJSON(req,resp,grTables);
    }
    /*************************
     * List log files
     ************************/
    else if("GetLogFileList".equals(request))
    {
      // Only paths that currently exist are listed, by base name, joined with commas.
      String[] logFiles = Config.getLogPath();
      StringBuilder sb = new StringBuilder();
      for(int i=0; i<logFiles.length; i++)
      {
        File file = new File(logFiles[i]);
        if(!file.exists())
        {
          continue;
        }
        sb.append(file.getName());
        sb.append(",");
      }
      if(sb.length() > 0)
      {
        // Drops the trailing comma, so "a.log,b.log," becomes "a.log,b.log"; if no file exists the
        // body is empty.
        sb.deleteCharAt(sb.length()-1);
      }
      sendResponse(req,resp,PLAIN_TEXT_CONTENT_TYPE,SUCCESS_TXT,sb);
    }
    /**********************
     * Init connection
     **********************/
    else if("init".equals(request))
    {
      AdminConsoleDAO.init();
      sendResponse(req,resp,PLAIN_TEXT_CONTENT_TYPE,SUCCESS_TXT);
    }
    else
    {
      // A missing or unknown request value gets no response body.
      logger.log(Level.SEVERE,"request not recognized ");
    }
  }
  catch(Throwable t)
  {
    logger.log(Level.SEVERE,"caught throwable at top level",t);
  }
  }
  
  /**
   * Writes {"georasterColumnsArray":[["x","y","z"],...]} with three sanitized strings per entry,
   * and an empty list gives {"georasterColumnsArray":[]}. Elements past index 2 are ignored, and a
   * shorter array throws ArrayIndexOutOfBoundsException, which reaches doPost's catch.
   */
  private void sendAllRasterTablesAsJSON(HttpServletRequest req,
          HttpServletResponse resp,List<String[]> grTables)
  {
    // Set response content type
    resp.setHeader("Content-Type", "application/json; charset=UTF-8");
    try
    {
      PrintWriter out = resp.getWriter();
      out.write("{\"georasterColumnsArray\":[");
      Iterator<String[]> it = grTables.iterator();
      String[] s;
      while (it.hasNext())
      {
        s = it.next();
        out.append("[\"")
           .append(DataValidator.sanitize(s[0],true))
           .append("\",")
           .append("\"")
           .append(DataValidator.sanitize(s[1],true))
           .append("\",")
           .append("\"")
           .append(DataValidator.sanitize(s[2],true))
           .append("\"]");
        // A comma is added only between entries, so the array has no trailing comma.
        if(it.hasNext())
        {
          out.append(",");
        }
      }
      out.append("]}");
      
    }
    catch (IOException ex)
    {
      logger.log(Level.SEVERE,"erro writing georaster tables information",ex);
    }
  }
  
  /**
   * Zips the first configured path that ends with fileName into a one-entry archive named after
   * fileName. Matching is by suffix, so "server.log" also matches "/logs/myserver.log"; a null or
   * unmatched name writes nothing.
   */
  private void downloadLog(String fileName, HttpServletResponse resp)
  {
    if(fileName == null)
    {
      return;
    }
    String[] logFiles = Config.getLogPath();
    int i=0;
    for(; i<logFiles.length; i++)
    {
      if(!logFiles[i].endsWith(fileName))
      {
        continue;
      }
       
      try
      {
        // The headers are set before the output stream is obtained.
        resp.setHeader("Content-Type", "application/x-zip-compressed");
        resp.setHeader("Content-Disposition","attachment; filename=\""+
          fileName + ".zip\"");

        ZipOutputStream zos = null;
        try
         {
           zos = new ZipOutputStream(resp.getOutputStream());
           FileInputStream in = null;
           try
           {
             ZipEntry ze = new ZipEntry(fileName);
             zos.putNextEntry(ze);
             in = new FileInputStream(logFiles[i]);
             // Copies in 1 KB chunks until read returns -1 at end of file.
             byte[] buf = new byte[1024];
             int len;
             while ((len = in.read(buf)) > 0)
             {
               zos.write(buf, 0, len);
             }
           }
           finally
           {            
             // The input file and the zip entry are closed before the outer finally passes zos to
             // Util.close, so the entry is complete when the archive is ended.
             Util.close(in);
             if(zos != null)
             {
               try
               {
                 zos.closeEntry();
               }
               catch(Exception e)
               {
                 logger.log(Level.SEVERE,"Error closing zip entry",e);
               }
             } 
           }
         }
         finally
         {           
           Util.close(zos);
         }
      }
      catch(IOException ioe)
      {
        logger.log(Level.SEVERE,"Error creating zip file",ioe);
      }
      // Only the first matching path is sent.
      break;    
    }
  }
  
  /**
   * Outputs the content of the named log file starting at the given
   * position, reading the file in batches of 1KB.
   * @param logFileName - the file
   * @param lastPosition - position to start reading from
   * @param resp 
   */
  private void getLog(String logFileName,long lastPosition,
                          HttpServletResponse resp)
  {    
    // Picks the first configured path that ends with logFileName, using the same suffix matching
    // as downloadLog.
    String[] logFiles = Config.getLogPath();
    File logFile = null;
    for(int i=0; i<logFiles.length; i++)
    {
      if(!logFiles[i].endsWith(logFileName))
      {
        continue;
      }
      logFile = new File(logFiles[i]);
      break;
    }
    if(logFile == null)
    {
      logger.log(Level.SEVERE,"log file not found");
      return;
    }   
    // Despite its name, this is the file length in bytes; it is both the end offset of this read
    // and the logPosition returned to the caller.
    long currentLastModified = logFile.length();
    resp.setContentType(PLAIN_TEXT_CONTENT_TYPE);
    resp.setHeader("outcome",SUCCESS_TXT);
    // A requested position beyond the current length means the file is now shorter than the
    // caller's offset. For example, with position 5000 and a 1200-byte file, the header is 0.
    if(lastPosition > currentLastModified)
    {
      resp.setHeader("logPosition","0");
    }
    else
    {
      resp.setHeader("logPosition",String.valueOf(currentLastModified));
    }
    RandomAccessFile raf = null;
    PrintWriter out = null;
    try
    {
      // In that case the read moves to the second configured path, logFiles[1], from lastPosition
      // up to that file's own length.
      if(lastPosition > currentLastModified)
      { 
        logFile = new File(logFiles[1]);
        currentLastModified = logFile.length();
        raf = new RandomAccessFile(logFile,"r");
        raf.seek(lastPosition);
      }
      else
      {
        raf = new RandomAccessFile(logFile,"r");
        // A new RandomAccessFile already starts at offset 0, so a seek is needed only for a
        // positive position.
        if(lastPosition > 0)
        {
          raf.seek(lastPosition);
        }
      }
      byte[] buf = new byte[1024];
      out = resp.getWriter(); 
      // offSet is the absolute byte position. The loop stops at the length snapshot, so bytes
      // appended meanwhile wait for the next request.
      long offSet = lastPosition;
      while(offSet < currentLastModified)
      {
        // The last chunk uses a buffer sized to the remaining bytes; reading 2500 bytes from 0
        // gives chunks of 1024, 1024 and then 452.
        if(currentLastModified - offSet < 1024)
        {
          buf = new byte[(int)(currentLastModified - offSet)];
        }
        int read = raf.read(buf);
        // End of file before the snapshot length: the current file is closed and reading continues
        // at the same offset in logFiles[1], unless that file is no longer than offSet.
        if(read == -1)
        {
          // roll over to backup file
          Util.close(raf);
          File f = new File(logFiles[1]);
          if(f.length() <= offSet)
          {
            break;
          }
          raf = new RandomAccessFile(f,"r");
          raf.seek(offSet);
        }
        else
        {          
          offSet += read;
          // new String(buf) decodes the bytes with the platform default charset.
          out.print(new String(buf));
        }
      }
    }
    catch(IOException ioe)
    {
      logger.log(Level.SEVERE,"Error reading log file",ioe);
    }
    finally
    {
      Util.close(raf);
    } 
  }

  /**
   * A null contentType or outcome leaves that setting untouched. Each value is sanitized and
   * printed in order with no separator, and a null value throws NullPointerException at toString,
   * which is not caught here but in doPost.
   */
  private void sendResponse(HttpServletRequest req,
                            HttpServletResponse resp,
                            String contentType,
                            String outcome,
                            CharSequence ... values)
  {
    try
    {
      if(contentType != null)
      {
        resp.setContentType(contentType);
      }
      if(outcome != null)
      {
        resp.setHeader("outcome",outcome);
      }
      PrintWriter out = resp.getWriter();
      for(int i=0; i<values.length; i++)
      {
        out.print(DataValidator.sanitize(values[i].toString(),true));
      }      
    }
    catch(IOException ioe)
    {
      logger.log(Level.SEVERE,"Error sending response!",ioe);
    }    
  }
  
  /*****************************
   * Helper interface
   ****************************/
  public static interface Writer
  {
    /**
     * Implemented by PushWriter, the object passed to the AdminConsoleDAO listing calls.
     */
    public void write(String str);
  }
  
  /****************************
   * Used to write to client in a streaming fashion
   **************************/
  public static class PushWriter implements Writer, Closeable
  {
    /**
     * Number of data lines written since the last flush.
     */
    private int writeCount = 0;
    PrintWriter writer = null;
    
    /**
     * The content type and UTF-8 encoding are set before getWriter, because the servlet API
     * applies a character encoding only if it is set before the writer is obtained.
     */
    public PushWriter(HttpServletResponse resp) throws IOException
    {
      resp.setContentType("text/event-stream");
      resp.setCharacterEncoding("UTF-8");
      writer = resp.getWriter(); 
    }
    
    /**
     * Each call emits one "data:" line, adding a newline unless str already ends with one. On the
     * 21st call writeCount exceeds 20, so a blank line ends the event and the writer is flushed;
     * records therefore arrive in events of 21 data lines.
     */
    public void write(String str)
    {
      writer.write("data:" + DataValidator.sanitize(str,true));
      if(!str.endsWith("\n"))
      {
        writer.write("\n");
      }
      writeCount++;
      if(writeCount > 20)
      {
        writeCount = 0;
        writer.write("\n");
        writer.flush();
      }
    }
    
    /**
     * Ends any partial event with a blank line, then sends a separate event of type "close" whose
     * data is "close". The underlying writer is flushed but not closed.
     */
    public void close()
    {
      if(writeCount != 0)
      {
        writer.write("\n");
      }
      writer.write("event:close\ndata:close\n\n");
      writer.flush();
    }   
  }
}
