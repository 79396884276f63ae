/*
 * Turns the input_location element of a request into a GeocoderAddress, and turns geocoder results
 * back into a geocode_response string. createGCAddrFromLocationNode reads one form only: a point
 * when both x and y are present, otherwise the first of unformatted, gen_form or gdf_form inside
 * input_address. Output takes two steps: toTree builds ordered maps per geocode with absent values
 * dropped, and reverse writes that tree as XML with every attribute value escaped.
 */
package oracle.spatial.geocoder.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import oracle.spatial.geocoder.client.HttpClientGeocoder;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a geocode_request's input_location into a GeocoderAddress and writes results as a
 * geocode_response.
 */
public class XMLHelper4Geocoder
{
  /**
   * Reads an input_location: a point (x, y, optional srid) or an input_address in the unformatted,
   * gen_form or gdf_form form. time_zone="true" asks for the results' time zones.
   */
  public static GeocoderAddress createGCAddrFromLocationNode(XMLNode node) throws XSLException
  {
    Element loc = (Element) node;
    GeocoderAddress a = new GeocoderAddress();
    String v = attr(loc, "id");
    // Long.parseLong throws NumberFormatException out of this method for an id that is not a
    // number.
    if (v != null) a.id = Long.parseLong(v.trim());
    a.country = attr(loc, "country");
    // Only "true" in any case sets the flag; a missing attribute gives false.
    a.timeZoneRequired = "true".equalsIgnoreCase(attr(loc, "time_zone"));
    a.matchMode = new MatchMode("DEFAULT");
    // A point needs both x and y; with only one of them the element is read as an address instead.
    if (attr(loc, "x") != null && attr(loc, "y") != null) {
      double x = Double.parseDouble(attr(loc, "x")), y = Double.parseDouble(attr(loc, "y"));
      String srid = attr(loc, "srid");
      // Without srid the array holds two entries and a.srid stays 0.
      if (srid == null) a.coordinates = new double[] {x, y};
      else {
        a.srid = Integer.parseInt(srid.trim());
        a.coordinates = new double[] {x, y, a.srid};
      }
      // Returning here means any input_address next to the point is ignored.
      return a;
    }
    Element in = child(loc, "input_address");
    // Without input_address the result has only id, country and flags, which isEmpty reports as
    // empty.
    if (in == null) return a;
    if (attr(in, "match_mode") != null) a.matchMode = new MatchMode(attr(in, "match_mode").toUpperCase());
    Element f;
    // The forms are tried in this order and only the first one found is read, so an input_address
    // holding both unformatted and gen_form is read as unformatted.
    if ((f = child(in, "unformatted")) != null) {
      // A country on the form replaces the one read from input_location.
      if (attr(f, "country") != null) a.country = attr(f, "country");
      ArrayList<String> lines = new ArrayList<String>();
      // Only direct address_line children count, in document order; DOM getAttribute gives "" for
      // a line without a value, and that empty line is kept.
      for (Node n = f.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element && "address_line".equals(name(n)))
          lines.add(((Element) n).getAttribute("value"));
      a.unformattedAddressLines = lines.toArray(new String[0]);
    }
    else if ((f = child(in, "gen_form")) != null) {
      a.street = attr(f, "street");
      a.intersectStreet = attr(f, "intersecting_street");
      a.subArea = attr(f, "sub_area");
      // gen_form calls it city and region; they land in builtUpArea and order1, the same fields
      // gdf_form fills.
      a.builtUpArea = attr(f, "city");
      a.order1 = attr(f, "region");
      a.postalCode = attr(f, "postal_code");
      if (attr(f, "country") != null) a.country = attr(f, "country");
    }
    else if ((f = child(in, "gdf_form")) != null) {
      a.street = attr(f, "street");
      a.intersectStreet = attr(f, "intersecting_street");
      a.builtUpArea = attr(f, "builtup_area");
      a.subArea = attr(f, "sub_area");
      a.order1 = attr(f, "order1_area");
      a.postalCode = attr(f, "postal_code");
      if (attr(f, "country") != null) a.country = attr(f, "country");
    }
    return a;
  }

