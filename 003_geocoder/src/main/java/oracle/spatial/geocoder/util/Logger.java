/*
 * A small logger whose instances hold a name and an optional fixed level. The default threshold,
 * the timestamp and thread name flags and the output streams are static and shared by all
 * instances. Each call below the effective level is dropped. The rest are formatted into one line,
 * with the stack trace for throwables, and printed to every current output stream.
 */
package oracle.spatial.geocoder.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * The geocoder's logger. Levels are integers, lower meaning more detail; a logger made without a
 * level follows the global level set by readGlobalConfig. Every logger writes to the global output
 * streams (System.out until the config names others).
 */
public class Logger
{
  public static final int FINEST = 1, DEBUG = 3, INFO = 4, WARN = 5, ERROR = 6, FATAL = 7;
  /**
   * Indexed by level value. The null gaps never equal a configured name, so readGlobalConfig can
   * only pick levels 1 and 3 to 7.
   */
  private static final String[] NAMES = {null, "FINEST", null, "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};

  private static int globalLevel = INFO;
  private static boolean logThreadName = false, logTime = false;
  private static ArrayList<PrintStream> outputs = new ArrayList<PrintStream>();
  static { outputs.add(System.out); }

  private final String name;
  private final int level; // -1: the global level

  private Logger(String name, int level) { this.name = name; this.level = level; }

  public static Logger getLogger(String name) { return new Logger(name, -1); }

  public static Logger getLogger(String name, int level) { return new Logger(name, level); }

  public int getLevel() { return level < 0 ? globalLevel : level; }

  public static synchronized void setGlobalOutputStream(PrintStream ps)
  {
    outputs = new ArrayList<PrintStream>();
    outputs.add(ps);
  }

  /**
   * The list is copied and swapped rather than changed in place, so a log call already looping
   * over the old list is not disturbed.
   */
  public static synchronized void addGlobalOutputStream(PrintStream ps)
  {
    ArrayList<PrintStream> copy = new ArrayList<PrintStream>(outputs);
    copy.add(ps);
    outputs = copy;
  }

  /** Reads log_level (a level name), log_thread_name and log_time ("true" adds that prefix). */
  public static void readGlobalConfig(Properties props)
  {
    String lvl = props.getProperty("log_level");
    if (lvl != null)
      for (int i = 0; i < NAMES.length; i++)
        if (lvl.trim().equalsIgnoreCase(NAMES[i])) globalLevel = i;
    // Each flag is reset to false when its property is missing, while a missing or unknown
    // log_level leaves the global level as it was.
    logThreadName = "true".equalsIgnoreCase(props.getProperty("log_thread_name"));
    logTime = "true".equalsIgnoreCase(props.getProperty("log_time"));
  }

  public void finest(Object msg) { log(FINEST, msg); }
  public void debug(Object msg) { log(DEBUG, msg); }
  public void info(Object msg) { log(INFO, msg); }
  public void warn(Object msg) { log(WARN, msg); }
  public void error(Object msg) { log(ERROR, msg); }
  public void fatal(Object msg) { log(FATAL, msg); }

  private void log(int lvl, Object msg)
  {
    // With the effective level at INFO (4), a debug call (3) returns here and an error call (6) is
    // written.
    if (lvl < getLevel()) return;
    StringBuilder sb = new StringBuilder();
    // The timestamp has millisecond precision, and its format object is built afresh for each
    // message.
    if (logTime) sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append(' ');
    if (logThreadName) sb.append('[').append(Thread.currentThread().getName()).append("] ");
    sb.append(NAMES[lvl]).append(' ').append(name).append(": ");
    if (msg instanceof Throwable) {
      StringWriter sw = new StringWriter();
      ((Throwable) msg).printStackTrace(new PrintWriter(sw));
      sb.append(sw);
    }
    else sb.append(msg);
    for (PrintStream ps : outputs) ps.println(sb);
  }
}
