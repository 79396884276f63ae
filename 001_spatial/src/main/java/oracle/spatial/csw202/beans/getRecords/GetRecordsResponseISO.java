/*
 * Builds GetRecords responses whose records follow the ISO metadata model. A caller sets the
 * version and timestamp, creates a SearchResults, adds one record object per hit through the add
 * method for the detail level wanted, and sets the results on the root. The record classes form a
 * chain from brief to summary to the most detailed level. Each subclass only adds fields, so JAXB
 * writes the parent's children first. Most of the other nested classes are two-level wrappers: a
 * property element holding one typed element, which mirrors how ISO metadata nests a property
 * around its value. A null field or list writes nothing.
 */
package oracle.spatial.csw202.beans.getRecords;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import oracle.spatial.csw202.beans.CSWResponse;

/**
 * CSW : GetRecords response of an ISO 19139 catalog. Brief, summary and comprehensive records are
 * written as gmd:MD_Metadata with one child per queryable (absent when null); full records are the
 * stored documents, kept as text that Util.writeFullResponse writes unescaped.
 */
@XmlRootElement(name = "GetRecordsResponse", namespace = GetRecordsRequestV202.CSW_2_0_2)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"SearchStatus", "SearchResults"})
public class GetRecordsResponseISO implements CSWResponse {

    // Namespace of the MD_Metadata records and the type namespace of the nested classes.
    static final String GMD = "http://www.isotc211.org/2005/gmd";
    // Service elements such as serviceType, couplingType and SV_OperationMetadata use this
    // namespace.
    static final String SRV = "http://www.isotc211.org/2005/srv";
    // Used only for the DateTime element inside the DateTime wrapper class.
    static final String GCO = "http://www.isotc211.org/2005/gco";

    // The root version attribute, left out until setVersion is called.
    @XmlAttribute
    private String version;
    // The class propOrder uses these field names, so SearchStatus is written before SearchResults;
    // renaming either field means updating propOrder.
    private GetRecordsResponseV202.SearchStatus SearchStatus;
    private SearchResults SearchResults;

    public void setVersion(String version) { this.version = version; }
    // Each call builds a fresh SearchStatus from the timestamp string and drops the previous one.
    public void setSearchStatusTimeStamp(String timeStamp) { this.SearchStatus = new GetRecordsResponseV202.SearchStatus(timeStamp); }
    public void setSearchResults(SearchResults searchResults) { this.SearchResults = searchResults; }

    // Extends GetRecordsResponseV202.SearchResultsAttributes, with this class itself as the type
    // argument.
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SearchResults extends GetRecordsResponseV202.SearchResultsAttributes<SearchResults> {
        /**
         * All three typed lists write MD_Metadata elements, so on output a brief, summary or
         * comprehensive record differs only in which children it carries.
         */
        @XmlElement(name = "MD_Metadata", namespace = GMD)
        private List<BriefRecordISO> briefRecords = new ArrayList<>();
        @XmlElement(name = "MD_Metadata", namespace = GMD)
        private List<SummaryRecordISO> summaryRecords = new ArrayList<>();
        @XmlElement(name = "MD_Metadata", namespace = GMD)
        private List<RecordISO> records = new ArrayList<>();
        /**
         * Because the list is mixed, strings added here are written as character data inside
         * SearchResults rather than as elements.
         */
        @XmlMixed
        @XmlAnyElement
        private List<Object> fullRecords = new ArrayList<>();

        /**
         * Each add appends, so records are written in the order they were added; nothing checks
         * for duplicates.
         */
        public void addBriefRecordISO(BriefRecordISO r) { briefRecords.add(r); }
        public void addSummaryRecordISO(SummaryRecordISO r) { summaryRecords.add(r); }
        public void addRecordISO(RecordISO r) { records.add(r); }
        /**
         * Keeps only the wrapped string, not the FullRecordISO. setFullDoc must run before this
         * call, because the string is read at add time and later changes to the wrapper have no
         * effect.
         */
        public void addFullRecordISO(FullRecordISO r) { fullRecords.add(r.fullDoc); }
    }

