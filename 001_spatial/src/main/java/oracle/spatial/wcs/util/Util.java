/*
 * Provides static helpers for reading request parameters and DOM nodes, several of them delegating
 * to the common web-service Util. It also marshals JAXB response beans onto an XMLStreamWriter,
 * caching one JAXB context per response class.
 */
package oracle.spatial.wcs.util;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.wcs.beans.WCSResponse;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Util {
	
	private static Logger logger = Logger.getLogger(Util.class.getName());
	
	public static final Pattern commaPattern = oracle.spatial.ws.common.Util.commaPattern;
	public static final Pattern spacePattern = oracle.spatial.ws.common.Util.spacePattern;
	/**
	 * Matches three dot-separated numbers where the last two have one or two digits. For example,
	 * 2.0.1 and 10.0.12 match, but 1.100.0 does not.
	 */
	public static final Pattern versionPattern = Pattern.compile("^\\d+\\.\\d\\d?\\.\\d\\d?$");	// 1.0.0

	public static String getValue(Map<String,String[]> map, String name) {
		return oracle.spatial.ws.common.Util.getValue(map, name);
	}
	
	public static String[] getAllValues(Map<String,String[]> map, String name){
		return oracle.spatial.ws.common.Util.getAllValues(map, name);
	}
	
	/**
	 * Returns the first node whose local name equals localName, or null if none does; localName
	 * must not be null.
	 */
	public static Node getChildNode(NodeList nds, String localName) {
		for (int i = 0; i < nds.getLength(); i++) {
			Node nd = nds.item(i);
			if (localName.equals(nd.getLocalName()))
				return nd;
		}
		return null;
	}
	
	/**
	 * Throws NullPointerException both for a null node and when no child is an element.
	 */
	public static Node getChildElement(Node n) {
		if (n != null) {
			for (Node nd=n.getFirstChild(); nd!=null; nd = nd.getNextSibling()) {
				if (nd.getNodeType() == Node.ELEMENT_NODE) {
					return nd;
				}
			}
		}
		throw new NullPointerException();
	}	
	
	public static String getAttribute(Node n, String attribName) {
		// Returns null for a null node, a node without attributes, a null name or a missing
		// attribute.
		if (n!=null && n.getAttributes()!=null && attribName!=null) {
			Node nd = n.getAttributes().getNamedItem(attribName);
			if (nd!=null)
				return nd.getNodeValue();
		}
		return null;
	}
	
	/**
	 * Collects the first child's value of each direct child named localName. A value is kept if
	 * regex is null or matches it entirely; for example, children a=1 and a=x with regex \d+ give
	 * [1]. Null inputs or a node with no children give the shared empty array.
	 */
	public static String[] getValueArray(Node node, String localName, Pattern regex) {
		if (node != null && localName != null) {
			NodeList nds = node.getChildNodes();
			if (nds.getLength() == 0)
				return Constants.EMPTY_STRING_ARRAY;
			List<String> list = new ArrayList<String>();	// temporary list
			for (int i = 0; i < nds.getLength(); i++) {
				Node nd = nds.item(i);
				if (localName.equals(nd.getLocalName())) {
					String value = nd.getFirstChild().getNodeValue();
					if (regex == null || regex.matcher(value).matches())
						list.add(value);
				}
			}
			return list.toArray(Constants.EMPTY_STRING_ARRAY);
		}
		return Constants.EMPTY_STRING_ARRAY;
	}
	
	public final static boolean isEmpty(final String s){
		 // Whitespace-only strings count as empty, so null, an empty string and a run of spaces
		 // all return true.
		 return ( s == null || s.trim().length() == 0 );
	}
	
	private static Map<String, JAXBContext> contextMap = new ConcurrentHashMap<String, JAXBContext>();
	
	public static void writeResponse(WCSResponse resp, XMLStreamWriter sw) {
		JAXBContext context;
		try {
			// Double-checked lookup: the usual path reads the concurrent map without a lock.
			// Creation is synchronized and rechecked, so each class name gets a single context.
			context = contextMap.get(resp.getClass().getName());
			if(context == null) {
				//sync block
				synchronized(contextMap) {
					context = contextMap.get(resp.getClass().getName());
					if(context == null) {
						context = JAXBContext.newInstance(resp.getClass());
						contextMap.put(resp.getClass().getName(), context);
					}
				}
			}
			Marshaller m = context.createMarshaller(); 
			m.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, "http://www.opengis.net/wcs/2.0 http://schemas.opengis.net/wcs/2.0/wcsAll.xsd");
			// Marshaled as a fragment so that no second XML declaration is written, since the
			// servlet wrapper's writer already started the document. Errors are logged, not
			// thrown.
			m.setProperty(Marshaller.JAXB_FRAGMENT, true);
			m.marshal(resp, sw);
		} catch (JAXBException e) {
			logger.log(Level.SEVERE, "Error marshaling response", e);
		}
	}
	
	public static void close(Closeable c) {
		oracle.spatial.ws.common.Util.close(c);	
	}
	
	
	public static class Pair<T,V> {
		// immutable
		private final T a;
		private final V b;
		private Pair(T a, V b) {
			this.a = a;
			this.b = b;
		}
		
		public static <T,V> Pair<T, V> of(T a, V b) { 
			return new Pair<T, V>(a, b);
		}

		
		public T getA() {
			return a;
		}
		public V getB() {
			return b;
		}		
	}
	
	
}
