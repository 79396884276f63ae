/*
 * Serializes geocode results to JSON by writing the tree XMLHelper4Geocoder.toTree builds,
 * recursively, under a "geocode_response" key. getJSResponse wraps that text in a call to the
 * given callback.
 */
package oracle.spatial.geocoder.util;

import java.util.ArrayList;
import java.util.Map;

import oracle.spatial.geocoder.common.XMLHelper4Geocoder;

/**
 * The JSON forms of a geocode response: the tree XMLHelper4Geocoder.reverse writes, with the same
 * names.
 */
public class GCUtil
{
  public static String getJSONResponse(ArrayList results)
  {
    StringBuilder sb = new StringBuilder("{\"geocode_response\":");
    write(sb, XMLHelper4Geocoder.toTree(results));
    return sb.append('}').toString();
  }

  public static String getJSResponse(ArrayList results, String callback)
  {
    return callback + "(" + getJSONResponse(results) + ");";
  }

  private static void write(StringBuilder sb, Object o)
  {
    // Maps become objects in their iteration order with keys written unescaped, ArrayLists become
    // arrays and numbers are written bare. Anything else becomes a quoted string, null included as
    // "null".
    if (o instanceof Map) {
      sb.append('{');
      String sep = "";
      for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
        sb.append(sep).append('"').append(e.getKey()).append("\":");
        write(sb, e.getValue());
        sep = ",";
      }
      sb.append('}');
    }
    else if (o instanceof ArrayList) {
      sb.append('[');
      String sep = "";
      for (Object e : (ArrayList<?>) o) {
        sb.append(sep);
        write(sb, e);
        sep = ",";
      }
      sb.append(']');
    }
    else if (o instanceof Number) sb.append(o);
    else {
      sb.append('"');
      for (char c : String.valueOf(o).toCharArray()) {
        if (c == '"' || c == '\\') sb.append('\\').append(c);
        else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
        else sb.append(c);
      }
      sb.append('"');
    }
  }
}
