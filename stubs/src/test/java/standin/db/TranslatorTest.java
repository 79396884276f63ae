package standin.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geometry.JGeometry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TranslatorTest {
    private static Connection conn;

    @BeforeAll
    static void open() throws Exception {
        System.setProperty("standin.db", Files.createTempDirectory("standin").resolve("spatial").toString());
        conn = DriverManager.getConnection("jdbc:oracle:thin:@dbhost.example:1521:orcl", "geo", "x");
    }

    private static List<List<Object>> rows(String text, Object... binds) throws SQLException {
        try (PreparedStatement p = conn.prepareStatement(text)) {
            for (int i = 0; i < binds.length; i++) p.setObject(i + 1, binds[i]);
            List<List<Object>> out = new ArrayList<>();
            if (!p.execute()) return out;
            try (ResultSet r = p.getResultSet()) {
                while (r.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) row.add(r.getObject(i));
                    out.add(row);
                }
            }
            return out;
        }
    }

    private static Object point(double x, double y, int srid) throws SQLException {
        return JGeometry.storeJS(new JGeometry(2001, srid, new int[] {1, 1, 1}, new double[] {x, y}), conn);
    }

    private static double num(Object o) {
        return ((Number) o).doubleValue();
    }

    @Test
    void bindsAndConstructorsFindTheProfileExtent() throws SQLException {
        rows("CREATE TABLE gc_table_extent (gc_table_suffix VARCHAR2(10), geometry SDO_GEOMETRY)");
        rows("INSERT INTO gc_table_extent VALUES (?, ?)", "US", JGeometry.storeJS(new JGeometry(-125, 24, -66, 50, 4326), conn));
        String text = "SELECT COUNT(1) FROM gc_table_extent p WHERE p.gc_table_suffix=:1 AND SDO_ANYINTERACT (p.geometry,"
                + "MDSYS.SDO_GEOMETRY(2001,:2,MDSYS.SDO_POINT_TYPE(:3,:4,NULL), NULL, NULL))='TRUE'";
        assertEquals(1, num(rows(text, "US", 4326, -100.0, 40.0).get(0).get(0)));
        assertEquals(0, num(rows(text, "US", 4326, 10.0, 40.0).get(0).get(0)));
    }

    @Test
    void ownerBeforePackageAndTransformThereAndBack() throws SQLException {
        assertTrue(Integer.parseInt(((String) rows("SELECT sdo_version FROM DUAL").get(0).get(0)).substring(0, 2)) > 10);
        Object merc = rows("select mdsys.sdo_cs.transform(?, ?) from dual", point(10, 50, 4326), 3857).get(0).get(0);
        JGeometry m = JGeometry.loadJS((java.sql.Struct) merc);
        assertEquals(3857, m.getSRID());
        assertEquals(1113194.9, m.getPoint()[0], 0.1);
        assertEquals(6446275.8, m.getPoint()[1], 0.1);
        JGeometry back = JGeometry.loadJS((java.sql.Struct) rows("select mdsys.sdo_cs.transform(?, ?) from dual", merc, 4326).get(0).get(0));
        assertArrayEquals(new double[] {10, 50}, back.getPoint(), 1e-9);
        // Oracle Spatial defines SRID 32633 (WGS 84 / UTM zone 33N) and would transform the point
        // into it, whereas this test expects the Translator to reject that target with an
        // SQLException.
        assertThrows(SQLException.class, () -> rows("select mdsys.sdo_cs.transform(?, ?) from dual", merc, 32633));
    }

    @Test
    void attributePathsReadPointsAndOrdinates() throws SQLException {
        String transform = "SELECT a.geom.sdo_point.x, a.geom.sdo_point.y FROM "
                + "((SELECT SDO_CS.TRANSFORM(SDO_GEOMETRY(2001,?,SDO_POINT_TYPE (?,?,NULL),NULL,NULL),?) geom FROM DUAL) a)";
        List<Object> xy = rows(transform, 4326, 10.0, 50.0, 3857).get(0);
        assertEquals(1113194.9, num(xy.get(0)), 0.1);
        assertEquals(6446275.8, num(xy.get(1)), 0.1);
        rows("CREATE TABLE roads (id NUMBER, geometry SDO_GEOMETRY)");
        rows("INSERT INTO roads VALUES (1, ?)", JGeometry.storeJS(JGeometry.createLinearLineString(new double[] {0, 0, 3, 4}, 2, 0), conn));
        List<Object> r = rows("select a.id, a.geometry.sdo_ordinates, a.geometry.sdo_point.x from roads a").get(0);
        assertArrayEquals(new Object[] {0, 0, 3, 4}, java.util.Arrays.stream((Object[]) toArray(r.get(1))).map(o -> ((Number) o).intValue()).toArray());
        assertNull(r.get(2));
        assertEquals(5, num(rows("SELECT sdo_lrs.geom_segment_length(t1.geometry) FROM roads t1").get(0).get(0)), 1e-9);
    }

    private static Object toArray(Object a) throws SQLException {
        return a instanceof Array x ? x.getArray() : a;
    }

    private static Object box(double x0, double y0, double x1, double y1) throws SQLException {
        return JGeometry.storeJS(new JGeometry(x0, y0, x1, y1, 4326), conn);
    }

    @Test
    void wfsPredicatesSelectTheRows() throws SQLException {
        rows("CREATE TABLE parcels (id NUMBER, geom SDO_GEOMETRY)");
        rows("INSERT INTO parcels VALUES (1, ?)", box(0, 0, 1, 1));
        rows("INSERT INTO parcels VALUES (2, ?)", box(5, 5, 6, 6));
        rows("INSERT INTO parcels VALUES (3, ?)", point(0.5, 0.5, 4326));
        Object area = box(0, 0, 2, 2);
        String within = "SELECT id FROM parcels t WHERE  SDO_RELATE(t.geom, ?, ?) = 'TRUE'  ORDER BY id";
        assertEquals(List.of(List.of(BigDecimal.ONE), List.of(new BigDecimal(3))), rows(within, area, "mask=inside+coveredby+equal"));
        assertEquals(2, rows("SELECT id FROM parcels t WHERE  SDO_ANYINTERACT(t.geom, ?) = 'TRUE' ", area).size());
        // Beyond: parcel 1 lies 0.5 degrees of latitude (about 55.6 km) away, point 3 a degree
        String beyond = "SELECT id FROM parcels t WHERE  NOT( SDO_WITHIN_DISTANCE (t.geom, ?, ?) = 'TRUE') ";
        assertEquals(List.of(List.of(new BigDecimal(2)), List.of(new BigDecimal(3))), rows(beyond, point(0.5, 1.5, 4326), "distance=60 unit=KM"));
        assertEquals(3, rows(beyond, point(0.5, 1.5, 4326), "distance=50 unit=KM").size());
        assertThrows(SQLException.class, () -> rows(within, area, "mask=sideways"));
    }

    @Test
    void nearestNeighboursComeNearestFirstWithTheirDistance() throws SQLException {
        rows("CREATE TABLE seg (road_id NUMBER, country_code_2 VARCHAR2(2), geometry SDO_GEOMETRY)");
        rows("CREATE TABLE road (road_id NUMBER, name VARCHAR2(20))");
        double[][] at = {{0.02, 0}, {0.001, 0}, {0.01, 0}, {3, 0}};
        for (int i = 0; i < at.length; i++) {
            rows("INSERT INTO seg VALUES (?, ?, ?)", i + 1, i == 1 ? "DE" : "FR", point(at[i][0], at[i][1], 4326));
            rows("INSERT INTO road VALUES (?, ?)", i + 1, "road " + (i + 1));
        }
        String country = "SELECT COUNTRY_CODE_2 FROM seg p WHERE  SDO_NN (p.geometry, MDSYS.SDO_GEOMETRY(2001,:1,MDSYS.SDO_POINT_TYPE(:2,:3,NULL), "
                + "NULL, NULL), 'sdo_num_res=1 DISTANCE=100 UNIT=MILE')='TRUE'";
        assertEquals(List.of(List.of("DE")), rows(country, 4326, 0.0, 0.0));
        assertEquals(List.of(), rows(country, 4326, 0.0, 50.0));
        String nearest = "select /*+ INDEX(a IDX_ROAD_GEOM) */ b.road_id, b.name, a.dist from road b, "
                + "( select /*+ NO_MERGE */ c.*,  mdsys.SDO_NN_DISTANCE(1) dist from  seg c where SDO_NN(c.geometry, "
                + "mdsys.sdo_geometry(2001, :1, mdsys.sdo_point_type(:2,:3,null), null, null), "
                + "'SDO_BATCH_SIZE=25 DISTANCE=2 UNIT=MILE', 1)='TRUE'  and rownum<3) a "
                + " where a.road_id=b.road_id and ROWNUM <=10 ORDER BY dist";
        List<List<Object>> r = rows(nearest, 4326, 0.0, 0.0);
        assertEquals(List.of(new BigDecimal(2), new BigDecimal(3)), List.of(r.get(0).get(0), r.get(1).get(0)));
        assertEquals(2, r.size());
        // The expected SDO_NN_DISTANCE is an arc on a sphere of mean radius 6371008.8 m, converted
        // to miles at 1609.344 m each. Oracle measures geodetic distance for SRID 4326 on the WGS
        // 84 ellipsoid, which along the equator gives roughly 0.1% more, well outside the 1e-6
        // tolerance.
        assertEquals(0.001 * Math.PI / 180 * 6371008.8 / 1609.344, num(r.get(0).get(2)), 1e-6);
    }

    @Test
    void extentOfTheGeometryColumn() throws SQLException {
        rows("CREATE TABLE gc_area_us (id NUMBER, geometry SDO_GEOMETRY)");
        rows("INSERT INTO gc_area_us VALUES (1, ?)", box(-10.5, 35, 0, 40));
        rows("INSERT INTO gc_area_us VALUES (2, ?)", point(5, 44, 4326));
        String text = "SELECT SDO_GEOM.SDO_MIN_MBR_ORDINATE(geom, 1) xmin, SDO_GEOM.SDO_MIN_MBR_ORDINATE(geom, 2) ymin, "
                + "SDO_GEOM.SDO_MAX_MBR_ORDINATE(geom, 1) xmax, SDO_GEOM.SDO_MAX_MBR_ORDINATE(geom, 2) ymax, s.geom.sdo_srid srid "
                + "FROM (SELECT SDO_TUNE.EXTENT_OF(?, 'GEOMETRY','TRUE') geom FROM DUAL) s";
        List<Object> r = rows(text, "gc_area_us").get(0);
        assertEquals(List.of(-10.5, 35.0, 5.0, 44.0, 4326.0), r.stream().map(TranslatorTest::num).toList());
    }

    @Test
    void dictionaryViewsAndOffsetColumn() throws SQLException {
        rows("CREATE TABLE records (id NUMBER PRIMARY KEY, title VARCHAR2(80), geom SDO_GEOMETRY, doc XMLTYPE)");
        rows("CREATE VIEW records_v AS SELECT id, title FROM records");
        String spatial = " SELECT COLUMN_NAME FROM ALL_TAB_COLS  WHERE OWNER = ? AND  TABLE_NAME  = ? AND  DATA_TYPE ='SDO_GEOMETRY'";
        assertEquals(List.of(List.of("GEOM")), rows(spatial, "GEO", "RECORDS"));
        String xml = " SELECT COLUMN_NAME FROM ALL_TAB_COLS  WHERE OWNER = ? AND  TABLE_NAME  = ? AND  DATA_TYPE ='XMLTYPE' AND USER_GENERATED ='YES'";
        assertEquals(List.of(List.of("DOC")), rows(xml, "GEO", "RECORDS"));
        assertEquals(List.of(List.of("VARCHAR2")), rows("select data_type from all_tab_columns where table_name = ? and owner = ? and column_name=?", "RECORDS", "GEO", "TITLE"));
        String key = "select cc.column_name from all_constraints c, all_cons_columns cc where cc.table_name = ? and cc.owner = ? "
                + "and c.constraint_type = 'P' and c.constraint_name = cc.constraint_name and c.owner = cc.owner order by cc.position";
        assertEquals(List.of(List.of("ID")), rows(key, "RECORDS", "GEO"));
        String deps = "select referenced_owner , referenced_name from user_dependencies where name = ? and type = 'VIEW' and referenced_type = 'TABLE'";
        assertEquals(List.of(List.of("GEO", "RECORDS")), rows(deps, "RECORDS_V"));
        assertEquals(List.of(List.of("VIEW")), rows("SELECT TABTYPE FROM TAB WHERE TNAME = ? ", "RECORDS_V"));
        rows("CREATE TABLE gc_timezone (tz VARCHAR2(40), offset NUMBER, geom SDO_GEOMETRY)");
        rows("INSERT INTO gc_timezone VALUES ('Europe/Berlin', 1, ?)", box(5, 47, 15, 55));
        String tz = "select tz, offset from gc_timezone a where sdo_relate(a.geom, MDSYS.SDO_GEOMETRY(2001,?,MDSYS.SDO_POINT_TYPE(?,?, NULL),NULL,NULL)"
                + ", 'mask=CONTAINS+COVERS')='TRUE'";
        assertEquals(List.of(List.of("Europe/Berlin", BigDecimal.ONE)), rows(tz, 4326, 13.4, 52.5));
    }

    @Test
    void blocksRunTheirHandlerAndUnknownRoutinesFail() throws SQLException {
        String block = " declare t1 timestamp(6); begin update t set a = ? where id = ?; select ts into t1 from t where id = ?; ? := t1; end; ";
        Translator.register(block, (c, binds) -> binds[3] = binds[0] + "/" + binds[1]);
        CallableStatement cs = conn.prepareCall(block.replace(" ", "\n "));
        cs.setString(1, "x");
        cs.setInt(2, 7);
        cs.setInt(3, 7);
        cs.registerOutParameter(4, java.sql.Types.VARCHAR);
        cs.execute();
        assertEquals("x/7", cs.getString(4));
        SQLException unknown = assertThrows(SQLException.class, () -> conn.prepareCall("begin MDSYS.SDO_CS.nothing(?); end;").execute());
        assertTrue(unknown.getMessage().contains("SDO_CS.nothing"));
        // Oracle itself runs this anonymous block with a cursor FOR loop without error, whereas
        // the Translator is expected to throw because no handler is registered for it.
        assertThrows(SQLException.class, () -> conn.prepareCall("BEGIN FOR i IN (SELECT 1 FROM dual) LOOP NULL; END LOOP; END;").execute());
    }
}
