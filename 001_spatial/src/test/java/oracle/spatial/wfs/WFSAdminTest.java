/*
 * Drives the WFS administration calls against a JDBC database and checks their effects by counting
 * rows in the MDSYS and SPATIAL tables. One test grants and revokes access to a feature type
 * inserted by hand. The other two publish feature types through main from schema and descriptor
 * files, then run index, versioning, drop, export and import calls on them. Each test first sets
 * the standin.db system property to a new temporary path, and the counts over whole tables assume
 * the tables it reaches start empty.
 */
package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleConnection;

/** WFSAdmin's grant calls on the database stand-in. */
class WFSAdminTest {
    /**
     * Returns the first column of the first row as an int; the result of next is not checked, so
     * the query must return a row, which a count(*) always does.
     */
    static int count(OracleConnection c, String sql) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void grantsAndRevokesFeatureTypesAndMetadataAccess() throws Exception {
        System.setProperty("standin.db", Files.createTempDirectory("wfsadmin").resolve("db").toString());
        try (OracleConnection c = (OracleConnection) DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/spatial", "SPATIAL", "x");
             Statement s = c.createStatement()) {
            // Registers the type directly in the metadata table, so the grant calls below find it
            // without a publish step.
            s.execute("insert into MDSYS.WFS_FEATURETYPE$ (FEATURETYPEID, FEATURETYPENAME, NAMESPACEURL) values (1, 'Roads', 'http://example.com/myns')");
            WFSAdmin.grantFeatureTypeToUser(c, "http://example.com/myns", "Roads", "wfs_user");
            WFSAdmin.grantMDAccessToUser(c, "wfs_user");
            // Two rows: one for the feature type grant and one for metadata access, with the
            // grantee stored as WFS_USER although it is passed in lower case.
            assertEquals(2, count(c, "select count(*) from MDSYS.WFS_GRANTS$ where GRANTEE = 'WFS_USER'"));
            // Rivers was never registered under this namespace, so granting it must fail with an
            // SQLException.
            assertThrows(SQLException.class, () -> WFSAdmin.grantFeatureTypeToUser(c, "http://example.com/myns", "Rivers", "wfs_user"));
            WFSAdmin.revokeFeatureTypeFromUser(c, "http://example.com/myns", "Roads", "wfs_user");
            assertEquals(1, count(c, "select count(*) from MDSYS.WFS_GRANTS$ where GRANTEE = 'WFS_USER'"));
            WFSAdmin.revokeMDAccessFromUser(c, "wfs_user");
            // Counts over all grantees, so neither revoke may leave a row behind.
            assertEquals(0, count(c, "select count(*) from MDSYS.WFS_GRANTS$"));
        }
    }

    /**
     * One schema in the cite geometry namespace, declaring Points, Lines and Polygons; both
     * published types name this single file, which is why one WFS_FTXSDINFO$ row is expected
     * below.
     */
    static final String XSD = "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:cite=\"http://www.opengis.net/cite/geometry\" targetNamespace=\"http://www.opengis.net/cite/geometry\" elementFormDefault=\"qualified\">"
            + "  <xsd:import namespace=\"http://www.opengis.net/gml\" schemaLocation=\"http://schemas.opengis.net/gml/2.1.2/feature.xsd\"/>"
            + "  <xsd:element name=\"Points\" type=\"cite:PointsType\" substitutionGroup=\"gml:_Feature\"/>"
            + "  <xsd:complexType name=\"PointsType\"><xsd:complexContent><xsd:extension base=\"gml:AbstractFeatureType\"><xsd:sequence>"
            + "    <xsd:element name=\"id\" type=\"xsd:string\"/><xsd:element ref=\"gml:pointProperty\"/></xsd:sequence></xsd:extension></xsd:complexContent></xsd:complexType>"
            + "  <xsd:element name=\"Lines\" type=\"cite:LinesType\" substitutionGroup=\"gml:_Feature\"/>"
            + "  <xsd:complexType name=\"LinesType\"><xsd:complexContent><xsd:extension base=\"gml:AbstractFeatureType\"><xsd:sequence>"
            + "    <xsd:element name=\"id\" type=\"xsd:string\"/><xsd:element ref=\"gml:lineStringProperty\"/></xsd:sequence></xsd:extension></xsd:complexContent></xsd:complexType>"
            + "  <xsd:element name=\"Polygons\" type=\"cite:LinesType\" substitutionGroup=\"gml:_Feature\"/>"
            + "</xsd:schema>"
            + "";

