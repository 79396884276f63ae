/*
 * Answers a CSW 2.0.2 GetCapabilities request by assembling a capabilities response bean and
 * streaming it as XML. A static initializer builds fallback service provider and identification
 * beans, plus the parameter and constraint lists advertised for each operation. process() fills
 * only the sections the request names, preferring values from Config and falling back to those
 * defaults. The operations metadata is rebuilt on each request from the response's service URL and
 * the current metadata profile, while the filter capabilities are built on first use and then kept
 * in a static field. The class is a singleton reached through getInstance().
 */
package oracle.spatial.csw202.process.getCapabilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import oracle.spatial.csw202.Config;
import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.beans.getCapabilities.FilterCapabilities;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesRequestV202;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesRequestV202.SectionEnum;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.CodeType;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.DomainType;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.KeywordsType;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.LanguageStringType;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.Operation.DCP;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.RequestMethodType;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.ServiceIdentification;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.ServiceProvider;
import oracle.spatial.csw202.dao.CSWMetadata;
import oracle.spatial.csw202.process.Processor;
import oracle.spatial.csw202.servlet.CSWResponseInterface;
import oracle.spatial.csw202.util.Constants;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.ows.exception.OWSException;

/**
 * This class is responsible for processing internally the GetCapabilities
 * request, retrieving the required information and generating the according
 * response.
 * 
 * @see Processor
 * 
 */
public class GetCapabilitiesProcessorV202 implements Processor {

    /**
     * Used only for the single info message in the static block.
     */
    private static Logger logger = Logger
            .getLogger(GetCapabilitiesProcessorV202.class.getName());

    /**
     * Fallback returned by process() when Config.getServiceProvider() yields null; built once in
     * the static block, and the same object goes into every such response.
     */
    private static GetCapabilitiesResponseV202.ServiceProvider defaultServiceProvider;

    /**
     * Fallback used when Config.getServiceIdentification() yields null; type and version come from
     * the constructor, and the remaining fields come from fillServiceIdentification.
     */
    private static GetCapabilitiesResponseV202.ServiceIdentification defaultServiceIdentification;

    /**
     * Null until the first process() call builds it; from then on every response carries this same
     * object.
     */
    private static FilterCapabilities filterCapabilities;

    /**
     * Initialized before the static block runs, which works only because the private constructor
     * reads none of the static fields that block fills.
     */
    private final static GetCapabilitiesProcessorV202 instance = generateInstance();

    /**
     * Request parameters shared by all operations, each with one allowed value: service is CSW and
     * version is 2.0.2.
     */
    private static final List<DomainType> parameters;

    /**
     * Base OperationsMetadata constraints: a default of 10 records, XML and SOAP post encodings,
     * and XPath queryables allowed.
     */
    private static final List<DomainType> constraints;

    /**
     * The base constraints plus an IsoProfiles entry; process() picks this list only when the
     * metadata profile is ISO19139.
     */
    private static final List<DomainType> isoConstraints;

    /**
     * The GetCapabilities, GetDomain and GetRecordById lists are passed out unchanged, while the
     * DescribeRecord and GetRecords lists are copied in getOperation and extended there.
     */
    private static List<DomainType> getCapParameters;

    private static List<DomainType> descRecordParameters;

    private static List<DomainType> getDomParameters;

    private static List<DomainType> getRecordParameters;

    private static List<DomainType> getRecIdParameters;

