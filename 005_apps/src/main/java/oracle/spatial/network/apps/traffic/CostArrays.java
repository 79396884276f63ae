package oracle.spatial.network.apps.traffic;

/**
 * A day's time-dependent values of a link: the interval indexes and the value that holds from each.
 */
public interface CostArrays {
  /**
   * Values are shorts, so indexes and values must fit in -32768..32767.
   */
  short[] getIndexArray();

  short[] getValuesArray();
}
