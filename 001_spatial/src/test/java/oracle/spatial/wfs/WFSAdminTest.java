package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleConnection;

/** WFSAdmin's grant calls on the database stand-in. */
class WFSAdminTest {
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
            s.execute("insert into MDSYS.WFS_FEATURETYPE$ (FEATURETYPEID, FEATURETYPENAME, NAMESPACEURL) values (1, 'Roads', 'http://example.com/myns')");
            WFSAdmin.grantFeatureTypeToUser(c, "http://example.com/myns", "Roads", "wfs_user");
            WFSAdmin.grantMDAccessToUser(c, "wfs_user");
            assertEquals(2, count(c, "select count(*) from MDSYS.WFS_GRANTS$ where GRANTEE = 'WFS_USER'"));
            assertThrows(SQLException.class, () -> WFSAdmin.grantFeatureTypeToUser(c, "http://example.com/myns", "Rivers", "wfs_user"));
            WFSAdmin.revokeFeatureTypeFromUser(c, "http://example.com/myns", "Roads", "wfs_user");
            assertEquals(1, count(c, "select count(*) from MDSYS.WFS_GRANTS$ where GRANTEE = 'WFS_USER'"));
            WFSAdmin.revokeMDAccessFromUser(c, "wfs_user");
            assertEquals(0, count(c, "select count(*) from MDSYS.WFS_GRANTS$"));
        }
    }
}
