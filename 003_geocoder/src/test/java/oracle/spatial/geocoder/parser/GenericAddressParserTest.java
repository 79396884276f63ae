/*
 * Tests address parsing against a US profile kept in memory: AddressFormatProfile reads PROFILE, a
 * GenericAddressParser wraps it, and each case fills a GeocoderAddress, parses it in place and
 * checks the fields the parser set. Every parse() call builds a new parser from the same text, so
 * nothing carries over between the three addresses. The second test checks that profile text with
 * a stray line, or with an unknown section name, makes the AddressFormatProfile constructor throw
 * ProfileValidatorException.
 */
package oracle.spatial.geocoder.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import oracle.spatial.geocoder.common.GeocoderAddress;

import org.junit.jupiter.api.Test;

/** The parser on a US profile in the text form ExtractParserProfile writes. */
public class GenericAddressParserTest
{
  /**
   * Each section is a name, " =", and its rows between braces, with a blank line after the closing
   * brace. The assertions below rely on N mapping to NORTH, ST to STREET, and IL and NY naming
   * regions.
   */
  static final String PROFILE = "COUNTRY_NAME =\n{\nUS, USA, UNITED STATES\n}\n\n"
    + "ADDRESS_FORMAT_STRING = \n{\n[HOUSE_NUMBER] [STREET]\n[BUILTUP_AREA] [REGION] [POSTAL_CODE]\n}\n\n"
    + "STREET_TYPE_KEYWORD =\n{\n2, S, ST, ST, STR, STREET\n}\n\n"
    + "SECOND_UNIT_KEYWORD =\n{\n1, APT, APT, APARTMENT\n}\n\n"
    + "STREET_PREFIX_KEYWORD =\n{\nN, NORTH\n}\n\n"
    + "PO_BOX_KEYWORD =\n{\nPO BOX, PO BOX\n}\n\n"
    + "REGION_LIST =\n{\nIL, IL, ILLINOIS\nNY, NY, NEW YORK\n}\n\n";

  static GenericAddressParser parser() throws Exception
  {
    return new GenericAddressParser(new AddressFormatProfile("US", new StringReader(PROFILE)));
  }

  @Test
  void splitsUnformattedUSAddress() throws Exception
  {
    GeocoderAddress a = new GeocoderAddress();
    // Two free-text lines. The expected fields show tokens coming back upper-cased (n becomes N,
    // Main becomes MAIN) and the ZIP+4 value 62701-1234 split into postalCode 62701 and
    // postalAddonCode 1234.
    a.unformattedAddressLines = new String[] {"123 n Main Street apt 4", "Springfield New York 62701-1234"};
    parser().parse(a);
    assertEquals("123", a.houseNumber);
    assertEquals("N", a.streetPrefix);
    assertEquals("NORTH", a.fullStreetPrefix);
    assertEquals("MAIN", a.baseName);
    assertEquals("ST", a.streetType);
    assertEquals("STREET", a.fullStreetType);
    assertFalse(a.streetTypeBefore);
    assertEquals("APT 4", a.secUnit);
    assertEquals("SPRINGFIELD", a.builtUpArea);
    assertEquals("NEW YORK", a.order1);
    assertEquals("62701", a.postalCode);
    assertEquals("1234", a.postalAddonCode);
    assertFalse(a.order1Unknown);

    GeocoderAddress one = new GeocoderAddress();
    // The PO box and the city share one line, separated by a comma, and the country name sits on
    // its own line.
    one.unformattedAddressLines = new String[] {"PO BOX 77, SPRINGFIELD IL 62701", "USA"};
    parser().parse(one);
    assertEquals("77", one.poBox);
    assertEquals("SPRINGFIELD", one.builtUpArea);
    assertEquals("IL", one.order1);

    // Fields that are already split, rather than unformatted lines. Oz is not in REGION_LIST, so
    // order1Unknown is set, while the street is still broken into its parts.
    GeocoderAddress form = new GeocoderAddress();
    form.street = "Main St";
    form.order1 = "Oz";
    parser().parse(form);
    assertEquals("MAIN", form.baseName);
    assertTrue(form.order1Unknown);
    // The region lookup ignores case: illinois resolves to IL.
    assertEquals("IL", parser().getAddressFormat().getRegionAbbr("illinois"));
  }

  @Test
  void rejectsMalformedProfile()
  {
    // The first text has a line outside any braced block; the second names a section the profile
    // does not know.
    assertThrows(ProfileValidatorException.class,
      () -> new AddressFormatProfile("US", new StringReader("REGION_LIST =\n{\nIL, ILLINOIS\n}\nstray line\n")));
    assertThrows(ProfileValidatorException.class,
      () -> new AddressFormatProfile("US", new StringReader("NO_SUCH_SECTION =\n{\n}\n")));
  }
}
