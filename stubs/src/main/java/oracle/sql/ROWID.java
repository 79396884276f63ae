/* Stand-in for the JDBC driver library's oracle.sql.ROWID: the address of a row, kept as its text. */
package oracle.sql;

import java.nio.charset.StandardCharsets;
import java.sql.RowId;

public class ROWID extends Datum implements RowId {
    private static final long serialVersionUID = 1L;

    private final String value;

    public ROWID(String value) {
        this.value = value;
    }

    @Override
    public Object toJdbc() {
        return value;
    }

    @Override
    public byte[] getBytes() {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ROWID && value.equals(((ROWID) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
