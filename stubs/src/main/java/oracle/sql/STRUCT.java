/*
 * Stand-in for the JDBC driver library's oracle.sql.STRUCT: a structured SQL value (such as
 * MDSYS.SDO_GEOMETRY) given by its SQL type name and its attribute values, in order.
 */
package oracle.sql;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Map;

public class STRUCT implements Struct, Serializable {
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
}
