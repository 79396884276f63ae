package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.List;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * The state of a GetFeature run: the document the features are built in, the collection element
 * name, the features in the order added, the bounding box of their geometries and the GML
 * generation settings fixed by the first feature type.
 */
public class GetFeatureResponse {
    XMLDocument doc = new XMLDocument();
    String fcNS;
    String fcName;
    /**
     * Features in the order they were added. getQueryResults returns this list itself, not a copy.
     */
    List<XMLElement> members = new ArrayList<XMLElement>();
    /**
     * Stored and returned by reference. The caller's array is the response's bounding box.
     */
    double[] bbox;
    boolean updatedBBox;
    /**
     * -1 means no feature type has fixed the dimension count yet.
     */
    int dimensions = -1;
    String srid;
    String srsNS;
    /**
     * initGML and gml3 can only be switched on. Once the first feature type sets them, later types
     * cannot reset them.
     */
    boolean initGML;
    boolean gml3;
    /**
     * Written here but never read by this class.
     */
    int currentGidCnt;
    /**
     * Set when a GetFeatureWithLock takes a token. WFSProcessor writes it as the collection's
     * lockId attribute.
     */
    String lockId;

    public XMLDocument getXMLDocument() { return doc; }

    public void setFeatureCollection(String ns, String name) {
        fcNS = ns;
        fcName = name;
    }

    public String getFeatureCollectionNS() { return fcNS; }
    public String getFeatureCollectionName() { return fcName; }

    public void addQueryResults(XMLElement featureMember) { members.add(featureMember); }
    public List<XMLElement> getQueryResults() { return members; }

    public void setBBox(double[] bbox) { this.bbox = bbox; }
    public double[] getBBox() { return bbox; }
    public void updateBBox(boolean b) { updatedBBox = b; }
    public boolean hasUpdatedBBox() { return updatedBBox; }

    public int getDimensions() { return dimensions; }
    public void setDimensions(int d) { dimensions = d; }
    public String getSRID() { return srid; }
    public void setSRID(String srid) { this.srid = srid; }
    public String getSRSNS() { return srsNS; }
    public void setSRSNS(String ns) { srsNS = ns; }

    public boolean initGML() { return initGML; }
    public void setInitGML() { initGML = true; }
    public boolean isGML3() { return gml3; }
    public void setGML3() { gml3 = true; }

    public void setCurrentGidCnt(int n) { currentGidCnt = n; }

    public void setLockId(String lockId) { this.lockId = lockId; }
    public String getLockId() { return lockId; }
}
