/*
 * Stand-in for the spatial Java library's oracle.spatial.esapi.DataValidator: cleans text before it is written
 * out by removing the characters XML 1.0 does not allow; other text comes back unchanged.
 */
package oracle.spatial.esapi;

public class DataValidator {
    public static String sanitize(String s, boolean xmlChars) {
        return sanitizeXML(s);
    }

    /** Binary data passes as it is. */
    public static byte[] sanitize(byte[] data) {
        return data;
    }

    public static String sanitizeXML(String s) {
        if (s == null)
            return null;
        StringBuilder out = new StringBuilder(s.length());
        s.codePoints().filter(c -> c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF)).forEach(out::appendCodePoint);
        return out.toString();
    }
}
