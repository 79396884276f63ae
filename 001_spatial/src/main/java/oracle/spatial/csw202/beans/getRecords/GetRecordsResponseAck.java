/*
 * Builds the CSW 2.0.2 Acknowledgement response. setTimeStamp fills the timeStamp attribute, and
 * setRequest wraps the incoming GetRecords request in an EchoedRequest so that the request is
 * marshalled back inside the acknowledgement.
 */
package oracle.spatial.csw202.beans.getRecords;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import oracle.spatial.csw202.beans.CSWResponse;

@XmlRootElement(name = "Acknowledgement", namespace = GetRecordsRequestV202.CSW_2_0_2)
@XmlAccessorType(XmlAccessType.FIELD)
public class GetRecordsResponseAck implements CSWResponse {

	@XmlAttribute
	private String timeStamp;
	private EchoedRequest EchoedRequest;
	
	/**
	 * Each call makes a new wrapper, so only the last request set is echoed. Until the first call
	 * the field is null, and JAXB leaves the element out.
	 */
	public void setRequest(GetRecordsRequestV202 request) {
		this.EchoedRequest = new EchoedRequest(request);
	}
	
	public void setTimeStamp(String time){
		this.timeStamp = time;
	}
	
	@XmlRootElement(name = "EchoedRequest", namespace = GetRecordsRequestV202.CSW_2_0_2)
	@XmlAccessorType(XmlAccessType.FIELD)
	private static class EchoedRequest{
		private GetRecordsRequestV202 GetRecords;
		
		public EchoedRequest(){}
		public EchoedRequest(GetRecordsRequestV202 request){
			this.GetRecords = request;
		}
		
	}
}
