/*
 * Answers console requests about spatial tables and published WFS feature types, and publishes or
 * unpublishes a feature type. Two SQL queries, one over the user's geometry metadata and one over
 * the feature-type registry, both go through queryFeaturesListFromDatabase. That method tells the
 * two result shapes apart by their column count. The two lists are then matched by owner and table
 * name, using Feature.equals, to mark and enrich tables that are already published. Results are
 * returned as lists or as XML built by XMLUtil.
 */
package oracle.spatial.wfs.console;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.wfs.beans.Feature;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.wfs.io.FileHandler;
import oracle.spatial.wfs.xml.XMLUtil;

public class FeatureHandler {
    private static final Logger logger = Logger.getLogger(FeatureHandler.class.getName());

    private FeatureHandler() {
    }

    public static List<Feature> getAvailableTablesAsList() {
        // USER supplies the current schema as owner. Geometry columns whose names contain '.' or
        // '(' are skipped. The query returns exactly five columns, which selects the table branch
        // when the rows are read.
        String queryAllTablesAndViews = "select user" +
                ", g.table_name" +
                ", g.srid" +
                ", g.column_name" +
                ", o.table_type    from user_sdo_geom_metadata g" +
                ", user_catalog o" +
                "    where g.table_name = o.table_name" +
                "      and instr(g.column_name, '.') = 0" +
                "      and instr(g.column_name, '(') = 0" +
                "    order by g.table_name";

         return queryFeaturesListFromDatabase(queryAllTablesAndViews);
    }

     /**
     * @return XML String of the Tables & Views List (user tables from the user_sdo_geom_metadata)
     */
    public static String getAvailableTables() {
        // The XML lists every available table, with published ones flagged and merged, under the
        // root name available_features.
        return XMLUtil.getXMLStringFromFeatures(getAvailableAndPublishedTablesAsList(), "available_features");
    }

     /**
      * Each available table that also appears among the published features is flagged as
      * published, and its null feature-type fields are filled from the published entry. A table
      * that is not published keeps those fields null.
      */
     public static List<Feature> getAvailableAndPublishedTablesAsList() {
        List<Feature> availableTables = getAvailableTablesAsList();
        List<Feature> publishedFeatures = getPublishedFeaturesAsList();
        for (Feature table : availableTables) {
            if (publishedFeatures.contains(table)) {
                table.setPublished(true);
                Feature feature = publishedFeatures.get(publishedFeatures.indexOf(table));
                table.merge(feature);
            }
        }
        return availableTables;
    }

    public static List<Feature> getPublishedFeaturesAsList() {
        // Seven columns select the feature-type branch; dataPointer is expected as OWNER.TABLE so
        // the Feature constructor can split it.
        String queryAllFeatures = "select featureTypeId, featureTypeName, dataPointer, namespacePrefix, PRIMARYSPATIALCOL, WFS_VERSION, namespaceURL from mdsys.WFS_FeatureType$" +
                " order  by featureTypeId";
        return  queryFeaturesListFromDatabase(queryAllFeatures);
    }

    public static String getPublishedFeatures() {
        return XMLUtil.getXMLStringFromFeatures(getPublishedFeaturesAsList(), "published_features");
    }

