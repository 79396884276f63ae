/*
 * Holds the state of one query: filter and query DOM nodes, feature type names, property names or
 * name/value pairs with their DOM nodes, ordering, index and lock info, per-table spatial
 * collection info and SRS settings. It is a mutable holder, filled through setters and add methods
 * and read back through getters, and it does no validation. Most collection fields stay null until
 * their first add or set, so their getters can return null.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.ws.WSSpatialCollectionInfo;

import org.w3c.dom.Node;

public class Query {

  private static final Logger logger = Logger.getLogger(Query.class.getName());
  Node filter = null;
  Node qryNode = null;
  String handle = null;
  /**
   * Created on the first setTypeName or addTypeName, both of which append.
   */
  ArrayList typeName = null;
  String featureVersion = null;
  ArrayList properties = null;// String[]{name, value} pairs or plain names
  ArrayList propertyNodes = null;
  boolean indexViewJoin = false;
  ArrayList indexInfo = null;
  // order by info of the query
  ArrayList orderPaths = null;
  ArrayList orderVals = null;
  ArrayList orderPathNodes = null;
  Hashtable tableLockInfo = null;

  /**
   * Created eagerly, unlike the other collections; being a Hashtable, it rejects null keys and
   * values with NullPointerException.
   */
  Hashtable <String, WSSpatialCollectionInfo> spatialCollInfo = new Hashtable<String, WSSpatialCollectionInfo>();
  ArrayList featureIdList;
  String srsName = null;
  String isSrsNameInUrnFormat = "TRUE";


  public void setFilter(Node filter) {
    this.filter = filter;
  }

  public Node getFilter() {
    return filter;
  }

  public void setQueryNode(Node qryNode) {
    this.qryNode = qryNode;
  }

  public Node getQueryNode() {
    return qryNode;
  }

  public void setHandle(String handle) {
    this.handle = handle;
  }

  public String getHandle() {
    return handle;
  }

  public void setFeatureVersion(String version) {
    featureVersion = version;
  }

  public String getFeatureVersion() {
    return featureVersion;
  }

  /**
   * Appends rather than replaces, just like addTypeName: calling it twice leaves two names, and
   * getTypeName() still returns the first.
   */
  public void setTypeName(String typeName) {
    if (this.typeName == null)
      this.typeName = new ArrayList();
    this.typeName.add(typeName);
  }

  /**
   * Returns the first name, or null when none has been added; an empty list is treated the same as
   * no list.
   */
  public String getTypeName() {
    if (typeName == null) {
      logger.finest ("Query.getTypeName NULL typeName");
      return null;
    }
    else if (typeName.size() == 0) {
      logger.finest ("Query.getTypeName typeName.size()=0");
      return null;
    } else {
      logger.log(Level.FINEST, "Query.getTypeName typeName.size(): {0}" , typeName.size());
      return (String) typeName.get(0);
    }
  }
/**
 * Null and empty lists give null, but on a non-empty list an index outside 0..size-1 throws
 * IndexOutOfBoundsException.
 */
