/*
 * Builds the select list and FROM clause of a SQL statement that reads catalogue records stored as
 * XML, driven by the profile (DCMI, ISO19139, INSPIRE) and by either an ElementSetName or a list
 * of element names from a GetRecords request. getSelectStatement requires exactly one of the two
 * modes and dispatches. processESMode picks a fixed table of element paths for the profile and
 * set. processENMode filters the requested names against the profile's accepted names, rewrites
 * ISO queryables into gmd/srv paths and writes the kept names back into the caller's array. Both
 * hand their path list to xmlQueryBuilder, which selects either the whole XML column or an
 * XMLQUERY extract opened by getXMLDBQueryStart; getXDBPattern is a separate helper that rewrites
 * wildcard patterns into SQL LIKE syntax.
 */
package oracle.spatial.csw202.process.getRecords;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.csw202.Config;
import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.beans.getRecords.GetRecordsRequestV202;
import oracle.spatial.csw202.dao.CSWMetadata;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ws.cache.CacheConstants;

/**
 * The method <code>getSelectStatement()</code> builds the SELECT statement
 * taking the parameters from the GetRecords Request.
 *
 * Either an ElementSetName (summary, brief, full, comprehensive) or a list of
 * ElementNames selects the elements returned for the DCMI or ISO 19139 profile.
 * The INSPIRE profile is not supported in ElementSetName mode.
 */
public class GetRecordsQueryParser {

    /**
     * Receives the warnings for element names dropped by validateElementNames and
     * mapFromRealName2ISOQueryables; the request continues after them.
     */
    private static final Logger logger =  Logger.getLogger(GetRecordsQueryParser.class.getName());

    /**
     * Metacharacters of an XDB / SQL LIKE pattern: percent matches any run of characters,
     * underscore matches one character, and backslash is the escape the produced patterns assume.
     * getXDBPattern emits patterns that use exactly these three.
     */
    private static final char XDB_WILDCARD   = '%';
    private static final char XDB_SINGLECHAR = '_';
    private static final char XDB_ESCAPECHAR = '\\';


    
    /**
     * Translates a pattern written with the given wildcard, single character and
     * escape metacharacters into an XDB (SQL LIKE) pattern.
     * @param pattern pattern to translate
     * @param metacharWildcard metacharacter matching multiple characters
     * @param metacharSingleChar metacharacter matching one character
     * @param metacharEscape quoting metacharacter
     * @return the XDB pattern
     */

    public static String getXDBPattern(String pattern,
	char metacharWildcard, char metacharSingleChar, char metacharEscape) {

	//pattern: pattern is a string of normal (for example, filesystem) 
	//metacharacters where wildcard is the match multiple metacharacters
	// metacharacter (for example, * or %), singleChar is the match one
	//metacharacter (for example, ? or _) and escape is the quoting 
	//metacharacter (for example, \).

	if (pattern == null || pattern.length() == 0) {
	    // Null and empty input both give the empty pattern, so a caller never gets null back.
	    return "";   // emptyString;
	}

	//nothing to translate when the metacharacters already are XDB's
	if (metacharWildcard == XDB_WILDCARD && 
		metacharSingleChar == XDB_SINGLECHAR &&
		metacharEscape == XDB_ESCAPECHAR) {
	    // The caller already uses the XDB metacharacters, so the text is returned untouched and
	    // none of the escape checks below are applied.
	    return pattern;
	}

	// Each input character yields at most two output characters (a backslash plus the character),
	// so twice the input length always suffices, and outIndex counts what was really written.
	// Example with wildcard '*', single '?' and escape '!': "a*b?c%" becomes "a%b_c\%", because
	// the caller's metacharacters turn into XDB ones and the literal percent is quoted.
	char[] result = new char[pattern.length() * 2];
	int outIndex = 0;
	for (int inIndex = 0; inIndex < pattern.length(); inIndex++) {

	    char c = pattern.charAt(inIndex);
	    // An escape must be followed by one of the caller's three metacharacters; a trailing
	    // escape, or an escape before any other character, throws IllegalStateException.
	    if (c == metacharEscape) {
			if (inIndex + 1 == pattern.length()) {
		    throw new IllegalStateException("Single escape character can not be the last " +
			    "character in pattern");
			}
			char nextC = pattern.charAt(inIndex + 1);
			// An escaped metacharacter is handled in one of two ways. If it is also an XDB
			// metacharacter, only a backslash is written and inIndex is not advanced, so the next
			// pass writes the character itself through the branches below: with wildcard '%',
			// single '?' and escape '!', "!%" becomes "\%". Otherwise the character is written
			// bare and skipped, since it means nothing to LIKE: with wildcard '*', "!*" becomes
			// "*".
			if (nextC == metacharWildcard) {
			    if (XDB_WILDCARD   == metacharWildcard   ||
				XDB_SINGLECHAR == metacharWildcard   ||
				XDB_ESCAPECHAR == metacharWildcard) {
					result[outIndex++] = XDB_ESCAPECHAR;
		    } else {
					result[outIndex++] = nextC;
					inIndex++;
		    }
			} else if (nextC == metacharSingleChar) {
			    // Same rule for an escaped single-character metacharacter, for example "!?"
			    // becomes "?" when '?' is the caller's single-character metacharacter.
			    if (XDB_WILDCARD   == metacharSingleChar ||
				XDB_SINGLECHAR == metacharSingleChar ||
				XDB_ESCAPECHAR == metacharSingleChar) {
					result[outIndex++] = XDB_ESCAPECHAR;
			    } else {
					result[outIndex++] = nextC;
					inIndex++;
			    }
			} else if (nextC == metacharEscape) {
			    // Same rule for an escaped escape; with escape '!' and wildcard '*', "!!" writes a
			    // single '!'.
			    if (XDB_WILDCARD == metacharEscape ||
					XDB_SINGLECHAR == metacharEscape ||
					XDB_ESCAPECHAR == metacharEscape) {
					result[outIndex++] = XDB_ESCAPECHAR;
			    } else {
					result[outIndex++] = nextC;
					inIndex++;
			    }
			} else {
		    throw new IllegalStateException("Escape character must be followed by a" +
			" wildCard, singleChar or escapeChar");
			}
	    } else if (c == metacharWildcard) {
			// The caller's metacharacters are tested before the XDB literals below, so a caller
			// metacharacter that equals an XDB one keeps its meaning instead of being quoted.
			result[outIndex++] = XDB_WILDCARD;
	    } else if (c == metacharSingleChar) {
			result[outIndex++] = XDB_SINGLECHAR;
	    } else if (c == XDB_WILDCARD) {
			// A literal XDB metacharacter that is not one of the caller's metacharacters is quoted
			// with a backslash so LIKE matches it as plain text, for example "_" becomes "\_" when
			// the caller's single character is '?'.
			result[outIndex++] = XDB_ESCAPECHAR;
			result[outIndex++] = XDB_WILDCARD;
	    } else if (c == XDB_SINGLECHAR) {
			result[outIndex++] = XDB_ESCAPECHAR;
			result[outIndex++] = XDB_SINGLECHAR;
	    } else if (c == XDB_ESCAPECHAR) {
			result[outIndex++] = XDB_ESCAPECHAR;
			result[outIndex++] = XDB_ESCAPECHAR;
	    }
	    else {
			result[outIndex++] = c;
	    }

	}

	// Only the filled part of the buffer is returned.
	return new String(result, 0, outIndex);
    } // getXDBPattern


