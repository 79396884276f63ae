/*
 * Sends geocoding requests as XML to a remote server over HTTP and turns the XML replies into
 * lists of GeocoderAddress objects. geocode and batchGeocode wrap one or many addresses with
 * addressToXMLString, which escapes values through escapeAttr and UTFEncode. They post the request
 * with sendRequest, parse the reply with parseString, and convert it with getResult, which calls
 * getResponseAddress for each match. The only shared state is the connection settings held in
 * fields, so calls do not depend on one another. geocode returns the match list for its single
 * address, while batchGeocode returns one match list per geocode element in the reply.
 */
package oracle.spatial.geocoder.client;

import java.io.CharArrayReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.LBSException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

public class HttpClientGeocoder implements GeocoderClient{
	    /**
	     * Target of each request: used alone as the full URL when proxyHost is null, otherwise
	     * passed as the file part of a URL aimed at the proxy.
	     */
	    String geocoderURLStr=null;
	    
	    String proxyHost=null;
	    int proxyPort=80;
		/**
		 * When proxyUsername is non-null, the name and password are sent as Basic credentials in a
		 * Proxy-Authorization header.
		 */
		String proxyUsername=null;
		String proxyPassword=null;

			
	    /**
	     * A null proxyHost means a direct connection, and proxyPort is then ignored.
	     */
	    public HttpClientGeocoder(String geocoderURLStr,String proxyHost, int proxyPort) {
	    	this.geocoderURLStr=geocoderURLStr;
	    	this.proxyHost = proxyHost;
	    	this.proxyPort = proxyPort;
		}
	
		@Override
		public ArrayList geocode(GeocoderAddress address) throws LBSException {
			// The request holds exactly one input_location, so the reply is expected to carry one
			// geocode element.
			String requ = "<?xml version=\"1.0\" standalone=\"yes\"?>" +
			  "  <geocode_request vendor=\"elocation\">" +
			  "    <address_list>";
		
			requ+= addressToXMLString(address);
			requ += "    </address_list>  </geocode_request>";
			
			//sending request and receive response
			String xmlResponse = null;
			
			try {
				xmlResponse = sendRequest(requ);
			} catch (Exception e) {
				throw new LBSException("Error in sending request to elocation server.",e);
			}
			
			XMLDocument resDoc= null;
			try {
				resDoc = parseString(xmlResponse);
			} catch (Exception e) {
				throw new LBSException("Cannot parse the response:" + xmlResponse, e);
			}
			xmlResponse = null;
			
			ArrayList allResponse =getResult(resDoc);
			if ((allResponse == null) || (allResponse.size() == 0)){
				return new ArrayList();
			}
			// The first inner list holds every match for the single address. When nothing matched,
			// getResult puts one empty address carrying the response id there instead, so the
			// caller still gets one element.
			ArrayList res = (ArrayList)allResponse.get(0);
			return res;
		}

		@Override
		public ArrayList batchGeocode(ArrayList addresses)throws LBSException  {
			// Null or empty input returns at once, without contacting the server.
			if ((addresses == null) || (addresses.size() == 0))
				return new ArrayList();
			
			String requ = "<?xml version=\"1.0\" standalone=\"yes\"?>" +
			  "  <geocode_request vendor=\"elocation\">" +
			  "    <address_list>";
		
			// Addresses are appended in list order. Each returned address carries the id read from
			// its geocode element, which lets callers pair results with inputs.
			for (int i=0;i<addresses.size();i++){
				GeocoderAddress address = (GeocoderAddress)addresses.get(i);
				requ += addressToXMLString(address);
			}
			requ += "    </address_list></geocode_request>";
			
			//sending request and receive response
			String xmlResponse = null;
			
			try {
				xmlResponse = sendRequest(requ);
			} catch (Exception e) {
				throw new LBSException("Error in sending request to elocation server.",e);
			}
			
			XMLDocument resDoc= null;
			try {
				resDoc = parseString(xmlResponse);
			} catch (Exception e) {
				throw new LBSException("Cannot parse the response:" + xmlResponse, e);
			}
			xmlResponse = null;
			
			ArrayList allResponse = getResult(resDoc);
			
			if ((allResponse != null) && (allResponse.size() != 0)){
				return allResponse;   //for each input address, there is a response
			}
			else
				return new ArrayList();
		}
		
