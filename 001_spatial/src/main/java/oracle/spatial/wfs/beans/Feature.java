/*
 * Holds one spatial table together with the WFS feature type that may publish it, and turns a
 * server status code into a message for the console. Instances are built either from a row
 * describing a table (owner, name, SRID, geometry column, object type) or from a row describing a
 * published feature type whose data pointer has the form OWNER.TABLE. Equality and hashing use
 * only owner and table name, so list lookups can match the two kinds of row and merge can copy
 * feature-type details onto a table. The published flag decides which action, publish or
 * unpublish, getAction offers.
 */
package oracle.spatial.wfs.beans;

public class Feature {
    private static final String FEATURE_PUBLISHED_SUCCESSFULLY_MSG = ": Feature published successfully!";
    private static final String FEATURE_PUBLISHING_FAILED_MSG = ": Feature publishing failed!";
    private static final String FEATURE_UNPUBLISHED_SUCCESSFULLY_MSG = ": Feature unpublished successfully!";
    private static final String FEATURE_UNPUBLISHING_FAILED_MSG = ": Feature unpublishing failed!";
    private static final String SERVER_UNAVAILABLE_MSG = "Server unavailable: ";
    private static final String USER_CANCELLED_OPERATION_MSG = ": User cancelled operation.";

    private static final String PUBLISH_FEATURE_TXT = "PublishFeature";
    private static final String UNPUBLISH_FEATURE_TXT = "UnpublishFeature";

    private static final String PUBLISH_SUCCESS_STATUS = "PUBLISH_SUCCESS";
    private static final String PUBLISH_FAIL_STATUS = "PUBLISH_FAIL";
    private static final String UNPUBLISH_SUCCESS_STATUS = "UNPUBLISH_SUCCESS";
    private static final String UNPUBLISH_FAIL_STATUS = "UNPUBLISH_FAIL";
    private static final String USER_CANCEL_STATUS = "USER_CANCEL";

    /**
     * tableOwner and tableName are the identity used by equals and hashCode; every other field may
     * stay null until a setter or merge fills it.
     */
    private String tableOwner;              private String tableName;
    private String spatialColumnName;       private String srid;
    private String[] columnNames;           private String columnInfo;
    private String mandatoryColumnInfo;     private String descriptionFile;
    private String descriptionXSDFile;      private String objectType;
    private String publishStatus;           private String publicName;
    private String[][] metaData;            private String featureTypeId;
    private String featureTypeName;         private String namespaceAlias;
    private String namespaceURL;            private String wfsVersion;
    private boolean useDefaultDescriptionFile;
    private boolean published;              private String customSrsNamePrefixes;

    public Feature() {
    }

    /**
     * Builds a table entry; the feature-type fields (id, name, namespace, WFS version) stay null
     * here so a later merge can supply them.
     */
    public Feature(String tableOwner, String tableName, String srid, String spatialColumnName,
    		String objectType) {
        this.tableOwner = tableOwner;
        this.tableName = tableName;
        this.srid = srid;
        this.spatialColumnName = spatialColumnName;
        this.objectType = objectType;
    }

    /**
     * tableName must be OWNER.TABLE; the split is on a literal dot, so "SCOTT.ROADS" gives owner
     * SCOTT and table ROADS, "A.B.C" keeps only A and B, and a value without a dot makes
     * strArray[1] throw ArrayIndexOutOfBoundsException.
     */
    public Feature(String featureTypeId, String featureTypeName, String tableName,
            String namepsaceAlias, String geomColName, String wfsVersion, String namespaceURL) {
        String[] strArray = tableName.split("\\.");
        
        this.featureTypeId = featureTypeId;     this.featureTypeName = featureTypeName;
        this.tableName = strArray[1];           this.tableOwner = strArray[0];
        this.namespaceAlias = namepsaceAlias;   this.spatialColumnName = geomColName;
        this.wfsVersion = wfsVersion;           this.namespaceURL = namespaceURL;
    }
    
    /**
     * The one name serves as both the public name returned by toString and the feature-type name
     * used in status messages.
     */
    public Feature(String name) {
    	publicName = name;
    	featureTypeName = name;
    }
    