    static {
        logger.info("Default ServiceIdentification gets created.");
        // The contact bean is built bottom-up: telephone, address and online resource go into a
        // ContactType, which then goes into the responsible party set as the service contact.
        defaultServiceProvider = new ServiceProvider();

        /*
         * Create a sample ServiceProvider with required fields. You are
         * required to edit this!
         */
        defaultServiceProvider.setProviderName("Spatial Catalog Provider");
        defaultServiceProvider.setProviderSite(new ServiceProvider.OnlineResourceType(
                "http://www.provider.example/"));
        // l1 and l2 are the two list arguments of TelephoneType, in that order, each with one
        // entry.
        List<String> l1 = new ArrayList<String>();
        List<String> l2 = new ArrayList<String>();
        l1.add("+5-555-555-5555");
        l2.add("+5-555-555-5555");
        ServiceProvider.ResponsiblePartySubsetType.ContactType.TelephoneType t = new ServiceProvider.ResponsiblePartySubsetType.ContactType.TelephoneType(
                l1, l2);
        List<String> l3 = new ArrayList<String>();
        l3.add("Sample Street");
        String city = "Sample City";
        String state = "ST";
        String zip = "00000";
        String country = "USA";
        List<String> l4 = new ArrayList<String>();
        l4.add("John.Doe@provider.example");
        ServiceProvider.ResponsiblePartySubsetType.ContactType.AddressType a = new ServiceProvider.ResponsiblePartySubsetType.ContactType.AddressType(
                l3, city, state, zip, country, l4);
        ServiceProvider.OnlineResourceType r = new ServiceProvider.OnlineResourceType(
                "mailto:John.Doe@provider.example");
        ServiceProvider.ResponsiblePartySubsetType.ContactType c = new ServiceProvider.ResponsiblePartySubsetType.ContactType(
                t, a, r, "ALL", "NONE");
        CodeType r1 = new CodeType("Senior Director");
        defaultServiceProvider.setServiceContact(new ServiceProvider.ResponsiblePartySubsetType(
                "John Doe", "Senior Director of Software Development", c, r1));

        // fillServiceIdentification completes this bean in place, so it must run before the bean
        // is first served.
        defaultServiceIdentification = new ServiceIdentification(new CodeType(
                "OGC CSW"),
                new String[] { "2.0.2" });
        fillServiceIdentification(defaultServiceIdentification);

        // Arrays.asList returns fixed-size lists, so add() on them throws; wherever an entry must
        // be added, the code copies the list first, as isoConstraints and getOperation do.
        parameters = Arrays
                .asList(new DomainType[] {
                        new DomainType("service",
                                new String[] { "CSW" }),
                        new DomainType(
                                "version",
                                new String[] { "2.0.2" }) });
        constraints = Arrays
                .asList(new DomainType[] {
                        new DomainType("MaxRecordDefault",
                                new String[] { "10" }),
                        new DomainType("PostEncoding", new String[] { "XML",
                                "SOAP" }),
                        new DomainType("XPathQueryables",
                                new String[] { "allowed" }) });
        // Copied into an ArrayList so the add below succeeds and the shared constraints list used
        // for other profiles stays unchanged.
        isoConstraints = new ArrayList<>(constraints);
        isoConstraints.add(new DomainType("IsoProfiles",
                new String[] { "http://www.isotc211.org/2005/gmd" }));

        // Advertises the four section names a client may request; singletonList makes this list
        // immutable.
        getCapParameters = Collections.singletonList(new DomainType("sections",
                new String[] { "Filter_Capabilities", "OperationsMetadata",
                        "ServiceIdentification", "ServiceProvider" }));
        descRecordParameters = Arrays
                .asList(new DomainType[] {
                        new DomainType("outputFormat",
                                new String[] { "application/xml" }),
                        new DomainType("schemaLanguage",
                                new String[] { "http://www.w3.org/XML/Schema" }) });
        // GetDomain advertises ten ParameterName values, each written as the operation name, a
        // dot, and the parameter name.
        getDomParameters = Arrays
                .asList(new DomainType[] { new DomainType(
                        "ParameterName",
                        new String[] { "GetRecords.resultType",
                                "GetRecords.outputFormat",
                                "GetRecords.outputRecType",
                                "GetRecords.typeNames",
                                "GetRecords.ElementSetName",
                                "GetRecords.ElementName",
                                "GetRecords.CONSTRAINTLANGUAGE",
                                "GetRecordById.ElementSetName",
                                "DescribeRecord.typeName",
                                "DescribeRecord.schemaLanguage" }) });
        // GetRecords allows the hits, results and validate result types and the brief, summary and
        // full element sets; getOperation puts a typeNames entry in front of these on each
        // request.
        getRecordParameters = Arrays
                .asList(new DomainType[] {
                        new DomainType("outputFormat",
                                new String[] { "application/xml" }),
                        new DomainType("outputSchema",
                                new String[] { "http://www.opengis.net/cat/csw/2.0.2" }),
                        new DomainType("resultType", new String[] { "hits",
                                "results", "validate" }),
                        new DomainType("ElementSetName", new String[] {
                                "brief",
                                "summary",
                                "full" }),
                        new DomainType(
                                "CONSTRAINTLANGUAGE",
                                new String[] { "filter" }) });
        // Offers the same element sets, output schema and output format as GetRecords, in a
        // different order.
        getRecIdParameters = Arrays
                .asList(new DomainType[] {
                        new DomainType("ElementSetName", new String[] {
                                "brief",
                                "summary",
                                "full" }),
                        new DomainType("outputSchema",
                                new String[] { "http://www.opengis.net/cat/csw/2.0.2" }),
                        new DomainType("outputFormat",
                                new String[] { "application/xml" }) });

    }

