/*
 * Stand-in for the JDBC driver library's oracle.jdbc.OracleTypes: type codes beyond java.sql.Types, each
 * distinct from the java.sql.Types codes.
 */
package oracle.jdbc;

public final class OracleTypes {
    public static final int TIMESTAMPTZ = -101;
    public static final int TIMESTAMPLTZ = -102;
    public static final int BFILE = -13;
    public static final int OPAQUE = 2007;
    public static final int RAW = 23;
    public static final int BINARY_FLOAT = 100;
    public static final int BINARY_DOUBLE = 101;

    private OracleTypes() {
    }
}
