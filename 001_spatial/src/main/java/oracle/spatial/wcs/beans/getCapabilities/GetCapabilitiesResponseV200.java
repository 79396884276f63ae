/*
 * Defines the JAXB object tree that is marshalled as a WCS 2.0 Capabilities document. A caller
 * creates the root with a version string, builds the OWS 2.0 parts (service identification,
 * provider and operations metadata) and the WCS ServiceMetadata and Contents, and attaches them
 * through the setters. Sections left unset stay null and are not written. Nested static classes
 * mirror the schema types, with element and attribute namespaces taken from their annotations or
 * from the package default. Several helpers create their lists and extension objects only on the
 * first add, so unused parts produce no element.
 */
package oracle.spatial.wcs.beans.getCapabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import oracle.spatial.wcs.beans.WCSResponse;

@XmlRootElement(name = "Capabilities", namespace = "http://www.opengis.net/wcs/2.0")
@XmlAccessorType(XmlAccessType.FIELD)
public class GetCapabilitiesResponseV200 implements WCSResponse {

    /**
     * Namespace constants; WCS_2_0 is package-private so the request class can reuse it for its
     * root element.
     */
    private static final String OWS_2_0 = "http://www.opengis.net/ows/2.0";
    private static final String INTERPOLATION_1_0 = "http://schemas.opengis.net/wcs/interpolation/1.0";
    static final String WCS_2_0 = "http://www.opengis.net/wcs/2.0";

    //Fields
    @XmlAttribute
    private String version;
    @XmlElement(namespace = OWS_2_0, required = false)
    private ServiceIdentification ServiceIdentification;
    @XmlElement(namespace = OWS_2_0, required = false)

    private ServiceProvider ServiceProvider;
    @XmlElement(namespace = OWS_2_0, required = false)
    private OperationsMetadata OperationsMetadata;
    private ServiceMetadata ServiceMetadata;
    private Contents Contents;

    //Setters
    public void setServiceMetadata(ServiceMetadata serviceMetadata) {
        this.ServiceMetadata = serviceMetadata;
    }

    public ServiceMetadata getServiceMetadata() {
        return ServiceMetadata;
    }

    public void setContents(Contents contents) {
        this.Contents = contents;
    }

    /**
     * Serves JAXB only; the public constructor is the way to set the version attribute.
     */
    private GetCapabilitiesResponseV200() {
    }

