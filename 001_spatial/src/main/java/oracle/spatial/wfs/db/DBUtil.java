/*
 * Reads and writes the WFS metadata that the database keeps for published feature types, most of
 * it from MDSYS.WFS_FEATURETYPE$ and its companion tag, attribute and SRS tables. Each thread
 * first binds a DataSource with setDataSource. Most lookups then open their own connection from
 * it, run one parameterised query and release the result set, statement and connection through
 * close. Feature types are addressed by a qualified name made of the namespace URL,
 * CacheConstants.NS_SEP and the local name, which most methods split back into two query
 * parameters. A per-thread Data cache keeps the most frequent lookups until cleanRequestData
 * clears it together with the data source binding.
 */
package oracle.spatial.wfs.db;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.xml.transform.dom.DOMSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.util.Util;
import oracle.spatial.wfs.DescribeFeatureTypeProcess;
import oracle.spatial.wfs.WFSException;
import oracle.spatial.wfs.WFSProcessor;
import oracle.spatial.wfs.WFSUtil;
import oracle.spatial.wfs.console.FeatureHandler;
import oracle.spatial.wfs.console.PublishInfo;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.NUMBER;
import oracle.sql.ROWID;

import org.w3c.dom.Document;

/**
 * This class provides DB utility functions, such as grabbing DB
 * {@link OracleConnection}, discovering Feature types for Capabilities and 
 * DescribeFeatureType.
 *  
 */
public class DBUtil {
    
    private static final Logger logger =
        Logger.getLogger(DBUtil.class.getName());

    /**
     * Per-thread binding of a data source name to its DataSource, filled by setDataSource and
     * emptied by cleanRequestData. Until one of the setDataSource overloads runs on the current
     * thread, tl.get() returns null, so getDataSource, getDataSourceName, getConnection and every
     * query method that opens its own connection fail with a NullPointerException.
     */
    private static ThreadLocal<WFSUtil.Pair<String, DataSource>> tl = new ThreadLocal<>();
    
    /**
     * Per-request memo of feature type metadata. One instance lives in each thread's requestData
     * slot, so no synchronisation is needed; the maps are never evicted one by one, only emptied
     * all together by clean. A get returning null means "not loaded yet", and the public lookup
     * then queries the database and stores the answer through the matching save method.
     */
    private static class Data {

        /**
         * Keyed by the qualified feature type name (namespace URL, NS_SEP, local name), like
         * keyColsMap, dataPointerMap, isMTableMap, formatedMap and ftci below.
         */
        private Map<String,Integer> idMap = new HashMap<String,Integer>();
        private Map<String,String> keyColsMap = new HashMap<String,String>();
        private Map<String,String> dataPointerMap = new HashMap<String,String>();
        private Map<String,Boolean> isMTableMap = new HashMap<>();
        private Map<String,List<String>> formatedMap = new HashMap<>();
        /**
         * Keyed by the feature type id concatenated with a namespace URL, as built in
         * getFeatureTypeTags(int, String), for example id 12 with nsUrl U gives the key "12" + U.
         */
        private Map<String, List<Map<String,Object>>> fttMap = new HashMap<>();
        /**
         * Keyed by feature type id, tag name and namespace URL concatenated into one string, as
         * built in getFeatureTypeSingleTagsAttrs(int, String, String).
         */
        private Map<String, List<Map<String,Object>>> staMap = new HashMap<>();        
        /**
         * The only map keyed by the numeric feature type id rather than by a string.
         */
        private Map<Integer, List<Map<String,Object>>> attMap = new HashMap<>();  
        private Map<String, List<String>> ftci = new HashMap<>();

        /**
         * Empties every map but keeps the Data object, so the thread's requestData slot stays
         * filled and the next request reuses the same instance.
         */
        public void clean() {
            idMap.clear();
            keyColsMap.clear();
            dataPointerMap.clear();
            isMTableMap.clear();
            formatedMap.clear();
            fttMap.clear();
            staMap.clear();
            attMap.clear();
            ftci.clear();
        }

        public Integer getID(String featureTypeName) {
            return idMap.get(featureTypeName);
        }
        
        public void saveId(String featureTypeName, int id) {
            idMap.put(featureTypeName, id);
        }
        
        public String getKeyCols(String featureTypeName) {
            return keyColsMap.get(featureTypeName);
        }
        
        public void saveKeyCols(String featureTypeName, String cols) {
            keyColsMap.put(featureTypeName, cols);
        }
        
        public String getDataPointer(String featureTypeName) {
            return dataPointerMap.get(featureTypeName);
        }
        
        public void saveDataPointer(String featureTypeName, 
                String dataPointer) {
            dataPointerMap.put(featureTypeName, dataPointer);
        }
        
        public Boolean isMTable(String featureTypeName) {
            return isMTableMap.get(featureTypeName);
        }
        
        public void saveIsMTable(String featureTypeName, boolean isMTable) {
            isMTableMap.put(featureTypeName, isMTable);
        }
        
        public List<String> getFormattedFTPKCols(String featureTypeName) {
        	
        	return formatedMap.get(featureTypeName);
        }
        
        public void saveformatedFTPKCols(String featureTypeName, List<String> formattedFTKC) {
        	
        	formatedMap.put(featureTypeName, formattedFTKC);
        	
        	
        }
        public List<Map<String, Object>> getFeatureTypeTags(String featureTypeNS) {
        	return fttMap.get(featureTypeNS);
        	
        }
        
        public void saveFeaturetTypeTags(String featureTypeName, List<Map<String, Object>> ftt) {
        	
        	fttMap.put(featureTypeName, ftt);
        	
        	
        }
        
        public List<Map<String, Object>> getSingleTagsAttrs(String featureTypeName) {
        	
        	return staMap.get(featureTypeName);
        }
        
        public void saveSingleTagsAttrs(String featureTypeName, List<Map<String, Object>> sta) {
        	
        	staMap.put(featureTypeName, sta);
        	
        	
        }
        
        public void saveFeatureAtts(int featureTypeId, List<Map<String, Object>> featureAtts) {
        	attMap.put(featureTypeId, featureAtts);        	
        }
        public List<Map<String, Object>> getFeatureAtts(int featureTypeId) {
        	return attMap.get(featureTypeId);
        }

        public List<String> getFtci(String featureTypeName) {
        	return ftci.get(featureTypeName);
        }
        
        public void saveFTCI(String featureTypeName, List<String> ftciList) {
        	ftci.put(featureTypeName, ftciList);
        }
        
    }
    
    /**
     * Each thread lazily gets its own Data on first get(); cleanRequestData only clears it, so the
     * instance stays attached to the thread for its lifetime.
     */
    private static final ThreadLocal<Data> requestData = new ThreadLocal<Data>() {
        protected Data initialValue() {
            return new Data();
        }
    };

    private DBUtil(){};

    /**
     * Binds an already obtained DataSource to this thread under the empty name, so
     * getDataSourceName returns "" afterwards.
     */
    public static void setDataSource(DataSource ds) {
        tl.set(WFSUtil.Pair.of("", ds));
    }
    
    /**
     * Resolves a data source by JNDI-style name through JDBCAdapter and binds it to the current
     * thread. The name must be non-null; a leading slash is dropped first.
     */
    public static void setDataSource(String dataSourceName) {
        if (dataSourceName.startsWith("/")) {
            dataSourceName = dataSourceName.substring(1);
        }
        // Only the stored display name loses the "jdbc/" prefix; for "/jdbc/wfsDS" the stored name
        // is "wfsDS" while the lookup on the next line still uses "jdbc/wfsDS".
        String dsName = dataSourceName.startsWith("jdbc/") ? dataSourceName.substring("jdbc/".length()) : dataSourceName;
        // JDBCAdapter.getDataSource returns an array and only its first element is bound.
        tl.set(WFSUtil.Pair.of(dsName, JDBCAdapter.getDataSource(dataSourceName)[0]));
    }

    /**
     * Requires a prior setDataSource call on the same thread.
     */
    public static DataSource getDataSource() {
        return tl.get().getB();
    }

    public static String getDataSourceName() {
        return tl.get().getA();
    }

    /**
     * Opens a fresh pooled connection and hands it to JDBCAdapter to get the Oracle-specific
     * connection type; the caller owns it and must close it.
     */
    public static OracleConnection getOracleConnection() throws SQLException {
        return JDBCAdapter.getOracleConnection(getDataSource().getConnection());
    }
    
    public static Connection getConnection() throws SQLException {
        return getDataSource().getConnection();
    }

    /**
     * Call at the end of each request on the worker thread: it clears the cached metadata and
     * removes the data source binding, so the next request on a pooled thread neither sees stale
     * feature type data nor reuses the old data source.
     */
    public static void cleanRequestData() {
        requestData.get().clean();
        tl.remove();
    }

