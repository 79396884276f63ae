package oracle.spatial.csw202.process.describeRecord;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.csw202.Config;
import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.beans.describeRecord.DescribeRecordRequestV202;
import oracle.spatial.csw202.dao.CSWMetadata;
import oracle.spatial.csw202.process.Processor;
import oracle.spatial.csw202.servlet.CSWResponseInterface;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ws.common.Util;

public class DescribeRecordProcessorV202 implements Processor {

	private static Logger logger = Logger.getLogger(DescribeRecordProcessorV202.class.getName());

	private static final String TYPENAME = "csw:TypeName";

	private static final String XML_CONTENT_TYPE = "application/xml";

	private static final String SCHEMA_LANGUAGE_VALUE = "XMLSCHEMA";

    private static final String SCHEMA_LANGUAGE_VALUE2 = "http://www.w3.org/XMLSchema";

    private static final String SCHEMA_LANGUAGE_VALUE3 = "http://www.w3.org/XML/Schema";

	private static final String INVALID_SCHEMA_LANGUAGE_VALUE = "schemaLanguage";

	private static final String OUTPUT_FORMAT_VALUE = "application/xml";

	private static final String INVALID_OUTPUT_FORMAT_VALUE = "outputFormat";

	//Singleton
	private static final DescribeRecordProcessorV202 instance = generateInstance();

	private static DescribeRecordProcessorV202 generateInstance(){
		return new DescribeRecordProcessorV202();
	}

	public static DescribeRecordProcessorV202 getInstance(){
		return instance;
	}

	private DescribeRecordProcessorV202(){

	}

	/**
	 * The dataflow in processing a DescribeRecord request is as follows:
	 * 1. set the response ContentType to "application/xml";
	 * 2. validate request parameters;
	 * 3. get the schema for each typeName;
	 * 4. write the root element DescribeRecordResponse containing all SchemaComponent elements to the response
	 */
	public void process(CSWRequest cswr, CSWResponseInterface cswri) throws OWSException {
		String[] schema = null;
		DescribeRecordRequestV202 describerecordRequest= (DescribeRecordRequestV202)cswr;
		//set the ContentType before write anything to HTTPServletResponse
		cswri.setContentType(XML_CONTENT_TYPE);//no character set
		String typeName = null;
		//parameters not used in Describe Record operation
		Object resourceType = null;
		Object startPosition = null;
		Object maxRecord = null;
		//validate Request Parameters
		//outputFormat parameter
		String outputFormat = describerecordRequest.getOutputFormat();
		// A null outputFormat is accepted; any other value must match "application/xml" ignoring
		// case.
		if (outputFormat!=null &&
			!XML_CONTENT_TYPE.equalsIgnoreCase(outputFormat))
			throw ExceptionHandler.getOWSException("If present this parameter shall contain a MIME type identifier of fixed value \"application/xml\"",
					ExceptionHandler.Exception.InvalidParameterValue,
					INVALID_OUTPUT_FORMAT_VALUE);
		//schemaLanguage parameter
		String schemaLanguage = describerecordRequest.getSchemaLanguage();
		// Three spellings of the schema language are accepted, all compared ignoring case; null is
		// accepted too.
		if (schemaLanguage!=null &&
			!(SCHEMA_LANGUAGE_VALUE.equalsIgnoreCase(schemaLanguage))	&&
		    !(SCHEMA_LANGUAGE_VALUE2.equalsIgnoreCase(schemaLanguage)) &&
		    !(SCHEMA_LANGUAGE_VALUE3.equalsIgnoreCase(schemaLanguage)))
			throw ExceptionHandler.getOWSException("If present this parameter shall be XMLSCHEMA",
					ExceptionHandler.Exception.InvalidParameterValue,
					INVALID_SCHEMA_LANGUAGE_VALUE);
		//For property of the profile of the database
		Config.Profile profile=CSWMetadata.getProfile();
		String targetNS = profile.getTargetNS();
		//validation of typeName
		String[] typeNames = describerecordRequest.getTypeNameArray();
		// A missing or empty typeName list means every record type described in the database is
		// returned.
		if (typeNames == null || typeNames.length == 0) {
			//get schema of its subjects from a instance of the contents in the database
			schema = getXSDSchemas(null, targetNS);
		} else {
			// Each pass overwrites schema, so only the result for the last typeName reaches the
			// writer, and typeName in the log below holds only that last name.
			for (int i = 0; i < typeNames.length; i++) {
				typeName = typeNames[i];
				//get schema of its subjects from a instance of the contents in the database
			    schema = getXSDSchemas(typeName, targetNS);
			   }
		}

		String NAMESPACE=describerecordRequest.getNAMESPACE();
		logger.log(Level.FINEST, "Parameters in the CSW Describerecord Request are: \nTypeName Parameter:{0}\n" +
		"NAMESPACE Parameter:{1}\noutputFormat Parameter:{2}\nschemaLanguage Parameter:{3}\n" +
		"TypeNameDB in the Database is:{4}\nThe targetNamespace is:{5}",new Object[]{typeName,NAMESPACE,outputFormat,schemaLanguage,profile,targetNS});
		//Write the root element DescribeRecordResponse and all SchemaComponent element
		try {
			RecordTypeXSDWriter rtxs = new RecordTypeXSDWriter();
			//for the ISO19139 profile the parent schema location is passed along
			rtxs.writeXSD(schema, targetNS,
					profile==Config.Profile.ISO19139?
							"http://www.isotc211.org/2005/gmd/gmd.xsd" : null, cswri);
		} catch (Exception e) {
			// Any failure while writing, including stream errors, is turned into an OWSException
			// for the caller.
			throw ExceptionHandler.generateException(e);
		}
	}

