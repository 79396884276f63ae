/*
 * Collects the lock id and the keys of features that were or were not locked while a LockFeature
 * request runs. getXMLDocument then builds a new document from them on each call. It writes the
 * root element, then LockId, then the FeaturesLocked and FeaturesNotLocked lists, leaving out any
 * list that is empty.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * The result of a LockFeature request: the lock id and the keys of the locked and not locked
 * features, written as wfs:LockFeatureResponse (1.1.0) or wfs:WFS_LockFeatureResponse (1.0.0).
 */
public class LockFeatureResponse {
    String lockId;
    /**
     * This value only picks the root element's name.
     */
    String version;
    List<String> locked = new ArrayList<String>();
    List<String> notLocked = new ArrayList<String>();

    public void setLockId(String lockId) { this.lockId = lockId; }
    public String getLockId() { return lockId; }
    public void setVersion(String version) { this.version = version; }
    public void addLocked(String key) { locked.add(key); }
    public void addNotLocked(String key) { notLocked.add(key); }

    public XMLDocument getXMLDocument() {
        XMLDocument doc = new XMLDocument();
        XMLElement root = (XMLElement) doc.createElementNS(CacheConstants.WFS_URL,
                "1.0.0".equals(version) ? "wfs:WFS_LockFeatureResponse" : "wfs:LockFeatureResponse");
        // Declares the ogc prefix on the root, because the FeatureId children below use the OGC
        // namespace.
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ogc", CacheConstants.OGC_URL);
        doc.appendChild(root);
        XMLElement id = (XMLElement) doc.createElementNS(CacheConstants.WFS_URL, "wfs:LockId");
        id.appendChild(doc.createTextNode(lockId));
        root.appendChild(id);
        addFeatureIds(root, "wfs:FeaturesLocked", locked);
        addFeatureIds(root, "wfs:FeaturesNotLocked", notLocked);
        return doc;
    }

    /**
     * For example, locked ["a","b"] and notLocked [] give one FeaturesLocked element holding two
     * FeatureId elements with fid "a" and "b", and no FeaturesNotLocked element.
     */
    private static void addFeatureIds(XMLElement root, String name, List<String> keys) {
        if (keys.isEmpty())
            return;
        // The element is created through the root's owner document, so it belongs to the same
        // document it is appended into.
        XMLElement list = (XMLElement) root.getOwnerDocument().createElementNS(CacheConstants.WFS_URL, name);
        for (String key : keys) {
            XMLElement fid = (XMLElement) root.getOwnerDocument().createElementNS(CacheConstants.OGC_URL, "ogc:FeatureId");
            fid.setAttribute("fid", key);
            list.appendChild(fid);
        }
        root.appendChild(list);
    }
}
