package oracle.spatial.csw202.beans;

/**
 * Marker interface for CSW responses.
 */
public interface CSWResponse {

}
