package oracle.spatial.wcs.beans;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Base type of the WCS requests<br/><br/>
 * 
 * This class holds the service and version attributes common to all requests.
 * 
 */
public abstract class RequestBaseType {

    /** service identification */
    @XmlAttribute
    private String service;
    
    /** version identification */
	@XmlAttribute
    private String version;

}
