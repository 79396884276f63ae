/*
 * Models a WCS 2.0 GetCoverage request as a JAXB tree, so the same object can come from
 * unmarshalled XML or be built through constructors from key-value input. The root holds the
 * coverage id, slice and trim subsets, format, media type and an Extension whose untyped children
 * are the option beans declared below: GeoTIFF encoding options, CRS, range subsetting, scaling,
 * interpolation and two creation settings. Value subclasses set an option key in their constructor
 * and check or translate the raw text in getValue, so getOption either yields a KEY=VALUE string
 * or fails with an exception. Handling of the request is left to the processor returned by
 * getRequestProcessor.
 */
package oracle.spatial.wcs.beans.getCoverage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import oracle.spatial.wcs.beans.RequestBaseType;
import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.process.Processor;
import oracle.spatial.wcs.process.getCoverage.GetCoverageProcessorV200;

@XmlRootElement(name="GetCoverage",namespace="http://www.opengis.net/wcs/2.0")
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(namespace = "http://www.opengis.net/wcs/2.0")
public class GetCoverageRequestV200 extends RequestBaseType implements WCSRequest{
    /**
     * Package-visible so the nested types can use it as their XmlType namespace, while the
     * extension namespaces stay private to this class.
     */
    static final String WCS_2_0 = "http://www.opengis.net/wcs/2.0";
    private final static String GEOTIFF_1_0 = "http://www.opengis.net/wcs/geotiff/1.0";
    private final static String CRS_1_0 = "http://www.opengis.net/wcs/service-extension/crs/1.0";
    private final static String RANGE_SUBSETTING_1_0 = "http://www.opengis.net/wcs/rangesubsetting/1.0";
    private final static String SCALE_2_0 = "http://www.opengis.net/wcs/scaling/1.0";
    private final static String INTERPOLATION_1_0 = "http://www.opengis.net/wcs/interpolation/1.0";
	/**
	 * Marked required for schema purposes. The subset arrays, format, media type and Extension
	 * remain null when the input lacks them.
	 */
	@XmlElement(required=true)
    private String CoverageId;
    /**
     * Each array holds the repeated DimensionSlice or DimensionTrim elements in document order.
     */
    private DimensionSlice[] DimensionSlice;
    private DimensionTrim[] DimensionTrim;
    private String format;
    private String mediaType;
    private Extension Extension;
    
    public GetCoverageRequestV200()
    {
        //for xml deserialization
    }
    /**
     * Builds a request directly, for example from key-value input. The arrays and the extension
     * are stored as the same references, so later changes made by the caller show through the
     * getters.
     */
    public GetCoverageRequestV200(String CoverageId,  
            DimensionSlice[] DimensionSlice ,DimensionTrim[] DimensionTrim ,String format,String mediaType,Extension extension)
    {
        this.CoverageId = CoverageId;
        this.DimensionTrim = DimensionTrim;
        this.DimensionSlice = DimensionSlice;
        this.format = format;
        this.mediaType = mediaType;
        this.Extension = extension;
    }
    /**
     * The bean has no handling logic of its own; the processor from
     * GetCoverageProcessorV200.getInstace works on it.
     */
    @Override
    public Processor getRequestProcessor()
    {
        return GetCoverageProcessorV200.getInstace();
    }
    public Extension getExtension()
    {
        return this.Extension;
    }
    public String getFormat()
    {
        return this.format;
    }
    
    public String getMediaType()
    {
        return this.mediaType;
    }
    
    public String getCoverageId()
    {
        return this.CoverageId;
    }
    public DimensionTrim[] getDimensionTrim()
    {
        return this.DimensionTrim;
    }
    public DimensionSlice[] getDimensionSlice()
    {
        return this.DimensionSlice;
    }
    
    // common elements factored
    
    @XmlAccessorType(value = XmlAccessType.FIELD)
    @XmlType(namespace = WCS_2_0)
    public static class Extension
    {
        
