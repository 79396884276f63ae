/*
 * Reads and writes whole text files and builds a default WFS FeatureType description document. The
 * file helpers report failure through their return value, null or false, rather than by throwing
 * IOException. The description comes from filling DEFAULT_DESCRIPTION_FILE with MessageFormat,
 * with either a NoSRS or a DefaultSRS element in the last slot.
 */
package oracle.spatial.wfs.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.ws.common.Util;

public class FileHandler
{
   private static final Logger logger = Logger.getLogger(FileHandler.class.getName());
    /**
     * {0} is the prefix and appears twice, once in the namespace declaration and once qualifying
     * the name. {1} is the namespace URL, {2} the feature name, {3} the table name and {4} the SRS
     * element with its own indentation and newline. The text must stay free of single quotes,
     * which MessageFormat treats as quoting.
     */
    private static String DEFAULT_DESCRIPTION_FILE = 
        "<?xml version=\"1.0\" ?>\n" + 
        "<FeatureType xmlns:{0} = \"{1}\" xmlns = \"http://www.opengis.net/wfs\">\n" + 
        "    <Name>{0}:{2}</Name>\n" + 
        "    <Title>Database Table {3}</Title>\n" + "    {4}" + 
        "</FeatureType>";

    private FileHandler()
    {
    }

    public static String loadFile(String directory, String filename)
    {
        String path = directory + File.separator + filename;
        String content = null;
        try
        {
            File f = new File(path);
            // The buffer is sized from the file's byte length. total counts the characters
            // actually read, so the string is cut short when the file decodes to fewer characters
            // than it has bytes.
            char[] cbuf = new char[(int)f.length()];
            BufferedReader reader = new BufferedReader(new FileReader(path));
            int total = 0;
            int n;
            while(total < cbuf.length && (n = reader.read(cbuf, total, cbuf.length - total)) > 0)
                total += n;
            content = new String(cbuf, 0, total);
            reader.close();
        }
        catch(IOException e)
        {
            // A missing file also lands here, because FileReader throws FileNotFoundException, and
            // the caller then receives null.
            logger.log(Level.SEVERE, "Error reading file: {0}", path);
        }
        return content;
    }

    public static boolean saveFile(String path, String content)
    {
        boolean success = true;
        try
        {
            // false means truncate and overwrite rather than append. A null content throws
            // NullPointerException, which this method does not catch.
            FileOutputStream out = new FileOutputStream(new File(path), false);
            out.write(content.getBytes());
            out.close();
        }
        catch(IOException e)
        {
            success = false;
        }

        return success;
    }
    
    public static boolean createFile(String path, String content)
    {
        boolean success = true;
        try
        {
            File f = new File(path);
            // If the file already exists, this does nothing and the stream below truncates it, so
            // the method then behaves like saveFile.
            f.createNewFile();
            FileOutputStream out = new FileOutputStream(f, false);
            out.write(content.getBytes());
            out.close();
        }
        catch(IOException e)
        {
            success = false;
        }

        return success;
    }

    public static String getDefaultDescriptionFile(String prefix,
                                                   String namespace,
                                                   String featureName,
                                                   String tableName, String srsCode,
                                                   String srsNS)
    {
        // Example: srsNS "EPSG" and srsCode "4326" give <DefaultSRS>EPSG:4326</DefaultSRS>. When
        // Util.isEmpty reports the pair as empty, the element is <NoSRS/>.
        return MessageFormat.format(DEFAULT_DESCRIPTION_FILE, prefix, namespace, featureName, tableName,
                                                 (Util.isEmpty(srsCode, srsNS))
                                                 ? "    <NoSRS/>\n" : "    <DefaultSRS>" + srsNS +
                                                                      ":" + srsCode +
                                                                      "</DefaultSRS>\n");
    }

}
