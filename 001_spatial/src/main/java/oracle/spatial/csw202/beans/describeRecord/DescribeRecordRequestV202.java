/*
 * Holds one DescribeRecord request, filled either by JAXB from an XML body or through the public
 * constructor from key-value parameters. It hands itself to the processor returned by
 * getRequestProcessor, which reads it back through the getters.
 */
package oracle.spatial.csw202.beans.describeRecord;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.process.Processor;
import oracle.spatial.csw202.process.describeRecord.DescribeRecordProcessorV202;

/**
 * CSW : DescribeRecord request. The TypeName values are kept as text (for example csw:Record),
 * since the processor matches the literal prefix.
 */
@XmlRootElement(name = "DescribeRecord", namespace = DescribeRecordRequestV202.CSW_2_0_2)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = DescribeRecordRequestV202.CSW_2_0_2)
public class DescribeRecordRequestV202 implements CSWRequest
{
	/**
	 * A compile-time constant, so the class annotations and the TypeName element can both name
	 * this namespace.
	 */
	static final String CSW_2_0_2 = "http://www.opengis.net/cat/csw/2.0.2";

	@XmlAttribute
	private String service;
	@XmlAttribute
	private String version;
	@XmlAttribute(required = false)
	private String outputFormat;
	@XmlAttribute(required = false)
	private String schemaLanguage;

	@XmlElement(name = "TypeName", namespace = CSW_2_0_2, required = false)
	private String[] typeName;

	/**
	 * Only set by KVP requests (NAMESPACE parameter).
	 */
	@XmlTransient
	private String NAMESPACE;

	/**
	 * JAXB creates instances through this no-argument constructor when unmarshalling; it leaves
	 * every field null until the XML fills them.
	 */
	private DescribeRecordRequestV202() {}

	/**
	 * The key-value path: service and version stay null here, and the typeNames array is stored as
	 * passed, not copied.
	 */
	public DescribeRecordRequestV202(String[] typeNames, String namespace, String outputFormat, String schemaLanguage) {
		this.typeName = typeNames;
		this.NAMESPACE = namespace;
		this.outputFormat = outputFormat;
		this.schemaLanguage = schemaLanguage;
	}

	@Override
	public Processor getRequestProcessor() {
		return DescribeRecordProcessorV202.getInstance();
	}

	public String getOutputFormat() {
		return this.outputFormat;
	}

	public String getSchemaLanguage() {
		return this.schemaLanguage;
	}

	/**
	 * Returns the stored array itself, or null when no TypeName was given; a caller that changes
	 * the array changes the request.
	 */
	public String[] getTypeNameArray() {
		return this.typeName;
	}

	public String getNAMESPACE() {
		return this.NAMESPACE;
	}
}
