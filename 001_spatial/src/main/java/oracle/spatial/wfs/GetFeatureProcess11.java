/*
 * Turns a WFS 1.1.0 GetFeature key-value request into an XML wfs:GetFeature document and runs it,
 * and writes the gml:boundedBy envelope of a feature collection response. The public
 * doGetGetFeature11 entry points set the response content type from OUTPUTFORMAT. They then call
 * createXMLRequest, which reads the request parameters and, when FEATUREID is given, resolves the
 * ids to feature types through the MDSYS WFS metadata tables. It builds the request as text,
 * parses it, and passes the root element to WFSProcessor.processWFSRequest.
 * generateCollectionEnvelope picks an srsName form and an axis order for the response's bounding
 * box, and getVaryingAliases looks up a tag alias by feature type name and column.
 */
package oracle.spatial.wfs;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.jdbc.OracleResultSet;
import oracle.spatial.esapi.DataValidator;
import oracle.spatial.geometry.DataException;
import oracle.spatial.ows.exception.InvalidParameterValueException;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.util.GML3g;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.wfs.servlet.WFSServlet;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.common.Util;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Text;

public class GetFeatureProcess11 {

  /**
   * All tracing in this class is at FINEST; the only SEVERE entry is written when the built
   * request fails to parse.
   */
  private static final Logger logger = Logger.getLogger(GetFeatureProcess11.class.getName());



