/*
 * Holds the parsed contents of a WFS Transaction request: the request-level attributes (lock id,
 * version, service, handle, release action), namespace and root-attribute lists, and an ordered
 * list of operation objects. Insert, update and delete requests are appended to one shared list in
 * call order, so the list keeps the order in which the operations were added. The per-kind
 * counters and the list iterator hold only what callers set; nothing here derives them from the
 * operations list.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

/**
 * Details of a WFS Transaction request.
 *
 */
 public class TransactionRequest
 {
    String       lockId = null;
    String       version = null;
    String       service = null;
    String       handle = null;
    //ReleaseAction as provided by the client; null if not given
    String    releaseAction = null;
    List<String[]>     nsList = null;

    List rootAttrs = null;

    //operation request objects. the details and types of objects will vary based
    //on the type of operation.
    ArrayList operations = null;
    /**
     * Stored and returned as the same reference; this class never reads it.
     */
    Hashtable scopedNSList;
    //count operations
    int opCount = 0;
    /**
     * The add methods never update these counters, so callers must set them to keep them in step
     * with the operations list.
     */
    int opInsertCount = 0;
    int opUpdateCount = 0;
    int opDeleteCount = 0;
    int opNativeCount = 0;
    int opOtherCount = 0;

    /**
     * Iterator kept for callers; this class never creates it, so it walks whatever list the caller
     * built it on.
     */
    ListIterator itr;

    public void setScopedNSList(Hashtable nsl) {
        scopedNSList = nsl;
    }

    public Hashtable getScopedNSList() {
        return scopedNSList;
    }
    public void setLockId(String l){
        lockId = l;
    }

    public String getLockId(){
        return lockId;
    }
    public void setVersion(String v){
        version = v;
    }

    public String getVersion(){
        return version;
    }
    public void setHandle(String h){
        handle = h;
    }

    public String getHandle(){
        return handle;
    }

    public void setService(String s){
        service = s;
    }

    public String getService(){
        return service;
    }

    public void setReleaseAction(String r){
        releaseAction = r;
    }

    public String getReleaseAction(){
        return releaseAction;
    }

    public void setNSList(List<String[]> nsl){
        nsList = nsl;
    }

    public List<String[]> getNSList(){
        return nsList;
    }

    public void setOpCount(int o){
        opCount = o;
    }

    public int getOpCount(){
        return opCount;
    }

    /**
     * Each add method creates the list on first use, so operations stays null until one is added.
     */
    public void addInsertOperation(InsertRequest c){
        if(operations == null)
            operations = new ArrayList();
        operations.add(c);
    }

    public void addUpdateOperation(UpdateRequest d){
        if(operations == null)
            operations = new ArrayList();
        operations.add(d);
    }

    public void addDeleteOperation(DeleteRequest r){
        if(operations == null)
            operations = new ArrayList();
        operations.add(r);
    }

    /**
     * Replaces the list by reference, so later add calls append to the list passed in. Passing
     * null makes the next add start a fresh list.
     */
    public void setOperations(ArrayList a){
        operations = a;
    }

    public ArrayList getOperations(){
        return operations;
    }

    /**
     * Returns null while no operation has been added. Otherwise an index outside 0..size-1 throws
     * IndexOutOfBoundsException from ArrayList.get.
     */
    public Object getOperation(int index) {
        if (operations == null) return null;
        return (Object)(operations.get(index));
    }

    public void setRootAttrs(List r) {
        rootAttrs = r;
    }

    public List getRootAttrs() {
        return rootAttrs;
    }

    public void setOperationsListIterator(ListIterator itr){
        this.itr = itr;
    }

    public void setOpInsertCount(int o){
        opInsertCount = o;
    }

    public ListIterator getOperationsListIterator(){
        return itr;
    }

    public int getOpInsertCount(){
        return opInsertCount;
    }

    public void setOpUpdateCount(int o){
        opUpdateCount = o;
    }

    public int getOpUpdateCount(){
        return opUpdateCount;
    }

    public void setOpDeleteCount(int o){
        opDeleteCount = o;
    }

    public int getOpDeleteCount(){
        return opDeleteCount;
    }

    public void setOpNativeCount(int o){
        opNativeCount = o;
    }

    public int getOpNativeCount(){
        return opNativeCount;
    }

    public void setOpOtherCount(int o){
        opOtherCount = o;
    }

    public int getOpOtherCount(){
        return opOtherCount;
    }
}
