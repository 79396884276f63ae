/*
 * Binds a WCS 2.0 DescribeCoverage XML request through JAXB: the root element and its CoverageId
 * children in the wcs/2.0 namespace map directly onto fields, and getRequestProcessor passes the
 * request to DescribeCoverageProcessorV200.
 */
package oracle.spatial.wcs.beans.describeCoverage;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import oracle.spatial.wcs.beans.RequestBaseType;
import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.process.Processor;
import oracle.spatial.wcs.process.describeCoverage.DescribeCoverageProcessorV200;

@XmlRootElement(name = "DescribeCoverage", namespace = "http://www.opengis.net/wcs/2.0")
@XmlAccessorType(XmlAccessType.FIELD)
public class DescribeCoverageRequestV200 extends RequestBaseType implements WCSRequest {

    /**
     * With field access, JAXB takes the element name from the field name, so the capital C has to
     * match the XML element; each CoverageId element becomes one array entry.
     */
    @XmlElement(namespace = "http://www.opengis.net/wcs/2.0")
    private String[] CoverageId;

    /**
     * JAXB uses this no-argument constructor when unmarshalling.
     */
    public DescribeCoverageRequestV200() {
        super();
    }

    public DescribeCoverageRequestV200(String[] coverageIds) {
        super();
        this.CoverageId = coverageIds;
    }

    public String[] getCoverageIdArray() {
        return CoverageId;
    }
    
    @Override
    public Processor getRequestProcessor() {         
        return DescribeCoverageProcessorV200.getInstance();
    }
}
