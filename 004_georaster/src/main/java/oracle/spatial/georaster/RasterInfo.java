/*
 * Holds the raster-info part of a raster's metadata: cell representation, cell depth, an optional
 * NODATA value, the dimension count, per-dimension sizes, the ULTCoordinate, and the blocking,
 * interleaving, pyramid and compression settings. populateMetadata first resets every field
 * through initialize, then reads the child elements of a rasterInfo XML node and hands the
 * dimensionSize, ULTCoordinate, blocking, pyramid and compression elements to the inner helper
 * objects. getXMLString and getJSONString write the same state back out and throw
 * GeoRasterException when a required field is null. Many elements with no text take a default
 * value and set a matching Default flag, which the XML writers use to emit an empty element again.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* RasterInfo Metadata class.
*
*/

public class RasterInfo 
{
  // Dimension related constants
  public static final int ROW_DIMENSION      = 0;
  public static final int COLUMN_DIMENSION   = 1;
  public static final int BAND_DIMENSION     = 2;
  /**
   * The vertical and temporal indexes are honored only by the dimension-size and ULTCoordinate
   * accessors. The blocking accessors return null or do nothing for them, because the blocking
   * helper stores only row, column and band values.
   */
  public static final int VERTICAL_DIMENSION = 3;
  public static final int TEMPORAL_DIMENSION = 4;

  // Metadata related constants
  private static final String CELL_REPRESENTION_POINT = "POINT";
  /**
   * The private representation names serve only as accepted values in validateContent. UNDEFINED
   * is also the value initialize assigns and the value populateMetadata substitutes for an empty
   * cellRepresentation element.
   */
  private static final String CELL_REPRESENTION_SEGMENT = "SEGMENT";
  private static final String CELL_REPRESENTION_TRIANGLE = "TRIANGLE";
  private static final String CELL_REPRESENTION_SQUARE = "SQUARE";
  private static final String CELL_REPRESENTION_RECTANGLE = "RECTANGLE";
  private static final String CELL_REPRESENTION_CUBE = "CUBE";
  private static final String CELL_REPRESENTION_TETRAHEDRON = "TETRAHEDRON";
  private static final String CELL_REPRESENTION_HEXAHEDRON = "HEXAHEDRON";
  public static final String CELL_REPRESENTION_UNDEFINED = "UNDEFINED";

  /**
   * getCellDepthBits and getCellBits map these names to bit counts by exact, case-sensitive match;
   * for example 64BIT_COMPLEX gives 64 and 128BIT_COMPLEX gives 128. validateContent accepts only
   * these thirteen names.
   */
  public static final String CELL_DEPTH_1BIT = "1BIT";
  public static final String CELL_DEPTH_2BIT = "2BIT";
  public static final String CELL_DEPTH_4BIT = "4BIT";
  public static final String CELL_DEPTH_8BIT_U = "8BIT_U";
  public static final String CELL_DEPTH_8BIT_S = "8BIT_S";
  public static final String CELL_DEPTH_16BIT_U = "16BIT_U";
  public static final String CELL_DEPTH_16BIT_S = "16BIT_S";
  public static final String CELL_DEPTH_32BIT_U = "32BIT_U";
  public static final String CELL_DEPTH_32BIT_S = "32BIT_S";
  public static final String CELL_DEPTH_32BIT_REAL = "32BIT_REAL";
  public static final String CELL_DEPTH_64BIT_REAL = "64BIT_REAL";
  public static final String CELL_DEPTH_64BIT_COMPLEX = "64BIT_COMPLEX";
  public static final String CELL_DEPTH_128BIT_COMPLEX = "128BIT_COMPLEX";

  public static final String CELL_DIMENSION_ROW      = "ROW";
  public static final String CELL_DIMENSION_COLUMN   = "COLUMN";
  public static final String CELL_DIMENSION_VERTICAL = "VERTICAL";
  public static final String CELL_DIMENSION_BAND     = "BAND";
  public static final String CELL_DIMENSION_TEMPORAL = "TEMPORAL";
  
  /**
   * Of these names, only COMPRESSION_NONE is compared inside this class: it is the default given
   * to an empty compression type element and the value both compression writers check together
   * with the default flag.
   */
  public static final String COMPRESSION_NONE = "NONE";
  public static final String COMPRESSION_RLE = "RLE";
  public static final String COMPRESSION_JPEG_B = "JPEG-B";
  public static final String COMPRESSION_JPEG_F = "JPEG-F";
  public static final String COMPRESSION_DEFLATE = "DEFLATE";
  public static final String COMPRESSION_LT_MG2 = "LT-MG2";
  public static final String COMPRESSION_LT_MG3 = "LT-MG3";
  public static final String COMPRESSION_LT_JP2 = "LT-JP2";
  public static final String COMPRESSION_JP2_C = "JP2-C";
  public static final String COMPRESSION_JP2_F = "JP2-F";

  /**
   * A blocking type equal to NONE, ignoring case, lets the total block counts and the row and
   * column block sizes be absent. The writers then emit a total of 1 and a block size equal to the
   * full dimension size.
   */
  public static final String BLOCKING_NONE       = "NONE";
  public static final String BLOCKING_REGULAR    = "REGULAR";

  /**
   * BSQ is the value populateMetadata assigns to an empty interleaving element. Neither validate
   * nor validateContent checks the interleaving against these three codes.
   */
  public static final String CELL_INTERLEVING_BSQ = "BSQ";
  public static final String CELL_INTERLEVING_BIL = "BIL";
  public static final String CELL_INTERLEVING_BIP = "BIP";

  /**
   * A pyramid type of exactly NONE makes getPyramidMaxLevel report 0 whatever level is stored.
   * NONE is also the default for an empty pyramid type element.
   */
  public static final String PYRAMID_NONE        = "NONE";
  public static final String PYRAMID_INCREASE    = "INCREASE";
  public static final String PYRAMID_DECREASE    = "DECREASE";
  public static final String PYRAMID_BIDIRECTION = "BIDIRECTION";

  /**
   * NN is the default for an empty resampling element. The other names are kept as given and are
   * not checked here.
   */
  public static final String RESAMPLING_NN = "NN";
  public static final String RESAMPLING_BILINEAR = "BILINEAR";
  public static final String RESAMPLING_CUBIC = "CUBIC";
  public static final String RESAMPLING_AVERAGE4 = "AVERAGE4";
  public static final String RESAMPLING_AVERAGE16 = "AVERAGE16";
  
  /**
   * Holds the metadata object handed to the protected constructor; no other code in this class
   * assigns it.
   */
  private JGeoRasterMeta m_geoRasterMeta = null;
  private String m_cellRepresentation;
  /**
   * Each Default flag is set only by populateMetadata when an element had no text. Setters never
   * clear it, but every writer tests the flag together with the value. So if a defaulted UNDEFINED
   * representation is later set to SQUARE, the writers output SQUARE.
   */
  private boolean m_cellRepresentationDefault = false;
  private String m_cellDepth;
  private boolean m_cellDepthDefault = false;
  /**
   * Null means no NODATA element was read or none was set; both writers then leave the NODATA
   * member out entirely.
   */
  private Double m_NODATA;
  /**
   * Stays null until a totalDimensions element or setTotalDimensions supplies it. validate and
   * both writers throw GeoRasterException while it is null.
   */
  private Integer m_totalDimensions;
  private boolean m_totalDimensionsDefault = false;
  /**
   * initialize creates these helper objects, and each populateMetadata call replaces them, so
   * results from an earlier parse are discarded.
   */
  private DimensionSizeType m_dimensionSize;
  private CellCoordinateType m_ULTCoordinate;
  private BlockingDescriptionType m_blocking;
  private String m_interleaving;
  private boolean m_interleavingDefault = false;
  private PyramidDescriptionType m_pyramid;
  private CompressionDescriptionType m_compression;
  
  /**
   * Skips initialize, so the helper objects keep their declared null values and the cell
   * representation stays null.
   */
  private RasterInfo()
  {
  }
  