	/**
	 * Returns the schema strings for one typeName, or for all types when typeName is null; the
	 * result may be null.
	 */
	private static String[] getXSDSchemas(String typeName, String targetNS) throws OWSException {
		String[] subSchema = null;
		boolean isQualifiedTypeName = false;
		boolean isRecognizedTypeName = false;
		Config.Profile profile = CSWMetadata.getProfile();
		if (typeName == null) {
			subSchema = CSWMetadata.describeRecordTypes();
		} else {
		    //determine whether this typeName is qualified or not
		    if (typeName.indexOf(":") > -1 && !Util.isEmpty(targetNS)) {
		    	//the typeName provided in the request
		    	profile = Config.Profile.getProfile(typeName);
			    // A name counts as qualified only if it contains a colon, the target namespace is
			    // not empty, and it maps to a known profile.
			    if (profile!=null) {
			    	isQualifiedTypeName = true;
			    }
		    }
		    if (isQualifiedTypeName) {
				logger.finest("TypeName has Qualified Name");
			} else {
				logger.finest("TypeName does not have Qualified Name");
			}
		    //determine whether this typeName can be found in the typeNameDB
		    if (profile!=null) {
		    	isRecognizedTypeName = true;
		    }
		    if (isRecognizedTypeName) {
		    	logger.finest("TypeName matches the one published in the database");
			} else {
				logger.finest("TypeName does not match the one published in the database");
			}
            if ((isQualifiedTypeName) && (isRecognizedTypeName)) {
	  		    subSchema = CSWMetadata.describeRecordTypes();
	  	    }
		    //if the typeName is qualified but not the one published in the database:
		    //namespace is not available
		    else if ((isQualifiedTypeName) && (!isRecognizedTypeName)) {
		    	subSchema = null;
		     }
		    //if the typeName is non-qualified, then the name is not recognized
		    else if(!isQualifiedTypeName) {
		    	throw ExceptionHandler.getOWSException(ExceptionHandler.Exception.InvalidParameterValue,
		    			TYPENAME);
		      }
         }
		return subSchema;
	}
}
