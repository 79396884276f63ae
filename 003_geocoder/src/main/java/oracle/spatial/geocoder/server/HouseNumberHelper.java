package oracle.spatial.geocoder.server;

/**
 * Places a house number on a road segment: the side whose range holds it and how far along that
 * range it lies.
 */
class HouseNumberHelper
{
  /**
   * Sets the road's house number, its side ('L' or 'R') and percent (0..1 from the range's start).
   * When both sides hold the number, the side whose address scheme ('O' odd, 'E' even) fits its
   * parity is taken. When neither does, percent stays as it was (-1), and the caller drops the road.
   */
  static void setHNPercentAndSideOnRoad(int hn, String hnPart2, Road road)
  {
    road.houseNumber = hn;
    road.houseNumber2 = hnPart2;
    boolean left = holds(hn, road.leftStartHouseNumber, road.leftEndHouseNumber);
    boolean right = holds(hn, road.rightStartHouseNumber, road.rightEndHouseNumber);
    // Left wins when it fits its scheme, or when neither side fits; right is taken only when it
    // alone fits.
    if (left && right)
      left = fits(hn, road.leftAddressScheme) || !fits(hn, road.rightAddressScheme);
    else if (!left && !right)
      return;
    int start = left ? road.leftStartHouseNumber : road.rightStartHouseNumber;
    int end = left ? road.leftEndHouseNumber : road.rightEndHouseNumber;
    road.side = left ? 'L' : 'R';
    // Equal ends give the middle, 0.5. For a range 100..198 and number 122: 22 / 98 ≈ 0.2245. A
    // descending range gives the same fraction, since both differences are negative.
    road.percent = start == end ? 0.5 : (double) (hn - start) / (end - start);
  }

  private static boolean holds(int hn, int start, int end)
  {
    // Ranges may run in either direction.
    return (start <= hn && hn <= end) || (end <= hn && hn <= start);
  }

  private static boolean fits(int hn, String scheme)
  {
    if ("O".equals(scheme)) return hn % 2 != 0;
    if ("E".equals(scheme)) return hn % 2 == 0;
    // Any other scheme, null included, accepts both parities.
    return true;
  }
}
