/*
 * Parses a GeocoderAddress in place, looking words up in the country's profile through
 * AddressFormat. parse upper-cases the form fields, then either splits unformatted lines, taking
 * the last kept line as the last line and the first as the street, or parses the street field
 * alone; after that it flags an unknown region and looks for a PO box. parseStreet takes parts off
 * the street's word list in a fixed order: house number, second unit, prefix, suffix, street type,
 * then an in-line type joined to the last word, and what remains is the base name.
 */
package oracle.spatial.geocoder.parser;

import java.util.ArrayList;
import java.util.Arrays;

import oracle.spatial.geocoder.common.GeocoderAddress;

/**
 * The parser driven by a country's profile: splits address lines into street, city, region and
 * postal code, and a street into house number, prefix, base name, type and suffix. All text is
 * upper-cased, the form the data is matched in.
 */
public class GenericAddressParser implements AddressParser
{
  AddressFormat format;

  public GenericAddressParser(AddressFormatProfile profile) { format = new AddressFormat(profile); }

  public AddressFormat getAddressFormat() { return format; }

  public static String replaceHyphenWithSpace(String s) { return s == null ? null : s.replace('-', ' '); }

  public void parse(GeocoderAddress a)
  {
    // Upper-casing every form field here means a gen_form address and a parsed one hold their
    // parts in the same case.
    a.name = up(a.name); a.street = up(a.street); a.intersectStreet = up(a.intersectStreet);
    a.builtUpArea = up(a.builtUpArea); a.subArea = up(a.subArea); a.settlement = up(a.settlement);
    a.municipality = up(a.municipality); a.order1 = up(a.order1); a.postalCode = up(a.postalCode);
    if (a.unformattedAddressLines != null) {
      String[][] tokens = AddressTokenizer.getAddressTokens(a.unformattedAddressLines, format);
      ArrayList<ArrayList<String>> lines = new ArrayList<ArrayList<String>>();
      // The last token line is skipped, and empty tokens and lines with no tokens are dropped.
      for (int i = 0; tokens != null && i < tokens.length - 1; i++) { // the last line holds the country
        ArrayList<String> l = new ArrayList<String>();
        if (tokens[i] != null) for (String t : tokens[i]) if (t.length() > 0) l.add(t);
        if (l.size() > 0) lines.add(l);
      }
      // A single line holding a "," token is split at its first comma, so "12 MAIN ST ,
      // SPRINGFIELD IL" becomes a street line and a last line.
      if (lines.size() == 1 && lines.get(0).contains(",")) {
        ArrayList<String> l = lines.get(0);
        int comma = l.indexOf(",");
        lines.set(0, new ArrayList<String>(l.subList(0, comma)));
        lines.add(new ArrayList<String>(l.subList(comma + 1, l.size())));
      }
      if (lines.size() > 0) {
        // A lone line is read only as a last line, giving no street.
        parseLastLine(a, words(lines.get(lines.size() - 1)));
        if (lines.size() > 1) {
          // Only the first line becomes the street; lines between the first and the last are not
          // read.
          a.street = join(words(lines.get(0)));
          parseStreet(a);
        }
      }
    }
    else if (!blank(a.street))
      parseStreet(a);
    // Set for a region from the form or the last line that matches no REGION_LIST row.
    if (!blank(a.order1) && format.find("REGION_LIST", a.order1) == null)
      a.order1Unknown = true;
    if (!blank(a.street)) {
      ArrayList<String> t = words(a.street);
      // For each start word the longest run that matches a PO_BOX_KEYWORD row and is followed by
      // an all-digit word wins, and the first hit ends the method: with keyword "P O BOX", "P O
      // BOX 123" gives poBox 123; n stops one word short, so i + n stays in range.
      for (int i = 0; i < t.size(); i++)
        for (int n = t.size() - i - 1; n >= 1; n--)
          if (format.find("PO_BOX_KEYWORD", join(t.subList(i, i + n))) != null && t.get(i + n).matches("\\d+")) {
            a.poBox = t.get(i + n);
            return;
          }
    }
  }

  /** The last line: postal code (the token with a digit, last or leading), region, then the city. */
  private void parseLastLine(GeocoderAddress a, ArrayList<String> t)
  {
    a.lastline = join(t);
    // The postal code is the last token if it holds a digit, else the first, else none;
    // "SPRINGFIELD IL 12345-6789" gives full code 12345-6789, code 12345 and addon 6789.
    int pc = t.isEmpty() ? -1 : hasDigit(t.get(t.size() - 1)) ? t.size() - 1 : hasDigit(t.get(0)) ? 0 : -1;
    if (pc >= 0) {
      String code = t.remove(pc);
      int dash = code.indexOf('-');
      a.fullPostalCode = code;
      a.postalCode = dash < 0 ? code : code.substring(0, dash);
      a.postalAddonCode = dash < 0 ? null : code.substring(dash + 1);
    }
    // Runs of trailing words are tried longest first, so a profile holding both "NEW YORK" and
    // "YORK" matches the longer one; the run is removed so the rest can be the city.
    for (int n = t.size(); n >= 1; n--) {
      String run = join(t.subList(t.size() - n, t.size()));
      if (format.find("REGION_LIST", run) != null) {
        a.order1 = run;
        t.subList(t.size() - n, t.size()).clear();
        break;
      }
    }
    // With nothing left, builtUpArea keeps whatever it held before.
    if (t.size() > 0) a.builtUpArea = join(t);
  }

