/*
 * Turns a map of request parameters into a GetCoverageRequestV200. The coverage id, format and
 * media type are copied as they are. Each SUBSET expression becomes a dimension slice when it
 * holds one value, or a trim when it holds a low and a high value. The remaining optional keys
 * (CRS, range subset, scaling, interpolation, compression, creation options) become extension
 * nodes only when their key yields a value. The extension object is created even when it gets no
 * nodes. Slice and trim arrays reach the bean as null when no subset of that kind was given.
 */
package oracle.spatial.wcs.protocol.kvp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.ExceptionHandler;
import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.CompressResponseFile;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.CreationOption;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.DimensionSlice;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.DimensionTrim;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.Extension;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.Interpolation;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.OutputCrs;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.RangeSubset;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.ScaleAxesByFactor;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.ScaleByFactor;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.ScaleToExtent;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.ScaleToSize;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.SubsettingCrs;
import oracle.spatial.wcs.protocol.OperationParser;
import oracle.spatial.wcs.util.Util;

/**
 * Understands GetCoverage KVP Requests and returns a
 * {@link oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200} object
 */
public class KVPGetCoverageV200 implements OperationParser {
	private static final String COVERAGEID = "COVERAGEID";
	private static final String SUBSET = "SUBSET";
	private static final String FORMAT = "FORMAT";
	private static final String MEDIA_TYPE = "MEDIATYPE";

	private static final String SUBSETTING_CRS = "SUBSETTINGCRS";

	private static final String RANGESUBSET = "RANGESUBSET";
	private static final String OUTPUT_CRS = "OUTPUTCRS";

	private static final String SCALEFACTOR = "SCALEFACTOR";
	private static final String SCALEAXES = "SCALEAXES";
	private static final String SCALESIZE = "SCALESIZE";
	private static final String SCALEEXTENT = "SCALEEXTENT";

	private static final String INTERPOLATION = "INTERPOLATION";

	private static final String COMPRESS = "COMPRESS"; 
	private static final String CREATION_OPTION = "CO"; 

