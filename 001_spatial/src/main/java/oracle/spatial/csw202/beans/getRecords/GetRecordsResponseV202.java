/*
 * Holds the JAXB-mapped csw:GetRecordsResponse of a DCMI catalog: a version attribute, a
 * SearchStatus holding a timestamp, and a SearchResults holding counting attributes and lists of
 * records. CreateResponse fills it through the setters. Every class uses field access. The
 * abstract parents are transient to JAXB, so their fields show up on the concrete subclasses.
 */
package oracle.spatial.csw202.beans.getRecords;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import oracle.spatial.csw202.beans.CSWResponse;

import org.w3c.dom.Element;

/**
 * CSW : GetRecords response of a DCMI catalog. The records hold the dc:, dct: and ows: elements
 * of the query result as they are.
 */
@XmlRootElement(name = "GetRecordsResponse", namespace = GetRecordsRequestV202.CSW_2_0_2)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"SearchStatus", "SearchResults"})
public class GetRecordsResponseV202 implements CSWResponse {

	@XmlAttribute
	private String version;
	// propOrder lists these two field names, so the status is written before the results; a null
	// field is left out of the output.
	private SearchStatus SearchStatus;
	private SearchResults SearchResults;

	public void setVersion(String version) { this.version = version; }
	// A new status is built on each call, so only the last timestamp is kept.
	public void setSearchStatusTimeStamp(String timeStamp) { this.SearchStatus = new SearchStatus(timeStamp); }
	public void setSearchResults(SearchResults searchResults) { this.SearchResults = searchResults; }

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class SearchStatus {
		@XmlAttribute
		private String timestamp;

		/**
		 * No-argument constructor for JAXB; the timestamp is set only through the other
		 * constructor, that is via setSearchStatusTimeStamp.
		 */
		private SearchStatus() {}
		SearchStatus(String timestamp) { this.timestamp = timestamp; }
	}

	/**
	 * The attributes of csw:SearchResults, shared with the ISO response; the setters return the
	 * SearchResults so that they can be chained.
	 */
	@XmlTransient
	@XmlAccessorType(XmlAccessType.FIELD)
	public static abstract class SearchResultsAttributes<T extends SearchResultsAttributes<T>> {
		/**
		 * All counts are strings, so callers format the numbers themselves; a null value leaves
		 * that attribute out.
		 */
		@XmlAttribute
		private String numberOfRecordsMatched;
		@XmlAttribute
		private String numberOfRecordsReturned;
		@XmlAttribute
		private String nextRecord;
		@XmlAttribute
		private String recordSchema;
		@XmlAttribute
		private String elementSet;

		/**
		 * Returning this as T lets a chain such as setElementSet(...).setNextRecord(...) keep the
		 * SearchResults type without a cast.
		 */
		public T setNumberOfRecordsMatched(String v) { numberOfRecordsMatched = v; return (T) this; }
		public T setNumberOfRecordsReturned(String v) { numberOfRecordsReturned = v; return (T) this; }
		public T setNextRecord(String v) { nextRecord = v; return (T) this; }
		public T setRecordSchema(String v) { recordSchema = v; return (T) this; }
		public T setElementSet(String v) { elementSet = v; return (T) this; }
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class SearchResults extends SearchResultsAttributes<SearchResults> {
		/**
		 * Empty lists write nothing, so only the record kinds a caller added show up in the
		 * output.
		 */
		@XmlElement(name = "BriefRecord")
		private List<BriefRecord> briefRecords = new ArrayList<>();
		@XmlElement(name = "SummaryRecord")
		private List<SummaryRecord> summaryRecords = new ArrayList<>();
		@XmlElement(name = "Record")
		private List<Record> records = new ArrayList<>();

		public void addBriefRecord(BriefRecord r) { briefRecords.add(r); }
		public void addSummaryRecord(SummaryRecord r) { summaryRecords.add(r); }
		public void addRecord(Record r) { records.add(r); }
	}

	/**
	 * The content of a record: the elements of the query result, in order.
	 */
	@XmlTransient
	@XmlAccessorType(XmlAccessType.FIELD)
	public static abstract class RecordContent {
		/**
		 * Each DOM element is written here as it is, with its own name and namespace, in list
		 * order.
		 */
		@XmlAnyElement
		private List<Element> elements = new ArrayList<>();

		public void addElement(Element e) { elements.add(e); }
	}

	public static class BriefRecord extends RecordContent {
		public BriefRecord() {}
	}

	public static class SummaryRecord extends RecordContent {
		public SummaryRecord() {}
	}

	public static class Record extends RecordContent {
		public Record() {}
	}
}
