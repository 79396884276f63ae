/*
 * Two static helpers for the console, with a private constructor so the class is never
 * instantiated. One reads the first node's text with an empty-string fallback. The other creates a
 * demo subfolder under a base path, adding random suffixes until the name is unused.
 */
package oracle.spatial.wfs.console;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.NodeList;

public class WFSUtil {
  private final static Logger logger = 
    Logger.getLogger(WFSUtil.class.getName());
  private static final String DEMO_FOLDER_PATH = "demo";

  private WFSUtil() {
  }

  /**
   * Returns the value of the first child of the first node. Any failure, such as a null list, an
   * empty list or a node without children, is caught and logged at FINEST, and "" is returned.
   */
  public static String checkNullNodeList(NodeList nodeList) {
    String retVal = "";
    try {
      retVal = nodeList.item(0).getFirstChild().getNodeValue();
    } catch (Exception e) { //ignore - return default string
      logger.log(Level.FINEST, "Node with no value in it. "+
                  "Returning default string: ",e);
    }
    return retVal;
  }

  public static String createFolderForDemoFeature(String path,
                                                  String folderName) {
    StringBuffer folder =
      new StringBuffer(path + File.separator + DEMO_FOLDER_PATH +
                       File.separator + folderName);
    File file = new File(folder.toString());
    // Each clash appends another "_" and a number from 0 to 999. Suffixes pile up, as in
    // "roads_412_87", until no file or folder has that name.
    while (file.exists()) {
      folder.append("_");
      folder.append((int)Math.ceil(Math.random() * 999));
      file = new File(folder.toString());
    }
    file.mkdir();
    return folder.toString();
  }
}
