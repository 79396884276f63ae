/*
 * Holds the parsed parameters of a WFS LockFeature request: version, service, expiry, handle, lock
 * action, namespace information and the Lock list that LockFeature.execute reads. The Lock list is
 * created on the first addLock, so getLocks returns null until then. setLockAction accepts only
 * the values it recognises, and setExpiry converts its string to an int.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.ows.exception.OWSException;

public class LockFeatureRequest {

    private static final Logger logger = Logger.getLogger(LockFeatureRequest.class.getName());

    List<Lock> locks = null;

    // attributes
    String version;
    String service;
    int expiry = 0;
    String handle;
    String lockAction;

    // root attributes in the request tag
    List rootAttrs;

    // the name space list, order is important (the inner most list first)
    List<String[]> nsList;

    // this list includes the namespaces scoped within the request element(s)
    // for example the namespaces declared in the opgc:Query element or Filter element
    Hashtable scopedNSList;

    public LockFeatureRequest() {
    }

    public void setScopedNSList(Hashtable nsHash) {
        scopedNSList = nsHash;
    }

    public Hashtable getScopedNSList() {
        return scopedNSList;
    }

    public void setVersion(String v) {
        version = v;
    }

    public String getVersion() {
        return version;
    }

    public void setService(String s) {
        service = s;
    }

    public String getService() {
        return service;
    }

    /**
     * Parses a decimal string, so "300" gives 300; a non-numeric value throws
     * NumberFormatException and leaves expiry at its previous value, 0 by default.
     */
    public void setExpiry(String e) {
        expiry = (new Integer(e)).intValue();
    }

    public int getExpiry() {
        return expiry;
    }

    /**
     * Accepts only null, "ALL" or "SOME", compared case-sensitively. Any other value, such as
     * "all", throws an OWSException with code InvalidParameterValue and locator lockAction, and
     * the previous action stays in place.
     */
    public void setLockAction(String lockAction) throws OWSException {
        if (lockAction==null || "ALL".equals(lockAction) || "SOME".equals(lockAction)){
            this.lockAction = lockAction;
        }
        else{
            throw new OWSException("valid values are ALL or SOME","InvalidParameterValue","lockAction",null,null);
        }
    }

    public String getLockAction() {
        return lockAction;
    }

    public void addLock(Lock l) {
        if (locks == null) {
            locks = new ArrayList<Lock>();
        }
        locks.add(l);
    }

    public List<Lock> getLocks() {
        return locks;
    }

    public Lock getLock(int idx) {
        if (locks == null) {
            return null;
        }
        // An index past the end returns null: with one lock, idx 1 gives 1 < 2 and returns null.
        if (locks.size() < idx + 1) {
            return null;
        }

        return locks.get(idx);
    }

    public void setNSList(List<String[]> list) {
        nsList = list;
    }

    public List<String[]> getNSList() {
        return nsList;
    }

    public void setRootAttrs(List a) {
        rootAttrs = a;
    }

    public List getRootAttrs() {
        return rootAttrs;
    }

    /**
     * Logs without checking the level first, so the Logger drops these records when FINEST is off;
     * the locks themselves are not logged.
     */
    public void print() {
        logger.log(Level.FINEST," version : {0}", version);
        logger.log(Level.FINEST," service : {0}", service);
        logger.log(Level.FINEST," lockAction : {0}", lockAction);
        logger.log(Level.FINEST," expiry : {0}",Integer.valueOf(expiry));
    }

    /**
     * LockFeature.execute also calls this, overwriting the handle with a failing lock's handle
     * before it raises WFS-1029.
     */
    public void setHandle(String h) {
        handle = h;
    }

    public String getHandle() {
        return handle;
    }
}
