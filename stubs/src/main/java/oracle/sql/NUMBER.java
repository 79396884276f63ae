/* Stand-in for the JDBC driver library's oracle.sql.NUMBER: a decimal number of the database. */
package oracle.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

public class NUMBER extends Datum {
    private static final long serialVersionUID = 1L;

    private final BigDecimal value;

    public NUMBER(BigDecimal value) {
        this.value = value;
    }

    public NUMBER(double value) {
        this.value = BigDecimal.valueOf(value);
    }

    /** Text that is not a number throws, as the database's conversion does. */
    public NUMBER(String text) throws SQLException {
        try {
            this.value = new BigDecimal(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            throw new SQLException("Invalid number: " + text, "22018", e);
        }
    }

    @Override
    public Object toJdbc() {
        return value;
    }

    @Override
    public String stringValue() {
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    public float floatValue() {
        return value.floatValue();
    }

    public BigDecimal bigDecimalValue() {
        return value;
    }

    public BigInteger bigIntegerValue() {
        return value.toBigInteger();
    }

    @Override
    public String toString() {
        return stringValue();
    }
}
