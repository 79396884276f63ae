package oracle.spatial.wfs;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * The result of a Transaction request. Its document exists from the start, since the insert
 * results are created in it while the operations run.
 */
public class TransactionResponse {
    XMLDocument doc = new XMLDocument();
    boolean statusSuccess;
    String handle;
    String errorLocator;
    String message;
    String lockId;

    public XMLDocument getXMLDocument() { return doc; }
    public void setStatusSuccess(boolean b) { statusSuccess = b; }
    public boolean getStatusSuccess() { return statusSuccess; }
    public void setHandle(String h) { handle = h; }
    public void setErrorLocator(String l) { errorLocator = l; }
    public void setMessage(String m) { message = m; }
    public void setLockId(String l) { lockId = l; }
    public String getLockId() { return lockId; }

    public void addOpResult(XMLElement result) {
        throw new UnsupportedOperationException("WFS: LockFeature, GetFeatureWithLock and Transaction");
    }
}
