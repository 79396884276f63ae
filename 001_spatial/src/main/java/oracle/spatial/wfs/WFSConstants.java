/*
 * Holds the string and integer constants shared across the WFS code: request and element tag
 * names, separators, GML result kinds, and the names, prefixes and texts used to build SOAP 1.1
 * faults. Only the fields marked final are fixed. The others are plain static fields that any code
 * can reassign.
 */
package oracle.spatial.wfs;

public class WFSConstants {
  /**
   * highest version in supported version
   */
  public static final String DEFAULT_VERSION = "1.1.0";

  /**
   * Protected, so only this package and subclasses can read it.
   */
  protected static String EQUALS = "=";
  
  public static String SCHEMALOCATION = "schemaLocation";
  
  public static String GETFEATURE_TAG = "GetFeature";
  public static String GETFEATUREWITHLOCK_TAG = "GetFeatureWithLock";
  public static String TRANSACTION_TAG = "Transaction";
  public static String LOCKFEATURE_TAG = "LockFeature";
  public static String DESCRIBEFEATURETYPE_TAG = "DescribeFeatureType";
  public static String GETCAPABILITIES_TAG = "GetCapabilities";
  public static String QUERY_TAG = "Query";
  public static String LOCK_TAG = "Lock";
  public static String UPDATE_TAG = "Update";
  public static String DELETE_TAG = "Delete";
  public static String FILTER_TAG = "Filter";
  public static String PRIMARY_KEY = "primary_key";
  
  //Constants for the column type in metadata table
  public static int NUMERIC = 0;
  
  //trailing characters
  public static String SEMI_COLON = ";";
  public static String PATH_SEP = "/";
  public static String EOL = "\n";
  public static String TRUE = "true";
  public static String FALSE = "false";
  
  //element name
  public static String TYPENAME_TAG = "TypeName";
  public static String DOT = ".";
    
  public static String FEATURE_MEMBER = "featureMember";

  /**
   * Plain ints, not final, so a switch cannot use them as case labels.
   */
  public static int GML_FEATURE = 1;
  public static int WFS_FEATURECOLLECTION = 2;
  public static int GML_FEATURECOLLECTION = 3;

  public static String WFS_COL_ALIAS = "wfs_col_alias";

  public static String SERVLET_DIR = "";
  
  public static String UNKNOWN = "unknown";
  public static String NULL = "null";

  public static String TYPE_SEP = "TYPE_SEP";
  public static String NAMESPACE_SEP = "NAMESPACE_SEP";
  /**
   * Standard namespace URIs for WFS and SOAP 1.1 envelopes.
   */
  public static final String WFS_NS = "http://www.opengis.net/wfs";
  //for SOAP
  public static final String SOAP_1_1_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
  /**
   * The S: prefix that FAULT_ELEMENT, ENVELOPE_ELEMENT, BODY_ELEMENT and QUALIFIED_SERVER spell
   * out literally. They do not reference this field, so changing it means changing them too.
   */
  public static final String ALIAS = "S:";
  public static final String DETAIL = "detail";
  
  public static final String FAULTSTRING_CONTENT = "A server exception was encountered.";
  public static final String FAULTSTRING = "faultstring";
  public static final String QUALIFIED_SERVER = "S:Server";
  public static final String FAULTCODE = "faultcode";
  public static final String EXCEPTION_REPORT = "ExceptionReport";

  public static final String FAULT_ELEMENT = "S:Fault";
  public static final String ENVELOPE_ELEMENT = "S:Envelope";
  public static final String BODY_LOCAL_NAME = "Body";
  public static final String BODY_ELEMENT = "S:Body";
}
