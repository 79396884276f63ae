package oracle.spatial.network.apps.traffic;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.UserData;

// Computes link travel time from real-time traffic speed data, falling back
// to historical traffic patterns when no real-time data is present.
public class RealTimeTrafficLinkCostCalculator implements LinkCostCalculator {

  /**
   * Converts km/h to m/s, since 1000/3600 is about 0.2777778.
   */
  private static final float DEFAULT_CONVERSION_FACTOR = (float)0.2777778; 
  private static final int NUMBER_OF_INTERVALS = 96; // 15 minute intervals                   
  private int[] userDataCategories = null;
  private int realTimeTrafficUserDataCategory = -1;
  private int temporalUserDataCategory = -1;
  private int startIndex = 1;	
  private int endIndex = NUMBER_OF_INTERVALS;
  /**
   * 96 intervals of 15 minutes each make up one day.
   */
  private int numIntervals = NUMBER_OF_INTERVALS; // 15 minute intervals          
  private float conversionFactor = DEFAULT_CONVERSION_FACTOR;
  
  private  Date startTime ;
  /**
   * This calendar holds the start time from which each getLinkCost call measures the accumulated
   * travel time; it is shared by all getLinkCost calls on this instance and is not advanced.
   */
  private TimeZone est = TimeZone.getTimeZone("US/Eastern"); 
  private Calendar cCurrentTime = Calendar.getInstance(est, Locale.US);

  public RealTimeTrafficLinkCostCalculator(){
  }
  public RealTimeTrafficLinkCostCalculator( int _realTimeTrafficUserDataCategory) {
    realTimeTrafficUserDataCategory = _realTimeTrafficUserDataCategory;    
    conversionFactor = DEFAULT_CONVERSION_FACTOR;    
    // Category 0 is always requested because getLinkCost reads the max speed from it.
    userDataCategories =
            new int[] {
              0, 
              _realTimeTrafficUserDataCategory};  
    try{
    SimpleDateFormat sdf = TrafficLinkCostCalculatorv3.eastern("dd MMM yyyy hh:mm a");
    // The string is parsed with the pattern "dd MMM yyyy hh:mm a"; any text after the pattern,
    // such as "EST", is ignored, so the parser's US/Eastern time zone applies.
    startTime = sdf.parse("18 May 2015 4:00 PM EST");
    cCurrentTime.setTime(startTime);
    }catch(Exception _e){
    	_e.printStackTrace();
    }
    
  }
  
  public RealTimeTrafficLinkCostCalculator( int _realTimeTrafficUserDataCategory, int _temporalUserDataCategory) {
    realTimeTrafficUserDataCategory = _realTimeTrafficUserDataCategory;    
    temporalUserDataCategory = _temporalUserDataCategory;
    conversionFactor = DEFAULT_CONVERSION_FACTOR;    
    userDataCategories =
            new int[] {
              0, 
              _temporalUserDataCategory,
              _realTimeTrafficUserDataCategory};  
    try{
    SimpleDateFormat sdf = TrafficLinkCostCalculatorv3.eastern("dd MMM yyyy hh:mm a");
    startTime = sdf.parse("18 May 2015 4:00 PM EST");
    cCurrentTime.setTime(startTime);
    }catch(Exception _e){
    	_e.printStackTrace();
    }
    
  }
  
  /**
   * This constructor leaves userDataCategories null, so getUserDataCategories returns null.
   */
  public RealTimeTrafficLinkCostCalculator( String sRealTimeStartTime, 
		  int _realTimeTrafficUserDataCategory)
  {
    realTimeTrafficUserDataCategory = _realTimeTrafficUserDataCategory;
    conversionFactor = DEFAULT_CONVERSION_FACTOR;    
    try{
    SimpleDateFormat sdf = TrafficLinkCostCalculatorv3.eastern("dd MMM yyyy hh:mm a");
    startTime = sdf.parse(sRealTimeStartTime);
    cCurrentTime.setTime(startTime);
    }catch(Exception _e){
	_e.printStackTrace();
    }
    
  }
  
  public RealTimeTrafficLinkCostCalculator( String sRealTimeStartTime, 
		  int _realTimeTrafficUserDataCategory, 
		  int _temporalUserDataCategory) {
    realTimeTrafficUserDataCategory = _realTimeTrafficUserDataCategory;    
    temporalUserDataCategory = _temporalUserDataCategory;
    conversionFactor = DEFAULT_CONVERSION_FACTOR;    
    userDataCategories =
            new int[] {
              0, 
              _temporalUserDataCategory,
              _realTimeTrafficUserDataCategory};  
    try{
    SimpleDateFormat sdf = TrafficLinkCostCalculatorv3.eastern("dd MMM yyyy hh:mm a");
    startTime = sdf.parse(sRealTimeStartTime);
    cCurrentTime.setTime(startTime);
    }catch(Exception _e){
    	_e.printStackTrace();
    }
    
  }
  
