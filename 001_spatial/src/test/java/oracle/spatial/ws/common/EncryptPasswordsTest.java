/*
 * Checks three things: encrypting a config file rewrites only the password marked with a leading
 * '!', the stored form decodes back to the plain value, and a second run leaves the file unchanged
 * byte for byte.
 */
package oracle.spatial.ws.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.spatial.security.ChecksumHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptPasswordsTest {
    @Test
    void encodesMarkedPasswordOnceAndKeepsTheRest(@TempDir Path dir) throws Exception {
        String head = "<WCSConfig>\n  <!-- <gdalParameters password=\"!commented\"/> -->\n  <gdalParameters user=\"u\" password=\"";
        String tail = "\" connectionString=\"db\"/>\n</WCSConfig>\n";
        Path file = dir.resolve("WCSConfig.xml");
        Files.writeString(file, head + "!secret" + tail);

        EncryptPasswords.encryptPasswordsFromFile(file.toString());
        String once = Files.readString(file, StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("user=\"u\" password=\"([^\"]*)\"").matcher(once);
        m.find();
        String stored = m.group(1);
        assertFalse(stored.startsWith("!"));
        // The whole file must match apart from the stored value, so the '!' password inside the
        // XML comment stays as written.
        assertEquals(head + stored + tail, once);
        assertEquals("secret", ChecksumHelper.decAsc(stored));

        // The stored value no longer starts with '!', so the rerun finds nothing to encode.
        EncryptPasswords.encryptPasswordsFromFile(file.toString());
        assertEquals(once, Files.readString(file, StandardCharsets.UTF_8));
    }
}
