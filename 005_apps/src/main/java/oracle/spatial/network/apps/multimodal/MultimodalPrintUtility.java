/*
 * Turns a computed multimodal transit path into printed trip directions: walk or drive to a stop,
 * board a route, transfer, get down, and the travel time. Each print variant reads the path's
 * logical links and nodes through NetworkIO. It builds a link map keyed by each link's start node,
 * then a node map of stop names, routes and HH:mm:ss times from database tables and node
 * schedules. It then walks the node ids in path order and prints to the given stream. The link map
 * must be built first, because the node map takes its costs from it. The grid overloads capture
 * that output in memory and re-wrap it at a width before printing.
 */
package oracle.spatial.network.apps.multimodal;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.LogicalPath;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.util.Util;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/** Provides methods for generation of customized routing path info and print functionality. */
public class MultimodalPrintUtility 
{
  /**
   * The character that shiftStr pads with and that the grid wrappers look for as a break point.
   */
  private static final String SEPARATOR = " ";
  private static final String WORD_SEPARATOR = " ";
  /**
   * Factor that turns a service-link cost into the length stored on the link; a cost of 120 gives
   * 17.778 * 120 = 2133.36.
   */
  private static final double MM_SPEED_LIMIT = 17.778; // 40 mph
  /**
   * Time zone of the Calendar that addCostToCurrentTime adds hours, minutes and seconds in.
   */
  private static TimeZone est = TimeZone.getTimeZone("US/Eastern");
  /**
   * Shared parser for the HH:mm:ss strings passed between the methods; no zone is set on it, so it
   * parses in the JVM default zone.
   */
  private static SimpleDateFormat dFormat = new SimpleDateFormat("HH:mm:ss");
  /**
   * Index of the categorized user data that holds node schedule maps and link category values.
   */
  private static final int USER_DATA_CATEGORY_MULTIMODAL = 1;

  /**
   * All members are static, so instances are not needed.
   */
  private MultimodalPrintUtility() 
  {
  }

  /**
   * Prints forward directions for path1 starting at startTime; penaltyTime is added per transfer
   * link in minutes, and schedKey selects which departure table of each node is used. Any
   * exception, including one from a missing map entry, is printed and ends the output early.
   */
  public static void print(Connection conn, NetworkIO io, PrintStream S, String networkName,
                           LogicalPath path1, double originDStance, 
                           boolean startByDrive, double destinationDStance, boolean endByDrive,
                           String startTime, int penaltyTime, int schedKey) {
    try {
      // The value returned by Util.checkSQLName replaces the name, and that value is what the
      // table lookups below receive.
      networkName = Util.checkSQLName(networkName, 128);
        
      MultimodalNode snappedNode1 = null;
      MultimodalNode snappedNode2 = null;
      ScheduleEntry sE = null;
      String routeId = "";
      String dirName = "";
      String prevRouteId = "";
      String prevDirName = "";
      String currentStop = "";
      String currentArrTime = "";
      String nextStop = "";
      long waitInMinutes = 0;
      long startNode = 0;
      int isWalking = 0;
      int isWalkingEnd = 0;
      double walkingEndDistance = 0.0;
      double walkingStartDistance = originDStance;
      int transferScore = 1;

      String routeName = "";
      String arrTime = "";
      String depTime = startTime;
      String arrTimeAtNext = "";
      String endTrip = "";

      long [] linkIds = path1.getLinkIds();
      long [] nodeIds = path1.getNodeIds();

      // These arrays feed the database lookups below; the loop itself iterates the raw nodeIds.
      LogicalLink logicalLinkArray [] = io.readLogicalLinks(linkIds, true);
      LogicalNode logicalNodeArray [] = io.readLogicalNodes(nodeIds, true);

      // A path with no links only lists its stop names; the heading goes to System.out while the
      // names and notes go to S.
      if (linkIds.length == 0) {
        System.out.println("Stops on the route are :");
        String stopNames [] = findStopNames(conn, networkName, nodeIds);
        for (int i = 0; i < stopNames.length; i++)
          S.println(stopNames [i] + ";");
        S.println("Check whether the first and last stops are the same.");
        S.println("Distance from origin to destination is under " + Math.round(originDStance+destinationDStance) + " meters.");
        return;
      }

      // Keys are start node ids, so a node's entry describes the link leaving it.
      Map linkMap = findLinkAttributesForPath(conn, networkName, logicalLinkArray, penaltyTime);

      // Each node entry carries arrival and departure strings, wait in seconds, route and stop
      // names, all chained forward from startTime.
      Map nodeMap = findNodeAttributesForPath(conn, networkName, logicalNodeArray, startTime, linkMap, schedKey, false);

      long startNodeId = nodeIds [0];
      // The last link starts at the second-to-last node, which is why that node, not the final
      // one, is the key for the last link.
      long endNodeId = nodeIds [nodeIds.length - 2];

      MultimodalLink startLink = (MultimodalLink) linkMap.get(startNodeId);
      int firstLinkCategory = (startLink).getLinkCategory();
      MultimodalLink lastLink = (MultimodalLink) linkMap.get(endNodeId);
      int lastLinkCategory = (lastLink).getLinkCategory();

      // Category 3 marks a link found in the transfer table, so a category-3 first or last link
      // means the trip starts or ends with a walk between stops.
      if (firstLinkCategory == 3) 
        isWalking = 1;
      if (lastLinkCategory == 3) {
        isWalkingEnd = 1;
        walkingEndDistance = lastLink.getLength();
      }

      for (int i = 0; i < nodeIds.length; i++) {
        long currentNode = nodeIds [i];
        MultimodalNode node = (MultimodalNode) nodeMap.get(currentNode);
        // The id stored on the node entry replaces the array value, and that id is what the
        // last-node test below compares.
        currentNode = node.getNodeID();
        currentArrTime = node.getArrivalTimeStr();
        // getWait is in seconds; integer division gives whole minutes, so 150 seconds becomes 2.
        waitInMinutes = (node.getWait())/60;
        depTime = node.getDepTimeStr();
        arrTimeAtNext = node.getArrTimeAtNext();   
        routeId = (node.getRouteId()).trim();routeId = routeId.trim();
        routeName = (node.getRouteName()).trim();
        dirName = (node.getDirectionName()).trim();
        currentStop = (node.getStopLocation()).trim();
        String waitMessage = "";
        walkingStartDistance = originDStance;
        if (currentNode != nodeIds [nodeIds.length - 1])
          waitMessage = "(Approx. wait: " + waitInMinutes + " min)";
        if (i == 0) {
          double distance;
          // When the path opens with a walking link, nothing is printed for node 0; the walk and
          // first boarding are printed at i == 1 instead.
          if (isWalking == 1) 
            distance = originDStance + startLink.getLength();  
          else {
            if (startByDrive) {
              S.println("Drive/Walk to");
              S.println(currentStop);
              S.println(" (" + Math.round(walkingStartDistance) + " meters).   ");
              S.println();
            } else {
              S.println("Walk/Drive to");
              S.println(currentStop);
              S.println(" (" + Math.round(walkingStartDistance) + " meters).   ");
              S.println();
            }
            S.println();
            S.println("[" + transferScore + "]");
            S.println("Board Route " + routeId + " " + "(" + dirName + ")");
            S.println("At " + currentStop + " ");
            S.println("Dep. Time : " + depTime);
            // The trip clock restarts at the first departure, so waiting before boarding is not
            // counted in the travel time.
            startTime = depTime;
          } 
        } else {
            // True when the route id or direction differs from the previous node's, ignoring case,
            // and this is not the last node; staying on one route and direction prints nothing.
            if (!(((prevRouteId.equalsIgnoreCase(routeId)) && 
                (prevDirName.equalsIgnoreCase(dirName))) || 
                (i == nodeIds.length - 1))) {
              // Reads the link leaving the previous node; if that node has no link entry, the cast
              // value is null and the catch ends the printout.
              double distance = Math.round(((MultimodalLink) linkMap.get(startNode)).getLength()); 
              // At i == 1 the previous node is the origin stop, so a change there is the first
              // boarding and not a transfer; from i == 2 each change adds one, giving [2], [3] and
              // so on.
              transferScore = i > 1 ? transferScore + 1 : transferScore; // Should not increment for previous stop
              if (i > 1) {
                // A change on the last node is excluded, because the arrival block below prints
                // it.
                if (i < nodeIds.length - 1) {
                  S.println();
                  S.println("Get down at " + nextStop + ";");
                  S.println();
                  S.println("[" + transferScore + "]");
                  S.println("Transfer to Route " + routeId + " ");
                  S.println("Board Route " + routeId + " " + "(" + dirName + ")");
                  S.println("At " + currentStop);
                  S.println("Dep. Time : " + depTime);
                }
              } else if (isWalking == 1 && i == 1) {
                  if (startByDrive) {
                    S.println("Drive/Walk to");
                    S.println(currentStop);
                    S.println(" (" + Math.round(walkingStartDistance) + " meters).   ");
                    S.println();
                  } else {
                    S.println("Walk/Drive to");
                    S.println(currentStop);
                    S.println(" (" + Math.round(walkingStartDistance) + " meters).   ");
                    S.println();
                  }
                  S.println("[" + transferScore + "]");
                  S.println("Board Route " + routeId + " " + "(" + dirName + ")" + " ");
                  S.println("At " + currentStop);
                  S.println("Dep. Time : " + depTime);
                  startTime = depTime;
              }
            }
            // A trailing walking link adds its length to the distance printed for the final walk.
            if (isWalkingEnd == 1 && i == nodeIds.length - 1) // To last stop
              destinationDStance += walkingEndDistance;
        }                  
        // A ride that ends at the last node: the forward node map sets that node's departure equal
        // to its arrival, so endTrip is the arrival time.
        if (i == nodeIds.length - 1 && isWalkingEnd == 0) { // To last stop
          // The travel-time computation after the loop parses endTrip.
          endTrip = depTime;
          if (endByDrive) {
            S.println();
            S.println("Get down at " + currentStop);
            S.println("At " + currentArrTime);
            S.println();
            S.println("Drive/Walk from");
            S.println(currentStop);
            S.println(" (" + Math.round(destinationDStance) + " meters)" + " " + "to destination.");
          } else {
            S.println();
            S.println("Get down at " + currentStop);
            S.println("At " + currentArrTime);
            S.println();
            S.println("Walk/Drive from");
            S.println(currentStop);
            S.println(" (" + Math.round(destinationDStance) + " meters)" + " " + "to destination.");
          }
        } else if (isWalkingEnd == 1 && i > 0) {
 
            if (i == nodeIds.length - 1) {
              endTrip = arrTime;
              S.println();
              S.println("Get down at " + nextStop);
              S.println("At " + arrTime);
              S.println();
              S.println("Walk/Drive from");
              S.println(nextStop);
              S.println(" (" + Math.round(destinationDStance) + " meters)" + " " + "to destination.");
            }
        } 

        // Carried to the next iteration for the route-change test, the link lookup and the
        // walking-end message.
        prevRouteId = routeId;
        prevDirName = dirName;
        nextStop = currentStop; // Save stop location name
        startNode = currentNode;
        arrTime = currentArrTime;
      }
      S.println();
      
      // Travel time is the millisecond gap divided by 60000 with long division, so 08:15:00 to
      // 09:02:30 prints 47 minutes; Math.abs turns a negative gap positive.
      Date recStartDate = (Date) dFormat.parse (startTime);
      Date recEndDate = (Date) dFormat.parse (endTrip);
      S.println("Trip Travel Time: " + " " + Math.abs(Math.round((recEndDate.getTime() - recStartDate.getTime())/(1000*60))) + " minutes.");
    } catch (Exception sqlEx) {
      sqlEx.printStackTrace();
    }
  }    
  
