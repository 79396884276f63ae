/* Stand-in for the WebLogic container's struct type (bare; the listener names it only inside WebLogic). */
package weblogic.jdbc.vendor.oracle;

import java.sql.SQLException;
import oracle.sql.StructDescriptor;

public interface OracleStruct {
    StructDescriptor getDescriptor() throws SQLException;
}
