/*
 * Stand-in for the database's WCS package SDO_WCS: publishes the rasters of the raster store (MDSYS.RASTER_STORE) as
 * coverages (table SDO_WCS_COVERAGE, made by init), lists and describes them, and cuts coverages out of their cells
 * (trim, slice, bands; results in SDO_WCS_TEMP_RASTER, made by createTempTable). Also the three PL/SQL blocks of the
 * WCS admin console. Cells: rows from row 0, in a row the columns, in a cell the bands; packed from the most
 * significant bit, multi-byte values big-endian.
 */
package standin.db;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.sql.rowset.serial.SerialBlob;

import org.h2.tools.SimpleResultSet;

/**
 * Keeps the WCS publication state in H2 tables and answers the WCS calls from the rows and cell
 * bytes of MDSYS.RASTER_STORE. The static block registers handlers with Translator for three
 * PL/SQL blocks: two are registered by their full text, and one by a pattern. In the pattern, the
 * captured column, owner, table and WHERE clause feed a query on the store. publish and
 * unpublishCoverage add or remove SDO_WCS_COVERAGE rows keyed RDT_RID, and getCapabilities,
 * describeCoverage and getCoverage join those rows to the store through RASTER and wrap each one
 * in a Raster. getCoverage turns trim and slice bounds into cell ranges, copies the chosen bits
 * with Raster.cut into a new SDO_WCS_TEMP_RASTER row when anything is cut, and builds the
 * '|'-joined description from Raster.axis; reprojection and scaling requests are rejected. init
 * and createTempTable must have made the tables first, and deleteTempGeoraster removes a temporary
 * row by its id.
 */
public final class SDO_WCS {
    private SDO_WCS() {
    }

    private static final String COVERAGE_TYPE = "RectifiedGridCoverage";
    private static final String TEMP = "SDO_WCS_TEMP_RASTER";
    private static final String RASTER = "SELECT S.OWNER, S.RDT_TABLE_NAME, S.RASTER_ID, S.SRID, S.AXIS_LABELS, S.UOM_LABELS, S.ROW_COUNT,"
            + " S.COLUMN_COUNT, S.BAND_NAMES, S.CELL_DEPTH, S.ULX, S.ULY, S.X_RES, S.Y_RES, S.NATIVE_FORMAT, S.CELLS, C.COVERAGE_ID"
            + " FROM MDSYS.SDO_WCS_COVERAGE C JOIN MDSYS.RASTER_STORE S ON S.RDT_TABLE_NAME = C.DATA_TABLE AND S.RASTER_ID = C.DATA_ID";