    /**
     *
     * @param ESValue oracle.spatial.csw202.beans.getRecords.GetRecordsRequestV202.ElementSetName
     * @param elementNames element names from the request
     * @return boolean
     */
    public static boolean isElementSetNameMode(GetRecordsRequestV202.ElementSetName ESValue, String[] elementNames) throws OWSException {	
	// Decides the mode without building anything, using the same two checks as getSelectStatement.
	// An element-name array counts as absent when it is null, has length zero, or
	// Util.isEmptyArray returns true for it.
	boolean isES_Mode;
	boolean isEN_Mode;

	if ((ESValue == null) && ((elementNames == null) || ((elementNames.length == 0)) || 
					      (Util.isEmptyArray(elementNames))) ) {
	    // Neither mode is given, which is reported as InvalidParameterValue.
	    throw ExceptionHandler.getOWSException("Can not find a mode-ElementSetName or ElementName.",
	    		ExceptionHandler.Exception.InvalidParameterValue, "");
	}

	isES_Mode = (ESValue != null);

	if (elementNames == null || elementNames.length == 0 || Util.isEmptyArray(elementNames))       
	    isEN_Mode = false;		
	else 		    
	    isEN_Mode = true;
	
	// Giving both is rejected as well, so a true result means only ElementSetName was supplied and
	// false means only element names.
	if ( isES_Mode && isEN_Mode ) {
	    throw ExceptionHandler.getOWSException("Only one mode is needed: either ElementSetName or ElementName.",
					ExceptionHandler.Exception.InvalidParameterValue, "");
	}
	
	return isES_Mode;
    }
     
	
    /**
     *
     * @param ESValue
     * @param elements
     * @return
     * @throws OWSException
     */
    public static String getSelectStatement(Config.Profile profileValue,GetRecordsRequestV202.ElementSetName ESValue, String[] elements) throws OWSException {	
	
	// The builder always starts with "select "; one of the two process methods appends the rest.
	StringBuilder builder = new StringBuilder();
	 boolean isES_Mode;
     boolean isEN_Mode;
	 builder.append("select ");

	// Same presence rules as isElementSetNameMode. They run before any query text beyond "select "
	// is written, and nothing is returned when they throw.
	if ((ESValue == null) && ((elements == null) || elements.length == 0 || Util.isEmptyArray(elements)) ) {
	    throw ExceptionHandler.getOWSException("Can not find a mode-ElementSetName or ElementName.",
	    		ExceptionHandler.Exception.InvalidParameterValue, "");
	}

	if (ESValue == null) 
	    isES_Mode = false;       
	else 
	    isES_Mode = true;

	if (elements == null || elements.length == 0 || Util.isEmptyArray(elements))
	    isEN_Mode = false;       
	else 		    
	    isEN_Mode = true;

	if ( isES_Mode && isEN_Mode ) {
	    throw ExceptionHandler.getOWSException("Only one mode is needed: either ElementSetName or ElementName.",
					ExceptionHandler.Exception.InvalidParameterValue, "");
	}
         
	
	// The checks above exclude both-absent and both-present, so exactly one branch runs. In
	// element-name mode the caller's elements array is rewritten in place (see processENMode).
	if ( isES_Mode ) {	
        processESMode(profileValue,builder,ESValue);		    		
	} 
    else if ( isEN_Mode ) {
        processENMode(profileValue,builder,elements);					
	} 
				
	// Worked example, DCMI with brief: "select  XMLQUERY( 'declare namespace ... for $i in
	// /<profile> return <root>{($i/dc:identifier, $i/dc:title, $i/dc:type, $i/ows:BoundingBox
	// )}</root>' PASSING x.<column> RETURNING CONTENT) FROM <table> x". The doubled space after
	// select comes from the leading space that xmlQueryBuilder and getXMLDBQueryStart write.
	return builder.toString();
    }


    /**
     * Paths selected for DCMI with ElementSetName summary; xmlQueryBuilder writes each one as
     * "$i/" plus the entry.
     */
    private static final String[] dcmiSummary = {"dc:identifier",  "dc:type", "dc:title",
					    "dc:subject",     "dc:format",
					    "dc:relation",    "dct:modified", 
					    "dct:abstract",   "ows:BoundingBox"};

    /**
     * Paths selected for DCMI with ElementSetName brief.
     */
    private static final String[] dcmiBrief = {"dc:identifier", "dc:title", "dc:type", 
					    "ows:BoundingBox"};

