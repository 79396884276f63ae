/**
 * Sets the WCS 2.0 namespace as the default for this package's JAXB types and makes local elements
 * namespace-qualified. It also declares preferred prefixes (ows, wcs, xlink, swe, gmlcov, wcscrs,
 * int, gml) for the namespaces the capabilities beans write.
 */
@XmlSchema(namespace = "http://www.opengis.net/wcs/2.0", xmlns = {@XmlNs(namespaceURI = "http://www.opengis.net/ows/2.0", prefix = "ows"),
        @XmlNs(namespaceURI = "http://www.opengis.net/wcs/2.0", prefix = "wcs"),
        @XmlNs(namespaceURI = "http://www.w3.org/1999/xlink", prefix = "xlink"),
        @XmlNs(namespaceURI = "http://www.opengis.net/swe/2.0", prefix = "swe"),
        @XmlNs(namespaceURI = "http://www.opengis.net/gmlcov/1.0", prefix = "gmlcov"),
        @XmlNs(namespaceURI = "http://www.opengis.net/wcs/service-extension/crs/1.0", prefix = "wcscrs"),
        @XmlNs(namespaceURI = "http://schemas.opengis.net/wcs/interpolation/1.0", prefix = "int"),
        @XmlNs(namespaceURI = "http://www.opengis.net/gml/3.2", prefix = "gml")}, elementFormDefault = XmlNsForm.QUALIFIED)
package oracle.spatial.wcs.beans.getCapabilities;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
