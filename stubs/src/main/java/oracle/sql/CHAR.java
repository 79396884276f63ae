/* Stand-in for the JDBC driver library's oracle.sql.CHAR: a character value of the database. */
package oracle.sql;

public class CHAR extends Datum {
    private static final long serialVersionUID = 1L;

    /** The character set of the database; Java strings need no other. */
    public static final String DEFAULT_CHARSET = "UTF-8";

    private final String value;

    public CHAR(String value, String charset) {
        this.value = value;
    }

    @Override
    public Object toJdbc() {
        return value;
    }

    public String getString() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
