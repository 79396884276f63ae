/*
 * Stand-in for the spatial Java library's oracle.spatial.util.Logger: a named logger with one global level
 * (finest 0, debug 3, info 4, error 7; 7 until set). A message at or above the global level is written through
 * the java.util.logging logger of the same name (FINEST, FINE, INFO, SEVERE).
 */
package oracle.spatial.util;

import java.util.logging.Level;

public class Logger {
    private static volatile int globalLevel = 7;

    private final java.util.logging.Logger log;

    private Logger(String name) {
        log = java.util.logging.Logger.getLogger(name);
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public static void setGlobalLevel(int level) {
        globalLevel = level;
    }

    public void finest(String msg) {
        write(0, Level.FINEST, msg, null);
    }

    public void debug(String msg) {
        write(3, Level.FINE, msg, null);
    }

    public void info(String msg) {
        write(4, Level.INFO, msg, null);
    }

    public void error(String msg) {
        write(7, Level.SEVERE, msg, null);
    }

    public void error(Throwable t) {
        write(7, Level.SEVERE, String.valueOf(t), t);
    }

    private void write(int level, Level julLevel, String msg, Throwable t) {
        if (level >= globalLevel)
            log.log(julLevel, msg, t);
    }
}
