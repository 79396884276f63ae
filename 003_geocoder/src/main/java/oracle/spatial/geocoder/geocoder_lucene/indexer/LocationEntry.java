/*
 * Holds one location record as read from a database row: identifiers, names, aliases, codes, the
 * center point and the area ids of its administrative hierarchy. The class only stores values
 * through plain getters and setters, with no validation or copying of the list it is given.
 * GeocoderIndexer fills every field before passing the entry to the indexer. toString prints most
 * fields as a labeled block, with each hierarchy id labeled by the column name at the same index.
 */
package oracle.spatial.geocoder.geocoder_lucene.indexer;

import java.util.List;

import oracle.spatial.geocoder.geocoder_lucene.resources.Definitions;

public class LocationEntry {

    /**
     * Element i is the area id of hierarchy level i and is labeled by
     * Definitions.LEVEL_AREA_ID[i]. The indexer stores adminLevel elements, so the list is never
     * longer than that array.
     */
    private List<String> levelAreaId;
    /**
     * Number of hierarchy levels; it is 0 until set.
     */
    private int adminLevel = 0;
    private String areaId;
    /**
     * Center coordinates, longitude and latitude, as doubles; both read 0 until set.
     */
    private double centerLongitude, centerLatitude;
    private String areaName;
    private String key;
    /**
     * Aliases are kept as the single raw string from the row, not split.
     */
    private String aliases;
    private String langCode;
    private String postalCode;
    private String countryCode;
    private String realName;
    private String govCode;
    private String searchKey;

    public double getCenterLongitude() {
        return centerLongitude;
    }

    public void setCenterLongitude(double centerLongitude) {
        this.centerLongitude = centerLongitude;
    }

    public double getCenterLatitude() {
        return centerLatitude;
    }

    public void setCenterLatitude(double centerLatitude) {
        this.centerLatitude = centerLatitude;
    }

    public List<String> getLevelAreaId() {
        return levelAreaId;
    }

    public void setLevelAreaId(List<String> levelAreaId) {
        this.levelAreaId = levelAreaId;
    }

    public int getAdminLevel() {
        return adminLevel;
    }

    public void setAdminLevel(int adminLevel) {
        this.adminLevel = adminLevel;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getAliases() {
        return aliases;
    }

    public void setAliases(String aliases) {
        this.aliases = aliases;
    }

    public String getLangCode() {
        return langCode;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getGovCode() {
        return govCode;
    }

    public void setGovCode(String govCode) {
        this.govCode = govCode;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    /**
     * Fields already default to 0, so these assignments do not change the starting values.
     */
    public LocationEntry() {
        centerLongitude = 0;
        centerLatitude = 0;
    }

    @Override
    public String toString() {
        // The text is built by repeated concatenation. langCode and searchKey are not printed,
        // while adminLevel and each level id are.
        String result = "";
        result += "\n\n-----------------------------------------------\n\n";
        result += "AREA_NAME: " + areaName + "\n";
        result += "REAL_NAME: " + realName + "\n";
        result += "ALIASES: " + aliases + "\n";
        result += "AREA_ID: " + areaId + "\n";
        result += "POSTAL_CODE: " + postalCode + "\n";
        result += "ADMIN_LEVEL: " + adminLevel + "\n";
        // levelAreaId must be set before toString is called, or the size call throws
        // NullPointerException. With three ids, three indented lines labeled by the first three
        // level column names are printed.
        for (int i = 0; i < levelAreaId.size(); i++) {
            result += "\t" + Definitions.LEVEL_AREA_ID[i] + ": " + levelAreaId.get(i) + "\n";
        }
        result += "KEY: " + key + "\n";
        result += "CENTER_LONG: " + getCenterLongitude() + "\n";
        result += "CENTER_LAT: " + getCenterLatitude() + "\n";
        result += "COUNTRY_CODE_2: " + countryCode + "\n";
        result += "GOVERNMENT_CODE: " + govCode + "\n";

        result += "\n\n-----------------------------------------------\n\n";

        return result;
    }
}
