/*
 * Serves a WCS 2.0 GetCoverage request. It checks the coverage id and media type, then turns the
 * slice and trim subsets and the CRS, range-subset, scaling and interpolation extensions into text
 * fragments. It asks the DAO for the coverage and encodes it either as GML or through the
 * GDAL-based multipart writer. process drives the whole path, and each static helper reads the
 * request's extension node list and either returns a fragment or throws. The fetched coverage is
 * released in a finally block even when encoding fails, and the single shared instance holds no
 * per-request state.
 */
package oracle.spatial.wcs.process.getCoverage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.ExceptionHandler;
import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.beans.coverage.AbstractCoverage;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.CompressResponseFile;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.Compression.compressValue;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.CreationOption;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.Interpolation;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.ScaleAxesByFactor;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.ScaleAxis;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.ScaleByFactor;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.ScaleToExtent;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.ScaleToSize;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.TargetAxisExtent;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.TargetAxisSize;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.Value;
import oracle.spatial.wcs.dao.DAOFactory;
import oracle.spatial.wcs.process.Processor;
import oracle.spatial.wcs.servlet.WCSResponseInterface;
import oracle.spatial.wcs.util.Util;

import org.w3c.dom.Node;

/**
 * Stateless singleton: every value it uses is either a static final constant or a local in
 * process, so one instance can serve any number of requests.
 */
public class GetCoverageProcessorV200 implements Processor {

    /**
     * Used only by getGDAL_OP, to warn about extension DOM nodes it does not recognise.
     */
    private static final Logger logger = Logger.getLogger(GetCoverageProcessorV200.class.getName());

    private static final String EMPTY_COV_ID = "wcs:CoverageId is Empty";
    /**
     * The media type, when present, must equal this exactly; the same comparison later decides
     * whether the GDAL response is written as multipart.
     */
    private static final String FIXED_MEDIA_TYPE = "multipart/related";
    /**
     * Fallback output format when the request names none and GDAL is disabled; processFormat
     * compares against it ignoring case.
     */
    public static final String FORMAT_GML = "application/gml+xml";
    private static final String FORMAT_ERROR_MESSAGE = "Unrecognized format";
    private static final String FORMAT_ELEMENT = "wcs:format";
    private static final String EMPTY_DIMENSION = "wcs:Dimension is Empty";
    private static final String NUMBER_FORMAT_ERROR = "Number Format Error";

    /**
     * when srsName is of value EPSG:XXXXX
     * the url is prefix + XXXXXX
     *
     */
    public static final String CRS_PREFIX = "http://www.opengis.net/def/crs/EPSG/0/";

    // INSTANCE
    private static final GetCoverageProcessorV200 instance = generateInstance();

    /**
     * getGDAL_OP keeps only what follows the first occurrence of this in the COMPRESS option, so
     * "COMPRESS=LZW" is compared as "LZW".
     */
    private static final String KVPSEPARATOR = "=";

    /**
     * Runs once during static initialisation, so the instance exists before getInstace can be
     * called.
     */
    private static GetCoverageProcessorV200 generateInstance() {
        return new GetCoverageProcessorV200();
    }

    private GetCoverageProcessorV200() {
    }

    /**
     *
     * @return instance
     */
    public static GetCoverageProcessorV200 getInstace() {
        // Returns the eagerly built instance; no locking is needed because it is assigned during
        // class initialisation.
        return instance;
    }