        /**
         * With lax=true, JAXB turns each child whose element name matches a root class in the
         * context (such as Compression or ScaleByFactor) into that object and keeps any other
         * child as a DOM element. Callers must therefore test the runtime type of each node.
         */
        @XmlAnyElement(lax=true)
        private List<Object> nodes ;
        
        /**
         * Returns null, not an empty list, when no node has been added or unmarshalled.
         */
        public List<Object> getNodes() {
            return nodes;
        }

        /**
         * The list is created on first use, so an Extension with no nodes marshals with no
         * children.
         */
        public void addNode(Object node)
        {
            if(nodes == null)
            {
                nodes = new ArrayList<Object>();
            }
            nodes.add(node);
        }
        
    }
    
    @XmlAccessorType(value = XmlAccessType.FIELD)
    @XmlType(namespace = WCS_2_0)
    public static abstract class DimensionSubsetType
    {
        /**
         * Protected so the DimensionSlice and DimensionTrim constructors can set it; unmarshalling
         * fills it from the Dimension element.
         */
        protected String Dimension;
        
        public String getDimension() {
            return Dimension;
        }
        
        /**
         * Returns only the dimension name; subclasses append their slice point or bounds to it.
         */
        @Override
        public String toString()
        {
            return this.Dimension;
        }
    }
    @XmlAccessorType(value = XmlAccessType.FIELD)
    @XmlType(namespace = WCS_2_0)
    public static class DimensionSlice extends DimensionSubsetType
    {
        private String SlicePoint;
        
        public DimensionSlice()
        {
            //xml
        }
        public DimensionSlice(String Dimension,String Slicepoint)
        {
            this.Dimension = Dimension;
            this.SlicePoint = Slicepoint;
        }
        public String getSlicePoint() {
            return SlicePoint;
        }
        
        /**
         * For example, dimension Lat with slice point 45 gives Lat(45), and a null slice point
         * prints as null.
         */
        @Override
        public String toString()
        {
            return super.toString() +"(" +this.SlicePoint +")";
        }
    }
    
    @XmlAccessorType(value = XmlAccessType.FIELD)
    @XmlType(namespace = WCS_2_0)
    public static class DimensionTrim extends DimensionSubsetType
    {
        private String TrimLow ;
        private String TrimHigh ;
        
        public DimensionTrim()
        {
            //xml 
        }
        /**
         * The bounds stay as unparsed text, and nothing checks that low lies below high.
         */
        public DimensionTrim(String dim,String trimLow, String trimHigh)
        {
            this.Dimension = dim;
            this.TrimLow = trimLow;
            this.TrimHigh = trimHigh;
        }
        public String getTrimLow() {
            return TrimLow;
        }
        public String getTrimHigh() {
            return TrimHigh;
        }
        
        /**
         * For example, Long trimmed from 10 to 20 gives Long[10,20].
         */
        @Override
        public String toString()
        {
            return super.toString() +"[" +this.TrimLow +"," +this.TrimHigh +"]";
        }
        
    }
    
  //Common Options
    
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static abstract class Value
  {
      /**
       * The element's text content, set by unmarshalling or setValue. Subclasses read it through
       * super.getValue and may check or rewrite it.
       */
      @XmlValue
      private String value;
      /**
       * Transient, so it is never read from or written to XML; each subclass constructor sets it
       * to the option key.
       */
      @XmlTransient
      protected String name;
      private final static String KVPSEPARATOR = "=";
      
      public String getValue()
      {
          return this.value;
      }
      public String getName()
      {
        return this.name;
      }
      
      /**
       * Calls the overridable getValue, so a subclass check runs here and a bad value makes this
       * throw. For example, a JPEGQuality holding 75 gives JPEG_QUALITY=75, and a Predictor
       * holding horizontal gives PREDICTOR=2.
       */
      public String getOption()
      {
          return this.getName() + KVPSEPARATOR + this.getValue();
      }
      
      public void setValue(String value)
      {
          this.value = value; 
      }
  }
 

