/*
 * Exercises JGeoRaster end to end against the database. store() sets standin.db to a fresh
 * temporary path, connects, inserts one raster row carrying METADATA into RASTER_STORE, and keeps
 * the connection open for both tests until close(). Each test builds a JGeoRaster from the raster
 * data table and id, which reads that row and parses its metadata into RasterInfo and
 * SpatialReferenceInfo. The first test checks the parsed values, the affine coordinate conversions
 * and the lookup of a missing raster. The second swaps in a non-affine row denominator and checks
 * that going from cell to model and back returns the starting cell.
 */
package oracle.spatial.georaster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The README example: a raster of the stand-in's raster store read through JGeoRaster. */
class JGeoRasterTest {
    /**
     * All offsets are 0, all scales are 1 and both denominators are the constant 1. In the term
     * order 1, X, Y, the coefficients of P (100, 0, -2) give row = 100 - 2y, and those of R (-20,
     * 2, 0) give column = -20 + 2x.
     */
    static final String METADATA = "<rasterMetadata><rasterInfo>"
        + "<cellRepresentation>UNDEFINED</cellRepresentation><cellDepth>8BIT_U</cellDepth><totalDimensions>3</totalDimensions>"
        + "<dimensionSize type=\"ROW\"><size>3</size></dimensionSize><dimensionSize type=\"COLUMN\"><size>4</size></dimensionSize>"
        + "<dimensionSize type=\"BAND\"><size>2</size></dimensionSize><ULTCoordinate><row>0</row><column>0</column></ULTCoordinate>"
        + "<interleaving>BIP</interleaving></rasterInfo><spatialReferenceInfo>"
        + "<isReferenced>true</isReferenced><isRectified>true</isRectified><SRID>4326</SRID>"
        + "<spatialResolution type=\"X\">0.5</spatialResolution><spatialResolution type=\"Y\">0.5</spatialResolution>"
        + "<polynomialModel rowOff=\"0\" columnOff=\"0\" xOff=\"0\" yOff=\"0\" zOff=\"0\" rowScale=\"1\" columnScale=\"1\" xScale=\"1\" yScale=\"1\" zScale=\"1\">"
        + "<pPolynomial pType=\"1\" nVars=\"2\" order=\"1\" nCoefficients=\"3\"><polynomialCoefficients>100 0 -2</polynomialCoefficients></pPolynomial>"
        + "<qPolynomial pType=\"1\" nVars=\"0\" order=\"0\" nCoefficients=\"1\"><polynomialCoefficients>1</polynomialCoefficients></qPolynomial>"
        + "<rPolynomial pType=\"1\" nVars=\"2\" order=\"1\" nCoefficients=\"3\"><polynomialCoefficients>-20 2 0</polynomialCoefficients></rPolynomial>"
        + "<sPolynomial pType=\"1\" nVars=\"0\" order=\"0\" nCoefficients=\"1\"><polynomialCoefficients>1</polynomialCoefficients></sPolynomial>"
        + "</polynomialModel></spatialReferenceInfo></rasterMetadata>";

    static Connection conn;

    @BeforeAll
    static void store() throws Exception {
        // Set before the first connection, so each run starts from a new, empty location.
        System.setProperty("standin.db", Files.createTempDirectory("georaster").resolve("spatial").toString());
        conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/demo", "demo", "demo");
        // RDT_1 and raster id 1 are the keys JGeoRaster's constructor queries on. Of the other
        // columns, it reads only OWNER, TABLE_NAME, COLUMN_NAME and METADATA.
        PreparedStatement ps = conn.prepareStatement("INSERT INTO RASTER_STORE (OWNER, TABLE_NAME, COLUMN_NAME, RDT_TABLE_NAME, RASTER_ID, METADATA,"
            + " SRID, AXIS_LABELS, UOM_LABELS, ROW_COUNT, COLUMN_COUNT, BAND_NAMES, CELL_DEPTH, ULX, ULY, X_RES, Y_RES, NATIVE_FORMAT, CELLS)"
            + " VALUES ('DEMO', 'IMAGES', 'RASTER', 'RDT_1', 1, ?, 4326, 'Lat Long', 'deg deg', 3, 4, 'red,nir', '8BIT_U',"
            + " 10.0, 50.0, 0.5, 0.5, 'image/tiff', X'00640165026603670A6E0B6F0C700D7114781579167A177B')");
        ps.setString(1, METADATA);
        ps.executeUpdate();
        ps.close();
    }