    @Override
    public void process(WCSRequest wcsr, WCSResponseInterface response) throws OWSException {
        // The caller must pass a GetCoverageRequestV200; any other WCSRequest fails here with a
        // ClassCastException before any validation runs.
        GetCoverageRequestV200 req = (oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200) wcsr;
        String covId = req.getCoverageId();
        // A missing or empty id is reported as NoSuchCoverage, before anything is read from the
        // store.
        if (Util.isEmpty(covId)) {
            throw ExceptionHandler.getOWSException(ExceptionHandler.Exception.NoSuchCoverage, EMPTY_COV_ID);
        }
        // MEDIA_TYPE
        String mediaType = req.getMediaType();
        // A null media type is allowed and later means a non-multipart response; any other value
        // except "multipart/related" is rejected.
        if (mediaType != null && !FIXED_MEDIA_TYPE.equals(mediaType)) {
            throw ExceptionHandler.getOWSException("If present this parameter shall contain a MIME type identifier of fixed value \"multipart/related\"", ExceptionHandler.Exception.InvalidParameterValue, "wcs:MediaType");
        }

        // subsetting: slices as dimension:point, trims as dimension:min_max
        Set<String> axeUsed = new HashSet<String>();

        // Slices are joined as "dim:point" with commas, and the point is re-printed from the
        // parsed double, so slices of "time" at "5" and "x" at "3" give "time:5.0,x:3.0". The same
        // axeUsed set is shared with the trims, so one dimension cannot be both sliced and
        // trimmed.
        StringBuilder slices = new StringBuilder();
        if (req.getDimensionSlice() != null) {
            for (GetCoverageRequestV200.DimensionSlice s : req.getDimensionSlice()) {
                String dimension = s.getDimension();
                checkOneSubsettingPerDimension(axeUsed, dimension);
                double slicePoint;
                try {
                    slicePoint = Double.parseDouble(s.getSlicePoint());
                } catch (NumberFormatException ex) {
                    throw ExceptionHandler.getOWSException(NUMBER_FORMAT_ERROR,
                            ExceptionHandler.Exception.InvalidParameterValue, dimension);
                }
                slices.append(dimension).append(":").append(slicePoint).
                        append(",");
            }
        }
        // Drops the trailing comma left by the loop; an empty builder is left as it is.
        int l = slices.length();
        if (l > 0) {
            slices.deleteCharAt(l - 1);
        }
        // Trims become "dim:min_max", e.g. low "1" and high "4" on x give "x:1.0_4.0". Equal
        // bounds are accepted; only min greater than max is rejected.
        StringBuilder trims = new StringBuilder();
        if (req.getDimensionTrim() != null) {
            for (GetCoverageRequestV200.DimensionTrim t : req.getDimensionTrim()) {
                String dimension = t.getDimension();
                checkOneSubsettingPerDimension(axeUsed, dimension);
                double min;
                double max;
                try {
                    min = Double.parseDouble(t.getTrimLow());
                    max = Double.parseDouble(t.getTrimHigh());
                    if (min > max) {
                        throw ExceptionHandler.getOWSException(ExceptionHandler.Exception.InvalidSubsetting, dimension);
                    }
                } catch (NumberFormatException ex) {
                    throw ExceptionHandler.getOWSException(NUMBER_FORMAT_ERROR,
                            ExceptionHandler.Exception.InvalidParameterValue, dimension);
                }
                trims.append(dimension).append(":").append(min).append(
                        "_").append(max).
                        append(",");
            }
        }
        // Same trailing-comma removal as for slices.
        l = trims.length();
        if (l > 0) {
            trims.deleteCharAt(l - 1);
        }

        // The subsetting CRS must be a full EPSG URI, and only the code after the prefix is passed
        // on, so ".../EPSG/0/4326" becomes "4326". Any other form raises a plain
        // IllegalArgumentException rather than an OWSException.
        String subcrsValue = findExtensionNode(req,
                GetCoverageRequestV200.SubsettingCrs.class);

        String subcrs = "";
        if (subcrsValue != null) {
            if (!subcrsValue.startsWith(CRS_PREFIX)) {
                throw new IllegalArgumentException();
            }
            subcrs = subcrsValue.substring(CRS_PREFIX.length());
        }

        // The output CRS follows the same rule as the subsetting CRS; when absent both stay as
        // empty strings.
        String outputcrsValue = findExtensionNode(req, GetCoverageRequestV200.OutputCrs.class);
        String outcrs = "";
        if (outputcrsValue != null) {
            if (!outputcrsValue.startsWith(CRS_PREFIX)) {
                throw new IllegalArgumentException();
            }
            outcrs = outputcrsValue.substring(CRS_PREFIX.length());
        }

        // A KVP-form range subset is passed through verbatim. Otherwise components and intervals
        // are joined in order, so a component "b1" followed by an interval "b2".."b4" gives
        // "b1,b2-b4".
        GetCoverageRequestV200.RangeSubset rangeSubset = getExtensionObj(req,
                GetCoverageRequestV200.RangeSubset.class);
        StringBuilder range = new StringBuilder();
        if (rangeSubset != null) {
            if (rangeSubset.getKvpReq() != null) {
                range.append(rangeSubset.getKvpReq());
            } else {
                for (GetCoverageRequestV200.RangeItem rangeItem : rangeSubset.getRangeItemList()) {
                    Object obj = rangeItem.getItem();
                    if (obj instanceof GetCoverageRequestV200.RangeComponent) {
                        GetCoverageRequestV200.RangeComponent rc = (GetCoverageRequestV200.RangeComponent) obj;
                        range.append(rc.getValue());

                    } else if (obj instanceof GetCoverageRequestV200.RangeInterval) {
                        GetCoverageRequestV200.RangeInterval ri = (GetCoverageRequestV200.RangeInterval) obj;
                        range.append(ri.getStartComponent()).append('-').append(ri.getEndComponent());
                    } else {
                        // Only components and intervals are valid range items; anything else
                        // aborts with IllegalStateException.
                        throw new IllegalStateException("Bad RangeSubset Item");
                    }
                    range.append(',');
                }
                if (range.length() > 0) {
                    range.deleteCharAt(range.length() - 1);
                }
            }
        }

        // Empty string when no scaling extension is present; throws if more than one is present or
        // if one is malformed.
        String scaleParameter = getScaleParameter(req);

        // Nearest neighbour is used when the request carries no interpolation extension.
        String interpo = "NN";
        Interpolation globalinterpo = getExtensionObj(req, Interpolation.class);
        if (globalinterpo != null) {
            try {
                String methodName = globalinterpo.getGlobalInterpolation();
                // Only the text after the last '/' is compared, so ".../interpolation/bilinear"
                // maps to "BILINEAR". A value with no '/' at all is rejected.
                int index = methodName.lastIndexOf('/');
                if (index == -1) {
                    throw ExceptionHandler.getOWSException(
                            ExceptionHandler.Exception.InterpolationMethodNotSupported,
                            "interpolation");
                }
                methodName = methodName.substring(index + 1).trim();
                if (methodName.equals("nearest-neighbor")) {
                    interpo = "NN";
                } else if (methodName.equals("bilinear")) {
                    interpo = "BILINEAR";
                } else if (methodName.equals("biquadratic")) {
                    interpo = "BIQUADRATIC";
                } else if (methodName.equals("cubic-convolution")) {
                    interpo = "CUBIC";
                } else if (methodName.equals("average-4")) {
                    interpo = "AVERAGE4";
                } else if (methodName.equals("average-16")) {
                    interpo = "AVERAGE16";
                } else {
                    throw ExceptionHandler.getOWSException(
                            ExceptionHandler.Exception.InterpolationMethodNotSupported,
                            "interpolation");
                }

            } catch (OWSException o) {
                // OWSExceptions raised above pass through unchanged; any other failure, such as a
                // null method name, is wrapped by generateException.
                throw o;
            } catch (Exception e) {
                throw ExceptionHandler.generateException(e);
            }

        }

        AbstractCoverage cvg = null;

        // The format chosen here only steers the DAO fetch; after the fetch the response format is
        // chosen again at the second format check.
        String frt = req.getFormat();
        if (Util.isEmpty(frt)) {
            if (GDALDriver.isEnabled()) {
                frt = ""; // input format
            } else {
                frt = FORMAT_GML;
            }
        }

        try {
            // The fifth argument packs five fields in fixed order, separated by '|', with absent
            // values left empty: only an output CRS of 4326 gives "|4326|||NN".
            cvg = DAOFactory.getDAOInstance().getCoverage(
                    frt, covId, slices.toString(), trims.toString(),
                    subcrs + '|' + outcrs + '|' + range.toString() + '|' + scaleParameter + '|' + interpo);

            // Marks sliced dimensions as hidden on the fetched coverage. Only the first two
            // dimension elements are compared; a slice on any other dimension leaves nothing
            // marked.
            if (req.getDimensionSlice() != null) {
                Dim.DimElement[] r = cvg.getDimentions().getDimArray();
                GetCoverageRequestV200.DimensionSlice[] ss = req.getDimensionSlice();
                for (GetCoverageRequestV200.DimensionSlice slice : ss) {
                    String dim = slice.getDimension();
                    if (dim.equals(r[0].name)) {
                        r[0].isHiden = true;
                    } else if (dim.equals(r[1].name)) {
                        r[1].isHiden = true;
                    }
                }
            }
            // With no requested format the coverage's native format is used when GDAL is enabled,
            // otherwise GML.
            String format = req.getFormat();
            if (Util.isEmpty(format)) {
                format = cvg.getNativeFormat();
                if (!GDALDriver.isEnabled()) {
                    format = FORMAT_GML;
                }
            }

            processFormat(req, format, cvg, response, wcsr);
        } finally {
            if (cvg != null) {
                cvg.release();
            }
        }
    }

