/*
 * Reads the same per-partition multimodal blobs as the serialized-object reader, but parses them
 * with DataInputStream from a fixed-width layout. The header gives a partition id, a schedule
 * count shared by all nodes, and a node count. Each node record holds an id and a string length L,
 * then, for each schedule, a short key, a flag and, when the flag is 1, a run of L-character time
 * strings ending in an all-'T' string of length L. Times are parsed, grouped by hour of day into
 * arrays, and keyed by schedule key. Link records follow in the same form as the other reader.
 */
package oracle.spatial.network.apps.multimodal;

import java.io.DataInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.CategorizedUserDataImpl;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LODUserDataIO;
import oracle.spatial.network.lod.LODUserDataIOSDO;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.XMLConfigurable;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

import org.w3c.dom.Element;

public class MultimodalUserDataIOVersion1 extends LODUserDataIOSDO implements LODUserDataIO, XMLConfigurable
{
	private final static Logger logger = Logger.getLogger(MultimodalUserDataIOVersion1.class.getName());
	
    /**
     * Refers to the user data category that contains data associated     
     * with multimodal node data.  
     */
    public final static int USER_DATA_CATEGORY_DEFAULT = 0;
    public final static int MAX_USER_DATA_CATEGORY = 1;

    public final static int USER_DATA_INDEX_SPEED_LIMIT = 0;

    /**
     * Refers to the indexes into the multimodal data.
     */
    public final static int USER_DATA_INDEX_LINK_TYPE = 0;
    public final static int USER_DATA_INDEX_LINK_COST = 1;
    public final static int USER_DATA_INDEX_LINK_ROUTEID = 2;
    public final static int USER_DATA_INDEX_NODE_SCHEDULE = 0;
    
    /**
     * Refers to the link types for multimodal application
     */
    public final static int TYPE_TRANSFER_LINK = 3;
    public final static int TYPE_CONNECT_LINK = 2;
    public final static int TYPE_SERVICE_LINK = 1;
    public final static int TYPE_ROAD_LINK = 0;
    
    
    // name of table containing Blobs with multimodal data
    private String multimodalBlobTableName = null;
    /**
     * Parses each time string as hour, minute and second; the resulting Date has only those time
     * fields set.
     */
    SimpleDateFormat dFormat = new SimpleDateFormat("HH:mm:ss");
    
    
    public MultimodalUserDataIOVersion1()
    {
    }

    public MultimodalUserDataIOVersion1(DbDataSource dataSource, int categoryID,
    		                    String multimodalBlobTableName)
    {
        super(dataSource, null, categoryID);
        this.multimodalBlobTableName = multimodalBlobTableName;
    }

    public MultimodalUserDataIOVersion1(Connection con, int categoryID, 
    		                    String multimodalBlobTableName)
    {
        super(con, null, categoryID);
        this.multimodalBlobTableName = multimodalBlobTableName;
    }
    
    public String getXMLSchema()
    {
    	return null;
    }
    
    public void init(Element element) 
    {
	    multimodalBlobTableName = XMLUtility.getFirstChildElementValue(element,null,"multimodalBlobTableName");
	    logger.debug("multimodalBlobTableName is "+multimodalBlobTableName);
	    System.out.println("multimodalBlobTableName is "+multimodalBlobTableName);	
    }
   

	public void readUserData(LogicalPartition partition)
	{
		
	    int category = getCategoryId();

	    // If the user data categories has already been loaded, then return.
	    if (partition.isUserDataCategoryLoaded(category))
	    {
	        return;
	    }
	
	    // Read the user data associated with the partition
	    DbDataSource dataSource = getDataSource();
	    DbConnection dbConn = null;
	    try
	    {
            dbConn = dataSource.getConnection();
            
            readMultimodalData(partition,dbConn.getUnwrappedConnection());
            
            // Add the user data category to the partition.
            partition.addUserDataCategory(category);
	    }
	    catch (Exception e)
	    {
	        logger.error(e);

	    }
	    finally
	    {
	        if (!dataSource.isConnectionCached())
	            closeConnection(dbConn); 
	    }
		
	}
	   