  /**
   * Appends gml:boundedBy/gml:Envelope to rootElement only when the response reports an updated
   * bounding box; otherwise nothing is attached to rootElement. bBox holds all minimums and then
   * all maximums, so 2D is {minX, minY, maxX, maxY} and 3D is {minX, minY, minZ, maxX, maxY,
   * maxZ}. The dimension count from the response selects which slots become each corner.
   */
  static void generateCollectionEnvelope(XMLElement rootElement, GetFeatureResponse gfResponse, WFSRequest wfsRequest, Connection conn) throws WFSException {

    // The custom SRS comes from the first query only, so the request must hold at least one query.
    String customSRS = ((Query) ((GetFeatureRequest) wfsRequest.getRequest()).getQueries().get(0)).getCustomSRS();

    double[] bBox = gfResponse.getBBox();
    String srsInfo = gfResponse.getSRID();
    logger.log(Level.FINEST, "srsInfo in generateCollectionEnvelope method:{0}", srsInfo);
    String srsNS = gfResponse.getSRSNS();
    // temp receives the authority before the first colon, for example "EPSG" from "EPSG:4326". It
    // stays null when srsInfo has no colon.
    String temp = null;
    try {
      if (srsInfo != null && srsInfo.indexOf(":") > -1) {
        temp = srsInfo.substring(0, srsInfo.indexOf(":"));
      }
    } catch (Exception e) {
      logger.log(Level.FINEST, "srsInfo is {0}", srsInfo);
      logger.log(Level.FINEST, "Exception: " + e.getMessage(), e);
    }
    XMLDocument resultDoc = gfResponse.getXMLDocument();
    // The boundedBy element is created here, but it is added to the tree only inside the branch
    // below.
    XMLElement bboxElement = (XMLElement) resultDoc.createElementNS(CacheConstants.GML_URL, "gml:boundedBy");

    //only set envelope if the flag has been set
    if (gfResponse.hasUpdatedBBox()) {
      XMLElement envelopeElement = (XMLElement) resultDoc.createElementNS(CacheConstants.GML_URL, "gml:Envelope");

      // An srsInfo that already has an SDO or EPSG prefix (case ignored) is written out unchanged
      // as srsName.
      if (temp != null && (temp.equalsIgnoreCase("SDO") || temp.equalsIgnoreCase("EPSG"))) {
        envelopeElement.setAttribute("srsName",
                                     //EPSG
                                     srsInfo);
      } else {
        try {
          // The remaining cases depend first on the SRS namespace and then on the custom SRS. With
          // neither set, the bare code is written as an EPSG name. With a custom SRS, that prefix
          // is used. With an SRS namespace, an aliased URN is written.
          if (srsNS == null) {
            if (customSRS == null) {
              // Both outcomes of the legacy check give the same form. When the request's URN flag
              // is "TRUE" (case ignored), 4326 becomes "urn:ogc:def:crs:EPSG::4326"; otherwise it
              // becomes "EPSG:4326".
              if (WFSProcessor.isLegacy(Integer.parseInt(srsInfo), conn) && srsInfo != null && !srsInfo.equals("0")) {
                if (wfsRequest.getIs_srsname_in_urn_form().equalsIgnoreCase("TRUE")) {
                  envelopeElement.setAttribute("srsName",
                                               //EPSG
                                               "urn:ogc:def:crs:EPSG::" + srsInfo);
                } else {
                  envelopeElement.setAttribute("srsName",
                                               //EPSG
                                               "EPSG:" + srsInfo);
                }
              } else if (wfsRequest.getIs_srsname_in_urn_form().equalsIgnoreCase("TRUE")) {
                envelopeElement.setAttribute("srsName",
                                             //EPSG
                                             "urn:ogc:def:crs:EPSG::" + srsInfo);
              } else {
                envelopeElement.setAttribute("srsName",
                                             //EPSG
                                             "EPSG:" + srsInfo);
              }
            } else {
              // The custom SRS is joined directly to the code, with no separator added. The prefix
              // therefore has to carry its own trailing colon or similar.
              envelopeElement.setAttribute("srsName", customSRS + srsInfo);
            }
          } else {
            // The URN uses the literal prefix "srsNSAlias". The xmlns declaration below binds that
            // prefix to srsNS on the envelope element itself.
            String srName = WFSProcessor.getSRName(srsNS, srsInfo, wfsRequest, conn);
            envelopeElement.setAttribute("srsName", "urn:ogc:def:crs:" + "srsNSAlias" + ":" + srName);
            //set the namespace defination
            envelopeElement.setAttributeNS("http://www.w3.org/2000/xmlns/", CacheConstants.XMLNS + "srsNSAlias", srsNS);
          }
        } catch (WFSException e) {
          throw e;
        } catch (SQLException e) {
          WFSProcessor.throwWFSException(wfsRequest, "WFS-1034", e);
        }
      }

      // Nesting order: boundedBy goes under the root, Envelope goes inside it, and lowerCorner
      // precedes upperCorner.
      rootElement.appendChild(bboxElement);
      
      bboxElement.appendChild(envelopeElement);

      XMLElement lowerCorner = (XMLElement) resultDoc.createElementNS(CacheConstants.GML_URL, "gml:lowerCorner");
      XMLElement upperCorner = (XMLElement) resultDoc.createElementNS(CacheConstants.GML_URL, "gml:upperCorner");
      envelopeElement.appendChild(lowerCorner);
      envelopeElement.appendChild(upperCorner);

      //add the value to lowerCorner and upperCorner
      Text textNode = null;

      //check if we need to flip the X & Y from GML properties and/or EPSG Axis order
      boolean considerCoordAxisSeqOrdering = Config.getGML_consider_axis_sequence_ordering();
      logger.log(Level.FINEST, "GetFeatureProcess11.generateCollectionEnvelope considerCoordAxisSeqOrdering: {0}", considerCoordAxisSeqOrdering);
      // The EPSG code is the text after the last colon, so "EPSG:4326" and
      // "urn:ogc:def:crs:EPSG::4326" both give 4326. The config flag is passed to reverseAxisOrder
      // as 1 or 0, and a result of 1 means X and Y are swapped. Any failure, including a
      // non-numeric tail, is reported as WFS-1062.
      int switchXY = 0;
      try {
        switchXY = GML3g.reverseAxisOrder(considerCoordAxisSeqOrdering ? 1 : 0, Integer.parseInt(srsInfo.substring(srsInfo.lastIndexOf(":") + 1)), conn);
      } catch (DataException e) {
        WFSProcessor.throwWFSException(wfsRequest, "WFS-1062", e);
      } catch (SQLException e) {
        WFSProcessor.throwWFSException(wfsRequest, "WFS-1062", e);
      } catch (Exception e) {
        WFSProcessor.throwWFSException(wfsRequest, "WFS-1062", e);
      }
      logger.log(Level.FINEST, "GetFeatureProcess11.generateCollectionEnvelope switchXY: {0}", switchXY);

      //if we're not switching X and Y...
      if (switchXY != 1) {
        //check dimension
        if (gfResponse.getDimensions() == 1) {
          // Doubles are turned into text by string concatenation, so {1, 2, 3, 4} in 2D gives a
          // lower corner of "1.0 2.0" and an upper corner of "3.0 4.0".
          textNode = resultDoc.createTextNode(bBox[0] + "");
        } else if (gfResponse.getDimensions() == 2) {
          textNode = resultDoc.createTextNode(bBox[0] + " " + bBox[1]);
        } else if (gfResponse.getDimensions() == 3) {
          textNode = resultDoc.createTextNode(bBox[0] + " " + bBox[1] + " " + bBox[2]);
        }

        lowerCorner.appendChild(textNode);

        if (gfResponse.getDimensions() == 1) {
          textNode = resultDoc.createTextNode(bBox[1] + "");
        } else if (gfResponse.getDimensions() == 2) {
          textNode = resultDoc.createTextNode(bBox[2] + " " + bBox[3]);
        } else if (gfResponse.getDimensions() == 3) {
          textNode = resultDoc.createTextNode(bBox[3] + " " + bBox[4] + " " + bBox[5]);
        }

        upperCorner.appendChild(textNode);
      } else {
        //check dimension
        if (gfResponse.getDimensions() == 1) {
          // In the swapped layout, a 2D box {1, 2, 3, 4} gives "2.0 1.0" and "4.0 3.0". In 3D only
          // the first two axes trade places and Z stays last. In 1D the values are unchanged.
          textNode = resultDoc.createTextNode(bBox[0] + "");
        } else if (gfResponse.getDimensions() == 2) {
          textNode = resultDoc.createTextNode(bBox[1] + " " + bBox[0]);
        } else if (gfResponse.getDimensions() == 3) {
          textNode = resultDoc.createTextNode(bBox[1] + " " + bBox[0] + " " + bBox[2]);
        }

        lowerCorner.appendChild(textNode);

        if (gfResponse.getDimensions() == 1) {
          textNode = resultDoc.createTextNode(bBox[1] + "");
        } else if (gfResponse.getDimensions() == 2) {
          textNode = resultDoc.createTextNode(bBox[3] + " " + bBox[2]);
        } else if (gfResponse.getDimensions() == 3) {
          textNode = resultDoc.createTextNode(bBox[4] + " " + bBox[3] + " " + bBox[5]);
        }

        upperCorner.appendChild(textNode);
      }
    }
  }

