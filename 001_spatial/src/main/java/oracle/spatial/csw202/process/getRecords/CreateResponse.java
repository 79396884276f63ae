/*
 * Builds the DCMI GetRecordsResponse bean from documents already fetched for the query.
 * createResponse works out how many records to return, and the next position, from startPosition
 * and maxRecords, then fills the SearchResults attributes. In results mode it has iterateRecords
 * wrap each chosen document's child elements into a Brief, Summary or full record, then files each
 * record into the matching list. In hits mode, which maxRecords 0 forces, only the counts are
 * reported.
 */
package oracle.spatial.csw202.process.getRecords;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import oracle.spatial.csw202.beans.CSWResponse;
import oracle.spatial.csw202.beans.getRecords.GetRecordsRequestV202.ElementSetName;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseV202;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.ows.exception.OWSException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Creates a GetRecordsResponse object of a DCMI catalog from a list of DOM Document objects; the
 * DCMI counterpart of CreateResponseISO, with the same counting.
 */
public class CreateResponse {

  private static final String RECORD_SCHEMA = "http://www.opengis.net/cat/csw/2.0.2";

  public static CSWResponse createResponse(ElementSetName paramName, String[] paramValue, String mode,
                                           List<Document> documents, int maxRecords, int startPosition) throws OWSException {
    // When true, the element set name replaces the element names passed on and decides the record
    // kind.
    boolean paramIsForElementSetName = GetRecordsQueryParser.isElementSetNameMode(paramName, paramValue);
    String timeStamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date());
    GetRecordsResponseV202.SearchResults searchResults = new GetRecordsResponseV202.SearchResults();

    // At most 10 of the records left after startPosition by default; a positive maxRecords sets the cap instead.
    int remaining = Math.max(0, documents.size() - startPosition);
    // Example: 25 documents and startPosition 20 leave 5; the default cap keeps 5, maxRecords 3
    // gives 3, and a negative maxRecords keeps the default.
    int returnedRecords = Math.min(remaining, 10);
    if (maxRecords > 0) {
      returnedRecords = Math.min(remaining, maxRecords);
    }
    // maxRecords 0 forces hits mode, so no record bodies are built.
    if (maxRecords == 0 || "hits".equals(mode)) {
      // Resetting mode sends the branch below down the count-only path.
      mode = "hits";
      returnedRecords = 0;
    }

    GetRecordsResponseV202 response = new GetRecordsResponseV202();
    response.setVersion("2.0.2");
    response.setSearchStatusTimeStamp(timeStamp);
    // nextRecord is one past the last returned position, or 0 once everything remaining is
    // returned: 25 documents, startPosition 0 and 10 returned give 11. numberOfRecordsMatched is
    // the whole list size.
    searchResults.setElementSet(paramName != null ? paramName.toString() : null)
        .setNextRecord(Integer.toString(returnedRecords < remaining ? returnedRecords + 1 + startPosition : 0))
        .setNumberOfRecordsMatched(Integer.toString(documents.size()))
        .setRecordSchema(RECORD_SCHEMA);
    // An empty mode also only counts; any mode other than empty, hits or results throws.
    if (Util.isEmpty(mode) || "hits".equals(mode)) {
      searchResults.setNumberOfRecordsReturned("0");
    } else if ("results".equals(mode)) {
      searchResults.setNumberOfRecordsReturned(Integer.toString(returnedRecords));
      List<Object> records = new java.util.ArrayList<>();
      iterateRecords(records, documents, paramIsForElementSetName ? new String[]{paramName.toString()} : paramValue,
          paramIsForElementSetName, paramName, returnedRecords, startPosition);
      // One call yields a single kind, since the kind depends only on esMode and esn.
      for (Object record : records) {
        if (record instanceof GetRecordsResponseV202.BriefRecord) {
          searchResults.addBriefRecord((GetRecordsResponseV202.BriefRecord) record);
        } else if (record instanceof GetRecordsResponseV202.SummaryRecord) {
          searchResults.addSummaryRecord((GetRecordsResponseV202.SummaryRecord) record);
        } else {
          searchResults.addRecord((GetRecordsResponseV202.Record) record);
        }
      }
    } else {
      throw new IllegalStateException();
    }
    response.setSearchResults(searchResults);
    return response;
  }

  /**
   * Turns at most returnedRecords documents, from the zero-based startPosition on, into
   * csw:BriefRecord (brief), csw:SummaryRecord (summary) or csw:Record (full, comprehensive and
   * ElementName mode), each holding the child elements of the document element in order.
   */
  public static void iterateRecords(List<Object> records, List<Document> documents, String[] elementNames,
                                    boolean esMode, ElementSetName esn, int returnedRecords, int startPosition) throws OWSException {
    int index = 0;
    // Clamping the start makes a startPosition past the end give an empty list instead of an
    // exception.
    for (Document document : documents.subList(Math.min(startPosition, documents.size()), documents.size())) {
      // index is raised before the test, so returnedRecords 3 takes three documents and breaks on
      // the fourth, and 0 takes none.
      if (++index > returnedRecords) {
        break;
      }
      GetRecordsResponseV202.RecordContent record;
      if (esMode && esn == ElementSetName.brief) {
        record = new GetRecordsResponseV202.BriefRecord();
      } else if (esMode && esn == ElementSetName.summary) {
        record = new GetRecordsResponseV202.SummaryRecord();
      } else {
        record = new GetRecordsResponseV202.Record();
      }
      // Only element children are taken, so whitespace text and comments are skipped; the nodes
      // are added as they are, not copied.
      for (Node child = document.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          record.addElement((Element) child);
        }
      }
      records.add(record);
    }
  }
}
