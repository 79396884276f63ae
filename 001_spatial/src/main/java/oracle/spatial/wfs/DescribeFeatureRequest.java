/*
 * Holds the parsed parts of a DescribeFeatureType request: type names and their nodes, version,
 * service, output format, namespace attribute pairs and a scoped namespace table. addTypeName
 * records each type's namespace part and keeps targetNS free of repeats, so the first type added
 * decides getTargetNamespace(0). The static populate method copies recognized attribute pairs onto
 * an instance and rejects output formats other than XMLSCHEMA.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

import oracle.spatial.ws.cache.CacheConstants;

import org.w3c.dom.Node;

public class DescribeFeatureRequest {

    private final static Logger logger = Logger.getLogger(DescribeFeatureRequest.class.getName());

    List<String> typeNames;
    List<Node>   typeNameNodes;
    List<String> targetNS; // feature type target NSs
    String version;
    String service;
    String outputFormat;

    //attr[] = {attrName, attrValue}
    List<String[]> nsList;
    Hashtable scopedNSList;
    
    public DescribeFeatureRequest() {
    }

    public void setScopedNSList(Hashtable scopesNS){
        this.scopedNSList = scopesNS;
    }

    public Hashtable getScopedNSList(){
        return this.scopedNSList;
    }

    /**
     * typeName must contain CacheConstants.NS_SEP, otherwise indexOf gives -1 and substring throws
     * StringIndexOutOfBoundsException. The text before the first separator becomes the namespace,
     * appended only when WFSUtil.isNotIn reports it is not already listed. Both lists are created
     * on the first call.
     */
    public void addTypeName(String typeName) throws WFSException {
        if (typeNames == null){
            typeNames = new ArrayList<String>();
        }
        typeNames.add(typeName);
        
        // populate targetNS list
        String ns =  typeName.substring(0, typeName.indexOf(CacheConstants.NS_SEP));
        if (targetNS == null){
            targetNS = new java.util.ArrayList<String>();
        }
        if (WFSUtil.isNotIn(ns, targetNS)){
            targetNS.add(ns);
        }        
    }
    /**
     * Throws if targetNS is still null because neither addTypeName nor setTargetNsList has run, or
     * if i is out of range.
     */
    public String getTargetNamespace(int i){
        return targetNS.get(i);
    }

    public List<String> getTargetNSList(){
        return targetNS;
    }

    public void setTargetNsList(List<String> targetNS){
        this.targetNS=targetNS;
    }

    public void setTypeNames(List<String> typeNames){
        this.typeNames = typeNames;
    }

    public List<String> getTypeNames(){
        return typeNames;
    }

    public void setTypeNameNodes(List<Node> nodes){
        this.typeNameNodes = nodes;
    }

    public List<Node> getTypeNameNodes(){
        return this.typeNameNodes;
    }


    public void setVersion(String version){
        this.version = version;
    }

    public String getVersion(){
        return this.version;
    }
    
    public void setService(String service){
        this.service = service;
    }

    public String getService(){
        return this.service;
    }
    
    public void setOutputFormat(String format){
        this.outputFormat = format;
    }

    public String getOutputFormat(){
        return this.outputFormat;
    }
    
    public void setNSList(List<String[]> nsList){
        this.nsList = nsList;
    }
    
    public List<String[]> getNSList(){
        return this.nsList;
    }


    /**
     * Each childList element must be a String[] of {name, value}. Names are matched
     * case-sensitively, unknown names are ignored, and a repeated name overwrites the earlier
     * value.
     */
    static void populateDescribeFeatureAttributes(ArrayList childList,
                                      DescribeFeatureRequest describeFeatureRequest,
                                      WFSRequest wFSRequest) throws WFSException {
        
        for (int j = 0; j < childList.size(); j++) {
            String[] attr = (String[])((String[])(childList.get(j)));
            
            if (attr[0].equals("version")) {
                describeFeatureRequest.setVersion(attr[1]);            
            }
        
            if (attr[0].equals("service")) {
                describeFeatureRequest.setService(attr[1]);            
            }
        
            // The format is stored before it is checked, so a rejected value is already on the
            // request when WFSProcessor.throwWFSException is called with code WFS-1019.
            if (attr[0].equals("outputFormat")) {
                describeFeatureRequest.setOutputFormat(attr[1]);
                if ( !attr[1].equals("XMLSCHEMA") )      
                    WFSProcessor.throwWFSException(wFSRequest, "WFS-1019", null);
            }   
        }        
    
    }    

}
