/*
 * Checks the srsName attribute of a node, which has the form prefix:rest with prefix SDO, EPSG or
 * URN in any case, and confirms the derived SRID in MDSYS.SDO_COORD_REF_SYS. validateSrs parses
 * the SRID, then calls validateSRID, which queries IS_VALID. Every failure is reported as
 * WFS-1034. The returned string is "FALSE" only when rest is a plain integer, and "TRUE"
 * otherwise, including when the attribute is absent or empty.
 */
package oracle.spatial.ows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSConstants;
import oracle.spatial.wfs.WFSException;
import oracle.spatial.wfs.WFSProcessor;
import oracle.spatial.ws.Util;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Srs.java - Holds methods to parse and validate the srsName
 */

public class Srs
{
  static Logger logger = Logger.getLogger("oracle.spatial.ows.Srs");

  public static String validateSrs(Node node, Connection conn) throws WFSException, Exception
  {
    String srsNameFormat = "TRUE";
    String srsNameSt = null;
    int srid = 0;
    NamedNodeMap attrMap = node.getAttributes();
    Node srsNameAttr = attrMap.getNamedItem("srsName");
    if (srsNameAttr != null)
    {
      srsNameSt = srsNameAttr.getNodeValue();
    }
    logger.finest("srsName in checkSrsName: " + srsNameSt);
    if (srsNameSt != null && !srsNameSt.equals(""))
    {
      int idx, last_idx;
      String srsNameSt1, srsNameSt2;

      try
      {
         //srsName is given as <srsNamespace>:<SRID>
         idx = srsNameSt.indexOf(":");
         if (idx == -1)
         {     // ":" not found in srsName
           WFSProcessor.throwWFSException("", "WFS-1034", null);
         }

         srsNameSt2 = srsNameSt.substring(idx + 1);

         // The prefix is compared in upper case, so "epsg:4326" passes. It gives SRID 4326 and
         // returns "FALSE".
         srsNameSt1 = srsNameSt.substring(0, idx).toUpperCase();

         logger.finest("Srs.validateSrs srsNameSt: " + srsNameSt1);
         if (!srsNameSt1.equals("SDO") && !srsNameSt1.equals("EPSG") && !srsNameSt1.equals("URN"))
         {
           WFSProcessor.throwWFSException("", "WFS-1034", null);
         }
         else
         {
             try
             {
               srid = Integer.parseInt(srsNameSt2);
               srsNameFormat = "FALSE";
             }
             catch (Exception e1)
             {
                //not a plain SRID: take the SRID after the last colon following "EPSG"
                if(srsNameSt2.indexOf("EPSG") > (-1))
                {
                    srsNameSt2 = srsNameSt2.substring(srsNameSt2.indexOf("EPSG"));
                    last_idx = srsNameSt2.lastIndexOf(':');
                    if(last_idx != -1)
                    {
                        srid = (Integer.parseInt(srsNameSt2.substring(last_idx + 1)));
                    }
                }
                else
                {
                  WFSProcessor.throwWFSException("", "WFS-1034", null);
                }
               
             }
         }        
      }
      catch (Exception e)
      {
        // Any exception raised while parsing ends here and is reported with the same code.
        WFSProcessor.throwWFSException("", "WFS-1034", null);
      }

      // The result is only logged; an invalid SRID is reported through an exception from
      // validateSRID.
      String sridValidity = validateSRID(srid, conn);
      logger.finest("Srs.validateSrs sridValidity: " + sridValidity);
    }
    return srsNameFormat; 
  } //End-validateSrs

  /**
   * Returns "TRUE" only when a row exists and its IS_VALID matches WFSConstants.TRUE ignoring
   * case. A missing row, a different value or an SQLException all lead to WFS-1034.
   */
  public static String validateSRID(int srid, Connection conn) throws WFSException, Exception
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    String isValid = null;
    
    logger.finest("srid in checkSrsName: " + srid);

    try
    {
      String dbCommand =
      "select IS_VALID from MDSYS.SDO_COORD_REF_SYS where SRID = ?";;

      ps = conn.prepareStatement(dbCommand);
      ps.setInt(1, srid);

      logger.finest("DB Command in checksrsName: " + dbCommand);
      logger.finest("Parameter 1 : " + srid);      
      rs = ps.executeQuery();
      if (rs.next())
        isValid = rs.getString(1);
    }
    catch (SQLException e)
    {
      WFSProcessor.throwWFSException("", "WFS-1034", null);
    }
    finally
    {
      // The result set and statement are closed before the validity checks run.
      Util.close(rs, ps);
    }

    if (isValid == null)
    {    // Identifier is not found
       WFSProcessor.throwWFSException("", "WFS-1034", null);
    }

    if (!isValid.equalsIgnoreCase(WFSConstants.TRUE))
    {   // Identifier is not valid
      WFSProcessor.throwWFSException("", "WFS-1034", null);
    }
    return "TRUE";
  } //End-validateSRID
}
