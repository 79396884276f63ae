/*
 * Carries one parsed Update operation: the target type names and their namespace URLs, the filter
 * node, the property values and their DOM nodes, index and table-lock details, per-key spatial
 * collection info and an SRS name. The list fields start null and are created on the first add, so
 * the list getters return null until something is added. The single-value getters for type name
 * and namespace return the first entry of their lists, whatever was added after it.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.ws.WSSpatialCollectionInfo;

import org.w3c.dom.Node;

/**
 * Feature Update Request
 */
 public class UpdateRequest
 {
    ArrayList       typeNameNSURL = null;
    ArrayList       typeName = null;
    //filter
    Node            filter;
    String      handle = null;
    ArrayList       properties = null;
    ArrayList           propertyNodes = null;
    boolean indexViewJoin = false;
    ArrayList indexInfo = null;
      //table lock info
    Hashtable tableLockInfo = null;

    //Spatial column info
    Hashtable<String, WSSpatialCollectionInfo> spatialCollInfo = new Hashtable<String, WSSpatialCollectionInfo>();

    //SRS name of the request; null if not set
    String srsName;


    public UpdateRequest(){
    }

    /**
     * Both setTypeNameNSURL and addTypeNameNSURL append. When entries already exist the new value
     * goes after them, and getTypeNameNSURL keeps returning the first one.
     */
    public void setTypeNameNSURL(String t){
      if(typeNameNSURL == null) typeNameNSURL = new ArrayList();
      if(typeNameNSURL.size() == 0)  typeNameNSURL = new ArrayList();
      typeNameNSURL.add(t);
    }

    public String getTypeNameNSURL(){
      if(typeNameNSURL == null) return null;
      if(typeNameNSURL.size() == 0) return null;
      return (String)(typeNameNSURL.get(0));
    }

    public void addTypeNameNSURL(String ns){
      if(typeNameNSURL == null)
            typeNameNSURL = new ArrayList();
      typeNameNSURL.add(ns);
    }

    public ArrayList getTypeNameNSURLs(){
      return typeNameNSURL;
    }

    /**
     * Follows the same rule as the namespace list: a second setTypeName call appends, so
     * getTypeName still returns the value from the first call.
     */
    public void setTypeName(String t){
      if(typeName == null) typeName = new ArrayList();
      if(typeName.size() == 0)  typeName = new ArrayList();
      typeName.add(t);
    }

    public String getTypeName(){
      if(typeName == null) return null;
      if(typeName.size() == 0) return null;
      return (String)(typeName.get(0));
    }

    public void addTypeName(String t){
      if(typeName == null)
            typeName = new ArrayList();
      typeName.add(t);
    }

    public ArrayList getTypeNames(){
      return typeName;
    }

    public void setFilter(Node f){
        filter = f;
    }

    public Node getFilter(){
        return filter;
    }


    public void setHandle(String t){
        handle = t;
    }

    public String getHandle(){
      return handle;
    }

    public void addProperty(Object p[]){
        if(properties == null)
            properties = new ArrayList();
        properties.add(p);
    }

    /**
     * Requires a prior addProperty: before it the list is null and this call throws
     * NullPointerException. Each entry is the Object array that was passed to addProperty.
     */
    public Object[] getProperty(int d){
        return (Object[])(properties.get(d));
    }

    public ArrayList getProperties(){
        return properties;
    }

    public void addPropertyNode(Node p){
        if(propertyNodes == null)
            propertyNodes = new ArrayList();
        propertyNodes.add(p);
    }

    /**
     * Has the same precondition as getProperty: call it only after addPropertyNode, with an index
     * below the number of nodes added.
     */
    public Node getPropertyNode(int d){
        return (Node)(propertyNodes.get(d));
    }

    public ArrayList getPropertyNodes(){
        return propertyNodes;
    }

    public void setIndexViewJoin(boolean v){
        indexViewJoin = v;
    }

    public boolean  getIndexViewJoin(){
        return indexViewJoin;
    }

    public void setIndexInfo(ArrayList i){
        indexInfo = i;
    }

    public ArrayList getIndexInfo(){
        return indexInfo;
    }

      public void setTableLockInfo(Hashtable t){
          tableLockInfo = t;
      }

      public Hashtable  getTableLockInfo(){
          return tableLockInfo;
      }

  /**
   * Hashtable rejects null keys and values, so both k and w must be non-null. A repeated key
   * replaces the earlier info.
   */
  public void setSpatialCollInfo(String k, WSSpatialCollectionInfo w){
    if(spatialCollInfo == null)
        spatialCollInfo = new Hashtable<String, WSSpatialCollectionInfo>();
     spatialCollInfo.put(k, w);
  }

  /**
   * Returns null for a key that was never set. A null key throws NullPointerException from
   * Hashtable.get.
   */
  public WSSpatialCollectionInfo getSpatialCollInfo(String k){
      if(spatialCollInfo == null) return null;
      return (WSSpatialCollectionInfo)(spatialCollInfo.get(k));
  }

  public Hashtable<String,WSSpatialCollectionInfo> getSpatialCollInfo(){
  return spatialCollInfo;
  }

    public void setSRSName(String s) {
        srsName = s;
    }

    public String getSRSName() {
        return srsName;
    }
}