    static {
        Translator.register("BEGIN FOR i IN (SELECT COVERAGE_ID FROM SDO_WCS_COVERAGE WHERE COVERAGE_OWNER = ? AND TABLE_NAME = ? "
                + "AND COLUMN_NAME = ?) LOOP MDSYS.SDO_WCS.unpublishCoverage(i.COVERAGE_ID); END LOOP;END;", (c, b) -> {
                    for (Object[] r : rows(c, "SELECT COVERAGE_ID FROM MDSYS.SDO_WCS_COVERAGE WHERE COVERAGE_OWNER = ? AND TABLE_NAME = ?"
                            + " AND COLUMN_NAME = ?", b[0], b[1], b[2])) unpublishCoverage(c, (String) r[0]);
                });
        Translator.register("DECLARE GEOR SDO_GEORASTER; COL VARCHAR2(130); RDT VARCHAR2(130); RID NUMBER; RIDCHAR VARCHAR2(10); BEGIN "
                + "COL := DBMS_ASSERT.ENQUOTE_NAME(?); RDT := ?; RIDCHAR := ?; RID := TO_NUMBER(RIDCHAR); "
                + "EXECUTE IMMEDIATE 'SELECT ' || COL ||' FROM '|| DBMS_ASSERT.ENQUOTE_NAME(?)||'.'||DBMS_ASSERT.ENQUOTE_NAME(?)||"
                + "' R WHERE R.'||COL||'.RASTERDATATABLE = :1 AND R.'|| COL || '.RASTERID = :2' INTO GEOR USING RDT, RID; "
                + "MDSYS.SDO_WCS.publishCoverage(GEOR,'FALSE'); "
                + "SELECT COVERAGE_ID INTO ? FROM SDO_WCS_COVERAGE WHERE DATA_TABLE = RDT AND DATA_ID = RID; END;", (c, b) -> {
                    long rid = Long.parseLong(((String) b[2]).trim());
                    if (rows(c, "SELECT 1 FROM MDSYS.RASTER_STORE WHERE OWNER = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?"
                            + " AND RDT_TABLE_NAME = ? AND RASTER_ID = ?", name(b[3]), name(b[4]), name(b[0]), b[1], rid).isEmpty()) {
                        throw new SQLException("ORA-01403: no data found");
                    }
                    b[5] = publish(c, (String) b[1], rid);
                });
        String n = "(\"(?:[^\"]|\"\")+\"|[\\w$#]+)";
        Translator.register(Pattern.compile("DECLARE publishedCount NUMBER; .* FOR i IN \\(SELECT " + n + " FROM (?:" + n + "\\.)?" + n
                + "(?: WHERE (\\(.*\\)))? \\) LOOP BEGIN IF publishAction = 'publish' THEN .* \\? := publishedCount; END;", Pattern.CASE_INSENSITIVE), (c, m, b) -> {
                    boolean publish = "publish".equals(b[0]);
                    String owner = m.group(2) == null ? null : name(m.group(2));
                    int count = 0;
                    for (Object[] r : rows(c, "SELECT RDT_TABLE_NAME, RASTER_ID FROM MDSYS.RASTER_STORE WHERE TABLE_NAME = ? AND COLUMN_NAME = ?"
                            + " AND (? IS NULL OR OWNER = ?)" + (m.group(4) == null ? "" : " AND " + m.group(4)) + " ORDER BY RDT_TABLE_NAME, RASTER_ID",
                            name(m.group(3)), name(m.group(1)), owner, owner)) {
                        try {
                            if (publish) {
                                publish(c, (String) r[0], ((Number) r[1]).longValue());
                            } else {
                                List<Object[]> cov = rows(c, "SELECT COVERAGE_ID FROM MDSYS.SDO_WCS_COVERAGE WHERE DATA_ID = ? AND DATA_TABLE = ?", r[1], r[0]);
                                if (cov.isEmpty()) continue;
                                unpublishCoverage(c, (String) cov.get(0)[0]);
                            }
                            count++;
                        } catch (SQLException e) {
                            // the block's EXCEPTION WHEN OTHERS THEN NULL: the raster is skipped
                        }
                    }
                    b[1] = count;
                });
    }

    public static void init(Connection c) throws SQLException {
        execute(c, "CREATE TABLE IF NOT EXISTS MDSYS.SDO_WCS_COVERAGE (COVERAGE_ID VARCHAR PRIMARY KEY, COVERAGE_OWNER VARCHAR,"
                + " TABLE_NAME VARCHAR, COLUMN_NAME VARCHAR, DATA_ID BIGINT, DATA_TABLE VARCHAR)");
    }

    public static void createTempTable(Connection c) throws SQLException {
        execute(c, "CREATE TABLE IF NOT EXISTS MDSYS." + TEMP + " (RASTER_ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,"
                + " SRID INT, AXIS_LABELS VARCHAR, UOM_LABELS VARCHAR, ROW_COUNT INT, COLUMN_COUNT INT, BAND_NAMES VARCHAR,"
                + " CELL_DEPTH VARCHAR, ULX DOUBLE PRECISION, ULY DOUBLE PRECISION, X_RES DOUBLE PRECISION, Y_RES DOUBLE PRECISION,"
                + " NATIVE_FORMAT VARCHAR, CELLS BLOB)");
    }

