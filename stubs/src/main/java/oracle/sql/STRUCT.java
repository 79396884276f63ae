/*
 * Stand-in for the JDBC driver library's oracle.sql.STRUCT: a structured SQL value (such as
 * MDSYS.SDO_GEOMETRY) given by its SQL type name and its attribute values, in order.
 */
package oracle.sql;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Map;

public class STRUCT extends Datum implements Struct, Serializable {
    private static final long serialVersionUID = 1L;

    private final String sqlTypeName;
    private final Object[] attributes;

    public STRUCT(String sqlTypeName, Object[] attributes) {
        this.sqlTypeName = sqlTypeName;
        this.attributes = attributes;
    }

    @Override
    public String getSQLTypeName() throws SQLException {
        return sqlTypeName;
    }

    @Override
    public Object[] getAttributes() throws SQLException {
        return attributes;
    }

    @Override
    public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException {
        return attributes;
    }

    @Override
    public Object toJdbc() {
        return this;
    }

    /** The attributes as the driver's values: NUMBER, CHAR, STRUCT, ARRAY or null. */
    public Datum[] getOracleAttributes() throws SQLException {
        Datum[] datums = new Datum[attributes.length];
        for (int i = 0; i < attributes.length; i++) {
            Object v = attributes[i];
            datums[i] = v == null || v instanceof Datum ? (Datum) v
                    : v instanceof Number ? new NUMBER(new BigDecimal(v.toString()))
                    : v.getClass().isArray() ? new ARRAY(null, null, v) : new CHAR(v.toString(), null);
        }
        return datums;
    }

    /** Attribute names of the geometry types; other types name their attributes ATTR1, ATTR2, ... */
    public StructDescriptor getDescriptor() {
        String[] names = new String[attributes.length];
        String[] types = new String[attributes.length];
        for (int i = 0; i < names.length; i++) {
            Object v = attributes[i];
            // The driver reads the declared attribute names and types from the database. Here the
            // type names are guessed from the values, so a null attribute is NUMBER.
            names[i] = "ATTR" + (i + 1);
            types[i] = v instanceof STRUCT ? ((STRUCT) v).sqlTypeName : v instanceof String ? "VARCHAR2" : "NUMBER";
        }
        if ("MDSYS.SDO_GEOMETRY".equals(sqlTypeName) && names.length == 5) {
            names = new String[] {"SDO_GTYPE", "SDO_SRID", "SDO_POINT", "SDO_ELEM_INFO", "SDO_ORDINATES"};
            types = new String[] {"NUMBER", "NUMBER", "MDSYS.SDO_POINT_TYPE", "MDSYS.SDO_ELEM_INFO_ARRAY",
                "MDSYS.SDO_ORDINATE_ARRAY"};
        } else if ("MDSYS.SDO_POINT_TYPE".equals(sqlTypeName) && names.length == 3) {
            names = new String[] {"X", "Y", "Z"};
        }
        return new StructDescriptor(names, types);
    }
}
