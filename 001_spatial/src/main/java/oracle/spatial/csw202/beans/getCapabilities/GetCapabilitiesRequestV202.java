package oracle.spatial.csw202.beans.getCapabilities;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.process.Processor;
import oracle.spatial.csw202.process.getCapabilities.GetCapabilitiesProcessorV202;
import oracle.spatial.ows.exception.OWSException;

/**
 * CSW : GetCapabilities request. The OWS children are in the OWS 1.0 namespace that CSW 2.0.2
 * requests use.
 */
@XmlRootElement(name = "GetCapabilities", namespace = GetCapabilitiesRequestV202.CSW_2_0_2)
@XmlAccessorType(XmlAccessType.FIELD)
public class GetCapabilitiesRequestV202 implements CSWRequest {
    /**
     * Namespace of the root element, the same as in the other CSW 2.0.2 beans.
     */
    static final String CSW_2_0_2 = "http://www.opengis.net/cat/csw/2.0.2";
    /**
     * Requests use OWS 1.0, while GetCapabilitiesResponseV202 writes OWS 2.0. Children in any
     * other namespace do not bind to these fields.
     */
    private static final String OWS_1_0 = "http://www.opengis.net/ows";

    @XmlAttribute
    private String service;
    @XmlAttribute(required = false)
    private String updateSequence;
    @XmlAttribute(required = false)
    private String version;

    /**
     * Each wrapper's entries are bound as an array. A missing wrapper leaves the field null.
     */
    @XmlElementWrapper(name = "AcceptVersions", namespace = OWS_1_0, required = false)
    @XmlElement(name = "Version", namespace = OWS_1_0)
    private String[] Version;
    @XmlElementWrapper(name = "Sections", namespace = OWS_1_0, required = false)
    @XmlElement(namespace = OWS_1_0)
    private String[] Section;
    @XmlElementWrapper(name = "AcceptFormats", namespace = OWS_1_0, required = false)
    @XmlElement(namespace = OWS_1_0)
    private String[] OutputFormat;

    /**
     * Not bound to XML: the parsed Section values, filled by the public constructor, by
     * validate() or on the first getSectionSet() call.
     */
    @XmlTransient
    private Set<SectionEnum> sectionsSet;

    /**
     * Used by JAXB. It leaves sectionsSet null until validate() or getSectionSet() runs.
     */
    private GetCapabilitiesRequestV202() {
    }

    /**
     * Sections are checked here, so a bad section name throws from the constructor before anything
     * else is set.
     */
    public GetCapabilitiesRequestV202(String[] Sections, String[] AcceptedFormats, String UpdateSequence) throws OWSException {
        this.Section = Sections;
        this.sectionsSet = validateSections(Sections);
        this.OutputFormat = AcceptedFormats;
        this.updateSequence = UpdateSequence;
    }

    public Processor getRequestProcessor() {
        return GetCapabilitiesProcessorV202.getInstance();
    }

    /**
     * XML-bound requests skip the constructor check, so this parses the Section values instead.
     * Each call replaces the set.
     */
    public void validate() throws OWSException {
        sectionsSet = validateSections(this.Section);
    }

    /**
     * The set is mutable: the processor adds every section to it when All was asked for.
     */
    public Set<SectionEnum> getSectionSet() throws OWSException {
        if (sectionsSet == null) {
            sectionsSet = validateSections(this.Section);
        }
        return sectionsSet;
    }

    /**
     * A null or empty array yields every SectionEnum constant. Names must match constant names
     * exactly; the first bad one throws InvalidParameterValue with locator "Sections".
     */
    private Set<SectionEnum> validateSections(String[] sections) throws OWSException {
        if (sections == null || sections.length == 0) {
            // The default set includes All alongside the four real sections.
            return new HashSet<SectionEnum>(Arrays.asList(SectionEnum.values()));
        }
        Set<SectionEnum> all_section = new HashSet<SectionEnum>();
        for (String section : sections) {
            try {
                // valueOf is case-sensitive, so "all" is rejected. A null entry also lands in the
                // catch and is reported as "null is an invalid value".
                all_section.add(SectionEnum.valueOf(section));
            } catch (Exception e) {
                throw new OWSException(section + " is an invalid value",
                        ExceptionHandler.Exception.InvalidParameterValue.getExceptionCode(), "Sections",
                        String.valueOf(ExceptionHandler.Exception.InvalidParameterValue.getCode()), null);
            }
        }
        return all_section;
    }

    /**
     * The constant names are the accepted Sections values.
     */
    public static enum SectionEnum {
        ServiceIdentification,
        ServiceProvider,
        OperationsMetadata,
        Filter_Capabilities,
        All
    }
}
