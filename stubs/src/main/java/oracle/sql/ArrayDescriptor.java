/* Stand-in for the JDBC driver library's oracle.sql.ArrayDescriptor: describes an SQL array type. */
package oracle.sql;

public class ArrayDescriptor {
}