  /**
   * The root-element annotation lets lax any-element handling in Extension map the compression
   * element in the GeoTIFF namespace to this class.
   */
  @XmlRootElement(namespace=GEOTIFF_1_0,name="compression")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class Compression extends Value
  {
      @XmlTransient
      public final static String COMPRESS = "COMPRESS";
      
      public enum compressValue
      {
          JPEG,LZW,PACKBITS,DEFLATE,CCITTRLE,CCITTFAX3,CCITTFAX4,NONE
      }
    
      public Compression()
      {
          this.name = COMPRESS;
      }
      
      /**
       * Upper-cases the text and looks it up in compressValue, so lzw comes back as LZW.
       * Enum.valueOf throws IllegalArgumentException for a name not in the enum, and a null value
       * fails at toUpperCase.
       */
      @Override
      public String getValue()
      {
          String value = super.getValue().toUpperCase();
          if(compressValue.valueOf(value) != null)
          {
              return value;
          }else{
              throw new IllegalStateException();
          }
      }
  }
  

  @XmlRootElement(namespace=GEOTIFF_1_0,name="jpeg_quality")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class JPEGQuality extends Value
  {
      @XmlTransient
      public final static String JPEG_QUALITY = "JPEG_QUALITY";
    
      public JPEGQuality()
      {
          this.name = JPEG_QUALITY;
      }
      
      /**
       * Accepts whole numbers from 1 to 100 inclusive and returns the original text, so 85 passes.
       * Inputs such as 0, 101 or abc throw IllegalStateException, because a parse failure is
       * swallowed and falls through to the throw.
       */
      @Override
      public String getValue()
      {
          String value = super.getValue();
          try {
              int number = Integer.parseInt(value);
              if(number >= 1 && number <= 100)
                  return value;
          }catch(Exception e)
          {
              
          }
          throw new IllegalStateException();
      }
  }

  @XmlRootElement(namespace=GEOTIFF_1_0,name="predictor")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class Predictor extends Value
  {
      @XmlTransient
      public final static String PREDICTOR = "PREDICTOR";
    
      public Predictor()
      {
          this.name = PREDICTOR;
      }
      
      /**
       * Maps the word case-insensitively to a numeric code: None gives 1, Horizontal gives 2 and
       * Floatingpoint gives 3. Any other word throws IllegalStateException.
       */
      @Override
      public String getValue()
      {
          String value = super.getValue();
          if(value.equalsIgnoreCase("None"))
          {
              return "1";
          }else if(value.equalsIgnoreCase("Horizontal"))
          {
              
              return "2";
          }else if(value.equalsIgnoreCase("Floatingpoint"))
          {
              return "3";
          }else{
              throw new IllegalStateException();
          }
      }
  }  
  
  @XmlRootElement(namespace=GEOTIFF_1_0,name="interleave")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class Interleave extends Value
  {
      public final static String INTERLEAVE = "INTERLEAVE";
      
      enum interleave
      {
          BAND,PIXEL
      }
    
      public Interleave()
      {
          this.name = INTERLEAVE;
      }
      
      /**
       * Same lookup as Compression: band becomes BAND, and any name other than BAND or PIXEL makes
       * Enum.valueOf throw IllegalArgumentException.
       */
      @Override
      public String getValue()
      {
          String value = super.getValue().toUpperCase();
          if(interleave.valueOf(value) != null)
          {
              return value;
          }else{
              throw new IllegalStateException();
          }
      }
  }  
  
