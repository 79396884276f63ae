package oracle.spatial.network.apps.multimodal;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.NodeCostCalculator;
import oracle.spatial.network.lod.UserData;

/**
 *  User data categories are 0 and the multimodal category.
 *   multimodal category: Contains the list of Departure Times for this node on this day of week.
 *             Stores the HashMap corresponding to this node.
 *             Element 0 = HashMap where key = schedule index of the day of week, value = Departure Times.
 */
public class MultimodalRevNodeCostCalculator implements NodeCostCalculator {
    /**
     * Stays null with the no-argument constructor, which also leaves the category id at -1.
     */
    private int[] userDataCategories = null;
    private int multiModalCategoryId = -1;
    private String reachStr;
    private TimeZone est = TimeZone.getTimeZone("US/Eastern");
    
    /**
     * reachStr must match this pattern: day, abbreviated month, year, 24-hour time and an AM/PM
     * marker.
     */
    private SimpleDateFormat dFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss a");

    public MultimodalRevNodeCostCalculator()
    {
      
    }

    /**
     * Only stores the string; it is parsed on every getNodeCost call, so a bad format shows up
     * there as a caught exception and a cost of 0.
     */
    public MultimodalRevNodeCostCalculator(String reachArrivalTime, int multiModalCategoryId) {
      this.multiModalCategoryId = multiModalCategoryId;
      userDataCategories = new int[]{0, multiModalCategoryId};
      try {
        this.reachStr = reachArrivalTime;

      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Wait time in seconds at the current node for the reverse search. The accumulated cost is
     * subtracted from the reach time, and the gap back to the nearest scheduled time is looked up.
     * Returns 0 when costs are absent, for link types 0, 2 and 3, when the node has no schedule,
     * and when any exception is caught. Returns positive infinity when the day's schedule is
     * empty.
     */
    public double getNodeCost(LODAnalysisInfo a) {
      // based on userdata model

      long newBusCost = 0;
      UserData userDataMetaData;
      int linkType = 0;
      int nodeSchedule;
      try {
        LogicalNode node = a.getCurrentNode();
        long nodeId = node.getId();
        LogicalLink nextLink = a.getNextLink();// gets the next link.

        double[] linkCosts = a.getCurrentCosts();
        if (linkCosts == null) {
          return 0;
        }
        //linkType= 0 -for Links of BASE required types.
        //linkType= 1 -for Bus lines.
        userDataMetaData = nextLink.getCategorizedUserData().getUserData(multiModalCategoryId);
        
        // Element 0 of the next link's category data is its link type. A link without that data
        // throws here, and the catch below turns it into a cost of 0.
        linkType = ((Integer) userDataMetaData.get(0)).intValue();
        
        if (linkType == 0 || linkType == 2 || linkType == 3) {
          // Lin type is either =0 (just used for predecessor link)
          // or 3 = because we are seraching using reverse direction. The Goal node is the Next Node Goal.
          //where 2 =is link originating from Work Node.
          return 0.0;
        }
        
        // Worked example: 3725.4 s gives hour 1 (3725 / 3600), minute 2 (3725 / 60 - 60) and
        // second 5 (round of 5.4). The casts truncate before dividing.
        double totalCost = linkCosts[0]; //in seconds.
        int hour = (int) totalCost / (3600);
        int minute = (int)totalCost / (60) - (hour * 60);
        int second = (int) Math.round(totalCost - (hour * 3600) - (minute * 60));
        
        // Start of time of wait for the link = reach time - total time to get to the current node.
        Calendar nodeStartOfWait = java.util.Calendar.getInstance(est, Locale.US);
        
        // reachStr is reparsed on each call and stepped back by the accumulated cost, because the
        // search runs from the goal backwards in time.
        nodeStartOfWait.setTime(dFormat.parse(reachStr));
        nodeStartOfWait.add(Calendar.HOUR, -hour);
        nodeStartOfWait.add(Calendar.MINUTE, -minute);
        nodeStartOfWait.add(Calendar.SECOND, -second);

        // finding if node is a Workday - nodeSchedule = 1; nodeSchedule =5 if sunday, nodeSchedule =4 if Saturday.
        nodeSchedule = findNodeScheduleIndex(nodeStartOfWait);
        
        // Date.toString has the fixed layout "EEE MMM dd HH:mm:ss zzz yyyy", rendered in the JVM
        // default zone, so characters 11 to 18 are the time of day.
        String startOfWaitTime = nodeStartOfWait.getTime().toString().substring(11, 19); // "HH:mm:ss"

        // get new Link cost for each associated link.
        if (node.getCategorizedUserData().getUserData(multiModalCategoryId) != null) {
          Map nodeSchedules = (HashMap) node.getCategorizedUserData().getUserData(multiModalCategoryId).get(0);
          
          if (nodeSchedules == null) {
            return 0;
          }
          SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm:ss");
          // A day with no key yields null here, so the length check throws and the catch turns
          // that into a cost of 0.
          Date[] bSchedule = (Date[]) nodeSchedules.get((int) nodeSchedule);
          
          // An empty schedule for the day makes the node unusable at infinite cost.
          if (bSchedule.length == 0) {
            return Double.POSITIVE_INFINITY;
          }
          
          // Non-null entries are packed at the front as time of day only. They are parsed onto the
          // same base date as the search time, so compareTo orders them by clock time alone; they
          // must already be ascending for the binary search.
          Date[] arrivalTime = new Date[bSchedule.length];
          int arrivalTimeSize = 0;
          for (int i = 0; i < bSchedule.length; i++) {
            if (bSchedule[i] != null) {
              arrivalTime[arrivalTimeSize] = parseFormat.parse((bSchedule[i].toString()).substring(11, 19));
              arrivalTimeSize++;
            }
          }
          //get new link cost as per link type.
          newBusCost = this.binarySearchForLeastWait(arrivalTime, 0, arrivalTimeSize - 1, startOfWaitTime);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Long.MAX_VALUE from the search comes back as a double near 9.2e18, not as infinity.
      return newBusCost;
    }

    public int[] getUserDataCategories() {
      return this.userDataCategories;
    }


    /**
     * Maps the day of week to the key of the node's schedule map: Monday to Friday 1, Saturday 4,
     * Sunday 5. All seven days are covered, so the fallback 2 is returned only for a value outside
     * them.
     */
    public static int findNodeScheduleIndex(Calendar travelTime) {
      int nodeSchedule = 2; // used when the day of week is not matched.
      switch (travelTime.get(Calendar.DAY_OF_WEEK)) {

      case Calendar.SUNDAY:

        nodeSchedule = 5;

        break;

      case Calendar.MONDAY:

      case Calendar.TUESDAY:

      case Calendar.WEDNESDAY:

      case Calendar.THURSDAY:

      case Calendar.FRIDAY:

        nodeSchedule = 1;

        break;

      case Calendar.SATURDAY:

        nodeSchedule = 4;

        break;

      default:

      }
      return nodeSchedule;

    }

    /**
     * Returns seconds between checkterminalTime and the nearest entry at or before it.
     * arrivalTimes must be sorted by time of day, and start and end are inclusive indexes. Returns
     * 0 on an exact match. Returns Long.MAX_VALUE if the loop ends without a bracketing pair, or
     * on any exception, including an empty array.
     */
    public static long binarySearchForLeastWait(Date[] arrivalTimes, int start, int end, String checkterminalTime) {
      long leastWait = 0;
      Date tempTime;
      try {
        SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm:ss");
        Date terminalTime = parseFormat.parse(checkterminalTime);

        
        int returnValue = 1;

        
        int nextArrIndex = 1;

        
        int nextEndIndex = arrivalTimes.length;
        
        Date lastTime;
        
        Date startTime = parseFormat.parse("00:00:00");
        
        // Lenient parsing rolls "24:00:00" over to midnight of the next day, 86,400,000 ms after
        // startTime.
        Date endTime = parseFormat.parse("24:00:00");

        if (terminalTime.compareTo(arrivalTimes[start]) < 0) {
          // early than first arrival time of the day, then wait = end time of day - prev time.
          lastTime = new Date(endTime.getTime() - arrivalTimes[end].getTime() + (terminalTime.getTime() - startTime.getTime()));
          leastWait = lastTime.getTime() / 1000;
          return leastWait;
        } else if (terminalTime.compareTo(arrivalTimes[end]) > 0) {
          // later than last arrival time of the day.
          lastTime = new Date(terminalTime.getTime() - arrivalTimes[end].getTime());
          leastWait = lastTime.getTime() / 1000;
          return leastWait;
        } else {
          while (start < end) {

            int mid = (start + end) / 2;
            returnValue = terminalTime.compareTo(arrivalTimes[mid]);
            if (returnValue == 0) {
              leastWait = 0;
              return leastWait;
            } else if (returnValue < 0) {

              // if terminaltime less than arrTime[mid]=> go down and check.
              if (mid - 1 < 0) { //means out of index
                nextArrIndex = start;

              } else {
                nextArrIndex = mid - 1;
              }
              // If the time lies between mid - 1 and mid, the wait is back to mid - 1: 08:10
              // against 08:00 gives 600 s.
              if (terminalTime.compareTo(arrivalTimes[nextArrIndex]) > 0) {

                // terminalTime higher than previous arrival, Stop.

                tempTime = new Date(arrivalTimes[nextArrIndex].getTime() - terminalTime.getTime());

                // convert tempTime to second to get least wait.

                leastWait = -tempTime.getTime() / 1000;
                return leastWait;

              } else {
                // keep searching on down side.
                end = mid;

              }

            } else if (returnValue > 0) {

              // if terminaltime higher than arrTime[mid]=> go up and check.
              if (mid + 1 > nextEndIndex - 1) {
                nextArrIndex = start;
              } else {
                nextArrIndex = mid + 1;
              }
              // If the time lies between mid and mid + 1, the wait is back to mid, with the sign
              // flipped so it is positive.
              if (terminalTime.compareTo(arrivalTimes[nextArrIndex]) < 0) {

                // terminalTime less than next arrival time, Stop.

                tempTime = new Date(arrivalTimes[mid].getTime() - terminalTime.getTime());

                // convert tempTime to second to get least wait.

                leastWait = -tempTime.getTime() / 1000;
                return leastWait;

              } else {
                // keep searching on up side.
                start = mid + 1;

              }

            }

          }
          return Long.MAX_VALUE;
        }
      } catch (Exception e) {
        e.printStackTrace();
        return Long.MAX_VALUE;
      }

    }

    /**
     * Same search, but returns the entry itself (the Date object from the array) instead of a
     * wait. In range it is the latest entry at or before the time. It is arrivalTimes[end] when
     * the time is before the first or after the last entry, and null if the loop ends without a
     * match or on any exception.
     */
    public static Date binarySearchForEarliestDeparture(Date[] arrivalTimes, int start, int end, String checkterminalTime) {
      try {
        SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm:ss");
        Date terminalTime = parseFormat.parse(checkterminalTime);

        
        int returnValue = 1;

        
        int nextArrIndex = 1;

        
        int nextEndIndex = arrivalTimes.length;

        // search table for the next departure in increasing order.

        if (terminalTime.compareTo(arrivalTimes[start]) < 0) {
          // early than first arrival time of the day, then return the last arrival time of the day.
          return arrivalTimes[end];
        } else if (terminalTime.compareTo(arrivalTimes[end]) > 0) {
          // later than last arrival time of the day.
          return arrivalTimes[end];
        } else {
          while (start < end) {
            int mid = (start + end) / 2;
            returnValue = terminalTime.compareTo(arrivalTimes[mid]);

            if (returnValue == 0) {
              return arrivalTimes[mid];
            } else if (returnValue < 0) {

              // if terminaltime less than arrTime[mid]=> go down and check.
              if (mid - 1 < 0) {
                nextArrIndex = start;

              } else {
                nextArrIndex = mid - 1;
              }
              if (terminalTime.compareTo(arrivalTimes[nextArrIndex]) > 0) {

                // terminalTime higher than previous arrival, Stop.
                return arrivalTimes[nextArrIndex];
              } else {
                // keep searching on down side.
                end = mid ;

              }

            } else if (returnValue > 0) {

              // if terminaltime higher than arrTime[mid]=> go up and check.
              if (mid + 1 > nextEndIndex - 1) {
                nextArrIndex = start;
              } else {
                nextArrIndex = mid + 1;
              }
              if (terminalTime.compareTo(arrivalTimes[nextArrIndex]) < 0) {
                // terminalTime less than next arrival time, Stop.
                return arrivalTimes[mid];
              } else {
                // keep searching on up side.
                start = mid + 1;

              }

            }

          }
        }
        return null;
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }
}
