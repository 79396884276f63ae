/*
 * Loads one country's parser profile into addressFormatString and sections, a map from section
 * label to rows, either from the gc_parser_profileafs and gc_parser_profiles tables or from a text
 * form. The database constructor runs two queries keyed by the upper-cased country code. The text
 * constructor walks the lines as a small state machine, checks labels, braces and column counts,
 * and throws ProfileValidatorException with the line number, the line before and the line itself.
 * rows creates a section's list on first use, so a label with no rows gets no entry.
 */
package oracle.spatial.geocoder.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * One country's parser profile: its address format string and, per section label, rows of
 * {position, separateness, output keyword, keywords}. Read from the gc_parser_profile* tables or
 * from the text ExtractParserProfile writes.
 */
public class AddressFormatProfile
{
  /** The section labels and, for the text form, the columns each row line holds before its keywords. */
  static final String[] LABELS = {"COUNTRY_NAME", "IN_LINE_STREET_TYPE_KEYWORD", "STREET_TYPE_KEYWORD",
    "SECOND_UNIT_KEYWORD", "STREET_PREFIX_KEYWORD", "STREET_SUFFIX_KEYWORD", "PO_BOX_KEYWORD", "REGION_LIST",
    "CITY_LIST", "LOCALITY_KEYWORD_DICTIONARY", "STREET_KEYWORD_DICTIONARY", "PLACE_NAME_KEYWORD"};
  /**
   * Layout letters per label, in LABELS order: P is position, S separateness, O output keyword,
   * and the columns after them are keywords; so a STREET_TYPE_KEYWORD line "1, Y, ST, STREET, STR"
   * gives position 1, separateness "Y", output "ST" and keywords STREET and STR.
   */
  static final String[] LAYOUTS = {"", "PSO", "PSO", "PO", "", "", "O", "O", "O", "O", "O", "O"};

  /** One row of a section. */
  static class Row
  {
    /**
     * Unset fields keep their defaults, so rows of a layout without P have position 0.
     */
    int position;
    String separateness, outputKeyword;
    String[] keywords;
  }

  /**
   * addressFormatString stays "" when there is no table row or no ADDRESS_FORMAT_STRING block;
   * language is set only by the database constructor.
   */
  String country, language, addressFormatString = "";
  HashMap<String, ArrayList<Row>> sections = new HashMap<String, ArrayList<Row>>();

  public AddressFormatProfile(String country, Connection conn, String lang) throws SQLException
  {
    this(country, conn, lang, null);
  }

  /** Reads the profile tables of the given schema (quoted as the database quotes it), or the connection's own. */
  public AddressFormatProfile(String country, Connection conn, String lang, String schema) throws SQLException
  {
    this.country = country.toUpperCase();
    this.language = lang;
    // The schema name goes through Util.enquoteNameSQLName before it enters the SQL text; the
    // country code is always bound as a parameter.
    String prefix = schema == null ? "" : oracle.spatial.util.Util.enquoteNameSQLName(conn, schema) + ".";
    PreparedStatement ps = conn.prepareStatement(
      "SELECT address_format_string FROM " + prefix + "gc_parser_profileafs WHERE country_code=?");
    ps.setString(1, this.country);
    ResultSet rs = ps.executeQuery();
    // Only the first row is read.
    if (rs.next()) addressFormatString = rs.getString(1);
    rs.close();
    ps.close();
    ps = conn.prepareStatement("SELECT section_label, position, separateness, output_keyword, keywords FROM "
      + prefix + "gc_parser_profiles WHERE country_code=?");
    ps.setString(1, this.country);
    rs = ps.executeQuery();
    while (rs.next()) {
      Row r = new Row();
      r.position = rs.getInt(2);
      r.separateness = rs.getString(3);
      r.outputKeyword = rs.getString(4);
      Array a = rs.getArray(5);
      // A null keywords column gives a row with no keywords; each element goes through
      // String.valueOf, so a null element becomes "null".
      Object[] kws = a == null ? new Object[0] : (Object[]) a.getArray();
      r.keywords = new String[kws.length];
      for (int i = 0; i < kws.length; i++) r.keywords[i] = String.valueOf(kws[i]);
      // Labels are upper-cased but not checked against LABELS here, so any label in the table gets
      // its own section.
      rows(rs.getString(1).toUpperCase()).add(r);
    }
    rs.close();
    ps.close();
  }