  /**
   * Only this constructor prepares the object for use; the private one leaves the helpers unset.
   */
  protected RasterInfo(JGeoRasterMeta geoRasterMeta)
  {
    m_geoRasterMeta = geoRasterMeta;
    // Without this call, every dimension, blocking, pyramid and compression accessor would
    // dereference a null helper.
    initialize();
  }
  
  /* public methods */
  public String getCellRepresentation()
  {
    return m_cellRepresentation;
  }

  /**
   * Does not touch m_cellRepresentationDefault; see the note on the Default flags.
   */
  protected void setCellRepresentation(String representation)
  {
    m_cellRepresentation = representation;
  }

  public String getCellDepth()
  {
    return m_cellDepth;
  }

  protected void setCellDepth(String cellDepth)
  {
    m_cellDepth = cellDepth;
  }

  /**
   * Uses case-sensitive equals, so "8bit_u" gives -1, while "16BIT_S" gives 16. Signed and
   * unsigned names share a width, and real and complex names report their total width. A null cell
   * depth throws NullPointerException here. The static getCellBits uses the same mapping but
   * returns 0 for unknown names.
   */
  public int getCellDepthBits()
  {
    if (m_cellDepth.equals(CELL_DEPTH_1BIT))
      return 1;
    else if (m_cellDepth.equals(CELL_DEPTH_2BIT))
      return 2;
    else if (m_cellDepth.equals(CELL_DEPTH_4BIT))
      return 4;
    else if (m_cellDepth.equals(CELL_DEPTH_8BIT_U))
      return 8;
    else if (m_cellDepth.equals(CELL_DEPTH_8BIT_S))
      return 8;
    else if (m_cellDepth.equals(CELL_DEPTH_16BIT_U))
      return 16;
    else if (m_cellDepth.equals(CELL_DEPTH_16BIT_S))
      return 16;
    else if (m_cellDepth.equals(CELL_DEPTH_32BIT_U))
      return 32;
    else if (m_cellDepth.equals(CELL_DEPTH_32BIT_S))
      return 32;
    else if (m_cellDepth.equals(CELL_DEPTH_32BIT_REAL))
      return 32;
    else if (m_cellDepth.equals(CELL_DEPTH_64BIT_REAL))
      return 64;
    else if (m_cellDepth.equals(CELL_DEPTH_64BIT_COMPLEX))
      return 64;
    else if (m_cellDepth.equals(CELL_DEPTH_128BIT_COMPLEX))
      return 128;
    else
      return -1;
  }

  /**
   * Returns null when no NODATA value is present.
   */
  protected Double getNODATA()
  {
    return m_NODATA;
  }

  /**
   * Passing null removes NODATA from both the XML and the JSON output.
   */
  protected void setNODATA(Double nULL)
  {
    m_NODATA = nULL;
  }

  public Integer getTotalDimensions()
  {
    return m_totalDimensions;
  }

  /**
   * Unboxes its argument, so passing null throws NullPointerException after the field has already
   * been assigned. The m_totalDimensionsDefault flag is left unchanged.
   */
  protected void setTotalDimensions(Integer intValue)
  {
    m_totalDimensions = intValue;
    // A two-dimensional raster has no band axis, so the band size and its flag are cleared and
    // both writers then omit bandDimensionSize. Setting 3 afterwards does not bring the old band
    // size back.
    if (intValue.intValue() == 2) // void third dimension 
    {
      m_dimensionSize.m_bandDimensionSize = null;
      m_dimensionSize.m_bandDimensionSizeDefault = false;
    }
  }

  /**
   * Returns the stored boxed size, or null when that size was never read or set. Any index outside
   * 0 to 4, for example 5, also returns null.
   */
  public Long getDimensionSize(int dimension)
  {
    switch(dimension)
    {
      case ROW_DIMENSION:      return m_dimensionSize.m_rowDimensionSize;
      case COLUMN_DIMENSION:   return m_dimensionSize.m_columnDimensionSize;
      case BAND_DIMENSION:     return m_dimensionSize.m_bandDimensionSize;
      case VERTICAL_DIMENSION: return m_dimensionSize.m_verticalDimensionSize;
      case TEMPORAL_DIMENSION: return m_dimensionSize.m_temporalDimensionSize;
      default:
        break;
    }
    return null;
  }

  /**
   * Silently ignores indexes outside 0 to 4. Default flags are left unchanged: after an empty ROW
   * size was read, setting the row to 1 still writes an empty size element in XML, while setting
   * it to 7 writes 7.
   */
  public void setDimensionSize(int dimension, Long size)
  {
    switch(dimension)
    {
      case ROW_DIMENSION:
        m_dimensionSize.m_rowDimensionSize = size;
        break;
      case COLUMN_DIMENSION:
        m_dimensionSize.m_columnDimensionSize = size;
        break;
      case BAND_DIMENSION:
        m_dimensionSize.m_bandDimensionSize = size;
        break;
      case VERTICAL_DIMENSION:
        m_dimensionSize.m_verticalDimensionSize = size;
        break;
      case TEMPORAL_DIMENSION:
        m_dimensionSize.m_temporalDimensionSize = size;
        break;
    }
  }

  /**
   * Reads the matching field of the ULTCoordinate helper. Returns null for an unset coordinate or
   * an index outside 0 to 4.
   */
  public Long getULTCoordinate(int dimension)
  {
    switch(dimension)
    {
      case ROW_DIMENSION:      return m_ULTCoordinate.m_row;
      case COLUMN_DIMENSION:   return m_ULTCoordinate.m_column;
      case BAND_DIMENSION:     return m_ULTCoordinate.m_band;
      case VERTICAL_DIMENSION: return m_ULTCoordinate.m_vertical;
      case TEMPORAL_DIMENSION: return m_ULTCoordinate.m_temporal;
      default:
        break;
    }
    return null;
  }

  /**
   * The parameter named size carries the coordinate value for the chosen dimension. Indexes
   * outside 0 to 4 are ignored.
   */
  public void setULTCoordinate(int dimension, Long size)
  {
    switch(dimension)
    {
      case ROW_DIMENSION:
        m_ULTCoordinate.m_row = size;
        break;
      case COLUMN_DIMENSION:
        m_ULTCoordinate.m_column = size;
        break;
      case BAND_DIMENSION:
        m_ULTCoordinate.m_band = size;
        break;
      case VERTICAL_DIMENSION:
        m_ULTCoordinate.m_vertical = size;
        break;
      case TEMPORAL_DIMENSION:
        m_ULTCoordinate.m_temporal = size;
        break;
    }
  }

  /**
   * Returns null if no blocking type element was read. In that case validate and both writers
   * throw.
   */
  public String getBlockingType()
  {
    return m_blocking.m_type;
  }

  protected void setBlockingType(String type)
  {
    m_blocking.m_type = type;
  }

  /**
   * Returns the stored total only. Under NONE blocking with no totals this returns null, even
   * though both writers emit 1 for the missing totals.
   */
  public Long getTotalBlockNumber(int dimension)
  {
    switch(dimension)
    {
      case ROW_DIMENSION:    return m_blocking.m_totalRowBlocks;
      case COLUMN_DIMENSION: return m_blocking.m_totalColumnBlocks;
      case BAND_DIMENSION:   return m_blocking.m_totalBandBlocks;
      default:
        break;
    }
    return null;
  }

  /**
   * Accepts only the row, column and band indexes; any other index is ignored. The total-blocks
   * Default flags are not changed.
   */
  protected void setTotalBlockNumber(int dimension, Long number)
  {
    switch(dimension)
    {
      case ROW_DIMENSION:
        m_blocking.m_totalRowBlocks = number;
        break;
      case COLUMN_DIMENSION:
        m_blocking.m_totalColumnBlocks = number;
        break;
      case BAND_DIMENSION:
        m_blocking.m_totalBandBlocks = number;
        break;
    }
  }

