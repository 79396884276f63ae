package oracle.spatial.csw202.util;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/*
 *A session based logger. This does not write the messages right away, rather saves the messages in a list attached to a thread variable.
 *<p> User can write all saved message at a later time. Do make sure to clean up the thread local variable */
public class SessionBasedLogging {

  /**
   * Defaults to the holder-based singleton; init replaces the logger used by every static method
   * for all threads, not only the calling one.
   */
  private static SBLoggingInterface sessionBasedLogger = SBLogger.getInstance();
  
  /**
   * Initialize the SessionBasedLogger with a custom implementation.
   * 
   * @param sessionBasedLogger
   */
  public static void init(SBLoggingInterface sessionBasedLogger) {
    SessionBasedLogging.sessionBasedLogger = sessionBasedLogger;
  }

  /**
   * Log a message with the current sessionBasedLogger
   * 
   * @param message
   */
  public static void log(CharSequence message) {
    sessionBasedLogger.log(message);
  }

  /** Clear the messages saved by the current sessionBasedLogger */
  public static void clean() {
    sessionBasedLogger.clean();
  }
  
  /** Retrieve the list of currently saved messages */
  public static List<CharSequence> get() {
    return sessionBasedLogger.get();
  }
  
  /** Write a log with the retrieved messages */
  public static void writeLog(Logger logger, Exception e) {
    sessionBasedLogger.writeLog(logger, e);
  }
  
  /**
   * Default Singleton Implementation for SessionBasedLogger.
   */
  private static class SBLogger implements SBLoggingInterface {
    
    private static class SBLHolder {
      private static final SBLogger INSTANCE = new SBLogger();
    }
    
    private static SBLogger getInstance() {
      return SBLHolder.INSTANCE;
    }
    
    /**
     * Each thread gets its own list, created on first use; if clean is not called, a pooled thread
     * carries its messages into the next task and the list keeps growing.
     */
    private static ThreadLocal<List<CharSequence>> tl =
        new ThreadLocal<List<CharSequence>>() {
      @Override
      protected List<CharSequence> initialValue() {
        return new LinkedList<CharSequence>();
      }
    };
    
    @Override
    public void log(CharSequence... message) {
      for (CharSequence m : message) {
        tl.get().add(m);
      }
    }
    
    @Override
    public void clean() {
      // Drops this thread's list entirely; the next log or get starts from a new empty list.
      tl.remove();
    }

    @Override
    public List<CharSequence> get() {
      // This is the thread's own list, not a copy, so changes made by the caller alter the saved
      // messages.
      return tl.get();
    }

    @Override
    public void writeLog(Logger logger, Exception e) {
      logger.severe(e.toString());
      // Reads through the static facade, so it prints whatever the current logger holds for this
      // thread. It does not clear the messages.
      for (CharSequence s : SessionBasedLogging.get()) {
        logger.severe(s.toString());
      }
    }

  }

}
