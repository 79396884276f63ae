/* Stand-in for the JDBC driver library's oracle.sql.Datum: the base of the driver's SQL values. */
package oracle.sql;

public abstract class Datum {
}
