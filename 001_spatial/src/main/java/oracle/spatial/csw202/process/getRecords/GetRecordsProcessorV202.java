/*
 * Checks the output schema, output format and result type before any database work, then builds
 * the SQL text and its bind values and branches on the result type. A validate request gets an
 * acknowledgement without running the query. Any other request runs the query through
 * ProcessDB.runQuery into DOM documents, sorts them in memory and hands them, with a zero-based
 * start, to the ISO or the default response builder. The ISO profile with the full element set
 * streams through the output-stream writer, and every other case goes through the XML stream
 * writer. Both paths close their writer even when writing throws.
 */
package oracle.spatial.csw202.process.getRecords;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

import oracle.spatial.csw202.Config;
import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.beans.CSWResponse;
import oracle.spatial.csw202.beans.getRecords.GetRecordsRequestV202;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseAck;
import oracle.spatial.csw202.beans.getRecords.SortBy;
import oracle.spatial.csw202.dao.CSWMetadata;
import oracle.spatial.csw202.process.Processor;
import oracle.spatial.csw202.process.getRecordById.GetRecordByIdProcessorV202;
import oracle.spatial.csw202.servlet.CSWResponseInterface;
import oracle.spatial.csw202.util.Constants;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.ows.exception.OWSException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Processes a GetRecords request: builds the statement from the query's element set or element
 * names and its filter, runs it, sorts and pages the records and writes the response.
 */
public class GetRecordsProcessorV202 implements Processor {

    private static final Logger logger = Logger.getLogger(GetRecordsProcessorV202.class.getName());
    /**
     * Used both as the response content type and as the only outputFormat value accepted.
     */
    private static final String XML_CONTENT_TYPE = "application/xml";
    /**
     * Created eagerly; with the constructor private, getInstance is the only way to reach it.
     */
    private static final GetRecordsProcessorV202 instance = new GetRecordsProcessorV202();

    private GetRecordsProcessorV202() {
    }

    public static GetRecordsProcessorV202 getInstance() {
        return instance;
    }

    /**
     * A null schema passes; else it must be the DCMI or the ISO 19139 namespace.
     */
    public static void validateOutputSchema(String outputSchema) throws OWSException {
        if (outputSchema != null && !Constants.OUTPUTSCHEMA_DCMI_NAMESPACE.equals(outputSchema)
                && !Constants.OUTPUTSCHEMA_ISO19139_NAMESPACE.equals(outputSchema)) {
            throw ExceptionHandler.getOWSException("outputSchema Parameter Error",
                    ExceptionHandler.Exception.InvalidParameterValue, "outputSchema");
        }
    }

    /**
     * A null format passes; else it must be application/xml, ignoring case.
     */
    public static void validateOutputFormat(String outputFormat) throws OWSException {
        if (outputFormat != null && !XML_CONTENT_TYPE.equalsIgnoreCase(outputFormat)) {
            throw ExceptionHandler.getOWSException("If present this parameter shall contain a MIME type identifier of fixed value \"application/xml\"",
                    ExceptionHandler.Exception.InvalidParameterValue, "outputFormat");
        }
    }

