/*
 * Stand-in for the JDBC driver library's oracle.sql.StructDescriptor: describes a structured SQL
 * type by its attributes' names and type names.
 */
package oracle.sql;

import java.sql.ResultSetMetaData;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

public class StructDescriptor {
    private final String[] names;
    private final String[] typeNames;

    StructDescriptor(String[] names, String[] typeNames) {
        this.names = names;
        this.typeNames = typeNames;
    }

    /** One column per attribute: its name and its type name. */
    public ResultSetMetaData getMetaData() {
        SimpleResultSet meta = new SimpleResultSet();
        for (int i = 0; i < names.length; i++) {
            // Every column reports Types.OTHER, not its actual SQL type.
            meta.addColumn(names[i], Types.OTHER, typeNames[i], 0, 0);
        }
        return meta;
    }
}