    /**
     * Lists every feature type registered for one WFS version, ordered by name, as four-element
     * arrays read by column position from SELECT *: columns 2, 7 and 8 as strings and the XML of
     * column 3 as a DOM node. An SQL error is logged and whatever rows were read before it are
     * returned.
     */
    public static List<Object[]> getFeatureforCapabilities(String version) {
        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;
        List<Object[]> out= new LinkedList<Object[]>();
        try{
            conn = getConnection();

            String sql ="SELECT * from MDSYS.WFS_FEATURETYPE$ "+
            "WHERE WFS_VERSION=? ORDER BY FEATURETYPENAME";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, version);
            rs = pstmt.executeQuery();
	
			while (rs.next()) {
				// Positions 2, 7, 8 and 3 depend on the physical column order of
				// MDSYS.WFS_FEATURETYPE$, since the query selects all columns; column 3 is read as
				// SQLXML and converted to a DOM node through DOMSource.
				out.add(new Object[] { rs.getString(2), rs.getString(7),
						rs.getString(8),
						rs.getSQLXML(3).getSource(DOMSource.class).getNode() });
			}
	
  		} catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error discovering Features", s);
        } finally {
            close(rs,pstmt,conn);            
        }
        return out;
    }

    /**
     * True only when the feature type row exists and its ISGML3 flag is exactly "Y"; a missing row
     * or an SQL error both give false.
     */
    public static boolean isGML3(String featureTypeName){

        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        try{
            conn = getConnection();

            String sql ="SELECT ISGML3 from MDSYS.WFS_FEATURETYPE$ "+
            "where FEATURETYPENAME=? and NAMESPACEURL = ?";

            pstmt = conn.prepareStatement(sql);
            // The qualified name must contain NS_SEP: for nsUrl + NS_SEP + "Road", parameter 1
            // becomes "Road" and parameter 2 nsUrl. Without the separator idx is -1 and
            // substring(0, -1) throws StringIndexOutOfBoundsException. The same split is repeated
            // in every lookup by qualified name below.
            Integer idx= featureTypeName.indexOf(CacheConstants.NS_SEP);
            pstmt.setString(1, featureTypeName.substring(idx + CacheConstants.NS_SEP.length()));
            pstmt.setString(2, featureTypeName.substring(0, idx));
            rs = pstmt.executeQuery();
            if(rs.next() && "Y".equals(rs.getString(1))) {
                return true;
            } else {
                return false;
            }
  		} catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error discovering Features", s);
        } finally {
            close(rs,pstmt,conn);
        }
        return false;
    }

    /**
     * Returns the table or view behind a feature type, validated through Util.checkSQLName against
     * the fully qualified schema.table length limit, and caches it per request. A missing row or
     * an SQL error returns null and nothing is cached, so the next call queries again.
     */
    public static String getDatapointer(String featureTypeName){

        Data requestData = DBUtil.requestData.get();
        String datapointer = requestData.getDataPointer(featureTypeName);
        if(datapointer != null) {
            return datapointer;
        }
        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        try{
            conn = getConnection();

            String sql ="SELECT DATAPOINTER from MDSYS.WFS_FEATURETYPE$ "+
            "where FEATURETYPENAME=? and NAMESPACEURL = ?";

            pstmt = conn.prepareStatement(sql);
            Integer idx= featureTypeName.indexOf(CacheConstants.NS_SEP);
            pstmt.setString(1, featureTypeName.substring(idx + CacheConstants.NS_SEP.length()));
            pstmt.setString(2, featureTypeName.substring(0, idx));
            rs = pstmt.executeQuery();
            if(rs.next()) {
                // Only a value that passes checkSQLName reaches the cache and later SQL built from
                // it, as in getPrimatyKeyColumnTypes and getAllColNames.
                datapointer = Util.checkSQLName(rs.getString(1),CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
                requestData.saveDataPointer(featureTypeName, datapointer);
                return datapointer;
            } else {
                return null;
            }
  		} catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error discovering Features", s);
        } finally {
            close(rs,pstmt,conn);
        }
        return null;
    }

    /**
	 * Get the feature type id, cached per request.
	 * 
	 * @param featureTypeName
	 * @return
	 */
    public static int getID(String featureTypeName){

        // The id is cached per request, so repeated calls during one request cost one query. A
        // missing row or a logged SQL error both end in the RuntimeException below, so callers
        // never receive a placeholder id.
        Data requestData = DBUtil.requestData.get();

        Integer id = requestData.getID(featureTypeName);
        if(id != null) {
            return id;
        }
        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        try{
            conn = getConnection();

            String sql ="SELECT FEATURETYPEID from MDSYS.WFS_FEATURETYPE$ "+
            "where FEATURETYPENAME=? and NAMESPACEURL = ?";

            pstmt = conn.prepareStatement(sql);
            Integer idx= featureTypeName.indexOf(CacheConstants.NS_SEP);
            pstmt.setString(1, featureTypeName.substring(idx + CacheConstants.NS_SEP.length()));
            pstmt.setString(2, featureTypeName.substring(0, idx));
            rs = pstmt.executeQuery();
            if(rs.next()) {
                id = rs.getInt(1);
                requestData.saveId(featureTypeName, id);
                return id;
            }
  		} catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error discovering Features", s);
        } finally {
            close(rs,pstmt,conn);
        }
        // Reached when no row matched or when the SQL error above was logged; the exception
        // carries no cause.
        throw new RuntimeException("FeatureTypeID not found");
    }
    
    /**
     * Load the *CS_SRS.SRID from the database for this connection
     * and check if it is a geodetic srs.
     * @param srid
     * @return
     */
    public static boolean isGeodeticSRID(Connection conn, int srid){

        PreparedStatement pstmt=null;
        ResultSet rs=null;

        try{

            // Counts rows where the SRID exists in cs_srs, is listed in mdsys.geodetic_srids and
            // has reversed axis order per sdo_cs.reverse_axis_order; any positive count gives
            // true. The caller supplies and keeps ownership of the connection.
            String sql ="select count(*) from cs_srs s, mdsys.geodetic_srids m " +
            		"where s.srid = ? and m.srid = s.srid and sdo_cs.reverse_axis_order(s.srid) = 1";
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, srid);
            rs = pstmt.executeQuery();
            if(rs.next() && rs.getInt(1) > 0) {
                return true;
            } else {
                return false;
            }
  		} catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error discovering Features", s);
        } finally {
            // The connection argument is null here so the caller's connection stays open; only the
            // result set and statement are released.
            close(rs,pstmt,null);
        }
        throw new RuntimeException("FeatureTypeID not found");
    }

    
    
    
    /**
     * Returns the feature type's key columns as one string, each column validated through
     * Util.checkSQLName and joined with CacheConstants.PK_SEPARATOR, cached per request. A missing
     * row or a logged SQL error throws RuntimeException.
     */
    public static String getKeyCols(String featureTypeName){
        Data requestData = DBUtil.requestData.get();
        String res = requestData.getKeyCols(featureTypeName);
        if(res != null) {
            return res;
        }
        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        try{
            conn = getConnection();

            String sql ="SELECT KEYCOLS from MDSYS.WFS_FEATURETYPE$ "+
            "where FEATURETYPENAME=? and NAMESPACEURL = ?";

            pstmt = conn.prepareStatement(sql);
            int idx= featureTypeName.indexOf(CacheConstants.NS_SEP);
            pstmt.setString(1, featureTypeName.substring(idx + CacheConstants.NS_SEP.length()));
            pstmt.setString(2, featureTypeName.substring(0, idx));
            rs = pstmt.executeQuery();
            if(rs.next()) {
                // KEYCOLS is stored as one delimited string; splitting and rejoining it lets every
                // column name pass through checkSQLName before the string is cached and reused in
                // SQL.
                List<String> keyCols = Arrays.asList(
                rs.getString(1).split(CacheConstants.PK_SEPARATOR));

                // The loop appends a separator after every column, including the last one.
                StringBuilder sb = new StringBuilder();
                for(String keyCol : keyCols) {
                    sb.append(Util.checkSQLName(keyCol,CacheConstants.ObjNameMaxLen)).append(CacheConstants.PK_SEPARATOR);
                }
                // Drops the final character appended after the last column, so two columns A and B
                // come out as A, separator, B without a trailing separator.
                if(!keyCols.isEmpty()) {
                    sb.deleteCharAt(sb.length()-1);
                }
                requestData.saveKeyCols(featureTypeName, sb.toString());
                return sb.toString();
            }
  		} catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error discovering Features", s);
        } finally {
            close(rs,pstmt,conn);
        }
        throw new RuntimeException("KeyCols not found");
    }

    /**
     * Reads the SPATIALCOLS array and splits each element on CacheConstants.SPATIALCOLSEP into its
     * own list. A null array gives an empty list; a missing row or an SQL error throws
     * RuntimeException.
     */
    public static List<List<String>> getSpatialCols(String featureTypeName){
        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        try{
            conn = getConnection();

            String sql ="SELECT SPATIALCOLS from MDSYS.WFS_FEATURETYPE$ "+
            "where FEATURETYPENAME=? and NAMESPACEURL = ?";

            pstmt = conn.prepareStatement(sql);
            int idx= featureTypeName.indexOf(CacheConstants.NS_SEP);
            pstmt.setString(1, featureTypeName.substring(idx + CacheConstants.NS_SEP.length()));
            pstmt.setString(2, featureTypeName.substring(0, idx));
            rs = pstmt.executeQuery();
            if(rs.next()) {
                Array result = rs.getArray(1);
                List<List<String>> res = new ArrayList<List<String>>();
                if (result != null) {
                    String temp[] = (String []) result.getArray();
                    for(int i = 0; i < temp.length; i++) {
                        // Each array element describes one spatial column as a
                        // SPATIALCOLSEP-delimited string, so the result holds one list per element
                        // in stored order.
                        res.add(Arrays.asList(temp[i].split(CacheConstants.SPATIALCOLSEP)));
                    }
                }
                return res;
            }
  		} catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error discovering Features", s);
        } finally {
            close(rs,pstmt,conn);
        }
        throw new RuntimeException("SpatialCols not found");
    }

    /**
     * Same shape as getSpatialARRList, with every path string rewritten through
     * WFSProcessor.getNormalizedPath; the inner lists are copied into arrays so the originals are
     * left as returned.
     */
    public static List<List<String>> getNormalizedSpatialARRList(String featureTypeName){
        List<List<String>> spatialArrList = getSpatialARRList(featureTypeName);
        // Sizes the outer list with about 15 percent headroom over the source size, for example 20
        // entries give an initial capacity of 23.
        List<List<String>> res = new ArrayList<List<String>>((int)(spatialArrList.size()*1.15));
        for(List<String> list : spatialArrList) {
            String tmp[] = list.toArray(new String[list.size()]);
            for(int i=0;i<tmp.length;i++) {
                tmp[i] = WFSProcessor.getNormalizedPath(tmp[i]);
            }
            res.add(Arrays.asList(tmp));
        }
        return res;
    }


    /**
     * spatialARRList
     * @param featureTypeName
     * @return
     */
    public static List<List<String>> getSpatialARRList(String featureTypeName){
        // Reads SPATIALARRLIST as a list of string lists in stored order; a null column gives an
        // empty list, while a missing row or an SQL error throws RuntimeException.
        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        try{
            conn = getConnection();

            String sql ="SELECT SPATIALARRLIST from MDSYS.WFS_FEATURETYPE$ "+
            "where FEATURETYPENAME=? and NAMESPACEURL = ?";

            pstmt = conn.prepareStatement(sql);
            int idx= featureTypeName.indexOf(CacheConstants.NS_SEP);
            pstmt.setString(1, featureTypeName.substring(idx + CacheConstants.NS_SEP.length()));
            pstmt.setString(2, featureTypeName.substring(0, idx));
            rs = pstmt.executeQuery();

            if(rs.next()) {
                Array result = rs.getArray(1);
                List<List<String>> res = new ArrayList<List<String>>();
                if (result != null) {
                    // SPATIALARRLIST is a collection of collections, and each element is read
                    // through its own Array.
                    Object temp[] = (Object []) result.getArray();

                    for(int i = 0; i < temp.length; i++) {
                        res.add(Arrays.asList((String []) ((Array) temp[i]).getArray()));
                    }
                }
                return res;
            }
  		} catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error discovering Features", s);
        } finally {
            close(rs,pstmt,conn);
        }
        throw new RuntimeException("KeyCols not found");
    }



    /**
     * Retrieve IDXPATHS from the DB
     * @param featureTypeName
     * @return a tuple containing
     *   A) a List of paths
     *   B) a List of String arrays. Each element corresponds to an index.
     *   String Array: (0) path (1) type (2) geodeticFlag
     */
    public static WFSUtil.Pair<List<String>,List<String[]>> getIndexColsAndTypes(String featureTypeName) {

        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        List<String> idxPathList =  new ArrayList<String>();
        List<String[]> idxColsList =  new ArrayList<String[]>();

        try{
            conn = getConnection();

            String sql ="SELECT IDXPATHS,IDXPATHTYPES from MDSYS.WFS_FEATURETYPE$ "+
            "where FEATURETYPENAME=? and NAMESPACEURL = ?";

            pstmt = conn.prepareStatement(sql);
            int idx= featureTypeName.indexOf(CacheConstants.NS_SEP);
            pstmt.setString(1, featureTypeName.substring(idx + CacheConstants.NS_SEP.length()));
            pstmt.setString(2, featureTypeName.substring(0, idx));

            rs = pstmt.executeQuery();
            if(rs.next()) {
                Array result = rs.getArray(1);
                if (result != null) {
                    idxPathList.addAll(Arrays.asList((String[]) result.getArray()));
                }
                result = rs.getArray(2);
                if (result != null) {
                    String[] temp = (String[]) result.getArray();
                    // IDXPATHTYPES is a flat array read in groups of three: path, type and
                    // geodetic flag. Six elements, for example, yield two String[3] entries. The
                    // array length must be a multiple of three, otherwise temp[i+1] or temp[i+2]
                    // runs past the end and throws ArrayIndexOutOfBoundsException.
                    for(int i = 0; i < temp.length; i=i+3) {
                        String s1 = temp[i];
                        String s2 = null;
                        String s3 = null;
                        if (temp[i+1] != null) {
                            s2 = temp[i+1];
                        }
                        if (temp[i+2]!= null) {
                            s3 = temp[i+2];
                        }
                        String t[] = new String[3];
                        t[0] = s1;
                        t[1] = s2;
                        t[2] = s3;
                        idxColsList.add(t);
                    }
                }
            }
            // Also returned when the row is missing, in which case both lists are empty; only an
            // SQL error reaches the RuntimeException below.
            return WFSUtil.Pair.of(idxPathList,idxColsList);
  		} catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error IDXPATHS", s);
        } finally {
            close(rs,pstmt,conn);
        }
        throw new RuntimeException("IDXPATHS not found");

    }

    /**
     * Returns whether ISMTABLEVIEW is "Y" and caches the answer per request; any other value,
     * including null, gives false. A missing row or an SQL error throws RuntimeException.
     */
    public static boolean isMTableViewFeatureType(String featureTypeName){
        Data requestData = DBUtil.requestData.get();

        Boolean res = requestData.isMTable(featureTypeName);
        if(res != null) {
            return res;
        }
        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        try{
            conn = getConnection();

            String sql ="SELECT ISMTABLEVIEW from MDSYS.WFS_FEATURETYPE$ "+
            "where FEATURETYPENAME=? and NAMESPACEURL = ?";

            pstmt = conn.prepareStatement(sql);
            int idx= featureTypeName.indexOf(CacheConstants.NS_SEP);
            pstmt.setString(1, featureTypeName.substring(idx + CacheConstants.NS_SEP.length()));
            pstmt.setString(2, featureTypeName.substring(0, idx));
            rs = pstmt.executeQuery();
            if(rs.next()) {
                res = "Y".equals(rs.getString(1));
                requestData.saveIsMTable(featureTypeName, res);
                return res;
            }
  		} catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error ISMTABLEVIEW", s);
        } finally {
            close(rs,pstmt,conn);
        }
        throw new RuntimeException("ISMTABLEVIEW not found");
    }
    
    /**
     * get View-Table - List
     * @param featureTypeName
     * @return
     */
    public static List<String> getVTableList(String featureTypeName) {
        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        try {
            conn = getConnection();

            String sql ="SELECT VTABLELIST from MDSYS.WFS_FEATURETYPE$ "+
            "where FEATURETYPENAME=? and NAMESPACEURL = ?";

            pstmt = conn.prepareStatement(sql);
            int idx= featureTypeName.indexOf(CacheConstants.NS_SEP);
            pstmt.setString(1, featureTypeName.substring(idx + CacheConstants.NS_SEP.length()));
            pstmt.setString(2, featureTypeName.substring(0, idx));
            rs = pstmt.executeQuery();
            if(rs.next()) {
                Array result = rs.getArray(1);
                if(result != null) {
                    List<String> res = Arrays.asList((String []) result.getArray());
                    List<String> resUC =new ArrayList<>();
                    String temp = null;
                    for(String tab : res) {
                        // Each table name is upper-cased before validation, so callers such as
                        // getViewTableKeys must pass upper-case names to find a match by indexOf.
                        resUC.add(Util.checkSQLName(tab.toUpperCase(),CacheConstants.ObjNameMaxLen));
                    }
                    return resUC;
                }
                return Collections.emptyList();
            }
  		} catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error ISMTABLEVIEW", s);
        } finally {
            close(rs,pstmt,conn);
        }
        throw new RuntimeException("VTABLELIST not found");
    }

    /**
     * True only when XTIDXCREATED is "Y"; not cached, so each call queries the database. A missing
     * row or an SQL error throws RuntimeException.
     */
    public static boolean isXTIndexCreated(String featureTypeName) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();

            String sql ="SELECT XTIDXCREATED from MDSYS.WFS_FEATURETYPE$ "+
            "where FEATURETYPENAME=? and NAMESPACEURL = ?";

            pstmt = conn.prepareStatement(sql);
            int idx= featureTypeName.indexOf(CacheConstants.NS_SEP);

            pstmt.setString(1, featureTypeName.substring(idx + CacheConstants.NS_SEP.length()));
            pstmt.setString(2, featureTypeName.substring(0, idx));

            rs = pstmt.executeQuery();
            if(rs.next()) { 
                return ("Y".equals(rs.getString(1)));
            }
  		} catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error ISMTABLEVIEW", s);
        } finally {
            close(rs,pstmt,conn);
        }
        throw new RuntimeException("XTIDXCreated not found");
    }

    /**
     * Returns FEATUREMEMBERNAME as stored, possibly null for an existing row; a missing row or an
     * SQL error throws RuntimeException.
     */
    public static String getFeatureMember(String featureTypeName){

        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        try{
            conn = getConnection();

            String sql ="SELECT FEATUREMEMBERNAME from MDSYS.WFS_FEATURETYPE$ "+
            "where FEATURETYPENAME=? and NAMESPACEURL = ?";

            pstmt = conn.prepareStatement(sql);
            int idx= featureTypeName.indexOf(CacheConstants.NS_SEP);
            pstmt.setString(1, featureTypeName.substring(idx + CacheConstants.NS_SEP.length()));
            pstmt.setString(2, featureTypeName.substring(0, idx));
            rs = pstmt.executeQuery();
            if(rs.next()) {
                String result = rs.getString(1);
                return result;
            }
  		} catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error FEATUREMEMBERNAME", s);
        } finally {
            close(rs,pstmt,conn);
        }
        throw new RuntimeException("FEATUREMEMBERNAME not found");
    }

    /**
     * Retrieve all pair of feature collection name and feature member name 
     * @return List<Pair<determaignFeatureCollectionName,determaignfeatureMemberName>>
     */
    public static List<WFSUtil.Pair<String,String>> getAllFeatureCollNameFeatureMemberNameTuples(){

        Connection conn = null;
        PreparedStatement pstmt=null;
        List<WFSUtil.Pair<String,String>> res = new ArrayList<>();
        ResultSet rs=null;

        try{
            conn = getConnection();

            // No filter: every registered feature type contributes one pair, and a column may be
            // null, which isFeatureMember relies on to recognise the default collection.
            String sql ="SELECT FEATURECOLLECTIONNAME, FEATUREMEMBERNAME from MDSYS.WFS_FEATURETYPE$";

            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();

            while(rs.next()) {
                res.add(WFSUtil.Pair.of(rs.getString(1),rs.getString(2)));
            }
            return res;
  		} catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error FEATUREMEMBERNAME", s);
        } finally {
            close(rs,pstmt,conn);
        }
        throw new RuntimeException("FEATUREMEMBERNAME not found");
    }


    /**
     * Resolves the numeric id through the cached getID and the namespace through
     * WFSUtil.getNsUrlSegment, then delegates to the id-based overload.
     */
    public static List<Map<String,Object>> getFeatureTypeSingleTagsAttrs(String featureTypeName, String typeName) {
        return getFeatureTypeSingleTagsAttrs(getID(featureTypeName), typeName, WFSUtil.getNsUrlSegment(featureTypeName));
    }

    /**
     * Returns the attributes of one simple tag of a feature type, ordered by attrSeqNo, one map
     * per attribute. The nsUrl argument is not part of the query; it is copied into each map as
     * TAGNAMENSURL and is part of the cache key.
     */
    public static List<Map<String,Object>> getFeatureTypeSingleTagsAttrs(int featureTypeId, String typeName, String nsUrl) {

        Data requestData = DBUtil.requestData.get();
        // Cache key is a plain string concatenation, for example id 12, tag "Road" and URL U give
        // "12" + "Road" + U.
        List<Map<String,Object>> sta = requestData.getSingleTagsAttrs(featureTypeId + typeName + nsUrl);
        if(sta != null) {
            return sta;
        }
        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        List<Map<String,Object>>  resList = new ArrayList<>();

        try{
            conn = getConnection();

            String sql = "select featureTypeId, tagName, attrName, attrSeqNo, attrType, columnName, isNullable, dataLength, isMandatory " +
            				", dbTypeName, attrTypeNSUrl from  mdsys.WFS_FeatureTypeSimpleTagAttrs$ WHERE featureTypeId=? and tagName=? order by featureTypeId, tagName, attrSeqNo ";

            pstmt = conn.prepareStatement(sql);

            pstmt.setInt(1,featureTypeId);
            pstmt.setString(2, typeName);
            rs = pstmt.executeQuery();

            while(rs.next()) {
                Map<String,Object> res = new HashMap<>(17);
                res.put(CacheConstants.FEATURETYPEID, rs.getInt(1));
                res.put(CacheConstants.TAGNAME, rs.getString(2));
                res.put(CacheConstants.TAGNAMENSURL, nsUrl);
                res.put(CacheConstants.ATTRNAME, rs.getString(3));
                res.put(CacheConstants.ATTRSEQNO, rs.getInt(4));
                res.put(CacheConstants.ATTRTYPE, rs.getString(5));
                res.put(CacheConstants.ATTRTYPENSURL, rs.getString(11));
                res.put(CacheConstants.COLUMNNAME, rs.getString(6));
                res.put(CacheConstants.ISNULLABLE, rs.getString(7));
                res.put(CacheConstants.DATALENGTH, rs.getInt(8));
                res.put(CacheConstants.ISMANDATORY, rs.getString(9));                
                // COLUMN_DATA_TYPE is left out rather than stored as null when dbTypeName is null,
                // so readers must test for the key.
                putIFNotNull(res,CacheConstants.COLUMN_DATA_TYPE, rs.getString(10));                		
                resList.add(res);
            }
        } catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error retrieving Features type simple tag Atts", s);
        } finally {
            close(rs,pstmt,conn);
        }
        // The list is stored whether or not the query completed, so later calls in the same
        // request return it without querying.
        requestData.saveSingleTagsAttrs(featureTypeId + typeName + nsUrl, resList);
        return resList;
    }

    /**
     * Rebuilds the qualified name namespace URL + NS_SEP + local name from a feature type id, the
     * inverse of the split used by the name-based lookups. A missing row, or an SQL error after
     * logging, throws WFSException WFS-1021.
     */
    public static String getFullQualifiedFT(int ftId) throws WFSException{

        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        try{
        	
        	String sql = " select FEATURETYPENAME, NAMESPACEURL from MDSYS.WFS_FEATURETYPE$ WHERE FEATURETYPEID = ?";

            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            // The id is bound as a string and converted by the database when compared with
            // FEATURETYPEID.
            pstmt.setString(1, String.valueOf(ftId));

            rs = pstmt.executeQuery();
            if (rs.next()) {
            	return rs.getString(2) + CacheConstants.NS_SEP +rs.getString(1);
            } 

        } catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error retrieving Features type from given Fearute ID", s);
        } finally {
            close(rs,pstmt,conn);
        }
        
        throw new WFSException("WFS-1021", "", "Feature ID not found", null);
    }
    
 /**
  * Maps each array type name in MDSYS.WFS_PROC_MAP$ to its package name, both validated through
  * checkSQLName. Duplicate type names keep the last row read; an SQL error is logged and the
  * entries read so far are returned.
  */
 public static Map<String, String> getARRtypeNamePackageName(){

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Map<String,String> arrTypePackageMap = new HashMap<>();

        try{
        	
        	String sql = " select ARRTYPENAME, PACKAGENAME from MDSYS.WFS_PROC_MAP$";

            conn = getConnection();
            stmt = conn.createStatement();
            
            rs = stmt.executeQuery(sql);
          
            while (rs.next()) {
            	arrTypePackageMap.put(Util.checkSQLName(rs.getString(1),CacheConstants.ObjNameMaxLen), Util.checkSQLName(rs.getString(2),CacheConstants.ObjNameMaxLen) );
                
            }
        } catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error retrieving ARRTYPENAME PACKAGENAME", s);
        } finally {
            DBUtil.close(rs,stmt,conn);
        }
        return arrTypePackageMap;
    }
    

    /**
     * Finds the tag map whose ATTRNAME equals attrName, taking the first match in tagSeqNo order;
     * when none matches, an immutable empty map is returned instead of null.
     */
    public static Map<String,Object> getFeatureTypeTag(String featureTypeName, String attrName) {
    	
    	List<Map<String, Object>> listFTT = getFeatureTypeTags(getID(featureTypeName), WFSUtil.getNsUrlSegment(featureTypeName));

    	for (Map<String, Object> map : listFTT) {
    		if (attrName.equals(map.get(CacheConstants.ATTRNAME))) {
    			return map;
    		}
    	}
    	return Collections.emptyMap();
    }
    
    /**
     * Convenience overload that resolves the id and namespace from the qualified name, sharing the
     * per-request cache of the int overload.
     */
    public static List<Map<String,Object>> getFeatureTypeTags(String featureTypeName){
    	return getFeatureTypeTags(getID(featureTypeName), WFSUtil.getNsUrlSegment(featureTypeName));
    }
    
    /**
     * Loads the feature type's tags ordered by tagSeqNo and caches them per request under the id
     * concatenated with nsUrl. Most string columns pass through Util.checkSQLName before they
     * enter the map, so names that fail its checks never reach later SQL.
     */
    public static List<Map<String,Object>> getFeatureTypeTags(int featureTypeID, String nsUrl) {

        Data requestData = DBUtil.requestData.get();
        
        // The same id with two different namespace URLs produces two cache entries, each holding
        // its own ATTRNAMENSURL values.
        List<Map<String,Object>> cachedAttrs = requestData.getFeatureTypeTags(featureTypeID + nsUrl);
        if(cachedAttrs != null) {
            return cachedAttrs;            
        }
        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        List<Map<String,Object>>  resList = new ArrayList<>();

        try{
            conn = getConnection();

            String sql = "select featureTypeId, tagName, tagSeqNo, tagType, columnName, isNullable, dataLength, isMandatory, dbTypeName, tagTypeNSUrl, ftVaryingNsAlias from  mdsys.WFS_FeatureTypeTags$ where featureTypeId = ? order by tagSeqNo";

            pstmt = conn.prepareStatement(sql);

            pstmt.setInt(1,featureTypeID);

            rs = pstmt.executeQuery();
            String ftVaryingNsAlias = null;
            String  tagNsUrl = null;
            while(rs.next()) {
            	ftVaryingNsAlias = 	Util.checkSQLName(rs.getString(11),CacheConstants.ObjNameMaxLen);
            	// A tag whose ftVaryingNsAlias is "gml" belongs to the GML namespace; every other
            	// tag, including one with a null alias, inherits the feature type namespace passed
            	// in.
            	if (ftVaryingNsAlias != null && ftVaryingNsAlias.equals("gml")) {
            		tagNsUrl = "http://www.opengis.net/gml";
            	} else {
            		tagNsUrl = nsUrl;
            	}
            	
                Map<String,Object> res = new HashMap<>(15);
                res.put(CacheConstants.FEATURETYPEID, rs.getInt(1));
                res.put(CacheConstants.ATTRNAME, Util.checkSQLName(rs.getString(2),CacheConstants.ObjNameMaxLen,Util.CheckType.SQLType));
                res.put(CacheConstants.ATTRNAMENSURL, tagNsUrl);
                res.put(CacheConstants.ATTRSEQNO, new Integer(rs.getInt(3)));
                res.put(CacheConstants.ATTRTYPE, Util.checkSQLName(rs.getString(4),CacheConstants.ObjNameMaxLen));
                res.put(CacheConstants.ATTRTYPENSURL, Util.checkSQLName(rs.getString(10),CacheConstants.ObjURLLen,Util.CheckType.URL));
                res.put(CacheConstants.COLUMNNAME, Util.checkSQLName(rs.getString(5),CacheConstants.ObjNameMaxLen));
                res.put(CacheConstants.ISNULLABLE, Util.checkSQLName(rs.getString(6),CacheConstants.ObjNameMaxLen));
                res.put(CacheConstants.DATALENGTH, new Integer(rs.getInt(7)));
                res.put(CacheConstants.ISMANDATORY, Util.checkSQLName(rs.getString(8),CacheConstants.ObjNameMaxLen));
                String dbTypeName = Util.checkSQLName(rs.getString(9),CacheConstants.ObjNameMaxLen,Util.CheckType.SQLType);
                if(dbTypeName != null) {
                    res.put(CacheConstants.COLUMN_DATA_TYPE, dbTypeName);
                }
                resList.add(res);
            }
        } catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error retrieving Features Atts", s);
        } finally {
            close(rs,pstmt,conn);
        }
        // Stored even when the query failed and the list is empty, so the same request will not
        // retry the query.
        requestData.saveFeaturetTypeTags(featureTypeID + nsUrl, resList);
        return resList;
    }
    
    /**
     * Returns the feature type definition XSD joined through ftXSDRefId as a DOM Document, or null
     * when no row matches or ftDef is null. Unlike most lookups here, an SQL error is rethrown as
     * WFSException with the cause attached.
     */
    public static Document getftRefXSD(int ftId) throws WFSException {
        
    	Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        try{

        	String sql = " select x.ftXSDRefId, x.ftDef from mdsys.WFS_ftXSDInfo$ x, mdsys.WFS_FeatureType$ t where " +
        	"x.ftXSDRefId = t.ftXSDRefId and t.featureTypeId = ?";

            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, ftId);

            rs = pstmt.executeQuery();
            if(rs.next()) {
            	// getObject is checked first so that a null ftDef returns null instead of failing
            	// on getSQLXML(2).getSource; the node is cast to Document, so the stored XML must
            	// convert to a document node.
            	return rs.getObject(2) != null ? (Document) rs.getSQLXML(2).getSource(DOMSource.class).getNode() :null;
            	
            }
        } catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error retrieving ftDef", s);
            throw new WFSException("", "", "", s);
        } finally {
            close(rs,pstmt,conn);
        }
        return null;
    }
    
	/**
	 * Returns the stored DescribeFeatureType document with its two timestamps, keyed by the
	 * CacheConstants names, so a caller can compare LASTDESCRIBEFEATURETYPEGENTS with
	 * LASTFEATUREUPDATETS. A missing row gives an empty map.
	 */
	public static Map<String, Object> getDescribeFeatureXML(int featureTypeID) {
   
		Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;
        Map<String, Object> resMap = new HashMap<String, Object>();
        try {
			conn = getConnection();
			String sql = "SELECT DESCRIBEFEATURETYPE,LASTDESCRIBEFEATURETYPEGENTS,LASTFEATUREUPDATETS FROM MDSYS.WFS_FEATURETYPE$ WHERE FEATURETYPEID=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, featureTypeID);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				// When the document is SQL NULL, JDBC returns a null SQLXML and getSource throws
				// NullPointerException, caught below; the map then stays empty and the timestamps
				// are not read either.
				resMap.put(CacheConstants.DESCRIBEFEATURETYPE, rs.getSQLXML(1)
						.getSource(DOMSource.class).getNode());
				resMap.put(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS, rs.getTimestamp(2));
				resMap.put(CacheConstants.LASTFEATUREUPDATETS, rs.getTimestamp(3));
			}
		} catch (NullPointerException n) {
			logger
					.log(Level.SEVERE,
							"Error retrieving WFS_FtTypeComplexTagAttrs", n);
		} catch (SQLException s) {
			logger.log(Level.SEVERE,
					"Error retrieving WFS_FtTypeComplexTagAttrs", s);
		} finally {
			close(rs,pstmt,conn);
		}

		return resMap;
    }
        
    /**
     * Lists the attributes of every tag of one complex XML type, ordered by tag name and attribute
     * sequence, one map per attribute. Not cached; an SQL error is logged and the maps read so far
     * are returned.
     */
    public static List<Map<String,Object>> getFeatureTypeComplexTagsAttrs(String xmlTypeNameNS, String xmlTypeName) {
    	
        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        List<Map<String,Object>>  resList = new ArrayList<>();

        try{

        	String sql = " select XML_TYPETAGNAME, attrName, attrSEQNO, " +
        			"   attrType, DB_ATTRNAME, DB_ATTRTYPE, ISNULLABLE, DATALENGTH , attrTypeNSUrl from mdsys.WFS_FtTypeComplexTagAttrs$ where xml_typenameNsUrl = ? and XML_TYPENAME = ? order by XML_TYPETAGNAME, attrSeqno ";
           
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, xmlTypeNameNS);
            pstmt.setString(2, xmlTypeName);
            rs = pstmt.executeQuery();
            
            while(rs.next()) {
                Map<String,Object> res = new HashMap<>(13);
                res.put(CacheConstants.XML_TYPEATTRNAME, Util.checkSQLName(rs.getString(2),CacheConstants.ObjNameMaxLen));
                res.put(CacheConstants.XML_TYPENAMENSURL, xmlTypeNameNS);
                res.put(CacheConstants.ATTRSEQNO, new Integer(rs.getInt(3)));
                res.put(CacheConstants.XML_TYPEATTRTYPE, Util.checkSQLName(rs.getString(4),CacheConstants.ObjNameMaxLen));
                res.put(CacheConstants.XML_TYPEATTRTYPENSURL, Util.checkSQLName(rs.getString(9),CacheConstants.ObjURLLen,Util.CheckType.URL));
                res.put(CacheConstants.DB_ATTRNAME, Util.checkSQLName(rs.getString(5),CacheConstants.ObjNameMaxLen));
                res.put(CacheConstants.DB_ATTRTYPE, Util.checkSQLName(rs.getString(6),CacheConstants.ObjNameMaxLen,Util.CheckType.SQLType));            
                res.put(CacheConstants.ISNULLABLE, Util.checkSQLName(rs.getString(7),CacheConstants.ObjNameMaxLen));  
                res.put(CacheConstants.DATALENGTH, rs.getInt(8));                    
                resList.add(res);
            }
        } catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error retrieving WFS_FtTypeComplexTagAttrs", s);
        } finally {
            close(rs,pstmt,conn);
        }
        return resList;
    }
    
    
    /**
     * Same as the two-argument overload but restricted to one tag name through a third bind
     * parameter; results are also uncached.
     */
    public static List<Map<String,Object>> getFeatureTypeComplexTagsAttrs(String xmlTypeNameNS, String xmlTypeName, String tagName) {
    	
        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        List<Map<String,Object>>  resList = new ArrayList<>();

        try{

        	String sql = " select XML_TYPETAGNAME, attrName, attrSEQNO, " +
        			"   attrType, DB_ATTRNAME, DB_ATTRTYPE, ISNULLABLE, DATALENGTH , attrTypeNSUrl from mdsys.WFS_FtTypeComplexTagAttrs$ where xml_typenameNsUrl = ? and XML_TYPENAME = ? and XML_TYPETAGNAME = ? order by XML_TYPETAGNAME, attrSeqno ";
           
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, xmlTypeNameNS);
            pstmt.setString(2, xmlTypeName);
            pstmt.setString(3, tagName);
            rs = pstmt.executeQuery();
            
            while(rs.next()) {
                Map<String,Object> res = new HashMap<>(13);
                res.put(CacheConstants.XML_TYPEATTRNAME, Util.checkSQLName(rs.getString(2),CacheConstants.ObjNameMaxLen));
                res.put(CacheConstants.XML_TYPENAMENSURL, xmlTypeNameNS);
                res.put(CacheConstants.ATTRSEQNO, new Integer(rs.getInt(3)));
                res.put(CacheConstants.XML_TYPEATTRTYPE, Util.checkSQLName(rs.getString(4),CacheConstants.ObjNameMaxLen));
                res.put(CacheConstants.XML_TYPEATTRTYPENSURL, Util.checkSQLName(rs.getString(9),CacheConstants.ObjURLLen,Util.CheckType.URL));
                res.put(CacheConstants.DB_ATTRNAME, Util.checkSQLName(rs.getString(5),CacheConstants.ObjNameMaxLen));
                res.put(CacheConstants.DB_ATTRTYPE, Util.checkSQLName(rs.getString(6),CacheConstants.ObjNameMaxLen,Util.CheckType.SQLType));            
                res.put(CacheConstants.ISNULLABLE, Util.checkSQLName(rs.getString(7),CacheConstants.ObjNameMaxLen));  
                res.put(CacheConstants.DATALENGTH, rs.getInt(8));                    
                resList.add(res);
            }
        } catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error retrieving WFS_FtTypeComplexTagAttrs", s);
        } finally {
           close(rs,pstmt,conn);
        }
        
        return resList;
    }


    
    /**
     * Load the first tag (by XML_TYPETAGSEQNO) of a complex type.
     * @param nsUrl
     * @param compComplexTagName
     * @return
     */
    public static Map<String,Object> getFeatureTypeComplexTags(String nsUrl, String compComplexTagName) {
       
        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        Map<String,Object>  res = new HashMap<>(17);

        try{

        	String sql = 
        		"select XML_TYPETAGNAME, XML_TYPETAGSEQNO, XML_TYPETAGTYPE, " +
        		"DB_ATTRNAME, DB_ATTRTYPE, ISNULLABLE, DATALENGTH, " +
        		"xml_typenameNsUrl, xml_typetagtypeNsUrl, db_ArrType, isArrayType, arrLength from mdsys.WFS_FeatureTypeComplexTags$ " +
        		"where xml_typenameNsUrl = ? and XML_TYPENAME = ? order by XML_TYPETAGSEQNO ";


            conn = getConnection();
            pstmt = conn.prepareStatement(sql);

            pstmt.setString(1, nsUrl);
            pstmt.setString(2, compComplexTagName );

            rs = pstmt.executeQuery();

            // Only the first row, the tag with the lowest XML_TYPETAGSEQNO, is read; when no row
            // matches, the empty map created above is returned.
            if(rs.next()) {
                res.put(CacheConstants.XML_TYPEATTRNAME, Util.checkSQLName(rs.getString(1),CacheConstants.ObjNameMaxLen));
                res.put(CacheConstants.XML_TYPEATTRNAMENSURL, Util.checkSQLName(rs.getString(8),CacheConstants.ObjURLLen,Util.CheckType.URL));
                res.put(CacheConstants.ATTRSEQNO, rs.getInt(2));
                res.put(CacheConstants.XML_TYPEATTRTYPE, Util.checkSQLName(rs.getString(3),CacheConstants.ObjNameMaxLen));
                res.put(CacheConstants.XML_TYPEATTRTYPENSURL, Util.checkSQLName(rs.getString(9),CacheConstants.ObjURLLen,Util.CheckType.URL));
                
                
                // DB Attributes may be not set for complex type 
                putIFNotNull(res,CacheConstants.DB_ATTRNAME, Util.checkSQLName(rs.getString(4),CacheConstants.ObjNameMaxLen));
                putIFNotNull(res,CacheConstants.DB_ATTRTYPE, Util.checkSQLName(rs.getString(5),CacheConstants.ObjNameMaxLen,Util.CheckType.SQLType));
                putIFNotNull(res,CacheConstants.ISNULLABLE, Util.checkSQLName(rs.getString(6),CacheConstants.ObjNameMaxLen));
                res.put(CacheConstants.DATALENGTH, rs.getInt(7));            
                putIFNotNull(res,CacheConstants.DBARRTYPE, Util.checkSQLName(rs.getString(10),CacheConstants.ObjNameMaxLen,Util.CheckType.SQLType));
                putIFNotNull(res,CacheConstants.ISARRAYTYPE, Util.checkSQLName(rs.getString(11),CacheConstants.ObjNameMaxLen));
                res.put(CacheConstants.ARRAYLENGTH, rs.getInt(12));
                return res;

            }
        } catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error retrieving complexTypeTag", s);
        } finally {
            close(rs,pstmt,conn);
        }
        return res;
    }

    /**
     * The MDSYS.WFS_FeatureTypeXMLCOLINFO$ row of an XMLType column, keyed by its id: its schema,
     * namespace, feature type id, column, object path and stored wrapper schema, each left out
     * when null. The map is empty when there is no such row.
     */
    public static Map<Integer, Hashtable> getXMLColInfo(int id) throws SQLException {
        // At most one entry, keyed by the same id that was queried.
        Map<Integer, Hashtable> res = new HashMap<>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement("SELECT XSD, NAMESPACEURL, FEATURETYPEID, COLUMNNAME, OBJPATHINFO, XSDWRAPPERDESC " +
                    "FROM MDSYS.WFS_FeatureTypeXMLCOLINFO$ WHERE ID = ?");
            pstmt.setInt(1, id);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                // Hashtable rejects null values with NullPointerException, which is why every
                // nullable column is added through a null check or putIFNotNull.
                Hashtable row = new Hashtable();
                SQLXML xsd = rs.getSQLXML(1);
                if (xsd != null) row.put(CacheConstants.XMLTYPEXSD, xsd.getSource(DOMSource.class).getNode());
                putIFNotNull(row, CacheConstants.NAMESPACEURL, rs.getString(2));
                row.put(CacheConstants.FEATURETYPEID, rs.getInt(3));
                putIFNotNull(row, CacheConstants.COLUMNNAME, rs.getString(4));
                Array paths = rs.getArray(5);
                if (paths != null) row.put(CacheConstants.OBJPATHINFO, Arrays.asList((String[]) paths.getArray()));
                SQLXML wrapper = rs.getSQLXML(6);
                if (wrapper != null) row.put(CacheConstants.XMLTYPEWRAPPERXSD, wrapper.getSource(DOMSource.class).getNode());
                res.put(id, row);
            }
        } finally {
            close(rs, pstmt, conn);
        }
        return res;
    }

    /**
     * Keeps null values out of target so callers can use get() == null or containsKey to mean "not
     * set", and so Hashtable targets do not throw.
     */
    private static void putIFNotNull(Map<String, Object> target, String key, Object value) {
        if(value != null) {
            target.put(key, value);
        }
    }
    
    /**
     * Convenience overload that resolves the numeric id through the cached getID.
     */
    public static List<Map<String,Object>> getFeatureAtts(String featureTypeName) {
        return getFeatureAtts(getID(featureTypeName));
    }
    
    /**
     * Loads the feature type's attributes ordered by attrSeqNo, one map per attribute, and caches
     * the list per request by id. Most string values pass through Util.checkSQLName before use.
     */
    public static List<Map<String,Object>> getFeatureAtts(int featureTypeId) {

        Data requestData = DBUtil.requestData.get();
        List<Map<String,Object>> cached = requestData.getFeatureAtts(featureTypeId);

        if(cached != null) {
            return cached;
        }
        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        List<Map<String,Object>>  resList = new ArrayList<>();

        try{
            conn = getConnection();

            String sql = " select featureTypeId, attrName, attrSeqNo, attrType, columnName, isNullable, dataLength, isMandatory " +
            			", dbTypeName, attrTypeNSUrl from  mdsys.WFS_FeatureTypeAttrs$  WHERE featureTypeId = ? order by attrSeqNo";

            pstmt = conn.prepareStatement(sql);

            pstmt.setInt(1,featureTypeId);

            rs = pstmt.executeQuery();

            while(rs.next()) {
                Map<String,Object> res = new HashMap<>(14);
                res.put(CacheConstants.FEATURETYPEID, rs.getInt(1));
                res.put(CacheConstants.ATTRNAME, Util.checkSQLName(rs.getString(2),CacheConstants.ObjNameMaxLen,Util.CheckType.SQLType));
                res.put(CacheConstants.ATTRSEQNO, rs.getInt(3));
                res.put(CacheConstants.ATTRTYPE, Util.checkSQLName(rs.getString(4),CacheConstants.ObjNameMaxLen));
                res.put(CacheConstants.ATTRTYPENSURL, Util.checkSQLName(rs.getString(10),CacheConstants.ObjURLLen,Util.CheckType.URL));
                res.put(CacheConstants.COLUMNNAME, Util.checkSQLName(rs.getString(5),CacheConstants.ObjNameMaxLen));
                res.put(CacheConstants.ISNULLABLE, Util.checkSQLName(rs.getString(6),CacheConstants.ObjNameMaxLen));
                res.put(CacheConstants.DATALENGTH, rs.getInt(7));
                res.put(CacheConstants.ISMANDATORY, Util.checkSQLName(rs.getString(8),CacheConstants.ObjNameMaxLen));
                String dbTypeName = Util.checkSQLName(rs.getString(9),CacheConstants.ObjNameMaxLen,Util.CheckType.SQLType);
                if(dbTypeName != null) {
                    res.put(CacheConstants.COLUMN_DATA_TYPE, dbTypeName);
                }                
                resList.add(res);
            }
        } catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error retrieving Features Atts", s);
        } finally {
            close(rs,pstmt,conn);
        }
        
        // Cached even after a logged SQL error, like getFeatureTypeTags, so a failed load is not
        // retried within the request.
        requestData.saveFeatureAtts(featureTypeId, resList);
        return resList;
    }

    /**
     * Closes through JDBCAdapter.closeOracleConnection, which requires the connection to be an
     * OracleConnection, because of the cast; a null connection is ignored and a close failure is
     * only logged.
     */
    public static void close(Connection conn){
        if(conn== null) return;
        try {
            JDBCAdapter.closeOracleConnection((OracleConnection)conn);
        } catch (SQLException s){
            logger.log(Level.SEVERE, "Error closing DB connection", s);
        }
    }

    /**
     * Publishes a table or view as a WFS feature type in three steps on one connection: an
     * optional default XSD, DML lock registration, then SDO_WFS_PROCESS.publishFeatureType.
     * Returns the boolean from CallableStatement.execute; SQL errors from the first and last steps
     * are logged and rethrown.
     */
    public static boolean publishFeature(PublishInfo publishInfo)
    throws SQLException {
        Connection conn = null;
        CallableStatement cs = null;

        boolean flag = false;

        try {
            conn = getConnection();
            SQLXML descXSD = null;

            String schemaLocation = publishInfo.getDescriptionXSDFile();

            String generatedXSD = null;
            
            // Without a user supplied XSD, WFS 1.1.0 features get a generated default XSD
            String wfsVersion = publishInfo.getVersion();

            // The default XSD is generated only for WFS 1.1.0 and only when the user gave no
            // description XSD; its text is later passed as ftXSD. wfsVersion must be non-null
            // here.
            if ((schemaLocation == null || schemaLocation.isEmpty())
                    && wfsVersion.equals("1.1.0")) {
                CallableStatement cs2 = null;
                try {

                    cs2 = conn
                            .prepareCall("begin "
                                    + "  ? := mdsys.SDO_WFS_PROCESS.createDefaultFTXSD("
                                    + "dataSrc => ?, ftNsUrl => ?, ftName => ?, ftNsAlias => ?, columnInfo => ?, "
                                    + "wfs_version => ?);" + "end;");
                    cs2.registerOutParameter(1, Types.CLOB);
                    cs2.setString(2, publishInfo.getOwner() + "."
                            + publishInfo.getTableName());
                    cs2.setString(3, publishInfo.getNamespaceURL());
                    cs2.setString(4, publishInfo.getFeatureName());
                    cs2.setString(5, publishInfo.getNamespaceAlias());
                    // columnInfo is the comma-separated getCmStr value split into an
                    // MDSYS.STRINGLIST array, one element per comma-separated entry.
                    cs2.setArray(6, ((OracleConnection) conn)
                            .createOracleArray("MDSYS.STRINGLIST", publishInfo
                                    .getCmStr().split(",")));
                    cs2.setString(7, wfsVersion);
                    cs2.execute();

                    Clob tempClob = cs2.getClob(1);
                    // The CLOB is read completely by casting its length to int, from position 1 as
                    // JDBC CLOB positions are 1-based.
                    generatedXSD = tempClob.getSubString(1, (int) tempClob
                            .length());
                    logger
                            .log(
                                    Level.FINEST,
                                    "Default FT XSD since user did not enter one in WFS Admin Console:{0}",
                                    generatedXSD);
                } finally {
                   close(null,cs2,null);
                }
            }

	    // Register the feature table for DML locks
            try {

                // A failure here is logged as a warning and publishing continues, so a feature
                // type can be registered without lock support.
                cs = conn
                .prepareCall("{CALL mdsys.sdo_wfs_lock.registerFeatureTable(?, ?)}");
                cs.setString(1, publishInfo.getOwner());
                cs.setString(2, publishInfo.getTableName());
                cs.execute();

            } catch (SQLException s) {

                logger.log(Level.WARNING,
                        "error calling sdo_wfs_lock.registerFeatureTables", s);
            } finally {
              close(null,cs,null);
            }

            // Fifteen bind parameters in named notation; the positions set below follow the order
            // of the question marks here, and the arguments given as null are left to the
            // procedure.
            cs = conn.prepareCall("{CALL mdsys.SDO_WFS_PROCESS.publishFeatureType(" +
					"dataSrc                 => ?," +
					"ftNsUrl                 => ?," +
					"ftName                  => ?," +
					"ftNsAlias               => ?," +
					"featureDesc             => ?," +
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
                    "customSrsNamePrefixes   => ?)}");

            // dataSrc is owner.table, the same form later stored as the feature type's data
            // pointer.
            cs.setString(1, publishInfo.getOwner() + "." + publishInfo.getTableName());
            cs.setString(2, publishInfo.getNamespaceURL());
            cs.setString(3, publishInfo.getFeatureName());
            cs.setString(4, publishInfo.getNamespaceAlias());

            String desc = null;
            // With the feature constructor flag "TRUE" a default table description is built by
            // FeatureHandler; otherwise the user supplied description file is sent.
            if ("TRUE".equals(publishInfo.getIsFeatureConstructor())) {
                desc = FeatureHandler
                        .getDefaultTableDescriptionFile(publishInfo);
            } else {
                desc = publishInfo.getDescriptionFile();
            }

            descXSD = conn.createSQLXML();
            descXSD.setString(desc);
            cs.setObject(5, descXSD);
            // The primary key comes from the data dictionary as a semicolon-joined column list and
            // is sent both as pkeyCol and, for views, as viewTablepkeyCol. getFeatureColumns
            // throws SQLException when the object has no primary key, which aborts publishing.
            String pKey = getFeatureColumns(publishInfo.getTableName(),
                    publishInfo.getOwner());

            cs.setString(6, pKey);
            cs.setArray(7, ((OracleConnection) conn)
                    .createOracleArray("MDSYS.STRINGLIST", publishInfo.getCmStr()
                            .split(",")));
            cs.setString(8, publishInfo.getSpatialColumnName());
            // isGML3 is derived from the version alone: "Y" for 1.1.0, "N" for anything else.
            cs.setString(9, "1.1.0".equals(wfsVersion) ? "Y" : "N");

            // Views also pass the tables they depend on, as OWNER.TABLE entries joined with ';';
            // tables pass empty strings for both view parameters.
            if ("VIEW".equalsIgnoreCase(publishInfo.getObjectType())) {
                cs.setString(10, getReferencedColumns(publishInfo
                        .getTableName()));
                cs.setString(11, pKey);
            } else {
                cs.setString(10, "");
                cs.setString(11, "");
            }

            // user input mandatory tag column Info
            Array sarrCol = ((OracleConnection) conn).createOracleArray("MDSYS.STRINGLIST",
                    publishInfo.getMandatoryColumnInfo().split(","));
            cs.setArray(12, sarrCol);
            cs.setString(13, publishInfo.getVersion());

            // XSD precedence: the user supplied schema, then the generated default, and otherwise
            // a typed SQL NULL.
            if (schemaLocation != null && !schemaLocation.isEmpty()) {
                SQLXML temp = conn.createSQLXML();
                temp.setString(schemaLocation);
                cs.setObject(14, temp);
            } else if (generatedXSD != null && !generatedXSD.isEmpty()) {
                SQLXML temp = conn.createSQLXML();
                temp.setString(generatedXSD);
                cs.setObject(14, temp);
            } else {
                // 2007: Oracle opaque type, bound as SYS.XMLTYPE
                cs.setNull(14, 2007, "SYS.XMLTYPE");
            }
            cs.setString(15, publishInfo.getCustomSrsNamePrefixes());

            // Returns execute()'s result, which reports whether the call produced a result set,
            // not whether publishing succeeded; failures surface as SQLException.
            flag = cs.execute();


        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error while publishing feature", e);
            throw e;
        } finally {
            close(null,cs,conn);   
        }

        return flag;
    }


    /**
     * Drops the feature type by namespace and name, then unregisters the table from DML locking on
     * the same connection. Any SQL error from the drop propagates; from the unregister step only
     * SQLSyntaxErrorException is swallowed with a warning.
     */
    public static boolean unpublishFeature(PublishInfo publishInfo)
    throws SQLException {
        Connection conn = null;
        CallableStatement cs = null;
        boolean flag = false;

        try {
            conn = getConnection();
        	
        	try{
        		// The statement is closed in its own finally so the variable can be reused for the
        		// lock call below.
        		cs = conn.prepareCall("{CALL mdsys.SDO_WFS_PROCESS.DropFeatureType(?,?)}");  
           	 
        		cs.setString(1, publishInfo.getNamespaceURL());
	        	cs.setString(2, publishInfo.getFeatureName());
	        	flag = cs.execute(); 
        	} finally {
        		close(null,cs,null);
        	}
	    	try {
			// Runs only if the drop above did not throw, so a failed drop leaves the lock
			// registration in place.
			cs = conn.prepareCall("{CALL mdsys.sdo_wfs_lock.unregisterFeatureTable(?, ?)}");
		
			cs.setString(1, publishInfo.getOwner());
		    	cs.setString(2, publishInfo.getTableName());
		    	cs.execute();
		    	
		     } catch (SQLSyntaxErrorException ex) {
             logger.log(Level.WARNING,
                     "Error when calling sdo_wfs_lock.unregisterFeatureTable ",
                     ex);
         	} finally {
         		close(null,cs,null);
        	}
        } finally {
              // Closed through the Oracle-specific close(Connection), which requires getConnection
              // to have returned an OracleConnection.
              close(conn);   
        }
		return flag;
    }

    /*
     * This method returns the primary key of the user selected table/view in semicolon separated values.
     */

    public static String getFeatureColumns(String featureName, String owner)
    throws SQLException {
        Connection conn = null;
        StringBuffer cols = new StringBuffer("");
        ResultSet rs = null;
        PreparedStatement ps = null;

        try {

            conn = getConnection();

            // Joins the primary key constraint to its columns in the data dictionary, ordered by
            // position within the key; table and owner names are matched exactly as given.
            String primaryKey = "select cc.column_name from all_constraints c, "
                + "all_cons_columns cc "
                + "where cc.table_name = ? and cc.owner = ? and c.constraint_type = 'P' "
                + "and c.constraint_name = cc.constraint_name and c.owner = cc.owner "
                + "order by cc.position";

            ps = conn.prepareStatement(primaryKey);
            ps.setString(1, featureName);
            ps.setString(2, owner);
            rs = ps.executeQuery();


            while (rs.next()) {
                cols.append(rs.getString(1) + ";");
            }

            if (cols.length() == 0) {
                throw new SQLException("Primary Key not found.");
            }

            // Removes the trailing ';' added after the last column, so key columns ID and SEQ give
            // "ID;SEQ".
            return cols.deleteCharAt(cols.length() - 1).toString();

        } finally {
           close(rs,ps,conn);           
        }
    }

    /**
     * Lists the tables a view of the current schema depends on as OWNER.TABLE entries joined with
     * ';', for example "S.A;S.B"; a name with no such dependencies gives an empty string.
     */
    public static String getReferencedColumns(String featureName) throws SQLException {

    	Connection conn = null;
    	PreparedStatement ps = null;
        ResultSet rs = null;
        StringBuffer refCols = new StringBuffer("");

        try {

            conn = getConnection();

            String referenceTabs = "select referenced_owner , referenced_name from user_dependencies where name = ? and type = 'VIEW' and referenced_type = 'TABLE'";

            ps = conn.prepareStatement(referenceTabs);
            ps.setString(1, featureName);
            rs = ps.executeQuery();

            while (rs.next()) {
                refCols.append(rs.getString(1)).append(".").append(rs.getString(2)).append(";");
            }

            // Only trimmed when at least one table was appended, so the empty case stays "".
            if (refCols.length() > 0)
            {
                refCols = refCols.deleteCharAt(refCols.length() - 1);
            }

        }
        finally
        {
            close(rs,ps,conn);            
        }
        return refCols.toString();
    }
    
    /**
     * Describes each column of a table as [name, "NOT NULL" or "", type with precision] in column
     * order. Returns null when the query or metadata read fails.
     */
    public static String[][] getMetaData(String featureTypeName)
    {
    	ResultSet rs = null;
    	Connection dbconn=null;
        Statement stmt = null;
        String tableName = null;
        String[][] metaTable = null;
        tableName = featureTypeName;

        try
        {
            dbconn = getConnection();
            stmt = dbconn.createStatement();

            // ROWNUM < 1 matches no rows, so only the result set metadata is fetched; the table
            // name is quoted through Util.enquoteTableName before concatenation.
            rs = stmt.executeQuery("SELECT * FROM " +
            		Util.enquoteTableName(dbconn,tableName) +
                   " WHERE ROWNUM < 1");
            ResultSetMetaData meta = rs.getMetaData();

            metaTable = new String[meta.getColumnCount()][] ;
            for (int i=1; i<= meta.getColumnCount(); i++)
            {
                Integer precision = meta.getPrecision(i);

                metaTable[i-1] = new String[3];
                metaTable[i-1][0] = meta.getColumnName(i);
                // isNullable 0 is ResultSetMetaData.columnNoNulls; unknown nullability is reported
                // like a nullable column.
                metaTable[i-1][1] = (meta.isNullable(i) == 0) ?  "NOT NULL" : "";
                // Precision is appended only when positive: NUMBER with precision 10 becomes
                // "NUMBER(10)", a type reporting 0 stays bare.
                metaTable[i-1][2] = meta.getColumnTypeName(i) +
                    ((precision > 0) ? ("("+precision+")") : "");
            }

        }
        catch (SQLException ex)
        {
            logger.log(Level.SEVERE, "Couldn't retrieve table metadata: " + featureTypeName, ex);
        }
        finally
        {
            close(rs,stmt,dbconn);            
        }
        return metaTable;
    }


    /**
     * Load the WFS_Srs row from the database for this connection
     * @param conn
     * @return
     */
    public static Map<String, Object> getWFSSrs(Connection conn, String featureTypeName){
    	   
        PreparedStatement pstmt = null;
        ResultSet rs=null;

        String customSrsNamePrefixes =null;
        String defaultSRS = null;
        int featureTypeId = -1;
        
        List<String> otherSRSS = null;
        Map<String, Object> wfsSrsRow = null;
        
        try
        {
            // Uses the caller's connection and leaves it open; the statement and result set are
            // closed below. Returns null when the feature type has no SRS row or on an SQL error.
            pstmt = conn.prepareStatement("SELECT * from MDSYS.WFS_Srs$ where FEATURETYPEID=?");
            //It is a good idea all the time to call getID because it is backed up with a cache
            pstmt.setInt(1,getID(featureTypeName));
            rs = pstmt.executeQuery();
            if(rs.next()) {
            	wfsSrsRow = new HashMap<String, Object> ();
            	featureTypeId = rs.getInt(1);
            	wfsSrsRow.put(CacheConstants.FEATURETYPEID, featureTypeId );
                if(rs.getString(2) != null) {
                	customSrsNamePrefixes = rs.getString(2);
                	wfsSrsRow.put(CacheConstants.CUSTOMSRSNAMEPREFIXES, customSrsNamePrefixes );
                }
                if(rs.getString(3) != null) {
	                defaultSRS = rs.getString(3);
	                wfsSrsRow.put(CacheConstants.DEFAULTSRS, defaultSRS);
	                
                }
                if (rs.getObject(4) != null) {
                	otherSRSS = Arrays.asList((String[]) rs.getArray(4).getArray());
                	wfsSrsRow.put(CacheConstants.OTHERSRSS, otherSRSS);           
                }
            }
        }

        catch (SQLException ex)
        {
            logger.log(Level.SEVERE, "Error retrieving SRS", ex);
        }
        finally
        {
            // The connection argument is null so the caller's connection stays open.
            close(rs,pstmt,null);
        }
        return wfsSrsRow;
    }


    /**
     * Returns FEATURECOLLECTIONNAME as stored, null included; a missing row or an SQL error throws
     * RuntimeException.
     */
    public static String getFeaturetypeFCName(String featureTypeName) {

        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        try{
            conn = getConnection();
            String sql ="SELECT FEATURECOLLECTIONNAME from MDSYS.WFS_FEATURETYPE$ "+
            "where FEATURETYPENAME=? and NAMESPACEURL = ?";

            pstmt = conn.prepareStatement(sql);
            int idx= featureTypeName.indexOf(CacheConstants.NS_SEP);
            pstmt.setString(1, featureTypeName.substring(idx + CacheConstants.NS_SEP.length()));
            pstmt.setString(2, featureTypeName.substring(0, idx));
            rs = pstmt.executeQuery();
            if(rs.next()) {
                return rs.getString(1);
            }
  		} catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error discovering Features", s);
        } finally {
            close(rs,pstmt,conn);
        }
        throw new RuntimeException("FEATURECOLLECTIONNAME not found");
    }

    /**
     * Retrieve primary spatial col name from DB
     * @param featureTypeName
     * @return col name, null if none
     */
    public static String getPrimeSpatialCol(String featureTypeName){

        // A row with no primary spatial column returns null; a missing row or an SQL error throws
        // RuntimeException.
        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        try{
            conn = getConnection();
            String sql ="SELECT PRIMARYSPATIALCOL from MDSYS.WFS_FEATURETYPE$ "+
            "where FEATURETYPENAME=? and NAMESPACEURL = ?";

            pstmt = conn.prepareStatement(sql);
            int idx= featureTypeName.indexOf(CacheConstants.NS_SEP);
            pstmt.setString(1, featureTypeName.substring(idx + CacheConstants.NS_SEP.length()));
            pstmt.setString(2, featureTypeName.substring(0, idx));
            rs = pstmt.executeQuery();
            if(rs.next()) {
                return rs.getString(1);
            }
  		} catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error discovering Features", s);
        } finally {
            close(rs,pstmt,conn);            
        }
        throw new RuntimeException("PRIMARYSPATIALCOL not found");
    }



    /**
     * Returns {SRSNS, SRSNSALIAS}, either element possibly null; a missing row or an SQL error
     * throws RuntimeException.
     */
    public static String[] getFeatureTypeSRSNSAndSRSNSAlias(String featureTypeName) {

        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;        

        String[] res = new String[2];

        try{
            conn = getConnection();
            String sql ="SELECT SRSNS, SRSNSALIAS from MDSYS.WFS_FEATURETYPE$ "+
            "where FEATURETYPENAME=? and NAMESPACEURL = ?";

            pstmt = conn.prepareStatement(sql);
            int idx= featureTypeName.indexOf(CacheConstants.NS_SEP);
            pstmt.setString(1, featureTypeName.substring(idx + CacheConstants.NS_SEP.length()));
            pstmt.setString(2, featureTypeName.substring(0, idx));
            rs = pstmt.executeQuery();
            if(rs.next()) {
                res[0] = rs.getString(1);
                res[1] = rs.getString(2);
                return res;
            }
  		} catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error discovering Features", s);
        } finally {
           close(rs,pstmt,conn);
        }
        throw new RuntimeException("SRSNS, SRSNSALIAS not found");
    }




    /**
     * Return List of upper-cased column names of the PK of featureTypeName
     * @param featureTypeName
     * @return
     */
    public static List<String> getPrimaryKeyColumn(String featureTypeName) {
		// Upper-cases the cached, validated key column string before splitting, so the names match
		// the upper-case form used elsewhere.
		String keyCols = getKeyCols(featureTypeName);
		if (keyCols != null) {
			return Arrays.asList(keyCols.toUpperCase().split(
					CacheConstants.PK_SEPARATOR));
		}
		return Collections.emptyList();
    }

    /**
     * Load Primary Key (PK) column types from metadata of feature type table.
     * @param featureTypeName
     * @return
     */
    public static List<Integer> getPrimatyKeyColumnTypes(String featureTypeName){

        // Resolves the validated data pointer first; it is quoted later with
        // Util.enquoteTableName.
        String tableName = getDatapointer(featureTypeName);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        List<Integer> colTypes = new ArrayList<>();

        try {

            conn = getConnection();

            List<String> pKeys = getPrimaryKeyColumn(featureTypeName);

            // Each key column passes checkSQLName and the list is comma-joined; the deleteCharAt
            // that follows removes the trailing comma and requires at least one key column.
            StringBuilder sb = new StringBuilder();
            for(String pkey : pKeys ) {
                sb.append(Util.checkSQLName(pkey,CacheConstants.ObjNameMaxLen)).append(",");
            }
            sb.deleteCharAt(sb.length()-1);
            // Only the first row is requested and only the metadata is used, so the query works on
            // an empty table too.
            tableName = Util.enquoteTableName(conn,tableName);

            String createTypeQuery =
                " select "+sb+" from "+tableName+" where rownum = 1";

            stmt = conn.createStatement();
            rs = stmt.executeQuery(createTypeQuery);

            ResultSetMetaData rsmd=rs.getMetaData();

            // Types are returned in key column order, each type name mapped through
            // WFSUtil.convertColumnTypeToJDBCOracleTypes; on a logged SQL error the list read so
            // far is returned.
            for(int i=1; i<=rsmd.getColumnCount();i++){
                colTypes.add(WFSUtil.convertColumnTypeToJDBCOracleTypes(rsmd.getColumnTypeName(i)));
            }
            return colTypes;

        } catch (SQLException s) {
            logger.log(Level.SEVERE, "error columnTypes", s);
        } finally {
           close(rs,stmt,conn);           
        }
        return colTypes;
    }


    /**
     * Retrieve the primary key for the requested feature type from the metadata DB
     * @param featuretypeName
     * @return column names for each primary key entry for this feature type
     */

    public static List<String> getFtKeyColName(String featuretypeName){

        // Same result as getPrimaryKeyColumn: the cached key string, upper-cased and split on
        // PK_SEPARATOR.
        List<String> res = Arrays.asList(getKeyCols(featuretypeName).toUpperCase().split(CacheConstants.PK_SEPARATOR));

        return res;
    }

    /** get col type that match the Primary Key col according to the feature type.
     *
     * @param featuretypeName
     * @return
     * @throws SQLException
     */
    public static List<Integer> getPrimaryKeyColumnType(String featuretypeName) throws SQLException{

        List<Integer> colTypes = new ArrayList<Integer>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // The table name comes from DescribeFeatureTypeProcess rather than from the data pointer,
        // and is validated and quoted below before use.
        String tableName = DescribeFeatureTypeProcess.getSchemaName_TableName(featuretypeName).getB();
        List<String> pKeys = DBUtil.getFtKeyColName(featuretypeName);
        StringBuilder sb = new StringBuilder();

        try {

            conn = getConnection();

            for(String pkey : pKeys ) {
                // Columns are quoted with Util.enquoteColumnName here, unlike
                // getPrimatyKeyColumnTypes, which validates them with checkSQLName.
                sb.append(Util.enquoteColumnName(conn,pkey)).append(",");
            }
            sb.deleteCharAt(sb.length()-1);

            tableName = Util.checkSQLName(tableName, CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
            tableName = Util.enquoteTableName(conn,tableName);
            String getColInfoQuery = " select "+sb+" from "+tableName+" where rownum = 1";

            pstmt = conn.prepareStatement(getColInfoQuery);
            rs = pstmt.executeQuery();

            ResultSetMetaData rsmd=rs.getMetaData();

            // Reads exactly pKeys.size() metadata columns, matching the select list built above,
            // in key order.
            for(int i=0; i<pKeys.size();i++){
                colTypes.add(WFSUtil.convertColumnTypeToJDBCOracleTypes(rsmd.getColumnTypeName(i+1)));
            }
            return colTypes;

        } catch (SQLSyntaxErrorException e) {
            // Only SQLSyntaxErrorException is caught, logged as a warning and turned into an empty
            // or partial list; any other SQLException propagates to the caller.
            logger.log(Level.WARNING, "Error loading key columns of table "+tableName+" "+e.getMessage());
        }finally {
           close(rs,pstmt,conn); 
        }

        return colTypes;
    }



    /**
     * Return the column name of a feature type for a given attribute.
     * returns null if attrName is not found.
     * @param featureTypeName
     * @param attrName
     * @return
     */
    public static String getFeatureTableColumnName(String featureTypeName, String attrName){

        List<Map<String,Object>> attrInfo = getFeatureTypeTags(getID(featureTypeName),
        		WFSUtil.getNsUrlSegment(featureTypeName) );
        String res = null;

        // Scans all tags without stopping, so if several tags share attrName the last one in
        // tagSeqNo order wins; null when none matches.
        for(Map<String,Object> tagInfo : attrInfo) {
            String aName = (String)tagInfo.get(CacheConstants.ATTRNAME);
            String cName =(String)tagInfo.get(CacheConstants.COLUMNNAME);
            if(aName.equals(attrName)) {
                res = cName;
            }
        }
        return res;
    }

    /**
     * Build a SQL expression that concatenates the formatted key columns
     * of the feature type, separated by ';', like
     * formattedPKCol1 || ';' || formattedPKCol2
     * @param featureTypeName
     * @return the concatenation expression, empty if there are no formatted key columns
     */
    public static String getFormattedKeyCols(String featureTypeName) {

        List<String> formattedFeatureTypePKeys = getFeatureTypeFormattedKeyCols(featureTypeName);
                
        StringBuilder sb = new StringBuilder("");        
        
        
        // Each formatted key column is followed by the SQL separator text " || ';' || ", so the
        // columns end up joined by ';' in the database expression.
        for(String ftPKey : formattedFeatureTypePKeys) {
        		sb.append(ftPKey).append(" || ';' || ");
        	
        }
         
        // An empty list of formatted key columns leaves the builder empty and the method returns
        // "".
        int sblength = sb.length();
        if (sblength > 0) {
        	sb.delete(sblength - " || ';' || ".length(), sblength - 1);        	
        }
        
        return sb.toString();
    }

    
    /**
     * Returns the visible column names of the feature type's table in COLUMN_ID order, each
     * validated through checkSQLName, cached per request.
     */
    public static List<String> getFeatureTableColumnIndex(String featureTypeName) {
    	
        Data requestData = DBUtil.requestData.get();
        List<String> cached = requestData.getFtci(featureTypeName);
        if(cached != null) {
            return cached;            
        }
        List<String> ftci = new ArrayList<>();
        
        String tableName = getDatapointer(featureTypeName);
        
        Connection conn = null;
        
        PreparedStatement pstmt=null;
        ResultSet rs=null;        
        
        try {
            // The data pointer must be in schema.table form: the owner is the text before the
            // first '.', the table name the text after it.
            tableName = Util.checkSQLName(tableName, CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
            conn = getConnection();
            String selStmt = "SELECT COLUMN_NAME FROM all_tab_cols WHERE HIDDEN_COLUMN = 'NO'" +
            		" AND table_name = ? AND owner=? ";
            selStmt = selStmt + "ORDER BY COLUMN_ID";                    
            pstmt = conn.prepareStatement(selStmt);
            pstmt.setString(1, tableName.substring(tableName.indexOf('.') + 1));
            pstmt.setString(2, tableName.substring(0, tableName.indexOf('.')));
            rs = pstmt.executeQuery();
 
            while (rs.next()) {
                ftci.add(Util.checkSQLName(rs.getString("COLUMN_NAME"),CacheConstants.ObjNameMaxLen));                
            }
                                    
        } catch (SQLException s) {
            // Unlike most lookups here, an SQL error is rethrown unchecked as
            // IllegalStateException and nothing is cached.
            throw new IllegalStateException(s);
        }finally {
            close(rs,pstmt,conn);           
        }
        requestData.saveFTCI(featureTypeName, ftci);
        return ftci;
    }
    
    /**
     * @param featureTypeName
     * @return true if the feature type has formatted key columns
     */
    public static boolean isFormattedFTPKCols (String featureTypeName) {

    	// True exactly when the feature type has at least one formatted key column.
    	List<String> formattedFTPKCols = getFeatureTypeFormattedKeyCols(featureTypeName);
    	boolean isFormatted = false;
    	if (formattedFTPKCols.size() > 0) {
    		isFormatted = true;
    	}
    		
    	return isFormatted;
    }

    /**
     * For a given feature type, get the FormattedKeyCols
     * @param featureTypeName
     * @return formatted Key column of the feature type, from the meta-DB
     */
    public static List<String> getFeatureTypeFormattedKeyCols(String featureTypeName) {
        
    	List<String> resFTFormatted = null;
        
        Data requestData = DBUtil.requestData.get();
        
        // Served from the per-request cache when present, including a cached empty list.
        resFTFormatted = requestData.getFormattedFTPKCols(featureTypeName);

        if (resFTFormatted != null) {
        	return resFTFormatted;
        }

        resFTFormatted = new ArrayList<>();
        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        try{
            conn = getConnection();
            String sql ="SELECT FORMATTEDKEYCOLS from MDSYS.WFS_FEATURETYPE$ "+
            "where FEATURETYPENAME=? and NAMESPACEURL = ?";

            pstmt = conn.prepareStatement(sql);
            int idx= featureTypeName.indexOf(CacheConstants.NS_SEP);
            pstmt.setString(1, featureTypeName.substring(idx + CacheConstants.NS_SEP.length()));
            pstmt.setString(2, featureTypeName.substring(0, idx));
            rs = pstmt.executeQuery();
            if(rs.next()) {
                Array result = rs.getArray(1);
                if(result != null) {
                    List<String> temp = Arrays.asList((String []) result.getArray());
                    List<String> resUCS =new ArrayList<>();
                    String itemTemp = null;
                    for(String item : temp) {
                    	resUCS.add(Util.checkSQLName(item,CacheConstants.ObjNameMaxLen));
                    }
                    resFTFormatted.addAll(resUCS);
                } 
                // A null FORMATTEDKEYCOLS array is cached as an empty list, so isFormattedFTPKCols
                // answers false without another query.
                requestData.saveformatedFTPKCols(featureTypeName, resFTFormatted);
                return resFTFormatted;
            }
        } catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error discovering Features", s);
        } finally {
            close(rs,pstmt,conn);               	
        }
            // Reached on a missing row or a logged SQL error; nothing is cached in either case.
            throw new RuntimeException("FORMATTEDKEYCOLS not found");
    }
    
    /**
     * For a given feature type, get the FormattedKeyColList
     * @param featureTypeName
     * @return one list of formatted key columns per table
     */
    public static List<List<String>> getFeatureTypeFormattedTKeyColList(String featureTypeName) {
        
    	// Not cached: each call queries FORMATTEDTKEYCOLLIST again. A null array gives an empty
    	// list; a missing row or an SQL error throws RuntimeException.
    	List<List<String>> resFTListFormatted = new ArrayList<>();
        
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs=null;

        try{
            conn = getConnection();
            String sql ="SELECT FORMATTEDTKEYCOLList from MDSYS.WFS_FEATURETYPE$ "+
            "where FEATURETYPENAME=? and NAMESPACEURL = ?";

            pstmt = conn.prepareStatement(sql);
            int idx= featureTypeName.indexOf(CacheConstants.NS_SEP);
            pstmt.setString(1, featureTypeName.substring(idx + CacheConstants.NS_SEP.length()));
            pstmt.setString(2, featureTypeName.substring(0, idx));
            rs = pstmt.executeQuery();
            
            if(rs.next()) {
            	Array result = rs.getArray(1);
            	if(result != null) {
            		// The column is a collection of collections, so each element is another
            		// java.sql.Array read into its own string list.
            		Object[] resultArr = (Object[]) result.getArray();
		   	        for(int i = 0; i < resultArr.length; i++) {
		   	        		resFTListFormatted.add(Arrays.asList((String []) ((Array)resultArr[i]).getArray()));	
		   	      }
            	} 
                return resFTListFormatted;
            }
        } catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error discovering Features", s);
        } finally {
            close(rs,pstmt,conn);            
        }
            throw new RuntimeException("FORMATTEDKEYCOLS not found");
    }
    
    
    
    /**
     * For a given feature type, get the key column list of every table.
     * @param featureTypeName
     * @return one list of key columns per table
     */
    public static List<List<String>> getFeatureTypeTKeyColsList(String featureTypeName) {
        
    	// Not cached. TKEYCOLSLIST holds one ';'-joined key string per table, in the same order as
    	// VTABLELIST, which getTableKeys relies on.
    	List<List<String>> resTableKeysList = new ArrayList<>();
        
        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        try{
            conn = getConnection();
            String sql ="SELECT TKEYCOLSLIST from MDSYS.WFS_FEATURETYPE$ "+
            "where FEATURETYPENAME=? and NAMESPACEURL = ?";

            pstmt = conn.prepareStatement(sql);
            int idx= featureTypeName.indexOf(CacheConstants.NS_SEP);
            pstmt.setString(1, featureTypeName.substring(idx + CacheConstants.NS_SEP.length()));
            pstmt.setString(2, featureTypeName.substring(0, idx));
            rs = pstmt.executeQuery();
            if(rs.next()) {
                Array result = rs.getArray(1);
                if(result != null) {
                	List<String> tempList = Arrays.asList((String[]) result.getArray());
                	for (String tempElement : tempList) {
                		// For example the element "ID;SEQ" becomes the list [ID, SEQ], each name
                		// validated through checkSQLName.
                		List<String> temp =  Arrays.asList(tempElement.split(";"));
          	            List<String> resUC =new ArrayList<>();
          	            String tempElementCC = null;
          	            for(String tab : temp) { 
          	            	resUC.add(Util.checkSQLName(tab,CacheConstants.ObjNameMaxLen));
          	            }
          	            resTableKeysList.add(resUC);
                	}
                	
                } 
                return resTableKeysList;
            }
        } catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error discovering Features", s);
        } finally {
            close(rs,pstmt,conn);
        }
            throw new RuntimeException("tkeycolslist not found");
    }
    
    /**
     * For a given feature type, get the List<List<String>> of the keys
     * of the views of this FT.
     * 
     * @param featureTypeName
     * @return one list of key columns per view
     */
    public static List<List<String>> getFeatureTypeVKeyColsList(String featureTypeName) {
        
    	// Not cached. VKEYCOLSLIST is laid out like TKEYCOLSLIST, one ';'-joined key string per
    	// view in VTABLELIST order.
    	List<List<String>> resVKeysList = new ArrayList<>();
        
        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;

        try{
            conn = getConnection();
            String sql ="SELECT VKEYCOLSLIST from MDSYS.WFS_FEATURETYPE$ "+
            "where FEATURETYPENAME=? and NAMESPACEURL = ?";

            pstmt = conn.prepareStatement(sql);
            int idx= featureTypeName.indexOf(CacheConstants.NS_SEP);
            pstmt.setString(1, featureTypeName.substring(idx + CacheConstants.NS_SEP.length()));
            pstmt.setString(2, featureTypeName.substring(0, idx));
            rs = pstmt.executeQuery();
            if(rs.next()) {
                Array result = rs.getArray(1);
                if(result != null) {
                	List<String> tempList = Arrays.asList((String[]) result.getArray());
                	
                	for (String tempElement : tempList) {
                		List<String> temp =  Arrays.asList(tempElement.split(";"));
                	
		                List<String> resUC =new ArrayList<>();
		                String tempElementCC = null;
		                for(String tab : temp) {
		                	resUC.add(Util.checkSQLName(tab,CacheConstants.ObjNameMaxLen));
		                }
		                resVKeysList.add(resUC);
                	}
                	
                } 
                // A null array returns an empty list; a missing row or an SQL error throws
                // RuntimeException below.
                return resVKeysList;
            }
        } catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error discovering Features", s);
        } finally {
            close(rs,pstmt,conn); 
        }
        throw new RuntimeException("FORMATTEDKEYCOLS not found");
    }
    
    /**
     * Looks up a view's key columns by position: the index of viewTable in VTABLELIST selects the
     * matching entry of VKEYCOLSLIST. Returns null when viewTable is not listed.
     */
    public static List<String> getViewTableKeys(final String featureTypeName, String viewTable) {
    	
    	List<String> viewTableKeys = new ArrayList<>();
    	List<String> vTabList = DBUtil.getVTableList(featureTypeName);
    	List<List<String>> listVTabkeys = getFeatureTypeVKeyColsList(featureTypeName);
    	    	
    	// VTABLELIST entries are upper-cased by getVTableList, so viewTable must be upper case to
    	// be found.
    	int index = vTabList.indexOf(viewTable);
    	
    	if (index != -1) {
    		viewTableKeys = listVTabkeys.get(index);
    	} else {
    		viewTableKeys = null;
    	}
    	
    	return viewTableKeys;
    	
    }
    
    // both for real tables and views
    public static List<String> getTableKeys (final String featureTypeName, String tableName) {
    	
    	// Same positional lookup as getViewTableKeys but against TKEYCOLSLIST; each call queries
    	// both columns again.
    	List<String> tableKeys = new ArrayList<>();
    	List<String> vTabList = DBUtil.getVTableList(featureTypeName);
    	List<List<String>> listTablekeys = getFeatureTypeTKeyColsList(featureTypeName);
    	    	
    	// The index found in VTABLELIST must also be valid in TKEYCOLSLIST, which requires both
    	// stored arrays to have matching order and length.
    	int index = vTabList.indexOf(tableName);
    	
    	if (index != -1) {
    		tableKeys = listTablekeys.get(index);
    	} else {
    		tableKeys = null;
    	}
    	
    	return tableKeys;
    	
    }
    
    /**
     * Same positional lookup against FORMATTEDTKEYCOLLIST; returns null when viewTable is not in
     * VTABLELIST.
     */
    public static List<String> getFormattedViewTablekeys (final String featureTypeName, String viewTable) {
    	
    	List<String> formattedTableKeys = new ArrayList<>();
    	List<List<String>> listFormattedTablekeys = getFeatureTypeFormattedTKeyColList(featureTypeName);
    	List<String> vTabList = DBUtil.getVTableList(featureTypeName);
    	    	
    	int index = vTabList.indexOf(viewTable);
    	
    	if (index != -1) {
    		formattedTableKeys = listFormattedTablekeys.get(index);
    	} else {
    		formattedTableKeys = null;
    	}
    	
    	return formattedTableKeys;
    	
    }
    //FeatureTypeTags
    public static List<String> getFeatureTableMandatoryTags(final String featureTypeName) {
    	// Returns the column names of tags flagged ISMANDATORY "Y", in tagSeqNo order.
    	int id = DBUtil.getID(featureTypeName);
    	
    	// The text before NS_SEP, the namespace URL, is passed as the nsUrl argument, so these
    	// tags share the cache entry keyed by id plus namespace.
    	String typeName = featureTypeName.substring(0, featureTypeName.indexOf(CacheConstants.NS_SEP));
    	List<String> mandatoryTags = new ArrayList<>();
    	List<Map<String,Object>> ftTags = getFeatureTypeTags(id,typeName);
    	if(ftTags != null && ftTags.size() > 0) {
    		String isMandatory = null;
    		String tagName = null;
    		for (Map<String,Object> match : ftTags) {
    			tagName = (String)match.get(CacheConstants.COLUMNNAME);
    			isMandatory = (String) match.get(CacheConstants.ISMANDATORY);
    			if ("Y".equals(isMandatory)) {
    				mandatoryTags.add(tagName);
    			}
    		}
    	}
    	
    	return mandatoryTags;
    }
    
    /**
     * Same as getFeatureTableMandatoryTags but over the feature type attributes, collecting the
     * COLUMNNAME of each attribute whose ISMANDATORY is "Y".
     */
    public static List<String> getFeatureTableMandatoryAttrs(final String featureTypeName) {
    	int id = DBUtil.getID(featureTypeName);
    	
    	List<String> mandatoryAttrs = new ArrayList<>();
    	List<Map<String,Object>> ftAttrs = getFeatureAtts(id);
    	if(ftAttrs != null && ftAttrs.size() > 0) {
    		String TypeAttrName = null;
    		String tagName = null;
    		for (Map<String,Object> match : ftAttrs) {
    			TypeAttrName = (String)match.get(CacheConstants.COLUMNNAME);
    			tagName = (String) match.get(CacheConstants.ISMANDATORY);
    			if ("Y".equals(tagName)) {
    				mandatoryAttrs.add(TypeAttrName);
    			}
    		}
    	}
    	
    	return mandatoryAttrs;
    }

    /**
     * Checks whether the collection and member names form a registered pair in
     * MDSYS.WFS_FEATURETYPE$, comparing each stored value with namespace + NS_SEP + local name. A
     * null collection name gives false at once.
     */
    public static boolean isFeatureMember( String determaignFeatureCollectionNS,
    									   String determaignFeatureCollectionName,
    									   String determaignfeatureMemberNS,
    									   String determaignfeatureMemberName ) {
    	
    	if (determaignFeatureCollectionName == null) {
    		return false;
    	}
    	
    	String a = null;
    	String b = null;
    	
    	/*
    	 * default featureCollection doesn't allow to have a featureMember definition,
    	 * but gml: feature is valid feature member tag name.
    	 */
    	for (WFSUtil.Pair<String, String> eachTuple : getAllFeatureCollNameFeatureMemberNameTuples()) {
    			a = (String) eachTuple.getA();
    			b = (String) eachTuple.getB();
    			// A stored null collection name stands for the default wfs:FeatureCollection, so
    			// it only matches when the caller asks for FeatureCollection in the WFS namespace.
    			if (a == null && determaignFeatureCollectionNS.equals(CacheConstants.WFS_URL) && determaignFeatureCollectionName.equals("FeatureCollection")) {
    				if ( b != null && b.equals(determaignfeatureMemberNS + CacheConstants.NS_SEP + determaignfeatureMemberName)) {
    					return true;
    				}
    			} else if ( a != null && a.equals(determaignFeatureCollectionNS + CacheConstants.NS_SEP + determaignFeatureCollectionName)) {
    					    				
    				if (b != null && b.equals(determaignfeatureMemberNS + CacheConstants.NS_SEP + determaignfeatureMemberName)) {
    					return true;
    				}
    			}
    		}
                 
    	return false;
    }
    
    /**
     * Returns XMLTYPE information about the given column.
     * @param nsUrl NS Url of parent element of XML fragment
     * @param ftName Name of ft for which describedFeatureType is fetched
     * @param dbColName Column Name 
     * @return Array of length 2: (0) xml type name (1) xml type name space
     */
    public static String[] findXMLTypeInfo(String nsUrl, String ftName, String dbColName) {
    	
    	String res[] = null;
    	
    	// The feature type is looked up through the namespace URL and name joined with NS_SEP, the
    	// same qualified form used by the other lookups.
    	int ftTypeId = getID(nsUrl + CacheConstants.NS_SEP + ftName);
        // Search order: feature type tags first, then feature attributes, then the simple-tag
        // attributes of each tag; the first case-insensitive COLUMNNAME match wins and returns
        // {type, type namespace}.
        List<Map<String,Object>> ftTypeTags = DBUtil.getFeatureTypeTags(ftTypeId,nsUrl);
        
        if(ftTypeTags != null) {
        	for(Map<String, Object> m : ftTypeTags) {
        		if(((String)m.get(CacheConstants.COLUMNNAME)).equalsIgnoreCase(dbColName)) {
        			res = new String[2];
        			res[0] = (String) m.get(CacheConstants.ATTRTYPE);
        			res[1] =(String) m.get(CacheConstants.ATTRTYPENSURL);
        			DBUtil.logger.finest("res[0]: " + res[0]);
        			DBUtil.logger.finest("res[1]: " + res[1]);
        			return res;
        		}
        	}
        }
        
        // Reached only when no tag column matched.
        List<Map<String,Object>> featureAttrs = DBUtil.getFeatureAtts(ftTypeId);
        
        if(featureAttrs != null) {
        	for(Map<String,Object> fa : featureAttrs) {
        		if(((String)fa.get(CacheConstants.COLUMNNAME)).equalsIgnoreCase(dbColName)) {
        			res= new String[2];
        			res[0] =(String)fa.get(CacheConstants.ATTRTYPE);
        			res[1] =(String) fa.get(CacheConstants.ATTRTYPENSURL);
        			return res;
        		}
        	}
        }
        
        // Last resort: one getFeatureTypeSingleTagsAttrs lookup per tag, each cached per request;
        // null is returned when nothing matches.
        if(ftTypeTags != null) {
        	for(int i = 0; i < ftTypeTags.size(); i++) {
        		List<Map<String,Object>> singleTagAttrs = DBUtil.getFeatureTypeSingleTagsAttrs(ftTypeId, 
        			(String)ftTypeTags.get(i).get(CacheConstants.ATTRNAME),nsUrl);
        		
        		if(singleTagAttrs != null) {
        			for(int j = 0; j < singleTagAttrs.size(); j++) {
        		                  Map<String,Object> fa = singleTagAttrs.get(j);
        				if(((String)fa.get(CacheConstants.COLUMNNAME)).equalsIgnoreCase(dbColName)) {
        					res = new String[2];
        					res[0] =(String)fa.get(CacheConstants.ATTRTYPE);
        					res[1] = (String) fa.get(CacheConstants.ATTRTYPENSURL);
        					return res;
        				}
        			}
        		}        		
        	}
        }
        
        return res;
    }
    
    /**
     * Returns every column name of the feature type's table in column order, read from result set
     * metadata. An SQL error is logged and ends in WFSException.
     */
    public static List<String> getAllColNames(String featureTypeName) throws WFSException {

        String tableName = getDatapointer(featureTypeName);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
        	
            // The table name is validated with checkSQLName but concatenated without quoting,
            // unlike getMetaData.
            tableName = Util.checkSQLName(tableName,CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
            String sql = " select * from "+tableName+ " where rownum = 1";
            conn = getConnection();
            stmt = conn.createStatement();
            DBUtil.logger.finest("DB Command : "+sql);
            rs = stmt.executeQuery(sql);
            ResultSetMetaData rsmd=rs.getMetaData();
        	List<String> resCols = new ArrayList<>();

            for (int i=1; i<=rsmd.getColumnCount(); i++) {
            	resCols.add(rsmd.getColumnName(i));
            }
            
            return resCols;
 
        } catch ( SQLException s ){
            logger.log(Level.SEVERE, "Error discovering Features", s);
        } finally {
            close(rs,stmt,conn);
        }
        throw new WFSException("","","Feature Table not found",null);
    }
    
    /**
     * Binds each CacheItem to the statement in list order according to its getType() code. A null
     * or empty list binds nothing; an unhandled type code throws IllegalArgumentException, leaving
     * earlier positions bound.
     */
    public static void bindInputParams(Connection conn,
            PreparedStatement pstmt, List<CacheItem> iParams)
            throws SQLException {

        if (iParams == null || iParams.size() == 0) {
            return;
        }

        int paramPos = 0; // param is 1-based
        CacheItem param = null;
        int type = 0;

        // List index i maps to bind position i + 1, as JDBC positions start at 1.
        for (int i = 0; i < iParams.size(); i++) {
            param = iParams.get(i);
            paramPos++;

            /*
             * bind the parameter
             */
            type = param.getType();
            switch (type) {

            case Types.VARCHAR:
                pstmt.setString(paramPos, param.strVal());
                break;

            // REAL values are expected to hold BigDecimal content, not Float; the cast throws
            // ClassCastException otherwise.
            case Types.REAL:
                pstmt.setBigDecimal(paramPos, (BigDecimal) param.getContent());
                break;

            case Types.FLOAT:
                pstmt.setFloat(paramPos, (Float) param.getContent());
                break;

            case Types.DOUBLE:
                pstmt.setDouble(paramPos, (Double) param.getContent());
                break;

            // INTEGER and NUMERIC are dispatched on the runtime class of the content, so the same
            // type code carries an Integer, an oracle.sql.NUMBER or a Double.
            case Types.INTEGER:
            case Types.NUMERIC:
            	if(param.getContent().getClass().getName().equals("java.lang.Integer"))            	
            		pstmt.setInt(paramPos, (Integer)param.getContent());
            	else if(param.getContent().getClass().getName().equals("oracle.sql.NUMBER"))
            		((OraclePreparedStatement)pstmt).setNUMBER(paramPos, (NUMBER)param.getContent());
            	else if(param.getContent().getClass().getName().equals("java.lang.Double"))
            		pstmt.setDouble(paramPos, (Double)param.getContent());
                break;

            case Types.TIMESTAMP:
            case Types.DATE:
            case -101:  // Oracle TIMESTAMPTZ
            case -102:  // Oracle TIMESTAMPLTZ
                pstmt.setTimestamp(paramPos, (Timestamp) param.getContent());
                break;

            case Integer.MIN_VALUE:  // geometry
                // Geometry values are converted with JGeometry.storeJS on the same connection
                // using the descriptors from getOracleDescriptorsStr before binding.
                Object[] oracleDescriptors = JGeometry.getOracleDescriptorsStr();
                pstmt.setObject(paramPos, JGeometry.storeJS((JGeometry) param.getContent(),
                                              conn, oracleDescriptors));
                break;

            case Integer.MIN_VALUE + 1:  // bound as plain object
                pstmt.setObject(paramPos, param.getContent());
                break;

            case Types.ARRAY:
                pstmt.setObject(paramPos, param.getContent());
                break;
                
                case Types.ROWID:
                	((OraclePreparedStatement)pstmt).setROWID(paramPos, (ROWID) param.getContent());
                	break;
            default:
                throw new IllegalArgumentException("Unknown parameter");
            }
        }
    }
    
    /**
     * Closes the result set, then the statement, then the connection, each only when non-null; a
     * failure is logged and the remaining objects are still closed. Callers that do not own the
     * connection pass null for it.
     */
    public static void close(ResultSet rs, Statement pstmt,Connection con){
    	
        if(rs != null)
        {
            try
            {
                rs.close();
            } catch(SQLException s)
            {
                logger.log(Level.SEVERE, "", s);
            }
        }
        if(pstmt != null)
        {
            try
            {
                pstmt.close();
            } catch(SQLException s)
            {
                logger.log(Level.SEVERE, "", s);
            }
        }
        if(con != null)
        {
            try
            {
                con.close();
            } catch(SQLException s)
            {
                logger.log(Level.SEVERE, "", s);
            }
        }

    }

}
