/*
 * Turns a DOM node carrying a GetRecords request into a GetRecordsRequestV202 bean. The class's
 * static setup builds one schema from the bundled XSD and one JAXB context that knows both the
 * request class and Constraint. getRequest binds the node with that schema switched on, so invalid
 * input fails during unmarshalling. JAXB errors are logged and then rethrown as OWS exceptions
 * from ExceptionHandler.
 */
package oracle.spatial.csw202.protocol.xml;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.beans.getRecords.Constraint;
import oracle.spatial.csw202.beans.getRecords.GetRecordsRequestV202;
import oracle.spatial.csw202.protocol.OperationParser;
import oracle.spatial.ows.exception.OWSException;

import org.w3c.dom.Node;

public class XMLGetRecordsV202 implements OperationParser {
    private static Logger logger =
        Logger.getLogger(XMLGetRecordsV202.class.getName());
    /**
     * This has to run before the schema field is reached; schema has no initializer, so the
     * assignment made inside initJaxbContext is kept.
     */
    private static JAXBContext jaxbContext = initJaxbContext();
    private static Schema schema;

    private static JAXBContext initJaxbContext() {
        JAXBContext jaxbContext = null;
        try {
            SchemaFactory sf =
                SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            schema =
                    sf.newSchema(GetRecordsRequestV202.class.getResource("getRecordsSchema1.xsd"));
            // Listing Constraint here registers its mappings in the same context as the request
            // class.
            jaxbContext =
                    JAXBContext.newInstance(GetRecordsRequestV202.class,
              Constraint.class);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error creating jaxbContext",
                          e);
        }

        return jaxbContext;
    }

    @Override
    public CSWRequest getRequest(Object src) throws OWSException {
        // Null or non-Node input raises an unchecked exception instead of an OWSException.
        if (!(src instanceof Node)) {
            throw new IllegalArgumentException();
        }
        try {
            // A fresh unmarshaller is made on each call because instances are not safe to share
            // across threads.
            Unmarshaller um = jaxbContext.createUnmarshaller();
            um.setSchema(schema);
            return (GetRecordsRequestV202)um.unmarshal((Node)src);
        } catch (JAXBException e) {
            // The full cause is logged here before it is reduced to an OWS exception for the
            // client.
            logger.log(Level.SEVERE, "unmarshaller error", e);
            throw ExceptionHandler.generateException(e);
        }
    }

}
