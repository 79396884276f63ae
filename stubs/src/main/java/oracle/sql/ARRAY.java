/*
 * Stand-in for the JDBC driver library's oracle.sql.ARRAY: a collection value of the database.
 * Its elements are kept typed as the database gives them back: numbers as BigDecimal[], text as
 * String[], and collections of collections as Object[] of ARRAY; null elements stay null.
 */
package oracle.sql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Struct;
import java.sql.Types;
import java.util.Map;

import oracle.jdbc.OracleArray;

public class ARRAY extends Datum implements OracleArray {
    private static final long serialVersionUID = 1L;

    private final Object[] elements;

    /** elements: an array of any component type, a java.sql.Array, or null for a null collection. */
    public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) throws SQLException {
        if (elements instanceof java.sql.Array) {
            elements = ((java.sql.Array) elements).getArray();
        }
        if (elements == null) {
            this.elements = null;
            return;
        }
        int n = java.lang.reflect.Array.getLength(elements);
        Object[] values = new Object[n];
        boolean numbers = true;
        boolean strings = true;
        for (int i = 0; i < n; i++) {
            Object v = java.lang.reflect.Array.get(elements, i);
            if (v instanceof Datum && !(v instanceof ARRAY) && !(v instanceof Struct)) {
                v = ((Datum) v).toJdbc();
            }
            if (v instanceof Number) {
                v = v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            } else if (v != null && !(v instanceof String) && (v.getClass().isArray() || v instanceof java.sql.Array)) {
                v = new ARRAY(null, conn, v);
            }
            values[i] = v;
            numbers &= v == null || v instanceof BigDecimal;
            strings &= v == null || v instanceof String;
        }
        boolean numberType = descriptor != null && descriptor.getName().toUpperCase().contains("NUMBER");
        if (numbers && (numberType || !allNull(values))) {
            this.elements = java.util.Arrays.copyOf(values, n, BigDecimal[].class);
        } else if (strings) {
            this.elements = java.util.Arrays.copyOf(values, n, String[].class);
        } else {
            this.elements = values;
        }
    }

    private static boolean allNull(Object[] values) {
        for (Object v : values) {
            if (v != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object toJdbc() {
        return elements;
    }

    @Override
    public Object getArray() {
        return elements;
    }

    @Override
    public Object getArray(Map<String, Class<?>> map) {
        return elements;
    }

    @Override
    public Object getArray(long index, int count) {
        return java.util.Arrays.copyOfRange(elements, (int) index - 1, (int) index - 1 + count);
    }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) {
        return getArray(index, count);
    }

    /**
     * Guessed in this stub from the kept elements, with the descriptor used only to keep all-null
     * NUMBER collections numeric; the driver's ARRAY takes the element type from its descriptor,
     * so an empty collection without NUMBER in its type name reports VARCHAR here.
     */
    @Override
    public int getBaseType() throws SQLException {
        Object first = first();
        return elements instanceof BigDecimal[] ? Types.NUMERIC : elements instanceof String[] ? Types.VARCHAR
                : first instanceof ARRAY ? Types.ARRAY : first instanceof Struct ? Types.STRUCT : Types.OTHER;
    }

    @Override
    public String getBaseTypeName() throws SQLException {
        Object first = first();
        return elements instanceof BigDecimal[] ? "NUMBER" : elements instanceof String[] ? "VARCHAR2"
                : first instanceof ARRAY ? "ARRAY" : first instanceof Struct ? ((Struct) first).getSQLTypeName() : "OTHER";
    }

    private Object first() {
        for (Object v : elements == null ? new Object[0] : elements) {
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        // Throws in this stub, unlike the driver's ARRAY, which gives a result set with one row
        // per element holding its index and value.
        throw new SQLFeatureNotSupportedException("ARRAY.getResultSet");
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        return getResultSet();
    }

    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException {
        return getResultSet();
    }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        return getResultSet();
    }

    @Override
    public void free() {
    }
}
