/* Stand-in for the JDBC driver library's oracle.sql.StructDescriptor: describes a structured SQL type. */
package oracle.sql;

public class StructDescriptor {
}
