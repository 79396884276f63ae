/*
 * Turns the XML documents found for a GetRecordById request into response records. The requested
 * element set decides which record form the shared GetRecords code builds, and each built record
 * is then added to the given response bean, which is filled in place.
 */
package oracle.spatial.csw202.process.getRecordById;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.csw202.beans.getRecordById.GetRecordByIdResponseV202;
import oracle.spatial.csw202.beans.getRecords.GetRecordsRequestV202;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseV202;
import oracle.spatial.csw202.process.getRecords.CreateResponse;
import oracle.spatial.ows.exception.OWSException;

import org.w3c.dom.Document;

public class CreateRecordIdResponse {

    /**
     * The element set decides both the name passed to iterateRecords and the record class the list
     * is cast back to, so each case must pair them: brief with BriefRecord, summary with
     * SummaryRecord, full or comprehensive with Record.
     */
    public static void createRecordIdResponse(GetRecordByIdResponseV202 grbrv202,
            GetRecordsRequestV202.ElementSetName essnTmp, List<Document> documents) throws OWSException {
        List recordList = new ArrayList();
        // Every fetched document counts as matched, and the list starts from position 0.
        int startPosition = 0;
        int matchedRecords = documents.size();

        switch (essnTmp) {
            case brief:
                CreateResponse.iterateRecords(recordList, documents, new String[]{"brief"}, true, essnTmp, matchedRecords, startPosition);
                for (GetRecordsResponseV202.BriefRecord briefRecord : (List<GetRecordsResponseV202.BriefRecord>) recordList) {
                    grbrv202.addBriefRecord(briefRecord);
                }
                break;
            case summary:
                CreateResponse.iterateRecords(recordList, documents, new String[]{"summary"}, true, essnTmp, matchedRecords, startPosition);
                for (GetRecordsResponseV202.SummaryRecord summaryRecord : (List<GetRecordsResponseV202.SummaryRecord>) recordList) {
                    grbrv202.addSummaryRecord(summaryRecord);
                }
                break;
            case full:
            // comprehensive falls through to full, so both get the full record form.
            case comprehensive:
                CreateResponse.iterateRecords(recordList, documents, new String[]{"full"}, true, essnTmp, matchedRecords, startPosition);
                for (GetRecordsResponseV202.Record csw202Record : (List<GetRecordsResponseV202.Record>) recordList) {
                    grbrv202.addRecord(csw202Record);
                }
                break;
            default:
                break;
        }
    }
}