		private String sendRequest(String requ) throws Exception {
			 String request_param;
			 
			  // [1]: encode the request
		      try {
		         // The whole XML document is form-encoded and sent as the value of the xml_request
		         // field, matching the Content-Type set below.
		         request_param = URLEncoder.encode( requ, "UTF-8" );
		      }
		      catch ( Exception e ) {
		         request_param = null;
		      }

		      request_param = "xml_request=" + request_param;

		      // [2]: send request 
		      URLConnection conn = null;
		      try {
		      	URL url = null;
		         if (proxyHost==null) {
			         url = new URL( geocoderURLStr);
		         }
		         else {
		         	// With a proxy, the connection goes to the proxy host and port, and the
		         	// complete geocoder URL travels as the request path.
		         	url= new URL("http", proxyHost, proxyPort,geocoderURLStr);
		         }
				 
		     	 conn=url.openConnection();
		         conn.setDoInput( true );
		         // Enabling output lets the body be written; for an HTTP connection, writing a
		         // body makes the request a POST.
		         conn.setDoOutput( true );
		         conn.setUseCaches( false );
		         conn.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

		         if (proxyUsername != null) {
		            String upe = proxyUsername+":"+proxyPassword;
		            byte []  enc = Base64.getEncoder().encode(upe.getBytes("UTF-8"));
		            conn.setRequestProperty ("Proxy-Authorization", "Basic "+new String(enc,"UTF-8"));
		         }
				 
		         // writeBytes keeps only the low byte of each char. This works because URL-encoded
		         // text is plain ASCII.
		         DataOutputStream out = new DataOutputStream( conn.getOutputStream() );
		         out.writeBytes( request_param );
		         out.flush();
		         out.close();
		         
		      }
		      catch ( IOException e ) {
		         throw e;
		      }
		      finally { 
		         request_param = null;
		      }

		      // [3]: receive response 
		      String result = null;
		      int count = 0;
		      StringBuffer res = new StringBuffer(4096);

		      char chararr[] = new char[100];
		        try {
		            InputStreamReader in = new InputStreamReader( conn.getInputStream(), "UTF-8" );
		            // Reads in 100-character chunks until read returns -1 at end of stream; a read
		            // of 0 would also end the loop.
		            for (count = in.read( chararr ); count > 0; count = in.read( chararr )) 
		               res.append( chararr, 0, count );
		        }
		        catch ( EOFException e ) {
		        }
		        catch ( IOException e ) {
		        	throw e;
		        }
		        // [4]: return the response
		        result = new String(res);
		        return result;

		}

		@Override
		public ArrayList getCountryList() {
			return new ArrayList(0);
		}
		
		private XMLDocument parseString(String s) throws Exception {

			XMLDocument doc = null;
			DOMParser domparser=new DOMParser();
			// Entity references are left unexpanded, so a reply cannot pull in or multiply
			// external content while it is parsed.
			domparser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", 
					false);

			// Limit number of recursive entity expansions to avoid Denial of Service
			domparser.setAttribute("oracle.xdkjava.security.entityExpansionDepth", 
					1);
			