    /**
     * At most one of the four scaling extensions may be present. Results look like
     * "SCALEFACTOR=2.0", "SCALEAXES=x(0.5),y(2.0)", "SCALESIZE=x(100),y(200)" or
     * "SCALEEXTENT=x([0:99])". Per-axis forms reject empty lists and repeated axis names.
     */
    private static String getScaleParameter(GetCoverageRequestV200 req) throws OWSException {
        String scaleParameter = "";
        ScaleByFactor scale = getExtensionObj(req, ScaleByFactor.class);
        ScaleAxesByFactor sabf = getExtensionObj(req, ScaleAxesByFactor.class);
        ScaleToSize scaleSize = getExtensionObj(req, ScaleToSize.class);
        ScaleToExtent scaleExtent = getExtensionObj(req, ScaleToExtent.class);

        int l = 0;

        l += (scale != null) ? 1 : 0;
        l += (sabf != null) ? 1 : 0;
        l += (scaleSize != null) ? 1 : 0;
        l += (scaleExtent != null) ? 1 : 0;

        if (l > 1) {
            throw ExceptionHandler.getOWSException("More than one scale extension", ExceptionHandler.Exception.NoApplicableCode, "Extension");
        }

        if (scale != null) {
            double factor = validateScaleFactor(scale.getScaleFactor());
            scaleParameter = "SCALEFACTOR=" + factor;
        } else if (sabf != null) {
            List<ScaleAxis> scaleAxis = sabf.getScaleAxis();
            if (scaleAxis == null || scaleAxis.size() == 0) {
                throw ExceptionHandler.
                        getOWSException("Empty sequence of scal:ScaleAxis",
                                ExceptionHandler.Exception.NoApplicableCode, "ScaleAxisByFactor");
            }
            scaleParameter = "SCALEAXES=";
            Set<String> check = new HashSet<String>();
            for (ScaleAxis saxis : scaleAxis) {
                // Set.add returns false for a name already seen, which detects a duplicate axis in
                // one pass.
                if (!check.add(saxis.getAxis())) {
                    throw ExceptionHandler.
                            getOWSException("More than one ScaleAxis found with identical axis name",
                                    ExceptionHandler.Exception.NoApplicableCode, "ScaleAxisByFactor");
                }

                double factor = validateScaleFactor(saxis.getScaleFactor());
                // The factor is appended as the parsed double, so "2" becomes "x(2.0)".
                scaleParameter += saxis.getAxis() + '(' + factor + "),";
            }
        } else if (scaleSize != null) {
            List<TargetAxisSize> tas = scaleSize.getTargetAxisSize();
            if (tas == null || tas.size() == 0) {
                throw ExceptionHandler.
                        getOWSException("Empty sequence of scal:TargetAxisSize",
                                ExceptionHandler.Exception.NoApplicableCode, "ScaleToSize");
            }
            scaleParameter = "SCALESIZE=";
            Set<String> check = new HashSet<String>();
            for (TargetAxisSize ta : tas) {
                if (!check.add(ta.getAxis())) {
                    throw ExceptionHandler.
                            getOWSException("More than one TargetAxisSize found with identical axis name",
                                    ExceptionHandler.Exception.NoApplicableCode, "ScaleToSize");
                }
                try {
                    // The size only needs to be a whole number: "100" and "100.0" pass and "100.5"
                    // fails. Values beyond int range also fail, because the cast saturates and no
                    // longer equals the double. The original text, not the parsed value, is what
                    // gets appended.
                    double x = Double.parseDouble(ta.getTargetSize());
                    int y = (int) x;
                    if (x != y) {
                        throw new NumberFormatException();
                    }
                } catch (Exception e) {
                    throw ExceptionHandler.
                            getOWSException("Invalid integer targetSize",
                                    ExceptionHandler.Exception.NoApplicableCode, "ScaleToSize");
                }
                scaleParameter += ta.getAxis() + '(' + ta.getTargetSize() + "),";

            }
        } else if (scaleExtent != null) {
            List<TargetAxisExtent> scaleAxis = scaleExtent.getTargetAxisExtent();
            if (scaleAxis == null || scaleAxis.size() == 0) {
                throw ExceptionHandler.
                        getOWSException("Empty sequence of scal:TargetAxisExtent",
                                ExceptionHandler.Exception.NoApplicableCode, "ScaleToExtent");
            }
            scaleParameter = "SCALEEXTENT=";
            Set<String> check = new HashSet<String>();
            for (TargetAxisExtent saxis : scaleAxis) {

                if (!check.add(saxis.getAxis())) {
                    throw ExceptionHandler.
                            getOWSException("More than one TargetAxisExtent found with identical axis name",
                                    ExceptionHandler.Exception.NoApplicableCode, "ScaleToExtent");
                }
                try {
                    // Low and high must parse as ints, and equal bounds are accepted; the original
                    // text is what goes into the "[low:high]" fragment.
                    int low = Integer.parseInt(saxis.getLow());
                    int high = Integer.parseInt(saxis.getHigh());
                    if (high < low) {
                        throw ExceptionHandler.getOWSException(ExceptionHandler.Exception.InvalidExtent, String.valueOf(high));
                    }
                    scaleParameter += saxis.getAxis() + "([" + saxis.getLow() + ":" + saxis.getHigh() + "]),";
                } catch (Exception e) {
                    throw ExceptionHandler.
                            getOWSException("Invalid integer low or high",
                                    ExceptionHandler.Exception.NoApplicableCode, "ScaleToExtent");
                }

            }
        }

        // Only the per-axis loops leave a trailing comma; SCALEFACTOR and the empty result pass
        // through unchanged.
        if (scaleParameter.endsWith(",")) {
            int ll = scaleParameter.length();
            scaleParameter = scaleParameter.substring(0, ll - 1);
        }

        return scaleParameter;
    }

