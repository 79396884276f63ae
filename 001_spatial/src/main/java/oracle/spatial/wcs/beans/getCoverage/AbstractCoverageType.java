/*
 * Builds the GML coverage body used by coverage responses: a domain set reused from the
 * describe-coverage beans, and a range set whose data block holds the values as one tuple-list
 * string. Callers fill it through setDomainSet, setRangeSet and RangeSet.setTupleList, and JAXB
 * then marshals the fields directly under the GML namespace.
 */
package oracle.spatial.wcs.beans.getCoverage;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageResponseV200;

 @XmlRootElement(namespace="http://www.opengis.net/gml/3.2")
 @XmlAccessorType(XmlAccessType.FIELD)
 @XmlType(namespace="http://www.opengis.net/gml/3.2")
 public abstract class AbstractCoverageType extends DescribeCoverageResponseV200.AbstractFeatureType{
     /*<element name="domainSet" type="gml:DomainSetType"/>
 <element name="rangeSet" type="gml:RangeSetType"/>*/
     
     private DescribeCoverageResponseV200.DomainSet domainSet;
     /**
      * Both fields stay null until their setter runs, and JAXB leaves null fields out of the
      * output, so an unset range set yields no rangeSet element.
      */
     private RangeSet rangeSet ;
     
     public  void setDomainSet(DescribeCoverageResponseV200.DomainSet domainSet)
    {
        this.domainSet = domainSet;
    }
    public  void setRangeSet(RangeSet rangeSet)
    {
        this.rangeSet = rangeSet;
    }
    
    @XmlRootElement(namespace="http://www.opengis.net/gml/3.2")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace="http://www.opengis.net/gml/3.2")
    public static class RangeSet {
        /*<element name="DataBlock" type="gml:DataBlockType"/>*/
        @XmlElement(name="DataBlock")
        private DataBlock DataBlock_2 = new DataBlock();
        
        /**
         * The DataBlock is created together with the RangeSet, so this only replaces its tuple
         * list, and a second call overwrites the first. It can reach the private field because
         * both types are nested in the same outer class.
         */
        public void setTupleList(TupleList tupleList)
        {
            this.DataBlock_2.tupleList = tupleList;
        }
    }
    
    @XmlRootElement(namespace="http://www.opengis.net/gml/3.2")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace="http://www.opengis.net/gml/3.2")
    public static class DataBlock {
        private RangeParameters rangeParameters = new RangeParameters();
        private TupleList tupleList ;
        
        /**
         * Private, so only code inside AbstractCoverageType (here the RangeSet field initializer)
         * or JAXB can create one.
         */
        private DataBlock()
        {
            //xml
        }
    }
    
    
    @XmlRootElement(namespace="http://www.opengis.net/gml/3.2")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace="http://www.opengis.net/gml/3.2")
    public static class TupleList {
     
        /**
         * The tuples as a single text value. The cs, ts and decimal attributes are omitted when
         * null, and the public constructor leaves them null.
         */
        @XmlValue
        private String value ;
        @XmlAttribute
        private String cs ;
        @XmlAttribute
        private String ts ;
        @XmlAttribute
        private String decimal ;
     
        
        private TupleList()
        {
            //xml
        }
        public TupleList(String value)
        {
            this.value = value;
        }
    }
    
    @XmlRootElement(namespace="http://www.opengis.net/gml/3.2")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace="http://www.opengis.net/gml/3.2")
    public static class RangeParameters{
        @XmlAttribute
        private String owns;
        private RangeParameters()
        {
            
        }
    }
    
    

}