  /**
   * Returns the stored block size. Under NONE blocking with no sizes this returns null, although
   * the writers substitute the full row or column dimension size.
   */
  public Long getBlockSize(int dimension)
  {
    switch(dimension)
    {
      case ROW_DIMENSION:    return m_blocking.m_rowBlockSize;
      case COLUMN_DIMENSION: return m_blocking.m_columnBlockSize;
      case BAND_DIMENSION:   return m_blocking.m_bandBlockSize;
      default:
        break;
    }
    return null;
  }

  /**
   * Only the row, column and band indexes are stored; other indexes are ignored.
   */
  protected void setBlocksSize(int dimension, Long size)
  {
    switch(dimension)
    {
      case ROW_DIMENSION:
        m_blocking.m_rowBlockSize = size;
        break;
      case COLUMN_DIMENSION:
        m_blocking.m_columnBlockSize = size;
        break;
      case BAND_DIMENSION:
        m_blocking.m_bandBlockSize = size;
        break;
    }
  }

  public String getInterleaving()
  {
    return m_interleaving;
  }

  protected void setInterleaving(String interleaving)
  {
    m_interleaving = interleaving;
  }

  public String getPyramidType()
  {
    return m_pyramid.m_type;
  }

  /**
   * Changing the type also changes what getPyramidMaxLevel reports, because that method tests the
   * type first.
   */
  public void setPyramidType(String type)
  {
    m_pyramid.m_type = type;
  }

  public String getPyramidResampling()
  {
    return m_pyramid.m_resampling;
  }

  protected void setPyramidResampling(String resampling)
  {
    m_pyramid.m_resampling = resampling;
  }

  /**
   * Compares with case-sensitive equals, called on the constant so that a null type does not
   * throw. A stored type of "none" in lowercase therefore returns the stored level, although the
   * writers treat it as NONE. For example, type NONE with a stored level of 3 returns 0.
   */
  public Long getPyramidMaxLevel()
  {
    if (PYRAMID_NONE.equals(getPyramidType()))
      return new Long(0l);
    else
      return m_pyramid.m_maxLevel;
  }

  /**
   * Stores the level as given; getPyramidMaxLevel still reports 0 while the type is NONE.
   */
  public void setPyramidMaxLevel(Long maxLevel)
  {
    m_pyramid.m_maxLevel = maxLevel;
  }

  public String getCompressionType()
  {
    return m_compression.m_type;
  }

  public void setCompressionType(String type)
  {
    m_compression.m_type = type;
  }

  /**
   * Null when no quality element was read or the element's text was not a valid integer.
   */
  public Integer getCompressionQuality()
  {
    return m_compression.m_quality;
  }

  public void setCompressionQuality(Integer quality)
  {
    m_compression.m_quality = quality;
  }
  
  /* protected methods */
  protected void initialize()
  {
    // The cell representation starts as UNDEFINED rather than null, so it alone among the required
    // fields passes the null checks in validate and the writers before any parse.
    m_cellRepresentation = CELL_REPRESENTION_UNDEFINED;
    m_cellRepresentationDefault = false;
    m_cellDepth = null;
    m_cellDepthDefault = false;
    m_NODATA = null;
    m_totalDimensions = null;
    m_totalDimensionsDefault = false;
    // Fresh helper objects drop any sizes, coordinates, blocking, pyramid and compression values
    // from a previous parse.
    m_dimensionSize = new DimensionSizeType();
    m_ULTCoordinate = new CellCoordinateType("ULTCoordinate");
    m_blocking = new BlockingDescriptionType();
    m_interleaving = null;
    m_interleavingDefault = false;
    m_pyramid = new PyramidDescriptionType();
    m_compression = new CompressionDescriptionType();
  }

