/*
 * Holds the settings of one feature-publish request read from XML. The String constructor picks
 * the first feature node out of the request text through XMLUtil and hands it to the element
 * constructor. That constructor reads action and srid from attributes and every other value from a
 * child tag. All values stay as raw strings with no parsing or checks. Setters let callers
 * override most fields after parsing, but action, version, descriptionXSDFile and
 * mandatoryColumnInfo can only be read.
 */
package oracle.spatial.wfs.console;

import oracle.spatial.wfs.xml.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

public class PublishInfo {
  /**
   * Taken from the element's "action" attribute, not a child tag, and it has no setter, so it
   * keeps the parsed value for the object's whole life.
   */
  private String action;
  /**
   * Also read from an attribute; kept as text, so a non-numeric srid is stored as it stands.
   */
  private String srid;
  private String owner;
  private String namespaceURL;
  private String namespaceAlias;
  private String featureName;
  private String spatialColumnName;
  private String tableName;
  /**
   * Kept as the tag's text rather than a boolean, so callers must interpret values such as "true"
   * themselves.
   */
  private String isFeatureConstructor;
  private String descriptionFile;
  private String objectType;
  private String cmStr;
  private String version;
  private String descriptionXSDFile;
  private String mandatoryColumnInfo;
  private String customSrsNamePrefixes;

  /**
   * Parses the request text and uses only the first feature node; any further feature nodes in the
   * same request are not read.
   */
  public PublishInfo(String publishRequest) {
    this(XMLUtil.selectFirstFeatureNode(publishRequest));
  }
  public PublishInfo(XMLElement e) {
    // Attributes and child tags are read separately: only action and srid come from attributes, so
    // a child tag with either name is not read.
    action = XMLUtil.getAttributeValue(e, "action");
    srid = XMLUtil.getAttributeValue(e, "srid");
 
    version = XMLUtil.getTagValue(e, "version");
    owner = XMLUtil.getTagValue(e, "owner");
    namespaceURL = XMLUtil.getTagValue(e, "namespaceURL");
    namespaceAlias = XMLUtil.getTagValue(e, "namespaceAlias");
    featureName = XMLUtil.getTagValue(e, "featureName");
    spatialColumnName = XMLUtil.getTagValue(e, "spatialColumnName");
    tableName = XMLUtil.getTagValue(e, "tableName");
    isFeatureConstructor = XMLUtil.getTagValue(e, "isFeatureConstructor");
    descriptionFile = XMLUtil.getTagValue(e, "descriptionFile");
    descriptionXSDFile = XMLUtil.getTagValue(e,"descriptionXSDFile");
    objectType = XMLUtil.getTagValue(e, "objectType");
    cmStr = XMLUtil.getTagValue(e, "cmStr");
    // The tag name differs from the field: it is read from "mandatoryColumnInfoStr".
    mandatoryColumnInfo = XMLUtil.getTagValue(e, "mandatoryColumnInfoStr");
    customSrsNamePrefixes = XMLUtil.getTagValue(e, "customSrsNamePrefixes");
  }
  public String getVersion() {
    return version;
  }
  public String getMandatoryColumnInfo() {
    return mandatoryColumnInfo;
  }
  public String getDescriptionXSDFile() {
    return descriptionXSDFile;
  }

  public void setCustomSrsNamePrefixes(String customSrsNamePrefixes) {
    this.customSrsNamePrefixes = customSrsNamePrefixes;
  }

  public String getCustomSrsNamePrefixes() {
    return customSrsNamePrefixes;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public String getOwner() {
    return owner;
  }

  public void setNamespaceURL(String namespaceURL) {
    this.namespaceURL = namespaceURL;
  }

  public String getNamespaceURL() {
    return namespaceURL;
  }

  public void setNamespaceAlias(String namespaceAlias) {
    this.namespaceAlias = namespaceAlias;
  }

  public String getNamespaceAlias() {
    return namespaceAlias;
  }

  public void setFeatureName(String featureName) {
    this.featureName = featureName;
  }

  public String getFeatureName() {
    return featureName;
  }

  public void setCmStr(String cmStr) {
    this.cmStr = cmStr;
  }

  public String getCmStr() {
    return cmStr;
  }

  public void setIsFeatureConstructor(String isFeatureConstructor) {
    this.isFeatureConstructor = isFeatureConstructor;
  }

  public String getIsFeatureConstructor() {
    return isFeatureConstructor;
  }

  public void setDescriptionFile(String descriptionFile) {
    this.descriptionFile = descriptionFile;
  }

  public String getDescriptionFile() {
    return descriptionFile;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getTableName() {
    return tableName;
  }

  /**
   * Read-only, because the action decides what the request does and is fixed by the parsed XML.
   */
  public String getAction() {
    return action;
  }

  public void setSpatialColumnName(String spatialColumnName) {
    this.spatialColumnName = spatialColumnName;
  }

  public String getSpatialColumnName() {
    return spatialColumnName;
  }

  public void setSrid(String srid) {
    this.srid = srid;
  }

  public String getSrid() {
    return srid;
  }

  public void setObjectType(String objectType) {
    this.objectType = objectType;
  }

  public String getObjectType() {
    return objectType;
  }
}
