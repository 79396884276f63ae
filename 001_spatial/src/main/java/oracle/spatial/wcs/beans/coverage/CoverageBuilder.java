/*
 * Builds coverage objects from two sources: getDescribeCoverage reads the current row of a
 * ResultSet whose columns are named by the constants below, and getCoverage parses a '|' separated
 * specification string. In the row, each range column holds "min,max" and is cut at its first
 * comma into the two bounds passed to DescribeCoverage. getCoverage chooses between two
 * RectifiedGridCoverage constructors by output format. For GML output the coverage takes over the
 * image Blob and Connection; for any other format the Blob is freed and the connection closed, and
 * the coverage refers to the image by uri.
 */
package oracle.spatial.wcs.beans.coverage;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.util.DBUtil;

/**
 * Named constructor for the coverage classes
 * 
 */
public class CoverageBuilder {
	private static final Logger logger = Logger.getLogger(CoverageBuilder.class.getName());
   
    /**
     * Column labels of the coverage query row; getDescribeCoverage reads each one by label from
     * the same current row, so the query must return columns with these names.
     */
    private static final String COVERAGE_ID           = "COVERAGE_ID";                                                         
    private static final String TYPE                  = "COVERAGE_TYPE";                                                      
    private static final String SRS_NAME              = "SRSNAME";                                                              
    private static final String AXIS_LABELS           = "AXIS_LABELS";                                                          
    private static final String UOM_LABELS            = "UOM_LABELS";                                                           
    private static final String DIM1_MODEL_RANGE      = "DIM1_MODEL_RANGE";                                                     
    private static final String DIM1_CELL_RANGE       = "DIM1_CELL_RANGE";                                                      
    private static final String DIM1_OFFSET_VECTOR    = "DIM1_OFFSET_VECTOR";                                                   
    private static final String DIM2_MODEL_RANGE      = "DIM2_MODEL_RANGE";                                                     
    private static final String DIM2_CELL_RANGE       = "DIM2_CELL_RANGE";                                                      
    private static final String DIM2_OFFSET_VECTOR    = "DIM2_OFFSET_VECTOR";                                                   
    private static final String NATIVE_FORMAT         = "NATIVE_FORMAT";  
    private static final String CELL_DEPTH            = "CELL_DEPTH";                                        
    private static final String LAYERS_ID             = "LAYERS_ID";                                                            

    /**
     * Reads a column as text; a SQLException is logged at SEVERE and null is returned in place of
     * the value, so the caller carries on with null rather than an exception.
     */
    private static String getString(ResultSet resultSet, String column) {
        String value = null;
        try {
            value = resultSet.getString(column);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error reading string", e);
        }
        return value;
    }

