/*
 * Holds one link's id together with whatever attributes the chosen constructor fills in: node ids,
 * partition ids, level, length, speed limit, function class, time zone or various cost maps.
 * Fields a constructor does not set keep Java defaults, zero or null, and the getters return them
 * as they are. Each constructor that takes a map copies it into a new HashMap. The copy is
 * shallow, so replacing entries in the caller's map does not affect the link, but inner maps and
 * cost arrays are shared.
 */
package oracle.spatial.network.apps.traffic;

import java.util.HashMap;
import java.util.Map;

class TemporalLink {
	
	private long t_linkId;

	private long t_startNodeId;

	private long t_endNodeId;

	private int t_linkLevel;

	private int t_startNodePid;

	private int t_endNodePid;

	private float t_length;

	private short t_speedLimit;

	private short t_funcClass;

	private Map<Integer, Float> t_linkCostSeries;

	private Map<Integer, Map> t_linkCostMapWithDay;
	
	private short t_tzId;
	
	private Map<Integer, ContiguousIntervalHashMap> t_cLinkCostMapWithDay;

	private Map<Short, Map> t_linkCostMapWithDayShort;
	
	private Map<Short, CostArraysImpl> t_costArrayMap;

	/**
	 * Sets the full link attribute set. A null cost map leaves the link with no day cost map at
	 * all, rather than an empty one.
	 */
	public TemporalLink(long linkId, long startNodeId, long endNodeId, int linkLevel, int startNodePid, int endNodePid, float length, short speedLimit, short funcClass, Map<Integer, Map> linkCostMapWithDay) {

		this.t_linkId = linkId;

		this.t_startNodeId = startNodeId;

		this.t_endNodeId = endNodeId;

		this.t_linkLevel = linkLevel;

		this.t_startNodePid = startNodePid;

		this.t_endNodePid = endNodePid;

		this.t_length = length;

		this.t_speedLimit = speedLimit;

		this.t_funcClass = funcClass;

		if (linkCostMapWithDay != null) {
			this.t_linkCostMapWithDay = new HashMap<Integer, Map>();
			this.t_linkCostMapWithDay.putAll(linkCostMapWithDay);
		} else {
			this.t_linkCostMapWithDay = null;
		}

	}

	/**
	 * Sets only the id and time zone id; every other field keeps its default.
	 */
	public TemporalLink(long linkId, short tzId) {
		this.t_linkId = linkId;
		this.t_tzId = tzId;

	}

	/**
	 * The wildcard type accepts maps whose values are any Map subtype, and they are copied into a
	 * map with plain Map values.
	 */
	public TemporalLink(long linkId, Map<Integer, ? extends Map> linkCostMapWithDay) {
		this.t_linkId = linkId;
		if (linkCostMapWithDay != null) {
			this.t_linkCostMapWithDay = new HashMap<Integer, Map>();
			this.t_linkCostMapWithDay.putAll(linkCostMapWithDay);
		} else {
			this.t_linkCostMapWithDay = null;
		}
	}

	public TemporalLink(long linkId, int tzId, Map<Short, Map> linkCostMapWithDay) {
		this.t_linkId = linkId;
		this.t_startNodePid = tzId;
		if (linkCostMapWithDay != null) {
			this.t_linkCostMapWithDayShort = new HashMap<Short, Map>();
			this.t_linkCostMapWithDayShort.putAll(linkCostMapWithDay);
		} else {
			this.t_linkCostMapWithDayShort = null;
		}
	}

	/**
	 * Only the id and a copy of the cost array map keyed by short are kept.
	 */
	public TemporalLink(long linkId, int patternLen, int offsetLen, Map<Short, CostArraysImpl> costArrMap) {
		this.t_linkId = linkId;
		if (costArrMap != null) {
			this.t_costArrayMap = new HashMap<Short, CostArraysImpl>();
			this.t_costArrayMap.putAll(costArrMap);
		} else {
			this.t_costArrayMap= null;
		}
	}
	

	/**
	 * @return the linkId
	 */
	public long getLinkId() {
		return this.t_linkId;
	}

	/**
	 * @return the startNodeId
	 */
	public long getStartNodeId() {
		return this.t_startNodeId;
	}

	/**
	 * @return the endNodeId
	 */
	public long getEndNodeId() {
		return this.t_endNodeId;
	}

	/**
	 * @return the linkLevel
	 */
	public int getLinkLevel() {
		return this.t_linkLevel;
	}

	/**
	 * @return the startNodePid
	 */
	public int getStartNodePid() {
		return this.t_startNodePid;
	}

	/**
	 * @return the endNodePid
	 */
	public int getEndNodePid() {
		return this.t_endNodePid;
	}

	/**
	 * @return the length
	 */
	public float getLength() {
		return this.t_length;
	}

	/**
	 * @return the speedLimit
	 */
	public short getSpeedLimit() {
		return this.t_speedLimit;
	}

	/**
	 * @return the funcClass
	 */
	public short getFuncClass() {
		return this.t_funcClass;
	}
	
	public short getTzId()
	{
		return this.t_tzId;
	}

	/**
	 * @return the linkCostSeries
	 */
	public Map<Integer, Float> getLinkCostSeries() {
		return this.t_linkCostSeries;
	}

	/**
	 * Returns the link's own copy, so changes a caller makes to it are seen by every other holder
	 * of this link.
	 */
	public Map<Integer, Map> getLinkCostMapWithDay() {
		return this.t_linkCostMapWithDay;
	}

	public Map<Integer, ContiguousIntervalHashMap> getCLinkCostMapWithDay() {
		return this.t_cLinkCostMapWithDay;
	}

	public Map<Short, Map> getLinkCostMapWithDayShort() {
		return this.t_linkCostMapWithDayShort;
	}
	
	public Map<Short, CostArraysImpl> getCostArrayMap()
	{
		return this.t_costArrayMap;
	}
}
