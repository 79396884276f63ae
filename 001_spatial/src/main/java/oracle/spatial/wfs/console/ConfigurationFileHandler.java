/*
 * Saves or restores configuration files on behalf of the console. Requests whose Service parameter
 * is WFS go through Config. Requests for any other service read or write WSConfig.xml under the
 * context path through FileHandler. Each method returns a text result that the caller shows as is.
 */
package oracle.spatial.wfs.console;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import oracle.spatial.wfs.Config;
import oracle.spatial.wfs.io.FileHandler;

import org.xml.sax.SAXException;

public class ConfigurationFileHandler {
    private static final Logger logger = Logger.getLogger(ConfigurationFileHandler.class.getName());

    public static final String WS_FILE_PATH = File.separator + "conf" + File.separator + "WSConfig.xml";
    public static final String SERVICE = "Service";
    
    private static final String SUCCESS_TXT = "SUCCESS";
    private static final String FAIL_TXT = "FAIL";
    
    private static final String FILE_TXT_TXT = "fileTxt";
    private static final String RESTART_NEEDED_TXT = "restartNeeded";
    
    private static final String SAVE_CONFIGURATION_ERROR_MSG = "Couldn't save Configuration File.";

    private ConfigurationFileHandler() {
    }

    public static String saveConfigurationFile(HttpServletRequest req) {
        logger.log(Level.FINEST, "Processing Configuration File save");

        String message = SUCCESS_TXT;
        String fileContents;
        boolean processed = false;
        
        fileContents = req.getParameter(FILE_TXT_TXT);
        String service = req.getParameter(SERVICE);
        // parseBoolean treats a missing parameter, or any text other than "true" in any case, as
        // false.
        boolean restartNeeded = Boolean.parseBoolean(req.getParameter(RESTART_NEEDED_TXT));

        if (fileContents != null) {
            if ("WFS".equals(service)) {
                try {                   
                    Config.saveConfigurationFile(fileContents);                    
                    processed = true;               
                } catch (SAXException e) {
                    logger.log(Level.SEVERE, "writing config file error ", e);
                    String excepMessage = e.toString();
                    excepMessage = excepMessage.substring(excepMessage.indexOf(';')+1);
                                        
                    message = excepMessage;
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "writing config file error ", e);
                }
            } else {
                String path = Config.getContextPath() + WS_FILE_PATH;
                processed = FileHandler.saveFile(path, fileContents);
            }
        }
        if (!processed) {
            // The identity test works because message still refers to the SUCCESS_TXT constant
            // unless the SAX branch replaced it. A parser message therefore survives, and other
            // failures get the generic error.
            if(message == SUCCESS_TXT){
            	message = SAVE_CONFIGURATION_ERROR_MSG;
            }
        } else {
            // Properties are reloaded only after a successful save, and only when the caller asked
            // for it.
            if (restartNeeded) {
                WFSConsole.reloadWSProperties();
            }
        }
        return message;
    }
    
    /**
     * Returns the restored file text on success. For WFS the text comes from Config after its
     * restore. Otherwise the .bk copy of WSConfig.xml is loaded and written back over the live
     * file. Any failure returns the fixed error text instead.
     */
    public static String restoreBackup(HttpServletRequest req) {
    	String content = null;
        String service = req.getParameter(SERVICE);
        boolean processed = false;
      
        if ("WFS".equalsIgnoreCase(service)) {
        	try {
        		Config.restoreBackup(); 	  
        		content = Config.getFileContent().toString();
        		processed = true;
        	} catch (IOException e) {
                logger.log(Level.SEVERE, "restore config file error ", e);
            }
        } else {
            String contextPath = Config.getContextPath();
            content = FileHandler.loadFile(contextPath, WS_FILE_PATH + ".bk");
            processed = FileHandler.saveFile(contextPath + File.separator + WS_FILE_PATH, content);
        }
        if (processed) {
        	return content;
        }
        
        return "Error restoring configuration file";
    }
}
