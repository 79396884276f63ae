/*
 * Stand-in for the spatial Java library's oracle.spatial.security.ChecksumHelper: the encoding of passwords in
 * the configuration files (Base64 of the UTF-8 bytes: fits a quoted XML attribute, never starts with '!').
 */
package oracle.spatial.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ChecksumHelper {
    public static String encAsc(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decAsc(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
