/*
 * Orders candidates of one kind (addresses, roads, intersections or points of interest) by their
 * matchCode field, so that after sorting the lowest code comes first. Each branch uses explicit
 * comparisons instead of subtraction, so the result is always -1, 0 or 1. A pair whose two objects
 * are of different kinds, or of none of these kinds, goes to the final branch and throws.
 */
package oracle.spatial.geocoder.server;

import java.util.Comparator;

import oracle.spatial.geocoder.common.GeocoderAddress;

/**
 * Orders results by matchCode, ascending. Equal codes return 0. Mixed or unsupported
 * types throw ClassCastException.
 */
class ScoreComparator2 implements Comparator 
{
  public int compare(Object o1, Object o2)
  {

    // Both objects must be of the same kind; checking only o1 is not enough.
    if (o1 instanceof GeocoderAddress && o2 instanceof GeocoderAddress)
    {
      GeocoderAddress ga1 = (GeocoderAddress) o1;
      GeocoderAddress ga2 = (GeocoderAddress) o2;
      if (ga1.matchCode > ga2.matchCode)
      {
        return 1;
      }
      else if (ga1.matchCode < ga2.matchCode)
      {
        return -1;
      }
      else
      {
        return 0;
      }
    }
    else if (o1 instanceof Road && o2 instanceof Road)
    {
      Road r1 = (Road) o1;
      Road r2 = (Road) o2;
      if (r1.matchCode > r2.matchCode)
      {
        return 1;
      }
      else if (r1.matchCode < r2.matchCode)
      {
        return -1;
      }
      else
      {
        return 0;
      }
    }
    else if (o1 instanceof Intersection && o2 instanceof Intersection)
    {
      Intersection i1 = (Intersection) o1;
      Intersection i2 = (Intersection) o2;
      if (i1.matchCode > i2.matchCode)
      {
        return 1;
      }
      else if (i1.matchCode < i2.matchCode)
      {
        return -1;
      }
      else
      {
        return 0;
      }
    }
    else if (o1 instanceof POI && o2 instanceof POI)
    {
      POI i1 = (POI) o1;
      POI i2 = (POI) o2;
      if (i1.matchCode > i2.matchCode)
      {
        return 1;
      }
      else if (i1.matchCode < i2.matchCode)
      {
        return -1;
      }
      else
      {
        return 0;
      }
    }
    else
    {
      throw new ClassCastException("Only GeocoderAddress and Road and Intersection" +
                                   " Objects are supported for sorting!");
    }
  }
}
