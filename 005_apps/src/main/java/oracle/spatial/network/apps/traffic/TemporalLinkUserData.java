/*
 * Wraps one map from short keys to CostArraysImpl as link user data. Every index reads or writes
 * that same map, and clone shares the map rather than copying it.
 */
package oracle.spatial.network.apps.traffic;

import java.util.Map;

import oracle.spatial.network.lod.UserData;

/***************************************************************************
 * User Data for TemporalLink
 ****************************************************************************/
class TemporalLinkUserData implements UserData

{
	private Map<Short, CostArraysImpl> linkCostMapWithDay ;

	private Map<Integer, Map> linkCostSeries ;

	protected TemporalLinkUserData(Map<Short, CostArraysImpl> linkCostMapWithDay2) {
		this.linkCostMapWithDay = linkCostMapWithDay2;
	}

	public Object get(int p_userDataIndex)
	{
		switch (p_userDataIndex)
		{
		
			default:
				return this.linkCostMapWithDay;
		}
	}

	public void set(int p_userDataIndex, Object p_newValue)
	{
		switch (p_userDataIndex)
		{
		
			default:
				// The cast is to raw Map, so any Map is accepted without checking its key or value
				// types. A value that is not a Map throws ClassCastException.
				linkCostMapWithDay = (Map) p_newValue;
				break;
		}
	}

	public int getNumberOfUserData()
	{
		return 1;
	} // getNumberOfUserData

	public Object clone()
	{
		TemporalLinkUserData ud = 
				new TemporalLinkUserData(this.linkCostMapWithDay);

		return ud;
	}
}
