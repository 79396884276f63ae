/*
 * Static entry points that run traffic user-data generation, validation and translation over one
 * shared JDBC connection. When the class loads, a static initializer sets logging to the error
 * level and opens the connection; setConnection can replace it, and every later call uses
 * whichever connection is current. The write methods first read the network's interval count from
 * NDM_TRAFFIC_METADATA, turn it into a 0-based interval range, and hand the connection and table
 * names to TrafficUserDataGeneratorVersion2. The check, validate and translate methods pass their
 * arguments straight to a new TrafficDataValidator. Exceptions are printed rather than thrown,
 * except in writeTrafficTimezoneUserData.
 */
package oracle.spatial.network.apps.traffic;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import oracle.spatial.util.Logger;

public class NDMTrafficWrapper {

	private final static Logger log = Logger.getLogger(NDMTrafficWrapper.class.getName());

	/**
	 * Wrapper levels on a 1 to 6 scale, from most to least severe; mapToLoggerLevel translates
	 * them before they reach Logger.
	 */
	public final static int LEVEL_FATAL = 1;
	public final static int LEVEL_ERROR = 2;
	public final static int LEVEL_WARN = 3;
	public final static int LEVEL_INFO = 4;
	public final static int LEVEL_DEBUG = 5;
	public final static int LEVEL_FINEST = 6;

	/**
	 * Shared by all static methods. It stays null if the initializer could not connect and
	 * setConnection was never called; the write methods then fail at prepareStatement, and their
	 * catch prints the exception.
	 */
	private static Connection m_conn = null;

