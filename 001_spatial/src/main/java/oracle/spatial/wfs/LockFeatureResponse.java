package oracle.spatial.wfs;

import oracle.xml.parser.v2.XMLDocument;

/**
 * The result of a LockFeature request: the lock id and the locked and not locked features.
 */
public class LockFeatureResponse {
    String lockId;

    public void setLockId(String lockId) { this.lockId = lockId; }
    public String getLockId() { return lockId; }

    public XMLDocument getXMLDocument() {
        throw new UnsupportedOperationException("WFS: LockFeature, GetFeatureWithLock and Transaction");
    }
}