  /**
   * Runs two lookups in sequence: the feature type id by exact name, and then ftVaryingNSAlias for
   * that id and column. Only the first row of each result is read. An unknown type name throws a
   * plain Exception. A missing tag row or a null column value returns null.
   */
  protected static String getVaryingAliases(Connection conn, String ftName, String columnName) throws Exception {
    String tagAlias = null;
    ResultSet rs = null;
    PreparedStatement ps = null;
    int featureTypeId = -1;
    String select = "select featureTypeId from mdsys.WFS_FeatureType$ where featuretypename = ?";
    try {
      ps = conn.prepareStatement(select);
      ps.setString(1, ftName);
      logger.log(Level.FINEST, "Query for getting featureTypeId: {0}", select);
      logger.log(Level.FINEST, "Parameter 1 : {0}", ftName);
      rs = ps.executeQuery();
      if (rs.next()) {
        featureTypeId = rs.getInt(1);
      }
    } finally {
      // The first result set and statement are closed before the variables are reused for the
      // second query.
      Util.close(rs, ps);
    }

    // -1 is the starting value and is never overwritten when no row matches the name.
    if (featureTypeId == -1) {
      throw new Exception("FEATURE TYPE DOES NOT EXIST");
    }

    logger.log(Level.FINEST, "featureTypeId: {0}", featureTypeId);

    select = "select ftVaryingNSAlias from mdsys.WFS_FeatureTypeTags$ where featuretypeid = ? and columnname = ?";
    ps = null;
    try {
      ps = conn.prepareStatement(select);
      ps.setInt(1, featureTypeId);
      ps.setString(2, columnName);
      logger.log(Level.FINEST, "Query for getVaryingAliases: {0}", select);
      logger.log(Level.FINEST, "Parameter 1 : {0}", featureTypeId);
      logger.log(Level.FINEST, "Parameter 2 : {0}", columnName);
      rs = ps.executeQuery();
      if (rs.next()) {
        tagAlias = rs.getString(1);
      }

    } finally {
      Util.close(rs, ps);
    }

    if (tagAlias == null) {
      logger.log(Level.FINEST, "tagAlias is NULL");
    } else {
      logger.log(Level.FINEST, "tagAlias for featureType: {0} and its column: {1} is: {2}", new Object[]{ftName, columnName, tagAlias});

    }
    return tagAlias;
  }

  /**
   * Interface to provide the response object to Processor
   */
  public static interface ServerResponseInterface {

    /**
     * Called at most once per request, by setResponseContentType, before the request is parsed or
     * run. It is skipped when no output format is given and the version is neither 1.0.0 nor
     * 1.1.0.
     */
    public void setContentType(String contentType);
  }

