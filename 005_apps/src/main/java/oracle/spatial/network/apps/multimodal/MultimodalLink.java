/*
 * Holds one link of a multimodal network: the ids of the link and its end nodes, partition ids,
 * length, level, speed limit, a cost or a keyed cost series, category, type, geometry, route and
 * network ids. Each constructor fills only the fields for one use. Every field a constructor skips
 * keeps Java's default of 0, 0.0 or null, so its getter returns that default rather than failing.
 * No method changes a field after construction, and the getters only read the stored values.
 */
package oracle.spatial.network.apps.multimodal;

import java.util.HashMap;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;

public class MultimodalLink 
{
	private long p_linkId;
	private long p_startNodeId;
	private long p_endNodeId;
	private int p_linkLevel;
	private int p_startNodePid;
	private int p_endNodePid;
	private float p_length;
	private double p_speedLimit;
	private short p_funcClass;
	/**
	 * Keyed cost series. It is null unless the constructor taking a Map was given a non-null map,
	 * because every other constructor leaves it unset.
	 */
	private Map<Integer, Float> p_linkCostSeries;
	private double p_cost;
	private int p_linkCategory;
	private int p_linkType;
	private JGeometry p_linkGeometry;
	/**
	 * Separate from p_linkId. Only the constructors taking an int id set it, and only the one
	 * taking both a long and an int id sets both.
	 */
	private int p_Id;
	private int p_routeId;
	/**
	 * The start and end network ids are set only by the constructor taking two network ids; every
	 * other constructor leaves them at 0.
	 */
	private int p_startNetworkId;
	private int p_endNetworkId;
	
	public MultimodalLink(long p_linkId, long p_startNodeId, long p_endNodeId,
			int p_linkLevel, int p_startNodePid, int p_endNodePid,
			float p_length, double p_speedLimit, short p_funcClass, Map<Integer, Float> p_linkCostSeries) 
	{
		super();
		this.p_linkId = p_linkId;
		this.p_startNodeId = p_startNodeId;
		this.p_endNodeId = p_endNodeId;
		this.p_linkLevel = p_linkLevel;
		this.p_startNodePid = p_startNodePid;
		this.p_endNodePid = p_endNodePid;
		this.p_length = p_length;
		this.p_speedLimit = p_speedLimit;
		this.p_funcClass = p_funcClass;

		// The copy is a new HashMap holding the caller's entries, so later puts or removes on the
		// caller's map do not reach this link. An empty map yields an empty copy, and null stays
		// null.
		if(p_linkCostSeries!=null){
			this.p_linkCostSeries = new HashMap<Integer, Float>();
			for(int i=0; i<p_linkCostSeries.size();i++){
				this.p_linkCostSeries.putAll(p_linkCostSeries);
			}
		}
		else
			this.p_linkCostSeries=null;
	}
	
	public MultimodalLink(long p_linkId, long p_startNodeId, long p_endNodeId,
			int p_linkLevel, int p_startNodePid, int p_endNodePid,
			float p_length, double p_speedLimit, short p_funcClass) 
	{
		super();
		this.p_linkId = p_linkId;
		this.p_startNodeId = p_startNodeId;
		this.p_endNodeId = p_endNodeId;
		this.p_linkLevel = p_linkLevel;
		this.p_startNodePid = p_startNodePid;
		this.p_endNodePid = p_endNodePid;
		this.p_length = p_length;
		this.p_speedLimit = p_speedLimit;
		this.p_funcClass = p_funcClass;
	}
	
	/**
	 * Sets length, cost and category. Level, partition ids, speed limit and function class stay 0.
	 */
	public MultimodalLink(long p_linkId, long p_startNodeId, long p_endNodeId, float p_length, double p_cost, int p_linkCategory) {
		super();
		this.p_linkId = p_linkId;
		this.p_startNodeId = p_startNodeId;
		this.p_endNodeId = p_endNodeId;
		this.p_cost = p_cost;
		this.p_length = p_length;
		this.p_linkCategory = p_linkCategory;
	}
	
	public MultimodalLink(long p_linkId, long p_startNodeId,
			long p_endNodeId, float p_length, double p_cost, int p_linkCategory, int p_routeId) {
		super();
		this.p_linkId = p_linkId;
		this.p_startNodeId = p_startNodeId;
		this.p_endNodeId = p_endNodeId;
		this.p_cost = p_cost;
		this.p_length = p_length;
		this.p_linkCategory = p_linkCategory;
		this.p_routeId = p_routeId;
	}
	
	/**
	 * Short form holding only the link id, type and cost. The node ids stay 0.
	 */
	public MultimodalLink(long p_linkId, int p_linkType, double p_cost) {
			super();
			this.p_linkId = p_linkId;
			this.p_cost = p_cost;
			this.p_linkType = p_linkType;
		}
	
