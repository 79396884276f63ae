/*
 * Administers WFS feature types kept in the database by building PL/SQL text and running it over a
 * caller-supplied OracleConnection. Grant, revoke and export calls forward bound arguments to
 * stored procedures. The drop, versioning, XMLTable index and post-import methods compose
 * anonymous blocks that look up feature type rows in mdsys.wfs_featureType$ and then drop or
 * create tables, sequences and indexes with execute immediate. The index generators turn stored
 * path strings into a dbms_xmlindex parameter that defines an XMLTable of typed indexcolN columns.
 * main is a command-line driver that publishes demo feature types and grants them to wfs_user.
 */
package oracle.spatial.wfs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.ws.GeomMetaInfo;
import oracle.spatial.ws.Path;
import oracle.spatial.ws.PathElement;
import oracle.spatial.ws.PathInfo;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xdb.XMLType;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XMLSchemaNode;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Administration functions for WFS feature types: grant and revoke access,
 *  drop feature types, manage XMLTable indexes, export and import.
 */
public class WFSAdmin
{
  /**
   * Shared by every static method. At FINEST it records whole generated PL/SQL blocks and their
   * inputs, which is the main way to see the DDL a call actually ran.
   */
  private static final Logger logger = 
    Logger.getLogger(WFSAdmin.class.getName());


  // Index type value for a btree index
  public static final String BTREE     ="1"; 
  
  // Index type value for a unique index
  public static final String UNIQUE    = "0";

  /** @param stmt: the PreparedStatement to bind the inputs to, if any.
   *  @param ds: the data sources for the input (as a java.util.ArrayList).
   *    The element in the ds is a String or Integer or XMLType.
   * @throws SQLException
   */
  static void bindInputParams(OraclePreparedStatement stmt, ArrayList ds) throws SQLException {
    // A null or empty list binds nothing, so callers may pass an empty list for a statement
    // without placeholders.
    if(ds == null || ds.size() == 0) {
      return;
    }

    // Element i is bound to JDBC position i+1, so ds must hold one value per ? in the exact order
    // the placeholders occur in the SQL text. setXMLTableIndexInfo relies on this by appending
    // each bind value in the same step that appends its placeholder.
    for(int i = 0; i < ds.size(); i++) {
      // Types are matched by exact class name, so every element must be non-null because getClass
      // is called on it. An element of any other class, a Long for instance, binds nothing at its
      // position.
      if(ds.get(i).getClass().getName().equals("java.lang.String")) {
        stmt.setString(i+1, (String) ds.get(i));
      }
      else if(ds.get(i).getClass().getName().equals("java.lang.Integer")) {
        stmt.setInt(i+1, ((Integer) ds.get(i)).intValue());
      }
      else if(ds.get(i).getClass().getName().equals("oracle.xdb.XMLType")) {
        // XMLType values go through setObject, so the driver does the conversion.
        stmt.setObject(i+1, ds.get(i));
      }
    }
  }

  /**
   * Generate an XMLSchema document to register an XMLType column. The
   * generated schema declares a complex type named newElemName + "TYPE" whose
   * sequence references the global element elemName of xmlTypeSchema.
   *
   * @param xmlTypeSchema: the XMLSchema that has the global element elemName
   * @param elemName: the name of the referenced global element
   * @param newElemNS: the target namespace of the generated schema
   * @param newElemName: the base name of the generated complex type
   * @param xmlTypeID: the id appended to the schemaLocation
   * @param schemaLocation: this is the value to put in the schemaLocation
   *   attribute for import and include elements
   * @throws Exception
   */
  public static XMLDocument
  registerXMLTypeColumn(
      XMLSchema xmlTypeSchema,
      String elemName,
      String newElemNS,
      String newElemName,
      String xmlTypeID,
      String schemaLocation) throws Exception {
    // One of three schema shapes is chosen from the source schema's target namespace: absent or
    // empty, equal to newElemNS, or different. All three set targetNamespace and the default xmlns
    // to newElemNS, with elementFormDefault qualified and version 1.0.0. Each then adds one
    // complex type whose sequence holds a single ref to elemName. They differ only in how the
    // source schema is brought in and how the ref is prefixed.
    String srcNSUrl = xmlTypeSchema.getSchemaTargetNS();
    if (srcNSUrl != null && !srcNSUrl.equals(""))
      logger.finest("srcNSUrl is NOT nill: ");
    else
      logger.finest("srcNSUrl is nill: ");

    logger.log(Level.FINEST, "srcNSUrl : {0}", srcNSUrl);

    XMLSchemaNode schemaNode = xmlTypeSchema.getSchemaByTargetNS(srcNSUrl);

    if (schemaNode == null)
      logger.finest("schemaNode is nill: ");
    else
      logger.finest("schemaNode is NOT nill: ");

    // case 1: xmlTypeSchema has no targetNamespace or its namespace is null.
    if (srcNSUrl == null || srcNSUrl.equals("")) {
      // Without a source namespace, xsd:include brings the source declarations into newElemNS, and
      // the default xmlns makes the bare ref elemName resolve there.
      XMLDocument xsdDoc = new XMLDocument();
      XMLElement xsdeRoot =
        (XMLElement)xsdDoc.createElementNS(
            "http://www.w3.org/2001/XMLSchema", "xsd:schema");
      xsdeRoot.setAttribute("targetNamespace", newElemNS);
      xsdeRoot.setAttribute("xmlns", newElemNS);
      xsdeRoot.setAttribute("elementFormDefault","qualified");
      xsdeRoot.setAttribute("version", "1.0.0");

      // Include the parent schema
      XMLElement xsdeInclude =
        (XMLElement)xsdDoc.createElement("xsd:include");
      xsdeInclude.setAttribute("namespace", newElemNS);

      // The location is schemaLocation plus a query string carrying the XMLType id. With
      // schemaLocation "base.xsd" and xmlTypeID "7" it becomes "base.xsd?xmlTypeId=7". All three
      // branches use this same form.
      xsdeInclude.setAttribute("schemaLocation",
          schemaLocation + "?xmlTypeId="+ xmlTypeID);
      xsdeRoot.appendChild(xsdeInclude);

      // Create a dummy complextype, whose sequence only has one element:
      // the referenced global element.
      XMLElement xsdeComplexType =
        (XMLElement)xsdDoc.createElement("xsd:complexType");
      // The type name is newElemName with the suffix TYPE, so "Road" gives "RoadTYPE". It belongs
      // to newElemNS because of the targetNamespace set on the root.
      xsdeComplexType.setAttribute("name", newElemName + "TYPE");
      xsdeRoot.appendChild(xsdeComplexType);

      // Create sequence
      XMLElement xsdeSequence =
        (XMLElement)xsdDoc.createElement("xsd:sequence");
      xsdeComplexType.appendChild(xsdeSequence);

      // Create element
      XMLElement xsdeElement =
        (XMLElement)xsdDoc.createElement("xsd:element");
      xsdeElement.setAttribute("ref", elemName);
      xsdeSequence.appendChild(xsdeElement);

      // Add to xsdRoot to xsdDoc
      xsdDoc.appendChild(xsdeRoot);
      // The root is attached only after all its children are built, so the returned document has
      // xsd:schema as its single top-level element.
      return xsdDoc;
    }
    // case 2: xmlTypeSchema has a targetNamespace and its
    // namespace is the same as newElemNS.
    else if (srcNSUrl.equals(newElemNS)) {
      // Source and target share one namespace, so include is used again. This time the ref carries
      // an explicit ns1 prefix bound to that shared namespace.
      XMLDocument xsdDoc = new XMLDocument();
      XMLElement xsdeRoot =
        (XMLElement)xsdDoc.createElementNS(
            "http://www.w3.org/2001/XMLSchema", "xsd:schema");
      xsdeRoot.setAttribute("targetNamespace", newElemNS);
      xsdeRoot.setAttribute("xmlns", newElemNS);
      xsdeRoot.setAttribute("elementFormDefault","qualified");
      xsdeRoot.setAttribute("version", "1.0.0");

      // ns1 is declared through the XML namespace URI, so it becomes a real prefix binding on the
      // root rather than an ordinary attribute. That is what lets "ns1:" + elemName resolve to
      // newElemNS.
      xsdeRoot.setAttributeNS("http://www.w3.org/2000/xmlns/",
          "xmlns:ns1", newElemNS);

      // Include the parent schema
      XMLElement xsdeInclude =
        (XMLElement)xsdDoc.createElement("xsd:include");
      xsdeInclude.setAttribute("namespace", newElemNS);

      xsdeInclude.setAttribute("schemaLocation",
          schemaLocation + "?xmlTypeId="+ xmlTypeID);
      xsdeRoot.appendChild(xsdeInclude);

      // Create a dummy complextype, whose sequence only has one element:
      // the referenced global element.
      XMLElement xsdeComplexType =
        (XMLElement)xsdDoc.createElement("xsd:complexType");
      xsdeComplexType.setAttribute("name", newElemName + "TYPE");
      xsdeRoot.appendChild(xsdeComplexType);

      // Create sequence
      XMLElement xsdeSequence =
        (XMLElement)xsdDoc.createElement("xsd:sequence");
      xsdeComplexType.appendChild(xsdeSequence);

      // Create element
      XMLElement xsdeElement =
        (XMLElement)xsdDoc.createElement("xsd:element");
      xsdeElement.setAttribute("ref", "ns1:" + elemName);
      xsdeSequence.appendChild(xsdeElement);

      // Add to xsdRoot to xsdDoc
      xsdDoc.appendChild(xsdeRoot);
      return xsdDoc;
    }
    // case 3: xmlTypeSchema has a targetNamespace, and it is different from
    // newElemNS
    else {
      // Here the element lives in another namespace, so the source schema is brought in with
      // xsd:import, whose namespace attribute names srcNSUrl. An include would require the two
      // target namespaces to match.
      XMLDocument xsdDoc = new XMLDocument();
      XMLElement xsdeRoot =
        (XMLElement)xsdDoc.createElementNS(
            "http://www.w3.org/2001/XMLSchema", "xsd:schema");
      xsdeRoot.setAttribute("targetNamespace", newElemNS);
      xsdeRoot.setAttribute("xmlns", newElemNS);
      xsdeRoot.setAttribute("elementFormDefault","qualified");
      xsdeRoot.setAttribute("version", "1.0.0");

      xsdeRoot.setAttributeNS("http://www.w3.org/2000/xmlns/",
          "xmlns:ns1", newElemNS);

      // ns2 is bound to srcNSUrl so that the ref "ns2:" + elemName names the imported global
      // element in its own namespace.
      xsdeRoot.setAttributeNS("http://www.w3.org/2000/xmlns/",
          "xmlns:ns2", srcNSUrl);

      // Import the parent schema
      XMLElement xsdeImport =
        (XMLElement)xsdDoc.createElement("xsd:import");
      xsdeImport.setAttribute("namespace", srcNSUrl);

      xsdeImport.setAttribute("schemaLocation",
          schemaLocation + "?xmlTypeId="+ xmlTypeID);
      xsdeRoot.appendChild(xsdeImport);

      // Create a dummy complextype, whose sequence only has one element:
      // the referenced global element.
      XMLElement xsdeComplexType =
        (XMLElement)xsdDoc.createElement("xsd:complexType");
      xsdeComplexType.setAttribute("name", newElemName + "TYPE");
      xsdeRoot.appendChild(xsdeComplexType);

      // Create sequence
      XMLElement xsdeSequence =
        (XMLElement)xsdDoc.createElement("xsd:sequence");
      xsdeComplexType.appendChild(xsdeSequence);

      // Create element
      XMLElement xsdeElement =
        (XMLElement)xsdDoc.createElement("xsd:element");
      xsdeElement.setAttribute("ref", "ns2:" + elemName);

      xsdeSequence.appendChild(xsdeElement);

      // Add to xsdRoot to xsdDoc
      xsdDoc.appendChild(xsdeRoot);
      return xsdDoc;
    }
  }

  /** A helper method to create a URL object for the parameter path. If the
   *  parameter filePath is a URL, then this method just returns the URL
   *   object. If it is a regular file path, then this method 
   *  returns a file based URL.
   * @param filePath: the file path of the URL, which can be either a regular
   *   file path, or a URL
   * @return the URL object pointing to the parameter path.
   */
  static URL createURL(String filePath) {
    // The string is first tried as a URL. Only a MalformedURLException, such as for "data/a.xml"
    // with no scheme, sends it to the file branch, so strings that already carry a scheme come
    // back unchanged.
    URL url = null;
    try {
      url = new URL(filePath);
    }
    catch(MalformedURLException mue) {
      // The argument is not a URL. It may be a file path.
      File file = new File(filePath);
      try {
        // getAbsolutePath resolves a relative path against the JVM working directory, so
        // "data/a.xml" becomes an absolute path before the URL is formed.
        String path = file.getAbsolutePath();
        String fileSeparator = System.getProperty("file.separator");
        // handle platforms which use char as fileSeparator
        if (fileSeparator.length() == 1){
          char sep = fileSeparator.charAt(0);
          if (sep != '/')
            path = path.replace(sep, '/');
          if (path.charAt(0) != '/')
            path = '/' + path;
        }

        String urlPath = "file://" + path;
        url = new URL(urlPath);
      }
      catch(MalformedURLException mue1) {
        logger.log(Level.FINEST, "Cannot create url for: {0}", filePath);
        // If even the file URL cannot be built, the JVM exits with status 0 here, so this method
        // never returns null to a caller.
        System.exit(0);
      }
    }
    return url;
  }

