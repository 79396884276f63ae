/*
 * Holds the parts of a delete request: feature type names and namespace URLs, a filter node, a
 * handle, index and table-lock data, cache rows to delete, and spatial collection info keyed by
 * collection name. Names and URLs are kept in lists whose first entries the single-value getters
 * return. Other values are stored and returned as the same objects.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import oracle.spatial.ws.WSSpatialCollectionInfo;

import org.w3c.dom.Node;

public class DeleteRequest
{
  Node filter;

  ArrayList  typeName = null;
  ArrayList  typeNameNSURL = null;
  String handle = null;
  boolean indexViewJoin = false;
  ArrayList indexInfo = null;
  Hashtable tableLockInfo = null;
  List deleteCacheRows =  null;
  /**
   * Starts as an empty table; setSpatialCollInfo adds or replaces the entry for a collection name.
   */
  Hashtable<String,WSSpatialCollectionInfo> spatialCollInfo = new Hashtable<String,WSSpatialCollectionInfo>();

  public DeleteRequest()
  {
  }
  
  public void setTypeNameNSURL(String typeNameNSURL)
  {
    // This appends just as addTypeNameNSURL does: the size check only swaps an empty list for
    // another empty one, so two calls leave two entries.
    if(this.typeNameNSURL == null)
        this.typeNameNSURL = new ArrayList();

    if(this.typeNameNSURL.size() == 0)
        this.typeNameNSURL = new ArrayList();

    this.typeNameNSURL.add(typeNameNSURL);
  }

  public String getTypeNameNSURL()
  {
    // Returns the first URL, or null when none was added; later entries are reached through
    // getTypeNameNSURLs.
    if(this.typeNameNSURL == null)
        return null;

    if(this.typeNameNSURL.size() == 0)
        return null;

    return((String)this.typeNameNSURL.get(0));
  }
  
  public void addTypeNameNSURL(String typeNameNSURL)
  {
    if(this.typeNameNSURL == null)
        this.typeNameNSURL = new ArrayList();

    this.typeNameNSURL.add(typeNameNSURL);
  }

  public ArrayList getTypeNameNSURLs()
  {
    return this.typeNameNSURL;
  }
  
  public void setTypeName(String typeName)
  {
    // Appends the same way as setTypeNameNSURL, so a second call adds a second name instead of
    // replacing the first.
    if(this.typeName == null)
        this.typeName = new ArrayList();

    if(this.typeName.size() == 0)
        this.typeName = new ArrayList();

    this.typeName.add(typeName);
  }

  public String getTypeName()
  {
    // Returns the first name, or null when none was added.
    if(this.typeName == null)
        return null;

    if(this.typeName.size() == 0)
        return null;

    return((String)this.typeName.get(0));
  }
  
  public void addTypeName(String typeName)
  {
    if(this.typeName == null)
        this.typeName = new ArrayList();

    this.typeName.add(typeName);
  }

  public ArrayList getTypeNames()
  {
    return this.typeName;
  }

  public void setFilter(Node filter)
  {
    this.filter = filter;
  }

  public Node getFilter()
  {
    return this.filter;
  }

  public void setHandle(String handle)
  {
    this.handle = handle;
  }

  public String getHandle()
  {
    return this.handle;
  }

  public void setIndexViewJoin(boolean indexViewJoin)
  {
    this.indexViewJoin = indexViewJoin;
  }

  public boolean getIndexViewJoin()
  {
    return this.indexViewJoin;
  }

  public void setIndexInfo(ArrayList indexInfo)
  {
    this.indexInfo = indexInfo;
  }

  public ArrayList getIndexInfo()
  {
    return this.indexInfo;
  }
  
  public void setTableLockInfo(Hashtable tli)
  {
    this.tableLockInfo = tli;
  }

  public Hashtable getTableLockInfo()
  {
      return this.tableLockInfo;
  }
  
  public void setDeleteCacheRows(List deleteCacheRows)
  {
    this.deleteCacheRows = deleteCacheRows;
  }

  public List getDeleteCacheRows()
  {
    return this.deleteCacheRows;
  }

  public void setSpatialCollInfo(String collName,WSSpatialCollectionInfo spatialCollInfo) 
  {
    if (this.spatialCollInfo == null) // if null create one
      this.spatialCollInfo = new Hashtable<String,WSSpatialCollectionInfo>();

    this.spatialCollInfo.put(collName,spatialCollInfo); 
  }

  public WSSpatialCollectionInfo getSpatialCollInfo(String collName)
  {
    if(this.spatialCollInfo == null)
      return null;

    // Returns null for an unknown collection name; Hashtable throws on a null name.
    return this.spatialCollInfo.get(collName);
  }

  public Hashtable<String,WSSpatialCollectionInfo> getSpatialCollInfo()
  {
    // Returns the live table, so changes made by the caller affect this request.
    return this.spatialCollInfo;
  }



}
