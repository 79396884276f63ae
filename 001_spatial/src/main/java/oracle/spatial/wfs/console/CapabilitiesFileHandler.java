/*
 * Saves a capabilities template sent from the console and reports the outcome as text. It reads
 * the template text and version from request parameters and passes both to Config. It returns
 * "SUCCESS" only when the save finishes without throwing.
 */
package oracle.spatial.wfs.console;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import oracle.spatial.wfs.Config;

public class CapabilitiesFileHandler {
    private static final Logger logger = Logger.getLogger(CapabilitiesFileHandler.class.getName());

    private static final String SUCCESS_TXT = "SUCCESS";
    private static final String FILE_TXT_TXT = "fileTxt";
    private static final String VERSION_TXT = "version";
    private static final String SAVE_CAPABILITIES_ERROR_MSG = "Couldn't save Capabilities File.";

    private CapabilitiesFileHandler() {
    }

    public static String saveCapabilitiesFile(HttpServletRequest req) {
        boolean processed = false;
        String response = SUCCESS_TXT;
        String fileContents;
        fileContents = req.getParameter(FILE_TXT_TXT);
      
        if (fileContents != null) {
            String version = req.getParameter(VERSION_TXT);          
            try {
                Config.saveCapabilitiesTempalte(fileContents, version);
                processed = true;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error on insertCapabilities call ", e);
            }
        }
        // This branch covers both a missing fileTxt parameter and any exception from the save, and
        // both cases give the same error text.
        if (!processed) {
            response = SAVE_CAPABILITIES_ERROR_MSG;
        }
        return response;
    }

}