  /**
   * Same directions as print, but the link and node arrays are reversed before the lookups, and
   * the node map is built with reverse set, so times step backward from startTime. The loop still
   * walks nodeIds in path order, and the trip start is tracked separately and printed.
   */
  public static void printReverse(Connection conn, NetworkIO io, PrintStream S, String networkName,
                           LogicalPath path1, double originDStance, 
                           boolean startByDrive, double destinationDStance, boolean endByDrive,
                           String startTime, int penaltyTime, int schedKey) {
    try {
      networkName = Util.checkSQLName(networkName, 128);
        
      MultimodalNode snappedNode1 = null;
      MultimodalNode snappedNode2 = null;
      ScheduleEntry sE = null;
      String routeId = "";
      String dirName = "";
      String prevRouteId = "";
      String prevDirName = "";
      String currentStop = "";
      String currentArrTime = "";
      String nextStop = "";
      long waitInMinutes = 0;
      long startNode = 0;
      int isWalking = 0;
      int isWalkingEnd = 0;
      double walkingEndDistance = 0.0;
      double walkingStartDistance = originDStance;
      int transferScore = 1;

      String routeName = "";
      String startTrip = "";
      String endTrip = "";
      String arrTime = "";
      String depTime = "";
      String arrTimeAtNext = "";

      long [] linkIds = path1.getLinkIds();
      long [] nodeIds = path1.getNodeIds();

      LogicalLink logicalLinkArray [] = io.readLogicalLinks(linkIds, true);
      LogicalNode logicalNodeArray [] = io.readLogicalNodes(nodeIds, true);

      // Arrays.asList returns views backed by the arrays, so the reversal also reverses
      // logicalLinkArray and logicalNodeArray; toArray then copies the reversed order into new
      // arrays.
      List list = Arrays.asList(logicalLinkArray);
      List nodeList  = Arrays.asList(logicalNodeArray);
      Collections.reverse(list);
      Collections.reverse(nodeList);

      LogicalLink logicalLinkArrayReversed [] = (LogicalLink[]) list.toArray(new LogicalLink[list.size()]);
      LogicalNode logicalNodeArrayReversed [] = (LogicalNode[]) nodeList.toArray(new LogicalNode[nodeList.size()]);

      if (linkIds.length == 0) {
        System.out.println("Stops on the route are :");
        String stopNames [] = findStopNames(conn, networkName, nodeIds);
        for (int i = 0; i < stopNames.length; i++)
          S.println(stopNames [i] + ";");
        S.println("Check whether the first and last stops are the same.");
        S.println("Distance from origin to destination is under " + Math.round(originDStance+destinationDStance) + " meters.");
        return;

      }

      Map linkMap = findLinkAttributesForPath(conn, networkName, logicalLinkArrayReversed, penaltyTime);

      // With reverse true, each next time is the departure minus the link cost, and node 0 of the
      // reversed array gets its departure from the schedule.
      Map nodeMap = findNodeAttributesForPath(conn, networkName, logicalNodeArrayReversed, startTime, linkMap, schedKey, true);

      // The path's own node ids, unaffected by the reversal, pick the first and last links here
      // and drive the loop.
      long startNodeId = nodeIds [0];
      long endNodeId = nodeIds [nodeIds.length - 2];

      MultimodalLink startLink = (MultimodalLink) linkMap.get(startNodeId);
      int firstLinkCategory = (startLink).getLinkCategory();
      MultimodalLink lastLink = (MultimodalLink) linkMap.get(endNodeId);
      int lastLinkCategory = (lastLink).getLinkCategory();

      if (firstLinkCategory == 3) 
        isWalking = 1;
      if (lastLinkCategory == 3) {
        isWalkingEnd = 1;
        walkingEndDistance = lastLink.getLength();
      }

      for (int i = 0; i < nodeIds.length; i++) {
        long currentNode = nodeIds [i];
        MultimodalNode node = (MultimodalNode) nodeMap.get(currentNode);
        currentNode = node.getNodeID();
        currentArrTime = node.getArrivalTimeStr();
        waitInMinutes = (node.getWait())/60;
        depTime = node.getDepTimeStr();
        arrTimeAtNext = node.getArrTimeAtNext();           
        routeId = (node.getRouteId()).trim();routeId = routeId.trim();
        routeName = (node.getRouteName()).trim();
        dirName = (node.getDirectionName()).trim();
        currentStop = (node.getStopLocation()).trim();
        String waitMessage = "";
        walkingStartDistance = originDStance;
        
        if (currentNode != nodeIds [nodeIds.length - 1])
          waitMessage = "(Approx. wait: " + waitInMinutes + " min)";
        if (i == 0) {

          double distance;
          if (isWalking == 1) 
            distance = originDStance + startLink.getLength();  
          else {
            if (startByDrive) {
              S.println("Drive/Walk to");
              S.println(currentStop);
              S.println(" (" + Math.round(walkingStartDistance) + " meters).   ");
              S.println();
            } else {
              S.println("Walk/Drive to");
              S.println(currentStop);
              S.println(" (" + Math.round(walkingStartDistance) + " meters).   ");
              S.println();
            }
            // Recorded separately from startTime, because startTime has already seeded the
            // backward time chain.
            startTrip = depTime;
            S.println();
            S.println("[" + transferScore + "]");
            S.println("Board Route " + routeId + " " + "(" + dirName + ")");
            S.println("At " + currentStop);
            S.println("Dep. Time : " + depTime);
          } 
        } else {
            if (!(((prevRouteId.equalsIgnoreCase(routeId)) && 
                (prevDirName.equalsIgnoreCase(dirName))) || 
                (i == nodeIds.length - 1))) {
              transferScore = i > 1 ? transferScore + 1 : transferScore; // Should not increment for previous stop
              if (i > 1) {
                if (i < nodeIds.length - 1) {
                  S.println();
                  S.println("Get down at " + nextStop + ";");
                  S.println();
                  S.println("[" + transferScore + "]");
                  S.println("Transfer to Route " + routeId);
                  S.println("Board Route " + routeId + " " + "(" + dirName + ")");
                  S.println("At " + currentStop);
                  S.println("Dep. Time : " + depTime);
                }
              } else if (isWalking == 1 && i == 1) {
                  if (startByDrive) {
                    S.println("Drive/Walk to");
                    S.println(currentStop);
                    S.println(" (" + Math.round(walkingStartDistance) + " meters).   ");
                    S.println();
                  } else {
                    S.println("Walk/Drive to");
                    S.println(currentStop);
                    S.println(" (" + Math.round(walkingStartDistance) + " meters).   ");
                    S.println();
                   }
                  startTrip = depTime;
                  S.println();
                  S.println("[" + transferScore + "]");
                  S.println("Board Route " + routeId + " " + "(" + dirName + ")");
                  S.println("At " + currentStop);
                  S.println("Dep. Time : " + depTime);
              }
            }
            if (isWalkingEnd == 1 && i == nodeIds.length - 1) // To last stop
              destinationDStance += walkingEndDistance;
        } 
                   
        if (i == nodeIds.length - 1 && isWalkingEnd == 0) { // To last stop
          // Unlike print, the departure string is shown as the time at the last stop.
          endTrip = depTime;
          if (endByDrive) {
            S.println();
            S.println("Get down at " + currentStop);
            S.println("At " + depTime);
            S.println();
            S.println("Drive/Walk from " + currentStop);
            S.println(" (" + Math.round(destinationDStance) + " meters)" + " " + "to destination.");
          } else {
            S.println();
            S.println("Get down at " + currentStop);
            S.println("At " + depTime);
            S.println();
            S.println("Walk/Drive from " + currentStop);
            S.println(" (" + Math.round(destinationDStance) + " meters)" + " " + "to destination.");
          }
        } else if (isWalkingEnd == 1 && i > 0) {
 
            if (i == nodeIds.length - 1) {
              endTrip = arrTime;
              S.println();
              S.println("Get down at " + nextStop);
              S.println("At " + arrTime);
              S.println();
              S.println("Walk/Drive from " + nextStop);
              S.println(" (" + Math.round(destinationDStance) + " meters)" + " " + "to destination.");
            }
        } 

        prevRouteId = routeId;
        prevDirName = dirName;
        nextStop = currentStop; // Save stop location name
        startNode = currentNode;
        arrTime = currentArrTime;
      }
      S.println();
      
      // Needs both startTrip and endTrip to have been set in the loop; an empty string fails to
      // parse, and the catch prints the trace.
      Date recStartDate = (Date) dFormat.parse (startTrip);
      Date recEndDate = (Date) dFormat.parse (endTrip);
      S.println("Trip Start Time: " + startTrip);
      S.println("Trip Travel Time: " + " " + Math.abs(Math.round((recEndDate.getTime() - recStartDate.getTime())/(1000*60))) + " minutes.");
    } catch (Exception sqlEx) {
      sqlEx.printStackTrace();
    }
  }  
  
