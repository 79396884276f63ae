/*
 * Declares checks for indexable XPaths and preparing and running query strings.
 */
package oracle.spatial.csw202;

import java.util.ArrayList;

public interface CSWQueryablesMapperInterface {
	boolean isXpathIndexable(final String xpath);
	ArrayList runQuery(final String query);
	String prepareQuery(final String query);
}
