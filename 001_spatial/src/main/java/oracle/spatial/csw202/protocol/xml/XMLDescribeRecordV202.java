/*
 * Turns a DOM node carrying a DescribeRecord request into a DescribeRecordRequestV202 bean. The
 * class's static setup loads the bundled XSD and builds one JAXB context that all calls share.
 * getRequest makes a fresh unmarshaller each time and attaches that schema so the input is
 * validated while it is bound. JAXB errors leave as OWS exceptions built by ExceptionHandler.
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
import oracle.spatial.csw202.beans.describeRecord.DescribeRecordRequestV202;
import oracle.spatial.csw202.protocol.OperationParser;
import oracle.spatial.ows.exception.OWSException;

import org.w3c.dom.Node;

public class XMLDescribeRecordV202 implements OperationParser
{
  private static Logger logger = Logger.getLogger(XMLDescribeRecordV202.class.getName());
  /**
   * This runs before the schema field below is reached, and because schema has no initializer of
   * its own, the value initJaxbContext stores in it survives; giving schema an initializer would
   * overwrite it.
   */
  private static JAXBContext jaxbContext = initJaxbContext();
  private static Schema schema;

  private static JAXBContext initJaxbContext()
  {
    JAXBContext jaxbContext = null;
    try
    {
      SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      schema = sf.newSchema(DescribeRecordRequestV202.class.getResource("describeRecordSchema1.xsd"));
      jaxbContext = JAXBContext.newInstance(DescribeRecordRequestV202.class);
    }
    catch( Exception e )
    {
      // Failures are only logged, so the method returns null.
      logger.severe("Error creating jaxbContext: " + e.getMessage());
    }

    return jaxbContext;
  }

  public CSWRequest getRequest(Object src) throws OWSException
  {
    // Anything that is not a DOM node, including null, gets an unchecked exception rather than an
    // OWSException.
    if (!(src instanceof Node))
    {
      throw new IllegalArgumentException();
    }
    try
    {
      // The context is shared, but an Unmarshaller is not thread-safe, so each call builds its
      // own.
      Unmarshaller um = jaxbContext.createUnmarshaller();
      um.setSchema(schema);
      return (DescribeRecordRequestV202)um.unmarshal((Node)src);
    }
    catch( JAXBException e )
    {
      throw ExceptionHandler.generateException(e);
    }
  }

}
