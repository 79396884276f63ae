package oracle.spatial.geocoder.server;

import java.util.ArrayList;

/** Hands out roads by descending match score; roads of equal score keep their order. */
class Sorter
{
  private final ArrayList sorted;
  private int next = 0;

  Sorter(ArrayList roads)
  {
    // Sorting a copy leaves the caller's list in its order.
    sorted = new ArrayList(roads);
    // List.sort is stable, so equal scores keep their input order; comparing b to a gives
    // descending order.
    sorted.sort((a, b) -> Integer.compare(((Road) b).matchScore, ((Road) a).matchScore));
  }

  boolean hasNext() { return next < sorted.size(); }

  Object getNext() { return sorted.get(next++); }
}