    @Test
    void mainPublishesDocumentTypesSharingASchemaAndDropFeatureTypeRemovesThem() throws Exception {
        java.nio.file.Path dir = Files.createTempDirectory("wfsadmin");
        System.setProperty("standin.db", dir.resolve("db").toString());
        java.nio.file.Path xsd = Files.writeString(dir.resolve("geometryFeatures.xsd"), XSD);
        try (Statement s = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/spatial", "SPATIAL", "x").createStatement()) {
            // Points, published first, gets 10 and Lines gets 11, so the Points data table is
            // SPATIAL.WFS_FT_10$ in the steps below.
            s.execute("alter sequence MDSYS.FT_SQ$ restart with 10"); // feature type ids 10 and 11
        }
        for (String name : new String[] {"Points", "Lines"}) {
            java.nio.file.Path desc = Files.writeString(dir.resolve(name + ".xml"), "<FeatureType xmlns=\"http://www.opengis.net/wfs\""
                    + " xmlns:cite=\"http://www.opengis.net/cite/geometry\"><Name>cite:" + name + "</Name><Title>" + name + "</Title></FeatureType>");
            // Each call publishes one type from the shared schema and its own descriptor, whose
            // Name element gives the qualified type name.
            WFSAdmin.main(new String[] {name, xsd.toString(), desc.toString()});
        }
        try (OracleConnection c = (OracleConnection) DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/spatial", "SPATIAL", "x");
             Statement s = c.createStatement()) {
            // Both types must be document based, keyed on PKCOL and point at the shared schema,
            // each with a data table named from its id: 10 gives SPATIAL.WFS_FT_10$.
            assertEquals(2, count(c, "select count(*) from MDSYS.WFS_FEATURETYPE$ where ISDOCBASED = 'Y' and KEYCOLS = 'PKCOL'"
                    + " and FTXSDREFID = 'geometryFeatures.xsd' and DATAPOINTER = 'SPATIAL.WFS_FT_' || CAST(FEATURETYPEID AS INT) || '$'"));
            assertEquals(1, count(c, "select count(*) from MDSYS.WFS_FTXSDINFO$ where FTXSDREFID = 'geometryFeatures.xsd'"));
            // The backslash before each underscore escapes it, so the pattern matches the WFS_FT_
            // prefix literally rather than as wildcards.
            assertEquals(2, count(c, "select count(*) from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = 'SPATIAL' and TABLE_NAME like 'WFS\\_FT\\_%$'"));
            assertEquals(2, count(c, "select count(*) from MDSYS.WFS_LOCK_ENABLED_TABLES$"));
            // Three rows, which matches one grant per published type plus one metadata access
            // grant, as the first test counts them.
            assertEquals(3, count(c, "select count(*) from MDSYS.WFS_GRANTS$ where GRANTEE = 'WFS_USER'"));
            // Builds one path with the single step cite id, wrapped in a PathInfo, to be indexed
            // with the column type given by the matching entry of types.
            oracle.spatial.ws.Path id = new oracle.spatial.ws.Path();
            oracle.spatial.ws.PathElement step = new oracle.spatial.ws.PathElement();
            step.set("http://www.opengis.net/cite/geometry", "id");
            id.add(step);
            oracle.spatial.ws.PathInfo idPath = new oracle.spatial.ws.PathInfo();
            idPath.addPath(id);
            java.util.ArrayList<oracle.spatial.ws.PathInfo> paths = new java.util.ArrayList<>(java.util.List.of(idPath));
            java.util.ArrayList<String[]> types = new java.util.ArrayList<>();
            types.add(new String[] {"VARCHAR2", "40", "1"});
            // With the last argument true, the index is expected to exist right away; the later
            // call with false leaves creation to createXMLTableIndex, which the test calls itself
            // before checking again.
            WFSAdmin.setXMLTableIndexInfo(c, "http://www.opengis.net/cite/geometry", "Lines", paths, types, true);
            assertEquals(true, WFSAdmin.getIsXMLTableIndexCreated(c, "http://www.opengis.net/cite/geometry", "Lines"));
            WFSAdmin.dropXMLTableIndex(c, "http://www.opengis.net/cite/geometry", "Lines");
            assertEquals(false, WFSAdmin.getIsXMLTableIndexCreated(c, "http://www.opengis.net/cite/geometry", "Lines"));
            WFSAdmin.setXMLTableIndexInfo(c, "http://www.opengis.net/cite/geometry", "Lines", paths, types, false);
            WFSAdmin.createXMLTableIndex(c, "http://www.opengis.net/cite/geometry", "Lines");
            assertEquals(true, WFSAdmin.getIsXMLTableIndexCreated(c, "http://www.opengis.net/cite/geometry", "Lines"));
            // The indexed paths stay recorded on the type's row after the create.
            assertEquals(1, count(c, "select count(*) from MDSYS.WFS_FEATURETYPE$ where FEATURETYPENAME = 'Lines' and IDXPATHS is not null"));
            WFSAdmin.enableVersioning(c, "http://www.opengis.net/cite/geometry", "Lines");
            // The versioned-tables entry is matched to the feature type through DATAPOINTER, the
            // qualified name of its data table.
            assertEquals(1, count(c, "select count(*) from MDSYS.WM_VERSIONED_TABLES$ t, MDSYS.WFS_FEATURETYPE$ f"
                    + " where f.FEATURETYPENAME = 'Lines' and t.TABLE_NAME = f.DATAPOINTER"));
            WFSAdmin.disableVersioning(c, "http://www.opengis.net/cite/geometry", "Lines");
            assertEquals(0, count(c, "select count(*) from MDSYS.WM_VERSIONED_TABLES$"));
            // Dropping Lines leaves exactly one of each object checked here, the ones belonging to
            // Points: its type row, data table, sequence in SPATIAL and processing package.
            WFSAdmin.dropFeatureType(c, "http://www.opengis.net/cite/geometry", "Lines");
            assertEquals(1, count(c, "select count(*) from MDSYS.WFS_FEATURETYPE$"));
            assertEquals(1, count(c, "select count(*) from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = 'SPATIAL' and TABLE_NAME like 'WFS\\_FT\\_%$'"));
            assertEquals(1, count(c, "select count(*) from INFORMATION_SCHEMA.SEQUENCES where SEQUENCE_SCHEMA = 'SPATIAL'"));
            assertEquals(1, count(c, "select count(*) from MDSYS.WFS_PROC_PACKAGES$"));
            // export with data, drop, import of the feature table: initializeAfterImport brings back the type's metadata row,
            // sequence at its value, geometry metadata and spatial index, lock registration and processing package
            s.execute("insert into MDSYS.ALL_SDO_GEOM_METADATA (OWNER, TABLE_NAME, COLUMN_NAME, SRID) values ('SPATIAL', 'WFS_FT_10$', 'SPATIALCOL0', 8307)");
            // Draws one value from the Points sequence; the check of BASE_VALUE 2 after the import
            // depends on this draw.
            s.execute("select SPATIAL.FT_10_SQ$.nextval from dual");
            // Export preparation returns the tables to export as one comma-separated string: it
            // begins with WFS_FEATURETYPE_EXP$ here, and the all-types and user-types variants end
            // with the Points data table.
            String tables = WFSAdmin.prepareForExportFeatureTypes(c, new java.util.ArrayList<>(java.util.List.<String[]>of(
                    new String[] {"http://www.opengis.net/cite/geometry", "Points"})));
            assertTrue(tables.startsWith("WFS_FEATURETYPE_EXP$"), tables);
            assertTrue(WFSAdmin.prepareForExportAllFeatureTypes(c, true).endsWith(",SPATIAL.WFS_FT_10$"));
            assertTrue(WFSAdmin.prepareForExportUserFeatureTypes(c, true).endsWith(",SPATIAL.WFS_FT_10$"));
            // The data is copied aside before the drop, because dropFeatureType removes the
            // feature table, as the table count after dropping Lines shows.
            s.execute("create table EXPORTED$ as select * from WFS_FT_10$");
            WFSAdmin.dropFeatureType(c, "http://www.opengis.net/cite/geometry", "Points");
            assertEquals(0, count(c, "select count(*) from MDSYS.WFS_PROC_PACKAGES$"));
            // Renaming the copy back puts the table under the name recorded as the type's data
            // pointer.
            s.execute("alter table EXPORTED$ rename to WFS_FT_10$");
            WFSAdmin.initializeAfterImport(c, true);
            assertEquals(1, count(c, "select count(*) from MDSYS.WFS_FEATURETYPE$ where FEATURETYPENAME = 'Points'"));
            assertEquals(1, count(c, "select count(*) from INFORMATION_SCHEMA.SEQUENCES where SEQUENCE_SCHEMA = 'SPATIAL'"
                    + " and SEQUENCE_NAME = 'FT_10_SQ$' and BASE_VALUE = 2"));
            assertEquals(1, count(c, "select count(*) from MDSYS.ALL_SDO_GEOM_METADATA where TABLE_NAME = 'WFS_FT_10$' and SRID = 8307"));
            // The recorded index name is the qualified table name joined to the geometry column
            // with an underscore.
            assertEquals(1, count(c, "select count(*) from MDSYS.WFS_RECORDED_INDEXES$ where INDEX_NAME = 'SPATIAL.WFS_FT_10$_SPATIALCOL0'"));
            assertEquals(1, count(c, "select count(*) from MDSYS.WFS_LOCK_ENABLED_TABLES$ where TABLE_NAME = 'SPATIAL.WFS_FT_10$'"));
            assertEquals(1, count(c, "select count(*) from MDSYS.WFS_PROC_PACKAGES$ where PACKAGENAME = 'SPATIAL.WFS_FT_10_PROC'"));
        }
    }