	public MultimodalLink(long p_linkId, int p_linkType, double p_cost, int p_routeId) {
		super();
		this.p_linkId = p_linkId;
		this.p_cost = p_cost;
		this.p_linkType = p_linkType;
		this.p_routeId=p_routeId;
	}


	
	//To handle the link Type and Link id
	public MultimodalLink(long p_linkId, long p_startNodeId,
			long p_endNodeId, int p_linkLevel, int p_startNodePid,
			int p_endNodePid, float p_length, double p_speedLimit,
			short p_funcClass, int p_linkCategory) {
		super();
		this.p_linkId = p_linkId;
		this.p_startNodeId = p_startNodeId;
		this.p_endNodeId = p_endNodeId;
		this.p_linkLevel = p_linkLevel;
		this.p_startNodePid = p_startNodePid;
		this.p_endNodePid = p_endNodePid;
		this.p_length = p_length;
		this.p_speedLimit = p_speedLimit;
		this.p_funcClass = p_funcClass;
		this.p_linkCategory = p_linkCategory;
	}
	
	//To get the link type
	public MultimodalLink(long p_linkId, int p_linkType)
	{
		super();		
		this.p_linkId = p_linkId;
		this.p_linkType = p_linkType;
	}
	
	/**
	 * Geometry form: the link id and node ids stay 0, so only type and geometry are meaningful.
	 */
	public MultimodalLink(int p_linkType, JGeometry p_linkGeometry)
	{
		super();		
		this.p_linkType = p_linkType;
		this.p_linkGeometry = p_linkGeometry;
	}
	
	public MultimodalLink(int p_Id, int p_linkType,JGeometry p_linkGeometry, double p_cost, int p_routeId)
	{
		super();
		this.p_Id = p_Id;
		this.p_linkType = p_linkType;
		this.p_linkGeometry = p_linkGeometry;
		this.p_cost = p_cost;
		this.p_routeId=p_routeId;
	}
	
	
		public MultimodalLink(long p_linkId,int p_Id, int p_linkType,JGeometry p_linkGeometry, double p_cost, int p_routeId)
		{
			super();
			this.p_linkId = p_linkId;
			this.p_Id = p_Id;
			this.p_linkType = p_linkType;
			this.p_linkGeometry = p_linkGeometry;
			this.p_cost = p_cost;
			this.p_routeId=p_routeId;
		}
	
	
	public MultimodalLink(long p_linkId, long p_startNodeId,
			long p_endNodeId, double p_cost, int p_linkType, int p_routeId)
	{
		super();
		this.p_linkId = p_linkId;
		this.p_startNodeId = p_startNodeId;
		this.p_endNodeId = p_endNodeId;
		this.p_cost = p_cost;
		this.p_linkType= p_linkType;
		this.p_routeId=p_routeId;
	}
	/**
	 * Length, type, category and route id stay 0 here.
	 */
	public MultimodalLink(long p_linkId, long p_startNodeId,
			long p_endNodeId,int p_startNetworkId, int p_endNetworkId, double p_cost) {
		super();
		this.p_linkId = p_linkId;
		this.p_startNodeId = p_startNodeId;
		this.p_endNodeId = p_endNodeId;
		this.p_cost = p_cost;
		this.p_startNetworkId = p_startNetworkId;
		this.p_endNetworkId = p_endNetworkId;
		
	}
	public long getLinkId() {
		return p_linkId;
	}

	public long getStartNodeId() {
		return p_startNodeId;
	}

	public long getEndNodeId() {
		return p_endNodeId;
	}

	public int getLinkLevel() {
		return p_linkLevel;
	}

	public int getStartNodePid() {
		return p_startNodePid;
	}

	public int getEndNodePid() {
		return p_endNodePid;
	}

	public float getLength() {
		return p_length;
	}

	public double getSpeedLimit() {
		return p_speedLimit;
	}

	public short getFuncClass() {
		return p_funcClass;
	}

	/**
	 * Returns the stored map itself, not a copy, so a caller that modifies it changes this link's
	 * series. Returns null when no series was given.
	 */
	public Map<Integer, Float> getLinkCostSeries() {
		return p_linkCostSeries;
	}
	
	public double getCost()
	{
		return p_cost;
	}
	
	public int getLinkCategory()
	{
		return p_linkCategory;
	}
	
	public int getLinkType()
	{
		return p_linkType;
	}
	
	public JGeometry getLinkGeometry()
	{
		return p_linkGeometry;
	}
	
	/**
	 * Returns p_Id, which is distinct from getLinkId. It is 0 unless a constructor with an int id
	 * was used.
	 */
	public int getId()
	{
		return p_Id;
	}
	public int getRouteId()
	{
		return p_routeId;
	}
	public int getStartNetworkId() {
		return p_startNetworkId;
	}
	public int getEndNetworkId() {
		return p_endNetworkId;
	}
}
