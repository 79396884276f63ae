/*
 * Holds the shared WCS string constants: version strings, XML namespace URIs, the admin data
 * source name and the config path. It also classifies GeoRaster metadata into a RasterType.
 */
package oracle.spatial.wcs.util;

import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.SpatialReferenceInfo;

public class Constants {
	
	/**
	 * Serves both as the typed argument to List.toArray and as the shared empty result.
	 */
	public static final String[] EMPTY_STRING_ARRAY =new String[]{};  

	public static final String VERSION_1_0_0="1.0.0";
	public static final String VERSION_2_0_0="2.0.0";
	public static final String VERSION_2_0_1="2.0.1";
	public static final String ADMIN_DS_NAME="jdbc/wcs_admin_ds";
	public static final String WCSConfigPath = "/WEB-INF/conf/";
	public static final String GML_3_2 = "http://www.opengis.net/gml/3.2";
	public static final String WCS_2_0 = "http://www.opengis.net/wcs/2.0";
	public static final String GMLCOV_1_0 = "http://www.opengis.net/gmlcov/1.0";
	public static final String SWE_2_0 = "http://www.opengis.net/swe/2.0";
	public static final String W3C_XML_SCHEMA_NS_URI = "http://www.w3.org/2001/XMLSchema";
		
	public enum RasterType {
		Unrectified, Rectified, Referenced;		

		/**
		 * The order of checks matters. No spatial reference info gives Unrectified, and a
		 * referenced one gives Referenced even if it is also rectified. Otherwise rectified or
		 * ortho-rectified gives Rectified, and anything else gives Unrectified.
		 */
		public static RasterType getRasterType(JGeoRasterMeta geoRasterMeta) {
			SpatialReferenceInfo switInfo = geoRasterMeta.getSpatialReferenceInfo();
		    final RasterType result;

		      if (switInfo == null) {
		        result = Unrectified;
		      } else if (switInfo.isReferenced()) {
		        result = Referenced;
		      } else {
		        result = ((switInfo.isRectified() || switInfo.isOrthoRectified()) ? Rectified : Unrectified);
		      }

		      return result;		
		}
	}
}
