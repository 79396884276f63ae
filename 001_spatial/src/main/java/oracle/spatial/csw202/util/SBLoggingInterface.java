/*
 * Declares four methods: varargs log, clean, a List getter and writeLog.
 */
package oracle.spatial.csw202.util;

import java.util.List;
import java.util.logging.Logger;

public interface SBLoggingInterface {

    public void log(CharSequence... s);

    public void clean();

    public List<CharSequence> get();

    public void writeLog(Logger logger, Exception e);
}
