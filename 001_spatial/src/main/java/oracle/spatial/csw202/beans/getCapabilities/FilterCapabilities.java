/*
 * Models the filter-capabilities part of a GetCapabilities response as a JAXB tree that is built
 * and written; none of its types has getters. A caller builds it bottom-up: it creates the leaf
 * operator lists, wraps them through the public constructors, and passes the root to
 * GetCapabilitiesResponseV202. Each nested type stands for one element, and a null field or list
 * leaves its element out. Enums become fixed element text, and the two polymorphic lists pick each
 * child's element name from its runtime class.
 */
package oracle.spatial.csw202.beans.getCapabilities;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.namespace.QName;

/**
 * The ogc:Filter_Capabilities section of the GetCapabilities response (OGC Filter 1.1 element
 * names): spatial, scalar and id capabilities.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = FilterCapabilities.OGC, propOrder = {"spatialCapabilities", "scalarCapabilities", "idCapabilities"})
public class FilterCapabilities {

    // Also used by GetCapabilitiesResponseV202 for the Filter_Capabilities element, so the wrapper
    // and its contents share one namespace.
    static final String OGC = "http://www.opengis.net/ogc";

    // The propOrder on the class fixes the output order as spatial, scalar, id. A new field must
    // also be added to propOrder, or JAXB rejects the class when the context is built.
    @XmlElement(name = "Spatial_Capabilities")
    private SpatialCapabilitiesType spatialCapabilities;
    @XmlElement(name = "Scalar_Capabilities")
    private ScalarCapabilitiesType scalarCapabilities;
    @XmlElement(name = "Id_Capabilities")
    private IdCapabilitiesType idCapabilities;

    // JAXB needs a no-argument constructor; making it private leaves the three-argument one for
    // application code.
    private FilterCapabilities() {
    }

    public FilterCapabilities(SpatialCapabilitiesType spatial, ScalarCapabilitiesType scalar, IdCapabilitiesType id) {
        this.spatialCapabilities = spatial;
        this.scalarCapabilities = scalar;
        this.idCapabilities = id;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OGC)
    public static class GeometryOperandsType {
        /**
         * Writes one GeometryOperand element per QName as prefixed text, such as gml:Envelope.
         * JAXB declares the QName's namespace on output when no prefix is bound for it.
         */
        @XmlElement(name = "GeometryOperand")
        private List<QName> geometryOperand;

        private GeometryOperandsType() {
        }

        public GeometryOperandsType(List<QName> geometryOperand) {
            this.geometryOperand = geometryOperand;
        }
    }

    @XmlType(namespace = OGC)
    @XmlEnum
    public static enum SpatialOperatorNameType {
        /**
         * Without XmlEnumValue the constant name itself is the XML text, so BBOX is written as
         * BBOX, and any new constant is written by its Java name.
         */
        BBOX
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OGC)
    public static class SpatialOperatorType {
        @XmlElement(name = "GeometryOperands")
        private GeometryOperandsType geometryOperands;
        /**
         * Written as the name attribute, for example name="BBOX"; omitted when null.
         */
        @XmlAttribute
        private SpatialOperatorNameType name;

        private SpatialOperatorType() {
        }

        /**
         * Either argument may be null. A null geometryOperands drops the GeometryOperands child
         * but keeps the SpatialOperator element.
         */
        public SpatialOperatorType(GeometryOperandsType geometryOperands, SpatialOperatorNameType name) {
            this.geometryOperands = geometryOperands;
            this.name = name;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OGC)
    public static class SpatialOperatorsType {
        @XmlElement(name = "SpatialOperator")
        private List<SpatialOperatorType> spatialOperator;

        private SpatialOperatorsType() {
        }

        public SpatialOperatorsType(List<SpatialOperatorType> spatialOperator) {
            this.spatialOperator = spatialOperator;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OGC, propOrder = {"geometryOperands", "spatialOperators"})
    public static class SpatialCapabilitiesType {
        @XmlElement(name = "GeometryOperands")
        private GeometryOperandsType geometryOperands;
        @XmlElement(name = "SpatialOperators")
        private SpatialOperatorsType spatialOperators;

        private SpatialCapabilitiesType() {
        }

        public SpatialCapabilitiesType(GeometryOperandsType geometryOperands, SpatialOperatorsType spatialOperators) {
            this.geometryOperands = geometryOperands;
            this.spatialOperators = spatialOperators;
        }
    }

    /**
     * An empty element: all logical operators are supported.
     */
    @XmlType(namespace = OGC)
    public static class LogicalOperators {
        public LogicalOperators() {
        }
    }

    @XmlType(namespace = OGC)
    @XmlEnum
    public static enum ComparisonOperatorType {
        /**
         * Each XmlEnumValue gives the text written for its constant, so EQUAL_TO becomes EqualTo
         * and NULL_CHECK becomes NullCheck.
         */
        @XmlEnumValue("EqualTo") EQUAL_TO,
        @XmlEnumValue("GreaterThan") GREATER_THAN,
        @XmlEnumValue("GreaterThanEqualTo") GREATER_THAN_EQUAL_TO,
        @XmlEnumValue("LessThan") LESS_THAN,
        @XmlEnumValue("LessThanEqualTo") LESS_THAN_EQUAL_TO,
        @XmlEnumValue("Like") LIKE,
        @XmlEnumValue("NotEqualTo") NOT_EQUAL_TO,
        @XmlEnumValue("NullCheck") NULL_CHECK
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OGC)
    public static class ComparisonOperatorsType {
        /**
         * Entries become ComparisonOperator elements in list order. A list of EQUAL_TO and LIKE
         * yields two elements reading EqualTo and Like, and a duplicate entry is written twice.
         */
        @XmlElement(name = "ComparisonOperator")
        private List<ComparisonOperatorType> comparisonOperator;

        private ComparisonOperatorsType() {
        }

        public ComparisonOperatorsType(List<ComparisonOperatorType> comparisonOperator) {
            this.comparisonOperator = comparisonOperator;
        }
    }

    /**
     * Supertype of the two kinds of arithmetic operator entries.
     */
    @XmlType(namespace = OGC)
    public static abstract class ArithmeticOperatorType {
    }

    // Has no fields, so it marshals as an empty SimpleArithmetic element whose presence alone
    // carries the meaning.
    @XmlType(namespace = OGC)
    public static class SimpleArithmetic extends ArithmeticOperatorType {
        public SimpleArithmetic() {
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OGC)
    public static class FunctionsType extends ArithmeticOperatorType {
        @XmlElement(name = "FunctionNames")
        private FunctionNamesType functionNames;

        private FunctionsType() {
        }

        public FunctionsType(FunctionNamesType functionNames) {
            this.functionNames = functionNames;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OGC)
    public static class FunctionNamesType {
        @XmlElement(name = "FunctionName")
        private List<FunctionNameType> functionName;

        private FunctionNamesType() {
        }

        public FunctionNamesType(List<FunctionNameType> functionName) {
            this.functionName = functionName;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OGC)
    public static class FunctionNameType {
        /**
         * The name is the element's text and nArgs its attribute: new FunctionNameType("abs", "1")
         * is written as a FunctionName element with nArgs="1" and text abs.
         */
        @XmlValue
        private String name;
        @XmlAttribute
        private String nArgs;

        private FunctionNameType() {
        }

        public FunctionNameType(String name, String nArgs) {
            this.name = name;
            this.nArgs = nArgs;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OGC)
    public static class ArithmeticOperatorsType {
        /**
         * JAXB chooses each entry's element name from its runtime class, in list order: a
         * SimpleArithmetic writes SimpleArithmetic, and a FunctionsType writes Functions wrapping
         * its FunctionNames.
         */
        @XmlElements({@XmlElement(name = "SimpleArithmetic", type = SimpleArithmetic.class),
                      @XmlElement(name = "Functions", type = FunctionsType.class)})
        private List<ArithmeticOperatorType> arithmeticOperator;

        private ArithmeticOperatorsType() {
        }

        public ArithmeticOperatorsType(List<ArithmeticOperatorType> arithmeticOperator) {
            this.arithmeticOperator = arithmeticOperator;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OGC, propOrder = {"logicalOperators", "comparisonOperators", "arithmeticOperators"})
    public static class ScalarCapabilitiesType {
        // propOrder keeps LogicalOperators before ComparisonOperators and ArithmeticOperators;
        // passing null for any of the three omits that child.
        @XmlElement(name = "LogicalOperators")
        private LogicalOperators logicalOperators;
        @XmlElement(name = "ComparisonOperators")
        private ComparisonOperatorsType comparisonOperators;
        @XmlElement(name = "ArithmeticOperators")
        private ArithmeticOperatorsType arithmeticOperators;

        private ScalarCapabilitiesType() {
        }

        public ScalarCapabilitiesType(LogicalOperators logicalOperators, ComparisonOperatorsType comparisonOperators,
                                      ArithmeticOperatorsType arithmeticOperators) {
            this.logicalOperators = logicalOperators;
            this.comparisonOperators = comparisonOperators;
            this.arithmeticOperators = arithmeticOperators;
        }
    }

    // An empty marker element; each instance placed in the id list writes one empty EID element.
    @XmlType(namespace = OGC)
    public static class EID {
        public EID() {
        }
    }

    // Same as EID, but written as an empty FID element.
    @XmlType(namespace = OGC)
    public static class FID {
        public FID() {
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OGC)
    public static class IdCapabilitiesType {
        /**
         * Entries are matched to element names by class, in list order: each EID instance writes
         * EID and each FID instance writes FID. A list holding one FID gives a single empty FID
         * child.
         */
        @XmlElements({@XmlElement(name = "EID", type = EID.class), @XmlElement(name = "FID", type = FID.class)})
        private List ids;

        private IdCapabilitiesType() {
        }

        public IdCapabilitiesType(List ids) {
            this.ids = ids;
        }
    }
}
