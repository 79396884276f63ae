/*
 * Holds one link's real-time speed as a fraction of its maximum speed, together with the start and
 * end times, as text, of the window in which that fraction applies. get and set address the three
 * values by index 0, 1 and 2; get returns null for any other index, and set ignores it.
 * RealTimeTrafficLinkCostCalculator multiplies index 0 by the link's maximum speed and parses
 * indexes 1 and 2 with the pattern "dd MMM yyyy hh:mm a".
 */
package oracle.spatial.network.apps.traffic;

import oracle.spatial.network.lod.UserData;

// contains link speed 0.0 - 1.0 percentage of allowable speed 
// at this link, where 1.0 is the full allowable speed limit,
// and the time window in which it applies.
class RealTimeTrafficLinkUserData implements UserData {
  private double percentageOfMaxSpeed;
  private String startTimeStr ; 
  private String endTimeStr ;
  
  /**
   * With no window given, a fixed two-hour window is stored.
   */
  public RealTimeTrafficLinkUserData( double _speedPercentage ){
    percentageOfMaxSpeed = _speedPercentage;
    startTimeStr  = "1 January 2015 10:00 AM";
    endTimeStr  = "1 January 2015 12:00 PM";
  }
  
  public RealTimeTrafficLinkUserData( double _speedPercentage, String _sStartTime, String _sEndTime){
	    percentageOfMaxSpeed = _speedPercentage;
	    startTimeStr  = _sStartTime;
	    endTimeStr  = _sEndTime;
	  }
  
  
  public Object get(int i) {
    switch (i) {
    case 0:
      return percentageOfMaxSpeed;
    case 1:    	
      return startTimeStr;
    case 2:
      return endTimeStr;
    }
    return null;
  }

  public void set(int i, Object value) {
    switch (i) {
    case 0:
    	// Throws ClassCastException if the value is not a Double; indexes 1 and 2 need a String.
    	percentageOfMaxSpeed = ((Double)value).doubleValue();
    	break;
    case 1:
    	startTimeStr = ((String)value);
    	break;
    case 2:
    	endTimeStr = ((String)value);
    	break;
    }
  }

  public int getNumberOfUserData() {
    return 3;
  }

  public Object clone() {
    return new RealTimeTrafficLinkUserData(percentageOfMaxSpeed,startTimeStr,endTimeStr);
  }
}