    private static List<Feature> queryFeaturesListFromDatabase(String sql) {
        ResultSet rs = null;
        List<Feature> results = new ArrayList<Feature>();
        Connection c = null;
        Statement s = null;
        try {
            Feature feature;
            c = DBUtil.getConnection();
            s = c.createStatement();
            rs = s.executeQuery(sql);

            // The column count is the only thing that decides how rows are read. Any query
            // returning neither 5 nor 7 columns yields an empty list.
            int numCols = rs.getMetaData().getColumnCount();
            if (numCols == 5) {
                String owner;
                String tablename;
                String srid;
                String geomColumnName;
                String tableType;
                while (rs.next()) {
                    owner = rs.getString(1);
                    tablename = rs.getString(2);
                    srid = rs.getString(3);
                    geomColumnName = rs.getString(4);
                    tableType = rs.getString(5);
                    feature = new Feature(owner, tablename, srid, geomColumnName, tableType);
                    // A table with several geometry columns yields several rows. Only the first
                    // row read for each owner and table is kept, because contains uses
                    // Feature.equals.
                    if (!results.contains(feature)) {
                        results.add(feature);
                    }
                }
            } else if (numCols == 7) {
                String featureId;
                String featureName;
                String tableOwnerAndTablename;
                String namepsaceURL;
                String geomColName;
                String wfsVersion;
                String namespaceAlias;
                while (rs.next()) {
                    featureId = rs.getString(1);
                    featureName = rs.getString(2);
                    tableOwnerAndTablename = rs.getString(3);
                    namespaceAlias = rs.getString(4);
                    geomColName = rs.getString(5);
                    wfsVersion = rs.getString(6);
                    namepsaceURL = rs .getString(7);
                    // Feature types are added without a duplicate check, so every registry row
                    // gives one entry.
                    results.add(new Feature(featureId, featureName, tableOwnerAndTablename, namespaceAlias, geomColName, wfsVersion, namepsaceURL));
                }
            }
        } catch (SQLException e) {
            // On a SQL error the list holds whatever rows were read before the failure, possibly
            // none; callers get no exception.
            logger.log(Level.SEVERE, "Error querying database.", e);
        } finally {
            // Result set, statement and connection are handed back to DBUtil in the finally block,
            // so this runs on success and on failure.
            DBUtil.close(rs, s, c);
        }
        return results;
    }

    /**
     * Publish or unpublish a Feature
     * @param id
     */
    public static String handleFeature(String id) {
        // An action that is neither publish nor unpublish does nothing and still reports SUCCESS.
        String status = "SUCCESS";
        PublishInfo pi = new PublishInfo(id);

        if ("PublishFeature".equals(pi.getAction())) {
            status = publishFeature(pi);
        } else if ("UnpublishFeature".equals(pi.getAction())) {
            status = unpublishFeature(pi);
        }

        return status;
    }

    /**
     * Publish a Feature
     * @param pi
     * @return SUCCESS or Failure codes.
     */
   private static String publishFeature(PublishInfo pi) {
        String status = "SUCCESS";

        try {
            DBUtil.publishFeature(pi);
        } catch (Exception e) {
            status = "PUBLISH_FAIL";
            logger.log(Level.INFO, "Error while publishing feature: ", e);
        }
        return status;
    }

    /**
     * Unpublish a Feature
     * @param pi
     * @return SUCCESS or Failure codes.
     */
    private static String unpublishFeature(PublishInfo pi) {
        String status = "SUCCESS";
        String name;
        String owner;
        String tablename;
        String namespace;
        try {
            // The name, owner, table and namespace read below are used only for the FINEST log
            // lines.
            DBUtil.unpublishFeature(pi);

            name = pi.getFeatureName();
            owner = pi.getOwner();
            tablename = pi.getTableName();
            namespace =  pi.getNamespaceURL();

            if(logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Unload feature on WFS Admin Console:");
                logger.log(Level.FINEST, "Flushing the cache for the unpublished featureType on WFS Admin Console:" + owner + " " + tablename + " " + name + " " + namespace);
            }

        } catch (SQLException e) {
            status = "UNPUBLISH_FAIL";
            logger.log(Level.INFO, "Error while unpublishing feature: ", e);
        } catch (Exception e) { 
            status = "UNPUBLISH_FAIL";
            logger.log(Level.INFO, "Error while unloading feature: ", e);
        }

        return status;
    }

    /**
     * @return XML string of the Default Description File for the selected Feature.
     */
    public static String getDefaultTableDescriptionFile(PublishInfo pi) {
        // All inputs come from the PublishInfo, including the custom SRS name prefixes.
        return FileHandler.getDefaultDescriptionFile(pi.getNamespaceAlias(), pi.getNamespaceURL(),
                pi.getFeatureName(), pi.getTableName(), pi.getSrid(), pi.getCustomSrsNamePrefixes());
    }
}
