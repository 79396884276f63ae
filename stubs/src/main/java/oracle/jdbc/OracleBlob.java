/* Stand-in for the JDBC driver library's oracle.jdbc.OracleBlob: the driver's binary large object. */
package oracle.jdbc;

import java.sql.Blob;

public interface OracleBlob extends Blob {
}
