/*
 * Builds a CSW 2.0.2 GetRecords response in the ISO 19139 record schema from a list of parsed
 * metadata documents. createResponse first works out how many records to return and the
 * next-record position. It then either answers a hits request with counts only, or calls
 * iterateRecords, which walks the requested slice of documents. For each document it fills one
 * brief, summary, comprehensive or full record, or, when explicit element names are given, hands
 * the document to processElementName. The private getters each read one queryable through the DOM
 * API, using getNextNode to skip blank text and comments, and nest into smaller getters for
 * responsible parties, contacts, online resources, citations and code lists. Many getters check
 * the element counts they expect and throw an OWSException with InvalidParameterValue when a
 * document breaks them, while missing text is often replaced by a fixed fallback string; the class
 * holds no state apart from its logger.
 */
package oracle.spatial.csw202.process.getRecords;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.ExceptionHandler.Exception;
import oracle.spatial.csw202.beans.CSWResponse;
import oracle.spatial.csw202.beans.getRecords.GetRecordsRequestV202.ElementSetName;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.Address;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.AggregateDataSetIdentifier;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.AggregateDataSetName;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.AggregationInfo;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.BoundingBox;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.BriefRecordISO;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.CIAddress;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.CICitation;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.CIContact;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.CIDate;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.CIDateType;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.CIOnLineFunctionCode;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.CIOnlineResource;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.CIResponsibleParty;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.CIRoleCode;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.CITelephone;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.CodeListValueType;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.ConnectPoint;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.ContactInfo;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.DCP;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.DSAssociationTypeCode;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.DSInitiativeTypeCode;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.DateTime;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.FullRecordISO;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.GraphicOverview;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.LILineage;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.LIProcessStep;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.Lineage;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.MDAggregateInformation;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.MDBrowseGraphic;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.MDIdentifier;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.MDRestrictionCode;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.MDSpatialRepresentationTypeCode;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.OnlineResource;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.OperatesOnData;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.Phone;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.ProcessStep;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.Processor;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.RSIdentifier;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.RecordISO;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.ServiceOperation;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.SpatialResolution;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseISO.SummaryRecordISO;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.csw202.util.XMLUtil;
import oracle.spatial.ows.exception.OWSException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates a GetRecordsResponse object from a list of DOM Document objects.
 */