    /**
     * Creates a DescribeCoverage definition from a ResultSet.
     * 
     * @param resultSet The current row of a coverage query.
     *
     * @return new coverage instance
     */
    public static DescribeCoverage getDescribeCoverage( ResultSet resultSet) {
        String coverageId        	= getString(resultSet, COVERAGE_ID			  );
        String type              	= getString(resultSet, TYPE                   );
        String srsName           	= getString(resultSet, SRS_NAME               );                                                          
        String axisLabels        	= getString(resultSet, AXIS_LABELS            );                                                     
        String uomLabels         	= getString(resultSet, UOM_LABELS             );                                                      
	    // The range is cut at the first comma, e.g. "-180,180" gives min "-180" and max "180". A
	    // value without a comma makes indexOf return -1, and substring(0, -1) then throws
	    // StringIndexOutOfBoundsException.
	    String dim1ModelRange    	= getString(resultSet, DIM1_MODEL_RANGE       );                                                
	    int    dim1ModelComma		= dim1ModelRange.indexOf(',');
	    String dim1ModelMin			= dim1ModelRange.substring(0, dim1ModelComma);
	    String dim1ModelMax         = dim1ModelRange.substring(dim1ModelComma + 1);                		  
                                                                            
	    // Cell ranges use the same "min,max" layout, e.g. "0,1023" yields "0" and "1023".
	    String dim1CellRange     	= getString(resultSet, DIM1_CELL_RANGE  );                                                
	    int    dim1CellComma		= dim1CellRange.indexOf(',');
	    String dim1CellMin			= dim1CellRange.substring(0, dim1CellComma);
	    String dim1CellMax  	    = dim1CellRange.substring(dim1CellComma + 1);                		  
                                                                            
	    String dim1OffsetVector     = getString(resultSet, DIM1_OFFSET_VECTOR   );                                              
                                                                             
	    String dim2ModelRange       = getString(resultSet, DIM2_MODEL_RANGE    );                                               
	    int    dim2ModelComma		= dim2ModelRange.indexOf(',');
	    String dim2ModelMin			= dim2ModelRange.substring(0, dim2ModelComma);
	    String dim2ModelMax         = dim2ModelRange.substring(dim2ModelComma + 1);   
                                                                            
	    String dim2CellRange        = getString(resultSet, DIM2_CELL_RANGE     );                                               
	    int    dim2CellComma		= dim2CellRange.indexOf(',');
	    String dim2CellMin			= dim2CellRange.substring(0, dim2CellComma);
	    String dim2CellMax  		= dim2CellRange.substring(dim2CellComma + 1);                		 
                                                                            
	    String dim2OffsetVector     = getString(resultSet, DIM2_OFFSET_VECTOR   );                                               
                                                                            
	    String nativeFormat         = getString(resultSet, NATIVE_FORMAT    );                                                  

	    String cellDepth       		= getString(resultSet, CELL_DEPTH);
	    // Stays null when the array column cannot be read, and is then passed on to
	    // DescribeCoverage unchanged.
	    String[] layers = null;
		try {
			Array array = resultSet.getArray(LAYERS_ID);
			// The JDBC Array is cast to String[], so LAYERS_ID must hold text elements; any other
			// element type fails the cast with ClassCastException.
			layers = (String[])array.getArray();
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "Error reading layers", e);
		}
	    // Only the model and cell bounds are split here; axis and UOM labels stay space separated
	    // strings that DescribeCoverage splits into its two DimElements.
	    return new DescribeCoverage(coverageId, type, srsName, axisLabels, uomLabels,
	    							dim1ModelMin, dim1ModelMax, dim1CellMin, dim1CellMax, dim1OffsetVector, 
	    							dim2ModelMin, dim2ModelMax, dim2CellMin, dim2CellMax, dim2OffsetVector,
	    							nativeFormat, cellDepth, layers);
	}
    
    /**
     * Creates a coverage from a '|' separated coverage specification.
     * 
     * @param acceptFormat requested output format
     * @param coverageSpec '|' separated coverage specification, starting with the subtype
     * @param imageBlob image data, kept only for GML output
     * @param connection database connection, kept only for GML output
     *
     * @return new coverage instance
     * @throws OWSException 
     */
	public static AbstractCoverage getCoverage(String acceptFormat  
			 								 , String coverageSpec 
			 								 , Blob   imageBlob
			 								 , Connection connection) throws OWSException {
		AbstractCoverage coverage = null;
		// The subtype name is the text before the first '|'; an unknown name makes valueOf throw
		// IllegalArgumentException, and a string without any '|' fails in substring first.
		AbstractCoverage.SUBTYPE subtype = AbstractCoverage.SUBTYPE.valueOf(coverageSpec.substring(0,coverageSpec.indexOf('|')));
		switch (subtype){
		case GridCoverage:
		case RectifiedGridCoverage:
			// Pattern.quote is needed because '|' alone is regex alternation, which would split
			// between every character. Indices 1 to 22 must exist; String.split drops trailing
			// empty fields, so a specification ending in empty fields yields fewer elements and
			// the fixed indexing throws ArrayIndexOutOfBoundsException.
			String[] elements = coverageSpec.split(Pattern.quote("|"));
            String uri			         = elements[1 ] ; 
            String image_with_band		 = elements[2 ] ; 
		    String coverageId        	= elements[3 ] ;
		    String nativeFormat         = elements[4 ] ;                                                  
            String srsName           	= elements[5 ] ; 
            String cellDepth			 = elements[6 ] ; 
            String nullValue			 = elements[7 ] ; 
		    String layerNames			= elements[8 ] ; 
            String dim1AxisLabel       	= elements[9 ] ; 
            String dim1Uom          	= elements[10] ; 
	        String dim1ModelMin    	    = elements[11] ;
	        String dim1ModelMax    		= elements[12] ;
		    String dim1CellMin			= elements[13] ;
		    String dim1CellMax  		= elements[14] ;
		    String dim1OffsetVector     = elements[15] ;                                              
            String dim2AxisLabel       	= elements[16] ; 
            String dim2Uom          	= elements[17] ; 
		    String dim2ModelMin         = elements[18] ;         
		    String dim2ModelMax         = elements[19] ; 
		    String dim2CellMin			= elements[20] ;
		    String dim2CellMax  		= elements[21] ;
		    String dim2OffsetVector     = elements[22] ;                                          
    	    // The 24th field is optional and holds operation flags; it stays null when the
    	    // specification has only 23 fields.
    	    String moreFlags   			= null         ;
    	    if (elements.length > 23) { 
    		   moreFlags            	= elements[23] ;
    	    }
			// GML output keeps the image Blob and the open Connection inside the coverage, so
			// responsibility for them passes to it.
			if ("application/gml+xml".equals(acceptFormat))	// GML output keeps the image blob and its connection
				coverage = new RectifiedGridCoverage(subtype, 
	                    coverageId            , srsName    ,
	                    dim1AxisLabel + ' ' + dim2AxisLabel,    
	                    dim1Uom + ' ' + dim2Uom, 
            			dim1ModelMin       , dim1ModelMax  , dim1CellMin, dim1CellMax, dim1OffsetVector,
            			dim2ModelMin       , dim2ModelMax  , dim2CellMin, dim2CellMax, dim2OffsetVector,
            			nativeFormat       , cellDepth + '|' + nullValue, layerNames, imageBlob, connection, image_with_band);
			else {
				// Other formats refer to the image by uri, so the Blob is freed and the connection
				// closed here; a failure while freeing is ignored so the coverage is still built.
				if (imageBlob != null)
					try {
						imageBlob.free();
					} catch (SQLException e) {
					}
				if (connection != null)
					DBUtil.close(connection);
			// The two axis labels are joined with one space, e.g. "x" and "y" give "x y", the
			// space separated form DescribeCoverage also splits on; cell depth and null value are
			// packed into one argument as depth|value.
			coverage = new RectifiedGridCoverage(subtype, 
                    coverageId            , srsName    ,
                    dim1AxisLabel + ' ' + dim2AxisLabel,    
                    dim1Uom + ' ' + dim2Uom, 
             		dim1ModelMin       , dim1ModelMax  , dim1CellMin, dim1CellMax, dim1OffsetVector,
            		dim2ModelMin       , dim2ModelMax  , dim2CellMin, dim2CellMax, dim2OffsetVector,
            		nativeFormat       , cellDepth + '|' + nullValue, layerNames, uri, image_with_band);
			}
		    // Flags are matched by substring, so a field such as "subset,delete" sets both, and
		    // any text containing "subset" counts as a subset request.
		    if(moreFlags != null) {
			   if(moreFlags.contains("subset")) coverage.setSubset (true);
			   if(moreFlags.contains("delete")) coverage.setDelete (true);
		    }
			break;
		// ReferenceableGridCoverage is a valid enum value but lands here too, so only GridCoverage
		// and RectifiedGridCoverage specifications produce a coverage; the rest are rejected with
		// NullPointerException.
		default:   throw new NullPointerException("Unknown coverage Type");
		}
		return coverage;
	}
}
