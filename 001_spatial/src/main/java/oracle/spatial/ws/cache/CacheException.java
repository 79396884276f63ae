package oracle.spatial.ws.cache;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Checked exception for cache failures. It can carry an optional error code, which is an empty
 * string when none is given.
 */
public class CacheException extends Exception {
    public String code = "";
    
    public CacheException() {
    }

    public CacheException(Throwable e) {
        super(e);
    }

    public CacheException(String m) {
        super(m);
    }

    public CacheException(String m, Throwable e) {
        super(m,
              e);
    }
    
    public CacheException(String code, String m, Throwable e) {
        super(m,
              e);
        this.code = code;
    }
    public String getCode() {
        return code;
    }

    public void printStackTrace() {
        printStackTrace(System.err);
    }

    /**
     * If there is a cause, the trace printed is the cause's own trace, after this exception's
     * toString line. This exception's own frames are not printed.
     */
    public void printStackTrace(PrintWriter pw) {
        if (getCause() == null)
          super.printStackTrace(pw); // no cause: print this exception's own trace
        else
          /* print this exception's description followed by the
             stack trace of its cause */
            synchronized (pw) {
            pw.println(this); // this will call the toString() function to
                              // get a description of this exception
            getCause().printStackTrace(pw); // print the trace of the cause
            }
    }

    public void printStackTrace(PrintStream ps) {
        if (getCause() == null)
          super.printStackTrace(ps); // no cause: print this exception's own trace
        else
          /* print this exception's description followed by the
             stack trace of its cause */
            synchronized (ps) {
            ps.println(this); // this will call the toString() function to
                              // get a description of this exception
                getCause().printStackTrace(ps); // print the trace of the cause
            }
    }

    /**
     * Starts with "Message:" and the detail message, which shows as "null" when none was given.
     * The cause's toString is added after it when there is a cause.
     */
    public String toString() {
        String errorMessage = "Message:" + getMessage() + "\n";
        if (getCause() != null)
            errorMessage =
                    errorMessage + "Original exception :\n" + getCause().toString();
                return errorMessage;
    }
}
