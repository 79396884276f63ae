/*
 * Builds the Capabilities document returned for a GetCapabilities request. A caller creates the
 * root with a version, then calls the setters only for the sections it wants to return; any
 * section left null is absent from the output. ServiceIdentification, ServiceProvider and
 * OperationsMetadata, with their nested types, mirror the OWS element tree one class per element,
 * taking values through constructors or setters. The filter section is the separate
 * FilterCapabilities tree. No type here has getters; the objects exist to be marshalled.
 */
package oracle.spatial.csw202.beans.getCapabilities;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import oracle.spatial.csw202.beans.CSWResponse;

/**
 * CSW : GetCapabilities response. The OWS sections are in the OWS 2.0 namespace, which is also
 * the namespace the config file's sections are read in.
 */
@XmlRootElement(name = "Capabilities", namespace = GetCapabilitiesResponseV202.CSW_2_0_2)
@XmlAccessorType(XmlAccessType.FIELD)
public class GetCapabilitiesResponseV202 implements CSWResponse {

    /**
     * A constant because annotation values must be compile-time constants; the Capabilities root
     * element is placed in this namespace.
     */
    static final String CSW_2_0_2 = "http://www.opengis.net/cat/csw/2.0.2";
    private static final String OWS_2_0 = "http://www.opengis.net/ows/2.0";
    /**
     * Namespace of the href attributes on OnlineResourceType and RequestMethodType.
     */
    private static final String XLINK = "http://www.w3.org/1999/xlink";

    /**
     * Written as the version attribute of Capabilities; only the public constructor sets it.
     */
    @XmlAttribute
    private String version;
    /**
     * Optional sections: a null field emits no element.
     */
    @XmlElement(namespace = OWS_2_0, required = false)
    private ServiceIdentification ServiceIdentification;
    @XmlElement(namespace = OWS_2_0, required = false)
    private ServiceProvider ServiceProvider;
    @XmlElement(namespace = OWS_2_0, required = false)
    private OperationsMetadata OperationsMetadata;
    /**
     * Named explicitly because the field name differs from the element name; its namespace comes
     * from FilterCapabilities.OGC.
     */
    @XmlElement(name = "Filter_Capabilities", namespace = FilterCapabilities.OGC, required = false)
    private FilterCapabilities filterCapabilities;

    /**
     * For JAXB, which needs a no-argument constructor; it leaves version null as well.
     */
    private GetCapabilitiesResponseV202() {
    }

    /**
     * All four sections start null, so a response built only with this constructor writes just the
     * root element and its version.
     */
    public GetCapabilitiesResponseV202(String version) {
        this.version = version;
    }

