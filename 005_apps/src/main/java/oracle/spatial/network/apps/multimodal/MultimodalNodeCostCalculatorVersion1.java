/*
 * Computes the wait in seconds at a node before the next scheduled departure. The schedule is
 * nested as day key, then hour of day, then an array of departure Dates. getNodeCost builds the
 * arrival instant from startStr plus the accumulated cost, picks the day key with
 * findScheduleIndex and looks at the arrival hour. If that hour's last departure is not yet past,
 * binarySearchForEarliest finds the wait within the hour. Otherwise findWaitTillNextHour moves to
 * the next listed hour, and findWaitTillNextDay moves to the first departure of the following day.
 * Every schedule Date is restamped with the arrival's year, month and day, so only its time of day
 * counts.
 */
package oracle.spatial.network.apps.multimodal;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.NodeCostCalculator;

public class MultimodalNodeCostCalculatorVersion1 implements NodeCostCalculator{
    private int[] userDataCategories;
	  private int multiModalCategoryId = -1;
	  private String startStr;
	  private TimeZone est = TimeZone.getTimeZone("US/Eastern");
	  private SimpleDateFormat dFormat = new java.text.SimpleDateFormat("dd MMM yyyy HH:mm:ss a");
	  public MultimodalNodeCostCalculatorVersion1(int multiModalCategoryId) {
			userDataCategories = null;
			this.multiModalCategoryId = -1;
			this.multiModalCategoryId = multiModalCategoryId;
			userDataCategories = (new int[]{
				   0, multiModalCategoryId
			});
	  }	  
	  
	  public MultimodalNodeCostCalculatorVersion1(String startStr, int multiModalCategoryId) {
			userDataCategories = null;
			this.multiModalCategoryId = -1;
			this.multiModalCategoryId = multiModalCategoryId;
			userDataCategories = (new int[]{
				   0, multiModalCategoryId
			});
			try {
				
				this.startStr = startStr;
				
			} catch (Exception exception) {
				exception.printStackTrace();
			}
	  }	
	  
	  public double getNodeCost(LODAnalysisInfo lODAnalysisInfo){
		  long cost = 0;
		  long wait=0;
		  try{
			  
			  LogicalNode curNode = lODAnalysisInfo.getCurrentNode();
			  long currentNodeId = curNode.getId();			  
			  LogicalLink next = lODAnalysisInfo.getNextLink();			
			  double [] curCosts = lODAnalysisInfo.getCurrentCosts();	
			  if(curCosts == null)
			  {
				  return 0;
			  }
			  int type = ((Integer)next.getCategorizedUserData().getUserData(multiModalCategoryId).get(0)).intValue();
			  // The link type comes from the next link's multimodal user data; types 1 and 3 leave
			  // the node at no cost, and all other types wait for the schedule.
			  if(type==1 || type==3)
				  return 0;
			  double srcTime = curCosts[0];
			  // Whole hours, minutes and rounded seconds of the elapsed cost; for example, 3725.4
			  // gives 1, 2 and 5.
			  int hours = (int)srcTime/3600;
			  int minutes = (int)srcTime/60-hours*60;
			  int seconds = (int)Math.round(srcTime-hours*60*60-minutes*60);
			  // Uses the default zone and locale, as do the restamping calendars created below.
			  Calendar cal = Calendar.getInstance();			  
			  cal.setTime(dFormat.parse(startStr));			
			  
			  cal.add(Calendar.HOUR, hours);
			  cal.add(Calendar.MINUTE, minutes);
			  cal.add(Calendar.SECOND, seconds);
			  
			  int year = cal.get(Calendar.YEAR);
			  int month = cal.get(Calendar.MONTH);
			  int day = cal.get(Calendar.DAY_OF_MONTH);
			  int hour = cal.get(Calendar.HOUR_OF_DAY);
			  int dayIndex = findScheduleIndex(cal);	
    		 	  
			  
			  Map<Short, Map> schedulesWithDay = new HashMap<Short, Map>();
			  Map<Short, Date []> schedulesWithTime = new HashMap<Short, Date []>();
			  if(curNode.getCategorizedUserData().getUserData(multiModalCategoryId)!=null){
				  schedulesWithDay = (HashMap) curNode.getCategorizedUserData().getUserData(multiModalCategoryId).get(0);	
				  if(schedulesWithDay==null)
					  return 0;
				  // A missing day key charges no wait, while a present but empty hour map means no
				  // service that day and gives an infinite cost.
				  if(schedulesWithDay.get((short)dayIndex)==null)
					  return 0;
				  Map<Short, Date []> arrayOfTimes = (Map<Short, Date[]>) schedulesWithDay.get((short)dayIndex);
				  if(arrayOfTimes.size()==0){
					  System.out.println("No service on that day; return infinity as cost");
					  return Double.POSITIVE_INFINITY;
				  }
				  Set<Short> hours1 = arrayOfTimes.keySet();
				  Short[] hours2 = (Short[]) (hours1.toArray(new Short[0]));
				  Arrays.sort(hours2);
				  Calendar dtCal = Calendar.getInstance();
				  //call binary search to find out the accurate time of arrival
				  if(hours1.contains((short)hour)){//if the current hour has corresponding buses				  
					  Date[] dates = arrayOfTimes.get((short)hour);				  
					  // The hour's entry at the last index, stamped onto the arrival date, decides
					  // whether a departure remains in this hour. For example, an arrival at 08:40
					  // with [08:10, 08:50] searches and gets 600, while an arrival at 08:55 falls
					  // through to the next hour.
					  dtCal.setTime(dates[dates.length-1]);
					  dtCal.set(Calendar.YEAR, year);
					  dtCal.set(Calendar.MONTH, month);
					  dtCal.set(Calendar.DAY_OF_MONTH, day);
					  if(dtCal.getTime().compareTo(cal.getTime())>=0){
						    System.out.println("1");
						    wait = binarySearchForEarliest(dates, 0, dates.length-1, cal);
						    System.out.println("Wait = "+wait);
						  
					  }					  
					  else{				
						  System.out.println("2");
						    wait = findWaitTillNextHour(schedulesWithDay, cal);	
						    System.out.println("Wait = "+wait);
						  
					  }
						 
				  }
				  else{				  
					    System.out.println("3");
					    wait = findWaitTillNextHour(schedulesWithDay, cal);	
					    System.out.println("Wait = "+wait);
					  
				  }
			  }	  
			  
		  }catch(Exception e){
			  e.printStackTrace();
		  }
		  return wait;
	  }

