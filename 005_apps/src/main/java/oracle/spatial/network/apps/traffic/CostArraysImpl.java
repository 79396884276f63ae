package oracle.spatial.network.apps.traffic;

import java.io.Serializable;

/**
 * The index and value arrays of one day pattern, as the temporal user data readers load them.
 */
public class CostArraysImpl implements CostArrays, Serializable {
  private short[] indexArray;
  private short[] valuesArray;

  public CostArraysImpl(short[] index, short[] values) {
    // The arrays are kept as given, not copied, so the caller's later changes show through the
    // getters.
    indexArray = index;
    valuesArray = values;
  }

  public short[] getIndexArray() {
    return indexArray;
  }

  public short[] getValuesArray() {
    return valuesArray;
  }
}
