/*
 * Runs a GetRecordById query by passing the SQL text, its ordered bind values and the result list
 * to the shared GetRecords query runner, which fills the list.
 */
package oracle.spatial.csw202.process.getRecordById;

import java.util.List;

import oracle.spatial.csw202.process.getRecords.ProcessDB;
import oracle.spatial.ows.exception.OWSException;

import org.w3c.dom.Document;

public class ProcessDBRecordId
{

    public static void runQueryRecordId(String query1,
                                       List<Object> jobCacheList,                                      
                                       List<Document> recordId_lst) throws OWSException
    {
     
    ProcessDB.runQuery(query1,jobCacheList, recordId_lst);
    }
  
}