public class CreateResponseISO
    {
  /**
   * Class-wide logger shared by every static method. Many getters log the serialized node they are
   * reading at FINEST, so raising this logger to FINEST shows which element a record was built
   * from or failed on.
   */
  private static final Logger logger = Logger.getLogger (CreateResponseISO.class.getName());

  /**
   * Factory method to generate a CSWResponse object to represent the GetRecords
   * operation.
   * @param paramName ElementSetName of the request
   * @param paramValue element names requested when no element set name is used
   * @param mode result type (hits or results)
   * @param documents List of XML Documents from the DOM parser
   * @param maxRecords Maximum number of Records to return
   * @param startPosition Index of the first Record to return
   */

  public static CSWResponse createResponse (ElementSetName paramName,
                                            String[] paramValue,
                                            String mode,
                                            List<Document> documents,
                                            int maxRecords,
                                            int startPosition) throws OWSException
    {
     // Calculate whether to use ElementSetName on elements or not

    boolean paramIsForElementSetName = GetRecordsQueryParser.isElementSetNameMode (paramName, paramValue);

    /**
     * Initialize internal variables and objects
     */

    String timeStamp = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'").format (new Date ());
    // One SearchResults instance serves the whole call. Whichever branch below runs fills its
    // counts and records and then attaches it to the response, so nothing else should write to it.
    GetRecordsResponseISO.SearchResults searchResults =
            new GetRecordsResponseISO.SearchResults ();
    // Holds the page size. Besides being reported as numberOfRecordsReturned, it is the limit
    // iterateRecords uses to stop walking documents, and it feeds the nextRecord formula in every
    // branch.
    int returnedRecords = 0;
    int remaining = Math.max(0, documents.size() - startPosition);   // the records left from startPosition on

    // Without a positive maxRecords the count is capped at 10; for example 25 records left give 10
    // and 4 records left give 4.
    if (remaining > 10)       // Defaults to a maximum of 10 returned records
        {
        returnedRecords = 10;
        }
    else                             // Returned records number is the number of records left if there are fewer than 10
        {
        returnedRecords = remaining;
        }

    // A positive maxRecords overrides the default cap of 10: maxRecords 50 with 25 records left gives
    // 25, and maxRecords 5 with 25 records left gives 5.
    if (maxRecords > 0 && maxRecords > remaining) 
        {
        returnedRecords = remaining;
        }

    // The two maxRecords tests exclude each other, so at most one override applies. The default of
    // up to 10 from above survives only when maxRecords is zero or negative, and a zero is then
    // turned into a hits request just below.
    if (maxRecords > 0 && maxRecords <= remaining) 
        {
        returnedRecords = maxRecords;
        }


    // Forcing mode to hits makes the branch test below take the counts-only path. Zeroing
    // returnedRecords makes nextRecord point at startPosition + 1 whenever records remain, because
    // 0 is then less than remaining.
    if (maxRecords == 0 || "hits".equals (mode))
        {
        mode = "hits"; 
        returnedRecords = 0;
        }

    // Logged after the hits override, so a hits request always logs 0 here.
    logger.finest ("The Number of Records Returned: " + returnedRecords);


    /**
     * ResultType of mode is either not specified or hits
     */

    if (Util.isEmpty (mode) || "hits".equals (mode))   // resultType not specified
        {                                              // or equal to hits
        // Counts-only answer: no document is converted, yet numberOfRecordsMatched reports the
        // full list size and nextRecord is still computed. For example, 25 documents with
        // startPosition 0 as hits give returnedRecords 0 and remaining 25, so nextRecord is 0 + 1
        // + 0 = 1.
        GetRecordsResponseISO getRecordsResponse =
                new GetRecordsResponseISO ();
        // The version and the timestamp string are set the same way in both response branches. The
        // timestamp was formatted once before the branches.
        getRecordsResponse.setVersion ("2.0.2");
        getRecordsResponse.setSearchStatusTimeStamp (timeStamp);

        searchResults.setElementSet ((paramName != null ? paramName.toString() : null)); // We still have to output ElementSetName
        // when paramIsForElementSetName = false (i.e., outputSchema is used)
        searchResults.setNextRecord (Integer.toString ((returnedRecords < remaining ? returnedRecords + 1 + startPosition : 0)));
        // Matched is the size of the whole input list, not of the slice from startPosition, in
        // this branch and in every other one.
        searchResults.setNumberOfRecordsMatched (Integer.toString (documents.size()));
        searchResults.setNumberOfRecordsReturned (Integer.toString (0));  // note that value must be 0
        // Every branch advertises the ISO 19139 gmd namespace as the record schema, including this
        // one, where no record follows.
        searchResults.setRecordSchema ("http://www.isotc211.org/2005/gmd");
        getRecordsResponse.setSearchResults (searchResults);
        return getRecordsResponse;
        }

    else if ("results".equals (mode))   // resultType=results
        {
        // Results mode. Apart from an empty mode and hits, this is the only accepted value; any
        // other string skips both branches and ends in the IllegalStateException at the bottom.
        GetRecordsResponseISO getRecordsResponse =
                new GetRecordsResponseISO ();
        getRecordsResponse.setVersion ("2.0.2");
        getRecordsResponse.setSearchStatusTimeStamp (timeStamp);


        // The four element-set cases write identical counts and nextRecord, and differ only in the
        // label and in the record class iterateRecords builds. For example, 25 documents,
        // startPosition 0 and maxRecords 10 give returned 10 and nextRecord 10 + 1 + 0 = 11. With
        // startPosition 20, 5 records are left and 5 are returned; since 5 < 5 is false,
        // nextRecord is 0, meaning there is no further page.
        if (paramIsForElementSetName)  // paramName is used with values brief, summary, full, comprehensive
            {
            // A switch on a null enum throws NullPointerException, so this path relies on
            // paramName being set whenever isElementSetNameMode returned true.
            switch (paramName)
                {
            case brief:
                 // Each setter returns the SearchResults, so the whole header is written in one
                 // chained statement before any record is added.
                 searchResults.setElementSet ("brief")
                     .setNextRecord (Integer.toString ((returnedRecords < remaining ?
                                                      returnedRecords + 1 + startPosition : 0)))
                     .setNumberOfRecordsMatched (Integer.toString (documents.size ()))
                     .setNumberOfRecordsReturned (Integer.toString (returnedRecords))
                     .setRecordSchema ("http://www.isotc211.org/2005/gmd");
               // A raw list is used because iterateRecords takes List<Object>. In the brief case
               // it only ever receives BriefRecordISO objects, which is what makes the unchecked
               // cast in the loop below hold.
               List briefRecordsISO = new ArrayList<> ();
               // The one-element name array is only a label here. In element-set mode
               // iterateRecords switches on paramName and never reads elementNames.
               iterateRecords (briefRecordsISO, documents, new String[]{"brief"}, paramIsForElementSetName, paramName,
                               returnedRecords, startPosition);
               // The for-each casts each element to BriefRecordISO as it is taken, so a record of
               // another class in this list would fail with ClassCastException at that point.
               for (GetRecordsResponseISO.BriefRecordISO brISO : (List<GetRecordsResponseISO.BriefRecordISO>)briefRecordsISO)
                {
                  // Records are added in the order iterateRecords produced them, which is document
                  // order from startPosition on.
                  searchResults.addBriefRecordISO (brISO);
                }
              break;

            case summary:
              // Same counts and nextRecord as the brief case; only the label and the summary
              // record class differ.
              searchResults.setElementSet ("summary")
                     .setNextRecord (Integer.toString ((returnedRecords < remaining ?
                                                      returnedRecords + 1 + startPosition : 0)))
                     .setNumberOfRecordsMatched (Integer.toString (documents.size ()))
                     .setNumberOfRecordsReturned (Integer.toString (returnedRecords))
                     .setRecordSchema ("http://www.isotc211.org/2005/gmd");
               // Receives SummaryRecordISO objects only, matching the cast in the loop below.
               List summaryRecordsISO = new ArrayList<> ();
               iterateRecords (summaryRecordsISO, documents, new String[]{"summary"}, paramIsForElementSetName, paramName,
                               returnedRecords, startPosition);
              for (GetRecordsResponseISO.SummaryRecordISO srISO : (List<GetRecordsResponseISO.SummaryRecordISO>)summaryRecordsISO)
                 {
                  searchResults.addSummaryRecordISO (srISO);
                 }
              break;

            case comprehensive:
              // The comprehensive set is delivered as plain RecordISO objects, the same class used
              // for explicit element names, and is added through addRecordISO.
              searchResults.setElementSet ("comprehensive")
                     .setNextRecord (Integer.toString ((returnedRecords < remaining ?
                                                      returnedRecords + 1 + startPosition : 0)))
                     .setNumberOfRecordsMatched (Integer.toString (documents.size ()))
                     .setNumberOfRecordsReturned (Integer.toString (returnedRecords))
                     .setRecordSchema ("http://www.isotc211.org/2005/gmd");
               // Filled with RecordISO objects by the comprehensive case of iterateRecords.
               List recordsISO2 = new ArrayList<> ();
               iterateRecords (recordsISO2, documents, new String[]{"comprehensive"}, paramIsForElementSetName, paramName,
                                 returnedRecords, startPosition);
              for (GetRecordsResponseISO.RecordISO record2ISO : (List<GetRecordsResponseISO.RecordISO>)recordsISO2)
                  {
                  searchResults.addRecordISO (record2ISO);
                  }
              break;

            case full:
              // Full records carry the whole serialized document instead of selected fields, so
              // their size follows the size of each stored metadata document.
              searchResults.setElementSet ("full")
                     .setNextRecord (Integer.toString ((returnedRecords < remaining ?
                                                      returnedRecords + 1 + startPosition : 0)))
                     .setNumberOfRecordsMatched (Integer.toString (documents.size ()))
                     .setNumberOfRecordsReturned (Integer.toString (returnedRecords))
                     .setRecordSchema ("http://www.isotc211.org/2005/gmd");
              // Receives FullRecordISO objects only, each wrapping one document's XML text.
              List fullRecordsISO =  new ArrayList<>();
              iterateRecords (fullRecordsISO, documents, new String[]{"full"}, paramIsForElementSetName, paramName,
                              returnedRecords, startPosition);
               for (GetRecordsResponseISO.FullRecordISO frISO : (List<GetRecordsResponseISO.FullRecordISO>)fullRecordsISO)
                {
                  searchResults.addFullRecordISO (frISO);
                }
              break;

            // Any other ElementSetName value writes neither counts nor records. The response below
            // is still returned, with this SearchResults left empty.
            default:
                }
            }
        else   // Getting record of type GetRecordsResponse, not of type brief, summary, full or comprehensive
            {
            // Explicit element names or a recognised output schema. The counts follow the same
            // formula, but no element-set label is written, and each document's requested fields
            // are filled by processElementName through iterateRecords.
            searchResults
                    .setNextRecord ( (Integer.toString (
                                          returnedRecords < remaining ?
                                          returnedRecords + 1 + startPosition : 0)))
                    .setNumberOfRecordsMatched (Integer.toString (documents.size()))
                    .setNumberOfRecordsReturned (Integer.toString (returnedRecords))
                    .setRecordSchema ("http://www.isotc211.org/2005/gmd");              
            // Filled with one RecordISO per converted document.
            List recordsISO1 = new ArrayList<>();
            // This is the only call that passes the requested element names. iterateRecords
            // forwards them unchanged to processElementName for every document in the page.
            iterateRecords (recordsISO1, documents, paramValue, paramIsForElementSetName, paramName,
                            returnedRecords, startPosition);
            for (GetRecordsResponseISO.RecordISO recordISO1 : (List<GetRecordsResponseISO.RecordISO>)recordsISO1)
                {
                searchResults.addRecordISO (recordISO1);
                }
            }
       // Both results paths meet here, so the same response object carries whichever records were
       // added above.
       getRecordsResponse.setSearchResults (searchResults);
       return getRecordsResponse;
       }
     else throw new IllegalStateException ();
    }

  /**
   * Iterate through the list of DOM Document objects (List<Document>) and create record objects based
   * on elementNames whose values are either element set name (brief, summary, full, comprehensive)
   * or list of output schema properties (xpath expressions and/or Dublin Core terms or qualified names).
   * If returnedRecords is 0, then there is no returned Record.   
   * @param allRecords  list receiving the created record objects
   * @param documents  record documents
   * @param elementNames  requested element names
   * @param elementSetNameMode  whether an element set name is used
   * @param paramName  element set name
   * @param returnedRecords  number of records to return
   * @param startPosition  index of the first document to process
   */

  public static void iterateRecords ( List<Object> allRecords,
                                      List<Document> documents,
                                      String[] elementNames,
                                      boolean elementSetNameMode,
                                      ElementSetName paramName,
                                      int returnedRecords,
                                      int startPosition) throws OWSException
    {
     // Counts the documents visited. It is incremented before the limit test, so with
     // returnedRecords 3 the fourth document hits the break and exactly three are converted, while
     // returnedRecords 0 converts none.
     int index = 0;
     // Records are taken from startPosition onward, so startPosition is a zero-based index into
     // documents here, while nextRecord in createResponse adds 1 to make it one-based; a
     // startPosition past documents.size() gives no records.
     List<Document> documentSubList = documents.subList (Math.min(startPosition, documents.size()), documents.size());
     // subList returns a view backed by documents, so the caller's list must not be structurally
     // changed while this iteration runs.
     Iterator<Document> records = documentSubList.iterator();
     while (records.hasNext())
      {
       // Documents are processed strictly in list order, and each converted document yields
       // exactly one record of the chosen class.
       Document document = records.next();
       index++;
       if (index > returnedRecords) break;       // not return any record if it is 0 which is the default

       // Only one of these four is filled per document, depending on paramName or on the
       // element-name path; the others stay null.
       RecordISO recordISO = null;
       SummaryRecordISO summaryRecordISO = null;
       BriefRecordISO briefRecordISO = null;
       FullRecordISO fullRecordISO = null;

       logger.finest ("Processing records");
      // elementSetNameMode is equal to true either because parm_name=brief, summary, comprehensive, or full
      // or because the output schema is recognized

      if (elementSetNameMode)
       {
        // paramName alone chooses the record class here; elementNames plays no part on this path.
        switch (paramName)
          {
          case brief:

              // A brief record takes the identifier, graphic overview, bounding box, service type
              // and version, titles and type.
              briefRecordISO = new GetRecordsResponseISO.BriefRecordISO();

              // Add the mandatory Element Set queryables
              briefRecordISO.setIdentifier (getQueryable (document, "fileIdentifier"));  // Ok for brief, summary, comprehensive
              GraphicOverview graphicOverview = new GetRecordsResponseISO.GraphicOverview();
              // getGraphicOverview returns an overview with no browse graphic when the document
              // has no graphicOverview, and returns null when a graphicOverview element has no
              // non-blank child.
              briefRecordISO.setGraphicOverview (getGraphicOverview (document, "graphicOverview"));
              BoundingBox boundingBox = new GetRecordsResponseISO.BoundingBox();
              // Logs the name of the document's first child, which the root-based getters below
              // use as the record root.
              logger.log (Level.FINEST, document.getFirstChild().getNodeName());
              // When several bounding boxes exist, the values of the last one are returned; with
              // none, the box has no bounds set.
              briefRecordISO.setBoundingBox (getBoundingBox (document, "EX_GeographicBoundingBox"));
              // Both service getters return null for documents without the srv elements, so brief
              // records of data sets carry no service type or version.
              briefRecordISO.setServiceType (getServiceType (document, "serviceType"));
              briefRecordISO.setServiceTypeVersion (getServiceTypeVersion (document, "serviceTypeVersion"));
              // Titles are collected from every element with that tag name anywhere in the
              // document, in document order, not only from the main citation.
              briefRecordISO.setTitle (getQueryableArray (document, "title"));
              // Falls back to a single Dataset entry when no hierarchyLevel code is found.
              briefRecordISO.setType (getType (document, "hierarchyLevel"));

           allRecords.add (briefRecordISO);
           break;

        case summary:
              // A summary record adds descriptive, distribution, quality and service fields to the
              // brief ones. The comprehensive case below repeats this list before adding optional
              // fields, so a change in one list usually needs the same change in the other.
              summaryRecordISO = new GetRecordsResponseISO.SummaryRecordISO();

              // Add the mandatory Element Set queryables
              summaryRecordISO.setAbstractString (getQueryable (document, "abstract"));
              // Only MD_CharacterSetCode elements that are direct children of the record root
              // count here. The metadata character set further down is read from gmd:characterSet
              // elements anywhere in the document.
              summaryRecordISO.setCharacterSet (getCharacterSet (document, "MD_CharacterSetCode"));
              // The value is the text of a direct root child named role whose code list value is
              // author. The creator and publisher calls use the same lookup with originator and
              // publisher.
              summaryRecordISO.setContributor (getContributor (document,
                  "role", "author"));
              // Stays null unless the document contains an srv:SV_CouplingType element, which
              // getRevDate and getResLang also use to recognise a service record.
              summaryRecordISO.setCouplingType (getCouplingType (document, "SV_CouplingType"));
              summaryRecordISO.setCreator (getCreator (document,
                  "role", "originator"));
              summaryRecordISO.setIdentifier (getQueryable (document, "fileIdentifier"));  // Ok for brief, summary, comprehensive
              // Format and version come from two separate passes over every gmd:MD_Format. Their
              // lists line up by index, and any MD_Format without exactly one name and one version
              // fails the request.
              summaryRecordISO.setFormat (getFormatAndVersion (document, "format"));
              summaryRecordISO.setFormatVersion (getFormatAndVersion (document, "formatVersion"));
              GraphicOverview graphicOverview2 = new GetRecordsResponseISO.GraphicOverview();
              // Same call as in the brief case, so the same rules for missing or empty
              // graphicOverview elements apply.
              summaryRecordISO.setGraphicOverview (getGraphicOverview (document, "graphicOverview"));
              BoundingBox boundingBox2 = new GetRecordsResponseISO.BoundingBox();
              logger.log (Level.FINEST, document.getFirstChild().getNodeName());
              summaryRecordISO.setBoundingBox (getBoundingBox (document, "EX_GeographicBoundingBox"));
              // Like the other single-value queryables, only the first matching element's inner
              // text is used, and it is null when the element is absent.
              summaryRecordISO.setHierarchyLevelName (getQueryable (document, "hierarchyLevelName"));
              // Reads the first element whose tag name is language, wherever it sits in the
              // document.
              summaryRecordISO.setLanguage (getQueryable(document, "language"));
              Lineage lineage = new GetRecordsResponseISO.Lineage();
              // Returns null when a gmd:lineage element has no non-blank child. Throws when a
              // statement, process step or processor breaks the count rules.
              summaryRecordISO.setLineage (getLineage (document, "lineage"));
              // Returns null when no value is left after the root-level character sets are
              // removed, and throws when more than one value is left.
              summaryRecordISO.setMetadataCharacterSet (getMetadataCharacterSet (document, "characterSet"));  // characterSet 2
              // Read as the first matching element's inner text, or null when absent.
              summaryRecordISO.setMetadataStandardName (getQueryable (document, "metadataStandardName"));
              summaryRecordISO.setMetadataStandardVersion (getQueryable (document, "metadataStandardVersion"));
              // The modified value is the first dateStamp element's inner text, read through its
              // child element such as gco:Date.
              summaryRecordISO.setModified (getQueryable (document, "dateStamp")); // date 2  
              // Collects the linkage of every gmd:onLine element, including those inside contact
              // information. Each one is validated as a CI_OnlineResource, so one malformed
              // linkage fails the whole response.
              summaryRecordISO.setOnlineResource (getOnlineRes (document));             // onLine  
              // Null when the document has no parentIdentifier element.
              summaryRecordISO.setParentIdentifier (getQueryable (document, "parentIdentifier"));  
              // Publisher uses the role code publisher with the same root-level role lookup as
              // contributor and creator.
              summaryRecordISO.setPublisher (getPublisher (document,
                  "role", "publisher"));
              // One code per gmd:MD_Identifier anywhere in the document. If none yields text, the
              // list holds a single fixed message instead of being empty.
              summaryRecordISO.setResourceIdentifier (getResId (document, "MD_Identifier")); // Ok for summary and comprehensive
              // Languages come from CharacterString children of resourceLanguage elements. In a
              // data record, such an element without that child fails the request; service records
              // are exempt.
              summaryRecordISO.setResourceLanguage (getResLang (document, "resourceLanguage")); // Ok for summary and comprehensive
              // With no RS_Identifier in the document, the returned object has null code, code
              // space and version.
              summaryRecordISO.setReferenceSystem (getRefSys (document, "RS_Identifier"));    
              // Only CI_Date entries whose dateType code is revision, in any letter case, are
              // kept.
              summaryRecordISO.setRevisionDate (getRevDate (document, "revisionDate", "revision"));
              // One entry per direct root child named accessConstraints. The whole list is null as
              // soon as one of them does not wrap an MD_RestrictionCode.
              summaryRecordISO.setRights (getRights (document, "accessConstraints"));
              // Each srv:SV_OperationMetadata becomes one ServiceOperation. A missing
              // operationName, DCP or connectPoint in any of them fails the request.
              summaryRecordISO.setServiceOperation (getServiceOperation (document, "SV_OperationMetadata"));
              // With several serviceType elements, the last one's text is used.
              summaryRecordISO.setServiceType (getServiceType (document, "serviceType"));
              summaryRecordISO.setServiceTypeVersion (getServiceTypeVersion (document, "serviceTypeVersion"));
              // Each spatialResolution must be either a scale denominator or a distance with a
              // unit; any other shape raises an OWSException.
              summaryRecordISO.setSpatialResolution (getSpatialResolution (document, "spatialResolution"));
              summaryRecordISO.setSpatialRepresentationType (getSpatialRepType (document, "spatialRepresentationType"));   // Ok for summary and comprehensive
              // Same array rules as in the brief case: every title element anywhere is included.
              summaryRecordISO.setTitle (getQueryableArray (document, "title")); // <title> ISO 19139 is different than Dublin Core title
              // The topic category is validated before it is stored. An unknown value aborts the
              // whole GetRecords response with an OWSException, while an empty one passes
              // unchecked.
              String topicCategoryValue = getQueryable (document, "topicCategory");
              checkTopicCategory (topicCategoryValue);
              summaryRecordISO.setTopicCategory (topicCategoryValue);  // Ok for summary and comprehensive  
              // Same fallback to Dataset as in the brief record.
              summaryRecordISO.setType (getType (document, "hierarchyLevel"));

           // The summary record is added even when many of its fields are null or fixed fallback
           // texts.
           allRecords.add (summaryRecordISO);
           break;

        case comprehensive:
             // The comprehensive set repeats every summary field, adds creation and publication
             // dates, and then adds the optional fields further down.
             recordISO = new GetRecordsResponseISO.RecordISO();

             // Add the mandatory ElementSet queryables  
              recordISO.setAbstractString (getQueryable (document, "abstract"));
              // Same root-level character-set lookup as in the summary case.
              recordISO.setCharacterSet (getCharacterSet (document, "MD_CharacterSetCode"));
              recordISO.setContributor (getContributor (document,
                  "role", "author"));
              recordISO.setCouplingType (getCouplingType (document, "SV_CouplingType"));
              recordISO.setCreator (getCreator (document,
                  "role", "originator"));
              recordISO.setIdentifier (getQueryable (document, "fileIdentifier"));  // Ok for brief, summary, comprehensive
              recordISO.setFormat (getFormatAndVersion (document, "format"));
              recordISO.setFormatVersion (getFormatAndVersion (document, "formatVersion"));
              GraphicOverview graphicOverview3 = new GetRecordsResponseISO.GraphicOverview();
              recordISO.setGraphicOverview (getGraphicOverview (document, "graphicOverview"));
              BoundingBox boundingBox3 = new GetRecordsResponseISO.BoundingBox();
              logger.log (Level.FINEST, document.getFirstChild().getNodeName());
              recordISO.setBoundingBox (getBoundingBox (document, "EX_GeographicBoundingBox"));
              recordISO.setHierarchyLevelName (getQueryable (document, "hierarchyLevelName"));
              recordISO.setLanguage (getQueryable(document, "language"));
              Lineage lineage4 = new GetRecordsResponseISO.Lineage();
              recordISO.setLineage (getLineage (document, "lineage"));
              recordISO.setMetadataCharacterSet (getMetadataCharacterSet (document, "characterSet"));   // characterSet 2
              recordISO.setMetadataStandardName (getQueryable (document, "metadataStandardName"));
              recordISO.setMetadataStandardVersion (getQueryable (document, "metadataStandardVersion"));
              recordISO.setModified (getQueryable (document, "dateStamp")); // date 2
              recordISO.setOnlineResource (getOnlineRes (document));             // onLine   
              recordISO.setParentIdentifier (getQueryable (document, "parentIdentifier"));     
              recordISO.setPublisher (getPublisher (document,
                  "role", "publisher"));
              recordISO.setResourceIdentifier (getResId (document, "MD_Identifier"));  // Ok for summary and comprehensive
              recordISO.setResourceLanguage (getResLang (document, "resourceLanguage")); // Ok for summary and comprehensive
              recordISO.setReferenceSystem (getRefSys (document, "RS_Identifier"));
              recordISO.setRevisionDate (getRevDate (document, "revisionDate", "revision"));
              // Creation and publication dates reuse the revision-date logic with other element
              // and date-type names. The same count rules and the same kind of "no date found"
              // fallback entry therefore apply.
              recordISO.setCreationDate (getCreationDate (document,
                  "creationDate", "creation"));
              recordISO.setPublicationDate (getPubDate (document,
                  "publicationDate", "publication"));
              // Same accessConstraints rule as in the summary case, including the null result for
              // a wrapper without an MD_RestrictionCode.
              recordISO.setRights (getRights (document, "accessConstraints"));
              recordISO.setServiceOperation (getServiceOperation (document, "SV_OperationMetadata"));
              recordISO.setServiceType (getServiceType (document, "serviceType"));
              recordISO.setServiceTypeVersion (getServiceTypeVersion (document, "serviceTypeVersion"));
              recordISO.setSpatialResolution (getSpatialResolution (document, "spatialResolution"));
              recordISO.setSpatialRepresentationType (getSpatialRepType (document, "spatialRepresentationType")); // Ok for summary and comprehensive
              recordISO.setTitle (getQueryableArray (document, "title")); // <title> ISO 19139 is different than Dublin Core title
              // Validated in the same way as in the summary record before it is stored.
              String topicCategoryValue1 = getQueryable (document, "topicCategory");
              checkTopicCategory (topicCategoryValue1);
              recordISO.setTopicCategory (topicCategoryValue1);
              recordISO.setType (getType (document, "hierarchyLevel"));
             // Add the non-mandatory Element Set queryables
              recordISO.setAlternateTitle (getQueryableArray (document, "alternateTitle"));
              // Only the first organisationName element is read, wherever it sits in the document.
              recordISO.setOrganisationName (getQueryable (document, "organisationName"));
              // One entry per gmd:MD_KeywordTypeCode element in the document, taken from its
              // codeListValue attribute.
              recordISO.setKeywordType (getKeywordType (document, "MD_KeywordTypeCode"));
              // Every gmd:keyword element contributes its text in document order. A keyword
              // without a child element holding text ends in NullPointerException.
              recordISO.setKeyword (getKeyword (document, "keyword")); 
              // Classification elements are found by tag name. setHasSecurityConstraints sets the
              // flag when any exist and validates each value against the security classification
              // codes.
              setHasSecurityConstraints (document.getElementsByTagName ("classification"), recordISO);
              // The true flag makes getOperatesOn compare its uuidref values with the
              // SV_CoupledResource identifiers. The call on the next line performs the same
              // comparison again, starting from the coupled resources.
              recordISO.setOperatesOn (getOperatesOn (document, "operatesOn", true));
              // Each SV_CoupledResource needs exactly one identifier and one operationName, and a
              // mismatch with the operatesOn values fails the request.
              recordISO.setOperatesOnData (getOperatesOnData (document, "SV_CoupledResource", true));
              // One AggregationInfo per gmd:aggregationInfo that contains an
              // MD_AggregateInformation; aggregationInfo elements without one are skipped.
              recordISO.setRelation (getRelations (document, "aggregationInfo")); 

           // Added only after every getter above has succeeded. Any OWSException leaves this
           // record out and ends the whole call.
           allRecords.add (recordISO);

           break;

        case full:
            // The document's first child is taken as the record. This requires the root element to
            // be the first node of the document, with no comment or processing instruction before
            // it.
            String fullDoc = nodeToString (document.getFirstChild());
            fullRecordISO = new GetRecordsResponseISO.FullRecordISO();
            // The full record is the whole document
            fullRecordISO.setFullDoc (fullDoc);

            // A full record holds only the XML text, which is empty when serialization failed.
            allRecords.add (fullRecordISO);
            break;               

          default:
            }
        }
      else  // elementsList: list of Dublin Core Metadata terms or ISO 19115/19139 xpath expressions
            // output schema is ISO 19115 or 19139 elements
        {
        // A fresh RecordISO per document. Only fields whose names appear in elementNames are set;
        // the others are not touched here.
        recordISO = new GetRecordsResponseISO.RecordISO();
           // Element names are applied in the order given, and grouped names are handled once per
           // record.
           processElementName (document, elementNames, recordISO);

           // Added even when none of the names matched, so every document in the page yields one
           // record.
           allRecords.add (recordISO);
        }
      }
    }

  /**
   * Retrieve the first value for a given queryable from a DOM Document 
   * tagName: <topicCategory>412342342</topicCategory>, will return "412342342"
   * @param document 
   * @param tagName
   * @return Value
   */

  private static String getQueryable (Document document, String tagName)
    {
    // Remains null when no element matches, or when the matched element lacks the inner child with
    // a first child.
    String tagValue = null;

    // getElementsByTagName walks the whole document in document order, so the first match may be
    // at any depth.
    NodeList nlQueryable = document.getElementsByTagName (tagName);

    for (int i=0; i<nlQueryable.getLength(); i++)
     {
        Node nodeQueryable = nlQueryable.item (i);
        // getElementsByTagName compares tag names, so this extra test skips any match whose local
        // name differs. One example is a node built without namespace support, whose local name is
        // null.
        if(!tagName.equals (nodeQueryable.getLocalName())) continue; 

         Node firstChildQueryable = nodeQueryable.getFirstChild();  

        // The value sits two levels below the element: first its first non-blank child, such as a
        // gco:CharacterString wrapper, then that child's first child, whose node value is
        // returned. For title > CharacterString > text Roads, the result is Roads.
        Node childQueryable= getNextNode (firstChildQueryable); 
        firstChildQueryable = (childQueryable != null ? childQueryable.getFirstChild() : null);

        // A null at either level gives null instead of an exception.
        tagValue = (firstChildQueryable!=null ? firstChildQueryable.getNodeValue() :null);

        // Stops after the first element that passes the local-name test; later matches are
        // ignored.
        break;
     }
    return tagValue;
    }


  /**
   * Retrieve the list of values for a given queryable from a DOM Document 
   * tagName: <title>Title 1</title>, will return array {"Title 1"} 
   * @param document 
   * @param tagName
   * @return Array of Values
   */

  private static String[] getQueryableArray (Document document, String tagName)
    {
    // One entry per matching element, in document order.
    List<String> valueList = new ArrayList<>();
    String tagValue = null;

    NodeList nlQueryable = document.getElementsByTagName (tagName);

    for (int i=0; i<nlQueryable.getLength(); i++)
     {
        Node nodeQueryable = nlQueryable.item (i);
        if(!(tagName.equals (nodeQueryable.getLocalName()))) continue;

        // Same two-level descent as getQueryable, but without null checks. Each match must have a
        // non-blank child with a first child, or the call ends in a NullPointerException that no
        // caller here catches.
        Node firstChildQueryable = nodeQueryable.getFirstChild();        
        Node childQueryable = getNextNode (firstChildQueryable); 

        tagValue = childQueryable.getFirstChild().getNodeValue();
        valueList.add (tagValue);
      } 

     // The array length equals the number of matches. With no match an empty array is returned,
     // not null.
     String[] queryableArray = new String[valueList.size()];
     valueList.toArray (queryableArray);

    return queryableArray;
    }

  /**
   * Retrieve the list of nodes for an element from a DOM Document 
   * @param document 
   * @param tagName
   * @return List of Nodes
   */

  private static List<Object> getQueryable2 (Document document, String tagName)
    {
    // Collects the matching element nodes themselves rather than their text, using the same
    // tag-name search and local-name filter as getQueryable.
    List<Object> valueList2 = new ArrayList<>();
   
    NodeList nlQueryable = document.getElementsByTagName (tagName);

    for (int i=0; i<nlQueryable.getLength(); i++)
     {
      Node nodeQueryable = nlQueryable.item (i);
      if(!(tagName.equals (nodeQueryable.getLocalName()))) continue;

       valueList2.add (nodeQueryable);
      } 

    // An empty list, not null, when nothing matches.
    return valueList2;
    }


    /**
     * BoundingBox gets the Bounding Boxes for the data sets in the geocatalog.
     *
     * @param document DOM Document containing the gmd:EX_GeographicBoundingBox elements
     * @param elementName must be "EX_GeographicBoundingBox"
     * @return Bounding Box for a particular data set in the geocatalog
     */

    private static BoundingBox getBoundingBox (Document document,
                                               String elementName)
      {

        // Any name other than EX_GeographicBoundingBox, ignoring case, returns null before the
        // document is touched.
        if(!("EX_GeographicBoundingBox".equalsIgnoreCase (elementName)))
         {
           return null;
         }

      // Created up front, so a document without any gmd:EX_GeographicBoundingBox yields a
      // BoundingBox with no bounds set rather than null.
      BoundingBox bbox = new BoundingBox();
      Node westBoundLongitudeNode = null;
      Node eastBoundLongitudeNode = null;
      Node southBoundLatitudeNode = null;
      Node northBoundLatitudeNode = null;
      String minx = null;
      String maxx = null;
      String miny = null;
      String maxy = null;
      // A geographic box has only longitude and latitude bounds, so the dimension is always
      // reported as 2.
      int dimensions = 2;

      logger.log (Level.FINEST, nodeToString (document.getFirstChild()));

      // Matched by namespace URI and local name, so any prefix bound to the gmd namespace is
      // found.
      NodeList nlQueryableSrv = document.getElementsByTagNameNS ("http://www.isotc211.org/2005/gmd", elementName);
      for (int i=0; i<nlQueryableSrv.getLength(); i++)
      {
      Node nodeQueryableSrv = nlQueryableSrv.item (i);
      if( nodeQueryableSrv == null)
            return null;

      logger.finest ("Envelope (EX_GeographicBoundingBox): " + nodeToString (nodeQueryableSrv));

      // The bounds are taken by position: the first non-blank child is read as west, and each
      // following non-blank sibling as east, south and north. The children must appear in that
      // order, and a missing one ends in NullPointerException.
      Node firstChildQueryableSrv = nodeQueryableSrv.getFirstChild();
      westBoundLongitudeNode = getNextNode (firstChildQueryableSrv);  
      logger.finest ("westBoundLongitudeNode: " + nodeToString (westBoundLongitudeNode));
      eastBoundLongitudeNode = getNextNode (westBoundLongitudeNode.getNextSibling());
      logger.finest ("eastBoundLongitudeNode: " + nodeToString (eastBoundLongitudeNode));
      southBoundLatitudeNode = getNextNode (eastBoundLongitudeNode.getNextSibling());
      logger.finest ("southBoundLatitudeNode: " + nodeToString (southBoundLatitudeNode));
      northBoundLatitudeNode = getNextNode (southBoundLatitudeNode.getNextSibling());
      logger.finest ("northBoundLatitudeNode: " + nodeToString (northBoundLatitudeNode));

      // Get text values of bounding box coordinates
      minx = getNextNode (westBoundLongitudeNode.getFirstChild())
                            .getFirstChild().getNodeValue();
      // Each coordinate is the text inside the bound's first non-blank child element, such as a
      // gco:Decimal. The string is stored as it is, without being parsed as a number.
      maxx = getNextNode (eastBoundLongitudeNode.getFirstChild())
                            .getFirstChild().getNodeValue();
      miny = getNextNode (southBoundLatitudeNode.getFirstChild())
                            .getFirstChild().getNodeValue();
      maxy = getNextNode (northBoundLatitudeNode.getFirstChild())
                            .getFirstChild().getNodeValue();

      // Each box overwrites the values of the previous one, so with several boxes the last one in
      // document order is returned.
      bbox.setDimensions (Integer.toString (dimensions));
      bbox.setWestBoundLongitude (minx);
      bbox.setEastBoundLongitude (maxx);
      bbox.setSouthBoundLatitude (miny);
      bbox.setNorthBoundLatitude (maxy);
      }
      return bbox;
   }

   /**
     * Get the gmd:graphicOverview/gmd:MD_BrowseGraphic metadata of a record.
     *
     * @param document DOM Document containing the gmd:graphicOverview elements
     * @param elementName must be "graphicOverview"
     * @return GraphicOverview element for a particular data set in the geocatalog
     */

    private static GraphicOverview getGraphicOverview (Document document, String elementName)
    {

        // Any other name, ignoring case, returns null without reading the document.
        if(!("graphicOverview".equalsIgnoreCase (elementName)))
         {
           return null;
         }

      GraphicOverview graphicOver = new GetRecordsResponseISO.GraphicOverview();
      // A single MD_BrowseGraphic is refilled for each graphicOverview, so the last one in
      // document order wins; with none, the overview keeps no browse graphic.
      MDBrowseGraphic mdBrowseGraphic = new MDBrowseGraphic();
      Node fileNameNode = null;
      Node fileDescriptionNode = null;
      Node fileTypeNode = null;
      String fileName = null;
      String fileDescription = null;
      String fileType = null;

      logger.log (Level.FINEST, nodeToString (document.getFirstChild()));

      NodeList nlQueryableSrv = document.getElementsByTagNameNS ("http://www.isotc211.org/2005/gmd", elementName);
      for (int i=0; i<nlQueryableSrv.getLength(); i++)
        {
         Node nodeQueryableSrv = nlQueryableSrv.item (i);
         // The browse graphic is the first non-blank child of gmd:graphicOverview. An overview
         // without one makes the whole method return null, even if earlier overviews were already
         // read.
         nodeQueryableSrv = getNextNode (nodeQueryableSrv.getFirstChild());
         if( nodeQueryableSrv == null)
            return null;

         logger.finest ("MD_BrowseGraphic: " + nodeToString (nodeQueryableSrv));

         Node firstChildQueryableSrv = nodeQueryableSrv.getFirstChild();
         // The three fields are read by position: fileName first, then fileDescription, then
         // fileType. The sibling steps dereference the first two nodes outside any try, so only
         // fileType may be missing without an exception.
         fileNameNode = getNextNode (firstChildQueryableSrv);  
         logger.finest ("fileNameNode: " + nodeToString (fileNameNode));
         fileDescriptionNode = getNextNode (fileNameNode.getNextSibling());
         logger.finest ("fileDescriptionNode: " + nodeToString (fileDescriptionNode));
         fileTypeNode = getNextNode (fileDescriptionNode.getNextSibling());
         logger.finest ("fileTypeNode: " + nodeToString (fileTypeNode));

         // Each value is read in its own try, so a field whose text level is missing becomes null
         // without affecting the other two.
         try
          {
           fileName = getNextNode (fileNameNode.getFirstChild())
                          .getFirstChild().getNodeValue();  
          }
          catch (NullPointerException ex)
            {
             fileName=null;
            }

         try
          {
           fileDescription = getNextNode (fileDescriptionNode.getFirstChild())
                          .getFirstChild().getNodeValue(); 
          }
          catch (NullPointerException ex)
            {
             fileDescription=null;
            }

         try
          {
            fileType = getNextNode (fileTypeNode.getFirstChild())
                          .getFirstChild().getNodeValue(); 
          }
          catch (NullPointerException ex)
            {
             fileType=null;
            }

         mdBrowseGraphic.setFileName (fileName);  
         mdBrowseGraphic.setFileDescription (fileDescription);
         mdBrowseGraphic.setFileType (fileType);

         graphicOver.setMDBrowseGraphic (mdBrowseGraphic);
        }
      // Returned with whatever the last overview supplied; any of the three values may be null.
      return graphicOver;
    }

    /**
     * Get Lineage metadata from ISO 19139 xPath expression "MD_Metadata.dataQualityInfo.
            DQ_DataQuality.lineage.LI_Lineage" and its child elements.
     *
     * @param lineageDoc XML DOM Document used to get the ISO 19139 "MD_Metadata.dataQualityInfo.
                                               DQ_DataQuality.lineage.LI_Lineage" element for a particular data set in the geocatalog
     * @param elementName describes the ISO 19139 element whose value is equal to "lineage" essentially         
     * @return Lineage element for a particular data set in the geocatalog
     */

    private static Lineage getLineage (Document lineageDoc, String elementName) throws OWSException
      {
        // Any other name, ignoring case, gives null.
        if(!("lineage".equalsIgnoreCase (elementName)))
           {
            return null;
           }

       // These objects are created once and shared by every gmd:lineage in the loop. Process steps
       // from several lineage elements therefore accumulate in one list, and the last statement
       // read is kept.
       Lineage lineage = new Lineage();       // 0-1 per recordISO
       LILineage liLineage = new LILineage(); // 0-1 per Lineage
       String statement = null;               // 0-1 per LILineage
       List<ProcessStep> processStepList = new ArrayList<> (); // 0-1 per LILineage

       logger.finest ("Lineage node:" + nodeToString (lineageDoc.getFirstChild()));
       NodeList nlProcessQueryableSrv = lineageDoc.getElementsByTagNameNS
             ("http://www.isotc211.org/2005/gmd", elementName);
       for (int i=0; i<nlProcessQueryableSrv.getLength(); i++)
        {
         Node nodeProcessQueryableSrv = nlProcessQueryableSrv.item (i);
         // LI_Lineage is taken as the first non-blank child of gmd:lineage. A lineage element
         // without one makes the method return null.
         nodeProcessQueryableSrv = getNextNode (nodeProcessQueryableSrv.getFirstChild());
         if( nodeProcessQueryableSrv == null)
            return null;

         logger.finest ("LI_Lineage node: " + nodeToString (nodeProcessQueryableSrv));
         NodeList lineageChildNodes = nodeProcessQueryableSrv.getChildNodes();
         // Statement and processStep nodes are selected from the direct children of LI_Lineage
         // only.
         List<Node> statementNodes = Util.getChildNodes (lineageChildNodes, "statement");
         List<Node> processStepNodes = Util.getChildNodes (lineageChildNodes, "processStep");
         Node processStepNode = null;

         // Checked before reading, so a second statement fails the request instead of being
         // ignored.
         if (statementNodes.size() > 1)  
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:statement Node is allowed for ISO 19139 gmd:lineage/gmd:LI_Lineage element",
                                  Exception.InvalidParameterValue, "");
           }

         logger.finest ("statementNodes size: " + statementNodes.size());
         // The check above limits this loop to one pass, so reading index 0 is the same as reading
         // index j.
         for (int j=0; j<statementNodes.size(); j++)
          {
            try
              {
               statement = getNextNode (statementNodes.get(0)
                               .getFirstChild())
                               .getFirstChild().getNodeValue();  
              }
            catch (NullPointerException ex)
              {
              statement=null;
              }
           }

         // When Util.isEmpty reports the statement empty, the literal text No statement is stored
         // instead.
         if (Util.isEmpty (statement)) statement = "No statement";
            logger.finest ("statement: " + statement);

         // Each processStep becomes one ProcessStep through getProcessStep, in document order. An
         // entry is null when the step's node name is not processStep or it has no non-blank
         // child.
         for (int j=0; j<processStepNodes.size(); j++)
           {
           processStepNode = processStepNodes.get (j);
           logger.finest ("processStepNode: " + j + ": " + nodeToString (processStepNode));
           ProcessStep processStep = new ProcessStep();
           processStepList.add (getProcessStep (processStepNode));
           }        

          // Written again on every pass. Because the objects are shared, the last pass leaves all
          // steps collected so far in the result.
          liLineage.setStatement (statement);
          liLineage.setProcessStep (processStepList);
          lineage.setLineage (liLineage);
          }
          // With no gmd:lineage element, the returned Lineage has no LI_Lineage set.
          return lineage;
    }

   /**
     * Get the gmd:processStep/gmd:LI_ProcessStep metadata of a lineage element.
     *
     * @param processStep the XML node representing an ISO 19139 "processStep" LI_ProcessStep element for a particular data set in the geocatalog
     * @return ProcessStep element for a particular data set in the geocatalog
     */

  private static ProcessStep getProcessStep (Node processStep) throws OWSException
      {

       ProcessStep processStepISO = new ProcessStep();
       LIProcessStep lIprocessStepISO = new LIProcessStep(); // var used 
       String description = null; // var used
       String rationale = null; // var used
       DateTime dateTime = new DateTime(); // var used
       List<Processor> processorList = new ArrayList<> (); // list used

       // getNodeName includes any namespace prefix, and the comparison ignores case. A node that
       // does not pass gives a null step.
       if (!(processStep.getNodeName().equalsIgnoreCase ("ProcessStep")))
         return null;
       logger.finest ("ProcessStep node:" + nodeToString (processStep));
       // LI_ProcessStep is the first non-blank child; an empty processStep gives null.
       Node processStepFirstChild = getNextNode (processStep.getFirstChild());
       if( processStepFirstChild == null)
          {
          return null;
          }
         NodeList processStepChildNodes = processStepFirstChild.getChildNodes();  
         // All four child groups are selected from the direct children of LI_ProcessStep before
         // any count is checked.
         List<Node> descriptionNodes = Util.getChildNodes (processStepChildNodes, "description");
         List<Node> rationaleNodes = Util.getChildNodes (processStepChildNodes, "rationale");
         List<Node> dateTimeNodes = Util.getChildNodes (processStepChildNodes, "dateTime");
         List<Node> processorNodes = Util.getChildNodes (processStepChildNodes, "processor");
         Node processorNode = null;

         // Zero descriptions or two both fail here. Rationale and dateTime below may be absent but
         // not repeated.
         if (descriptionNodes.size() != 1)  // only 1 description Node is Allowed
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:description Node is required for ISO 19139 gmd:processStep/gmd:LI_ProcessStep element",
                                  Exception.InvalidParameterValue, "");
            }

         if (rationaleNodes.size() > 1) // only 1 rationale Node is Optional
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:rationale Node is allowed for ISO 19139 gmd:processStep/gmd:LI_ProcessStep element",
                                  Exception.InvalidParameterValue, "");
           }

         if (dateTimeNodes.size() > 1) // only 1 dateTime Node is Allowed
           {
            throw ExceptionHandler.getOWSException ("Only 1 dateTime Node is allowed for ISO 19139 gmd:processStep/gmd:LI_ProcessStep element",
                                  Exception.InvalidParameterValue, "");
           }

         logger.finest ("descriptionNodes size: " + descriptionNodes.size());
         // One pass at most, guaranteed by the exact-count check above.
         for (int j=0; j<descriptionNodes.size(); j++)
          {
            try
              {
               description = getNextNode (descriptionNodes.get(0)
                               .getFirstChild())
                               .getFirstChild().getNodeValue();  
              }
            catch (NullPointerException ex)
              {
               description=null;
              }
         }
         // When Util.isEmpty reports the description empty, a fixed text is stored instead, so the
         // step still carries a description string.
         if (Util.isEmpty (description)) description = "No description (mandatory element)";
            logger.finest("description: " + description);

         logger.finest ("rationaleNodes size: " + rationaleNodes.size());
         for (int j=0; j<rationaleNodes.size(); j++)
          {
            try
              {
               rationale = getNextNode (rationaleNodes.get(0)
                               .getFirstChild())
                               .getFirstChild().getNodeValue();
              }
            catch (NullPointerException ex)
              {
               rationale=null;
              }
          }
          // The optional rationale gets its own fallback text by the same rule.
          if (Util.isEmpty (rationale)) rationale = "No rationale";
             logger.finest ("rationale: " + rationale); 

          logger.finest ("dateTimeNodes size: " + dateTimeNodes.size());
          XMLGregorianCalendar dateTimeXML = null;
          // The pattern has no zone field, so the text is read in the JVM default zone. Because
          // DateFormat.parse(String) need not consume the whole string, text after the seconds,
          // such as a zone designator, is ignored.
          SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss");
          for (int k=0; k<dateTimeNodes.size(); k++)
            {
              try
                 {
                  // Text that does not fit the pattern raises an OWSException from
                  // stringToXMLGregorianCalendar. Only missing nodes are caught here, and they
                  // lead to null.
                  dateTimeXML = stringToXMLGregorianCalendar (format,
                                getNextNode (dateTimeNodes.get (0)
                                .getFirstChild()).getFirstChild().getNodeValue()); 
                 }
                catch (NullPointerException ex)
                  {
                   dateTimeXML=null;
                  }
            }

         // Without a usable dateTime, the step gets a fixed default timestamp parsed with the same
         // pattern, so the dateTime field is not left empty.
         if (dateTimeXML==null || Util.isEmpty (dateTimeXML.toString())) 
              dateTimeXML = stringToXMLGregorianCalendar (format, "2017-02-07T08:08:08");
                 logger.finest ("dateTime: " + dateTimeXML.toString());
                 dateTime.setDateTime (dateTimeXML); 

         logger.finest ("processorNodes size: " + processorNodes.size());
         // Each processor becomes one Processor, in document order. Unlike the other fields, any
         // number of processors is accepted.
         for (int j=0; j<processorNodes.size(); j++)
           {
            processorNode = processorNodes.get (j);
            logger.finest ("processorNode: " + j + ": " + nodeToString (processorNode));
            Processor processoreISO = new Processor();
            processorList.add (getProcessor (processorNode));
           }        

         lIprocessStepISO.setDescription (description);
         lIprocessStepISO.setRationale (rationale);
         lIprocessStepISO.setDateTime (dateTime);
         lIprocessStepISO.setProcessor (processorList);

         // The LI_ProcessStep content is wrapped in its own ProcessStep object, one per
         // processStep element.
         processStepISO.setProcessStep (lIprocessStepISO);

       return processStepISO;
     }

   /**
     * Get the gmd:processor/gmd:CI_ResponsibleParty metadata of a process step.
     *
     * @param processor the XML node representing an ISO 19139 "processor" CI_ResponsibleParty element for a particular data set in the geocatalog
     * @return Processor element for a particular data set in the geocatalog
     */

  private static Processor getProcessor (Node processor) throws OWSException
   {

     // Wraps one gmd:processor element in a Processor that holds its CI_ResponsibleParty.
     Processor processorISO = new Processor(); // var used
     CIResponsibleParty ciResponsibleParty = new CIResponsibleParty();

     // Null unless the node name, prefix included, equals processor ignoring case.
     if (!(processor.getNodeName().equalsIgnoreCase ("processor")))
                   return null;
     logger.finest ("Processor node:" + nodeToString (processor));
     // The responsible party is the first non-blank child; an empty processor gives null.
     Node processorFirstChild = getNextNode (processor.getFirstChild());
     if( processorFirstChild == null)
        return null;

     processorISO.setProcessor (getResponsibleParty (processorFirstChild));

     return processorISO;
    }

   /**
    * Reads a CI_ResponsibleParty node into the response bean. The three names may each occur at
    * most once and fall back to fixed texts, contactInfo may be absent, and exactly one role is
    * required.
    */
   private static CIResponsibleParty getResponsibleParty (Node responsibleParty) throws OWSException
     {

       CIResponsibleParty ciResponsibleParty = new CIResponsibleParty();      // var used
       String individualName = null;                                          // var used
       String organisationName = null;                                        // var used
       String positionName = null;                                            // var used
       ContactInfo contactInfo = null;                                        // var used
       CIRoleCode ciRoleCode = new CIRoleCode();                              // var used

       NodeList ciResponsiblePartyChildNodes = responsibleParty.getChildNodes();
       // All five child groups are selected from the party's direct children before any check
       // runs.
       List<Node> individualNameNodes = Util.getChildNodes (ciResponsiblePartyChildNodes, "individualName");
       List<Node> organisationNameNodes = Util.getChildNodes (ciResponsiblePartyChildNodes, "organisationName");
       List<Node> positionNameNodes = Util.getChildNodes (ciResponsiblePartyChildNodes, "positionName");
       List<Node> contactInfoNodes = Util.getChildNodes (ciResponsiblePartyChildNodes, "contactInfo");
       List<Node> ciRoleCodeNodes = Util.getChildNodes (ciResponsiblePartyChildNodes, "role");
       
       Node contactInfoNode = null;

       // A second individualName fails the request. Having none is allowed and produces the
       // fallback text.
       if (individualNameNodes.size() > 1)  // only 1 individualName Node is Optional
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:individualName Node is allowed for ISO 19139 gmd:processor/gmd:CI_ResponsibleParty element",
                                  Exception.InvalidParameterValue, "");
           }

         logger.finest ("individualNameNodes size: " + individualNameNodes.size());
         // One pass at most because of the check above.
         for (int i=0; i<individualNameNodes.size(); i++)
          {
            try
              {
               individualName = getNextNode (individualNameNodes.get(0)
                                .getFirstChild())
                                .getFirstChild().getNodeValue(); 
              }
            catch (NullPointerException ex)
              {
               individualName=null;
              }
          }
         // Replaced by the text No individualName when Util.isEmpty reports it empty.
         // organisationName and positionName below follow the same rule with their own texts.
         if (Util.isEmpty (individualName)) individualName = "No individualName";
            logger.finest ("individualName: " + individualName);

         if (organisationNameNodes.size() > 1)  // only 1 organisationName Node is Optional
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:organisationName Node is allowed for ISO 19139 gmd:processor/gmd:CI_ResponsibleParty element",
                                  Exception.InvalidParameterValue, "");
           }

         logger.finest ("organisationNameNodes size: " + organisationNameNodes.size());
         for (int i=0; i<organisationNameNodes.size(); i++)
          {
            try
              {
               organisationName = getNextNode (organisationNameNodes.get(0)
                                  .getFirstChild())
                                  .getFirstChild().getNodeValue(); 
              }
            catch (NullPointerException ex)
              {
               organisationName=null;
              }
          }
         if (Util.isEmpty (organisationName)) organisationName = "No organisationName";
            logger.finest ("organisationName: " + organisationName);

         if (positionNameNodes.size() > 1)
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:positionName Node is allowed for ISO 19139 gmd:processor/gmd:CI_ResponsibleParty element",
                                  Exception.InvalidParameterValue, "");
           }

         logger.finest ("positionNameNodes size: " + positionNameNodes.size());
         for (int i=0; i<positionNameNodes.size(); i++)
          {
           try
             {
              positionName = getNextNode (positionNameNodes.get(0).getFirstChild())
                                .getFirstChild().getNodeValue(); 
             }
           catch (NullPointerException ex)
             {
              positionName=null;
             }
          }
         if (Util.isEmpty (positionName)) positionName = "No positionName";
            logger.finest ("positionName: " + positionName);
           
         // contactInfo may occur at most once.
         if (contactInfoNodes.size() > 1)  
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:contactInfo Node is allowed for ISO 19139 gmd:processor/gmd:CI_ResponsibleParty element",
                                  Exception.InvalidParameterValue, "");
           }

         logger.finest ("contactInfoNodes size: " + contactInfoNodes.size());
         // With no contactInfo child, the party's contact info stays null. Otherwise
         // getContactInfo reads it, and it may itself return null.
         for (int i=0; i<contactInfoNodes.size(); i++)
          {
           contactInfoNode = contactInfoNodes.get (i);
           logger.finest ("contactInfoNode: " + i + ": " + nodeToString (contactInfoNode));
           ContactInfo contactInfo2 = new ContactInfo();
           contactInfo = getContactInfo (contactInfoNode);
          }

         // Unlike the name fields, the role is mandatory: zero role children, or several, fail the
         // request.
         if (ciRoleCodeNodes.size() != 1) // 1 role node is Obligatory
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:role Mandatory Node has to be there for ISO 19139 gmd:processor/gmd:CI_ResponsibleParty element",
                                  Exception.InvalidParameterValue, "");
           }

         Node ciRoleCodeNode = null;

         logger.finest ("roleNodes size: " + ciRoleCodeNodes.size());
         for (int i=0; i<ciRoleCodeNodes.size(); i++)
           {
             ciRoleCodeNode = ciRoleCodeNodes.get (i);
             logger.finest ("roleNode: " + i + ": " + nodeToString (ciRoleCodeNode));
             CIRoleCode ciRoleCode2 = new CIRoleCode();
             // getCIRoleCode returns null when the role's first non-blank child is not named
             // CI_RoleCode, and that null becomes the party's role.
             ciRoleCode = getCIRoleCode (ciRoleCodeNode);
            }

           ciResponsibleParty.setIndividualName (individualName);
           ciResponsibleParty.setOrganisationName (organisationName);
           ciResponsibleParty.setPositionName (positionName);
           ciResponsibleParty.setContactInfo (contactInfo);
           ciResponsibleParty.setRole (ciRoleCode);

           // All five fields are set on the party, some of them possibly to null.
           return ciResponsibleParty;
      }

    /**
     * Converts a role wrapper into a CIRoleCode by passing its first non-blank child to
     * getCodeListValueType. That child must be named CI_RoleCode, ignoring case.
     */
    private static CIRoleCode getCIRoleCode (Node ciRoleCode)
      {
      
      CIRoleCode ciRoleCodeISO = new CIRoleCode();            // var used
      CodeListValueType codeListValueType = new CodeListValueType();

      // An empty role wrapper yields a null child, and the name test then throws
      // NullPointerException, so callers must pass a wrapper with content.
      Node ciRoleFirstChild = getNextNode (ciRoleCode.getFirstChild());

      if (!(ciRoleFirstChild.getNodeName().equalsIgnoreCase ("CI_RoleCode")))
          return null;
      logger.finest ("CIRoleCode Node:" + nodeToString (ciRoleFirstChild));
      // The code list details are read from the CI_RoleCode element, not from the wrapper.
      ciRoleCodeISO.setCIRoleCode (getCodeListValueType (ciRoleFirstChild));

      return ciRoleCodeISO;
    }

    /**
     * Builds a CodeListValueType from the three code-list attributes of the given code element and
     * from its text.
     */
    private static CodeListValueType getCodeListValueType (Node codeListValueDoc) 
      {
      CodeListValueType codeListValueTypeISO = new CodeListValueType();
      String codeList = null;                                         // var used
      String codeListValue = null;                                    // var used
      String codeSpace = null;                                        // var used
      String value = null;                                            // var used

      logger.finest ("CodeListValueType Node:" + nodeToString (codeListValueDoc));

      // XMLUtil.getAttributeOrDefault is given the text No value as its default for each of the
      // three attributes.
      codeList = XMLUtil.getAttributeOrDefault (codeListValueDoc, "codeList", "No value");
      codeListValue = XMLUtil.getAttributeOrDefault (codeListValueDoc, "codeListValue", "No value");
      codeSpace = XMLUtil.getAttributeOrDefault (codeListValueDoc, "codeSpace", "No value"); 
      // The value is the trimmed node value of the element's last child, so the code must end in
      // text rather than a child element. For <CI_RoleCode codeListValue="author"> author
      // </CI_RoleCode> it is author; an element without children leaves the value null.
      if (codeListValueDoc.hasChildNodes()) value = ((codeListValueDoc.getLastChild().getNodeValue()).trim());

      logger.finest ("value: " + value);

      codeListValueTypeISO.setCodeList (codeList);
      codeListValueTypeISO.setCodeListValue (codeListValue);
      codeListValueTypeISO.setCodeSpace (codeSpace);
      codeListValueTypeISO.setValue (value);

      return codeListValueTypeISO;
    }

    /**
     * Wraps one gmd:contactInfo element; the CI_Contact inside is read by getCIContact.
     */
    private static ContactInfo getContactInfo (Node contactInfo) throws OWSException
    {
    ContactInfo contactInfo2 = new ContactInfo();             // var used
    CIContact ciContact = new CIContact();

    // Null unless the node name, prefix included, equals contactInfo ignoring case.
    if (!(contactInfo.getNodeName().equalsIgnoreCase ("contactInfo")))
           return null;
    logger.finest ("ContactInfo node:" + nodeToString (contactInfo));
    // CI_Contact is the first non-blank child; an empty contactInfo gives null.
    Node contactInfoNode = getNextNode (contactInfo.getFirstChild());
    if( contactInfoNode == null)
       {
        return null;
       }
    contactInfo2.setContactInfo (getCIContact (contactInfoNode));

    return contactInfo2;
    } 

    /**
     * Reads a CI_Contact node. Phone, address and online resource are nested objects read by their
     * own getters, while hoursOfService and contactInstructions are plain texts with fallbacks.
     */
    private static CIContact getCIContact (Node ciContactDoc) throws OWSException
     {

     CIContact ciContact = new CIContact();                     // var used
     Phone phone = null;                                        // var used
     Address address = null;                                    // var used
     OnlineResource onlineResource = null;                      // var used
     String hoursOfService = null;                              // var used
     String contactInstructions = null;                         // var used
     Node phoneNodeTest = null;
     Node addressNodeTest = null;
     Node onlineResourceNodeTest = null;
      
     NodeList ciContactDocChildNodes = ciContactDoc.getChildNodes();
     // The five child groups are taken from the direct children of CI_Contact.
     List<Node> phoneChildNodes = Util.getChildNodes (ciContactDocChildNodes, "phone");
     List<Node> addressChildNodes = Util.getChildNodes (ciContactDocChildNodes, "address");
     List<Node> onlineResourceChildNodes = Util.getChildNodes (ciContactDocChildNodes, "onlineResource");
     List<Node> hoursOfServiceChildNodes = Util.getChildNodes (ciContactDocChildNodes, "hoursOfService");
     List<Node> contactInstructionsChildNodes = Util.getChildNodes (ciContactDocChildNodes, "contactInstructions");

     // Every CI_Contact child is optional but may occur at most once. All five counts are checked
     // before anything is read, so one duplicate fails the request before any value is parsed.
     if (phoneChildNodes.size() > 1)  
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:phone Node is allowed for ISO 19139 gmd:contactInfo element",
                                  Exception.InvalidParameterValue, "");
           }

     if (addressChildNodes.size() > 1)  
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:address Node is allowed for ISO 19139 gmd:contactInfo element",
                                  Exception.InvalidParameterValue, "");
           }

     if (onlineResourceChildNodes.size() > 1) 
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:onlineResource Node is allowed for ISO 19139 gmd:contactInfo element",
                                  Exception.InvalidParameterValue, "");
           }

     if (hoursOfServiceChildNodes.size() > 1)  
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:hoursOfService Node is allowed for ISO 19139 gmd:contactInfo element",
                                  Exception.InvalidParameterValue, "");
           }

      if (contactInstructionsChildNodes.size() > 1)  
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:contactInstructions Node is allowed for ISO 19139 gmd:contactInfo element",
                                  Exception.InvalidParameterValue, "");
           }

      logger.finest ("phoneNodes size: " + phoneChildNodes.size());
      // One pass at most; getPhone returns null for a phone element without content.
      for (int i=0; i<phoneChildNodes.size(); i++)
         {
          phoneNodeTest = phoneChildNodes.get (i);
          logger.finest ("phoneNode: " + i + ": " + nodeToString (phoneNodeTest));
          Phone phone2 = new Phone();
          phone = getPhone (phoneNodeTest);
         }

      logger.finest ("addressNodes size: " + addressChildNodes.size());
      // Same pattern for the address, which is read by getAddress.
      for (int i=0; i<addressChildNodes.size(); i++)
        {
         addressNodeTest = addressChildNodes.get (i);
         logger.finest ("addressNode: " + i + ": " + nodeToString (addressNodeTest));
         Address address2 = new Address();
         address = getAddress (addressNodeTest);
        }

      logger.finest ("onlineResourceNodes size: " + onlineResourceChildNodes.size());
      // The online resource is fully validated by getCIOnlineResource, so a malformed linkage here
      // fails the request.
      for (int i=0; i<onlineResourceChildNodes.size(); i++)
        {
         onlineResourceNodeTest = onlineResourceChildNodes.get (i);
         logger.finest ("onlineResourceNode: " + i + ": " + nodeToString (onlineResourceNodeTest));
         OnlineResource onlineResource2 = new OnlineResource();
         onlineResource = getOnlineResource (onlineResourceNodeTest);
        }

      logger.finest ("hoursOfServiceNodes size: " + hoursOfServiceChildNodes.size());
      // The text is read through the first non-blank child, and a missing level gives null.
      for (int i=0; i<hoursOfServiceChildNodes.size(); i++)
        {
         try
           {
            hoursOfService = getNextNode (hoursOfServiceChildNodes.get(0)
                                 .getFirstChild())
                                 .getFirstChild().getNodeValue();  
           }
         catch (NullPointerException ex)
           {
            hoursOfService=null;
           }
        }
       // Empty text becomes No hoursOfService; contactInstructions below follows the same rule
       // with its own text.
       if (Util.isEmpty (hoursOfService)) hoursOfService = "No hoursOfService";
          logger.finest ("hoursOfService: " + hoursOfService);

       logger.finest ("contactInstructionsNodes size: " + contactInstructionsChildNodes.size());
       for (int i=0; i<contactInstructionsChildNodes.size(); i++)
         {
          try
            {
             contactInstructions = getNextNode (contactInstructionsChildNodes.get(0)
                                   .getFirstChild())
                                   .getFirstChild().getNodeValue(); 
            }
          catch (NullPointerException ex)
            {
             contactInstructions=null;
            }
         }
        if (Util.isEmpty (contactInstructions)) contactInstructions = "No contactInstructions";
           logger.finest ("contactInstructions: " + contactInstructions);

      // Phone, address and online resource stay null when absent. The two text fields receive
      // their fallback texts when Util.isEmpty reports them empty.
      ciContact.setPhone (phone);
      ciContact.setAddress (address);
      ciContact.setOnlineResource (onlineResource);
      ciContact.setHoursOfService (hoursOfService);
      ciContact.setContactInstructions (contactInstructions);

      return ciContact;
      }

    /**
     * Wraps one gmd:phone element; the CI_Telephone inside is read by getCITelephone.
     */
    private static Phone getPhone (Node phone)
      {

      Phone phone2 = new Phone();                           // var used
      CITelephone ciTelephone = new CITelephone(); 

      // Null unless the node name, prefix included, equals phone ignoring case.
      if (!(phone.getNodeName().equalsIgnoreCase ("phone")))
                  return null;
      logger.finest ("Phone node:" + nodeToString (phone));

      // CI_Telephone is the first non-blank child; an empty phone element gives null.
      Node phoneNode = getNextNode (phone.getFirstChild());
      if (phoneNode == null)
            return null;
 
      phone2.setPhone (getCITelephone (phoneNode));

      return phone2;
      }
	
   /**
    * Collects every voice and facsimile number of a CI_Telephone node, each kind in document
    * order.
    */
   private static CITelephone getCITelephone (Node ciTelephone)
       {
     
        CITelephone ciTelephone2 = new CITelephone();            // var used
        List<String> voiceList = new ArrayList<>();
        List<String> facsimileList = new ArrayList<>();

        NodeList ciTelephoneNodeChildNodes = ciTelephone.getChildNodes();
        List<Node> ciTelephoneVoiceNodes = Util.getChildNodes (ciTelephoneNodeChildNodes, "voice");
        List<Node> ciTelephoneFacsimileNodes = Util.getChildNodes (ciTelephoneNodeChildNodes, "facsimile");

        // Repeatable fields have no null guard. Each number must have a non-blank child holding
        // text, or a NullPointerException ends the call.
        for (int i=0; i<ciTelephoneVoiceNodes.size(); i++)
        {
         voiceList.add (getNextNode (ciTelephoneVoiceNodes.get (i)
                               .getFirstChild()).getFirstChild().getNodeValue());
        }

        for (int i=0; i<ciTelephoneFacsimileNodes.size(); i++)
        {
         facsimileList.add (getNextNode (ciTelephoneFacsimileNodes.get (i)
                                  .getFirstChild()).getFirstChild().getNodeValue());
        }

         // Empty lists, not null, are set when no number of a kind exists.
         ciTelephone2.setVoice (voiceList);
         ciTelephone2.setFacsimile (facsimileList);

         return ciTelephone2;
         }

       /**
        * Wraps one gmd:address element; the CI_Address inside is read by getCIAddress.
        */
       private static Address getAddress (Node address) throws OWSException
	{
        Address address2 = new Address();           // var used
        CIAddress ciAddress = new CIAddress();

        // Null unless the node name, prefix included, equals address ignoring case.
        if (!(address.getNodeName().equalsIgnoreCase ("address")))
               return null;
        logger.finest ("Address node:" + nodeToString (address));
        // CI_Address is the first non-blank child; an empty address element gives null.
        Node addressNode = getNextNode (address.getFirstChild());
        if( addressNode == null)
          {
           return null;
          }

        address2.setAddress (getCIAddress (addressNode));

       return address2;
         }

    /**
     * Reads a CI_Address node. Delivery points and e-mail addresses are repeatable lists, while
     * city, administrative area, postal code and country may occur at most once and fall back to
     * fixed texts.
     */
    private static CIAddress getCIAddress (Node ciAddress) throws OWSException
       {
         CIAddress ciAddress2 = new CIAddress();        // var used
         List<String> deliveryPointsList = new ArrayList<>();  // var used   
         String city = null;                            // var used
         String administrativeArea = null;              // var used
         String postalCode = null;                      // var used
         String country = null;                         // var used
         List<String> electronicMailAddressList = new ArrayList<>(); // var array

         NodeList ciAddressNodeChildNodes = ciAddress.getChildNodes();
         List<Node> deliveryPointChildNodes = Util.getChildNodes (ciAddressNodeChildNodes, "deliveryPoint");
         List<Node> cityChildNodes = Util.getChildNodes (ciAddressNodeChildNodes, "city");
         List<Node> administrativeAreaChildNodes = Util.getChildNodes (ciAddressNodeChildNodes, "administrativeArea");
         List<Node> postalCodeChildNodes = Util.getChildNodes (ciAddressNodeChildNodes, "postalCode");
         List<Node> countryChildNodes = Util.getChildNodes (ciAddressNodeChildNodes, "country");
         List<Node> electronicMailAddressChildNodes = Util.getChildNodes (ciAddressNodeChildNodes, "electronicMailAddress");

         // Only the four single-valued fields are limited; the repeatable ones have no upper
         // count.
         if (cityChildNodes.size() > 1)  
            {
             throw ExceptionHandler.getOWSException ("Only 1 gmd:city Node is allowed for ISO 19139 gmd:address element",
                                  Exception.InvalidParameterValue, "");
            }

        if (administrativeAreaChildNodes.size() > 1)  
            {
             throw ExceptionHandler.getOWSException ("Only 1 gmd:administrativeArea Node is allowed for ISO 19139 gmd:address element",
                                  Exception.InvalidParameterValue, "");
            }

        if (postalCodeChildNodes.size() > 1)  
            {
             throw ExceptionHandler.getOWSException ("Only 1 gmd:postalCode Node is allowed for ISO 19139 gmd:address element",
                                  Exception.InvalidParameterValue, "");
            }

        if (countryChildNodes.size() > 1)  
            {
             throw ExceptionHandler.getOWSException ("Only 1 gmd:country Node is allowed for ISO 19139 gmd:address element",
                                  Exception.InvalidParameterValue, "");
            }

         // Every delivery point's text is added in order with no null guard, so each must have a
         // non-blank child holding text.
         for (int i=0; i<deliveryPointChildNodes.size(); i++)
          {
            deliveryPointsList.add (getNextNode (deliveryPointChildNodes.get (i)
                               .getFirstChild()).getFirstChild().getNodeValue());  // var used
          }

         // The same rule applies to electronic mail addresses.
         for (int i=0; i<electronicMailAddressChildNodes.size(); i++)
          {
            electronicMailAddressList.add (getNextNode (electronicMailAddressChildNodes.get (i)
                                          .getFirstChild()).getFirstChild().getNodeValue());  // var used
          }

        logger.finest ("cityNodes size: " + cityChildNodes.size());
        // One pass at most because of the check above.
        for (int i=0; i<cityChildNodes.size(); i++)
          {
           try
             {
              city = getNextNode (cityChildNodes.get(0)
                       .getFirstChild())
                       .getFirstChild().getNodeValue();  
             }
            catch (NullPointerException ex)
              {
               city=null;
              }
          }
         // Fallback text when Util.isEmpty reports the value empty; the three fields below follow
         // the same rule.
         if (Util.isEmpty (city)) city = "No city";
            logger.finest ("city: " + city);

        logger.finest ("administrativeAreaNodes size: " + administrativeAreaChildNodes.size());
        for (int i=0; i<administrativeAreaChildNodes.size(); i++)
          {
           try
             {
              administrativeArea = getNextNode (administrativeAreaChildNodes.get(0)
                       .getFirstChild())
                       .getFirstChild().getNodeValue();  
             }
            catch (NullPointerException ex)
              {
               administrativeArea=null;
              }
          }
         if (Util.isEmpty (administrativeArea)) administrativeArea = "No administrativeArea";
            logger.finest ("administrativeArea: " + administrativeArea);

        logger.finest ("postalCodeNodes size: " + postalCodeChildNodes.size());
        for (int i=0; i<postalCodeChildNodes.size(); i++)
         {
          try
            {
             postalCode = getNextNode (postalCodeChildNodes.get(0)
                      .getFirstChild())
                      .getFirstChild().getNodeValue();  
            }
          catch (NullPointerException ex)
            {
             postalCode=null;
            }
         }
        if (Util.isEmpty (postalCode)) postalCode = "No postalCode";
           logger.finest ("postalCode: " + postalCode);

        logger.finest ("countryNodes size: " + countryChildNodes.size());
         for (int i=0; i<countryChildNodes.size(); i++)
           {
            try
               {
                country = getNextNode (countryChildNodes.get(0)
                         .getFirstChild())
                         .getFirstChild().getNodeValue();  
               }
            catch (NullPointerException ex)
               {
                country=null;
               }
           }
        if (Util.isEmpty (country)) country = "No country";
           logger.finest ("country: " + country);

        // Both lists are set even when empty.
        ciAddress2.setDeliveryPoint (deliveryPointsList);
        ciAddress2.setElectronicMailAddress (electronicMailAddressList);
        ciAddress2.setCity (city);
        ciAddress2.setAdministrativeArea (administrativeArea);
        ciAddress2.setPostalCode (postalCode);
        ciAddress2.setCountry (country);

        return  ciAddress2;
      }

    /**
     * Wraps one gmd:onlineResource element around the CI_OnlineResource read by
     * getCIOnlineResource.
     */
    private static OnlineResource getOnlineResource (Node onlineResource) throws OWSException
     {

     OnlineResource onlineResource2 = new OnlineResource(); // var used
     CIOnlineResource ciOnlineResource = new CIOnlineResource();

     // Null unless the node name, prefix included, equals onlineResource ignoring case.
     if (!(onlineResource.getNodeName().equalsIgnoreCase ("onlineResource")))
                  return null;

     logger.finest ("OnlineResource node:" + nodeToString (onlineResource));
     // CI_OnlineResource is the first non-blank child; an empty element gives null.
     Node onlineResourceNode = getNextNode (onlineResource.getFirstChild());
     if (onlineResourceNode == null)
           return null;
 
     onlineResource2.setOnlineResource (getCIOnlineResource (onlineResourceNode));

     return onlineResource2;
     }
       
    /**
     * Reads a CI_OnlineResource node: exactly one linkage, parsed as a java.net.URL, and at most
     * one each of protocol, application profile, name, description and function.
     */
    private static CIOnlineResource getCIOnlineResource (Node ciOnlineResource) throws OWSException
     {

     CIOnlineResource ciOnlineResource2 = new CIOnlineResource();         // var used to describe CIOnlineResource
     URL linkage = null;                 // var used for linkage URL
     String protocol = null;             // var used for protocol
     String applicationProfile = null;   // var used for applicationProfile
     String name = null;                 // var used for name
     String description = null;          // var used for description
     // Starts as an empty code object rather than null, so a resource without a function element
     // still gets a function object with no values.
     CIOnLineFunctionCode ciOnLineFunctionCodeISO = new CIOnLineFunctionCode();          // var used for function
    
     NodeList ciOnlineResourceNodeChildNodes = ciOnlineResource.getChildNodes();
     // The six child groups are taken from the direct children of the resource node.
     List<Node> linkageChildNodes = Util.getChildNodes (ciOnlineResourceNodeChildNodes, "linkage");
     List<Node> protocolChildNodes = Util.getChildNodes (ciOnlineResourceNodeChildNodes, "protocol");
     List<Node> applicationProfileChildNodes = Util.getChildNodes (ciOnlineResourceNodeChildNodes, "applicationProfile");
     List<Node> nameChildNodes = Util.getChildNodes (ciOnlineResourceNodeChildNodes, "name");
     List<Node> descriptionChildNodes = Util.getChildNodes (ciOnlineResourceNodeChildNodes, "description");
     List<Node> functionChildNodes = Util.getChildNodes (ciOnlineResourceNodeChildNodes, "function");

     Node functionNode = null;

     // Zero linkage children, or several, fail here; the other five kinds may be absent.
     if (linkageChildNodes.size() != 1)  // 1 linkage node is Obligatory 
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:linkage Node has to be there for ISO 19139 gmd:onlineResource element",
                                  Exception.InvalidParameterValue, "");
           }

     if (protocolChildNodes.size() > 1)  // Maximum 1 protocol node is optional
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:protocol Node is allowed for ISO 19139 gmd:onlineResource element",
                                  Exception.InvalidParameterValue, "");
           }

      if (applicationProfileChildNodes.size() > 1)   // Maximum 1 applicationProfile node is optional
           {
           throw ExceptionHandler.getOWSException ("Only 1 gmd:applicationProfile Node is allowed for ISO 19139 gmd:onlineResource element",
                                  Exception.InvalidParameterValue, "");
          }

     if (nameChildNodes.size() > 1)    // Maximum 1 name node is optional
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:name Node is allowed for ISO 19139 gmd:onlineResource element",
                                  Exception.InvalidParameterValue, "");
           }

      if (descriptionChildNodes.size() > 1)  // Maximum 1 description node is optional
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:description Node is allowed for ISO 19139 gmd:onlineResource element",
                                  Exception.InvalidParameterValue, "");
           }

       if (functionChildNodes.size() > 1)  // Maximum 1 function node is optional
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:function Node is allowed for ISO 19139 gmd:onlineResource element",
                                  Exception.InvalidParameterValue, "");
            }

     // The try covers only the linkage steps. A MalformedURLException from either URL constructor
     // becomes an OWSException carrying the parser's message.
     try
       {       
        logger.finest ("linkageNodes size: " + linkageChildNodes.size());

        for (int i=0; i<linkageChildNodes.size(); i++)
          {
            try
               {
                // java.net.URL needs a known protocol, so a bare host name or a relative path
                // fails here.
                linkage = new URL (getNextNode (linkageChildNodes.get(0)
                                   .getFirstChild())
                                   .getFirstChild().getNodeValue());
               }
            catch (NullPointerException ex)
               {
                linkage=null;
               }
          }
        // A missing linkage text is replaced by a fixed URL constant, so setLinkage never receives
        // null and getOnlineRes can call toString on it.
        if (linkage==null || Util.isEmpty (linkage.toString())) linkage = new URL ("https://www.nourl.com");
           logger.finest ("linkage: " + linkage.toString());
       }
    catch (MalformedURLException ex)
       {
        throw ExceptionHandler.getOWSException ("gmd:linkage has bad URL in ISO 19139 gmd:onlineResource element",
                                  Exception.InvalidParameterValue, ex.getMessage());
       }

       logger.finest ("protocolNodes size: " + protocolChildNodes.size());
       // Text fields are read through the first non-blank child, and a missing level gives null.
       for (int i=0; i<protocolChildNodes.size(); i++)
         {
          try
              {
               protocol = getNextNode (protocolChildNodes.get(0)
                          .getFirstChild())
                          .getFirstChild().getNodeValue();  
              }
            catch (NullPointerException ex)
              {
               protocol=null;
              }
         }
        // Fallback text when Util.isEmpty reports the value empty; applicationProfile, name and
        // description follow the same rule.
        if (Util.isEmpty(protocol)) protocol = "No protocol";
           logger.finest ("protocol: " + protocol);

       logger.finest ("applicationProfileNodes size: " + applicationProfileChildNodes.size());
       for (int i=0; i<applicationProfileChildNodes.size(); i++)
        {
         try
           {
            applicationProfile = getNextNode (applicationProfileChildNodes.get (0)
                                 .getFirstChild())
                                 .getFirstChild().getNodeValue();  
           }
         catch (NullPointerException ex)
           {
            applicationProfile=null;
           }
         }
         if (Util.isEmpty(applicationProfile)) applicationProfile = "No applicationProfile";
            logger.finest ("applicationProfile: " + applicationProfile);

      logger.finest ("nameNodes size: " + nameChildNodes.size());
      for (int i=0; i<nameChildNodes.size(); i++)
          {
          try
            {
              name = getNextNode (nameChildNodes.get(0)
                     .getFirstChild())
                     .getFirstChild().getNodeValue();  
            }
          catch (NullPointerException ex)
            {
              name=null;
            }
         }
           if (Util.isEmpty(name)) name = "No name";
              logger.finest ("name: " + name);

      logger.finest ("descriptionNodes size: " + descriptionChildNodes.size());
      for (int i=0; i<descriptionChildNodes.size(); i++)
         {
          try
            {
              description = getNextNode (descriptionChildNodes.get(0)
                            .getFirstChild())
                            .getFirstChild().getNodeValue();  
            }
          catch (NullPointerException ex)
            {
              description=null;
            }
         }
         if (Util.isEmpty(description)) description = "No description";
         logger.finest ("description: " + description);

      logger.finest ("functionNodes size: " + functionChildNodes.size());
      // At most one function element remains after the checks. getCIOnLineFunctionCode returns
      // null when its child is not named CI_OnLineFunctionCode, and that null replaces the empty
      // default.
      for (int i=0; i<functionChildNodes.size(); i++)
        {
         functionNode = functionChildNodes.get (i);
         logger.finest ("functionNode: " + i + ": " + nodeToString (functionNode));
         CIOnLineFunctionCode ciOnLineFunctionCodeISO2 = new CIOnLineFunctionCode();
         ciOnLineFunctionCodeISO = getCIOnLineFunctionCode (functionNode);
        }

      // All six fields are set; the linkage is never null, while the function can be.
      ciOnlineResource2.setLinkage (linkage);
      ciOnlineResource2.setProtocol (protocol);
      ciOnlineResource2.setApplicationProfile (applicationProfile);
      ciOnlineResource2.setName (name);
      ciOnlineResource2.setDescription (description);
      ciOnlineResource2.setFunction (ciOnLineFunctionCodeISO);
      
      return ciOnlineResource2;
     }

    /**
     * Converts a function wrapper into a CIOnLineFunctionCode from its first non-blank child.
     */
    private static CIOnLineFunctionCode getCIOnLineFunctionCode (Node ciOnLineFunctionCodeDoc)
        {

          CIOnLineFunctionCode ciOnLineFunctionCodeISO2 = new CIOnLineFunctionCode();          // var
          CodeListValueType codeListValueTypeFunction = new CodeListValueType();

         // An empty wrapper gives a null child, and the name test then throws
         // NullPointerException.
         Node firstChildFunction = getNextNode (ciOnLineFunctionCodeDoc.getFirstChild());

         // Null unless the child's full node name equals CI_OnLineFunctionCode, ignoring case.
         if (!(firstChildFunction.getNodeName().equalsIgnoreCase ("CI_OnLineFunctionCode")))
                  return null;
         logger.finest ("CI_OnLineFunctionCode Node:" + nodeToString (firstChildFunction));

         // Attributes and text are read by getCodeListValueType, with the same defaults as for
         // role codes.
         codeListValueTypeFunction = (getCodeListValueType (firstChildFunction));
         ciOnLineFunctionCodeISO2.setCIOnLineFunctionCode (codeListValueTypeFunction);
   
        return  ciOnLineFunctionCodeISO2;
     }

    // Retrieve contributor from ISO 19139 

    private static String getContributor (Document document, String parmName1, String parmName2)
      {
      // Scans only the direct children of the document's first node, the record root when nothing
      // precedes it, for parmName1 elements. Each must wrap a CI_RoleCode. When its codeListValue
      // equals parmName2 ignoring case, the code's own text becomes the result, and a later match
      // overwrites an earlier one.
      String innerValue = null;
      NodeList nlQueryable;

     // Direct children only, so role elements nested deeper, for example inside responsible
     // parties, are not seen by this lookup.
     nlQueryable = document.getFirstChild().getChildNodes();
     List<Node> childNodesContributor = Util.getChildNodes (nlQueryable, parmName1);  
     for (int i=0; i<childNodesContributor.size(); i++)
       {
        Node childNodeContributor = childNodesContributor.get (i);
        logger.finest ("childNodeContributor: " + i + ": " + nodeToString (childNodeContributor));

        // Throws NullPointerException when a role element has no non-blank child.
        Node firstChildNodeContributor = getNextNode (childNodeContributor.getFirstChild()); // Node: CI_RoleCode
        logger.finest (firstChildNodeContributor.getNodeName());
        // One role child without a CI_RoleCode makes the whole lookup return null, even if an
        // earlier child matched.
        if (!(firstChildNodeContributor.getNodeName().equalsIgnoreCase ("CI_RoleCode")))
               return null;

         CIRoleCode ciRoleCode;
         CodeListValueType codeListValueTypeContributor;
         // The wrapper is passed, and getCIRoleCode finds the CI_RoleCode inside it again.
         ciRoleCode = getCIRoleCode (childNodeContributor);
         codeListValueTypeContributor = ciRoleCode.getCIRoleCode();

        // A missing codeListValue arrives as the No value default given to
        // XMLUtil.getAttributeOrDefault, so the comparison below decides in that case too.
        if (!(Util.isEmpty (codeListValueTypeContributor.getCodeListValue())))  // Necessary
             {
              if ((codeListValueTypeContributor.getCodeListValue()).equalsIgnoreCase (parmName2)) // value is different than null
                {
                 // The result is the text of the role code element, for example originator for
                 // <CI_RoleCode codeListValue="originator">originator</CI_RoleCode>, not the name
                 // of a party.
                 innerValue = codeListValueTypeContributor.getValue();
                }
             }
         }
       return innerValue;
      }

    // Retrieve creator from ISO 19139 
    
    private static String getCreator (Document document, String parmName1, String parmName2)
      {
      // Same lookup as getContributor; only the role code passed in differs.
      String creator = getContributor (document, parmName1, parmName2);

      return creator;
     }

    // Retrieve publisher from ISO 19139

    private static String getPublisher (Document document, String parmName1, String parmName2)
      {
      // Same lookup again, with the publisher role code.
      String publisher = getContributor (document, parmName1, parmName2);

      return publisher;
     }

    // Retrieve spatialRepType from ISO 19139 

    private static List<String> getSpatialRepType (Document document, String parmName) 
      {
      // Collects one representation-type code per direct root child named parmName. A child that
      // does not wrap an MD_SpatialRepresentationTypeCode makes the whole result null.
      String spatialRepType = null;
      List<String> spatialRepTypeISOList = new ArrayList<>();
      NodeList nlQueryable;

     logger.finest (nodeToString (document.getFirstChild()));

     // Direct root children only, as in getContributor.
     nlQueryable = document.getFirstChild().getChildNodes();
     List<Node> childNodesSpatialRepType = Util.getChildNodes (nlQueryable, parmName);  
     for (int i=0; i<childNodesSpatialRepType.size(); i++)
       {
        Node childNodeSpatialRepType = childNodesSpatialRepType.get (i);
        logger.finest ("childNodeSpatialRepType: " + i + ": " + nodeToString (childNodeSpatialRepType));

        // Throws NullPointerException when a wrapper has no non-blank child.
        Node firstChildNodeSpatialRepType = getNextNode (childNodeSpatialRepType.getFirstChild()); // Node: MD_SpatialRepresentationTypeCode
        logger.finest (firstChildNodeSpatialRepType.getNodeName());
        if (!(firstChildNodeSpatialRepType.getNodeName().equalsIgnoreCase ("MD_SpatialRepresentationTypeCode")))
               return null;

         MDSpatialRepresentationTypeCode mdSpatialRepresentationTypeCode;
         CodeListValueType codeListValueTypeSpatialRepType;
         // The wrapper node is passed, and the code element is located inside it again.
         mdSpatialRepresentationTypeCode = getMDSpatialRepresentationTypeCode (childNodeSpatialRepType);
         codeListValueTypeSpatialRepType = mdSpatialRepresentationTypeCode.getMDSpatialRepresentationTypeCode();
 
        if (!(Util.isEmpty (codeListValueTypeSpatialRepType.getCodeListValue())))  // Necessary
             {
              // The codeListValue attribute is what gets stored.
              String codeListValue = codeListValueTypeSpatialRepType.getCodeListValue();

              if (Util.isEmpty(codeListValue)) spatialRepType = codeListValueTypeSpatialRepType.getValue();
              else spatialRepType = codeListValue;
             }

       // One entry per element, in document order.
       spatialRepTypeISOList.add (spatialRepType);
      }

      return spatialRepTypeISOList;
    }

    /**
     * Converts a spatialRepresentationType wrapper into its code object from the first non-blank
     * child; an empty wrapper ends in NullPointerException.
     */
    private static MDSpatialRepresentationTypeCode getMDSpatialRepresentationTypeCode (Node mdSpatialRepresentationTypeCode)
        {

        MDSpatialRepresentationTypeCode mdSpatialRepresentationTypeCodeISO = new MDSpatialRepresentationTypeCode(); // var
        CodeListValueType spatialRepresentationTypeCode = new CodeListValueType();

         Node firstChildMDSRT = getNextNode (mdSpatialRepresentationTypeCode.getFirstChild());

         // Null unless the child's full node name matches, ignoring case.
         if (!(firstChildMDSRT.getNodeName().equalsIgnoreCase ("MD_SpatialRepresentationTypeCode")))
               return null;
         logger.finest ("MDSpatialRepresentationTypeCode Node:" + nodeToString (firstChildMDSRT));

         spatialRepresentationTypeCode = (getCodeListValueType (firstChildMDSRT));
         mdSpatialRepresentationTypeCodeISO.setMDSpatialRepresentationTypeCode (spatialRepresentationTypeCode);
   
        return  mdSpatialRepresentationTypeCodeISO;
     }

  /**
   * Collects one restriction code per direct root child named parmName, in document order.
   */
  private static List<String> getRights (Document document, String parmName) 
      {
      String rights = null;
      List<String> rightsISOList = new ArrayList<>();
      NodeList nlQueryable;

     logger.finest (nodeToString (document.getFirstChild()));

     nlQueryable = document.getFirstChild().getChildNodes();
     List<Node> childNodesRights = Util.getChildNodes (nlQueryable, parmName);  // accessConstraints Nodes (one per access constraint)
     for (int i=0; i<childNodesRights.size(); i++)
       {
        Node childNodeRights = childNodesRights.get (i);
        logger.finest ("childNodeAccessConstraints: " + i + ": " + nodeToString (childNodeRights));
        // Throws NullPointerException when a wrapper has no non-blank child.
        Node firstChildNodeRights = getNextNode (childNodeRights.getFirstChild()); // Node: MD_RestrictionCode
        logger.finest (firstChildNodeRights.getNodeName());
        // One wrapper without an MD_RestrictionCode makes the whole list null, even after earlier
        // entries were collected.
        if (!(firstChildNodeRights.getNodeName().equalsIgnoreCase ("MD_RestrictionCode")))
               return null;

         MDRestrictionCode mdRestrictionCode;
         CodeListValueType codeListValueType2;
         mdRestrictionCode = getMDRestrictionCode (childNodeRights);
         codeListValueType2 = mdRestrictionCode.getMDRestrictionCode();
 
        if (!(Util.isEmpty (codeListValueType2.getCodeListValue())))  // Necessary
             {
              String codeListValue = codeListValueType2.getCodeListValue();

              if (Util.isEmpty(codeListValue)) rights = codeListValueType2.getValue();
              else rights = codeListValue;
             }

       rightsISOList.add (rights);
      }

      return rightsISOList;
    }

    /**
     * Converts an accessConstraints wrapper into its restriction code object from the first
     * non-blank child, using the same pattern as the role and representation-type codes.
     */
    private static MDRestrictionCode getMDRestrictionCode (Node mdRestrictionCode)
        {

        MDRestrictionCode mdRestrictionCodeISO = new MDRestrictionCode(); // var
        CodeListValueType restrictionCode = new CodeListValueType();

         Node firstChildRestriction = getNextNode (mdRestrictionCode.getFirstChild());

         // Null unless the child's full node name equals MD_RestrictionCode, ignoring case.
         if (!(firstChildRestriction.getNodeName().equalsIgnoreCase ("MD_RestrictionCode")))
               return null;
         logger.finest ("MDRestrictionCode Node:" + nodeToString (firstChildRestriction));

         restrictionCode = (getCodeListValueType (firstChildRestriction));
         mdRestrictionCodeISO.setMDRestrictionCode (restrictionCode);
   
        return  mdRestrictionCodeISO;
     }

       // Get MD_Format values from ISO 19139 

   private static List<String> getFormatAndVersion (Document document, String parmName)
     throws OWSException
     {
      NodeList nlFormatQueryable;

      // Two parallel lists: entry i of each belongs to the i-th gmd:MD_Format in document order.
      List<String> formatISOList = new ArrayList<>();  // Format result list 
      List<String> versionISOList = new ArrayList<>();  // Format version result list 

      String formatName = null;
      String formatVersion = null;

      logger.finest ("MD_Format node:" + nodeToString (document.getFirstChild()));

      // Every gmd:MD_Format in the document is read, whichever element contains it.
      nlFormatQueryable = document.getElementsByTagNameNS ("http://www.isotc211.org/2005/gmd", "MD_Format");

      for (int i=0; i<nlFormatQueryable.getLength(); i++)
        {
          Node nodeQueryable = nlFormatQueryable.item (i);

          logger.finest ("MDFormat node: " + nodeToString (nodeQueryable));
          NodeList formatChildNodes = nodeQueryable.getChildNodes();  
          // Name and version are selected among each MD_Format's direct children.
          List<Node> formatNameChildNodes = Util.getChildNodes (formatChildNodes, "name");
          List<Node> formatVersionChildNodes = Util.getChildNodes (formatChildNodes, "version");

          // Both counts must be exactly one, so an MD_Format without a version fails the request
          // even when only the format list is wanted.
          if (formatNameChildNodes.size() != 1)  // only 1 name Node is Mandatory
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:name Node has to be there for an ISO 19139 gmd:MD_Format element",
                                  Exception.InvalidParameterValue, "");
           }

           if (formatVersionChildNodes.size() != 1)  // only 1 version Node is Mandatory
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:version Node has to be there for an ISO 19139 gmd:MD_Format element",
                                  Exception.InvalidParameterValue, "");
           }

          logger.finest ("nameNodes size: " + formatNameChildNodes.size());
          // One pass at most because of the exact-count check.
          for (int j=0; j<formatNameChildNodes.size(); j++)
             {
               try
                {
                 formatName = getNextNode (formatNameChildNodes.get (0)
                              .getFirstChild())
                              .getFirstChild().getNodeValue();  
                }
               catch (NullPointerException ex)
                {
                 formatName=null;
                }
             }

           // Text that Util.isEmpty reports empty becomes Unknown Format Name; the version gets
           // its matching fallback below.
           if (Util.isEmpty(formatName)) formatName = "Unknown Format Name";
          
           logger.finest ("format Name: " + formatName);
           formatISOList.add (formatName);

           logger.finest ("versionNodes size: " + formatVersionChildNodes.size());
           for (int j=0; j<formatVersionChildNodes.size(); j++)
             {
               try
                { 
                 formatVersion = getNextNode (formatVersionChildNodes.get (0)
                                 .getFirstChild())
                                 .getFirstChild().getNodeValue(); 
                }
               catch (NullPointerException ex)
                {
                 formatVersion=null;
                }
             }

          if (Util.isEmpty(formatVersion)) formatVersion = "Unknown Format Version";
          logger.finest ("format Version: " + formatVersion);
          versionISOList.add (formatVersion); 
      }

      // Both lists are always built, and parmName only picks which one is returned. For example,
      // formats named A and B with versions 1 and 2 give [A, B] for format and [1, 2] for
      // formatVersion. Any other name returns null after all checks have run.
      if ("format".equalsIgnoreCase (parmName)) return formatISOList;
      else if ("formatVersion".equalsIgnoreCase (parmName)) return versionISOList;
      else return null;
    }

    // Get the dates of the given date type from the CI_Date elements of a Queryable

   private static List<String> getRevDate (Document document,
                                          String parmName1, String parmName2)  // takes parmName1=date (revisionDate) and parmName2=dateType (revision) 
         throws OWSException
      {
        // Collects the date text of every CI_Date under any gmd:parmName1 element whose dateType
        // code equals parmName2.
        NodeList nlQueryableSrv;                   // Gets node list of the parmName1 elements
	List<String> dateISOList = new ArrayList<>();
        String date = null;
        String[] dateTypeVariable = null;
               

      logger.log (Level.FINEST, "CI_Date node:" + nodeToString (document.getFirstChild()));

      nlQueryableSrv = document.getElementsByTagNameNS ("http://www.isotc211.org/2005/gmd", parmName1); // Gets all "revisionDate" elements in record
      NodeList couplingType = document.getElementsByTagNameNS ("http://www.isotc211.org/2005/srv", "SV_CouplingType");  // Checks if this node exists which indicates that we have an ISO Service Metadata Document

      for (int i=0; i<nlQueryableSrv.getLength(); i++)
       {
        Node nodeQueryableSrv = nlQueryableSrv.item (i);

        // Only direct CI_Date children of each parmName1 element are examined.
        List<Node> nlQueryableCIDateNodes = Util.getChildNodes (nodeQueryableSrv.getChildNodes(), "CI_Date");
        for (int m=0; m<nlQueryableCIDateNodes.size(); m++)
          {
            Node nodeQueryableCIDate = nlQueryableCIDateNodes.get (m);
            logger.finest ("CIDate node: " + nodeToString (nodeQueryableCIDate));
            NodeList dateAttrNodeList = nodeQueryableCIDate.getChildNodes();
            // Date and dateType are selected from the CI_Date's direct children.
            List<Node> dateNodes = Util.getChildNodes (dateAttrNodeList, "date");
            List<Node> dateTypeNodes = Util.getChildNodes (dateAttrNodeList, "dateType");

            if (dateNodes.size() != 1 && couplingType.getLength() == 0)  // only 1 date Node is obligatory for the Record
              {
                throw ExceptionHandler.getOWSException ("Only 1 gmd:date Node has to be there for an ISO 19139 gmd:CI_Date element",
                                  Exception.InvalidParameterValue, "");
               }
 
            if (dateTypeNodes.size() !=1 && couplingType.getLength() == 0)  // only 1 dateType Node is obligatory for the Record
              {
                throw ExceptionHandler.getOWSException ("Only 1 gmd:dateType Node has to be there for an ISO 19139 gmd:CI_Date element",
                                  Exception.InvalidParameterValue, "");
              }

              // In a service record the count checks are skipped, but index 0 is still read. Each
              // CI_Date there therefore still needs at least one date child and one dateType
              // child.
              date = getDate (dateNodes.get (0));
              dateTypeVariable = getDateType (dateTypeNodes.get (0));
              // Index 0 is the dateType's codeListValue. The comparison ignores case, and a null
              // code matches nothing.
              if (parmName2.equalsIgnoreCase (dateTypeVariable[0])) dateISOList.add (date); 
             }
       }
       // An empty result still holds one entry, for example No revision date found when parmName2
       // is revision, so callers never receive an empty list.
       if (dateISOList.size() == 0) dateISOList.add ("No " + parmName2 + " date found");

       return dateISOList;
      }

     // Get Creation Date from a Queryable

   private static List<String> getCreationDate (Document document, String parmName1, String parmName2)
        throws OWSException
     {
       // Same rules as getRevDate, applied to the creation element and date type.
       List<String> creationDateISOList = getRevDate (document, parmName1, parmName2);

       return creationDateISOList;
     }

  // Get Publication Date from a Queryable
 
   private static List<String> getPubDate (Document document, String parmName1, String parmName2)
         throws OWSException
     {
       // Same rules as getRevDate, applied to the publication element and date type.
       List<String> pubDateISOList = getRevDate (document, parmName1, parmName2);

       return pubDateISOList;
     }

    /**
     * Returns the text of the date node's first non-blank child, such as a gco:Date, or null when
     * a level is missing.
     */
    private static String getDate (Node dateNode)
       {
       String dateResult = null;
       logger.finest ("dateNode node: " + nodeToString (dateNode));
       // The shared text reader catches the NullPointerException from a missing level and returns
       // null.
       dateResult = getResourceIdentifierCode (dateNode);
       logger.log (Level.FINEST, "dateNode node value: " + dateResult);

       return dateResult;
      }

   /**
    * Returns the code list value and the code list of a dateType's CI_DateTypeCode child.
    */
   private static String[] getDateType (Node dateTypeNode)
        {
          // Index 0 holds codeListValue and index 1 holds codeList; both stay null when there is
          // no CI_DateTypeCode child.
          String[] dateTypeISO = new String[2];
          String dateTypeCode = null;
          String dateTypeCodeList = null;

          logger.finest ("dateTypeNode node: " + nodeToString (dateTypeNode));
          List<Node> dateTypeCodeNodes = Util.getChildNodes (dateTypeNode.getChildNodes(), "CI_DateTypeCode");

          // With several CI_DateTypeCode children, the last one wins.
          for (int i=0; i<dateTypeCodeNodes.size(); i++)
            {
             Node nodeQueryableSrv = dateTypeCodeNodes.get (i);
             dateTypeCode = Util.getAttribute (nodeQueryableSrv, "codeListValue");
             dateTypeCodeList = Util.getAttribute (nodeQueryableSrv, "codeList");
            }

         dateTypeISO[0] = dateTypeCode;
         dateTypeISO[1] = dateTypeCodeList;

         logger.log (Level.FINEST, "dateTypeNode codeListValue attribute value:" + dateTypeCode);
         logger.log (Level.FINEST, "dateTypeNode codeList      attribute value:" + dateTypeCodeList);

         return dateTypeISO;
       }

