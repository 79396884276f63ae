/*
 * Answers one WFS request that arrives as a parsed XML element. It checks the namespace, service
 * and version, dispatches on the element's local name, fills the matching request object, runs its
 * process class, and builds the response root element. The static helpers below are shared with
 * those process classes. They resolve namespace prefixes, first on the node's ancestors and then
 * in the root's declarations. They also write xsd:attribute schema entries, load query rows as
 * Hashtables of CacheItems, and lock or unlock rows through MDSYS.SDO_WFS_LOCK. Finally, they turn
 * Transaction XML values into CacheItems and insert statements. Errors go through
 * throwWFSException as a WFSException carrying a code and a locator. The only static state is the
 * logger.
 */
package oracle.spatial.wfs;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.DateException;
import oracle.spatial.ws.cache.DateUtil;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Entry point of the XML (and SOAP) WFS requests, and the request parsing, namespace, schema and
 * locking helpers the operation classes share.
 */
public class WFSProcessor {

    /**
     * Used at FINEST only: once for a failed request in processWFSRequest and once by printArray.
     */
    private static final Logger logger = Logger.getLogger(WFSProcessor.class.getName());

    /**
     * Namespace that setAttributeNS needs so that the DOM treats an "xmlns" or "xmlns:p" attribute
     * as a namespace declaration rather than as a plain attribute.
     */
    private static final String XMLNS_URL = "http://www.w3.org/2000/xmlns/";
    /**
     * Namespace of the xsd:attribute elements that addAttribute writes into DescribeFeatureType
     * schemas.
     */
    private static final String SCHEMA_URL = "http://www.w3.org/2001/XMLSchema";
    private static final String GETFEATURE_ISSUE = "WFS: GetFeature (KVP and XML/SOAP POST) with filters";
    private static final String LOCK_ISSUE = "WFS: LockFeature, GetFeatureWithLock and Transaction";

    /**
     * Parses the WFS request element, runs the operation and returns the root of its response. A
     * failure comes back as the exception report of its WFS error code.
     */
    public static XMLElement processWFSRequest(XMLElement req, Connection conn, String baseUrl) throws WFSException {
        // The same base URL serves as both the GET and the POST base, and the binding is fixed to
        // XML POST whatever transport carried the element.
        WFSRequest wfsReq = new WFSRequest();
        wfsReq.setGetBaseURI(baseUrl);
        wfsReq.setPostBaseURI(baseUrl);
        wfsReq.setBindingType(WFSRequest.POST_XML);
        // The inner catch passes every exception, including the WFSExceptions raised below, to
        // WFSUtil.throwCustomException together with the request. Any WFSException that reaches
        // the outer catch becomes the returned error element, so callers get an exception report
        // instead of a thrown WFSException.
        try {
            try {
                String op = req.getLocalName();
                // The checks run in a fixed order: namespace, then service, then version. The
                // first failure decides the code, so a request in a foreign namespace reports
                // WFS-1054 even if its service attribute is also wrong.
                if (!CacheConstants.WFS_URL.equals(req.getNamespaceURI()))
                    throwWFSException(wfsReq, "WFS-1054", null);
                if (!"WFS".equals(req.getAttribute("service")))
                    throwWFSException(wfsReq, "WFS-1052", null);
                String version = attr(req, "version");
                // Because attr treats an empty attribute as absent, version="" fails here like a
                // missing version. Only GetCapabilities may omit it.
                if (version == null && !WFSConstants.GETCAPABILITIES_TAG.equals(op))
                    throwWFSException(wfsReq, "WFS-1049", null);
                wfsReq.setVersion(version);
                // The root attributes are read once, and every operation branch reuses them for
                // its namespace list.
                ArrayList rootAttrs = GetCapabilitiesRequest.processRootAttrs(req);
                WFSResult result = new WFSResult();
                if (WFSConstants.GETCAPABILITIES_TAG.equals(op)) {
                    GetCapabilitiesRequest gcr = new GetCapabilitiesRequest();
                    GetCapabilitiesRequest.populateGetCapabilitiesAttributes(rootAttrs,
                            GetCapabilitiesRequest.getAcceptVersions(req), gcr);
                    gcr.setRootAttrs(rootAttrs);
                    gcr.setScopedNSList(getScopedNSList(req));
                    wfsReq.setUpdatesequence(req.getAttribute("updateSequence"));
                    // Collects Section elements nested in Sections; a Section outside a Sections
                    // element is not matched.
                    List<Node> sections = GetCapabilitiesRequest.getAll(req, new String[]{"Sections", "Section"});
                    // The list is set only when a Sections element exists. An empty Sections
                    // therefore gives an empty list, while no Sections element leaves the
                    // request's sections unset.
                    if (GetCapabilitiesRequest.getAll(req, new String[]{"Sections"}).size() > 0) {
                        List<String> names = new ArrayList<String>();
                        for (Node n : sections)
                            names.add(n.getTextContent().trim());
                        wfsReq.setSections(names);
                    }
                    wfsReq.setType(WFSRequest.GET_CAPABILITIES);
                    wfsReq.setRequest(gcr);
                    new GetCapabilitiesProcess(wfsReq, result).execute();
                    return (XMLElement) ((GetCapabilitiesResponse) result.getResult()).getXMLDocument().getDocumentElement();
                } else if (WFSConstants.DESCRIBEFEATURETYPE_TAG.equals(op)) {
                    DescribeFeatureRequest dfr = new DescribeFeatureRequest();
                    wfsReq.setType(WFSRequest.DESCRIBE_FEATURE);
                    wfsReq.setRequest(dfr);
                    DescribeFeatureRequest.populateDescribeFeatureAttributes(rootAttrs, dfr, wfsReq);
                    List<String[]> nsList = populateNameSpaceDefnList(rootAttrs);
                    dfr.setNSList(nsList);
                    Hashtable scoped = getScopedNSList(req);
                    dfr.setScopedNSList(scoped);
                    List<Node> nodes = new ArrayList<Node>();
                    // Only TypeName elements that are direct children of the request are taken;
                    // any other node is skipped.
                    for (Node n = req.getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (n.getNodeType() != Node.ELEMENT_NODE || !WFSConstants.TYPENAME_TAG.equals(n.getLocalName()))
                            continue;
                        // For example, with xmlns:app bound to namespace U on the request,
                        // "app:Road" becomes U + NS_SEP + "Road". The prefix is resolved from the
                        // TypeName element outward.
                        String typeName = qualifiedName(n.getTextContent().trim(), n, scoped);
                        DBUtil.getID(typeName); // an unknown type fails here
                        dfr.addTypeName(typeName);
                        nodes.add(n);
                    }
                    // With no TypeName at all, the request describes every feature type published
                    // for this version. Otherwise the collected nodes go to the request for the
                    // later schema output.
                    if (nodes.isEmpty())
                        addPublishedTypes(dfr, nsList, version);
                    else
                        dfr.setTypeNameNodes(nodes);
                    new DescribeFeatureTypeProcess(wfsReq, result).execute();
                    return (XMLElement) ((DescribeFeatureResponse) result.getResult()).getXMLDocument().getDocumentElement();
                } else if (WFSConstants.GETFEATURE_TAG.equals(op)) {
                    return processGetFeature(req, conn, wfsReq, rootAttrs, false);
                } else if (WFSConstants.GETFEATUREWITHLOCK_TAG.equals(op)) {
                    return processGetFeature(req, conn, wfsReq, rootAttrs, true);
                } else if (WFSConstants.LOCKFEATURE_TAG.equals(op)) {
                    return processLockFeature(req, conn, wfsReq, rootAttrs);
                } else if (WFSConstants.TRANSACTION_TAG.equals(op)) {
                    return processTransaction(req, conn, wfsReq, rootAttrs);
                }
                // Reached only for an unknown operation name. throwWFSException always throws, so
                // the return below only completes the method.
                throwWFSException(wfsReq, "WFS-1053", null);
                return null;
            } catch (Exception e) {
                // throwCustomException receives the request so that the error it raises can carry
                // the request's handle as locator.
                WFSUtil.throwCustomException(e, wfsReq);
                return null;
            }
        } catch (WFSException e) {
            logger.log(Level.FINEST, "WFS request failed", e);
            // The error becomes the response element itself, so callers of processWFSRequest get
            // an element back even on failure.
            return e.translateWFSErrorResponse(e);
        }
    }