  public RealTimeTrafficLinkCostCalculator( Calendar cRealTimeStartTime, 
		  int _realTimeTrafficUserDataCategory, 
		  int _temporalUserDataCategory) {
    realTimeTrafficUserDataCategory = _realTimeTrafficUserDataCategory;    
    temporalUserDataCategory = _temporalUserDataCategory;
    conversionFactor = DEFAULT_CONVERSION_FACTOR;    
    userDataCategories =
            new int[] {
              0, 
              _temporalUserDataCategory,
              _realTimeTrafficUserDataCategory};  
    try{
        // The caller's Calendar is used directly as the start time.
        cCurrentTime = cRealTimeStartTime;
    }catch(Exception _e){
    	_e.printStackTrace();
    }
    
  }
  
  @Override
  public double getLinkCost(LODAnalysisInfo analysisInfo) {
	 double dCurSpeed = 0.0;
	 double dMaxSpeed = 0.0;
	 double dLinkLength = 0;
	 double dCost = 0.0;
	 try{
	    LogicalLink link = analysisInfo.getNextLink();
	    long id =link.getId();
	   
	    dCost = link.getCost();
	    // Links without categorized user data cost 0.
	    if (link.getCategorizedUserData() == null) { 
	        System.out.println("** "+id);
	        return 0.0;
	    }
	    
	    //extract max speed
	    dMaxSpeed = (Double) link.getUserData(0).get(1);
	    double dCurrentIntervalCost = analysisInfo.getCurrentCosts()[0];
	    // The accumulated cost is split into whole hours and minutes, with seconds dropped. For
	    // example, 3725 s gives 1 h 2 min.
	    int hours = (int) dCurrentIntervalCost / 3600;
	    int minutes = (int) dCurrentIntervalCost / 60 - (hours * 60);
	    //advance a copy of cCurrentTime by the accumulated travel time
	    Calendar cLinkTime = (Calendar) cCurrentTime.clone();
	    cLinkTime.add(Calendar.HOUR,hours);
	    cLinkTime.add( Calendar.MINUTE,minutes );
	    
	    // Real time traffic speed is prioritized over looking at traffic patterns. 
	    if (link.getCategorizedUserData().getUserData(this.realTimeTrafficUserDataCategory) != null) {
	      UserData rtObj = link.getCategorizedUserData().getUserData(this.realTimeTrafficUserDataCategory);
	      RealTimeTrafficLinkUserData rtData = (RealTimeTrafficLinkUserData)rtObj; 
	      // A zero percentage makes the speed 0, which divides to an infinite cost.
	      dCurSpeed = dMaxSpeed * (double)rtObj.get(0);
	      if(rtObj.get(1) != null && rtObj.get(2) != null){
	    	  Date sTimeCurrent = cLinkTime.getTime();
	    	  String sStartTime = (String)rtObj.get(1);
	    	  String sEndTime = (String)rtObj.get(2);
	    	  SimpleDateFormat sdf = TrafficLinkCostCalculatorv3.eastern("dd MMM yyyy hh:mm a");
	    	  Date sTimeStart = sdf.parse(sStartTime);
	    	  Date sTimeEnd = sdf.parse(sEndTime);
	    	  //check within time interval
	    	  if(sTimeCurrent.compareTo(sTimeStart) >= 0 && sTimeCurrent.compareTo(sTimeEnd) <= 0){
	    		  //currentTime falls under impacted zone
	    	  }else {
	    		  //Impacted zone has expired, use max speed
	    		  dCurSpeed = dMaxSpeed;
	    	  }
	      } 
	      return (dCost /dCurSpeed);
	    }
	    else
	    {
	    	//no impacted zone found.
	      dCurSpeed = TrafficLinkCostCalculatorv3.findSpeedFromTrafficPatterns(link, cLinkTime, this.temporalUserDataCategory);
	       if(dCurSpeed == -1.0){
		    		 dCurSpeed = dMaxSpeed;
		    	  }

	      }
	      return (dCost /dCurSpeed);
	 	}catch(Exception _e){
			_e.printStackTrace(); 
		}
		// Any exception while computing the cost yields a cost of 0.
		return 0.0;
  }

  @Override
  public int[] getUserDataCategories() {
	  return userDataCategories;
	  
  }
}
