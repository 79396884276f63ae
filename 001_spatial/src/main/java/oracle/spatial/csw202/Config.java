/*
 * Keeps the catalogue service's settings for each database data source, and builds the one
 * record-by-id query for the ISO 19139 profile. Static setters fix the context path, the config
 * directory, the file name and the log directory. The first lookup for the data source named by
 * DBUtil.getDataSourceName() then creates a CSWService, which reads that source's XML file,
 * attaches a filtered rotating log handler and queries the database for the catalogue table,
 * profile and column names. Every static getter goes through that cached object, so the setters
 * must run before a data source is first looked up. The save, read and restore methods use the
 * same per-data-source file path.
 */
package oracle.spatial.csw202;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.bind.JAXBContext;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202;
import oracle.spatial.csw202.beans.getRecords.GetRecordsRequestV202;
import oracle.spatial.csw202.util.DBUtil;
import oracle.spatial.csw202.util.Util.Pair;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.common.EncryptPasswords;
import oracle.spatial.ws.common.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Config {
    /**
     * Each profile pairs the root element label used in records with its target namespace.
     * toString returns the label, and getProfile maps a label back to its constant.
     */
    public enum Profile {
        DCMI("csw:Record", "http://www.opengis.net/cat/csw/2.0.2"),
        ISO19139("gmd:MD_Metadata", "http://www.isotc211.org/2005/gmd"),
        INSPIRE("gmi:MI_Metadata", "http://www.isotc211.org/2005/gmi");
        private String label;
        private String targetNS;

        private Profile(String label, String targetNS) {
            this.label = label;
            this.targetNS = targetNS;
        }

        /**
         * Matches the label exactly, with case counting. Any other string returns null. A null
         * label throws NullPointerException, because Java throws that when a switch on a String
         * gets null.
         */
        public static Profile getProfile(String label) {
            switch (label) {
                case "csw:Record":
                    return DCMI;
                case "gmd:MD_Metadata":
                    return ISO19139;
                case "gmi:MI_Metadata":
                    return INSPIRE;

            }
            return null;
        }

        public String getTargetNS() {
            return targetNS;
        }

        /**
         * Only ISO19139 with param[0] equal to "ById" builds a query. Every other profile or first
         * argument returns an empty query string and a null style. For "ById", param[1] must be
         * the ElementSetName and param[2] a String[] of file identifiers with at least one entry,
         * because the PASSING clause always declares bindvar0. The result pairs the SQL text with
         * the XSLT that must be bound after the ids, or with null when no transform is used.
         */
        public Pair<String, String> getQuery(Object... param) {
            StringBuilder query = new StringBuilder();
            String style = null;
            switch (this) {
                case ISO19139:
                    if ("ById".equals(param[0])) {
                        GetRecordsRequestV202.ElementSetName ElementSetName = (GetRecordsRequestV202.ElementSetName) param[1];
                        String[] ids = (String[]) param[2];
                        // XMLElement wraps every matched record into a single
                        // GetRecordByIdResponse element that carries the CSW namespace and schema
                        // location attributes. XMLAgg folds the matched records into that one
                        // element.
                        query.append("SELECT XMLElement(\"csw:GetRecordByIdResponse\",")
                        .append("XMLAttributes('http://www.opengis.net/cat/csw/2.0.2' AS \"xmlns:csw\",")
                        .append("'http://www.w3.org/2001/XMLSchema-instance' AS \"xmlns:xsi\",")
                        .append("'http://www.opengis.net/cat/csw/2.0.2 http://schemas.opengis.net/csw/2.0.2/CSW-discovery.xsd")
                        .append("  http://www.isotc211.org/2005/gmd http://schemas.opengis.net/csw/2.0.2/profiles/apiso/1.0.0/apiso.xsd' AS \"xsi:schemaLocation\"),")
                        .append("XMLAgg(")
                        .append(ElementSetName == GetRecordsRequestV202.ElementSetName.brief || ElementSetName == GetRecordsRequestV202.ElementSetName.summary ? "XMLTRANSFORM(" : "")
                        .append(" XMLQUERY( 'declare namespace gmd=\"http://www.isotc211.org/2005/gmd\"; ")
                        .append("declare namespace gco=\"http://www.isotc211.org/2005/gco\"; ")
                        .append("for $i in fn:collection(\"oradb:/PUBLIC/")
                        .append(getServiceConfiguration().tableName)
                        .append("\")/ROW/")
                        .append(getServiceConfiguration().xmlTypeColumnName)
                        .append(" where ");
                        // Builds one equality test on fileIdentifier per id, joined by "or". With
                        // two ids the text reads "... eq $bindvar0 or ... eq $bindvar1", and each
                        // number matches a name in the PASSING list below.
                        for (int i = 0; i < ids.length; i++) {
                            query.append("$i/gmd:MD_Metadata/gmd:fileIdentifier/gco:CharacterString eq $bindvar")
                                    .append(i)
                                    .append(" ");
                            if (i + 1 < ids.length) {
                                query.append("or ");
                            }
                        }
                        query.append("return ");
                        // The "*:" wildcard matches MD_Metadata under any namespace prefix in the
                        // stored document.
                        query.append("$i/*:MD_Metadata");
                        // The first bind variable is written without a leading comma and later
                        // ones with ", ". Two ids give "PASSING ? as "bindvar0" , ? as
                        // "bindvar1"", so the caller binds the ids in array order starting at
                        // parameter 1.
                        query.append("' PASSING ? as \"bindvar0\" ");
                        for (int i = 1; i < ids.length; i++) {
                            query.append(", ? as \"bindvar").append(i).append("\" ");
                        }
                        query.append(" RETURNING CONTENT)");

                        // Element sets other than brief and summary add no transform and no extra
                        // placeholder, so style stays null and only the id placeholders remain.
                        switch (ElementSetName) {
                            case brief:
                                query.append(",?)");
                                style = isoBrief;
                                break;
                            case summary:
                                query.append(",?)");
                                style = isoSummary;
                                break;
                        }
                        // The two closing parentheses end XMLAgg and the outer XMLElement.
                        query.append("))  FROM DUAL");

                        return Pair.of(query.toString(), style);
                    }
            }
            return Pair.of(query.toString(), style);
        }

        @Override
        public String toString() {
            return this.label;
        }

    }

    private static final Logger logger = Logger.getLogger(Config.class.getName());
    /**
     * Prefix for every file path built here (config, backup, schema and log). It is concatenated
     * as is, with no separator added.
     */
    private static String contextPath;
    /**
     * The config directory is taken relative to contextPath. It has separators at both ends so a
     * file name can be appended directly.
     */
    private static String configFilePath = File.separator + "WEB-INF" + File.separator + "conf" + File.separator;
    private static String logDirectory = File.separator + "WEB-INF" + File.separator + "log" + File.separator;
    /**
     * fileName, the data source name and fileExtension are joined with nothing between them.
     * "CSWConfig" + "myDS" + ".xml" gives CSWConfigmyDS.xml.
     */
    private static String fileName = "CSWConfig";
    private static String fileExtension = ".xml";

    /**
     * XSLT bound to the query for the brief element set. It keeps fileIdentifier, the hierarchy
     * scope code, the citation title, the browse-graphic file name and the bounding box, plus the
     * service type and version for service records.
     */
    private static String isoBrief
            = """
              <?xml version="1.0" encoding="UTF-8"?>
              <xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:gmd="http://www.isotc211.org/2005/gmd" xmlns:srv="http://www.isotc211.org/2005/srv">\s
              <xsl:template match="/">
              <xsl:for-each select="gmd:MD_Metadata">
              <gmd:MD_Metadata xmlns="http://www.isotc211.org/2005/gmd" xmlns:gml="http://www.opengis.net/gml" xmlns:srv="http://www.isotc211.org/2005/srv" xmlns:gco="http://www.isotc211.org/2005/gco" xmlns:xlink="http://www.w3.org/1999/xlink" xmlns:gmd="http://www.isotc211.org/2005/gmd" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation="http://www.isotc211.org/2005/gmd http://schemas.opengis.net/csw/2.0.2/profiles/apiso/1.0.0/apiso.xsd">
              <xsl:copy-of select="gmd:fileIdentifier"/>
              <xsl:if test="gmd:hierarchyLevel/gmd:MD_ScopeCode">
              <gmd:hierarchyLevel><xsl:copy-of select="gmd:hierarchyLevel/gmd:MD_ScopeCode"/></gmd:hierarchyLevel>
              </xsl:if>
              <xsl:apply-templates select="gmd:identificationInfo/gmd:MD_DataIdentification"/>
              <xsl:apply-templates select="gmd:identificationInfo/srv:SV_ServiceIdentification"/>
              </gmd:MD_Metadata>
              </xsl:for-each></xsl:template>

              <xsl:template match="gmd:identificationInfo/gmd:MD_DataIdentification">
              <gmd:identificationInfo><gmd:MD_DataIdentification>
              <xsl:apply-templates select="gmd:citation/gmd:CI_Citation"/>
              <xsl:apply-templates select="gmd:graphicOverview/gmd:MD_BrowseGraphic"/>
              <xsl:if test="gmd:extent/gmd:EX_Extent/gmd:geographicElement/gmd:EX_GeographicBoundingBox">
              <gmd:extent><gmd:EX_Extent><gmd:geographicElement><xsl:copy-of select="gmd:extent/gmd:EX_Extent/gmd:geographicElement/gmd:EX_GeographicBoundingBox"/></gmd:geographicElement></gmd:EX_Extent></gmd:extent>
              </xsl:if>
              </gmd:MD_DataIdentification></gmd:identificationInfo>
              </xsl:template>

              <xsl:template match="gmd:identificationInfo/srv:SV_ServiceIdentification">
              <gmd:identificationInfo><srv:SV_ServiceIdentification>
              <xsl:apply-templates select="gmd:citation/gmd:CI_Citation"/>
              <xsl:apply-templates select="gmd:graphicOverview/gmd:MD_BrowseGraphic"/>
              <xsl:copy-of select="srv:serviceType"/>
              <xsl:copy-of select="srv:serviceTypeVersion"/>
              <xsl:if test="srv:extent/gmd:EX_Extent/gmd:geographicElement/gmd:EX_GeographicBoundingBox">
              <srv:extent><gmd:EX_Extent><gmd:geographicElement><xsl:copy-of select="srv:extent/gmd:EX_Extent/gmd:geographicElement/gmd:EX_GeographicBoundingBox"/></gmd:geographicElement></gmd:EX_Extent></srv:extent>
              </xsl:if>
              </srv:SV_ServiceIdentification></gmd:identificationInfo>
              </xsl:template>

              <xsl:template match="gmd:citation/gmd:CI_Citation">
              <gmd:citation><gmd:CI_Citation><xsl:copy-of select="gmd:title"/></gmd:CI_Citation></gmd:citation>
              </xsl:template>

              <xsl:template match="gmd:graphicOverview/gmd:MD_BrowseGraphic">
              <gmd:graphicOverview><gmd:MD_BrowseGraphic><xsl:copy-of select="gmd:fileName"/></gmd:MD_BrowseGraphic></gmd:graphicOverview>
              </xsl:template>
              </xsl:stylesheet>""";

    /**
     * XSLT bound for the summary element set. Beyond the brief fields it copies language, dates,
     * standard names, reference systems, distribution format and link, lineage, abstract, author
     * and publisher organisations, resolution, topic category, constraints and service operations.
     */
    private static String isoSummary
            = """
              <?xml version="1.0" encoding="UTF-8"?>
              <xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:gmd="http://www.isotc211.org/2005/gmd" xmlns:srv="http://www.isotc211.org/2005/srv" xmlns:gco="http://www.isotc211.org/2005/gco">
              <xsl:template match="/">
              <xsl:for-each select="gmd:MD_Metadata">
              <gmd:MD_Metadata xmlns="http://www.isotc211.org/2005/gmd" xmlns:gml="http://www.opengis.net/gml" xmlns:srv="http://www.isotc211.org/2005/srv" xmlns:gco="http://www.isotc211.org/2005/gco" xmlns:xlink="http://www.w3.org/1999/xlink" xmlns:gmd="http://www.isotc211.org/2005/gmd" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation="http://www.opengis.net/cat/csw/2.0.2 http://localhost:7003/oraclespatial/csw/schemas/2.0.2/cswrecord.xsd">
              <xsl:copy-of select="gmd:fileIdentifier"/>
              <xsl:copy-of select="gmd:language"/>
              <xsl:copy-of select="gmd:hierarchyLevelName"/>
              <xsl:copy-of select="gmd:dateStamp/gmd:Date"/>
              <xsl:copy-of select="gmd:metadataStandardName"/>
              <xsl:copy-of select="gmd:metadataStandardVersion"/>
              <xsl:copy-of select="gmd:parentIdentifier"/>
              <xsl:copy-of select="gmd:referenceSystemInfo"/>
              <!-- <xsl:copy-of select="gmd:referenceSystemInfo/gmd:MD_ReferenceSystem/gmd:referenceSystemIdentifier/gmd:RS_Identifier/gmd:code"/> -->
              <!-- <xsl:copy-of select="gmd:referenceSystemInfo/gmd:MD_ReferenceSystem/gmd:referenceSystemIdentifier/gmd:RS_Identifier/gmd:codeSpace"/> -->
              <!-- <xsl:copy-of select="gmd:referenceSystemInfo/gmd:MD_ReferenceSystem/gmd:referenceSystemIdentifier/gmd:RS_Identifier/gmd:version"/> -->
              <xsl:apply-templates select="gmd:identificationInfo/gmd:MD_DataIdentification"/>
              <xsl:apply-templates select="gmd:identificationInfo/srv:SV_ServiceIdentification"/>
              <!-- <xsl:copy-of select="gmd:identificationInfo/gmd:MD_DataIdentification/gmd:characterSet/gmd:MD_CharacterSetCode"/> -->
              <!-- <xsl:copy-of select="gmd:identificationInfo/*[local-name() = MD_DataIdentification or local-name() = SV_ServiceIdentification]/gmd:pointOfContact/gmd:CI_ResponsibleParty[gmd:role/gmd:CI_RoleCode/@codeListValue='originator']/gmd:organisationName"/> -->
              <!-- <xsl:copy-of select="gmd:identificationInfo/gmd:MD_DataIdentification/gmd:pointOfContact/gmd:CI_ResponsibleParty/gmd:organisationName[gmd:role/gmd:CI_RoleCode/@codeListValue='author']"/> -->
              <!-- <xsl:copy-of select="gmd:identificationInfo/srv:SV_ServiceIdentification/srv:couplingType/srv:SV_CouplingType"/> -->
              <!-- <xsl:copy-of select="gmd:identificationInfo/gmd:MD_DataIdentification/gmd:extent/gmd:EX_Extent/gmd:geographicElement/gmd:EX_GeographicBoundingBox"/> -->
              <!-- <xsl:copy-of select="gmd:identificationInfo/srv:SV_ServiceIdentification/srv:extent/gmd:EX_Extent/gmd:geographicElement/gmd:EX_GeographicBoundingBox"/> -->
              <gmd:distributionInfo><gmd:MD_Distribution><gmd:distributionFormat><gmd:MD_Format>
              <xsl:copy-of select="gmd:distributionInfo/gmd:MD_Distribution/gmd:distributionFormat/gmd:MD_Format/gmd:name"/>
              <xsl:copy-of select="gmd:distributionInfo/gmd:MD_Distribution/gmd:distributionFormat/gmd:MD_Format/gmd:version"/>
              </gmd:MD_Format></gmd:distributionFormat>
              <gmd:transferOptions><gmd:MD_DigitalTransferOptions><gmd:onLine><gmd:CI_OnlineResource><gmd:linkage>
              <xsl:copy-of select="gmd:distributionInfo/gmd:MD_Distribution/gmd:transferOptions/gmd:MD_DigitalTransferOptions/gmd:onLine/gmd:CI_OnlineResource/gmd:linkage/gmd:URL"/>\s
              </gmd:linkage></gmd:CI_OnlineResource></gmd:onLine></gmd:MD_DigitalTransferOptions></gmd:transferOptions>
              </gmd:MD_Distribution></gmd:distributionInfo>
              <gmd:dataQualityInfo><gmd:DQ_DataQuality><gmd:lineage><gmd:LI_Lineage>
              <xsl:copy-of select="gmd:dataQualityInfo/gmd:DQ_DataQuality/gmd:lineage/gmd:LI_Lineage/gmd:statement"/>
              </gmd:LI_Lineage></gmd:lineage></gmd:DQ_DataQuality></gmd:dataQualityInfo>
              <!-- <xsl:copy-of select="gmd:characterSet/gmd:MD_CharacterSetCode/@codeListValue"/> -->
              <!-- <xsl:copy-of select="gmd:identificationInfo/gmd:MD_DataIdentification/gmd:spatialResolution/gmd:MD_Resolution/gmd:distance/gmd:Distance/@uom"/> -->
              <!-- <xsl:copy-of select="gmd:identificationInfo/gmd:MD_DataIdentification/gmd:spatialRepresentationType/gmd:MD_SpatialRepresentationTypeCode/@codeListValue"/> -->
              <xsl:copy-of select="gmd:hierarchyLevel/gmd:MD_ScopeCode"/>
              </gmd:MD_Metadata>
              </xsl:for-each></xsl:template>

              <xsl:template match="gmd:identificationInfo/gmd:MD_DataIdentification">
              <gmd:identificationInfo><gmd:MD_DataIdentification>
              <xsl:apply-templates select="gmd:citation/gmd:CI_Citation"/>
              <xsl:copy-of select="gmd:abstract"/>
              <xsl:if test="gmd:characterSet/gmd:MD_CharacterSetCode">
              <xsl:copy-of select="gmd:characterSet"/>
              </xsl:if>
              <gmd:pointOfContact><gmd:CI_ResponsibleParty>\s
              <xsl:copy-of select="gmd:pointOfContact/gmd:CI_ResponsibleParty/gmd:organisationName[gmd:role/gmd:CI_RoleCode/@codeListValue='author']"/>
              </gmd:CI_ResponsibleParty></gmd:pointOfContact>
              <gmd:pointOfContact><gmd:CI_ResponsibleParty>
              <xsl:copy-of select="gmd:pointOfContact/gmd:CI_ResponsibleParty/gmd:organisationName[gmd:role/gmd:CI_RoleCode/@codeListValue='publisher']"/>
              </gmd:CI_ResponsibleParty></gmd:pointOfContact>
              <gmd:spatialResolution><gmd:MD_Resolution><gmd:distance><gmd:equivalentScale><xsl:copy-of select="gmd:equivalentScale/gmd:MD_RepresentativeFraction/gmd:denominator"/><gmd:MD_RepresentativeFraction></gmd:MD_RepresentativeFraction></gmd:equivalentScale>/<xsl:copy-of select="gmd:spatialResolution/gmd:MD_Resolution/gmd:distance/gmd:Distance"/></gmd:distance></gmd:MD_Resolution></gmd:spatialResolution>
              <xsl:copy-of select="gmd:language"/>
              <xsl:copy-of select="gmd:topicCategory"/>
              <xsl:copy-of select="gmd:CI_ResponsibleParty[gmd:role/gmd:CI_RoleCode/@codeListValue='originator']"/>
              <xsl:apply-templates select="gmd:graphicOverview/gmd:MD_BrowseGraphic"/>
              <gmd:resourceConstraints><gmd:MD_LegalConstraints><gmd:accessConstraints><xsl:copy-of select="gmd:resourceConstraints/gmd:MD_LegalConstraints/gmd:accessConstraints/@codeListValue"/></gmd:accessConstraints></gmd:MD_LegalConstraints></gmd:resourceConstraints>
              <xsl:if test="gmd:extent/gmd:EX_Extent/gmd:geographicElement/gmd:EX_GeographicBoundingBox">
              <gmd:extent><gmd:EX_Extent><gmd:geographicElement><xsl:copy-of select="gmd:extent/gmd:EX_Extent/gmd:geographicElement/gmd:EX_GeographicBoundingBox"/></gmd:geographicElement></gmd:EX_Extent></gmd:extent>
              </xsl:if>
              </gmd:MD_DataIdentification></gmd:identificationInfo>
              </xsl:template>

              <xsl:template match="gmd:identificationInfo/srv:SV_ServiceIdentification">
              <gmd:identificationInfo><srv:SV_ServiceIdentification>
              <xsl:apply-templates select="gmd:citation/gmd:CI_Citation"/>
              <gmd:pointOfContact><gmd:CI_ResponsibleParty>\s
              <xsl:copy-of select="gmd:pointOfContact/gmd:CI_ResponsibleParty/gmd:organisationName[gmd:role/gmd:CI_RoleCode/@codeListValue='author']"/>
              </gmd:CI_ResponsibleParty></gmd:pointOfContact>
              <gmd:pointOfContact><gmd:CI_ResponsibleParty>
              <xsl:copy-of select="gmd:pointOfContact/gmd:CI_ResponsibleParty/gmd:organisationName[gmd:role/gmd:CI_RoleCode/@codeListValue='publisher']"/>
              </gmd:CI_ResponsibleParty></gmd:pointOfContact>
              <xsl:copy-of select="gmd:abstract"/>
              <xsl:apply-templates select="gmd:graphicOverview/gmd:MD_BrowseGraphic"/>
              <xsl:copy-of select="srv:serviceType"/>
              <xsl:copy-of select="srv:serviceTypeVersion"/>
              <xsl:if test="srv:extent/gmd:EX_Extent/gmd:geographicElement/gmd:EX_GeographicBoundingBox">
              <srv:extent><gmd:EX_Extent><gmd:geographicElement><xsl:copy-of select="srv:extent/gmd:EX_Extent/gmd:geographicElement/gmd:EX_GeographicBoundingBox"/></gmd:geographicElement></gmd:EX_Extent></srv:extent>
              </xsl:if>
              <xsl:copy-of select="srv:couplingType/srv:SV_CouplingType/.."/>
              <xsl:copy-of select="gmd:containsOperations"/>
              <!-- <xsl:copy-of select="gmd:identificationInfo/srv:SV_ServiceIdentification/gmd:containsOperations/srv:SV_OperationMetadata/gmd:operationName"/> -->
              <!-- <xsl:copy-of select="gmd:identificationInfo/srv:SV_ServiceIdentification/gmd:containsOperations/srv:SV_OperationMetadata/gmd:DCP"/> -->
              <!-- <xsl:copy-of select="gmd:identificationInfo/srv:SV_ServiceIdentification/gmd:containsOperations/srv:SV_OperationMetadata/gmd:connectPoint/gmd:CI_OnlineResource/gmd:linkage/gmd:URL"/> -->
              </srv:SV_ServiceIdentification></gmd:identificationInfo>
              </xsl:template>

              <xsl:template match="gmd:citation/gmd:CI_Citation">
              <gmd:citation><gmd:CI_Citation><xsl:copy-of select="gmd:title"/><xsl:copy-of select="gmd:identifier"/>
              <xsl:if test="gmd:date/gmd:CI_Date[gmd:dateType/gmd:CI_DateTypeCode/@codeListValue='revision']">
              <gmd:date><gmd:CI_Date><gmd:date><xsl:copy-of select="gmd:date/gmd:CI_Date[gmd:dateType/gmd:CI_DateTypeCode/@codeListValue='revision']/gmd:date/gco:Date"></xsl:copy-of></gmd:date></gmd:CI_Date></gmd:date>
              </xsl:if>
              </gmd:CI_Citation></gmd:citation>
              </xsl:template>

              <xsl:template match="gmd:graphicOverview/gmd:MD_BrowseGraphic">
              <gmd:graphicOverview><gmd:MD_BrowseGraphic><xsl:copy-of select="gmd:fileName"/></gmd:MD_BrowseGraphic></gmd:graphicOverview>
              </xsl:template>
              </xsl:stylesheet>""";

    public static void setContextPath(String contextPath) {
        Config.contextPath = contextPath;
    }

    /**
     * Splits at the first dot. "CSWConfig.xml" gives name "CSWConfig" and extension ".xml", and
     * "a.b.xml" gives "a" and ".b.xml". With no dot only the name changes and the earlier
     * extension is kept.
     */
    public static void setFileName(String fileName) {
        int index = fileName.indexOf('.');
        if (index != -1) {
            Config.fileName = fileName.substring(0, index);
            Config.fileExtension = fileName.substring(index);
        } else {
            Config.fileName = fileName;
        }
    }

    /**
     * Replaces the whole directory part. It needs a trailing separator, because file names are
     * appended to it directly.
     */
    public static void setFilePath(String filePath) {
        Config.configFilePath = filePath;
    }

    /**
     * Like the config path, this is concatenated with contextPath and the log file name, so it
     * needs separators at both ends.
     */
    public static void setLogDirectory(String logDir) {
        Config.logDirectory = logDir;
    }

    /**
     * Resets the package logger rather than reading a file. It closes and removes every handler,
     * sets the level to ALL and stops forwarding to parent handlers. Records then reach only the
     * per-data-source handlers that CSWService adds, and each handler's own level decides what is
     * written.
     */
    public static void loadConfiguration() {
        Logger root = Logger.getLogger("oracle.spatial.csw202");
        Handler[] handlers = root.getHandlers();
        for (Handler handler : handlers) {
            handler.close();
            root.removeHandler(handler);
        }
        root.setLevel(Level.ALL);
        root.setUseParentHandlers(false);
    }

    /**
     * One CSWService per data source name, kept for the life of the class. A reload updates the
     * entry in place rather than replacing it.
     */
    private static ConcurrentMap<String, CSWService> serviceConfigurationMap = new ConcurrentHashMap<>();

    /**
     * On the first lookup for a data source name, this builds the CSWService and runs its
     * loadConfiguration before putting it in the map. Later lookups return the cached object
     * without touching the file or the database.
     */
    private static CSWService getServiceConfiguration() {
        String dsName = DBUtil.getDataSourceName();
        CSWService config = serviceConfigurationMap.get(dsName);
        if (config == null) {
            config = new CSWService(dsName);
            config.loadConfiguration();
            serviceConfigurationMap.put(dsName, config);
        }
        return config;
    }

    /**
     * Rereads the file, replaces the log handler and rediscovers the database metadata on the
     * existing object for the current data source only. Getters see the new values afterwards.
     */
    public static void reloadServiceConfiguration() {
        CSWService config = getServiceConfiguration();
        config.loadConfiguration();
    }

    /**
     * Per-data-source settings. They come from the XML file (provider, identification, proxy and
     * logging) and from the database (table, profile and column names). A field stays null when
     * its source is missing or fails.
     */
    private static class CSWService {

        /**
         * Only the first row is read. Its XSD_ID selects the profile, and TABLE_NAME names the
         * table that holds the records.
         */
        private static final String XSD_NAME_FOR_CAPABILITIES
                = "SELECT XSD_ID, TABLE_NAME FROM USER_SDO_CSW_SERVICE_INFO";
        private String dataSource;
        private GetCapabilitiesResponseV202.ServiceProvider serviceProvider;
        private GetCapabilitiesResponseV202.ServiceIdentification serviceIdentification;
        private String protocol;
        private String host;
        private String port;
        private String contextRoot;
        private String serviceName;
        /**
         * Absolute paths of the rotating log files, one per generation. They are set only when
         * this service creates its own FileHandler.
         */
        private String[] logPath;
        /**
         * This service's handler on the shared package logger. Each load closes and replaces it.
         */
        private FileHandler fh;
        private String tableName;
        private Profile typeNameDB;
        /**
         * Finds SDO_GEOMETRY columns of the catalogue table in the connection's schema. Both owner
         * and table are bound as parameters.
         */
        private static final String FETCH_SPATIAL_COLUMNINFO_FOR_GETRECORDS
                = " SELECT COLUMN_NAME FROM ALL_TAB_COLS  "
                + "WHERE OWNER = ? AND  TABLE_NAME  = ? AND  DATA_TYPE ='SDO_GEOMETRY'";
        private String spatialColumnName;
        /**
         * Same lookup for XMLType columns. USER_GENERATED = 'YES' leaves out system-generated
         * columns.
         */
        private static final String FETCH_XMLTYPE_COLUMNINFO_FOR_GETRECORDS
                = " SELECT COLUMN_NAME FROM ALL_TAB_COLS  "
                + "WHERE OWNER = ? AND  TABLE_NAME  = ? AND  DATA_TYPE ='XMLTYPE' AND USER_GENERATED ='YES'";
        private String xmlTypeColumnName;

        /**
         * Reads the first service-info row. It sets tableName after checkSQLName validates it
         * against the object-name length limit, then maps XSD_ID 1, 2 and 3 to DCMI, ISO19139 and
         * INSPIRE. Any other id is logged and leaves typeNameDB unchanged, while tableName is
         * still updated. No row means the catalogue was never initialized and raises an
         * OWSException. A SQLException is logged and converted through ExceptionHandler.
         */
        private void discoverTypeName() throws OWSException {
            int xsdId = 0;
            try (Connection m_connection = DBUtil.getConnection(); Statement m_statement = m_connection.createStatement(); ResultSet rs = m_statement.executeQuery(XSD_NAME_FOR_CAPABILITIES)) {
                if (rs.next()) {
                    xsdId = rs.getInt(1);
                    tableName = oracle.spatial.util.Util.checkSQLName(rs.getString(2), CacheConstants.ObjNameMaxLen);
                    if (xsdId == 1) {
                        typeNameDB = Profile.DCMI;
                    } else if (xsdId == 2) {
                        typeNameDB = Profile.ISO19139;
                    } else if (xsdId == 3) {
                        typeNameDB = Profile.INSPIRE;
                    } else {
                        logger.severe("Expected values for XSD_ID column of "
                                + "USER_SDO_CSW_SERVICE_INFO are 1 (DCMI), 2 (ISO19139) and 3 (INSPIRE)");
                    }
                } else {
                    throw ExceptionHandler.getOWSException("no csw metadata. call mdsys.sdo_csw.initialize_csw",
                            ExceptionHandler.Exception.NoApplicableCode, "server metadata");
                }
            } catch (SQLException ex) {
                logger.log(Level.SEVERE, "Error due to XSD_ID column value of USER_SDO_CSW_SERVICE_INFO ", ex);
                throw ExceptionHandler.generateException(ex);
            }
        }

        /**
         * Needs tableName already set, which is why loadConfiguration calls discoverTypeName
         * first. The connection's schema is the owner. When several columns match, the last row
         * read wins, and no match leaves the earlier value (null at first). A failure in either
         * query becomes an InvalidParameterValue OWSException. The outer catch covers
         * getConnection and getSchema, and the connection is always closed at the end.
         */
        public void getUserTableColumnInfo() throws OWSException {
            Connection m_connection = null;
            PreparedStatement m_statement = null;
            ResultSet rs = null;
            try {
                m_connection = DBUtil.getConnection();
                String user = m_connection.getSchema();
                try (PreparedStatement m_connection2 = m_connection.prepareStatement(FETCH_SPATIAL_COLUMNINFO_FOR_GETRECORDS)) {
                    m_connection2.setString(1, oracle.spatial.util.Util.checkSQLName(user, CacheConstants.ObjNameMaxLen));
                    m_connection2.setString(2, oracle.spatial.util.Util.checkSQLName(tableName, CacheConstants.ObjNameMaxLen));
                    try (ResultSet rs_spatial = m_connection2.executeQuery()) {
                        while (rs_spatial.next()) {
                            spatialColumnName = oracle.spatial.util.Util.checkSQLName(rs_spatial.getString(1), CacheConstants.ObjNameMaxLen);
                        }
                    }
                } catch (SQLException se) {
                    logger.severe("Can not fetch the spatial column name");
                    throw ExceptionHandler.getOWSException("Can not fetch the spatial column name",
                            ExceptionHandler.Exception.InvalidParameterValue, se.getMessage());
                }
                // The second query closes its result set and statement by hand in the inner
                // finally, before the outer finally closes the connection.
                try {
                    m_statement = m_connection.prepareStatement(FETCH_XMLTYPE_COLUMNINFO_FOR_GETRECORDS);
                    m_statement.setString(1, oracle.spatial.util.Util.checkSQLName(user, CacheConstants.ObjNameMaxLen));
                    m_statement.setString(2, oracle.spatial.util.Util.checkSQLName(tableName, CacheConstants.ObjNameMaxLen));
                    rs = m_statement.executeQuery();
                    while (rs.next()) {
                        xmlTypeColumnName = oracle.spatial.util.Util.checkSQLName(rs.getString(1), CacheConstants.ObjNameMaxLen);
                    }
                } catch (SQLException se) {
                    logger.severe("Can not fetch the xmltype column name");
                    throw ExceptionHandler.getOWSException("Can not fetch the xmltype column name",
                            ExceptionHandler.Exception.InvalidParameterValue, se.getMessage());
                } finally {
                    DBUtil.close(rs);
                    DBUtil.close(m_statement);
                }
            } catch (SQLException se) {
                logger.severe("Can not fetch the spatial and/or xmltype column name");
                throw ExceptionHandler.getOWSException("Can not fetch the spatial and/or xmltype column name",
                        ExceptionHandler.Exception.InvalidParameterValue, se.getMessage());
            } finally {
                DBUtil.close(m_connection);
            }
        }

        /**
         * Only records the data source name. The fields stay null until loadConfiguration runs.
         */
        public CSWService(String dataSource) {
            this.dataSource = dataSource;
        }

        /**
         * Restores the backup if the file is missing, runs password encryption on the file, then
         * parses it. It reads provider, identification, proxy and logging sections, installs the
         * log handler, and finally queries the database. Provider, identification and proxy each
         * fail on their own and are only logged. A parse or logging failure ends the file steps,
         * but the database discovery at the end still runs.
         */
        public void loadConfiguration() {

            FileInputStream inputStream;
            Document dom;
            // With data source "myDS" and the defaults this is contextPath + "/WEB-INF/conf/" +
            // "CSWConfigmyDS.xml".
            String path = contextPath + configFilePath + fileName + dataSource + fileExtension;

            File file = new File(path);
            // A missing file is replaced by a copy of the shared backup. An IOException from that
            // is only logged, and the parse below then fails and is logged too.
            if (!file.exists()) {
                try {
                    restoreBackup();
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "could not read configuration file", e);
                }
            }

            try {
                // Runs before parsing, so the DOM below is built from the file as it stands after
                // this call.
                EncryptPasswords.encryptPasswordsFromFile(path);
            } catch (IOException e) {
                logger.log(Level.SEVERE, "EncrptPassword error", e);
            }

            Node node;
            // Label for the configFile branch, whose break jumps past the handler setup to the
            // database discovery.
            fileStep:
            try {
                inputStream = null;
                try {
                    inputStream = new FileInputStream(path);

                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setNamespaceAware(true);
                    // The parser rejects any DOCTYPE declaration, so the config cannot declare or
                    // pull in external entities.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

                    DocumentBuilder builder = factory.newDocumentBuilder();
                    dom = builder.parse(inputStream);
                } finally {
                    // The stream is closed as soon as parsing ends, whether or not it succeeded,
                    // before any XPath work.
                    Util.close(inputStream);
                }

                XPath xpath = XPathFactory.newInstance().newXPath();
                // Only the "ows" prefix is bound, to the OWS 2.0 namespace. Every other prefix,
                // including none, maps to the empty namespace, so unprefixed steps like CSWConfig
                // and proxy match elements that have no namespace.
                xpath.setNamespaceContext(new NamespaceContext() {
                    @Override
                    public Iterator<String> getPrefixes(String prefix) {
                        return null;
                    }

                    @Override
                    public String getPrefix(String api) {
                        return null;
                    }

                    @Override
                    public String getNamespaceURI(String prefix) {
                        switch (prefix) {
                            case "ows":
                                return "http://www.opengis.net/ows/2.0";
                            default:
                                return "";
                        }
                    }
                });
                try {
                    // JAXB unmarshals the matched subtree into the capabilities bean. A missing
                    // element leaves the earlier value, so on reload an old provider is kept.
                    node = (Node) xpath.compile("/CSWConfig/ows:ServiceProvider").evaluate(dom, XPathConstants.NODE);
                    if (node != null) {
                        serviceProvider = (GetCapabilitiesResponseV202.ServiceProvider) JAXBContext.newInstance(GetCapabilitiesResponseV202.ServiceProvider.class)
                                .createUnmarshaller().unmarshal(new DOMSource(node));
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Config file error", e);
                }

                try {
                    node = (Node) xpath.compile("/CSWConfig/ows:ServiceIdentification").evaluate(dom, XPathConstants.NODE);
                    if (node != null) {
                        serviceIdentification = (GetCapabilitiesResponseV202.ServiceIdentification) JAXBContext.newInstance(GetCapabilitiesResponseV202.ServiceIdentification.class)
                                .createUnmarshaller().unmarshal(new DOMSource(node));
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Config file error", e);
                }

                try {
                    node = (Node) xpath.compile("/CSWConfig/proxy").evaluate(dom, XPathConstants.NODE);
                    if (node != null) {
                        // Whitespace text between elements is skipped. Each child element is
                        // matched by name, its trimmed text becomes the value, an empty element
                        // (no first child) sets the field to null, and unknown names are ignored.
                        NodeList nodes = ((Node) node).getChildNodes();
                        for (int j = 0; j < nodes.getLength(); j++) {
                            Node currentNode = nodes.item(j);
                            if (currentNode.getNodeType() != Node.TEXT_NODE) {
                                String prop = currentNode.getNodeName();
                                Node textNode = currentNode.getFirstChild();
                                String txt = currentNode.getTextContent().trim();
                                switch (prop) {
                                    case "protocol":
                                        protocol = textNode == null ? null : txt;
                                        break;
                                    case "host":
                                        host = textNode == null ? null : txt;
                                        break;
                                    case "port":
                                        port = textNode == null ? null : txt;
                                        break;
                                    case "contextRoot":
                                        contextRoot = textNode == null ? null : txt;
                                        break;
                                    case "serviceName":
                                        serviceName = textNode == null ? null : txt;
                                        break;
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "error parsing wfs proxy configuration", e);
                }

                // Defaults when the logging section leaves them out: 10 × 1024 × 1024 = 10,485,760
                // bytes per file, 10 files, level INFO.
                Integer sizeLimit = 1024 * 1024 * 10;
                Integer fileCount = 10;
                Level level = Level.INFO;

                // The logging section has no try of its own. A bad level or number throws to the
                // outer catch, which skips creating the handler and leaves logPath unchanged.
                node = (Node) xpath.compile("/CSWConfig/logging").evaluate(dom, XPathConstants.NODE);
                if (node != null) {
                    Node logging = ((Node) node).getFirstChild();
                    while (logging != null) {
                        if (logging.getNodeType() == Node.TEXT_NODE) {
                            logging = logging.getNextSibling();
                        } else {
                            String propertyName = logging.getNodeName();
                            if ("level".equals(propertyName)) {
                                // Level.parse accepts a level name such as INFO or FINE, or an
                                // integer value.
                                level = Level.parse(logging.getFirstChild().getNodeValue());
                            } else if ("size_limit".equals(propertyName)) {
                                sizeLimit = Integer.parseInt(logging.getFirstChild().getNodeValue());
                                // size_limit is given in megabytes: 5 becomes 5,242,880 bytes.
                                // 2048 or more overflows int (2048 gives -2147483648), and
                                // FileHandler then throws IllegalArgumentException for the
                                // negative limit.
                                sizeLimit = sizeLimit * 1024 * 1024;

                            } else if ("file_count".equals(propertyName)) {
                                fileCount = Integer.parseInt(logging.getFirstChild().getNodeValue());
                            } else if ("configFile".equals(propertyName)) {
                                inputStream = null;
                                try {
                                    inputStream = new FileInputStream(logging.getFirstChild().getNodeValue());
                                    LogManager.getLogManager().readConfiguration(inputStream);
                                } finally {
                                    Util.close(inputStream);
                                }
                                // A configFile entry hands all logging setup to LogManager and
                                // leaves the whole try block, so the per-data-source
                                // FileHandler is not created, logPath is not set, and any logging
                                // entries after this one are ignored.
                                break fileStep;
                            }
                            logging = logging.getNextSibling();
                        }
                    }
                }

                Logger log = Logger.getLogger("oracle.spatial.csw202");

                // The old handler is closed and removed before its replacement is created, so a
                // reload leaves only one handler for this data source, and its log file is
                // released first.
                if (fh != null) {
                    fh.close();
                    log.removeHandler(fh);
                }
                // %g is the generation number and true means append. Data source "myDS" with 10
                // files writes csw_myDS_0.log through csw_myDS_9.log in the log directory.
                fh = new FileHandler(contextPath + logDirectory + "csw_" + dataSource + "_%g.log", sizeLimit, fileCount, true);
                fh.setFormatter(new SimpleFormatter());

                // Every data source's handler hangs on the same package logger. This filter passes
                // a record only when the thread logging it is bound to this handler's data source,
                // so each source's log gets only its own records.
                Filter filter = new Filter() {
                    @Override
                    public boolean isLoggable(LogRecord record) {
                        String currentDS = DBUtil.getDataSourceName();
                        if (dataSource.equals(currentDS)) {
                            return true;
                        }
                        return false;
                    }
                };
                fh.setFilter(filter);
                log.addHandler(fh);
                // The root logger was set to ALL, so this handler level is what limits the written
                // records.
                fh.setLevel(level);

                // the handler keeps its rotated log files in a private field
                Field filesField = FileHandler.class.getDeclaredField("files");
                // The earlier accessibility is restored after the read. If the runtime refuses
                // setAccessible, the exception goes to the outer catch and logPath is not set.
                boolean access = filesField.isAccessible();
                filesField.setAccessible(true);
                File[] files = (File[]) filesField.get(fh);
                filesField.setAccessible(access);

                // One absolute path per generation, so the default fileCount of 10 gives 10
                // entries.
                logPath = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    logPath[i] = files[i].getAbsolutePath();
                }

            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Config file error", ex);
            }
            // Runs even when the file steps failed. The order matters, because
            // getUserTableColumnInfo needs the tableName found by discoverTypeName.
            try {
                discoverTypeName();
                getUserTableColumnInfo();
            } catch (OWSException ex) {
                logger.log(Level.SEVERE, "loading schema metadata", ex);
            }

        }
    }

    /**
     * The content is validated against cswconfig.xsd in the config directory before the writer
     * opens. Invalid XML throws SAXException and leaves the current file untouched. The cached
     * settings are not reread; reloadServiceConfiguration has to run for them to take effect.
     */
    public static void saveConfigurationFile(CharSequence contents) throws IOException, SAXException {
        FileWriter writer;
        Util.validateXML(contextPath + configFilePath + "cswconfig.xsd", contents.toString());
        writer = null;
        try {
            writer = new FileWriter(contextPath + configFilePath + fileName + DBUtil.getDataSourceName() + fileExtension);
            writer.write(contents.toString());

        } finally {
            Util.close(writer);
        }
    }

    public static CharSequence getFileContent() {
        String path = contextPath + configFilePath + fileName + DBUtil.getDataSourceName() + fileExtension;
        return getFileContent(path);
    }

    /**
     * Reads the whole file into a builder whose capacity is the file length cast to int. A read
     * error is logged, and whatever was read so far is returned.
     */
    private static CharSequence getFileContent(String path) {
        File file = new File(path);
        if (!file.exists() && file.isFile() && file.canRead()) {
            throw new IllegalStateException("file not found" + file.getAbsolutePath());
        }

        StringBuilder builder = new StringBuilder((int) file.length());
        char[] buffer = new char[2048];
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            int n = 0;
            // Each pass appends the chunk from the previous read before reading again. The first
            // pass appends nothing (n is 0), and the last chunk is appended on the pass before
            // read returns -1.
            while (true) {
                builder.append(buffer, 0, n);
                n = reader.read(buffer);
                if (n == -1) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error reading file", e);
        } finally {
            Util.close(reader);
        }
        return builder;
    }

    /**
     * The backup has no data source in its name (by default CSWConfig.xml.bk), so one backup
     * serves every data source. A missing backup throws IllegalStateException. On success this
     * returns the restored file's content.
     */
    public static CharSequence restoreBackup() throws IOException {
        String path = contextPath + configFilePath;
        File file1 = new File(path + fileName + fileExtension + ".bk");
        if (!file1.exists()) {
            throw new IllegalStateException("CSWConfig.xml backup file not found");
        }

        File file = new File(path + fileName + DBUtil.getDataSourceName() + fileExtension);
        if (file.exists()) {
            int n = 0;
            // The current file is renamed to old0, old1 and so on until a rename succeeds. The
            // loop stops after old100, that is after 101 attempts.
            while (!file.renameTo(new File(path + "old" + n++))) {
                if (n > 100) {
                    break;
                }
            }
        }

        // If no rename succeeded the file still exists, and Files.copy without REPLACE_EXISTING
        // throws FileAlreadyExistsException.
        Files.copy(file1.toPath(), file.toPath());
        return getFileContent(file.getAbsolutePath());
    }

    /**
     * Returns the value last loaded for the current data source, or null if the section was
     * missing or failed to unmarshal.
     */
    public static GetCapabilitiesResponseV202.ServiceProvider getServiceProvider() {
        CSWService config = getServiceConfiguration();
        return config.serviceProvider;
    }

    public static GetCapabilitiesResponseV202.ServiceIdentification getServiceIdentification() {
        CSWService config = getServiceConfiguration();
        return config.serviceIdentification;
    }

    /**
     * Null when a configFile logging entry was used or handler setup failed.
     */
    public static String[] getLogPath() {
        CSWService config = getServiceConfiguration();
        return config.logPath;
    }

    public static String getProtocol() {
        CSWService config = getServiceConfiguration();
        return config.protocol;
    }

    public static String getHost() {
        CSWService config = getServiceConfiguration();
        return config.host;
    }

    public static String getPort() {
        CSWService config = getServiceConfiguration();
        return config.port;
    }

    public static String getContextRoot() {
        CSWService config = getServiceConfiguration();
        return config.contextRoot;
    }

    public static String getServiceName() {
        CSWService config = getServiceConfiguration();
        return config.serviceName;
    }

    /**
     * A null profile triggers another database lookup. Any failure is logged and null is returned
     * rather than thrown, so callers must handle null.
     */
    public static Profile getProfile() {
        CSWService config = getServiceConfiguration();
        try {
            if (config.typeNameDB == null) {
                config.discoverTypeName();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Data Source schema not initialized", ex);
            config.typeNameDB = null;
        }
        return config.typeNameDB;
    }

    /**
     * Retries discovery when no table name is cached. Unlike getProfile, an OWSException from that
     * lookup reaches the caller.
     */
    public static String getTableName() throws OWSException {
        CSWService config = getServiceConfiguration();
        if (config.tableName == null) {
            config.discoverTypeName();
        }
        return config.tableName;
    }

    /**
     * A null value triggers a new column lookup, which needs a table name already found and may
     * again leave the value null when no column matches.
     */
    public static String getSpatialColumnName() throws OWSException {
        CSWService config = getServiceConfiguration();
        if (config.spatialColumnName == null) {
            config.getUserTableColumnInfo();
        }
        return config.spatialColumnName;
    }

    /**
     * Shares the lookup with getSpatialColumnName, so either call fills both column names.
     */
    public static String getXmlTypeColumnName() throws OWSException {
        CSWService config = getServiceConfiguration();
        if (config.xmlTypeColumnName == null) {
            config.getUserTableColumnInfo();
        }
        return config.xmlTypeColumnName;
    }

}