    private static GetCapabilitiesProcessorV202 generateInstance() {
        return new GetCapabilitiesProcessorV202();
    }

    /**
     * Returns the sole instance of this class.
     * 
     * @return the instance of {@link GetCapabilitiesProcessorV202}.
     */
    public static GetCapabilitiesProcessorV202 getInstance() {
        return instance;
    }

    /**
     * Private, so the only instance is the one exposed by getInstance().
     */
    private GetCapabilitiesProcessorV202() {
    }

    /**
     * Sets title, abstract, keywords, fees and access constraints on the given bean, replacing
     * whatever those fields held before.
     */
    private static void fillServiceIdentification(
            ServiceIdentification serviceIdentification) {
        serviceIdentification.setTitle(new LanguageStringType(
                "Catalog Service for the Web"));
        serviceIdentification.setAbstract(new LanguageStringType[] { new LanguageStringType(
                "Catalag Service for the Web maintained by Provider") });
        // The four keywords are grouped into a single KeywordsType.
        List<LanguageStringType> l = new ArrayList<LanguageStringType>();
        l.add(new LanguageStringType("CSW202"));
        l.add(new LanguageStringType("Provider"));
        l.add(new LanguageStringType("geospatial"));
        l.add(new LanguageStringType("catalogue"));
        serviceIdentification
                .setKeywords(new KeywordsType[] { new KeywordsType(l) });
        serviceIdentification.setFees("NONE");
        serviceIdentification.setAccessConstraints("NONE");
    }

