/*
 * Describes each spatial table, with its publication details and column metadata, as JSON or as
 * XML. Both outputs start from FeatureHandler's merged list of available and published tables.
 * DBUtil then attaches each table's column metadata to that list.
 */
package oracle.spatial.wfs.console;

import java.util.List;

import oracle.spatial.wfs.beans.Feature;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.wfs.xml.XMLUtil;

public class MetaDataHandler {
    
    private MetaDataHandler() {
        
    }
    
	/**
	 * Builds {"featureArray":[...]} with one object per table. String fields are written inside
	 * quotes, and a null value from the getters that use appendIfNotNull becomes an empty string.
	 */
	public static CharSequence getTablesAndFeaturesAsJSON() {
	    CharSequence jsonObject = null;
        List<Feature> databaseTables = getDatabaseTablesMetaDataList();
                
        StringBuilder builder = new StringBuilder(255);
        builder.append("{\"featureArray\":[");
        for (Feature feature : databaseTables) {
            // The published flag is written as the quoted text "true" or "false", not as a JSON
            // boolean.
            builder.append("{\"published\":\"").append(feature.isPublished());
            builder.append("\",\"tableName\":\"").append(feature.getTableName());
            builder.append("\",\"namespace\":\"");
            appendIfNotNull(feature.getNamespaceURL(), builder);
            builder.append("\",\"tableOwner\":\"").append(feature.getTableOwner());
            builder.append("\",\"nsAlias\":\"");
            appendIfNotNull(feature.getNamespaceAlias(), builder);
            builder.append("\",\"featureTypeName\":\"");
            appendIfNotNull(feature.getFeatureTypeName(), builder);
            builder.append("\",\"version\":\"");
            appendIfNotNull(feature.getWfsVersion(), builder);
            builder.append("\",\"spatialColName\":\"");
            appendIfNotNull(feature.getSpatialColumnName(), builder);
            builder.append("\",\"srsPrefix\":\"");
            appendIfNotNull(feature.getCustomSrsNamePrefixes(), builder);
            builder.append("\",\"mandatoryColInfo\":\"");
            appendIfNotNull(feature.getMandatoryColumnInfo(), builder);
            builder.append("\",\"srid\":\"");
            appendIfNotNull(feature.getSrid(), builder);
            builder.append("\",\"objectType\":\"");
            builder.append(feature.getObjectType());
            builder.append("\",\"columnNames\":\"");
            int featureGeometries = 0;
            // Entry 0 of each metadata row is appended as a column name followed by a comma. Entry
            // 2 is compared with MDSYS.SDO_GEOMETRY to count geometry columns, so a table with
            // columns ID, NAME and GEOM of that type gives "ID,NAME,GEOM" and a count of 1.
            for (String[] metaData: feature.getMetaData()) {
                builder.append(metaData[0]).append(',');
                if ("MDSYS.SDO_GEOMETRY".equals(metaData[2])) {
                    featureGeometries++;
                }
            }
            builder.deleteCharAt(builder.length() -1); // deleting the extra ','
            // The geometry count is written unquoted, as a JSON number.
            builder.append("\",\"geometryColCount\":").append(featureGeometries);
            builder.append("},");
        }
        // deleting the extra ',' after the last feature, if any
        if (builder.charAt(builder.length() - 1) == ',') {
            builder.deleteCharAt(builder.length()-1);
        }
        builder.append("]}");
        jsonObject = builder;
        return jsonObject;
	}
    
    private static void appendIfNotNull(String s, StringBuilder builder){
        if(s !=null){
            builder.append(s);
        }
    }
    
	public static String getDatabaseTablesMetaData() {
        return XMLUtil.getXMLStringFromMetaData(getDatabaseTablesMetaDataList());
    }

	/**
	 * Metadata is requested per table by the qualified name OWNER.TABLE and stored on the same
	 * Feature objects that are returned.
	 */
	public static List<Feature> getDatabaseTablesMetaDataList() {
        List<Feature> tables = FeatureHandler.getAvailableAndPublishedTablesAsList();
        for (Feature table : tables) {
            String tableName = table.getTableOwner() + '.' + table.getTableName();
            table.setMetaData(DBUtil.getMetaData(tableName));
        }
        return tables;
    }

}
