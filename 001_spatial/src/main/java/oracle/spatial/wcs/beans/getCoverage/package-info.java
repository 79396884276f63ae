/**
 * Puts the request's elements in the wcs namespace and fixes the namespace prefixes used in
 * output, as in the describeCoverage package.
 */
@XmlSchema(namespace = "http://www.opengis.net/wcs/2.0", xmlns = {@XmlNs(namespaceURI = "http://www.opengis.net/ows/1.1", prefix = "ows"),
        @XmlNs(namespaceURI = "http://www.opengis.net/wcs/2.0", prefix = "wcs"),
        @XmlNs(namespaceURI = "http://www.w3.org/1999/xlink", prefix = "xlink"),
        @XmlNs(namespaceURI = "http://www.opengis.net/swe/2.0", prefix = "swe"),
        @XmlNs(namespaceURI = "http://www.opengis.net/gmlcov/1.0", prefix = "gmlcov"),
        @XmlNs(namespaceURI = "http://www.opengis.net/gml/3.2", prefix = "gml")}, elementFormDefault = XmlNsForm.QUALIFIED)
package oracle.spatial.wcs.beans.getCoverage;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