  @XmlRootElement(namespace=GEOTIFF_1_0,name="tiling")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class Tiling extends Value
  {
      public final static String TILED = "TILED";
      
      public Tiling()
      {
          this.name = TILED;
      }
      
      /**
       * Boolean.valueOf is true only for the text true in any case, so TRUE gives YES, while yes,
       * 1 or a missing value give NO.
       */
      @Override
      public String getValue()
      {
          try{
              boolean tiling = Boolean.valueOf(super.getValue());
              if(tiling == false)
              {
                  return "NO";
              }else
              {
                  return "YES";
              }
          }catch(Exception e)
          {
              throw new IllegalStateException();
          }
      }
  }  
  @XmlRootElement(namespace=GEOTIFF_1_0,name="tilewidth")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class Tilewidth extends Value
  {
      /**
       * The XML element is named tilewidth, but the key that getOption writes is BLOCKXSIZE.
       */
      public final static String TILEWIDTH = "BLOCKXSIZE";
      
      public Tilewidth()
      {
          this.name = TILEWIDTH;
      }
      
      /**
       * Requires a positive multiple of 16: 256 passes, while 100 (remainder 4), 0 or non-numeric
       * text throw IllegalStateException.
       */
      @Override
      public String getValue()
      {
          try {
              String value = super.getValue();
              int number = Integer.parseInt(value);
              if(number > 0 && number%16 == 0 )
          return value;
          }catch(Exception e)
          {
              
          }
          throw new IllegalStateException();
      }
  }   
  
  @XmlRootElement(namespace=GEOTIFF_1_0,name="tileheight")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class Tileheight extends Value
  {
      /**
       * The tileheight element is written under the key BLOCKYSIZE.
       */
      public final static String TILEHEIGHT = "BLOCKYSIZE";
      
      public Tileheight()
      {
          this.name = TILEHEIGHT;
      }
      
      /**
       * Same rule as Tilewidth: 512 passes, and 24 fails because 24 % 16 is 8.
       */
      @Override
      public String getValue()
      {
          try {
              String value = super.getValue();
              int number = Integer.parseInt(value);
              if(number > 0 && number%16 == 0 )
          return value;
          }catch(Exception e)
          {
              
          }
          throw new IllegalStateException();
      }
  }   
  
// CRS extension
  

  @XmlRootElement(namespace=CRS_1_0,name="outputCrs")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class OutputCrs extends Value
  {
    
      /**
       * No check is made on the value, so getOption yields outputCrs= followed by the text as
       * given.
       */
      public OutputCrs()
      {
          this.name = "outputCrs";
      }
      public OutputCrs(String value)
      {
          this();
          this.setValue(value);
      }
  }
  
  @XmlRootElement(namespace=CRS_1_0,name="subsettingCrs")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class SubsettingCrs extends Value
  {
    
      public SubsettingCrs()
      {
          this.name = "subsettingCrs";
      }
      /**
       * Calls this() first so the key is set before the value; the CRS text is stored unchecked.
       */
      public SubsettingCrs(String value)
      {
          this();
          this.setValue(value);
      }
  }
  
  //Range Subset extension
  
  @XmlRootElement(namespace=RANGE_SUBSETTING_1_0,name="RangeSubset")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class RangeSubset{
      
      /**
       * Items are matched by element name through lax any-element handling. The list is null on a
       * RangeSubset built from key-value text.
       */
      @XmlAnyElement(lax=true)
      private List<RangeItem> RangeItem ;
      /**
       * Holds the raw key-value form of the range subset. Because it is transient, it never
       * appears in XML and stays null after unmarshalling, so callers must check which of the two
       * forms is filled.
       */
      @XmlTransient
      private String kvpReq;
      
      public RangeSubset()
      {
          
      }
      
      public RangeSubset(String kvpReq)
      {
          this.kvpReq = kvpReq;
      }
      
      public List<RangeItem> getRangeItemList()
      {
          return RangeItem;
      }
      
      public String getKvpReq()
      {
          return kvpReq;
      }
  }
  
  @XmlRootElement(namespace=RANGE_SUBSETTING_1_0,name="RangeItem")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class RangeItem{
      /**
       * Lax handling on a single field: a child whose element name matches a class in the context
       * becomes that bean, and any other child is kept as the raw element.
       */
      @XmlAnyElement(lax=true)
      private Object item; //RangeComponent or RangeInterval 
     
      public RangeItem()
      {
          //xml 
      }
      public RangeItem(Object item)
      {
          this.item = item;
      }
      
      public Object getItem()
      {
          return item;
      }
  }