    /**
     * Each setter replaces the stored section; passing null removes that section from the output.
     */
    public void setServiceIdentification(ServiceIdentification serviceIdentification) {
        this.ServiceIdentification = serviceIdentification;
    }

    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.ServiceProvider = serviceProvider;
    }

    public void setOperationsMetadata(OperationsMetadata operationsMetadata) {
        this.OperationsMetadata = operationsMetadata;
    }

    public void setFilterCapabilities(FilterCapabilities filterCapabilities) {
        this.filterCapabilities = filterCapabilities;
    }

    /**
     * propOrder names every bound field of the class, and the output follows this order, not the
     * order the fields are declared in. A field added without an entry here makes JAXB reject the
     * class when the context is created.
     */
    @XmlRootElement(name = "ServiceIdentification", namespace = OWS_2_0)
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0, propOrder = {"Title", "Abstract", "Keywords", "ServiceType", "ServiceTypeVersion", "Fees", "AccessConstraints"})
    public static class ServiceIdentification {

        @XmlElement(required = false)
        private LanguageStringType Title;
        @XmlElement(required = false)
        private LanguageStringType[] Abstract;
        @XmlElement(required = false)
        private KeywordsType[] Keywords;
        // ServiceType and ServiceTypeVersion have no XmlElement but are still bound through field
        // access. Each ServiceTypeVersion entry becomes one element, so a two-entry array writes
        // two ServiceTypeVersion elements.
        private CodeType ServiceType;
        private String[] ServiceTypeVersion;
        @XmlElement(required = false)
        private String Fees;
        @XmlElement(required = false)
        private String AccessConstraints;

        private ServiceIdentification() {
        }

        // Takes the two fields the setters do not cover; title, abstract, keywords, fees and
        // access constraints stay null until set.
        public ServiceIdentification(CodeType ServiceType, String[] ServiceTypeVersion) {
            this.ServiceType = ServiceType;
            this.ServiceTypeVersion = ServiceTypeVersion;
        }

        public void setTitle(LanguageStringType title) {
            this.Title = title;
        }

        // Each array entry becomes one Abstract element, in array order; a null array writes none.
        public void setAbstract(LanguageStringType[] Abstract) {
            this.Abstract = Abstract;
        }

        // Each KeywordsType entry writes one Keywords element holding its own Keyword list.
        public void setKeywords(KeywordsType[] keywords) {
            this.Keywords = keywords;
        }

        public void setFees(String fees) {
            this.Fees = fees;
        }

        public void setAccessConstraints(String accessConstraints) {
            this.AccessConstraints = accessConstraints;
        }
    }

    @XmlRootElement(name = "ServiceProvider", namespace = OWS_2_0)
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    public static class ServiceProvider {

        /**
         * Unannotated but bound by field access; like the other parts, it is left out while null.
         */
        private String ProviderName;
        @XmlElement(required = false)
        private OnlineResourceType ProviderSite;
        private ResponsiblePartySubsetType ServiceContact;

        /**
         * A public no-argument constructor: every part is filled through the setters below.
         */
        public ServiceProvider() {
        }

        public void setProviderName(String ProviderName) {
            this.ProviderName = ProviderName;
        }

        public void setProviderSite(OnlineResourceType providerSite) {
            this.ProviderSite = providerSite;
        }

        public void setServiceContact(ResponsiblePartySubsetType contact) {
            this.ServiceContact = contact;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(namespace = OWS_2_0)
        public static class OnlineResourceType {

            /**
             * Written as an href attribute in the xlink namespace, for which the package declares
             * the xlink prefix.
             */
            @XmlAttribute(name = "href", namespace = XLINK)
            private String href;

            private OnlineResourceType() {
            }

            public OnlineResourceType(String href) {
                this.href = href;
            }
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(namespace = OWS_2_0)
        public static class ResponsiblePartySubsetType {

            @XmlElement(required = false)
            private String IndividualName;
            @XmlElement(required = false)
            private String PositionName;
            @XmlElement(required = false)
            private ContactType ContactInfo;
            @XmlElement(required = false)
            private CodeType Role;

            private ResponsiblePartySubsetType() {
            }

            /**
             * Any argument may be null and each null child is omitted, so passing only
             * individualName writes a contact holding just IndividualName.
             */
            public ResponsiblePartySubsetType(String individualName, String positionName, ContactType contactInfo, CodeType role) {
                this.IndividualName = individualName;
                this.PositionName = positionName;
                this.ContactInfo = contactInfo;
                this.Role = role;
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(namespace = OWS_2_0)
            public static class ContactType {

                @XmlElement(required = false)
                private TelephoneType Phone;
                @XmlElement(required = false)
                private AddressType Address;
                @XmlElement(required = false)
                private OnlineResourceType OnlineResource;
                @XmlElement(required = false)
                private String HoursOfService;
                @XmlElement(required = false)
                private String ContactInstructions;

                private ContactType() {
                }

                /**
                 * All five parts are optional; the null ones are left out of the contact element.
                 */
                public ContactType(TelephoneType phone, AddressType address, OnlineResourceType onlineResource,
                                   String hoursOfService, String contactInstructions) {
                    this.Phone = phone;
                    this.Address = address;
                    this.OnlineResource = onlineResource;
                    this.HoursOfService = hoursOfService;
                    this.ContactInstructions = contactInstructions;
                }

                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(namespace = OWS_2_0)
                public static class TelephoneType {

                    /**
                     * Writes one Voice element per voice entry and one Facsimile element per fax
                     * entry, in list order; a null or empty list writes none.
                     */
                    @XmlElement(required = false)
                    private List<String> Voice;
                    @XmlElement(required = false)
                    private List<String> Facsimile;

                    private TelephoneType() {
                    }

                    public TelephoneType(List<String> voice, List<String> facsimile) {
                        this.Voice = voice;
                        this.Facsimile = facsimile;
                    }
                }

                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(namespace = OWS_2_0)
                public static class AddressType {

                    /**
                     * DeliveryPoint and ElectronicMailAddress repeat once per list entry; the
                     * other address parts are single elements.
                     */
                    @XmlElement(required = false)
                    private List<String> DeliveryPoint;
                    @XmlElement(required = false)
                    private String City;
                    @XmlElement(required = false)
                    private String AdministrativeArea;
                    @XmlElement(required = false)
                    private String PostalCode;
                    @XmlElement(required = false)
                    private String Country;
                    @XmlElement(required = false)
                    private List<String> ElectronicMailAddress;

                    private AddressType() {
                    }

                    public AddressType(List<String> deliveryPoint, String city, String administrativeArea,
                                       String postalCode, String country, List<String> electronicMailAddress) {
                        this.DeliveryPoint = deliveryPoint;
                        this.City = city;
                        this.AdministrativeArea = administrativeArea;
                        this.PostalCode = postalCode;
                        this.Country = country;
                        this.ElectronicMailAddress = electronicMailAddress;
                    }
                }
            }
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    public static class OperationsMetadata {

        /**
         * Writes one Operation element per array entry; the field is unannotated but bound, and
         * left out while null.
         */
        private Operation[] Operation;
        @XmlElement(required = false)
        private List<DomainType> Parameter;
        @XmlElement(required = false)
        private List<DomainType> Constraint;
        /**
         * Kept as a plain string, so any content is written as escaped element text rather than as
         * child elements.
         */
        @XmlElement(required = false)
        private String ExtendedCapabilities;

        private OperationsMetadata() {
        }

        public OperationsMetadata(Operation[] operations, List<DomainType> parameters, List<DomainType> constraints,
                                  String extendedCapabilities) {
            this.Operation = operations;
            this.Parameter = parameters;
            this.Constraint = constraints;
            this.ExtendedCapabilities = extendedCapabilities;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    public static class Operation {

        /**
         * The operation name goes into the name attribute, for example name="GetRecords".
         */
        @XmlAttribute
        private String name;
        /**
         * Each DCP entry writes one DCP element wrapping its single HTTP element.
         */
        private DCP[] DCP;
        @XmlElement(required = false)
        private List<DomainType> Parameter;
        @XmlElement(required = false)
        private List<DomainType> Constraint;
        @XmlElement(required = false)
        private String Metadata;

        private Operation() {
        }

        public Operation(String name, DCP[] dcp, List<DomainType> parameter, List<DomainType> constraint, String metadata) {
            this.name = name;
            this.DCP = dcp;
            this.Parameter = parameter;
            this.Constraint = constraint;
            this.Metadata = metadata;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(namespace = OWS_2_0)
        public static class DCP {

            /**
             * Every DCP holds exactly one HTTP element, filled through setGet and setPost.
             */
            public final HTTP HTTP = new HTTP();

            public DCP() {
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(namespace = OWS_2_0)
            public static class HTTP {

                /**
                 * Package-private arrays set through setGet and setPost. Each entry writes one Get
                 * or Post element, so two Get endpoints yield two Get elements; a null array
                 * writes none.
                 */
                @XmlElement(required = false)
                RequestMethodType[] Get;
                @XmlElement(required = false)
                RequestMethodType[] Post;

                public void setGet(RequestMethodType[] get) {
                    Get = get;
                }

                public void setPost(RequestMethodType[] post) {
                    Post = post;
                }
            }
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    public static class RequestMethodType {

        /**
         * Written as xlink:href on each Get or Post element.
         */
        @XmlAttribute(namespace = XLINK)
        String href;
        /**
         * Optional per-endpoint constraints; each entry writes one Constraint element.
         */
        @XmlElement(required = false)
        DomainType[] Constraint;

        private RequestMethodType() {
        }

        public RequestMethodType(String href, DomainType[] constraint) {
            this.href = href;
            this.Constraint = constraint;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    public static class LanguageStringType {

        /**
         * The string becomes the element's text content; no attributes are written.
         */
        @XmlValue
        private String value;

        private LanguageStringType() {
        }

        public LanguageStringType(String value) {
            this.value = value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    public static class KeywordsType {

        /**
         * Writes one Keyword element per entry, each holding that entry's text.
         */
        private List<LanguageStringType> Keyword;

        private KeywordsType() {
        }

        public KeywordsType(List<LanguageStringType> keyword) {
            this.Keyword = keyword;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    public static class CodeType {

        /**
         * The element's text content, such as the ServiceType value.
         */
        @XmlValue
        private String value;

        private CodeType() {
        }

        public CodeType(String value) {
            this.value = value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    public static class DomainType {

        /**
         * Written as the name attribute of the Parameter or Constraint element that holds this
         * domain.
         */
        @XmlAttribute
        private String name;
        /**
         * Each entry becomes one Value element inside an AllowedValues wrapper.
         */
        @XmlElementWrapper(name = "AllowedValues", namespace = OWS_2_0)
        private String[] Value;

        private DomainType() {
        }

        /**
         * Example: new DomainType("outputFormat", new String[]{"application/xml"}) held in a
         * Parameter list writes Parameter name="outputFormat", containing AllowedValues with one
         * Value of application/xml. A null values array drops AllowedValues, while an empty array
         * leaves it empty.
         */
        public DomainType(String name, String[] values) {
            this.name = name;
            this.Value = values;
        }
    }
}
