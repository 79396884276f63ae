/* Stand-in for the JDBC driver library's oracle.xdb.XMLType: an XML value of the database. */
package oracle.xdb;

public class XMLType {
}
