package oracle.spatial.ws;

/**
 * The closing helpers of oracle.spatial.ws.common.Util under the name the WFS classes import.
 */
public class Util extends oracle.spatial.ws.common.Util {
}