    /**
     * Serves both the full and comprehensive sets in DCMI mode and, through dcmiFullList, is the
     * set of names accepted in DCMI element-name mode.
     */
    private static final String[] dcmiFull = {"dc:creator", "dc:coverage", "dc:rights", 
							"dc:language", "dc:identifier", "dc:type", 
					  		"dc:title", "dc:subject", "dc:format", 
					    		"dc:relation", "dc:source", "dc:description", 
							"dc:publisher", "dc:contributor", 
					    		"dct:modified", "dct:abstract", "dct:spatial", 
							"dc:date", "ows:BoundingBox"};  

    /**
     * List view over dcmiFull for contains and indexOf lookups; matching is case-sensitive because
     * List.contains compares with equals.
     */
    private static final List<String> dcmiFullList = Arrays.asList(dcmiFull);
    
    /**
     * Paths for ISO19139 summary, each written as "$i//" plus the entry so it matches at any depth
     * under the record. The entry ending in " revision" carries a qualifier that xmlQueryBuilder
     * strips and turns into a gmd:revisionDate wrapper, and the MD_DataIdentification/gmd:language
     * entry is wrapped as gmd:resourceLanguage.
     */
    private static final String[] iso19139Summary={"gmd:abstract","gmd:identificationInfo/gmd:MD_DataIdentification/gmd:characterSet/gmd:MD_CharacterSetCode",
	"gmd:identificationInfo/gmd:MD_DataIdentification/gmd:pointOfContact/gmd:CI_ResponsibleParty/gmd:role",
	"gmd:identificationInfo/srv:SV_ServiceIdentification/srv:couplingType/srv:SV_CouplingType",
	"gmd:EX_GeographicBoundingBox","gmd:fileIdentifier",
	"gmd:distributionInfo/gmd:MD_Distribution/gmd:distributionFormat/gmd:MD_Format",
	"gmd:distributionInfo/gmd:MD_Distribution/gmd:distributor/gmd:MD_Distributor/gmd:distributorFormat/gmd:MD_Format",
	"gmd:graphicOverview","gmd:hierarchyLevelName","gmd:language","gmd:lineage",
	"gmd:characterSet","gmd:metadataStandardName","gmd:metadataStandardVersion",
	"gmd:dateStamp","gmd:distributionInfo/gmd:MD_Distribution/gmd:transferOptions/gmd:MD_DigitalTransferOptions/gmd:onLine",
	"gmd:parentIdentifier","gmd:MD_Identifier","gmd:identificationInfo/gmd:MD_DataIdentification/gmd:language",
	"gmd:RS_Identifier","gmd:identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:date revision",
	"gmd:identificationInfo/gmd:MD_DataIdentification/gmd:resourceConstraints/gmd:MD_LegalConstraints/gmd:accessConstraints",
	"srv:SV_OperationMetadata",
	"srv:serviceType","srv:serviceTypeVersion","gmd:spatialResolution",
	"gmd:identificationInfo/gmd:MD_DataIdentification/gmd:spatialRepresentationType",
	"gmd:identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:title",
	"gmd:topicCategory","gmd:hierarchyLevel"};

    /**
     * Paths for ISO19139 brief.
     */
    private static final String[] iso19139Brief={"gmd:EX_GeographicBoundingBox","gmd:fileIdentifier",
	"gmd:graphicOverview","srv:serviceType","srv:serviceTypeVersion",
	"gmd:identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:title","gmd:hierarchyLevel"};

    /**
     * Paths for ISO19139 comprehensive: every summary entry plus creation and publication dates,
     * alternate title, organisation name, keywords and keyword type, security constraints,
     * operatesOn, coupled resources and aggregation info.
     */
    private static final String[] iso19139Full={"gmd:abstract","gmd:identificationInfo/gmd:MD_DataIdentification/gmd:characterSet/gmd:MD_CharacterSetCode",
	"gmd:identificationInfo/gmd:MD_DataIdentification/gmd:pointOfContact/gmd:CI_ResponsibleParty/gmd:role",
	"gmd:identificationInfo/srv:SV_ServiceIdentification/srv:couplingType/srv:SV_CouplingType",
	"gmd:EX_GeographicBoundingBox","gmd:fileIdentifier",
	"gmd:distributionInfo/gmd:MD_Distribution/gmd:distributionFormat/gmd:MD_Format",
	"gmd:distributionInfo/gmd:MD_Distribution/gmd:distributor/gmd:MD_Distributor/gmd:distributorFormat/gmd:MD_Format",
	"gmd:graphicOverview","gmd:hierarchyLevelName","gmd:language","gmd:lineage",
	"gmd:characterSet","gmd:metadataStandardName","gmd:metadataStandardVersion",
	"gmd:dateStamp","gmd:distributionInfo/gmd:MD_Distribution/gmd:transferOptions/gmd:MD_DigitalTransferOptions/gmd:onLine",
	"gmd:parentIdentifier","gmd:MD_Identifier","gmd:identificationInfo/gmd:MD_DataIdentification/gmd:language",
	"gmd:RS_Identifier","gmd:identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:date revision",
	"gmd:identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:date creation",
	"gmd:identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:date publication",
	"gmd:identificationInfo/gmd:MD_DataIdentification/gmd:resourceConstraints/gmd:MD_LegalConstraints/gmd:accessConstraints",
	"srv:SV_OperationMetadata","srv:serviceType","srv:serviceTypeVersion","gmd:spatialResolution",
	"gmd:identificationInfo/gmd:MD_DataIdentification/gmd:spatialRepresentationType",
	"gmd:identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:title",
	"gmd:topicCategory","gmd:hierarchyLevel",
	"gmd:identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:alternateTitle",
	"gmd:identificationInfo/gmd:MD_DataIdentification/gmd:pointOfContact/gmd:CI_ResponsibleParty/gmd:organisationName",
	"gmd:identificationInfo/gmd:MD_DataIdentification/gmd:descriptiveKeywords/gmd:MD_Keywords/gmd:type/gmd:MD_KeywordTypeCode",
	"gmd:identificationInfo/gmd:MD_DataIdentification/gmd:resourceConstraints/gmd:MD_SecurityConstraints",
	"gmd:identificationInfo/gmd:MD_DataIdentification/gmd:descriptiveKeywords/gmd:MD_Keywords/gmd:keyword",
	"srv:operatesOn","srv:SV_CoupledResource","gmd:aggregationInfo"};