	public int[] getUserDataCategories() {
		    return userDataCategories;
	}
		
	public static int findScheduleIndex(Calendar cal){
			int dayIndex = 2;
			switch(cal.get(Calendar.DAY_OF_WEEK)){
			case Calendar.SUNDAY:
				dayIndex = 5;
				break;
			case Calendar.MONDAY:
				dayIndex = 1;
				break;
			case Calendar.TUESDAY:
				dayIndex = 1;
				break;
			case Calendar.WEDNESDAY:
				dayIndex = 1;
				break;
			case Calendar.THURSDAY:
				dayIndex =  1;
				break;
			case Calendar.FRIDAY:
				dayIndex = 1;
				break;
			case Calendar.SATURDAY:
				dayIndex = 4;
				break;
			}
			return dayIndex;
	}
	
	
	/**
	 * Returns the first value in hours greater than targetHour, or -1 when there is none; hours is
	 * sorted in place first. For example, [6, 8, 13] with 8 gives 13, and with 13 gives -1. The
	 * do-while reads hours[0] before checking the length, so an empty array throws.
	 */
	public static int findNextHourIndex( Short[] hours, int targetHour){
		short hour = -1;		
		Arrays.sort(hours);
		int index = 0;
		boolean found = false;
		do{
			if(hours[index]>(short)targetHour){
				found = true;
				hour = (short)hours[index];
				index++;
			}else{
				index++;
			}			
		}while(found==false&&index<hours.length);		
			
		return hour;
	}
	
	/*wait time till the next existing hour of a day*/
	public static long findWaitTillNextHour(Map<Short, Map> schedules, Calendar cal){
		// Looks up the arrival's day key, finds the next listed hour after the arrival hour and
		// takes that hour's entry at index 0, restamped onto the arrival date. The wait is the gap
		// in seconds. With no later hour it defers to findWaitTillNextDay. A day key missing from
		// schedules throws a NullPointerException to the caller.
		long wait=0;
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		Map<Short, Date[]> tempMap = new HashMap<Short, Date[]>();
		int dayIndex = findScheduleIndex(cal);	
		Set<Short> days = schedules.keySet();
		tempMap = (Map<Short, Date[]>) schedules.get((short)dayIndex);	
		Set<Short> hours = tempMap.keySet();
		Short[] hourss = (Short[]) (hours.toArray(new Short[0]));
		Arrays.sort(hourss);
		int targetHour = findNextHourIndex(hourss, hour);	
		Date[] dates;
		Calendar calNext = Calendar.getInstance();	
		if(targetHour != -1){
			dates = tempMap.get((short)targetHour);		
			
			calNext.setTime(dates[0]);			
			calNext.set(Calendar.YEAR, year);
			calNext.set(Calendar.MONTH, month);
			calNext.set(Calendar.DAY_OF_MONTH, day);
			System.out.println("Earliest time : "+ calNext.getTime().toString());
			wait = ((calNext.getTime().getTime()- cal.getTime().getTime()))/1000;
		}
		else{
			wait = findWaitTillNextDay(schedules, cal);
		}
		return wait;
	}
	