  /**
   * Runs the 12-argument printReverse into an in-memory buffer, then breaks long lines near grid
   * characters by turning spaces into newlines before printing to S.
   */
  public static void printReverse(Connection conn, NetworkIO io, PrintStream S, String networkName,
                           LogicalPath path1, double originDStance, 
                           boolean startByDrive, double destinationDStance, boolean endByDrive,
                           String startTime, int penaltyTime, int schedKey, int grid) throws SQLException {
    networkName = Util.checkSQLName(networkName, 128);
                        
    // Create ByteArrayOutputStream
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    // The wrapped stream takes all output of the reverse printer; its own exceptions are caught
    // inside it.
    printReverse(conn, io, new PrintStream(out), networkName, path1, originDStance, 
                 startByDrive, destinationDStance, endByDrive, startTime, penaltyTime, schedKey);
    
    String  str = out.toString();
    String word = new String();
    int  i = 0;
    int  shiftAcc = 0;
    int  currPos = 0;
    int  end = grid;

    // Each character that is not a newline moves end back by one while currPos moves forward, and
    // a newline moves end forward by grid. With grid 20 and no newlines, the scan stops at index
    // 10; a space there becomes a newline and end becomes 31. That newline then lifts end to 51,
    // so the next stop is index 31.
    while (currPos < str.length()) {
      // Advance to the position where the current line reaches the grid width
      for ( ; (currPos < end) && (currPos < str.length()); currPos++) {
        if (str.charAt(currPos) == '\n') {
          end += grid;
        } else {
          end--;
        }
        shiftAcc++;
      }
      
      if (currPos < str.length()) {
        // If the stop lands on a space, that space becomes the newline.
        if (str.charAt(currPos) == SEPARATOR.charAt(0)) {
          str = shiftStr(str, currPos, false);
          end += grid + 1;
        } else {
          // Otherwise the scan moves forward to the next space, or to the end of the text, and
          // breaks there, so words are never split.
          for ( ; (currPos < str.length()) && str.charAt(currPos) != SEPARATOR.charAt(0); currPos++);
          // At the end of the text, the break index is the first of the two padding spaces that
          // shiftStr appends, so the text ends in a newline and a space.
          str = shiftStr(str, currPos, false);
          end += grid + 1;
        }
      }
    }
    S.println(str); 
  }              
  