    @Test
    void mainPublishesWithGeometryMetadataAndDrops() throws Exception {
        java.nio.file.Path dir = Files.createTempDirectory("wfsadmin");
        System.setProperty("standin.db", dir.resolve("db").toString());
        java.nio.file.Path xsd = Files.writeString(dir.resolve("roads.xsd"), "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:osgb=\"http://www.ordnancesurvey.co.uk/xml/namespaces/osgb\" targetNamespace=\"http://www.ordnancesurvey.co.uk/xml/namespaces/osgb\">"
                + "<xsd:element name=\"Road\" type=\"xsd:anyType\"/></xsd:schema>");
        java.nio.file.Path desc = Files.writeString(dir.resolve("road.xml"), "<FeatureType xmlns=\"http://www.opengis.net/wfs\""
                + " xmlns:osgb=\"http://www.ordnancesurvey.co.uk/xml/namespaces/osgb\"><Name>osgb:Road</Name><Title>Roads</Title></FeatureType>");
        WFSAdmin.main(new String[] {"dir_os_roads_demo", xsd.toString(), desc.toString()});
        try (OracleConnection c = (OracleConnection) DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/spatial", "SPATIAL", "x")) {
            // The join ties the type to its metadata row by rebuilding the qualified table name
            // from OWNER and TABLE_NAME.
            assertEquals(1, count(c, "select count(*) from MDSYS.WFS_FEATURETYPE$ f, MDSYS.ALL_SDO_GEOM_METADATA m where f.FEATURETYPENAME = 'Road'"
                    + " and f.DATAPOINTER = m.OWNER || '.' || m.TABLE_NAME and m.COLUMN_NAME = 'SPATIALCOL0' and m.SRID = 8307"));
            // The same arguments with a fourth argument, drop, remove what the first call
            // published.
            WFSAdmin.main(new String[] {"dir_os_roads_demo", xsd.toString(), desc.toString(), "drop"});
            assertEquals(0, count(c, "select count(*) from MDSYS.WFS_FEATURETYPE$"));
            // the same type described by an sdows:featureTypeMd document
            java.nio.file.Path md = Files.writeString(dir.resolve("road-md.xml"), "<sdows:featureTypeMd xmlns:sdows=\"http://sdo.oracle.com/sdows\""
                    + " xmlns:osgb=\"http://www.ordnancesurvey.co.uk/xml/namespaces/osgb\"><sdows:ftNSUrl>http://www.ordnancesurvey.co.uk/xml/namespaces/osgb"
                    + "</sdows:ftNSUrl><sdows:ftName>Road</sdows:ftName><sdows:spatialPaths><sdows:pathInfo><sdows:paths><sdows:path>osgb:Road/osgb:geom"
                    + "</sdows:path></sdows:paths></sdows:pathInfo></sdows:spatialPaths><sdows:schemaUrl>" + xsd.toUri() + "</sdows:schemaUrl>"
                    + "<sdows:featureDescUrl>" + desc.toUri() + "</sdows:featureDescUrl></sdows:featureTypeMd>");
            // With xml as the second argument, the third is read as the metadata document, which
            // itself carries the schema and descriptor as file URIs plus the spatial path
            // Road/geom.
            WFSAdmin.main(new String[] {"dir_os_roads_demo", "xml", md.toString()});
            assertEquals(1, count(c, "select count(*) from MDSYS.WFS_FEATURETYPE$ where FEATURETYPENAME = 'Road' and ISDOCBASED = 'Y'"));
            WFSAdmin.main(new String[] {"dir_os_roads_demo", "xml", md.toString(), "drop"});
            assertEquals(0, count(c, "select count(*) from MDSYS.WFS_FEATURETYPE$"));
            // The drop also clears the geometry metadata rows of the WFS_FT tables.
            assertEquals(0, count(c, "select count(*) from MDSYS.ALL_SDO_GEOM_METADATA where TABLE_NAME like 'WFS\\_FT%'"));
        }
    }
}
