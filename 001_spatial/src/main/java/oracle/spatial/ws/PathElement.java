package oracle.spatial.ws;

import oracle.spatial.ws.cache.CacheConstants;

/**
 * One step of a path: a namespace (WFSConstants.NULL for none) and a local name, "@" before
 * attribute names. Its value is namespace + NS_SEP + name.
 */
public class PathElement {
    private String ns;
    private String name;

    public void set(String ns, String name) {
        this.ns = ns;
        this.name = name;
    }

    /**
     * An unset ns or name shows as "null" through string concatenation; nothing here rejects it.
     */
    public String getValue() {
        return ns + CacheConstants.NS_SEP + name;
    }
}
