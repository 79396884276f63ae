/*
 * Builds a table with one BLOB per network partition, holding the time zone id of each link in
 * that partition. writeTimezoneUserDataForAllPartition drops and recreates the target table, then
 * reads the partition ids from the network's _COV_PARTITIONS table and calls writeTimezoneUserData
 * for each one. That method gets the partition's links from the network's _COVLINK_TZ$ table
 * through getLinksInPartition. It then inserts an empty BLOB row, locks it and streams the
 * partition id, the link count and one link id/time zone pair per link into it. Each partition is
 * its own transaction on the shared connection: committed on success, rolled back on failure.
 */
package oracle.spatial.network.apps.traffic;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import oracle.jdbc.OracleBlob;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

public class TrafficTimezoneUserDataGenerator  {

	private static final Logger log = Logger
			.getLogger(TrafficTimezoneUserDataGenerator.class.getName());
	
	/**
	 * Returns the partition's links as TemporalLink objects in result-set order, with the time
	 * zone read as a short. On any error the links gathered so far are still returned, so the
	 * caller may get a partial or empty vector.
	 */
	private static Vector getLinksInPartition(Connection conn, String userData, int pid) {
		Vector tmlinks = new Vector();
		long linkId = 0;
		int tzId = 0;
		try {
			// A missing table is only logged; the query below then fails and an empty vector is
			// returned.
			if ( !tableExists(conn, userData) )
				log.error(userData + " does not exist!!");
			String sql = "SELECT l.link_id,l.timezone " + " FROM "
					+ oracle.spatial.util.Util.checkSQLName(userData,128) + " l " + " WHERE l.partition_id = ?";
			PreparedStatement pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, pid);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				// linkId is held outside the loop so that the error message can name the last link
				// read before a failure.
				linkId = rs.getLong(1);
				TemporalLink tlink = new TemporalLink( linkId, rs.getShort(2));
				tmlinks.add(tlink);	
			}
			pstmt.close();
			rs.close();
		} catch (Exception ex) {
			log
					.error("Error while collecting info for user data generation for link "
							+ linkId + " in Partition " + pid);
			ex.printStackTrace();
		}

		return tmlinks;
	}

	/**
	 * Runs on conn with auto-commit turned off, so the insert, the locking select and the BLOB
	 * write commit or roll back together. The links are read before the insert, so an empty or
	 * failed lookup surfaces as the exception below, after the row exists.
	 */
	public void writeTimezoneUserData(Connection conn,
			String userDataTable, String userData, int pid) {
		long linkId = 0;
		try {
			Vector tmlinks = new Vector();

			log.info("Generating User Data for Partition "+pid);
			tmlinks = getLinksInPartition(conn, userData, pid);
			
			// Populate the data for a partition:
			// insert an empty blob row for the partition first
			conn.setAutoCommit(false);
			PreparedStatement pstmt = conn
					.prepareStatement("INSERT INTO "
							+ userDataTable
							+ " (partition_id, blob)  VALUES  (?, EMPTY_BLOB())");
			pstmt.setInt(1, pid);
			int count = pstmt.executeUpdate();
			log.debug(count + " row(s) updated in the user data table "+userDataTable);
			pstmt.close();

			// Retrieve the blob handle into a local
			// variable using SELECT for UPDATE
			// This step locks the newly written row. This locked row is
			// visible to
			// just the current transaction and hidden from others
			pstmt = conn.prepareStatement("SELECT blob FROM " + userDataTable
					+ " WHERE partition_id = ?  FOR UPDATE");
			pstmt.setInt(1, pid);
			ResultSet rs = pstmt.executeQuery();
			// rs.next() is not checked because the row inserted just above in this transaction is
			// there to be found.
			rs.next();
			OracleBlob dbblob = (OracleBlob) rs.getBlob(1);
			pstmt.close();

			// Open the already populated blob stream in
			// write mode
			java.io.OutputStream otstream = dbblob.setBinaryStream(1);
			ObjectOutputStream oos = new ObjectOutputStream(otstream);
			
			// Now write the partition id, the link count and the
			// link id / timezone id pairs into the stream
			oos.writeInt(pid);
			
			// The check comes before the commit, so throwing here rolls back the inserted row and
			// no BLOB is kept for a partition without links.
			if (tmlinks == null || tmlinks.size() == 0) {
				log.error("No links in partition " +pid);
				throw new Exception("No links in partition " +pid);
			}
			
			log.info("Partition ID : " + pid + "; Links :: "
					+ tmlinks.size() + ";");
			// Example layout: a partition with 3 links gives 4 + 4 + 3 × (8 + 2) = 38 bytes of
			// primitive data inside ObjectOutputStream's header and block framing. The reader in
			// TrafficTimezoneUserDataIO takes the same fields in the same order.
			oos.writeInt(tmlinks.size());
			
			log.debug("***Generating time zone user data information for covered Links for partition "
							+ pid + "***");
			if ( tmlinks.size() > 0) {
				for (int i = 0; i < tmlinks.size(); i++) {
					TemporalLink tlink = ((TemporalLink) tmlinks.elementAt(i));				
					linkId = tlink.getLinkId();
					oos.writeLong(tlink.getLinkId());
					oos.writeShort(tlink.getTzId());
					oos.flush();
				}
			}

			// The stream is closed before the commit so the written bytes are in the locked BLOB
			// when the transaction ends and releases the lock.
			otstream.close();
			rs.close();
			pstmt.close();
			conn.commit();

		} catch (Exception ex) {
			log.error("User Data Generation failed for partition " + pid
					+ "; Check Link " + linkId);
			ex.printStackTrace();
			// Undoes only this partition's insert; partitions handled earlier were already
			// committed.
			try { conn.rollback(); } catch (Exception rbex) { rbex.printStackTrace(); }
		}
	}
	
	/**
	 * Looks up the upper-cased name in the TAB view; false means either no match or an error
	 * during the lookup.
	 */
	private static boolean tableExists(Connection conn, String tabName){
		boolean exists = false;
		try {
			tabName = oracle.spatial.util.Util.checkSQLName(tabName.toUpperCase(),128);
			PreparedStatement pstmt = conn.prepareStatement("SELECT COUNT(*) FROM TAB WHERE TNAME = ? ");
			pstmt.setString(1,tabName);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next() && rs.getInt(1)!=0)
				exists = true;
			rs.close();
			pstmt.close();
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return exists;
	}
	
	
	/**
	 * Any existing userDataTable is dropped with PURGE and recreated, so earlier contents are
	 * lost. A failure inside one partition is handled in writeTimezoneUserData, and the loop goes
	 * on to the next partition.
	 */
	public void writeTimezoneUserDataForAllPartition(Connection conn,
			String userNetServer, String userDataTable) {

		Vector summarytableName = new Vector();
		Vector feature = new Vector();
		Vector mappedSDOName = new Vector();
		String userData;
		String partitionTableName;

		try {
			oracle.spatial.util.Util.checkSQLName(
					userNetServer.toUpperCase(),128);
			oracle.spatial.util.Util.checkSQLName(
					userDataTable.toUpperCase(),128);
			conn.setAutoCommit(false);
			partitionTableName  = userNetServer + "_COV_PARTITIONS";

			if(tableExists(conn, userDataTable)) {
				log.debug("Dropping existing user data table "+userDataTable);
				PreparedStatement pstmt = conn.prepareStatement("DROP TABLE "+userDataTable + " PURGE");
				ResultSet rs = pstmt.executeQuery();
				conn.commit();
			}
			
			log.debug("Creating User data table " + userDataTable);
			PreparedStatement pstmt = conn.prepareStatement("CREATE TABLE " + userDataTable + " (partition_id number, blob BLOB) NOLOGGING"); 
			ResultSet rs = pstmt.executeQuery();
			conn.commit();
			

			// For a network named NET this is NET_COVLINK_TZ$.
			userData = userNetServer+"_COVLINK_TZ$";

			pstmt = conn.prepareStatement(
							"SELECT count(*) FROM " + partitionTableName);
			rs = pstmt.executeQuery();
			rs.next();
	        int size = rs.getInt(1);
	        System.out.println("Number of partitions = "+size);
	        rs.close();
			pstmt.close();


			// Get the partitions
			pstmt = conn.prepareStatement(
							"SELECT partition_id   FROM "
									+ partitionTableName);

			rs = pstmt.executeQuery();

			int cnt = 0;
			while (rs.next()) {
				int p = rs.getInt(1);
				cnt++;
				log.info(cnt+": Creating user data for partition " + p);
				writeTimezoneUserData(conn, userDataTable, userData, p);
			}
			rs.close();
			pstmt.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
