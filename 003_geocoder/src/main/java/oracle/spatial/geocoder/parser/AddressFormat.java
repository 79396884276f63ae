package oracle.spatial.geocoder.parser;

import java.util.ArrayList;

/**
 * The address format of one country, answered from its parser profile.
 */
public class AddressFormat
{
  AddressFormatProfile profile;

  public AddressFormat(AddressFormatProfile profile) { this.profile = profile; }

  /** The output keyword of the REGION_LIST row holding the name (ignoring case), else null. */
  public String getRegionAbbr(String name)
  {
    AddressFormatProfile.Row r = find("REGION_LIST", name);
    return r == null ? null : r.outputKeyword;
  }

  /** The output keyword of the street type row holding the type (ignoring case), else null. */
  public String getStreetType(String type)
  {
    AddressFormatProfile.Row r = find("STREET_TYPE_KEYWORD", type);
    // The separate-word section is tried before the in-line one.
    if (r == null) r = find("IN_LINE_STREET_TYPE_KEYWORD", type);
    return r == null ? null : r.outputKeyword;
  }

  /**
   * Always a comma, whatever the profile holds.
   */
  public String getUnitSeperators() { return ","; }

  public boolean isCountryName(String name) { return find("COUNTRY_NAME", name) != null; }

  /**
   * SUB_AREA anywhere in the format string, in any case, counts.
   */
  public boolean subAreaIsAllowed() { return profile.addressFormatString.toUpperCase().contains("SUB_AREA"); }

  /** The first row of the section whose keywords or output keyword hold the text, ignoring case. */
  AddressFormatProfile.Row find(String label, String text)
  {
    if (text == null) return null;
    ArrayList<AddressFormatProfile.Row> rows = profile.sections.get(label);
    if (rows == null) return null;
    for (AddressFormatProfile.Row r : rows) {
      // Rows are tried in section order, the output keyword before the keywords; the first hit
      // wins.
      if (text.equalsIgnoreCase(r.outputKeyword)) return r;
      for (String k : r.keywords) if (text.equalsIgnoreCase(k)) return r;
    }
    return null;
  }

  /** The keywords of a section, so a caller can test endings and multi-word runs. */
  ArrayList<AddressFormatProfile.Row> rows(String label)
  {
    ArrayList<AddressFormatProfile.Row> rows = profile.sections.get(label);
    // A missing section yields a fresh empty list, never null, and adding to it stores nothing.
    return rows == null ? new ArrayList<AddressFormatProfile.Row>() : rows;
  }
}
