/*
 * Stand-in for the database's geocoder package SDO_GCDR: the countries and data versions of the connecting user's
 * geocoder data, read from its gc_country_profile table.
 */
package standin.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class SDO_GCDR {
    private SDO_GCDR() {
    }

    /** The COUNTRY_CODE_2 of each profile row. */
    public static String[] list_countries(Connection c) throws SQLException {
        return column(c, "SELECT COUNTRY_CODE_2 FROM GC_COUNTRY_PROFILE");
    }

    /** The VERSION of each profile row, '0.1' where it is null. */
    public static String[] data_version(Connection c) throws SQLException {
        return column(c, "SELECT COALESCE(VERSION, '0.1') FROM GC_COUNTRY_PROFILE");
    }

    private static String[] column(Connection c, String sql) throws SQLException {
        List<String> out = new ArrayList<>();
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
            while (r.next()) out.add(r.getString(1));
        }
        return out.toArray(new String[0]);
    }
}