	/**
	 * Adds one day to a copy of cal, so month and year roll over, and uses that day's key. The
	 * earliest listed hour's entry at index 0, restamped onto the next day's date, gives the wait.
	 * For example, an arrival on Friday at 23:30 with Saturday's first departure at 06:15 gives 30
	 * + 375 minutes = 24300 seconds.
	 */
	public static long findWaitTillNextDay(Map<Short, Map> schedules, Calendar cal){
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		long diff=0;
		Calendar calNext = Calendar.getInstance();
		calNext.setTime(cal.getTime());
		calNext.add(Calendar.DAY_OF_MONTH, 1);
		int dayIndex = findScheduleIndex(calNext);	
		Map<Short, Date[]> tempMap = new HashMap<Short, Date[]>();
		tempMap = (Map<Short, Date[]>) schedules.get((short)dayIndex);	
		Set<Short> hours = tempMap.keySet();
		Short[] hourSet = (Short[]) hours.toArray(new Short[0]);
		Arrays.sort(hourSet);
		Date[] day_0_hour = tempMap.get(hourSet[0]);
		Calendar calNextDate = Calendar.getInstance();
		calNextDate.setTime(day_0_hour[0]);
		calNextDate.set(Calendar.YEAR, calNext.get(Calendar.YEAR));
		calNextDate.set(Calendar.MONTH, calNext.get(Calendar.MONTH));
		calNextDate.set(Calendar.DAY_OF_MONTH, calNext.get(Calendar.DAY_OF_MONTH));
		System.out.println("Earliest time : "+ calNextDate.getTime().toString());
		diff = ((calNextDate.getTime().getTime()- cal.getTime().getTime()))/1000;
		return diff;
	}
	
	/**
	 * Expects dates sorted ascending by time of day and returns the seconds from cal to the first
	 * entry at or after it. Each entry is restamped onto cal's date before comparing. For example,
	 * [08:10, 08:30, 08:50] at 08:40: mid 08:30 is earlier and the next entry is later, so the
	 * wait is 600. getNodeCost calls this only when the last entry is not before the arrival.
	 */
	public static long binarySearchForEarliest( Date [] dates, int start, int end, Calendar cal)
	{				
			boolean run = true;	
			int listSize = dates.length;	
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day  = cal.get(Calendar.DAY_OF_MONTH);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(dates[start]);
			cal1.set(Calendar.YEAR, year);
			cal1.set(Calendar.MONTH, month);
			cal1.set(Calendar.DAY_OF_MONTH, day);
			
			// An arrival strictly earlier than the first entry returns that wait at once; an
			// arrival equal to the first entry goes on to the loop, which returns 0.
			if(cal.getTime().compareTo(cal1.getTime())<0)
			{
				System.out.println("Earliest time : "+ cal1.getTime().toString());
				return (cal1.getTime().getTime() - cal.getTime().getTime())/1000;				
			}
			int low = start;
			int mid = -1;
			int high = end;
			int result = -1;	
			while (low <= high){
				mid = (low + high) / 2;
				
				cal1.setTime(dates[mid]);
				cal1.set(Calendar.YEAR, year);
				cal1.set(Calendar.MONTH, month);
				cal1.set(Calendar.DAY_OF_MONTH, day);								
				// Compares full instants, so cal1 must carry cal's date before each comparison.
				result = cal.getTime().compareTo(cal1.getTime());							
				
				if (result == 0) {
					return 0;						
				} else if (result < 0) {	
					
					if(mid-1>=0)
					{
						Calendar cal2 = Calendar.getInstance(); 
						cal2.setTime(dates[mid-1]);
						cal2.set(Calendar.YEAR, year);
						cal2.set(Calendar.MONTH, month);
						cal2.set(Calendar.DAY_OF_MONTH, day);
						if(cal.getTime().compareTo(cal2.getTime())>0){
							System.out.println("Earliest time : "+ cal1.getTime().toString());
							return (cal1.getTime().getTime() - cal.getTime().getTime())/1000;
						}
						else
							high = mid;
					}								
					else
						high = mid;														
				} else if (result > 0) {
					if(mid+1<=listSize-1)
					{
						Calendar cal3 = Calendar.getInstance();
						cal3.setTime(dates[mid+1]);
						cal3.set(Calendar.YEAR, year);
						cal3.set(Calendar.MONTH, month);
						cal3.set(Calendar.DAY_OF_MONTH, day);
						if(cal.getTime().compareTo(cal3.getTime())<0){
							System.out.println("Earliest time : "+ cal3.getTime().toString());
							return (cal3.getTime().getTime() - cal.getTime().getTime())/1000;
						}
						else						
							low = mid + 1;
					}
					else						
						low = mid + 1;											
				}				
						
			}							
			
			
			// Reached when the loop ends without bracketing the arrival; getNodeCost then returns
			// this value as the wait.
			return Long.MAX_VALUE;
	}	
	  
}
