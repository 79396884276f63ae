/*
 * Static helpers for parameter maps from a name to an array of values, for XML schema validation
 * and for closing resources quietly. getValue and getCommaPatternParameter build on getAllValues,
 * which tries an exact key before a case-insensitive one. isEmpty decides when a parameter counts
 * as absent.
 */
package oracle.spatial.ws.common;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

public class Util
{
    public final static Pattern commaPattern = Pattern.compile(",");
    public final static Pattern spacePattern = Pattern.compile("\\s");

    /**
     * A missing or blank value gives an empty array; otherwise the value is split on commas
     * without trimming, so "a, b" gives "a" and " b".
     */
    public static String[] getCommaPatternParameter(Map<String, String[]> params, String param)
    {
        String p = Util.getValue(params, param);
        if (Util.isEmpty(p))
        {
            return new String[0];
        }
        return commaPattern.split(p);
    }

    public static List<String> getParameterAsList(Map<String, String[]> params, String name)
    {
        return Arrays.asList(getCommaPatternParameter(params, name));
    }

    public static String getValue(Map<String, String[]> map, String name)
    {
        String[] ret = getAllValues(map, name);
        if (ret == null)
            return null;
        // Only the first value is used; a key mapped to an empty array makes this index throw.
        return ret[0];
    }

    public static String[] getAllValues(Map<String, String[]> map, String name)
    {
        if (map == null || name == null)
            return null;
       
        String[] values = map.get(name);
        if (values != null)
                return values;
        
        // Returns the first case-insensitive match in the map's iteration order.
        for (Map.Entry<String, String[]> entry : map.entrySet())
        {
            if(name.equalsIgnoreCase(entry.getKey()))
            {
                return entry.getValue();
            }
        }
        return null;
    }
    /**
     * The schema is compiled from xsdPath on every call, and an invalid document surfaces as a
     * SAXException. Being synchronized, only one validation runs at a time.
     */
    public static synchronized void validateXML(String xsdPath, String newXMLString) throws SAXException, IOException
    {
            SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            Schema schema = factory.newSchema(new StreamSource(xsdPath));
            Validator validator = schema.newValidator();
            validator.validate(new StreamSource(new StringReader(newXMLString)));
    }
    
    /**
     * Nulls are skipped and close failures swallowed, so one failing resource does not stop the
     * rest from closing.
     */
    public static void close(Closeable... c)
    {
        for (Closeable a : c)
        {
            if (a == null)
                continue;
            try
            {
                a.close();
            }
            catch (Exception ex)
            {
            }
        }
    }
    public static void close(AutoCloseable... c)
    {
        for (AutoCloseable a : c)
        {
            if (a == null)
                continue;
            try
            {
                a.close();
            }
            catch (Exception ex)
            {
            }
        }
    }
    /**
     * Checks whether any of the params is null or empty string.
     */
    public static boolean isEmpty(String... params)
    {
        // A null array counts as empty, but a call with no arguments returns false;
        // whitespace-only strings count as empty.
        if (params == null)
        {
            return true;
        }
        for (String param : params)
        {
            if (param == null || "".equals(param.trim()))
            {
                return true;
            }
        }
        return false;
    }
}
