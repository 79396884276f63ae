/*
 * Serves an admin console over HTTP: GET and POST both dispatch on the request parameter. A
 * request can save, fetch, reload or restore the service configuration, tail a log file from a
 * byte offset, list existing log files or stream one as a zip. Results go back through
 * sendResponse, which puts SUCCESS or ERROR in an outcome header and the payload in the body.
 * Unknown requests and any uncaught Throwable are only logged, leaving an empty response. Log
 * files are resolved by matching the requested name against the path list from Config.getLogPath,
 * and PushWriter separately formats text as a server-sent event stream.
 */
package oracle.spatial.csw202.adminConsole;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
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

import oracle.spatial.csw202.Config;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.esapi.DataValidator;

import org.xml.sax.SAXException;

public class AdminConsoleServlet extends HttpServlet {
	private final static Logger logger = Logger.getLogger(AdminConsoleServlet.class.getName());
	private static final long serialVersionUID = -3096348962401717037L;
	private static final String SUCCESS_TXT="SUCCESS";
	private static final String ERROR_TXT="ERROR";
	private static final String XML_CONTENT_TYPE="text/xml; charset=UTF-8"; 
	private static final String PLAIN_TEXT_CONTENT_TYPE="text/plain; charset=UTF-8";

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request,response);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		try{
			String rType = request.getParameter("request");
			if("SaveConfigurationFile".equals(rType)){
				try {
					Config.saveConfigurationFile(request.getParameter("fileTxt"));
					// The success response is written before the reload, so a reload failure
					// reaches only the top-level catch and the log, not the client.
					sendResponse(request,response,XML_CONTENT_TYPE,SUCCESS_TXT,SUCCESS_TXT);
					Config.reloadServiceConfiguration();
				} catch (IOException e) {
					sendResponse(request,response,XML_CONTENT_TYPE,ERROR_TXT,e.getMessage());
					logger.log(Level.SEVERE,"Error Save Configuration File", e);
				} catch (SAXException e) {
					logger.log(Level.SEVERE,"Config file validation error",e);
					String errorMessage = e.toString();
					// Keeps the text after the first semicolon, so "a; b" becomes " b". With no
					// semicolon, indexOf gives -1 and the whole string is kept.
					String cleanedMessage = errorMessage.substring(errorMessage.indexOf(';')+1);
					sendResponse(request,response,PLAIN_TEXT_CONTENT_TYPE,ERROR_TXT,cleanedMessage);
				}
			}else if("GetConfigurationFile".equals(rType)){
				sendResponse(request,response,XML_CONTENT_TYPE,SUCCESS_TXT,Config.getFileContent());
			}else if("RestartServer".equals(rType)){
				Config.reloadServiceConfiguration();
				sendResponse(request,response,XML_CONTENT_TYPE,SUCCESS_TXT);
			}else if("RestoreBackup".equals(rType)){
				try {
					sendResponse(request,response,XML_CONTENT_TYPE,SUCCESS_TXT,Config.restoreBackup());
				} catch (IOException e) {
					sendResponse(request,response,XML_CONTENT_TYPE,ERROR_TXT);
					logger.log(Level.SEVERE,"Error while restororing backup ", e);
				}
			}else if("Log".equals(rType)){
				// A missing or non-numeric logPosition throws here and ends in the top-level catch
				// with no body.
				long logPosition = Long.parseLong(request.getParameter("logPosition"));
				getLog(request.getParameter("fileName"), logPosition,response);
			}else if("downloadLog".equals(rType)){
				downloadLog(DataValidator.sanitize(request.getParameter("fileName"), true),response);
			}else if("GetLogFileList".equals(rType)){
				String[] fileList = Config.getLogPath();
				StringBuilder outLogFile = new StringBuilder();
				for(int i=0;i<fileList.length;i++){
					File  f = new File(fileList[i]);
					if(f.exists()){
						outLogFile.append(f.getName());
						outLogFile.append(",");
					}
				}
				// Drops the trailing comma, so two existing files give "a.log,b.log" and none give
				// an empty body.
				if(outLogFile.length()>0)
					outLogFile.deleteCharAt(outLogFile.length()-1);
				sendResponse(request,response,PLAIN_TEXT_CONTENT_TYPE,SUCCESS_TXT,outLogFile);
			}else{
				logger.log(Level.SEVERE,"request not recognized ");
			}
		}catch(Throwable t){
			logger.log(Level.SEVERE,"caught throwable at top level",t);
		}
	}// -- End of DoPost()

	private void downloadLog(String fileName, HttpServletResponse response){
		if(fileName == null)return;
		String[] fileList = Config.getLogPath();
		for(int i=0;i<fileList.length;i++){
			File  f = null;
			// The first configured path whose text ends with the name is used, and the zip is
			// named after the requested name, not the full path.
			if(fileList[i].endsWith(fileName)){
				f = new File(fileList[i]);
				
				try {
					zipFile(fileName,f,response);
				} catch (IOException e) {
					logger.log(Level.SEVERE,"Error creating zip file", e);
				}
				break;
			}
		}//End FOR
	}

	private void zipFile(String entryName,File f,HttpServletResponse response) throws IOException{
		// Headers are set before the output stream is opened, so they go out ahead of the zip
		// body.
		response.setHeader("Content-Type", "application/x-zip-compressed");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + entryName + ".zip\"");
        ZipOutputStream zos = null;
        try{
        	zos = new ZipOutputStream(response.getOutputStream());
        	FileInputStream fis = null;
        	try{
        		ZipEntry ze = new ZipEntry(entryName);
                zos.putNextEntry(ze);
                fis = new FileInputStream(f.getPath());
                byte[] buffer = new byte[1024];
                int len;
                while ((len = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
        	}finally{
        		Util.close(fis);
        		// The input is closed before the entry, and the zip stream is closed last in the
        		// outer finally, so the entry is finished before the stream ends.
        		if(zos!=null){try{zos.closeEntry();}catch(Exception e){logger.log(Level.SEVERE,"Error closing zip entry", e);}}
        	}//End finally()
        }finally{
        	Util.close(zos);
        }
	}
	
	private void getLog(String fileName, long logPosition, HttpServletResponse response){
		String[] fileList = Config.getLogPath();
		File  f = null;
		for(int i=0;i<fileList.length;i++){
			if(fileList[i].endsWith(fileName)){
				f = new File(fileList[i]);
				break;
			}
		}
		if(f==null){
			logger.log(Level.SEVERE,"log file not found");
			return;
		}
		long currentLogPosition = f.length();
		response.setContentType(PLAIN_TEXT_CONTENT_TYPE);
		response.setHeader("outcome",SUCCESS_TXT);
		// The header tells the client which offset to ask for next. A requested offset past the
		// current length, meaning the file has shrunk, resets it to 0.
		if(logPosition > currentLogPosition)
			response.setHeader("logPosition",String.valueOf(0));
		else
			response.setHeader("logPosition",String.valueOf(currentLogPosition));
		RandomAccessFile fis=null;		
		try{
			// In the shrunk case, reading switches to the second configured path, from the old
			// offset up to that file's length. For example, a client at 5000 with the file now at
			// 1200 gets the bytes of fileList[1] from 5000 on.
			if(logPosition > currentLogPosition){
				f = new File(fileList[1]);
				currentLogPosition = f.length();
				fis = new RandomAccessFile(f,"r");
				fis.seek(logPosition);
			}else{
				fis = new RandomAccessFile(f,"r");
				if(logPosition>0)
					fis.seek(logPosition);
			}
			
			byte[] buf = new byte[1024];
			PrintWriter out = response.getWriter();
			while(logPosition < currentLogPosition){
				// The last chunk uses a buffer sized to the remaining bytes, so 300 left gives a
				// 300-byte buffer and the final read stops at the target offset.
				if((currentLogPosition-logPosition)<1024){
					buf = new byte[(int)(currentLogPosition-logPosition)];
				}
				int intRead = fis.read(buf);
				// On end of file before the target offset, reading continues in the second
				// configured path at the same offset, or stops if that file is no longer than the
				// offset.
				if(intRead==-1){
					Util.close(fis);
					f = new File(fileList[1]);
					if(f.length()<=logPosition)
						break;
					fis = new RandomAccessFile(f,"r");
					fis.seek(logPosition);
				}else{
					logPosition += intRead;					
					out.print(new String(buf));
				}
			}
		}catch(IOException e){
			logger.log(Level.SEVERE,"Error reading log file",e);
		}finally{
			Util.close(fis);
		}
	}
	
	/**
	 * Sets the content type and outcome only when they are non-null, then prints each text part in
	 * order; with no parts, only the headers are set. Write failures are logged, not thrown.
	 */
	private void sendResponse(HttpServletRequest request,HttpServletResponse response,
			String responseType,String outcome,
			CharSequence... responseText){
		try {
			if(responseType!=null)
				response.setContentType(responseType);
			if(outcome!=null)
				response.setHeader("outcome",outcome);
			final PrintWriter out = response.getWriter();
			for (int i = 0; i < responseText.length; i++){
				out.print(responseText[i]);
			}
		} catch (IOException e1) {
				logger.log(Level.SEVERE,"Error sending response!",e1);
		}
	}
	
	public interface Writer{
		void write(String text);
	}
	
	/**
	 * Writes text as server-sent events: each write becomes one data line, and a blank line ends
	 * an event.
	 */
	public static class PushWriter implements Writer, Closeable{
		private int writeCount=0;
		
		PrintWriter writer=null;
		
		public PushWriter(HttpServletResponse response) throws IOException{
	        response.setContentType("text/event-stream");
	        response.setCharacterEncoding("UTF-8");
			writer = response.getWriter();
		}
		
		@Override
		public void write(String text) {
			writer.write("data:"+ DataValidator.sanitize(text, true));
			if(!text.endsWith("\n")){
				writer.write("\n");
			}
			writeCount++;
			// After 21 writes the counter passes 20, so a blank line closes the event those data
			// lines form and the flush sends it.
			if(writeCount>20){//execute dummy write and flush to send data to clients
				writeCount=0;
				writer.write("\n");
				writer.flush();
			}
		}

		@Override
		public void close() {
			// Ends any event still open before sending the final close event.
			if(writeCount!=0){//dummy write before close
				writer.write("\n");
			}
			writer.write("event:close\ndata:close\n\n");
			writer.flush();
		}
		
		
	}
	
	
}// -- End of class