  /** Reads the text form: blocks "LABEL =" then "{" rows "}", with raw text inside ADDRESS_FORMAT_STRING. */
  public AddressFormatProfile(String country, Reader text) throws IOException, ProfileValidatorException
  {
    this.country = country.toUpperCase();
    BufferedReader in = new BufferedReader(text);
    String line, prev = null, label = null;
    boolean open = false;
    StringBuilder afs = new StringBuilder();
    // n counts lines from 1 and prev trails line by one, both only for error messages.
    for (int n = 1; (line = in.readLine()) != null; n++, prev = line) {
      String t = line.trim();
      // The tests run in this order: "}" closes a block before it can be read as format text or a
      // row, so a format line that is just "}" cannot be stored.
      if (open && t.equals("}")) { open = false; label = null; }
      else if (open && label.equals("ADDRESS_FORMAT_STRING")) afs.append(afs.length() > 0 ? "\n" : "").append(line);
      else if (open) { if (t.length() > 0) rows(label).add(row(label, t, n, prev, line)); }
      else if (label != null && t.equals("{")) open = true;
      else if (label == null && t.endsWith("=")) {
        // "street_type_keyword =" becomes STREET_TYPE_KEYWORD; until "{" follows, any other
        // non-blank line falls through to "Line outside a section".
        label = t.substring(0, t.length() - 1).trim().toUpperCase();
        if (!label.equals("ADDRESS_FORMAT_STRING") && !Arrays.asList(LABELS).contains(label))
          throw new ProfileValidatorException("Unknown section label " + label, n, prev, line);
      }
      else if (t.length() > 0)
        throw new ProfileValidatorException("Line outside a section", n, prev, line);
    }
    // A label never opened, or a block never closed, fails at end of input with -1 as the line
    // number.
    if (open || label != null) throw new ProfileValidatorException("Section not closed", -1, prev, null);
    // Format lines keep their own spacing and are joined with newlines.
    addressFormatString = afs.toString();
  }

  private static Row row(String label, String t, int n, String prev, String line) throws ProfileValidatorException
  {
    String layout = LAYOUTS[Arrays.asList(LABELS).indexOf(label)];
    // The -1 limit keeps trailing empty columns, so "1, Y, ST," ends in an empty keyword.
    String[] cols = t.split(",\\s*", -1);
    // At least one keyword must follow the layout columns, except in PLACE_NAME_KEYWORD, where a
    // single column gives an output keyword with no keywords.
    if (cols.length <= layout.length() && !label.equals("PLACE_NAME_KEYWORD"))
      throw new ProfileValidatorException("Too few columns for " + label, n, prev, line);
    Row r = new Row();
    try {
      for (int i = 0; i < layout.length(); i++) {
        char c = layout.charAt(i);
        if (c == 'P') r.position = Integer.parseInt(cols[i].trim());
        else if (c == 'S') r.separateness = cols[i].trim();
        else r.outputKeyword = cols[i].trim();
      }
    }
    catch (NumberFormatException e) {
      throw new ProfileValidatorException("Position is not a number in " + label, n, prev, line);
    }
    // Keywords are the columns after the layout ones; min keeps the range valid when no keyword
    // follows.
    r.keywords = Arrays.copyOfRange(cols, Math.min(layout.length(), cols.length), cols.length);
    for (int i = 0; i < r.keywords.length; i++) r.keywords[i] = r.keywords[i].trim();
    return r;
  }

  ArrayList<Row> rows(String label)
  {
    ArrayList<Row> l = sections.get(label);
    if (l == null) sections.put(label, l = new ArrayList<Row>());
    return l;
  }
}
