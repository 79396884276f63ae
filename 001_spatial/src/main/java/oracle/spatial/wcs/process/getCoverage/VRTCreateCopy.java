package oracle.spatial.wcs.process.getCoverage;

import java.util.Arrays;
import java.util.Vector;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.TranslateOptions;
import org.gdal.gdal.gdal;

/**
 * Copies a GDAL source into a file, as gdal_translate does: the arguments are
 * "-of driver source destination [options]".
 */
public class VRTCreateCopy {

	private VRTCreateCopy() {
	}

	/**
	 * Expects at least four arguments: "-of", the driver, the source and the destination. Anything
	 * from index 4 on is passed through as a further gdal_translate option.
	 */
	public static void createCopy(String[] args) {
		// Source and destination (args[2], args[3]) stay out of the option list. GDAL takes them
		// as separate Open and Translate arguments.
		Vector<String> options = new Vector<String>(Arrays.asList(args[0], args[1]));
		options.addAll(Arrays.asList(args).subList(4, args.length));
		Dataset source = gdal.Open(args[2]);
		if (source == null) {
			throw new IllegalStateException(gdal.GetLastErrorMsg());
		}
		try {
			// A null target means the translation failed. GDAL's last error message becomes the
			// exception text.
			Dataset target = gdal.Translate(args[3], source, new TranslateOptions(options));
			if (target == null) {
				throw new IllegalStateException(gdal.GetLastErrorMsg());
			}
			// Releases the native target dataset so that GDAL closes the written file.
			target.delete();
		} finally {
			// Runs on success and on failure, so the opened source is always released.
			source.delete();
		}
	}
}
