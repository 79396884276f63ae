/*
 * Holds the shared name constants for the geocoder index. The uppercase strings name record
 * columns. Three static lists drive analyzer setup in the indexer: the language codes that have
 * their own analyzers, the global fields that get a locale-specific copy per code, and the default
 * field base names. The lists are built by their factory methods during class initialization, in
 * declaration order.
 */
package oracle.spatial.geocoder.geocoder_lucene.resources;

import java.util.ArrayList;
import java.util.List;

public final class Definitions
{

	public static final String AREA_ID = "AREA_ID";
	public static final String AREA_NAME = "AREA_NAME";
	public static final String KEY = "KEY";
	public static final String ALIASES = "ALIASES";
	public static final String LANG_CODE = "LANG_CODE";
	public static final String ADMIN_LEVEL = "ADMIN_LEVEL";
	/**
	 * Seven level ids, one for each of the seven levelAreaName and levelAreaId levels in the lists
	 * below.
	 */
	public static final String[] LEVEL_AREA_ID =
	{
		"LEVEL1_AREA_ID", "LEVEL2_AREA_ID", "LEVEL3_AREA_ID", "LEVEL4_AREA_ID", "LEVEL5_AREA_ID", "LEVEL6_AREA_ID", "LEVEL7_AREA_ID"
	};
	public static final String CENTER_LONG = "CENTER_LONG";
	public static final String CENTER_LAT = "CENTER_LAT";
	public static final String POSTAL_CODE = "POSTAL_CODE";
	public static final String COUNTRY_CODE_2 = "COUNTRY_CODE_2";

	public static final String REAL_NAME = "REAL_NAME";
	public static final String GOVERNMENT_CODE = "GOVERNMENT_CODE";
	public static final String SEARCH_KEY = "SEARCH_KEY";

	/**
	 * Four codes; the indexer builds a locale analyzer and a set of locale-suffixed field names
	 * for each one.
	 */
	public static final List<String> LANGUAGE_CODES = createLanguageList();

	private static List<String> createLanguageList()
	{
		List<String> langCodes = new ArrayList<>();
		langCodes.add("CHI");
		langCodes.add("FRE");
		langCodes.add("JPN");
		langCodes.add("KOR");
		return langCodes;
	}

	/**
	 * Each of these nine fields is also given a locale-specific name for every language code, so
	 * the same text can be analyzed per language.
	 */
	public static final List<String> GLOBAL_FIELDS = createGlobalFields();

	private static List<String> createGlobalFields()
	{
		List<String> globalFields = new ArrayList<>();
		globalFields.add("areaName");
		globalFields.add("content");

		globalFields.add("levelAreaName1");
		globalFields.add("levelAreaName2");
		globalFields.add("levelAreaName3");
		globalFields.add("levelAreaName4");
		globalFields.add("levelAreaName5");
		globalFields.add("levelAreaName6");
		globalFields.add("levelAreaName7");

		return globalFields;
	}

	/**
	 * Each base name here gets the standard analyzer; it includes both stored-only fields and
	 * searchable ones.
	 */
	public static final List<String> FIELDS = createDefaultFields();

	private static List<String> createDefaultFields()
	{
		List<String> fields = new ArrayList<>();

		fields.add("areaId");
		fields.add("areaName");
		fields.add("content");
		fields.add("postalCode");
		fields.add("countryCode");
		fields.add("levelAreaName1");
		fields.add("levelAreaName2");
		fields.add("levelAreaName3");
		fields.add("levelAreaName4");
		fields.add("levelAreaName5");
		fields.add("levelAreaName6");
		fields.add("levelAreaName7");
		fields.add("levelAreaId1");
		fields.add("levelAreaId2");
		fields.add("levelAreaId3");
		fields.add("levelAreaId4");
		fields.add("levelAreaId5");
		fields.add("levelAreaId6");
		fields.add("levelAreaId7");
		fields.add("adminLevel");
		fields.add("realName");
		fields.add("govCode");
		fields.add("searchKey");
		fields.add("langCode");
		fields.add("centerLongitude");
		fields.add("centerLatitude");

		return fields;
	}
}
