package oracle.spatial.ws.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Test harness: the web application of 001_spatial (a copy of src/main/webapp with its web.xml and
 * META-INF/context.xml) in an embedded Tomcat 9 on a free port, on a stand-in database of its own.
 * One per test JVM; tests fill the database through jdbc:oracle: connections.
 */
public final class WebApp {
    private static WebApp instance;

    public final Path webappDir;
    public final String base;
    private final Tomcat tomcat;

    private WebApp() throws Exception {
        Path work = Files.createTempDirectory("webapp");
        // The property is set before the application starts, so anything that reads it at start-up
        // sees this run's temp directory.
        System.setProperty("standin.db", work.resolve("db/spatial").toString());
        webappDir = work.resolve("spatial");
        // The tests work on a copy, so saved configurations and new log files never touch
        // src/main/webapp.
        copy(Paths.get("src/main/webapp"), webappDir);
        tomcat = new Tomcat();
        tomcat.setBaseDir(work.resolve("tomcat").toString());
        // Port 0 lets the system choose a free port. The real port is read after start.
        tomcat.setPort(0);
        // Naming must be on for the JNDI data sources declared in META-INF/context.xml.
        tomcat.enableNaming();
        // Without the default web.xml, only the application's own web.xml declares servlets.
        tomcat.setAddDefaultWebXmlToWebapp(false);
        // This call creates the default connector. Without it, embedded Tomcat 9 starts with no
        // HTTP listener.
        tomcat.getConnector();
        Context context = tomcat.addWebapp("/spatial", webappDir.toString());
        // the application has no annotations or TLDs in its jars: skip scanning the test class path
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        tomcat.start();
        base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/spatial";
    }

    /** The application, started on first use. */
    public static synchronized WebApp get() throws Exception {
        // The server is created lazily, and only once per JVM, even when test classes call this
        // from several threads.
        if (instance == null) {
            instance = new WebApp();
        }
        return instance;
    }

    /** A file of the running application, such as "WEB-INF/conf/WFSConfig.xml.bk". */
    public File file(String path) {
        return webappDir.resolve(path).toFile();
    }

    /** GET base + path: the status, the Content-Type and the body as text. */
    public Reply get(String path) throws IOException {
        return send(path, null, null);
    }

    /** POST base + path with the body and its content type. */
    public Reply post(String path, String body, String contentType) throws IOException {
        return send(path, body, contentType);
    }

    private Reply send(String path, String body, String contentType) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // getInputStream throws for 4xx and 5xx replies, so those are read from the error stream.
        // The error stream can be null, which is checked below.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream i = in) {
                i.transferTo(bytes);
            }
        }
        // The outcome is null when the reply has no such header.
        return new Reply(status, c.getContentType(), c.getHeaderField("outcome"), bytes.toByteArray());
    }

    /** One HTTP reply. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        /** the admin consoles' outcome header */
        public final String outcome;
        public final byte[] bytes;
        public final String body;

        Reply(int status, String contentType, String outcome, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.outcome = outcome;
            this.bytes = bytes;
            // The body is always decoded as UTF-8, whatever the Content-Type says. Binary replies
            // such as zips must be read from bytes.
            this.body = new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
