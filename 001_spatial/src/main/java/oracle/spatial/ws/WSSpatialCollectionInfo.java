package oracle.spatial.ws;

/**
 * Per-table information on spatial collection columns; only used as a type argument so far.
 */
public class WSSpatialCollectionInfo {
}
