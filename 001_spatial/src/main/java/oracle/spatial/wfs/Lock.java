package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * One wfs:Lock of a LockFeature request: its type names with their namespace URLs (parallel
 * lists, type names qualified as namespace + NS_SEP + name), filter and handle.
 */
public class Lock {
    /**
     * typeNames and typeNameNSURLs are parallel lists. Entry i of one belongs to entry i of the
     * other, and only addTypeName keeps them in step.
     */
    List<String> typeNames = new ArrayList<String>();
    List<String> typeNameNSURLs = new ArrayList<String>();
    Node filter;
    String handle;
    boolean indexViewJoin = false;
    /**
     * Raw list, null until setIndexInfo is called.
     */
    ArrayList indexInfo = null;

    public void addTypeName(String typeName, String nsUrl) {
        typeNames.add(typeName);
        typeNameNSURLs.add(nsUrl);
    }

    /** The first type name, or null when there is none. */
    public String getTypeName() {
        return typeNames.isEmpty() ? null : typeNames.get(0);
    }

    public List<String> getTypeNames() { return typeNames; }

    /**
     * The namespace of the first type name, or null when there is none.
     */
    public String getTypeNameNSURL() {
        return typeNameNSURLs.isEmpty() ? null : typeNameNSURLs.get(0);
    }

    public List<String> getTypeNameNSURLs() { return typeNameNSURLs; }
    public void setFilter(Node filter) { this.filter = filter; }
    public Node getFilter() { return filter; }
    public void setHandle(String handle) { this.handle = handle; }
    public String getHandle() { return handle; }
    public void setIndexViewJoin(boolean b) { indexViewJoin = b; }
    public boolean getIndexViewJoin() { return indexViewJoin; }
    public void setIndexInfo(ArrayList info) { indexInfo = info; }
    public ArrayList getIndexInfo() { return indexInfo; }
}
