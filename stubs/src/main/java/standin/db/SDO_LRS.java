/* Stand-in for the database's linear referencing package SDO_LRS: GEOM_SEGMENT_LENGTH. */
package standin.db;

import java.sql.SQLException;

import org.locationtech.jts.geom.Geometry;

public final class SDO_LRS {
    private SDO_LRS() {
    }

    /** The 2-D length of the geometry, or null. */
    public static Double geom_segment_length(Object g) throws SQLException {
        Geometry j = MDSYS.jts(g);
        return j == null ? null : j.getLength();
    }
}