    /**
     * Performs retrieval of capabilities and generates response.
     * 
     * @param req
     *            {@link GetCapabilitiesRequestV202
     *            } needed to generate response.
     * @param resp
     *            {@link CSWResponseInterface} needed to write response.
     * @throws OWSException
     *             propagated from any internal step in processing.
     */
    @Override
    public void process(CSWRequest req, CSWResponseInterface resp)
            throws OWSException {
        // The content type is set before the XML writer is fetched and before anything is written.
        resp.setContentType("text/xml");
        // Starts with no sections; each of the three blocks below fills its section only when the
        // section set names it.
        GetCapabilitiesResponseV202 gr = new GetCapabilitiesResponseV202(
                "2.0.2");
        // The caller must pass a GetCapabilitiesRequestV202; any other CSWRequest fails here with
        // a ClassCastException.
        Set<SectionEnum> sections = ((GetCapabilitiesRequestV202) req)
                .getSectionSet();
        ServiceIdentification servId;
        ServiceProvider servProv;
        // Expands All into every enum value, so the checks below need only test individual
        // sections. For example, a set holding only All passes all three checks.
        if (sections.contains(SectionEnum.All)) {
            sections.addAll(Arrays.asList(SectionEnum.values()));
        }
        // A non-null identification from Config takes precedence over the built-in default.
        if (sections.contains(SectionEnum.ServiceIdentification)) {
            servId = Config.getServiceIdentification();
            if (servId == null)
                servId = defaultServiceIdentification;
            gr.setServiceIdentification(servId);
        }
        if (sections.contains(SectionEnum.ServiceProvider)) {
            servProv = Config.getServiceProvider();
            if (servProv == null) {
                servProv = defaultServiceProvider;
            }
            gr.setServiceProvider(servProv);
        }
        // The constraint list depends on the profile: ISO19139 gets the IsoProfiles entry, and any
        // other profile gets the base list. The last constructor argument is null.
        if (sections.contains(SectionEnum.OperationsMetadata)) {
            gr.setOperationsMetadata(new GetCapabilitiesResponseV202.OperationsMetadata(
                    getOperation(resp.getServiceURL()),
                    parameters,
                    CSWMetadata.getProfile() == Config.Profile.ISO19139 ? isoConstraints
                            : constraints, null));
        }
        // Filter capabilities are built once and then reused
        if (filterCapabilities == null) {
            // This block runs only while the cached value is null. It advertises five geometry
            // operands and BBOX as the only spatial operator, whose first constructor argument is
            // null.
            List<QName> geometryOperand = new ArrayList<QName>();
            geometryOperand.add(Constants.Envelope);
            geometryOperand.add(Constants.Point);
            geometryOperand.add(Constants.LineString);
            geometryOperand.add(Constants.Polygon);
            geometryOperand.add(Constants.Solid);
            FilterCapabilities.GeometryOperandsType geometryOperands = new FilterCapabilities.GeometryOperandsType(
                    geometryOperand);
            List<FilterCapabilities.SpatialOperatorType> spatialOperator = new ArrayList<FilterCapabilities.SpatialOperatorType>();
            spatialOperator.add(new FilterCapabilities.SpatialOperatorType(null,
                    FilterCapabilities.SpatialOperatorNameType.BBOX));
            FilterCapabilities.SpatialOperatorsType spatialOperators = new FilterCapabilities.SpatialOperatorsType(
                    spatialOperator);
            FilterCapabilities.SpatialCapabilitiesType spatial_Capabilities = new FilterCapabilities.SpatialCapabilitiesType(
                    geometryOperands, spatialOperators);
            // Logical operators are created with no arguments and carry no list.
            FilterCapabilities.LogicalOperators logicalOperators = new FilterCapabilities.LogicalOperators();
            // Eight comparison operators, including LIKE and the null check.
            List<FilterCapabilities.ComparisonOperatorType> cl = new ArrayList<FilterCapabilities.ComparisonOperatorType>();
            cl.add(FilterCapabilities.ComparisonOperatorType.EQUAL_TO);
            cl.add(FilterCapabilities.ComparisonOperatorType.GREATER_THAN);
            cl.add(FilterCapabilities.ComparisonOperatorType.GREATER_THAN_EQUAL_TO);
            cl.add(FilterCapabilities.ComparisonOperatorType.LESS_THAN);
            cl.add(FilterCapabilities.ComparisonOperatorType.LESS_THAN_EQUAL_TO);
            cl.add(FilterCapabilities.ComparisonOperatorType.LIKE);
            cl.add(FilterCapabilities.ComparisonOperatorType.NOT_EQUAL_TO);
            cl.add(FilterCapabilities.ComparisonOperatorType.NULL_CHECK);
            FilterCapabilities.ComparisonOperatorsType comparisonOperators = new FilterCapabilities.ComparisonOperatorsType(
                    cl);
            // The arithmetic capabilities combine SimpleArithmetic with a functions element naming
            // ADD, DIV, MUL and SUB, each created with the string "1".
            List<FilterCapabilities.ArithmeticOperatorType> al = new ArrayList<FilterCapabilities.ArithmeticOperatorType>();
            al.add(new FilterCapabilities.SimpleArithmetic());
            List<FilterCapabilities.FunctionNameType> fl = new ArrayList<FilterCapabilities.FunctionNameType>();
            fl.add(new FilterCapabilities.FunctionNameType("ADD", "1"));
            fl.add(new FilterCapabilities.FunctionNameType("DIV", "1"));
            fl.add(new FilterCapabilities.FunctionNameType("MUL", "1"));
            fl.add(new FilterCapabilities.FunctionNameType("SUB", "1"));
            FilterCapabilities.FunctionNamesType fNames = new FilterCapabilities.FunctionNamesType(
                    fl);
            al.add(new FilterCapabilities.FunctionsType(fNames));
            FilterCapabilities.ArithmeticOperatorsType arithmeticOperators = new FilterCapabilities.ArithmeticOperatorsType(
                    al);
            FilterCapabilities.ScalarCapabilitiesType scalar_capabilities = new FilterCapabilities.ScalarCapabilitiesType(
                    logicalOperators, comparisonOperators, arithmeticOperators);
            // An untyped list, because it holds two different element types, EID and FID.
            List idl = new ArrayList();
            FilterCapabilities.EID eid = new FilterCapabilities.EID();
            FilterCapabilities.FID fid = new FilterCapabilities.FID();
            idl.add(eid);
            idl.add(fid);
            FilterCapabilities.IdCapabilitiesType idCapabilities = new FilterCapabilities.IdCapabilitiesType(
                    idl);
            // The field is assigned only after every part is complete, and later calls then skip
            // the whole block.
            filterCapabilities = new FilterCapabilities(spatial_Capabilities,
                    scalar_capabilities, idCapabilities);
        }
        // Set on every response whatever sections were requested, unlike the three sections above.
        gr.setFilterCapabilities(filterCapabilities);

        // writeResponse serializes the whole bean through the stream writer supplied by resp.
        try {
            Util.writeResponse(gr, resp.getXMLStreamWriter());
        } finally {
            // The writer is closed even when writing throws. An XMLStreamException from close is
            // dropped, so it never replaces an OWSException from writeResponse, and a failed close
            // after a successful write goes unreported.
            try {
                resp.closeWriter();
            } catch (XMLStreamException e) {
                // Do nothing
            }
        }
    }