    public GetCapabilitiesResponseV200(String version) {
        this.version = version;
    }

    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.ServiceProvider = serviceProvider;
    }

    public void setOperationsMetadata(OperationsMetadata operationsMetadata) {
        this.OperationsMetadata = operationsMetadata;
    }

    public void setServiceIdentification(ServiceIdentification serviceIdentification) {
        this.ServiceIdentification = serviceIdentification;
    }

    /**
     * Lists supported output formats and holds the optional Extension that carries CRS and
     * interpolation support.
     */
    @XmlRootElement(namespace = WCS_2_0)
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ServiceMetadata {

        /**
         * Created on the first add; while it is null, no formatSupported element is written.
         */
        private List<String> formatSupported;

        private Extension Extension;

        /**
         * Empties the list but keeps the instance; a list never created stays null.
         */
        public void clearFormatSupported() {
            if (formatSupported == null) {
                return;
            }
            formatSupported.clear();
        }

        /**
         * Null formats are ignored, but duplicates are kept, so adding the same format twice lists
         * it twice.
         */
        public void addFormatSupported(String format) {
            if (format == null) {
                return;
            }
            if (formatSupported == null) {
                formatSupported = new ArrayList<String>();
            }
            formatSupported.add(format);
        }


        /**
         * Stops at the first match, so with [a, b, a], removing a leaves [b, a].
         */
        public void removeFormatSupported(String format) {
            if (format == null || formatSupported == null) {
                return;
            }
            Iterator<String> it = formatSupported.iterator();
            while (it.hasNext()) {
                if (it.next().equals(format)) {
                    it.remove();
                    break;
                }
            }
        }

        /**
         * Creates the Extension on first use, so the Extension element appears only once a CRS or
         * an interpolation has been added.
         */
        public void addCrsSupported(String crs) {
            if (Extension == null) {
                Extension = new Extension();
            }
            Extension.AddCrsSupported(crs);
        }

        public void addInterpolationSupported(String Interpolation) {
            if (Extension == null) {
                Extension = new Extension();
            }
            Extension.addInterpolationSupported(Interpolation);
        }
    }

    /**
     * Groups the two WCS service extensions; each child is created on its first add, so an
     * extension never used is omitted.
     */
    @XmlRootElement(name = "Extension", namespace = WCS_2_0)
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = WCS_2_0)
    public static class Extension {

        /**
         * Written as InterpolationMetadata in the interpolation 1.0 namespace.
         */
        @XmlElement(name = "InterpolationMetadata", namespace = INTERPOLATION_1_0, required = false)
//Wcs service extension/interpolation/1.0
        private InterpolationMetadata interpolationMetadata;
        /**
         * Writes a CrsMetadata wrapper in the CRS extension namespace, with one crsSupported child
         * per list entry.
         */
        @XmlElementWrapper(name = "CrsMetadata", namespace = "http://www.opengis.net/wcs/service-extension/crs/1.0")
        //WCS ServiceExtension/CRS/1.0
        @XmlElement(namespace = "http://www.opengis.net/wcs/service-extension/crs/1.0", required = false)
        private List<String> crsSupported;

        /**
         * Delegates to InterpolationMetadata, creating it on first use.
         */
        public void addInterpolationSupported(String Interpolation) {
            if (interpolationMetadata == null) {
                interpolationMetadata = new InterpolationMetadata();
            }
            interpolationMetadata.addInterpolationSupported(Interpolation);
        }

        public void AddCrsSupported(String crs) {
            if (crsSupported == null) {
                this.crsSupported = new ArrayList<String>();
            }
            crsSupported.add(crs);
        }
    }

    /**
     * The list starts empty rather than null, so addInterpolationSupported needs no null check.
     */
    @XmlRootElement(namespace = INTERPOLATION_1_0)
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = INTERPOLATION_1_0)
    public static class InterpolationMetadata {
        @XmlElement(name = "InterpolationSupported", namespace = INTERPOLATION_1_0)
        private List<String> interpolationSupported = new ArrayList<String>();

        public void addInterpolationSupported(String Interpolation) {
            interpolationSupported.add(Interpolation);
        }
    }

    /**
     * Holds the coverage summaries as an array taken as given by the second constructor; a null
     * array writes no CoverageSummary elements.
     */
    @XmlRootElement(namespace = WCS_2_0)
    public static class Contents {

        @XmlElement(required = false)
        private List<DatasetDescriptionSummary> DatasetDescriptionSummary;
        @XmlElement(required = false)
        private CoverageSummary[] CoverageSummary;

        public Contents() {
        }

        public Contents(CoverageSummary[] coverageSummarys) {
            CoverageSummary = coverageSummarys;

        }
    }

    /**
     * Title, Abstract and Keywords come from DescriptionType; ServiceType and ServiceTypeVersion
     * are fixed at construction.
     */
    @XmlRootElement(name = "ServiceIdentification", namespace = OWS_2_0)
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    public static class ServiceIdentification extends DescriptionType {


        private CodeType ServiceType;
        private String[] ServiceTypeVersion;
        @XmlElement(required = false)
        private String[] Profile;
        @XmlElement(required = false)
        private String fees;
        @XmlElement(required = false)
        private String AccessConstraints;

        private ServiceIdentification() {
        }

        public ServiceIdentification(CodeType ServiceType,
                                     String[] ServiceTypeVersion) {
            this.ServiceType = ServiceType;
            this.ServiceTypeVersion = ServiceTypeVersion;
        }

        /**
         * Copies only the non-null entries into a new array, so {"a", null, "b"} becomes {"a",
         * "b"}. The argument itself must not be null, because its length is read first.
         */
        public void setProfile(String[] proflies) {

            List<String> temp = new ArrayList<String>(proflies.length);
            for (int i = 0; i < proflies.length; i++) {
                if (proflies[i] != null) {
                    temp.add(proflies[i]);
                }
            }
            Profile = temp.toArray(new String[temp.size()]);
        }

        public String[] getProfile() {
            return Profile;
        }

    }

    /**
     * Describes the service provider; each part is set on its own, and parts left null are not
     * written.
     */
    @XmlRootElement(name = "ServiceProvider", namespace = OWS_2_0)
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    public static class ServiceProvider {

        private String ProviderName;
        @XmlElement(required = false)
        private ServiceProvider.OnlineResourceType ProviderSite;

        private ServiceProvider.ResponsiblePartySubsetType ServiceContact;

        public ServiceProvider() {
        }

        public void setProviderName(String ProviderName) {
            this.ProviderName = ProviderName;
        }

        public void setProviderSite(ServiceProvider.OnlineResourceType providerSite) {
            this.ProviderSite = providerSite;
        }

        public void setServiceContact(ServiceProvider.ResponsiblePartySubsetType contact) {
            this.ServiceContact = contact;
        }

        /**
         * Carries only an xlink:href attribute; the private constructor serves JAXB.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(namespace = OWS_2_0)
        public static class OnlineResourceType {

            @XmlAttribute(name = "href", namespace = "http://www.w3.org/1999/xlink")
            private String href;

            private OnlineResourceType() {
            }

            public OnlineResourceType(String href) {
                this.href = href;
            }
        }

        /**
         * Contact person block; the public constructor sets only the individual and position
         * names.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(namespace = OWS_2_0)
        public static class ResponsiblePartySubsetType {

            @XmlElement(required = false)
            private String IndividualName;
            @XmlElement(required = false)
            private String PositionName;
            @XmlElement(required = false)
            private ServiceProvider.ResponsiblePartySubsetType.ContactType ContactInfo;
            @XmlElement(required = false)
            private CodeType Role;

            private ResponsiblePartySubsetType() {
            }

            public ResponsiblePartySubsetType(String individualName,
                                              String positionName) {

                this.IndividualName = individualName;
                this.PositionName = positionName;
            }

            /**
             * Contact details; the lists allow several phone numbers, fax numbers, delivery points
             * and email addresses.
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(namespace = OWS_2_0)
            static class ContactType {

                @XmlElement(required = false)
                private ServiceProvider.ResponsiblePartySubsetType.ContactType.TelephoneType Phone;
                @XmlElement(required = false)
                private ServiceProvider.ResponsiblePartySubsetType.ContactType.AddressType Address;
                @XmlElement(required = false)
                private ServiceProvider.OnlineResourceType OnlineResource;
                @XmlElement(required = false)
                private String HoursOfService;
                @XmlElement(required = false)
                private String ContactInstructions;


                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(namespace = OWS_2_0)
                static class TelephoneType {

                    @XmlElement(required = false)
                    private List<String> Voice;
                    @XmlElement(required = false)
                    private List<String> Facsimile;

                }


                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(namespace = OWS_2_0)
                static class AddressType {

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
                }
            }
        }

    }

    /**
     * Top-level operations metadata; the array constructor also attaches a fixed encoding
     * constraint.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    public static class OperationsMetadata {

        private Operation[] Operation;
        @XmlElement(required = false)
        private List<DomainType> Parameter;
        @XmlElement(required = false)
        private List<DomainType> Constraint;
        @XmlElement(required = false)
        private String ExtendedCapabilities;


        public OperationsMetadata() {
        }

        /**
         * Adds one Constraint, PostEncoding, whose AllowedValues holds the single value XML.
         * Collections.singletonList makes that list fixed-size, so adding to it later throws.
         */
        public OperationsMetadata(Operation[] operations) {
            this.Operation = operations;
            this.Constraint =
                   Collections.singletonList(new DomainType("PostEncoding", new String[] { "XML" }));
        }
    }

    /**
     * One entry per supported operation: the name attribute, its DCP endpoints and optional
     * constraints.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    public static class Operation {

        @XmlAttribute
        private String name;
        private DCP[] DCP;
        @XmlElement(required = false)
        private List<DomainType> Parameter;
        @XmlElement(required = false)
        private List<DomainType> Constraint;
        @XmlElement(required = false)
        private Metadata Metadata;


        private Operation() {
        }

        public Operation(String name, DCP[] dcp,
                         List<DomainType> contraints) {
            this.name = name;
            this.DCP = dcp;
            this.Constraint = contraints;
        }


        /**
         * HTTP is final and created with the DCP, so callers fill it through setGet and setPost
         * rather than replacing it.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(namespace = OWS_2_0)
        public static class DCP {

            public final HTTP HTTP = new HTTP();


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(namespace = OWS_2_0)
            public static class HTTP {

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

    /**
     * An endpoint URL written as an xlink:href attribute, optionally narrowed by constraints.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    public static class RequestMethodType {


        @XmlAttribute(namespace = "http://www.w3.org/1999/xlink")
        String href;

        @XmlElement(required = false)
        DomainType[] Constraint;

        public RequestMethodType() {
        }

        public RequestMethodType(String href) {
            this.href = href;
        }

        public RequestMethodType(String href, DomainType[] constraint) {
            this.href = href;
            this.Constraint = constraint;
        }
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CoverageSummary extends DescriptionType {

        private String CoverageId;
        private String CoverageSubtype;
        @XmlElement(namespace = OWS_2_0, required = false)
        private List<WGS84BoundingBox> WGS84BoundingBox;

        @XmlElement(namespace = OWS_2_0, required = false)
        private List<BoundingBox> BoundingBox;
        @XmlElement(namespace = OWS_2_0, required = false)

        private List<Metadata> Metadata;


        private CoverageSummary() {
        }

        /**
         * The WGS84 box becomes a one-element list only when it is non-null, so a null argument
         * omits that element; the native box is always wrapped.
         */
        public CoverageSummary(String CoverageId, String CoverageSubType,
                               WGS84BoundingBox WGS84bbox, BoundingBox bbox) {
            this.CoverageId = CoverageId;
            this.CoverageSubtype = CoverageSubType;
            if(WGS84bbox!=null) {
               this.WGS84BoundingBox = Collections.singletonList(WGS84bbox);
            }
            this.BoundingBox = Collections.singletonList(bbox);

        }
    }

    /**
     * Text with an optional lang attribute; value becomes the element's text content.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    public static class LanguageStringType {


        @XmlAttribute(required = false, namespace = "http://www.w3.org/2001/xml.xsd")
        private String lang;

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
    static class KeywordsType {

        private List<LanguageStringType> Keyword;
        @XmlElement(required = false)
        private CodeType Type;

        public KeywordsType() {
        }
    }

    /**
     * A code value written as text content, with an optional codeSpec attribute.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    public static class CodeType {


        @XmlAttribute(required = false)
        private String codeSpec;
        @XmlValue
        private String value;

        private CodeType() {
        }

        public CodeType(String value) {
            this.value = value;
        }


    }


    /**
     * A named parameter or constraint; the String[] constructor fills AllowedValues and the
     * AdditionalParameter[] constructor fills AdditionalParameters.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    public static class DomainType {

        @XmlAttribute
        private String name;

        @XmlElementWrapper(name = "AllowedValues",
                           namespace = OWS_2_0)
        private String[] Value;
        @XmlElement(required = false)
        private String DefaultValue;
        @XmlElement(required = false)
        private DomainMetadataType Meaning;
        @XmlElement(required = false)
        private DomainMetadataType DataType;
        @XmlElementWrapper(name = "AdditionalParameters")
        private AdditionalParameter[] AdditionalParameter;

        public DomainType() {
        }

        public DomainType(String name, AdditionalParameter[] aps) {

            this.name = name;
            this.AdditionalParameter = aps;

        }

        /**
         * Each entry becomes one Value element under AllowedValues; for example {"XML"} gives a
         * single Value of XML.
         */
        public DomainType(String name, String[] aps) {
            this.name = name;
            this.Value = aps;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(namespace = OWS_2_0)
        static class DomainMetadataType {
            @XmlAttribute(required = false)
            private String reference;
            @XmlValue
            private String value;
        }


    }

    /**
     * A name and value pair written inside the AdditionalParameters wrapper of a DomainType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    public static class AdditionalParameter {

        private String Name;
        private String Value;

        private AdditionalParameter() {
        }

        public AdditionalParameter(String name, String value) {
            this.Name = name;
            this.Value = value;
        }
    }

    /**
     * Shared title, abstract and keywords for ServiceIdentification, CoverageSummary and
     * DatasetDescriptionSummary; as superclass fields they are written before each subclass's own
     * elements.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    static class DescriptionType {

        @XmlElement(required = false)
        protected LanguageStringType Title;
        @XmlElement(required = false)
        protected LanguageStringType[] Abstract;
        @XmlElement(required = false)
        protected KeywordsType[] Keywords;


        public void setTitle(LanguageStringType title) {
            this.Title = title;
        }

        public void setAbstract(LanguageStringType[] Abstract) {
            this.Abstract = Abstract;
        }

        public void setKeywords(KeywordsType[] keywords) {
            this.Keywords = keywords;
        }

        public LanguageStringType getTitle() {
            return this.Title;
        }

        public LanguageStringType[] getAbstract() {
            return this.Abstract;
        }

        public KeywordsType[] getKeywords() {
            return this.Keywords;
        }

    }

    /**
     * The corners are kept as the strings the caller supplies, with crs and dimensions written as
     * attributes.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    public static class BoundingBox {


        protected String LowerCorner;
        protected String UpperCorner;
        @XmlAttribute
        protected String crs;
        @XmlAttribute
        protected String dimensions;

        public BoundingBox() {
        }

        public BoundingBox(String lowerCorner, String upperCorner, String crs,
                           String dimenssions) {
            this.LowerCorner = lowerCorner;
            this.UpperCorner = upperCorner;
            // A crs of null or "0" is dropped, so no crs attribute is written rather than one
            // holding "0".
            if (crs != null && !"0".equals(crs)) {
                this.crs = crs;
            }
            this.dimensions = dimenssions;
        }
    }

    /**
     * Fixes crs to the WGS84CRS URN and dimensions to "2"; the two constructor arguments become
     * the lower and upper corners.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    public static class WGS84BoundingBox extends BoundingBox {


        private static final String WGS84CRS = "urn:ogc:def:crs:OGC:2:84";
        private static final String WGS84_DIMENSIONS = "2";

        public WGS84BoundingBox() {
        }

        public WGS84BoundingBox(String leftCorner, String rightCorner) {
            this.LowerCorner = leftCorner;
            this.UpperCorner = rightCorner;
            this.crs = WGS84CRS;
            this.dimensions = WGS84_DIMENSIONS;
        }
    }

    /**
     * Optional metadata: an about attribute and an abstract metadata string.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    static class Metadata {

        @XmlAttribute(required = false)
        private String about;
        private String AbstractMetaData;
    }

    /**
     * Can hold further summaries of its own type, so dataset summaries form a tree.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = OWS_2_0)
    static class DatasetDescriptionSummary extends DescriptionType {

        @XmlElement(required = false)
        private List<WGS84BoundingBox> WGS84BoundingBox;
        @XmlElement(required = false)
        private List<BoundingBox> BoundingBox;

        private CodeType Identifier;
        @XmlElement(required = false)
        private List<Metadata> Metadata;
        @XmlElement(required = false)
        private List<DatasetDescriptionSummary> DatasetDescriptionSummary;

    }
}