    /**
     * Names accepted in ISO19139 element-name mode; any other name is dropped during validation.
     * mapFromRealName2ISOQueryables then turns the names it recognises into paths by their local
     * part.
     */
    private static final List<String> isoFullList = Arrays.asList("apiso:abstract","apiso:characterSet","apiso:creator",
	"apiso:contributor","apiso:couplingType","ows:BoundingBox","apiso:identifier","apiso:format",
	"apiso:formatVersion","apiso:graphicOverview","apiso:hierarchyLevelName","apiso:fileIdentifier",
	"apiso:language","apiso:lineage","apiso:metadataCharacterSet","apiso:metadataStandardName",
	"apiso:metadataStandardVersion","apiso:modified","apiso:onlineResource","apiso:parentIdentifier"
	,"apiso:publisher","apiso:resourceIdentifier","apiso:resourceLanguage","apiso:referenceSystem",
	"apiso:crs","apiso:code","apiso:codeSpace","apiso:version","apiso:revisionDate","apiso:rights",
	"apiso:serviceOperation","apiso:operation","apiso:DCP","apiso:linkage","apiso:serviceType",
	"apiso:serviceTypeVersion","apiso:spatialResolution","apiso:denominator","apiso:distance",
	"apiso:distanceUOM","apiso:spatialRepresentationType","apiso:spatialRepresentationInfo",
	"apiso:title","apiso:topicCategory","apiso:type","apiso:date","apiso:alternateTitle",
	"apiso:creationDate","apiso:publicationDate","apiso:organisationName","apiso:keywordType",
	"apiso:hasSecurityConstraints","apiso:operatesOn","apiso:operatesOnIdentifier","apiso:operatesOnName",
	"apiso:keyword","apiso:relation");

    /**
     * <p>In this method we are taking parameters like profile,ElementSetName and depending upon that checking which
     * all tables should be included in db Query
     * @param profileValue
     * @param builder
     * @param elementSetName
     * @throws OWSException
     */
    public static void processESMode(Config.Profile profileValue,StringBuilder builder,GetRecordsRequestV202.ElementSetName elementSetName) throws OWSException{
        // tempArray receives one of the fixed tables; the query is first written to queryBuilder
        // and only then appended to the caller's builder.
        String[] tempArray=null;
        StringBuilder queryBuilder = new StringBuilder();
        switch(profileValue){
            case DCMI:
                switch(elementSetName){
                    case summary:
                        tempArray=dcmiSummary;                        
                        break;
                    case brief:
                        tempArray=dcmiBrief;                        
                        break;
                    case full:
                    // For DCMI, comprehensive falls through to full and both select the dcmiFull
                    // list.
                    case comprehensive:
                        tempArray=dcmiFull;                        
                        break;
                    default:
                        //NOT IMPLEMENTED
                        break;
                }
                break;
            case ISO19139:
                switch(elementSetName){
                    case summary:
                        tempArray=iso19139Summary;                        
                        break;
                    case brief:
                        tempArray=iso19139Brief;                        
                        break;
                    case full:
                        //DOCUMENT/RECORD FULL
                        tempArray=new String[]{};                        
                        break;
                    case comprehensive:
                        tempArray=iso19139Full;                        
                        break;
                    default:
                        //NOT IMPLEMENTED
                        break;
                }
                break;
            case INSPIRE:
                //NOT IMPLEMENTED
               throw ExceptionHandler.getOWSException("INSPIRE Profile is not supported",ExceptionHandler.Exception.InvalidParameterValue,"");
            default:
                // NOT IMPLEMENTED
                break;
        }
        
        // xmlQueryBuilder fills queryBuilder; only its finished text is appended to builder.
        xmlQueryBuilder(profileValue,tempArray,queryBuilder);
        builder.append(queryBuilder.toString());
    }

    /**
     * <p>In this method we are taking parameters like profile and ElementNames and depending upon that checking
     * whether ElementNames are valid or not and adding into db Query
     * @param profileValue
     * @param builder
     * @param elements
     * @throws OWSException
     */
    private static void processENMode(Config.Profile profileValue,StringBuilder builder, String[] elements) throws OWSException {
        // Steps run in a fixed order: validate, then map, then write back, then build. Mapping
        // expects apiso names, so it has to follow validation, and the write-back follows mapping,
        // so for ISO19139 the caller sees gmd/srv paths or nulls instead of apiso names.
        StringBuilder queryBuilder = new StringBuilder();
        String[] validValues=validateElementNames(profileValue , elements);
        // validateElementNames accepts nothing for any profile other than ISO19139 and DCMI, so
        // for INSPIRE validValues is empty, mapping has no work, and xmlQueryBuilder falls back to
        // selecting the whole column.
        if(profileValue== Config.Profile.ISO19139 || profileValue== Config.Profile.INSPIRE)
            mapFromRealName2ISOQueryables(validValues);
        
        
        // Overwrites the caller's array: its first validValues.length slots receive the kept names
        // (mapped for ISO, null where mapping dropped one) and the remaining slots stay null.
        // Validation adds at most one entry per input name, so validValues is never longer than
        // elements and the copy loop cannot overrun.
        Arrays.fill(elements,null);
        
        for(int i=0;i<validValues.length;i++){
            elements[i]=validValues[i];
        }

        // Slots that mapping set to null are passed along; xmlQueryBuilder skips entries that
        // Util.isEmpty reports as empty.
        xmlQueryBuilder(profileValue,validValues,queryBuilder);
        builder.append(queryBuilder.toString());
    }