/**
   * Get resource language info from ISO 19139 gmd:language element within gmd:MD_DataIdentification element
   *
   * @param resourceLanguageDoc DOM Document used to get resource language of a particular data set in the geocatalog
   * @param parmName describes the ISO 19139 element within gmd:MD_DataIdentification element where resource language info comes from
   * @return Resource languageISOList for a particular data set in the geocatalog
   */

   private static List<String> getResLang (Document resourceLanguageDoc, String parmName) throws OWSException
     {
      NodeList nlQueryableSrv;                   // Gets node list of the resource language elements

       List<String> resLangISOList = new ArrayList<>();
       String resLang = null;

       logger.log (Level.FINEST, "resourceLanguage node in:" + nodeToString (resourceLanguageDoc.getFirstChild())); 

       nlQueryableSrv = resourceLanguageDoc.getElementsByTagNameNS ("http://www.isotc211.org/2005/gmd", parmName); // Gets generic Queryable node if it exists
       // Any srv:SV_CouplingType marks the document as a service record, which relaxes the rule
       // below.
       NodeList nlQueryableSrv0 = resourceLanguageDoc.getElementsByTagNameNS ("http://www.isotc211.org/2005/srv", "SV_CouplingType");
       logger.finest ("nlQueryableSrv.getLength(): " + nlQueryableSrv0.getLength());
       for (int i=0; i<nlQueryableSrv.getLength(); i++)
         {
          Node nodeQueryableSrv = nlQueryableSrv.item (i);
          logger.finest ("resourceLanguage node within MD_Metadata.identificationInfo.MD_DataIdentification: " + nodeToString (nodeQueryableSrv));

          // Only direct CharacterString children of each resourceLanguage are read, so a language
          // given only as a code element yields nothing here.
          List<Node> resLangChildNodes = Util.getChildNodes (nodeQueryableSrv.getChildNodes(), "CharacterString");
          Node childNodeResLang = null;  
 
          // In a data record, a resourceLanguage without a CharacterString fails the request; in a
          // service record it is skipped.
          if (resLangChildNodes.size() == 0 && nlQueryableSrv0.getLength() == 0)  // 1 Language is Mandatory unless this is a Service Metadata Document
           {
            throw ExceptionHandler.getOWSException ("gmd:language Node has to be there at least once within an ISO 19139 MD_Metadata.identificationInfo.MD_DataIdentification element",
                                  Exception.InvalidParameterValue, "");
           }

          for (int j=0; j<resLangChildNodes.size(); j++)
            {
             try
                {
                 // getNextNode returns the CharacterString node itself, because an element is
                 // never treated as blank, and its first child holds the language text.
                 childNodeResLang = getNextNode (resLangChildNodes.get (j));
                 resLang = childNodeResLang.getFirstChild().getNodeValue();   
                } 
             catch (NullPointerException ex)
                {
                 resLang=null;
                }

          logger.finest ("resLang: " + resLang);
          // Empty values are dropped rather than stored.
          if (!(Util.isEmpty(resLang))) resLangISOList.add (resLang);
         }
      }
        // With no language found, the list holds a single fixed message instead of being empty.
        if (resLangISOList.size() == 0) resLangISOList.add ("No resource language information found");
 
       return resLangISOList;
   }

  /**
   * Get resource ID from ISO 19139 MD_Identifier element of a particular ISO 19139 Metadata element   
   *
   * @param resourceIdentifierDoc DOM Document used to get resource identifier of a particular data set in the geocatalog
   * @param parmName describes the ISO 19139 element where resource ID info comes from
   * @return ResourceIdentifierISOList for a particular data set in the geocatalog
   */

   private static List<String> getResId (Document resourceIdentifierDoc, String parmName) throws OWSException
     {
       List<String> resIdISOList = new ArrayList<>();

       NodeList nlQueryable2;   // Gets node list from generic <gmd:MD_Identifier node 

       logger.finest ("MD_Identifier node in:" + nodeToString (resourceIdentifierDoc.getFirstChild()));
       // gmd:MD_Identifier elements anywhere in the document are read, including those under
       // aggregation information.
       nlQueryable2 = resourceIdentifierDoc.getElementsByTagNameNS ("http://www.isotc211.org/2005/gmd", parmName); // MD_Identifier
       for (int i=0; i<nlQueryable2.getLength(); i++)
         {
          Node nodeQueryable2 = nlQueryable2.item (i);

          logger.finest ("MDIdentifier node: " + nodeToString (nodeQueryable2));

          List<Node> resIdCodeChildNodes = Util.getChildNodes (nodeQueryable2.getChildNodes(), "code");
          // Each MD_Identifier must have exactly one code child.
          if (resIdCodeChildNodes.size() != 1)  //  Mandatory 
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:code is required for an ISO 19139 gmd:MD_Identifier element",
                                  Exception.InvalidParameterValue, "");
           }
     
          Node childNodeResIdCode = resIdCodeChildNodes.get (0);
          // The code text is read through its first non-blank child, and is null when a level is
          // missing.
          String resIdCode = getResourceIdentifierCode (childNodeResIdCode);

          // Empty codes are skipped; the fallback message below applies only when no code is left.
          if (!(Util.isEmpty(resIdCode))) resIdISOList.add (resIdCode);
         }
           
        if (resIdISOList.size() == 0) resIdISOList.add ("No resource identifier information found");
 
       return resIdISOList;
   }

    /**
   * Get couplingType queryable value from the ISO 19119/19139 srv:SV_CouplingType element in a Service Metadata Document/Record
   *
   * @param couplingTypeDoc DOM Document used to get couplingType queryable for a particular data set in the geocatalog
   * @param parmName describes the ISO 19139 srv uri element within gmd:MD_Metadata element where coupling type info comes from
   * @return couplingTypeISO queryable for a Service Metadata Document/Record
   */

   private static String getCouplingType (Document couplingTypeDoc, String parmName)
     {
       NodeList nlQueryable; 

       String couplingTypeISO = null;
 
       logger.finest ("SV_CouplingType node in the Record:" + nodeToString (couplingTypeDoc.getFirstChild())); // SV_CouplingType node
       // Matched by the srv namespace URI and local name, so any prefix works.
       nlQueryable = couplingTypeDoc.getElementsByTagNameNS ("http://www.isotc211.org/2005/srv", parmName); // SV_CouplingType ISO srv node
       logger.finest ("nlQueryable.getLength() for getCouplingType: " + nlQueryable.getLength());
       for (int i=0; i<nlQueryable.getLength(); i++)
         {
          Node nodeQueryable = nlQueryable.item (i);

          String codeListValueValue = "codeListValue";
          // With several SV_CouplingType elements, the last one's codeListValue is returned; with
          // none, the result is null.
          couplingTypeISO = Util.getAttribute (nodeQueryable, codeListValueValue);  // gets codeListValue attribute value of node
         }

       logger.log (Level.FINEST, "SV_CouplingType Node codeListValue attribute value:" + couplingTypeISO);

       return couplingTypeISO;
      }

   /**
     * Get serviceOperation Metadata and its child elements (e.g., DCP, connectPoint) from ISO 19119 schema.
     *
     * @param serviceOperationDoc DOM Document used to get serviceOperation Metadata elements for a particular data set in the geocatalog
     * @param parmName describes the ISO 19119 srv uri element within gmd:MD_Metadata element where serviceOperation Metadata info comes from
     * @return ServiceOperationISOList for a particular data set in the geocatalog
     */

   private static List<ServiceOperation> getServiceOperation (Document serviceOperationDoc, String parmName) throws OWSException
     {
       NodeList nlQueryableSrv;   // Gets all node lists from <srv:SV_OperationMetadata  

     // One entry per srv:SV_OperationMetadata, in document order.
     List<ServiceOperation> serviceOperationISOList = new ArrayList<>();

     logger.log (Level.FINEST, "srv:SV_OperationMetadata node in record document:" + nodeToString (serviceOperationDoc.getFirstChild()));

     nlQueryableSrv = serviceOperationDoc.getElementsByTagNameNS ("http://www.isotc211.org/2005/srv", parmName); // Gets OperationMetadata element from srv uri

     for (int i=0; i<nlQueryableSrv.getLength(); i++)
       {
         // A new ServiceOperation is created per element, so no value carries over between
         // operations.
         ServiceOperation serviceOperationISO = new ServiceOperation();
         Node nodeQueryableSrv = nlQueryableSrv.item (i);

         logger.finest ("childSV_OperationMetadata: " + i + ": " + nodeToString (nodeQueryableSrv));
         NodeList serviceOperationChildNodes = nodeQueryableSrv.getChildNodes();

         // The three groups come from the operation's direct children.
         List<Node> operationNameNodes = Util.getChildNodes (serviceOperationChildNodes, "operationName");
         List<Node> dcpNodes = Util.getChildNodes (serviceOperationChildNodes, "DCP");
         List<Node> connectNodes = Util.getChildNodes (serviceOperationChildNodes, "connectPoint");

         // Exactly one operationName, at least one DCP and at least one connectPoint are required;
         // any breach fails the request.
         if (operationNameNodes.size() != 1)  // only 1 operationName Node is Mandatory
           {
            throw ExceptionHandler.getOWSException ("Only 1 srv:operationName Node has to be there for an ISO 19139 srv:SV_OperationMetadata element",
                                  Exception.InvalidParameterValue, "");
           }

         if (dcpNodes.size() == 0)  // minimum 1 DCP Node is Required
           {
            throw ExceptionHandler.getOWSException ("One or more DCP Nodes expected to be there for an ISO 19139 srv:SV_OperationMetadata element",
                                  Exception.InvalidParameterValue, "");
            }

         if (connectNodes.size() == 0)  // minimum 1 connectPoint Node is Required
           {
            throw ExceptionHandler.getOWSException ("One or more connectPoint Nodes expected to be there for an ISO 19139 srv:SV_OperationMetadata element",
                                  Exception.InvalidParameterValue, "");
            }

         String serviceOperationNameISO = null;

         logger.finest ("oprNames size: " + operationNameNodes.size());
         // One pass, as the exact-count check guarantees.
         for (int j=0; j<operationNameNodes.size(); j++)
           {
            try
               {
                serviceOperationNameISO = getNextNode (operationNameNodes.get (j)
                                        .getFirstChild())
                                        .getFirstChild().getNodeValue();
               }
             catch (NullPointerException ex)
               {
                serviceOperationNameISO=null;
               }
            }

          // Names that Util.isEmpty reports empty get a fixed fallback text.
          if (Util.isEmpty (serviceOperationNameISO)) serviceOperationNameISO = "Unknown Service Operation Name";
          logger.finest ("Service Operation Name: " + serviceOperationNameISO);

          serviceOperationISO.setOperationName (serviceOperationNameISO);

       // Process DCP nodes

          logger.finest ("dcpNodes size: " + dcpNodes.size());
          // Sized to the DCP count and filled by index, so the array has no empty slots.
          DCP[] dcp = new DCP [dcpNodes.size()];   // 1-n DCP elements per serviceOperation (i.e., 1-n httpGET or httpPOST)

          for (int j=0; j<dcpNodes.size(); j++)
            {
              Node dcpNode = dcpNodes.get (j);  // Gets the distributedComputingPlatformNode

              logger.finest ("DCP node: " + nodeToString (dcpNode));
              DCP dcpISO = new DCP();
              // Only DCPList children are read. Within one DCP the last DCPList wins, and a DCP
              // without one keeps an empty DCP object.
              List<Node> dcpListNodes = Util.getChildNodes (dcpNode.getChildNodes(), "DCPList");
              for (int k=0; k<dcpListNodes.size(); k++)
               { 
               Node dcpListNode = dcpListNodes.get (k);
               // Only the codeList and codeListValue attributes are kept; the element text is not
               // read.
               String codeListAttributeValue = Util.getAttribute (dcpListNode, "codeList");
               String codeListValueAttributeValue = Util.getAttribute (dcpListNode, "codeListValue");
               CodeListValueType dcpListType = new CodeListValueType();
               dcpListType.setCodeList (codeListAttributeValue);
               dcpListType.setCodeListValue (codeListValueAttributeValue);
               dcpISO.setDCPList (dcpListType);
              }
               dcp[j] = dcpISO;           
           }
         serviceOperationISO.setDCP (dcp);

     // Process connectPoint node(s)

         logger.finest ("connectPointNodes size: " + connectNodes.size());
         // Sized and filled by index, like the DCP array.
         ConnectPoint[] connectPointISOArray = new ConnectPoint[connectNodes.size()];
         for (int m=0; m<connectNodes.size(); m++)  
           {
            Node connectPointNode = connectNodes.get (m);  // Gets the ConnectPointNode

            logger.finest ("ConnectPoint node" + nodeToString (connectPointNode));

           ConnectPoint connectPointISO = new ConnectPoint();

            // CI_OnlineResource elements are selected from the direct children of each
            // connectPoint.
            List<Node> ciOnlineResourceNodes = Util.getChildNodes (connectPointNode.getChildNodes(), "CI_OnlineResource");
            for (int n=0; n<ciOnlineResourceNodes.size(); n++)
              {
               // Every CI_OnlineResource child is fully validated, but only the last one stays on
               // the connect point.
               CIOnlineResource cionlineResource = getCIOnlineResource (ciOnlineResourceNodes.get (n)); 
               connectPointISO.setOnlineResource (cionlineResource);
             }
            connectPointISOArray [m] = connectPointISO;
            
          }

          serviceOperationISO.setConnectPoint (connectPointISOArray);

          serviceOperationISOList.add (serviceOperationISO);
        }

      return serviceOperationISOList;
    }

   /**
     * Get ISO 19119 service Type from ISO 19139     
     *
     * @param serviceTypeDoc DOM Document used to get serviceTypeMetadata  elements for a particular data set in the geocatalog
     * @param parmName describes the ISO 19119 srv uri element within gmd:MD_Metadata element where serviceTypeMetadata info comes from
     * @return ServiceType for a particular data set in the geocatalog
     */

    private static String getServiceType (Document serviceTypeDoc, String parmName)
     {
       NodeList nlQueryableSrv;   // Gets generic Queryable  node lists

       String serviceTypeISO = null;

       logger.log (Level.FINEST, "srv:serviceType node in record document:" + nodeToString (serviceTypeDoc.getFirstChild()));

       // Reads the text of each srv:serviceType element, matched by namespace URI and local name.
       nlQueryableSrv = serviceTypeDoc.getElementsByTagNameNS ("http://www.isotc211.org/2005/srv", parmName);

       for (int i=0; i<nlQueryableSrv.getLength(); i++)
         {
          Node nodeQueryableSrv = nlQueryableSrv.item (i);

          logger.finest ("childServiceType: " + i + ": " + nodeToString (nodeQueryableSrv));
          // The text of the first non-blank child. A serviceType without one ends in
          // NullPointerException, and with several elements the last one wins.
          serviceTypeISO =  getNextNode (nodeQueryableSrv.getFirstChild()).getFirstChild().getNodeValue();
        }

      return serviceTypeISO;
    }

   /**
     * Get ISO 19119 service Type Version from ISO 19139     
     *
     * @param serviceTypeVersionDoc DOM Document used to get serviceTypeVersion  elements for a particular data set in the geocatalog
     * @param parmName describes the ISO 19119 srv uri element within gmd:MD_Metadata element where serviceTypeVersion info comes from
     * @return ServiceTypeVersion for a particular data set in the geocatalog
     */

    private static String getServiceTypeVersion (Document serviceTypeVersionDoc, String parmName)
     {
       NodeList nlQueryableSrv;   // Gets generic Queryable  node lists

       String serviceTypeVersionISO = null;

       logger.log (Level.FINEST, "srv:serviceTypeVersion node in record document:" + nodeToString (serviceTypeVersionDoc.getFirstChild()));

       // Same lookup as getServiceType, for srv:serviceTypeVersion.
       nlQueryableSrv = serviceTypeVersionDoc.getElementsByTagNameNS ("http://www.isotc211.org/2005/srv", parmName);

       for (int i=0; i<nlQueryableSrv.getLength(); i++)
         {
          Node nodeQueryableSrv = nlQueryableSrv.item (i);

          logger.finest ("childServiceTypeVersion: " + i + ": " + nodeToString (nodeQueryableSrv));
          // Same rules as getServiceType: no null guard, and the last element wins.
          serviceTypeVersionISO =  getNextNode (nodeQueryableSrv.getFirstChild()).getFirstChild().getNodeValue();
        }

      return serviceTypeVersionISO;
    }

   /**
    * Shared text reader for codes and dates: the node's first non-blank child, then that child's
    * first child value. Any missing level gives null through the caught NullPointerException.
    */
   private static String getResourceIdentifierCode (Node resourceIdentifierCodeNode)
     {
      String riCode = null;

      try
       {
        riCode = getNextNode (resourceIdentifierCodeNode.getFirstChild())
                                    .getFirstChild().getNodeValue();
       }
     catch (NullPointerException ex)
        {
         riCode=null;
        }

      logger.finest ("riCode: " + riCode);

      return riCode;
   }

   // Get spatialResolution denominator or distance from Queryable

   private static List<SpatialResolution> getSpatialResolution (Document doc, String parmName)
    throws OWSException
     {
      String denominator =null;
      String distanceValue = null;
      String distanceUOM = null;


      List<SpatialResolution> spatialResISOList = new ArrayList<>();  // spatialResolution Response element
      // Intermediate list in which the array length encodes the kind: one element holds a scale
      // denominator, two hold a distance value and its unit.
      List<String[]> spatialResolutionElementList = new ArrayList<>();
      logger.finest ("spatialResolution node in the Record:" + nodeToString (doc.getFirstChild()));
      // Every gmd:spatialResolution in the document is read.
      NodeList nlSpatialResolution = doc.getElementsByTagNameNS ("http://www.isotc211.org/2005/gmd", parmName); //gmd:spatialResolution
      for (int i=0; i<nlSpatialResolution.getLength(); i++)
         {
          Node maintenanceUpdateNode = nlSpatialResolution.item (i);
          logger.finest ("SpatialResolution node: " + nodeToString (maintenanceUpdateNode));

          List<Node> mdResolutionChildNodes = Util.getChildNodes (maintenanceUpdateNode.getChildNodes(), "MD_Resolution");

          // Each spatialResolution must hold exactly one MD_Resolution.
          if (mdResolutionChildNodes.size() != 1)  // only 1 MD_Resolution Node is Mandatory if gmd:spatialResolution is there
            {
            throw ExceptionHandler.getOWSException ("gmd:spatialResolution/gmd:MD_Resolution can exist once for an ISO 19139 gmd:spatialResolution element",
                                  Exception.InvalidParameterValue, "");
           }

            NodeList mdResolutionDoc = mdResolutionChildNodes.get (0).getChildNodes();
            List<Node> equivalentScaleNode = Util.getChildNodes (mdResolutionDoc, "equivalentScale");
            List<Node> distanceNode = Util.getChildNodes (mdResolutionDoc, "distance");

            // MD_Resolution is a choice: exactly one of equivalentScale and distance must be
            // present, so having both or neither fails here.
            if ((equivalentScaleNode.size() >= 1 && distanceNode.size() >= 1) ||
               (equivalentScaleNode.size() == 0 && distanceNode.size() == 0))
             {
              throw ExceptionHandler.getOWSException ("gmd:spatialResolution is a Union Node for an ISO 19139 gmd:MD_DataIdentification element",
                                  Exception.InvalidParameterValue, "");
             }

             // Once the union test passes, only one kind is present, so these two checks reject a
             // repeated equivalentScale or distance, for example two equivalentScale children and
             // no distance.
             if (equivalentScaleNode.size() != 1 && distanceNode.size() == 0) // only 1 equivalentScale Node is Mandatory if no distance Node is there
               {
                 throw ExceptionHandler.getOWSException ("Only 1 gmd:denominator Node has to be there for an ISO 19139 gmd:spatialResolution element",
                                       Exception.InvalidParameterValue, "");
                }

            if (distanceNode.size() != 1 && equivalentScaleNode.size() == 0)   // only 1 distance Node is Mandatory if no equivalentScale Node is there
              {
                 throw ExceptionHandler.getOWSException ("Only 1 gmd:distance Node has to be there for an ISO 19139 gmd:spatialResolution element",
                                       Exception.InvalidParameterValue, "");
              }

             // Scale path: equivalentScale must hold exactly one MD_RepresentativeFraction, which
             // must hold exactly one denominator.
             if (equivalentScaleNode.size() == 1)
               {

                 NodeList equivalentScaleNodeChildNodes = equivalentScaleNode.get (0).getChildNodes();
                 List<Node> mdRepresentativeFractionNode = Util.getChildNodes (equivalentScaleNodeChildNodes, "MD_RepresentativeFraction");
                 if (mdRepresentativeFractionNode.size() != 1)  // only 1 gmd:MD_RepresentativeFraction is mandatory
                   {
                      throw ExceptionHandler.getOWSException ("gmd:spatialResolution/gmd:MD_Resolution/gmd:equivalentScale/gmd:MD_RepresentativeFraction can exist once for an ISO 19139 gmd:equivalentScale element",
                                  Exception.InvalidParameterValue, "");
                    }

                 NodeList mdRepresentativeFractionChildNodes = mdRepresentativeFractionNode.get (0).getChildNodes();
                 List<Node> denominatorNode = Util.getChildNodes (mdRepresentativeFractionChildNodes, "denominator");
                 if (denominatorNode.size() != 1)  // only 1 denominator Node is Mandatory
                   {
                      throw ExceptionHandler.getOWSException ("Only 1 gmd:denominator Node has to be there for an ISO 19139 gmd:spatialResolution element",
                                  Exception.InvalidParameterValue, "");
                    }
        
                  logger.finest ("denomNodes size: " + denominatorNode.size());
                  for (int k=0; k<denominatorNode.size(); k++)
                  {
                    try
                      {
                       // The denominator text is read through its first non-blank child, such as a
                       // gco:Integer.
                       denominator = getNextNode (denominatorNode.get (0)
                                     .getFirstChild())
                                     .getFirstChild().getNodeValue();    
                      }
                    catch (NullPointerException ex)
                       {
                        denominator=null;
                       }
                  }

                 // A denominator without text is dropped rather than stored as null.
                 if (!(Util.isEmpty(denominator)))
                     {
                      String[] spatialResElement = new String [1];
                      spatialResElement[0] = denominator;
                     spatialResolutionElementList.add (spatialResElement);
                     }
             
               logger.finest ("denominator in spatialResolution: " + denominator);
               } 

              else
               {
                if (distanceNode.size() == 1)
                   {
                    NodeList distanceNodeChildNodes = distanceNode.get (0).getChildNodes();
                    // The distance value sits one level higher than other texts: it is read
                    // directly from the first non-blank child of gco:Distance, not from a
                    // grandchild.
                    List<Node> distanceNodeChildNodes2 = Util.getChildNodes (distanceNodeChildNodes, "Distance");
                    if (distanceNodeChildNodes2.size() != 1) // only 1 gco:Distance is Mandatory
                       {
                         throw ExceptionHandler.getOWSException ("Only 1 gco:Distance Node has to be there for an ISO 19139 gmd:spatialResolution element",
                                                       Exception.InvalidParameterValue, "");
                       }     

                 logger.finest ("distanceNodes size: " + distanceNodeChildNodes2.size());
                 for (int k=0; k<distanceNodeChildNodes2.size(); k++)
                  {
                    try
                      {
                       distanceValue = getNextNode (distanceNodeChildNodes2.get (0)
                                       .getFirstChild()).getNodeValue();

                       // The unit comes from the uom attribute of gco:Distance.
                       distanceUOM = Util.getAttribute (distanceNodeChildNodes2.get (0), "uom");
                      }
                    catch (NullPointerException ex)
                       {
                        distanceValue=null;
                       }

                 }

                // A distance is kept only when both the value and the unit are non-empty.
                if (!(Util.isEmpty(distanceValue)) && !(Util.isEmpty(distanceUOM)))
                     {
                      String[] spatialResElement = new String [2];
                      spatialResElement[0] = distanceValue;
                      spatialResElement[1] = distanceUOM;
                     spatialResolutionElementList.add (spatialResElement);
                     }
             
                logger.finest ("distance and uom in spatialResolution: " + distanceValue + " " + distanceUOM);
            }
            else 
              throw ExceptionHandler.getOWSException ("gmd:spatialResolution is an incorrect Node for an ISO 19139 gmd:MD_DataIdentification element",
                                  Exception.InvalidParameterValue, "");
          }
      }
  
     
      // Converted by array length. For example, {"25000"} gives denominator 25000 with distance
      // and unit null, and {"10", "m"} gives distance 10 with unit m and denominator null.
      for (int j=0; j < spatialResolutionElementList.size(); j++)
         {
           String[] spatialResElement = spatialResolutionElementList.get (j);
           if (spatialResElement.length == 2)
            {
              SpatialResolution spatialResolutionISO = new SpatialResolution();
              String distance1 = spatialResElement[0];
              String distanceUOM1 = spatialResElement[1];

              spatialResolutionISO.setDenominator (null);
              spatialResolutionISO.setDistance (distance1);
              spatialResolutionISO.setUOM (distanceUOM1);
              spatialResISOList.add (spatialResolutionISO);
            }

           else if (spatialResElement.length == 1)
            {
             SpatialResolution spatialResolutionISO = new SpatialResolution();
             String denominator1 = spatialResElement[0];

             spatialResolutionISO.setDistance (null);
             spatialResolutionISO.setDenominator (denominator1);
             spatialResolutionISO.setUOM (null);
             spatialResISOList.add (spatialResolutionISO);
             }
         }

       // An empty list when the document has no spatialResolution.
       return spatialResISOList;
   }

    // Get all onlineResource values from ISO 19115/19139 objects containing CI_OnlineResource elements

   private static List<String> getOnlineRes (Document doc)
    throws OWSException
     {
      List<String> onlineResourceISOList = new ArrayList<>();
      logger.log (Level.FINEST, "onLine/CI_OnlineResource node for onlineResource queryable in the record:" + nodeToString (doc.getFirstChild()));
       // Every gmd:onLine in the document is read, including ones inside contact information, in
       // document order.
       NodeList nlmediumDoc = doc.getElementsByTagNameNS ("http://www.isotc211.org/2005/gmd", "onLine"); //onLine - CI_OnlineResource object
      for (int i=0; i<nlmediumDoc.getLength(); i++)
         {
          Node mediumNodeUpper = nlmediumDoc.item (i);
          // The CI_OnlineResource is the first non-blank child; an onLine element without one is
          // skipped.
          Node mediumNode = getNextNode (mediumNodeUpper.getFirstChild());  // CI_OnlineResource object
           if (mediumNode != null)
            {
             CIOnlineResource ionline = new CIOnlineResource();
             // Full validation applies, so count or URL errors in any onLine element fail the
             // request.
             ionline = getCIOnlineResource (mediumNode);
             // The linkage is never null here, because getCIOnlineResource falls back to a fixed
             // URL constant.
             String resourceIdentifierCode = (ionline.getLinkage()).toString();

             if (!(Util.isEmpty(resourceIdentifierCode)))
                  {
                   onlineResourceISOList.add (resourceIdentifierCode);
                  }   
             }
          }
      return onlineResourceISOList;
   } 

   // Get reference system information

 private static RSIdentifier getRefSys (Document doc, String parmName)
          throws OWSException
     {
       // A single RSIdentifier summarises all RS_Identifier elements, and values from a later
       // element overwrite earlier ones.
       RSIdentifier resultValue = new RSIdentifier();
       String codeValue = null;
       String codeSpaceValue = null;
       String versionValue = null;

      logger.log (Level.FINEST, "RS_Identifier node for referenceSystem queryable in the record:" + nodeToString (doc.getFirstChild()));
      NodeList nlQueryable3 = doc.getElementsByTagNameNS ("http://www.isotc211.org/2005/gmd", parmName); // Gets parmName Queryables
                                                                                // RS_Identifier
      for (int i=0; i<nlQueryable3.getLength(); i++)
       {
         Node nodeQueryable3 = nlQueryable3.item (i);
    
         NodeList rsIdentifierChildNodes = nodeQueryable3.getChildNodes();
         List<Node> rsIdentifierCodeChildNodes = Util.getChildNodes (rsIdentifierChildNodes, "code");
         List<Node> rsIdentifierCodeSpaceChildNodes = Util.getChildNodes (rsIdentifierChildNodes, "codeSpace");
         List<Node> rsIdentifierVersionChildNodes = Util.getChildNodes (rsIdentifierChildNodes, "version");

         // Code, codeSpace and version may each occur at most once per RS_Identifier.
         if (rsIdentifierCodeChildNodes.size() > 1)  // none if obligatory 
           {
            throw ExceptionHandler.getOWSException ("gmd:code can exist once or zero for an ISO 19139 gmd:RS_Identifier element",
                                  Exception.InvalidParameterValue, "");
           }

         if (rsIdentifierCodeSpaceChildNodes.size() > 1)  //  none if obligatory 
           {
            throw ExceptionHandler.getOWSException ("gmd:codeSpace can exist once or zero for an ISO 19139 gmd:RS_Identifier element",
                                  Exception.InvalidParameterValue, "");
           }

         if (rsIdentifierVersionChildNodes.size() > 1)  //  none if obligatory 
           {
            throw ExceptionHandler.getOWSException ("gmd:version can exist once or zero for an ISO 19139 gmd:RS_Identifier element",
                                  Exception.InvalidParameterValue, "");
           }

          logger.finest ("codeNodes size: " + rsIdentifierCodeChildNodes.size());
          // One pass at most because of the check above.
          for (int k=0; k<rsIdentifierCodeChildNodes.size(); k++)
          {
           try
              {
               codeValue = getNextNode (rsIdentifierCodeChildNodes.get (0)
                           .getFirstChild())
                           .getFirstChild().getNodeValue();    
              }
            catch (NullPointerException ex)
              {
               // printStackTrace writes to standard error in addition to setting the null
               // fallback; the other readers in this class only reset the value.
               ex.printStackTrace();          
               codeValue=null;
              }
           }

          // The fallback texts are applied inside the loop, so with no RS_Identifier at all the
          // three values stay null.
          if (Util.isEmpty(codeValue)) codeValue = "No code value for ReferenceSystem";
             logger.finest ("code in referenceSystem (RS_Identifier): " + codeValue);

         logger.finest ("codeSpaceNodes size: " + rsIdentifierCodeSpaceChildNodes.size());
         for (int m=0;m<rsIdentifierCodeSpaceChildNodes.size(); m++)
          {
           try
              {
                codeSpaceValue = getNextNode (rsIdentifierCodeSpaceChildNodes.get (0)
                                 .getFirstChild())
                                 .getFirstChild().getNodeValue();    
              }
            catch (NullPointerException ex)
              {
               ex.printStackTrace();
               codeSpaceValue=null;
              }
           }

          if (Util.isEmpty(codeSpaceValue)) codeSpaceValue = "No codeSpace value for ReferenceSystem";
             logger.finest ("codeSpace in referenceSystem (RS_Identifier): " + codeSpaceValue);

      logger.finest ("versionNodes size: " + rsIdentifierVersionChildNodes.size());
      for (int n=0; n<rsIdentifierVersionChildNodes.size(); n++)
         {
           try
             {
              versionValue = getNextNode (rsIdentifierVersionChildNodes.get (0)
                             .getFirstChild())
                             .getFirstChild().getNodeValue();  
             }
           catch (NullPointerException ex)
             {
               ex.printStackTrace();
               versionValue=null;
             }
          }

          if (Util.isEmpty(versionValue)) versionValue = "No version value for ReferenceSystem";
             logger.finest ("version in referenceSystem (RS_Identifier): " + versionValue);
         }

       resultValue.setCode (codeValue); 
       resultValue.setCodeSpace (codeSpaceValue); 
       resultValue.setVersion (versionValue); 

       return resultValue;
  }

    /**
     * Get characterSet (CharacterSetCode) from ISO 19139 MD_Metadata.characterSet.MD_CharacterSetCode element
     *
     * @param characterSetISODoc IMD_Metadata.characterSet.MD_CharacterSetCode Document for a particular data set
     * @param parmName describes the ISO characterSet element within gmd:MD_Metadata/characterSet element
     * @return result for a particular data set in the geocatalog
     */

   private static List<String> getCharacterSet (Document characterSetISODoc, String parmName)
      {
      // One entry per matching element, taken from its codeListValue attribute.
      List<String> characterSetISOList = new ArrayList<>();
      String characterSetISO = null;
      NodeList characterSetChildNodes;

      logger.log (Level.FINEST, "CharacterSet node in record:" + nodeToString (characterSetISODoc.getFirstChild()));
      // Direct children of the document's first node only, so codes wrapped in gmd:characterSet
      // are not found here.
      characterSetChildNodes = characterSetISODoc.getFirstChild().getChildNodes();
      List<Node> nlQueryable2 = Util.getChildNodes (characterSetChildNodes, parmName);  // MD_CharacterSetCode Nodes
      for (int i=0; i<nlQueryable2.size(); i++)
         {
          Node nodeQueryable2 = nlQueryable2.get (i);
          logger.finest ("MD_CharacterSetCode node: " + nodeToString (nodeQueryable2));
          characterSetISO = Util.getAttribute (nodeQueryable2, "codeListValue");
          characterSetISOList.add (characterSetISO);
        }
     
      return characterSetISOList;
     }

   private static String getMetadataCharacterSet (Document metadataCharacterSetISODoc, String parmName)
      throws OWSException
      {
      // Holds the codes found under gmd:characterSet anywhere, before the root-level ones are
      // removed.
      List<String> metadataCharacterSetValuesISOList = new ArrayList<>();
      List<String> characterSetValuesISOList = new ArrayList<>();

      String metadataCharacterSetISO = null;
      String metadataCharacterSetISO2 = null;

      logger.log (Level.FINEST, "MetadataCharacterSet node:" + nodeToString (metadataCharacterSetISODoc.getFirstChild()));
      // Every gmd:characterSet is read, whatever element contains it.
      NodeList nlQueryable3 = metadataCharacterSetISODoc.getElementsByTagNameNS ("http://www.isotc211.org/2005/gmd", parmName);
                                                                        
      for (int i=0; i<nlQueryable3.getLength(); i++)
         {
          Node nodeQueryable3 = nlQueryable3.item (i);
          logger.finest ("characterSetCodeNode node: " + nodeToString (nodeQueryable3));
          // Only the direct MD_CharacterSetCode children of each characterSet are read.
          List<Node> characterSetCodeChildNodes = Util.getChildNodes (nodeQueryable3.getChildNodes(), "MD_CharacterSetCode");

          for (int k=0; k<characterSetCodeChildNodes.size(); k++)
            {
             Node nodeQueryable4 = characterSetCodeChildNodes.get (k); 
             metadataCharacterSetISO = Util.getAttribute (nodeQueryable4, "codeListValue");
             metadataCharacterSetValuesISOList.add (metadataCharacterSetISO);
            }
        }

       characterSetValuesISOList = getCharacterSet (metadataCharacterSetISODoc, "MD_CharacterSetCode"); // characterSet
       // The values of the direct MD_CharacterSetCode children are not the metadata character set
       if (metadataCharacterSetValuesISOList.size() >= 1 && characterSetValuesISOList.size() >= 1)
             {
              // removeAll drops every occurrence of each root-level value; for example [utf8,
              // latin1] minus [latin1] leaves [utf8].
              metadataCharacterSetValuesISOList.removeAll (characterSetValuesISOList);
             }

           // More than one remaining entry fails the request, even if the entries are equal.
           // Exactly one entry is returned, and none gives null.
           if (metadataCharacterSetValuesISOList.size() > 1)  
             { throw ExceptionHandler.getOWSException ("MetadataCharacterSet (MD_Metadata/characterSet/MD_CharacterSetCode can exist once or zero for an ISO 19139 gmd:MD_Metadata element",
                                          Exception.InvalidParameterValue, "");
                }
              else if (metadataCharacterSetValuesISOList.size() == 1)
                metadataCharacterSetISO2 = metadataCharacterSetValuesISOList.get (0);   

      return metadataCharacterSetISO2;
      }

    /**
    * Get type values from ISO 19139 Document's  "gmd:hierarchyLevel" element within gmd:MD_DataIdentification
    *  element
    *
    * @param typeISODoc ISO 19139 Document for a particular data set
    * @param parmName describes the ISO hierarchyLevel element within gmd:MD_DataIdentification element
    * @return Type for a particular data set in the geocatalog
    */

   private static List<String> getType (Document typeISODoc, String parmName)
      {
      List<String> typeISOList = new ArrayList<>();
      String typeISO = null;
      // Used when no code is found, so the returned list is never empty.
      String defaultValue = "Dataset";

      logger.log (Level.FINEST, "hierarchyLevel node for type queryable in the record:" + nodeToString (typeISODoc.getFirstChild()));
      // Every gmd:hierarchyLevel in the document is read.
      NodeList nlQueryable3 = typeISODoc.getElementsByTagNameNS ("http://www.isotc211.org/2005/gmd", parmName);
      for (int i=0; i<nlQueryable3.getLength(); i++)
         {
          Node nodeQueryable3 = nlQueryable3.item (i);
 
          logger.finest ("hierarchyLevel node: " + nodeToString (nodeQueryable3));
          // Only direct MD_ScopeCode children contribute, through their codeListValue attribute.
          List<Node> mdDataIdentificationChildNodes = Util.getChildNodes (nodeQueryable3.getChildNodes(), "MD_ScopeCode");
          for (int m=0; m<mdDataIdentificationChildNodes.size(); m++)
           {
            Node nodeQueryable4 = mdDataIdentificationChildNodes.get (m);
            typeISO = Util.getAttribute (nodeQueryable4, "codeListValue");

            // Empty codes are skipped, so the default applies when every code is empty.
            if (!(Util.isEmpty(typeISO)))
               {
                logger.log (Level.FINEST, "type codeListValue attribute value:" + typeISO);
                typeISOList.add (typeISO);
               }
            }
        }
        if (typeISOList.size() == 0) typeISOList.add (defaultValue);

      return typeISOList;
      }

  /**
   * Returns the codeListValue of the last MD_ClassificationCode child of a classification node, or
   * null when there is none.
   */
  private static String getClassification (Node classificationNode)
     {
        String classificationISO = null;
 
      logger.finest ("classification node: " + nodeToString (classificationNode));
          List<Node> classificationChildNodes = Util.getChildNodes (classificationNode.getChildNodes(), "MD_ClassificationCode");

          for (int i=0; i<classificationChildNodes.size(); i++)
           {
            Node mdClassificationCodeNode = classificationChildNodes.get (i);
            classificationISO = Util.getAttribute (mdClassificationCodeNode, "codeListValue");
            }

      logger.log (Level.FINEST, "classificationNode codeListValue attribute value:" + classificationISO);

      return classificationISO;
    }

    /**
     * Get keyword type (KeywordTypeCode) from ISO 19139 gmd:MD_DataIdentification.descripiveKeywords.MD_Keywords.MD_KeywordTypeCode element
     *
     * @param keywordTypeISODoc IMD_Document (metadata XML record) from ISO 19139
     * @param parmName describes the ISO 19139 element within MD_Keywords
     * @return result for a particular data set in the geocatalog
     */

   private static List<String> getKeywordType (Document keywordTypeISODoc, String parmName)
     {
      List<String> keywordTypeISOList = new ArrayList<>();
      String keywordTypeISO = null;

      logger.log (Level.FINEST, "MD_KeywordTypeCode node in record:" + nodeToString (keywordTypeISODoc.getFirstChild()));
      // Every gmd:MD_KeywordTypeCode in the document is read, matched by namespace URI and local
      // name.
      NodeList nlQueryable2 = keywordTypeISODoc.getElementsByTagNameNS ("http://www.isotc211.org/2005/gmd", parmName);
      for (int i=0; i<nlQueryable2.getLength(); i++)
         {
          Node nodeQueryable2 = nlQueryable2.item (i);

          logger.finest ("MD_KeywordTypeCode node: " + nodeToString (nodeQueryable2));
          // One entry per code element, taken from its codeListValue attribute, in document order.
          keywordTypeISO = Util.getAttribute (nodeQueryable2, "codeListValue");
          keywordTypeISOList.add (keywordTypeISO);
        }
     
      return keywordTypeISOList;
      }

    /**
     * Get keywords from ISO 19139 gmd:MD_DataIdentification.descripiveKeywords.MD_Keywords.keyword elements
     *
     * @param keywordISODoc IMD_Document (metadata XML record) from ISO 19139
     * @param parmName describes the ISO 19139 element within MD_Keywords
     * @return result as a list for a particular data set in the geocatalog
     */

   private static List<String> getKeyword (Document keywordISODoc, String parmName)
     {
      List<String> keywordISOList = new ArrayList<>();
      String keywordISO = null;

      logger.log (Level.FINEST, "keyword node in record:" + nodeToString (keywordISODoc.getFirstChild()));
      // Every gmd:keyword in the document is read, whichever MD_Keywords block contains it.
      NodeList nlQueryable2 = keywordISODoc.getElementsByTagNameNS ("http://www.isotc211.org/2005/gmd", parmName);
      for (int i=0; i<nlQueryable2.getLength(); i++)
         {
          Node nodeQueryable2 = nlQueryable2.item (i);

          logger.finest ("keyword node: " + nodeToString (nodeQueryable2));
          // The text of the first non-blank child's first child, with no null guard.
          keywordISO = getNextNode (nodeQueryable2.getFirstChild()).getFirstChild().getNodeValue();
          keywordISOList.add (keywordISO);
        }
     
      return keywordISOList;
      }

    /**
     * Get operatesOn ISO 19119 data from ISO 19139 
     *
     * @param operatesOnDoc DOM Document used to get operatesOn  elements for a particular data set in the geocatalog
     * @param parmName describes the ISO 19119 srv uri element within gmd:MD_Metadata element where operatesOn  info comes from
     * @param crossCheck whether to cross check the values with the srv:SV_CoupledResource identifiers
     * @return operatesOn for a particular data set in the geocatalog
     */

  private static List<String> getOperatesOn (Document operatesOnDoc, String parmName, boolean crossCheck)
          throws OWSException
     {
       NodeList nlQueryableSrv;   // Gets generic Queryable  node lists
       // One uuidref per srv:operatesOn element, in document order.
       List<String> operatesOnList = new ArrayList<>();
       String operatesOnISO = null;

       logger.log (Level.FINEST, "srv:operatesOn node in record:" + nodeToString (operatesOnDoc.getFirstChild()));

       nlQueryableSrv = operatesOnDoc.getElementsByTagNameNS ("http://www.isotc211.org/2005/srv", parmName); // Gets parmName element, i.e. operatesOn ISO srv node
       for (int i=0; i<nlQueryableSrv.getLength(); i++)
         {
          Node nodeQueryableSrv = nlQueryableSrv.item (i);

          logger.finest ("operatesOn node: " + nodeToString (nodeQueryableSrv));
          // Only the uuidref attribute is read; the element content is ignored.
          operatesOnISO =  Util.getAttribute (nodeQueryableSrv, "uuidref");    // gets OperatesOn UUID identifier of node
          operatesOnList.add (operatesOnISO);
        }

       // The cross-check runs only when SV_CoupledResource elements exist. The nested call passes
       // false, which stops getOperatesOnData from calling back here and recursing.
       if (crossCheck)
        {
         nlQueryableSrv = operatesOnDoc.getElementsByTagNameNS("http://www.isotc211.org/2005/srv", "SV_CoupledResource"); // checks corresponding operatesOn elements
         if (nlQueryableSrv.getLength() > 0)
           {
            List<OperatesOnData> other = getOperatesOnData (operatesOnDoc, "SV_CoupledResource", false);
            // crossCheckOperatesOn throws when the two lists differ in size or in content.
            crossCheckOperatesOn (operatesOnList, other);
           }
        }  

      return operatesOnList;
    }

   /**
     * Get operatesOnIdentifier, operatesOnName, and scopedName ISO 19119 data from ISO 19139 
     *
     * @param operatesOnDataDoc DOM Document used to get operatesOnData elements for a particular data set in the geocatalog
     * @param parmName describes the ISO 19119 srv uri element within gmd:MD_Metadata element where operatesOnData  info comes from
     * @param crossCheck whether to cross check the identifiers with the srv:operatesOn values
     * @return operatesOnData list for a particular data set in the geocatalog
     */

  private static List<OperatesOnData> getOperatesOnData (Document operatesOnDataDoc, String parmName, boolean crossCheck)
          throws OWSException
     {
       NodeList nlQueryableSrv;   // Gets generic Queryable  node lists
       // One OperatesOnData per srv:SV_CoupledResource, in document order.
       List<OperatesOnData> operatesOnDataList = new ArrayList<>();
       String operatesOnIdISO = null;
       String operatesOnNameISO = null;
       String operatesOnScopedNameISO = null;
      
       logger.log (Level.FINEST, nodeToString (operatesOnDataDoc.getFirstChild()));
       nlQueryableSrv = operatesOnDataDoc.getElementsByTagNameNS ("http://www.isotc211.org/2005/srv", parmName); // Gets parmName element, i.e. SV_CoupledResource
       for (int i=0; i<nlQueryableSrv.getLength(); i++)
        {
          Node nodeQueryableSrv = nlQueryableSrv.item (i);
          logger.finest ("SV_CoupledResourceNode: " + nodeToString (nodeQueryableSrv));
          NodeList operatesOnDataChildNodes = nodeQueryableSrv.getChildNodes();               // srv:SV_CoupledResource node
          // All three groups come from the coupled resource's direct children.
          List<Node> operatesOnIdentifierChildNodes = Util.getChildNodes (operatesOnDataChildNodes, "identifier");   // srv:identifier node
          List<Node> operatesOnNameChildNodes = Util.getChildNodes (operatesOnDataChildNodes, "operationName");  // srv:operationName node
          List<Node> operatesOnScopedNameChildNodes = Util.getChildNodes (operatesOnDataChildNodes, "ScopedName");  // srv:ScopedName

          // Exactly one identifier and one operationName are required, and at most one ScopedName.
          if (operatesOnIdentifierChildNodes.size() != 1)  // only 1 operatesOnIdentifier Node is Mandatory
          {
            throw ExceptionHandler.getOWSException ("Only 1 srv:identifier (i.e., operatesOnIdentifier) Node is required for an ISO 19139 gmd:MD_Metadata/gmd:identificationInfo/srv:SV_ServiceIdentification/srv:coupledResource/srv:SV_CoupledResource element",
                                  Exception.InvalidParameterValue, "");
          }

          logger.finest ("operatesOnIdentifierNodes size: " + operatesOnIdentifierChildNodes.size());
          for (int j=0; j<operatesOnIdentifierChildNodes.size(); j++)
             {
              try  
                 {
                  // The identifier text is read through its first non-blank child; a missing level
                  // gives null.
                  operatesOnIdISO =  getNextNode (operatesOnIdentifierChildNodes.get (0)
                                    .getFirstChild())
                                    .getFirstChild().getNodeValue();    // gets the operatesOnIdentifier character value
                 }
               catch (NullPointerException ex)
                 {
                  operatesOnIdISO=null;
                 }
              }

          if (operatesOnNameChildNodes.size() != 1)  //  Mandatory 
           {
            throw ExceptionHandler.getOWSException ("Only 1 srv:operatesOnName Node is required for an ISO 19139 gmd:MD_Metadata/gmd:identificationInfo/srv:SV_ServiceIdentification/srv:coupledResource/srv:SV_CoupledResource element",
                                  Exception.InvalidParameterValue, "");
           }

          logger.finest ("operatesOnNameNodes size: " + operatesOnNameChildNodes.size());
          for (int k=0; k<operatesOnNameChildNodes.size(); k++)
            {
             try   
                 {
                  // The operation name is read the same way, also giving null when a level is
                  // missing.
                  operatesOnNameISO =  getNextNode (operatesOnNameChildNodes.get (0)
                                       .getFirstChild())
                                       .getFirstChild().getNodeValue();    // gets the operatesOnName character value
                 }
              catch (NullPointerException ex)
                 {
                   operatesOnNameISO=null;
                 }
               }

          if (operatesOnScopedNameChildNodes.size() > 1)  // at most 1 is allowed
           {
            throw ExceptionHandler.getOWSException ("Only 1 gco:scopedName Node is allowed for an ISO 19139 gmd:MD_Metadata/gmd:identificationInfo/srv:SV_ServiceIdentification/srv:coupledResource/srv:SV_CoupledResource element",
                                  Exception.InvalidParameterValue, "");
            }

          logger.finest ("ScopedNameNodes size: " + operatesOnScopedNameChildNodes.size());
          for (int l=0; l<operatesOnScopedNameChildNodes.size(); l++)
            {
             try   
               {
                 // The scoped name is the codeSpace attribute of ScopedName, not its text.
                 operatesOnScopedNameISO =  Util.getAttribute (operatesOnScopedNameChildNodes.get (0), "codeSpace");   
               }
              catch (NullPointerException ex)
                {
                 operatesOnScopedNameISO=null;
                }
              }

            // Without a usable codeSpace, the fallback text No scopedName is stored.
            if (Util.isEmpty (operatesOnScopedNameISO)) operatesOnScopedNameISO = "No scopedName";

            logger.finest ("scopedName: " + operatesOnScopedNameISO);

           OperatesOnData operatesOnData = new OperatesOnData();
           operatesOnData.setOperatesOnIdentifier (operatesOnIdISO);
           operatesOnData.setOperatesOnName (operatesOnNameISO);
           operatesOnData.setScopedName (operatesOnScopedNameISO);
           operatesOnDataList.add (operatesOnData);

           // Identifier and operation name must be both present or both null; one without the
           // other fails the request after the entry has been added.
           if ((operatesOnIdISO==null && operatesOnNameISO!=null) || (operatesOnIdISO!=null && operatesOnNameISO==null))
              throw ExceptionHandler.getOWSException ("If OperatesOnIdentifier is used operatesOnName is mandatory and vice versa for an ISO 19139 gmd:MD_Metadata/gmd:identificationInfo/srv:SV_ServiceIdentification/srv:coupledResource/srv:SV_CoupledResource element",
                                  Exception.InvalidParameterValue, "");
          }

          //Cross check operatesOnIdentifier with operatesOn values, if present
       
          if (crossCheck)
            {
             // Runs only when srv:operatesOn elements exist. The nested call passes false, so
             // getOperatesOn does not call back here.
             nlQueryableSrv = operatesOnDataDoc.getElementsByTagNameNS("http://www.isotc211.org/2005/srv", "operatesOn"); // checks corresponding operatesOnIdentifier elements
             if (nlQueryableSrv.getLength() > 0)
               {
                List<String> other = getOperatesOn (operatesOnDataDoc, "operatesOn", false);
                crossCheckOperatesOn (other, operatesOnDataList);
              }
            }

       return operatesOnDataList;
    }

   /**
     * Get AggregationInfo ISO 19115 data from ISO 19139 
     *
     * @param aggregationInfoDoc DOM Document used to get AggregationInfo elements for a particular data set in the geocatalog
     * @param parmName describes the ISO 19115 uri element within gmd:MD_Metadata/gmd:identificationInfo/gmd:MD_DataIdentification element where aggregationInfo info comes from
     * @return aggregationInfo for a particular data set in the geocatalog
     */

  private static List<AggregationInfo> getRelations (Document aggregationInfoDoc, String parmName)
          throws OWSException
     {
       NodeList nlAggregationInfoQueryable;   // Gets generic Queryable  node lists
       // One AggregationInfo per gmd:aggregationInfo that holds an MD_AggregateInformation.
       List<AggregationInfo> relationsList = new ArrayList<>();
       
       logger.log (Level.FINEST, nodeToString (aggregationInfoDoc.getFirstChild()));
       nlAggregationInfoQueryable = aggregationInfoDoc.getElementsByTagNameNS ("http://www.isotc211.org/2005/gmd", parmName); // Gets parmName element, i.e. AggregationInfo ISO gmd node
       for (int i=0; i<nlAggregationInfoQueryable.getLength(); i++)
         {
          Node list = nlAggregationInfoQueryable.item (i);  // contains list of all child elements (e.g., associationType)

          logger.finest ("aggregationInfoNode: " + nodeToString (list));

          List<Node> mdAggregateInfoChildNodes = Util.getChildNodes (list.getChildNodes(), "MD_AggregateInformation"); // gmd:MD_AggregateInformation
          // At most one MD_AggregateInformation is allowed per aggregationInfo.
          if (mdAggregateInfoChildNodes.size() > 1)  // at most 1 is allowed
           {
            throw ExceptionHandler.getOWSException ("gmd:MD_AggregateInformation can exist once or zero for an ISO 19139 gmd:aggregationInfo element",
                                  Exception.InvalidParameterValue, "");
           }

           // An aggregationInfo without one adds no entry.
           if (mdAggregateInfoChildNodes.size()!=0)
            {
              MDAggregateInformation mdAggregateInfo = new MDAggregateInformation();
              NodeList mdMDAggregateInformationChildNodesNodeList = mdAggregateInfoChildNodes.get (0).getChildNodes();
              
              // The four groups come from the direct children of MD_AggregateInformation.
              List<Node> aggregateDataSetNameChildNodes = Util.getChildNodes (mdMDAggregateInformationChildNodesNodeList, "aggregateDataSetName"); // gmd:CI_Citation
              List<Node> aggregateDataSetIdChildNodes = Util.getChildNodes (mdMDAggregateInformationChildNodesNodeList, "aggregateDataSetIdentifier"); // gmd:MD_Identifier
              List<Node> associationTypeChildNodes = Util.getChildNodes (mdMDAggregateInformationChildNodesNodeList, "associationType");  // gmd:DS_AssociationTypeCode
              List<Node> initiativeTypeChildNodes = Util.getChildNodes (mdMDAggregateInformationChildNodesNodeList, "initiativeType");  // gmd:DS_InitiativeTypeCode is optional

              // Dataset name, identifier and initiative type are optional and may occur at most
              // once, while the association type must occur exactly once.
              if (aggregateDataSetNameChildNodes.size() > 1) // none default is Optional
               {
                throw ExceptionHandler.getOWSException ("gmd:aggregateDataSetName can exist once or zero for an ISO 19139 gmd:aggregationInfo element",
                                  Exception.InvalidParameterValue, "");
               }

              if (aggregateDataSetIdChildNodes.size() > 1) // none default is Optional
               {
                throw ExceptionHandler.getOWSException ("gmd:aggregateDataSetIdentifier can exist once or zero for an ISO 19139 gmd:aggregationInfo element",
                                  Exception.InvalidParameterValue, "");
               }

              if (associationTypeChildNodes.size() != 1)  // 1 is Required
               {
                throw ExceptionHandler.getOWSException ("Only 1 gmd:associationType is required for an ISO 19139 gmd:aggregationInfo element",
                                  Exception.InvalidParameterValue, "");
               }

              if (initiativeTypeChildNodes.size() > 1) // none default is Optional
               {
                throw ExceptionHandler.getOWSException ("gmd:initiativeType can exist once or zero for an ISO 19139 gmd:aggregationInfo element",
                                  Exception.InvalidParameterValue, "");
                }
            
                logger.finest ("associationTypeNodes size: " + associationTypeChildNodes.size());
                for (int j=0; j<associationTypeChildNodes.size(); j++)
                  {
                    Node associationTypeNode = associationTypeChildNodes.get (j);            // gmd:associationType
                    logger.finest ("associationTypeNode: " + j + ": " + nodeToString (associationTypeNode));
                    List<Node> dsAssociationTypeChildNodes = Util.getChildNodes (associationTypeNode.getChildNodes(), "DS_AssociationTypeCode"); // gmd:DS_AssociationTypeCode
                    // The associationType must hold exactly one DS_AssociationTypeCode.
                    if (dsAssociationTypeChildNodes.size() != 1) // 1 is Required
                     {
                      throw ExceptionHandler.getOWSException ("Only 1 gmd:DS_AssociationTypeCode is required for an ISO 19139 gmd:associationType element",
                                 Exception.InvalidParameterValue, "");
                     }
                    for (int k=0; k<dsAssociationTypeChildNodes.size(); k++)
                       {
                        DSAssociationTypeCode dsAssociationTypeCodeObj = new DSAssociationTypeCode();               // object for gmd:DS_AssociationTypeCode
                        Node dsAssociationTypeCodeNode = dsAssociationTypeChildNodes.get (k);        // gmd:DS_AssociationTypeCode
                        // Only the codeList and codeListValue attributes are stored; the element
                        // text is not read.
                        String codeListAttributeValue = Util.getAttribute (dsAssociationTypeCodeNode, "codeList");
                        String codeListValueAttributeValue = Util.getAttribute (dsAssociationTypeCodeNode, "codeListValue");
                        CodeListValueType dsAssociationTypeCodeList = new CodeListValueType();
                        dsAssociationTypeCodeList.setCodeList (codeListAttributeValue);
                        dsAssociationTypeCodeList.setCodeListValue (codeListValueAttributeValue);
                        dsAssociationTypeCodeObj.setDSAssociationTypeCode (dsAssociationTypeCodeList);
                        mdAggregateInfo.setAssociationType (dsAssociationTypeCodeObj);
                      }          
                    }

                    logger.finest ("initiativeTypeNodes size: " + initiativeTypeChildNodes.size());
                   for (int l=0; l<initiativeTypeChildNodes.size(); l++)
                     {
                      Node initiativeTypeNode = initiativeTypeChildNodes.get (l);            // gmd:initiativeType
                      logger.finest ("initiativeTypeNode: " + l + ": " + nodeToString (initiativeTypeNode));
                      // The initiative type code is optional and is read the same way when
                      // present.
                      List<Node> dsInititiavteTypeChildNodes = Util.getChildNodes (initiativeTypeNode.getChildNodes(), "DS_InitiativeTypeCode"); // gmd:DS_InitiativeTypeCode
                      if (dsInititiavteTypeChildNodes.size() > 1) // none default is Optional
                           {
                            throw ExceptionHandler.getOWSException ("gmd:DS_InitiativeTypeCode can exist once or zero for an ISO 19139 gmd:initiativeType element",
                                 Exception.InvalidParameterValue, "");
                            }
                       for (int m=0; m<dsInititiavteTypeChildNodes.size(); m++)
                          {
                           DSInitiativeTypeCode dsInitiativeTypeCodeObj = new DSInitiativeTypeCode();           // object for gmd:DS_InitiativeTypeCode
                           Node dsInitiativeTypeCodeNode = dsInititiavteTypeChildNodes.get (m);   // gmd:DS_InitiativeTypeCode
                           String codeListAttributeValueInitiative = Util.getAttribute (dsInitiativeTypeCodeNode, "codeList");
                           String codeListValueAttributeValueInitiative = Util.getAttribute (dsInitiativeTypeCodeNode, "codeListValue");
                           CodeListValueType dsInitiativeTypeCodeList = new CodeListValueType();
                           dsInitiativeTypeCodeList.setCodeList (codeListAttributeValueInitiative);
                           dsInitiativeTypeCodeList.setCodeListValue (codeListValueAttributeValueInitiative);
                           dsInitiativeTypeCodeObj.setDSInitiativeTypeCode (dsInitiativeTypeCodeList);
                           mdAggregateInfo.setInitiativeType (dsInitiativeTypeCodeObj);
                         }          
                       }

               logger.finest ("aggregateDataSetIdentifierNodes size: " + aggregateDataSetIdChildNodes.size());
               for (int n=0; n<aggregateDataSetIdChildNodes.size(); n++)
                  {
                   Node aggregateDataSetIdentifierNode = aggregateDataSetIdChildNodes.get (n);            // gmd:aggregateDataSetIdentifier
                   logger.finest ("aggregateDataSetIdentifierNode: " + n + ": " + nodeToString (aggregateDataSetIdentifierNode));
                   // The identifier wrapper may hold at most one MD_Identifier, which must have
                   // exactly one code.
                   List<Node> MDIdentifierChildNodes = Util.getChildNodes (aggregateDataSetIdentifierNode.getChildNodes(), "MD_Identifier"); // gmd:MD_Identifier
                   if (MDIdentifierChildNodes.size() > 1) // none default is Optional
                       {
                        throw ExceptionHandler.getOWSException ("gmd:MD_Identifier can exist once or zero for an ISO 19139 gmd:aggregateDataSetIdentifier element",
                                   Exception.InvalidParameterValue, "");
                        }
                    for (int o=0; o<MDIdentifierChildNodes.size(); o++)
                       {
                        AggregateDataSetIdentifier aggregateDataSetIdentifierObj = new AggregateDataSetIdentifier(); // gmd:MD_Identifier object
                        Node mdIdentifierNode = MDIdentifierChildNodes.get (o);   // gmd:MD_Identifier
                        MDIdentifier mdIdentifierObj = new MDIdentifier();
                        logger.finest ("MDIdentifier node: " + nodeToString (mdIdentifierNode));

                        List<Node> resIdCodeChildNodes = Util.getChildNodes (mdIdentifierNode.getChildNodes(), "code");  // gmd:code child of gmd:MD_Identifier

                        if (resIdCodeChildNodes.size() != 1)  //  1 mandatory 
                           {
                            throw ExceptionHandler.getOWSException ("Only 1 gmd:code is required for an ISO 19139 gmd:MD_Identifier element",
                                  Exception.InvalidParameterValue, "");
                           }
         
                         Node childNodeResIdCode = resIdCodeChildNodes.get (0);    // gmd:code child of gmd:MD_Identifier
                         // The code text is read through its first non-blank child, and is null
                         // when a level is missing.
                         String resIdCode = getResourceIdentifierCode (childNodeResIdCode);
                         mdIdentifierObj.setCode (resIdCode);
                         aggregateDataSetIdentifierObj.setAggregateDataSetIdentifier (mdIdentifierObj);
                         mdAggregateInfo.setAggregateDataSetIdentifier (aggregateDataSetIdentifierObj); 
                      }          
                    }

                 logger.finest ("aggregateDataSetNameNodes size: " + aggregateDataSetNameChildNodes.size());
                 for (int p=0; p<aggregateDataSetNameChildNodes.size(); p++)
                    {
                     Node aggregateDataSetNameNode = aggregateDataSetNameChildNodes.get (p);            // gmd:aggregateDataSetName
                     logger.finest ("aggregateDataSetNameNode: " + p + ": " + nodeToString (aggregateDataSetNameNode));
                     // At most one CI_Citation is allowed, and it is fully read and validated by
                     // getCICitation.
                     List<Node> CICitationChildNodes = Util.getChildNodes (aggregateDataSetNameNode.getChildNodes(), "CI_Citation"); // gmd:CI_Citation
                     if (CICitationChildNodes.size() > 1) // none default is Optional
                           {
                            throw ExceptionHandler.getOWSException ("gmd:CI_Citation can exist once or zero for an ISO 19139 gmd:aggregateDataSetName element",
                                 Exception.InvalidParameterValue, "");
                            }
                       for (int q=0; q<CICitationChildNodes.size(); q++)
                          {
                           AggregateDataSetName aggregateDataSetNameObj = new AggregateDataSetName();             // var to contain CI_Citation
                           Node ciCitationNode = CICitationChildNodes.get (q);       // gmd:CI_Citation
                           CICitation ciCitationObj = new CICitation();
                           logger.finest ("CICitation node: " + nodeToString (ciCitationNode));
                           ciCitationObj = getCICitation (ciCitationNode);
                           aggregateDataSetNameObj.setAggregateDataSetName (ciCitationObj);
                           mdAggregateInfo.setAggregateDataSetName (aggregateDataSetNameObj);
                         }          
                       }

                 // Built after all parts are read; optional parts that were absent stay unset.
                 AggregationInfo aggrInfoObj = new GetRecordsResponseISO.AggregationInfo();
                 aggrInfoObj.setAggregationInfo (mdAggregateInfo); 
                 relationsList.add (aggrInfoObj);  
              }
          }

      return relationsList;
    }


    // Get CI_Citation data from ISO 19139 

   private static CICitation getCICitation (Node CITitationNode) throws OWSException
     {

     // A null citation node gives null without any checks.
     if (CITitationNode == null) return null;

     CICitation ciCitation = new CICitation();

     String title = null;
     String alternateTitle = null;

     List<String> alternateTitleList = new ArrayList<>();
     List<CIDateType> ciDateTypeList = new ArrayList<>();

     String edition = null;
     String editionDate = null;
     String otherCitationDetails = null;
     String collectiveTitle = null;
     String isbn = null;
     String issn = null;
     NodeList ciCitationChildNodes;

    logger.finest ("CICitation node: " + nodeToString (CITitationNode));
    ciCitationChildNodes = CITitationNode.getChildNodes();

    // The nine groups come from the direct children of CI_Citation.
    List<Node> titleChildNodes = Util.getChildNodes (ciCitationChildNodes, "title");  // gmd:title
    List<Node> alternateTitleChildNodes = Util.getChildNodes (ciCitationChildNodes, "alternateTitle");  // gmd:alternateTitle
       List<Node> dateChildNodes = Util.getChildNodes (ciCitationChildNodes, "date");  // gmd:date is mandatory
    List<Node> editionChildNodes = Util.getChildNodes (ciCitationChildNodes, "edition"); // gmd:edition
    List<Node> editionDateChildNodes = Util.getChildNodes (ciCitationChildNodes, "editionDate"); // gmd:editionDate
    List<Node> otherCitationDetailsChildNodes = Util.getChildNodes (ciCitationChildNodes, "otherCitationDetails"); // gmd:otherCitationDetails
    List<Node> collectiveTitleChildNodes = Util.getChildNodes (ciCitationChildNodes, "collectiveTitle"); // gmd:collectiveTitle
    List<Node> isbnChildNodes = Util.getChildNodes (ciCitationChildNodes, "ISBN"); // gmd:ISBN
    List<Node> issnChildNodes = Util.getChildNodes (ciCitationChildNodes, "ISSN"); // gmd:ISSN

    // Title exactly once, date at least once, and each remaining single field at most once;
    // alternateTitle has no limit.
    if (titleChildNodes.size() != 1) // 1 is Mandatory 
           {
            throw ExceptionHandler.getOWSException ("Only 1 gmd:title is required for an ISO 19139 gmd:CI_Citation element",
                                 Exception.InvalidParameterValue, "");
           }

    if (dateChildNodes.size() == 0) // minimum 1 is Mandatory 
           {
            throw ExceptionHandler.getOWSException ("gmd:date is required for an ISO 19139 gmd:CI_Citation element",
                                 Exception.InvalidParameterValue, "");
           }

    if (editionChildNodes.size() > 1) // none default is Optional
           {
            throw ExceptionHandler.getOWSException ("gmd:edition can exist once or zero for an ISO 19139 gmd:CI_Citation element",
                                 Exception.InvalidParameterValue, "");
           }

    if (editionDateChildNodes.size() > 1) // none default is Optional
           {
            throw ExceptionHandler.getOWSException ("gmd:editionDate can exist once or zero for an ISO 19139 gmd:CI_Citation element",
                                 Exception.InvalidParameterValue, "");
           }

    if (otherCitationDetailsChildNodes.size() > 1) // none default is Optional
           {
            throw ExceptionHandler.getOWSException ("gmd:otherCitationDetails can exist once or zero for an ISO 19139 gmd:CI_Citation element",
                                 Exception.InvalidParameterValue, "");
           }

    if (collectiveTitleChildNodes.size() > 1) // none default is Optional
           {
            throw ExceptionHandler.getOWSException ("gmd:collectiveTitle can exist once or zero for an ISO 19139 gmd:CI_Citation element",
                                 Exception.InvalidParameterValue, "");
           }

    if (isbnChildNodes.size() > 1) // none default is Optional
           {
            throw ExceptionHandler.getOWSException ("gmd:ISBN can exist once or zero for an ISO 19139 gmd:CI_Citation element",
                                 Exception.InvalidParameterValue, "");
           }

    if (issnChildNodes.size() > 1) // none default is Optional
           {
            throw ExceptionHandler.getOWSException ("gmd:ISSN can exist once or zero for an ISO 19139 gmd:CI_Citation element",
                                 Exception.InvalidParameterValue, "");
           }

    // One pass, as the exact-count check guarantees.
    for (int i=0; i<titleChildNodes.size(); i++)
      {
       try
         {
          title =  getNextNode (titleChildNodes.get (0).getFirstChild()).getFirstChild().getNodeValue();     // gets gmd:title value
         }
       catch (NullPointerException ex)
          {
           title=null;
          }
       }

      logger.log (Level.FINEST, "titleNode value:" + title);
      ciCitation.setTitle (title);

    // Every alternateTitle is kept in order. One without a text level is skipped, because the add
    // follows the read inside the same try.
    for (int j=0; j<alternateTitleChildNodes.size(); j++)
      {
       try
         {
          alternateTitle =  getNextNode (alternateTitleChildNodes.get (j)
                            .getFirstChild())
                            .getFirstChild().getNodeValue();   // gets gmd:alternateTitle value

          alternateTitleList.add (alternateTitle);
         }
       catch (NullPointerException ex)
          {
           alternateTitle=null;
          }
       }

      logger.log (Level.FINEST, "titleNode value:" + title);
      ciCitation.setAlternateTitle (alternateTitleList);

      String dateValue = null;
      String[] dateTypeArray = new String[2];
      String dateType = null;
      String dateTypeCodeListAttribute = null;
      CIDateType ciDateTypeObj = null;
      CIDate ciDateObj = null;
      List<Node> CIDateTypeChildNodes = null;

      // Each gmd:date wrapper may hold CI_Date children, and each CI_Date must have exactly one
      // date and one dateType.
      for (int k=0; k<dateChildNodes.size(); k++)
         {
          NodeList dateNode = dateChildNodes.get (k).getChildNodes();        // Gets gmd:CI_Date
          CIDateTypeChildNodes = Util.getChildNodes (dateNode, "CI_Date");
          for (int m=0; m<CIDateTypeChildNodes.size(); m++)
            {
             Node CIDateNode =  CIDateTypeChildNodes.get (m);
             logger.finest ("CIDate node: " + nodeToString (CIDateNode));
             NodeList dateAttrNodeList = CIDateNode.getChildNodes();
             List<Node> dateNodes = Util.getChildNodes (dateAttrNodeList, "date");
             List<Node> dateTypeNodes = Util.getChildNodes (dateAttrNodeList, "dateType");
             if (dateNodes.size() != 1) // 1 is Mandatory
                {
                 throw ExceptionHandler.getOWSException ("Only 1 gmd:date Node has to be there for an ISO 19139 gmd:CI_Date element",
                                 Exception.InvalidParameterValue, "");
                }

             if (dateTypeNodes.size() != 1) // 1 is Mandatory
                {
                 throw ExceptionHandler.getOWSException ("Only 1 gmd:dateType Node has to be there for an ISO 19139 gmd:CI_Date element",
                                 Exception.InvalidParameterValue, "");
                }

             // The date text and the dateType's code list value and code list are stored together
             // in one CIDate.
             dateValue = getDate (dateNodes.get (0));
             dateTypeArray = getDateType (dateTypeNodes.get (0));
             dateType = dateTypeArray [0];
             dateTypeCodeListAttribute = dateTypeArray [1];
             ciDateTypeObj = new CIDateType();
             ciDateObj = new CIDate();
             ciDateObj.setDate (dateValue);
             ciDateObj.setDateType (dateType);
             ciDateObj.setCodeList (dateTypeCodeListAttribute);
             ciDateTypeObj.setDate (ciDateObj);
             ciDateTypeList.add (ciDateTypeObj);
             }
        }
          // Dates appear in document order across all date wrappers.
          ciCitation.setDate (ciDateTypeList);

    // Optional single fields are read through their first non-blank child, and are null when
    // missing or absent.
    for (int n=0; n<editionChildNodes.size(); n++)
      {
       try
         {
          edition =  getNextNode (editionChildNodes.get (0)
                            .getFirstChild())
                            .getFirstChild().getNodeValue();   // gets gmd:edition value
         }
       catch (NullPointerException ex)
          {
           edition=null;
          }
       }

       logger.log (Level.FINEST, "editionNode value:" + edition);
       ciCitation.setEdition (edition);

   for (int p=0;p<editionDateChildNodes.size(); p++)
      {
       try
         {
          editionDate =  getNextNode (editionDateChildNodes.get (0)
                            .getFirstChild())
                            .getFirstChild().getNodeValue();   // gets gmd:editionDate value
         }
       catch (NullPointerException ex)
          {
           editionDate=null;
          }
       }

      logger.log (Level.FINEST, "editionDate value:" + editionDate);
      ciCitation.setEditionDate (editionDate);

    for (int q=0;q<otherCitationDetailsChildNodes.size(); q++)
      {
       try
         {
          otherCitationDetails =  getNextNode (otherCitationDetailsChildNodes.get (0)
                                  .getFirstChild())
                                  .getFirstChild().getNodeValue();   // gets gmd:otherCitationDetails value
         }
       catch (NullPointerException ex)
          {
           otherCitationDetails=null;
          }
        }

      logger.log (Level.FINEST, "otherCitationDetailsNode value:" + otherCitationDetails);
      ciCitation.setOtherCitationDetails (otherCitationDetails);

    for (int r=0; r<collectiveTitleChildNodes.size(); r++)
     {
       try
         {
          collectiveTitle =  getNextNode (collectiveTitleChildNodes.get (0)
                             .getFirstChild())
                             .getFirstChild().getNodeValue();  // gets gmd:collectiveTitle value
         }
       catch (NullPointerException ex)
          {
           collectiveTitle=null;
          }
        }

     logger.log (Level.FINEST, "collectiveTitleNode value:" + collectiveTitle);
     ciCitation.setCollectiveTitle (collectiveTitle);

   for (int s=0; s<isbnChildNodes.size(); s++)
      {
       try
         {
          isbn =  getNextNode (isbnChildNodes.get (0)
                  .getFirstChild())
                  .getFirstChild().getNodeValue();   // gets gmd:ISBN value
         }
       catch (NullPointerException ex)
          {
           isbn=null;
          }
        }

    logger.log (Level.FINEST, "isbnNode value:" + isbn);
    ciCitation.setISBN (isbn);

   for (int t=0; t<issnChildNodes.size(); t++)
      {
       try
         {
          issn =  getNextNode (issnChildNodes.get (0)
                  .getFirstChild())
                  .getFirstChild().getNodeValue();   // gets gmd:ISSN value
         }
       catch (NullPointerException ex)
          {
           issn=null;
          }
       }

    logger.log (Level.FINEST, "issnNode value:" + issn);
    ciCitation.setISSN (issn);

  return ciCitation;
  }


  // Skips whitespace text and comment siblings; returns null if only such nodes remain
  private static Node getNextNode (Node node)
        {

        // A null start returns null, which lets callers pass getFirstChild() of an empty element.
        if (node == null) return null;

        // The start node itself is returned when it is not blank. For children [comment,
        // gco:CharacterString], starting at the comment yields the CharacterString, and a run of
        // blank nodes up to the end yields null.
        while (isWhiteSpaceNode (node))
           {
            node = node.getNextSibling();
            if (node == null) break;
           }

        return node;
        }

  /**
   * Counts as blank a text node whose value Util.isEmpty accepts, and any comment. Other node
   * types, such as processing instructions or CDATA sections, are treated as content.
   */
  private static boolean isWhiteSpaceNode (Node node)
        {
       short nType = node.getNodeType();

       if (((nType == Node.TEXT_NODE) && (Util.isEmpty(node.getNodeValue()))) || 
           (nType == Node.COMMENT_NODE)) return true;
       else
         return false;
      }

  /**
   * Serializes a node to indented XML text without an XML declaration; used for log messages and
   * for the text of full records.
   */
  private static String nodeToString (Node node) 
    {
        StringWriter sw = new StringWriter();

        try
          {
            // A new TransformerFactory and Transformer are created on each call, so no transformer
            // state is shared between calls or threads.
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty (OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty (OutputKeys.INDENT, "yes");
            t.setOutputProperty (OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty (OutputKeys.METHOD, "xml");
            t.transform (new DOMSource (node), new StreamResult (sw)); 
          }
        catch (TransformerException te) 
          {
            // On failure only a severe log line is written, and whatever the writer holds,
            // possibly an empty string, is returned.
            logger.severe ("The nodeToString Transformer Exception");
          }
        return sw.toString();
     }

   /**
    * Fills a RecordISO with only the fields named in elements. Each name is cut after its first
    * colon and matched by a string switch against short queryable names and against the tails of
    * ISO 19139 paths; several names may map to one getter.
    */
   private static void processElementName (Document document, String[] elements, RecordISO record2ISO)
        throws OWSException
     
  {
    // Once-flags for grouped names: a group of aliases sharing one getter sets the record fields
    // only on its first hit, even if several aliases are requested.
    int getFormatPassTimes = 0;
    int getRefSysPassTimes = 0;
    int getServiceOperationTimes = 0;
    int getSpatialResolutionTimes = 0;
    int getOperatesOnDataTimes = 0;

    String topicCategoryValue = null;

      for (int i=0; i<elements.length; i++)
       {
        String element = elements[i];
       
        // Null or empty names are skipped.
        if (Util.isEmpty (element))
             {
              continue;
             }

        // For gmd:abstract the colon is at index 3, leaving abstract. An unprefixed abstract has
        // indexOf -1, so the substring starts at 0 and keeps the whole name.
        // gmd:identificationInfo/gmd:MD_DataIdentification/gmd:language leaves
        // identificationInfo/gmd:MD_DataIdentification/gmd:language, which matches a case label
        // below.
        String elementNext = element.substring (element.indexOf(":") + 1, element.length()); // ":" sign is not there if element is not an xpath expression

        // A String switch compares with equals, so matching is exact and case-sensitive, spaces
        // included.
        switch (elementNext)
         {
          case "abstract":
             record2ISO.setAbstractString (getQueryable (document, "abstract"));  // Ok for - DC, brief, summary and comprehesive
            break;
                  
          case "MD_CharacterSetCode":
             record2ISO.setCharacterSet (getCharacterSet (document, "MD_CharacterSetCode"));
             break;

          case "creator":
          // Labels with a space and a role word, such as the one ending in gmd:role creator, match
          // only when the request sends that suffix.
          case "identificationInfo/gmd:MD_DataIdentification/gmd:pointOfContact/gmd:CI_ResponsibleParty/gmd:role creator":
             record2ISO.setCreator (getCreator (document, "role", "originator")); // Ok for - DC, summary and comprehesive
             break;

          case "contributor":
          case "identificationInfo/gmd:MD_DataIdentification/gmd:pointOfContact/gmd:CI_ResponsibleParty/gmd:role contributor":
             record2ISO.setContributor (getContributor (document, "role", "author")); // Ok for - DC, summary and comprehesive
             break;

          case "SV_CouplingType":
             record2ISO.setCouplingType (getCouplingType (document, "SV_CouplingType"));  
             break;  

          case "EX_GeographicBoundingBox":
             BoundingBox boundingBox = new GetRecordsResponseISO.BoundingBox();
             logger.log (Level.FINEST, document.getFirstChild().getNodeName());
             record2ISO.setBoundingBox (getBoundingBox (document, "EX_GeographicBoundingBox")); // Ok for brief, summary and comprehesive
             break;

          case "fileIdentifier":
          // identifier is treated as an alias of fileIdentifier.
          case "identifier":
             record2ISO.setIdentifier (getQueryable (document, "fileIdentifier")); //Ok for - brief, summary, comprehensive
             break;

          case "format":
             case "formatVersion":
          case "distributionInfo/gmd:MD_Distribution/gmd:distributionFormat/gmd:MD_Format":
            // Whichever of the three names comes first reads both format and version; later ones
            // only reach the break.
            if (getFormatPassTimes == 0)   // called only once for format and formatVersion
             {
              List<String> format = getFormatAndVersion (document, "format");
              List<String> formatVersion = getFormatAndVersion (document, "formatVersion");

              record2ISO.setFormat (format);
              record2ISO.setFormatVersion (formatVersion);

              getFormatPassTimes = 1;
             }
            break;

         case "graphicOverview":
           GraphicOverview graphicOver = new GetRecordsResponseISO.GraphicOverview();
           record2ISO.setGraphicOverview (getGraphicOverview (document, "graphicOverview"));
           break;

         case "hierarchyLevelName":
           record2ISO.setHierarchyLevelName (getQueryable (document, "hierarchyLevelName"));
          break;

         case "language":
           record2ISO.setLanguage (getQueryable (document, "language"));   //  Ok for - brief,summary,comprehensive
           break;

         case "lineage":
           Lineage lineage = new Lineage();
           record2ISO.setLineage (getLineage (document, "lineage"));
           break;

         case "characterSet":
           record2ISO.setMetadataCharacterSet (getMetadataCharacterSet (document, "characterSet"));  // characterSet 2
           break; 

         case "metadataStandardName":
           record2ISO.setMetadataStandardName (getQueryable (document, "metadataStandardName"));
           break; 
        
         case "metadataStandardVersion":
           record2ISO.setMetadataStandardVersion (getQueryable (document, "metadataStandardVersion"));
           break; 

         case "dateStamp":
            // date is treated as an alias of dateStamp.
            case "date":
              record2ISO.setModified (getQueryable (document, "dateStamp")); // date 2  
              break;  
              
         case "onlineResource": 
         case "distributionInfo/gmd:MD_Distribution/gmd:transferOptions/gmd:MD_DigitalTransferOptions/gmd:onLine":
             record2ISO.setOnlineResource (getOnlineRes (document));
            break; 
              
         case "parentIdentifier": 
              record2ISO.setParentIdentifier (getQueryable (document, "parentIdentifier")); // Ok for brief, summary and comprehensive 
              break;      

         case "publisher": 
         case "identificationInfo/gmd:MD_DataIdentification/gmd:pointOfContact/gmd:CI_ResponsibleParty/gmd:role publisher":
             record2ISO.setPublisher (getPublisher (document, "role", "publisher"));
              break;      

        case "MD_Identifier": 
              record2ISO.setResourceIdentifier (getResId (document, "MD_Identifier")); 
              break; 

        case "resourceLanguage": 
        case "identificationInfo/gmd:MD_DataIdentification/gmd:language":
              record2ISO.setResourceLanguage (getResLang (document, "resourceLanguage")); 
              break; 

        case "RS_Identifier":
        // crs, code, codeSpace and version all fill the whole reference system, so these short
        // names reach no other getter.
        case "crs":
            case "code":
            case "codeSpace":
            case "version":
           if (getRefSysPassTimes == 0)
              {
                record2ISO.setReferenceSystem (getRefSys (document, "RS_Identifier")); 
                getRefSysPassTimes = 1;
              }
           break;

           case "revisionDate":
             case "identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:date revision":
              record2ISO.setRevisionDate (getRevDate (document, "revisionDate", "revision"));
              break;

            case "MD_LegalConstraints": 
             case "identificationInfo/gmd:MD_DataIdentification/gmd:resourceConstraints/gmd:MD_LegalConstraints/gmd:accessConstraints":
              record2ISO.setRights (getRights (document, "accessConstraints"));                
              break;

          case "SV_OperationMetadata":
            case "operation":
            case "DCP":
              case "linkage":
             // Any of these four names fills all service operations once per record.
             if (getServiceOperationTimes == 0)
              {
                record2ISO.setServiceOperation (getServiceOperation (document, "SV_OperationMetadata")); 
                getServiceOperationTimes = 1;
              }
             break;

         case "serviceType":
                 record2ISO.setServiceType (getServiceType (document, "serviceType"));
                  break;

         case "serviceTypeVersion":
                 record2ISO.setServiceTypeVersion (getServiceTypeVersion (document, "serviceTypeVersion"));
                  break;

          case "spatialResolution":
            case "denominator":
            case "distance":
                case "distanceUOM":
            // Any of these four names fills all spatial resolutions once per record.
            if (getSpatialResolutionTimes == 0)
             {
                record2ISO.setSpatialResolution (getSpatialResolution (document, "spatialResolution"));
                getSpatialResolutionTimes = 1;
              }
            break;

           case "spatialRepresentationType":
            case "identificationInfo/gmd:MD_DataIdentification/gmd:spatialRepresentationType":
             record2ISO.setSpatialRepresentationType (getSpatialRepType (document, "spatialRepresentationType")
);                   // Ok for summary and comprehensive
              break;

         case "title":
             case "identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:title":
              record2ISO.setTitle (getQueryableArray (document, "title")); // <title> ISO 19139 is different than Dublin Core title
              break;

           case "topicCategory":
              // Validated against the topic category list before it is stored, as in the
              // element-set records.
              topicCategoryValue = getQueryable (document, "topicCategory");
              checkTopicCategory (topicCategoryValue);
              record2ISO.setTopicCategory (topicCategoryValue);  // Ok for summary and comprehensive     
              break;

          case "hierarchyLevel": 
              record2ISO.setType (getType (document, "hierarchyLevel")); 
              break;  

         case "alternateTitle": 
             case "identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:alternateTitle":
              record2ISO.setAlternateTitle (getQueryableArray (document, "alternateTitle")); 
              break;  

          case "creationDate":
             case "identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:date creation":
             record2ISO.setCreationDate (getCreationDate (document, "creationDate", "creation"));
             break;

          case "publicationDate": 
             case "identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:date publication":
              record2ISO.setPublicationDate (getPubDate (document, "publicationDate", "publication")); 
              break;

        case "organisationName": 
             case "identificationInfo/gmd:MD_DataIdentification/gmd:pointOfContact/gmd:CI_ResponsibleParty/gmd:organisationName":                   
              record2ISO.setOrganisationName (getQueryable (document, "organisationName")); 
              break;  

         case "keywordType":
             case "identificationInfo/gmd:MD_DataIdentification/gmd:descriptiveKeywords/gmd:MD_Keywords/gmd:type/gmd:MD_KeywordTypeCode":
              record2ISO.setKeywordType (getKeywordType (document, "MD_KeywordTypeCode")); 
              break;  

        case "hasSecurityConstraints":
            case "identificationInfo/gmd:MD_DataIdentification/gmd:resourceConstraints/gmd:MD_SecurityConstraints":
            // Classification elements are found by tag name, as in the comprehensive record.
            NodeList classificationNodes = document.getElementsByTagName ("classification");  
            setHasSecurityConstraints (classificationNodes, record2ISO);
              break;  

       case "operatesOn":
            // operatesOn has no once-flag, so repeating the name repeats the read and the
            // cross-check.
            record2ISO.setOperatesOn (getOperatesOn (document, "operatesOn", true));
            break;

         case "operatesOnIdentifier":
             case "operatesOnName":
             case "SV_CoupledResource":
            // Any of these three names reads the coupled resources once per record.
            if (getOperatesOnDataTimes == 0)
              {
               record2ISO.setOperatesOnData (getOperatesOnData (document, "SV_CoupledResource",  true));
               getOperatesOnDataTimes = 1;
              }      
            break;

      case "keyword":
             case "identificationInfo/gmd:MD_DataIdentification/gmd:descriptiveKeywords/gmd:MD_Keywords/gmd:keyword":
                 record2ISO.setKeyword (getKeyword (document, "keyword"));
                 break;
             
       case "aggregationInfo":
             record2ISO.setRelation (getRelations (document, "aggregationInfo"));
             break;                     
               
        // Unknown names are ignored without error, which leaves their field unset.
        default:
           break;
       }
     }
   }  
 
     /**
      * Converts a Date through a GregorianCalendar in the JVM default zone, so the result carries
      * that zone's offset.
      */
     public static XMLGregorianCalendar getXMLGregorianCalendar (Date date) throws DatatypeConfigurationException 
    {
        GregorianCalendar gCal = new GregorianCalendar();
        gCal.setTime (date);
        XMLGregorianCalendar xmlCal = null;
        try 
        {
            // A DatatypeFactory is looked up on each call.
            xmlCal = DatatypeFactory.newInstance().newXMLGregorianCalendar (gCal);
        } 
        catch (DatatypeConfigurationException ex) 
        {
            // The exception is rethrown unchanged, so callers see the same
            // DatatypeConfigurationException.
            throw ex;
        }
        return xmlCal;
     }

  /**
   * Parses timeString with the caller's format and converts it. A parse failure or a missing
   * DatatypeFactory becomes an OWSException with InvalidParameterValue whose message names the
   * processStep element; getProcessStep is its caller in this class.
   */
  public static XMLGregorianCalendar stringToXMLGregorianCalendar (SimpleDateFormat sdf,
            String timeString) throws OWSException
    {
      Date newDate = null;  // var
      XMLGregorianCalendar dateXMLGregorianCalendar = null;

       try 
       {
         // parse(String) reads from the start of the text and may leave trailing text unused.
         newDate = sdf.parse(timeString);
         dateXMLGregorianCalendar = getXMLGregorianCalendar (newDate);
       } 
       catch (ParseException ex1) 
         {   
           throw ExceptionHandler.getOWSException ("Date Parse Exception during processing ISO 19139 gmd:processStep/gmd:LI_ProcessStep element",
                                  Exception.InvalidParameterValue, "");
         }
       catch (DatatypeConfigurationException ex2)  
        {   
          throw ExceptionHandler.getOWSException ("XMLGregorianCalendar Exception during processing ISO 19139 gmd:processStep/gmd:LI_ProcessStep element",
                                  Exception.InvalidParameterValue, "");
        }

    return dateXMLGregorianCalendar;
  }
               
 /**
  * Accepts the 19 ISO 19115 topic category codes in any letter case. A value that Util.isEmpty
  * reports empty passes, and anything else raises an OWSException.
  */
 private static void checkTopicCategory (String topicCategory) throws OWSException
   {

      if (Util.isEmpty(topicCategory)) return;
    
       if (!("farming".equalsIgnoreCase (topicCategory)) &&
           !("biota".equalsIgnoreCase (topicCategory)) &&
           !("boundaries".equalsIgnoreCase (topicCategory)) &&
           !("climatologyMeteorologyAtmosphere".equalsIgnoreCase (topicCategory)) &&
           !("economy".equalsIgnoreCase (topicCategory))&&
           !("elevation".equalsIgnoreCase (topicCategory)) &&
           !("environment".equalsIgnoreCase (topicCategory)) &&
           !("geoscientificInformation".equalsIgnoreCase (topicCategory)) &&
           !("health".equalsIgnoreCase (topicCategory)) &&
           !("imageryBaseMapsEarthCover".equalsIgnoreCase (topicCategory)) &&
           !("intelligenceMilitary".equalsIgnoreCase (topicCategory)) &&
           !("inlandWaters".equalsIgnoreCase (topicCategory)) &&
           !("location".equalsIgnoreCase (topicCategory)) &&
           !("oceans".equalsIgnoreCase (topicCategory)) &&
           !("planningCadastre".equalsIgnoreCase (topicCategory)) &&
           !("society".equalsIgnoreCase (topicCategory)) &&
           !("structure".equalsIgnoreCase (topicCategory)) &&
           !("transportation".equalsIgnoreCase (topicCategory)) &&
           !("utilitiesCommunication".equalsIgnoreCase (topicCategory)))
           {
           throw ExceptionHandler.getOWSException ("topicCategory queryable element has wrong value in the record document",
                                  Exception.InvalidParameterValue, "");
           }

        return;
    }

  /**
   * Accepts the five classification codes unclassified, restricted, confidential, secret and
   * topSecret in any letter case. An empty value passes, and anything else raises an OWSException.
   */
  private static void checkHasSecurityConstraints (String hasSecurityConstraints) throws OWSException
    {

      if (Util.isEmpty(hasSecurityConstraints)) return;

      if (!("unclassified".equalsIgnoreCase (hasSecurityConstraints)) &&
           !("restricted".equalsIgnoreCase (hasSecurityConstraints)) &&
           !("confidential".equalsIgnoreCase (hasSecurityConstraints)) &&
           !("secret".equalsIgnoreCase (hasSecurityConstraints))&&
           !("topSecret".equalsIgnoreCase (hasSecurityConstraints)))
       {
        throw ExceptionHandler.getOWSException ("hasSecurityConstraints queryable element has wrong value in the record document",
                                  Exception.InvalidParameterValue, "");
        }

        return;
    }

    /**
     * Sets the record's flag to true when any classification element exists, then validates each
     * one's code.
     */
    private static void setHasSecurityConstraints (NodeList classificationNodes, RecordISO recordISO) 
         throws OWSException
     {
      // With no classification elements, the method returns without writing to the record.
      String hasSecurityConstraints = "false";
        
      if (classificationNodes != null && classificationNodes.getLength() > 0)
        {
         hasSecurityConstraints = "true";
         // The flag is written before the codes are checked, so an invalid code throws after it
         // has been set.
         recordISO.setHasSecurityConstraints (hasSecurityConstraints);                 

         for (int i=0; i<classificationNodes.getLength();++i)
            {
             Node node = classificationNodes.item (i);
             // Only nodes whose local name is classification are validated. The checked code is
             // the last MD_ClassificationCode value, and an empty one passes.
             if (("classification").equals (node.getLocalName())) CreateResponseISO.checkHasSecurityConstraints (getClassification (node));
            }
        }
        return;
    }

  /**
   * Requires the uuidref values and the coupled-resource identifiers to hold the same entries, in
   * any order.
   */
  private static void crossCheckOperatesOn (List<String> operatesOn1, List<OperatesOnData> operatesOn2)
    throws OWSException
     {
      // Lists of different sizes fail immediately.
      if (operatesOn2.size() != operatesOn1.size())
         {
           throw ExceptionHandler.getOWSException ("OperatesOnIdentifier must be the same as OperatesOn if both used for an ISO 19139 gmd:MD_Metadata/gmd:identificationInfo/srv:SV_ServiceIdentification/srv:coupledResource/srv:SV_CoupledResource element",
                                           Exception.InvalidParameterValue, "");
         }

      // Working copy of the uuidref values; each equal identifier removes one occurrence from it.
      List<String> test = new ArrayList <>(operatesOn1);

      for (String u : operatesOn1)
       {
        for (OperatesOnData w : operatesOn2)
          {
           String operatesOnId = w.getOperatesOnIdentifier();

          if (!(Util.isEmpty(u)) && !(Util.isEmpty(operatesOnId)))
                  {
                   if (u.equals (operatesOnId)) test.remove (test.indexOf (u));
                  }
             }
          }

          // Anything left means some uuidref had no equal identifier. For example, [a, b] against
          // [b, a] empties the copy and passes, while [a, b] against [a, c] leaves [b] and throws.
          if (test.size() !=0)
            {
             throw ExceptionHandler.getOWSException ("OperatesOnIdentifier must be the same as OperatesOn if both used for an ISO 19139 gmd:MD_Metadata/gmd:identificationInfo/srv:SV_ServiceIdentification/srv:coupledResource/srv:SV_CoupledResource element",
                                   Exception.InvalidParameterValue, "");
            } 
      }
    }
