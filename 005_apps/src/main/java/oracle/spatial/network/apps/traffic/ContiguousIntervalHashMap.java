package oracle.spatial.network.apps.traffic;

import java.util.HashMap;

/**
 * A link's costs by contiguous time interval; only used as a type.
 */
class ContiguousIntervalHashMap extends HashMap<Object, Object> {
}
