/*
 * Reads a GetCapabilities request from XML. When the class loads, it compiles the bean's bundled
 * schema and a JAXB context into static fields. getRequest unmarshals a DOM node against that
 * schema, then runs the bean's own validate step before returning it.
 */
package oracle.spatial.wcs.protocol.xml;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.ExceptionHandler;
import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesRequestV200;
import oracle.spatial.wcs.protocol.OperationParser;

import org.w3c.dom.Node;

public class XMLGetCapabilitiesV200 implements OperationParser {
	private static Logger logger = Logger.getLogger(XMLGetCapabilitiesV200.class.getName());
	private static JAXBContext jaxbContext;
	private static Schema schema;

	static {
		jaxbContext = initJaxbContext();
	}

	/**
	 * The schema and context come from a single try block. If either step fails, the failure is
	 * only logged and jaxbContext stays null for the life of the class.
	 */
	private static JAXBContext initJaxbContext() {
		JAXBContext result = null;
		try {
			// Schema
			SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			schema = schemaFactory.newSchema(GetCapabilitiesRequestV200.class.getResource("getCapabilities.xsd"));

			// JAXB Context
			result = JAXBContext.newInstance(GetCapabilitiesRequestV200.class);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error creating jaxbContext", e);
		}
		return result;
	}

	@Override
	public WCSRequest getRequest(Object o) throws OWSException {
		if (!(o instanceof Node)) {
			throw new IllegalArgumentException();
		}

		try {
			// A new Unmarshaller is made per call, because JAXB unmarshallers are not thread-safe
			// while the shared context is.
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			unmarshaller.setSchema(schema);
			GetCapabilitiesRequestV200 result = (GetCapabilitiesRequestV200) unmarshaller.unmarshal((Node) o);
			// Runs after schema validation, so it sees a fully bound bean. Anything it throws
			// propagates unchanged.
			result.validate();
			return result;
		} catch (JAXBException e) {
			// Schema and binding errors raised by unmarshal surface here as a JAXBException and
			// are mapped to an OWSException.
			throw ExceptionHandler.generateException(e);
		}
	}

}
