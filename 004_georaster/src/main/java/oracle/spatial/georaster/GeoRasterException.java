package oracle.spatial.georaster;

/**
 * Raised for invalid raster metadata, invalid arguments and rasters that cannot be read.
 */
public class GeoRasterException extends Exception
{
	/**
	 * No cause is kept; JGeoRaster puts a parser error's message into the text.
	 */
	public GeoRasterException(String message)
	{
		super(message);
	}
}