    /**
     * Method to validate elementNames with respect to a particular profile
     * @param profileValue
     * @param elementNames
     * @return
     */
    protected static String[] validateElementNames(Config.Profile profileValue,String[] elementNames){
        // Returns only the names found in the profile's accepted list, in request order, keeping
        // duplicates. As a side effect it sets unknown names to null in the array passed in and
        // logs them, while names Util.isEmpty reports as empty are passed over and left as they
        // are. Example, DCMI with ["dc:title","foo","dc:title"]: the result is
        // ["dc:title","dc:title"] and the input becomes ["dc:title", null, "dc:title"].
        List<String> tempArray = new ArrayList<String>();      
        for(int i = 0;i<elementNames.length;i++){
            String str = elementNames[i];
            if(Util.isEmpty(str)){
               //NOT REQUIRED
            }else{
                if (profileValue == Config.Profile.ISO19139 ){
                    if(isoFullList.contains(str)){
                        // get(indexOf(str)) returns the list's own equal string, so the result
                        // holds the same text as the request.
                        tempArray.add(isoFullList.get(isoFullList.indexOf(str)));
                    }else{ 
		                elementNames[i]=null;
                                logger.log(Level.WARNING," unknown element for ISO Profile"+str);
		            }
                }else if(profileValue == Config.Profile.DCMI ){
                    if(dcmiFullList.contains(str)){
                        tempArray.add(dcmiFullList.get(dcmiFullList.indexOf(str)));
                    }else{ 
                        elementNames[i]=null;
                        logger.log(Level.WARNING," unknown element for DCMI Profile"+str); 
                    }
                }else{ 
                    // Any other profile, INSPIRE included, accepts no names at all.
                    elementNames[i]=null;
                    logger.log(Level.WARNING," unknown element  for unknown profile"+str);
                }
            }
       }
       // Copies the kept names into an array of exactly their count, which can be zero.
       return tempArray.toArray(new String[tempArray.size()]);
    } 


