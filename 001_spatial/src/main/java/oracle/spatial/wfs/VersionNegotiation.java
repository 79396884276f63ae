/*
 * Chooses the WFS version for the reply to a GetCapabilities request, from the request's
 * AcceptVersions list or Version attribute and the service's fixed list of 1.0.0 and 1.1.0. The
 * request-level negotiateVersion builds the requested list and two flags. It then calls the
 * list-level negotiateVersion, which validates every version string and then applies the OWS 1.1
 * rule, the pre-OWS 1.1 rule, or a highest-supported default. Failures surface as
 * VersionNegotiationFailedException. For requests with BindingType 3 they are turned into WFS-1050
 * or WFS-1051 errors through WFSProcessor.
 */
package oracle.spatial.wfs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ows.exception.VersionNegotiationFailedException;
import oracle.xml.parser.v2.XSLException;

public class VersionNegotiation {
	protected WFSRequest input;
	protected Connection conn;
	private static final Logger logger = Logger.getLogger(VersionNegotiation.class
			.getName());

	public VersionNegotiation(WFSRequest input, Connection conn) {
		this.input = input;
		this.conn = conn;
	}
/*
 * 
 * Provide a GetCapabilitiesRequest object to specify the accept_versions and the version to test the negotiateVersion() method
 * 
 */
	public static String negotiateVersion(GetCapabilitiesRequest getCapbReq, GetCapabilitiesResponse getCapbResp, WFSRequest wfsreq)
		throws SQLException, XSLException,
		java.lang.RuntimeException, oracle.spatial.wfs.WFSException,
		OWSException, java.lang.Exception {
		
		String selected_version = null;
		ArrayList tmpList = new ArrayList();
			  
		// Supported versions. Every entry must pass validateVersionString, because the list-level
		// method checks this list too.
		List accommodatedVersionsList  = Arrays.asList(new String[]{"1.0.0", "1.1.0"});
		boolean acceptVersions = false;
		boolean version_attr   = false;
		
		int accept_versions_len = 0;
		int accept_formats_len = 0;
		
		List accept_versions = getCapbReq.getAcceptVersions();
		String Version = getCapbReq.getVersion();
		
		try{
			// A non-empty AcceptVersions list wins over the Version attribute, which is then
			// ignored.
			if(accept_versions.size()>0) {
				for(int i=0; i<accept_versions.size(); i++){
					tmpList.add(accept_versions.get(i));
				}
				acceptVersions = true;		
			}
			else if (Version == null || "".compareTo(Version) >= 0) {
	        	// This branch runs for a null or empty Version: "".compareTo(x) is negative for
	        	// any non-empty x, so >= 0 holds only when x is empty.
	        	acceptVersions = false;
	        	version_attr = false;
	        }
	        else {
	        	acceptVersions = false;	
	        	version_attr = true;
	        	tmpList.add(Version);
	        }
			
			logger.log(Level.FINEST, "acceptversions: {0} ; version_attr: {1}", new Object[]{acceptVersions, version_attr} );
			
			//none of requested_versions_list: ([WFS-]1050)version negotiation failed
			selected_version = VersionNegotiation.negotiateVersion(acceptVersions, version_attr, tmpList, accommodatedVersionsList);
		}
		catch(OWSException e) {
			String context = e.getText();
			String ex_Code = e.getExceptionCode();
			
			logger.log(Level.FINEST, "Context of OWSException in VersionNegotiation: {0}", e.getContext() );
			
			// Only BindingType 3 requests get the mapping. The texts compared are the same ones
			// this class passes when it throws VersionNegotiationFailedException, so changing
			// either side breaks the mapping.
			if (wfsreq != null && wfsreq.BindingType == 3) {
				if(!ex_Code.equalsIgnoreCase("VersionNegotiationFailed"))
					throw(e);
				if(context.equalsIgnoreCase("None of requested versions are supported"))
					WFSProcessor.throwWFSException(wfsreq, "WFS-1050", null);
				else if( context.indexOf("is not a valid version number") > -1 )
					WFSProcessor.throwWFSException(wfsreq, "WFS-1051", null);
				else throw(e);
			} else throw(e);
		}		
		return selected_version;
	}
	