  @XmlRootElement(namespace=RANGE_SUBSETTING_1_0,name="RangeComponent")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class RangeComponent {
    /**
     * The component name, carried as the element's text.
     */
    @XmlValue
    private String value;
    
    public RangeComponent()
    {
        //xml 
    }
    public RangeComponent(String value)
    {
        this.value = value;
    }
    
    public String getValue()
    {
        return value;
    }
  }
  
  @XmlRootElement(namespace=RANGE_SUBSETTING_1_0,name="RangeInterval")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class RangeInterval 
  {
      /**
       * The start and end component names of an interval, kept as text with no ordering check.
       */
      @XmlElement(namespace=RANGE_SUBSETTING_1_0,name="startComponent")
     private String startComponent;
      @XmlElement(namespace=RANGE_SUBSETTING_1_0,name="endComponent")
     private String endComponent;   
     
     public RangeInterval()
     {
         
     }
     public RangeInterval(String startComponent,String endComponent)
     {
         this.startComponent = startComponent;
         this.endComponent = endComponent;
     }
     
     public String getStartComponent()
     {
         return startComponent;
     }
     
     public String getEndComponent()
     {
         return endComponent;
     }
  }
  
 
  
  //Scaling extension 
  
  @XmlRootElement(namespace=SCALE_2_0,name="ScaleByFactor")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class ScaleByFactor {
    /**
     * Kept as unparsed text, with no numeric check here.
     */
    @XmlElement(namespace=SCALE_2_0,name="scaleFactor")
    private String scaleFactor;
    
    public String getScaleFactor()
    {
        return this.scaleFactor;
    }
    
    public ScaleByFactor()
    {
       //for xml
    }
    public ScaleByFactor(String scaleFactor)
    {
        this.scaleFactor = scaleFactor;
    }
  }
  
  @XmlRootElement(namespace=SCALE_2_0,name="ScaleAxesByFactor")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class ScaleAxesByFactor {
    @XmlElement(namespace=SCALE_2_0,name="ScaleAxis")
    private List<ScaleAxis> ScaleAxis ;
    
    /**
     * The first call creates the list with room for two axes, and later calls append in call
     * order, so the ScaleAxis elements marshal in that order. Duplicate axes are not detected.
     */
    public void addScaleAxis(String axis ,String scaleFactor)
    {
        if(ScaleAxis == null)
        {
            ScaleAxis = new ArrayList<ScaleAxis>(2);
        }
        ScaleAxis.add(new ScaleAxis(axis,scaleFactor));
    }
    
    /**
     * Null until addScaleAxis runs or the XML supplies at least one ScaleAxis.
     */
    public List<ScaleAxis> getScaleAxis()
    {
        return ScaleAxis;
    }
  }
  
  @XmlRootElement(namespace=SCALE_2_0,name="ScaleAxis")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class ScaleAxis {
    @XmlElement(namespace=SCALE_2_0,name="axis")
    private String axis ;
    @XmlElement(namespace=SCALE_2_0,name="scaleFactor")
    private String scaleFactor ;
    public ScaleAxis()
    {
        //xml
    }
    public ScaleAxis(String axis,String scaleFactor)
    {
        this.axis = axis;
        this.scaleFactor = scaleFactor;
    }
    public String getAxis() {
        return axis;
    }
    public String getScaleFactor()
    {
        return scaleFactor;
    }
    
  }
  
  //Scale to size
  @XmlRootElement(namespace=SCALE_2_0,name="ScaleToSize")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class ScaleToSize{
      @XmlElement(namespace=SCALE_2_0,name="TargetAxisSize")
      private List<TargetAxisSize> TargetAxisSize;
      
      /**
       * Same lazy list as addScaleAxis: the first call creates it, later calls append, and
       * duplicates are kept.
       */
      public void addTargerAxisSize(String axis,String targetSize)
      {
          if(TargetAxisSize == null)
          {
              TargetAxisSize = new ArrayList<TargetAxisSize>(2);
          }
          TargetAxisSize.add(new TargetAxisSize(axis,targetSize));
      }
      
      public List<TargetAxisSize> getTargetAxisSize()
      {
          return TargetAxisSize;
      }
  }
  
