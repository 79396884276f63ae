package oracle.spatial.wfs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Text;

/**
 * Performs GetFeature request response handling for WFS 1.0.0
 */
public class GetFeatureProcess10 {

  /**
   * Logger.
   */
  private static final Logger logger = Logger.getLogger(GetFeatureProcess10.class.getName());

  /**
   * Constructor
   *
   * @throws WFSException
   */
  public GetFeatureProcess10() throws WFSException {
  }

  /**
   * Generate gml:boundedBy for FeatureCollection using gml:Box.
   * For WFS 1.1.0, see generateCollectionEnvelope.
   *
   * @param rootElem FeatureCollection 
   * @param response GetFeatureResponse
   * @param request WFSRequest 
   * @param conn connection
   * @throws oracle.spatial.wfs.WFSException
   */
  static void generateCollectionBBox(XMLElement rootElem,
                                     GetFeatureResponse response,
                                     WFSRequest request,
                                     Connection conn) 
    throws WFSException {
    double[] bBox = response.getBBox();
    // A FeatureType may use an SRS in a namespace different from the one
    // the applications use, so the SRS namespace is read as well.
    String srid = response.getSRID();
    String srsns = response.getSRSNS();

    String srsInfo = null;
    Object srsRef = null;
 
    try {
      // First must verify if the URI-like SRS given is not a equivalent-URN SRS
      if((srid != null) && (srid.indexOf(":") > -1)) {  
        // Keeps only the text before the first colon, so "EPSG:4326" gives "EPSG". An SRID without
        // a colon leaves srsInfo null and the name is built below.
        srsInfo = srid.substring(0,srid.indexOf(":")); 
      } else {
        // The process may continue
        srsInfo = null;
      }
    } catch (Exception e) {
      logger.log(Level.FINEST, "srsInfo is {0}", srid);
      logger.log(Level.FINEST, "Exception: " + e.getMessage(),e);
    }

    // Need XML document to create elements
    XMLDocument xmldoc = response.getXMLDocument();
    // boundedBy is created up front because both branches use it. It is filled either with a Box
    // or with gml:null.
    XMLElement boundedByElem = (XMLElement) xmldoc.createElementNS(CacheConstants.GML_URL,
                                                                      "gml:boundedBy");

    // Generate boundedBy
    if (response.hasUpdatedBBox()) {
      XMLElement boxElement =
         (XMLElement) xmldoc.createElementNS(CacheConstants.GML_URL, "gml:Box");
      // The SRID may already be a prefixed SRS (e.g. SDO:8265 or EPSG:82650);
      // then it is used as is. Otherwise srsInfo is null and the SRS name
      // is built below.
      if(srsInfo != null && (srsInfo.equalsIgnoreCase("SDO") || srsInfo.equalsIgnoreCase("EPSG"))){
          boxElement.setAttribute("srsName", srid);
      } else {
        // Build the SRS name: without an SRS namespace, use "SDO:" for legacy
        // SRIDs and "EPSG:" otherwise; with a namespace, use "srsNSAlias:".
        try {
          if ( srsns == null ) 
          {
            // By this point the SRID has no SDO or EPSG prefix. It is parsed as an integer to ask
            // the database whether it is a legacy SRID.
            if(WFSProcessor.isLegacy(new Integer(srid), conn))
            {
              // SRID "0" is written as a bare "SDO:" with no number after it.
              if(srid.equals("0"))
              {
                boxElement.setAttribute("srsName", "SDO:");
              }
              else
              {
                boxElement.setAttribute("srsName", "SDO:"+srid);
              }   
            } else {
              boxElement.setAttribute("srsName", "EPSG:"+srid);
            }
          } else {
            String srName = WFSProcessor.getSRName(srsns, srid, request, conn);         
            boxElement.setAttribute("srsName", "srsNSAlias:" + srName);
            // Declares the xmlns:srsNSAlias prefix on the Box and binds it to the SRS namespace,
            // so the "srsNSAlias:" prefix in srsName resolves. DOM requires namespace declarations
            // to be set in the xmlns namespace.
            boxElement.setAttributeNS("http://www.w3.org/2000/xmlns/", CacheConstants.XMLNS+"srsNSAlias", srsns);
          }
        } catch(WFSException e) {
          // A WFSException is passed on unchanged, so only SQL failures are rewrapped as WFS-1034.
          throw e;
        } catch(SQLException e) {
          // Report SQL failures as WFS-1034
          WFSProcessor.throwWFSException(request,"WFS-1034", e);
        } catch(NumberFormatException e) {
          // Report an SRID that is not a number as a WFS exception
          WFSProcessor.throwWFSException(request,"WFS-1034", e);
        }                  
      }
      // The Box is appended to boundedBy only after its srsName has been set, so a failed SRS
      // lookup throws before anything is added to the collection.
      rootElem.appendChild(boundedByElem);
      boundedByElem.appendChild(boxElement);

      XMLElement coordinatesElement =
         (XMLElement) xmldoc.createElementNS(CacheConstants.GML_URL, "gml:coordinates");
      boxElement.appendChild(coordinatesElement);
      Text coordinatesText = null;
      // bBox holds the lower corner followed by the upper corner, so it has 2 × dimensions values.
      // gml:coordinates separates values within a tuple with commas and separates tuples with
      // spaces. In the 1D case each tuple has one value, so only a space is used.
      if (response.getDimensions() == 1) {
        coordinatesText =
           xmldoc.createTextNode(bBox[0] + " " + bBox[1]);
      } else if (response.getDimensions() == 2) {
        // Example: {1,2,3,4} gives "1.0,2.0 3.0,4.0".
        coordinatesText =
           xmldoc.createTextNode(bBox[0]    + "," + bBox[1]
                                 + " " + bBox[2]    + "," + bBox[3]);
      } else if (response.getDimensions() == 3) {
        // Example: {1,2,3,4,5,6} gives "1.0,2.0,3.0 4.0,5.0,6.0".
        coordinatesText =
           xmldoc.createTextNode(bBox[0]    + "," + bBox[1] + "," + bBox[2]
                                 + " " + bBox[3]    + "," + bBox[4] + "," + bBox[5]);
      }
      coordinatesElement.appendChild(coordinatesText);
    } else {
      // Add gml:boundedBy with gml:null = "unknown"
      XMLElement nullElem =
         (XMLElement) xmldoc.createElementNS(CacheConstants.GML_URL, "gml:null");
      // In GML 2 the element is spelled gml:null, lower case, unlike gml:Null in the 1.1.0
      // envelope.
      Text nullText = xmldoc.createTextNode(WFSConstants.UNKNOWN);
      nullElem.appendChild(nullText);
      boundedByElem.appendChild(nullElem);
      rootElem.appendChild(boundedByElem);
    }
  }

