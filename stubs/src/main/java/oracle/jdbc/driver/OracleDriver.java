/* Stand-in for the JDBC driver library's oracle.jdbc.driver.OracleDriver: the driver's older name. */
package oracle.jdbc.driver;

public class OracleDriver extends oracle.jdbc.OracleDriver {
}
