/*
 * Loads real-time traffic values from a binary file onto the links of a logical partition, once
 * per partition and only when asked. readUserData skips partitions that already have this category
 * marked loaded and stops if there is no data source. Otherwise it takes a connection, calls
 * readDataFromFile and then marks the category loaded. readDataFromFile attaches a
 * RealTimeTrafficLinkUserData to each matching link in the slot given by the category id. init can
 * replace the default file name from an XML configuration element.
 */
package oracle.spatial.network.apps.traffic;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;

import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.CategorizedUserDataImpl;
import oracle.spatial.network.lod.LODUserDataIO;
import oracle.spatial.network.lod.LODUserDataIOSDO;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.network.lod.XMLConfigurable;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;

import org.w3c.dom.Element;

// real-time traffic user data, loaded on demand
public class RealTimeTrafficUserDataIO extends LODUserDataIOSDO implements LODUserDataIO, XMLConfigurable {
	private static final Logger logger = Logger.getLogger(RealTimeTrafficUserDataIO.class.getName());

	private String networkName = "HERE_SF_NET";

	private String realTimeUserDataFileName = "RealTimeTrafficUserData.txt";

	public static final int REAL_TIME_TRAFFIC_CATEGORY = 4;

	public static final int INDEX_SPEED_PERCENTAGE = 0;

	public static final int INDEX_START_TIME = 1;

	public static final int INDEX_END_TIME = 2;

	public RealTimeTrafficUserDataIO() {
		super();
	}

	/**
	 * Constructor with a data source
	 * 
	 * @param source
	 * @param categoryId
	 */
	public RealTimeTrafficUserDataIO(DbDataSource source, int categoryId) {
		super(source, null, categoryId);
	}

	public RealTimeTrafficUserDataIO(Connection conn, int categoryId) {
		super(conn, null, categoryId);
	}

	public String getXMLSchema() {
		return null;
	}

	public void init(Element configElem) {
		// Overwrites the default file name with the text of the realTimeUserDataFileName child of
		// the configuration element.
		realTimeUserDataFileName = XMLUtility.getFirstChildElementValue(configElem, null,
				"realTimeUserDataFileName");
		logger.debug("realTimeUserDataFileName : " + realTimeUserDataFileName);
		System.out.println("realTimeUserDataFileName : " + realTimeUserDataFileName);
	}

	public void readUserData(LogicalPartition partition) {

		int categoryId = this.getCategoryId();
		partition.getPartitionId();
		// The category is marked only after the whole file was read without an exception, so a
		// failed read is tried again on the next call for the same partition.
		if (partition.isUserDataCategoryLoaded(categoryId)) {
			return;
		}

		DbDataSource ds = this.getDataSource();

		Connection conn = null;

		// With no data source nothing is read and the category stays unmarked.
		if (ds == null) {
			System.out.println("Data source is null!!");
			return;
		}
		try {

			conn = ds.getConnection().getUnwrappedConnection();

			readDataFromFile(partition);
			partition.addUserDataCategory(categoryId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A connection from a caching data source is left open and handed back to the source;
			// any other connection is closed here.
			if (!ds.isConnectionCached()) {
				closeConnection(conn);
			}
		}
	}

	private void readDataFromFile(LogicalPartition partition) throws IOException {

		partition.getPartitionId();
		int categoryId = this.getCategoryId();
		String udDir = "";
		// The prefix is empty, so the configured name is opened as given, and a relative name
		// resolves against the process working directory.
		String filename = udDir + realTimeUserDataFileName;

		DataInputStream dis = new DataInputStream(new FileInputStream(filename));

		boolean flag = false;
		int count = 0;

		try {
			// The tag is read once, before any record, so it sets one layout for the whole file.
			// The loop ends only when a read throws, and end of file arrives as the EOFException
			// caught below.
			short tag = dis.readShort();
			while (!flag) {
				/**
				 * A single leading tag selects the layout of every record:
				 * 
				 *     [tag=0]<linkId><speed>
				 *     
				 *     [otherwise]<linkId><speed><TMC length><TMC><direction length><direction of TMC>
				 * 
				 * Reading stops at end of file.
				 */
				
				if (tag == 0) { // tag = 0:
					// A tag 0 record is an 8-byte link id followed by an 8-byte double, 16 bytes
					// in all.
					long linkId = dis.readLong();
					double speedPercentage = dis.readDouble();
					count++;
					RealTimeTrafficLinkUserData rtuserData = new RealTimeTrafficLinkUserData(speedPercentage);
					// A record whose link is not in this partition is consumed and dropped.
					LogicalLink l = partition.getLink(linkId);
					if (l != null)
						{
						CategorizedUserData catUD = l.getCategorizedUserData();
						if (catUD == null)
							{
							// A link without categorized data gets an array sized to hold the
							// traffic data in the slot of its category id.
							UserData[] uds = new UserData[categoryId + 1];
							uds[categoryId] = rtuserData;
							l.setCategorizedUserData(new CategorizedUserDataImpl(uds));
							}
						else
							catUD.setUserData(categoryId, rtuserData);
						}
				} else { // tag =1 :
					long linkId = dis.readLong();
					double speedPercentage = dis.readDouble();
					// Each string is an int count followed by that many 2-byte chars, so a 5-char
					// TMC takes 4 + 10 = 14 bytes. A negative count throws when the array is
					// created, and readUserData catches it.
					int length = dis.readInt();
					char[] cArray = new char[length];
					for (int i = 0; i < length; i++) {
						cArray[i] = dis.readChar();
					}
					String tmc = new String(cArray); // char array to string
					length = dis.readInt();
					cArray = new char[length];
					for (int i = 0; i < length; i++) {
						cArray[i] = dis.readChar();
					}
					String tmcDir = new String(cArray);

					count++;
					RealTimeTrafficLinkUserData rtuserData = new RealTimeTrafficLinkUserData(speedPercentage, tmc,
							tmcDir);
					// Attachment works as in the tag 0 branch: an existing categorized container
					// gets the slot set, and a link without one gets a new array.
					LogicalLink l = partition.getLink(linkId);
					if (l != null)
						{
						CategorizedUserData catUD = l.getCategorizedUserData();
						if (catUD == null)
							{
							UserData[] uds = new UserData[categoryId + 1];
							uds[categoryId] = rtuserData;
							l.setCategorizedUserData(new CategorizedUserDataImpl(uds));
							}
						else
							catUD.setUserData(categoryId, rtuserData);
						}
				} // end of if (tag == 0) else {...}

			}
		} catch (EOFException eof) {
		} finally {
			// Runs whether reading ended at end of file or on another IOException, which still
			// reaches readUserData. A record cut short by end of file is dropped without notice.
			dis.close();
		}

	}

}
