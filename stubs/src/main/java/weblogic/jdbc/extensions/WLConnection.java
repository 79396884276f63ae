/* Stand-in for the WebLogic container's connection type (bare; the listener names it only inside WebLogic). */
package weblogic.jdbc.extensions;

import java.sql.SQLException;

public interface WLConnection {
    void clearStatementCache() throws SQLException;
}
