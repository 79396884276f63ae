/*
 * Handles a CSW 2.0.2 GetRecordById request through one shared processor. process checks the
 * element set, output schema and output format, then branches on the store profile. For ISO19139
 * it runs a profile-supplied query with the ids bound in order and streams each returned XML value
 * straight to the response writer. For any other profile it builds an OR of XMLEXISTS predicates,
 * one per id, runs it through the shared query runner, turns the documents into records and writes
 * the response bean.
 */
package oracle.spatial.csw202.process.getRecordById;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.spatial.csw202.Config;
import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.beans.getRecordById.GetRecordByIdRequestV202;
import oracle.spatial.csw202.beans.getRecordById.GetRecordByIdResponseV202;
import oracle.spatial.csw202.beans.getRecords.GetRecordsRequestV202;
import oracle.spatial.csw202.dao.CSWMetadata;
import oracle.spatial.csw202.process.Processor;
import oracle.spatial.csw202.process.getRecords.GetRecordsProcessorV202;
import oracle.spatial.csw202.process.getRecords.GetRecordsQueryParser;
import oracle.spatial.csw202.servlet.CSWResponseInterface;
import oracle.spatial.csw202.util.DBUtil;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;

public class GetRecordByIdProcessorV202 implements Processor {

    private static final Logger logger = Logger.getLogger(GetRecordByIdProcessorV202.class.getName());
    private static final String XML_CONTENT_TYPE = "application/xml";
    /**
     * This object is created once when the class is initialised, and getInstance hands every
     * caller the same one; the class has no instance fields.
     */
    private static final GetRecordByIdProcessorV202 instance = generateInstance();

    private static GetRecordByIdProcessorV202 generateInstance() {
        return new GetRecordByIdProcessorV202();
    }

    /**
     * Returns the shared processor instance.
     */
    public static GetRecordByIdProcessorV202 getInstance() {
        return instance;
    }

    /**
     * A value that Util.isEmpty accepts yields summary. Otherwise valueOf needs an exact,
     * case-sensitive match to a constant name, so "Brief" fails, and any failure becomes an
     * InvalidParameterValue error that reports the given string.
     */
    public static GetRecordsRequestV202.ElementSetName validateElementSetName(String str) throws OWSException {
        if (Util.isEmpty(str)) {
            return GetRecordsRequestV202.ElementSetName.summary; //  default value
        }

        try {
            return GetRecordsRequestV202.ElementSetName.valueOf(str);
        } catch (Exception e) {
            throw ExceptionHandler.getOWSException("ElementSetName Parameter Error", ExceptionHandler.Exception.InvalidParameterValue, str);
        }
    }

