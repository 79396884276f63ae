/* Stand-in for the WebLogic container's data source class (bare; the listener names it only inside WebLogic). */
package weblogic.jdbc.common.internal;

public class RmiDataSource {
}
