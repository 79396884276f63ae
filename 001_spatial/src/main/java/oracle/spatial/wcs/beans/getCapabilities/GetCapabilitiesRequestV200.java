/*
 * Models a WCS 2.0 GetCapabilities request and turns its requested section names into a set of
 * SectionEnum values. The request is either unmarshalled by JAXB from an XML body or built
 * directly through the public constructor. The String arrays hold what the request carried, while
 * sectionsSet is a derived, non-serialized view filled by the constructor, by validate() or lazily
 * by getSectionSet(). JAXB fills fields through the private constructor without checking them, so
 * validate() should run after unmarshalling to turn bad section names into an OWSException.
 */
package oracle.spatial.wcs.beans.getCapabilities;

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

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.ExceptionHandler;
import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.process.Processor;
import oracle.spatial.wcs.process.getCapabilities.GetCapabilitiesProcessorV200;

/**
 * The root element takes its namespace from the response class constant, so request and response
 * share one WCS 2.0 URI.
 */
@XmlRootElement(name = "GetCapabilities", namespace = GetCapabilitiesResponseV200.WCS_2_0)
@XmlAccessorType(XmlAccessType.FIELD)
public class GetCapabilitiesRequestV200 implements WCSRequest {
    @XmlAttribute
    private String service;
    @XmlAttribute(required = false)
    private String updateSequence;
    @XmlAttribute(required = false)
    private String version;

    @XmlElementWrapper(name = "AcceptVersions",
                       namespace = "http://www.opengis.net/ows/2.0",
                       required = false)
    @XmlElement(name = "Version", namespace = "http://www.opengis.net/ows/2.0")
    private String[] Version;
    /**
     * A missing Sections wrapper leaves this null, which validateSections treats as a request for
     * every section.
     */
    @XmlElementWrapper(name = "Sections",
                       namespace = "http://www.opengis.net/ows/2.0",
                       required = false)
    @XmlElement(namespace = "http://www.opengis.net/ows/2.0")
    private String[] Section;
    @XmlElementWrapper(name = "AcceptFormats",
                       namespace = "http://www.opengis.net/ows/2.0",
                       required = false)
    @XmlElement(namespace = "http://www.opengis.net/ows/2.0")
    private String[] OutputFormat;

    @XmlElementWrapper(name = "AcceptLanguages",
                       namespace = "http://www.opengis.net/ows/2.0",
                       required = false)
    @XmlElement(namespace = "http://www.opengis.net/ows/2.0")
    private String[] Language;

    /**
     * Transient, so JAXB neither reads nor writes it; it is derived from Section and must be
     * recomputed whenever Section changes.
     */
    @XmlTransient
    private Set<SectionEnum> sectionsSet;

    /**
     * Computes the set on the first call and reuses it afterwards; a set already filled by the
     * constructor or validate() is returned unchanged.
     */
    public Set<SectionEnum> getSectionSet() throws OWSException {
        if (sectionsSet == null) {
            sectionsSet = validateSections(this.Section);
        }
        return sectionsSet;
    }

    /**
     * Used by JAXB and by getInstance; every field starts null.
     */
    private GetCapabilitiesRequestV200() {
    }

    /**
     * Sections are checked at once, so a bad name throws before the object is usable; service and
     * version stay null here.
     */
    public GetCapabilitiesRequestV200(String[] Sections, String[] AcceptedFormats,
                                      String UpdateSequence,
                                      String[] AcceptedLanguages) throws OWSException {
        this.Section = Sections;
        this.sectionsSet = validateSections(Sections);
        this.OutputFormat = AcceptedFormats;
        validateAcceptFormats(this.OutputFormat);
        this.updateSequence = UpdateSequence;
        this.Language = AcceptedLanguages;
    }


    public void validate() throws OWSException {
        // Overwrites any cached set so that it matches the current Section array.
        sectionsSet = validateSections(this.Section);
        validateAcceptFormats(this.OutputFormat);
    }

    public Processor getRequestProcessor(){
        return GetCapabilitiesProcessorV200.getInstance();
    }

    private void validateAcceptFormats(String[] acceptFormats) {
    }

    /**
     * Resolves each name with SectionEnum.valueOf, which is case-sensitive:
     * {"Contents","Contents"} yields {Contents}, while "contents" fails. Null or empty input
     * yields all seven constants, All included. Any failure, including a null element rejected by
     * valueOf, becomes an OWSException with the InvalidParameterValue code and "Sections" as the
     * locator.
     */
    private Set<SectionEnum> validateSections(String[] sections) throws OWSException {
        if (sections == null || sections.length == 0) {
            return new HashSet<SectionEnum>(Arrays.asList(SectionEnum.values()));

        }
        Set all_section = new HashSet();
        for (int i = 0; i < sections.length; i++) {
            try {
                all_section.add(SectionEnum.valueOf(sections[i]));
            } catch (Exception e) {
                throw new OWSException(sections[i] +
                                       " is an invalid value",
                                       ExceptionHandler.Exception.InvalidParameterValue.getExceptionCode(),
                                       "Sections",
                                       String.valueOf(ExceptionHandler.Exception.InvalidParameterValue.getCode()),
                                       null);
            }
        }
        return all_section;

    }

    public static GetCapabilitiesRequestV200 getInstance() {
        return new GetCapabilitiesRequestV200();
    }

    public String getService() {
        return this.service;
    }

    public String[] getSections() {
        return this.Section;
    }

    public String[] getAcceptFormats() {
        return this.OutputFormat;
    }

    public String getUpdatedSequence() {
        return this.updateSequence;
    }

    public String[] getAcceptedLanguages() {
        return this.Language;
    }

    /**
     * Constant names must match request values exactly, because validateSections looks them up by
     * name.
     */
    public static enum SectionEnum {
        ServiceIdentification,
        ServiceProvider,
        OperationsMetadata,
        ServiceMetadata,
        Contents,
        Languages,
        All;

        private SectionEnum() {
        }
    }
}
