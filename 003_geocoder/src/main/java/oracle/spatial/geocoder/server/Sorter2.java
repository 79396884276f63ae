package oracle.spatial.geocoder.server;

import java.util.ArrayList;

/**
 * Hands out results by ascending match code. Each one is inserted after every result it does not sort
 * before by ScoreComparator2, which never answers "equal", so Collections.sort is not used.
 */
class Sorter2
{
  private final ArrayList sorted = new ArrayList();
  private int next = 0;

  Sorter2(ArrayList results)
  {
    ScoreComparator2 cmp = new ScoreComparator2();
    for (Object o : results) {
      int i = 0;
      while (i < sorted.size() && cmp.compare(sorted.get(i), o) < 0) i++;
      sorted.add(i, o);
    }
  }

  boolean hasNext() { return next < sorted.size(); }

  Object getNext() { return sorted.get(next++); }
}
