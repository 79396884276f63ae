/*
 * Estimates the wait in seconds at a node before its next scheduled departure, for a
 * time-dependent route search. getNodeCost adds the accumulated cost to the start instant parsed
 * from startStr, maps the weekday to a schedule key with findNodeScheduleIndex, and reads that
 * key's departure array from the node's multimodal user data. The array is reduced to times of day
 * and searched by binarySearchForEarliestDep, which wraps past midnight to the first departure.
 * findLeastWaitTime and binarySearchForEarliestDeparture work on the same kind of sorted
 * time-of-day array.
 */
package oracle.spatial.network.apps.multimodal;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.NodeCostCalculator;

public class MultimodalNodeCostCalculator implements NodeCostCalculator{
    /**
     * Categories loaded for this calculator: 0 and the multimodal category.
     */
    private int[] userDataCategories;
	  private int multiModalCategoryId = -1;
	  private String startStr;
	  private TimeZone est = TimeZone.getTimeZone("US/Eastern");
	  /**
	   * Pattern for startStr is day, abbreviated month, year, 24-hour time and an AM/PM marker; if
	   * startStr does not match, getNodeCost's parse throws and the cost stays 0.
	   */
	  private SimpleDateFormat dFormat = new java.text.SimpleDateFormat("dd MMM yyyy HH:mm:ss a");
	  public MultimodalNodeCostCalculator(int multiModalCategoryId) {
			userDataCategories = null;
			this.multiModalCategoryId = -1;
			this.multiModalCategoryId = multiModalCategoryId;
			userDataCategories = (new int[]{
				   0, multiModalCategoryId
			});
	  }	  
	  