    public void setCustomSrsNamePrefixes(String customSrsNamePrefixes) {
		this.customSrsNamePrefixes = customSrsNamePrefixes;
	}

	public String getCustomSrsNamePrefixes() {
		return customSrsNamePrefixes;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getFeatureTypeId() {
        return featureTypeId;
    }

    public void setFeatureTypeId(String featureTypeId) {
        this.featureTypeId = featureTypeId;
    }

    public String getFeatureTypeName() {
        return featureTypeName;
    }

    public void setFeatureTypeName(String featureTypeName) {
        this.featureTypeName = featureTypeName;
    }

    public String getNamespaceURL() {
        return namespaceURL;
    }

    public void setNamespaceURL(String namespaceURL) {
        this.namespaceURL = namespaceURL;
    }

    /**
     * A published feature offers "UnpublishFeature", an unpublished one "PublishFeature"; these
     * are the exact action strings FeatureHandler.handleFeature tests for.
     */
    public String getAction() {
        return published ? UNPUBLISH_FEATURE_TXT : PUBLISH_FEATURE_TXT;
    }

    /**
     * @return Namespace Alias
     */
    public String getNamespaceAlias() {
        return namespaceAlias;
    }

    /**
     * Set the Namespace Alias
     * @param namespaceAlias
     */
    public void setNamespaceAlias(String namespaceAlias) {
        this.namespaceAlias = namespaceAlias;
    }

    /**
     * @return Spatial Column Name
     */
    public String getSpatialColumnName() {
        return spatialColumnName;
    }

    /**
     * Set the Spatial Column Name
     * @param spatialColumnName
     */
    public void setSpatialColumnName(String spatialColumnName) {
        this.spatialColumnName = spatialColumnName;
    }

    /**
     * @return SRID
     */
    public String getSrid() {
        return srid;
    }

    /**
     * Set the SRID
     * @param srid
     */
    public void setSrid(String srid) {
        this.srid = srid;
    }

    /**
     * @return Table Owner
     */
    public String getTableOwner() {
        return tableOwner;
    }

    /**
     * Set the Table Owner
     * @param tableOwner
     */
    public void setTableOwner(String tableOwner) {
        this.tableOwner = tableOwner;
    }

     /**
     * @return WFS version
     */
    public String getWfsVersion() {
        return wfsVersion;
    }

    /**
     * Set the WFS version
     * @param wfsVersion
     */
    public void setWfsVersion(String wfsVersion) {
        this.wfsVersion = wfsVersion;
    }

    /**
     * @return Table Name
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * Set the Table Name
     * @param tableName
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * @return XML String of Column Information (Column names and types).
     */
    public String getColumnInfo() {
        return columnInfo;
    }

    /**
     * Set the XML String of Column Information (Column names and types).
     * @param columnInfo
     */
    public void setColumnInfo(String columnInfo) {
        this.columnInfo = columnInfo;
    }

    public void setMandatoryColumnInfo(String mandatoryColumnInfo) {
        this.mandatoryColumnInfo = mandatoryColumnInfo;
    }

    public String getMandatoryColumnInfo() {
        return mandatoryColumnInfo;
    }
    
    /**
     * @return Description File (XML)
     */
    public String getDescriptionFile() {
        return descriptionFile;
    }

    /**
     * Set the Description File (XML)
     * @param descriptionFile
     */
    public void setDescriptionFile(String descriptionFile) {
        this.descriptionFile = descriptionFile;
    }

    /**
     * Set the Description XSD File
     * @param descriptionXSDFile
     */
    public void setDescriptionXSDFile(String descriptionXSDFile) {
        this.descriptionXSDFile = descriptionXSDFile;
    }

    /**
     * @return Description XSD File
     */
    public String getDescriptionXSDFile() {
        return descriptionXSDFile;
    }

    /**
     * Set Published status.
     */
    public void setPublished(boolean published) {
        this.published = published;
    }

    /**
     * @return Whether it is published or not.
     */
    public boolean isPublished() {
        return published;
    }

    /**
     * @return Whether it is using default Description File or not.
     */
    public boolean useDefaultDescriptionFile() {
        return useDefaultDescriptionFile;
    }

    public void setUseDefaultDescriptionFile(boolean useDefaultDescriptionFile) {
        this.useDefaultDescriptionFile = useDefaultDescriptionFile;
    }

    /**
     * Falls back to the table name when no public name is set.
     */
    public String toString() {
        // The fallback is stored, so after the first call with no public name, later calls to
        // setTableName no longer change what toString returns.
        if (publicName == null) {
        	publicName = tableName;
        }
    	return publicName;
    }

    /**
     * Keeps the raw code as given; only getPublishStatus interprets it.
     */
    public void setServerResponse(String status) {
       this.publishStatus = status;
    }

    /**
     * Convert Response Code to Feature status.
     */
    public String getPublishStatus() {
    	// The constant goes first in each equals call, so a null status is safe and falls through
    	// to the last branch. For example "PUBLISH_FAIL" with featureTypeName "Roads" gives
    	// "Roads: Feature publishing failed!", while null or any unknown code gives "Server
    	// unavailable: " followed by that code, e.g. "Server unavailable: null".
    	if (PUBLISH_SUCCESS_STATUS.equals(publishStatus)) {
    		return featureTypeName + FEATURE_PUBLISHED_SUCCESSFULLY_MSG;
    	} else if (PUBLISH_FAIL_STATUS.equals(publishStatus)) {
    		return featureTypeName + FEATURE_PUBLISHING_FAILED_MSG;
    	} else if (UNPUBLISH_SUCCESS_STATUS.equals(publishStatus)) {
    		return featureTypeName + FEATURE_UNPUBLISHED_SUCCESSFULLY_MSG;
    	} else if (UNPUBLISH_FAIL_STATUS.equals(publishStatus)) {
    		return featureTypeName + FEATURE_UNPUBLISHING_FAILED_MSG;
    	} else if (USER_CANCEL_STATUS.equals(publishStatus)) {
    		return featureTypeName + USER_CANCELLED_OPERATION_MSG;
    	} else {
    		return SERVER_UNAVAILABLE_MSG + publishStatus;
    	}

    }

    public void setDemoRequestCode(int demoRequestCode) {

    }

    public void setColumnNames(String[] columnNames) {
        this.columnNames = columnNames;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public void setMetaData(String[][] metaData) {
        this.metaData = metaData;
    }

    public String[][] getMetaData() {
        return metaData;
    }

    /**
     * Copies a field from the other feature only where this one is still null, so values already
     * present win. For example a table entry with SRID 8307 and a null featureTypeId keeps 8307
     * and takes the other's featureTypeId. Owner, table name, object type, column data and the
     * published flag are never touched.
     */
    public void merge(Feature feature) {
        if (srid == null) {
        	srid = feature.getSrid();
        }
        if (spatialColumnName == null) {
        	spatialColumnName = feature.getSpatialColumnName();
        }
        if (featureTypeId == null) {
            featureTypeId = feature.getFeatureTypeId();
        }
        if (featureTypeName == null) {
            featureTypeName = feature.getFeatureTypeName();
        }
        if (namespaceAlias == null) {
            namespaceAlias = feature.getNamespaceAlias();
        }
        if (wfsVersion == null) {
            wfsVersion = feature.getWfsVersion();
        }
        if (namespaceURL == null) {
            namespaceURL = feature.getNamespaceURL();
        }
    }

    /**
     * Two features are equal when owner and table name match, whatever their other fields hold;
     * FeatureHandler relies on this in contains and indexOf to pair a table with its published
     * feature type. This object's tableOwner and tableName must be non-null.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Feature) {
            Feature feature = (Feature)obj;
            return (tableOwner.equals(feature.getTableOwner()) && tableName.equals(feature.getTableName()));
        }
        return false;
    }

    /**
     * Adding the two hashes keeps the result consistent with equals, since both depend only on
     * owner and table name.
     */
    public int hashCode() {
        return tableOwner.hashCode() + tableName.hashCode();
    }

}
