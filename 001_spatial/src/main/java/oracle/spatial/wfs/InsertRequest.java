/*
 * Carries one WFS Insert action: a handle, an integer content-type code, the DOM nodes to insert,
 * an SRS name and an id-generation mode. The node list is created on the first addContent, so both
 * getContent forms return null before that.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class InsertRequest {

    public static enum IdGen {
        GenerateNew, UseExisting, ReplaceDuplicate
    }

    private String handle;
    private int insertContentType;
    private List<Node> content;
    private String srsName;
    private IdGen idGen; 

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getHandle() {
        return handle;
    }

    public void setInsertContentType(int insertContentType) {
        this.insertContentType = insertContentType;
    }

    public int getInsertContentType() {
        return insertContentType;
    }

    public void addContent(Node n) {
        if (content == null) {
            content = new ArrayList<Node>();
        }
        content.add(n);
    }
    
    public Node getContent(int idx) {
        if (content == null) {
            return null;
        }
        // An index outside the list throws IndexOutOfBoundsException from the list.
        return ((Node) content.get(idx));
    }

    public ArrayList getContent() {
        return (ArrayList) content;
    }

    public void setSRSName(String srsName) {
        this.srsName = srsName;
    }

    public String getSRSName() {
        return srsName;
    }

    /**
     * valueOf needs the exact constant name, such as "UseExisting"; any other string throws
     * IllegalArgumentException, and null leaves idGen unchanged.
     */
    public void setIdGen(String idGenS) {
        if (idGenS != null){
            idGen = IdGen.valueOf(idGenS);
        }
    }

    public IdGen getIdGen() {
        return idGen;
    }
}