	private void readMultimodalData(LogicalPartition partition,Connection con)
	{
		
		int category = getCategoryId();
		int partitionID = partition.getPartitionId();
		try
		{
			Blob multiModalBlob = readMultimodalBlob(partitionID,con);
			
			InputStream bin = multiModalBlob.getBinaryStream();
	
			DataInputStream dis = new DataInputStream(bin);
			// read partition ID and check that it matches
			// the expected partition ID
			int check_partition_id = dis.readInt();
			if (partitionID != check_partition_id)
			{
				System.out.println("PartitonId in the Blob ("
						+check_partition_id
						+") is not the same as requested partition ID ("
						+partitionID+")");
				return;
			}		
			
			// This count applies to every node, so each node record contains exactly this many
			// schedule entries.
			int noOfSchedules = dis.readInt();	
			int noOfNodes = dis.readInt();

			Map scheduleMap = new HashMap();
			char[] chars = null;
			Map hrMap = null;
			for (int i = 0; i < noOfNodes; i++)
			{
				long nodeID = dis.readLong();
				// L is the char count of every time string for this node, and each char takes two
				// bytes through readChar; for example, L = 8 gives the terminator "TTTTTTTT".
				int lengthOfStringInByte = dis.readInt();
				// a string of all 'T' characters marks the end of a time list
				String timeComparator = ""; 
				for(int k=0; k<lengthOfStringInByte; k++)
				{
					timeComparator = timeComparator + "T"; 
					
				}
				
				// The node is looked up before its schedules are read, but its data is read in
				// full even if the lookup returns null, which keeps the stream aligned.
				LogicalNetNode node = partition.getNode(nodeID);				
				// Read schedule data for this node:
				scheduleMap = new HashMap();			
				for(int l=0; l<noOfSchedules; l++)
				{
					hrMap = new HashMap();
				
					// Key under which this schedule's hour map is stored in scheduleMap; it is
					// autoboxed to Short.
					short b2 = dis.readShort();
					
					int isData = dis.readInt(); 
					if (isData == 1)
					{
						ArrayList arrList = new ArrayList();
						String currentString = "";
						// The loop always reads at least one string and stops at the terminator;
						// the comparison ignores case, so "tttttttt" also ends a list when L is 8.
						do
						{
							chars = new char[lengthOfStringInByte];
							for(int a = 0; a< lengthOfStringInByte; a++)
								chars[a] = dis.readChar();
							
							currentString = new String(chars); 
							if(!currentString.equalsIgnoreCase(timeComparator))
							{
								// A string that does not match the format throws ParseException,
								// which is rethrown below wrapped in a RuntimeException.
								Date d1 = dFormat.parse(currentString);												
								arrList.add(d1);										
							}
							
						} 
						while(!currentString.equalsIgnoreCase(timeComparator));
						// group the times by hour of day
						for(int a = 0 ; a < arrList.size(); a++)
						{
							Date d1 = (Date)arrList.get(a);
							Calendar cal = Calendar.getInstance();
							cal.setTime(d1);
							// Both Calendar.getInstance and dFormat use the default time zone, so
							// "07:15:00" is filed under key 7.
							short keyValue = (short)cal.get(Calendar.HOUR_OF_DAY);
							if(hrMap.containsKey(keyValue))
							{
								Date[] list = (Date[]) hrMap.get(keyValue);
								// Each new time grows the array by one copy, which keeps the times
								// in stream order; for example, 07:15:00 then 07:45:00 under key 7
								// give a two-element array in that order.
								Date[] newList = Arrays.copyOf(list, list.length + 1);
								newList[list.length] = d1;
								hrMap.put(keyValue, newList);
							}
							else
							{
								Date[] list = new Date[1];
								list[0] = d1;
								hrMap.put(keyValue, list);
							}
						}						
						scheduleMap.put(b2, hrMap);
					}
					else
					{						
						// With no schedule data, exactly L chars still follow; they are skipped so
						// the next entry starts at the right position.
						for(int k=0; k<lengthOfStringInByte; k++)
						{
							dis.readChar();
						}
						// A null value marks a schedule key that has no times.
						scheduleMap.put(b2, null);
					}
					
				}//for each schedule loop
				
				MultimodalNodeUserData muNodeUserData = new MultimodalNodeUserData(scheduleMap);
									
				// Set user data
				if (node != null)
				{
					CategorizedUserData ud = node.getCategorizedUserData();
					if (ud == null)
					{
						ud = new CategorizedUserDataImpl(2);
						node.setCategorizedUserData(ud);
					}
					ud.setUserData(category, muNodeUserData);
				}
				
				
			}
			
			int noOfLinks = dis.readInt();
		    // Printed once per partition, after all node records have been read.
		    System.out.println("Partition "+partitionID+", Number of Nodes :  " +noOfNodes+", Number of Links : "+noOfLinks);
			
			for (int i = 0; i < noOfLinks; i++)
			{
				long linkID = dis.readLong();
				
				int linkType = dis.readInt();
				
				double linkCost = dis.readDouble();
				
				int routeId = dis.readInt();
				MultimodalLinkUserData muLinkUserData = new MultimodalLinkUserData(linkType,linkCost,routeId);
				
				LogicalNetLink link = partition.getLink(linkID);
				if (link != null)
				{
					CategorizedUserData userData = link.getCategorizedUserData();
					if (userData == null)
					{
						userData = new CategorizedUserDataImpl(2);
						link.setCategorizedUserData(userData);
					}
					userData.setUserData(category, muLinkUserData);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// readUserData catches this, logs it, and leaves the category unmarked.
			throw new RuntimeException(ex);
		}	
	}

	
	// Read the blob of data for a partition
	private Blob readMultimodalBlob(int partID,Connection con) 
	 throws LODNetworkException
	{
		PreparedStatement stmt = null;
		Blob blob = null;
		ResultSet rs = null;		
		try
		{
			// The table name cannot be bound as a parameter, so it goes through Util.checkSQLName
			// with a 128-character limit before concatenation.
			multimodalBlobTableName = Util.checkSQLName(multimodalBlobTableName, 
					                                    128);
			String sql = "SELECT blob FROM "+multimodalBlobTableName+" WHERE partition_id = ?";
			stmt = con.prepareStatement(sql);
			stmt.setInt(1, partID);
			rs = stmt.executeQuery();
	
			// Only the first matching row is used; with no row the method returns null.
			if (rs.next())
			{
				blob = rs.getBlob(1);
				if (blob == null)
					throw new LODNetworkException("No blob read for partition "+partID);			
			}
			stmt.close();
			rs.close();
	
		}
		catch(Exception e)
		{
			// Errors are printed and swallowed, so the caller may receive null.
			e.printStackTrace();
		}	
		return blob;		
	}

	/**
	 * Writing is not supported; the call has no effect.
	 */
	public void writeUserData(LogicalPartition partition)
	{}
	
	
}
