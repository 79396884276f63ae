/*
 * Turns a DOM node carrying a GetRecordById request into a GetRecordByIdRequestV202 bean. The
 * class's static setup builds the validation schema and the JAXB context once and keeps both in
 * static fields. Each getRequest call creates its own unmarshaller, validates the node against the
 * schema while binding it, and passes JAXB failures to ExceptionHandler so they come out as OWS
 * exceptions.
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
import oracle.spatial.csw202.beans.getRecordById.GetRecordByIdRequestV202;
import oracle.spatial.csw202.protocol.OperationParser;
import oracle.spatial.ows.exception.OWSException;

import org.w3c.dom.Node;

public class XMLGetRecordByIdV202 implements OperationParser {
    private static Logger logger =
        Logger.getLogger(XMLGetRecordByIdV202.class.getName());
    /**
     * Relies on declaration order: logger is already set when this runs, and schema, having no
     * initializer, keeps the value assigned inside initJaxbContext.
     */
    private static JAXBContext jaxbContext = initJaxbContext();
    private static Schema schema;

    private static JAXBContext initJaxbContext() {
        JAXBContext jaxbContext = null;
        try {
            SchemaFactory sf =
                SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            schema =
                    sf.newSchema(GetRecordByIdRequestV202.class.getResource("getRecordByIdSchema1.xsd"));
            jaxbContext =
                    JAXBContext.newInstance(GetRecordByIdRequestV202.class);
        } catch (Exception e) {
            logger.log(Level.SEVERE,
                          "Error creating jaxbContext", e);
        }

        return jaxbContext;
    }

    @Override
    public CSWRequest getRequest(Object src) throws OWSException {
        // Null and non-Node input are refused with an unchecked exception, not an OWSException.
        if (!(src instanceof Node)) {
            throw new IllegalArgumentException();
        }
        try {
            // The JAXB context is thread-safe and shared, while an unmarshaller is not, so one is
            // built per request.
            Unmarshaller um = jaxbContext.createUnmarshaller();
            um.setSchema(schema);
            return (GetRecordByIdRequestV202)um.unmarshal((Node)src);
        } catch (JAXBException e) {
            throw ExceptionHandler.generateException(e);
        }
    }

}