  @XmlRootElement(namespace=SCALE_2_0,name="TargetAxisSize")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class TargetAxisSize{
      @XmlElement(namespace=SCALE_2_0,name="axis")
      private String axis ;
      @XmlElement(namespace=SCALE_2_0,name="targetSize")
      private String targetSize;
      
      public TargetAxisSize()
      {
          //xml
      }
      public TargetAxisSize(String axis,String targetSize)
      {
          this.axis = axis;
          this.targetSize = targetSize;
      }
      
      public String getAxis()
      {
          return axis;
      }
      
      public String getTargetSize()
      {
          return targetSize;
      }
  }
  
  //scale to Extent
  
  @XmlRootElement(namespace=SCALE_2_0,name="ScaleToExtent")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class ScaleToExtent{
      @XmlElement(namespace=SCALE_2_0,name="TargetAxisExtent")
      private List<TargetAxisExtent> TargetAxisExtent;
      
      /**
       * Lazy list, with one entry added per call; low and high are stored as text in call order.
       */
      public void addTargetAxisExtent(String axis,String low,String high)
      {
          if(TargetAxisExtent == null)
          {
              TargetAxisExtent = new ArrayList<TargetAxisExtent>(2);
          }
          TargetAxisExtent.add(new TargetAxisExtent(axis,low,high));
      }
      
      public List<TargetAxisExtent> getTargetAxisExtent()
      {
          return TargetAxisExtent;
      }
  }
  
//TargetAxisExtent
  @XmlRootElement(namespace=SCALE_2_0,name="TargetAxisExtent")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class TargetAxisExtent{
      @XmlElement(namespace=SCALE_2_0,name="axis")
      private String axis ;
      @XmlElement(namespace=SCALE_2_0,name="low")
      private String low;
      @XmlElement(namespace=SCALE_2_0,name="high")
      private String high;
      
      public TargetAxisExtent()
      {
          //xml
      }
      public TargetAxisExtent(String axis,String low,String high)
      {
          this.axis = axis;
          this.low = low;
          this.high = high;
      }
      
      public String getAxis()
      {
          return axis;
      }
      
      public String getLow()
      {
          return low;
      }
      
      public String getHigh()
      {
          return high;
      }
  }
  
  //Interpolation 
  @XmlRootElement(namespace=INTERPOLATION_1_0,name="Interpolation")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class Interpolation{
      /**
       * A single interpolation name, stored as text without validation.
       */
      @XmlElement(namespace=INTERPOLATION_1_0,name="globalInterpolation")
      private String globalInterpolation;
      
      public Interpolation()
      {
          //xml
      }
      
      public Interpolation(String interpolation)
      {
          this.globalInterpolation = interpolation;
      }
      
      public String getGlobalInterpolation()
      {
          return globalInterpolation;
      }
  }
  
    @XmlRootElement(namespace="http://www.oracle.com/spatial/wcs",name="CreationOption")
    @XmlAccessorType(value = XmlAccessType.FIELD)
    public static class CreationOption
    {
        /**
         * Free-form text content that nothing here splits or checks.
         */
        @XmlValue
        private String value;
        
        public CreationOption()
        {
            //xml
        }
        public CreationOption(String creationOption)
        {
            this.value = creationOption;
        }
        
        public String getValue()
        {
            return value;
        }
    }
    
    @XmlRootElement(namespace="http://www.oracle.com/spatial/wcs",name="CompressResponseFile")
    @XmlAccessorType(value = XmlAccessType.FIELD)
    public static class CompressResponseFile
    {
        @XmlValue
        private String value;
        
        /**
         * This is the only constructor, so the value is filled only by unmarshalling.
         */
        public CompressResponseFile()
        {
            //xml
        }
        
        public String getValue()
        {
            return value;
        }
    }
}
