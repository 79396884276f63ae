/*
 * Starts the web application once per JVM and checks over HTTP that the first WFS, WCS and CSW
 * requests create each configuration and log file. It then runs the same sequence of file and log
 * requests against each of the three admin consoles. The shared helper takes the console path, the
 * console's request name for fetching the configuration, the service name, the configuration base
 * name and the expected log file.
 */
package oracle.spatial.ws.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The web application started through its web.xml: the listener's start-up and the three consoles' file and log actions. */
class ProgramStartTest {
    /**
     * Shared by all tests, and JUnit does not set their order; each console run ends by restoring
     * the backup, so the configuration is back to the template for whichever test comes next.
     */
    static WebApp app;

    @BeforeAll
    static void start() throws Exception {
        app = WebApp.get();
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    void startUpLoadsTheThreeConfigurations() throws Exception {
        // the first request of a data source loads its configuration, copied from the template; the WFS
        // request reads the published feature types through the Tomcat JNDI data source
        assertEquals(200, app.get("/wfs?SERVICE=WFS&REQUEST=GetCapabilities&VERSION=1.1.0").status);
        assertEquals(200, app.get("/wcs?service=WCS&request=GetCapabilities").status);
        assertEquals("SUCCESS", app.get("/cswadmin?request=GetLogFileList").outcome);
        // Each data source's files carry its name as a suffix, and its first log is numbered 0.
        for (String name : new String[] {"conf/WFSConfigWFS_ADMIN_CONN_NAME.xml", "conf/capabilitiesTemplate1.1.0WFS_ADMIN_CONN_NAME.xml",
                "conf/WCSConfigwcs_admin_ds.xml", "conf/CSWConfigcsw_admin_ds.xml",
                "log/wfs_WFS_ADMIN_CONN_NAME_0.log", "log/wcs_wcs_admin_ds_0.log", "log/csw_csw_admin_ds_0.log"}) {
            assertTrue(app.file("WEB-INF/" + name).isFile(), name);
        }
    }

    /** GetConfigurationFile, an invalid then a valid save, RestoreBackup, GetLogFileList, Log and downloadLog. */
    void fileAndLogActions(String console, String getFile, String service, String configFile, String log) throws Exception {
        // The backup copy is the template that every fetched configuration is compared with, byte
        // for byte after decoding as UTF-8.
        String template = new String(Files.readAllBytes(app.file("WEB-INF/conf/" + configFile + ".xml.bk").toPath()), StandardCharsets.UTF_8);
        // the log list loads the data source's configuration (CSW's file reader does not create the file)
        WebApp.Reply r = app.get(console + "?request=GetLogFileList");
        assertTrue(r.body.contains(log), r.body);
        r = app.get(console + "?request=" + getFile);
        assertEquals("SUCCESS", r.outcome);
        assertEquals(template, r.body);

        // An unknown level makes the save fail: the reply echoes the rejected value and the stored
        // file still equals the template.
        String invalid = template.replace("<level>INFO</level>", "<level>LOUD</level>");
        r = app.post(console, "request=SaveConfigurationFile&Service=" + service + "&fileTxt=" + enc(invalid), "application/x-www-form-urlencoded");
        assertTrue(r.body.contains("LOUD"), r.body);
        assertEquals(template, app.get(console + "?request=" + getFile).body);

        String edited = template.replace("<size_limit>10</size_limit>", "<size_limit>5</size_limit>");
        r = app.post(console, "request=SaveConfigurationFile&Service=" + service + "&fileTxt=" + enc(edited), "application/x-www-form-urlencoded");
        assertTrue(r.body.contains("SUCCESS"), r.body);
        assertEquals(edited, app.get(console + "?request=" + getFile).body);

        // Restoring after a successful save shows that the backup really replaces the edited file;
        // the reply carries the restored text.
        r = app.post(console, "request=RestoreBackup&Service=" + service, "application/x-www-form-urlencoded");
        assertEquals(template, r.body);
        assertEquals(template, app.get(console + "?request=" + getFile).body);

        r = app.get(console + "?request=Log&fileName=" + log + "&logPosition=0");
        assertEquals("SUCCESS", r.outcome);
        assertTrue(r.body.length() > 0);
        // The download is a zip whose first entry has the log's own name and is not empty.
        r = app.get(console + "?request=downloadLog&fileName=" + log);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.bytes))) {
            assertEquals(log, zip.getNextEntry().getName());
            assertTrue(zip.readAllBytes().length > 0);
        }
    }

    @Test
    void wfsConsoleFileAndLogActions() throws Exception {
        fileAndLogActions("/wfsconsole", "GetConfigFile", "WFS", "WFSConfig", "wfs_WFS_ADMIN_CONN_NAME_0.log");
    }

    @Test
    void wcsConsoleFileAndLogActions() throws Exception {
        fileAndLogActions("/wcsadmin", "GetConfigurationFile", "WCS", "WCSConfig", "wcs_wcs_admin_ds_0.log");
    }

    @Test
    void cswConsoleFileAndLogActions() throws Exception {
        fileAndLogActions("/cswadmin", "GetConfigurationFile", "CSW", "CSWConfig", "csw_csw_admin_ds_0.log");
    }
}
