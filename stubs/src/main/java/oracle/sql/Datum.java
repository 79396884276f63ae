/*
 * Stand-in for the JDBC driver library's oracle.sql.Datum: the base of the driver's SQL values.
 * Each value gives its JDBC form (toJdbc); the conversions read that form.
 */
package oracle.sql;

import java.io.Serializable;
import java.math.BigDecimal;

public abstract class Datum implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The value as plain JDBC gives it: BigDecimal, String, Object[], the value itself. */
    public abstract Object toJdbc();

    public String stringValue() {
        Object v = toJdbc();
        return v == null ? null : v.toString();
    }

    public int intValue() {
        return bigDecimal().intValue();
    }

    public long longValue() {
        return bigDecimal().longValue();
    }

    public double doubleValue() {
        return bigDecimal().doubleValue();
    }

    BigDecimal bigDecimal() {
        Object v = toJdbc();
        // Text that is not a number throws NumberFormatException here, where the driver throws
        // SQLException.
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v).trim());
    }
}