  /**
   * Forward directions like print but with no transfer penalty. The name check runs before the
   * try, so only its SQLException reaches the caller, while lookup and parse failures are printed.
   */
  public static void printForMinTransfer(Connection conn, NetworkIO io, PrintStream S, String networkName,
                           LogicalPath path1, double originDStance, 
                           boolean startByDrive, double destinationDStance, boolean endByDrive,
                           String startTime, int schedKey) throws SQLException {
    networkName = Util.checkSQLName(networkName, 128);
    
    try {  
      MultimodalNode snappedNode1 = null;
      MultimodalNode snappedNode2 = null;
      ScheduleEntry sE = null;
      String routeId = "";
      String dirName = "";
      String prevRouteId = "";
      String prevDirName = "";
      String currentStop = "";
      String currentArrTime = "";
      String nextStop = "";
      long waitInMinutes = 0;
      long startNode = 0;
      int isWalking = 0;
      int isWalkingEnd = 0;
      double walkingEndDistance = 0.0;
      double walkingStartDistance = originDStance;
      int transferScore = 1;

      String routeName = "";
      String arrTime = "";
      String depTime = startTime;
      String arrTimeAtNext = "";
      String endTrip = "";

      long [] linkIds = path1.getLinkIds();
      long [] nodeIds = path1.getNodeIds();

      LogicalLink logicalLinkArray [] = io.readLogicalLinks(linkIds, true);
      LogicalNode logicalNodeArray [] = io.readLogicalNodes(nodeIds, true);

      if (linkIds.length == 0) {
        System.out.println("Stops on the route are :");
        String stopNames [] = findStopNames(conn, networkName, nodeIds);
        for (int i = 0; i < stopNames.length; i++)
          S.println(stopNames [i] + ";");
        S.println("Check whether the first and last stops are the same.");
        S.println("Distance from origin to destination is under " + Math.round(originDStance+destinationDStance) + " meters.");
        return;        
      }

      // A penalty of 0 makes each transfer link cost just its length divided by its s value.
      Map linkMap = findLinkAttributesForPath(conn, networkName, logicalLinkArray, 0);

      Map nodeMap = findNodeAttributesForPath(conn, networkName, logicalNodeArray, startTime, linkMap, schedKey, false);
      
      long startNodeId = nodeIds [0];
      long endNodeId = nodeIds [nodeIds.length - 2];

      MultimodalLink startLink = (MultimodalLink) linkMap.get(startNodeId);
      int firstLinkCategory = (startLink).getLinkCategory();
      MultimodalLink lastLink = (MultimodalLink) linkMap.get(endNodeId);
      int lastLinkCategory = (lastLink).getLinkCategory();

      if (firstLinkCategory == 3) 
        isWalking = 1;
      if (lastLinkCategory == 3) {
        isWalkingEnd = 1;
        walkingEndDistance = lastLink.getLength();
      }

      for (int i = 0; i < nodeIds.length; i++) {

        long currentNode = nodeIds [i];

        MultimodalNode node = (MultimodalNode) nodeMap.get(currentNode);
        
        currentNode = node.getNodeID();
        currentArrTime = node.getArrivalTimeStr();
        waitInMinutes = (node.getWait())/60;
        depTime = node.getDepTimeStr();
        arrTimeAtNext = node.getArrTimeAtNext();   
        
        routeId = (node.getRouteId()).trim();routeId = routeId.trim();
        routeName = (node.getRouteName()).trim();

        dirName = (node.getDirectionName()).trim();

        currentStop = (node.getStopLocation()).trim();

        String waitMessage = "";

        walkingStartDistance = originDStance;

        if (currentNode != nodeIds [nodeIds.length - 1])
          waitMessage = "(Approx. wait: " + waitInMinutes + " min)";

        if (i == 0) {

          double distance;
          if (isWalking == 1) 
            distance = originDStance + startLink.getLength();  
          else {
            if (startByDrive) {
              S.println("Drive/Walk to");
              S.println(currentStop);
              S.println(" (" + Math.round(walkingStartDistance) + " meters).   ");
              S.println();
            } else {
              S.println("Walk/Drive to");
              S.println(currentStop);
              S.println(" (" + Math.round(walkingStartDistance) + " meters).   ");
              S.println();
            }
            S.println();
            S.println("[" + transferScore + "]");
            S.println("Board Route " + routeId + " " + "(" + dirName + ")");
            S.println("At " + currentStop + " ");
            S.println("Dep. Time : " + depTime);
            startTime = depTime;
          } 
        } else {
            if (!(((prevRouteId.equalsIgnoreCase(routeId)) && 
                (prevDirName.equalsIgnoreCase(dirName))) || 
                (i == nodeIds.length - 1))) {
              double distance = Math.round(((MultimodalLink) linkMap.get(startNode)).getLength()); 

              transferScore = i > 1 ? transferScore + 1 : transferScore; // Should not increment for previous stop
              if (i > 1) {
                if (i < nodeIds.length - 1) {
                  S.println();
                  S.println("Get down at " + nextStop + ";");
                  S.println();
                  S.println("[" + transferScore + "]");
                  S.println("Transfer to Route " + routeId + " ");
                  S.println("Board Route " + routeId + " " + "(" + dirName + ")");
                  S.println("At " + currentStop);
                  S.println("Dep. Time : " + depTime);
                }
              } else if (isWalking == 1 && i == 1) {
                  if (startByDrive) {
                    S.println("Drive/Walk to");
                    S.println(currentStop);
                    S.println(" (" + Math.round(walkingStartDistance) + " meters).   ");
                    S.println();
                  } else {
                    S.println("Walk/Drive to");
                    S.println(currentStop);
                    S.println(" (" + Math.round(walkingStartDistance) + " meters).   ");
                    S.println();
                  }
                  S.println("[" + transferScore + "]");
                  S.println("Board Route " + routeId + " " + "(" + dirName + ")" + " ");
                  S.println("At " + currentStop);
                  S.println("Dep. Time : " + depTime);
                  startTime = depTime;
              }
            }
            if (isWalkingEnd == 1 && i == nodeIds.length - 1) // To last stop
              destinationDStance += walkingEndDistance;
        }                  
        
        if (i == nodeIds.length - 1 && isWalkingEnd == 0) { // To last stop
          endTrip = depTime;
          if (endByDrive) {
            S.println();
            S.println("Get down at " + currentStop);
            S.println("At " + currentArrTime);
            S.println();
            S.println("Drive/Walk from");
            S.println(currentStop);
            S.println(" (" + Math.round(destinationDStance) + " meters)" + " " + "to destination.");
          } else {
            S.println();
            S.println("Get down at " + currentStop);
            S.println("At " + currentArrTime);
            S.println();
            S.println("Walk/Drive from");
            S.println(currentStop);
            S.println(" (" + Math.round(destinationDStance) + " meters)" + " " + "to destination.");
          }
        } else if (isWalkingEnd == 1 && i > 0) {
            if (i == nodeIds.length - 1) {
              endTrip = arrTime;
              S.println();
              S.println("Get down at " + nextStop);
              S.println("At " + arrTime);
              S.println();
              S.println("Walk/Drive from");
              S.println(nextStop);
              S.println(" (" + Math.round(destinationDStance) + " meters)" + " " + "to destination.");
            }
        } 

        prevRouteId = routeId;
        prevDirName = dirName;
        nextStop = currentStop; // Save stop location name
        startNode = currentNode;
        arrTime = currentArrTime;
      }
      S.println();
      
      Date recStartDate = (Date) dFormat.parse (startTime);
      Date recEndDate = (Date) dFormat.parse (endTrip);
      S.println("Trip Travel Time: " + " " + Math.abs(Math.round((recEndDate.getTime() - recStartDate.getTime())/(1000*60))) + " minutes.");
    } catch (Exception sqlEx) {
      sqlEx.printStackTrace();
    }
  }  
  
  /**
   * Forward counterpart of the grid printReverse: it captures print output in a buffer and wraps
   * it with the same space-to-newline scan.
   */
  public static void print(Connection conn, NetworkIO io, PrintStream S, String networkName,
                           LogicalPath path1, double originDStance, 
                           boolean startByDrive, double destinationDStance, boolean endByDrive,
                           String startTime, int penaltyTime, int schedKey, int grid) throws SQLException {
    networkName = Util.checkSQLName(networkName, 128);
                        
    // Create ByteArrayOutputStream
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    print(conn, io, new PrintStream(out), networkName, path1, originDStance, 
          startByDrive, destinationDStance, endByDrive, startTime, penaltyTime, schedKey);
    
    String  str = out.toString();
    String word = new String();
    int  i = 0;
    int  shiftAcc = 0;
    int  currPos = 0;
    int  end = grid;

    while (currPos < str.length()) {
      // Advance to the position where the current line reaches the grid width
      for ( ; (currPos < end) && (currPos < str.length()); currPos++) {
        if (str.charAt(currPos) == '\n') {
          end += grid;
        } else {
          end--;
        }
        shiftAcc++;
      }
      
      if (currPos < str.length()) {
        if (str.charAt(currPos) == SEPARATOR.charAt(0)) {
          str = shiftStr(str, currPos, false);
          end += grid + 1;
        } else {
          for ( ; (currPos < str.length()) && str.charAt(currPos) != SEPARATOR.charAt(0); currPos++);
          str = shiftStr(str, currPos, false);
          end += grid + 1;
        }
      }
    }
    S.println(str); 
  }              
    
  /**
   * Returns str followed by two separator characters, with a line break at index. Without shQuote
   * the character at index becomes a newline, so "ab cd" at index 2 gives "ab\ncd  ". With
   * shQuote, "-\n" is inserted before index and the later characters move right two places; the
   * loop reads two places back, so index must be at least 2.
   */
  public static String shiftStr(String str, int index, boolean shQuote) {
    char temp [] = new char [str.length() + 2];
    
    for (int i = 0; i < str.length(); i++)
      temp [i] = str.charAt(i);
    temp [str.length()] = SEPARATOR.charAt(0); 
    temp [str.length() + 1] = SEPARATOR.charAt(0);
    
    if (shQuote) {
      // Break the word with a hyphen followed by a new line
      for (int i = str.length() + 1; i >= index; i--)
        temp [i] = temp [i - 2];
      temp [index + 1] = '\n';
      temp [index] = '-';
    } else 
      temp [index] = '\n';                        // Replace space char with new line char

    return new String(temp);
  }
    