  /**
   * The response tree shared by the XML and JSON forms: one entry per geocode, holding "id" and
   * "matches", each match its attributes and "output_address".
   */
  public static ArrayList<LinkedHashMap<String, Object>> toTree(ArrayList results)
  {
    ArrayList<LinkedHashMap<String, Object>> geocodes = new ArrayList<LinkedHashMap<String, Object>>();
    if (results == null) return geocodes;
    ArrayList lists = new ArrayList();
    // Only the first element decides the shape, so an empty list becomes one geocode with no
    // matches.
    if (results.size() > 0 && results.get(0) instanceof ArrayList) lists = results;
    else lists.add(results);
    for (Object o : lists) {
      ArrayList list = (ArrayList) o;
      LinkedHashMap<String, Object> g = new LinkedHashMap<String, Object>();
      // An empty list gets id 0; otherwise the first address's id stands for the whole list.
      g.put("id", list.isEmpty() ? 0L : ((GeocoderAddress) list.get(0)).id);
      ArrayList<LinkedHashMap<String, Object>> matches = new ArrayList<LinkedHashMap<String, Object>>();
      for (Object ao : list) {
        GeocoderAddress a = (GeocoderAddress) ao;
        // Addresses without coordinates are left out of matches, though the first one still
        // supplies the id.
        if (a.coordinates == null) continue;
        LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("longitude", a.coordinates[0]);
        m.put("latitude", a.coordinates[1]);
        m.put("match_code", a.matchCode);
        m.put("error_message", a.getMatchVector());
        // The vector is written under both names, error_message and match_vector.
        m.put("match_vector", a.getMatchVector());
        m.put("srid", a.srid);
        LinkedHashMap<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("name", a.name);
        out.put("house_number", a.houseNumber);
        out.put("street", a.street);
        out.put("settlement", a.settlement);
        out.put("builtup_area", a.builtUpArea);
        out.put("municipality", a.municipality);
        out.put("order1_area", a.order1);
        out.put("sub_area", a.subArea);
        out.put("postal_code", a.postalCode);
        out.put("side", a.side == 0 ? null : String.valueOf(a.side));
        out.put("country", a.country);
        out.put("edge_id", a.edgeId);
        out.put("percent", a.percent);
        out.put("time_zone", a.timeZone);
        out.put("time_zone_offset", a.timeZoneOffset);
        while (out.values().remove(null));
        m.put("output_address", out);
        while (m.values().remove(null));
        matches.add(m);
      }
      g.put("matches", matches);
      geocodes.add(g);
    }
    return geocodes;
  }

  /** Writes the results (a list of addresses, or a list of such lists) as a geocode_response. */
  public static String reverse(ArrayList results)
  {
    StringBuilder sb = new StringBuilder("<geocode_response>");
    for (LinkedHashMap<String, Object> g : toTree(results)) {
      sb.append("<geocode id=\"").append(g.get("id")).append("\">");
      for (Object mo : (ArrayList) g.get("matches")) {
        LinkedHashMap<String, Object> m = (LinkedHashMap<String, Object>) mo;
        sb.append("<match");
        for (java.util.Map.Entry<String, Object> e : m.entrySet())
          if (!(e.getValue() instanceof LinkedHashMap)) sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
        sb.append("><output_address");
        for (java.util.Map.Entry<String, Object> e : ((LinkedHashMap<String, Object>) m.get("output_address")).entrySet())
          sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
        sb.append("/></match>");
      }
      sb.append("</geocode>");
    }
    return sb.append("</geocode_response>").toString();
  }

  public static String UTFEncode(String s) { return HttpClientGeocoder.UTFEncode(s); }

  static String escape(Object o)
  {
    // & must be replaced first; done later, it would turn the &lt; already written into &amp;lt;.
    return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
  }

  private static String attr(Element e, String name)
  {
    String v = e.getAttribute(name);
    // An empty value counts as missing, and DOM getAttribute also returns "" for an absent
    // attribute, so x="" and no x are read alike.
    return v == null || v.length() == 0 ? null : v;
  }

  /**
   * Uses the local name when the node was built namespace-aware, else the node name with any
   * prefix.
   */
  private static String name(Node n) { return n.getLocalName() != null ? n.getLocalName() : n.getNodeName(); }

  private static Element child(Element e, String name)
  {
    // Searches direct children only and returns the first match.
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && name.equals(name(n))) return (Element) n;
    return null;
  }
}
