/**
 * These prefixes are declared once for the package, so output uses csw:, ows:, ogc:, gml: and
 * xlink:. QUALIFIED puts a namespace on every local element.
 */
@XmlSchema(namespace = "http://www.opengis.net/cat/csw/2.0.2", xmlns = {@XmlNs(namespaceURI = "http://www.opengis.net/cat/csw/2.0.2", prefix = "csw"),
        @XmlNs(namespaceURI = "http://www.opengis.net/ows/2.0", prefix = "ows"),
        @XmlNs(namespaceURI = "http://www.opengis.net/ogc", prefix = "ogc"),
        @XmlNs(namespaceURI = "http://www.opengis.net/gml", prefix = "gml"),
        @XmlNs(namespaceURI = "http://www.w3.org/1999/xlink", prefix = "xlink")}, elementFormDefault = XmlNsForm.QUALIFIED)
package oracle.spatial.csw202.beans.getCapabilities;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