			CharArrayReader inputReader = new CharArrayReader(s.toCharArray());
			// non-validating
			domparser.setValidationMode(0);
			domparser.parse (inputReader);
			doc= domparser.getDocument();
			return doc;
		}

		// Reads a geocode_response: each geocode element becomes a list of its
		// match addresses, or a single empty address when nothing matched.
		private ArrayList getResult(XMLDocument doc) throws LBSException{
			if (doc==null) return null;
			
			NodeList elementNodeList =null;
			
			//getting errors if exist
			try {
				// An error reply has component_error as its root. It is turned into an exception
				// before any geocode elements are read.
				elementNodeList = doc.selectNodes("/component_error");
			} catch (Exception e) {
				throw new LBSException("Geocoder error",e);
			}		

			LBSException exp = null;
			if (elementNodeList.getLength() > 0) {
				XMLElement errorNode = (XMLElement)elementNodeList.item(0);
				exp = new LBSException(errorNode.getNodeValue());
				throw exp;
			}
			
			NodeList geocodeResNodes = null;
			try {
				geocodeResNodes = doc.selectNodes("/geocode_response/geocode");
			} catch (Exception e) {
				throw new LBSException("Geocoder error",e);
			}
			// Each geocode element produces exactly one inner list, so the outer list has count
			// entries.
			int count = geocodeResNodes.getLength();

			ArrayList retList = new ArrayList(count);
			for (int i=0;i<count; i++){
				XMLElement resNode = (XMLElement)geocodeResNodes.item(i);
				long resId = 0;
				try {
					// A missing or non-numeric id leaves resId at 0 rather than failing the whole
					// reply.
					resId = Long.parseLong(resNode.getAttribute("id"));
				}
				catch (Exception e){//do nothing here
				}
							
				NodeList matchNodes = resNode.getChildrenByTagName("match");
				int matchCount = matchNodes.getLength();
				ArrayList currList = null;
				if (matchCount > 0){
					currList = new ArrayList(matchCount);
					for (int k=0;k<matchCount;k++){
						XMLElement matchNode = (XMLElement)matchNodes.item(k);
						currList.add(getResponseAddress(matchNode, resId));
					}
				}
				else{ // no match. add one empty address and resId
					currList = new ArrayList();
					GeocoderAddress address = new GeocoderAddress(); 
					address.setId(resId);
					currList.add(address);
				}
				retList.add(currList);
			}
			
			return retList;
		}

		private GeocoderAddress getResponseAddress(XMLElement matchNode, long resId){
			GeocoderAddress address = new GeocoderAddress(); 
			address.setId(resId);

			// Unlike the other numeric attributes, longitude and latitude are parsed without a
			// guard, so a missing or non-numeric value makes the whole call throw.
			double longitude = Double.parseDouble(matchNode.getAttribute("longitude"));
			double latitude = Double.parseDouble(matchNode.getAttribute("latitude"));
			address.setCoordinates(longitude, latitude);
		
			int matchCode = 0;
			try {
				// match_code defaults to 0 when absent or unparsable. edge_id and percent below
				// are simply left unset in that case.
				matchCode = Integer.parseInt(matchNode.getAttribute("match_code"));
			} catch (Exception e) {//do nothing here
			}			
			address.setMatchCode(matchCode);
			
			address.setErrorMessage(matchNode.getAttribute("error_message"));
			address.setMatchVector(matchNode.getAttribute("match_vector"));
			address.setSrid(matchNode.getAttribute("srid"));
		
			//take the first output_address
			XMLElement outAddrNode = (XMLElement)matchNode.getChildrenByTagName("output_address").item(0);
			address.setName(outAddrNode.getAttribute("name"));
			address.setHouseNumber(outAddrNode.getAttribute("house_number"));
			address.setStreet(outAddrNode.getAttribute("street"));
			address.setSettlement(outAddrNode.getAttribute("settlement"));
			address.setBuiltUpArea(outAddrNode.getAttribute("builtup_area"));
			address.setMunicipality(outAddrNode.getAttribute("municipality"));
			// The reply's order1_area attribute is stored as the region.
			address.setRegion(outAddrNode.getAttribute("order1_area"));
			address.setSubArea(outAddrNode.getAttribute("sub_area"));
			address.setPostalCode(outAddrNode.getAttribute("postal_code"));
			address.setSide(outAddrNode.getAttribute("side"));
			address.setCountry(outAddrNode.getAttribute("country"));
			try {
				address.setEdgeId(Long.parseLong(outAddrNode.getAttribute("edge_id")));
			} catch (Exception e) {//do nothing here
			}
			
			try {
				address.setPercent(Double.parseDouble(outAddrNode.getAttribute("percent")));
			} catch (Exception e) {//do nothing here
			}			
			
			return address;
		}
		
		private String addressToXMLString(GeocoderAddress address){
			String uuf_str=null;
			
			// Yields either an empty string or a country attribute with a leading space, so it can
			// be spliced into a tag directly.
			String countryName=address.getCountry()!=null && address.getCountry().length()>0?
					" country=\""+escapeAttr(address.getCountry())+"\"":"";
			
			//simple just by geometry
			if (address.getCoordinates()!=null && 
					address.getCoordinates().length>=2) {
				// Coordinates take priority over all text fields. A third coordinate is truncated
				// to an int srid, so 8307.0 is written as srid="8307". This branch returns without
				// passing through UTFEncode.
				return "<input_location id=\""+address.getId()+"\""+
				countryName + " x=\""+address.getCoordinates()[0]+"\" y=\"" + 
				address.getCoordinates()[1] + "\"" + (address.getCoordinates().length>2?" srid=\""+ (int)address.getCoordinates()[2] + "\"":"") +  "/>";
			}
			else {
				uuf_str="<input_location id=\""+address.getId()+"\">"+
				"  <input_address match_mode=\""+(address.getMatchMode()==null?"default":escapeAttr(address.getMatchMode()))+"\">";
				String[] ualines=address.getUnformattedAddressLines();	
				// Unformatted lines are checked first and win over every structured field.
				if (ualines!=null) {// unformatted address lines
					uuf_str+="<unformatted "+countryName+" >";
					for (int i=0;i<ualines.length;i++)
						uuf_str+="<address_line value=\""+escapeAttr(ualines[i])+"\" />";
					uuf_str+="</unformatted>";
				}
				else if (address.getCountry()!=null && !CountryNameTable.getCountryCode2(address.getCountry()).equals("US")) {// GDF
					uuf_str+="<gdf_form "+
					(address.getStreet()!=null?"street=\""+escapeAttr(address.getStreet())+"\"":"")+" "+
					(address.getIntersectingStreet()!=null?"intersecting_street=\""+escapeAttr(address.getIntersectingStreet())+"\" ":"")+
					(address.getSettlement()!=null?"builtup_area=\""+escapeAttr(address.getSettlement())+"\"":address.getBuiltUpArea()!=null?"builtup_area=\""+escapeAttr(address.getBuiltUpArea())+"\"":"")+ " "+
					(address.getSubArea()!=null?"sub_area=\""+escapeAttr(address.getSubArea())+"\"":"")+ " "+
					(address.getRegion()!=null?"order1_area=\""+escapeAttr(address.getRegion())+"\"":"")+ " "+
					(address.getCountry()!=null?"country=\""+escapeAttr(address.getCountry())+"\"":"")+" " +
					(address.getPostalCode() != null ? "postal_code=\"" + escapeAttr(address.getPostalCode()) + "\"" : "")+" />";
				}
				else  if (address.getLastLine()!=null && address.getLastLine().length()>0){// US with a last line specified
					// A non-empty last line is sent as unformatted lines: the street, if present,
					// followed by the last line.
					uuf_str+="<unformatted country=\"us\">"+
					(address.getStreet()!=null?"<address_line value=\""+escapeAttr(address.getStreet())+"\" />":"")+
					"<address_line value=\""+escapeAttr(address.getLastLine())+"\" /></unformatted>";
				}
				else { //US	
					uuf_str+="<gen_form country=\"us\" "+
					(address.getStreet()!=null ? "street=\""+escapeAttr(address.getStreet())+"\" " :"")+
					(address.getIntersectingStreet()!=null?"intersecting_street=\""+escapeAttr(address.getIntersectingStreet())+"\" ":"")+
					(address.getSubArea()!=null ? "sub_area=\""+escapeAttr(address.getSubArea())+"\" " :"") +
					(address.getSettlement()!=null ? "city=\""+escapeAttr(address.getSettlement())+"\" " : address.getBuiltUpArea()!=null ? "city=\""+escapeAttr(address.getBuiltUpArea())+"\" " : "") +
					(address.getRegion()!=null?"region=\""+escapeAttr(address.getRegion())+"\" ":"") +
					(address.getPostalCode()!=null?"postal_code=\""+escapeAttr(address.getPostalCode())+"\" ":"")+ "/>";			
				}
				uuf_str+="</input_address></input_location>";	
			}
			
			// Values were already quote-escaped by escapeAttr. That keeps every '"' left in the
			// string a real delimiter, which UTFEncode relies on to find attribute values.
			return UTFEncode(uuf_str);
		}

		private ArrayList xmlResponseToAddresses(String s){
			return null;
		}

		// Escapes characters that would end an attribute value or start markup;
		// existing numeric character references are kept as they are.
		private static String escapeAttr(String value) {
			if (value == null)
				return value;
			StringBuffer buf = new StringBuffer(value.length());
			for (int i = 0; i < value.length(); i++) {
				char ch = value.charAt(i);
				// For example, a"b becomes a&#34;b, while an existing &#38; is left unchanged.
				if (ch == '"' || ch == '<' || ch == '>' ||
						(ch == '&' && !andSignIsPartOfUTFCode(value, i)))
					buf.append("&#" + (int) ch + ";");
				else
					buf.append(ch);
			}
			return new String(buf);
		}
		
		/**
		 * Every '"' toggles the inside-attribute state, so values must already have their quotes
		 * escaped by escapeAttr. Inside quotes, a character outside isSafe becomes a decimal
		 * reference, so é (233) becomes &#233;. Outside quotes, everything is copied unchanged,
		 * which keeps the markup intact.
		 */
		public static String UTFEncode(String nominalString) {
			if (nominalString == null)
				return nominalString;

			StringBuffer utfBuf = new StringBuffer(nominalString.length());
			// true while inside a quoted attribute value
			boolean bInAttr = false;
			for (int i=0;i<nominalString.length(); i++){
				char ch = nominalString.charAt(i);
				boolean bSafe = true;				 
				
				// The quote itself is always copied unchanged, whichever way the state flips.
				if (ch == '"'){
					utfBuf.append(ch);
					if (bInAttr) bInAttr = false;
					else bInAttr = true;
					continue;
				}
  			    else if(bInAttr) {
                    bSafe=isSafe(ch);
                    // '&' passes isSafe, but it is kept only when it already starts a numeric
                    // reference; otherwise it becomes &#38;.
                    if(ch == '&' && bSafe) {
                      // For example, "&amp;" inside a value becomes "&#38;amp;", because '#' does
                      // not follow the '&'.
                      if(!andSignIsPartOfUTFCode(nominalString, i)) {
                        bSafe = false;
                      }
                    }
				}	
  			    else
  			    	bSafe = true;
				
				if (bSafe)	{
					utfBuf.append(ch);
				}
				else{
					// Characters outside isSafe become decimal references, so '/' inside an
					// attribute value becomes &#47;.
					utfBuf.append("&#"+(int) ch + ";");
				}
			}
			return new String(utfBuf);
		}

  /**
   * This is true only when the '&' at startPos begins a decimal reference "&#digits;" with at
   * least one digit. For example, "a&#38;b" at 1 gives true, while "&#;" and a trailing "&#12"
   * give false.
   */
  private static boolean andSignIsPartOfUTFCode(String nominalString, int startPos) {
    boolean bRet = true;
    // The shortest valid form, "&#1;", needs four characters starting at startPos.
    if(nominalString.length() <= startPos + 3) {
      bRet = false;
    }    
    if(bRet && (nominalString.charAt(startPos + 1) != '#')) {
      bRet = false;
    }
    // Digits are scanned from just after "&#".
    int endPos = startPos + 2;
    if(bRet) {
      // For "&#38;" at 0, endPos moves from 2 to 4, where charAt(4) is ';', so the result is true.
      while(endPos < nominalString.length() && nominalString.charAt(endPos) <= '9' && nominalString.charAt(endPos) >= '0') {
        endPos ++;
      }
    }
    // Rejects three cases: no digits at all, digits that run to the end of the string, and digits
    // followed by anything other than ';'.
    if(bRet && (endPos == startPos + 2 || endPos == nominalString.length() || nominalString.charAt(endPos) != ';')) {
      bRet = false;
    }
    return bRet;
  }

  private static boolean isSafe(char c) {
    // Only ASCII letters, digits, space, tab and the listed punctuation pass. Every other
    // character, including '<', '>', '/' and any non-ASCII character, is written as a reference
    // when it sits inside an attribute value.
    return (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '&' || c == '-' || c == '_' || 
    	c == '.' || c == '*' || c == '#' || c == ' ' || c == 9/*tab char*/|| c == ';' || c == '$' || c == ',' || c == ']' || c == '[' || c == '\'');
  }
}
