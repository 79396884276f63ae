/*
 * Reads a DescribeCoverage request from XML. When the class loads, it compiles the schema file
 * found beside the request bean and builds one JAXB context, both kept in static fields.
 * getRequest then unmarshals a DOM node into a DescribeCoverageRequestV200, validated against that
 * schema.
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
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageRequestV200;
import oracle.spatial.wcs.protocol.OperationParser;

import org.w3c.dom.Node;

public class XMLDescribeCoverageV200 implements OperationParser {
	private static Logger logger = Logger.getLogger(XMLDescribeCoverageV200.class.getName());
	private static JAXBContext jaxbContext;
	private static Schema schema;
	
	static {
		jaxbContext = initJaxbContext();
	}
	
	/**
	 * Schema and context are built in one try block. A failure is logged at SEVERE and leaves the
	 * context null, and nothing tries again.
	 */
	private static JAXBContext initJaxbContext() {
		JAXBContext result = null;
		try {
			// Schema
			SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			// The resource name is resolved relative to the request bean's package.
			schema = schemaFactory.newSchema(DescribeCoverageRequestV200.class.getResource("describeCoverageSchema1.xsd"));
			
			// JAXB Context
			result = JAXBContext.newInstance(DescribeCoverageRequestV200.class);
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
			// Only the context is shared between calls. A JAXB Unmarshaller is not thread-safe, so
			// each call creates its own.
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			unmarshaller.setSchema(schema);
			
			return (DescribeCoverageRequestV200) unmarshaller.unmarshal((Node) o);
		} catch (JAXBException e) {
			// JAXB errors, including schema validation failures raised during unmarshal, are
			// converted into an OWSException.
			throw ExceptionHandler.generateException(e);
		}
	}

}
