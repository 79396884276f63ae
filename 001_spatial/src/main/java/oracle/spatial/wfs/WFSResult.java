package oracle.spatial.wfs;

/**
 * What a WFS operation hands back: the request type constant of WFSRequest and the operation's
 * response object (GetCapabilitiesResponse, DescribeFeatureResponse, GetFeatureResponse,
 * LockFeatureResponse or TransactionResponse).
 */
public class WFSResult {
    /**
     * One of the request type constants of WFSRequest; callers choose how to cast result by it.
     */
    int type;
    Object result;

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }
}