	/**
	 * Parses a KVP Request into a
	 * {@link oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200} object.
	 * 
	 * @param o
	 *            a parameter Map;
	 * @return a GetCoverageRequestV200 with GetCoverage parameters set.
	 * @throws OWSException
	 *             thrown if some error occurs in parsing the KVP Request.
	 */
	@Override
	public WCSRequest getRequest(Object o) throws OWSException {
		// Input that is not a Map fails with IllegalArgumentException, not OWSException.
		if (!(o instanceof Map)) {
			throw new IllegalArgumentException();
		}

		String coverageId, format, mediaType;
		String[] subsets;
		boolean compressResponse;
		String[] creationOption;		
		List<DimensionTrim> dimensionTrims;
		List<DimensionSlice> dimensionSlices;
		Extension extension;

		// Unchecked cast: the map is assumed to hold String arrays per key, which is the form the
		// Util lookups are handed.
		Map<String, String[]> parameters = (Map) o;
		{
			coverageId = Util.getValue(parameters, COVERAGEID);
			// May be null when SUBSET is absent; each element is parsed on its own below.
			subsets = Util.getAllValues(parameters, SUBSET);
			format = Util.getValue(parameters, FORMAT);
			mediaType = Util.getValue(parameters, MEDIA_TYPE);
			// Any non-empty COMPRESS value switches compression on; the text of the value is not
			// inspected.
			compressResponse = !Util.isEmpty(Util.getValue(parameters, COMPRESS));
			creationOption = Util.getAllValues(parameters, CREATION_OPTION);

			dimensionTrims = new ArrayList<DimensionTrim>();
			dimensionSlices = new ArrayList<DimensionSlice>();
			if (subsets != null) {
				String subset;
				for (int i = 0, n = subsets.length; i < n; i++) {
					subset = subsets[i];
					// A subset must contain "(" and end with ")". Otherwise it fails as
					// InvalidEncodingSyntax, quoting the offending subset.
					int openParenthesis = subset.indexOf("(");
					if (openParenthesis == -1 || !subset.endsWith(")")) {
						throw ExceptionHandler.getOWSException(ExceptionHandler.Exception.InvalidEncodingSyntax, subset);
					}

					// The dimension is everything before the first "(", e.g. "Lat(10,20)" gives
					// "Lat".
					String dimension = subset.substring(0, openParenthesis);
					// The comma search starts at the parenthesis, so it only finds commas inside
					// the value list.
					int comma = subset.indexOf(',', openParenthesis);

					if (comma == -1) { // only one value. slice.
						// A slice value loses all double quotes, e.g. x("5") gives slice "5". Trim
						// bounds keep any quotes.
						String slice = subset.substring(openParenthesis + 1, subset.length() - 1).replace("\"", "");
						dimensionSlices.add(new DimensionSlice(dimension, slice));
					} else {
						// For "Lat(10,20)" low is "10" and high is "20". Only the first comma
						// splits, so "Lat(1,2,3)" gives high "2,3".
						String low = subset.substring(openParenthesis + 1, comma);
						String high = subset.substring(comma + 1, subset.length() - 1);
						dimensionTrims.add(new DimensionTrim(dimension, low, high));
					}
				}
			}

			// Nodes are added in a fixed order: subsetting CRS, output CRS, range subset, scale
			// factor, scale axes, scale size, scale extent, interpolation, compression, then
			// creation options.
			extension = new Extension();
			String value = null;
			// value is reused for each optional key, and a null lookup leaves that node out.
			if ((value = Util.getValue(parameters, SUBSETTING_CRS)) != null) {
				extension.addNode(new SubsettingCrs(value));
			}

			if ((value = Util.getValue(parameters, OUTPUT_CRS)) != null) {
				extension.addNode(new OutputCrs(value));
			}

			if ((value = Util.getValue(parameters, RANGESUBSET)) != null) {
				extension.addNode(new RangeSubset(value));
			}

			//scaling
			if ((value = Util.getValue(parameters, SCALEFACTOR)) != null) {
				extension.addNode(new ScaleByFactor(value));
			}

			if ((value = Util.getValue(parameters, SCALEAXES)) != null) {
				String scaleAxes = value;
				ScaleAxesByFactor scaleAxesByFactor = new ScaleAxesByFactor();
				// SCALEAXES is a comma list of name(factor): "x(2),y(0.5)" adds axis x with "2"
				// and axis y with "0.5". The last character is dropped as the closing parenthesis
				// without being checked.
				for (String axis : scaleAxes.split(",")) {
					int openParenthesis = axis.indexOf('(');
					scaleAxesByFactor.addScaleAxis(axis.substring(0, openParenthesis), axis.substring(openParenthesis + 1, axis.length() - 1));
				}
				extension.addNode(scaleAxesByFactor);
			}

			if ((value = Util.getValue(parameters, SCALESIZE)) != null) {
				String scaleSize = value;
				ScaleToSize scaleToSize = new ScaleToSize();
				// Same pattern for target sizes, e.g. "x(100),y(50)" gives x with "100" and y with
				// "50".
				for (String axis : scaleSize.split(",")) {
					int openParenthesis = axis.indexOf('(');
					scaleToSize.addTargerAxisSize(axis.substring(0, openParenthesis), axis.substring(openParenthesis + 1, axis.length() - 1));
				}
				extension.addNode(scaleToSize);
			}

			if ((value = Util.getValue(parameters, SCALEEXTENT)) != null) {
				String scaleExtent = value;
				ScaleToExtent scaleToExtent = new ScaleToExtent();
				// Extent entries are name(min:max), e.g. "x(0:100)" gives name "x", min "0" and
				// max "100". The colon is searched after the parenthesis.
				for (String axis : scaleExtent.split(",")) {
					int openParenthesis = axis.indexOf('(');
					String name = axis.substring(0, openParenthesis);
					int colon = axis.indexOf(':', openParenthesis + 1);
					String min = axis.substring(openParenthesis + 1, colon);
					String max = axis.substring(colon + 1, axis.length() - 1);
					scaleToExtent.addTargetAxisExtent(name, min, max);
				}
				extension.addNode(scaleToExtent);
			}

			//interpolation
			if ((value = Util.getValue(parameters, INTERPOLATION)) != null) {
				extension.addNode(new Interpolation(value));
			}
			
			if(compressResponse) {
				extension.addNode(new CompressResponseFile());
			}
			
			// Each CO value becomes its own CreationOption node, in array order.
			if(creationOption != null) {
				for(int i = 0; i < creationOption.length; i++) {
					extension.addNode(new CreationOption(creationOption[i]));
				}
			}
		}

		// Empty slice or trim lists are passed as null rather than zero-length arrays.
		return new GetCoverageRequestV200(coverageId, dimensionSlices.size() > 0 ? dimensionSlices.toArray(new DimensionSlice[dimensionSlices.size()]) : null, dimensionTrims.size() > 0 ? dimensionTrims.toArray(new DimensionTrim[dimensionTrims.size()]) : null, format, mediaType, extension);
	}
}