    /**
     * Builds the five Operation entries for OperationsMetadata. It runs on each call because the
     * endpoint URL comes from the current response and the type names come from the current
     * profile.
     */
    private static GetCapabilitiesResponseV202.Operation[] getOperation(
            String serviceUrl) {

        // A single DCP is shared by all five operations and advertises serviceUrl for both GET and
        // POST. Neither request method gets a second argument.
        DCP d = new DCP();
        d.HTTP.setGet(new RequestMethodType[] { new RequestMethodType(
                serviceUrl, null) });
        d.HTTP.setPost(new RequestMethodType[] { new RequestMethodType(
                serviceUrl, null) });

        // Copies are needed because add() on the fixed-size static lists would throw. Copying also
        // keeps each request's profile entry out of the shared lists, so entries don't pile up
        // across calls.
        List<DomainType> descRecordParameters1 = new ArrayList<DomainType>(
                descRecordParameters);
        List<DomainType> getRecordParameters1 = new ArrayList<DomainType>(
                getRecordParameters);
        // The profile's toString() becomes the only allowed value for DescribeRecord's typeName
        // and GetRecords' typeNames, and index 0 puts that entry first in each list.
        descRecordParameters1.add(0, new DomainType("typeName", new String[]{CSWMetadata.getProfile().toString()}));
        getRecordParameters1.add(0, new DomainType("typeNames", new String[]{CSWMetadata.getProfile().toString()}));

        // The operations appear in this order: GetCapabilities, DescribeRecord, GetDomain,
        // GetRecords, GetRecordById. Each gets the same DCP, and its last two constructor
        // arguments are null.
        return new GetCapabilitiesResponseV202.Operation[] {
                new GetCapabilitiesResponseV202.Operation("GetCapabilities",
                        new DCP[] { d }, getCapParameters, null, null),
                new GetCapabilitiesResponseV202.Operation("DescribeRecord",
                        new DCP[] { d }, descRecordParameters1, null, null),
                new GetCapabilitiesResponseV202.Operation("GetDomain",
                        new DCP[] { d }, getDomParameters, null, null),
                new GetCapabilitiesResponseV202.Operation("GetRecords",
                        new DCP[] { d }, getRecordParameters1, null, null),
                new GetCapabilitiesResponseV202.Operation("GetRecordById",
                        new DCP[] { d }, getRecIdParameters, null, null) };
    }
}
