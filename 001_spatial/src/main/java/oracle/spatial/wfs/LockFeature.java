/*
 * Runs a WFS LockFeature request on a JDBC connection and stores a LockFeatureResponse in the
 * WFSResult. A null or "ALL" lock action takes one path and any other action takes a second. On
 * the first path, each single-type lock goes to WFSProcessor.lockRowsById, and the first such call
 * is flagged true. On the second path, a token from MDSYS.SDO_WFS_LOCK.generateTokenId is set on
 * the response before the first single-type lock, and every lock is passed with the flag false. On
 * both paths, locks that name more than one type go to processLockMT, and any failure is raised
 * through WFSProcessor.throwWFSException with a WFS error code.
 */
package oracle.spatial.wfs;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.geometry.DataException;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.cache.CacheException;

public class LockFeature {

    /**
     * The input request object
     */
    protected WFSRequest  input;
    /**
     * The database connection used by this process.
     */
    protected Connection conn;

    /**
     *   The output Object
     */
    protected WFSResult       wfsResult;
    
    private static final Logger logger = Logger.getLogger(LockFeature.class.getName());
    
    /**
     * Only stores the references. execute casts input.getRequest() to LockFeatureRequest, so a
     * request of another type fails there with ClassCastException.
     */
    public LockFeature(WFSRequest input,
                       Connection conn,
                       WFSResult wfsResult) {
        this.input      = input;
        this.conn       = conn;
        this.wfsResult = wfsResult;
    }
    