	static {
		// Runs once at class load. A failure here is printed and leaves m_conn null; class
		// initialization itself does not fail.
		try {
			setLoggingLevel(LEVEL_ERROR);

			m_conn = getConnection();
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	private static Connection getConnection() throws ClassNotFoundException, SQLException {
		// The kprb URL requests the server-side internal connection, which is available when this
		// code runs inside the database.
		Connection connection = DriverManager.getConnection("jdbc:oracle:kprb:");
		// With auto-commit off, statements that the generators and validator run through this
		// connection are not committed one by one.
		connection.setAutoCommit(false);
		return connection;
	}

	public static void setConnection(Connection conn) {
		// Every later call in this class uses the new connection; the previous one is left as it
		// is.
		NDMTrafficWrapper.m_conn = conn;
	}

	// maps the wrapper's logging levels onto the global logger levels
	private static int mapToLoggerLevel(int j) {
		// Higher wrapper levels give lower logger numbers; for example, LEVEL_WARN (3) becomes 5.
		// Any value outside 1 to 6 gets 7, the same as LEVEL_ERROR.
		switch (j) {
		case LEVEL_FATAL:
			return 9;

		case LEVEL_ERROR:
			return 7;

		case LEVEL_WARN:
			return 5;

		case LEVEL_INFO:
			return 4;

		case LEVEL_DEBUG:
			return 3;

		case LEVEL_FINEST:
			return 0;

		default:
			return 7;
		}
	}

	public static void setLoggingLevel(int j) {
		// Sets the global logger level, so the change affects every Logger user, not only this
		// class.
		Logger.setGlobalLevel(mapToLoggerLevel(j));

	}

	public static void writeTrafficUserData(String networkName, int samplingId, String partitionTable, String layerTable,
			String samplingTable, boolean bCreateDedicatedPartition, String dedicatedTable) {
		// Each write method raises logging to INFO and leaves it there after returning.
		setLoggingLevel(LEVEL_INFO);
		try {

			// Upper-casing both sides matches the network name without regard to case. A null
			// networkName throws here, and nothing is written.
			PreparedStatement pst = m_conn.prepareStatement(
					"SELECT num_time_intervals FROM NDM_TRAFFIC_METADATA  " + "WHERE upper(network_name) = ? AND sampling_id = ?");
			pst.setString(1, networkName.toUpperCase());
			pst.setInt(2, samplingId);

			ResultSet rs = pst.executeQuery();
			// With no metadata row the count stays 1, so the generator below gets 0..0; with 96
			// intervals it gets 0..95.
			int timeIntervals = 1;
			if (rs.next()) {
				timeIntervals = rs.getInt(1);
			}
			rs.close();
			pst.close();

			String userDataTable = samplingTable;

			System.out.println("User Data Table = " + userDataTable);
			log.info("User data table = " + userDataTable);

			// The arguments are the first and last 0-based interval indexes, so the whole day is
			// covered.
			TrafficUserDataGeneratorVersion2 dataGenerator = new TrafficUserDataGeneratorVersion2(0, timeIntervals - 1);
			dataGenerator.writeTemporalUserDataForAllPartition(m_conn, dedicatedTable, networkName, samplingId,
					partitionTable, layerTable, userDataTable, bCreateDedicatedPartition);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as the overload above, but with no layer table, so the generator's matching
	 * shorter overload is called.
	 */
	public static void writeTrafficUserData(String networkName, int samplingId, String partitionTable, String samplingTable,
			boolean bCreateDedicatedPartition, String dedicatedTable) {
		setLoggingLevel(LEVEL_INFO);
		try {

			PreparedStatement pst = m_conn.prepareStatement(
					"SELECT num_time_intervals FROM NDM_TRAFFIC_METADATA  " + "WHERE upper(network_name) = ? AND sampling_id = ?");
			pst.setString(1, networkName.toUpperCase());
			pst.setInt(2, samplingId);

			ResultSet rs = pst.executeQuery();
			int timeIntervals = 1;
			if (rs.next()) {
				timeIntervals = rs.getInt(1);
			}
			rs.close();
			pst.close();

			String userDataTable = samplingTable;

			System.out.println("User Data Table = " + userDataTable);
			log.info("User data table = " + userDataTable);

			TrafficUserDataGeneratorVersion2 dataGenerator = new TrafficUserDataGeneratorVersion2(0, timeIntervals - 1);
			dataGenerator.writeTemporalUserDataForAllPartition(m_conn, dedicatedTable, networkName, samplingId, partitionTable,
					userDataTable, bCreateDedicatedPartition);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as the first overload, but the generator's FromBlob method does the writing.
	 */
	public static void writeTrafficUserDataFromBlob(String networkName, int samplingId, String partitionTable,
			String layerTable, String samplingTable, boolean bCreateDedicatedPartition, String dedicatedTable) {
		setLoggingLevel(LEVEL_INFO);
		try {

			PreparedStatement pst = m_conn.prepareStatement(
					"SELECT num_time_intervals FROM NDM_TRAFFIC_METADATA  " + "WHERE upper(network_name) = ? AND sampling_id = ?");
			pst.setString(1, networkName.toUpperCase());
			pst.setInt(2, samplingId);

			ResultSet rs = pst.executeQuery();
			int timeIntervals = 1;
			if (rs.next()) {
				timeIntervals = rs.getInt(1);
			}
			rs.close();
			pst.close();

			String userDataTable = samplingTable;

			System.out.println("User Data Table = " + userDataTable);
			log.info("User data table = " + userDataTable);

			TrafficUserDataGeneratorVersion2 dataGenerator = new TrafficUserDataGeneratorVersion2(0, timeIntervals - 1);
			dataGenerator.writeTemporalUserDataForAllPartitionFromBlob(m_conn, dedicatedTable, networkName, samplingId,
					partitionTable, layerTable, userDataTable, bCreateDedicatedPartition);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes data for the single partition given by partitionID; this path takes no
	 * dedicated-partition flag.
	 */
	public static void writeTrafficUserDataForOnePartition(String networkName, int partitionID, int samplingId,
			String partitionTable, String layerTable, String samplingTable, String dedicatedTable) {
		setLoggingLevel(LEVEL_INFO);
		try {

			PreparedStatement pst = m_conn.prepareStatement(
					"SELECT num_time_intervals FROM NDM_TRAFFIC_METADATA  " + "WHERE upper(network_name) = ? AND sampling_id = ?");
			pst.setString(1, networkName.toUpperCase());
			pst.setInt(2, samplingId);

			ResultSet rs = pst.executeQuery();
			int timeIntervals = 1;
			if (rs.next()) {
				timeIntervals = rs.getInt(1);
			}
			rs.close();
			pst.close();

			String userDataTable = samplingTable;

			System.out.println("User Data Table = " + userDataTable);
			log.info("User data table = " + userDataTable);

			TrafficUserDataGeneratorVersion2 dataGenerator = new TrafficUserDataGeneratorVersion2(0, timeIntervals - 1);
			dataGenerator.writeTemporalUserDataForOnePartition(m_conn, dedicatedTable, networkName, partitionID, samplingId,
					partitionTable, layerTable, userDataTable);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Limits the generated intervals to the time-of-day window from startTime to endTime instead
	 * of the whole day.
	 */
	public static void writeTrafficUserData(String networkName, int samplingId, String startTime, String endTime,
			String partitionTable, String layerTable, String samplingTable, boolean bCreateDedicatedPartition,
			String dedicatedTable) {
		setLoggingLevel(LEVEL_INFO);
		try {

			PreparedStatement pst = m_conn.prepareStatement(
					"SELECT num_time_intervals FROM NDM_TRAFFIC_METADATA  " + "WHERE upper(network_name) = ? AND sampling_id = ?");
			pst.setString(1, networkName.toUpperCase());
			pst.setInt(2, samplingId);

			ResultSet rs = pst.executeQuery();
			int timeIntervals = 1;
			if (rs.next()) {
				timeIntervals = rs.getInt(1);
			}
			rs.close();
			pst.close();
			
			// The formatter and the calendar share US/Eastern, so the hour read back equals the
			// hour in the text; "04:30 PM" yields HOUR_OF_DAY 16. Text that does not fit "hh:mm a"
			// throws ParseException, which is printed, and nothing is written.
			TimeZone est = TimeZone.getTimeZone("US/Eastern");
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
			sdf.setTimeZone(est);
			Calendar cCurrentTime = Calendar.getInstance(est, Locale.US);
			Date dStartTime = sdf.parse(startTime);
			Date dEndTime = sdf.parse(endTime);
			cCurrentTime.setTime(dStartTime);
			int sHour = cCurrentTime.get(Calendar.HOUR_OF_DAY);
			int sMin = cCurrentTime.get(Calendar.MINUTE);
			// Index = hour * (intervals per hour) + minute * (intervals per hour) / 60, using
			// integer division throughout. With 96 intervals, 04:30 PM gives 16*4 + 30*4/60 = 66.
			// With fewer than 24 intervals, intervals per hour is 0 and both ends become 0.
			int sStart = sHour * (timeIntervals / 24) + sMin * (timeIntervals / 24) / 60;
			// The end index uses the same formula; with 96 intervals, "06:00 PM" gives 18*4 + 0 =
			// 72.
			cCurrentTime.setTime(dEndTime);
			int sEnd = cCurrentTime.get(Calendar.HOUR_OF_DAY) * (timeIntervals / 24)
					+ cCurrentTime.get(Calendar.MINUTE) * (timeIntervals / 24) / 60;

			String userDataTable = samplingTable;

			System.out.println("User Data Table = " + userDataTable);
			log.info("User data table = " + userDataTable);

			// 0-based, as the range of the other overloads.
			TrafficUserDataGeneratorVersion2 dataGenerator = new TrafficUserDataGeneratorVersion2(sStart, sEnd);
			dataGenerator.writeTemporalUserDataForAllPartition(m_conn, dedicatedTable, networkName, samplingId, partitionTable,
					layerTable, userDataTable, bCreateDedicatedPartition);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method and the validation and translation methods below pass the shared connection to a
	 * new TrafficDataValidator and leave the logging level unchanged.
	 */
	public static void checkTablesAndSchemas(String networkName, int samplingId, String partitionTable) {

		try {
			TrafficDataValidator trafficDataValidator = new TrafficDataValidator();
			trafficDataValidator.checkTablesAndSchemas(m_conn, networkName, samplingId, partitionTable);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void validateTrafficUserData(String networkName, String trafficTable, int numPartitions,
			int numTimeIntervals, int devThreshold, String validationTableName, boolean bDebugInfoPresent,
			String layerTable) {

		try {
			TrafficDataValidator trafficDataValidator = new TrafficDataValidator();
			trafficDataValidator.validateTrafficUserData(m_conn, networkName, trafficTable, numPartitions, numTimeIntervals,
					devThreshold, validationTableName, bDebugInfoPresent, layerTable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void translateTrafficUserData(String networkName, String trafficTable, int numPartitions,
			int numTimeIntervals, String newTimeStampLabel, int numNewTimeIntervals, boolean bDebugInfoPresent,
			String layerTable) {

		try {
			TrafficDataValidator trafficDataValidator = new TrafficDataValidator();
			trafficDataValidator.translateTrafficUserData(m_conn, networkName, trafficTable, numPartitions, numTimeIntervals,
					newTimeStampLabel, numNewTimeIntervals, bDebugInfoPresent, layerTable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This overload takes a separate traffic table in addition to the blobs table; the next one
	 * omits it.
	 */
	public static void translateAllTrafficUserDataBlobs(String networkName, String trafficTable, String blobsTable,
			String partitionLabel, int numPartitions, int numTimeIntervals, String newTimeStampLabel) {
		try {
			TrafficDataValidator trafficDataValidator = new TrafficDataValidator();
			trafficDataValidator.translateAllTrafficUserDataBlobs(m_conn, networkName, trafficTable, blobsTable, partitionLabel,
					numPartitions, numTimeIntervals, newTimeStampLabel);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void translateAllTrafficUserDataBlobs(String networkName, String blobsTable, String partitionLabel,
			int numPartitions, int numTimeIntervals, String newTimeStampLabel) {
		try {
			TrafficDataValidator trafficDataValidator = new TrafficDataValidator();
			trafficDataValidator.translateAllTrafficUserDataBlobs(m_conn, networkName, blobsTable, partitionLabel, numPartitions,
					numTimeIntervals, newTimeStampLabel);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The partition range, threshold and interval count are passed unchanged; how they are applied
	 * is up to the validator.
	 */
	public static void translateTrafficUserDataBlobsForPartitionRange(String networkName, String blobsTable, String LayerTable,
			String PartitionTable, int startPartition, int endPartition, int devThreshold, int numNewTimeIntervals,
			boolean bCreateDataForAllLinks, String newTimeStampLabel) {

		try {
			TrafficDataValidator trafficDataValidator = new TrafficDataValidator();
			trafficDataValidator.translateTrafficUserDataBlobsForPartitionRange(m_conn, networkName, blobsTable, LayerTable,
					PartitionTable, startPartition, endPartition, devThreshold, numNewTimeIntervals, bCreateDataForAllLinks,
					newTimeStampLabel);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * There is no try/catch here, so exceptions from the generator reach the caller.
	 */
	public static void writeTrafficTimezoneUserData(String networkName) {

		// The user-data name handed to the generator is fixed rather than taken as a parameter.
		String tzUserDataType = "TP_TZ_USER_DATA";
		log.info("Timezone User data table = " + tzUserDataType);
		TrafficTimezoneUserDataGenerator tzUserDataGenerator = new TrafficTimezoneUserDataGenerator();
		tzUserDataGenerator.writeTimezoneUserDataForAllPartition(m_conn, networkName, tzUserDataType);

	}

}
