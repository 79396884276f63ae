package standin.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OracleDriver;

/** A procedure class of the tests: the database package STANDIN_TEST. */
public final class STANDIN_TEST {
    static String published;

    private STANDIN_TEST() {
    }

    /** Writes through defaultConnection(): the calling statement's connection. */
    public static void registerFeatureTable(Connection conn, String owner, String tableName) throws SQLException {
        PreparedStatement ps = new OracleDriver().defaultConnection().prepareStatement(
                "INSERT INTO registered (owner, table_name) VALUES (?, ?)");
        ps.setString(1, owner);
        ps.setString(2, tableName);
        ps.executeUpdate();
    }

    public static String generateTokenId(Connection conn) {
        return "token-1";
    }

    public static void publishFeatureType(Connection conn, String dataSrc, String ftName, String schemaLocation,
            int isGML3) {
        published = dataSrc + "|" + ftName + "|" + schemaLocation + "|" + isGML3;
    }

    public static void getCoverage(Connection conn, String service, String coverageId, String version,
            String request, String format, String[] subType, byte[][] coverage) {
        subType[0] = format + ";" + coverageId;
        coverage[0] = new byte[] {1, 2, 3};
    }
}