  /**
   * Collects one newline-terminated message per invalid field and returns an empty string when all
   * pass. Matching is exact and case-sensitive. The equals and intValue calls need non-null cell
   * representation, cell depth and totalDimensions, which validate checks first. For example,
   * representation "square" with totalDimensions 6 yields two messages.
   */
  protected String validateContent()
  {
    String sRet = "";
    if (!m_cellRepresentation.equals(CELL_REPRESENTION_POINT) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_SEGMENT) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_TRIANGLE) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_SQUARE) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_RECTANGLE) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_CUBE) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_TETRAHEDRON) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_HEXAHEDRON) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_UNDEFINED))
    {
      sRet += "The rasterInfo/cellRepresentation is not valid.\n";
    }
    if (!m_cellDepth.equals(CELL_DEPTH_1BIT) &&
        !m_cellDepth.equals(CELL_DEPTH_2BIT) &&
        !m_cellDepth.equals(CELL_DEPTH_4BIT) &&
        !m_cellDepth.equals(CELL_DEPTH_8BIT_U) &&
        !m_cellDepth.equals(CELL_DEPTH_8BIT_S) &&
        !m_cellDepth.equals(CELL_DEPTH_16BIT_U) &&
        !m_cellDepth.equals(CELL_DEPTH_16BIT_S) &&
        !m_cellDepth.equals(CELL_DEPTH_32BIT_U) &&
        !m_cellDepth.equals(CELL_DEPTH_32BIT_S) &&
        !m_cellDepth.equals(CELL_DEPTH_32BIT_REAL) &&
        !m_cellDepth.equals(CELL_DEPTH_64BIT_REAL) &&
        !m_cellDepth.equals(CELL_DEPTH_64BIT_COMPLEX) &&
        !m_cellDepth.equals(CELL_DEPTH_128BIT_COMPLEX))
    {
      sRet += "The rasterInfo/cellDepth is not valid.\n";
    }
    // The accepted range is 1 to 5 inclusive, so 0 and 6 both add the totalDimensions message.
    if (m_totalDimensions.intValue() < 1 ||
        m_totalDimensions.intValue() > 5)
    {
      sRet += "The rasterInfo/totalDimensions is not valid.\n";
    }
    
    return sRet;
  }

  /**
   * Throws GeoRasterException naming the first null required field, in the order listed. It
   * returns true otherwise and never returns false. The helpers' validate results are ignored;
   * only their exceptions propagate. NODATA and the dimension sizes are not checked here.
   */
  boolean validate()
    throws GeoRasterException
  {
    boolean bRet = true;
    if (m_cellRepresentation == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::cellRepresentation");
    if (m_cellDepth == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::cellDepth");
    if (m_totalDimensions == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::totalDimensions");
    if (m_ULTCoordinate == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::ULTCoordinate");
    else
      m_ULTCoordinate.validate();
    if (m_blocking == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::blocking");
    else
      m_blocking.validate();
    if (m_interleaving == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::interleaving");
    if (m_pyramid == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::pyramid");
    else
      m_pyramid.validate();
    if (m_compression == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::compression");
    else
      m_compression.validate();
    return bRet;
  }
  
  /**
   * Builds the "rasterInfo" JSON member with every nested level indented four spaces deeper; an
   * indentation of two spaces puts the members at six. For each defaulted field the JSON text
   * equals the default value itself, so JSON output, unlike XML, does not show whether a value was
   * defaulted. Null required fields throw GeoRasterException.
   */
  protected String getJSONString(String sIndentation)
    throws GeoRasterException
  {
    StringBuilder sb = new StringBuilder();
    String sIndent = sIndentation + "    ";
    // Every member after the first starts with this comma-newline prefix. cellRepresentation must
    // stay first because it uses sIndent alone.
    String sIndentEl = ",\n" + sIndent;
    sb.append(sIndentation).append("\"rasterInfo\":{\n");
    if (m_cellRepresentation == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::cellRepresentation");
    else if (m_cellRepresentation.equalsIgnoreCase(CELL_REPRESENTION_UNDEFINED) &&
             m_cellRepresentationDefault)
    {
      // Emits the same text the else branch would give for UNDEFINED; the flag has no visible
      // effect in JSON.
      sb.append(sIndent).append("\"cellRepresentation\":\"UNDEFINED\"");
    }
    else
      sb.append(sIndent).append("\"cellRepresentation\":\"").append(m_cellRepresentation).append("\"");
    if (m_cellDepth == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::cellDepth");
    else if (m_cellDepth.equalsIgnoreCase(CELL_DEPTH_8BIT_U) &&
             m_cellDepthDefault)
    {
      sb.append(sIndentEl).append("\"cellDepth\":\"8BIT_U\"");
    }
    else
      sb.append(sIndentEl).append("\"cellDepth\":\"").append(m_cellDepth).append("\"");
    // Written through doubleValue, so a NODATA of 0 appears as 0.0.
    if (m_NODATA != null)
      sb.append(sIndentEl).append("\"NODATA\":").append(m_NODATA.doubleValue());
    if (m_totalDimensions == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::totalDimensions");
    else if (m_totalDimensions.longValue() == 2 && m_totalDimensionsDefault)
      sb.append(sIndentEl).append("\"totalDimensions\":2");
    else
      sb.append(sIndentEl).append("\"totalDimensions\":").append(m_totalDimensions.longValue());
    if (m_dimensionSize == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::dimensionSize");
    else
      sb.append(",\n").append(m_dimensionSize.getJSONString(sIndent, "dimensionSize"));
    if (m_ULTCoordinate == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::ULTCoordinate");
    else
      sb.append(",\n").append(m_ULTCoordinate.getJSONString(sIndent, "ULTCoordinate"));
    if (m_blocking == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::blocking");
    else
      sb.append(",\n").append(m_blocking.getJSONString(sIndent, "blocking"));
    if (m_interleaving == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::interleaving");
    else if (m_interleaving.equalsIgnoreCase(CELL_INTERLEVING_BSQ) && m_interleavingDefault)
      sb.append(sIndentEl).append("\"interleaving\":\"BSQ\"");
    else
      sb.append(sIndentEl).append("\"interleaving\":\"").append(m_interleaving).append("\"");
    if (m_pyramid == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::pyramid");
    else
      sb.append(",\n").append(m_pyramid.getJSONString(sIndent, "pyramid"));
    if (m_compression == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::compression");
    else
      sb.append(",\n").append(m_compression.getJSONString(sIndent, "compression"));
    // Closes the object on a new line at the caller's indentation, with no trailing comma or
    // newline, so the caller can add a separator.
    sb.append("\n").append(sIndentation).append("}");
    return sb.toString();
  }
  
  /**
   * Builds the rasterInfo XML element with children indented two spaces deeper. Defaulted fields
   * are written as empty elements, which populateMetadata reads back as the same default with the
   * same flag set. For example, an empty interleaving element read as BSQ is written as an empty
   * interleaving element again.
   */
  String getXMLString(String sIndentation)
    throws GeoRasterException
  {
    String sRet = "";
    sRet += sIndentation + "<rasterInfo>\n";
    if (m_cellRepresentation == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::cellRepresentation");
    else if (m_cellRepresentation.equalsIgnoreCase(CELL_REPRESENTION_UNDEFINED) &&
             m_cellRepresentationDefault)
    {
      sRet += sIndentation + "  " + "<cellRepresentation></cellRepresentation>\n";
    }
    else
      sRet += sIndentation + "  " + "<cellRepresentation>" + m_cellRepresentation + "</cellRepresentation>\n";
    if (m_cellDepth == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::cellDepth");
    else if (m_cellDepth.equalsIgnoreCase(CELL_DEPTH_8BIT_U) &&
             m_cellDepthDefault)
    {
      sRet += sIndentation + "  " + "<cellDepth></cellDepth>\n";
    }
    else
      sRet += sIndentation + "  " + "<cellDepth>" + m_cellDepth + "</cellDepth>\n";
    if (m_NODATA != null)
      sRet += sIndentation + "  " + "<NODATA>" + m_NODATA.doubleValue() + "</NODATA>\n";
    if (m_totalDimensions == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::totalDimensions");
    else if (m_totalDimensions.longValue() == 2 && m_totalDimensionsDefault)
      sRet += sIndentation + "  " + "<totalDimensions></totalDimensions>\n";
    else
      sRet += sIndentation + "  " + "<totalDimensions>" + m_totalDimensions.longValue() + "</totalDimensions>\n";
    // Each helper returns complete lines ending in a newline, so no separator is needed between
    // them.
    if (m_dimensionSize == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::dimensionSize");
    else
      sRet += m_dimensionSize.getXMLString(sIndentation + "  ");
    if (m_ULTCoordinate == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::ULTCoordinate");
    else
      sRet += m_ULTCoordinate.getXMLString(sIndentation + "  ");
    if (m_blocking == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::blocking");
    else
      sRet += m_blocking.getXMLString(sIndentation + "  ");
    if (m_interleaving == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::interleaving");
    else if (m_interleaving.equalsIgnoreCase(CELL_INTERLEVING_BSQ) && m_interleavingDefault)
      sRet += sIndentation + "  " + "<interleaving></interleaving>\n";
    else
      sRet += sIndentation + "  " + "<interleaving>" + m_interleaving + "</interleaving>\n";
    if (m_pyramid == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::pyramid");
    else
      sRet += m_pyramid.getXMLString(sIndentation + "  ");
    if (m_compression == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::compression");
    else
      sRet += m_compression.getXMLString(sIndentation + "  ");
    sRet += sIndentation + "</rasterInfo>\n";
    return sRet;
  }
  
  /**
   * Calls initialize first, so any element absent from the XML leaves its field at the initial
   * value: UNDEFINED for the representation, null or fresh helpers for the rest. A null node
   * returns right after the reset. The node is cast to Element, and only element children are
   * examined, matched by name ignoring case. An exception while parsing one child skips only that
   * child; the stack trace is printed only when JGeoRaster.m_debug is set.
   */
  protected void populateMetadata(Node xmlNode)
  {
    initialize();
    if (xmlNode == null)
      return;
    NodeList oNL = ((Element) xmlNode).getChildNodes();
    for (int i = 0; i < oNL.getLength(); i++)
    {
      if (oNL.item(i) instanceof Element)
      {
        Element elem = (Element) oNL.item(i);
        String name = elem.getNodeName();
        // Only the first child node's value is used. An element with no children yields null,
        // which selects the default branches below.
        String value = elem.getFirstChild() == null ? null : elem.getFirstChild().getNodeValue();
        try
        {
          if (name.equalsIgnoreCase("cellRepresentation")) // mandatory
          {
            if (value == null)
            {
              m_cellRepresentation = CELL_REPRESENTION_UNDEFINED;
              m_cellRepresentationDefault = true;
            }
            else
              m_cellRepresentation = value;
          }
          else if (name.equalsIgnoreCase("cellDepth")) // mandatory
          {
            if (value == null)
            {
              m_cellDepth = CELL_DEPTH_8BIT_U;
              m_cellDepthDefault = true;
            }
            else
              m_cellDepth = value;
          }
          else if (name.equalsIgnoreCase("NODATA")) // single value
            m_NODATA = new Double(value);
          else if (name.equalsIgnoreCase("totalDimensions")) // mandatory
          {
            if (value == null)
            {
              m_totalDimensions = new Integer(2);
              m_totalDimensionsDefault = true;
            }
            else
              m_totalDimensions = new Integer(value);
          }
          else if (name.equalsIgnoreCase("dimensionSize")) // loop complex type, type = ROW, COLUMN, BAND, VERTICAL, TEMPORAL
            m_dimensionSize.populateMetadata(elem);
          else if (name.equalsIgnoreCase("ULTCoordinate")) // loop complex type, type = ROW, COLUMN, BAND, VERTICAL, TEMPORAL
            m_ULTCoordinate.populateMetadata(elem);
          else if (name.equalsIgnoreCase("blocking")) // complex type
            m_blocking.populateMetadata(elem);
          else if (name.equalsIgnoreCase("interleaving")) // single value
          {
            if (value == null)
            {
              m_interleaving = CELL_INTERLEVING_BSQ;
              m_interleavingDefault = true;
            }
            else
              m_interleaving = value;
          }
          else if (name.equalsIgnoreCase("pyramid")) // complex type
            m_pyramid.populateMetadata(elem);
          else if (name.equalsIgnoreCase("compression")) // complex type
            m_compression.populateMetadata(elem);
        }
        catch (Exception e)
        {
          // Parse failures are otherwise silent: the field keeps the value it had before this
          // child was read.
          if (JGeoRaster.m_debug) e.printStackTrace();
        }
      }
    }
  }

  // Class for Dimension Size complex type
  class DimensionSizeType
  {
    /**
     * Each size stays null until a dimensionSize element of that type is read. Each flag is true
     * only when an empty size element produced the default of 1.
     */
    Long m_rowDimensionSize = null;
    boolean m_rowDimensionSizeDefault = false;
    Long m_columnDimensionSize = null;
    boolean m_columnDimensionSizeDefault = false;
    Long m_verticalDimensionSize = null;
    boolean m_verticalDimensionSizeDefault = false;
    Long m_bandDimensionSize = null;
    boolean m_bandDimensionSizeDefault = false;
    Long m_temporalDimensionSize = null;
    boolean m_temporalDimensionSizeDefault = false;
    
    /**
     * Performs no checks and always returns true; RasterInfo.validate does not call it.
     */
    boolean validate()
      throws GeoRasterException
    {
      boolean bRet = true;
      return bRet;
    }
    
    /* methods */
    protected String getJSONString(String sIndentation, String dimensionSize)
      throws GeoRasterException
    {
      // Row and column sizes are required and throw GeoRasterException when null. Band, vertical
      // and temporal sizes are written only when present. The member key comes from the caller's
      // dimensionSize argument.
      StringBuilder sb = new StringBuilder();
      String sIndent = sIndentation + "    ";
      String sIndentEl = ",\n" + sIndent;
      sb.append(sIndentation).append("\"").append(dimensionSize).append("\":{\n");
      if (m_rowDimensionSize == null)
        throw new GeoRasterException("Invalid metadata::rasterInfo::rowDimensionSize");
      else if (m_rowDimensionSize.longValue() == 1 && m_rowDimensionSizeDefault)
        sb.append(sIndent).append("\"rowDimensionSize\":1");
      else
        sb.append(sIndent).append("\"rowDimensionSize\":").append(m_rowDimensionSize.longValue());
      if (m_columnDimensionSize == null)
        throw new GeoRasterException("Invalid metadata::rasterInfo::columnDimensionSize");
      else if (m_columnDimensionSize.longValue() == 1 && m_columnDimensionSizeDefault)
        sb.append(sIndentEl).append("\"columnDimensionSize\":1");
      else
        sb.append(sIndentEl).append("\"columnDimensionSize\":").append(m_columnDimensionSize.longValue());
      if (m_bandDimensionSize != null)
      {
        if (m_bandDimensionSize.longValue() == 1 && m_bandDimensionSizeDefault)
          sb.append(sIndentEl).append("\"bandDimensionSize\":1");
        else
          sb.append(sIndentEl).append("\"bandDimensionSize\":").append(m_bandDimensionSize.longValue());
      }
      if (m_verticalDimensionSize != null)
      {
        if (m_verticalDimensionSize.longValue() == 1 && m_verticalDimensionSizeDefault)
          sb.append(sIndentEl).append("\"verticalDimensionSize\":1");
        else
          sb.append(sIndentEl).append("\"verticalDimensionSize\":").append(m_verticalDimensionSize.longValue());
      }
      if (m_temporalDimensionSize != null)
      {
        if (m_temporalDimensionSize.longValue() == 1 && m_temporalDimensionSizeDefault)
          sb.append(sIndentEl).append("\"temporalDimensionSize\":1");
        else
          sb.append(sIndentEl).append("\"temporalDimensionSize\":").append(m_temporalDimensionSize.longValue());
      }
      sb.append("\n").append(sIndentation).append("}");
      return sb.toString();
    }
    
    /**
     * Writes each present dimension as its own dimensionSize element with a type attribute and a
     * nested size element. Unlike the JSON writer, it omits a null row or column instead of
     * throwing. For example, a row size of 512 with no default flag becomes a ROW element whose
     * size element holds 512.
     */
    String getXMLString(String sIndentation)
      throws GeoRasterException
    {
      String sRet = "";
      if (m_rowDimensionSize != null)
      {
        if (m_rowDimensionSize.longValue() == 1 && m_rowDimensionSizeDefault)
          sRet += sIndentation + "<dimensionSize type=\"ROW\">\n" +
                  sIndentation + "  " + "<size></size>\n" +
                  sIndentation + "</dimensionSize>\n";
        else    
          sRet += sIndentation + "<dimensionSize type=\"ROW\">\n" +
                  sIndentation + "  " + "<size>" + m_rowDimensionSize.longValue() + "</size>\n" +
                  sIndentation + "</dimensionSize>\n";
      }
      if (m_columnDimensionSize != null)
      {
        if (m_columnDimensionSize.longValue() == 1 && m_columnDimensionSizeDefault)
          sRet += sIndentation + "<dimensionSize type=\"COLUMN\">\n" +
                  sIndentation + "  " + "<size></size>\n" +
                  sIndentation + "</dimensionSize>\n";
        else    
          sRet += sIndentation + "<dimensionSize type=\"COLUMN\">\n" +
                  sIndentation + "  " + "<size>" + m_columnDimensionSize.longValue() + "</size>\n" +
                  sIndentation + "</dimensionSize>\n";
      }
      if (m_bandDimensionSize != null)
      {
        if (m_bandDimensionSize.longValue() == 1 && m_bandDimensionSizeDefault)
          sRet += sIndentation + "<dimensionSize type=\"BAND\">\n" +
                  sIndentation + "  " + "<size></size>\n" +
                  sIndentation + "</dimensionSize>\n";
        else    
          sRet += sIndentation + "<dimensionSize type=\"BAND\">\n" +
                  sIndentation + "  " + "<size>" + m_bandDimensionSize.longValue() + "</size>\n" +
                  sIndentation + "</dimensionSize>\n";
      }
      if (m_verticalDimensionSize != null)
      {
        if (m_verticalDimensionSize.longValue() == 1 && m_verticalDimensionSizeDefault)
          sRet += sIndentation + "<dimensionSize type=\"VERTICAL\">\n" +
                  sIndentation + "  " + "<size></size>\n" +
                  sIndentation + "</dimensionSize>\n";
        else    
          sRet += sIndentation + "<dimensionSize type=\"VERTICAL\">\n" +
                  sIndentation + "  " + "<size>" + m_verticalDimensionSize.longValue() + "</size>\n" +
                  sIndentation + "</dimensionSize>\n";
      }
      if (m_temporalDimensionSize != null)
      {
        if (m_temporalDimensionSize.longValue() == 1 && m_temporalDimensionSizeDefault)
          sRet += sIndentation + "<dimensionSize type=\"TEMPORAL\">\n" +
                  sIndentation + "  " + "<size></size>\n" +
                  sIndentation + "</dimensionSize>\n";
        else    
          sRet += sIndentation + "<dimensionSize type=\"TEMPORAL\">\n" +
                  sIndentation + "  " + "<size>" + m_temporalDimensionSize.longValue() + "</size>\n" +
                  sIndentation + "</dimensionSize>\n";
      }
      return sRet;
    }
    
    /**
     * The dimension comes from the element's type attribute, upper-cased. A missing attribute
     * gives an empty string, matches no branch and stores nothing. Every child element is read
     * regardless of its name, and each overwrites that dimension's size, so the last child wins.
     * For example, type "band" with a size of 3 sets the band size to 3.
     */
    void populateMetadata(Node xmlNode)
    {
      Element elemGlobal = (Element) xmlNode;
      String dimensionType = elemGlobal.getAttribute("type").toUpperCase();
      NodeList oNL = elemGlobal.getChildNodes();
      for (int i = 0; i < oNL.getLength(); i++)
      {
        if (oNL.item(i) instanceof Element)
        {
          Element elem = (Element) oNL.item(i);
          elem.getNodeName();
          String value = elem.getFirstChild() == null ? null : elem.getFirstChild().getNodeValue();
          try
          {
            if (dimensionType.equalsIgnoreCase("ROW"))
            {
              if (value == null)
              {
                // An empty size element defaults to 1 and sets the flag, so the XML writer emits
                // an empty size element again.
                m_rowDimensionSize = new Long(1);
                m_rowDimensionSizeDefault = true;
              }
              else
                m_rowDimensionSize = new Long(value);
            }
            else if (dimensionType.equalsIgnoreCase("COLUMN"))
            {
              if (value == null)
              {
                m_columnDimensionSize = new Long(1);
                m_columnDimensionSizeDefault = true;
              }
              else
                m_columnDimensionSize = new Long(value);
            }
            else if (dimensionType.equalsIgnoreCase("BAND"))
            {
              if (value == null)
              {
                m_bandDimensionSize = new Long(1);
                m_bandDimensionSizeDefault = true;
              }
              else
                m_bandDimensionSize = new Long(value);
            }
            else if (dimensionType.equalsIgnoreCase("VERTICAL"))
            {
              if (value == null)
              {
                m_verticalDimensionSize = new Long(1);
                m_verticalDimensionSizeDefault = true;
              }
              else
                m_verticalDimensionSize = new Long(value);
            }
            else if (dimensionType.equalsIgnoreCase("TEMPORAL"))
            {
              if (value == null)
              {
                m_temporalDimensionSize = new Long(1);
                m_temporalDimensionSizeDefault = true;
              }
              else
                m_temporalDimensionSize = new Long(value);
            }
          }
          catch (Exception e)
          {
            if (JGeoRaster.m_debug) e.printStackTrace();
          }
        }
      }
    }
  }

  // Class for Blocking complex type
  class BlockingDescriptionType
  {
    /**
     * The type stays null until a type element is read. The total-blocks fields get a default of 1
     * with a flag when their element is empty.
     */
    String m_type = null;
    boolean m_typeDefault = false;
    Long m_totalRowBlocks = null;
    boolean m_totalRowBlocksDefault = false;
    Long m_totalColumnBlocks = null;
    boolean m_totalColumnBlocksDefault = false;
    Long m_totalBandBlocks = null;
    boolean m_totalBandBlocksDefault = false;
    /**
     * The block sizes have no default flags; an empty element fails to parse and leaves the size
     * null.
     */
    Long m_rowBlockSize = null;
    Long m_columnBlockSize = null;
    Long m_bandBlockSize = null;
    
    /**
     * The type is always required. Row and column totals and row and column block sizes are
     * required only when the type is not NONE, ignoring case. Band totals and band block size are
     * never required.
     */
    boolean validate()
      throws GeoRasterException
    {
      boolean bRet = true;
      if (m_type == null)
        throw new GeoRasterException("Invalid metadata::blocking::type");
      if (m_totalRowBlocks == null && !m_type.equalsIgnoreCase(BLOCKING_NONE))
        throw new GeoRasterException("Invalid metadata::blocking::totalRowBlocks");
      if (m_totalColumnBlocks == null && !m_type.equalsIgnoreCase(BLOCKING_NONE))
        throw new GeoRasterException("Invalid metadata::blocking::totalColumnBlocks");
      if (m_rowBlockSize == null && !m_type.equalsIgnoreCase(BLOCKING_NONE))
        throw new GeoRasterException("Invalid metadata::blocking::rowBlockSize");
      if (m_columnBlockSize == null && !m_type.equalsIgnoreCase(BLOCKING_NONE))
        throw new GeoRasterException("Invalid metadata::blocking::columnBlockSize");
      return bRet;
    }
    
    /* methods */
    String getJSONString(String sIndentation, String blocking)
      throws GeoRasterException
    {
      // The blockingType key is written first without a comma prefix; later members use sIndentEl.
      // Missing required values throw GeoRasterException, except under NONE blocking, where
      // defaults are substituted.
      StringBuilder sb = new StringBuilder();
      String sIndent = sIndentation + "    ";
      String sIndentEl = ",\n" + sIndent;
      sb.append(sIndentation).append("\"").append(blocking).append("\":{\n");
      if (m_type == null)
        throw new GeoRasterException("Invalid metadata::blocking::type");
      else if (m_type.equalsIgnoreCase(BLOCKING_NONE) && m_typeDefault)
        sb.append(sIndent).append("\"blockingType\":\"NONE\"");
      else
        sb.append(sIndent).append("\"blockingType\":\"").append(m_type).append("\"");
      // Under NONE blocking a missing row total counts as a single block and is written as 1.
      if (m_totalRowBlocks == null)
      {
        if (m_type.equalsIgnoreCase(BLOCKING_NONE))
          sb.append(sIndentEl).append("\"totalRowBlocks\":1");
        else
          throw new GeoRasterException("Invalid metadata::blocking::totalRowBlocks");
      }
      else if (m_totalRowBlocks.longValue() == 1 && m_totalRowBlocksDefault)
        sb.append(sIndentEl).append("\"totalRowBlocks\":1");
      else
        sb.append(sIndentEl).append("\"totalRowBlocks\":").append(m_totalRowBlocks.longValue());
      if (m_totalColumnBlocks == null)
      {
        if (m_type.equalsIgnoreCase(BLOCKING_NONE))
          sb.append(sIndentEl).append("\"totalColumnBlocks\":1");
        else
          throw new GeoRasterException("Invalid metadata::blocking::totalColumnBlocks");
      }
      else if (m_totalColumnBlocks.longValue() == 1 && m_totalColumnBlocksDefault)
        sb.append(sIndentEl).append("\"totalColumnBlocks\":1");
      else
        sb.append(sIndentEl).append("\"totalColumnBlocks\":").append(m_totalColumnBlocks.longValue());
      if (m_totalBandBlocks != null)
      {
        if (m_totalBandBlocks.longValue() == 1 && m_totalBandBlocksDefault)
          sb.append(sIndentEl).append("\"totalBandBlocks\":1");
        else
          sb.append(sIndentEl).append("\"totalBandBlocks\":").append(m_totalBandBlocks.longValue());
      }
      // Under NONE blocking a missing row block size is written as the whole row dimension size
      // read through the outer instance. For example, 1024 rows give a rowBlockSize of 1024.
      if (m_rowBlockSize == null)
      {
        if (m_type.equalsIgnoreCase(BLOCKING_NONE))
          sb.append(sIndentEl).append("\"rowBlockSize\":").append(RasterInfo.this.getDimensionSize(ROW_DIMENSION));
        else
          throw new GeoRasterException("Invalid metadata::blocking::rowBlockSize");
      }
      else
        sb.append(sIndentEl).append("\"rowBlockSize\":").append(m_rowBlockSize);
      if (m_columnBlockSize == null)
      {
        if (m_type.equalsIgnoreCase(BLOCKING_NONE))
          sb.append(sIndentEl).append("\"columnBlockSize\":").append(RasterInfo.this.getDimensionSize(COLUMN_DIMENSION));
        else
          throw new GeoRasterException("Invalid metadata::blocking::columnBlockSize");
      }
      else
        sb.append(sIndentEl).append("\"columnBlockSize\":").append(m_columnBlockSize);
      // The band block size is optional and has no substitute; it is written only when set.
      if (m_bandBlockSize != null)
        sb.append(sIndentEl).append("\"bandBlockSize\":").append(m_bandBlockSize);
      sb.append("\n").append(sIndentation).append("}");
      return sb.toString();
    }
    
    /**
     * Mirrors the JSON writer's rules for missing values. A defaulted type of NONE and a defaulted
     * band total are written as empty elements, while defaulted row and column totals are written
     * as an explicit 1.
     */
    String getXMLString(String sIndentation)
      throws GeoRasterException
    {
      String sRet = "";
      sRet += sIndentation + "<blocking>\n";
      if (m_type == null)
        throw new GeoRasterException("Invalid metadata::blocking::type");
      else if (m_type.equalsIgnoreCase(BLOCKING_NONE) && m_typeDefault)
        sRet += sIndentation + "  " + "<type></type>\n";
      else
        sRet += sIndentation + "  " + "<type>" + m_type + "</type>\n";
      if (m_totalRowBlocks == null)
      {
        if (m_type.equalsIgnoreCase(BLOCKING_NONE))
          sRet += sIndentation + "  " + "<totalRowBlocks>1</totalRowBlocks>\n";
        else
          throw new GeoRasterException("Invalid metadata::blocking::totalRowBlocks");
      }
      else if (m_totalRowBlocks.longValue() == 1 && m_totalRowBlocksDefault)
        sRet += sIndentation + "  " + "<totalRowBlocks>1</totalRowBlocks>\n";
      else
        sRet += sIndentation + "  " + "<totalRowBlocks>" + m_totalRowBlocks + "</totalRowBlocks>\n";
      if (m_totalColumnBlocks == null)
      {
        if (m_type.equalsIgnoreCase(BLOCKING_NONE))
          sRet += sIndentation + "  " + "<totalColumnBlocks>1</totalColumnBlocks>\n";
        else
          throw new GeoRasterException("Invalid metadata::blocking::totalColumnBlocks");
      }
      else if (m_totalColumnBlocks.longValue() == 1 && m_totalColumnBlocksDefault)
        sRet += sIndentation + "  " + "<totalColumnBlocks>1</totalColumnBlocks>\n";
      else
        sRet += sIndentation + "  " + "<totalColumnBlocks>" + m_totalColumnBlocks + "</totalColumnBlocks>\n";
      if (m_totalBandBlocks != null)
      {
        if (m_totalBandBlocks.longValue() == 1 && m_totalBandBlocksDefault)
          sRet += sIndentation + "  " + "<totalBandBlocks></totalBandBlocks>\n";
        else
          sRet += sIndentation + "  " + "<totalBandBlocks>" + m_totalBandBlocks + "</totalBandBlocks>\n";
      }
      if (m_rowBlockSize == null)
      {
        if (m_type.equalsIgnoreCase(BLOCKING_NONE))
          sRet += sIndentation + "  " + "<rowBlockSize>" + RasterInfo.this.getDimensionSize(ROW_DIMENSION) +
            "</rowBlockSize>\n";
        else
          throw new GeoRasterException("Invalid metadata::blocking::rowBlockSize");
      }
      else
        sRet += sIndentation + "  " + "<rowBlockSize>" + m_rowBlockSize + "</rowBlockSize>\n";
      if (m_columnBlockSize == null)
      {
        if (m_type.equalsIgnoreCase(BLOCKING_NONE))
          sRet += sIndentation + "  " + "<columnBlockSize>" + RasterInfo.this.getDimensionSize(COLUMN_DIMENSION) +
            "</columnBlockSize>\n";
        else
          throw new GeoRasterException("Invalid metadata::blocking::columnBlockSize");
      }
      else
        sRet += sIndentation + "  " + "<columnBlockSize>" + m_columnBlockSize + "</columnBlockSize>\n";
      if (m_bandBlockSize != null)
        sRet += sIndentation + "  " + "<bandBlockSize>" + m_bandBlockSize + "</bandBlockSize>\n";
      sRet += sIndentation + "</blocking>\n";
      return sRet;
    }
    
    /**
     * Does not reset its fields; a fresh helper comes from the outer initialize. Element names are
     * matched ignoring case, each child's first text node supplies the value, and a failed parse
     * leaves that field unchanged.
     */
    void populateMetadata(Node xmlNode)
    {
      NodeList oNL = ((Element) xmlNode).getChildNodes();
      for (int i = 0; i < oNL.getLength(); i++)
      {
        if (oNL.item(i) instanceof Element)
        {
          Element elem = (Element) oNL.item(i);
          String name = elem.getNodeName();
          String value = elem.getFirstChild() == null ? null : elem.getFirstChild().getNodeValue();
          try
          {
            // An empty type element becomes NONE with the flag set, which then exempts the totals
            // and block sizes from being required.
            if (name.equalsIgnoreCase("type")) // mandatory( attribute type = NONE -> void TotalRowBlocks, TotalColBlocks, RowBlockSize, ColBlockSize)
            {
              if (value == null)
              {
                m_type = BLOCKING_NONE;
                m_typeDefault = true;
              }
              else
                m_type = value;
            }
            else if (name.equalsIgnoreCase("totalRowBlocks")) // mandatory if TYPE != NONE
            {
              if (value == null)
              {
                m_totalRowBlocks = new Long(1);
                m_totalRowBlocksDefault = true;
              }
              else
                m_totalRowBlocks = new Long(value);
            }
            else if (name.equalsIgnoreCase("totalColumnBlocks")) // mandatory if TYPE != NONE
            {
              if (value == null)
              {
                m_totalColumnBlocks = new Long(1);
                m_totalColumnBlocksDefault = true;
              }
              else
                m_totalColumnBlocks = new Long(value);
            }
            else if (name.equalsIgnoreCase("totalBandBlocks"))
            {
              if (value == null)
              {
                m_totalBandBlocks = new Long(1);
                m_totalBandBlocksDefault = true;
              }
              else
                m_totalBandBlocks = new Long(value);
            }
            else if (name.equalsIgnoreCase("rowBlockSize")) // mandatory if TYPE != NONE
              m_rowBlockSize = new Long(value);
            else if (name.equalsIgnoreCase("columnBlockSize")) // mandatory if TYPE != NONE
              m_columnBlockSize = new Long(value);
            else if (name.equalsIgnoreCase("bandBlockSize"))
              m_bandBlockSize = new Long(value);
          }
          catch (Exception e)
          {
            if (JGeoRaster.m_debug) e.printStackTrace();
          }
        }
      }
    }
  }

  // Class for Pyramid complex type
  class PyramidDescriptionType
  {
    /**
     * The type is required by validate. An empty resampling element defaults to NN and an empty
     * maxLevel element to 0, each with its flag set.
     */
    String m_type = null;
    boolean m_typeDefault = false;
    String m_resampling = null;
    boolean m_resamplingDefault = false;
    Long m_maxLevel = null;
    boolean m_maxLevelDefault = false;
    
    /**
     * Checks only that the type is non-null, throwing GeoRasterException otherwise; resampling and
     * max level are optional.
     */
    boolean validate()
      throws GeoRasterException
    {
      boolean bRet = true;
      if (m_type == null)
        throw new GeoRasterException("Invalid metadata::blocking::type");
      return bRet;
    }
    
    /* methods */
    protected String getJSONString(String sIndentation, String pyramid)
      throws GeoRasterException
    {
      // The pyramidType key comes first with no comma prefix. Resampling and maxLevel are appended
      // only when non-null, each after the comma-newline prefix.
      StringBuilder sb = new StringBuilder();
      String sIndent = sIndentation + "    ";
      String sIndentEl = ",\n" + sIndent;
      sb.append(sIndentation).append("\"").append(pyramid).append("\":{\n");
      if (m_type == null)
        throw new GeoRasterException("Invalid metadata::pyramid::type");
      else if (m_type.equalsIgnoreCase(PYRAMID_NONE) && m_typeDefault)
        sb.append(sIndent).append("\"pyramidType\":\"NONE\"");
      else
        sb.append(sIndent).append("\"pyramidType\":\"").append(m_type).append("\"");
      if (m_resampling != null)
      {
        if (m_resampling.equalsIgnoreCase(RESAMPLING_NN) && m_resamplingDefault)
          sb.append(sIndentEl).append("\"resampling\":\"NN\"");
        else
          sb.append(sIndentEl).append("\"resampling\":\"").append(m_resampling).append("\"");
      }
      if (m_maxLevel != null)
      {
        // A defaulted max level of 0 is written as 0, the same text a parsed 0 produces.
        if (m_maxLevel.longValue() == 0 && m_maxLevelDefault)
          sb.append(sIndentEl).append("\"maxLevel\":0");
        else
          sb.append(sIndentEl).append("\"maxLevel\":").append(m_maxLevel);
      }
      sb.append("\n").append(sIndentation).append("}");
      return sb.toString();
    }
    
    /**
     * Defaulted type, resampling and max level are written as empty elements so that reparsing
     * restores the same defaults and flags. A missing type throws GeoRasterException.
     */
    String getXMLString(String sIndentation)
      throws GeoRasterException
    {
      String sRet = "";
      sRet += sIndentation + "<pyramid>\n";
      if (m_type == null)
        throw new GeoRasterException("Invalid metadata::pyramid::type");
      else if (m_type.equalsIgnoreCase(PYRAMID_NONE) && m_typeDefault)
        sRet += sIndentation + "  " + "<type></type>\n";
      else
        sRet += sIndentation + "  " + "<type>" + m_type + "</type>\n";
      if (m_resampling != null)
      {
        if (m_resampling.equalsIgnoreCase(RESAMPLING_NN) && m_resamplingDefault)
          sRet += sIndentation + "  " + "<resampling></resampling>\n";
        else
          sRet += sIndentation + "  " + "<resampling>" + m_resampling + "</resampling>\n";
      }
      if (m_maxLevel != null)
      {
        if (m_maxLevel.longValue() == 0 && m_maxLevelDefault)
          sRet += sIndentation + "  " + "<maxLevel></maxLevel>\n";
        else
          sRet += sIndentation + "  " + "<maxLevel>" + m_maxLevel + "</maxLevel>\n";
      }
      sRet += sIndentation + "</pyramid>\n";
      return sRet;
    }
    
    /**
     * Reads type, resampling and maxLevel by case-insensitive name. Other child elements are
     * ignored, and a max level that is not a number is skipped by the catch below.
     */
    void populateMetadata(Node xmlNode)
    {
      NodeList oNL = ((Element) xmlNode).getChildNodes();
      for (int i = 0; i < oNL.getLength(); i++)
      {
        if (oNL.item(i) instanceof Element)
        {
          Element elem = (Element) oNL.item(i);
          String name = elem.getNodeName();
          String value = elem.getFirstChild() == null ? null : elem.getFirstChild().getNodeValue();
          try
          {
            if (name.equalsIgnoreCase("type")) // mandatory
            {
              if (value == null)
              {
                m_type = PYRAMID_NONE;
                m_typeDefault = true;
              }
              else
                m_type = value;
            }
            else if (name.equalsIgnoreCase("resampling")) // single value
            {
              if (value == null)
              {
                m_resampling = RESAMPLING_NN;
                m_resamplingDefault = true;
              }
              else
                m_resampling = value;
            }
            else if (name.equalsIgnoreCase("maxLevel")) // single value
            {
              if (value == null)
              {
                m_maxLevel = new Long(0);
                m_maxLevelDefault = true;
              }
              else
                m_maxLevel = new Long(value);
            }
          }
          catch (Exception e)
          {
            if (JGeoRaster.m_debug) e.printStackTrace();
          }
        }
      }
    }
  }

  // Class for Compression complex type
  class CompressionDescriptionType
  {
    /**
     * The quality has no default flag. An empty or non-numeric quality element leaves it null, and
     * both writers then leave it out.
     */
    String m_type = null;
    boolean m_typeDefault = false;
    Integer m_quality = null;
    
    /* methods */
    boolean validate()
      throws GeoRasterException
    {
      // Only the compression type is required; a null type throws GeoRasterException.
      boolean bRet = true;
      if (m_type == null)
        throw new GeoRasterException("Invalid metadata::compression::type");
      return bRet;
    }

    /**
     * The compressionType key is written first; quality follows only when set, written as an
     * integer.
     */
    protected String getJSONString(String sIndentation, String compression)
      throws GeoRasterException
    {
      StringBuilder sb = new StringBuilder();
      String sIndent = sIndentation + "    ";
      String sIndentEl = ",\n" + sIndent;
      sb.append(sIndentation).append("\"").append(compression).append("\":{\n");
      if (m_type == null)
        throw new GeoRasterException("Invalid metadata::compression::type");
      else if (m_type.equalsIgnoreCase(COMPRESSION_NONE) && m_typeDefault)
        sb.append(sIndent).append("\"compressionType\":\"NONE\"");
      else
        sb.append(sIndent).append("\"compressionType\":\"").append(m_type).append("\"");
      if (m_quality != null)
        sb.append(sIndentEl).append("\"quality\":").append(m_quality.intValue());
      sb.append("\n").append(sIndentation).append("}");
      return sb.toString();
    }
    
    /**
     * A defaulted NONE type becomes an empty type element so that reparsing restores the default
     * and flag.
     */
    String getXMLString(String sIndentation)
      throws GeoRasterException
    {
      String sRet = "";
      sRet += sIndentation + "<compression>\n";
      if (m_type == null)
        throw new GeoRasterException("Invalid metadata::compression::type");
      else if (m_type.equalsIgnoreCase(COMPRESSION_NONE) && m_typeDefault)
        sRet += sIndentation + "  " + "<type></type>\n";
      else
        sRet += sIndentation + "  " + "<type>" + m_type + "</type>\n";
      if (m_quality != null)
        sRet += sIndentation + "  " + "<quality>" + m_quality.intValue() + "</quality>\n";
      sRet += sIndentation + "</compression>\n";
      return sRet;
    }

    /**
     * Matches type and quality by case-insensitive name. Parse errors in either are caught per
     * element, so nothing escapes this loop.
     */
    void populateMetadata(Node xmlNode)
      throws GeoRasterException
    {
      NodeList oNL = ((Element) xmlNode).getChildNodes();
      for (int i = 0; i < oNL.getLength(); i++)
      {
        if (oNL.item(i) instanceof Element)
        {
          Element elem = (Element) oNL.item(i);
          String name = elem.getNodeName();
          String value = elem.getFirstChild() == null ? null : elem.getFirstChild().getNodeValue();
          try
          {
            if (name.equalsIgnoreCase("type")) // mandatory
            {
              if (value == null)
              {
                m_typeDefault = true;
                m_type = COMPRESSION_NONE;
              }
              else
                m_type = value;
            }
            else if (name.equalsIgnoreCase("quality")) // single value
              m_quality = new Integer(value);
          }
          catch (Exception e)
          {
            if (JGeoRaster.m_debug) e.printStackTrace();
          }
        }
      }
    }
  }
  
  /* static utility methods */
  public static int getCellBits(String sDepth)
  {
    // Uses the same exact, case-sensitive mapping as getCellDepthBits, but returns 0 rather than
    // -1 for an unknown name. For example, "32BIT_REAL" gives 32 and "32bit_real" gives 0. A null
    // argument throws NullPointerException.
    if (sDepth.equals(CELL_DEPTH_1BIT))
      return 1;
    else if (sDepth.equals(CELL_DEPTH_2BIT))
      return 2;
    else if (sDepth.equals(CELL_DEPTH_4BIT))
      return 4;
    else if (sDepth.equals(CELL_DEPTH_8BIT_U))
      return 8;
    else if (sDepth.equals(CELL_DEPTH_8BIT_S))
      return 8;
    else if (sDepth.equals(CELL_DEPTH_16BIT_U))
      return 16;
    else if (sDepth.equals(CELL_DEPTH_16BIT_S))
      return 16;
    else if (sDepth.equals(CELL_DEPTH_32BIT_U))
      return 32;
    else if (sDepth.equals(CELL_DEPTH_32BIT_S))
      return 32;
    else if (sDepth.equals(CELL_DEPTH_32BIT_REAL))
      return 32;
    else if (sDepth.equals(CELL_DEPTH_64BIT_REAL))
      return 64;
    else if (sDepth.equals(CELL_DEPTH_64BIT_COMPLEX))
      return 64;
    else if (sDepth.equals(CELL_DEPTH_128BIT_COMPLEX))
      return 128;
    else
      return 0;
  }
}