	public static String negotiateVersion(boolean acceptVersions, boolean version_attr, ArrayList requestedVersionsList, List<String> accommodatedVersionsList ) 
		throws java.lang.RuntimeException, OWSException, java.lang.Exception  
	{
		String selected_version = "";
		Iterator itr;
		String tmp_ver;	
		
		// validate the format of the version string 
			for(ListIterator li_tmp = requestedVersionsList.listIterator(); li_tmp.hasNext();) {
				// Every string in both lists is checked before any choice is made, so one
				// malformed entry such as 1.1 fails the whole call even when another entry would
				// match.
				String tt = (String)li_tmp.next();
				VersionNegotiation.validateVersionString(tt);
			}
			for(ListIterator li_tmp = accommodatedVersionsList.listIterator(); li_tmp.hasNext();) {
				String tt = (String)li_tmp.next();
				VersionNegotiation.validateVersionString(tt);
			}			
		
		if(acceptVersions == true)
		{
			logger.finest("OWS11_VersionNegotiation is chosen");
			selected_version =  VersionNegotiation.OWS11_VersionNegotiation(requestedVersionsList, accommodatedVersionsList);
		}
		else if(version_attr == true)
		{	
			logger.finest("PreOWS11_VersionNegotiation is chosen");
			selected_version =  VersionNegotiation.PreOWS11_VersionNegotiation(requestedVersionsList, accommodatedVersionsList);
		}
		else	
		{
			logger.finest("Neither OWS11_VersionNegotiation nor PreOWS11_VersionNegotiation is chosen but return the highest version in accommodatedVersionsList");	
			
			// With neither flag set, the highest supported version is picked by string comparison:
			// with 1.0.0 and 1.1.0 the loop keeps 1.0.0, then replaces it with 1.1.0. An empty
			// supported list returns an empty string.
			String latest_ver = "";
			String cand_ver = "";			
			itr = accommodatedVersionsList.iterator();
			
			/* If neither Version nor AcceptVersions are requested then service SHALL choose the 
			 * highest version that the service is able to accommodate by default.
			 */
			logger.finest("Get highest version in accommodated list\n");
			while (itr.hasNext())
			{
				tmp_ver = (String)itr.next();
				
				logger.log(Level.FINEST, "tmp_ver:{0}; cand_ver:{1}", new Object[]{tmp_ver, cand_ver} );
				
				if (tmp_ver.compareTo(cand_ver) >= 0) {
					cand_ver = tmp_ver.substring(0,tmp_ver.length());
				}	
			}			
			selected_version = cand_ver.substring(0,cand_ver.length());
		}
		
		return selected_version;
	
	}
	
	/**
	 * Walks the client's list in its own order and returns the first supported entry, so client
	 * preference wins: requested [1.1.0, 1.0.0] gives 1.1.0. Throws when none match.
	 */
	private static String OWS11_VersionNegotiation(ArrayList requestedVersionsList, List<String> accommodatedVersionsList) 
		throws OWSException 
	{
		String tmp = null;	
		for(ListIterator li_tmp = requestedVersionsList.listIterator(); li_tmp.hasNext();) {
			tmp = (String)li_tmp.next();					
			if (accommodatedVersionsList.contains(tmp) && "".compareTo(tmp) < 0) //non-empty version
				return tmp; 
		}			
		throw new VersionNegotiationFailedException("None of requested versions are supported", (String)"wfs.VersionNegotiation.OWS11_VersionNegotiation", null);
	}
		
	/**
	 * Walks the supported list in its order and returns the first one the client named. Otherwise
	 * only the first requested entry is used: below the lowest supported version it returns the
	 * lowest, and above it the highest supported version not greater than the request. With 1.0.0
	 * and 1.1.0, requested 0.9.0 gives 1.0.0, 1.0.5 gives 1.0.0 and 2.0.0 gives 1.1.0.
	 */
	private static String PreOWS11_VersionNegotiation(ArrayList requestedVersionsList, List<String> accommodatedVersionsList)
		throws OWSException 
	{
		String tmp = "";
		for(Iterator itr = accommodatedVersionsList.iterator(); itr.hasNext();) {
			tmp = (String)itr.next();						
			if(requestedVersionsList.contains(tmp) && "".compareTo(tmp) < 0 ) //non-empty version
				return tmp;
		}
		
		/* If the requested version is not supported, offer the lowest supported version when
		 * the request is below all of them, otherwise the highest supported version not above it
		 */
		TreeSet tset = new TreeSet();
		// TreeSet orders the versions as strings, so first() is the lowest in that order.
		for (int i = 0; i < accommodatedVersionsList.size(); i++) {
			tset.add(accommodatedVersionsList.get(i).toString());
		}			
		
		if(((String)requestedVersionsList.get(0)).compareTo((String)tset.first()) < 0) { 
			return ((String)tset.first()).toString();
		}
	
		if(((String)requestedVersionsList.get(0)).compareTo((String)tset.first()) > 0) {
			for( Iterator it = tset.iterator(); it.hasNext(); ) {
				String vv = (String)it.next();
				if(vv.compareTo((String)requestedVersionsList.get(0)) > 0)
					break;
				tmp = vv;
				logger.finest(tmp + " ");
			}
			return tmp.toString();
		}			
		throw new VersionNegotiationFailedException("None of requested versions are supported", (String)"wfs.VersionNegotiation.PreOWS11_VersionNegotiation", null);
	}

	/**
	 * Accepts exactly three dot-separated parts, each 0 to 99 with no leading zero: 1.1.0 and
	 * 10.0.99 pass, while 01.1.0, 1.100.0 and 1.1 fail. A null version throws
	 * NullPointerException.
	 */
	public static void validateVersionString(String version) throws OWSException
	{
		if (version.matches("^([0-9]|[1-9][0-9])\\.([0-9]|[1-9][0-9])\\.([0-9]|[1-9][0-9])$")==false)
		{
			throw new VersionNegotiationFailedException(version + " is not a valid version number", (String)"wfs.VersionNegotiation.validateVersionString", null);
		}
	}

}