    /** Publishes every raster of the column that is not published yet. */
    public static void publishCoverage(Connection c, String owner, String table, String column) throws SQLException {
        for (Object[] r : rows(c, "SELECT RDT_TABLE_NAME, RASTER_ID FROM MDSYS.RASTER_STORE S WHERE OWNER = ? AND TABLE_NAME = ?"
                + " AND COLUMN_NAME = ? AND NOT EXISTS (SELECT 1 FROM MDSYS.SDO_WCS_COVERAGE C WHERE C.DATA_TABLE = S.RDT_TABLE_NAME"
                + " AND C.DATA_ID = S.RASTER_ID)", owner, table, column)) publish(c, (String) r[0], ((Number) r[1]).longValue());
    }

    /** Publishes one raster as the coverage RDT_RID; already published is an error. */
    private static String publish(Connection c, String rdt, long rid) throws SQLException {
        String id = rdt + "_" + rid;
        if (!rows(c, "SELECT 1 FROM MDSYS.SDO_WCS_COVERAGE WHERE DATA_TABLE = ? AND DATA_ID = ?", rdt, rid).isEmpty()) {
            throw new SQLException("publishCoverage: " + id + " coverage is already published\n");
        }
        try (PreparedStatement s = c.prepareStatement("INSERT INTO MDSYS.SDO_WCS_COVERAGE SELECT ?, OWNER, TABLE_NAME, COLUMN_NAME,"
                + " RASTER_ID, RDT_TABLE_NAME FROM MDSYS.RASTER_STORE WHERE RDT_TABLE_NAME = ? AND RASTER_ID = ?")) {
            bind(s, id, rdt, rid);
            if (s.executeUpdate() == 0) throw new SQLException("publishCoverage: raster " + rdt + "," + rid + " was not found\n");
        }
        return id;
    }

    public static void unpublishCoverage(Connection c, String id) throws SQLException {
        try (PreparedStatement s = c.prepareStatement("DELETE FROM MDSYS.SDO_WCS_COVERAGE WHERE COVERAGE_ID = ?")) {
            bind(s, id);
            if (s.executeUpdate() == 0) throw new SQLException("unpublishCoverage: " + id + " coverage was not found\n");
        }
    }

    /** Table function: per published coverage its id, subtype, WGS84 extent (SRID 4326 only) and native extent. */
    public static ResultSet getCapabilities(Connection c) throws SQLException {
        SimpleResultSet out = new SimpleResultSet();
        out.addColumn("COVERAGE_ID", Types.VARCHAR, 0, 0);
        out.addColumn("COVERAGE_TYPE", Types.VARCHAR, 0, 0);
        out.addColumn("WGS84_EXTENT", Types.JAVA_OBJECT, 0, 0);
        out.addColumn("NATIVE_EXTENT", Types.JAVA_OBJECT, 0, 0);
        if (columnList(c)) return out;
        for (Object[] r : rows(c, RASTER + " ORDER BY C.COVERAGE_ID")) {
            Raster g = new Raster(r);
            Object box = MDSYS.geometry(2003, g.srid, null, new double[] {1, 1003, 3},
                    new double[] {g.ulx, g.uly - (g.rows - 1) * g.yres, g.ulx + (g.cols - 1) * g.xres, g.uly});
            out.addRow(g.coverageId, COVERAGE_TYPE, g.srid == 4326 ? box : null, box);
        }
        return out;
    }

