package oracle.spatial.csw202.dao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import oracle.spatial.csw202.Config;
import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.ows.exception.OWSException;

/**
 * The catalog's metadata for the current data source: its profile, record table and columns
 * (kept by Config) and the record schema of its profile.
 */
public class CSWMetadata {

	/**
	 * Only static members; no instances.
	 */
	private CSWMetadata() {
	}

	public static Config.Profile getProfile() {
		return Config.getProfile();
	}

	public static String getTableName() throws OWSException {
		return Config.getTableName();
	}

	public static String getXmlTypeColumnName() throws OWSException {
		return Config.getXmlTypeColumnName();
	}

	public static String getSpatialColumnName() throws OWSException {
		return Config.getSpatialColumnName();
	}

	/**
	 * The record schema text of the current profile (one entry, ASCII, no XML declaration), read
	 * from the resources beside this class; null for INSPIRE.
	 */
	public static String[] describeRecordTypes() throws OWSException {
		Config.Profile profile = getProfile();
		// Any profile other than DCMI and ISO19139 gives null.
		String resource = profile == Config.Profile.DCMI ? "dcmiRecord.xsd"
				: profile == Config.Profile.ISO19139 ? "iso19139Record.xsd" : null;
		if (resource == null) {
			return null;
		}
		// The name has no leading slash, so it is looked up in this class's package.
		try (InputStream in = CSWMetadata.class.getResourceAsStream(resource)) {
			// Bytes outside ASCII become replacement characters.
			return new String[] {new String(in.readAllBytes(), StandardCharsets.US_ASCII)};
		} catch (IOException e) {
			// Read failures reach the caller as an OWSException.
			throw ExceptionHandler.generateException(e);
		}
	}
}
