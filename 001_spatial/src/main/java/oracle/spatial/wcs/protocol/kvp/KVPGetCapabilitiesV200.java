package oracle.spatial.wcs.protocol.kvp;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesRequestV200;
import oracle.spatial.wcs.protocol.OperationParser;
import oracle.spatial.wcs.util.Constants;
import oracle.spatial.wcs.util.Util;

/**
 * Understands GetCapabilities KVP Requests and returns a
 * {@link oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesRequestV200} object
 */
public class KVPGetCapabilitiesV200 implements OperationParser {
	/** Logger for this class */
	public final static Logger logger = Logger.getLogger(KVPGetCapabilitiesV200.class.getName());

	private static final String SECTIONS = "SECTIONS";
	private static final String ACCEPTFORMATS = "ACCEPTFORMATS";
	private static final String UPDATESEQUENCE = "UPDATESEQUENCE";
	private static final String ACCEPTLANGUAGES = "ACCEPTLANGUAGES";

	/**
	 * Parses a KVP Request into a
	 * {@link oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesRequestV200} object.
	 * 
	 * @param o
	 *            a parameter Map;
	 * @return a GetCapabilitiesRequestV200 with GetCapabilities parameters set.
	 * @throws OWSException
	 *             thrown if an error occurs in parsing the KVP Request.
	 */
	@Override
	public WCSRequest getRequest(Object o) throws OWSException {
		// Only a parameter Map is accepted. Any other input throws IllegalArgumentException.
		if (!(o instanceof Map)) {
			throw new IllegalArgumentException();
		}

		Map parameters = (Map) o;
		String[] sections = getValue(parameters, SECTIONS);
		String[] acceptFormats = getValue(parameters, ACCEPTFORMATS);
		String[] updateSequence = getValue(parameters, UPDATESEQUENCE);
		String[] acceptLanguages = getValue(parameters, ACCEPTLANGUAGES);

		// The update sequence is a single value, so only the first space-separated token is kept.
		// An absent or empty value gives null.
		return new GetCapabilitiesRequestV200(sections, acceptFormats,
			updateSequence.length == 0 ? null : updateSequence[0], acceptLanguages);
	}

	/**
	 * Returns an empty array, never null, for a missing or empty key or a failed split, so callers
	 * can read length without a null check.
	 */
	private String[] getValue(Map<String, String[]> map, String key) {
		String[] result = Constants.EMPTY_STRING_ARRAY;
		try {
			String temp = Util.getValue(map, key);
			if (!Util.isEmpty(temp)) {
				result = Util.spacePattern.split(temp);
			}
		} catch (Exception e) {
			// Split failures are only logged at FINER and the parameter is treated as absent.
			logger.log(Level.FINER, "Error on split by space", e);
		}
		return result;
	}
}