    @AfterAll
    static void close() throws Exception {
        conn.close();
    }

    @Test
    void readsStoredMetadataAndConvertsCoordinates() throws Exception {
        JGeoRaster raster = new JGeoRaster(conn, "RDT_1", 1);
        assertEquals("DEMO", raster.getSchemaName());
        assertEquals("IMAGES", raster.getGeoRasterTable());
        assertEquals("RASTER", raster.getGeoRasterColumn());
        JGeoRasterMeta meta = raster.getGeoRasterMeta();
        RasterInfo ri = meta.getRasterInfo();
        assertEquals("8BIT_U", ri.getCellDepth());
        assertEquals(8, ri.getCellDepthBits());
        assertEquals(3L, ri.getDimensionSize(RasterInfo.ROW_DIMENSION));
        assertEquals(4L, ri.getDimensionSize(RasterInfo.COLUMN_DIMENSION));
        assertEquals(2L, ri.getDimensionSize(RasterInfo.BAND_DIMENSION));
        assertEquals("BIP", ri.getInterleaving());
        assertEquals(0L, ri.getULTCoordinate(RasterInfo.ROW_DIMENSION));
        SpatialReferenceInfo sri = meta.getSpatialReferenceInfo();
        assertTrue(sri.isReferenced());
        assertEquals(4326, sri.getModelSRID());
        assertEquals(0.5, sri.getSpatialResolution("X"));
        // Expected to be affine for this metadata, whose denominators are both the constant 1.
        assertEquals(SpatialReferenceInfo.GEOREFERENCE_TYPE_AFFINE, sri.getGeoreferenceType());
        // For row 1 and column 2: -20 + 2x = 2 gives x = 11, and 100 - 2y = 1 gives y = 49.5.
        assertArrayEquals(new double[] {11.0, 49.5}, sri.getModelCoordinate(1, 2, 0), 1e-9);
        // The reverse of the line above: x 11 gives column (-20 + 22) = 2, and y 49.5 gives row
        // (100 - 99) = 1.
        assertArrayEquals(new double[] {1.0, 2.0}, sri.getCellCoordinate(11.0, 49.5, 0), 1e-9);
        assertArrayEquals(new double[] {1.0, 1.0}, sri.computeSpatialResolutions(1), 1e-9);
        // The asserted result is the same as before; the values fit it as 11 = 0.5*2 + 10 and 49.5
        // = -0.5*1 + 50.
        sri.setWorldFile(0.5, 0, 10, 0, -0.5, 50);
        assertArrayEquals(new double[] {11.0, 49.5}, sri.getModelCoordinate(1, 2, 0), 1e-9);

        // No row has raster id 2, so the constructor's query finds nothing and it throws.
        assertThrows(GeoRasterException.class, () -> new JGeoRaster(conn, "RDT_1", 2));
    }

    @Test
    void nonAffineModelRoundTrips() throws Exception {
        SpatialReferenceInfo sri = new JGeoRaster(conn, "RDT_1", 1).getGeoRasterMeta().getSpatialReferenceInfo();
        GeorFunctionalFittingModel model = sri.getFunctionalFittingModel();
        // row denominator 1 + 0.001*X
        model.setRowDenominator(new Vector<Object>(Arrays.asList(1, 2, 1, 3, 1.0, 0.001, 0.0)));
        // After pType 1, nVars 2, order 1 and nCoefficients 3, the three coefficients apply to the
        // terms 1, X and Y. The changed model is handed back before the georeference type is read
        // again.
        sri.setFunctionFittingModel(model);
        assertNotEquals(SpatialReferenceInfo.GEOREFERENCE_TYPE_AFFINE, sri.getGeoreferenceType());
        double[] model12 = sri.getModelCoordinate(1, 2, 0);
        // Checked to 1e-6, looser than the 1e-9 of the affine checks. GeorFunctionalFittingModel's
        // inverse stops once a Newton step falls below 1e-9 of the scale, or after 50 steps.
        assertArrayEquals(new double[] {1.0, 2.0}, sri.getCellCoordinate(model12[0], model12[1], 0), 1e-6);
    }
}
