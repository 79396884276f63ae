/*
 * Forms the GridCoverage root element of a get-coverage reply. It holds the inherited domain and
 * range sets, which marshal first, followed by a range type taken from the describe-coverage
 * beans. Each part is filled through its setter before marshalling.
 */
package oracle.spatial.wcs.beans.getCoverage;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.spatial.wcs.beans.WCSResponse;
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageResponseV200;

 @XmlRootElement(name="GridCoverage", namespace="http://www.opengis.net/gmlcov/1.0")
 @XmlAccessorType(XmlAccessType.FIELD)
 @XmlType(namespace="http://www.opengis.net/gml/3.2")
 public class GetCoverageResponseV200 extends AbstractCoverageType  implements WCSResponse
{
    private DescribeCoverageResponseV200.RangeType rangeType; 
    public void setRangeType(DescribeCoverageResponseV200.RangeType rangeType)
    {
        this.rangeType = rangeType ;
    }
}
