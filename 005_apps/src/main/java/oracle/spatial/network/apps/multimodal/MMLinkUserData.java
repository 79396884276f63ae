/*
 * Holds a link's type, cost and route id as user data at indexes 0, 1 and 2; get returns them
 * boxed and returns null for any other index.
 */
package oracle.spatial.network.apps.multimodal;

import oracle.spatial.network.lod.UserData;

class MMLinkUserData implements UserData {

	private int	  linkType;
	private double linkCost;
	private int   routeId;
	
	protected MMLinkUserData(int type, double cost, int rid) {
		
		this.linkType = type;
		this.linkCost = cost;
		this.routeId = rid;
	}

	public Object get(int index) {
		  
		switch(index) {
		case 0:  			
			  return linkType;			
		case 1: 			 
			   return linkCost;
		case 2:
			return routeId;
		default:  				
			return null;
		}
	}	
	
	/**
	 * Indexes 0 and 2 expect an Integer and index 1 expects a Double; any other index is ignored.
	 */
	public void set(int index, Object value) {
			
		switch (index) { 
		
		case 0: 				  
			this.linkType = ((Integer)value).intValue();
			break;
			
		case 1:  
			this.linkCost = ((Double)value).doubleValue();
			break;

		case 2: 
			this.routeId = ((Integer)value).intValue();
			break;
	       default:	break;
		}			
	}
	
	public int getNumberOfUserData() {
		return 3;
	}			  
  
	public Object clone() {					 
		return new MMLinkUserData(linkType, linkCost, routeId);
	}
}