    /** Table function: one row per requested published coverage, its axes, format, cell depth and bands. */
    public static ResultSet describeCoverage(Connection c, String[] ids) throws SQLException {
        SimpleResultSet out = new SimpleResultSet();
        for (String col : new String[] {"COVERAGE_ID", "COVERAGE_TYPE", "SRSNAME", "AXIS_LABELS", "UOM_LABELS", "DIM1_MODEL_RANGE",
                "DIM1_CELL_RANGE", "DIM1_OFFSET_VECTOR", "DIM2_MODEL_RANGE", "DIM2_CELL_RANGE", "DIM2_OFFSET_VECTOR", "NATIVE_FORMAT", "CELL_DEPTH"}) {
            out.addColumn(col, Types.VARCHAR, 0, 0);
        }
        out.addColumn("LAYERS_ID", Types.ARRAY, "VARCHAR ARRAY", 0, 0);
        if (columnList(c) || ids == null) return out;
        for (String id : ids) {
            List<Object[]> r = rows(c, RASTER + " WHERE C.COVERAGE_ID = ?", id);
            if (r.isEmpty()) continue;
            Raster g = new Raster(r.get(0));
            String[] a = g.axis(0, 0, g.rows - 1), b = g.axis(1, 0, g.cols - 1);
            out.addRow(id, COVERAGE_TYPE, g.srs(), g.labels[0] + " " + g.labels[1], g.uoms[0] + " " + g.uoms[1], a[2] + "," + a[3],
                    a[4] + "," + a[5], a[6], b[2] + "," + b[3], b[4] + "," + b[5], b[6], g.format, g.depth, g.bands);
        }
        return out;
    }