  /**
   * Generate FeatureCollection gml:boundedBy using gml:Envelope.
   * No gml:Box in WFS 1.1.0.
   *
   * @param rootElem FeatureCollection 
   * @param response GetFeatureResponse
   * @param request WFSRequest 
   * @param conn connection
   * @throws oracle.spatial.wfs.WFSException
   */
  static void generateCollectionEnvelope(XMLElement rootElem,
                                         GetFeatureResponse response,
                                         WFSRequest request,
                                         Connection conn) throws WFSException {
    double[] bBox = response.getBBox();
    // A FeatureType may use an SRS in a namespace different from the one
    // the applications use, so the SRS namespace is read as well and the
    // part left of the separator ":" is checked.
    String srid = response.getSRID();
    String srsns = response.getSRSNS();

    String srsInfo = null;
    Object srsRef = null;

    try {
      // First must verify if the URI-like SRS given is not a equivalent-URN SRS
      if((srid != null) && (srid.indexOf(":") > -1)) {  
        // Text before the first colon, e.g. "SDO:8265" gives "SDO". With no colon, srsInfo stays
        // null.
        srsInfo = srid.substring(0,srid.indexOf(":")); 
      } else {
        // The process may continue
        srsInfo = null;
      }
    } catch (Exception e) {
      logger.log(Level.FINEST, "srsInfo is {0}", srid);
      logger.log(Level.FINEST, "Exception: " + e.getMessage(),e);
    }

    XMLDocument xmldoc = response.getXMLDocument();
    // Both branches need boundedBy, either holding an Envelope or holding gml:Null.
    XMLElement boundedByElem = (XMLElement) xmldoc.createElementNS(CacheConstants.GML_URL,
                                                                   "gml:boundedBy");

    // Generate boundedBy
    if (response.hasUpdatedBBox()) {
      XMLElement boxElement =
         (XMLElement) xmldoc.createElementNS(CacheConstants.GML_URL, "gml:Envelope");
      // The SRID may already be a prefixed SRS (e.g. SDO:8265 or EPSG:82650);
      // then it is used as is. Otherwise srsInfo is null and the SRS name
      // is built below.
      if(srsInfo != null && (srsInfo.equalsIgnoreCase("SDO") || srsInfo.equalsIgnoreCase("EPSG"))){
        boxElement.setAttribute("srsName", srid);//The developer use SRS refereces in LEGACY way.
      } else {
        // Build the SRS name: without an SRS namespace, use "SDO:" for legacy
        // SRIDs and "EPSG:" otherwise; with a namespace, use "srsNSAlias:".
        try {
          if ( srsns == null ) 
          {
            // The SRID is parsed as an integer here because no SDO or EPSG prefix was found.
            if(WFSProcessor.isLegacy(new Integer(srid), conn))
            {
              // SRID "0" becomes "SDO:" without a number.
              if(srid.equals("0"))
              {
                boxElement.setAttribute("srsName", "SDO:");
              }
              else
              {
                boxElement.setAttribute("srsName", "SDO:"+srid);
              }   
            } else {
              boxElement.setAttribute("srsName", "EPSG:"+srid);
            }
          } else {
            String srName = WFSProcessor.getSRName(srsns, srid, request, conn);         
            boxElement.setAttribute("srsName", "srsNSAlias:" + srName);        
            // Binds the srsNSAlias prefix used in srsName to the SRS namespace. The declaration
            // must be set in the xmlns namespace for DOM to treat it as a namespace binding.
            boxElement.setAttributeNS("http://www.w3.org/2000/xmlns/", CacheConstants.XMLNS+"srsNSAlias", srsns);
          }
        } catch(WFSException e) {
          // A WFSException keeps its own code. Only an SQLException is mapped to WFS-1034.
          throw e;
        } catch(SQLException e) {
          // Report SQL failures as WFS-1034
          WFSProcessor.throwWFSException(request,"WFS-1034", e);
        } catch(NumberFormatException e) {
          // Report an SRID that is not a number as a WFS exception
          WFSProcessor.throwWFSException(request,"WFS-1034", e);
        }        
      }                  
      // Appended only after srsName has been resolved, so an SRS lookup failure leaves the root
      // unchanged.
      rootElem.appendChild(boundedByElem);
      boundedByElem.appendChild(boxElement);

      XMLElement positionsElement =
         (XMLElement) xmldoc.createElementNS(CacheConstants.GML_URL, "gml:posList");
      // srsDimension tells readers how to split the flat posList into positions. For example, 2
      // with four values gives two corners.
      positionsElement.setAttribute("srsDimension", "" + response.getDimensions());
      boxElement.appendChild(positionsElement);
      Text positionsText = null;
      if (response.getDimensions() == 1) {
        positionsText =
           xmldoc.createTextNode(bBox[0] + " " + bBox[1]);
      } else if (response.getDimensions() == 2) {
        // posList uses spaces only. Example: {1,2,3,4} gives "1.0 2.0 3.0 4.0".
        positionsText =
           xmldoc.createTextNode(bBox[0]    + " " + bBox[1] + " "
                                 + bBox[2]    + " " + bBox[3]);
      } else if (response.getDimensions() == 3) {
        // Example: {1,2,3,4,5,6} gives "1.0 2.0 3.0 4.0 5.0 6.0", read as two positions of three
        // values each.
        positionsText =
           xmldoc.createTextNode(bBox[0]    + " " + bBox[1] + " " + bBox[2] + " "
                                 + bBox[3]    + " " + bBox[4] + " " + bBox[5]);
      }
      positionsElement.appendChild(positionsText);
    } else {
      // Add gml:boundedBy with gml:Null = "unknown"
      XMLElement nullElem = 
         (XMLElement) xmldoc.createElementNS(CacheConstants.GML_URL, "gml:Null");
      Text nullText = xmldoc.createTextNode(WFSConstants.UNKNOWN);
      nullElem.appendChild(nullText);
      boundedByElem.appendChild(nullElem);
      rootElem.appendChild(boundedByElem);
    }
  }
}
