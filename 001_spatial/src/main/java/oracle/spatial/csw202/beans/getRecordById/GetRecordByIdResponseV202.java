package oracle.spatial.csw202.beans.getRecordById;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import oracle.spatial.csw202.beans.CSWResponse;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseV202;

/**
 * CSW : GetRecordById response
 * CSW: It shall run a search against the brokered dataset for the specified record identifiers. The structure of the 
 * response depends on the GetRecordById request and whether there is a broker within the network.
 * 
 */

@XmlRootElement(name = "GetRecordByIdResponse", namespace = GetRecordByIdResponseV202.CSW_2_0_2)
@XmlAccessorType(XmlAccessType.FIELD)
public class GetRecordByIdResponseV202 implements CSWResponse{
	
	/**
	 * This is the same URI as the request's. The root-element annotation above needs it as a
	 * compile-time constant.
	 */
	protected static final String CSW_2_0_2 = "http://www.opengis.net/cat/csw/2.0.2";
	
	/**
	 * in-line summary response 
	 * <xs:element ref="csw:SummaryRecord" maxOccurs="unbounded" minOccurs="0"/>
	 */
	@XmlElement(namespace=CSW_2_0_2)
	private List<GetRecordsResponseV202.SummaryRecord> SummaryRecord;
	
	/**
	 * <xs:element ref="csw:Record" maxOccurs="unbounded" minOccurs="0"/>
	 */
	@XmlElement(namespace=CSW_2_0_2)
	private List<GetRecordsResponseV202.Record> Record;
	
	/**
	 * <xs:element ref="csw:BriefRecord" maxOccurs="unbounded" minOccurs="0"/>
	 */
	@XmlElement(namespace=CSW_2_0_2)
	private List<GetRecordsResponseV202.BriefRecord> BriefRecord;
	
	
	/**
	 * Each list is created on its first add. A record kind that is never added stays null, and
	 * JAXB writes no element for it. Nothing stops the three kinds from being mixed in one
	 * response.
	 */
	public void addSummaryRecord(GetRecordsResponseV202.SummaryRecord sr){
		if(this.SummaryRecord == null)
			this.SummaryRecord = new ArrayList<GetRecordsResponseV202.SummaryRecord>();
		this.SummaryRecord.add(sr);
	}
	
	/**
	 * Creation works as in addSummaryRecord. A null argument is stored as given.
	 */
	public void addRecord(GetRecordsResponseV202.Record r){
		if(this.Record == null)
			this.Record = new ArrayList<GetRecordsResponseV202.Record>();
		this.Record.add(r);
	}
	
	public void addBriefRecord(GetRecordsResponseV202.BriefRecord br){
		if(this.BriefRecord == null)
			this.BriefRecord = new ArrayList<GetRecordsResponseV202.BriefRecord>();
		this.BriefRecord.add(br);
	}
}
