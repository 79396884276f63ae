/*
 * Maps an OGC SortBy element: an ordered list of SortProperty entries, each a property name with
 * an optional sort order. The list is built either whole through the constructor or one entry at a
 * time through addSortProperty, and it keeps insertion order, which gives the sort key priority.
 */
package oracle.spatial.csw202.beans.getRecords;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <!-- OGC service-independent parameter, version 2.0.0 --> <!--
 * <xsd:complexType name="SortByType"> <xsd:sequence> <xsd:element
 * name="SortProperty" type="ogc:SortPropertyType" maxOccurs="unbounded"/>
 * </xsd:sequence> </!--xsd:complexType-->
 * <!--
 * <xsd:complexType name="SortPropertyType">
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="SortBy", namespace="http://www.opengis.net/ogc")
public class SortBy {

	/**
	 * The field stays null until it is set or added to. In that state getSortProperty returns
	 * null, not an empty list, so callers must check for it.
	 */
	@XmlElement(name="SortProperty", required=true)
	protected List<SortProperty> sortProperty;
	
	public List<SortProperty> getSortProperty() {
		return this.sortProperty;
	}
	
	
	public SortBy() {}
	/**
	 * The given list is stored as is, so any later addSortProperty calls append to the caller's
	 * own list.
	 */
	public SortBy(List<SortBy.SortProperty> sortProperty) {
		this.sortProperty = sortProperty;
	}
	
	/**
	 * Creates the list on the first add and then appends, so duplicate properties are kept. Adding
	 * name then date means results sort by name first.
	 */
	public void addSortProperty(SortBy.SortProperty sp){
		if(this.sortProperty == null)
			this.sortProperty = new ArrayList<SortBy.SortProperty>();
		this.sortProperty.add(sp);
	}
	
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name="SortProperty", namespace="http://www.opengis.net/ogc")
	public static class SortProperty {
		
		
		@XmlElement(name="PropertyName", required=true)
		protected String propertyName;
		
		/**
		 * The order is a free string that is never checked here, and it may be null when the
		 * element is absent.
		 */
		@XmlElement(name="SortOrder")
		protected String sortOrder;
		
		public SortProperty() {}
		public SortProperty(String propertyName, String sortOrder) {
			this.propertyName = propertyName;
			this.sortOrder = sortOrder;
		}
		
		
		public String getPropertyName() {
			return this.propertyName;
		}
		public String getSortOrder() {
			return this.sortOrder;
		}

	}
	
}
