/*
 * Defines per-request log collection, from adding and clearing entries to writing them with an
 * error.
 */
package oracle.spatial.wcs.util;

import java.util.List;
import java.util.logging.Logger;

public interface SBLoggingInterface {
	public void log(CharSequence... args);
	public void clean();
	public List<CharSequence> get();
	public void writeLog(Logger responseLog, Exception e);

}