  /**
   * Command-line driver. args[0] picks the feature type to publish, and args[1] is either the
   * literal "xml" or a schema document location. args[2] is a second document location, and an
   * optional args[3] equal to "drop" makes the branches that check it drop instead of publish.
   * args[0] and args[1] must always be present. args[2] is read whenever args[1] is not "xml", and
   * in every document-based branch.
   */
  public static void main(String[] args){
    try{
      // alias holds args[3] only when four or more arguments are given, so branches must test it
      // for null before comparing.
      String alias = null;
      if(args.length > 3){
        alias = args[3];
      }

      DriverManager.registerDriver(new OracleDriver());

      // The JDBC URL comes from the system property wfsadmin.url, with a local default. User and
      // password are passed as empty strings.
      OracleConnection conn = (OracleConnection)DriverManager.getConnection(
          System.getProperty("wfsadmin.url", "jdbc:oracle:thin:@localhost:1521/spatial"), "", "");

      XMLType xmlType = null;
      XMLType xmlTypeVersioned = null;

      // create non-schema based XMLType, from input documents
      if (args[1] == null || !args[1].equals("xml")) {
        URL docURL = createURL(args[1]);
        URL docURLVersioned = createURL(args[2]);
        xmlType = XMLType.createXML(conn, docURL.openStream());
        xmlTypeVersioned = XMLType.createXML(conn, docURLVersioned.openStream());
      }
      // One two-dimensional metadata object, shared by reference by every branch that builds a
      // metaInfoList. Dimension 0 is named Longitude and spans -180..180. Dimension 1 is named
      // Latitude and spans -90..90. Both have tolerance 10.
      GeomMetaInfo gMetaInfo = new GeomMetaInfo();
      gMetaInfo.setDimName(0, "Longitude");
      gMetaInfo.setDimName(1, "Latitude");
      gMetaInfo.setLB(0, -180.0);
      gMetaInfo.setLB(1, -90.0);
      gMetaInfo.setUB(0, 180.0);
      gMetaInfo.setUB(1, 90.0);
      gMetaInfo.setTolerance(0, 10.0);
      gMetaInfo.setTolerance(1, 10.0);
      gMetaInfo.setSRID(8307);
      // Branches are tested in order and the first match wins. The dir_ names need an exact match,
      // and indexOf(...) > -1 accepts the word anywhere in the argument. The geometry branches
      // require indexOf(...) == 0, so "MPoints" skips the Points branch because "Points" is found
      // at index 1. An argument matching nothing reaches the final else, which publishes the
      // namespaced ROADS type.
      if(args[0].equals("dir_doc_trg_demo")){
        // In this branch the ROADS/PATH list fills the argument slot that other calls give to
        // geomPaths. The five single-step paths fill the slot that the later calls label indexes.
        ArrayList featureTypeXPaths = new ArrayList();
        Path p = new Path();
        PathElement pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "ROADS");
        p.add(pe);

        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "PATH");
        p.add(pe);
        PathInfo pi = new PathInfo();
        pi.addPath(p);
        featureTypeXPaths.add(pi);

        // Left empty. It occupies the slot that the later calls label indexed dates.
        ArrayList indexPathTypes = new ArrayList();
        // Each entry is one PathInfo with a single one-step path: ID, NUM_LANES, SURF_TYPE, PATH,
        // COMPATTR. In the default branch, by contrast, the same names sit under a ROADS root
        // step.
        ArrayList indexPaths =  new ArrayList();
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "ID");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        indexPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "NUM_LANES");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        indexPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "SURF_TYPE");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        indexPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "PATH");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        indexPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "COMPATTR");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        indexPaths.add(pi);

        // The fifteen-argument overload, called with a null in the fifth position and no metadata
        // list.
        PublishFeatureType.publishFeatureType(conn,
            xmlType,
            xmlTypeVersioned,
            new ArrayList<String>(),
            null,
            null, null,
            "http://www.myserver.com/myns",
            "ROADS",
            featureTypeXPaths,
            indexPaths,
            indexPathTypes,
            null, null, null);
        // Every publishing branch ends with these two grants for wfs_user. The second must name
        // exactly the namespace and type name used when publishing, because those two strings are
        // all the procedure receives to identify the type.
        grantMDAccessToUser(conn, "wfs_user");
        grantFeatureTypeToUser(conn, "http://www.myserver.com/myns", "ROADS", "wfs_user");
      }
      else if(args[0].equals("dir_os_roads_demo")){
        // With "drop" as args[3], this branch only drops the type and grants nothing. The XMLType
        // step above has still run and opened args[1] and args[2], unless args[1] was "xml".
        if((alias != null) && (alias.equals("drop"))){
          dropFeatureType(conn, "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb", "Road");
        }
        else {
          // args[1] equal to "xml" selects document-based publishing. The document at args[2] is
          // read as one XMLType and passed to the two-argument publishFeatureType, so the paths
          // and metadata built below are not used on that route.
          boolean isDocBased = false;
          if(args[1] != null && args[1].equals("xml")) {
            isDocBased = true;
          }
          // One metadata entry, matching the single geometry path built next.
          ArrayList metaInfoList = new ArrayList();
          metaInfoList.add(gMetaInfo);
          // The geometry is taken from the boundedBy child of Road. The list holds one PathInfo
          // with one two-step path.
          ArrayList geomPaths = new ArrayList();
          Path p = new Path();
          PathElement pe = new PathElement();
          pe.set("http://www.ordnancesurvey.co.uk/xml/namespaces/osgb", "Road");
          p.add(pe);
          pe = new PathElement();
          pe.set("http://www.ordnancesurvey.co.uk/xml/namespaces/osgb", "boundedBy");
          p.add(pe);
          PathInfo pi = new PathInfo();
          pi.addPath(p);
          geomPaths.add(pi);

          if(!isDocBased) {
            PublishFeatureType.publishFeatureType(conn,
                xmlType,
                xmlTypeVersioned,
                new ArrayList<String>(),
                null,
                "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb",
                "roadMember",
                "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb",
                "Road",
                geomPaths,
                new ArrayList<PathInfo>(), // indexes
                new ArrayList<PathInfo>(), // indexed dates
                metaInfoList,
                "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb",
                "myns");
          } else {
            // createXML reads the stream before it is closed here. publishFeatureType receives the
            // XMLType, not the stream.
            InputStream xmlDocIS = createURL(args[2]).openStream();
            XMLType xmlDoc = XMLType.createXML(conn, xmlDocIS);
            xmlDocIS.close();
            PublishFeatureType.publishFeatureType(conn, xmlDoc);
          }
          grantMDAccessToUser(conn, "wfs_user");
          grantFeatureTypeToUser(conn, "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb", "Road", "wfs_user");
        }
      }
      else if(args[0].equals("dir_os_roads_demo_fc")){
        // Same paths and metadata as dir_os_roads_demo. Only the non-document call differs: it
        // uses the twenty-five-argument overload, which additionally passes three booleans,
        // several nulls, and a second namespace with a collection element name.
        if((alias != null) && (alias.equals("drop"))){
          dropFeatureType(conn, "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb", "Road");
        }
        else {
          boolean isDocBased = false;
          if(args[1] != null && args[1].equals("xml")) {
            isDocBased = true;
          }
          ArrayList metaInfoList = new ArrayList();
          metaInfoList.add(gMetaInfo);
          ArrayList geomPaths = new ArrayList();
          Path p = new Path();
          PathElement pe = new PathElement();
          pe.set("http://www.ordnancesurvey.co.uk/xml/namespaces/osgb", "Road");
          p.add(pe);
          pe = new PathElement();
          pe.set("http://www.ordnancesurvey.co.uk/xml/namespaces/osgb", "boundedBy");
          p.add(pe);
          PathInfo pi = new PathInfo();
          pi.addPath(p);
          geomPaths.add(pi);

          if(!isDocBased) {
            PublishFeatureType.publishFeatureType(conn,
                xmlType,
                xmlTypeVersioned,
                new ArrayList<String>(),
                null,
                "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb",
                "roadMember",
                "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb",
                "Road",
                geomPaths,
                new ArrayList<PathInfo>(), // indexes
                new ArrayList<PathInfo>(), // indexed dates
                metaInfoList,
                "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb",
                "myns",
                null,
                true,
                true,
                null, null, null,
                false,
                "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb",
                "OSGB_FeatureCollection",
                false);
          } else {
            InputStream xmlDocIS = createURL(args[2]).openStream();
            XMLType xmlDoc = XMLType.createXML(conn, xmlDocIS);
            xmlDocIS.close();
            PublishFeatureType.publishFeatureType(conn, xmlDoc);
          }
          grantMDAccessToUser(conn, "wfs_user");
          grantFeatureTypeToUser(conn, "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb", "Road", "wfs_user");
        }
      }
      else if(args[0].equals("dir_os_roads_pr_demo")){
        // This feature type carries two subsectionPoint geometries. The single geometry PathInfo
        // is marked with setNumOfOccurrences(2), and metaInfoList holds the same GeomMetaInfo
        // twice to match that count.
        if( (alias != null) && (alias.equals("drop")) ) {
          dropFeatureType(conn,
              "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb",
              "RoadPartialRouteInformation");
        }
        else {
          boolean isDocBased = false;
          if(args[1] != null && args[1].equals("xml")) {
            isDocBased = true;
          }

          ArrayList metaInfoList = new ArrayList();
          metaInfoList.add(gMetaInfo);
          metaInfoList.add(gMetaInfo);
          ArrayList geomPaths = new ArrayList();
          Path p = new Path();
          PathElement pe = new PathElement();
          pe.set("http://www.ordnancesurvey.co.uk/xml/namespaces/osgb", "RoadPartialRouteInformation");
          p.add(pe);
          pe = new PathElement();
          pe.set("http://www.ordnancesurvey.co.uk/xml/namespaces/osgb", "subsectionPoint");
          p.add(pe);
          PathInfo pi = new PathInfo();
          pi.addPath(p);
          pi.setNumOfOccurrences(2);
          geomPaths.add(pi);

          if(!isDocBased) {
            PublishFeatureType.publishFeatureType(conn,
                xmlType,
                xmlTypeVersioned,
                new ArrayList<String>(),
                null,
                "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb",
                "roadInformationMember",
                "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb",
                "RoadPartialRouteInformation",
                geomPaths,
                new ArrayList<PathInfo>(), // indexes
                new ArrayList<PathInfo>(), // indexed dates
                metaInfoList,
                "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb",
                "osgb");
          }
          else {
            InputStream xmlDocIS = createURL(args[2]).openStream();
            XMLType xmlDoc = XMLType.createXML(conn, xmlDocIS);
            xmlDocIS.close();
            PublishFeatureType.publishFeatureType(conn, xmlDoc);
          }

          grantMDAccessToUser(conn, "wfs_user");
          grantFeatureTypeToUser(conn,
              "http://www.ordnancesurvey.co.uk/xml/namespaces/osgb",
              "RoadPartialRouteInformation", "wfs_user");
        }
      }
      else if(args[0].equals("dir_docts_demo")){
        // Namespaced ROADS type with two typed date paths and two unique-constraint paths. As in
        // the first branch, the five one-step paths go in the position right after geomPaths.
        if((alias != null) && (alias.equals("drop"))){
          dropFeatureType(conn, "http://www.myserver.com/myns", "ROADS");
        }	else {
          boolean isDocBased = false;
          if(args[1] != null && args[1].equals("xml")) {
            isDocBased = true;
          }

          ArrayList metaInfoList = new ArrayList();
          metaInfoList.add(gMetaInfo);
          ArrayList geomPaths = new ArrayList();
          Path p = new Path();
          PathElement pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "ROADS");
          p.add(pe);
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "PATH");
          p.add(pe);
          PathInfo pi = new PathInfo();
          pi.addPath(p);
          geomPaths.add(pi);

          ArrayList featureTypeXPaths = new ArrayList();
          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "ID");
          p.add(pe);
          pi = new PathInfo();
          pi.addPath(p);
          featureTypeXPaths.add(pi);

          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "NUM_LANES");
          p.add(pe);
          pi = new PathInfo();
          pi.addPath(p);
          featureTypeXPaths.add(pi);

          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "SURF_TYPE");
          p.add(pe);
          pi = new PathInfo();
          pi.addPath(p);
          featureTypeXPaths.add(pi);

          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "PATH");
          p.add(pe);
          pi = new PathInfo();
          pi.addPath(p);
          featureTypeXPaths.add(pi);

          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "COMPATTR");
          p.add(pe);
          pi = new PathInfo();
          pi.addPath(p);
          featureTypeXPaths.add(pi);

          // Each date PathInfo gets its type through addPathType. Here both T_DATE and T_TS are
          // declared "dateTime".
          ArrayList indexedDateElemPathInfo = new ArrayList();

          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "ROADS");
          p.add(pe);
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "T_DATE");
          p.add(pe);
          pi = new PathInfo();
          pi.addPath(p);
          pi.addPathType("dateTime");
          indexedDateElemPathInfo.add(pi);

          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "ROADS");
          p.add(pe);
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "T_TS");
          p.add(pe);
          pi = new PathInfo();
          pi.addPath(p);
          pi.addPathType("dateTime");
          indexedDateElemPathInfo.add(pi);

          // Two-step paths under ROADS. They are passed right after the two booleans, the position
          // the default branch fills with indexPaths.
          ArrayList uniqueConstraintPaths = new ArrayList();
          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "ROADS");
          p.add(pe);
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "ID");
          p.add(pe);
          pi = new PathInfo();
          pi.addPath(p);
          uniqueConstraintPaths.add(pi);

          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "ROADS");
          p.add(pe);
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "NUM_LANES");
          p.add(pe);
          pi = new PathInfo();
          pi.addPath(p);
          uniqueConstraintPaths.add(pi);

          if(!isDocBased) {
            PublishFeatureType.publishFeatureType(conn,
                xmlType,
                xmlTypeVersioned,
                new ArrayList<String>(),
                null,
                null, null,
                "http://www.myserver.com/myns",
                "ROADS",
                geomPaths,
                featureTypeXPaths,
                indexedDateElemPathInfo,
                metaInfoList,
                null, null, null,
                true,
                true,
                uniqueConstraintPaths,
                null,
                null,
                false);
          }
          else {
            InputStream xmlDocIS = createURL(args[2]).openStream();
            XMLType xmlDoc = XMLType.createXML(conn, xmlDocIS);
            xmlDocIS.close();
            PublishFeatureType.publishFeatureType(conn, xmlDoc);
          }

          grantMDAccessToUser(conn, "wfs_user");
          grantFeatureTypeToUser(conn, "http://www.myserver.com/myns", "ROADS", "wfs_user");
        }
      }
      else if(args[0].equals("dir_docts_choice_demo")){
        // Identical to dir_docts_demo except for the geometry PathInfo built first.
        if((alias != null) && (alias.equals("drop"))){
          dropFeatureType(conn, "http://www.myserver.com/myns", "ROADS");
        }
        else{
          boolean isDocBased = false;
          if(args[1] != null && args[1].equals("xml")) {
            isDocBased = true;
          }

          ArrayList metaInfoList = new ArrayList();
          metaInfoList.add(gMetaInfo);
          ArrayList geomPaths = new ArrayList();
          // one geometry path info with three alternative paths
          Path p = new Path();
          PathElement pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "ROADS");
          p.add(pe);
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "PATH");
          p.add(pe);
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "PATH1");
          p.add(pe);
          PathInfo pi = new PathInfo();
          pi.addPath(p);

          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "ROADS");
          p.add(pe);
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "PATH");
          p.add(pe);
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "PATH2");
          p.add(pe);
          pi.addPath(p);

          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "ROADS");
          p.add(pe);
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "PATH");
          p.add(pe);
          pi.addPath(p);
          // The type flag is set once, after all three alternatives have been added, on the
          // PathInfo that holds them rather than on each path.
          pi.addPathInfoType(1);
          geomPaths.add(pi);

          ArrayList featureTypeXPaths = new ArrayList();
          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "ID");
          p.add(pe);
          pi = new PathInfo();
          pi.addPath(p);
          featureTypeXPaths.add(pi);

          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "NUM_LANES");
          p.add(pe);
          pi = new PathInfo();
          pi.addPath(p);
          featureTypeXPaths.add(pi);

          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "SURF_TYPE");
          p.add(pe);
          pi = new PathInfo();
          pi.addPath(p);
          featureTypeXPaths.add(pi);

          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "PATH");
          p.add(pe);
          pi = new PathInfo();
          pi.addPath(p);
          featureTypeXPaths.add(pi);

          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "COMPATTR");
          p.add(pe);
          pi = new PathInfo();
          pi.addPath(p);
          featureTypeXPaths.add(pi);

          ArrayList indexedDateElemPathInfo = new ArrayList();

          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "ROADS");
          p.add(pe);
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "T_DATE");
          p.add(pe);
          pi = new PathInfo();
          pi.addPath(p);
          pi.addPathType("dateTime");
          indexedDateElemPathInfo.add(pi);

          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "ROADS");
          p.add(pe);
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "T_TS");
          p.add(pe);
          pi = new PathInfo();
          pi.addPath(p);
          pi.addPathType("dateTime");
          indexedDateElemPathInfo.add(pi);

          ArrayList uniqueConstraintPaths = new ArrayList();
          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "ROADS");
          p.add(pe);
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "ID");
          p.add(pe);
          pi = new PathInfo();
          pi.addPath(p);
          uniqueConstraintPaths.add(pi);

          p = new Path();
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "ROADS");
          p.add(pe);
          pe = new PathElement();
          pe.set("http://www.myserver.com/myns", "NUM_LANES");
          p.add(pe);
          pi = new PathInfo();
          pi.addPath(p);
          uniqueConstraintPaths.add(pi);

          if(!isDocBased) {
            PublishFeatureType.publishFeatureType(conn,
                xmlType,
                xmlTypeVersioned,
                new ArrayList<String>(),
                null,
                null, null,
                "http://www.myserver.com/myns",
                "ROADS",
                geomPaths,
                featureTypeXPaths,
                indexedDateElemPathInfo,
                metaInfoList,
                null, null, null,
                true,
                true,
                uniqueConstraintPaths,
                null,
                null,
                false);
          }
          else {
            InputStream xmlDocIS = createURL(args[2]).openStream();
            XMLType xmlDoc = XMLType.createXML(conn, xmlDocIS);
            xmlDocIS.close();
            PublishFeatureType.publishFeatureType(conn, xmlDoc);
          }

          grantMDAccessToUser(conn, "wfs_user");
          grantFeatureTypeToUser(conn, "http://www.myserver.com/myns", "ROADS", "wfs_user");
        }
      }
      else if(args[0].indexOf("doc_nns") > -1){
        boolean isDocBased = false;
        if(args[1] != null && args[1].equals("xml")) {
          isDocBased = true;
        }

        ArrayList metaInfoList = new ArrayList();
        metaInfoList.add(gMetaInfo);
        ArrayList geomPaths = new ArrayList();
        Path p = new Path();
        PathElement pe = new PathElement();
        pe.set("null", "ROADS");
        p.add(pe);
        pe = new PathElement();
        pe.set("null", "PATH");
        p.add(pe);
        PathInfo pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        ArrayList featureTypeXPaths = new ArrayList();
        p = new Path();
        pe = new PathElement();
        pe.set("null", "ID");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        featureTypeXPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("null", "NUM_LANES");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        featureTypeXPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("null", "SURF_TYPE");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        featureTypeXPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("null", "PATH");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        featureTypeXPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("null", "COMPATTR");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        featureTypeXPaths.add(pi);

        // Unlike featureTypeXPaths, these index paths start at the ROADS root step. A leading '@'
        // on a step name, as in @Attr2, is the attribute marker that the XMLTable generators in
        // this class test for.
        ArrayList indexPaths = new ArrayList();

        p = new Path();
        pe = new PathElement();
        pe.set("null", "ROADS");
        p.add(pe);
        pe = new PathElement();
        pe.set("null", "ID");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        indexPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("null", "ROADS");
        p.add(pe);
        pe = new PathElement();
        pe.set("null", "NUM_LANES");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        indexPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("null", "ROADS");
        p.add(pe);
        pe = new PathElement();
        pe.set("null", "@Attr2");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        indexPaths.add(pi);

        ArrayList uniqueConstraintPaths = new ArrayList();
        p = new Path();
        pe = new PathElement();
        pe.set(WFSConstants.NULL, "ROADS");
        p.add(pe);
        pe = new PathElement();
        pe.set(WFSConstants.NULL, "NUM_LANES");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set(WFSConstants.NULL, "ROADS");
        p.add(pe);
        pe = new PathElement();
        pe.set(WFSConstants.NULL, "SURF_TYPE");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        // index column types: sql type, length, index type
        ArrayList uniqueConsAttrBasedConstraints = new ArrayList();
        // Both triples use index type "1", which equals BTREE. NUMBER has an empty length, so the
        // XMLTable generator writes a bare NUMBER column, while VARCHAR2 becomes varchar2(4000).
        String[] numberType = {"NUMBER", "", "1"};
        uniqueConsAttrBasedConstraints.add(numberType);
        String[] varcharType = {"VARCHAR2", "4000", "1"};
        uniqueConsAttrBasedConstraints.add(varcharType);

        if(!isDocBased) {
          // The twenty-two-argument overload. featureTypeXPaths goes in the slot the OS-roads
          // calls label indexes, and indexPaths, uniqueConstraintPaths and the type triples follow
          // the two booleans.
          PublishFeatureType.publishFeatureType(conn,
              xmlType,
              xmlTypeVersioned,
              new ArrayList<String>(),
              null,
              null, null,
              "null",
              "ROADS",
              geomPaths,
              featureTypeXPaths,
              new ArrayList<PathInfo>(),
              metaInfoList,
              null, null, null,
              true,
              true,
              indexPaths,
              uniqueConstraintPaths,
              uniqueConsAttrBasedConstraints,
              true);
        }
        else {
          InputStream xmlDocIS = createURL(args[2]).openStream();
          XMLType xmlDoc = XMLType.createXML(conn, xmlDocIS);
          xmlDocIS.close();
          PublishFeatureType.publishFeatureType(conn, xmlDoc);
        }

        grantMDAccessToUser(conn, "wfs_user");
        grantFeatureTypeToUser(conn, "null", "ROADS", "wfs_user");
      }
      else if(args[0].indexOf("Fifteen") > -1){
        // The Fifteen, Seven, Other, Deletes, Inserts, Updates, Locks and Nulls branches share one
        // pattern. Geometry comes from boundedBy and pointProperty under the feature element, and
        // a primary spatial path string comes from Path.getValue. A unique-path list fills the
        // slot the OS-roads calls label indexes. The call is the sixteen-argument overload, whose
        // last argument names the schema file dataFeatures.xsd.
        ArrayList geomPaths = new ArrayList();
        Path p = new Path();
        PathElement pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Fifteen");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "boundedBy");
        p.add(pe);
        PathInfo pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Fifteen");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        ArrayList uniqueConstraintPaths = new ArrayList();
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "boundedBy");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        // construct primarySpatialPath
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Fifteen");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);
        logger.finest("before primarySpatialPath : " );
        // getValue turns the two-step path into the single string passed as the primary spatial
        // path. Here it is the pointProperty geometry, the second entry in geomPaths.
        String primarySpatialPath = p.getValue();
        logger.finest("primarySpatialPath : " + primarySpatialPath);

        PublishFeatureType.publishFeatureType(conn,
            xmlType,
            xmlTypeVersioned,
            new ArrayList<String>(),
            primarySpatialPath,
            null, null,
            "http://www.opengis.net/cite/data",
            "Fifteen",
            geomPaths,
            uniqueConstraintPaths,
            new ArrayList<PathInfo>(),
            null, null, null,
            "dataFeatures.xsd");

        grantMDAccessToUser(conn, "wfs_user");
        grantFeatureTypeToUser(conn, "http://www.opengis.net/cite/data", "Fifteen", "wfs_user");
      }
      else if(args[0].indexOf("Seven") > -1){
        // Same construction as the Fifteen branch, with Seven as the feature element.
        ArrayList geomPaths = new ArrayList();
        Path p = new Path();
        PathElement pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Seven");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "boundedBy");
        p.add(pe);
        PathInfo pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Seven");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        ArrayList uniqueConstraintPaths = new ArrayList();
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "boundedBy");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        // construct primarySpatialPath
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Seven");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);
        logger.finest("before primarySpatialPath : " );
        String primarySpatialPath = p.getValue();
        logger.log(Level.FINEST, "primarySpatialPath : {0}", primarySpatialPath);

        PublishFeatureType.publishFeatureType(conn,
            xmlType,
            xmlTypeVersioned,
            new ArrayList<String>(),
            primarySpatialPath,
            null, null,
            "http://www.opengis.net/cite/data",
            "Seven",
            geomPaths,
            uniqueConstraintPaths,
            new ArrayList<PathInfo>(),
            null, null, null,
            "dataFeatures.xsd");

        grantMDAccessToUser(conn, "wfs_user");
        grantFeatureTypeToUser(conn, "http://www.opengis.net/cite/data", "Seven", "wfs_user");
      }
      else if(args[0].indexOf("Other") > -1){
        // Differs from Fifteen in three ways. The primary spatial path is boundedBy, the second
        // unique path is the string1 step, and one date path, Other/dates typed "date", is passed.
        ArrayList geomPaths = new ArrayList();
        Path p = new Path();
        PathElement pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Other");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "boundedBy");
        p.add(pe);
        PathInfo pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Other");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        ArrayList uniqueConstraintPaths = new ArrayList();
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "boundedBy");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "string1");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        // construct primarySpatialPath
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Other");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "boundedBy");
        p.add(pe);

        logger.finest("before primarySpatialPath : " );
        String primarySpatialPath = p.getValue();
        logger.log(Level.FINEST, "primarySpatialPath : {0}", primarySpatialPath);

        // construct indexedDateElemPathInfo
        ArrayList indexedDateElemPathInfo = new ArrayList();
        Path dtPath = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Other");
        dtPath.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "dates");
        dtPath.add(pe);
        PathInfo indexedDatePathInfo = new PathInfo();
        indexedDatePathInfo.addPath(dtPath);

        indexedDatePathInfo.addPathType("date");
        indexedDateElemPathInfo.add(indexedDatePathInfo);

        PublishFeatureType.publishFeatureType(conn,
            xmlType,
            xmlTypeVersioned,
            new ArrayList<String>(),
            primarySpatialPath,
            null, null,
            "http://www.opengis.net/cite/data",
            "Other",
            geomPaths,
            uniqueConstraintPaths,
            indexedDateElemPathInfo, // dates
            null, null, null,
            "dataFeatures.xsd");

        grantMDAccessToUser(conn, "wfs_user");
        grantFeatureTypeToUser(conn, "http://www.opengis.net/cite/data", "Other", "wfs_user");
      }
      else if(args[0].indexOf("Deletes") > -1){
        // Deletes, Inserts, Updates and Locks also pass docIdPaths. It is a list holding one
        // string, the value of the path feature/id, placed in the argument that other branches
        // fill with an empty list.
        ArrayList geomPaths = new ArrayList();
        Path p = new Path();
        PathElement pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Deletes");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "boundedBy");
        p.add(pe);
        PathInfo pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Deletes");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        ArrayList uniqueConstraintPaths = new ArrayList();
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "boundedBy");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "id");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "pointProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        // construct primarySpatialPath
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Deletes");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);

        logger.finest("before primarySpatialPath : " );
        String primarySpatialPath = p.getValue();
        logger.log(Level.FINEST, "primarySpatialPath : {0}", primarySpatialPath);

        // docIdPaths
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Deletes");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "id");
        p.add(pe);
        logger.finest("before docIdPaths: " );
        ArrayList docIdPaths = new ArrayList();
        // Only the string form from getValue is stored, not the Path object. The list's elements
        // are therefore Strings, like the empty ArrayList<String> used elsewhere.
        docIdPaths.add(p.getValue());
        PublishFeatureType.publishFeatureType(conn,
            xmlType,
            xmlTypeVersioned,
            docIdPaths,
            primarySpatialPath,
            null, null,
            "http://www.opengis.net/cite/data",
            "Deletes",
            geomPaths,
            uniqueConstraintPaths,
            new ArrayList<PathInfo>(),
            null, null, null,
            "dataFeatures.xsd");

        grantMDAccessToUser(conn, "wfs_user");
        grantFeatureTypeToUser(conn, "http://www.opengis.net/cite/data", "Deletes", "wfs_user");
      }
      else if(args[0].indexOf("Inserts") > -1){
        // Same construction as Deletes, with Inserts as the feature element.
        ArrayList geomPaths = new ArrayList();
        Path p = new Path();
        PathElement pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Inserts");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "boundedBy");
        p.add(pe);
        PathInfo pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Inserts");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        ArrayList uniqueConstraintPaths = new ArrayList();
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "boundedBy");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "id");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "pointProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        // construct primarySpatialPath
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Inserts");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);

        logger.finest("before primarySpatialPath : " );
        String primarySpatialPath = p.getValue();
        logger.finest("primarySpatialPath : " + primarySpatialPath);

        // docIdPaths
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Inserts");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "id");
        p.add(pe);
        logger.finest("before docIdPaths: " );
        ArrayList docIdPaths = new ArrayList();
        docIdPaths.add(p.getValue());
        PublishFeatureType.publishFeatureType(conn,
            xmlType,
            xmlTypeVersioned,
            docIdPaths,
            primarySpatialPath,
            null, null,
            "http://www.opengis.net/cite/data",
            "Inserts",
            geomPaths,
            uniqueConstraintPaths,
            new ArrayList<PathInfo>(),
            null, null, null,
            "dataFeatures.xsd");
        grantMDAccessToUser(conn, "wfs_user");
        grantFeatureTypeToUser(conn, "http://www.opengis.net/cite/data", "Inserts", "wfs_user");
      }
      else if(args[0].indexOf("Updates") > -1){
        // Same construction as Deletes, with Updates as the feature element.
        ArrayList geomPaths = new ArrayList();
        Path p = new Path();
        PathElement pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Updates");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "boundedBy");
        p.add(pe);
        PathInfo pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Updates");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        ArrayList uniqueConstraintPaths = new ArrayList();
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "boundedBy");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "id");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "pointProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        // construct primarySpatialPath
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Updates");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);

        logger.finest("before primarySpatialPath : " );
        String primarySpatialPath = p.getValue();
        logger.log(Level.FINEST, "primarySpatialPath : {0}", primarySpatialPath);

        // docIdPaths
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Updates");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "id");
        p.add(pe);
        logger.finest("before docIdPaths: " );
        ArrayList docIdPaths = new ArrayList();
        docIdPaths.add(p.getValue());
        PublishFeatureType.publishFeatureType(conn,
            xmlType,
            xmlTypeVersioned,
            docIdPaths,
            primarySpatialPath,
            null, null,
            "http://www.opengis.net/cite/data",
            "Updates",
            geomPaths,
            uniqueConstraintPaths,
            new ArrayList<PathInfo>(),
            null, null, null,
            "dataFeatures.xsd");
        grantMDAccessToUser(conn, "wfs_user");
        grantFeatureTypeToUser(conn, "http://www.opengis.net/cite/data", "Updates", "wfs_user");
      }
      else if(args[0].indexOf("Complex") > -1){
        // Two geometry paths, and no unique paths, primary path or docIdPaths. The schema file is
        // complexFeatures.xsd, in its own namespace.
        ArrayList geomPaths = new ArrayList();
        Path p = new Path();
        PathElement pe = new PathElement();
        pe.set("http://www.opengis.net/cite/complex", "Complex");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "boundedBy");
        p.add(pe);
        PathInfo pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/complex", "Complex");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        PublishFeatureType.publishFeatureType(conn,
            xmlType,
            xmlTypeVersioned,
            new ArrayList<String>(),
            null,
            null, null,
            "http://www.opengis.net/cite/complex",
            "Complex",
            geomPaths,
            new ArrayList<PathInfo>(),
            new ArrayList<PathInfo>(),
            null, null, null,
            "complexFeatures.xsd");

        grantMDAccessToUser(conn, "wfs_user");
        grantFeatureTypeToUser(conn, "http://www.opengis.net/cite/complex", "Complex", "wfs_user");
      }
      else if(args[0].indexOf("Points") == 0){
        // Points, Lines, Polygons, MPoints, MLines and MPolygons follow one pattern. Each
        // publishes one geometry path under its own element, passes docIdPaths with the feature's
        // id step and a null primary spatial path, and names geometryFeatures.xsd.
        ArrayList geomPaths = new ArrayList();
        Path p = new Path();
        PathElement pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "Points");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);
        PathInfo pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        ArrayList uniqueConstraintPaths = new ArrayList();
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "id");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        // docIdPaths
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "Points");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "id");
        p.add(pe);
        logger.finest("before docIdPaths: " );
        ArrayList docIdPaths = new ArrayList();
        docIdPaths.add(p.getValue());

        PublishFeatureType.publishFeatureType(conn,
            xmlType,
            xmlTypeVersioned,
            docIdPaths,
            null,
            null, null,
            "http://www.opengis.net/cite/geometry",
            "Points",
            geomPaths,
            uniqueConstraintPaths,
            new ArrayList<PathInfo>(),
            null, null, null,
            "geometryFeatures.xsd");

        grantMDAccessToUser(conn, "wfs_user");
        grantFeatureTypeToUser(conn, "http://www.opengis.net/cite/geometry", "Points", "wfs_user");
      }
      else if(args[0].indexOf("Lines") == 0){
        // Same construction as Points, with the geometry read from lineStringProperty.
        ArrayList geomPaths = new ArrayList();
        Path p = new Path();
        PathElement pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "Lines");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "lineStringProperty");
        p.add(pe);
        PathInfo pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        ArrayList uniqueConstraintPaths = new ArrayList();
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "lineStringProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "id");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        // docIdPaths
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "Lines");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "id");
        p.add(pe);
        logger.finest("before docIdPaths: " );
        ArrayList docIdPaths = new ArrayList();
        docIdPaths.add(p.getValue());

        PublishFeatureType.publishFeatureType(conn,
            xmlType,
            xmlTypeVersioned,
            docIdPaths,
            null,
            null,null,
            "http://www.opengis.net/cite/geometry",
            "Lines",
            geomPaths,
            uniqueConstraintPaths,
            new ArrayList<PathInfo>(),
            null, null, null,
            "geometryFeatures.xsd");

        grantMDAccessToUser(conn, "wfs_user");
        grantFeatureTypeToUser(conn, "http://www.opengis.net/cite/geometry", "Lines", "wfs_user");
      }
      else if(args[0].indexOf("Polygons") == 0){
        // Same construction as Points, with the geometry read from polygonProperty.
        ArrayList geomPaths = new ArrayList();
        Path p = new Path();
        PathElement pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "Polygons");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "polygonProperty");
        p.add(pe);
        PathInfo pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        ArrayList uniqueConstraintPaths = new ArrayList();
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "polygonProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "id");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        // docIdPaths
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "Polygons");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "id");
        p.add(pe);
        logger.finest("before docIdPaths: " );
        ArrayList docIdPaths = new ArrayList();
        docIdPaths.add(p.getValue());

        PublishFeatureType.publishFeatureType(conn,
            xmlType,
            xmlTypeVersioned,
            docIdPaths,
            null,
            null,null,
            "http://www.opengis.net/cite/geometry",
            "Polygons",
            geomPaths,
            uniqueConstraintPaths,
            new ArrayList<PathInfo>(),
            null, null, null,
            "geometryFeatures.xsd");
        grantMDAccessToUser(conn, "wfs_user");
        grantFeatureTypeToUser(conn, "http://www.opengis.net/cite/geometry", "Polygons", "wfs_user");
      }
      else if(args[0].indexOf("MPoints") == 0){
        // Same construction as Points, with the geometry read from multiPointProperty.
        ArrayList geomPaths = new ArrayList();
        Path p = new Path();
        PathElement pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "MPoints");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "multiPointProperty");
        p.add(pe);
        PathInfo pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        ArrayList uniqueConstraintPaths = new ArrayList();
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "multiPointProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "id");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        // docIdPaths
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "MPoints");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "id");
        p.add(pe);
        logger.finest("before docIdPaths: " );
        ArrayList docIdPaths = new ArrayList();
        docIdPaths.add(p.getValue());

        PublishFeatureType.publishFeatureType(conn,
            xmlType,
            xmlTypeVersioned,
            docIdPaths,
            null,
            null,null,
            "http://www.opengis.net/cite/geometry",
            "MPoints",
            geomPaths,
            uniqueConstraintPaths,
            new ArrayList<PathInfo>(),
            null, null, null,
            "geometryFeatures.xsd");

        grantMDAccessToUser(conn, "wfs_user");
        grantFeatureTypeToUser(conn, "http://www.opengis.net/cite/geometry", "MPoints", "wfs_user");
      }
      else if(args[0].indexOf("MLines") == 0){
        // Same construction as Points, with the geometry read from multiLineStringProperty.
        ArrayList geomPaths = new ArrayList();
        Path p = new Path();
        PathElement pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "MLines");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "multiLineStringProperty");
        p.add(pe);
        PathInfo pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        ArrayList uniqueConstraintPaths = new ArrayList();
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "multiLineStringProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "id");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        // docIdPaths
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "MLines");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "id");
        p.add(pe);
        logger.finest("before docIdPaths: " );
        ArrayList docIdPaths = new ArrayList();
        docIdPaths.add(p.getValue());

        PublishFeatureType.publishFeatureType(conn,
            xmlType,
            xmlTypeVersioned,
            docIdPaths,
            null,
            null,null,
            "http://www.opengis.net/cite/geometry",
            "MLines",
            geomPaths,
            uniqueConstraintPaths,
            new ArrayList<PathInfo>(),
            null, null, null,
            "geometryFeatures.xsd");

        grantMDAccessToUser(conn, "wfs_user");
        grantFeatureTypeToUser(conn, "http://www.opengis.net/cite/geometry", "MLines", "wfs_user");
      }
      else if(args[0].indexOf("MPolygons") == 0){
        // Same construction as Points, with the geometry read from multiPolygonProperty.
        ArrayList geomPaths = new ArrayList();
        Path p = new Path();
        PathElement pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "MPolygons");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "multiPolygonProperty");
        p.add(pe);
        PathInfo pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        ArrayList uniqueConstraintPaths = new ArrayList();
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "multiPolygonProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "id");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        // docIdPaths
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "MPolygons");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/geometry", "id");
        p.add(pe);
        logger.finest("before docIdPaths: " );
        ArrayList docIdPaths = new ArrayList();
        docIdPaths.add(p.getValue());

        PublishFeatureType.publishFeatureType(conn,
            xmlType,
            xmlTypeVersioned,
            docIdPaths,
            null,
            null,null,
            "http://www.opengis.net/cite/geometry",
            "MPolygons",
            geomPaths,
            uniqueConstraintPaths,
            new ArrayList<PathInfo>(),
            null, null, null,
            "geometryFeatures.xsd");

        grantMDAccessToUser(conn, "wfs_user");
        grantFeatureTypeToUser(conn, "http://www.opengis.net/cite/geometry", "MPolygons", "wfs_user");
      }
      else if(args[0].indexOf("Locks") > -1){
        // Shaped like Deletes: two geometry paths, pointProperty as the primary path, and one
        // docIdPaths entry Locks/id. Its third unique path uses pointProperty in the geometry
        // steps' namespace rather than the feature's namespace used by Deletes.
        ArrayList geomPaths = new ArrayList();
        Path p = new Path();
        PathElement pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Locks");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "boundedBy");
        p.add(pe);
        PathInfo pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Locks");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        ArrayList uniqueConstraintPaths = new ArrayList();
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "boundedBy");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "id");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        // construct primarySpatialPath
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Locks");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);

        logger.finest("before primarySpatialPath : " );
        String primarySpatialPath = p.getValue();
        logger.log(Level.FINEST, "primarySpatialPath : {0}", primarySpatialPath);

        // docIdPaths
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Locks");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "id");
        p.add(pe);
        logger.finest("before docIdPaths: " );
        ArrayList docIdPaths = new ArrayList();
        docIdPaths.add(p.getValue());
        PublishFeatureType.publishFeatureType(conn,
            xmlType,
            xmlTypeVersioned,
            docIdPaths,
            primarySpatialPath,
            null, null,
            "http://www.opengis.net/cite/data",
            "Locks",
            geomPaths,
            uniqueConstraintPaths,
            new ArrayList<PathInfo>(),
            null, null, null,
            "dataFeatures.xsd");

        grantMDAccessToUser(conn, "wfs_user");
        grantFeatureTypeToUser(conn, "http://www.opengis.net/cite/data", "Locks", "wfs_user");
      }
      else if(args[0].indexOf("Nulls") > -1){
        // The unique-path list stays empty. The primary spatial path is boundedBy, and Nulls/dates
        // is the one date path, typed "date".
        ArrayList geomPaths = new ArrayList();
        Path p = new Path();
        PathElement pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Nulls");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "boundedBy");
        p.add(pe);
        PathInfo pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Nulls");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "pointProperty");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        ArrayList uniqueConstraintPaths = new ArrayList();
        // construct primarySpatialPath
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Nulls");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/gml", "boundedBy");
        p.add(pe);

        logger.finest("before primarySpatialPath : " );
        String primarySpatialPath = p.getValue();
        logger.log(Level.FINEST, "primarySpatialPath : {0}", primarySpatialPath);

        // construct indexedDateElemPathInfo
        ArrayList indexedDateElemPathInfo = new ArrayList();
        Path dtPath = new Path();
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "Nulls");
        dtPath.add(pe);
        pe = new PathElement();
        pe.set("http://www.opengis.net/cite/data", "dates");
        dtPath.add(pe);
        PathInfo indexedDatePathInfo = new PathInfo();
        indexedDatePathInfo.addPath(dtPath);

        indexedDatePathInfo.addPathType("date");
        indexedDateElemPathInfo.add(indexedDatePathInfo);

        PublishFeatureType.publishFeatureType(conn,
            xmlType,
            xmlTypeVersioned,
            new ArrayList<String>(),
            primarySpatialPath,
            null, null,
            "http://www.opengis.net/cite/data",
            "Nulls",
            geomPaths,
            uniqueConstraintPaths,
            indexedDateElemPathInfo, // dates
            null, null, null,
            "dataFeatures.xsd");
        grantMDAccessToUser(conn, "wfs_user");
        grantFeatureTypeToUser(conn,
            "http://www.opengis.net/cite/data", "Nulls", "wfs_user");
      }
      else {
        // Default for any other args[0]: the namespaced ROADS type with paths rooted at ROADS and
        // two btree type triples. Publishing is document-based when args[1] is "xml". This branch
        // has no drop option.
        boolean isDocBased = false;
        if(args[1] != null && args[1].equals("xml")) {
          isDocBased = true;
        }
        ArrayList metaInfoList = new ArrayList();
        metaInfoList.add(gMetaInfo);
        ArrayList geomPaths = new ArrayList();
        Path p = new Path();
        PathElement pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "ROADS");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "PATH");
        p.add(pe);
        PathInfo pi = new PathInfo();
        pi.addPath(p);
        geomPaths.add(pi);

        ArrayList featureTypeXPaths = new ArrayList();
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "ROADS");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "ID");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        featureTypeXPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "ROADS");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "NUM_LANES");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        featureTypeXPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "ROADS");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "SURF_TYPE");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        featureTypeXPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "ROADS");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "PATH");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        featureTypeXPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "ROADS");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "COMPATTR");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        featureTypeXPaths.add(pi);

        ArrayList indexPaths = new ArrayList();

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "ROADS");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "ID");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        indexPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "ROADS");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "NUM_LANES");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        indexPaths.add(pi);

        ArrayList uniqueConstraintPaths = new ArrayList();
        p = new Path();
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "ROADS");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "NUM_LANES");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        p = new Path();
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "ROADS");
        p.add(pe);
        pe = new PathElement();
        pe.set("http://www.myserver.com/myns", "SURF_TYPE");
        p.add(pe);
        pi = new PathInfo();
        pi.addPath(p);
        uniqueConstraintPaths.add(pi);

        // index column types: sql type, length, index type
        ArrayList uniqueConsAttrBasedConstraints = new ArrayList();
        // Same two triples as in the doc_nns branch.
        String[] numberType = {"NUMBER", "", "1"};
        uniqueConsAttrBasedConstraints.add(numberType);
        String[] varcharType = {"VARCHAR2", "4000", "1"};
        uniqueConsAttrBasedConstraints.add(varcharType);

        if(!isDocBased) {
          PublishFeatureType.publishFeatureType(conn,
              xmlType,
              xmlTypeVersioned,
              new ArrayList<String>(),
              null,
              null, null,
              "http://www.myserver.com/myns",
              "ROADS",
              geomPaths,
              featureTypeXPaths,
              new ArrayList<PathInfo>(),
              metaInfoList,
              null, null, null,
              true,
              true,
              indexPaths,
              uniqueConstraintPaths,
              uniqueConsAttrBasedConstraints,
              true);
        }
        else {
          InputStream xmlDocIS = createURL(args[2]).openStream();
          XMLType xmlDoc = XMLType.createXML(conn, xmlDocIS);
          xmlDocIS.close();
          PublishFeatureType.publishFeatureType(conn, xmlDoc);
        }

        grantMDAccessToUser(conn, "wfs_user");
        grantFeatureTypeToUser(conn, "http://www.myserver.com/myns", "ROADS", "wfs_user");
      }
    }catch(SQLException se){
      // Only SQL, I/O and WFS exceptions are caught. Each is printed to standard error and main
      // then returns normally.
      se.printStackTrace(System.err);
    }catch(IOException ioe){
      ioe.printStackTrace(System.err);
    }catch(WFSException wfse){
      wfse.printStackTrace(System.err);
    }

  }

  /**
   * Calls sdo_wfs_process.grantFeatureTypeToUser with the namespace, type name and user bound in
   * that order. The statement is closed in finally whether or not execute throws, and no commit is
   * issued here.
   */
  @SuppressWarnings("javadoc")
  @Deprecated
  public static void
    grantFeatureTypeToUser(
        OracleConnection currentConn,
        String namespaceUrl,
        String featureTypeName,
        String userName) throws SQLException
    {
      PreparedStatement stmt = null;
      try {
        stmt =
        currentConn.prepareStatement(
            " begin mdsys.sdo_wfs_process.grantFeatureTypeToUser" +
            "(?, ?, ?); end; ");

        stmt.setString(1, namespaceUrl);
        stmt.setString(2, featureTypeName);
        stmt.setString(3, userName);

        stmt.execute();
      } finally {
        Util.close(stmt);
      }
    }

  /**
   * Mirror of grantFeatureTypeToUser. It calls revokeFeatureTypeFromUser with the same three bound
   * strings in the same order.
   */
  @SuppressWarnings("javadoc")
  @Deprecated
  public static void
    revokeFeatureTypeFromUser(
        OracleConnection currentConn,
        String namespaceUrl,
        String featureTypeName,
        String userName) throws SQLException
    {
      PreparedStatement stmt = null;
      try {
        stmt =
        currentConn.prepareStatement(
            " begin mdsys.sdo_wfs_process.revokeFeatureTypeFromUser" +
            "(?, ?, ?); end; ");

        stmt.setString(1, namespaceUrl);
        stmt.setString(2, featureTypeName);
        stmt.setString(3, userName);

        stmt.execute();
      } finally {
        Util.close(stmt);
      }
    }

  /**
   * Binds only the user name to sdo_wfs_process.grantMDAccessToUser. main calls it before each
   * per-type grant.
   */
  @SuppressWarnings("javadoc")
  @Deprecated
  public static void
    grantMDAccessToUser(
        OracleConnection currentConn,
        String userName) throws SQLException
    {
      PreparedStatement stmt = null;
      try {

        stmt =
        currentConn.prepareStatement(
            " begin mdsys.sdo_wfs_process.grantMDAccessToUser" +
            "(?); end; ");
        stmt.setString(1, userName);

        stmt.execute();
      } finally {
        Util.close(stmt);
      }
    }

  /**
   * Counterpart of grantMDAccessToUser that calls revokeMDAccessFromUser. Like the other three
   * wrappers, it issues no commit.
   */
  @SuppressWarnings("javadoc")
  @Deprecated
  public static void
    revokeMDAccessFromUser(
        OracleConnection currentConn,
        String userName) throws SQLException
      {
        PreparedStatement stmt = null;
        try {
          stmt =
          currentConn.prepareStatement(
              " begin mdsys.sdo_wfs_process.revokeMDAccessFromUser" +
              "(?); end; ");

          stmt.setString(1, userName);

          stmt.execute();
        } finally {
          Util.close(stmt);
        }
      }

  /**
   * Returns the node value of the last child that WFSProcessor.canIgnoreNode does not skip, so an
   * element whose remaining child is the text "12" yields "12". It returns null for a node with no
   * such child, and also when that child is an element, since an element's DOM node value is null.
   */
  static String getNodeValue(Node n) {
    NodeList childNodes = n.getChildNodes();
    String value = null;
    if (childNodes != null) {
      for (int i = 0; i < childNodes.getLength(); i++) {
        if (WFSProcessor.canIgnoreNode(childNodes.item(i)))
          continue;
        value = childNodes.item(i).getNodeValue();
      }
    }
    return value;
  }

  /**
   * Logs each dimension's name, bounds and tolerance, then the SRID, at FINEST.
   * processCollectionGeomMetaInfo calls it on the metadata object it returns.
   */
  static void printGeomInfo(GeomMetaInfo mi) {
    for (int i = 0; i < mi.getNumOfDimensions(); i++) {
      logger.log(Level.FINEST, "dimName[{0}]={1}",
          new Object[] {i, mi.getDimName(i)});
      logger.log(Level.FINEST, "lb[{0}]={1}",
          new Object[] {i, mi.getLB(i)});
      logger.log(Level.FINEST, "ub[{0}]={1}",
          new Object[] {i, mi.getUB(i)});
      logger.log(Level.FINEST, "tolerance[{0}]={1}",
          new Object[] {i, mi.getTolerance(i)});
    }
    logger.log(Level.FINEST, "srID : {0}", mi.getSRID());
  }

  /**
   * Deletes a feature type in one anonymous block, binding the name first and the namespace
   * second. The select into raises NO_DATA_FOUND when no row matches, which aborts the block
   * before anything is deleted. Otherwise the metadata row and the geometry metadata rows are
   * deleted, then the collection tables, feature table, sequence and package are dropped. The Java
   * side commits afterwards.
   */
  @SuppressWarnings("javadoc")
  @Deprecated
  public static void
    dropFeatureType(
        OracleConnection currentConn,
        String namespaceUrl,
        String featureTypeName) throws SQLException
    {
      StringBuilder sqlStr = new StringBuilder();
      sqlStr.append("declare");
      sqlStr.append(
          " l_table_name varchar2(128); ");
      sqlStr.append(
          " l_user_name varchar2(128); ");
      sqlStr.append(
          " l_dataPointer varchar2(256); ");
      sqlStr.append(
          "dmlStr varchar2(4000); ");
      sqlStr.append(
          "l_spatialArrList mdsys.StringListList; ");
      sqlStr.append(
          "l_featureTypeId number; ");
      sqlStr.append(
          " begin ");
      sqlStr.append(
          " select dataPointer, featureTypeId, spatialArrList  into l_dataPointer, l_featureTypeId, l_spatialArrList from mdsys.wfs_featureType$ " +
          "where featureTypeName = ? and namespaceUrl = ?; ");

      // dataPointer is split at its first dot into an upper-cased owner and table, so
      // "u1.wfs_ft_42$" gives U1 and WFS_FT_42$. For a value without a dot, instr returns 0, which
      // leaves the owner null and the whole value as the table name.
      sqlStr.append(
          " l_user_name := upper(substr(l_dataPointer, 1, instr(l_dataPointer, '.')-1));");

      // The deletes that follow remove the wfs_featureType$ row and the user_sdo_geom_metadata
      // rows for the feature table and for tables matching WFS_FT_<id>_CL%$. That view holds only
      // the connected user's geometry metadata.
      sqlStr.append(
          " l_table_name := upper(substr(l_dataPointer, instr(l_dataPointer, '.')+1)); ");

      // drop FeatureType metadata
      sqlStr.append(
          " delete from mdsys.wfs_featureType$ " +
          "where featureTypeId = l_featureTypeId; ");

      // remove the geometry metadata of the feature table
      sqlStr.append(
          " delete from mdsys.user_sdo_geom_metadata " +
          "where table_name = l_table_name; ");

      // remove the geometry metadata of the collection tables
      sqlStr.append(
      " delete from mdsys.user_sdo_geom_metadata " +
      "where table_name like 'WFS_FT_'||l_featureTypeId||'_CL%$'; ");
      // The collection-table drops run in their own nested block. Its single handler wraps the
      // whole loop, so the first failing drop ends the loop without an error, while the later
      // blocks for the feature table, sequence and package still run.
      sqlStr.append(
      " begin ");
      sqlStr.append(
      " if(l_spatialArrList is not null) then ");
      sqlStr.append(
          " for i in l_spatialArrList.first..l_spatialArrList.last loop ");
      // Collection tables are numbered by their position in spatialArrList. With id 42, owner U1
      // and two entries, the loop drops U1.wfs_ft_42_cl1$ and U1.wfs_ft_42_cl2$.
      sqlStr.append(
        " dmlStr := 'drop table  '||l_user_name||'.wfs_ft_'||l_featureTypeId||'_cl'||i||'$'; ");
      sqlStr.append(
          " execute immediate dmlStr; ");
      sqlStr.append(
          " end loop; ");
      sqlStr.append(
          " end if; ");
      sqlStr.append(
          " exception when others then null; ");
      sqlStr.append(
          " end; ");

      // drop feature table
      sqlStr.append(
          " begin ");
      // Each remaining drop sits in its own begin, exception when others then null, end block, so
      // a missing object does not stop the drops after it. For id 42 they are wfs_ft_42$,
      // ft_42_sq$ and package wfs_ft_42_proc, all in the owner's schema.
      sqlStr.append(
          " dmlStr := 'drop table  '||l_user_name||'.wfs_ft_'||l_featureTypeId||'$'; ");
      sqlStr.append(
          " execute immediate dmlStr; ");
      sqlStr.append(
          " exception when others then null; ");
      sqlStr.append(
          " end; ");

      // drop sequence
      sqlStr.append(
          " begin ");
      sqlStr.append(
          " dmlStr := 'drop sequence  '||l_user_name||'.ft_'||l_featureTypeId||'_sq$'; ");
      sqlStr.append(
          " execute immediate dmlStr; ");
      sqlStr.append(
          " exception when others then null; ");
      sqlStr.append(
          " end; ");
      // drop package
      sqlStr.append(
          " begin ");
      sqlStr.append(
          " dmlStr := 'drop package  '||l_user_name||'.wfs_ft_'||l_featureTypeId ||'_proc'; ");
      sqlStr.append(
          " execute immediate dmlStr; ");
      sqlStr.append(
          " exception when others then null; ");
      sqlStr.append(
          " end; ");
      sqlStr.append(
          " end; ");

      PreparedStatement stmt = null;
      try {
      String sql = sqlStr.toString();
      stmt = currentConn.prepareStatement(sql);
      logger.finest(sql);

      logger.finest(namespaceUrl);
      logger.finest(featureTypeName);

      // The select in the block names featureTypeName before namespaceUrl, so the name binds to
      // position 1.
      stmt.setString(1, featureTypeName);
      stmt.setString(2, namespaceUrl);

      stmt.executeUpdate();
      } finally {
        Util.close(stmt);
      }

      // commit current transaction
      currentConn.commit();
    }

  /**
   * Looks up the dataPointer by name and namespace and passes it to dbms_wm.enableVersioning
   * through a dynamic block. The doubled quotes wrap the value as a literal, so "U1.WFS_FT_42$"
   * produces begin dbms_wm.enableVersioning('U1.WFS_FT_42$'); end;. A missing row raises
   * NO_DATA_FOUND before that call, and no commit is issued here.
   */
  @SuppressWarnings("javadoc")
  @Deprecated
  public static void
    enableVersioning(
        OracleConnection currentConn,
        String namespaceUrl,
        String featureTypeName) throws SQLException
    {
      StringBuilder sqlStr = new StringBuilder();
      sqlStr.append("declare  ");
      sqlStr.append(
          " l_dataPointer varchar2(257); ");
      sqlStr.append(
          "dmlStr varchar2(4000); ");
      sqlStr.append(
          " begin ");
      sqlStr.append(
          " select dataPointer into l_dataPointer from mdsys.wfs_featureType$ " +
          "where featureTypeName = ? and namespaceUrl = ?; ");

      sqlStr.append(
          " dmlStr := 'begin dbms_wm.enableVersioning('''||l_dataPointer||'''); end;';");
      sqlStr.append(
          " execute immediate dmlStr; ");
      sqlStr.append(
          " end; ");

      OraclePreparedStatement stmt = null;
      try {
        stmt =
        (OraclePreparedStatement)currentConn.prepareStatement(sqlStr.
            toString());
        stmt.setString(1, featureTypeName);
        stmt.setString(2, namespaceUrl);
        stmt.executeUpdate();
      } finally {
        Util.close(stmt);
      }
    }

  /**
   * Same lookup and quoting as enableVersioning, but calls dbms_wm.disableVersioning.
   */
  @SuppressWarnings("javadoc")
  @Deprecated
  public static void
    disableVersioning(
        OracleConnection currentConn,
        String namespaceUrl,
        String featureTypeName) throws SQLException
    {
      StringBuilder sqlStr = new StringBuilder();
      sqlStr.append("declare  ");
      sqlStr.append(
          " l_dataPointer varchar2(257); ");
      sqlStr.append(
          "dmlStr varchar2(4000); ");
      sqlStr.append(
          " begin ");
      sqlStr.append(
          " select dataPointer into l_dataPointer from mdsys.wfs_featureType$ " +
          "where featureTypeName = ? and namespaceUrl = ?; ");

      sqlStr.append(
          " dmlStr := 'begin dbms_wm.disableVersioning('''||l_dataPointer||'''); end;';");
      sqlStr.append(
          " execute immediate dmlStr; ");
      sqlStr.append(
          " end; ");

      PreparedStatement stmt = null;
      try {
        stmt = currentConn.prepareStatement(sqlStr.toString());
        stmt.setString(1, featureTypeName);
        stmt.setString(2, namespaceUrl);
        stmt.executeUpdate();
      } finally {
        Util.close(stmt);
      }
    }

  /**
   * Stores the index paths and their column type triples in the feature type's row. When
   * createIndex is true, it also rebuilds the XMLTable index in the same block. Everything is
   * assembled into one anonymous block whose bind values collect in ds in placeholder order; the
   * block is run and then committed. Whenever the path list is non-empty, indexColTypes must hold
   * one triple per path, in the same order.
   */
  @SuppressWarnings("javadoc")
  @Deprecated
  public static void
    setXMLTableIndexInfo(
        OracleConnection currentConn,
        String namespaceUrl,
        String featureTypeName,
        ArrayList<PathInfo> indexColPathInfos,
        ArrayList<String[]> indexColTypes,
        boolean createIndex) throws SQLException, WFSException
    {
      try {
        logger.log(Level.FINEST, "ftNsUrl : {0}", namespaceUrl);
        logger.log(Level.FINEST, "ftName  : {0}", featureTypeName);

        // A stored "Y" flag combined with createIndex false is refused: error WFS-1043 goes to
        // WFSProcessor.throwWFSException. This keeps the index metadata from changing under an
        // existing index. With createIndex true, the index is rebuilt instead.
        if ((getIsXMLTableIndexCreated(currentConn, namespaceUrl, featureTypeName)) &&
            (createIndex == false))
          WFSProcessor.throwWFSException(
              "", "WFS-1043", null);

        StringBuffer stringBuf = new StringBuffer("");
        ArrayList ds = new ArrayList();
        stringBuf.append("declare ");
        // Both collections start empty and grow by EXTEND before each assignment, because PL/SQL
        // collection positions start at 1 and must exist before they are set.
        stringBuf.append(
            "idxCols mdsys.StringList:= mdsys.StringList();");
        stringBuf.append(
            "idxColTypes mdsys.StringList:= mdsys.StringList();");

        stringBuf.append("l_featureTypeId number ;");
        stringBuf.append(
            "featureTypeId number ;");
        stringBuf.append(
            "dmlStr varchar2(4000);");
        stringBuf.append(
            "currUser varchar2(128);");
        stringBuf.append(" begin ");
        // Indexes are created in the schema of the session user read here, not under the owner
        // named in dataPointer.
        stringBuf.append(
            " select user into currUser from dual; ");
        // A missing row raises NO_DATA_FOUND, so the whole block fails before the update. The two
        // values are appended to ds right away, which gives them bind positions 1 and 2.
        stringBuf.append(
            " select featureTypeId into l_featureTypeId from mdsys.wfs_featureType$ " +
            "where featureTypeName = ? and namespaceUrl = ? ;");
        // featureTypeId must hold the id under exactly this name. The text produced by
        // generateXMLTableIndex and generateCreateXMLTableIndex concatenates the PL/SQL variables
        // featureTypeId and currUser.
        stringBuf.append(
            " featureTypeId := l_featureTypeId;");
        ds.add(featureTypeName);
        ds.add(namespaceUrl);
        // index numbers idxCols positions from 1. Because it is added as an Integer,
        // bindInputParams binds it with setInt.
        int index = 1;
        if ((indexColPathInfos == null) ||
            (indexColPathInfos.size() == 0)) {
          // A null or empty path list stores null collections, clearing any earlier index metadata
          // on the row.
          stringBuf.append(" idxCols := null; ");
          stringBuf.append(" idxColTypes := null; ");
        }
        else {
          // collect the index column paths
          PathInfo pi = null;
          for (int i = 0; i < indexColPathInfos.size(); i++ ){
            pi = indexColPathInfos.get(i);
            // Each path adds two binds, its position and its path content, so three paths fill
            // idxCols(1) to idxCols(3).
            stringBuf.append(
                "idxCols.EXTEND;");
            stringBuf.append(
                "idxCols(?) := ?;");
            ds.add(index++);
            ds.add(pi.getPathContent());
          }

          // collect the index column types: sql type, length, index type
          int index2 = 1;
          for (int i = 0; i < indexColTypes.size(); i++) {
            String[] pi2 = indexColTypes.get(i);
            stringBuf.append("idxColTypes.EXTEND;");
            stringBuf.append("idxColTypes(?) := ?;");
            stringBuf.append("idxColTypes.EXTEND;");
            // An empty or null length is written as a literal null, so only its position is bound.
            // The ds additions below must make the same choice to keep the binds aligned with the
            // placeholders.
            if ((pi2[1] != null) && (!pi2[1].equals(""))) {
              logger.finest("pi[1] is not NULL");
              stringBuf.append("idxColTypes(?) := ?;");
            }
            else {
              logger.finest("pi[1] is NULL");
              stringBuf.append(
                  "idxColTypes(?) := null;");
            }
            stringBuf.append("idxColTypes.EXTEND;");
            stringBuf.append("idxColTypes(?) := ?;");

            ds.add(index2++);
            ds.add(pi2[0]);
            ds.add(index2++);
            if ((pi2[1] != null) && (!pi2[1].equals(""))) {
              ds.add(pi2[1]);
            }
            ds.add(index2++);
            ds.add(pi2[2]);
          }
        }


        // With createIndex, the flag is bound as "Y" after all the collection values, matching
        // where its placeholder falls. Otherwise null is written into the SQL text and nothing is
        // bound.
        if (createIndex) {
          stringBuf.append(
          " update  MDSYS.WFS_FeatureType$ " +
          "set idxPaths = idxCols, idxPathTypes = idxColTypes, xtIdxCreated = ? " +
          "where featureTypeId = l_featureTypeId ;");
          ds.add("Y");
        }
        else
          stringBuf.append(
          " update  MDSYS.WFS_FeatureType$ " +
          "set idxPaths = idxCols, idxPathTypes = idxColTypes, xtIdxCreated = null " +
          "where featureTypeId = l_featureTypeId ;");
        // Index DDL is added only when the path list is non-null and createIndex is true. The
        // generators iterate the aliased paths, so they need a non-null list.
        if (indexColPathInfos != null) {
          if (createIndex) {
            ArrayList indexColPaths = new ArrayList();
            for (int i = 0; i < indexColPathInfos.size(); i++ ){
              // Path contents, types, lengths and the type name are concatenated into DDL text
              // rather than bound, so each first goes through
              // oracle.spatial.util.Util.checkSQLName with the limit CacheConstants.ObjNameMaxLen.
              // The index type in colType[2] is copied unchanged.
              indexColPaths.add(oracle.spatial.util.Util.checkSQLName(
                  indexColPathInfos.get(i).getPathContent(),
                  CacheConstants.ObjNameMaxLen));
            }

            // check the sql types and lengths of the index columns
            ArrayList<String[]> checkedColTypes = new ArrayList<String[]>();
            for (int i = 0; i < indexColTypes.size(); i++) {
              String[] colType = indexColTypes.get(i);
              String idxColType = oracle.spatial.util.Util.checkSQLName(
                  colType[0], CacheConstants.ObjNameMaxLen,
                  oracle.spatial.util.Util.CheckType.SQLType);
              String idxColLen = colType[1];
              if ((idxColLen != null) && (!idxColLen.equals(""))) {
                idxColLen = oracle.spatial.util.Util.checkSQLName(
                    idxColLen, CacheConstants.ObjNameMaxLen);
              }
              checkedColTypes.add(
                  new String[] {idxColType, idxColLen, colType[2]});
            }

            String checkedFtName = oracle.spatial.util.Util.checkSQLName(
                featureTypeName, CacheConstants.ObjNameMaxLen);

            // Any earlier wfs_ft_<id>$_idx is dropped inside a nested block whose handler ignores
            // every error, so the first build, when no index exists yet, continues.
            stringBuf.append(" begin ");
            stringBuf.append(
                " dmlStr := ' drop index '||currUser||'.wfs_ft_'||l_featureTypeId ||'$_idx ';");
            stringBuf.append("execute immediate dmlStr;");
            stringBuf.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
            // Order matters here. The xmlindex parameter is registered under the checked type
            // name, then the index that refers to it as param <name> is created, and only after
            // that is the parameter dropped.
            stringBuf.append(
                " dmlStr := " +
                generateXMLTableIndex(
                    namespaceUrl, checkedFtName, indexColPaths, checkedColTypes) +
                ";");
            stringBuf.append("execute immediate dmlStr;");

            stringBuf.append(
                " dmlStr := " +
                generateCreateXMLTableIndex(
                    namespaceUrl, checkedFtName, indexColPaths, checkedColTypes) +
                ";");
            stringBuf.append("execute immediate dmlStr;");
            stringBuf.append(
                " dmlStr := ' begin dbms_xmlindex.dropparameter(" +
                "''" +
                checkedFtName + "''" +
                "); end; '; ");
            stringBuf.append("execute immediate dmlStr;");

            // index the columns of the xmltable view
            for (int j = 0; j < indexColTypes.size(); j++) {
              String[] pi = indexColTypes.get(j);

              if (pi[2] != null) {
                if (pi[2].equals(WFSAdmin.BTREE)) {
                  stringBuf.append(" begin ");
                  stringBuf.append(
                      " dmlStr := ' drop index '||currUser||'.wfs_ft_'||l_featureTypeId ||'$_idx_n" +
                      j + " ';");
                  stringBuf.append("execute immediate dmlStr;");
                  stringBuf.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
                  stringBuf.append(
                      " dmlStr := '  create index '||currUser||'.wfs_ft_'||l_featureTypeId ||'$_idx_n" + j +
                      " on '||currUser||'.wfs_ft_'||l_featureTypeId||'$_RV(indexCol" +
                      j + ") '; ");

                  stringBuf.append("execute immediate dmlStr;");
                }
                else if (pi[2].equals(WFSAdmin.UNIQUE)) {
                  stringBuf.append(" begin ");
                  stringBuf.append(
                      " dmlStr := ' drop index '||currUser||'.wfs_ft_'||l_featureTypeId ||'$_idx_n" +
                      j + " ';");
                  stringBuf.append("execute immediate dmlStr;");
                  stringBuf.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
                  stringBuf.append(
                      " dmlStr := '  create unique index '||currUser||'.wfs_ft_'||l_featureTypeId ||'$_idx_n" + j +
                      " on '||currUser||'.wfs_ft_'||l_featureTypeId||'$_RV(indexCol" +
                      j + ") '; ");

                  stringBuf.append("execute immediate dmlStr;");
                }
              }
            }
          }
        }

        stringBuf.append("end;");

        OraclePreparedStatement stmt = null;
        try {
          String sql = stringBuf.toString();
          stmt = (OraclePreparedStatement)currentConn.prepareStatement(sql);
          // bindInputParams walks ds in order, binding Integers for collection positions and
          // Strings for names, paths, types and the flag.
          bindInputParams(stmt, ds);
          logger.log(Level.FINEST, " dbStr : {0}", sql);
          stmt.executeUpdate();
        } finally {
          Util.close(stmt);
        }

        // This commit covers the metadata update. DDL run through execute immediate commits
        // implicitly on its own.
        currentConn.commit();

        if (createIndex == true) {
          try {
            StringBuffer sb = new StringBuffer(
            " declare ftId number; dmlStr varchar2(4000); currUser varchar2(128); " +
            "begin" +
            " select user into currUser from dual;" +
            " select featureTypeId into ftId from mdsys.WFS_FeatureType$ where " +
            "featureTypeName = ? and namespaceUrl = ?; end;");

            stmt = (OraclePreparedStatement)currentConn.prepareStatement(sb.
                toString());
            stmt.setString(1, featureTypeName);
            stmt.setString(2, namespaceUrl);
            stmt.execute();
          } finally {
            Util.close(stmt);
          }
        }
      }
      catch (SQLException se) {
        throw se;
      }
    }

  /**
   * Returns true only when a row matches and its xtIdxCreated, upper-cased, equals "Y". A missing
   * row, a null flag or any other value gives false. The name is bound first and the namespace
   * second, and only the first row is read.
   */
  @SuppressWarnings("javadoc")
  @Deprecated
  public static boolean getIsXMLTableIndexCreated(OracleConnection conn,
      String ftUri,
      String ftName) throws SQLException
    {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
        StringBuffer pre = new StringBuffer("select xtIdxCreated ");
        pre.append("from mdsys.wfs_featureType$ where featureTypeName = ? and namespaceUrl = ?");
        stmt = conn.prepareStatement(pre.toString());

        stmt.setString(1, ftName);
        stmt.setString(2, ftUri);

        rs = stmt.executeQuery();
        if (rs.next()) {
          if ((rs.getString(1) != null))
          if (rs.getString(1).toUpperCase().equals("Y"))
            return true;
          else
            return false;
        }
      } finally {
        Util.close(rs, stmt);
      }

      return false;
    }

  /**
   * Builds the XMLTable index from the paths and type triples already stored for the feature type,
   * whereas setXMLTableIndexInfo takes them as arguments. It does nothing when no row matches,
   * when idxPaths is null, or when xtIdxCreated is already "Y". Otherwise it runs the drop,
   * register, create, drop-parameter and per-column index steps, sets the flag to "Y" and commits.
   */
  @SuppressWarnings("javadoc")
  @Deprecated
  public static void createXMLTableIndex(OracleConnection currentConn,
      String namespaceUrl,
      String featureTypeName)
  throws SQLException
    {
      PreparedStatement stmt = null;
      OracleResultSet indexInfoSet = null;
      ArrayList indexCols = null;
      ArrayList indexColsTypes = null;
      String isCreated = null;

      int ftId = -1;
      try {
        // get the info about whether create index
        String sqlCheckIndexInfo =
        "select idxPaths, idxPathTypes, xtidxCreated, featureTypeId  from mdsys.wfs_featureType$ " +
        "where featureTypeName = ? and namespaceUrl = ? ";
        stmt = currentConn.prepareStatement(sqlCheckIndexInfo);
        stmt.setString(1, featureTypeName);
        stmt.setString(2, namespaceUrl);
        indexInfoSet = (OracleResultSet)stmt.executeQuery();
        if (indexInfoSet.next()) {
          // case: indexCols exists
          if (indexInfoSet.getObject(1) != null) {
            logger.finest("Index col not null");
            // The stored collection arrives as a JDBC Array whose getArray result is cast to
            // String[]. Each entry is checked again with checkSQLName because it will be spliced
            // into DDL.
            String[] tempS = (String[])indexInfoSet.getArray(1).getArray();
            // check the sql names of the index columns
            String[] tempSafeS = new String[tempS.length];
            logger.log(Level.FINEST, "array size: {0}", tempS.length);
            for (int i = 0; i < tempS.length; i++) {
              tempSafeS[i] =
                  oracle.spatial.util.Util.checkSQLName(
                      tempS[i], CacheConstants.ObjNameMaxLen);
            }
            indexCols = new ArrayList();
            indexCols.addAll(Arrays.asList(tempSafeS));
          }
          if (indexInfoSet.getObject(2) != null) {
            logger.finest("Index col types not null");
            String[] tempS = (String[])indexInfoSet.getArray(2).getArray();
            logger.log(Level.FINEST, "array size: {0}", tempS.length);
            indexColsTypes = new ArrayList();
            // entries come in triples: sql type, length, index type
            for (int j = 0; j < tempS.length;){
              // Each pass consumes three entries: type, length and index type. The array length
              // must be a multiple of three, since j+1 and j+2 are read without a bounds check;
              // six entries give two triples.
              String idxColType = oracle.spatial.util.Util.checkSQLName(
                  tempS[j++], CacheConstants.ObjNameMaxLen,
                  oracle.spatial.util.Util.CheckType.SQLType);
              String idxColLen = null;
              String idxColConstraint = null;
              // A null length stays null, which the generators treat like an empty one: varchar2
              // and char get length 1, and other types get no length.
              if (tempS[j] != null) {
                idxColLen = oracle.spatial.util.Util.checkSQLName(
                      tempS[j], CacheConstants.ObjNameMaxLen);
              }
              j = j + 1;
              if (tempS[j] != null)
                idxColConstraint = tempS[j];
              j = j + 1;
              String[] pi = {idxColType, idxColLen, idxColConstraint};
              indexColsTypes.add(pi);
            }
          }
          // get createdXMLIndex 'Y'/'N' info
          if (indexInfoSet.getString(3) != null)
            isCreated = indexInfoSet.getString(3);
          // ftId keeps -1 when no row matches. indexCols is then null, so nothing below runs.
          ftId = indexInfoSet.getInt(4);
        }
      } finally {
        Util.close(indexInfoSet, stmt);
      }

      // Only a flag other than "Y", including null, lets the index be built. Repeated calls after
      // a success therefore do nothing until dropXMLTableIndex clears the flag.
      if ((isCreated == null) || (!isCreated.toUpperCase().equals("Y"))) {
        if (indexCols != null) {
          String tempS;
          StringBuilder sqlStr = new StringBuilder();
          sqlStr.append(" declare ");
          sqlStr.append(
              " featureTypeId number ; ");
          sqlStr.append(
              " dmlStr varchar2(4000); ");

          sqlStr.append(
              " currUser varchar2(128); ");

          sqlStr.append(" begin ");
          sqlStr.append(" select user into currUser from dual;");
          // The first placeholder sets featureTypeId, which the generated index text concatenates
          // alongside currUser.
          sqlStr.append(" featureTypeId := ?; ");

          sqlStr.append(" begin ");
          sqlStr.append(
              " dmlStr := ' drop index '||currUser||'.wfs_ft_'||featureTypeId ||'$_idx ';");
          sqlStr.append("execute immediate dmlStr;");
          sqlStr.append(" EXCEPTION WHEN OTHERS THEN null; END; ");

          String checkedFtName = oracle.spatial.util.Util.checkSQLName(
              featureTypeName, CacheConstants.ObjNameMaxLen);
          // indexColsTypes must be non-null and hold one triple per stored path, because the
          // generator reads triple i for column i.
          tempS =
          generateXMLTableIndex(
              namespaceUrl, checkedFtName, indexCols, indexColsTypes);
          sqlStr.append(
              " dmlStr := " + tempS + ";");
          sqlStr.append("execute immediate dmlStr;");

          tempS =
          generateCreateXMLTableIndex(
              namespaceUrl, checkedFtName, indexCols, indexColsTypes);
          sqlStr.append(
              " dmlStr := " + tempS + ";");
          sqlStr.append("execute immediate dmlStr;");

          sqlStr.append(
              " dmlStr := ' begin dbms_xmlindex.dropparameter(" +
              "''" +
              checkedFtName + "''" +
              "); end; '; ");
          sqlStr.append("execute immediate dmlStr;");

          // index the columns of the xmltable view
          for (int j = 0; j < indexColsTypes.size(); j++) {
            String[] s = (String[])indexColsTypes.get(j);

            if (s[2] != null) {
              if (s[2].equals(WFSAdmin.BTREE)) {
                sqlStr.append(" begin ");
                sqlStr.append(
                    " dmlStr := ' drop index '||currUser||'.wfs_ft_'||featureTypeId ||'$_idx_n" +
                    j + " ';");
                sqlStr.append("execute immediate dmlStr;");
                sqlStr.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
                sqlStr.append(
                    " dmlStr := '  create index '||currUser||'.wfs_ft_'||featureTypeId ||'$_idx_n" + j +
                    " on '||currUser||'.wfs_ft_'||featureTypeId||'$_RV(indexCol" +
                    j + ") '; ");
                sqlStr.append("execute immediate dmlStr;");
              }
              else if (s[2].equals(WFSAdmin.UNIQUE)) {
                sqlStr.append(" begin ");
                sqlStr.append(
                    " dmlStr := ' drop index '||currUser||'.wfs_ft_'||featureTypeId ||'$_idx_n" +
                    j + " ';");
                sqlStr.append("execute immediate dmlStr;");
                sqlStr.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
                sqlStr.append(
                    " dmlStr := '  create unique index '||currUser||'.wfs_ft_'||featureTypeId ||'$_idx_n" + j +
                    " on '||currUser||'.wfs_ft_'||featureTypeId||'$_RV(indexCol" +
                    j + ") '; ");
                sqlStr.append("execute immediate dmlStr;");
              }
            }
          }

          // Three binds in order: ftId for featureTypeId, "Y" for the flag, then ftId again for
          // the where clause. With id 42, the row with featureTypeId 42 gets xtIdxCreated = 'Y'.
          sqlStr.append(" update mdsys.WFS_FeatureType$ set xtIdxCreated = ? where featureTypeId = ?;");
          sqlStr.append(" end; ");

          try {
            String sql = sqlStr.toString();
            stmt = currentConn.prepareStatement(sql);
            stmt.setInt(1, ftId);
            stmt.setString(2, "Y");
            stmt.setInt(3, ftId);
            logger.finest("Index stmt: ");
            logger.finest(sql);
            stmt.execute();
            currentConn.commit();
          } finally {
            Util.close(stmt);
          }

          try {
            String sqlRef =
            " declare ftId number; dmlStr varchar2(4000); currUser varchar2(128); " +
            "begin" +
            " select user into currUser from dual;" +
            " select featureTypeId into ftId from mdsys.WFS_FeatureType$ where " +
            "featureTypeName = ? and namespaceUrl = ?; end;";

            stmt = currentConn.prepareStatement(sqlRef);
            stmt.setString(1, featureTypeName);
            stmt.setString(2, namespaceUrl);
            stmt.execute();
          } finally {
            Util.close(stmt);
          }
        }
      }
    }

  /**
   * Drops wfs_ft_<id>$_idx in the session user's schema, ignoring any error from the drop, then
   * clears xtIdxCreated so createXMLTableIndex will build again. The per-column _idx_n<j> indexes
   * are not named in this block. A missing feature type row raises NO_DATA_FOUND before either
   * step, and a successful run is committed.
   */
  @SuppressWarnings("javadoc")
  @Deprecated
  public static void dropXMLTableIndex(OracleConnection currentConn,
      String namespaceUrl,
      String featureTypeName)
      throws SQLException
    {
      StringBuilder sqlStr = new StringBuilder("");
      sqlStr.append(" declare ");
      sqlStr.append(
          " l_featureTypeId number ; ");
      sqlStr.append(
          " dmlStr varchar2(4000); ");

      sqlStr.append(
          " currUser varchar2(128); ");

      sqlStr.append(" begin ");
      sqlStr.append(" select user into currUser from dual;");
      sqlStr.append(" select featureTypeId into l_featureTypeId from mdsys.wfs_featureType$ " +
                    " where featureTypeName = ? and namespaceUrl = ?;");
      sqlStr.append(" begin ");
      sqlStr.append(
          " dmlStr := ' drop index '||currUser||'.wfs_ft_'||l_featureTypeId ||'$_idx ';");
      sqlStr.append(" execute immediate dmlStr;");
      sqlStr.append(" EXCEPTION WHEN OTHERS THEN null; END; ");

      sqlStr.append(
          " update  mdsys.wfs_featureType$ set  xtIdxCreated = null where featureTypeId =  l_featureTypeId;");

      sqlStr.append(" end;");
      PreparedStatement stmt = null;
      try {
        String sql = sqlStr.toString();

        stmt = currentConn.prepareStatement(sql);
        stmt.setString(1, featureTypeName);
        stmt.setString(2, namespaceUrl);
        logger.log(Level.FINEST, "drop index Str : {0}", sql);
        stmt.execute();

        currentConn.commit();
      } finally {
        Util.close(stmt);
      }
    }

  private static ArrayList getAliasedColList(Hashtable nsUris,
      ArrayList unaliasedXPaths)
    {
      ArrayList aliasedXPaths = new ArrayList();
      if (unaliasedXPaths != null){
        for (int i = 0; i < unaliasedXPaths.size(); i++){
          StringTokenizer st = new StringTokenizer((String)unaliasedXPaths.get(i),
              CacheConstants.SPATIALPATHELEMSEP);
          String tempS = "";
          // the first pass only clears the flag without consuming a token
          boolean isRootToken = true;
          while (st.hasMoreElements()){
            if (isRootToken) {
              isRootToken = false;
              continue;
            }

            // With steps U, NS_SEP, ROADS and U, NS_SEP, ID, and U mapped to xtns0, the result is
            // xtns0:ROADS/xtns0:ID. removeRoot later strips the first step.
            String currToken = (String)st.nextElement();

            String currNsUrl = getNsUrlSegment(currToken);
            String currName = getNameSegment(currToken);
            if ((currNsUrl != null) && (!currNsUrl.equals(WFSConstants.NULL))){
              // nsUris must map every real namespace met here. generateXMLTableIndex fills it from
              // the same paths beforehand, so each lookup finds an alias.
              String currNsAlias = (String)nsUris.get(currNsUrl);
              // an '@'-leading name is an attribute
              if (currName.indexOf("@") == 0)
                tempS += ("@"+currNsAlias + ":" + currName.substring(1));
              else
                tempS += (currNsAlias + ":" + currName);
              if (st.hasMoreElements()) tempS += "/";
            }
            else {
              tempS += (currName);
              if (st.hasMoreElements()) tempS += "/";
            }
          }
          aliasedXPaths.add(tempS);
        }
        return aliasedXPaths;
      }
      return null;
    }

  // true if the last step of the path is an attribute
  private static boolean isAttributeAliasedPath(String indexColXPath){
    // The string is split on '/' and only the last token is tested, so "xtns0:a/@xtns0:b" is true
    // while "@x/y" is false.
    String currToken = null;
    StringTokenizer st = new StringTokenizer(indexColXPath, "/");
    while (st.hasMoreElements()){
      currToken = (String)st.nextElement();
      if ((!st.hasMoreElements())&&(currToken.indexOf("@") == 0)) return true;
    }
    return false;
  }

  /**
   * True when at least one key differs from WFSConstants.NULL. An empty table gives false.
   */
  private static boolean isNotNullNSHt(Hashtable nsUris)
    {
      Enumeration nsUriKeyEnum = nsUris.keys();
      boolean containsNotNullNsUris = false;
      while(nsUriKeyEnum.hasMoreElements()){
        String currNsUri = (String)nsUriKeyEnum.nextElement();
        if (!currNsUri.equals(WFSConstants.NULL))
          containsNotNullNsUris = true;
      }
      return containsNotNullNsUris;
    }

  /**
   * Returns a PL/SQL string expression to be assigned to dmlStr, not a statement. It relies on the
   * PL/SQL variables currUser and featureTypeId in the enclosing block. With user U1, id 42 and
   * ftName ROADS it evaluates to create index U1.wfs_ft_42$_idx on U1.wfs_ft_42$ p (p.datacol)
   * indextype is xdb.xmlindex parameters ('param ROADS '). Of the arguments, only ftName is used.
   */
  static String generateCreateXMLTableIndex(
      String ftNsUri,
      String ftName,
      ArrayList indexColXPaths,
      ArrayList indexColTypes)
    {
      StringBuffer generatedBuffer = new StringBuffer();
      generatedBuffer.append("' create index '"+"||currUser||"+"'.wfs_ft_' || featureTypeId || '$_idx ");
      generatedBuffer.append("on '"+"||currUser||"+"'.wfs_ft_'");
      generatedBuffer.append("|| featureTypeId ");
      generatedBuffer.append("||'$ p (p.datacol) indextype is xdb.xmlindex parameters (''param "+ftName+" '' )'");
      return generatedBuffer.toString();
    }

  /**
   * Returns a PL/SQL string expression that, once assigned to dmlStr and run, calls
   * dbms_xmlindex.registerparameter with ftName and an XMLTable definition over
   * wfs_ft_<featureTypeId>$_RV. Three quoting levels stack: ' delimits the expression, '' marks a
   * quote inside the dynamic block, and '''' marks a quote inside the registered parameter text.
   * Like generateCreateXMLTableIndex, it depends on the enclosing variable featureTypeId.
   */
  static String generateXMLTableIndex(
      String ftNsUri,
      String ftName,
      ArrayList indexColXPaths,
      ArrayList indexColTypes)
    {
      // First pass: each distinct real namespace in any path step gets the next alias, xtns0,
      // xtns1 and so on, in the order first met. Paths using namespaces U and then V map U to
      // xtns0 and V to xtns1.
      int nsCount = 0;
      Hashtable nsUris = new Hashtable();
      if (indexColXPaths != null){
        for (int i = 0; i < indexColXPaths.size(); i++){
          StringTokenizer st = new StringTokenizer((String)indexColXPaths.get(i),
              CacheConstants.SPATIALPATHELEMSEP);
          while (st.hasMoreElements()){
            String tempS = (String)st.nextElement();
            String tempNsUrl = getNsUrlSegment(tempS);
            getNameSegment(tempS);
            if ((tempNsUrl != null) && (!tempNsUrl.equals(WFSConstants.NULL))){
              String tempNsAlias = (String)nsUris.get(tempNsUrl);
              if (tempNsAlias == null){
                nsUris.put(tempNsUrl, "xtns"+nsCount);
                nsCount++;
              }
            }
          }
        }
      }
      ArrayList aliasedXPaths = getAliasedColList(nsUris, indexColXPaths);
      Enumeration nsUriKeyEnum;
      StringBuffer generatedBuffer = new StringBuffer();
      // REGISTERPARAMETER WRAPPER FORMAT //
      generatedBuffer.append(
      "' begin dbms_xmlindex.registerparameter(" +
          "''" +
          ftName + "'', " +
          "'' xmltable wfs_ft_'"+"|| featureTypeId"+" ||'$_RV ");
      // Hashtable key order is undefined, so the namespace declarations may appear in any order. A
      // comma follows each key when more keys remain. The whole clause is omitted when no path
      // uses a real namespace.
      if ((nsUris.size() > 0)&&isNotNullNSHt(nsUris)){
        // NAMESPACES WRAPPER FORMAT //
        generatedBuffer.append(" XMLNamespaces (");
        nsUriKeyEnum = nsUris.keys();
        while (nsUriKeyEnum.hasMoreElements()){
          String tempNsUri = (String)nsUriKeyEnum.nextElement();
          String tempNsAlias = (String)nsUris.get(tempNsUri);
          if (!tempNsUri.equals(WFSConstants.NULL)){
            generatedBuffer.
            append(
                "''''" + tempNsUri + "'''' as \""+tempNsAlias+"\" ");
            if (nsUriKeyEnum.hasMoreElements())
              generatedBuffer.append(",");
          }
        }
        generatedBuffer.append("), ");
      }
      // The XMLTable row pattern is the feature element, prefixed with its namespace alias unless
      // the namespace is WFSConstants.NULL. ftNsUri must be non-null for this test.
      if (!ftNsUri.equals(WFSConstants.NULL)){
        String ftNsAlias = (String)nsUris.get(ftNsUri);
        generatedBuffer.
        append(
            "''''"+ftNsAlias + ":" + ftName + "'''' COLUMNS ");
      } else {
        generatedBuffer.
        append(
            "''''"+ftName + "'''' COLUMNS ");
      }
      String tempS = null;
      // Column i pairs aliased path i with type triple i, so indexColTypes needs at least as many
      // entries as there are paths. The root step is removed so paths are relative to the feature
      // element; xtns0:ROADS/xtns0:ID becomes xtns0:ID/text().
      for (int i = 0; i < aliasedXPaths.size(); i++){
        tempS = removeRoot((String)aliasedXPaths.get(i));
        String currExtSQLType = ((String[])indexColTypes.get(i))[0];
        String currExtSQLLen = ((String[])indexColTypes.get(i))[1];
        // varchar2 and char without a length get length 1. TIMESTAMP maps to timestamp(6), and
        // TIMESTAMP WITH TIME ZONE and DATE ignore any length. Any other type is written as given,
        // with its length in parentheses when present, so NUMBER with an empty length gives
        // indexcolN NUMBER.
        if (isTypeVarChar(currExtSQLType)){
          if ((currExtSQLLen == null)||(currExtSQLLen.equals("")))
            currExtSQLLen = "1";
          generatedBuffer.
          append("indexcol"+i+" varchar2("+currExtSQLLen+") PATH ");
          // An attribute path is used as it is, because an attribute has no text() child. Element
          // paths read their text node.
          if (isAttributeAliasedPath(tempS))
            generatedBuffer.append("''''" + tempS+ "''''");
          else
            generatedBuffer.append("''''" + tempS+ "/text()''''");
          // Columns are separated by commas, with none after the last column.
          if (i < (aliasedXPaths.size()-1)) generatedBuffer.append(",");
        }
        else if (isTypeChar(currExtSQLType)){
          if ((currExtSQLLen == null)||(currExtSQLLen.equals("")))
            currExtSQLLen = "1";
          generatedBuffer.
          append("indexcol"+i+" char("+currExtSQLLen+") PATH ");
          if (isAttributeAliasedPath(tempS))
            generatedBuffer.append("''''" + tempS+ "''''");
          else
            generatedBuffer.append("''''" + tempS+ "/text()''''");
          if (i < (aliasedXPaths.size()-1)) generatedBuffer.append(",");
        }
        else if (isTypeTs(currExtSQLType)){
          generatedBuffer.
          append("indexcol"+i+" "+"timestamp(6)"+" PATH ");
          if (isAttributeAliasedPath(tempS))
            generatedBuffer.append("''''" + tempS+ "''''");
          else
            generatedBuffer.append("''''" + tempS+ "/text()''''");
          if (i < (aliasedXPaths.size()-1)) generatedBuffer.append(",");
        }
        else if (isTypeTsTz(currExtSQLType)){
          generatedBuffer.
          append("indexcol"+i+" "+" timestamp with time zone"+" PATH ");
          if (isAttributeAliasedPath(tempS))
            generatedBuffer.append("''''" + tempS+ "''''");
          else
            generatedBuffer.append("''''" + tempS+ "/text()''''");
          if (i < (aliasedXPaths.size()-1)) generatedBuffer.append(",");
        }
        else if (isTypeDate(currExtSQLType)){
          generatedBuffer.
          append("indexcol"+i+" "+"DATE"+" PATH ");
          if (isAttributeAliasedPath(tempS))
            generatedBuffer.append("''''" + tempS+ "''''");
          else
            generatedBuffer.append("''''" + tempS+ "/text()''''");
          if (i < (aliasedXPaths.size()-1)) generatedBuffer.append(",");
        }
        else {
          if ((currExtSQLLen != null)&&(!currExtSQLLen.equals("")))
            generatedBuffer.
            append("indexcol"+i+" "+currExtSQLType+"("+currExtSQLLen+") "+" PATH ");
          else
            generatedBuffer.
            append("indexcol"+i+" "+currExtSQLType+" "+" PATH ");
          if (isAttributeAliasedPath(tempS))
            generatedBuffer.append("''''" + tempS+ "''''");
          else
            generatedBuffer.append("''''" + tempS+ "/text()''''");
          if (i < (aliasedXPaths.size()-1)) generatedBuffer.append(",");
        }
      }
      // Closes the XMLTable parameter string, the registerparameter call and the dynamic block
      // literal in one step.
      generatedBuffer.append(
          " ''); end; '");
      return generatedBuffer.toString();
    }

  /**
   * Drops one leading '/', then everything up to and including the next '/'. "/a/b/c" and "a/b/c"
   * both give "b/c". A single step "a" comes back unchanged, because indexOf returns -1 and
   * substring(0) keeps the whole string. Null returns null.
   */
  private static String removeRoot(String s){
    String returnS = s;
    if (s == null) return null;
    if (s.indexOf("/") == 0)
      returnS = s.substring(1);
    return returnS.substring(returnS.indexOf("/")+1);
  }


  /**
   * Returns the text before the first CacheConstants.NS_SEP, or null when the separator is absent
   * or at index 0. A prefix equal to WFSConstants.NULL is returned as that constant.
   */
  private static String getNsUrlSegment(String s){
    int nsSepStartIndex = s.indexOf(CacheConstants.NS_SEP);
    if (nsSepStartIndex == -1) return null;
    if (nsSepStartIndex == 0) return null;
    String newS = s.substring(0,nsSepStartIndex);
    if (newS.equals(WFSConstants.NULL)) return WFSConstants.NULL;
    return newS;
  }


  /**
   * Returns the step name after the first NS_SEP, cut at the first '[' so that any predicate is
   * dropped. A step made of a namespace, NS_SEP and "ID[2]" gives "ID". Without a separator, the
   * string up to '[' is returned.
   */
  private static String getNameSegment(String s){
    int nsSepStartIndex = s.indexOf(CacheConstants.NS_SEP);
    int predStartIndex = s.indexOf('[');
    if (predStartIndex == -1) {
      if (nsSepStartIndex == -1) return s;
      return s.substring(nsSepStartIndex+CacheConstants.NS_SEP.length());
    }
    if (nsSepStartIndex == -1) return s.substring(0,predStartIndex);
    return s.substring(nsSepStartIndex+CacheConstants.NS_SEP.length(),
        predStartIndex);
  }

  /**
   * Collapses runs of whitespace into single spaces and trims both ends, so "  timestamp \t with "
   * gives "timestamp with". A blank string gives "" and null gives null.
   */
  private static String adjustWS(String s){
    if (s == null) return null;
    String returnS = "";
    boolean firstToken = true;
    StringTokenizer st = new StringTokenizer(s);
    while (st.hasMoreTokens()){
      if (!firstToken)
        returnS += (" " + st.nextToken());
      else
      {
        returnS = st.nextToken();
        firstToken = false;
      }
    }
    return returnS;
  }

  /**
   * Case-insensitive exact match against TIMESTAMP WITH TIME ZONE, so "timestamp with time zone"
   * matches. A null s throws NullPointerException.
   */
  private static boolean isTypeTsTz(String s){
    adjustWS(s);
    if (s.toUpperCase().equals("TIMESTAMP WITH TIME ZONE")) return true;
    else return false;
  }

  /**
   * Matches only the bare word TIMESTAMP, in any case. "timestamp(6)" does not match and falls
   * through to the generic branch, where it is written as given.
   */
  private static boolean isTypeTs(String s){
    adjustWS(s);
    if (s.toUpperCase().equals("TIMESTAMP")) return true;
    else return false;
  }

  /**
   * Matches DATE in any case. The generators then emit a DATE column and ignore any stored length.
   */
  private static boolean isTypeDate(String s){
    adjustWS(s);
    if (s.toUpperCase().equals("DATE")) return true;
    else return false;
  }

  /**
   * Matches CHAR in any case. "VARCHAR2" does not match, since the whole string is compared.
   */
  private static boolean isTypeChar(String s){
    adjustWS(s);
    if (s.toUpperCase().equals("CHAR")) return true;
    else return false;
  }

  /**
   * Matches VARCHAR2 in any case. A plain VARCHAR is not matched and goes to the generic branch
   * with its length.
   */
  private static boolean isTypeVarChar(String s){
    adjustWS(s);
    if (s.toUpperCase().equals("VARCHAR2")) return true;
    else return false;
  }

  /**
   * Reads a metaInfo element in two passes. The first counts dimElem children and collects srId,
   * sdoIndexDimension, srsNs and srsNsAlias, because the GeomMetaInfo constructor needs the
   * dimension count. The second fills the name, bounds and tolerance of each dimElem in document
   * order. With two dimElem children it builds GeomMetaInfo(2) and fills dimensions 0 and 1.
   */
  static GeomMetaInfo processGeomMetaInfo(Node metaInfoNode) {
    GeomMetaInfo m = null;
    // srID stays -1 and sdoIndexDimension stays 2 when their elements are absent.
    int srID = -1;
    NodeList metaInfoChildNodes = metaInfoNode.getChildNodes();
    int dimCount = 0;

    String srsNS = null;
    String srsNSAlias = null;
    int sdoIndexDimension = 2; // default to 2 unless specified

    // first pass: srid, dimension count and spatial reference info
    if (metaInfoChildNodes != null) {
      for (int i = 0; i < metaInfoChildNodes.getLength(); i++) {
        if (WFSProcessor.canIgnoreNode(metaInfoChildNodes.item(i)))
          continue;

        Node node = metaInfoChildNodes.item(i);
        if (node.getLocalName().equals("srId")) { // get srID
          // Non-numeric or missing text makes new Integer throw NumberFormatException, which is
          // not caught here.
          srID = new Integer(getNodeValue(node)).intValue();
        } else if (node.getLocalName().equals("dimElem")) { // count dims
          dimCount++;
        } else if (node.getLocalName().equals("sdoIndexDimension")) { // get sdoIndexDimension
          sdoIndexDimension = new Integer(getNodeValue(node)).intValue();
        } else if (node.getLocalName().equals("srsNs")) { // get srsNS
          srsNS = getNodeValue(node);
        } else if (node.getLocalName().equals("srsNsAlias")) { // get srsNSAlias
          srsNSAlias = getNodeValue(node);
        }
      }
    }

    m = new GeomMetaInfo(dimCount);
    m.setSRID(srID);

    m.setSpatialIndexDimension(sdoIndexDimension);
    m.setSRSNS(srsNS);
    m.setSRSNSAlias(srsNSAlias);

    // Starts at -1 and is raised before each dimElem is read, so the first dimElem fills index 0.
    int dimIndex = -1;

    // second pass: the dimension elements
    if (metaInfoChildNodes != null) {
      for (int i = 0; i < metaInfoChildNodes.getLength(); i++) {
        if (WFSProcessor.canIgnoreNode(metaInfoChildNodes.item(i)))
          continue;

        Node node = metaInfoChildNodes.item(i);
        if (node.getLocalName().equals("dimElem")){
          dimIndex++;
          NodeList dimElems = node.getChildNodes();
          for (int j = 0; j < dimElems.getLength(); j++) {
            if (WFSProcessor.canIgnoreNode(dimElems.item(j)))
              continue;
            Node node2 = dimElems.item(j);
            // Unknown child names are ignored. Missing or non-numeric bound or tolerance text
            // makes new Double throw.
            if (node2.getLocalName().equals("dimName")) {
              m.setDimName(dimIndex, getNodeValue(node2));
            } else if (node2.getLocalName().equals("lowerBound")) {
              m.setLB(dimIndex, new Double(getNodeValue(node2)).doubleValue());
            } else if (node2.getLocalName().equals("upperBound")) {
              m.setUB(dimIndex, new Double(getNodeValue(node2)).doubleValue());
            } else if (node2.getLocalName().equals("tolerance")) {
              m.setTolerance(dimIndex, new Double(getNodeValue(node2)).
                  doubleValue());
            }
          }
        }
      }
    }

    return m;
  }

  /**
   * Returns the GeomMetaInfo built from the first metaInfo child, after logging it. Later metaInfo
   * children are ignored, and null means none was found.
   */
  static GeomMetaInfo processCollectionGeomMetaInfo(Node node) {
    NodeList list = node.getChildNodes();
    for (int j = 0; j < list.getLength(); j++) {
      Node elemNode = list.item(j);
      if (WFSProcessor.canIgnoreNode(elemNode))
        continue;

      if (elemNode.getLocalName().equals("metaInfo") ) {
        GeomMetaInfo m = processGeomMetaInfo(elemNode);
        printGeomInfo(m);
        return m;
      }
    }
    return null;
  }

  @SuppressWarnings("javadoc")
  public static String
    prepareForExportAllFeatureTypes(
        OracleConnection inConn) throws SQLException
    {
      return prepareForExportAllFeatureTypes(inConn, false);
    }

  /**
   * Calls sdo_wfs_process.prepare_for_export_all and returns the VARCHAR it produces. The flag is
   * sent as the string "TRUE" or "FALSE", not as a boolean. The one-argument overload passes
   * false.
   */
  @SuppressWarnings("javadoc")
  public static String
    prepareForExportAllFeatureTypes(
        OracleConnection inConn, boolean exportData) throws SQLException
    {
      String returnStmtStr = null;
      CallableStatement stmt = null;
      try {
        stmt =
        inConn.prepareCall(
            " begin ? := mdsys.sdo_wfs_process.prepare_for_export_all(?); end;");
        stmt.registerOutParameter(1, Types.VARCHAR);
        if (exportData)
          stmt.setString(2, "TRUE");
        else
          stmt.setString(2, "FALSE");
        stmt.execute();
        returnStmtStr = stmt.getString(1);
      } finally {
        Util.close(stmt);
      }
      return returnStmtStr;
    }

  @SuppressWarnings("javadoc")
  public static String
    prepareForExportUserFeatureTypes(
        OracleConnection inConn) throws SQLException
    {
      return prepareForExportUserFeatureTypes(inConn, false);
    }

  /**
   * Same as the all-types variant, but calls prepare_for_export_user. The one-argument overload
   * passes false.
   */
  @SuppressWarnings("javadoc")
  public static String
    prepareForExportUserFeatureTypes(
        OracleConnection inConn, boolean exportData) throws SQLException
    {
      String returnStmtStr = null;
      CallableStatement stmt = null;
      try {
        stmt =
          inConn.prepareCall(
              " begin ? := mdsys.sdo_wfs_process.prepare_for_export_user(?) ; end;");
        stmt.registerOutParameter(1, Types.VARCHAR);
        if (exportData)
          stmt.setString(2, "TRUE");
        else
          stmt.setString(2, "FALSE");
        stmt.execute();
        returnStmtStr = stmt.getString(1);
      } finally {
        Util.close(stmt);
      }
      return returnStmtStr;
    }

  @SuppressWarnings("javadoc")
  public static String
    prepareForExportFeatureTypes(
        OracleConnection inConn,
        ArrayList<String[]> inFTList) throws SQLException
    {
      return prepareForExportFeatureTypes(inConn, inFTList, false);
    }

  /**
   * Each inFTList entry contributes only its first two strings, copied into an MDSYS.STRINGLIST,
   * so entries need at least two elements and extra ones are ignored. The lists are wrapped in one
   * MDSYS.STRINGLISTLIST bound as the second parameter of prepare_for_export_fts. Two entries send
   * a list of two two-element lists. The two-argument overload passes false for exportData.
   */
  @SuppressWarnings("javadoc")
  public static String
    prepareForExportFeatureTypes(
        OracleConnection inConn, ArrayList<String[]> inFTList,
        boolean exportData) throws SQLException
    {
      String expStmtStr = null;
      OracleCallableStatement stmt = null;
      try {
        Array[] ar = new Array[inFTList.size()];
        for (int i = 0; i < inFTList.size(); i++){
          String[] fArr = inFTList.get(i);
          String[] nFArr = new String[2];
          for (int j = 0; j < 2; j++)
            nFArr[j] = fArr[j];
          ar[i] = inConn.createOracleArray("MDSYS.STRINGLIST", nFArr);
        }
        Array a = inConn.createOracleArray("MDSYS.STRINGLISTLIST", ar);
        stmt =
          (OracleCallableStatement)inConn.prepareCall(
              " begin ? := mdsys.sdo_wfs_process.prepare_for_export_fts(?, ?); end;");

        stmt.registerOutParameter(1, Types.VARCHAR);
        stmt.setArray(2, a);
        if (exportData)
          stmt.setString(3, "TRUE");
        else
          stmt.setString(3, "FALSE");
        stmt.execute();

        expStmtStr = stmt.getString(1);
      } finally {
        Util.close(stmt);
      }
      return expStmtStr;
    }

  /**
   * Shorthand that passes false, so the geometry metadata, spatial index and XMLTable index
   * rebuilds are skipped.
   */
  @SuppressWarnings("javadoc")
  public static void
    initializeAfterImport(
        OracleConnection importConn) throws SQLException
    {
      initializeAfterImport(importConn, false);
    }

  /**
   * Runs sdo_wfs_process.initialize_after_import, then processes each document-based row in
   * WFS_FeatureType_exp$. For each, it rebuilds the owner's grants and the feature sequence, and
   * with importData also the geometry metadata, spatial indexes and XMLTable index. It then grants
   * the feature table to mdsys, registers it for locking, commits and regenerates the record
   * processing logic. The export table name is unqualified, so it resolves in the connecting
   * user's schema or through a synonym.
   */
  @SuppressWarnings("javadoc")
  public static void
    initializeAfterImport(
        OracleConnection importConn, boolean importData) throws SQLException
    {
      CallableStatement initStmt = null;
      try {
        String initStr =
        " begin mdsys.sdo_wfs_process.initialize_after_import; end;";
        initStmt = importConn.prepareCall(initStr);
        initStmt.execute();
      } finally {
        Util.close(initStmt);
      }

      // rebuild sequences, indexes and grants of the imported document based feature types
      PreparedStatement tmpPreStmt = null;
      OracleResultSet rs = null;
      try {
        String qryStr =
        " select featureTypeId, idxPaths, idxPathTypes, xtidxCreated, featureTypeName, namespaceUrl, " +
        "  dataPointer, spatialArrList from WFS_FeatureType_exp$ where isDocBased = ? ";
        tmpPreStmt = importConn.prepareStatement(qryStr);
        // Only rows whose isDocBased is "Y" are processed.
        tmpPreStmt.setString(1, "Y");
        rs = (OracleResultSet)tmpPreStmt.executeQuery();
        ArrayList indexCols, indexColsTypes;
        String isCreated, namespaceUrl, featureTypeName,
        dataPointerStPortion;
        int numOfSpatialArr = 0;
        while (rs.next()) {
          // Per-row values are reset at the top of each pass, so a null column in this row cannot
          // inherit the previous feature type's paths, types, flag or names.
          isCreated = null;
          namespaceUrl = null;
          featureTypeName = null;
          dataPointerStPortion = null;
          String ss;
          String[] tempS = null;
          String[] tempSafeS = null;
          Array tempSAV = null;
          indexCols = null;
          indexColsTypes = null;

          int ftId = rs.getInt(1);
          // Stored paths and triples are parsed exactly as in createXMLTableIndex, with the same
          // checkSQLName checks and the same triple layout.
          if (rs.getObject(2) != null) {
            logger.finest("Index col not null");
            tempS = (String[])rs.getArray(2).getArray();
            // check the sql names of the index columns
            tempSafeS = new String[tempS.length];
            logger.log(Level.FINEST, "array size: {0}", tempS.length);
            for (int i = 0; i < tempS.length; i++) {
              tempSafeS[i] =
                  oracle.spatial.util.Util.checkSQLName(
                      tempS[i], CacheConstants.ObjNameMaxLen);
            }
            indexCols = new ArrayList();
            indexCols.addAll(Arrays.asList(tempSafeS));
          }
          if (rs.getObject(3) != null) {
            logger.finest("Index col types not null");
            tempS = (String[])rs.getArray(3).getArray();
            logger.log(Level.FINEST, "array size: {0}", tempS.length);
            indexColsTypes = new ArrayList();
            // entries come in triples: sql type, length, index type
            for (int j = 0; j < tempS.length;){
              String idxColType = oracle.spatial.util.Util.checkSQLName(
                  tempS[j++], CacheConstants.ObjNameMaxLen,
                  oracle.spatial.util.Util.CheckType.SQLType);
              String idxColLen = null;
              String idxColConstraint = null;
              if (tempS[j] != null) {
                idxColLen = oracle.spatial.util.Util.checkSQLName(
                      tempS[j], CacheConstants.ObjNameMaxLen);
              }
              j = j + 1;
              if (tempS[j] != null)
                idxColConstraint = tempS[j];
              j = j + 1;
              String[] pi = {idxColType, idxColLen, idxColConstraint};
              indexColsTypes.add(pi);
            }
          }
          // Any non-null xtidxCreated counts as created here, whereas getIsXMLTableIndexCreated
          // requires "Y".
          if (rs.getString(4) != null) {
            isCreated = "Y";
          } else {
            isCreated = null;
          }

          if (rs.getString(5) != null) {
            featureTypeName = oracle.spatial.util.Util.checkSQLName(
                rs.getString(5), CacheConstants.ObjNameMaxLen);
          }
          if (rs.getString(6) != null) {
            namespaceUrl = rs.getString(6);
          }
          if (rs.getString(7) != null) {
            ss = rs.getString(7);
            // The owner is the part of dataPointer before its first dot. A value without a dot
            // makes substring(0, -1) throw StringIndexOutOfBoundsException.
            dataPointerStPortion = ss.substring(0, ss.indexOf("."));
          }
          if (rs.getObject(8) != null) {
            tempSAV = rs.getArray(8);
            Object[] tempOSS = (Object[])tempSAV.getArray();
            numOfSpatialArr = tempOSS.length;
          }

          // The owner is spliced into every statement below, so it is checked once here.
          String tempUserName = oracle.spatial.util.Util.checkSQLName(
              dataPointerStPortion, CacheConstants.ObjNameMaxLen);

          StringBuilder sqlStr = new StringBuilder();
          PreparedStatement stmt = null;

          sqlStr.append(" declare dmlStr varchar2(4000); begin ");
          // Grants the owner create table and create sequence as a separate statement, before its
          // objects are rebuilt.
          sqlStr.append(" dmlStr := ' grant create table, create sequence to "+tempUserName+"';");
          sqlStr.append("execute immediate dmlStr;");
          sqlStr.append("end;");

          try {
            String sql = sqlStr.toString();
            logger.log(Level.FINEST, " dbStr : {0}", sql);
            stmt = importConn.prepareStatement(sql);
            stmt.execute();
          } finally {
            Util.close(stmt);
          }

          // rebuild the feature sequence
          sqlStr = new StringBuilder();
          sqlStr.append("declare ");
          sqlStr.append("dmlStr varchar2(4000);");
          sqlStr.append("startCounter number;");
          sqlStr.append("  type                    cursor_type is REF CURSOR; ");
          sqlStr.append(" query_crs               cursor_type ; ");
          sqlStr.append(" begin ");

          // The new sequence starts at the exported last_number; for owner U1 and id 42 the
          // sequence looked up is FT_42_SQ$. A missing row raises NO_DATA_FOUND and aborts the
          // block before the drop.
          sqlStr.append(
              " select last_number into startCounter from all_sequences_exp$ where SEQUENCE_OWNER = " +
              "'"+tempUserName+"'" + " and sequence_name =" + "'FT_" + ftId + "_SQ$'; ");

          sqlStr.append(" begin ");
          // drop old sequence, re-build sequence
          sqlStr.append(
              " dmlStr := ' drop sequence " +
              tempUserName + "." + "ft_" + ftId + "_sq$ ';");
          sqlStr.append("execute immediate dmlStr;");
          sqlStr.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
          // Recreated with NOCACHE after the guarded drop, so a sequence that is absent after
          // import is simply created.
          sqlStr.append(
              " dmlStr := ' create  sequence " +
              tempUserName + "." + "ft_" + ftId + "_sq$ START WITH ' || startCounter|| '  NOCACHE';");
          sqlStr.append("execute immediate dmlStr;");

          if (importData) {
            // rebuild geometry metadata and spatial indexes
            sqlStr.append (" dmlStr :=    ' select *  from all_sdo_geom_metadata_exp$ where owner = ''"+ tempUserName+ "''" + " and table_name = ''"+ "WFS_FT_" + ftId + "$'' ';");
            sqlStr.append (" OPEN query_crs FOR dmlStr; ");
            sqlStr.append (" LOOP ");
            sqlStr.append (" declare  ");
            sqlStr.append (" l_OWNER VARCHAR2(130); ");
            sqlStr.append (" l_TABLE_NAME VARCHAR2(130); ");
            sqlStr.append (" l_COLUMN_NAME VARCHAR2(1024); ");
            sqlStr.append (" l_CNT  NUMBER; ");
            sqlStr.append (" l_DIMINFO MDSYS.SDO_DIM_ARRAY; ");
            sqlStr.append (" l_SRID NUMBER; ");
            sqlStr.append(" begin ");
            sqlStr.append (" FETCH query_crs into l_OWNER, l_TABLE_NAME, l_COLUMN_NAME, l_DIMINFO, l_SRID; ");
            sqlStr.append (" EXIT when query_crs%NOTFOUND ; ");
            sqlStr.append ("  mdsys.sdo_meta.change_all_sdo_geom_metadata(l_OWNER, l_TABLE_NAME, l_COLUMN_NAME, l_DIMINFO, l_SRID); ");
            sqlStr.append(" begin ");
            // The spatial index is named <table>_<column> in the owner's schema, with
            // sdo_indx_dims equal to the diminfo element count, so a two-element diminfo gives
            // sdo_indx_dims=2.
            sqlStr.append(" l_CNT := l_DIMINFO.count; ");
            sqlStr.append(" dmlStr := ' drop index '|| l_OWNER ||'.'|| l_TABLE_NAME ||'_'||l_COLUMN_NAME ;");
            sqlStr.append("execute immediate dmlStr;");
            sqlStr.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
            sqlStr.append(" dmlStr := '  create index '|| l_OWNER ||'.'|| l_TABLE_NAME ||'_'||l_COLUMN_NAME  || ' on  ' || l_OWNER ||'.'|| l_TABLE_NAME || '(' || l_COLUMN_NAME || ') indextype is mdsys.spatial_index parameters (''sdo_indx_dims='|| l_CNT || ''')';");
            sqlStr.append("execute immediate dmlStr;");
            sqlStr.append(" END; ");
            sqlStr.append (" END LOOP; ");
            sqlStr.append (" CLOSE query_crs; ");
          }

          // rebuild the XMLTable index
          if (importData && isCreated != null) {
            sqlStr.append(" begin ");
            sqlStr.append(" dmlStr := ' drop index "+tempUserName+".wfs_ft_"+ftId+"$_idx ';");
            sqlStr.append("execute immediate dmlStr;");
            sqlStr.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
            sqlStr.append(
                " dmlStr := " +
                generateXMLTableIndexImp(
                    tempUserName, namespaceUrl, featureTypeName, indexCols, indexColsTypes, ftId) +
                ";");
            sqlStr.append("execute immediate dmlStr;");
            sqlStr.append(
                " dmlStr := " +
                generateCreateXMLTableIndexImp(
                    tempUserName, namespaceUrl, featureTypeName, indexCols, indexColsTypes, ftId) +
                ";");
            sqlStr.append("execute immediate dmlStr;");
            sqlStr.append(
                " dmlStr := ' begin dbms_xmlindex.dropparameter(" +
                "''" +
                featureTypeName + "''" +
                "); end; '; ");
            sqlStr.append("execute immediate dmlStr;");

            // Per-column indexes follow the same BTREE/UNIQUE rule as setXMLTableIndexInfo, with
            // owner and id written literally, for example U1.wfs_ft_42$_idx_n0 on
            // U1.wfs_ft_42$_RV(indexCol0).
            for (int j = 0; j < indexColsTypes.size(); j++) {
              String[] s = (String[])indexColsTypes.get(j);

              if (s[2] != null) {
                if (s[2].equals(WFSAdmin.BTREE)) {
                  sqlStr.append(" begin ");
                  sqlStr.append(
                      " dmlStr := ' drop index "+tempUserName+".wfs_ft_"+ftId+"$_idx_n" +
                      j + " ';");
                  sqlStr.append("execute immediate dmlStr;");
                  sqlStr.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
                  sqlStr.append(
                      " dmlStr := '  create index " +
                      tempUserName+".wfs_ft_"+ftId+"$_idx_n" + j +
                      " on "+tempUserName+".wfs_ft_"+ftId +"$_RV(indexCol" +
                      j + ") '; ");
                  sqlStr.append("execute immediate dmlStr;");
                }
                else if (s[2].equals(WFSAdmin.UNIQUE)) {
                  sqlStr.append(" begin ");
                  sqlStr.append(
                      " dmlStr := ' drop index "+tempUserName+".wfs_ft_"+ftId+"$_idx_n" +
                      j + " ';");
                  sqlStr.append("execute immediate dmlStr;");
                  sqlStr.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
                  sqlStr.append(
                      " dmlStr := '  create unique index " +
                      tempUserName + ".wfs_ft_"+ftId + "$_idx_n" + j +
                      " on "+tempUserName+".wfs_ft_"+ftId+"$_RV(indexCol" +
                      j + ") '; ");
                  sqlStr.append("execute immediate dmlStr;");
                }
              }
            }
          }
          sqlStr.append(" end;");

          try {
            String sql = sqlStr.toString();
            stmt = importConn.prepareStatement(sql);
            logger.log(Level.FINEST, " dbStr : {0}", sql);
            stmt.executeUpdate();
          } finally {
            Util.close(stmt);
          }

          // grant access to mdsys
          StringBuilder dbStr = new StringBuilder("");
          dbStr.append(" declare dmlStr varchar2(4000); begin ");
          // Grants all on the feature table to mdsys with grant option, as a separate statement
          // after the rebuild block.
          dbStr.append(" dmlStr := ' grant all on "+tempUserName+".WFS_FT_"+ ftId +"$ to mdsys with grant option';");
          dbStr.append("execute immediate dmlStr;");
          dbStr.append("end;");
          try {
            String sql = dbStr.toString();
            logger.log(Level.FINEST, " dbStr : {0}", sql);
            stmt = importConn.prepareStatement(sql);
            stmt.execute();
          } finally {
            Util.close(stmt);
          }

          // register the feature table for locking
          dbStr = new StringBuilder("");
          dbStr.append(" declare dmlStr varchar2(4000); begin ");
          // Registers the owner and WFS_FT_<id>$ with sdo_wfs_lock.registerFeatureTable through a
          // nested dynamic block, which is why the names are wrapped in doubled quotes.
          dbStr.append(" dmlStr := ' begin mdsys.sdo_wfs_lock.registerFeatureTable(" +
              "''"+tempUserName+"'', " +
              "''WFS_FT_"+ ftId +"$''); end; ';");
          dbStr.append("execute immediate dmlStr;");
          dbStr.append("end;");
          try {
            String sql = dbStr.toString();
            logger.log(Level.FINEST, " dbStr : {0}", sql);
            stmt = importConn.prepareStatement(sql);
            stmt.execute();
          } finally {
            Util.close(stmt);
          }

          // Committing per feature type keeps the rebuilds of earlier types if a later row fails.
          importConn.commit();

          try {
            // Regenerates the processing logic for the namespace and the checked type name. It
            // runs after the commit, so a failure here leaves the committed rebuild in place.
            stmt =
            importConn.prepareStatement(
                "begin "+
                "mdsys.sdo_wfs_process.genRecordTypeProcessingLogic"+
            "(? , ?) ; end;");
            stmt.setString(1, namespaceUrl);
            stmt.setString(2, featureTypeName);
            stmt.executeUpdate();
          } finally {
            Util.close(stmt);
          }
        }
      } catch (SQLException se) {
        // The exception is printed to standard output and rethrown. rs and the query statement are
        // closed in finally either way.
        se.printStackTrace(System.out);
        throw se;
      } finally {
        Util.close(rs, tmpPreStmt);
      }
    }

  /**
   * Import-time twin of generateCreateXMLTableIndex that writes the owner and id as literals. For
   * U1, 42 and ROADS it yields the text create index U1.wfs_ft_42$_idx on U1.wfs_ft_42$ p
   * (p.datacol) indextype is xdb.xmlindex parameters ('param ROADS ').
   */
  private static String generateCreateXMLTableIndexImp(
      String ftUserName,
      String ftNsUri,
      String ftName,
      ArrayList indexColXPaths,
      ArrayList indexColTypes,
      int ftId)
    {
      StringBuffer generatedBuffer = new StringBuffer();
      generatedBuffer.
      append("' create index "+ftUserName+".wfs_ft_"+ftId+"$_idx ");
      generatedBuffer.
      append("on "+ftUserName+".wfs_ft_"+ftId+"$ ");
      generatedBuffer.
      append("p (p.datacol) indextype is xdb.xmlindex parameters (''param "+ftName+" '' )'");
      return generatedBuffer.toString();
    }


  /**
   * Import-time twin of generateXMLTableIndex, with the same alias assignment, column typing and
   * quoting. The difference is that the XMLTable source is written as the literal
   * wfs_ft_<ftId>$_RV, without an owner prefix, instead of concatenating featureTypeId.
   */
  private static String generateXMLTableIndexImp(
      String ftUserName,
      String ftNsUri,
      String ftName,
      ArrayList indexColXPaths,
      ArrayList indexColTypes,
      int ftId)
    {
      // Aliases are assigned exactly as in generateXMLTableIndex, so the same paths in the same
      // order give the same xtnsN names in both.
      int nsCount = 0;
      Hashtable nsUris = new Hashtable();
      if (indexColXPaths != null){
        for (int i = 0; i < indexColXPaths.size(); i++){
          StringTokenizer st = new StringTokenizer((String)indexColXPaths.get(i),
              CacheConstants.SPATIALPATHELEMSEP);
          while (st.hasMoreElements()){
            String tempS = (String)st.nextElement();
            String tempNsUrl = getNsUrlSegment(tempS);
            getNameSegment(tempS);
            if ((tempNsUrl != null) && (!tempNsUrl.equals(WFSConstants.NULL))){
              String tempNsAlias = (String)nsUris.get(tempNsUrl);
              if (tempNsAlias == null){
                nsUris.put(tempNsUrl, "xtns"+nsCount);
                nsCount++;
              }
            }
          }
        }
      }
      ArrayList aliasedXPaths = getAliasedColList(nsUris, indexColXPaths);
      Enumeration nsUriKeyEnum;
      String tempS;
      StringBuffer generatedBuffer = new StringBuffer();
      // REGISTERPARAMETER WRAPPER FORMAT //
      generatedBuffer.append(
      "' begin dbms_xmlindex.registerparameter(" +
          "''" +
          ftName + "'', " +
          "'' xmltable wfs_ft_"+ftId+"$_RV ");
      if ((nsUris.size() > 0)&&isNotNullNSHt(nsUris)){
        // NAMESPACES WRAPPER FORMAT //
        generatedBuffer.append(" XMLNamespaces (");
        nsUriKeyEnum = nsUris.keys();
        while (nsUriKeyEnum.hasMoreElements()){
          tempS = (String)nsUriKeyEnum.nextElement();
          String tempNsAlias = (String)nsUris.get(tempS);
          if (!tempS.equals(WFSConstants.NULL)){
            generatedBuffer.
            append(
                "''''"+tempS+"'''' as \""+tempNsAlias+"\" ");
            if (nsUriKeyEnum.hasMoreElements())
              generatedBuffer.append(",");
          }
        }
        generatedBuffer.append("), ");
      }
      if (!ftNsUri.equals(WFSConstants.NULL)){
        String ftNsAlias = (String)nsUris.get(ftNsUri);
        generatedBuffer.
        append(
            "''''"+ftNsAlias+":"+ftName+"'''' COLUMNS ");
      }
      else {
        generatedBuffer.
        append(
            "''''"+ftName+"'''' COLUMNS ");
      }
      for (int i = 0; i < aliasedXPaths.size(); i++){
        tempS = removeRoot((String)aliasedXPaths.get(i));
        String currExtSQLType = ((String[])indexColTypes.get(i))[0];
        String currExtSQLLen = ((String[])indexColTypes.get(i))[1];
        if (isTypeVarChar(currExtSQLType)){
          if ((currExtSQLLen == null)||(currExtSQLLen.equals("")))
            currExtSQLLen = "1";
          generatedBuffer.
          append("indexcol"+i+" "+"varchar2("+currExtSQLLen+")"+" PATH ");
          if (isAttributeAliasedPath(tempS))
            generatedBuffer.append("''''" + tempS+ "''''");
          else
            generatedBuffer.append("''''" + tempS+ "/text()''''");
          if (i < (aliasedXPaths.size()-1)) generatedBuffer.append(",");
        }
        else if (isTypeChar(currExtSQLType)){
          if ((currExtSQLLen == null)||(currExtSQLLen.equals("")))
            currExtSQLLen = "1";
          generatedBuffer.
          append("indexcol"+i+" "+"char("+currExtSQLLen+")"+" PATH ");
          if (isAttributeAliasedPath(tempS))
            generatedBuffer.append("''''" + tempS+ "''''");
          else
            generatedBuffer.append("''''" + tempS+ "/text()''''");
          if (i < (aliasedXPaths.size()-1)) generatedBuffer.append(",");
        }
        else if (isTypeTs(currExtSQLType)){
          generatedBuffer.
          append("indexcol"+i+" "+"timestamp(6)"+" PATH ");
          if (isAttributeAliasedPath(tempS))
            generatedBuffer.append("''''" + tempS+ "''''");
          else
            generatedBuffer.append("''''" + tempS+ "/text()''''");
          if (i < (aliasedXPaths.size()-1)) generatedBuffer.append(",");
        }
        else if (isTypeTsTz(currExtSQLType)){
          generatedBuffer.
          append("indexcol"+i+" "+" timestamp with time zone"+" PATH ");
          if (isAttributeAliasedPath(tempS))
            generatedBuffer.append("''''" + tempS+ "''''");
          else
            generatedBuffer.append("''''" + tempS+ "/text()''''");
          if (i < (aliasedXPaths.size()-1)) generatedBuffer.append(",");
        }
        else if (isTypeDate(currExtSQLType)){
          generatedBuffer.
          append("indexcol"+i+" "+"DATE"+" PATH ");
          if (isAttributeAliasedPath(tempS))
            generatedBuffer.append("''''" + tempS+ "''''");
          else
            generatedBuffer.append("''''" + tempS+ "/text()''''");
          if (i < (aliasedXPaths.size()-1)) generatedBuffer.append(",");
        }
        else {
          if ((currExtSQLLen != null)&&(!currExtSQLLen.equals("")))
            generatedBuffer.
            append("indexcol"+i+" "+currExtSQLType+"("+currExtSQLLen+") "+" PATH ");
          else
            generatedBuffer.
            append("indexcol"+i+" "+currExtSQLType+" "+" PATH ");
          if (isAttributeAliasedPath(tempS))
            generatedBuffer.append("''''" + tempS+ "''''");
          else
            generatedBuffer.append("''''" + tempS+ "/text()''''");
          if (i < (aliasedXPaths.size()-1)) generatedBuffer.append(",");
        }
      }
      generatedBuffer.append(
          "''); end; '");
      return generatedBuffer.toString();
    }
}
