/*
 * Runs a transaction request against one database connection. execute walks the request's insert,
 * update and delete operations in order with auto-commit off, and calls getLockTokenId before each
 * one to lock rows or take over an existing lock token. It then hands the operation to
 * processInsert, Transaction11, ProcessUpdate or WFSProcessor. Every step writes its outcome into
 * one shared TransactionResponse, and execute stops at the first step that leaves that response
 * unsuccessful. On failure it rolls back and adjusts the lock token's session mapping; on success
 * it releases locks according to the release action and commits. processInsert turns each GML
 * feature into bind parameters, runs one statement per feature and records each new feature id in
 * an InsertResult element.
 */
package oracle.spatial.wfs;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.geometry.DataException;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.spatial.ws.cache.CacheItem;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the request, connection and result holder for one transaction run. execute switches the
 * connection's auto-commit off and never switches it back on.
 */
public class Transaction {
	protected WFSRequest input;
	protected Connection conn;
	/**
	 * Filled by execute with type 6 and the response, unless a result was already stored there.
	 */
	protected WFSResult wfsResult;
	private static final Logger logger = Logger.getLogger(Transaction.class.getName());
	/**
	 * Only stores the three references; the connection is first used inside execute.
	 */
	public Transaction(WFSRequest input,Connection conn,WFSResult wfsResult ) {
		this.input=input;
		this.conn=conn;
		this.wfsResult=wfsResult;
	}
    /**
     * sessionID may be null; on failure it decides whether the lock token is remapped to that
     * session or has its session mapping deleted. The response is returned after the commit. Each
     * caught failure is passed to WFSProcessor.throwWFSException with a code, or rethrown
     * unchanged if it is already a WFSException. Before that, rollbackTxn runs when the input's
     * type is 6.
     */
    public TransactionResponse execute(TransactionRequest transactionRequest, String sessionID) throws RuntimeException,WFSException,Exception {
        ArrayList operations = null;
        // A one-element array so that getLockTokenId can clear the flag and later calls in this
        // loop see the change. Only the first lock call of the transaction is made with true.
        boolean[] isFirstLock = {true};
        String lockId = null;
        // One response object is shared by every operation, the lock calls and the release code,
        // so a status set by any of them steers the checks below.
        TransactionResponse response = new TransactionResponse();
        String version = null;
        try {
            transactionRequest = (TransactionRequest)this.input.getRequest();
            // An empty request is marked successful up front, so the post-loop checks take the
            // commit path rather than the failure path.
            if (transactionRequest.getOpCount() == 0) {
                response.setStatusSuccess(true);
            }
            operations = transactionRequest.getOperations();
            lockId = transactionRequest.getLockId();
            version = transactionRequest.getVersion();
            // With auto-commit off, the operations form one database transaction that this method
            // commits or rolls back itself. getLockTokenId also commits on this connection when
            // the request carries a lock id.
            this.conn.setAutoCommit(false);
            if (operations != null) {
                // Receives a null entry for each insert and update; processDelete gets the list
                // along with opIndex.
                ArrayList opLockIds = new ArrayList();
                int opIndex = 0;
                ListIterator opIter = operations.listIterator();
                // The request keeps a reference to the same iterator that drives this loop.
                transactionRequest.setOperationsListIterator(opIter);
                while(opIter.hasNext()) {
                    Object operation = opIter.next();
                    // Operations are told apart by exact class name, so a subclass of these
                    // request types matches no branch. An unmatched operation runs nothing and
                    // does not advance opIndex.
                    if (operation.getClass().getName().equals("oracle.spatial.wfs.InsertRequest")) {
                        //Obtain Lock ID for Insert Operations, if necessary.
                        Transaction.getLockTokenId(this.conn, operation, input, transactionRequest, sessionID, response, lockId, isFirstLock);
                        opLockIds.add(null);
                        // The elapsed milliseconds are divided by 1000.0 for the FINEST log, so a
                        // 1250 ms insert logs as 1.25s.
                        long startTS = System.currentTimeMillis();
                        // Only version 1.0.0, compared without regard to case, uses this class's
                        // processInsert; any other version, including a null one, goes to
                        // Transaction11.
                        if (version != null && version.equalsIgnoreCase("1.0.0")) {
                            Transaction.processInsert(this.conn, (InsertRequest)operation, this.input, response);
                        } else {
                            Transaction11.processInsert(this.conn, (InsertRequest)operation, this.input, response);
                        }
                        long endTS = System.currentTimeMillis();
                        logger.log(Level.FINEST,"Processing Time(processInsert()): {0}s",((endTS - startTS) / 1000.0));
                        opIndex++;
                    } else {
                        if (operation.getClass().getName().equals("oracle.spatial.wfs.UpdateRequest")) {
                            //Obtain Lock ID for Update Operations, if necessary.
                            Transaction.getLockTokenId(this.conn, operation, input, transactionRequest, sessionID, response, lockId, isFirstLock);
                            opLockIds.add(null);
                            UpdateRequest updateRequest = (UpdateRequest)operation;
                            // getLockTokenId stores tableLockInfo on single-type updates. When it
                            // is empty, no update runs: the update count drops by one and the step
                            // counts as successful, with the transaction's handle on the response.
                            if (updateRequest.getTableLockInfo().size() != 0) {
                            	// Exactly one type name plus a non-null primary type name selects
                            	// processUpdate; anything else goes to processUpdateMT, which also
                            	// receives opIndex.
                            	if(updateRequest.getTypeName() != null && updateRequest.getTypeNames().size() == 1){
                            		ProcessUpdate.processUpdate(this.conn, lockId, updateRequest, this.input, response);
                                }else{
                                    ProcessUpdate.processUpdateMT(this.conn, lockId, updateRequest,
                                                                                input, response,opIndex);                             	
                                } 
                            } else {
                                transactionRequest.setOpUpdateCount(transactionRequest.getOpUpdateCount() -1);
                                response.setStatusSuccess(true);
                                response.setHandle(transactionRequest.getHandle());
                            }
                            opIndex++;
                        } else {
                            if (operation.getClass().getName().equals("oracle.spatial.wfs.DeleteRequest")) {
                                //Obtain Lock ID for Delete Operations, if necessary.
                                Transaction.getLockTokenId(this.conn, operation, input, transactionRequest, sessionID, response, lockId, isFirstLock);
                                DeleteRequest deleteRequest = (DeleteRequest)operation;
                                // Same empty-lock-info rule as for updates. Here the delete count
                                // is lowered and the step still counts as successful.
                                if (deleteRequest.getTableLockInfo().size() != 0) {
                                	// A single type goes to processDelete together with opLockIds;
                                	// several types go to processDeleteMT.
                                	if(deleteRequest.getTypeName() != null && deleteRequest.getTypeNames().size() == 1){
                                        WFSProcessor.processDelete(this.conn, lockId,deleteRequest, this.input, response, opIndex, opLockIds);
                                	}else {
                                        WFSProcessor.processDeleteMT(this.conn, lockId,deleteRequest, this.input, response, opIndex);                               		
                                	}
                                } else {
                                    transactionRequest.setOpDeleteCount(transactionRequest.getOpDeleteCount() -1);
                                    response.setStatusSuccess(true);
                                    response.setHandle(transactionRequest.getHandle());
                                }
                                opIndex++;
                            }
                        }
                    }
                    // Ends the loop at the first operation that left the response unsuccessful, so
                    // later operations never run.
                    if (response.getStatusSuccess()) {

                    }  else {
                    	break;
                    }
                }
                // Failure path: the operations' work is rolled back first, then only the
                // lock-token change is committed, and WFS-1038 is raised in every branch. A lock
                // id with a session remaps the token to that session; a lock id without a session
                // deletes its mapping. Without a lock id, no token call is made.
                if (!response.getStatusSuccess()) {
                    try {
                        this.conn.rollback();
                        if (transactionRequest.getLockId() != null && sessionID != null) {
                            String lockIdVal = transactionRequest.getLockId();
                            CallableStatement stmt =null;
                            try {
                                // A PL/SQL block whose two bind variables are the lock id and the
                                // session id.
                                String CallStmt =
                                    "begin MDSYS.SDO_WFS_LOCK.updateTokenSessionMap(?, ?); end; ";
                                stmt = this.conn.prepareCall(CallStmt);
                                stmt.setString(1, lockIdVal);
                                stmt.setString(2, sessionID);

                                logger.log(Level.FINEST,"DB Command: {0}",CallStmt);
                                logger.log(Level.FINEST,"Parameter 1: {0}",lockIdVal);
                                logger.log(Level.FINEST,"Parameter 2: {0}",sessionID);
                                stmt.execute();
                            }finally {
                                Util.close(stmt);
                            }
                            // This commit covers only the token-map call, because the rollback
                            // above already discarded the operations' changes.
                            this.conn.commit();
                            WFSProcessor.throwWFSException(this.input, "WFS-1038", (Exception)null);
                        } else {
                            if (transactionRequest.getLockId() != null) {
                                String lockIdVal = transactionRequest.getLockId();
                                CallableStatement stmt =null;
                                try {
                                    String CallStmt =
                                        "begin MDSYS.SDO_WFS_LOCK.deleteTokenSessionMap(?); end; ";
                                    stmt = this.conn.prepareCall(CallStmt);
                                    stmt.setString(1, lockIdVal);

                                    logger.log(Level.FINEST,"DB Command: {0}",CallStmt);
                                    logger.log(Level.FINEST,"Parameter 1: {0}",lockIdVal);
                                    stmt.execute();
                                }finally {
                                    Util.close(stmt);
                                }
                                this.conn.commit();
                            }
                            WFSProcessor.throwWFSException(this.input, "WFS-1038", (Exception)null);
                        }
                    } catch (SQLException rbException) {
                        // A SQLException from the rollback or from a token call is reported as
                        // WFS-1038 with that exception as cause.
                        WFSProcessor.throwWFSException(this.input, "WFS-1038", rbException);// rollback failed
                    }
                }
                try {
                    if (response.getStatusSuccess()) {
                        // Only logged; each release branch below checks the lock id again.
                        if (transactionRequest.getLockId() == null) {
                            logger.finest("transactionRequest.getLockId() : " + "NULL");
                        } else {
                            logger.log(Level.FINEST,"transactionRequest.getLockId() :{0}",transactionRequest.getLockId());
                        }
                        // A missing release action is treated as ALL and written back to the
                        // request.
                        if (transactionRequest.getReleaseAction() == null) {
                            transactionRequest.setReleaseAction("ALL");
                        }
                        // SOME: rows touched by each update and delete are unlocked one operation
                        // at a time, and inserts are skipped. In every case the response's lock
                        // id, when present, is used ahead of the request's.
                        if (transactionRequest.getReleaseAction().equals("SOME") && transactionRequest.getLockId() != null) {
                            String typeName = null;
                            for (int i = 0; i < operations.size(); i++) {
                                try {
                                    if (!(operations.get(i).getClass().getName().equals("oracle.spatial.wfs.InsertRequest"))) {
                                        if (operations.get(i).getClass().getName().equals("oracle.spatial.wfs.UpdateRequest")) {
                                            UpdateRequest updateRequest = (UpdateRequest)operations.get(i);
                                            String lockIdUp = null;
                                            
                                            if(updateRequest.getTypeName() != null && updateRequest.getTypeNames().size() == 1){
                                                // Cache key format: namespace URL, NS_SEP, then
                                                // local name. getLockTokenId builds the same key.
                                                typeName = updateRequest.getTypeNameNSURL()+CacheConstants.NS_SEP+updateRequest.getTypeName();
                                                if (response.getLockId() != null) {
                                                    lockIdUp = response.getLockId();
                                                } else {
                                                    lockIdUp = transactionRequest.getLockId();
                                                }
                                                /*Reset the Lock Expiry time, as the autocommit is always set to false*/
                                                WFSUtilDAO.resetTokenExpiry(conn, lockIdUp);
                                                // Single-type unlock uses the tableLockInfo that
                                                // getLockTokenId stored on this request.
                                                WFSProcessor.unLockRows(this.conn, this.input, lockIdUp,
                                                                                    typeName, updateRequest.getTableLockInfo());
                                            }else{
                                            	// For several type names, unLockRowsMT receives the
                                            	// filter, every namespace and type name, and the
                                            	// root attributes instead of stored table lock info.
                                            	Node xmlFilter = updateRequest.getFilter();
                                                List rootAttrs = transactionRequest.getRootAttrs();
                                                if (response.getLockId() != null) {
                                                    lockIdUp = response.getLockId();
                                                } else {
                                                    lockIdUp = transactionRequest.getLockId();
                                                }
                                                /*Reset the Lock Expiry time, as the autocommit is always set to false*/
                                                WFSUtilDAO.resetTokenExpiry(conn, lockIdUp);
                                                WFSProcessor.unLockRowsMT(xmlFilter, this.conn,
                                                                          this.input, lockIdUp,
                                                                          updateRequest.getTypeNameNSURLs(),
                                                                          updateRequest.getTypeNames(),rootAttrs);
                                            }
                                        } else if (operations.get(i).getClass().getName().equals("oracle.spatial.wfs.DeleteRequest")) {
                                            DeleteRequest deleteRequest = (DeleteRequest)operations.get(i);
                                            String lockIdUp = null;
                                            
                                            if(deleteRequest.getTypeName() != null && deleteRequest.getTypeNames().size() == 1){     
                                	            // Delete operations follow the same two paths as
                                	            // updates, keyed the same way.
                                	            typeName = deleteRequest.getTypeNameNSURL()+CacheConstants.NS_SEP+deleteRequest.getTypeName();
	                                            if (response.getLockId() != null) {
	                                                lockIdUp = response.getLockId();
	                                            } else {
	                                                lockIdUp = transactionRequest.getLockId();
	                                            }
	                                            /*Reset the Lock Expiry time, as the autocommit is always set to false*/
	                                            WFSUtilDAO.resetTokenExpiry(conn, lockIdUp);
	                                            WFSProcessor.unLockRows(this.conn, this.input, lockIdUp,
	                                                                        typeName, deleteRequest.getTableLockInfo());
                                            } else{
                                        	    Node xmlFilter = deleteRequest.getFilter();
                                                List rootAttrs = transactionRequest.getRootAttrs();
                                                if (response.getLockId() != null) {
                                                    lockIdUp = response.getLockId();
                                                } else {
                                                    lockIdUp = transactionRequest.getLockId();
                                                }
                                                /*Reset the Lock Expiry time, as the autocommit is always set to false*/
                                                WFSUtilDAO.resetTokenExpiry(conn, lockIdUp);
                                                WFSProcessor.unLockRowsMT(xmlFilter, this.conn,
                                                                          this.input, lockIdUp,
                                                                          deleteRequest.getTypeNameNSURLs(),
                                                                          deleteRequest.getTypeNames(),rootAttrs);
                                            	
                                            }
                                        }
                                    }
                                } catch (SQLException sqle) {
                                    // Any unlock failure ends the loop at that operation and is
                                    // reported as WFS-1038. The outer handlers of execute then
                                    // take over.
                                    logger.log(Level.SEVERE, "During Unlock Rows", sqle);
                                    WFSProcessor.throwWFSException(this.input, "WFS-1038", sqle);
                                } catch(DataException de) {
                                    logger.log(Level.SEVERE, de.getMessage(), de);
                                    WFSProcessor.throwWFSException(this.input, "WFS-1038", de);
                                } catch(CacheException ce) {
                                    logger.log(Level.SEVERE, ce.getMessage(), ce);
                                    WFSProcessor.throwWFSException(this.input, "WFS-1038", ce);
                                }
                            }
                        } else if (transactionRequest.getReleaseAction().equals("ALL") && transactionRequest.getLockId() != null) {
                            String lockIdVal = transactionRequest.getLockId();
                            CallableStatement stmt =null;
                            try {
                                String CallStmt =
                                    "begin MDSYS.SDO_WFS_LOCK.deleteTokenSessionMap(?); end; ";
                                stmt = this.conn.prepareCall(CallStmt);
                                stmt.setString(1, lockIdVal);

                                logger.log(Level.FINEST,"DB Command: {0}",CallStmt);
                                logger.log(Level.FINEST,"Parameter 1: {0}",lockIdVal);
                                stmt.execute();
                            }finally {
                                Util.close(stmt);
                            }
                        } else if (transactionRequest.getLockId() == null && response.getLockId() != null) {
                            String lockIdVal = response.getLockId();
                            CallableStatement stmt =null;
                            try {
                                String CallStmt =
                                    "begin MDSYS.SDO_WFS_LOCK.deleteTokenSessionMap(?); end; ";
                                stmt = this.conn.prepareCall(CallStmt);
                                stmt.setString(1, lockIdVal);

                                logger.log(Level.FINEST,"DB Command: {0}",CallStmt);
                                logger.log(Level.FINEST,"Parameter 1: {0}",lockIdVal);
                                stmt.execute();
                            } finally {
                                Util.close(stmt);
                            }
                        }
                        long startTS = System.currentTimeMillis();
                        // Commits the operations' changes together with the lock release; the
                        // FINEST log shows the commit time in seconds.
                        this.conn.commit();
                        long endTS = System.currentTimeMillis();
                        logger.log(Level.FINEST,"Processing Time(commit()): {0}s",((endTS - startTS) / 1000.0));
                    } 
                } catch (SQLException e) {
                    // A SQLException in the release or the commit rolls back the connection and is
                    // reported as WFS-1015.
                    this.conn.rollback();
                    WFSProcessor.throwWFSException(this.input, "WFS-1015", e);
                }
            }             
            // The result holder is tagged type 6, and the response is stored only when no result
            // is already there, so an earlier stored result is kept.
            wfsResult.setType(6);
            if (wfsResult.getResult() == null) {
                wfsResult.setResult(response);
            }
        } catch(SQLException sqle){
            // Each handler calls rollbackTxn only when the input's type is 6, then maps the
            // failure: SQLException to WFS-1030, RuntimeException to WFS-1037, and other
            // exceptions to WFS-1038. A WFSException is rethrown unchanged. Because it is caught
            // after RuntimeException, the language requires WFSException not to be a
            // RuntimeException subclass.
            if(this.input.getType() == 6){
                WFSProcessor.rollbackTxn( this.conn, this.input, transactionRequest, response, sessionID, sqle);
            }
            WFSProcessor.throwWFSException(this.input, "WFS-1030", sqle);
        } catch(RuntimeException re){
            if(this.input.getType() == 6){
                WFSProcessor.rollbackTxn( this.conn, this.input, transactionRequest, response, sessionID, re);
            }
            WFSProcessor.throwWFSException(this.input, "WFS-1037", re);
        } catch(WFSException wfse){
            if(this.input.getType() == 6){
                WFSProcessor.rollbackTxn( this.conn, this.input, transactionRequest, response, sessionID, wfse);
            }
            throw wfse;
        } catch(Exception e){
            if(this.input.getType() == 6){
                WFSProcessor.rollbackTxn( this.conn, this.input, transactionRequest, response, sessionID, e);
            }
            WFSProcessor.throwWFSException(this.input, "WFS-1038", e);
        }
        return response;
    }
    /**
     * Prepares one operation's locks before execute runs it. Without a lock id on the request, the
     * rows an update or delete filter selects are locked. With a lock id, the existing token is
     * transferred by id and committed at once. In both cases a single-type update or delete then
     * gets its tableLockInfo computed and stored, and execute relies on it to decide whether to
     * run the operation. Inserts and a null operation change nothing. Failures are reported as
     * WFS-1028.
     */
    protected static void getLockTokenId(Connection conn, Object operation,
                                         WFSRequest input,
                                         TransactionRequest transactionRequest,
                                         String sessionID,
                                         TransactionResponse response,
                                         String lockIdCheck,
                                         boolean[] isFirstLock)
        throws SQLException, RuntimeException, WFSException,Exception {
        if (transactionRequest.getLockId() == null) {
            if (operation != null) {
            	// True when DBUtil.isMTableViewFeatureType accepts the type key; passed as the
            	// last argument of lockRowsById.
            	boolean isMFTable = false;
                try {
                    if (!(operation.getClass().getName().equals("oracle.spatial.wfs.InsertRequest"))) {
                        if (operation.getClass().getName().equals("oracle.spatial.wfs.UpdateRequest")) {
                            logger.finest("Trying to lock before update  request");
                            UpdateRequest updateRequest = (UpdateRequest)operation;
                            
                            if(updateRequest.getTypeName() != null && updateRequest.getTypeNames().size() == 1){
                            //Lock the Rows on which Update operation is to be performed
                            //and set the TableLockInfo
                            Node filterNode = (Node)updateRequest.getFilter();
                            String typeName =
                                updateRequest.getTypeNameNSURL() + CacheConstants.NS_SEP + updateRequest.getTypeName();
							if(DBUtil.isMTableViewFeatureType(typeName)){
								isMFTable = true;
							}                            
                            List rootAttrs = transactionRequest.getRootAttrs();
                                ArrayList pageKeys = new ArrayList();
                                
                                // The update request fills the update slot and null fills the
                                // delete slot; the delete branch below swaps them. isFirstLock[0]
                                // tells this call whether it is the transaction's first lock.
                                WFSProcessor.lockRowsById(false, filterNode, conn, input, response, isFirstLock[0],typeName, rootAttrs, updateRequest, null,-1,  pageKeys, null, null, updateRequest.getIndexViewJoin(), updateRequest.getIndexInfo(), isMFTable);
                            
                                // Cleared only after the lock call returns, so the flag stays true
                                // if this attempt throws.
                                isFirstLock[0] = false;
                        } else{
                            /*For multitable, separate code path*/
                            Node filterNode = (Node)updateRequest.getFilter();
                            List rootAttrs = transactionRequest.getRootAttrs();        
                            // Operations with several types, or with no primary type name, lock
                            // through lockRowsMT with all namespaces and type names. No type key
                            // or view check is computed for them.
                            WFSProcessor.lockRowsMT(filterNode, conn, input, response, isFirstLock[0], 
                                                            updateRequest.getTypeNameNSURLs(), updateRequest.getTypeNames(),
                                                            rootAttrs);
                            isFirstLock[0] = false;                	                        	
                        }
                        } else {
                            if (operation.getClass().getName().equals("oracle.spatial.wfs.DeleteRequest")) {
                                DeleteRequest deleteRequest = (DeleteRequest)operation;
                                if(deleteRequest.getTypeName() != null && deleteRequest.getTypeNames().size() == 1){
                                //Lock the Rows on which Delete operation is to be performed
                                //and set the TableLockInfo
                                Node filterNode = (Node)deleteRequest.getFilter();
                                String typeName =
                                    deleteRequest.getTypeNameNSURL() + CacheConstants.NS_SEP +
                                    deleteRequest.getTypeName();
                                
								if(DBUtil.isMTableViewFeatureType(typeName)){
									isMFTable = true;
								}                                
                                logger.log(Level.FINEST,"DELETE FEATURE TYPE : {0}",typeName);
                                List rootAttrs = transactionRequest.getRootAttrs();
                                    ArrayList pageKeys = new ArrayList();
                                    // Same call as for updates, with the delete request in the
                                    // second request slot and null in the first.
                                    WFSProcessor.lockRowsById(false, filterNode, conn, input, response, isFirstLock[0],typeName, rootAttrs, null, deleteRequest, -1, pageKeys, null, null, deleteRequest.getIndexViewJoin(), deleteRequest.getIndexInfo(), isMFTable);
                                    
                                    isFirstLock[0] = false;
                                } else{
                                    /*Multi Feature type, use a different code path*/
                                    Node filterNode = (Node)deleteRequest.getFilter();
                                    List rootAttrs = transactionRequest.getRootAttrs();        
                                    WFSProcessor.lockRowsMT(filterNode, conn, input, response, isFirstLock[0], 
                                                            deleteRequest.getTypeNameNSURLs(), deleteRequest.getTypeNames(),
                                                            rootAttrs);
                                    isFirstLock[0] = false;
                                    
                                }
                                                        
                            }
                        }
                    }
                } catch (SQLException sqle) {
                    // Every lock failure becomes WFS-1028, and only the SQLException case is
                    // logged. The final Exception handler also catches a WFSException raised by
                    // the lock calls and reports it again as WFS-1028.
                    logger.log(Level.SEVERE, sqle.getMessage(), sqle);
                    WFSProcessor.throwWFSException(input, "WFS-1028", sqle);
                } catch(DataException de){
                    WFSProcessor.throwWFSException(input, "WFS-1028", de);
                } catch(CacheException ce){
                    WFSProcessor.throwWFSException(input, "WFS-1028", ce);
                } catch(Exception e){
                    WFSProcessor.throwWFSException(input, "WFS-1028", e);
                }
            }
        } else {
            if (operation != null) {
                try {
                    // The request carries a lock id. The token session map is queried first, and a
                    // SQLException from that lookup does not stop the transfer.
                    String queryLocId =
                        transactionRequest.getLockId();
                    CallableStatement querystmt =null; 
                    try {
                        String CallStmt1 =
                            "begin ? := MDSYS.SDO_WFS_LOCK.queryTokenSessionMap(?); end; ";
                        querystmt = 
                                conn.prepareCall(CallStmt1);
                        querystmt.registerOutParameter(1, Types.VARCHAR);
                        querystmt.setString(2, queryLocId);

                        logger.log(Level.FINEST,"DB Command: {0}",CallStmt1);
                        logger.log(Level.FINEST,"Parameter 1: {0}",queryLocId);
                        querystmt.execute();
                        querystmt.getString(1);
                    }catch(SQLException sqle) {
                        // a failed session lookup is ignored
                    }finally {
                        Util.close(querystmt);
                    }
                    CallableStatement stmt =null;
                    try {
                        // transferTokenById receives the request's lock id and is limited by
                        // Config.getQueryTimeout().
                        String CallStmt =
                            " begin MDSYS.SDO_WFS_LOCK.transferTokenById(?) ; end;";
                        stmt = conn.prepareCall(CallStmt);

                        logger.log(Level.FINEST,"{0}",CallStmt);
                        logger.log(Level.FINEST,"lockId : {0}",lockIdCheck);
                        stmt.setString(1, queryLocId);
                        stmt.setQueryTimeout(Config.getQueryTimeout());
                        logger.log(Level.FINEST,"DB Command: {0}",CallStmt);
                        logger.log(Level.FINEST,"Parameter 1: {0}",queryLocId);
                        stmt.execute();
                    } finally {
                        Util.close(stmt);
                    }

                    // Commits the transfer at once. Because execute turned auto-commit off for the
                    // whole transaction, this also commits any work already pending on the
                    // connection.
                    conn.commit();
                } catch (SQLException sqle) {
                    // On failure the connection is rolled back and the response marked
                    // unsuccessful before WFS-1028 is raised.
                    conn.rollback();
                    response.setStatusSuccess(false);
                    logger.log(Level.SEVERE, sqle.getMessage(), sqle);
                    WFSProcessor.throwWFSException(input, "WFS-1028", sqle);
                }
            }
        }
        //Determine TableLockInfo, before doing the update or delete
        if(operation != null){
        	// This step runs for every update or delete, whether or not a lock id was given. Only
        	// single-type operations get tableLockInfo here, keyed the same way as in the lock
        	// step.
        	boolean isMFTable = false;
        try{
            if(!(operation.getClass().getName().equals("oracle.spatial.wfs.InsertRequest"))){
                if(operation.getClass().getName().equals("oracle.spatial.wfs.UpdateRequest")){
                    logger.finest("Trying to lock before update  request");
                    UpdateRequest updateRequest = (UpdateRequest)operation;
                    if(updateRequest.getTypeName() != null && updateRequest.getTypeNames().size() == 1){
                        Node filterNode = (Node)updateRequest.getFilter();
                        String typeName = updateRequest.getTypeNameNSURL()+CacheConstants.NS_SEP+updateRequest.getTypeName();
        				if(DBUtil.isMTableViewFeatureType(typeName)){
        					isMFTable = true;
        				}                   
                                            
                        List rootAttrs = transactionRequest.getRootAttrs();
                        // The returned Hashtable is stored on the request. execute skips the
                        // update when it is empty, and a SOME release passes it to unLockRows.
                        Hashtable tableLockInfo = 
                        WFSProcessor.getIdsToBeUnLocked(filterNode,
                                                        conn,
                                                        input,
                                                        updateRequest,
                                                        null,
                                                        typeName,
                                                        rootAttrs, updateRequest.getIndexViewJoin(), updateRequest.getIndexInfo(), isMFTable);
                        updateRequest.setTableLockInfo(tableLockInfo);
                    }
                }else{
                    if(operation.getClass().getName().equals("oracle.spatial.wfs.DeleteRequest")){
                       DeleteRequest deleteRequest = (DeleteRequest)operation;
                       if(deleteRequest.getTypeName() != null && deleteRequest.getTypeNames().size() == 1){
                        Node filterNode = (Node)deleteRequest.getFilter();
                        String typeName = deleteRequest.getTypeNameNSURL()+CacheConstants.NS_SEP+deleteRequest.getTypeName();
        				if(DBUtil.isMTableViewFeatureType(typeName)){
        					isMFTable = true;
        				}                   
                                            
                        logger.log(Level.FINEST,"DELETE FEATURE TYPE : {0}",typeName);
                        List rootAttrs = transactionRequest.getRootAttrs();
                        Hashtable tableLockInfo = 
                        WFSProcessor.getIdsToBeUnLocked(filterNode,
                                                        conn,
                                                        input,
                                                        null,deleteRequest, typeName,
                                                        rootAttrs, deleteRequest.getIndexViewJoin(), deleteRequest.getIndexInfo(), isMFTable);
                        deleteRequest.setTableLockInfo(tableLockInfo);
                       }             
                    }
                    }
            }
        }catch(SQLException sqle) {
            // Failures here are reported as WFS-1028, like lock failures. Exception types not
            // listed, including WFSException, propagate unchanged because the method declares
            // Exception.
            logger.log(Level.SEVERE, sqle.getMessage(), sqle);
            WFSProcessor.throwWFSException(input, "WFS-1028", sqle);
        }catch(DataException ce) {
             WFSProcessor.throwWFSException(input, "WFS-1028", ce);
        }catch(CacheException ce) {
            WFSProcessor.throwWFSException(input, "WFS-1028", ce);
        }
        }
    }

