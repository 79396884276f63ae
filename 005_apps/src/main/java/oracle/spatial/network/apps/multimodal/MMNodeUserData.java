/*
 * Wraps one schedule map keyed by Short as the single user data entry; get returns it and set
 * replaces it, whatever the index.
 */
package oracle.spatial.network.apps.multimodal;

import java.util.Date;
import java.util.Map;

import oracle.spatial.network.lod.UserData;

class MMNodeUserData implements UserData {
	
	private Map<Integer,Date[]> nodeScheduleMap;
    // schedules may be grouped based day of week, e.g. Mon, Weds, Fri, etc.
	private Map<Short,Map> nodeScheduleWithDay;
            
	protected MMNodeUserData(Map<Short,Map> nodeScheduleMap) {
		
		this.nodeScheduleWithDay = nodeScheduleMap;
    }
       	
	public Object get(int index) {
		  
		switch(index) {
		default:  				
			    return nodeScheduleWithDay;
		}
	}
		
	public void set(int index, Object value) {
			
		switch (index) { 						 
			
		default: nodeScheduleWithDay = (Map)value;
		}			
	}
		
	public int getNumberOfUserData() {
		return 1;
	}			  
	  
	/**
	 * The copy shares the same map instance as the original.
	 */
	public Object clone() {					 
		return new MMNodeUserData(nodeScheduleWithDay);
	}
	
}