	  public MultimodalNodeCostCalculator(String startStr, int multiModalCategoryId) {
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
	  
	  /**
	   * Returns 0 when there are no accumulated costs, for link types 0, 2 and 3, or when the node
	   * has no schedule map. Returns positive infinity when the day's array is empty, meaning no
	   * service that day. Any exception is printed and the cost stays 0.
	   */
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
			  // The link type is the Integer at index 0 of the next link's multimodal user data.
			  int type = ((Integer)next.getCategorizedUserData().getUserData(multiModalCategoryId).get(0)).intValue();
			  if(type==0 || type==2 || type==3)
				  return 0;
			  double srcTime = curCosts[0];
			  // The cast to int comes before each division. For 3725.4 this gives hours 1, minutes
			  // 62 - 60 = 2 and seconds round(5.4) = 5.
			  int hours = (int)srcTime/3600;
			  int minutes = (int)srcTime/60-hours*60;
			  int seconds = (int)Math.round(srcTime-hours*60*60-minutes*60);
			  Calendar cal = Calendar.getInstance(est,Locale.US);			  
			  cal.setTime(dFormat.parse(startStr));			
			  
			  // Adding the parts rolls the calendar past midnight when needed, so a late arrival
			  // picks the next weekday's schedule.
			  cal.add(Calendar.HOUR, hours);
			  cal.add(Calendar.MINUTE, minutes);
			  cal.add(Calendar.SECOND, seconds);
			  
			  int dayIndex = findNodeScheduleIndex(cal);	
			  // The HH:mm:ss part is printed in the calendar's zone, the same zone that gives the
			  // day index.
			  SimpleDateFormat tFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
			  tFormat.setTimeZone(est);
			  String timeStr = tFormat.format(cal.getTime());
			  if(curNode.getCategorizedUserData().getUserData(multiModalCategoryId)!=null){
				  Map<Integer, Date[]> schedules = (HashMap) curNode.getCategorizedUserData().getUserData(multiModalCategoryId).get(0);	
				  if(schedules==null)
					  return 0;
				  SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");	
				  Date [] arrayOfdates = schedules.get(dayIndex);			  
				  if(arrayOfdates.length == 0){
					  return Double.POSITIVE_INFINITY;
				  }
				  int count=0;
				  Date[] tempDateArray = new Date[arrayOfdates.length];
				  for(int i=0;i<arrayOfdates.length;i++){
					  if(arrayOfdates[i]!=null){
						  // Date.toString starts with the weekday, the month name and a two-digit
						  // day, so characters 11 to 18 are HH:mm:ss. Reparsing them drops the
						  // date, so only times of day are compared. Non-null entries are packed
						  // to the front of the array.
						  tempDateArray[count] = sdf.parse(arrayOfdates[i].toString().substring(11, 19));
						  count++;
					  }
				  }				  
				  // The search runs over the filled slots only, leaving out the trailing null slots.
				  cost = binarySearchForEarliestDep(tempDateArray, 0, count-1, timeStr);
				  
			  }	  
			  
		  }catch(Exception e){
			  e.printStackTrace();
		  }
		  return cost;
	  }

		public int[] getUserDataCategories() {
		    return userDataCategories;
		}
		
		/**
		 * Linear form of the same wait: seconds from timeStr to the first entry at or after it, or
		 * else until midnight and then to the first entry. For example, 23:00:00 against 06:00:00
		 * and 22:00:00 gives 3600 + 21600 = 25200. Lenient parsing reads 24:00:00 as the next
		 * midnight, so dMax minus dMin is one day.
		 */
		public long findLeastWaitTime(long milliSecond, Date[] arrayOfDates, String timeStr){
			String maxTime = "24:00:00";
			String minTime = "00:00:00";
			long diff=0;
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			try{
				Date dTime = sdf.parse(timeStr);
				Date dMax = sdf.parse(maxTime);
				Date dMin = sdf.parse(minTime);
				boolean found = false;
				boolean run = true;
				long leastWait = 0;
				int i = 0;
				while (i < arrayOfDates.length && found==false) {
					
					if (dTime.compareTo(arrayOfDates[i])<=0) {
						leastWait = (arrayOfDates[i].getTime()-dTime.getTime())/1000;
						found = true;
						
					}
					// A descending pair marks the point where the list crosses midnight; the wait
					// runs to midnight and then to the next entry.
					if(i<arrayOfDates.length-1 && arrayOfDates[i].compareTo(arrayOfDates[i+1])>0 && found==false){//10:15:00 07:35:00
						leastWait = ((dMax.getTime()-dTime.getTime())+(arrayOfDates[i+1].getTime()-dMin.getTime()))/1000;
						found = true;
						
					}	
					i++;				
				}
				if(i==arrayOfDates.length && found==false){
					leastWait = ((dMax.getTime()-dTime.getTime())+(arrayOfDates[0].getTime()-dMin.getTime()))/1000;				
					
				}
				diff = leastWait;
			}catch(Exception e){
				e.printStackTrace();
			}
			return diff;
		}
		
		/**
		 * Monday to Friday share key 1, Saturday is 4 and Sunday is 5. Every DAY_OF_WEEK value
		 * hits a case, so the initial 2 is only a fallback.
		 */
		public static int findNodeScheduleIndex(Calendar cal){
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
		 * Expects times of day sorted ascending over start..end. Before the first entry it waits
		 * for that entry; after the last it waits until midnight and then for the first. For
		 * example, [06:00, 08:00, 10:00] with 07:30: mid 1 is later and index 0 is earlier, so the
		 * wait is 1800. Returns Long.MAX_VALUE when nothing brackets the key or on an exception,
		 * as when no slot was filled.
		 */
		public static long binarySearchForEarliestDep(Date [] arrayOfDates, int start, int end, String timeStr)
		{
			try{
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				Date key = sdf.parse(timeStr);
				int low = start;
				int mid = -1;
				int high = end;
				int result = -1;	
				int listSize = arrayOfDates.length;
				Date minTime = sdf.parse("00:00:00");
				Date maxTime = sdf.parse("24:00:00");				
				if(key.compareTo(arrayOfDates[start])<0)
					return (arrayOfDates[start].getTime()-key.getTime())/1000;
				if(key.compareTo(arrayOfDates[end])>0)
					return (maxTime.getTime()-key.getTime()+(arrayOfDates[start].getTime()-minTime.getTime()))/1000;								
				if(key.compareTo(arrayOfDates[end])==0)
					return 0;
				/* binary search for the first departure at or after the key time, result is the wait in seconds */
				
				while (low < high){
					mid = (low + high) / 2;
					result = key.compareTo(arrayOfDates[mid]);							
					
					if (result == 0) {
						return 0;						
					} else if (result < 0) {
						if(mid-1>=0 && key.compareTo(arrayOfDates[mid-1])>0){	
							return (arrayOfDates[mid].getTime()-key.getTime())/1000;
						}
						else
							high = mid;														
					} else if (result > 0) {
						if(mid+1<=listSize-1 && key.compareTo(arrayOfDates[mid+1])<0){
							return (arrayOfDates[mid+1].getTime()-key.getTime())/1000;
						}
						else						
							low = mid + 1;											
					}				
							
				}				
				
			}catch(Exception e){
				e.printStackTrace();
			}
			return Long.MAX_VALUE;
		}
		
		/**
		 * Runs the same search but returns the departure itself. It gives the first entry when the
		 * key lies before the first or after the last, and null when nothing is found or parsing
		 * fails.
		 */
		public static Date binarySearchForEarliestDeparture(Date [] arrayOfDates, int start, int end, String timeStr)
		{
			try{
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				Date key = sdf.parse(timeStr);
				int low = start;
				int mid = -1;
				int high = end;
				int result = -1;	
				int listSize = arrayOfDates.length;
				sdf.parse("00:00:00");
				sdf.parse("24:00:00");
				if(key.compareTo(arrayOfDates[end])==0)
					return arrayOfDates[end];
				/* before the first or after the last departure: the next one is the first departure */
				if(key.compareTo(arrayOfDates[start])<0)
					return arrayOfDates[start];
				if(key.compareTo(arrayOfDates[end])>0)
					return arrayOfDates[start];
				
				while (low < high){
					mid = (low + high) / 2;
					result = key.compareTo(arrayOfDates[mid]);							
					
					if (result == 0) {
						return arrayOfDates[mid];						
					} else if (result < 0) {
						if(mid-1>=0 && key.compareTo(arrayOfDates[mid-1])>0){	
							return arrayOfDates[mid];
						}
						else
							high = mid;														
					} else if (result > 0) {
						if(mid+1<=listSize-1 && key.compareTo(arrayOfDates[mid+1])<0){
							return arrayOfDates[mid+1];
						}
						else						
							low = mid + 1;											
					}				
							
				}				
				
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		  
}
