/*
 * Carries one place read from the place index: the name and id are fixed at construction, while
 * country, center and search key are set afterwards. hierarchyIds maps each level name to the id
 * of the area above the place at that level. Nothing here checks values, so an unset center stays
 * 0.0 and unset strings stay null.
 */
package oracle.spatial.geocoder.geocoder_lucene.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One place found in the place index: its name, id, country, center, search key and the ids of
 * the areas above it, by level name.
 */
public class GeocoderLuceneEntry {

    private final String areaName;
    private final String areaId;
    private String countryCode;
    private double centerLatitude;
    private double centerLongitude;
    private String searchKey;
    /**
     * LinkedHashMap keeps levels in the order they were added; adding a level again replaces its
     * id without moving it. getHierarchyIds returns this map itself, so a caller's change shows
     * here.
     */
    private final Map<String, String> hierarchyIds = new LinkedHashMap<>();

    public GeocoderLuceneEntry(String areaName, String areaId) {
        this.areaName = areaName;
        this.areaId = areaId;
    }

    public String getAreaName() { return areaName; }

    public String getAreaId() { return areaId; }

    public String getCountryCode() { return countryCode; }

    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

    public double getCenterLatitude() { return centerLatitude; }

    public void setCenterLatitude(double centerLatitude) { this.centerLatitude = centerLatitude; }

    public double getCenterLongitude() { return centerLongitude; }

    public void setCenterLongitude(double centerLongitude) { this.centerLongitude = centerLongitude; }

    public String getSearchKey() { return searchKey; }

    public void setSearchKey(String searchKey) { this.searchKey = searchKey; }

    public void addHierarchyId(String levelName, String id) { hierarchyIds.put(levelName, id); }

    public Map<String, String> getHierarchyIds() { return hierarchyIds; }

    public String toString() {
        // Prints longitude before latitude.
        return areaName + " (" + areaId + ", " + countryCode + ", " + centerLongitude + " " + centerLatitude + ", " + searchKey + ")";
    }
}