    /**
     * Accepts only strictly positive numbers. "0", "-1", "abc" and null all end as
     * InvalidScaleFactor carrying the raw text, because every failure, including the parse
     * exception, lands in the catch.
     */
    public static double validateScaleFactor(String sf) throws OWSException {
        try {
            double d = Double.parseDouble(sf);
            if (d <= 0) {
                throw new IllegalArgumentException();
            }
            return d;
        } catch (Exception e) {
            throw ExceptionHandler.getOWSException(ExceptionHandler.Exception.InvalidScaleFactor, sf);
        }
    }

    /**
     * Records each subset dimension. An empty name or a name already recorded is reported as
     * InvalidAxisLabel, the first with a fixed message and the second naming the dimension.
     */
    private static void checkOneSubsettingPerDimension(Set<String> axeUsed, String dimension) throws OWSException {
        if (Util.isEmpty(dimension)) {
            throw ExceptionHandler.getOWSException(
                    ExceptionHandler.Exception.InvalidAxisLabel, EMPTY_DIMENSION);
        }
        if (axeUsed.contains(dimension)) {
            throw ExceptionHandler.getOWSException(
                    ExceptionHandler.Exception.InvalidAxisLabel, dimension);
        }
        axeUsed.add(dimension);
    }

    /**
     * Returns the single extension node that is an instance of clazz, or null when there is no
     * extension, no node list or no match. A second match throws IllegalStateException. Because
     * isInstance is used, subclasses of clazz also match, and the unchecked cast always holds.
     */
    private static <T> T getExtensionObj(GetCoverageRequestV200 req, Class<T> clazz) {
        oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.Extension ext = req.getExtension();
        if (ext == null) {
            return null;
        }
        List<Object> nodes = ext.getNodes();
        if (nodes == null) {
            return null;
        }
        Object obj = null;
        boolean found = false;
        for (Object element : nodes) {
            if (clazz.isInstance(element)) {
                if (found) {
                    throw new IllegalStateException();
                }
                found = true;
                obj = element;
            }
        }
        return (T) obj;
    }