  /**
   * Sets the content type from the sanitized OUTPUTFORMAT value first, so the type is in place
   * before any processing begins, and then delegates to the overload without the callback.
   */
  public static XMLDocument doGetGetFeature11(Connection conn, Map<String, String[]> requestParams, 
          ServerResponseInterface sri,
          String urlString, String version) throws IOException, SQLException, Exception {

    //get the outputFormat param
    final String outputFormat = Util.getValue(requestParams, "OUTPUTFORMAT");

    //set the ct
    setResponseContentType(sri, DataValidator.sanitize(outputFormat, true), version);

    return doGetGetFeature11(conn, requestParams, urlString, version);

  }

  /**
   * Returns the owner document of the element that WFSProcessor produces, rather than the element
   * itself.
   */
  public static XMLDocument doGetGetFeature11(Connection conn, Map<String, String[]> requestParams, String urlString, String version) throws SQLException, OWSException, Exception {
    //return the xml document
    XMLElement request = createXMLRequest(conn, requestParams);
    return (XMLDocument) WFSProcessor.processWFSRequest(request, conn, urlString).getOwnerDocument();
  }
  
  /**
   * Finds which feature types of the given WFS version hold the requested feature ids. The result
   * is a flat list that alternates type name and id; for example, ids f1 and f2 both in ns:Roads
   * give [ns:Roads, f1, ns:Roads, f2]. createXMLRequest depends on this pairing. The search stops
   * after the first type at which the running match count, kept across all types, reaches the
   * number of requested ids.
   */
  private static List<String> crossCheckFeatureTypeNameVsFeatureIds(Connection conn,
          String version,List<String> featureIds) throws SQLException, OWSException, Exception {
      List<String> ftNames = new ArrayList<String>();
      int featureIdCounter = 0;
      List<String> fullQualifiedFtNames = new ArrayList<String>();
      String namespaceUrl = null;
    
    PreparedStatement ps = null;
    OracleResultSet rs = null;
    
    try {
        // For each feature type row of the version, XMLQuery extracts the wfs:Name text from the
        // FEATUREDESC XML. This yields the prefixed name alongside its namespace URL and prefix.
        String wfsQuery = "select t.NAMESPACEURL, t.NAMESPACEPREFIX, XMLCast(XMLQuery('declare namespace wfs=\"http://www.opengis.net/wfs\";" +
                                      " for $i in /wfs:FeatureType return $i/wfs:Name/text()' PASSING t.FEATUREDESC RETURNING CONTENT)as VARCHAR2(4000)) from MDSYS.WFS_FeatureType$ t " +
                                      " where t.WFS_VERSION=?";
        ps = conn.prepareStatement(wfsQuery);
        ps.setString(1,version);
        rs = (OracleResultSet)ps.executeQuery();
        while (rs.next()) {
            if (namespaceUrl == null) {
                namespaceUrl = "xmlns("+rs.getString(2) + "=" + rs.getString(1) + ")";
            }
            fullQualifiedFtNames.add(rs.getString(3));
        }
    }  finally {
        Util.close(rs,ps);
    }
    
    boolean isFoundInnerCircle = false;
    
    for (String fullQualifiedFtName:fullQualifiedFtNames) {
            String localFullyQualifiedFTName = null;
        
            String originalFTName = fullQualifiedFtName;
            //strip prefix if it is there
            String featureTypeName = originalFTName.substring(originalFTName.indexOf(":") + 1);
            
            try {
                String wfsQuery2 = "SELECT featuretypeid, namespaceurl from MDSYS.WFS_FEATURETYPE$ where featuretypename = ?";
                ps = conn.prepareStatement(wfsQuery2);
                ps.setString(1, featureTypeName);
                rs = (OracleResultSet)ps.executeQuery();
                // If several rows share the local name, the namespace URL from the last row is the
                // one used. A null id rejects the request.
                while (rs.next()) {
                    int featureTypeId = -1;
                    if (rs.getNUMBER(1) == null) {
                        throw new InvalidParameterValueException("Invalid feature type id provided", "FeatureTypeId", "WFSServlet.doGet", null);

                    } else {
                        featureTypeId = rs.getNUMBER(1).intValue();
                    }
                    logger.finest("featureTypeId found: " + featureTypeId);
                    String namespaceURL = rs.getString(2);
                    // The namespace URL plus NS_SEP plus the local name is the key that
                    // DBUtil.getDatapointer and getFeatureAtts take.
                    localFullyQualifiedFTName = namespaceURL + CacheConstants.NS_SEP + featureTypeName;
                    logger.finest("fullQualifiedFtName for the found featureTypeId : " + localFullyQualifiedFTName);
                }
            } finally {
                Util.close(rs,ps);
            }
            
            // The table name resolved from the key is checked against the SQL name rules and the
            // length limit before it is put into the query text.
            String tableName = oracle.spatial.util.Util.checkSQLName(DBUtil.getDatapointer(localFullyQualifiedFTName),
                                                             CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
            
        List<String> cols = new ArrayList<String>();
        List<String> attrNames = new ArrayList<String>();

        // cols and attrNames are filled in step, so an index found in one list addresses the
        // matching entry in the other.
        List<?> attrs = DBUtil.getFeatureAtts(localFullyQualifiedFTName);
        if (attrs != null && attrs.size() > 0) {
            for (int i = 0; i < attrs.size(); i++) {
                Map<?, ?> attr = (Map<?, ?>) attrs.get(i);
                cols.add((String) attr.get(CacheConstants.COLUMNNAME));
                attrNames.add((String) attr.get(CacheConstants.ATTRNAME));
            }
        }

        //check that the featureType instance has a gml:id identifier and the
        //corresponding column in the table
        boolean foundGMLID = false;
        int gmlIndex = -1;
        // The first attribute named gml:id (case ignored) provides the column that holds feature
        // identifiers.
        for (int i = 0; i < attrNames.size(); i++) {
            if (attrNames.get(i).equalsIgnoreCase("gml:id")) {
                foundGMLID = true;
                gmlIndex = i;
                break;
            }
        }
        // A feature type with no attributes, or with no gml:id mapping, fails the whole request
        // rather than being skipped.
        if (cols.size() == 0 || !foundGMLID) {
            throw new InvalidParameterValueException("There needs to be a gml:id value for the featureType instance and a corresponding column in the featureType table.", "gml:id", "WFSServlet.doGet", null);
        }
        List<String> ids = new ArrayList<String>();

        Statement smt = null;
        OracleResultSet result = null;

        try {
            // Reads every non-null gml:id value in the table. The column and table names are
            // quoted through the enquote helpers.
            String distinctGMLIdQuery = "SELECT " + oracle.spatial.util.Util.enquoteColumnName(conn, cols.get(gmlIndex)) + " from  " + oracle.spatial.util.Util.enquoteTableName(conn, tableName);
            smt = conn.createStatement();
            result = (OracleResultSet)smt.executeQuery(distinctGMLIdQuery);
            while (result.next()) {
               if (result.getString(1) != null) {
                    ids.add(result.getString(1));
                }
            }
        } finally {
            Util.close(result, smt);
        }
        // Each requested id found in this table adds a name/id pair and counts toward the total. A
        // duplicated requested id counts each time, and ids found in no table do not appear at
        // all.
        for (String id:featureIds) {
            if (ids.contains(id)) {
                featureIdCounter++;
                if (featureIdCounter == featureIds.size()) {
                    isFoundInnerCircle = true;
                }
                ftNames.add(originalFTName);
                ftNames.add(id);
            }
        }
        if (isFoundInnerCircle) {
            break;
        }
    }
    
    return ftNames;
  }

  /**
   * Undoes caret escapes in a namespace URL: "^(" becomes "(", "^)" becomes ")", and "^^" becomes
   * "^". For example, "a^(b^)" gives "a(b)". Pattern.quote makes each search string literal, and
   * the steps run in that order.
   */
  private static String processScapedData(final String exp) {
    String temp = exp.replaceAll(Pattern.quote("^("), "(");
    temp = temp.replaceAll(Pattern.quote("^)"), ")");
    return temp.replaceAll(Pattern.quote("^^"), "^");
  }

  /**
   * Builds the wfs:GetFeature XML as text from the request parameters, then parses it into a DOM.
   * FILTER and BBOX are read as single values, while TYPENAME, FEATUREID, PROPERTYNAME and SORTBY
   * are lists.
   */
  private static XMLElement createXMLRequest(Connection conn, Map<String, String[]> requestParameters) throws SQLException, 
          OWSException, Exception {
    List<String> ftNames = Util.getParameterAsList(requestParameters, "TYPENAME");
    List<String> featureIds = Util.getParameterAsList(requestParameters, "FEATUREID");
    final String requestOutputFormat = Util.getValue(requestParameters, "OUTPUTFORMAT");
    final String filterParam = Util.getValue(requestParameters, "FILTER");
    List<String> filters = new ArrayList<String>();
    if (filterParam != null) {
      filters.add(filterParam);
    }
    final String bBoxParam = Util.getValue(requestParameters, "BBOX");
    List<String> bBoxes = new ArrayList<String>();
    if (bBoxParam != null) {
      bBoxes.add(bBoxParam);
    }
    List<String> propertyNames = Util.getParameterAsList(requestParameters, "PROPERTYNAME");

    List<String> sortBys = Util.getParameterAsList(requestParameters, "SORTBY");

    final String srsName = Util.getValue(requestParameters, "SRSNAME");
    final String namespace = Util.getValue(requestParameters, "NAMESPACE");
    String fullQualifiedFtName;
    // These flags decide which selection is written to each query. A feature id filter, a FILTER
    // or a BBOX is written only when the other two are absent, so a request that gives two or more
    // of them gets no selection at all.
    boolean hasFeatureIds = false;
    boolean hasFilter = false;
    boolean hasBBox = false;

    if (featureIds.size() > 0) {
      hasFeatureIds = true;
    }
    if (filters.size() > 0) {
      hasFilter = true;
    }
    if (bBoxes.size() > 0) {
      hasBBox = true;
    }

    // When feature ids are given, the TYPENAME list is replaced by the alternating name/id list,
    // and the query loop below consumes it in pairs.
    if (hasFeatureIds) {
        ftNames = crossCheckFeatureTypeNameVsFeatureIds(conn,"1.1.0",featureIds);
    }

    if (ftNames.size() > 0) {
      fullQualifiedFtName = ftNames.get(0);
      logger.finest("ftname: " + fullQualifiedFtName);
    } 

    //repackage it
    StringBuffer requestBuffer = new StringBuffer();
    // The header fixes service and version 1.1.0. When no OUTPUTFORMAT is given, outputFormat
    // defaults to GML 3.1.1 text/xml.
    requestBuffer.append("<?xml version=\"1.0\" encoding = \"UTF-8\"?>\n" + "<wfs:GetFeature \n  service=\"WFS\"\n" + "  version=\"1.1.0\"\n");
    if (requestOutputFormat != null) {
      requestBuffer.append("  outputFormat=\"").append(DataValidator.sanitize(requestOutputFormat, true)).append("\"\n");
    } else {
      requestBuffer.append("  outputFormat=\"text/xml; subtype=gml/3.1.1\"\n");
    }
    requestBuffer.append("  xmlns:wfs=\"http://www.opengis.net/wfs\"\n" + "  xmlns:ogc=\"http://www.opengis.net/ogc\"\n"
                         + "  xmlns:gml=\"http://www.opengis.net/gml\"\n");


    
    if (namespace == null) {
      // No namespace param was provided: look up the prefixes and URLs
      // of the 1.1.0 feature types and declare those of the requested ones
       final String wfsQuery2 = "select t.NAMESPACEURL, t.NAMESPACEPREFIX, XMLCast(XMLQuery('declare namespace wfs=\"http://www.opengis.net/wfs\";"
               + " for $i in /wfs:FeatureType return $i/wfs:Name/text()' PASSING t.FEATUREDESC RETURNING CONTENT)as VARCHAR2(4000)) from MDSYS.WFS_FeatureType$ t "
               + " where t.WFS_VERSION='1.1.0'";
      logger.finest("Get KVP GetFeature request does not have namespace in its parameters. DB Command: " + wfsQuery2);
      Statement selectFeatureId = null;
      ResultSet featureIdResultSet = null;
      try {
        selectFeatureId = conn.createStatement();
        featureIdResultSet = selectFeatureId.executeQuery(wfsQuery2);
        //the resultset is a 3 col deep with potential repetition by the namespace prefic
        Set<String> prefixSet = new HashSet<String>();
        while (featureIdResultSet.next()) {
          //only output namespaces required by name attributes provided, ie by ftNames list
          //also make sure we don't add the same  prefix twice, ie don't add same prefic col.1 twice
            if (ftNames.contains(featureIdResultSet.getString(3)) && !prefixSet.contains(featureIdResultSet.getString(2))) {
                // Each prefix is declared once, and only for feature types whose name is in
                // ftNames; prefixSet prevents a second declaration when several types share a
                // prefix.
                requestBuffer.append("  xmlns:").append(DataValidator.sanitize(featureIdResultSet.getString(2), true)).append("=\"").append(DataValidator.sanitize(featureIdResultSet.getString(1), true)).append("\"");
                prefixSet.add(featureIdResultSet.getString(2));
            }
        }
      } finally {
        Util.close(featureIdResultSet, selectFeatureId);
      }
    } else { //else namepsace is provided

      String[] halfedParams = Util.commaPattern.split(namespace);
      boolean findDefaultNS = false;
      for (final String param : halfedParams) {
        if (param.startsWith("xmlns(") && param.endsWith(")")) {
          String namespaceAttribute = param.substring("xmlns(".length(), param.length() - 1);
          //get the namespace
          final String[] temp = namespaceAttribute.split("=");//prefix=url

          temp[1] = processScapedData(temp[1]);
          
            if (temp.length != 1 && !temp[0].isEmpty()) {
                requestBuffer.append(" xmlns:" + DataValidator.sanitize(temp[0], true) + "=\"" + DataValidator.sanitize(temp[1], true) + "\"");
            } else {
                if (findDefaultNS) {
                    throw new InvalidParameterValueException("more than one default namespace", "namespace", "", null);
                } else {
                    findDefaultNS = true;
                    requestBuffer.append(" xmlns=\"" + DataValidator.sanitize(temp[1], true) + "\"");
                }
            }
        } else {
          throw new InvalidParameterValueException("malformed namespace", "namespace", "", null);
        }
      }
    }
    // Only the exact value "hits" adds resultType; any other value leaves the attribute out.
    if ("hits".equals(Util.getValue(requestParameters, "resultType"))) {
        requestBuffer.append(" resultType=\"hits\"");
    }
    requestBuffer.append(">");

    //the following actually creates a query element for each featureType requested
    for (int i = 0; i < ftNames.size(); i++) {
        String ftName = ftNames.get(i);
        requestBuffer.append("  <wfs:Query typeName=\"").append(DataValidator.sanitize(ftName, true)).append("\"");
        if (srsName != null) {
            requestBuffer.append("  srsName=\"").append(DataValidator.sanitize(srsName, true)).append("\">\n");
        } else {
            requestBuffer.append(">\n");
        }
        if (propertyNames.size() > 0) {
            for (String propertyName : propertyNames) {
                // Only the text after the first slash is kept, so "ns:Roads/ns:name" gives
                // "ns:name"; "*" is skipped. The same property names are repeated in every query.
                String temp = propertyName.substring(propertyName.indexOf("/") + 1);
                if (!temp.equals("*")) {
                    requestBuffer.append("    <wfs:PropertyName>").append(DataValidator.sanitize(temp, true)).append("</wfs:PropertyName>\n");
                }

            }
        }

        //make sure they don't want featureIds AND a filter or bbox
        if (featureIds.size() > 0 && !hasFilter && !hasBBox) {
            requestBuffer.append("    <ogc:Filter>\n");
            // a matched feature id follows its feature type name in the list
            if (ftNames.size() > i + 1 && featureIds.contains(ftNames.get(i + 1))) {
                requestBuffer.append("      <ogc:GmlObjectId gml:id=\"").append(DataValidator.sanitize(ftNames.get(i + 1), true)).append("\"/>\n");
                i++;
            }
            requestBuffer.append("    </ogc:Filter>\n");
        }

        //make sure they don't want featureIds AND a filter or bbox
        if (filters.size() > 0 && !hasFeatureIds && !hasBBox) {
            for (String filter : filters) {
                // The filter text goes in as XML exactly as given, so malformed filter text makes
                // the parse below throw.
                requestBuffer.append("    ").append(filter).append("\n");
            }
        }

        //make sure they don't want featureIds AND a filter or bbox
        if (bBoxes.size() > 0 && !hasFeatureIds && !hasFilter) {
            // first half of the coordinates is the lower corner, second half the upper corner
            requestBuffer.append("    <ogc:Filter>\n" + "      <ogc:BBOX>\n" + "        <gml:Envelope");
            if (srsName != null) {
                requestBuffer.append("  srsName=\"").append(DataValidator.sanitize(srsName, true)).append("\">\n");
            } else {
                requestBuffer.append(">\n");
            }

            // With "1,2,3,4", the first half of the values becomes the lower corner "1 2" and the
            // second half the upper corner "3 4". A fifth trailing value, such as a CRS, falls
            // outside the even count len and is ignored.
            String coordsStr = bBoxes.get(0);
            List<String> coords = Arrays.asList(Util.commaPattern.split(coordsStr));
            logger.finest("coordsStr: " + coords);
            requestBuffer.append("          <gml:lowerCorner>");
            // an odd count means a trailing CRS follows the coordinates
            int len = coords.size() - (coords.size() % 2);
            for (int j = 0; j < len / 2; j++) {
                requestBuffer.append(DataValidator.sanitize(coords.get(j), true) + " ");
            }
            // Removes the trailing space left after the last coordinate.
            requestBuffer.deleteCharAt(requestBuffer.length() - 1);
            requestBuffer.append("</gml:lowerCorner>\n");

            requestBuffer.append("          <gml:upperCorner>");
            for (int j = len / 2; j < len; j++) {
                requestBuffer.append(DataValidator.sanitize(coords.get(j), true) + " ");
            }
            requestBuffer.deleteCharAt(requestBuffer.length() - 1);
            requestBuffer.append("</gml:upperCorner>\n");

            requestBuffer.append("        </gml:Envelope>\n" + "      </ogc:BBOX>\n" + "    </ogc:Filter>\n");

        }
        if (sortBys.size() > 0) {
            for (String sortBy : sortBys) {
                String propertyName = null;
                String order = null;
                // "name D" gives property name with DESC, and a bare "name" defaults to ASC. Any
                // other order text, such as "ASC", is passed through unchanged.
                if (sortBy.indexOf(" ") > -1) {//sortby statement consists of property name and order
                    //cannonical st:  myValue A or myValue D
                    propertyName = sortBy.substring(0, sortBy.indexOf(" "));
                    order = sortBy.substring(sortBy.indexOf(" ") + 1);
                } else {//property name only version of sort by stmt 
                    propertyName = sortBy.substring(0, sortBy.length());
                    order = "A";
                }

                if (order.equals("A")) {
                    order = "ASC";
                } else if (order.equals("D")) {
                    order = "DESC";
                }
                requestBuffer.append("    <ogc:SortBy>\n" + "      <ogc:SortProperty>\n" + "        <ogc:PropertyName>").append(DataValidator.sanitize(propertyName, true)).append("</ogc:PropertyName>\n" + "        <ogc:SortOrder>").append(DataValidator.sanitize(order, true)).append("</ogc:SortOrder>\n" + "      </ogc:SortProperty>\n" + "    </ogc:SortBy>\n");
            }
        }
        requestBuffer.append("  </wfs:Query>\n");
    }
    requestBuffer.append("</wfs:GetFeature>");

    final String request = requestBuffer.toString();
    logger.finest("request: " + request);

    //change the string into an xml document
    // Create a DOMParser
    DOMParser parser = new DOMParser();
    StringReader stringReader = null;
    XMLElement docElem = null;
    try {
      // Sanitize the request prior to parsing it
      String sanitizedRequest = DataValidator.sanitizeXML(request);
      stringReader = new StringReader(sanitizedRequest);

      // Setup the parser
      parser.setErrorStream(System.err);
      // Validation is off and whitespace-only text is dropped, so the indentation added while
      // building the request does not become DOM text nodes.
      parser.setValidationMode(0);
      parser.setPreserveWhitespace(false);
      parser.showWarnings(true);

      // Parse it
      parser.parse(stringReader);

      // Read the DOM document
      XMLDocument xmlDocument = parser.getDocument();

      // Find the first "real" child (first XMLElement)
      XMLElement elem = (XMLElement) WFSServlet.getFirstRealChildNode(xmlDocument);

      //now make sure the schemalocation details are properly set
      elem.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", CacheConstants.XSI + WFSConstants.SCHEMALOCATION, "http://www.opengis.net/wfs http://schemas.opengis.net/wfs/1.1.0/wfs.xsd");

      docElem = elem;
    } catch (Exception e) {
      logger.log(Level.SEVERE, "error " + e.getMessage(), e);
      throw e;
    } finally {
      Util.close(stringReader);
    }
    
    return docElem;
  }

  /**
   * An explicit output format is used as given. Without one, the type defaults to GML 2.1.2 for
   * version 1.0.0 and GML 3.1.1 for version 1.1.0; any other version leaves the content type
   * unset.
   */
  private static void setResponseContentType(ServerResponseInterface sri, String outputFormat, String version) {
    if (outputFormat == null) {
      if (version.equals("1.0.0")) {
        sri.setContentType("text/xml; subtype=gml/2.1.2");
      } else if (version.equals("1.1.0")) {
        sri.setContentType("text/xml; subtype=gml/3.1.1");
      }
    } else {
      sri.setContentType(outputFormat);
    }
  }
}
