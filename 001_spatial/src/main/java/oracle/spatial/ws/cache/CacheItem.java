/*
 * Holds one column value fetched from the database together with its type code and turns it into
 * text for WFS output. A caller sets content and type, then calls strVal, which picks a conversion
 * by type: java.sql.Types codes, a few other negative codes, and the cache's SPATIAL_TYPE and
 * XML_TYPE. Dates become ISO strings whose form depends on the WFS version and on a flag that the
 * request-aware strVal sets for dateTime attributes.
 */
package oracle.spatial.ws.cache;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSRequest;
import oracle.spatial.wfs.WFSUtil;
import oracle.spatial.wfs.db.DBUtil;

public class CacheItem {
    /**
     * Set through setType and compared with == by strVal and the predicates; it is 0 until set.
     */
    int type;
    Object content;
    /**
     * Read only when strVal formats a date or time value.
     */
    private String wfsVersion = "1.0.0";
    /**
     * One-shot flag: strVal(WFSRequest, ...) sets it, and it is cleared only when a date is
     * formatted under version 1.1.0, so once set it carries over to later calls until such a value
     * uses it.
     */
    private boolean dateTimeFormatWithTimeWFS110 = false;
    private static final Logger logger =
        Logger.getLogger("oracle.spatial.ws.cache.CacheItem");
    
    public CacheItem(WFSRequest wfsRequest){
        if(wfsRequest!=null){
         String version = wfsRequest.getVersion();
            if(version !=null){
                 wfsVersion = version;
            }
        }
    }
    
    public CacheItem() {
    }

    
    /**
     * If any of the feature type's tags has a column matching columnName (ignoring case) and the
     * attribute type dateTime, the value is marked for full date-time output; the request's
     * version then replaces wfsVersion before the plain strVal runs.
     */
    public String strVal(WFSRequest wfsReq, String tableName, String columnName) {
      List featureTypeTags = DBUtil.getFeatureTypeTags(DBUtil.getID(tableName), WFSUtil.getNsUrlSegment(tableName));
      for (int i = 0; i < featureTypeTags.size(); i++) {
          Map tagInfo = (Map)featureTypeTags.get(i);
          if(((String)tagInfo.get(CacheConstants.COLUMNNAME)).equalsIgnoreCase(columnName) && "dateTime".equalsIgnoreCase((String)tagInfo.get(CacheConstants.ATTRTYPE))) {
              this.dateTimeFormatWithTimeWFS110 = true;
          }
      }
      this.wfsVersion = wfsReq.getVersion();
      return this.strVal(); 
      
    }
    
    public String strVal() {
        if (content == null) {
            return null;
        }
        // Any exception below, including a ClassCastException when the content's class does not
        // match type, is logged and turned into a null result.
        try {

            // Content of any class other than String, Character or oracle.sql.CHAR falls through
            // to the toString call at the end.
            if (type == Types.VARCHAR || type == -1) {
                if (content instanceof String ||
                    content instanceof Character) {
                    return content.toString();
                } else if (content instanceof oracle.sql.CHAR) {
                    return ((oracle.sql.CHAR)content).getString();
                }
            } else if (type == Types.NUMERIC || type == Types.INTEGER) {
                String ret = null;
                if (content instanceof Integer) {
                    return content.toString();
                } else if (content.getClass().getName().equals("oracle.sql.NUMBER")) {
                    ret = ((oracle.sql.NUMBER)content).stringValue();
                } else if (content instanceof Double) {
                    ret = content.toString();
                } else {
                    ret = content.toString();
                }
                // strip a trailing ".0" from whole numbers
                int zeroPointIndex = ret.indexOf(".0");
                if ((zeroPointIndex) != -1 &&
                    zeroPointIndex == ret.length() - 2) {
                    return (ret.substring(0, zeroPointIndex));
                }
                return ret;
            } else if (type == Types.BIGINT) {
                return (((BigInteger)content).toString());
            } else if (type == Types.FLOAT) {
                return (((Float)content).toString());
            } else if (type == Types.ROWID) {
                return (((oracle.sql.ROWID)content).stringValue());
            } else if (type == Types.DOUBLE) {
                return (((Double)content).toString());
            } else if (type == Types.REAL) {
                return (((BigDecimal)content).toString());
            } else if (type == Types.DECIMAL) {
                return (((BigDecimal)content).toString());
            } else if (type == Types.DATE || type == Types.TIMESTAMP ||
                       type == -101 || type == -102 || type == Types.TIME) {
                // Content must be a java.sql.Timestamp for every code in this branch; only its
                // milliseconds carry over into the Date.
                long dateTime =((Timestamp)(content)).getTime();
                Date date = new Date(dateTime);
                String ret = "";
                logger.debug("wfsVersion while computing TIME/DATE type: " +
                             wfsVersion);
                // Under 1.1.0 the flag selects getIsoDate and is then cleared; without the flag
                // getIsoDateWithoutT is used. Every other version uses getIsoDate.
                if (wfsVersion.equals("1.1.0")) {
                    if(dateTimeFormatWithTimeWFS110){
                        String isoStr = DateUtil.getIsoDate(date); 
                        dateTimeFormatWithTimeWFS110 = false;//resetting the flag here
                        return  isoStr;
                    } else {
                        return DateUtil.getIsoDateWithoutT(date);
                    }

                } else if (wfsVersion.equals("1.0.0")) {
                    return DateUtil.getIsoDate(date);
                }else {
                    return DateUtil.getIsoDate(date);
                }

            } else if (type == Types.CLOB){
              return WFSUtil.clobToStr((Clob)content);
            }else if (type == Types.NCLOB){
              return WFSUtil.clobToStr((NClob)content);
            }
            // Codes not handled above, such as SPATIAL_TYPE and XML_TYPE, use the content's own
            // toString.
            return content.toString();
        } catch (Exception e) {
            logger.error(e);
            return null;
        }
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public Object getContent() {
        return content;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * XML_TYPE and NCLOB are not checked here, so they count as simple.
     */
    public boolean isSimple() {
        if (isSpatial()) {
            return false;
        }
        if (isCLOB()) {
            return false;
        }
        if (isBLOB()) {
            return false;
        }
        if (type == Types.STRUCT) {
            return false;
        }
        if (type == Types.ARRAY) {
            return false;
        }
        return true;
    }

    public boolean isArray() {
        if (type == Types.ARRAY) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSpatial() {
        if (type == CacheConstants.SPATIAL_TYPE) {
            return true;
        } else {
            return false;
        }
    }


    public boolean isXmlType() {
        if (type == CacheConstants.XML_TYPE) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isEmpty() {
        if (content == null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isCLOB() {
        if (type == Types.CLOB) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isBLOB() {
        if (type == Types.BLOB) {
            return true;
        } else {
            return false;
        }
    }

}
