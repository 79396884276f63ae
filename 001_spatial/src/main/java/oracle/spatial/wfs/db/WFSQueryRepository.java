/*
 * Holds the SQL and callable-statement text that the WFS database layer runs against the spatial
 * metadata views and the MDSYS WFS packages. Each constant is a fixed string. Its ? marks are
 * positional JDBC binds, filled in the order they appear. SELECT_ALL_QUERY differs: its {0} must
 * be filled in as text before the statement is prepared. The private constructor means the class
 * is never instantiated.
 */
package oracle.spatial.wfs.db;

public class WFSQueryRepository {
    /**
     * Keeps only geometry columns whose names contain neither '.' nor '(', because instr returns 0
     * when the character is absent. The first selected column is the current schema user.
     */
    public static final String LIST_AVAILABLE_FEATURES_QUERY = 
        "select user" 
        + ", g.table_name, g.srid, g.column_name, o.table_type " + 
        "   from user_sdo_geom_metadata g, user_catalog o " + 
        "   where g.table_name = o.table_name " + 
        "     and instr(g.column_name, '.') = 0 " + 
        "     and instr(g.column_name, '(') = 0 " + 
        "   order by g.table_name";

    public static final String PUBLISHED_FEATURES_QUERY = 
        "select featureTypeId, featureTypeName, dataPointer, namespacePrefix, PRIMARYSPATIALCOL, WFS_VERSION, namespaceURL from mdsys.WFS_FeatureType$ order " + 
        " by featureTypeId";

    /**
     * Binds the table name first, then the owner. Ordering by position returns the columns of a
     * composite key in key order.
     */
    public static final String PKEY_QUERY = 
    "select cc.column_name from all_constraints c, all_cons_columns cc where cc.table_name = ? and cc.owner = ? and c.constraint_type = 'P' and c.constraint_name = cc.constraint_name and c.owner = cc.owner order by cc.position";

    public static final String REGISTER_FEATURE_TABLE = 
        "{CALL mdsys.sdo_wfs_lock.registerFeatureTable(?, ?)}";

    public static final String UNREGISTER_FEATURE_TABLE = 
        "{CALL mdsys.sdo_wfs_lock.unregisterFeatureTable(?, ?)}";

    /**
     * Uses named notation, so the fifteen ? marks bind in textual order, from index 1 dataSrc to
     * index 15 customSrsNamePrefixes. The arguments written as null are fixed and take no bind.
     */
    public static final String PUBLISH_FEATURES_CALL = 
        "{CALL mdsys.SDO_WFS_PROCESS.publishFeatureType(" + 
        "dataSrc                 => ?," + 
        "ftNsUrl                 => ?," + "ftName                  => ?," + 
        "ftNsAlias               => ?," + "featureDesc             => ?," + 
        "schemaLocation          => null," + 
        "pkeyCol                 => ?," + 
        "columnInfo              => ?," + 
        "pSpatialCol             => ?," + 
        "featureMemberNs         => null," + 
        "featureMemberName       => null," + 
        "srsNs                   => null," + 
        "srsNsAlias              => null," + 
        "featureCollectionNS     => null," + 
        "featureCollectionName   => null," + 
        "isGML3                  => ?," + 
        "formattedkeyCols        => null," + 
        "viewTableName           => ?," + 
        "viewTablepkeyCol        => ?," +
        "viewTableFmtKeyCols     => null," + 
        "mandatoryColumnInfo     => ?," + 
        "wfs_version             => ?," +
        "ftXSD                   => ?," +
        "customSrsNamePrefixes   => ?)}";
    
	  /**
	   * An anonymous block rather than a CALL escape. The first ? receives the function's result
	   * and must be registered as an out parameter, and the six inputs take indexes 2 to 7.
	   */
	  public static final String CREATE_DEFAULT_FT_XSD_CALL =
	        "begin   " +
	          "? := mdsys.SDO_WFS_PROCESS.createDefaultFTXSD(" +
	          "dataSrc => ?, "+
	          "ftNsUrl => ?, "+
	          "ftName => ?, "+
	          "ftNsAlias => ?, "+ 
	          "columnInfo => ?, " +
	          "wfs_version => ?)" +
			  ";end;";
        
    /**
     * ROWNUM < 1 is never true, so the query returns no rows and only its result-set metadata, the
     * column list, is useful. A table name cannot be a bind variable, which is why it is a {0}
     * placeholder.
     */
    public static final String SELECT_ALL_QUERY = 
        "SELECT * FROM {0} WHERE ROWNUM < 1";

    // Referenced object in view check
    public static final String VIEW_REFERENCED_TABLE_QUERY = "select referenced_owner , referenced_name from user_dependencies where name = ? and type = 'VIEW' and referenced_type = 'TABLE'";

    /** Notifies the cache thread that a feature type was published.
     */
    public static final String NOTIFY_PUBLISH_TO_CACHE_THREAD = "{CALL MDSYS.SDO_WFS_PROCESS.insertFtMDUpdated(?,?,sysdate)}";
    	
   /**
    * Takes no binds, because both arguments are literals in the call text.
    */
   public static final String GRANT_RIGHTS = "{CALL grant_rights ('spatialwsxmluser', 'true')}";
    
    private WFSQueryRepository() {
    }
}
