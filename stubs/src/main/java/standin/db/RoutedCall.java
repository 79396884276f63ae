/* Part of the database stand-in: a stored-procedure call or PL/SQL block routed to a Java procedure class. */
package standin.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface RoutedCall {
    /** Number of '?' parameters the call text has (1-based parameter i is binds[i-1]). */
    int parameterCount();

    /**
     * Runs the routine on conn (the driver's connection wrapper, so the routine's own SQL goes through the translator).
     * binds: the values set by setXxx (null when unset); outs: one slot per parameter, the routine fills the slots
     * of OUT parameters; callers read them with getXxx(i) = outs[i-1].
     */
    void execute(Connection conn, Object[] binds, Object[] outs) throws SQLException;
}
