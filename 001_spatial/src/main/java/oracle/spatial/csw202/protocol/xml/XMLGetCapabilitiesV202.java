/*
 * Turns a DOM node carrying a GetCapabilities request into a GetCapabilitiesRequestV202 bean. The
 * class's static setup loads the bundled XSD and builds one shared JAXB context. getRequest binds
 * the node with schema validation switched on, then runs the bean's own validate() check. JAXB
 * errors are turned into OWS exceptions.
 */
package oracle.spatial.csw202.protocol.xml;

import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesRequestV202;
import oracle.spatial.csw202.protocol.OperationParser;
import oracle.spatial.ows.exception.OWSException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLGetCapabilitiesV202 implements OperationParser
{
  private static Logger logger = Logger.getLogger(XMLGetCapabilitiesV202.class.getName());
  /**
   * This must stay above the schema field, which has no initializer, so the schema stored during
   * initJaxbContext is not reset.
   */
  private static JAXBContext jaxbContext = initJaxbContext();
  private static Schema schema;
  
  private static JAXBContext initJaxbContext() {
    JAXBContext jaxbContext = null;
    try {
      SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      schema = sf.newSchema(GetCapabilitiesRequestV202.class.getResource("getCapabilities.xsd"));
      jaxbContext = JAXBContext.newInstance(GetCapabilitiesRequestV202.class);
    }
    catch( JAXBException e ) {
      logger.severe(e.toString());
    }
    catch( SAXException e ) {
      logger.severe(e.toString());
    }
    return jaxbContext;
  }

  public CSWRequest getRequest( Object src ) throws OWSException
  {
    // A non-Node argument, null included, is rejected with an unchecked exception.
    if (!(src instanceof Node))
    {
      throw new IllegalArgumentException();
    }
    try
    {
      // A new unmarshaller is made on each call because one instance is not safe to share between
      // threads.
      Unmarshaller um = jaxbContext.createUnmarshaller();
      um.setSchema(schema);
      GetCapabilitiesRequestV202 req = (GetCapabilitiesRequestV202)um.unmarshal((Node)src);
      // This runs only after the schema check has passed, so validate() sees well-formed,
      // schema-conforming content.
      req.validate();
      return req;
    }
    catch( JAXBException e )
    {
      throw ExceptionHandler.generateException(e);
    }
  }
}
