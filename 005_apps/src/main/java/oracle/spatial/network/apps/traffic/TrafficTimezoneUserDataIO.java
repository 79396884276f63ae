/*
 * Loads per-partition time zone BLOBs, in the layout TrafficTimezoneUserDataGenerator writes, onto
 * a partition's links as one user data category. readUserData takes a connection from the data
 * source. readTemporalBlob then fetches the partition's row from the configured table.
 * readTemporalData decodes the partition id, the link count and the link id/time zone pairs,
 * attaching a LinkTimezoneUserData to each matching link. The table name comes from a constructor,
 * or from init with an XML element when the no-argument constructor is used.
 */
package oracle.spatial.network.apps.traffic;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.CategorizedUserDataImpl;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LODUserDataIO;
import oracle.spatial.network.lod.LODUserDataIOSDO;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.XMLConfigurable;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

import org.w3c.dom.Element;

public class TrafficTimezoneUserDataIO extends LODUserDataIOSDO implements LODUserDataIO, XMLConfigurable  {

	private static final Logger logger = Logger.getLogger(TrafficTimezoneUserDataIO.class.getName());
	
	public static final int MAX_USER_DATA_CATEGORY = 4;;
	private String tzBlobTableName = null;

	public TrafficTimezoneUserDataIO() {
	}
	
	/**
	 * datacat is the category id under which the time zone objects are stored on each link.
	 */
	public TrafficTimezoneUserDataIO(Connection conn, int datacat, String blobTableName) {
		super(conn, null, datacat);
		tzBlobTableName = blobTableName;
	}
	
	public TrafficTimezoneUserDataIO(DbDataSource ds, int datacat, String blobTableName) {
		super(ds, null, datacat);
		tzBlobTableName = blobTableName;
	}

	@Override
	public String getXMLSchema() {
		return null;
	}

	@Override
	public void init(Element elem) {
		// The name read here is validated as a SQL name only when a BLOB is read.
		tzBlobTableName = XMLUtility.getFirstChildElementValue(elem, null, "trafficTimeZoneBlobTableName");
		logger.debug("trafficTimeZoneBlobTableName is "+tzBlobTableName);
	}

	@Override
	public void readUserData(LogicalPartition partition) {
		int datacat = getCategoryId();
		int partId = partition.getPartitionId();
		// A partition is read at most once per category. The category is marked loaded even when
		// no BLOB or a mismatched partition id was found, because readTemporalData handles those
		// cases itself and returns normally.
		if (partition.isUserDataCategoryLoaded(datacat))
			return;
		
		DbDataSource ds = getDataSource();
		DbConnection dbConn = null;
		try {
			dbConn = ds.getConnection();
			Connection conn = dbConn.getUnwrappedConnection();
			readTemporalData(partition, conn);
			partition.addUserDataCategory(datacat);
		} catch (Exception e1) {
			logger.error(e1);
		} finally {
			// A cached connection is left open for reuse; otherwise it is closed here.
			if (!ds.isConnectionCached()){
				closeConnection(dbConn);
			}
		}
	}

	private void readTemporalData(LogicalPartition partition, Connection conn) {
		int partitionId = partition.getPartitionId();
		long linkId = 0;
		try {	
			Blob blob = readTemporalBlob(partitionId, conn);
			if ( blob == null ) {
				System.out.println("There is no traffic timezone blob for partition "
								+ partitionId);
				return;
			}

			InputStream is = blob.getBinaryStream();
			ObjectInputStream bbis = new ObjectInputStream(is);
			// Read the partition_id and link count
			int readPartitonId = bbis.readInt();
			int linkCount = bbis.readInt();
			// With a mismatched header the pairs are never read, so no link gets time zone data
			// from this BLOB.
			if(partitionId != readPartitonId){
				System.out.println("PartitonId in the Blob ("+readPartitonId+") is not the same as requested partition ID ("+partitionId+")");
				return;
			}
			int datacat = getCategoryId();

			// Read the timezone id for each linkId and create the user data
			// object
			for (int nl = 0; nl < linkCount; nl++) {
				linkId = bbis.readLong();
				short tzId = bbis.readShort();
				LinkTimezoneUserData ltud = new LinkTimezoneUserData(tzId);
				// Pairs whose link is not among the partition's links are still read and skipped,
				// which keeps the stream aligned for the next pair.
				LogicalNetLink lLink = (LogicalNetLink)partition.getLink(linkId);
				if (lLink != null) {
					CategorizedUserData catUserData = lLink.getCategorizedUserData();
					if  (catUserData == null) {
						catUserData = new CategorizedUserDataImpl(5);
						lLink.setCategorizedUserData(catUserData);
					}
					// Only this category's slot is set, so other user data already on the link
					// stays in place.
					catUserData.setUserData(datacat, ltud);
				}
			}
			
		}catch (Exception ex) {
			System.out.println("Exception::::Partition ID = "+partitionId+"; Link Id = "+linkId);
			ex.printStackTrace();
		}

	}
	/**
	 * Read a BLOB from the BLOB table for the specified partition id
	 * 
	 * @param partId
	 * @return Blob
	 * @throws LODNetworkException
	 */
	private Blob readTemporalBlob(
			int partId, Connection conn)
			throws LODNetworkException {
		Connection readConn = null;
		Blob b = null;
		PreparedStatement pstmt = null;
		try {
			tzBlobTableName = oracle.spatial.util.Util.checkSQLName(tzBlobTableName,128);
			pstmt = conn.prepareStatement("SELECT blob FROM "
							+ tzBlobTableName + " WHERE partition_id = ?");

			pstmt.setInt(1, partId);
			ResultSet rs = pstmt.executeQuery();
			// No row gives a null return. A row with a null BLOB throws, but the exception is
			// caught below, so the caller also sees null.
			if (rs.next()) {
				b = rs.getBlob(1);
				if (b == null)
					throw new LODNetworkException("No blob read for partition "
							+ partId);
			}
			pstmt.close();
			rs.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return b;
	}

	@Override
	public void writeUserData(LogicalPartition partition) {
		int partitionId = 0;
		try {
			partitionId = partition.getPartitionId();	
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
