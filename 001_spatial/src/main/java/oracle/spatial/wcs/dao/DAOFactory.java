package oracle.spatial.wcs.dao;

public class DAOFactory {
    private DAOFactory() {
    }

    /**
     * 
     * @return Database Data Access Object;
     */
    public static DAOInterface getDAOInstance() {
        // Every call returns a new DBDAO; it holds no state, so callers share nothing between
        // requests.
        return new DBDAO();
    }
}
