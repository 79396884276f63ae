/*
 * Holds a CSW 2.0.2 Constraint for JAXB. Because of the lax any-element mapping, each child
 * element is kept in elementList as a bound object when its class is known to the JAXB context, or
 * as a DOM element otherwise. The version attribute is kept as a string.
 */
package oracle.spatial.csw202.beans.getRecords;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Constraint", namespace = GetRecordsRequestV202.CSW_2_0_2)
public class Constraint {
	
	private static final String CQLTEXT_ERROR = "Unsupported CQLTEXT Constraint";
	
	/**
	 * Arbitrary filter expressions may be included in a constraint element; any child
	 * elements of the constraint are kept in elementList.
	 */

	@XmlAnyElement(lax = true)
    private List<Object> elementList;
    /**
     * The required flag only shapes a generated schema; JAXB does not enforce it when
     * unmarshalling, so version can still be null.
     */
    @XmlAttribute(required = true)
    protected String version;
    
	public List<Object> getElementList() {
		return this.elementList;
	}
	public String getVersion() {
		return this.version;
	}
	
	public Constraint() {}
	public Constraint(List<Object> elementList) {
		this.elementList = elementList;
	}
	
	
	public void setElementList(List<Object> list){
		this.elementList = list;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
}
