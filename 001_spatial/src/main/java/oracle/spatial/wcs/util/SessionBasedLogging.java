package oracle.spatial.wcs.util;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A helper class for session based logging. Request information is collected
 * per thread and, if the FINE level is loggable, written out together with an
 * error. Otherwise nothing is written.
 */
public class SessionBasedLogging {
	/**
	 * Defaults to the thread-local logger; init replaces it for all threads.
	 */
	private static SBLoggingInterface sessionBasedLogger = SBLogger.getInstance();
	
	public static void init(SBLoggingInterface sbl){
		sessionBasedLogger=sbl;
	}

	/**
	 * Log the useful info that when error occurs might be helpful.
	 * 
	 * @param cs
	 */
	public static void log(CharSequence cs) {
		sessionBasedLogger.log(cs);
	}

	/**
	 * Clean logs.
	 */
	public static void clean() {
		sessionBasedLogger.clean();
	}

	/**
	 * Get logs information in current thread.
	 */
	public static List<CharSequence> get() {
		return sessionBasedLogger.get();
	}

	/**
	 * Write the error and current logs, if the FINE level is loggable.
	 */
	public static void writeLog(Logger log, Exception e) {
		sessionBasedLogger.writeLog(log, e);
	}

	//
	// Inner Class Logger
	//
	private static class SBLogger implements SBLoggingInterface {

		// only will be load when class used
		private static class SBLHolder {
			private static final SBLogger INSTANCE = new SBLogger();
		}

		/**
		 * Gets the singleton instance.
		 */
		private static SBLogger getInstance() {
			return SBLHolder.INSTANCE;
		}

		/**
		 * Each thread gets its own list, so entries never mix between concurrent requests on
		 * different threads.
		 */
		private static ThreadLocal<List<CharSequence>> tl = new ThreadLocal<List<CharSequence>>() {
			@Override
			protected List<CharSequence> initialValue() {
				return new LinkedList<CharSequence>();
			}
		};

		/**
		 * Log the useful info that when error occurs might be helpful.
		 * 
		 * @param args
		 */
		public void log(CharSequence... args) {
			for (CharSequence cs : args) {
				tl.get().add(cs);
			}
		}

		/**
		 * Clean logs.
		 */
		public void clean() {
			// Removes the list so a pooled thread starts empty on its next request.
			tl.remove();
		}

		/**
		 * Get logs information in current thread.
		 */
		public List<CharSequence> get() {
			return tl.get();
		}

		/**
		 * Write the error and current logs, if the FINE level is loggable.
		 */
		public void writeLog(Logger log, Exception e) {
			// When FINE is off, nothing is written and the collected entries are kept.
			if (!log.isLoggable(Level.FINE)) {
				return;
			}

			log.log(Level.FINE, "", e);
			// Reads through the static facade, which is this instance only when init has not
			// replaced it.
			for (CharSequence cs : SessionBasedLogging.get()) {
				log.log(Level.FINE, cs.toString());
			}
		}
	}

}
