/* Stand-in for the JDBC driver library's oracle.sql.ArrayDescriptor: names an SQL collection type. */
package oracle.sql;

import java.sql.Connection;

public class ArrayDescriptor {
    private final String name;

    public ArrayDescriptor(String name, Connection conn) {
        this.name = name;
    }

    /**
     * The name is not looked up. The driver checks it against the database.
     */
    public static ArrayDescriptor createDescriptor(String name, Connection conn) {
        return new ArrayDescriptor(name, conn);
    }

    public String getName() {
        return name;
    }
}