  public void parseStreet(GeocoderAddress a)
  {
    // A blank street leaves every field unchanged.
    if (blank(a.street)) return;
    a.street = up(a.street).trim();
    ArrayList<String> t = words(a.street);
    String hn = null;
    // A house number is taken only when more than one word exists, first word before last, so "12"
    // alone becomes the base name.
    if (t.size() > 1 && hasDigit(t.get(0))) hn = t.remove(0);
    else if (t.size() > 1 && hasDigit(t.get(t.size() - 1))) hn = t.remove(t.size() - 1);
    if (hn != null) {
      a.fullHouseNumber = hn;
      // The house number is the leading digits ("12A" gives 12); with none, all digits are kept
      // ("A12B" gives 12).
      String lead = hn.replaceFirst("^(\\d*).*$", "$1");
      a.houseNumber = lead.length() > 0 ? lead : hn.replaceAll("\\D", "");
    }
    // The first second-unit keyword and the word after it become secUnit and are removed; a
    // keyword as the last word is not taken.
    for (int i = 0; i < t.size() - 1; i++)
      if (format.find("SECOND_UNIT_KEYWORD", t.get(i)) != null) {
        a.secUnit = t.get(i) + " " + t.get(i + 1);
        t.subList(i, i + 2).clear();
        break;
      }
    AddressFormatProfile.Row r;
    // Prefix and suffix come off only while two or more words remain, so at least one word is
    // always left; the row's first keyword is the short form and its longest the full one.
    if (t.size() > 1 && (r = format.find("STREET_PREFIX_KEYWORD", t.get(0))) != null) {
      t.remove(0);
      a.streetPrefix = r.keywords[0];
      a.fullStreetPrefix = longest(r.keywords);
    }
    if (t.size() > 1 && (r = format.find("STREET_SUFFIX_KEYWORD", t.get(t.size() - 1))) != null) {
      t.remove(t.size() - 1);
      a.streetSuffix = r.keywords[0];
      a.fullStreetSuffix = longest(r.keywords);
    }
    String type = null;
    // The last word is tried first, even as the only word; the first word only when more remain,
    // and then streetTypeBefore is set.
    if (t.size() > 0 && format.getStreetType(t.get(t.size() - 1)) != null)
      type = t.remove(t.size() - 1);
    else if (t.size() > 1 && format.getStreetType(t.get(0)) != null) {
      type = t.remove(0);
      a.streetTypeBefore = true;
    }
    if (type != null) {
      // streetType holds the row's output keyword, fullStreetType the word as written.
      a.streetType = format.getStreetType(type);
      a.fullStreetType = type;
    }
    else if (t.size() > 0) { // an in-line type joined to the name
      String last = t.get(t.size() - 1);
      // last is read once and the streetType guard keeps only the first matching keyword; the
      // length test leaves a non-empty stem, so a keyword "STRASSE" turns "HAUPTSTRASSE" into base
      // name HAUPT.
      for (AddressFormatProfile.Row row : format.rows("IN_LINE_STREET_TYPE_KEYWORD"))
        for (String k : row.keywords)
          if (k.length() > 0 && last.length() > k.length() && last.endsWith(k.toUpperCase()) && a.streetType == null) {
            t.set(t.size() - 1, last.substring(0, last.length() - k.length()));
            a.streetType = row.outputKeyword;
            a.fullStreetType = k.toUpperCase();
            a.streetTypeAttached = true;
          }
    }
    // When the type word was the only word, it stays as the base name, its output keyword moves to
    // candidateStreetType and the type fields are cleared.
    if (t.isEmpty() && type != null) {
      a.baseName = type;
      a.baseNameIsStreetType = true;
      a.candidateStreetType = a.streetType;
      a.streetType = a.fullStreetType = null;
      a.streetTypeBefore = false;
    }
    else a.baseName = join(t);
    a.origBaseName = a.baseName;
  }

  private static String longest(String[] kws)
  {
    // The first keyword wins ties.
    String l = kws[0];
    for (String k : kws) if (k.length() > l.length()) l = k;
    return l;
  }

  /**
   * Splits on whitespace and commas, so a comma never remains as a word.
   */
  private static ArrayList<String> words(String s) { return words(Arrays.asList(s.trim().split("[\\s,]+"))); }

  private static ArrayList<String> words(java.util.List<String> l)
  {
    ArrayList<String> w = new ArrayList<String>();
    for (String s : l) if (s.length() > 0 && !s.equals(",")) w.add(s);
    return w;
  }

  private static String join(java.util.List<String> l) { return String.join(" ", l); }

  private static boolean hasDigit(String s) { return s.matches(".*\\d.*"); }

  private static boolean blank(String s) { return s == null || s.trim().length() == 0; }

  private static String up(String s) { return s == null ? null : s.toUpperCase(); }
}