    // Not bound as an element itself; it only carries the stored document string to
    // addFullRecordISO.
    public static class FullRecordISO {
        private String fullDoc;
        public void setFullDoc(String fullDoc) { this.fullDoc = fullDoc; }
    }

    // The brief level: identifier, types, titles, overview graphic, bounding box and service type,
    // each written only when set.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class BriefRecordISO {
        /**
         * identifier is written as fileIdentifier, and each type entry as its own hierarchyLevel
         * element.
         */
        @XmlElement(name = "fileIdentifier") private String identifier;
        @XmlElement(name = "hierarchyLevel") private List<String> type;
        /**
         * Writes one title element per array entry; a null array writes none.
         */
        private String[] title;
        /**
         * graphicOverview wraps one MD_BrowseGraphic element.
         */
        private GraphicOverview graphicOverview;
        /**
         * Named EX_GeographicBoundingBox directly, with no enclosing property element.
         */
        @XmlElement(name = "EX_GeographicBoundingBox") private BoundingBox boundingBox;
        /**
         * serviceType and serviceTypeVersion are the only brief fields in the service namespace.
         */
        @XmlElement(namespace = SRV) private String serviceType;
        @XmlElement(namespace = SRV) private String serviceTypeVersion;
        /**
         * Setters replace the stored value; passing null removes that child from the record.
         */
        public void setIdentifier(String v) { this.identifier = v; }
        public void setType(List<String> v) { this.type = v; }
        public void setTitle(String[] v) { this.title = v; }
        public void setGraphicOverview(GraphicOverview v) { this.graphicOverview = v; }
        public void setBoundingBox(BoundingBox v) { this.boundingBox = v; }
        public void setServiceType(String v) { this.serviceType = v; }
        public void setServiceTypeVersion(String v) { this.serviceTypeVersion = v; }
    }

    // Adds the summary queryables. Because it extends BriefRecordISO, a record added through
    // addSummaryRecordISO writes every brief child first and then these.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class SummaryRecordISO extends BriefRecordISO {
        /**
         * The field cannot be named abstract, which is a Java keyword, so the element name is
         * given here.
         */
        @XmlElement(name = "abstract") private String abstractString;
        private List<String> characterSet;
        private String contributor;
        @XmlElement(namespace = SRV) private String couplingType;
        private String creator;
        private List<String> format;
        private List<String> formatVersion;
        private String hierarchyLevelName;
        private String language;
        /**
         * lineage writes an element that wraps LI_Lineage through the Lineage class.
         */
        private Lineage lineage;
        private String metadataCharacterSet;
        private String metadataStandardName;
        private String metadataStandardVersion;
        /**
         * The modified queryable is written as dateStamp.
         */
        @XmlElement(name = "dateStamp") private String modified;
        /**
         * Each online-resource entry is written as one onLine element.
         */
        @XmlElement(name = "onLine") private List<String> onlineResource;
        private String parentIdentifier;
        private String publisher;
        private List<String> resourceIdentifier;
        private List<String> resourceLanguage;
        /**
         * Writes one RS_Identifier element holding code, codeSpace and version.
         */
        @XmlElement(name = "RS_Identifier") private RSIdentifier referenceSystem;
        private List<String> revisionDate;
        private List<String> rights;
        /**
         * Writes one SV_OperationMetadata element, in the service namespace, per list entry.
         */
        @XmlElement(name = "SV_OperationMetadata", namespace = SRV) private List<ServiceOperation> serviceOperation;
        /**
         * Each spatialResolution entry writes one element holding denominator, distance and UOM.
         */
        private List<SpatialResolution> spatialResolution;
        private List<String> spatialRepresentationType;
        private String topicCategory;
        /**
         * The list setters store the caller's list itself, so changes made to that list before
         * marshalling show up in the output.
         */
        public void setAbstractString(String v) { this.abstractString = v; }
        public void setCharacterSet(List<String> v) { this.characterSet = v; }
        public void setContributor(String v) { this.contributor = v; }
        public void setCouplingType(String v) { this.couplingType = v; }
        public void setCreator(String v) { this.creator = v; }
        public void setFormat(List<String> v) { this.format = v; }
        public void setFormatVersion(List<String> v) { this.formatVersion = v; }
        public void setHierarchyLevelName(String v) { this.hierarchyLevelName = v; }
        public void setLanguage(String v) { this.language = v; }
        public void setLineage(Lineage v) { this.lineage = v; }
        public void setMetadataCharacterSet(String v) { this.metadataCharacterSet = v; }
        public void setMetadataStandardName(String v) { this.metadataStandardName = v; }
        public void setMetadataStandardVersion(String v) { this.metadataStandardVersion = v; }
        public void setModified(String v) { this.modified = v; }
        public void setOnlineResource(List<String> v) { this.onlineResource = v; }
        public void setParentIdentifier(String v) { this.parentIdentifier = v; }
        public void setPublisher(String v) { this.publisher = v; }
        public void setResourceIdentifier(List<String> v) { this.resourceIdentifier = v; }
        public void setResourceLanguage(List<String> v) { this.resourceLanguage = v; }
        public void setReferenceSystem(RSIdentifier v) { this.referenceSystem = v; }
        public void setRevisionDate(List<String> v) { this.revisionDate = v; }
        public void setRights(List<String> v) { this.rights = v; }
        public void setServiceOperation(List<ServiceOperation> v) { this.serviceOperation = v; }
        public void setSpatialResolution(List<SpatialResolution> v) { this.spatialResolution = v; }
        public void setSpatialRepresentationType(List<String> v) { this.spatialRepresentationType = v; }
        public void setTopicCategory(String v) { this.topicCategory = v; }
    }

    // The most detailed structured level; its fields come after every SummaryRecordISO and
    // BriefRecordISO child in the output.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class RecordISO extends SummaryRecordISO {
        /**
         * alternateTitle writes one element per array entry, like title.
         */
        private String[] alternateTitle;
        private List<String> creationDate;
        private List<String> publicationDate;
        private String hasSecurityConstraints;
        private List<String> keyword;
        private List<String> keywordType;
        /**
         * operatesOn holds plain strings, while operatesOnData holds structured SV_CoupledResource
         * elements; both are in the service namespace.
         */
        @XmlElement(namespace = SRV) private List<String> operatesOn;
        @XmlElement(name = "SV_CoupledResource", namespace = SRV) private List<OperatesOnData> operatesOnData;
        private String organisationName;
        /**
         * Each relation entry writes an aggregationInfo element that wraps an
         * MD_AggregateInformation element.
         */
        @XmlElement(name = "aggregationInfo") private List<AggregationInfo> relation;
        /**
         * Like the summary setters, these store the passed array or list itself.
         */
        public void setAlternateTitle(String[] v) { this.alternateTitle = v; }
        public void setCreationDate(List<String> v) { this.creationDate = v; }
        public void setPublicationDate(List<String> v) { this.publicationDate = v; }
        public void setHasSecurityConstraints(String v) { this.hasSecurityConstraints = v; }
        public void setKeyword(List<String> v) { this.keyword = v; }
        public void setKeywordType(List<String> v) { this.keywordType = v; }
        public void setOperatesOn(List<String> v) { this.operatesOn = v; }
        public void setOperatesOnData(List<OperatesOnData> v) { this.operatesOnData = v; }
        public void setOrganisationName(String v) { this.organisationName = v; }
        public void setRelation(List<AggregationInfo> v) { this.relation = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class Address {
        /**
         * The wrapper pattern used by many classes below: the holding field gives the outer
         * property element, and this field gives the typed CI_Address element inside it.
         */
        @XmlElement(name = "CI_Address") private CIAddress address;
        public void setAddress(CIAddress v) { this.address = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class AggregateDataSetIdentifier {
        /**
         * Wraps one MD_Identifier, which holds only a code.
         */
        @XmlElement(name = "MD_Identifier") private MDIdentifier aggregateDataSetIdentifier;
        public void setAggregateDataSetIdentifier(MDIdentifier v) { this.aggregateDataSetIdentifier = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class AggregateDataSetName {
        /**
         * Wraps one CI_Citation naming the aggregate dataset.
         */
        @XmlElement(name = "CI_Citation") private CICitation aggregateDataSetName;
        public void setAggregateDataSetName(CICitation v) { this.aggregateDataSetName = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class AggregationInfo {
        /**
         * The extra level between aggregationInfo and its MD_AggregateInformation content.
         */
        @XmlElement(name = "MD_AggregateInformation") private MDAggregateInformation aggregationInfo;
        public void setAggregationInfo(MDAggregateInformation v) { this.aggregationInfo = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class BoundingBox {
        /**
         * dimensions is an attribute. The four bounds are kept as strings and written exactly as
         * given, with no numeric check.
         */
        @XmlAttribute private String dimensions;
        private String westBoundLongitude;
        private String eastBoundLongitude;
        private String southBoundLatitude;
        private String northBoundLatitude;
        public void setDimensions(String v) { this.dimensions = v; }
        public void setWestBoundLongitude(String v) { this.westBoundLongitude = v; }
        public void setEastBoundLongitude(String v) { this.eastBoundLongitude = v; }
        public void setSouthBoundLatitude(String v) { this.southBoundLatitude = v; }
        public void setNorthBoundLatitude(String v) { this.northBoundLatitude = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class CIAddress {
        /**
         * deliveryPoint and electronicMailAddress repeat once per entry; the other fields are
         * single elements.
         */
        private List<String> deliveryPoint;
        private String city;
        private String administrativeArea;
        private String postalCode;
        private String country;
        private List<String> electronicMailAddress;
        public void setDeliveryPoint(List<String> v) { this.deliveryPoint = v; }
        public void setCity(String v) { this.city = v; }
        public void setAdministrativeArea(String v) { this.administrativeArea = v; }
        public void setPostalCode(String v) { this.postalCode = v; }
        public void setCountry(String v) { this.country = v; }
        public void setElectronicMailAddress(List<String> v) { this.electronicMailAddress = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class CICitation {
        /**
         * title and the other string fields are one element each; alternateTitle repeats once per
         * list entry.
         */
        private String title;
        private List<String> alternateTitle;
        /**
         * Each CIDateType entry writes a date element that wraps one CI_Date.
         */
        private List<CIDateType> date;
        private String edition;
        private String editionDate;
        private String collectiveTitle;
        /**
         * Unannotated fields are named after the field, so these write ISBN and ISSN.
         */
        private String ISBN;
        private String ISSN;
        private String otherCitationDetails;
        public void setTitle(String v) { this.title = v; }
        public void setAlternateTitle(List<String> v) { this.alternateTitle = v; }
        public void setDate(List<CIDateType> v) { this.date = v; }
        public void setEdition(String v) { this.edition = v; }
        public void setEditionDate(String v) { this.editionDate = v; }
        public void setCollectiveTitle(String v) { this.collectiveTitle = v; }
        public void setISBN(String v) { this.ISBN = v; }
        public void setISSN(String v) { this.ISSN = v; }
        public void setOtherCitationDetails(String v) { this.otherCitationDetails = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class CIContact {
        /**
         * Each part wraps its own typed element: Phone holds CI_Telephone, Address holds
         * CI_Address, and OnlineResource holds CI_OnlineResource.
         */
        private Phone phone;
        private Address address;
        private OnlineResource onlineResource;
        private String hoursOfService;
        private String contactInstructions;
        public void setPhone(Phone v) { this.phone = v; }
        public void setAddress(Address v) { this.address = v; }
        public void setOnlineResource(OnlineResource v) { this.onlineResource = v; }
        public void setHoursOfService(String v) { this.hoursOfService = v; }
        public void setContactInstructions(String v) { this.contactInstructions = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class CIDate {
        /**
         * codeList goes into an attribute of the CIDate element; date and dateType are child
         * elements.
         */
        @XmlAttribute private String codeList;
        private String date;
        private String dateType;
        public void setCodeList(String v) { this.codeList = v; }
        public void setDate(String v) { this.date = v; }
        public void setDateType(String v) { this.dateType = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class CIDateType {
        /**
         * Wraps CI_Date, so a citation's date element contains one CI_Date.
         */
        @XmlElement(name = "CI_Date") private CIDate date;
        public void setDate(CIDate v) { this.date = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class CIOnLineFunctionCode {
        @XmlElement(name = "CI_OnLineFunctionCode") private CodeListValueType CIOnLineFunctionCode;
        public void setCIOnLineFunctionCode(CodeListValueType v) { this.CIOnLineFunctionCode = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class CIOnlineResource {
        /**
         * Stored as a URL object; getLinkage returns that same object.
         */
        private java.net.URL linkage;
        private String protocol;
        private String applicationProfile;
        private String name;
        private String description;
        /**
         * function wraps a CI_OnLineFunctionCode code-list value.
         */
        private CIOnLineFunctionCode function;
        public void setLinkage(java.net.URL v) { this.linkage = v; }
        public java.net.URL getLinkage() { return linkage; }
        public void setProtocol(String v) { this.protocol = v; }
        public void setApplicationProfile(String v) { this.applicationProfile = v; }
        public void setName(String v) { this.name = v; }
        public void setDescription(String v) { this.description = v; }
        public void setFunction(CIOnLineFunctionCode v) { this.function = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class CIResponsibleParty {
        /**
         * individualName, organisationName and positionName are plain strings; contactInfo and
         * role go through wrapper classes.
         */
        private String individualName;
        private String organisationName;
        private String positionName;
        private ContactInfo contactInfo;
        /**
         * role wraps a CI_RoleCode code-list value, which CIRoleCode.getCIRoleCode reads back.
         */
        private CIRoleCode role;
        public void setIndividualName(String v) { this.individualName = v; }
        public void setOrganisationName(String v) { this.organisationName = v; }
        public void setPositionName(String v) { this.positionName = v; }
        public void setContactInfo(ContactInfo v) { this.contactInfo = v; }
        public void setRole(CIRoleCode v) { this.role = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class CIRoleCode {
        @XmlElement(name = "CI_RoleCode") private CodeListValueType CIRoleCode;
        public void setCIRoleCode(CodeListValueType v) { this.CIRoleCode = v; }
        public CodeListValueType getCIRoleCode() { return CIRoleCode; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class CITelephone {
        /**
         * Writes one element per voice or facsimile entry, in list order.
         */
        private List<String> voice;
        private List<String> facsimile;
        public void setVoice(List<String> v) { this.voice = v; }
        public void setFacsimile(List<String> v) { this.facsimile = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class CodeListValueType {
        /**
         * Three optional attributes plus text content. With codeListValue "dataset" and value
         * "dataset", the element gets codeListValue="dataset" and the text dataset; null
         * attributes are omitted.
         */
        @XmlAttribute private String codeList;
        @XmlAttribute private String codeListValue;
        @XmlAttribute private String codeSpace;
        @XmlValue private String value;
        public void setCodeList(String v) { this.codeList = v; }
        public void setCodeListValue(String v) { this.codeListValue = v; }
        public String getCodeListValue() { return codeListValue; }
        public void setCodeSpace(String v) { this.codeSpace = v; }
        public void setValue(String v) { this.value = v; }
        public String getValue() { return value; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class ConnectPoint {
        /**
         * Wraps CI_OnlineResource for the connectPoint elements of ServiceOperation.
         */
        @XmlElement(name = "CI_OnlineResource") private CIOnlineResource onlineResource;
        public void setOnlineResource(CIOnlineResource v) { this.onlineResource = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class ContactInfo {
        /**
         * Wraps CI_Contact inside the contactInfo element of CIResponsibleParty.
         */
        @XmlElement(name = "CI_Contact") private CIContact contactInfo;
        public void setContactInfo(CIContact v) { this.contactInfo = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class DCP {
        /**
         * Its DCPList child is in the service namespace and carries a code-list value.
         */
        @XmlElement(namespace = SRV) private CodeListValueType DCPList;
        public void setDCPList(CodeListValueType v) { this.DCPList = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class DSAssociationTypeCode {
        /**
         * Code-list wrapper used for associationType in MDAggregateInformation.
         */
        @XmlElement(name = "DS_AssociationTypeCode") private CodeListValueType DSAssociationTypeCode;
        public void setDSAssociationTypeCode(CodeListValueType v) { this.DSAssociationTypeCode = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class DSInitiativeTypeCode {
        /**
         * Code-list wrapper used for initiativeType in MDAggregateInformation.
         */
        @XmlElement(name = "DS_InitiativeTypeCode") private CodeListValueType DSInitiativeTypeCode;
        public void setDSInitiativeTypeCode(CodeListValueType v) { this.DSInitiativeTypeCode = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class DateTime {
        /**
         * The calendar is written in its XML Schema lexical form, and any fields left undefined in
         * it are left out of that text.
         */
        @XmlElement(name = "DateTime", namespace = GCO) private javax.xml.datatype.XMLGregorianCalendar dateTime;
        public void setDateTime(javax.xml.datatype.XMLGregorianCalendar v) { this.dateTime = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class GraphicOverview {
        /**
         * Wraps one MD_BrowseGraphic holding fileName, fileDescription and fileType.
         */
        @XmlElement(name = "MD_BrowseGraphic") private MDBrowseGraphic MDBrowseGraphic;
        public void setMDBrowseGraphic(MDBrowseGraphic v) { this.MDBrowseGraphic = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class LILineage {
        private String statement;
        /**
         * Writes one processStep element per entry, each wrapping an LI_ProcessStep.
         */
        private List<ProcessStep> processStep;
        public void setStatement(String v) { this.statement = v; }
        public void setProcessStep(List<ProcessStep> v) { this.processStep = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class LIProcessStep {
        private String description;
        private String rationale;
        private DateTime dateTime;
        /**
         * Processor here resolves to the nested Processor class of this file, which wraps a
         * CI_ResponsibleParty, not to any other type with that simple name.
         */
        private List<Processor> processor;
        public void setDescription(String v) { this.description = v; }
        public void setRationale(String v) { this.rationale = v; }
        public void setDateTime(DateTime v) { this.dateTime = v; }
        public void setProcessor(List<Processor> v) { this.processor = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class Lineage {
        /**
         * Wraps LI_Lineage, which holds the statement and the process steps.
         */
        @XmlElement(name = "LI_Lineage") private LILineage lineage;
        public void setLineage(LILineage v) { this.lineage = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class MDAggregateInformation {
        /**
         * All four parts are optional, and each wraps its own typed element, such as CI_Citation
         * for the aggregate dataset name.
         */
        private AggregateDataSetName aggregateDataSetName;
        private AggregateDataSetIdentifier aggregateDataSetIdentifier;
        private DSAssociationTypeCode associationType;
        private DSInitiativeTypeCode initiativeType;
        public void setAggregateDataSetName(AggregateDataSetName v) { this.aggregateDataSetName = v; }
        public void setAggregateDataSetIdentifier(AggregateDataSetIdentifier v) { this.aggregateDataSetIdentifier = v; }
        public void setAssociationType(DSAssociationTypeCode v) { this.associationType = v; }
        public void setInitiativeType(DSInitiativeTypeCode v) { this.initiativeType = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class MDBrowseGraphic {
        private String fileName;
        private String fileDescription;
        private String fileType;
        public void setFileName(String v) { this.fileName = v; }
        public void setFileDescription(String v) { this.fileDescription = v; }
        public void setFileType(String v) { this.fileType = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class MDIdentifier {
        private String code;
        public void setCode(String v) { this.code = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class MDRestrictionCode {
        /**
         * Code-list wrapper for MD_RestrictionCode; its getter returns the stored value object.
         */
        @XmlElement(name = "MD_RestrictionCode") private CodeListValueType MDRestrictionCode;
        public void setMDRestrictionCode(CodeListValueType v) { this.MDRestrictionCode = v; }
        public CodeListValueType getMDRestrictionCode() { return MDRestrictionCode; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class MDSpatialRepresentationTypeCode {
        /**
         * Code-list wrapper for MD_SpatialRepresentationTypeCode, with a matching getter.
         */
        @XmlElement(name = "MD_SpatialRepresentationTypeCode") private CodeListValueType MDSpatialRepresentationTypeCode;
        public void setMDSpatialRepresentationTypeCode(CodeListValueType v) { this.MDSpatialRepresentationTypeCode = v; }
        public CodeListValueType getMDSpatialRepresentationTypeCode() { return MDSpatialRepresentationTypeCode; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class OnlineResource {
        /**
         * Wrapped the same way as ConnectPoint, but used for a contact's onlineResource element.
         */
        @XmlElement(name = "CI_OnlineResource") private CIOnlineResource onlineResource;
        public void setOnlineResource(CIOnlineResource v) { this.onlineResource = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class OperatesOnData {
        /**
         * Three plain strings; only operatesOnIdentifier has a getter.
         */
        private String operatesOnIdentifier;
        private String operatesOnName;
        private String scopedName;
        public void setOperatesOnIdentifier(String v) { this.operatesOnIdentifier = v; }
        public String getOperatesOnIdentifier() { return operatesOnIdentifier; }
        public void setOperatesOnName(String v) { this.operatesOnName = v; }
        public void setScopedName(String v) { this.scopedName = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class Phone {
        /**
         * Wraps CI_Telephone with its voice and facsimile lists.
         */
        @XmlElement(name = "CI_Telephone") private CITelephone phone;
        public void setPhone(CITelephone v) { this.phone = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class ProcessStep {
        /**
         * Wraps one LI_ProcessStep.
         */
        @XmlElement(name = "LI_ProcessStep") private LIProcessStep processStep;
        public void setProcessStep(LIProcessStep v) { this.processStep = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class Processor {
        /**
         * Wraps one CI_ResponsibleParty for each processor entry of a process step.
         */
        @XmlElement(name = "CI_ResponsibleParty") private CIResponsibleParty processor;
        public void setProcessor(CIResponsibleParty v) { this.processor = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class RSIdentifier {
        /**
         * code, codeSpace and version are written as plain child elements of RS_Identifier.
         */
        private String code;
        private String codeSpace;
        private String version;
        public void setCode(String v) { this.code = v; }
        public void setCodeSpace(String v) { this.codeSpace = v; }
        public void setVersion(String v) { this.version = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class ServiceOperation {
        /**
         * All three children are in the service namespace. Each DCP or connectPoint array entry
         * writes one element, and a null array writes none.
         */
        @XmlElement(namespace = SRV) private String operationName;
        @XmlElement(namespace = SRV) private DCP[] DCP;
        @XmlElement(namespace = SRV) private ConnectPoint[] connectPoint;
        public void setOperationName(String v) { this.operationName = v; }
        public void setDCP(DCP[] v) { this.DCP = v; }
        public void setConnectPoint(ConnectPoint[] v) { this.connectPoint = v; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = GMD)
    public static class SpatialResolution {
        /**
         * Kept as strings and written unchanged; any subset of the three may be set.
         */
        private String denominator;
        private String distance;
        private String UOM;
        public void setDenominator(String v) { this.denominator = v; }
        public void setDistance(String v) { this.distance = v; }
        public void setUOM(String v) { this.UOM = v; }
    }
}