    /**
     * The coverage, trimmed, sliced and with the bands asked for: spec[0] its '|'-separated description, data[0] its
     * cells. The stored raster itself when nothing is cut, else a temporary raster (spec ends with "delete").
     */
    public static void getCoverage(Connection c, String id, String format, String slices, String trims, String ext,
            String[] spec, Blob[] data) throws SQLException {
        List<Object[]> found = rows(c, RASTER + " WHERE C.COVERAGE_ID = ?", id);
        if (found.isEmpty()) throw error(id + " coverage was not found");
        Raster g = new Raster(found.get(0));
        String[] parts = (ext == null ? "" : ext).split("\\|", -1);
        for (int i = 0; i < 2 && i < parts.length; i++) {
            if (!parts[i].isEmpty() && !parts[i].equals(String.valueOf(g.srid))) throw error("reprojection is not supported");
        }
        if (parts.length > 3 && !parts[3].isEmpty()) throw error("scaling is not supported");
        int[] lo = {0, 0}, hi = {g.rows - 1, g.cols - 1};
        boolean cut = false;
        for (String item : list(trims)) {
            int k = g.axisIndex(item.substring(0, item.lastIndexOf(':')));
            String[] v = item.substring(item.lastIndexOf(':') + 1).split("_");
            double a = Double.parseDouble(v[0]), b = Double.parseDouble(v[1]);
            double from = k == 0 ? (g.uly - b) / g.yres : (a - g.ulx) / g.xres, to = k == 0 ? (g.uly - a) / g.yres : (b - g.ulx) / g.xres;
            lo[k] = Math.max(lo[k], (int) Math.ceil(from - 1e-9));
            hi[k] = Math.min(hi[k], (int) Math.floor(to + 1e-9));
            if (lo[k] > hi[k]) throw error("Subsetting " + g.labels[k]);
            cut = true;
        }
        for (String item : list(slices)) {
            int k = g.axisIndex(item.substring(0, item.lastIndexOf(':')));
            double v = Double.parseDouble(item.substring(item.lastIndexOf(':') + 1));
            int i = (int) Math.round(k == 0 ? (g.uly - v) / g.yres : (v - g.ulx) / g.xres);
            if (i < lo[k] || i > hi[k]) throw error("Subsetting " + g.labels[k]);
            lo[k] = hi[k] = i;
            cut = true;
        }
        List<Integer> bands = new ArrayList<>();
        for (String item : list(parts.length > 2 ? parts[2] : "")) {
            int at = Arrays.asList(g.bands).indexOf(item);
            if (at >= 0) {
                bands.add(at);
                continue;
            }
            String[] ends = item.split(item.contains(":") ? ":" : "-", 2);
            int from = g.band(ends[0]), to = g.band(ends.length > 1 ? ends[1] : ends[0]);
            if (from > to) throw error("IllegalFieldSequence " + item);
            for (int b = from; b <= to; b++) bands.add(b);
        }
        if (bands.isEmpty()) {
            for (int b = 0; b < g.bands.length; b++) bands.add(b);
        }
        cut |= !bands.equals(bandsInOrder(g.bands.length));
        String[] names = new String[bands.size()];
        StringBuilder ids = new StringBuilder();
        for (int b = 0; b < names.length; b++) {
            names[b] = g.bands[bands.get(b)];
            ids.append(b > 0 ? "," : "").append(b + 1);
        }
        String rdt = g.rdt, flag = "";
        long rid = g.rid;
        byte[] cells = g.cells;
        if (cut) {
            cells = g.cut(lo, hi, bands);
            double ulx = g.ulx + lo[1] * g.xres, uly = g.uly - lo[0] * g.yres;
            try (PreparedStatement s = c.prepareStatement("INSERT INTO MDSYS." + TEMP + " (SRID, AXIS_LABELS, UOM_LABELS, ROW_COUNT,"
                    + " COLUMN_COUNT, BAND_NAMES, CELL_DEPTH, ULX, ULY, X_RES, Y_RES, NATIVE_FORMAT, CELLS) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new String[] {"RASTER_ID"})) {
                bind(s, g.srid, g.labels[0] + " " + g.labels[1], g.uoms[0] + " " + g.uoms[1], hi[0] - lo[0] + 1, hi[1] - lo[1] + 1,
                        String.join(",", names), g.depth, ulx, uly, g.xres, g.yres, g.format, cells);
                s.executeUpdate();
                try (ResultSet k = s.getGeneratedKeys()) {
                    k.next();
                    rid = k.getLong(1);
                }
            }
            if (!c.getAutoCommit()) c.commit();
            g = new Raster(g, ulx, uly);
            rdt = TEMP;
            flag = "|delete";
            hi = new int[] {hi[0] - lo[0], hi[1] - lo[1]};
        }
        String[] a = g.axis(0, 0, hi[0]), b = g.axis(1, 0, hi[1]);
        spec[0] = String.join("|", COVERAGE_TYPE, rdt, String.valueOf(rid), id, g.format, g.srs(), ids, String.join(",", names), g.depth)
                + "|" + String.join("|", a) + "|" + String.join("|", b) + flag;
        data[0] = new SerialBlob(cells);
    }

    public static void deleteTempGeoraster(Connection c, int id) throws SQLException {
        try (PreparedStatement s = c.prepareStatement("DELETE FROM MDSYS." + TEMP + " WHERE RASTER_ID = ?")) {
            bind(s, id);
            s.executeUpdate();
        }
    }

    /** One raster of the store (or a cut of it, moved to a new upper-left cell). */
    private static final class Raster {
        final String rdt, coverageId, format, depth;
        final long rid;
        final int srid, rows, cols, bits;
        final String[] labels, uoms, bands;
        final double ulx, uly, xres, yres;
        final byte[] cells;

        Raster(Object[] r) {
            rdt = (String) r[1];
            rid = ((Number) r[2]).longValue();
            srid = ((Number) r[3]).intValue();
            labels = ((String) r[4]).trim().split("\\s+");
            uoms = ((String) r[5]).trim().split("\\s+");
            rows = ((Number) r[6]).intValue();
            cols = ((Number) r[7]).intValue();
            bands = ((String) r[8]).split(",");
            depth = (String) r[9];
            ulx = ((Number) r[10]).doubleValue();
            uly = ((Number) r[11]).doubleValue();
            xres = ((Number) r[12]).doubleValue();
            yres = ((Number) r[13]).doubleValue();
            format = (String) r[14];
            cells = (byte[]) r[15];
            coverageId = (String) r[16];
            bits = Integer.parseInt(depth.substring(0, depth.indexOf("BIT")));
        }

        Raster(Raster g, double ulx, double uly) {
            this(new Object[] {null, g.rdt, g.rid, g.srid, g.labels[0] + " " + g.labels[1], g.uoms[0] + " " + g.uoms[1], g.rows, g.cols,
                String.join(",", g.bands), g.depth, ulx, uly, g.xres, g.yres, g.format, g.cells, g.coverageId});
        }

        String srs() {
            return srid == 0 ? "ImageCRS" : String.valueOf(srid);
        }

        int axisIndex(String label) throws SQLException {
            for (int k = 0; k < 2; k++) if (labels[k].equals(label)) return k;
            throw error(label + " dimention not found");
        }

        int band(String name) throws SQLException {
            int b = Arrays.asList(bands).indexOf(name);
            if (b < 0) throw error("NoSuchField " + name);
            return b;
        }

        /** Axis k (0 rows, 1 columns) over cells from..to: label, uom, model min, max, cell min, max, offset vector. */
        String[] axis(int k, int from, int to) {
            double min = k == 0 ? uly - to * yres : ulx + from * xres, max = k == 0 ? uly - from * yres : ulx + to * xres;
            String offset = k == 0 ? -yres + " 0.0 " + max : "0.0 " + xres + " " + min;
            return new String[] {labels[k], uoms[k], String.valueOf(min), String.valueOf(max), String.valueOf(from), String.valueOf(to), offset};
        }

        /** The cells of rows lo[0]..hi[0], columns lo[1]..hi[1], with the given bands in that order. */
        byte[] cut(int[] lo, int[] hi, List<Integer> picked) {
            long n = (long) (hi[0] - lo[0] + 1) * (hi[1] - lo[1] + 1) * picked.size() * bits;
            byte[] out = new byte[(int) ((n + 7) / 8)];
            long to = 0;
            for (int i = lo[0]; i <= hi[0]; i++) {
                for (int j = lo[1]; j <= hi[1]; j++) {
                    for (int b : picked) {
                        long from = (((long) i * cols + j) * bands.length + b) * bits;
                        for (int k = 0; k < bits; k++, to++, from++) {
                            if ((cells[(int) (from >> 3)] & (0x80 >> (from & 7))) != 0) out[(int) (to >> 3)] |= (byte) (0x80 >> (to & 7));
                        }
                    }
                }
            }
            return out;
        }
    }

    private static List<Integer> bandsInOrder(int n) {
        List<Integer> all = new ArrayList<>();
        for (int b = 0; b < n; b++) all.add(b);
        return all;
    }

    private static List<String> list(String s) {
        return s == null || s.isEmpty() ? List.of() : Arrays.asList(s.split(","));
    }

    private static SQLException error(String text) {
        return new SQLException("getCoverage: " + text + "\n");
    }

    /** A name as the block's DBMS_ASSERT.ENQUOTE_NAME takes it: quoted as written, else in upper case. */
    private static String name(Object n) {
        String s = ((String) n).trim();
        return s.startsWith("\"") ? s.substring(1, s.length() - 1).replace("\"\"", "\"") : s.toUpperCase();
    }

    /** H2 calls a table function once with this connection to learn its columns. */
    private static boolean columnList(Connection c) throws SQLException {
        return "jdbc:columnlist:connection".equals(c.getMetaData().getURL());
    }

    private static void execute(Connection c, String sql) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    private static void bind(PreparedStatement s, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) s.setObject(i + 1, values[i]);
    }

    private static List<Object[]> rows(Connection c, String sql, Object... values) throws SQLException {
        List<Object[]> out = new ArrayList<>();
        try (PreparedStatement s = c.prepareStatement(sql)) {
            bind(s, values);
            try (ResultSet r = s.executeQuery()) {
                int n = r.getMetaData().getColumnCount();
                while (r.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) row[i] = r.getObject(i + 1) instanceof Blob b ? b.getBytes(1, (int) b.length()) : r.getObject(i + 1);
                    out.add(row);
                }
            }
        }
        return out;
    }
}
