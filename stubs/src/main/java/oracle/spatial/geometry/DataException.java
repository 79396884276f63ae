/* Stand-in for the spatial Java library's oracle.spatial.geometry.DataException: geometry data that cannot be read. */
package oracle.spatial.geometry;

public class DataException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }
}
