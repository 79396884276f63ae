package oracle.spatial.csw202.beans.getRecordById;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.process.Processor;
import oracle.spatial.csw202.process.getRecordById.GetRecordByIdProcessorV202;

/**
 * CSW : GetRecordById request
 * CSW: The GetRecordById operation runs a search against a queryable dataset (as defined by the schema of the default CSW broker) 
 * for the specified record identifiers only. An HTTP/GET request must be encoded in the KVP binding with each KVP following the 
 * standard <KeyWord>=<Value> format, with each KVP pair separated by the ampersand (&) character. The base URL does not require 
 * a trailing ampersand (&). The Id and elementSetName parameters defined below must be included, each KVP instance may appear
 *  at most once. The format and schema parameters shall be optional
 */

@XmlRootElement(name = "GetRecordById", namespace = GetRecordByIdRequestV202.CSW_2_0_2)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = GetRecordByIdRequestV202.CSW_2_0_2)
public class GetRecordByIdRequestV202 implements CSWRequest
{
	/**
	 * Each request type returns its own processor. This one always returns the instance given by
	 * GetRecordByIdProcessorV202.getInstance().
	 */
	@Override
	public Processor getRequestProcessor() {
		return GetRecordByIdProcessorV202.getInstance();
	}
	
	/**
	 * This is package-private and compile-time constant so the class annotations above can use it.
	 * Annotation values must be constants.
	 */
	static final String CSW_2_0_2 = "http://www.opengis.net/cat/csw/2.0.2";
	private static final String CONSTRAINT_LANGAUAGE_VERSION = "1.1.0";
	private static final String ISO19139_NAMESPACE = "http://www.isotc211.org/2005/gmd";
	private static final String DCMI_NAMESPACE = "http://www.opengis.net/cat/csw/2.0.2";
	
	
	
	@XmlAttribute
	private String version;
	@XmlAttribute 
	private String service;
	
	
	/**
	 * Each repeated Id element becomes one array entry. getId() returns null for an instance made
	 * with the no-arg constructor.
	 */
	@XmlElement(required = true, namespace = CSW_2_0_2)
	private String[] Id;
	@XmlElement(name="ElementSetName", namespace = CSW_2_0_2, required = false)
	private String ElementSetName;
	
	/**
	 * outputFormat and outputSchema are optional XML attributes. Both stay null when absent.
	 */
	@XmlAttribute(required = false)
	private String outputFormat;
	@XmlAttribute(required = false)
	private String outputSchema;
	
	
	/**
	 * JAXB calls this no-arg constructor when it creates instances while unmarshalling.
	 */
	public GetRecordByIdRequestV202(){}
	public GetRecordByIdRequestV202(String[] id){
		this.Id = id;
	}
	public GetRecordByIdRequestV202(String[] id, String elementSetName, String outputFormat, String outputSchema) {
		this.Id = id;
		this.ElementSetName = elementSetName;
		this.outputFormat = outputFormat;
		this.outputSchema = outputSchema;
	}
	
	
	public String[] getId(){
		return this.Id;
	}
	public String getElementSetName(){
		return this.ElementSetName;
	}
	public String getOutputFormat() {
		return this.outputFormat;
	}
	public String getOutputSchema(){
		return this.outputSchema;
	}
	
	/**
	 * version is set only by unmarshalling. No constructor assigns it, so it is null for requests
	 * built in code.
	 */
	public String getVersion() {
		return this.version;
	}

}
