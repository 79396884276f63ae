/*
 * Checks how setHNPercentAndSideOnRoad places a house number on a road segment. segment() builds a
 * Road with null arguments and fixed ranges, and each case then reads back the side, the percent
 * along the range and the stored numbers.
 */
package oracle.spatial.geocoder.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The side and percent of a house number on a segment numbered 100-198 even left, 101-199 odd right. */
public class HouseNumberHelperTest
{
  /**
   * Left runs 100 to 198 and right 101 to 199, both spanning 98. The two schemes are stored as
   * given.
   */
  static Road segment(String leftScheme, String rightScheme)
  {
    Road r = new Road(null, (oracle.spatial.geocoder.parser.AddressFormat) null);
    r.leftStartHouseNumber = 100;
    r.leftEndHouseNumber = 198;
    r.rightStartHouseNumber = 101;
    r.rightEndHouseNumber = 199;
    r.leftAddressScheme = leftScheme;
    r.rightAddressScheme = rightScheme;
    return r;
  }

  @Test
  void placesNumberBySideAndParity()
  {
    Road odd = segment("E", "O");
    HouseNumberHelper.setHNPercentAndSideOnRoad(123, "A", odd);
    assertEquals('R', odd.side);
    // 123 falls on the right side, so percent is (123 - 101) / (199 - 101) = 22/98.
    assertEquals(22.0 / 98, odd.percent, 1e-9);
    assertEquals(123, odd.houseNumber);
    assertEquals("A", odd.houseNumber2);

    Road even = segment("E", "O");
    HouseNumberHelper.setHNPercentAndSideOnRoad(150, null, even);
    assertEquals('L', even.side);
    // 150 falls on the left side: (150 - 100) / 98 = 50/98.
    assertEquals(50.0 / 98, even.percent, 1e-9);

    Road reversed = segment("E", "O");
    reversed.leftStartHouseNumber = 198;
    reversed.leftEndHouseNumber = 100;
    HouseNumberHelper.setHNPercentAndSideOnRoad(198, null, reversed);
    // With the left range reversed to run 198 down to 100, 198 is its start, so percent is 0.
    assertEquals(0.0, reversed.percent, 1e-9);

    Road outside = segment("E", "O");
    HouseNumberHelper.setHNPercentAndSideOnRoad(500, null, outside);
    // 500 lies outside both ranges, and percent comes back as -1.
    assertEquals(-1, outside.percent, 1e-9);
  }
}
