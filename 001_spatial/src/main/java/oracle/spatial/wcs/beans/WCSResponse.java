package oracle.spatial.wcs.beans;

/**
 * Service response data<br/><br/>
 * 
 * Currently is only a place holder for all possible WCS response objects.
 * 
 */
public interface WCSResponse {
}