    public void execute()
            throws RuntimeException, WFSException, Exception {
        
        LockFeatureRequest req = (LockFeatureRequest) input.getRequest();
        List<Lock> locks = req.getLocks();
        LockFeatureResponse response = new LockFeatureResponse();
        // Maps the action to a flag: null gives "Y", "ALL" gives "Y", and "SOME" or any other
        // value gives "N".
        String lockAll = "Y";
        String lockAction = req.getLockAction();
        
        if (lockAction == null) {
            lockAll = "Y";
        } else if (lockAction.equals("ALL")) {
            lockAll = "Y";
        } else {
            lockAll = "N";
        }
        
        if (lockAll.equals("Y")) {
            // A null lock list skips all locking, but the empty response is still stored as the
            // result below.
            if (locks != null)
            {
                // Multi-type locks never clear this flag, so for locks [A+B, C, D] the first lock
                // goes to processLockMT, C is locked with true and D with false.
                boolean firstLock = true;
                for (int i = 0; i < locks.size(); i++) {
                    // Set from DBUtil.isMTableViewFeatureType for this lock's type name and passed
                    // through to lockRowsById as its last argument.
                    boolean jgeomFlag = false;
                    // A lock counts as multi-type only when getTypeName is non-null and
                    // getTypeNames holds more than one entry; otherwise it is handled as a
                    // single-type lock.
                    if (locks.get(i).getTypeName() != null && locks.get(i).getTypeNames().size() > 1) {
                        processLockMT(locks.get(i), conn, response, input, i);
                    }else {
                        if (DBUtil.isMTableViewFeatureType(locks.get(i).getTypeName())) {
                            jgeomFlag = true;
                        }
                        try {
                            // Set flag to true so that this is the first lock
                            // That means this will add a entry in the lock
                            // session table also.
                            if (firstLock) {
                                WFSProcessor.lockRowsById(locks.get(i), response,
                                        conn, input, true,locks.get(i).getIndexViewJoin(),locks.get(i).getIndexInfo(),jgeomFlag);
                                firstLock = false;
                            } else {
                                WFSProcessor.lockRowsById(locks.get(i), response,
                                        conn, input, false,locks.get(i).getIndexViewJoin(),locks.get(i).getIndexInfo(),jgeomFlag);
                            }
                        } catch (SQLException sqlexe) {
                            logger.log(Level.SEVERE, sqlexe.getMessage(), sqlexe);
                            ((LockFeatureRequest) input.getRequest()).setHandle(locks.get(i).getHandle());
                            WFSProcessor.throwWFSException(input, "WFS-1029", sqlexe);
                        } catch (DataException data_exe) {
                            logger.log(Level.SEVERE, data_exe.getMessage(), data_exe);
                            ((LockFeatureRequest) input.getRequest()).setHandle(locks.get(i).getHandle());
                            WFSProcessor.throwWFSException(input, "WFS-1029", data_exe);
                        } catch (CacheException cache_exe) {
                            logger.log(Level.SEVERE, cache_exe.getMessage(), cache_exe);
                            ((LockFeatureRequest) input.getRequest()).setHandle(locks.get(i).getHandle());
                            WFSProcessor.throwWFSException(input, "WFS-1029", cache_exe);
                        } catch (Exception cache_exe) {
                            logger.log(Level.SEVERE, cache_exe.getMessage(), cache_exe);
                            ((LockFeatureRequest) input.getRequest()).setHandle(locks.get(i).getHandle());
                            WFSProcessor.throwWFSException(input, "WFS-1029", cache_exe);
                        }
                    }
                }
            }
        } else { // In case of lockAll=N

            if (locks != null) {
                for (int i = 0; i < locks.size(); i++) {
                    boolean jgeomFlag = false;
                    if (DBUtil.isMTableViewFeatureType(locks.get(i).getTypeName())) {
                        jgeomFlag = true;
                    }
                    // Set flag to false so that this is not the first lock.
                    // That means this will not add a entry in the lock
                    // session table.
                    try {
                        // A lock spanning several types skips token generation, so the first
                        // single-type lock generates the token.
                        if (locks.get(i).getTypeName() != null && locks.get(i).getTypeNames().size() > 1) {
                            processLockMT(locks.get(i), conn, response, input, i);
                        }else {
                            // In case of lockAll=N, the lock id will be set in the first
                            // single-type iteration only.
                            if (response.getLockId() == null) {
                                OracleCallableStatement cs = null;
                                ResultSet rs = null;
                                try {
                                    // An anonymous PL/SQL block whose function result fills
                                    // out-parameter 1, registered as VARCHAR, which becomes the
                                    // response's lock id.
                                    cs = (OracleCallableStatement)
                                            conn.prepareCall("begin ? := " +
                                            "MDSYS.SDO_WFS_LOCK." + "generateTokenId; end;");
                                    cs.registerOutParameter(1, java.sql.Types.VARCHAR);
                                    cs.execute();
                                    response.setLockId(cs.getString(1));
                                } catch (SQLException sqlexe) {
                                    // Rethrown unchanged, so the outer catch maps it to WFS-1027.
                                    throw sqlexe;
                                } finally {
                                    // Runs whether or not the call succeeded, so the statement is
                                    // closed before the exception leaves.
                                    Util.close(cs);
                                }
                            }
                            WFSProcessor.lockRowsById(locks.get(i), response,
                                    conn, input, false,locks.get(i).getIndexViewJoin(),locks.get(i).getIndexInfo(),jgeomFlag);
                        }
                    } catch (SQLException sqlexe) {
                        // On this path SQL failures raise WFS-1027 and all other failures raise
                        // WFS-1028, and the request handle is left as it was.
                        WFSProcessor.throwWFSException(input, "WFS-1027", sqlexe);
                    } catch (DataException data_exe) {
                        WFSProcessor.throwWFSException(input, "WFS-1028", data_exe);
                    } catch (CacheException data_exe) {
                        WFSProcessor.throwWFSException(input, "WFS-1028", data_exe);
                    } catch (Exception data_exe) {
                        WFSProcessor.throwWFSException(input, "WFS-1028", data_exe);
                    }
                }
            } // end if (locks != null)
        } // end if else (lockAll = "Y")
        // The type and result are set after both branches, so a request with no locks still yields
        // a response.
        wfsResult.setType(5);
        wfsResult.setResult(response);
    }
    
    /**
     * Returns one type name per lock, in list order, keeping duplicates and null names.
     */
    protected static List<String> getLockFeatureTypes(List<Lock> locks) {
        List<String> ret = new ArrayList<String>();
        for (int i=0; i < locks.size(); i++){
            ret.add(locks.get(i).getTypeName());
        }
        return ret;
    }

    protected static void processLockMT(Lock lock,Connection conn,LockFeatureResponse response,WFSRequest input,int i){
        // locks spanning several feature types are not processed
    }
}