    /**
     * Inserts every feature of one insert operation and records their ids in the response. The
     * simple, array and complex node handlers turn each feature's child elements into column
     * values in metaDataMap. populateBindParams then builds the SQL and its binds from that map.
     * After the statement runs, an ogc:FeatureId carrying the fid is appended to one
     * wfs:InsertResult, which is added to the response once per call. SQL and I/O failures mark
     * the response unsuccessful and are reported as WFS-1038.
     */
    protected static void processInsert(Connection conn,
                                        InsertRequest insertRequest,
                                        WFSRequest input, TransactionResponse transactionResponse)
            throws WFSException{
            // Read only for the transaction handle copied onto the response.
            TransactionRequest transactionRequest =
                (TransactionRequest)input.getRequest();
        // One statement variable is reused for each feature and closed after each execution.
        OraclePreparedStatement stmt = null;
        String sql = null;
        try {
            // Two content shapes are accepted: a list of bare feature elements, or a feature
            // collection whose members hold the features. Any other content type sets the failure
            // fields and raises WFS-1048.
            if(insertRequest.getInsertContentType() == WFSConstants.GML_FEATURE){
                logger.finest("Inside processInsert: WFSConstants.GML_FEATURE ");
                ArrayList nodes = insertRequest.getContent();

                // Declared outside the feature loop so that all features of this operation share
                // one InsertResult element.
                XMLElement insertResElement = null;
            String inClause = "";
            ArrayList inClBindParams = new ArrayList();
            for(int a=0; a<nodes.size(); a++){
                Node node = (Node)nodes.get(a);
                String ftName = node.getLocalName();
                String ftNSUrl = node.getNamespaceURI();

                boolean isGML3 = false;
                logger.log(Level.FINEST,"ftNSUrl : {0}  ftName : {1}",new Object[]{ftNSUrl, ftName});
                // Every DBUtil lookup here uses the key namespace URL, NS_SEP, local name.
                if(DBUtil.isGML3(ftNSUrl+CacheConstants.NS_SEP+ftName)){
                        isGML3 = true;
                }
                String feature_table_name =
                    DBUtil.getDatapointer(ftNSUrl + CacheConstants.NS_SEP + ftName);
                logger.log(Level.FINEST,"FEATURE TABLE NAME : {0}",feature_table_name);
                // The mapped table name goes through checkSQLName with the fully qualified length
                // limit before it is concatenated into SQL text.
                feature_table_name = oracle.spatial.util.Util.checkSQLName(feature_table_name,CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
            int ftID = DBUtil.getID(ftNSUrl + CacheConstants.NS_SEP + ftName);
            // A list of maps, one per feature tag; each map is read for its ATTRNAME and
            // COLUMNNAME entries.
            List tagMetaDataInfo = DBUtil.getFeatureTypeTags(ftID,ftNSUrl);
            NodeList ftNodes = node.getChildNodes();
            HashMap metaDataMap = new HashMap();
            for (int i = 0; i < ftNodes.getLength(); i++) {
                Node nd = (Node)ftNodes.item(i);
                // Children rejected by isNotWSNode are skipped, and a boundedBy child, matched
                // without regard to case, is never stored.
                if(WFSProcessor.isNotWSNode(nd)){
                    String tagName = nd.getLocalName();
                    if(!(tagName.equalsIgnoreCase("boundedBy"))){
                        String columnName = null;
                        // The scan has no break, so when several maps share the tag name the last
                        // one's column wins. columnName stays null when none matches.
                        for(Iterator itr = tagMetaDataInfo.iterator(); itr.hasNext(); ){
                            Map mp = (Map)itr.next();
                            if(mp.get(CacheConstants.ATTRNAME).equals(tagName)){
                                columnName = (String)mp.get(CacheConstants.COLUMNNAME);
                            }
                        }
                        // Simple tags also have their XML attributes processed against the
                        // enclosing feature node. Array tags go to processArrayNode, and
                        // everything else is handled as complex. Each handler writes into
                        // metaDataMap.
                        if(WFSUtil.isTagTypeSimple(tagName,tagMetaDataInfo, true,
                                             input)){
                            WFSProcessor.processSimpleNode(conn,
                                      metaDataMap, columnName,
                                      nd,
                                      tagMetaDataInfo,
                                      input,
                                      true, isGML3);
                            WFSProcessor.processFeatureTypeSimpleTagAttrs(conn,
                                                metaDataMap, node, nd, input,isGML3);
                        } else{
                            if(WFSProcessor.isTagTypeArray(tagName,tagMetaDataInfo, true)){
                                WFSProcessor.processArrayNode(conn, metaDataMap, columnName,
                                                nd, tagMetaDataInfo,
                                                input,
                                                true, isGML3);

                            } else{
                                WFSProcessor.processComplexNode(conn,
                                      metaDataMap, columnName,
                                      nd,
                                      tagMetaDataInfo,
                                      input,
                                      true, isGML3);
                            }

                        }
                    }
                }
            }
            // Attributes on the feature element itself are added after all of its children.
            WFSProcessor.processFeatureTypeAttrs(conn,metaDataMap, node, input, isGML3);
            ArrayList featurePs = new ArrayList();
            // The key column string is split by PK_SEPARATOR, which String.split reads as a
            // regular expression. The loops below read bo[1] by the same index as pkCols, so both
            // lists must be in the same order.
            List pkCols = Arrays.asList(DBUtil.getKeyCols(ftNSUrl + CacheConstants.NS_SEP + ftName).split(CacheConstants.PK_SEPARATOR));
            // Output slots filled by populateBindParams: bo[1] is read as the list of CacheItem
            // key values, and bo[0] as the fid string.
            Object[] bo = new Object[2];
            sql = WFSProcessor.populateBindParams(featurePs, feature_table_name, conn, metaDataMap, pkCols, bo);
                

            try {
                // Prepared, bound, logged and executed once per feature. The finally block closes
                // the statement even when execution fails.
                stmt = (OraclePreparedStatement)conn.prepareStatement(sql);
                DBUtil.bindInputParams(conn, stmt, featurePs);
 
                logger.log(Level.FINEST,"DB Command :{0}",sql);
                WFSUtil.logBindParams(logger, featurePs);                
                stmt.executeUpdate();
                } finally {
                    Util.close(stmt);
                }

            
            // Set after each feature's statement; a failing statement leaves through the catch
            // blocks instead.
            transactionResponse.setStatusSuccess(true);
                if(insertResElement == null) {
                    // Created only once per call; the handle attribute is set when the insert
                    // operation has one.
                    insertResElement = (XMLElement)transactionResponse.getXMLDocument().createElementNS(CacheConstants.WFS_URL, "wfs:InsertResult");
                    if(insertRequest.getHandle() != null) {
                        insertResElement.setAttribute("handle", insertRequest.getHandle());
                    }
                }
                XMLElement featureIdElem = (XMLElement)transactionResponse.getXMLDocument().createElementNS(CacheConstants.OGC_URL, "ogc:FeatureId");
                insertResElement.appendChild(featureIdElem);
            for(int i = 0; i < pkCols.size(); i++) {
            String keyCol = (String)pkCols.get(i);
            CacheItem keyValue = (CacheItem)((ArrayList)bo[1]).get(i);
            if(!inClause.equals("")) {
              inClause = inClause + " OR t." + keyCol + " = ? ";
            }
            else {
              inClause = inClause + " t." + keyCol + " = ? ";
            }
            inClBindParams.add(keyValue);
          }
            // For feature types with formatted key columns, the fid is read back from the table
            // and replaces bo[0]. The key columns are AND-joined: for keys A and B the first pass
            // gives " A = ? " and the second " A = ?  AND B = ? ".
            if(DBUtil.isFormattedFTPKCols(ftNSUrl + CacheConstants.NS_SEP + ftName)) {
                ArrayList kvMap = new ArrayList();
                String fInClause = "";
                for(int i = 0; i < pkCols.size(); i++) {
                String keyCol = (String)pkCols.get(i);
                CacheItem keyValue = (CacheItem)((ArrayList)bo[1]).get(i);
                if(!fInClause.equals("")) {
                  fInClause = fInClause + " AND " + keyCol + " = ? ";
                }
                else {
                  fInClause = fInClause + " "+ keyCol + " = ? ";
                }
            kvMap.add(keyValue);
              }
                // Selects the formatted key expression for the row whose key values were just
                // bound, using the same CacheItem values in pkCols order.
                String formattedSql = " select "+ DBUtil.getFormattedKeyCols(ftNSUrl  + CacheConstants.NS_SEP + ftName)+"  from "+feature_table_name + "  where " + fInClause;
				bo[0] = WFSProcessor.getFidStrVal(ftNSUrl  + CacheConstants.NS_SEP + ftName, conn, formattedSql,kvMap, input);
                featureIdElem.setAttribute("fid", (String)bo[0]); 
            } else{
                featureIdElem.setAttribute("fid", (String)bo[0]);
            }

            }
            
                // Added after the loop, so the response gets one InsertResult per insert
                // operation, not one per feature.
                transactionResponse.addOpResult(insertResElement);
            transactionResponse.setHandle(transactionRequest.getHandle());
              } else {
                if(insertRequest.getInsertContentType() == WFSConstants.WFS_FEATURECOLLECTION){
                ArrayList contentList = insertRequest.getContent();
                String inClause = "";
                ArrayList inClBindParams = new ArrayList();
                XMLElement insertResElement = null;
                // Only the first content node is read as the collection, and its children are
                // scanned for members.
                Node ftNode = (Node) contentList.get(0);
                NodeList ftChildNodes = ftNode.getChildNodes();
                   Node nd = null;
                for (int j = 0; j < ftChildNodes.getLength(); j++) {
                     nd = (Node) ftChildNodes.item(j);
                    if(WFSProcessor.canIgnoreNode(nd)) continue;
                    String memberNSUrl = nd.getNamespaceURI();
                    String memberName = nd.getLocalName();
                    // only feature members of the collection are inserted
                    if(!(((memberNSUrl.equals(CacheConstants.GML_URL)) && (memberName.equals(WFSConstants.FEATURE_MEMBER)))
                            || DBUtil.isFeatureMember(ftNode.getNamespaceURI(), ftNode.getLocalName(), memberNSUrl, memberName))){
                        continue;
                    }
                    // The feature is the member's first child that getFirstNonWSChildNode returns.
                    Node feature = WFSProcessor.getFirstNonWSChildNode(nd);
                        String ftName = feature.getLocalName();
                        String ftNSUrl = feature.getNamespaceURI();
                        boolean isGML3 = false;
                        if(DBUtil.isGML3(ftNSUrl+CacheConstants.NS_SEP+ftName)){
                                isGML3 = true;
                        }
                        // Same table-name mapping and length check as in the bare-feature branch.
                        String feature_table_name =
                                oracle.spatial.util.Util.checkSQLName(DBUtil.getDatapointer(ftNSUrl+CacheConstants.NS_SEP+ftName),CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
                    int ftID = DBUtil.getID(ftNSUrl+CacheConstants.NS_SEP+ftName);
                    List tagMetaDataInfo = DBUtil.getFeatureTypeTags(ftID,ftNSUrl);
                    NodeList ftNodes = feature.getChildNodes();
                    Hashtable metaDataMap = new Hashtable();
                    for (int i = 0; i < ftNodes.getLength(); i++) {
                        Node nd1 = (Node) ftNodes.item(i);
                        if(WFSProcessor.isNotWSNode(nd1)){
                            String tagName = nd1.getLocalName();
                            if (!(tagName.equalsIgnoreCase("boundedBy"))) {
                                String columnName = null;
                                for(Iterator itr = tagMetaDataInfo.iterator(); itr.hasNext(); ){
                                    Map mp = (Map)itr.next();
                                    if(mp.get(CacheConstants.ATTRNAME).equals(tagName)){
                                        columnName =
                                                (String)mp.get(CacheConstants.COLUMNNAME);
                                    }
                                }
                                // The whole metadata list is logged once for each stored tag.
                                logger.log(Level.FINEST,"tagMetadataInfo: {0}",tagMetaDataInfo.toString());
                                if(WFSUtil.isTagTypeSimple(tagName,tagMetaDataInfo, true,
                                                     input)){
                                    WFSProcessor.processSimpleNode(conn,
                                              metaDataMap, columnName,
                                              nd1,
                                              tagMetaDataInfo,
                                              input,
                                              true,  isGML3);
                                    WFSProcessor.processFeatureTypeSimpleTagAttrs(conn,
                                                        metaDataMap, feature, nd1, input,isGML3);
                                }
                                else if(WFSProcessor.isTagTypeArray(tagName,tagMetaDataInfo, true)){
                                    WFSProcessor.processArrayNode(conn, metaDataMap, columnName,
                                                    nd1, tagMetaDataInfo,
                                                    input,
                                                    true,  isGML3);

                                } else{

                                    WFSProcessor.processComplexNode(conn, metaDataMap,
                                                    columnName,
                                                    nd1,
                                                    tagMetaDataInfo,
                                                    input, true,
                                                    isGML3);
                                }
                            }
                        }
                    }
                    // As in the other branch, feature-element attributes are added after the
                    // children.
                    WFSProcessor.processFeatureTypeAttrs(conn, metaDataMap, feature, input, isGML3);
                    ArrayList featurePs = new ArrayList();
                    List pkCols = Arrays.asList(DBUtil.getKeyCols(ftNSUrl + CacheConstants.NS_SEP + ftName).split(CacheConstants.PK_SEPARATOR));
                    Object[] bo = new Object[2];
                    sql = WFSProcessor.populateBindParams(featurePs, feature_table_name, conn, metaDataMap, pkCols, bo);

                    try {
                        stmt = (OraclePreparedStatement)conn.prepareStatement(sql);
                        DBUtil.bindInputParams(conn, stmt, featurePs);
 
                        logger.log(Level.FINEST,"DB Command :{0}",sql);
                        WFSUtil.logBindParams(logger, featurePs);                
                        stmt.executeUpdate();
                    } finally {
                        Util.close(stmt);
                    }

                    // Set after each member's statement runs; a failure skips it through the catch
                    // blocks.
                    transactionResponse.setStatusSuccess(true);
                        if(insertResElement == null) {
                            insertResElement = (XMLElement)transactionResponse.getXMLDocument().createElementNS(CacheConstants.WFS_URL, "wfs:InsertResult");
                            if(insertRequest.getHandle() != null) {
                                insertResElement.setAttribute("handle", insertRequest.getHandle());
                            }
                        }
                        XMLElement featureIdElem = (XMLElement)transactionResponse.getXMLDocument().createElementNS(CacheConstants.OGC_URL, "ogc:FeatureId");
                        insertResElement.appendChild(featureIdElem);
                    for(int k = 0; k < pkCols.size(); k++) {
                    String keyCol = (String)pkCols.get(k);
                    CacheItem keyValue = (CacheItem)((ArrayList)bo[1]).get(k);
                    if(!inClause.equals("")) {
                      inClause = inClause + " or t." + keyCol + " = ? ";
                    }
                    else {
                      inClause = inClause + " t." + keyCol + " = ? ";
                    }
                    inClBindParams.add(keyValue);
                  }
                    // Same formatted-key fid lookup as above, run for each collection member.
                    if(DBUtil.isFormattedFTPKCols(ftNSUrl + CacheConstants.NS_SEP + ftName)) {
                        ArrayList kvMap = new ArrayList();
                        String fInClause = "";
                        for(int k = 0; k < pkCols.size(); k++) {
                        String keyCol = (String)pkCols.get(k);
                        CacheItem keyValue = (CacheItem)((ArrayList)bo[1]).get(k);
                        if(!fInClause.equals("")) {
                          fInClause = fInClause + " AND " + keyCol + " = ? ";
                        }
                        else {
                          fInClause = fInClause + " "+ keyCol + " = ? ";
                        }
                    kvMap.add(keyValue);
                      }
                        String formattedSql = " select "+ DBUtil.getFormattedKeyCols(ftNSUrl  + CacheConstants.NS_SEP + ftName)+"  from "+feature_table_name + "  where " + fInClause;
        				bo[0] = WFSProcessor.getFidStrVal(ftNSUrl  + CacheConstants.NS_SEP + ftName, conn, formattedSql,kvMap, input);
                        featureIdElem.setAttribute("fid", (String)bo[0]); 
                    } else{
                        featureIdElem.setAttribute("fid", (String)bo[0]);
                    }

                }
                    // One InsertResult holds the FeatureId of every inserted member of the
                    // collection.
                    transactionResponse.addOpResult(insertResElement);
                    transactionResponse.setHandle(transactionRequest.getHandle());
                } else{
                    // Unsupported content type: status, error locator and handle are set on the
                    // response before WFS-1048 is raised without a cause.
                    transactionResponse.setStatusSuccess(false);
                    transactionResponse.setErrorLocator(insertRequest.getHandle());
                    transactionResponse.setHandle(transactionRequest.getHandle());
                   WFSProcessor.throwWFSException(input, "WFS-1048", null);
                }
            }
        }catch(SQLException sqle){
            // The insert's handle becomes the error locator and the driver's message is put on the
            // response before WFS-1038. Statements already run for earlier features of this call
            // are undone only by a rollback in the caller.
            transactionResponse.setStatusSuccess(false);
            transactionResponse.setErrorLocator(insertRequest.getHandle());
            transactionResponse.setMessage(sqle.getMessage());
            transactionResponse.setHandle(transactionRequest.getHandle());
            logger.log(Level.SEVERE, sqle.getMessage(), sqle);
           WFSProcessor.throwWFSException(input, "WFS-1038", sqle);
        }catch(IOException ioe){
            transactionResponse.setStatusSuccess(false);
            transactionResponse.setErrorLocator(insertRequest.getHandle());
            transactionResponse.setMessage(ioe.getMessage());
            transactionResponse.setHandle(transactionRequest.getHandle());
            logger.log(Level.SEVERE, ioe.getMessage(), ioe);
            WFSProcessor.throwWFSException(input, "WFS-1038", ioe);
        }catch(WFSException wfse) {
            // A WFSException from the helpers passes through without changing the response.
            throw wfse;
        }
    }

}