  /**
   * Builds a map from start node id to MultimodalLink by looking up each link id in the network's
   * service and transfer link tables. A service row gives category 1, and a transfer row gives
   * category 3 with penaltyTime minutes added to its cost. On any exception the map built so far
   * is returned.
   */
  public static Map<Long, MultimodalLink> findLinkAttributesForPath (Connection connection, 
                                                                     String networkName, 
                                                                     LogicalLink[] links,
                                                                     int penaltyTime) 
                              throws SQLException {
    
    networkName = Util.checkSQLName(networkName, 128);
    Map<Long, MultimodalLink> linkAttrMap = new HashMap<Long, MultimodalLink>();
    // Default table names used when the metadata table has no row for the network.
    String serviceLinkTbl = networkName + "_SERVICE_LINK$";
    String transferLinkTbl = networkName + "_TRANSFER_LINK$";
    
    try {  
      PreparedStatement prepstmt = null;
      ResultSet rslt = null;
      String queryStr = "";
      // Get names of the service and transfer link tables for the given network
      queryStr = "SELECT " + "service_link_table_name" + 
                 ", " + "transfer_link_table_name" + 
                 " " + " FROM " + "ndm_multimodal_metadata" + 
                 " " + " WHERE upper(" + "network_name" + 
                 ") = ? ";
      prepstmt = connection.prepareStatement(queryStr);
      prepstmt.setString(1, networkName.toUpperCase());
      rslt = prepstmt.executeQuery();
      // Only the first matching metadata row is read.
      if (rslt.next()) {
        serviceLinkTbl = rslt.getString(1);
        transferLinkTbl = rslt.getString(2);
      }
      
      rslt.close();
      prepstmt.close();
      
      // The table names are concatenated into SQL, so they are passed through the name check
      // first.
      serviceLinkTbl = Util.checkSQLName(serviceLinkTbl, 128);
      transferLinkTbl = Util.checkSQLName(transferLinkTbl, 128);
          
      // Each link id is tried against both tables; a link found in neither adds nothing to the
      // map.
      for (int i = 0; i < links.length; i++) {  
        queryStr = "SELECT start_node_id,end_node_id,cost" + " " +
                   "FROM " + serviceLinkTbl + " " +
                   "WHERE link_id=?";
        prepstmt = connection.prepareStatement(queryStr);
        prepstmt.setLong(1, links [i].getId());
        rslt = prepstmt.executeQuery();
        if (rslt.next()) {
          long startNodeId = rslt.getLong(1);
          long endNodeId = rslt.getLong(2);
          // The cost is read with getInt, so any fractional part in the column is lost.
          double cost = rslt.getInt(3);
          MultimodalLink trLnk = 
              new MultimodalLink(links [i].getId(), startNodeId, endNodeId, 
                                 (float)(MM_SPEED_LIMIT * cost), 
                                 cost, 
                                 1);
          // Entries are keyed by start node, so a later link leaving the same node replaces an
          // earlier one, and a transfer row replaces a service row for the same link.
          linkAttrMap.put(new Long(startNodeId), trLnk);
        }
      
        rslt.close();
        prepstmt.close();

        queryStr = "SELECT start_node_id,end_node_id,cost,s" + " " +
                   "FROM " + transferLinkTbl + " " +
                   "WHERE link_id=?";
        prepstmt =  connection.prepareStatement(queryStr);
        prepstmt.setLong(1, links [i].getId());
        rslt = prepstmt.executeQuery();
        if (rslt.next()) {
          long startNodeId = rslt.getInt(1);
          long endNodeId = rslt.getLong(2);
          double cost = rslt.getInt(3); 
          float s = rslt.getFloat(4); 
          // Length is the stored cost, and cost becomes cost / s plus the penalty in seconds: cost
          // 400, s 1.33 and penalty 5 give 400 / 1.33 + 300, about 600.75.
          MultimodalLink trLnk = 
              new MultimodalLink(links [i].getId(), startNodeId, endNodeId, 
                                 (float)(cost), 
                                 (cost / s) + (penaltyTime * 60), 
                                 3);
          linkAttrMap.put(new Long(startNodeId), trLnk);
        }
      
        rslt.close();
        prepstmt.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return linkAttrMap;
  }
      
  /**
   * Walks the nodes in the given order and builds each node's arrival, departure and wait. Each
   * arrival is the previous departure plus the cost of the link leaving the previous node, or
   * minus that cost when reverse is set. Service-link nodes wait for a scheduled departure;
   * transfer nodes leave on arrival. Route and stop names come from the stop-node map joined to
   * the route table.
   */
  public static Map<Long, MultimodalNode> findNodeAttributesForPath(Connection connection, 
                                                                    String networkName, 
                                                                    LogicalNode[] nodes,
                                                                    String startTime,
                                                                    Map<Long, MultimodalLink> linkAttrMap, 
                                                                    int schedKey, boolean reverse) 
                              throws SQLException {
    
    networkName = Util.checkSQLName(networkName, 128);          
    String startTimePassed = startTime;
    // Fallback table names used when ndm_multimodal_metadata has no row for the network.
    String stopNodeIdMapTable = networkName + "_STOP_NODE_ID_MAP";
    String routeTbl = networkName + "_ROUTE" + "$";
    Map<Long, MultimodalNode> nodeAttrMap = new HashMap<Long, MultimodalNode>();
    
    try {  
      PreparedStatement prepstmt = null;
      ResultSet rslt = null;
      String queryStr = "";
      // Get names of the stop-node map and route tables for the given network
      queryStr = "SELECT " + "stop_node_map_table_name" + 
                 ", " + "route_table_name" + 
                 " " + " FROM " + "ndm_multimodal_metadata" + 
                 " " + " WHERE upper(" + "network_name" +
                 ") = ? ";
      prepstmt = connection.prepareStatement(queryStr);
      prepstmt.setString(1, networkName.toUpperCase());
      rslt = prepstmt.executeQuery();
      if (rslt.next()) {
        stopNodeIdMapTable = rslt.getString(1);
        routeTbl = rslt.getString(2);
      }
      
      rslt.close();
      prepstmt.close();

      // Declared outside the loop, so a node with no stop-map row or an unknown direction id keeps
      // the previous node's values.
      String routeId = null;
      int dirId = 0;
      int seqNo = 0;
      String dirName = null;
      String stopLocation = null;
      String routeName = null;
      String arrTime = startTime;
      String depTime = null;    
      long waitTime = 0;
          
      stopNodeIdMapTable = Util.checkSQLName(stopNodeIdMapTable, 128);
      routeTbl = Util.checkSQLName(routeTbl, 128);
      
      queryStr = "SELECT m.route_id,m.direction_id,m.stop_id,m.stop_name," + "r.route_short_name " +
                 " FROM " + stopNodeIdMapTable + " " + "m" + ", " + routeTbl + " " + "r" + " " +
                 " WHERE " +
                 " r.route_id=m.route_id AND " +
                 " m.node_id=?";
      
      for (int i = 0; i < nodes.length; i++) {
        prepstmt = connection.prepareStatement(queryStr);

        prepstmt.setLong(1, nodes [i].getId());
        rslt = prepstmt.executeQuery();

        if (rslt.next()) {
          routeId = rslt.getString(1);
          dirId = rslt.getInt(2);
          seqNo = rslt.getInt(3);
          stopLocation = rslt.getString(4);
          routeName = rslt.getString(5);
        }
      
        rslt.close();
        prepstmt.close();
      
        // Direction id 0 is Inbound and 1 is Outbound; any other value leaves dirName as it was,
        // which is null before the first match.
        switch (dirId) {
          case 0: 
            dirName = "Inbound";
            break;
          case 1:
            dirName = "Outbound";
            break;
        }
      
        // Reset for each node, so a node without an outgoing link in linkAttrMap contributes no
        // cost and keeps the previous departure string.
        double cost = 0.0;
        int routeType = 1; // Service link
        String startTimeAttr = arrTime;

        if (linkAttrMap.containsKey(nodes [i].getId())) {
          routeType = (linkAttrMap.get(nodes [i].getId())).getLinkCategory();
          cost = (linkAttrMap.get(nodes [i].getId())).getCost();
          // A category-1 link waits for a scheduled departure from this node's schedule table.
          if (routeType == 1) { // Service link
            Date[] nodeArray = getNodeSchedule(nodes [i], schedKey);
            // If the node has no schedule for schedKey, it departs at its arrival with zero wait.
            MultimodalNode trNd = (nodeArray == null) ? new MultimodalNode(nodes [i].getId(), startTimeAttr, 0) : findEarliestDepartureTime(nodes [i], nodeArray, startTimeAttr, reverse);
            depTime = trNd.getDepTimeStr(); 
            waitTime = trNd.getWait();
          } else {
            // Any other category departs at the arrival time with no wait.
            depTime = startTimeAttr;
            waitTime = 0;
          }
        }
      
        // Going forward, the final node's departure is forced to its arrival, which the printers
        // use as the trip end.
        if (!reverse) {
          if (i == nodes.length - 1) {
            depTime = arrTime;
            waitTime = 0;
          }
        } else {
          // In reverse, node 0 takes the cost and category of the link leaving node 1 and, for a
          // service link, looks up its scheduled departure; this block needs more than two nodes.
          if (i == 0) {
            if (i+1 < nodes.length - 1) {
              cost = (linkAttrMap.get(nodes [i+1].getId())).getCost();
              if ((linkAttrMap.get(nodes [i + 1].getId())).getLinkCategory() == 1) {
                Date[] nodeArray = getNodeSchedule(nodes [i], schedKey);
                MultimodalNode trNd = findEarliestDepartureTime(nodes [i], nodeArray, startTimeAttr, reverse);
                depTime = trNd.getDepTimeStr(); 
                waitTime = trNd.getWait();
              } else {
                depTime = arrTime;
              }
            }
          }
        }
      
        MultimodalNode trNode = 
          new MultimodalNode(nodes [i].getId(), arrTime, depTime, startTimeAttr, waitTime, routeName, routeId, dirName, stopLocation);
        nodeAttrMap.put(new Long(nodes [i].getId()), trNode);
      
        // Forward: a departure of 08:05:00 and a cost of 300 give 08:10:00 as the next node's
        // arrival; the last node does not advance the time. Reverse subtracts instead and also
        // runs for the last node.
        if (!reverse) {
          if (i < nodes.length - 1)
            arrTime = addCostToCurrentTime(depTime, cost, reverse);
        } else 
          arrTime = addCostToCurrentTime(depTime, cost, reverse);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return nodeAttrMap; 
  }
  
  /**
   * Returns the departure table stored for schedKey in the node's multimodal user data, or null if
   * there is none. The user data is expected to be a list whose first element is a map from
   * schedule key to a Date array.
   */
  public static Date[] getNodeSchedule(LogicalNode node, int schedKey) {  
    try {
      Map schedMap = null;

      // The message is only printed; the next line then fails on the missing data, and the catch
      // returns null.
      if (node.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_MULTIMODAL) == null) 
        System.out.println("Node " + node.getId() + " User data is null");
      schedMap = (HashMap) node.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_MULTIMODAL).get(0);
    
      // A node without this schedule key gives null, which findNodeAttributesForPath treats as
      // leaving without a wait.
      if (!schedMap.containsKey(schedKey)) 
        return null;
    
      return (Date[]) schedMap.get(schedKey);
    
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }
  
  /**
   * Picks a departure and a wait from nodeSchedule for the given HH:mm:ss time, using the reverse
   * or forward cost calculator's binary searches over the whole array. The result node holds the
   * departure time string and the wait.
   */
  public static MultimodalNode findEarliestDepartureTime(LogicalNode node, Date[] nodeSchedule, String currentTime, boolean reverse) {
    ResultSet rslt = null;
    long seqNumber = 0;
    long waitTime = 0;

    Date binSearchRet = reverse ? 
        MultimodalRevNodeCostCalculator.binarySearchForEarliestDeparture(nodeSchedule, 0, nodeSchedule.length-1, currentTime) : 
        MultimodalNodeCostCalculator.binarySearchForEarliestDeparture(nodeSchedule, 0, nodeSchedule.length-1, currentTime);             
         
    waitTime = reverse ? 
        MultimodalRevNodeCostCalculator.binarySearchForLeastWait(nodeSchedule, 0, nodeSchedule.length-1, currentTime) :
        MultimodalNodeCostCalculator.binarySearchForEarliestDep(nodeSchedule, 0, nodeSchedule.length-1, currentTime);
    // In the standard Date.toString format, characters 11 to 19 are the HH:mm:ss field followed by
    // a space, which dFormat still parses.
    MultimodalNode trNode = new MultimodalNode(node.getId(), binSearchRet.toString().substring(11, 20), waitTime);
    
    return trNode;
  }
  
  /**
   * Adds a cost in seconds to an HH:mm:ss time, or subtracts it when reverse is set, and returns
   * the new HH:mm:ss string. A string that fails to parse prints a hint and returns null.
   */
  private static String addCostToCurrentTime(String currentTime, double externalCost, boolean reverse) {
    String addedTime = null;
    Date recDate = null;
    
    try {  
      recDate = (Date) dFormat.parse(currentTime);
      // The cast applies before the division, so 3725.6 gives 1 hour, then 2 minutes, and
      // round(5.6) = 6 seconds.
      int hours = (int) externalCost/(60*60);
      int minutes = (int) (externalCost / 60) - (hours * 60);
      int seconds = (int) Math.round(externalCost - ((hours * 60 * 60) + (minutes * 60)));
      // Adding the parts one field at a time lets the Calendar roll across minute, hour and day
      // boundaries, so 23:59:00 plus 120 seconds gives 00:01:00.
      Calendar gcalendar = Calendar.getInstance(est, Locale.US);
      gcalendar.setTime(recDate);
      // Negating all three parts turns the addition into a subtraction, for times counted
      // backward.
      if (reverse) {
        hours = -hours;
        minutes = -minutes;
        seconds = -seconds;
      }

      gcalendar.add(Calendar.HOUR, hours);
      gcalendar.add(Calendar.MINUTE, minutes);
      gcalendar.add(Calendar.SECOND, seconds);
      Date newDate = gcalendar.getTime();
      // Same Date.toString slice as findEarliestDepartureTime, giving the time of day plus a
      // trailing space.
      addedTime = newDate.toString().substring(11, 20);
    } catch (Exception ex) {
      System.out.println("Check " + currentTime + " Format: HH:mm:ss");
    }
    return addedTime;
  }
  
  /**
   * One printable stop on the trip, built by findNodeDetails and read by the String-argument
   * print. The first and last stop flags decide whether print shows a boarding, a final get-down
   * or a transfer.
   */
  public static class ScheduleEntry {
    long nodeId;
    String stopName;
    String routeName;
    String directionName;
    long wait;
    String arrivalTimeStr;
    String departureTimeStr;
    String nextStop;
    boolean isFirstStop;
    boolean isLastStop;

    public ScheduleEntry (long nodeId, String stopName, String routeName, 
                          String directionName, long wait, String arrivalTimeStr, 
                          String departureTimeStr, String nextStop, 
                          boolean isFirstStop, boolean isLastStop) {
      this.nodeId = nodeId;
      this.stopName = stopName;
      this.routeName = routeName;
      this.directionName = directionName;
      this.wait = wait;
      this.arrivalTimeStr = arrivalTimeStr;
      this.departureTimeStr = departureTimeStr;
      this.nextStop = nextStop;
      this.isFirstStop = isFirstStop;
      this.isLastStop = isLastStop;
    }
    
    /**
     * Stop and route info only, leaving the wait, times, next stop and flags at their defaults;
     * findNodeDetails uses these as lookup records before building full entries.
     */
    public ScheduleEntry (long nodeId, String stopName, String routeName, String directionName) {
      this.nodeId = nodeId;
      this.stopName = stopName;
      this.routeName = routeName;
      this.directionName = directionName;
    }
    
    public long getNodeId() {
      return nodeId;
    }
    
    public String getStopName() {
      return stopName;
    }
    
    public String getRouteName() {
      return routeName;
    } 
    
    public String getDirectionName() {
      return directionName;
    }
    
    public long getWait() {
      return wait;
    }
    
    public String getArrivalTimeStr() {
      return arrivalTimeStr;
    }
    
    public String getDepartureTimeStr() {
      return departureTimeStr;
    }
    
    public String getNextStop() {
      return nextStop;
    }
    
    public boolean isFirstStop() {
      return isFirstStop;
    }
    
    public boolean isLastStop() {
      return isLastStop;
    }
  }
  
  /**
   * Writes each schedule entry on its own line to System.out, printing null entries as the word
   * null.
   */
  public static void printNodeSchedule(Date [] array) {
    for (int i = 0; i < array.length; i++) {
      if (array [i] != null)
        System.out.println(array [i].toString() + ", ");
      else
        System.out.println("null" + ",");
    }
  }
  
  /**
   * Returns one stop name per node id, in the same order, read from the stop-node map table named
   * in MULTIMODAL_COMPONENT_METADATA.
   */
  public static String[] findStopNames(Connection connection, 
                                       String networkName,
                                       long[] nodeIds)
                              throws SQLException {
          
    networkName = Util.checkSQLName(networkName, 128); 
    String[] stopNames = new String[nodeIds.length];
    String stopNodeIdMapTable = networkName + "_STOP_NODE_ID_MAP";
    String queryStr;
    PreparedStatement prepstmt = null;
    ResultSet rslt = null;
    
    try {
      // Get name of the stop-node map table
      queryStr = "SELECT " + "stop_node_map_table_name" + 
                 " " + " FROM " + "MULTIMODAL_COMPONENT_METADATA" +
                 " " + " WHERE upper(" + "network_name" + 
                 ") = ?";

      prepstmt = connection.prepareStatement(queryStr);
      prepstmt.setString(1, networkName.toUpperCase());
      rslt = prepstmt.executeQuery();
      // Without a metadata row, the default table name built from the network name is used.
      if (rslt.next()) 
        stopNodeIdMapTable = rslt.getString(1);
      
      rslt.close();
      prepstmt.close();
      
      stopNodeIdMapTable = Util.checkSQLName(stopNodeIdMapTable, 128);
      queryStr = "SELECT m.stop_name" + " " + 
                 "FROM " + stopNodeIdMapTable + " " + "m" + "  " +
                 "WHERE " +
                 " m.node_id=?";
      
      for (int i = 0; i < nodeIds.length; i++) {
        prepstmt = connection.prepareStatement(queryStr);
        prepstmt.setLong(1, nodeIds [i]);
        rslt = prepstmt.executeQuery();
        // The row is assumed to exist; a node with no row makes getString throw, and the catch
        // leaves that slot and all later slots null.
        rslt.next();
        stopNames [i] = rslt.getString(1);
        
        rslt.close();
        prepstmt.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return stopNames;
  }
  
  /**
   * Prints directions from the path's own costs, not from node schedules: findLinkDetails supplies
   * link categories and findNodeDetails builds timed ScheduleEntry objects, and only nodes that
   * got an entry print anything. Here the start time is the only timing argument used.
   */
  public static void print(Connection conn, NetworkIO io, PrintStream S, String networkName,
                           LogicalPath path1, double originDStance, 
                           boolean startByDrive, double destinationDStance, boolean endByDrive,
                           String startTime, int penaltyTime, String str) 
                      throws LODNetworkException, SQLException {
    networkName = Util.checkSQLName(networkName, 128);

    LogicalLink logicalLinkArray [] = io.readLogicalLinks(path1.getLinkIds(), true);
    LogicalNode logicalNodeArray [] = io.readLogicalNodes(path1.getNodeIds(), true);
    long [] linkIds = path1.getLinkIds();
    long [] nodeIds = path1.getNodeIds();
    // Unlike the other printers, an empty path is detected by the length of the logical link
    // array.
    if (logicalLinkArray.length == 0) {
      S.println("Stops on the route are :");
      String stopNames [] = findStopNames(conn, networkName, nodeIds);
      for (int i = 0; i < stopNames.length; i++)
        S.println(stopNames [i] + ";");
      S.println("Check whether the first and last stops are the same.");
      S.println("Distance from origin to destination is about " + Math.round(originDStance+destinationDStance) + " meters.");
      return;        
    }

    Map linkMap = findLinkDetails(conn, logicalLinkArray, penaltyTime);

    // Depends on linkMap, whose categories decide which nodes get first, transfer and last
    // entries.
    Map nodeMap = findNodeDetails(conn, networkName, path1, logicalNodeArray, linkMap, startTime, false);

    int transferScore = 1;
    for (int i = 0; i < nodeIds.length; i++) {
      long nodeId = nodeIds [i];
      // Nodes without an entry are skipped silently, so the output shows only the first stop,
      // transfer points and the last stop.
      if (nodeMap.containsKey(nodeId)) {
        ScheduleEntry sE = (ScheduleEntry) nodeMap.get(nodeId);
        String stopName = sE.getStopName();
        String routeName = sE.getRouteName();
        String dirName = sE.getDirectionName();
        long waitTime = sE.getWait();
        String arrTime = sE.getArrivalTimeStr();
        String depTime = sE.getDepartureTimeStr();
        String nextStop = sE.getNextStop();
        boolean isFirstStop = sE.isFirstStop();
        boolean isLastStop = sE.isLastStop();
        // The first stop prints the boarding under [1]; the last stop and each transfer raise the
        // counter before printing.
        if (sE.isFirstStop()) {
          S.println();
          S.println("[" + transferScore + "]");
          S.println("Drive/Walk to");
          S.println(stopName);
          S.println("Board Route " + routeName + " " + "(" + dirName + ")");
          S.println("Dep. Time : " + depTime);
          S.println();
        } else if (sE.isLastStop()) {
          transferScore++;
          S.println();
          S.println("Get down at " + stopName);
          S.println("At " + depTime);
          S.println();
          S.println("Drive/Walk from");
          S.println(stopName); 
        } else {
          transferScore++;
          S.println("Get down at " + stopName + ";");
          S.println();
          S.println("[" + transferScore + "]");
          S.println("Transfer to Route " + routeName + " ");
          S.println("Board Route " + routeName + " " + "(" + dirName + ")");
          S.println("At " + nextStop);
          S.println("Dep. Time : " + depTime);
        }
      }
    }
  }
  
  // Computes attributes of an array of logical links
  public static Map<Long, MultimodalLink> findLinkDetails(Connection connection, 
                                                          LogicalLink [] linkDetails,
                                                          int penaltyTime) {
    // Reads each link's category (element 0) and subcategory (element 2) from its multimodal user
    // data and keys the result by start node. Category 2 keeps the cost as time and scales it to a
    // length; any other category treats the cost as a length and turns it into time at avgSpeed.
    long startNodeId = 0;
    long endNodeId = 0;
    long linkId = 0;
    double cost = 0.0;
    double avgSpeed = 1.33;

    Map<Long, MultimodalLink> linkMap = new HashMap<Long, MultimodalLink>();  
    try { 
      for (int i = 0; i < linkDetails.length; i++) {
        linkId = linkDetails [i].getId();
        startNodeId = linkDetails [i].getStartNodeId();
        endNodeId = linkDetails [i].getEndNodeId();
        cost = linkDetails [i].getCost();
        // Prints each link's category count to System.out as a trace.
        System.out.println(linkId + " Number of Categories = " + 
                           linkDetails [i].getCategorizedUserData().getNumberOfCategories());
        int category = (Integer) (linkDetails [i].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_MULTIMODAL)).get(0);
        int subcategory = (Integer) (linkDetails [i].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_MULTIMODAL)).get(2); 
        // Category 2 with cost 60 gives length 1066.68 and cost 60; any other category with cost
        // 200 gives length 200 and cost 200 / 1.33, about 150.38.
        float length = (category == 2) ? (float)(MM_SPEED_LIMIT * cost) : (float)cost;
        cost = (category == 2) ? cost : ((double) length / avgSpeed);
        MultimodalLink trLink = new MultimodalLink(linkId, 
                                                   startNodeId, 
                                                   endNodeId, 
                                                   length,
                                                   cost,
                                                   category,
                                                   subcategory);
        // A later link leaving the same node replaces the earlier one.
        linkMap.put(new Long(startNodeId), trLink);
      }
    } catch (Exception ex) {
      // The id of the link that failed is printed, and the links read before it are still
      // returned.
      System.out.println("Link " + linkId);
      ex.printStackTrace();
    }

    return linkMap;
  }
  
  /**
   * Builds ScheduleEntry objects for the first stop, walking transfer points and the last stop of
   * the path. Times are offsets from startTime taken from the path's cost-at-node and cost-to-node
   * arrays, not from node schedules. Stop and route names come from one query over all of the
   * path's node ids. Returns null for a one-node path; errors leave a partial map.
   */
  public static Map<Long, ScheduleEntry> findNodeDetails(Connection connection, 
                                                         String networkName, 
                                                         LogicalPath path, 
                                                         LogicalNode [] nodeDetailsArray,
                                                         Map<Long, MultimodalLink> linkMap, 
                                                         String startTime,
                                                         boolean reverse) 
                                  throws SQLException {
    
    networkName = Util.checkSQLName(networkName, 128);
    String startTimePassed = startTime;
    String stopNodeIdMapTable = networkName + "_STOP_NODE_ID_MAP";
    String routeTbl = networkName + "_ROUTE" + "$";
    Map<Long, ScheduleEntry> nodeMap = new HashMap<Long, ScheduleEntry>();       
    Map<Long, ScheduleEntry> nodeArrayMap = new HashMap<Long, ScheduleEntry>();       
    
    System.out.println("Start " + startTime + "  " + startTimePassed);
    
    // Node ids come from the path, not from the logical node array, and their order sets the
    // positions used below.
    long [] nodeIdsDetailsWithoutLinks = path.getNodeIds();

    try {
      PreparedStatement prepstmt = null;
      ResultSet rslt = null;
      String queryStr = "";
      int dirId = 0;
      String routeId = null;
      int seqNo = 0;
      String dirName = null;
      String stopLocation = null;
      String routeName = null;

      // Get name of the stop-node map table 
      queryStr = "SELECT " + "stop_node_map_table_name" + 
        ", " + "route_table_name" +
        " " + " FROM " + "multimodal_component_metadata" +
        " " + " WHERE upper(" + "network_name" +
        ") = ? ";
      prepstmt = connection.prepareStatement(queryStr);
      prepstmt.setString(1, networkName.toUpperCase());

      rslt = prepstmt.executeQuery();
      if (rslt.next()) {
        stopNodeIdMapTable = rslt.getString(1);
        routeTbl = rslt.getString(2);
      }

      rslt.close();
      prepstmt.close();
      
      // Select node and stop info for the target stop nodes
      stopNodeIdMapTable = Util.checkSQLName(stopNodeIdMapTable, 128);
      routeTbl = Util.checkSQLName(routeTbl, 128);

      queryStr = "SELECT m.node_id,m.route_id,m.direction_id,m.stop_id, m.stop_name," + "r.route_short_name" + " " + 
        " FROM " + stopNodeIdMapTable + " "  + "m" + ", " + routeTbl + " "  + "r" + " " +
        " WHERE " + 
        " r.route_id=m.route_id AND " + 
        " m.node_id IN " + " (SELECT column_value FROM table(:varray)) ";
      
      prepstmt = connection.prepareStatement(queryStr);
      // The node ids are bound as one SDO_NUMBER_ARRAY collection, so a single IN (table(...))
      // query fetches stop info for the whole path.
      ArrayDescriptor aDescriptor = ArrayDescriptor.createDescriptor("SDO_NUMBER_ARRAY", connection);
      prepstmt.setArray(1, new ARRAY(aDescriptor, connection, nodeIdsDetailsWithoutLinks));
      rslt = prepstmt.executeQuery();

      while (rslt.next()) {
        long nodeId = rslt.getLong(1);
        routeId = rslt.getString(2);
        dirId = rslt.getInt(3);
        seqNo = rslt.getInt(4);
        stopLocation = rslt.getString(5);
        routeName = rslt.getString(6);
        
        // Any non-zero direction id is Outbound here, unlike findNodeAttributesForPath, which only
        // maps 1.
        if (dirId == 0)
          dirName = "Inbound";
        else
          dirName = "Outbound";

        ScheduleEntry sE = new ScheduleEntry(nodeId, stopLocation, routeName, dirName);
        nodeArrayMap.put(nodeId, sE);
      }
      rslt.close();
      prepstmt.close();
      
      // Costs at and to the nodes of the path
      double nodeCosts [] [] = path.getCostsAtNodes();
      double transferNodeCosts [] [] = path.getCostsToNodes();
      
      double cost = 0;
      int routeType = 2;
      // currentTime is never advanced, so each time below is startTime plus a cost read from the
      // path arrays.
      String currentTime = startTime;
      System.out.println("Start " + startTime + "  " + currentTime);
      String arrTime = "";
      String depTime = "";
      int secondFromLast = 2;
      double originToWalkingStart = 0.0;
      // A single-node path has no second stop to board at, so null is returned rather than a map;
      // callers that read the map must handle that.
      if (nodeIdsDetailsWithoutLinks.length == 1) {
        System.out.println("There is only stop on the computed route");
        return null;
      }

      for (int i = 0; i < nodeIdsDetailsWithoutLinks.length; i++) {
        long startNodeId = nodeIdsDetailsWithoutLinks [i];
        // Only nodes that start a link are considered, so the last node is never handled at its
        // own index.
        if (linkMap.containsKey(startNodeId)) {
          routeType = (linkMap.get(startNodeId)).getLinkCategory();
          if (i == 0) { // First stop
            // A walking first link (category 4 or 5) makes node 1 the first stop: its arrival adds
            // node 0's cost and the walk cost, and its departure adds a further node 0 cost.
            if (((routeType == 4) || (routeType == 5))) { // Walking
              cost = (linkMap.get(startNodeId)).getCost();
              arrTime = addCostToCurrentTime(currentTime, nodeCosts [0] [0] + cost , false);
              ScheduleEntry sE = nodeArrayMap.get(nodeIdsDetailsWithoutLinks [1]);
              depTime = addCostToCurrentTime(arrTime, nodeCosts [0] [1], false);
              System.out.println("1. " + arrTime + "  " + depTime);
              ScheduleEntry sENew = new ScheduleEntry(nodeIdsDetailsWithoutLinks [1], sE.getStopName(), sE.getRouteName(), sE.getDirectionName(), (long) nodeCosts [1] [0], arrTime, depTime, null, true, false);
              nodeMap.put(nodeIdsDetailsWithoutLinks [1], sENew);
            } else {
              // Otherwise node 0 is the first stop, with equal arrival and departure times.
              arrTime = addCostToCurrentTime(currentTime, nodeCosts [0] [0], false);
              System.out.println("2. " + currentTime + "  " + arrTime + "  " + arrTime + "  " + nodeCosts [0] [0]);
              ScheduleEntry sE = nodeArrayMap.get(nodeIdsDetailsWithoutLinks [0]);
              ScheduleEntry sENew = new ScheduleEntry(nodeIdsDetailsWithoutLinks [0], sE.getStopName(), sE.getRouteName(), sE.getDirectionName(), (long) nodeCosts [0] [0], arrTime, arrTime, null, true, false);
              nodeMap.put(nodeIdsDetailsWithoutLinks [0], sENew);
            }
          } else if (i < nodeIdsDetailsWithoutLinks.length - secondFromLast) {
              if (((routeType == 4) || (routeType == 5))) {
                String stopArrTime = addCostToCurrentTime(currentTime, transferNodeCosts [i] [0], false);
                depTime = addCostToCurrentTime(stopArrTime, nodeCosts [i] [0], false);
                System.out.println("3. " + arrTime + "  " + depTime);
                ScheduleEntry sENew = new ScheduleEntry(nodeIdsDetailsWithoutLinks [i], (nodeArrayMap.get(nodeIdsDetailsWithoutLinks [i])).getStopName(), (nodeArrayMap.get(nodeIdsDetailsWithoutLinks [i + 1])).getRouteName(), (nodeArrayMap.get(nodeIdsDetailsWithoutLinks [i+1])).getDirectionName(), (long) nodeCosts [i] [0], stopArrTime, depTime, (nodeArrayMap.get(nodeIdsDetailsWithoutLinks [i + 1])).getStopName(), false, false);
                nodeMap.put(nodeIdsDetailsWithoutLinks [i], sENew);
              } 
          } else if (i == nodeIdsDetailsWithoutLinks.length - secondFromLast) {
            System.out.println("Length, i, (i+1) Length " + nodeIdsDetailsWithoutLinks.length + "  " + i + "   " + (i+1) + "   " + transferNodeCosts[0].length);
            // At the second-to-last index the final node's entry is built, with arrival and
            // departure both at startTime plus its cost-to-node value, and it is flagged as the
            // last stop.
            String lastArrTime = addCostToCurrentTime(currentTime, transferNodeCosts [i+1] [0], false);
            depTime = addCostToCurrentTime(currentTime, transferNodeCosts [i+1] [0], false);
            System.out.println("4. " + arrTime + "  " + depTime);
            ScheduleEntry sENew = new ScheduleEntry(nodeIdsDetailsWithoutLinks [i+1], (nodeArrayMap.get(nodeIdsDetailsWithoutLinks [i + 1])).getStopName(), (nodeArrayMap.get(nodeIdsDetailsWithoutLinks [i + 1])).getRouteName(), (nodeArrayMap.get(nodeIdsDetailsWithoutLinks [i+1])).getDirectionName(), (long) nodeCosts [i+1] [0], lastArrTime, depTime, (nodeArrayMap.get(nodeIdsDetailsWithoutLinks [i + 1])).getStopName(), false, true);
            nodeMap.put(nodeIdsDetailsWithoutLinks [i + 1], sENew);
          } else if (i == nodeIdsDetailsWithoutLinks.length - 1) {
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // Keys are node ids, so at most one entry is kept per node and a later entry replaces an
    // earlier one.
    return nodeMap; 
  }
}
