/*
 * Holds one node of a multimodal network in one of several shapes. Graph data covers the id,
 * partition, coordinates, outgoing and incoming link ids and maximum link level. Schedule data is
 * departure times or a keyed map of time arrays. Itinerary text covers arrival and departure
 * strings, wait, and route, direction and stop names. Each constructor fills one shape and leaves
 * other fields at 0 or null, so which getters return meaningful values depends on the constructor
 * used.
 */
package oracle.spatial.network.apps.multimodal;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MultimodalNode 
{
	private long p_nodeID;
	private float p_x;
	private float p_y;
	private int p_maxLinkLevel;
	private int p_pID;
	private long[] p_inLinks;
	private long[] p_outLinks;
	private Date  p_deptTimes[] ;
	private Map<Integer,Date[]> p_nodeScheduleMap;
	private double p_cost;
	private String p_depTimeStr;
	
	private long p_wait;
	private String p_routeName;
	/**
	 * Text route id, set only by the nine-argument constructor. The int route id given to the
	 * four-argument constructor goes to p_routeNumber instead.
	 */
	private String p_routeId;
	private int p_routeNumber;
	private int p_directionId;
	private int p_nodeType;
	private String p_directionName;
	private String p_stopLocation;
	private String p_arrivalTimeStr;
	private String p_arrTimeAtNext;
	
	
	public MultimodalNode(long nodeID, int pID, float x, float y, long[] outLinks, long[] inLinks,
			int maxLinkLevel) 
	{
		super();
		this.p_nodeID = nodeID;
		this.p_pID = pID;
		this.p_x = x;
		this.p_y = y;
		this.p_maxLinkLevel = maxLinkLevel;
		// The arrays are copied element by element into new arrays, so later writes to the
		// caller's arrays do not reach this node. A null array leaves the field null.
		if(outLinks!=null)
		{
			this.p_outLinks = new long[outLinks.length];
			for (int i = 0; i < outLinks.length; i++) 
				this.p_outLinks[i] = outLinks[i];
		}
		
		if(inLinks!=null)
		{
			this.p_inLinks = new long[inLinks.length];
			for (int i = 0; i < inLinks.length; i++) 
				this.p_inLinks[i] = inLinks[i];
		}
	}
	public MultimodalNode(long nodeID, int pID, float x, float y, long[] outLinks)
	{
		super();
		this.p_nodeID = nodeID;
		this.p_pID = pID;
		this.p_x = x;
		this.p_y = y;
		if(outLinks!=null)
		{
			this.p_outLinks = new long[outLinks.length];
			for (int i = 0; i < outLinks.length; i++) 
				this.p_outLinks[i] = outLinks[i];
		}
	}
	/**
	 * routeId is stored as p_routeNumber and read back through getRouteNumber, not getRouteId.
	 */
	public MultimodalNode(long startNodeId,int routeId,int routeDirection,int nodeType)
	{
		super();
		this.p_nodeID = startNodeId;
		this.p_routeNumber = routeId;
		this.p_directionId = routeDirection;
		this.p_nodeType= nodeType;
		
	}
	
		public MultimodalNode(long nodeID, int pID, float x, float y, long[] outLinks, 
				long[] inLinks)
		{
			super();
			this.p_nodeID = nodeID;
			this.p_pID = pID;
			this.p_x = x;
			this.p_y = y;
			if(outLinks!=null)
			{
				this.p_outLinks = new long[outLinks.length];
				for (int i = 0; i < outLinks.length; i++) 
					this.p_outLinks[i] = outLinks[i];
			}
			if(inLinks!=null)
			{
				this.p_inLinks = new long[inLinks.length];
				for (int i = 0; i < inLinks.length; i++) 
					this.p_inLinks[i] = inLinks[i];
			}
		}
		
		public MultimodalNode(long nodeid, int pID, Date[] deptTimes) 
		{		
			super();
			this.p_nodeID = nodeid;
			this.p_pID=pID;
			if(deptTimes!=null)
			{
				// The array is new, but it holds the caller's Date objects, so changing one of
				// those Dates changes this node's departure times too.
				this.p_deptTimes= new Date[deptTimes.length];
				for (int i = 0; i < deptTimes.length; i++) 
					this.p_deptTimes[i] = deptTimes[i];
			}
		}
		public MultimodalNode(long nodeID, double cost)
		{			
			super();
			p_nodeID = nodeID;
			p_cost = cost;
		}

		public MultimodalNode(long nodeID) 
		{
			super();
			p_nodeID = nodeID;			
		}
		
		public MultimodalNode(long nodeID, String depTimeStr,long wait)
		{
			super();
			this.p_nodeID = nodeID;
			this.p_depTimeStr=depTimeStr;
			this.p_wait=wait;
		}
		public MultimodalNode(long nodeID,String arrTimeStr, String depTimeStr, String arrTimeAtNext,long wait, String routeName,
				String routeId, String directionName, String stopLocation)
		{
			super();
			this.p_nodeID = nodeID;
			this.p_arrivalTimeStr=arrTimeStr;
			this.p_depTimeStr=depTimeStr;
			this.p_arrTimeAtNext=arrTimeAtNext;
			this.p_wait=wait;
			this.p_routeName = routeName;
			this.p_routeId =routeId;
			this.p_directionName=directionName;
			this.p_stopLocation=stopLocation;
		}
		
		public MultimodalNode(long nodeID,String stopLocation, String routeName, String directionName) 
				{
			super();
			this.p_nodeID = nodeID;			
			this.p_stopLocation=stopLocation;
			this.p_routeName = routeName;
			this.p_directionName=directionName;
		}
		
		public MultimodalNode(long nodeID, int pID, Map<Integer, Date[]> nodeScheduleMap) 
		{
			super();
			p_nodeID = nodeID;
			p_pID = pID;
			if(nodeScheduleMap!=null){
				// The map is new, but its Date[] values are the caller's arrays, shared rather
				// than copied.
				this.p_nodeScheduleMap = new HashMap<Integer,Date[]>();
				this.p_nodeScheduleMap.putAll(nodeScheduleMap);
			}
			else{
				this.p_nodeScheduleMap=null;
			}
		}

		public long getNodeID() {
			return p_nodeID;
		}

		/**
		 * Returns the pID given at construction, or 0 for constructors that take none.
		 */
		public int getPartitionID() {
			return p_pID;
		}

		public float getX() {
			return p_x;
		}

		public float getY() {
			return p_y;
		}

		public int getMaxLinkLevel() {
			return p_maxLinkLevel;
		}

		/**
		 * Returns the stored array, not a copy, so writes by a caller change this node. Returns
		 * null when no array was given.
		 */
		public long[] getOutLinks() {
			return p_outLinks;
		}

		public long[] getInLinks() {
			return p_inLinks;
		}
		/**
		 * Same sharing as getOutLinks: the stored array is returned directly, and it is null
		 * unless the Date[] constructor got a non-null array.
		 */
		public Date[] getDepartureTimes()
		{
			return p_deptTimes;
		}
		public Map<Integer, Date[]> getNodeScheduleMap()
		{
			return p_nodeScheduleMap;
		}
		
		public double getCost()
		{
			return p_cost;
		}
		public String getArrivalTimeStr()
		{
			return p_arrivalTimeStr;
		}
		
		public String getDepTimeStr()
		{
			return p_depTimeStr;
		}
		
		public String getArrTimeAtNext()
		{
			return p_arrTimeAtNext;
		}
		
		public long getWait()
		{
			return p_wait;
		}
		
		public String getRouteName()
		{
			return p_routeName;
		}
		
		public int getRouteNumber()
		{
			return p_routeNumber;
		}
		public String getRouteId()
		{
			return p_routeId;
		}
		public int getDirectionId()
		{
			return p_directionId;
		}
		
		public String getDirectionName()
		{
			return p_directionName;
		}
		
		public String getStopLocation()
		{
			return p_stopLocation;
		}
		public int getNodeType()
		{
			return p_nodeType;
		}
		
}
