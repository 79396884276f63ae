package oracle.spatial.ws.cache;

/**
 * Thrown by DateUtil when a value is not an ISO 8601 date or date-time.
 */
public class DateException extends Exception {
    /**
     * Keeps the java.time exception as cause next to the failing text.
     */
    public DateException(String m, Throwable e) {
        super(m, e);
    }
}