    @Override
    public void process(CSWRequest cswr, CSWResponseInterface cswri) throws OWSException {
        // The caller must pass a GetRecordsRequestV202; any other request type fails here with
        // ClassCastException.
        GetRecordsRequestV202 req = (GetRecordsRequestV202) cswr;
        // Set before any check, so it is already in place when a check below throws.
        cswri.setContentType(XML_CONTENT_TYPE);
        validateOutputSchema(req.getOutputSchema());
        validateOutputFormat(req.getOutputFormat());
        String resultType = req.getResultType();
        // A null result type passes and, not being validate, leads to running the query, with null
        // passed on to the builder.
        if (resultType != null && !Constants.RESULTTYPE_HITS.equals(resultType)
                && !Constants.RESULTTYPE_RESULTS.equals(resultType) && !Constants.RESULTTYPE_VALIDATE.equals(resultType)) {
            throw ExceptionHandler.getOWSException("resultType Parameter Error",
                    ExceptionHandler.Exception.InvalidParameterValue, "resultType");
        }
        GetRecordsRequestV202.Query q = req.getQuery();
        if (q == null) {
            // A missing Query is MissingParameterValue, not InvalidParameterValue like the other
            // checks.
            throw ExceptionHandler.getOWSException(ExceptionHandler.Exception.MissingParameterValue, "Query");
        }
        // Element set names go through the same validator as GetRecordById, so both operations
        // accept the same values; a value Util.isEmpty accepts leaves esn null.
        GetRecordsRequestV202.ElementSetName esn = Util.isEmpty(q.getElementSetName()) ? null
                : GetRecordByIdProcessorV202.validateElementSetName(q.getElementSetName().trim());

        // The select rewrites the element names in place with their mapped paths, which the
        // response builders read, so the same array is passed on.
        Config.Profile profile = CSWMetadata.getProfile();
        String[] names = q.getElementName();
        // The filter parser appends one value per placeholder it writes into the where clause, and
        // runQuery binds them in that order.
        List<Object> binds = new ArrayList<>();
        StringBuilder sql = new StringBuilder(GetRecordsQueryParser.getSelectStatement(profile, esn, names));
        String where = new FilterParser().getWhereClauseFromFilter(q, binds);
        // A null where clause leaves the select unrestricted, so every record is returned.
        if (where != null) {
            sql.append(where);
        }
        logger.finest("GetRecords query: " + sql);

        // The statement is still built first, so bad element names or filters fail even for
        // validate, but it is never executed.
        if (Constants.RESULTTYPE_VALIDATE.equals(resultType)) {
            GetRecordsResponseAck ack = new GetRecordsResponseAck();
            ack.setRequest(req);
            // A fresh formatter per call, since SimpleDateFormat is not thread-safe.
            ack.setTimeStamp(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date()));
            write(ack, cswri);
            return;
        }

        List<Document> docs = new ArrayList<>();
        // Every matching row is loaded before sorting, because the sort and the paging need the
        // whole list.
        ProcessDB.runQuery(sql.toString(), binds, docs);
        sort(docs, q.getSortBy());

        // startPosition is one-based and clamped to at least 1: 11 gives index 10, while 0 or -5
        // gives index 0.
        int start = Math.max(req.getStartPosition(), 1) - 1;
        CSWResponse resp = profile == Config.Profile.ISO19139
                ? CreateResponseISO.createResponse(esn, names, resultType, docs, req.getMaxRecords(), start)
                : CreateResponse.createResponse(esn, names, resultType, docs, req.getMaxRecords(), start);
        if (profile == Config.Profile.ISO19139 && esn == GetRecordsRequestV202.ElementSetName.full) {
            try {
                Util.writeFullResponse(resp, cswri.getOutputStreamWriter());
            } finally {
                try {
                    // An IOException from closing is swallowed, so it cannot replace an exception
                    // thrown while writing.
                    cswri.closeOSW();
                } catch (java.io.IOException e) {
                    // Do nothing
                }
            }
        } else {
            write(resp, cswri);
        }
    }

    private static void write(CSWResponse resp, CSWResponseInterface cswri) {
        try {
            Util.writeResponse(resp, cswri.getXMLStreamWriter());
        } finally {
            try {
                // As above, a failure to close never hides a failure to write.
                cswri.closeWriter();
            } catch (XMLStreamException e) {
                // Do nothing
            }
        }
    }

    /**
     * The statement has no ORDER BY, so the records are sorted here, stably, by the text of the
     * first element whose local name is the property's part after its last ':'.
     */
    private static void sort(List<Document> docs, SortBy sortBy) {
        // Without sort properties the rows stay in the order the database returned them.
        if (sortBy == null || sortBy.getSortProperty() == null) {
            return;
        }
        // Properties are chained with thenComparing, so the first one is most significant and
        // later ones only break ties.
        Comparator<Document> order = null;
        for (SortBy.SortProperty property : sortBy.getSortProperty()) {
            String name = property.getPropertyName().trim();
            // "dc:title" gives "title"; a name without ':' has lastIndexOf -1 and is kept whole.
            String localName = name.substring(name.lastIndexOf(':') + 1);
            // Values compare as strings, so "10" sorts before "9" and dates only order correctly
            // in a fixed-width form.
            Comparator<Document> c = Comparator.comparing((Document d) -> text(d, localName));
            // Only "DESC" or "D", in any case, reverses; any other value, null included, sorts
            // ascending.
            if ("DESC".equalsIgnoreCase(property.getSortOrder()) || "D".equalsIgnoreCase(property.getSortOrder())) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        docs.sort(order);
    }

    private static String text(Document d, String localName) {
        // The wildcard namespace matches the local name in any namespace, and the first match in
        // document order wins. A record without it yields "", which sorts before any non-empty
        // text.
        NodeList nodes = d.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