    /**
     * Mapping method
     * @param elements
     */
    protected static void mapFromRealName2ISOQueryables(String[] elements) {
	// Rewrites each apiso queryable in place into a gmd or srv path relative to the record,
	// matching on the part after the first colon and ignoring case. Several queryables map onto
	// one element, and the five flags let only the first name of each group through.
	String name;

	boolean formatUsed    = false;
	boolean referenceUsed = false;
	boolean operationUsed = false;
	boolean spatialUsed   = false;
	boolean coupledUsed   = false;

	for (int i = 0; i < elements.length; i++) {

	    String qname = elements[i];	// "apiso:MyValue"

			// Empty slots, including those nulled during validation, are left as they are.
			if (Util.isEmpty(qname)) {
			    continue;
			}

	    // Without a colon, indexOf returns -1 and the whole string is used as the local name.
	    name = qname.substring(qname.indexOf(":") + 1); // "MyValue"

	    if      ("abstract".equalsIgnoreCase(name)) {
			elements[i] = "gmd:abstract";
	    }
	    else if ("characterSet".equalsIgnoreCase(name)) {
			elements[i] =	"gmd:identificationInfo/" + 
							"gmd:MD_DataIdentification/" + 
							"gmd:characterSet/" + 
							"gmd:MD_CharacterSetCode";
	    }
	    else if ("creator".equalsIgnoreCase(name)) {
			// The word after the space (" creator", and likewise " contributor" and " publisher")
			// is a qualifier, not a path step; xmlQueryBuilder strips it before writing the path.
			elements[i] =	"gmd:identificationInfo/" + 
							"gmd:MD_DataIdentification/" + 
							"gmd:pointOfContact/" +	
							"gmd:CI_ResponsibleParty/" + 
							"gmd:role creator";
	    }
	    else if ("contributor".equalsIgnoreCase(name)) {
			elements[i] =	"gmd:identificationInfo/" + 
							"gmd:MD_DataIdentification/" + 
							"gmd:pointOfContact/" + 
							"gmd:CI_ResponsibleParty/" + 
							"gmd:role contributor";
	    }
	    else if ("couplingType".equalsIgnoreCase(name)) {
			elements[i] = "srv:SV_CouplingType"; 	
	    }
	    else if ("BoundingBox".equalsIgnoreCase(name)) {
			elements[i] = "gmd:EX_GeographicBoundingBox";     
	    }
 	    else if ("identifier".equalsIgnoreCase(name)) {
			elements[i] = "gmd:fileIdentifier";           
	    }
	    else if ("format".equalsIgnoreCase(name) && (!formatUsed)) {
			// format and formatVersion both map to MD_Format, and formatUsed lets only the first
			// of them through. A later one fails this test, matches nothing further down and
			// becomes null in the final else. Example: ["apiso:format","apiso:formatVersion"]
			// becomes [".../gmd:MD_Format", null].
			elements[i] =	"gmd:distributionInfo/" + 
							"gmd:MD_Distribution/" + 
							"gmd:distributionFormat/" + 
							"gmd:MD_Format";       
						formatUsed = true;						
	    }
	    else if ("formatVersion".equalsIgnoreCase(name) && (!formatUsed)) {
			elements[i] =	"gmd:distributionInfo/" + 
							"gmd:MD_Distribution/" + 
							"gmd:distributionFormat/" + 
							"gmd:MD_Format";        
						formatUsed = true;
	    }
	    else if ("graphicOverview".equalsIgnoreCase(name)) {
			elements[i] = "gmd:graphicOverview";          
	    }
	    else if ("hierarchyLevelName".equalsIgnoreCase(name)) {
			elements[i] = "gmd:hierarchyLevelName";       
	    }
	    else if ("language".equalsIgnoreCase(name)) {
			elements[i] = "gmd:language";                 
	    }
	    else if ("lineage".equalsIgnoreCase(name)) {
			elements[i] = "gmd:lineage";                  
	    }
	    else if ("metadataCharacterSet".equalsIgnoreCase(name)) {
			elements[i] = "gmd:characterSet";             
	    }
	    else if ("metadataStandardName".equalsIgnoreCase(name)) {
			elements[i] = "gmd:metadataStandardName";     
	    }
	    else if ("metadataStandardVersion".equalsIgnoreCase(name)) {
			elements[i] = "gmd:metadataStandardVersion";  
	    }
	    else if ("modified".equalsIgnoreCase(name)) {
			elements[i] = "gmd:dateStamp";                
	    }
	    else if ("onlineResource".equalsIgnoreCase(name)) {
			elements[i] =	"gmd:distributionInfo/" + 
							"gmd:MD_Distribution/" + 
							"gmd:transferOptions/" + 
							"gmd:MD_DigitalTransferOptions/" + 
							"gmd:onLine";         
	    }
	    else if ("parentIdentifier".equalsIgnoreCase(name)) {
			elements[i] = "gmd:parentIdentifier";         
	    }
	    else if ("publisher".equalsIgnoreCase(name)) {
			elements[i] =	"gmd:identificationInfo/" + 
							"gmd:MD_DataIdentification/" + 
							"gmd:pointOfContact/" + 
							"gmd:CI_ResponsibleParty/" + 
							"gmd:role publisher";         
	    }
	    else if ("resourceIdentifier".equalsIgnoreCase(name)) {
			elements[i] = "gmd:MD_Identifier";      
	    }
	    else if ("resourceLanguage".equalsIgnoreCase(name)) {
			elements[i] =	"gmd:identificationInfo/" +
							"gmd:MD_DataIdentification/" + 
							"gmd:language";       
	    }
	    else if ("referenceSystem".equalsIgnoreCase(name) && (!referenceUsed)) {
			// Same first-one-wins rule for referenceSystem, crs, code, codeSpace and version,
			// which all share gmd:RS_Identifier.
			elements[i] = "gmd:RS_Identifier";            
						referenceUsed = true;
	    }
	    else if ("crs".equalsIgnoreCase(name) && (!referenceUsed)) {
			elements[i] = "gmd:RS_Identifier";                   
						referenceUsed = true;
	    }
	    else if ("code".equalsIgnoreCase(name) && (!referenceUsed)) {
			elements[i] = "gmd:RS_Identifier";                   
 						referenceUsed = true;
	    }
	    else if ("codeSpace".equalsIgnoreCase(name) && (!referenceUsed)) {
			elements[i] = "gmd:RS_Identifier";                
	 					referenceUsed = true;
	    }
	    else if ("version".equalsIgnoreCase(name) && (!referenceUsed)) {
			elements[i] = "gmd:RS_Identifier";                       
						referenceUsed = true;
	    }
	    else if ("revisionDate".equalsIgnoreCase(name)) {
			// The " revision" qualifier becomes a gmd:revisionDate wrapper in xmlQueryBuilder, and
			// " creation" and " publication" below become creationDate and publicationDate
			// wrappers in the same way.
			elements[i] =	"gmd:identificationInfo/" + 
							"gmd:MD_DataIdentification/" + 	
							"gmd:citation/gmd:CI_Citation/" + 
							"gmd:date revision";
	    }
	    else if ("creationDate".equalsIgnoreCase(name)) {
			elements[i] =	"gmd:identificationInfo/" + 	
							"gmd:MD_DataIdentification/" + 	
							"gmd:citation/gmd:CI_Citation/" + 
							"gmd:date creation";
	    }
	    else if ("publicationDate".equalsIgnoreCase(name)) {
			elements[i] =	"gmd:identificationInfo/" + 
							"gmd:MD_DataIdentification/" + 
							"gmd:citation/gmd:CI_Citation/" + 
							"gmd:date publication";
	    }
	    else if ("rights".equalsIgnoreCase(name)) {
			elements[i] =	"gmd:identificationInfo/" + 
							"gmd:MD_DataIdentification/" + 
							"gmd:resourceConstraints/" + 
							"gmd:MD_LegalConstraints/" +
							"gmd:accessConstraints";  
	    }
	    else if ("serviceOperation".equalsIgnoreCase(name) && (!operationUsed)) {
			// First-one-wins group: serviceOperation, operation, DCP and linkage all map to
			// srv:SV_OperationMetadata.
			elements[i] = "srv:SV_OperationMetadata";         
				operationUsed = true;
	    }
	    else if ("operation".equalsIgnoreCase(name) && (!operationUsed)) {
			elements[i] = "srv:SV_OperationMetadata";         
			operationUsed = true;
	    }
	    else if ("DCP".equalsIgnoreCase(name) && (!operationUsed)) {
			elements[i] = "srv:SV_OperationMetadata";         
			operationUsed = true;						
	    }
	    else if ("linkage".equalsIgnoreCase(name) && (!operationUsed)) {
			elements[i] = "srv:SV_OperationMetadata";         
					operationUsed = true;
	    }
	    else if ("serviceType".equalsIgnoreCase(name)) {
			elements[i] = "srv:serviceType";                  
	    }
	    else if ("serviceTypeVersion".equalsIgnoreCase(name)) {
			elements[i] = "srv:serviceTypeVersion";           
	    }
	    else if ("spatialResolution".equalsIgnoreCase(name) && (!spatialUsed)) {
			// First-one-wins group: spatialResolution, denominator, distance and distanceUOM all
			// map to gmd:spatialResolution.
			elements[i] = "gmd:spatialResolution";              
					spatialUsed = true;
	    }
	    else if ("denominator".equalsIgnoreCase(name) && (!spatialUsed)) {
			elements[i] = "gmd:spatialResolution";              
						spatialUsed = true;
	    }
	    else if ("distance".equalsIgnoreCase(name) && (!spatialUsed)) {
			elements[i] = "gmd:spatialResolution";              
							spatialUsed = true;
	    }
	    else if ("distanceUOM".equalsIgnoreCase(name) && (!spatialUsed)) {
			elements[i] = "gmd:spatialResolution";              
						spatialUsed = true;
	    }
	    else if ("spatialRepresentationType".equalsIgnoreCase(name)) {
			elements[i] = "gmd:identificationInfo/" + 
							"gmd:MD_DataIdentification/" +
							"gmd:spatialRepresentationType"; 
	    }
	    else if ("spatialRepresentationInfo".equalsIgnoreCase(name)) {
			elements[i] = "gmd:spatialRepresentationInfo";    
	    }
	    else if ("title".equalsIgnoreCase(name)) {
			elements[i] = "gmd:identificationInfo/" + 
							"gmd:MD_DataIdentification/" + 
							"gmd:citation/gmd:CI_Citation/" + 
							"gmd:title";                   
	    }
	    else if ("topicCategory".equalsIgnoreCase(name)) {
			elements[i] = "gmd:topicCategory";                
	    }
	    else if ("type".equalsIgnoreCase(name)) {
			// The apiso type queryable is answered from gmd:hierarchyLevel.
			elements[i] = "gmd:hierarchyLevel";               
	    }
	    else if ("date".equalsIgnoreCase(name)) {
			// date and modified both map to gmd:dateStamp without a flag, so a request for both
			// yields that path twice.
			elements[i] = "gmd:dateStamp";                  
	    }
	    else if ("alternateTitle".equalsIgnoreCase(name)) {
			elements[i] = "gmd:identificationInfo/" + 
							"gmd:MD_DataIdentification/" + 
							"gmd:citation/gmd:CI_Citation/" + 
							"gmd:alternateTitle";           
	    }
	    else if ("organisationName".equalsIgnoreCase(name)) {
			elements[i] = "gmd:identificationInfo/" + 
							"gmd:MD_DataIdentification/" + 
							"gmd:pointOfContact/" + 
							"gmd:CI_ResponsibleParty/" + 
							"gmd:organisationName";       
	    }
	    else if ("keywordType".equalsIgnoreCase(name)) {
			elements[i] = "gmd:identificationInfo/" + 
							"gmd:MD_DataIdentification/" + 
							"gmd:descriptiveKeywords/" + 
							"gmd:MD_Keywords/" + 
							"gmd:type/gmd:MD_KeywordTypeCode"; 
	    }
	    else if ("hasSecurityConstraints".equalsIgnoreCase(name)) {
			elements[i] = "gmd:identificationInfo/" + 
							"gmd:MD_DataIdentification/" + 
							"gmd:resourceConstraints/" + 
							"gmd:MD_SecurityConstraints";
	    }
	    else if ("operatesOn".equalsIgnoreCase(name)) {
			elements[i] = "srv:operatesOn";     
	    }
	    else if ("operatesOnIdentifier".equalsIgnoreCase(name) && !coupledUsed) {
			// First-one-wins group: operatesOnIdentifier and operatesOnName share
			// srv:SV_CoupledResource.
			elements[i] = "srv:SV_CoupledResource";     
						coupledUsed = true;
	    }
	    else if ("operatesOnName".equalsIgnoreCase(name) && !coupledUsed) {
			elements[i] = "srv:SV_CoupledResource";     
					coupledUsed = true;
	    }
	    else if ("keyword".equalsIgnoreCase(name)) {
			elements[i] = "gmd:identificationInfo/" + 
							"gmd:MD_DataIdentification/" + 
							"gmd:descriptiveKeywords/" + 
							"gmd:MD_Keywords/" + 
							"gmd:keyword";          
	    }
	    else if ("relation".equalsIgnoreCase(name)) {
			elements[i] = "gmd:aggregationInfo";        
	    }
	    else {
				// Unrecognised names, and later members of a flagged group, become null and are
				// logged; the slot stays in the array and xmlQueryBuilder skips it.
				elements[i]=null;
				logger.log(Level.WARNING," unknown element "+qname);
	    }
	} // for
    } // mapping Method

