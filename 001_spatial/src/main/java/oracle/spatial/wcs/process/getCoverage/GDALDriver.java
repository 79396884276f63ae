/*
 * Builds once, on first use, a table of GDAL drivers that can write files, keyed by lower-cased
 * MIME type, and answers format lists and lookups from it. The table is filled under the class
 * lock and never rebuilt; without the native library it stays empty. getEncodeFormat also requires
 * isEnabled, which adds Config.isGDALConfigured to the library check.
 */
package oracle.spatial.wcs.process.getCoverage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.gdal.gdal.Driver;
import org.gdal.gdal.gdal;
import org.gdal.gdal.gdalJNI;

import oracle.spatial.wcs.Config;

/**
 * The output formats of the GDAL library: one per MIME type, of the first driver that can create
 * files of that type. Without the GDAL native library there is none and GDAL output is disabled.
 */
public class GDALDriver {

	private static final String GEOTIFF_ROLE = "http://www.opengis.net/spec/GMLCOV_geotiff-coverages/1.0/conf/geotiff-coverage";

	/**
	 * Null until the first getFormats call, and never replaced after that.
	 */
	private static Map<String, GDALEncodeFormat> formats;

	private GDALDriver() {
	}

	public static boolean driverFound() {
		return gdalJNI.isAvailable();
	}

	/**
	 * Synchronized so that concurrent first calls build a single map.
	 */
	private static synchronized Map<String, GDALEncodeFormat> getFormats() {
		if (formats == null) {
			formats = new LinkedHashMap<String, GDALEncodeFormat>();
			if (driverFound()) {
				gdal.AllRegister();
				for (int i = 0; i < gdal.GetDriverCount(); i++) {
					Driver d = gdal.GetDriver(i);
					String mime = d.GetMetadataItem("DMD_MIMETYPE");
					// Keys are lower-cased, so lookups ignore case and the first driver for a MIME
					// type wins. A driver without a MIME type, or able to neither CreateCopy nor
					// Create, is skipped.
					if (mime == null || formats.containsKey(mime.toLowerCase())
							|| !("YES".equals(d.GetMetadataItem("DCAP_CREATECOPY")) || "YES".equals(d.GetMetadataItem("DCAP_CREATE")))) {
						continue;
					}
					String ext = d.GetMetadataItem("DMD_EXTENSION");
					// The MIME type is stored in its original case; an extension "tif" is stored
					// as ".tif", and none as "".
					formats.put(mime.toLowerCase(), new GDALEncodeFormat(d.getShortName(), mime, ext == null ? "" : "." + ext));
				}
			}
		}
		return formats;
	}

	public static boolean isEnabled() {
		return driverFound() && Config.isGDALConfigured();
	}

	/**
	 * Only a GTiff-driven format contributes a profile, so the result has at most one entry per
	 * GTiff MIME key.
	 */
	public static Collection<String> getEncodeFormatProfiles() {
		Collection<String> profiles = new ArrayList<String>();
		for (GDALEncodeFormat f : getFormats().values()) {
			if (f.getXlinkRole() != null) {
				profiles.add(f.getXlinkRole());
			}
		}
		return profiles;
	}

	public static Collection<String> getEncodeFormatMimeTypes() {
		Collection<String> mimeTypes = new ArrayList<String>();
		for (GDALEncodeFormat f : getFormats().values()) {
			mimeTypes.add(f.getMimeType());
		}
		return mimeTypes;
	}

	/**
	 * @throws IllegalStateException when GDAL output is disabled or no driver writes that MIME type
	 */
	public static GDALEncodeFormat getEncodeFormat(String mime) {
		// The MIME type is lower-cased to match the keys, so "Image/TIFF" finds "image/tiff".
		GDALEncodeFormat f = isEnabled() ? getFormats().get(mime.toLowerCase()) : null;
		if (f == null) {
			throw new IllegalStateException("No GDAL format for " + mime);
		}
		return f;
	}

	public static class GDALEncodeFormat {
		private final String gdalDriver;
		private final String mimeType;
		private final String extension;

		GDALEncodeFormat(String gdalDriver, String mimeType, String extension) {
			this.gdalDriver = gdalDriver;
			this.mimeType = mimeType;
			this.extension = extension;
		}

		public String getGdalDriver() {
			return gdalDriver;
		}

		public String getMimeType() {
			return mimeType;
		}

		public String getExtension() {
			return extension;
		}

		public String getXlinkRole() {
			return "GTiff".equals(gdalDriver) ? GEOTIFF_ROLE : null;
		}
	}
}