public String getTypeName(int i) {
    if (typeName == null) {
      logger.finest ("Query.getTypeName(i) NULL typeName");
      return null;
    }
    else if (typeName.size() == 0) {
      logger.finest ("Query.getTypeName(i) typeName.size()=0");
      return null;
    } else {
      logger.log(Level.FINEST, "Query.getTypeName(i) typeName.size(): {0}" , typeName.size());
      return (String) typeName.get(i);
    }
  }
  public void addTypeName(String name) {
    if (typeName == null) {
      typeName = new ArrayList();
    }
    typeName.add(name);
  }

  public ArrayList getTypeNames() {
    return typeName;
  }

  /**
   * Stores a two-element String array {name, value}; value may be null.
   */
  public void addProperty(String name, String value) {
    if (properties == null) {
      properties = new ArrayList();
    }
    String[] p = new String[2];
    p[0] = name;
    p[1] = value;
    properties.add(p);
  }

  /**
   * Stores the bare String, so getProperties can hold mixed element types and readers must check
   * each element's class.
   */
  public void addProperty(String name) {
    if (properties == null) {
      properties = new ArrayList();
    }

    properties.add(name);
  }

  public ArrayList getProperties() {
    return properties;
  }

  public void addPropertyNode(Node n) {
    if (propertyNodes == null) {
      propertyNodes = new ArrayList();
    }
    propertyNodes.add(n);
  }

  /**
   * Throws NullPointerException if no node was ever added, and IndexOutOfBoundsException for an
   * index past the end.
   */
  public Node getPropertyNode(int idx) {

    return (Node)propertyNodes.get(idx);
  }
  
  public ArrayList getPropertyNodes() {
    return propertyNodes;
  }

  /**
   * Logs at FINEST only, so nothing is emitted unless that level is enabled. The filter itself is
   * reported only as present or absent.
   */
  public void print() {
    logger.log(Level.FINEST, " handle: {0}" , handle);
    logger.log(Level.FINEST, " typeName : {0}" , typeName);
    logger.log(Level.FINEST, " featureVersion : {0}" , featureVersion);
    logger.log(Level.FINEST, " Num properties: {0}" , properties == null ? 0 : properties.size());
    for (int i = 0; properties != null && i < properties.size(); i++) {
      logger.log(Level.FINEST, "{0}" , properties.get(i));

    }
    
    if (filter!= null) 
      logger.finest(" Filter is not null properties: ");
    else
      logger.finest(" Filter is null properties: ");
  }

  public void setIndexViewJoin(boolean vj) {
    indexViewJoin = vj;
  }

  public boolean getIndexViewJoin() {
    return indexViewJoin;
  }

  /**
   * Keeps the caller's list reference, so later changes the caller makes to that list are visible
   * through getIndexInfo.
   */
  public void setIndexInfo(ArrayList ixInfo) {
    indexInfo = ixInfo;
  }

  public ArrayList getIndexInfo() {
    return indexInfo;
  }

  public void setOrderPaths(ArrayList orderPaths) {
    this.orderPaths = orderPaths;
  }

  public ArrayList getOrderPaths() {
    return orderPaths;
  }
  public void setOrderVals(ArrayList orderVals) {
    this.orderVals = orderVals;
  }  
  public ArrayList getOrderVals() {
    return orderVals;
  }
  
  public void setOrderPathNodes(ArrayList orderPathNodes) {
    this.orderPathNodes = orderPathNodes;
  }
 
  public ArrayList getOrderPathNodes() {
    return orderPathNodes;
  }  

  public void setTableLockInfo(Hashtable locker) {
    this.tableLockInfo = locker;
  }

  public Hashtable getTableLockInfo() {
    return this.tableLockInfo;
  }
      
  /**
   * Replaces any earlier entry for the same table name; a null name or null info throws
   * NullPointerException from Hashtable.
   */
  public void setSpatialCollInfo(String tblName, WSSpatialCollectionInfo geoType) {
    if (spatialCollInfo == null) {
      spatialCollInfo = new Hashtable <String, WSSpatialCollectionInfo>();
    }
    spatialCollInfo.put(tblName, geoType);    
  }

  /**
   * Returns null for a table with no entry; a null tblName throws NullPointerException.
   */
  public WSSpatialCollectionInfo getSpatialCollInfo(String tblName) {
    if (spatialCollInfo == null)
      return null;
    else return (WSSpatialCollectionInfo)spatialCollInfo.get(tblName);
  }  
  
  /**
   * Returns the live table, not a copy, so changes through it affect this query.
   */
  public Hashtable <String, WSSpatialCollectionInfo> getSpatialCollInfo() {
    return spatialCollInfo;
  }    
  public String getSrsName() {
    return srsName;
  }
  
  public void setSrsName(String srsName) {
    this.srsName = srsName;
  }
  public String getIsSrsNameInUrnFormat() {
    return isSrsNameInUrnFormat;
  }

  public void setIsSrsNameInUrnFormat(String isSrsNameInUrnFormat) {
    this.isSrsNameInUrnFormat = isSrsNameInUrnFormat;
  }  

  private String customSRS = null;
  public String getCustomSRS() {
    return customSRS;
  }

  public void setCustomSRS(String customSRS) {
    this.customSRS = customSRS;
  }  
}