    /**
     * Private method to built db Query
     * @param profileValue
     * @param elements
     * @param builder
     * @throws OWSException
     */
    private static void xmlQueryBuilder(Config.Profile profileValue,
					    String[] elements, StringBuilder builder) throws OWSException {
        // Produces one of two shapes: a plain column select for an empty list, or an XMLQUERY over
        // the listed paths. tempVal holds the XPath prefix set by the profile switch below.
        String tempVal=null;
        
        // The table name, and the XML column name taken from CSWMetadata, both pass through
        // checkSQLName with CacheConstants.ObjNameMaxLen before being written; a SQLException from
        // that check becomes an InvalidParameterValue OWSException.
        String tableName = CSWMetadata.getTableName();

        // Zero elements selects the whole XML column: the text becomes " x.<column> FROM <table>
        // x", giving "select  x.<column> FROM <table> x". Only length zero takes this path; an
        // array holding nothing but empty entries continues to the XMLQUERY branch with no paths.
        if(elements.length==0){
            try {
                builder.append(" x.").append(oracle.spatial.util.Util.checkSQLName(CSWMetadata.getXmlTypeColumnName(),CacheConstants.ObjNameMaxLen)).append(" FROM ").append(oracle.spatial.util.Util.checkSQLName(tableName,CacheConstants.ObjNameMaxLen)).append(" x");
           } catch(java.sql.SQLException ex) {
               throw ExceptionHandler.getOWSException("SQL Exception occurred Table Name/Column Name check",ExceptionHandler.Exception.InvalidParameterValue,"");
          }
            return;
        }
        //NAMESPACE INFO
        getXMLDBQueryStart(profileValue,builder);

        // getXMLDBQueryStart has already thrown for any profile other than these three, so tempVal
        // is set before the loop uses it. DCMI paths are taken one level below the record root
        // ($i/), while ISO19139 and INSPIRE paths match at any depth ($i//).
        switch (profileValue) {
            case DCMI:
                tempVal="$i/";
                break;
            case ISO19139:
            case INSPIRE:
                tempVal="$i//";
                break;
        }
        // Each non-empty entry is written as tempVal, then the path, then ", ", in array order.
        for(String tempValue : elements){

            if(!Util.isEmpty(tempValue)){
                if("gmd:identificationInfo/gmd:MD_DataIdentification/gmd:language".equalsIgnoreCase(tempValue)){
                    builder.append(" <gmd:resourceLanguage> { ").append(tempVal).append(tempValue).append("/*} </gmd:resourceLanguage>, ");
                    continue;
                }else if("gmd:identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:date revision".equalsIgnoreCase(tempValue)){
                    String str=tempValue.substring(0,tempValue.indexOf(" revision"));
                    builder.append(" <gmd:revisionDate> { ").append(tempVal).append(str).append("/*} </gmd:revisionDate>, ");
                    continue;
                }else if("gmd:identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:date creation".equalsIgnoreCase(tempValue)){
                    String str=tempValue.substring(0,tempValue.indexOf(" creation"));
                    builder.append(" <gmd:creationDate> { ").append(tempVal).append(str).append("/*} </gmd:creationDate>, ");
                    continue;
                }else if("gmd:identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:date publication".equalsIgnoreCase(tempValue)){
                    String str=tempValue.substring(0,tempValue.indexOf(" publication"));
                    builder.append(" <gmd:publicationDate> { ").append(tempVal).append(str).append("/*} </gmd:publicationDate>, ");
                    continue;
                }else if("gmd:identificationInfo/gmd:MD_DataIdentification/gmd:pointOfContact/gmd:CI_ResponsibleParty/gmd:role contributor".equalsIgnoreCase(tempValue)){
                    // For contributor, creator and publisher the qualifier is only stripped, so
                    // all three write the same gmd:role path with no wrapper.
                    String str=tempValue.substring(0,tempValue.indexOf(" contributor"));
                    builder.append(tempVal).append(str).append(", ");
                    continue;
                }else if("gmd:identificationInfo/gmd:MD_DataIdentification/gmd:pointOfContact/gmd:CI_ResponsibleParty/gmd:role creator".equalsIgnoreCase(tempValue)){
                    String str=tempValue.substring(0,tempValue.indexOf(" creator"));
                    builder.append(tempVal).append(str).append(", ");
                    continue;
                }else if("gmd:identificationInfo/gmd:MD_DataIdentification/gmd:pointOfContact/gmd:CI_ResponsibleParty/gmd:role publisher".equalsIgnoreCase(tempValue)){
                    String str=tempValue.substring(0,tempValue.indexOf(" publisher"));
                    builder.append(tempVal).append(str).append(", ");
                    continue;
                }else{
                    // Any other entry is written as a plain path.
                    builder.append(tempVal).append(tempValue).append(", ");
                }
            }
        }
      
         // drop the trailing comma of the last element
         if(builder.charAt(builder.length()-2)==','){
            // Every entry written ends in ", ", so after at least one the second-to-last character
            // is the comma; deleting it leaves "..., last )". When no entry was written the
            // builder ends in "{(" and nothing is deleted.
            builder.deleteCharAt(builder.length()-2);
        }

        //PASSING + RETURNING
        try {
        // Closes the sequence, the root element and the XQuery literal, passes the XML column of
        // alias x as the context item, and returns the result as content; the FROM clause uses the
        // same alias x.
        builder.append(")}</root>' PASSING x.").append(oracle.spatial.util.Util.checkSQLName(CSWMetadata.getXmlTypeColumnName(),CacheConstants.ObjNameMaxLen)).append(" RETURNING CONTENT)");     
        builder.append(" FROM ").append(oracle.spatial.util.Util.checkSQLName(tableName,CacheConstants.ObjNameMaxLen)).append(" x");
       } catch(java.sql.SQLException ex) {
             throw ExceptionHandler.getOWSException("SQL Exception occurred Table Name/Column Name check",ExceptionHandler.Exception.InvalidParameterValue,"");
        }
    }