    @Override
    public void process(CSWRequest request, CSWResponseInterface cswri)
            throws OWSException {
        //get baseRequest
        GetRecordByIdRequestV202 getRecordByIdRequest = (GetRecordByIdRequestV202) request;
        //set response content type
        cswri.setContentType(XML_CONTENT_TYPE);

        // get profile of the underlying store, might be dublin core metadata, iso19139 etc
        Config.Profile tmpStoreProfile = CSWMetadata.getProfile();
        String columnName = CSWMetadata.getXmlTypeColumnName();

        // All three checks run before any database work, so a bad parameter ends the request
        // before a query is sent.
        GetRecordsRequestV202.ElementSetName essnTmp = validateElementSetName(getRecordByIdRequest.getElementSetName());
        GetRecordsProcessorV202.validateOutputSchema(getRecordByIdRequest.getOutputSchema());
        GetRecordsProcessorV202.validateOutputFormat(getRecordByIdRequest.getOutputFormat());
        String[] ids = getRecordByIdRequest.getId();
        List jobCacheList = new LinkedList();
        if (tmpStoreProfile == Config.Profile.ISO19139) {
            String query;

            // The profile supplies the SQL text (A) and an optional format value (B). The query
            // must hold one placeholder per id, followed by one more when B is not null.
            Util.Pair queryPair = tmpStoreProfile.getQuery("ById", essnTmp, ids);
            query = (String) queryPair.getA();
            try (Connection conn = DBUtil.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                String fmt = (String) queryPair.getB();
                // JDBC parameters are 1-based, so ids[0] goes to parameter 1; with three ids and a
                // format, the format lands in parameter 4.
                for (int i = 1; i <= ids.length; i++) {
                    stmt.setString(i, ids[i - 1]);
                }

                if (fmt != null) {
                    stmt.setString(ids.length + 1, fmt);
                }

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        // Only the first column is read, and rows whose XML is null are skipped
                        // rather than failing the request.
                        SQLXML xmlbnary = rs.getSQLXML(1);
                        if (xmlbnary == null) {
                            continue;
                        }
                        // A transformer with no stylesheet copies the XML unchanged, so each row's
                        // document is appended to the same writer in row order.
                        Transformer transformer0 = TransformerFactory.newInstance().newTransformer();
                        transformer0.transform(xmlbnary.getSource(StreamSource.class),
                                new StreamResult(cswri.getOutputStreamWriter()));

                    }
                } catch (TransformerConfigurationException e) {
                    logger.log(Level.SEVERE, "", e);
                    throw ExceptionHandler.getOWSException("Error writing response", ExceptionHandler.Exception.NoApplicableCode, "");
                } catch (TransformerFactoryConfigurationError e) {
                    logger.log(Level.SEVERE, "", e);
                    throw ExceptionHandler.getOWSException("Error writing response", ExceptionHandler.Exception.NoApplicableCode, "");
                } catch (TransformerException e) {
                    logger.log(Level.SEVERE, "", e);
                    throw ExceptionHandler.getOWSException("Error writing response", ExceptionHandler.Exception.NoApplicableCode, "");
                }
            } catch (SQLException ex) {
                logger.log(Level.SEVERE, "SQLException on query " + query, ex);
                throw ExceptionHandler.getOWSException("SQLException Error during Query Element Processing",
                        ExceptionHandler.Exception.InvalidParameterValue, "");
            }

        } else {

            // For other profiles the WHERE clause is one XMLEXISTS per id, joined by OR. For ids a
            // and b it reads roughly XMLEXISTS(... $bindvar0 ... ? as "bindvar0") OR XMLEXISTS(...
            // $bindvar1 ... ? as "bindvar1"), and jobCacheList holds a then b, matching the order
            // of the ? placeholders.
            StringBuilder b = new StringBuilder();
        b.append("select ");
        GetRecordsQueryParser.processESMode(tmpStoreProfile, b, essnTmp);        
        b.append(" where ");

          for(int i = 0; i<ids.length;i++) {
            getXMLDBQueryStart(b, tmpStoreProfile);
            b.append("[ ( dc:identifier = $bindvar").append(i).append("   ) ]");
           
            // Each id becomes one bind value. Its position in the list is what ties it to its ?
            // placeholder, so the list order must follow the loop order.
            CacheItem jobCacheEl4 = new CacheItem();
            jobCacheEl4.setContent(ids[i]);
            // bind the identifier as a string value
            jobCacheEl4.setType(12);
            jobCacheList.add(jobCacheEl4);            
            
            // PropertyIsEqualTo is always passed here, so every closing half binds a value.
            getXMLDBQueryEnd(b, "PropertyIsEqualTo", columnName, i);
             if (i < ids.length-1)
               b.append(" OR "); 
        }
 
        String finalquery = b.toString();
        logger.info("fullQuery: " + finalquery);     
                     
            GetRecordByIdResponseV202 recordByIdResponse = new GetRecordByIdResponseV202();
            List recordId_lst = new ArrayList();
            // Executes the query and collects the resulting documents in recordId_lst.
            ProcessDBRecordId.runQueryRecordId(finalquery, jobCacheList, recordId_lst);
            // Builds the response records from the documents.
            CreateRecordIdResponse.createRecordIdResponse(recordByIdResponse, essnTmp, recordId_lst);
            // The writer is closed even if writing fails. An XMLStreamException from closing is
            // swallowed, so it cannot replace an earlier error.
            try {
                Util.writeResponse(recordByIdResponse, cswri.getXMLStreamWriter());
            } finally {
                try {
                    cswri.closeWriter();
                } catch (XMLStreamException ex) {
                }
            }
        }
    }
         private static void getXMLDBQueryStart(StringBuilder builder, Config.Profile profile) throws OWSException {
        if (profile == Config.Profile.DCMI) {
            builder.append(" XMLEXISTS( 'declare namespace csw=\"http://www.opengis.net/cat/csw/2.0.2\"; ");
            builder.append("declare namespace dc=\"http://purl.org/dc/elements/1.1/\"; ");
            builder.append("declare namespace dct=\"http://purl.org/dc/terms/\"; ");
            builder.append("declare namespace ows=\"http://www.opengis.net/ows\"; (#ora:use_xmltext_idx#){(#ora:no_schema#){/").append(profile.toString());
        } else if (profile == Config.Profile.ISO19139) {
            builder.append(" XMLEXISTS( 'declare namespace gmd=\"http://www.isotc211.org/2005/gmd\"; ");
            builder.append("declare namespace srv=\"http://www.isotc211.org/2005/srv\"; ");
            builder.append("declare namespace gco=\"http://www.isotc211.org/2005/gco\"; ");
            builder.append("declare namespace apiso=\"http://www.opengis.net/cat/csw/apiso/1.0\"; (#ora:use_xmltext_idx#){(#ora:no_schema#){/").append(profile.toString()).append("//*");
        } else if (profile == Config.Profile.INSPIRE) {
            builder.append(" XMLEXISTS( 'declare namespace gmi=\"http://www.isotc211.org/2005/gmi\"; ");
            builder.append("declare namespace srv=\"http://www.isotc211.org/2005/srv\"; ");
            builder.append("declare namespace gco=\"http://www.isotc211.org/2005/gco\"; (#ora:use_xmltext_idx#){(#ora:no_schema#){/").append(profile.toString());
        } else {
            throw ExceptionHandler.getOWSException("Wrong Profile: DCMI, ISO19139, INSPIRE Only", ExceptionHandler.Exception.InvalidParameterValue, "");
        }
    }

    /**
     * Closes the XQuery string and passes the XML column of alias x into it. For every operator
     * except PropertyIsNull it also passes a ? named bindvar<pos>, so pos must equal the index
     * used in the opening half. The column name is first checked against the object-name length
     * limit, and a failed check becomes InvalidParameterValue.
     */
    private static void getXMLDBQueryEnd(StringBuilder builder, String operator, String columnName, int pos) throws OWSException {
        if (!("PropertyIsNull").equals(operator)) {
            try {
                builder.append("}}' passing x.").append(oracle.spatial.util.Util.checkSQLName(columnName, CacheConstants.ObjNameMaxLen)).append(", ? as \"").append("bindvar").append(Integer.toString(pos)).append("\") ");
            } catch (SQLException ex) {
                throw ExceptionHandler.getOWSException("SQL Exception occurred Table Name/Column Name check", ExceptionHandler.Exception.InvalidParameterValue, "");
            }
        } else {
            try {
                builder.append("}}' passing x.").append(oracle.spatial.util.Util.checkSQLName(columnName, CacheConstants.ObjNameMaxLen)).append(") ");
            } catch (SQLException ex) {
                throw ExceptionHandler.getOWSException("SQL Exception occurred Table Name/Column Name check", ExceptionHandler.Exception.InvalidParameterValue, "");
            }
        }
    }
}
