/*
 * Reads a GetCoverage request from XML. When the class loads, it compiles the bundled schema and a
 * JAXB context, both kept in static fields. The context is given the request class together with
 * its nested extension types: encoding options, CRS, range subset, scaling, interpolation,
 * creation option and response compression. getRequest unmarshals a DOM node against the schema
 * into a GetCoverageRequestV200. Unlike the KVP parser, which builds these extension nodes by hand
 * from keys, here JAXB binds them straight from the XML elements.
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
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200;
import oracle.spatial.wcs.protocol.OperationParser;

import org.w3c.dom.Node;

public class XMLGetCoverageV200 implements OperationParser {
	private static Logger logger = Logger.getLogger(XMLGetCoverageV200.class.getName());
	private static JAXBContext jaxbContext;
	private static Schema schema;
	
	static {
		jaxbContext = initJaxbContext();
	}
	
	/**
	 * Every nested type listed in newInstance is made known to the context, so matching extension
	 * elements can bind to those classes. A new extension class must be added to that list as well
	 * as to the schema.
	 */
	private static JAXBContext initJaxbContext() {
		JAXBContext result = null;
		// If schema compilation or context creation fails, the error is only logged at SEVERE and
		// jaxbContext remains null.
		try {
			// Schema
			SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			// The schema is looked up next to the request bean class.
			schema = schemaFactory.newSchema(GetCoverageRequestV200.class.getResource("getCoverage.xsd"));
			
		  	// JAXB Context
			result = JAXBContext.newInstance(
				GetCoverageRequestV200.class,
					GetCoverageRequestV200.Compression.class, GetCoverageRequestV200.JPEGQuality.class, GetCoverageRequestV200.Predictor.class, GetCoverageRequestV200.Interleave.class, GetCoverageRequestV200.Tiling.class, GetCoverageRequestV200.Tileheight.class, GetCoverageRequestV200.Tilewidth.class, GetCoverageRequestV200.OutputCrs.class, GetCoverageRequestV200.SubsettingCrs.class,					
					GetCoverageRequestV200.RangeSubset.class, GetCoverageRequestV200.RangeItem.class, GetCoverageRequestV200.RangeInterval.class, GetCoverageRequestV200.RangeComponent.class,					
					GetCoverageRequestV200.ScaleByFactor.class, 
					GetCoverageRequestV200.ScaleAxesByFactor.class, GetCoverageRequestV200.ScaleAxis.class, GetCoverageRequestV200.ScaleToSize.class, GetCoverageRequestV200.TargetAxisSize.class, GetCoverageRequestV200.ScaleToExtent.class, GetCoverageRequestV200.TargetAxisExtent.class,
					GetCoverageRequestV200.Interpolation.class,					
					GetCoverageRequestV200.CreationOption.class, GetCoverageRequestV200.CompressResponseFile.class
			);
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
			// Each call builds its own Unmarshaller from the shared context, since unmarshallers
			// must not be shared between threads.
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			unmarshaller.setSchema(schema);
			
			// With the schema set, an invalid document stops the unmarshal with a JAXBException
			// instead of yielding a partial bean.
			return (GetCoverageRequestV200)unmarshaller.unmarshal((Node) o);
		} catch (JAXBException e) {
			// The JAXB failure is converted into an OWSException for the caller.
			throw ExceptionHandler.generateException(e);
		}
	}

}