    /**
     * Text value of the one matching extension node, or null when there is none; duplicates
     * propagate getExtensionObj's IllegalStateException.
     */
    private static String findExtensionNode(GetCoverageRequestV200 req, Class<? extends GetCoverageRequestV200.Value> clazz) {
        Value node = getExtensionObj(req, clazz);
        String subcrsValue = null;
        if (node != null) {
            subcrsValue = node.getValue();
        }
        return subcrsValue;
    }

    /**
     * Builds the GDAL creation options. All CreationOption values come first, in node order. Then,
     * from Value nodes keyed by name, where a later node overwrites an earlier one, it adds in
     * fixed order: COMPRESS, then JPEG_QUALITY only for JPEG or PREDICTOR only for LZW or DEFLATE,
     * then INTERLEAVE, then TILED. BLOCKXSIZE and BLOCKYSIZE follow TILED, and only when both are
     * present.
     */
    private static String[] getGDAL_OP(GetCoverageRequestV200 req) {
        Map<String, String> map = new HashMap<String, String>();
        List<String> lista = new ArrayList<String>(map.size());
        oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.Extension ext = req.getExtension();
        List<Object> nodes = null;
        Object obj = null;
        Value node;
        if (ext != null) {
            nodes = ext.getNodes();

            if (nodes != null) {

                for (Object o : nodes) {
                    obj = o;
                    if (obj instanceof CreationOption) {
                        lista.add(((CreationOption) obj).getValue());
                    } else if (obj instanceof Value) {
                        node = ((Value) obj);
                        map.put(node.getName(), node.getOption());
                    } else {
                        // Unrecognised DOM nodes are logged by name; other unknown objects are
                        // skipped silently.
                        if (obj instanceof Node) {
                            logger.log(Level.WARNING, " extension not recognised {0}", ((Node) obj).getNodeName());
                        }
                    }
                }
            }
        }
        String val = map.get("COMPRESS");
        if (val != null) {
            lista.add(val);
            // If the option has no '=', indexOf returns -1 and the whole string is compared
            // against the compression names.
            String valx = val.substring(val.indexOf(KVPSEPARATOR) + 1);
            if (valx.equals(compressValue.JPEG.name())) {
                val = map.get("JPEG_QUALITY");
                if (val != null) {
                    lista.add(val);
                }
            } else if (valx.equals(compressValue.LZW.name()) || valx.equals(compressValue.DEFLATE.name())) {
                val = map.get("PREDICTOR");
                if (val != null) {
                    lista.add(val);
                }
            }
        }
        val = map.get("INTERLEAVE");
        if (val != null) {
            lista.add(val);
        }
        val = map.get("TILED");
        if (val != null) {
            lista.add(val);
            val = map.get("BLOCKXSIZE");
            if (val != null) {
                String val2 = map.get("BLOCKYSIZE");
                if (val2 != null) {
                    lista.add(val);
                    lista.add(val2);
                }
            }
        }

        return lista.toArray(new String[lista.size()]);
    }

