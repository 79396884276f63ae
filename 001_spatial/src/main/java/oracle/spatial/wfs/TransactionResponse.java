package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.List;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * The result of a Transaction request: status, handle, error locator and message, the lock id
 * taken for it and the insert results. Its document exists from the start, since the insert
 * results are created in it while the operations run.
 */
public class TransactionResponse {
    /**
     * Created with the response, because insert results are created in this document while the
     * operations run.
     */
    XMLDocument doc = new XMLDocument();
    /**
     * False until an operation or rollbackTxn sets it.
     */
    boolean statusSuccess;
    String handle;
    String errorLocator;
    String message;
    String lockId;
    /**
     * Insert results in the order added. getOpResults returns this list itself.
     */
    List<XMLElement> opResults = new ArrayList<XMLElement>();

    public XMLDocument getXMLDocument() { return doc; }
    public void setStatusSuccess(boolean b) { statusSuccess = b; }
    public boolean getStatusSuccess() { return statusSuccess; }
    public void setHandle(String h) { handle = h; }
    public String getHandle() { return handle; }
    public void setErrorLocator(String l) { errorLocator = l; }
    public String getErrorLocator() { return errorLocator; }
    public void setMessage(String m) { message = m; }
    public String getMessage() { return message; }
    public void setLockId(String l) { lockId = l; }
    public String getLockId() { return lockId; }
    public void addOpResult(XMLElement result) { opResults.add(result); }
    public List<XMLElement> getOpResults() { return opResults; }
}
