/*
 * Carries what one database write on a feature type needs: namespace and name, an operation code
 * from the INSERT, UPDATE and DELETE constants, a selection criteria string with its bind
 * parameters, and lists of cache rows and keys to delete. Callers fill it through setters and read
 * it back, and lists passed in are stored and returned as the same objects.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;

import oracle.spatial.ws.cache.CacheItem;

public class DBOperationMetaData 
{
  public static final int INSERT = 1;
  public static final int UPDATE = 2;
  public static final int DELETE = 3;

  String ftNsUrl = null;
  String ftName = null;  
  /**
   * Starts at 0, which matches none of the constants until setOpType is called.
   */
  int opType;
  ArrayList toBeDeletedKeys = null; 

  String selectCriteria =  null;
  ArrayList bindParams = null;

  ArrayList deleteCacheRows =  null;


  public void setFeatureTypeNameNS(String ftNsUrl)
  {
    this.ftNsUrl = ftNsUrl;
  }

  public String getFeatureTypeNameNS()
  {
    return this.ftNsUrl;
  }

  public void setFeatureTypeName(String ftName)
  {
    this.ftName = ftName;
  }

  public String getFeatureTypeName()
  {
    return this.ftName;
  }

  public void setOpType(int opType)
  {
    this.opType = opType;
  }

  public int getOpType()
  {
    return this.opType;
  }
  
  public void setSelectCriteria(String sc)
  {
    this.selectCriteria = sc;
  }
  
  public String getSelectCriteria()
  {
    return this.selectCriteria;
  }
  
  public void addBindParams(CacheItem bindParam)
  {
    // The list is created on the first added parameter, so getBindParams returns null until a
    // parameter is added or setBindParams is called.
    if(this.bindParams == null)
        bindParams = new ArrayList();

    this.bindParams.add(bindParam);
  }
  
  public ArrayList getBindParams()
  {
    return this.bindParams;
  }
  
  public void setBindParams(ArrayList bindParams)
  {
    this.bindParams = bindParams;
  }
  
  public void setDeleteCacheRows(ArrayList deleteCacheRows)
  {
    this.deleteCacheRows = deleteCacheRows;
  }
  
  public ArrayList getDeleteCacheRows()
  {
    return this.deleteCacheRows;
  }
  
  public ArrayList getToBeDeletedKeys()
  {
    return this.toBeDeletedKeys;
  }
  
  public void setToBeDeletedKeys(ArrayList toBeDeletedKeys)
  {
    this.toBeDeletedKeys = toBeDeletedKeys;
  }


}
