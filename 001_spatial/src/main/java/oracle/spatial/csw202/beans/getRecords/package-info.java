/**
 * Binds this package to the CSW 2.0.2 namespace and fixes the prefixes used when marshalling, such
 * as csw, ogc, gml and gmd. With QUALIFIED element form, an XmlElement that gives no namespace
 * takes the namespace of its enclosing class's XmlType. So SortProperty's PropertyName and
 * SortOrder fall in the ogc namespace, while Query's ElementSetName falls in the CSW namespace.
 */
@XmlSchema(namespace = "http://www.opengis.net/cat/csw/2.0.2", xmlns = {@XmlNs(namespaceURI = "http://www.opengis.net/ows/2.0", prefix = "ows"),
        @XmlNs(namespaceURI = "http://www.opengis.net/ows", prefix = "ows"),
        @XmlNs(namespaceURI = "http://www.opengis.net/cat/csw/2.0.2", prefix = "csw"),
        @XmlNs(namespaceURI = "http://purl.org/dc/elements/1.1/", prefix = "dc"),
        @XmlNs(namespaceURI = "http://purl.org/dc/terms/", prefix = "dct"),
        @XmlNs(namespaceURI = "http://www.w3.org/1999/xlink", prefix = "xlink"),
        @XmlNs(namespaceURI = "http://www.opengis.net/swe/2.0", prefix = "swe"),
        @XmlNs(namespaceURI = "http://www.opengis.net/gml", prefix = "gml"),
        @XmlNs(namespaceURI = "http://www.opengis.net/ogc", prefix = "ogc"),
        @XmlNs(namespaceURI = "http://www.isotc211.org/2005/gco", prefix = "gco"),
        @XmlNs(namespaceURI = "http://www.isotc211.org/2005/gmd", prefix = "gmd"),
        @XmlNs(namespaceURI = "http://www.isotc211.org/2005/srv", prefix = "srv")}, elementFormDefault = XmlNsForm.QUALIFIED)
package oracle.spatial.csw202.beans.getRecords;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