    /**
     * <p>
     * in this method we are initiating db builder
     * @param profileValue
     * @param builder  builder object
     * @throws OWSException
     */

    private static void getXMLDBQueryStart(Config.Profile profileValue, StringBuilder builder) throws OWSException {
        // Opens the XQuery string literal with the profile's namespace declarations and a for loop
        // over root elements named by profileValue.toString(). The prefixes used in the DCMI and
        // ISO19139 path tables are declared in their branches: dc, dct and ows for DCMI, and gmd,
        // srv and apiso for ISO19139.
        switch (profileValue) {
        	case DCMI:                
                    builder.append(" XMLQUERY( " +
			"'declare namespace csw=\"http://www.opengis.net/cat/csw/2.0.2\";" +
			" declare namespace dc=\"http://purl.org/dc/elements/1.1/\";" +
			" declare namespace dct=\"http://purl.org/dc/terms/\";" +
			" declare namespace ows=\"http://www.opengis.net/ows\";" +
			" for $i in /").append(profileValue.toString());
                    break;
                case ISO19139:
                    builder.append(" XMLQUERY( " +
			"'declare namespace gmd=\"http://www.isotc211.org/2005/gmd\";" +
			" declare namespace srv=\"http://www.isotc211.org/2005/srv\";" +
			" declare namespace gco=\"http://www.isotc211.org/2005/gco\";" +
			" declare namespace apiso=\"http://www.opengis.net/cat/csw/apiso/1.0\";" +
			" for $i in /").append(profileValue.toString());
                    break;
                case INSPIRE:
                    builder.append(" XMLQUERY( " +
			"'declare namespace gmi=\"http://www.isotc211.org/2005/gmi\";" +
			" declare namespace srv=\"http://www.isotc211.org/2005/srv\";" +
			" declare namespace gco=\"http://www.isotc211.org/2005/gco\";" +
			" for $i in /").append(profileValue.toString());
                    break;
                default:
                    // Any other profile throws before anything is appended to the builder.
                    throw ExceptionHandler.getOWSException("Wrong Profile: DCMI, ISO19139, INSPIRE Only",ExceptionHandler.Exception.InvalidParameterValue,"");
                    
	}
        // The single quote opened above stays open, and xmlQueryBuilder closes it with
        // ")}</root>'" after the paths.
        builder.append(" return <root>{(");

    }
}
