/*
 * Holds the parsed parameters of a WFS GetFeature request: the root-element attributes, the
 * namespace lists and an ordered list of Query objects. populateGetFeatureAttributes copies
 * recognised name/value attribute pairs onto a request, and the setters turn maxFeatures and
 * expiry into ints. addQuery builds the query list on first use, so getQueries returns null until
 * a query has been added. print logs the request fields at FINEST and then calls each query's own
 * print.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GetFeatureRequest {

    private static final Logger logger = Logger.getLogger( GetFeatureRequest.class.getName() );

    /**
     * Stays null until the first addQuery call, so callers of getQueries must handle null.
     */
    List<Query> queries = null;

    // attributes
    String version;
    String handle;
    String service;
    /**
     * Defaults that remain when the request carries no expiry or maxFeatures attribute: 0 and -1.
     */
    int expiry = 0;
    String outputFormat;
    int maxFeatures = -1;
    // root attributes in the request tag
    ArrayList rootAttrs;

    // the name space list, order is important (the inner most list first)
    List<String[]> nsList;

    // these variable are true only when the request is to lock feature.
    boolean lockOption = false;

    // this list includes the namespaces scoped within the request element(s)
    // for example the namespaces declared in the opgc:Query element or Filter element 
    Hashtable scopedNSList;
    
    public GetFeatureRequest(String v) {
        version = v;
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

    public void setHandle(String h) {
        handle = h;
    }

    public String getHandle() {
        return handle;
    }

    public void setService(String s) {
        service = s;
    }

    public String getService() {
        return service;
    }

    public void setExpiry(String e) {
        // Parses a decimal string, so "30" gives 30; a non-numeric or null value throws
        // NumberFormatException and expiry keeps its old value.
        expiry = (new Integer(e)).intValue();
    }

    public int getExpiry() {
        return expiry;
    }

    public void setOutputFormat(String f) {
        outputFormat = f;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public void setMaxFeatures(String m) {
        // Same parsing as setExpiry: "100" gives 100, and a value that is not a number throws
        // NumberFormatException.
        maxFeatures = (new Integer(m)).intValue();
    }

    public int getMaxFeatures() {
        return maxFeatures;
    }

    public void addQuery(Query q) {
        if (queries == null){
            queries = new ArrayList<Query>();
        }
        queries.add(q);
    }

    public List<Query> getQueries() {
        return queries;
    }

    public Query getQuery(int idx){
        if (queries == null){
            return null;
        }
        // An index past the end returns null instead of throwing: with two queries, idx 2 gives 2
        // < 3 and returns null.
        if (queries.size() < idx+1){
            return null;
        }
        return queries.get(idx);
    }

    public void setNSList(List<String[]> list) {
        nsList = list;
    }

    public List<String[]> getNSList() {
        return nsList;
    }

    public void setRootAttrs(ArrayList a) {
        rootAttrs = a;
    }

    public ArrayList getRootAttrs() {
        return rootAttrs;
    }

    public void print() {
        // Returns early so that no boxing or iteration happens when FINEST logging is off.
        if (! logger.isLoggable(Level.FINEST) ){
            return;
        }
        logger.log(Level.FINEST," version : {0}", version);
        logger.log(Level.FINEST," handle  : {0}", handle);
        logger.log(Level.FINEST," service : {0}", service);
        logger.log(Level.FINEST," outputFormat : {0}", outputFormat);
        logger.log(Level.FINEST," maxFeatures : {0}", Integer.valueOf(maxFeatures));
        logger.log(Level.FINEST," Num queries : {0}", Integer.valueOf(queries.size()));
        Iterator i = queries.iterator();
        while (i.hasNext()) {
            Query q = (Query) i.next();
            q.print();
        }
    }

    public void setLockOption(boolean b){
        lockOption = b;
    }

    public boolean getLockOption(){
        return lockOption;
    }

    /**
     * Each list entry is a String[] holding the attribute name at [0] and its value at [1]. Names
     * are matched case-sensitively, unknown names are ignored, and if a name repeats, the later
     * entry's value wins.
     */
    static void populateGetFeatureAttributes(ArrayList l,
                                     GetFeatureRequest gfReq){
        for (int j = 0; j < l.size(); j++)
        {
            String[] attrs = (String[])l.get(j);
            // version
            if (attrs[0].equals("version")){
                gfReq.setVersion(attrs[1]);
            }
            // service
            if (attrs[0].equals("service")){
                gfReq.setService(attrs[1]);
            }
            // handle
            if (attrs[0].equals("handle")){
                gfReq.setHandle(attrs[1]);
            }
            // outputFormat
            if (attrs[0].equals("outputFormat")){
                gfReq.setOutputFormat(attrs[1]);
            }
            // maxFeatures
            if (attrs[0].equals("maxFeatures")){
                gfReq.setMaxFeatures(attrs[1]);
            }
            // expiry
            if (attrs[0].equals("expiry")){
                gfReq.setExpiry(attrs[1]);
            }
        }
    }
}