    /**
     * The namespace declarations of the root element, keyed "xmlns" or "xmlns:prefix".
     */
    static Hashtable getScopedNSList(Element root) {
        // Only declarations on the root element itself are collected. Keys are the full attribute
        // names, so the default namespace is stored under "xmlns" and prefix p under "xmlns:p".
        // Nested declarations are found later by resolveNSValue walking ancestors.
        Hashtable scoped = new Hashtable();
        NamedNodeMap attrs = root.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            // Both the default declaration and prefixed ones are kept; every other root attribute
            // is ignored.
            if (a.getNodeName().equals("xmlns") || a.getNodeName().startsWith("xmlns:"))
                scoped.put(a.getNodeName(), a.getNodeValue());
        }
        return scoped;
    }

    /**
     * Adds every published feature type of the version, and the prefix of its namespace, as a
     * DescribeFeatureType request without type names asks for all of them.
     */
    private static void addPublishedTypes(DescribeFeatureRequest dfr, List<String[]> nsList, String version)
            throws SQLException, WFSException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // This uses a connection of its own from DBUtil, not the request's connection, and
            // closes it in the finally block.
            conn = DBUtil.getConnection();
            // Ordering by FEATURETYPEID makes the type names come out in id order every time.
            ps = conn.prepareStatement("select NAMESPACEURL, NAMESPACEPREFIX, FEATURETYPENAME from MDSYS.WFS_FeatureType$ where WFS_VERSION = ? order by FEATURETYPEID");
            ps.setString(1, version);
            rs = ps.executeQuery();
            while (rs.next()) {
                // Each published type is added qualified the same way as names from the request:
                // namespace + NS_SEP + type name.
                dfr.addTypeName(rs.getString(1) + CacheConstants.NS_SEP + rs.getString(3));
                // A prefix is added only when the row has one and its namespace has no alias in
                // nsList yet. Two types sharing a namespace therefore add a single {prefix,
                // namespace} pair.
                if (rs.getString(2) != null && WFSUtil.getNSAlias(rs.getString(1), nsList, null, null) == null)
                    nsList.add(new String[]{rs.getString(2), rs.getString(1)});
            }
        } finally {
            Util.close(rs, ps, conn);
        }
    }

    /**
     * GetFeature and GetFeatureWithLock: builds the GetFeatureRequest with its queries, runs it and
     * composes the feature collection.
     */
    private static XMLElement processGetFeature(XMLElement req, Connection conn, WFSRequest wfsReq,
            ArrayList rootAttrs, boolean withLock) throws Exception {
        // The request keeps its version from construction, and the GetFeature process reads it to
        // choose the output form.
        GetFeatureRequest gfr = new GetFeatureRequest(wfsReq.getVersion());
        wfsReq.setType(withLock ? WFSRequest.GET_FEATUREWITHLOCK : WFSRequest.GET_FEATURE);
        wfsReq.setRequest(gfr);
        GetFeatureRequest.populateGetFeatureAttributes(rootAttrs, gfr);
        gfr.setRootAttrs(rootAttrs);
        gfr.setNSList(populateNameSpaceDefnList(rootAttrs));
        Hashtable scoped = getScopedNSList(req);
        gfr.setScopedNSList(scoped);
        gfr.setLockOption(withLock);
        // Each Query child becomes one Query, in document order. Other children of the request are
        // not read here.
        for (Element qe : childElements(req, WFSConstants.QUERY_TAG)) {
            Query q = new Query();
            q.setQueryNode(qe);
            // typeName may list several names separated by whitespace or commas; for example,
            // "app:A, app:B" yields app:A and app:B, each resolved at the Query element.
            // String.valueOf turns a missing attribute into the text "null".
            for (String name : String.valueOf(attr(qe, "typeName")).trim().split("[\\s,]+")) {
                q.setTypeName(qualifiedName(name, qe, scoped));
                DBUtil.getID(qualifiedName(name, qe, scoped)); // an unknown type fails here
            }
            if (qe.hasAttribute("handle"))
                q.setHandle(qe.getAttribute("handle"));
            if (qe.hasAttribute("featureVersion"))
                q.setFeatureVersion(qe.getAttribute("featureVersion"));
            String srsName = attr(qe, "srsName");
            if (srsName != null) {
                q.setSrsName(srsName);
                // The result of validating the SRS against the database is stored as the flag for
                // a URN-form srsName.
                q.setIsSrsNameInUrnFormat(oracle.spatial.ows.Srs.validateSrs(qe, conn));
                // The custom SRS name prefixes are stored per feature type. They are looked up
                // with the type name the Query ended up with.
                Map<String, Object> srs = DBUtil.getWFSSrs(conn, q.getTypeName());
                Object prefixes = srs == null ? null : srs.get(CacheConstants.CUSTOMSRSNAMEPREFIXES);
                if (prefixes != null) {
                    // The prefix list is split on whitespace, commas or semicolons. Empty pieces
                    // left by leading separators are dropped by the length test, and each
                    // non-empty prefix that starts srsName is passed to setCustomSRS in list
                    // order.
                    for (String prefix : ((String) prefixes).split("[\\s,;]+")) {
                        if (prefix.length() > 0 && srsName.startsWith(prefix))
                            q.setCustomSRS(prefix);
                    }
                }
            }
            // These are three parallel lists with one entry per SortProperty at the same index:
            // the property path, the order text, and the PropertyName node.
            ArrayList orderPaths = new ArrayList(), orderVals = new ArrayList(), orderNodes = new ArrayList();
            for (Node n = qe.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                if ("PropertyName".equals(n.getLocalName())) {
                    q.addProperty(n.getTextContent().trim());
                    q.addPropertyNode(n);
                } else if (WFSConstants.FILTER_TAG.equals(n.getLocalName())) {
                    q.setFilter(n);
                } else if ("SortBy".equals(n.getLocalName())) {
                    for (Element sp : childElements((Element) n, "SortProperty")) {
                        List<Element> name = childElements(sp, "PropertyName");
                        List<Element> order = childElements(sp, "SortOrder");
                        // A SortProperty needs a PropertyName; without one, get(0) throws
                        // IndexOutOfBoundsException, which the catch in processWFSRequest passes
                        // on as a failure.
                        orderPaths.add(name.get(0).getTextContent().trim());
                        // A missing SortOrder is stored as the empty string, so the lists stay
                        // aligned.
                        orderVals.add(order.isEmpty() ? "" : order.get(0).getTextContent().trim());
                        orderNodes.add(name.get(0));
                    }
                }
            }
            // Sort data is set on the Query only when at least one SortProperty was found.
            if (!orderPaths.isEmpty()) {
                q.setOrderPaths(orderPaths);
                q.setOrderVals(orderVals);
                q.setOrderPathNodes(orderNodes);
            }
            gfr.addQuery(q);
        }
        // When getQueries gives null, as it is checked for here, the request had no usable Query
        // and is rejected with WFS-1055 before any database work.
        if (gfr.getQueries() == null)
            throwWFSException(wfsReq, "WFS-1055", null);

        WFSResult result = new WFSResult();
        new GetFeatureProcess(wfsReq, conn, result).execute(new double[6]);
        GetFeatureResponse resp = (GetFeatureResponse) result.getResult();

        XMLDocument doc = resp.getXMLDocument();
        // When the response names no feature collection, the root defaults to
        // wfs:FeatureCollection in the WFS namespace.
        String fcNS = resp.getFeatureCollectionNS() == null ? CacheConstants.WFS_URL : resp.getFeatureCollectionNS();
        String fcName = resp.getFeatureCollectionName() == null ? "FeatureCollection" : resp.getFeatureCollectionName();
        // The WFS namespace always gets the alias "wfs"; any other collection namespace gets its
        // alias from WFSUtil.getFMAliasName.
        String fcAlias = fcNS.equals(CacheConstants.WFS_URL) ? "wfs" : WFSUtil.getFMAliasName(wfsReq, fcNS);
        XMLElement root = createElement(doc, fcNS, fcAlias, fcName);
        doc.appendChild(root);
        // The request's own namespace declarations are copied onto the result root, so prefixes
        // taken from the request stay bound in the output.
        for (Object o : rootAttrs) {
            String[] a = (String[]) o;
            if (a[0].equals("xmlns") || a[0].startsWith("xmlns:"))
                root.setAttributeNS(XMLNS_URL, a[0], a[1]);
        }
        // wfs and gml are declared after the copied declarations, so these two prefixes end up
        // bound to the WFS and GML namespaces even if the request used them otherwise.
        root.setAttributeNS(XMLNS_URL, "xmlns:wfs", CacheConstants.WFS_URL);
        root.setAttributeNS(XMLNS_URL, "xmlns:gml", CacheConstants.GML_URL);
        // A lockId is written only for GetFeatureWithLock and only when a lock token was obtained.
        if (withLock && resp.getLockId() != null)
            root.setAttribute("lockId", resp.getLockId());
        // With resultType="hits", no feature members are appended, and for 1.1.0 no envelope is
        // written either.
        boolean hits = "hits".equals(req.getAttribute("resultType"));
        // Version 1.1.0 gets a count, a timestamp and an envelope. Any other version gets an
        // envelope for GML3 output or a bounding box otherwise.
        if ("1.1.0".equals(wfsReq.getVersion())) {
            // The count is the size of the response's query result list, the same list whose
            // elements are appended as members below.
            root.setAttribute("numberOfFeatures", String.valueOf(resp.getQueryResults().size()));
            // The time is formatted in the JVM's default time zone with no offset written, to the
            // second.
            root.setAttribute("timeStamp", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date()));
            if (!hits)
                GetFeatureProcess11.generateCollectionEnvelope(root, resp, wfsReq, conn);
        } else if (resp.isGML3()) {
            GetFeatureProcess10.generateCollectionEnvelope(root, resp, wfsReq, conn);
        } else {
            GetFeatureProcess10.generateCollectionBBox(root, resp, wfsReq, conn);
        }
        // Members are moved into the new root in the order of the query results.
        if (!hits) {
            for (XMLElement member : resp.getQueryResults())
                root.appendChild(member);
        }
        return root;
    }

    /** The value of an attribute, null when it is absent or empty. */
    static String attr(Element e, String name) {
        // DOM getAttribute returns "" for a missing attribute, so this single test maps both a
        // missing and an empty attribute to null.
        String v = e.getAttribute(name);
        return v == null || v.length() == 0 ? null : v;
    }

    /** The child elements of parent with the local name. */
    static List<Element> childElements(Element parent, String localName) {
        // Only direct children are searched. Matching uses the local name alone, so elements from
        // any namespace with that name are returned, in document order.
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName()))
                list.add((Element) n);
        }
        return list;
    }

    /** namespace + NS_SEP + local name of a possibly prefixed name, the prefix resolved at ctx. */
    static String qualifiedName(String name, Node ctx, Hashtable scoped) {
        // An unprefixed name looks up the default declaration "xmlns", and "p:Name" looks up
        // "xmlns:p". When colon is -1, substring(colon + 1) keeps the whole name.
        int colon = name.indexOf(':');
        String ns = resolveNSValue(scoped, ctx, colon < 0 ? "xmlns" : "xmlns:" + name.substring(0, colon));
        // A prefix that resolves nowhere yields WFSConstants.NULL as the namespace part instead of
        // failing. For example, "x:Road" with x undeclared gives WFSConstants.NULL + NS_SEP +
        // "Road".
        return (ns == null ? WFSConstants.NULL : ns) + CacheConstants.NS_SEP + name.substring(colon + 1);
    }

    /** LockFeature: one Lock per wfs:Lock; the response lists the locked and not locked features. */
    private static XMLElement processLockFeature(XMLElement req, Connection conn, WFSRequest wfsReq,
            ArrayList rootAttrs) throws Exception {
        LockFeatureRequest lfr = new LockFeatureRequest();
        wfsReq.setType(WFSRequest.LOCK_FEATURE);
        wfsReq.setRequest(lfr);
        lfr.setVersion(wfsReq.getVersion());
        lfr.setService(req.getAttribute("service"));
        // The expiry is passed on exactly as written. lockRows later replaces a non-positive
        // expiry with the configured default.
        if (req.hasAttribute("expiry"))
            lfr.setExpiry(req.getAttribute("expiry"));
        // A missing lockAction stays null, and lockRowsById treats null like "ALL".
        lfr.setLockAction(req.hasAttribute("lockAction") ? req.getAttribute("lockAction") : null);
        if (req.hasAttribute("handle"))
            lfr.setHandle(req.getAttribute("handle"));
        lfr.setRootAttrs(rootAttrs);
        lfr.setNSList(populateNameSpaceDefnList(rootAttrs));
        Hashtable scoped = getScopedNSList(req);
        lfr.setScopedNSList(scoped);
        for (Element le : childElements(req, WFSConstants.LOCK_TAG)) {
            Lock lock = new Lock();
            // A Lock may name several types separated by whitespace or commas. Each is stored
            // qualified, together with its namespace part.
            for (String name : String.valueOf(attr(le, "typeName")).trim().split("[\\s,]+")) {
                String qn = qualifiedName(name, le, scoped);
                lock.addTypeName(qn, WFSUtil.getNsUrlSegment(qn));
            }
            if (le.hasAttribute("handle"))
                lock.setHandle(le.getAttribute("handle"));
            // Only the first Filter counts. A Lock without one locks every row of its type,
            // because matchRows then builds no where clause.
            List<Element> filters = childElements(le, WFSConstants.FILTER_TAG);
            if (!filters.isEmpty())
                lock.setFilter(filters.get(0));
            lfr.addLock(lock);
        }
        WFSResult result = new WFSResult();
        new LockFeature(wfsReq, conn, result).execute();
        LockFeatureResponse resp = (LockFeatureResponse) result.getResult();
        // The version is set before getXMLDocument so that the document is built in the request's
        // version.
        resp.setVersion(wfsReq.getVersion());
        return (XMLElement) resp.getXMLDocument().getDocumentElement();
    }

    /** Transaction: the operations in document order, run in one database transaction. */
    private static XMLElement processTransaction(XMLElement req, Connection conn, WFSRequest wfsReq,
            ArrayList rootAttrs) throws Exception {
        TransactionRequest trr = new TransactionRequest();
        wfsReq.setType(WFSRequest.TRANSACTION);
        wfsReq.setRequest(trr);
        trr.setVersion(wfsReq.getVersion());
        trr.setService(req.getAttribute("service"));
        if (req.hasAttribute("handle"))
            trr.setHandle(req.getAttribute("handle"));
        if (req.hasAttribute("releaseAction"))
            trr.setReleaseAction(req.getAttribute("releaseAction"));
        trr.setRootAttrs(rootAttrs);
        trr.setNSList(populateNameSpaceDefnList(rootAttrs));
        Hashtable scoped = getScopedNSList(req);
        trr.setScopedNSList(scoped);
        // These are the qualified names of every configured feature collection element. An Insert
        // whose child matches one of them is treated as a collection insert.
        List<String> collections = new ArrayList<String>();
        for (WFSUtil.Pair<String, String> p : DBUtil.getAllFeatureCollNameFeatureMemberNameTuples())
            collections.add(p.getA());
        // Counters for each kind of operation, stored on the request once the loop has read every
        // child.
        int inserts = 0, updates = 0, deletes = 0, natives = 0;
        // Operations are read in document order, and that order is kept on the request. A LockId
        // element may appear anywhere among them.
        for (Node n = req.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element op = (Element) n;
            String name = op.getLocalName();
            if ("LockId".equals(name)) {
                trr.setLockId(op.getTextContent().trim());
            } else if ("Insert".equals(name)) {
                InsertRequest ins = new InsertRequest();
                if (op.hasAttribute("handle"))
                    ins.setHandle(op.getAttribute("handle"));
                if (op.hasAttribute("srsName"))
                    ins.setSRSName(op.getAttribute("srsName"));
                if (op.hasAttribute("idgen"))
                    ins.setIdGen(op.getAttribute("idgen"));
                // Content starts as plain GML features. As soon as one child is a
                // wfs:FeatureCollection or a configured collection, the type switches to
                // WFS_FEATURECOLLECTION and stays switched for the whole Insert.
                ins.setInsertContentType(WFSConstants.GML_FEATURE);
                // Every child element is added as content, whether or not it is a collection.
                for (Node f = op.getFirstChild(); f != null; f = f.getNextSibling()) {
                    if (f.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    if (("FeatureCollection".equals(f.getLocalName()) && CacheConstants.WFS_URL.equals(f.getNamespaceURI()))
                            || collections.contains(f.getNamespaceURI() + CacheConstants.NS_SEP + f.getLocalName()))
                        ins.setInsertContentType(WFSConstants.WFS_FEATURECOLLECTION);
                    ins.addContent(f);
                }
                trr.addInsertOperation(ins);
                inserts++;
            } else if ("Update".equals(name)) {
                UpdateRequest upd = new UpdateRequest();
                // Update takes a single type name, resolved at the Update element and stored split
                // into its local name and namespace.
                String qn = qualifiedName(String.valueOf(attr(op, "typeName")).trim(), op, scoped);
                upd.setTypeName(WFSUtil.getNameSegment(qn));
                upd.setTypeNameNSURL(WFSUtil.getNsUrlSegment(qn));
                if (op.hasAttribute("handle"))
                    upd.setHandle(op.getAttribute("handle"));
                if (op.hasAttribute("srsName"))
                    upd.setSRSName(op.getAttribute("srsName"));
                List<Element> filters = childElements(op, WFSConstants.FILTER_TAG);
                if (!filters.isEmpty())
                    upd.setFilter(filters.get(0));
                // Each Property needs a Name child, or get(0) throws. A missing Value is stored as
                // null next to the name, as {name text, Value element or null}.
                for (Element prop : childElements(op, "Property")) {
                    Element pname = childElements(prop, "Name").get(0);
                    List<Element> value = childElements(prop, "Value");
                    upd.addProperty(new Object[]{pname.getTextContent().trim(), value.isEmpty() ? null : value.get(0)});
                    upd.addPropertyNode(pname);
                }
                trr.addUpdateOperation(upd);
                updates++;
            } else if ("Delete".equals(name)) {
                DeleteRequest del = new DeleteRequest();
                String qn = qualifiedName(String.valueOf(attr(op, "typeName")).trim(), op, scoped);
                del.setTypeName(WFSUtil.getNameSegment(qn));
                del.setTypeNameNSURL(WFSUtil.getNsUrlSegment(qn));
                if (op.hasAttribute("handle"))
                    del.setHandle(op.getAttribute("handle"));
                List<Element> filters = childElements(op, WFSConstants.FILTER_TAG);
                // A Delete needs exactly one Filter; none, or two or more, rejects the whole
                // request with WFS-1061 before anything is run.
                if (filters.size() != 1)
                    throwWFSException(wfsReq, "WFS-1061", null);
                del.setFilter(filters.get(0));
                trr.addDeleteOperation(del);
                deletes++;
            } else if ("Native".equals(name)) {
                natives++;
                // Any Native operation rejects the whole request with WFS-1060 while parsing, so
                // no operation of the transaction runs.
                throwWFSException(wfsReq, "WFS-1060", null);
            }
        }
        trr.setOpCount(inserts + updates + deletes + natives);
        trr.setOpInsertCount(inserts);
        trr.setOpUpdateCount(updates);
        trr.setOpDeleteCount(deletes);
        trr.setOpNativeCount(natives);
        // The database session id is read on the request's connection. It stays null when the
        // query returns no row, and it is passed on to the Transaction run.
        String sessionId = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement("select sys_context('USERENV','SESSIONID') from dual");
            rs = ps.executeQuery();
            if (rs.next())
                sessionId = rs.getString(1);
        } finally {
            Util.close(rs, ps);
        }
        WFSResult result = new WFSResult();
        // Locks are released only after the transaction has run and only when it returned; an
        // exception from execute skips releaseLocks.
        TransactionResponse resp = new Transaction(wfsReq, conn, result).execute(trr, sessionId);
        WFSUtil.releaseLocks(wfsReq, conn);

        XMLDocument doc = resp.getXMLDocument();
        // Version 1.0.0 uses WFS_TransactionResponse with a TransactionResult. Every other version
        // gets the 1.1.0 TransactionResponse with a summary.
        boolean v100 = "1.0.0".equals(wfsReq.getVersion());
        XMLElement root = createElement(doc, CacheConstants.WFS_URL, "wfs", v100 ? "WFS_TransactionResponse" : "TransactionResponse");
        doc.appendChild(root);
        // The ogc prefix is declared on the root because it is the only declaration this response
        // adds besides wfs on the element itself.
        root.setAttributeNS(XMLNS_URL, "xmlns:ogc", CacheConstants.OGC_URL);
        if (v100) {
            for (XMLElement r : resp.getOpResults())
                root.appendChild(r);
            XMLElement tr = createElement(doc, CacheConstants.WFS_URL, "wfs", "TransactionResult");
            // Handle, Locator and Message appear only when they have a value; appendText skips
            // null text.
            if (resp.getHandle() != null)
                tr.setAttribute("handle", resp.getHandle());
            root.appendChild(tr);
            XMLElement status = createElement(doc, CacheConstants.WFS_URL, "wfs", "Status");
            // The status is a child element named SUCCESS or FAILED inside wfs:Status, chosen from
            // the response's success flag.
            status.appendChild(createElement(doc, CacheConstants.WFS_URL, "wfs", resp.getStatusSuccess() ? "SUCCESS" : "FAILED"));
            tr.appendChild(status);
            appendText(tr, "Locator", resp.getErrorLocator());
            appendText(tr, "Message", resp.getMessage());
        } else {
            // Every version other than 1.0.0 is answered as 1.1.0.
            root.setAttribute("version", "1.1.0");
            XMLElement summary = createElement(doc, CacheConstants.WFS_URL, "wfs", "TransactionSummary");
            root.appendChild(summary);
            // The inserted total is the number of insert result elements. The update and delete
            // totals count the keys each operation found before it ran.
            appendText(summary, "totalInserted", String.valueOf(resp.getOpResults().size()));
            appendText(summary, "totalUpdated", String.valueOf(matchedFeatures(trr, UpdateRequest.class)));
            appendText(summary, "totalDeleted", String.valueOf(matchedFeatures(trr, DeleteRequest.class)));
            // InsertResults is written only when there is at least one result, and those elements
            // are moved under it.
            if (!resp.getOpResults().isEmpty()) {
                XMLElement results = createElement(doc, CacheConstants.WFS_URL, "wfs", "InsertResults");
                root.appendChild(results);
                for (XMLElement r : resp.getOpResults())
                    results.appendChild(r);
            }
        }
        return root;
    }

    /** The features that the Update or Delete operations matched: the keys found for each before it ran. */
    private static int matchedFeatures(TransactionRequest trr, Class<?> kind) {
        // Sums the lengths of the key lists in each matching operation's lock info. For example, a
        // Delete with {T1: [k1, k2], T2: [k3]} counts 3.
        int n = 0;
        if (trr.getOperations() == null) // a Transaction without operations
            return n;
        for (Object op : trr.getOperations()) {
            Hashtable info = op instanceof UpdateRequest ? ((UpdateRequest) op).getTableLockInfo()
                    : op instanceof DeleteRequest ? ((DeleteRequest) op).getTableLockInfo() : null;
            // Operations of the other kind, and operations without lock info, add nothing. Every
            // value in the lock info must be a List.
            if (kind.isInstance(op) && info != null)
                for (Object keys : info.values())
                    n += ((List) keys).size();
        }
        return n;
    }

    private static void appendText(XMLElement parent, String name, String text) {
        // Null text means the element is left out entirely, not written empty.
        if (text == null)
            return;
        XMLElement e = createElement((XMLDocument) parent.getOwnerDocument(), CacheConstants.WFS_URL, "wfs", name);
        e.appendChild(parent.getOwnerDocument().createTextNode(text));
        parent.appendChild(e);
    }

    /**
     * Never returns: throws the WFS error of the code, located at the handle of the request when
     * it has one.
     */
    public static void throwWFSException(WFSRequest req, String code, Throwable cause) throws WFSException {
        // The locator is the handle of a GetFeature, LockFeature or Transaction request. A null
        // request, or any other request kind, gives no locator.
        String locator = null;
        Object r = req == null ? null : req.getRequest();
        if (r instanceof GetFeatureRequest)
            locator = ((GetFeatureRequest) r).getHandle();
        else if (r instanceof LockFeatureRequest)
            locator = ((LockFeatureRequest) r).getHandle();
        else if (r instanceof TransactionRequest)
            locator = ((TransactionRequest) r).getHandle();
        throw newWFSException(code, locator, cause);
    }

    /**
     * As above, for callers without a request; a non-empty context is the locator.
     */
    public static void throwWFSException(String context, String code, Throwable cause) throws WFSException {
        // An empty context counts as no locator, the same as null.
        throw newWFSException(code, context == null || context.length() == 0 ? null : context, cause);
    }

    private static WFSException newWFSException(String code, String locator, Throwable cause) {
        // The cause's message is used when it has one; otherwise the error code itself is the
        // message.
        String message = cause != null && cause.getMessage() != null ? cause.getMessage() : code;
        return new WFSException(code, locator, message, cause);
    }

    static boolean isNotWSNode(Node n) {
        return WFSUtil.isNotWSNode(n);
    }

    /**
     * True for the nodes that WFSUtil.isNotWSNode rejects, so callers can skip them while walking
     * children.
     */
    static boolean canIgnoreNode(Node n) {
        return !isNotWSNode(n);
    }

    static Node getFirstNonWSChildNode(Node n) {
        return WFSUtil.getFirstNonWSChildNode(n);
    }

    static XMLElement createElement(XMLDocument doc, String nsUrl, String alias, String localName) {
        // A null alias gives an unprefixed name, so the element is created in nsUrl without a
        // prefix.
        return (XMLElement) doc.createElementNS(nsUrl, alias == null ? localName : alias + ":" + localName);
    }

    private static Element scopeElement(Node node) {
        // An attribute has no parent node in the DOM, so its scope is its owner element.
        if (node instanceof Attr)
            return ((Attr) node).getOwnerElement();
        // Climbs to the nearest element, which gives null for a Document or a detached node. That
        // null is what ends the ancestor walks below.
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
            node = node.getParentNode();
        return (Element) node;
    }

    /**
     * The namespace the attribute attrName ("xmlns" or "xmlns:prefix") declares on node or its
     * nearest ancestor, else the value in scoped, else null.
     */
    public static String resolveNSValue(Hashtable scoped, Node node, String attrName) {
        // The search goes from the nearest element outward, so a declaration on an inner element
        // hides the same prefix further up. Past the root element the parent is the Document,
        // scopeElement returns null and the loop ends.
        for (Element e = scopeElement(node); e != null; e = scopeElement(e.getParentNode())) {
            if (e.hasAttribute(attrName))
                return e.getAttribute(attrName);
        }
        // The scoped map is used only when no ancestor declares the name, and only a String value
        // is returned.
        Object v = scoped == null ? null : scoped.get(attrName);
        return v instanceof String ? (String) v : null;
    }

    /**
     * The reverse of resolveNSValue: the attribute name ("xmlns" or "xmlns:prefix") binding nsUrl
     * at node or an ancestor, else in scoped, else null.
     */
    public static String resolveNSContentValue(Hashtable scoped, Node node, String nsUrl) {
        // The first binding found wins: nearer elements come first, and within one element the
        // attribute map's order decides.
        for (Element e = scopeElement(node); e != null; e = scopeElement(e.getParentNode())) {
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                String name = attrs.item(i).getNodeName();
                // A null nsUrl never matches here, because equals(null) is false.
                if ((name.equals("xmlns") || name.startsWith("xmlns:")) && attrs.item(i).getNodeValue().equals(nsUrl))
                    return name;
            }
        }
        // The scoped map is searched in Hashtable key order, which is unspecified, so if two
        // prefixes bind nsUrl either may be returned.
        if (scoped != null) {
            for (Enumeration en = scoped.keys(); en.hasMoreElements(); ) {
                Object k = en.nextElement();
                if (k instanceof String && nsUrl != null && nsUrl.equals(scoped.get(k)))
                    return (String) k;
            }
        }
        return null;
    }

    /** The first prefix ns0, ns1, ... not yet a key of nsList. */
    static String generateAlias(Hashtable nsList) {
        // Counts up from ns0 and returns the first free name. For example, keys {ns0, ns1} give
        // ns2, and keys {ns1} alone give ns0.
        int i = 0;
        while (nsList.containsKey("ns" + i))
            i++;
        return "ns" + i;
    }

    static void setRootAttrs(XMLElement root, Hashtable nsList) {
        // Keys of nsList are prefixes and values are namespace URLs. Each pair becomes one
        // declaration on root.
        for (Enumeration en = nsList.keys(); en.hasMoreElements(); ) {
            String prefix = (String) en.nextElement();
            root.setAttributeNS(XMLNS_URL, "xmlns:" + prefix, (String) nsList.get(prefix));
        }
    }

    static String getPathQualifiedName(Node root, Node attrNode) {
        // Returns the attribute node's name as written, prefix included.
        return attrNode.getNodeName();
    }

    static ArrayList populateNameSpaceDefnList(List rootAttrs) {
        return WFSUtil.populateNameSpaceDefnList(rootAttrs);
    }

    static void printArray(List<String> list) {
        // Checks the level first, so nothing is logged unless FINEST is enabled.
        if (logger.isLoggable(Level.FINEST))
            logger.log(Level.FINEST, "{0}", list);
    }

    // DescribeFeatureType helpers

    private static void addAttribute(XMLElement parent, String name, String type, String typeNsAlias) {
        // Writes xsd:attribute in the XML Schema namespace. The xsd prefix is expected to be
        // declared by the schema document being built.
        XMLElement a = (XMLElement) parent.getOwnerDocument().createElementNS(SCHEMA_URL, "xsd:attribute");
        a.setAttribute("name", name);
        // With an alias the type becomes "alias:type", for example "gml:PointType"; without one
        // the type is written bare.
        a.setAttribute("type", typeNsAlias != null ? typeNsAlias + ":" + type : type);
        parent.appendChild(a);
    }

    /**
     * An existing alias is reused. A new namespace gets the next free ns<i>, which is recorded in
     * nsList so that later attributes share it and setRootAttrs can declare it.
     */
    private static String aliasOf(String ns, Hashtable nsList) {
        String alias = WFSUtil.getNSAlias(ns, nsList);
        // A null namespace gets no alias, so the attribute type is written unprefixed.
        if (alias == null && ns != null) {
            alias = generateAlias(nsList);
            nsList.put(alias, ns);
        }
        return alias;
    }

    static void generateFeatureTypeTagAttributeInfo(Node featureTypeNode, String ftNS, String ftName, String tagName,
            XMLElement parent, List<String[]> nsList, WFSRequest request) {
        // The feature type id is looked up from its qualified name, the same form used for request
        // type names.
        int ftId = DBUtil.getID(ftNS + CacheConstants.NS_SEP + ftName);
        // This overload takes aliases from a List namespace list, via the request and node. The
        // Hashtable overload below makes up missing aliases with aliasOf instead.
        for (Map<String, Object> m : DBUtil.getFeatureTypeSingleTagsAttrs(ftId, tagName, ftNS)) {
            String ns = (String) m.get(CacheConstants.ATTRTYPENSURL);
            addAttribute(parent, (String) m.get(CacheConstants.ATTRNAME), (String) m.get(CacheConstants.ATTRTYPE),
                    WFSUtil.getNSAlias(ns, nsList, request, featureTypeNode));
        }
    }

    static void generateFeatureTypeTagAttributeInfo(String ftNS, int ftId, String tagName, XMLElement parent,
            Hashtable nsList) {
        for (Map<String, Object> m : DBUtil.getFeatureTypeSingleTagsAttrs(ftId, tagName, ftNS)) {
            addAttribute(parent, (String) m.get(CacheConstants.ATTRNAME), (String) m.get(CacheConstants.ATTRTYPE),
                    aliasOf((String) m.get(CacheConstants.ATTRTYPENSURL), nsList));
        }
    }

    static void generateComplexTypeTagAttributeInfo(Node featureTypeNode, String typeNS, String name,
            XMLElement parent, List<String[]> nsList, WFSRequest request) {
        // Same as the feature-type tag attributes above, but for the attributes of a complex XML
        // type, read with its own metadata keys.
        for (Map<String, Object> m : DBUtil.getFeatureTypeComplexTagsAttrs(typeNS, name)) {
            String ns = (String) m.get(CacheConstants.XML_TYPEATTRTYPENSURL);
            addAttribute(parent, (String) m.get(CacheConstants.XML_TYPEATTRNAME), (String) m.get(CacheConstants.XML_TYPEATTRTYPE),
                    WFSUtil.getNSAlias(ns, nsList, request, featureTypeNode));
        }
    }

    static void generateComplexTypeTagAttributeInfo(String typeNS, String name, XMLElement parent, Hashtable nsList) {
        for (Map<String, Object> m : DBUtil.getFeatureTypeComplexTagsAttrs(typeNS, name)) {
            addAttribute(parent, (String) m.get(CacheConstants.XML_TYPEATTRNAME), (String) m.get(CacheConstants.XML_TYPEATTRTYPE),
                    aliasOf((String) m.get(CacheConstants.XML_TYPEATTRTYPENSURL), nsList));
        }
    }

    /**
     * Complex types write the same attribute entries as their tags, so this only delegates.
     */
    static void generateComplexTypeAttributeInfo(Node featureTypeNode, String typeNS, String name,
            XMLElement parent, List<String[]> nsList, WFSRequest request) {
        generateComplexTypeTagAttributeInfo(featureTypeNode, typeNS, name, parent, nsList, request);
    }

    static void generateComplexTypeAttributeInfo(String typeNS, String name, XMLElement parent, Hashtable nsList) {
        generateComplexTypeTagAttributeInfo(typeNS, name, parent, nsList);
    }

    /**
     * True when the qualified type name's namespace part is the GML namespace.
     */
    static boolean isNSGML(String nsQualifiedType) {
        return CacheConstants.GML_URL.equals(WFSUtil.getNsUrlSegment(nsQualifiedType));
    }

    static boolean isCollectionType(String ns, String name) {
        // A complex type counts as a collection only when its metadata has ISARRAYTYPE exactly
        // "Y".
        return "Y".equals(DBUtil.getFeatureTypeComplexTags(ns, name).get(CacheConstants.ISARRAYTYPE));
    }

    static boolean isChoiceSpatialElemRefs(String type) {
        // A type text holding '|' lists several spatial element references, one per alternative.
        return type != null && type.indexOf('|') > -1;
    }

    static boolean computeIsSizeRestrictionNeeded(int dataLength) {
        // A restriction is needed only for a positive length; zero and negative lengths need none.
        return dataLength > 0;
    }

    /**
     * The id of the MDSYS.WFS_FeatureTypeXMLCOLINFO$ row describing the column whose tag has the
     * XML type typeQName (namespace + NS_SEP + name), or null.
     */
    static String getSrcXMLDocInfo(int ftId, String typeQName) throws SQLException {
        String column = null;
        // When several tags have the requested XML type, the last one in the metadata list decides
        // the column.
        for (Map<String, Object> m : DBUtil.getFeatureTypeTags(ftId, null)) {
            if (typeQName.equals(m.get(CacheConstants.ATTRTYPENSURL) + CacheConstants.NS_SEP + m.get(CacheConstants.ATTRTYPE)))
                column = (String) m.get(CacheConstants.COLUMNNAME);
        }
        // No tag of that type means there is no column to look up, and no connection is opened.
        if (column == null)
            return null;
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Like addPublishedTypes, this opens and closes its own connection from DBUtil.
            conn = DBUtil.getConnection();
            ps = conn.prepareStatement("select ID from MDSYS.WFS_FeatureTypeXMLCOLINFO$ where FEATURETYPEID = ? and COLUMNNAME = ?");
            ps.setInt(1, ftId);
            ps.setString(2, column);
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            Util.close(rs, ps, conn);
        }
    }

    // GetFeature helpers

    /**
     * Runs the feature query and returns one Hashtable per row, column name to CacheItem; a
     * formatted key expression (column 1) is also stored under FID_STR.
     */
    static ArrayList loadTable(String featureType, Connection conn, String sql, List binds, WFSRequest req,
            Query query) throws SQLException, WFSException {
        ArrayList rows = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            // Bind values are applied before the query timeout from Config, and both happen before
            // execution.
            DBUtil.bindInputParams(conn, ps, binds);
            ps.setQueryTimeout(Config.getQueryTimeout());
            rs = ps.executeQuery();
            // The result set must come from the Oracle JDBC driver; getCacheItem reads values
            // through OracleResultSet.
            OracleResultSet ors = (OracleResultSet) rs;
            ResultSetMetaData md = rs.getMetaData();
            // The tag metadata and the key format flag are read once per call, not once per row.
            List<Map<String, Object>> tags = DBUtil.getFeatureTypeTags(featureType);
            boolean formattedKey = DBUtil.isFormattedFTPKCols(featureType);
            while (rs.next()) {
                Hashtable<String, CacheItem> row = new Hashtable<String, CacheItem>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String column = md.getColumnName(i);
                    String[] xsdTypeSql = null;
                    // A column with no tag keeps null type information. When several tags name the
                    // same column, the last one wins.
                    for (Map<String, Object> tag : tags) {
                        if (column.equals(tag.get(CacheConstants.COLUMNNAME)))
                            xsdTypeSql = new String[]{(String) tag.get(CacheConstants.ATTRTYPE),
                                    (String) tag.get(CacheConstants.ATTRTYPENSURL)};
                    }
                    // The JDBC type code is derived from the column's database type name and
                    // decides how getCacheItem reads the value.
                    int type = WFSUtil.convertColumnTypeToJDBCOracleTypes(md.getColumnTypeName(i));
                    CacheItem item = WFSUtil.getCacheItem(ors, i, type, xsdTypeSql, req, query, conn);
                    row.put(column, item);
                    // With formatted keys, column 1 of the select must be the key expression. The
                    // same item is then stored both under its column name and under FID_STR.
                    if (i == 1 && formattedKey)
                        row.put(CacheConstants.FID_STR, item);
                }
                rows.add(row);
            }
        } finally {
            Util.close(rs, ps);
        }
        return rows;
    }

    /** True when the SRID is marked legacy in MDSYS.SDO_COORD_REF_SYS. */
    static boolean isLegacy(int srid, Connection conn) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement("select IS_LEGACY from MDSYS.SDO_COORD_REF_SYS where SRID = ?");
            ps.setInt(1, srid);
            rs = ps.executeQuery();
            // No row for the SRID means false. The stored flag is compared to "TRUE" ignoring
            // case.
            return rs.next() && "TRUE".equalsIgnoreCase(rs.getString(1));
        } finally {
            Util.close(rs, ps);
        }
    }

    /** The name written after the SRS namespace alias: the SRID itself. */
    static String getSRName(String srsNs, String srid, WFSRequest req, Connection conn) throws WFSException {
        // The name is the SRID text unchanged; the other parameters do not affect it.
        return srid;
    }

    static String getFullyQualifiedPropertyName(String prop, WFSRequest req, Node ctx) {
        // A request without root attributes resolves against an empty namespace list, so only the
        // scoped map and the context node supply prefixes.
        List rootAttrs = req.getRootAttrs();
        return WFSUtil.getFullyQualifiedPropertyName(prop,
                populateNameSpaceDefnList(rootAttrs == null ? new ArrayList() : rootAttrs), req.getScopedNSList(), ctx);
    }

    static boolean isAttribute(String step) {
        return WFSUtil.isAttribute(step);
    }

    static String isArrayType(String typeNsUrl, String type) {
        return isCollectionType(typeNsUrl, type) ? "Y" : "N";
    }

    /** The path with every [n] index removed. */
    public static String getNormalizedPath(String path) {
        // Removes every bracketed part, for example "a[1]/b[2]" becomes "a/b".
        return path.replaceAll("\\[[^\\]]*\\]", "");
    }

    /** The path element with its [n] index replaced by the LIKE wildcard. */
    static String transformGenericPathPattern(String pathElement) {
        // For example, "b[3]" becomes "b[%]", so a LIKE match accepts any index.
        return pathElement.replaceAll("\\[[^\\]]*\\]", "[%]");
    }

    // LockFeature, GetFeatureWithLock and Transaction helpers

    // Locks: a locked row is (data pointer of the type, key string), the key string being the key
    // column values joined by PK_SEPARATOR_VAL, as GetFeature writes it as fid.

    /** The rows of the type matching the filter (all rows without one), selecting cols, as loadTable reads them. */
    private static ArrayList matchRows(Connection conn, WFSRequest req, String typeName, Node filter, String cols,
            Query query) throws SQLException, WFSException, CacheException {
        // The filter becomes a where clause on the table alias t, and its bind values are
        // collected in binds. Without a filter, or with an empty clause, every row is selected.
        ArrayList binds = new ArrayList();
        String where = filter == null ? null
                : WFSUtil.generateWhereClause(conn, filter, typeName, "t", req.getRootAttrs(), binds, req.getScopedNSList());
        // The table is the type's data pointer. cols must be written against the alias t.
        String sql = "select " + cols + " from " + DBUtil.getDatapointer(typeName) + " t"
                + (oracle.spatial.ws.common.Util.isEmpty(where) ? "" : " where " + where);
        return loadTable(typeName, conn, sql, binds, req, query);
    }

    /**
     * Key column names are split on PK_SEPARATOR and prefixed with t. For example, ID and VER give
     * "t.ID, t.VER".
     */
    private static String keyColumns(String typeName) {
        StringBuilder b = new StringBuilder();
        for (String k : DBUtil.getKeyCols(typeName).split(CacheConstants.PK_SEPARATOR))
            b.append(b.length() == 0 ? "" : ", ").append("t.").append(k);
        return b.toString();
    }

    /**
     * Rebuilds the key string from a loaded row, joining the key column values with
     * PK_SEPARATOR_VAL. Every key column must be present in the row under its column name.
     */
    private static String keyOf(Hashtable row, String typeName) {
        StringBuilder b = new StringBuilder();
        for (String k : DBUtil.getKeyCols(typeName).split(CacheConstants.PK_SEPARATOR))
            b.append(b.length() == 0 ? "" : CacheConstants.PK_SEPARATOR_VAL).append(((CacheItem) row.get(k)).strVal());
        return b.toString();
    }

    private static ArrayList<String> matchingKeys(Connection conn, WFSRequest req, String typeName, Node filter)
            throws SQLException, WFSException, CacheException {
        ArrayList<String> keys = new ArrayList<String>();
        // Only the key columns are selected, with no Query, so rows are loaded just to build their
        // key strings.
        for (Object row : matchRows(conn, req, typeName, filter, keyColumns(typeName), null))
            keys.add(keyOf((Hashtable) row, typeName));
        return keys;
    }

    private static String newToken(Connection conn) throws SQLException {
        CallableStatement cs = null;
        try {
            // The lock token comes from MDSYS.SDO_WFS_LOCK.generateTokenId and is returned as
            // text.
            cs = conn.prepareCall("begin ? := MDSYS.SDO_WFS_LOCK.generateTokenId; end;");
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.execute();
            return cs.getString(1);
        } finally {
            Util.close(cs);
        }
    }

    /** Locks the keys of the type's table for the token; returns {locked keys, not locked keys}. */
    private static String[][] lockRows(Connection conn, WFSRequest req, String token, String typeName, List keys,
            boolean lockAll) throws SQLException {
        // The expiry comes from a LockFeature or GetFeature request. A Transaction, or an expiry
        // of zero or less, falls back to the configured lock expiry.
        int expiry = req.getRequest() instanceof LockFeatureRequest ? ((LockFeatureRequest) req.getRequest()).getExpiry()
                : req.getRequest() instanceof GetFeatureRequest ? ((GetFeatureRequest) req.getRequest()).getExpiry() : 0;
        CallableStatement cs = null;
        try {
            cs = conn.prepareCall("{call MDSYS.SDO_WFS_LOCK.lockRows(?, ?, ?, ?, ?, ?, ?)}");
            cs.setString(1, token);
            cs.setString(2, DBUtil.getDatapointer(typeName));
            // A fresh ArrayList is built because the converter takes an ArrayList and the caller
            // may pass any List.
            cs.setArray(3, WFSUtil.convertArrayListToRowPointerList(new ArrayList(keys), conn));
            // "Y" asks the procedure to lock all keys; "N" lets it lock those it can and report
            // the rest.
            cs.setString(4, lockAll ? "Y" : "N");
            cs.setInt(5, expiry > 0 ? expiry : Config.getLockExpiry());
            cs.registerOutParameter(6, Types.ARRAY, "MDSYS.STRINGLIST");
            cs.registerOutParameter(7, Types.ARRAY, "MDSYS.STRINGLIST");
            cs.execute();
            // Out parameter 6 holds the locked keys and 7 the keys that could not be locked, in
            // that order in the result.
            return new String[][]{stringList(cs.getArray(6)), stringList(cs.getArray(7))};
        } finally {
            Util.close(cs);
        }
    }

    private static String[] stringList(Array a) throws SQLException {
        if (a == null)
            return new String[0];
        // Every element is turned into text, and a null element becomes "null".
        Object[] v = (Object[]) a.getArray();
        String[] out = new String[v.length];
        for (int i = 0; i < v.length; i++)
            out[i] = String.valueOf(v[i]);
        return out;
    }

    static void lockRowsById(Lock lock, LockFeatureResponse resp, Connection conn, WFSRequest req, boolean first,
            boolean indexViewJoin, ArrayList indexInfo, boolean mtable)
            throws SQLException, DataException, CacheException, WFSException {
        // Only the first Lock of a request creates the token; later Locks must find it already set
        // on the response.
        if (first)
            resp.setLockId(newToken(conn));
        String action = ((LockFeatureRequest) req.getRequest()).getLockAction();
        // A null lockAction or "ALL" locks all or nothing. Any other action, such as SOME, locks
        // what it can and lists the rest as not locked.
        String[][] r = lockRows(conn, req, resp.getLockId(), lock.getTypeName(),
                matchingKeys(conn, req, lock.getTypeName(), lock.getFilter()), action == null || action.equals("ALL"));
        for (String k : r[0])
            resp.addLocked(k);
        for (String k : r[1])
            resp.addNotLocked(k);
    }

    static void lockRowsById(boolean orderByNoSpatialPK, Node filter, Connection conn, WFSRequest req,
            GetFeatureResponse resp, boolean first, String typeName, ArrayList rootAttrs, int remaining,
            ArrayList keys, Query query, ArrayList rowIds, boolean indexViewJoin, ArrayList indexInfo,
            boolean mtable) throws Exception {
        // Here the token is created on first need, when the response has none yet, whatever first
        // says.
        if (resp.getLockId() == null)
            resp.setLockId(newToken(conn));
        // Whole rows are loaded with the Query, so the caller receives the locked rows themselves
        // and not only their keys.
        ArrayList rows = matchRows(conn, req, typeName, filter, "t.*", query);
        ArrayList<String> rowKeys = new ArrayList<String>();
        // A negative remaining means no limit. Otherwise only the first remaining rows are locked,
        // for example remaining 2 with 5 matched rows locks 2.
        for (int i = 0; i < rows.size() && (remaining < 0 || i < remaining); i++)
            rowKeys.add(keyOf((Hashtable) rows.get(i), typeName));
        lockRows(conn, req, resp.getLockId(), typeName, rowKeys, true);
        keys.addAll(rowKeys);
        // rowIds receives exactly the rows whose keys were locked, in the same order as the keys
        // added to keys.
        rowIds.addAll(rows.subList(0, rowKeys.size()));
    }

    static void lockRowsById(boolean orderByNoSpatialPK, Node filter, Connection conn, WFSRequest req,
            TransactionResponse resp, boolean first, String typeName, List rootAttrs, UpdateRequest upd,
            DeleteRequest del, int remaining, ArrayList keys, Query query, ArrayList rowIds,
            boolean indexViewJoin, ArrayList indexInfo, boolean mtable)
            throws SQLException, DataException, CacheException, WFSException {
        // The Transaction variant creates the token only when first is set. It locks every
        // matching key and gives keys, but not rows, to the caller.
        if (first)
            resp.setLockId(newToken(conn));
        ArrayList<String> rowKeys = matchingKeys(conn, req, typeName, filter);
        lockRows(conn, req, resp.getLockId(), typeName, rowKeys, true);
        keys.addAll(rowKeys);
    }

    static void lockRowsMT(Node filter, Connection conn, WFSRequest req, TransactionResponse resp, boolean first,
            ArrayList nsUrls, ArrayList names, List rootAttrs) throws SQLException, DataException, CacheException, WFSException {
        // Only the first type of the list may create the token, so every type is locked under the
        // same lock id.
        for (int i = 0; i < names.size(); i++)
            lockRowsById(false, filter, conn, req, resp, first && i == 0, nsUrls.get(i) + CacheConstants.NS_SEP + names.get(i),
                    rootAttrs, null, null, -1, new ArrayList(), null, null, false, null, false);
    }

    static void unLockRowsMT(Node filter, Connection conn, WFSRequest req, String lockId, ArrayList nsUrls,
            ArrayList names, List rootAttrs) throws SQLException, DataException, CacheException, WFSException {
        // Each type is unlocked separately, with the keys its own rows match under the shared
        // filter.
        for (int i = 0; i < names.size(); i++) {
            String typeName = nsUrls.get(i) + CacheConstants.NS_SEP + names.get(i);
            unLockRows(conn, req, lockId, typeName, getIdsToBeUnLocked(filter, conn, req, null, null, typeName, rootAttrs, false, null, false));
        }
    }

    static void processDeleteMT(Connection conn, String lockId, DeleteRequest del, WFSRequest req,
            TransactionResponse resp, int opIndex) throws WFSException {
        // The delete is split into one DeleteRequest per type, each sharing the filter and handle.
        // The first failing type throws and stops the remaining types.
        for (int i = 0; i < del.getTypeNames().size(); i++) {
            DeleteRequest one = new DeleteRequest();
            one.setTypeName((String) del.getTypeNames().get(i));
            one.setTypeNameNSURL((String) del.getTypeNameNSURLs().get(i));
            one.setFilter(del.getFilter());
            one.setHandle(del.getHandle());
            processDelete(conn, lockId, one, req, resp, opIndex, new ArrayList());
        }
    }

    /** { data pointer: the keys of the rows the filter matches }, empty when nothing matches. */
    static Hashtable getIdsToBeUnLocked(Node filter, Connection conn, WFSRequest req, UpdateRequest upd,
            DeleteRequest del, String typeName, List rootAttrs, boolean indexViewJoin, ArrayList indexInfo,
            boolean mtable) throws SQLException, DataException, CacheException {
        // The result maps the type's data pointer to its key list. It stays empty when no row
        // matches, and then unLockRows calls nothing.
        Hashtable info = new Hashtable();
        try {
            ArrayList<String> keys = matchingKeys(conn, req, typeName, filter);
            if (!keys.isEmpty())
                info.put(DBUtil.getDatapointer(typeName), keys);
        } catch (WFSException e) {
            // A WFSException from matching is rethrown as a CacheException that keeps its code and
            // message.
            throw new CacheException(e.getCode(), e.getMessage(), e);
        }
        return info;
    }

    static void unLockRows(Connection conn, WFSRequest req, String lockId, String typeName, Hashtable tableLockInfo)
            throws SQLException, DataException, CacheException {
        // One unlockRows call is made per table, each with that table's key list.
        for (Object table : tableLockInfo.keySet()) {
            CallableStatement cs = null;
            try {
                cs = conn.prepareCall("{call MDSYS.SDO_WFS_LOCK.unlockRows(?, ?, ?)}");
                cs.setString(1, lockId);
                cs.setString(2, (String) table);
                cs.setArray(3, WFSUtil.convertArrayListToRowPointerList((ArrayList) tableLockInfo.get(table), conn));
                cs.execute();
            } finally {
                Util.close(cs);
            }
        }
    }

    private static void callToken(Connection conn, String sql, String lockId, String session) throws SQLException {
        CallableStatement cs = null;
        try {
            cs = conn.prepareCall(sql);
            cs.setString(1, lockId);
            // The second parameter is bound when a session is given, and always for
            // updateTokenSessionMap, which then receives null. deleteTokenSessionMap takes only
            // the lock id.
            if (session != null || sql.contains("updateTokenSessionMap"))
                cs.setString(2, session);
            cs.execute();
        } finally {
            Util.close(cs);
        }
    }

    /** Rolls the transaction back and records the failure on the response, leaving the lock token as the failure branch does. */
    static void rollbackTxn(Connection conn, WFSRequest req, TransactionRequest trReq, TransactionResponse resp,
            String sessionId, Exception e) throws WFSException {
        // The rollback comes first, so the token map change below is committed on its own
        // afterwards and does not undo it.
        try {
            conn.rollback();
            resp.setStatusSuccess(false);
            resp.setMessage(e.getMessage());
            // With a session id, the token stays mapped to that session. Without one, the token's
            // session mapping is deleted.
            if (trReq.getLockId() != null && sessionId != null)
                callToken(conn, "begin MDSYS.SDO_WFS_LOCK.updateTokenSessionMap(?, ?); end;", trReq.getLockId(), sessionId);
            else if (trReq.getLockId() != null)
                callToken(conn, "begin MDSYS.SDO_WFS_LOCK.deleteTokenSessionMap(?); end;", trReq.getLockId(), null);
            // Commits only the token map change, since the data changes were already rolled back.
            conn.commit();
        } catch (SQLException se) {
            throwWFSException(req, "WFS-1038", se);
        }
    }

    /** Unbinds the transaction's lock token from the pooled session. */
    static void deleteCurrentSessionToken(Connection conn, WFSRequest req) throws WFSException {
        // A Transaction without a LockId has no token to unbind, so nothing is called.
        String lockId = ((TransactionRequest) req.getRequest()).getLockId();
        if (lockId == null)
            return;
        try {
            // Passing a null session to updateTokenSessionMap unbinds the token, and the commit
            // makes that change visible.
            callToken(conn, "begin MDSYS.SDO_WFS_LOCK.updateTokenSessionMap(?, ?); end;", lockId, null);
            conn.commit();
        } catch (SQLException e) {
            throwWFSException(req, "WFS-1064", e);
        }
    }

    static void processDelete(Connection conn, String lockId, DeleteRequest del, WFSRequest req,
            TransactionResponse resp, int opIndex, ArrayList opLockIds) throws WFSException {
        TransactionRequest trReq = (TransactionRequest) req.getRequest();
        // The table is found from the operation's namespace and local name joined by NS_SEP.
        String typeName = del.getTypeNameNSURL() + CacheConstants.NS_SEP + del.getTypeName();
        PreparedStatement ps = null;
        try {
            ArrayList binds = new ArrayList();
            // processTransaction has already ensured that a Delete has a Filter, so the where
            // clause here always comes from one.
            String where = WFSUtil.generateWhereClause(conn, del.getFilter(), typeName, "t", req.getRootAttrs(), binds, req.getScopedNSList());
            ps = conn.prepareStatement("DELETE FROM " + DBUtil.getDatapointer(typeName) + " t WHERE " + where);
            DBUtil.bindInputParams(conn, ps, binds);
            ps.executeUpdate();
            // On success the response takes the transaction's handle, and the lock id is added to
            // opLockIds for the caller.
            resp.setStatusSuccess(true);
            resp.setHandle(trReq.getHandle());
            opLockIds.add(lockId);
        } catch (SQLException e) {
            // On failure the Delete's own handle becomes the locator and the database message is
            // kept before WFS-1013 is thrown.
            resp.setStatusSuccess(false);
            resp.setErrorLocator(del.getHandle());
            resp.setMessage(e.getMessage());
            resp.setHandle(trReq.getHandle());
            throwWFSException(req, "WFS-1013", e);
        } catch (CacheException e) {
            // A CacheException raised while building the where clause or resolving the table
            // becomes WFS-1018.
            throwWFSException(req, "WFS-1018", e);
        } finally {
            Util.close(ps);
        }
    }

    // Transaction: insert and update values

    /** The tag metadata entry named tagName, or null. */
    private static Map tagOf(String tagName, List tagMeta) {
        // Returns the first metadata entry whose name equals the tag's local name.
        for (Object o : tagMeta) {
            if (tagName.equals(((Map) o).get(CacheConstants.ATTRNAME)))
                return (Map) o;
        }
        return null;
    }

    private static Element firstChildElement(Node n) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE)
                return (Element) c;
        }
        return null;
    }

    /** The value of one simple tag (geometry, XML or text) into its column's item. */
    static void processSimpleNode(Connection conn, Map meta, String column, Node tag, List tagMeta, WFSRequest req,
            boolean fromMetadata, boolean gml3) throws SQLException, java.io.IOException, WFSException {
        // A tag unknown to the metadata, or one without a column, rejects the insert with
        // WFS-1010.
        Map t = tagOf(tag.getLocalName(), tagMeta);
        if (t == null || column == null)
            throwWFSException(req, "WFS-1010", null);
        // A tag with no child element and only blank text adds no column. The insert then leaves
        // that column out.
        if (firstChildElement(tag) == null && tag.getTextContent().trim().length() == 0)
            return;
        CacheItem c = new CacheItem(req);
        try {
            // The column's database type and the tag's XML type decide how the value is converted.
            populateCacheItem(conn, req, (String) t.get(CacheConstants.COLUMN_DATA_TYPE), (String) t.get(CacheConstants.ATTRTYPE),
                    c, tag, req.getScopedNSList(), gml3);
        } catch (DateException e) {
            throwWFSException(req, "WFS-1009", e);
        }
        meta.put(column, c);
    }

    /** The child values of an array tag as the collection of its user-defined type. */
    static void processArrayNode(Connection conn, Map meta, String column, Node tag, List tagMeta, WFSRequest req,
            boolean fromMetadata, boolean gml3) throws SQLException, WFSException {
        // The database collection type comes from the complex type's metadata. Each child
        // element's trimmed text becomes one element of the collection.
        Map t = tagOf(tag.getLocalName(), tagMeta);
        Map type = DBUtil.getFeatureTypeComplexTags((String) t.get(CacheConstants.ATTRTYPENSURL), (String) t.get(CacheConstants.ATTRTYPE));
        CacheItem c = new CacheItem(req);
        c.setType(Types.ARRAY);
        c.setContent(JDBCAdapter.getOracleConnection(conn).createOracleArray((String) type.get(CacheConstants.DBARRTYPE), childTexts(tag)));
        meta.put(column, c);
    }

    /** The child values of an object tag as a value of its user-defined type. */
    static void processComplexNode(Connection conn, Map meta, String column, Node tag, List tagMeta, WFSRequest req,
            boolean fromMetadata, boolean gml3) throws SQLException, WFSException {
        Map t = tagOf(tag.getLocalName(), tagMeta);
        Map type = DBUtil.getFeatureTypeComplexTags((String) t.get(CacheConstants.ATTRTYPENSURL), (String) t.get(CacheConstants.ATTRTYPE));
        CacheItem c = new CacheItem(req);
        c.setType(Types.STRUCT);
        // The object's attributes are the children's trimmed texts, in child order, given as
        // strings.
        c.setContent(conn.createStruct((String) type.get(CacheConstants.DB_ATTRTYPE), childTexts(tag)));
        meta.put(column, c);
    }

    /**
     * Only element children count. Their whole text content is taken, trimmed, in document order.
     */
    private static String[] childTexts(Node tag) {
        List<String> values = new ArrayList<String>();
        for (Node n = tag.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                values.add(n.getTextContent().trim());
        }
        return values.toArray(new String[0]);
    }

    /** The XML attributes of a tag that have a column of their own. */
    static void processFeatureTypeSimpleTagAttrs(Connection conn, Map meta, Node feature, Node tag, WFSRequest req,
            boolean gml3) throws SQLException, WFSException {
        // Attribute metadata is looked up by the feature's qualified name and the tag's local
        // name.
        String ftName = feature.getNamespaceURI() + CacheConstants.NS_SEP + feature.getLocalName();
        for (Map<String, Object> a : DBUtil.getFeatureTypeSingleTagsAttrs(ftName, tag.getLocalName()))
            attributeValue(conn, meta, tag, a, req, gml3);
    }

    /** The XML attributes of the feature element that have a column of their own (gml:id: the key). */
    static void processFeatureTypeAttrs(Connection conn, Map meta, Node feature, WFSRequest req, boolean gml3)
            throws SQLException, WFSException {
        String ftName = feature.getNamespaceURI() + CacheConstants.NS_SEP + feature.getLocalName();
        for (Map<String, Object> a : DBUtil.getFeatureAtts(ftName))
            attributeValue(conn, meta, feature, a, req, gml3);
    }

    private static void attributeValue(Connection conn, Map meta, Node element, Map<String, Object> a, WFSRequest req,
            boolean gml3) throws SQLException, WFSException {
        // An attribute missing from the element adds no column; only attributes that are present
        // are stored.
        Node attr = element.getAttributes().getNamedItem((String) a.get(CacheConstants.ATTRNAME));
        if (attr == null)
            return;
        CacheItem c = new CacheItem(req);
        try {
            populateCacheItem(conn, req, (String) a.get(CacheConstants.COLUMN_DATA_TYPE), (String) a.get(CacheConstants.ATTRTYPE),
                    c, attr, req.getScopedNSList(), gml3);
        } catch (DateException e) {
            throwWFSException(req, "WFS-1009", e);
        }
        // The item is stored under the column that the attribute's metadata names.
        meta.put(a.get(CacheConstants.COLUMNNAME), c);
    }

    /**
     * The insert statement of the collected column values; binds gets them in column order, out[1] the key
     * items in pkCols order and out[0] the key string.
     */
    static String populateBindParams(ArrayList binds, String table, Connection conn, Map meta, List pkCols,
            Object[] out) throws SQLException, WFSException {
        // The column list and binds come from the same loop over meta, so they stay aligned in
        // meta's iteration order. For example, {ID, NAME} gives insert into T ("ID", "NAME")
        // values (?, ?).
        StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
        for (Object col : meta.keySet()) {
            // Column names are quoted, so they must match the database names exactly, case
            // included.
            cols.append(cols.length() == 0 ? "" : ", ").append('"').append(col).append('"');
            marks.append(marks.length() == 0 ? "?" : ", ?");
            binds.add(meta.get(col));
        }
        ArrayList keyItems = new ArrayList();
        StringBuilder key = new StringBuilder();
        // Key items follow pkCols order. A key column missing from meta adds an empty segment to
        // the string and null to out[1]. For example, ID=7 and VER=2 give "7", PK_SEPARATOR_VAL,
        // "2".
        for (Object k : pkCols) {
            CacheItem item = (CacheItem) meta.get(k);
            keyItems.add(item);
            key.append(key.length() == 0 ? "" : CacheConstants.PK_SEPARATOR_VAL).append(item == null ? "" : item.strVal());
        }
        out[0] = key.toString();
        out[1] = keyItems;
        return "insert into " + table + " (" + cols + ") values (" + marks + ")";
    }

    /** Column 1 of the first row of sql (the formatted key of an inserted feature). */
    static String getFidStrVal(String ftQName, Connection conn, String sql, ArrayList binds, WFSRequest req)
            throws SQLException, WFSException {
        // Returns column 1 of the first row as text, or null when the query returns no row.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            DBUtil.bindInputParams(conn, ps, binds);
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            Util.close(rs, ps);
        }
    }

    /**
     * True only for a known tag whose complex type is marked as an array.
     */
    static boolean isTagTypeArray(String tagName, List tagMeta, boolean fromMetadata) {
        Map t = tagOf(tagName, tagMeta);
        return t != null && "Y".equals(isArrayType((String) t.get(CacheConstants.ATTRTYPENSURL), (String) t.get(CacheConstants.ATTRTYPE)));
    }

    static String generateColumnAlias(WFSRequest req, String ftQName, String propPath, Node ctx) throws CacheException {
        return WFSUtil.generateColumnAlias(req.getRootAttrs(), ftQName, propPath, req.getScopedNSList(), ctx);
    }

    /** {db type, XML type, XML type namespace, "Y" for a geometry column else "N"} of a property path. */
    static String[] generateColumnType(WFSRequest req, String ftQName, String propPath, Node ctx)
            throws CacheException, WFSException {
        String[] t = WFSUtil.generateColumnType(req.getRootAttrs(), ftQName, propPath, req.getScopedNSList(), ctx);
        // The flag is "Y" when the database type contains SDO_GEOMETRY in any case, for example
        // "MDSYS.SDO_GEOMETRY". A null database type gives "N".
        return new String[]{t[0], t[1], t[2], t[0] != null && t[0].toUpperCase().contains("SDO_GEOMETRY") ? "Y" : "N"};
    }

    /** Sets the item's type from the column type and its content from the value (geometry, XML or text). */
    static void populateCacheItem(Connection conn, WFSRequest req, String dbType, String xmlType, CacheItem c,
            Node value, Hashtable scoped, boolean gml3) throws SQLException, DateException, WFSException {
        // A missing database type is treated as VARCHAR2, so the value is stored as text.
        String type = dbType == null ? "VARCHAR2" : dbType.toUpperCase();
        if (type.contains("SDO_GEOMETRY")) {
            c.setType(Integer.MIN_VALUE);
            try {
                // The geometry is built from the value's first child element, such as the GML
                // geometry inside a property. Any failure, including having no child element,
                // becomes WFS-1012.
                c.setContent(WFSUtil.generateGeometry(conn, firstChildElement(value), scoped, gml3));
            } catch (Exception e) {
                throwWFSException(req, "WFS-1012", e);
            }
        } else if (type.contains(".XMLTYPE")) {
            // The value's first child element is serialized with the default transformer and
            // stored as SQLXML text. A transform failure becomes WFS-1009.
            SQLXML x = conn.createSQLXML();
            java.io.StringWriter w = new java.io.StringWriter();
            try {
                javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(
                        new javax.xml.transform.dom.DOMSource(firstChildElement(value)), new javax.xml.transform.stream.StreamResult(w));
            } catch (javax.xml.transform.TransformerException e) {
                throwWFSException(req, "WFS-1009", e);
            }
            x.setString(w.toString());
            c.setType(Integer.MIN_VALUE + 1);
            c.setContent(x);
        } else {
            // Text values are trimmed before conversion, so surrounding whitespace never reaches
            // the column.
            String text = value.getTextContent().trim();
            int jdbcType = WFSUtil.convertColumnTypeToJDBCOracleTypes(type);
            c.setType(jdbcType);
            try {
                // The XML type "integer" is checked before the column type, so an integer-typed
                // tag in a NUMERIC column is stored as an Integer rather than a Double. Text that
                // is not a number becomes WFS-1009; a DateException from date parsing goes to the
                // caller.
                if ("integer".equals(xmlType))
                    c.setContent(Integer.valueOf(text));
                else if ("double".equals(xmlType) || jdbcType == Types.NUMERIC)
                    c.setContent(Double.valueOf(text));
                else if (jdbcType == Types.DATE || jdbcType == Types.TIMESTAMP || jdbcType == -101 || jdbcType == -102)
                    c.setContent(DateUtil.parse(text));
                else
                    c.setContent(text);
            } catch (NumberFormatException e) {
                throwWFSException(req, "WFS-1009", e);
            }
        }
    }
}