    /**
     * True as soon as any extension node is a CompressResponseFile; false when there is no
     * extension or node list.
     */
    private static boolean isCompressedResponse(GetCoverageRequestV200 req) {
        oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.Extension ext = req.getExtension();
        List<Object> nodes = null;
        Object node = null;
        if (ext != null) {
            nodes = ext.getNodes();
            if (nodes != null) {
                for (Object o : nodes) {
                    node = o;
                    if (node instanceof CompressResponseFile) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    private static void processFormat(GetCoverageRequestV200 req, String format,
            AbstractCoverage cvg, WCSResponseInterface response, WCSRequest wcsr) throws oracle.spatial.ows.exception.OWSException {

        // Surrounding whitespace is removed and GML is matched ignoring case; every other format
        // goes through the GDAL encoder lookup.
        format = format.trim();
        if (FORMAT_GML.equalsIgnoreCase(format)) {
            GMLEncodeFormat.generateResponse(cvg, response, req);
        } else {
            try {
                GDALDriver.GDALEncodeFormat encodeFormat = GDALDriver.getEncodeFormat(format);
                MultipartEncodeFormat.ResponseFormat responseFormat = new MultipartEncodeFormat.ResponseFormat();
                // Multipart is chosen only when the media type is exactly "multipart/related"; a
                // null media type gives a single-part response.
                responseFormat.setMultipart(FIXED_MEDIA_TYPE.equals(req.getMediaType()));
                responseFormat.setCompressed(isCompressedResponse(req));

                MultipartEncodeFormat mef = new MultipartEncodeFormat(cvg, response, encodeFormat, responseFormat);
                mef.writeResponse(getGDAL_OP(req));
            } catch (java.lang.IllegalStateException ex) {
                // Any IllegalStateException in this block is reported as an unrecognized
                // wcs:format, whether it comes from the encoder lookup, the option building or the
                // writing. Other exceptions are wrapped by generateException.
                throw ExceptionHandler.getOWSException(FORMAT_ERROR_MESSAGE,
                        ExceptionHandler.Exception.NoApplicableCode, FORMAT_ELEMENT);
            } catch (Exception e) {
                throw ExceptionHandler.generateException(e);
            }
        }
    }
}
