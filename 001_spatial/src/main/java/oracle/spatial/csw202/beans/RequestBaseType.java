package oracle.spatial.csw202.beans;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Shared attributes of CSW requests. JAXB binds both fields as XML attributes, and this class has
 * no accessors for them.
 */
public abstract class RequestBaseType {
/*
 * In a KVP encoded request, this parameter shall be named SERVICE, and
 * in an XML encoded request this attribute shall be named service.
 * The value defined for CSW servers is "CSW".
 */
	@XmlAttribute
	private String service;
/*
 * This attribute or parameter specifies the version of the CSW
 * specification to which the request complies.
 * In a KVP encoded request, this parameter shall be named VERSION,
 * and in an XML encoded request this attribute shall be named version.
 */
	@XmlAttribute
	private String version;
}
