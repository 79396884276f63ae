package oracle.spatial.network.apps.traffic;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkBuffer;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.util.Logger;

/**
 * Finds the links impacted by an incident at a point on the network
 * and estimates the traffic speed on them.
 */
public class TrafficImpactZones {
	private static Connection conn = null;
	private static String networkName = null;
	
	public TrafficImpactZones(){
	}
	
	public TrafficImpactZones(Connection c, String netName){
		// These fields are static, so every instance shares them and the last constructed instance
		// sets the connection and network used by all static methods.
		this.conn = c;
		this.networkName = netName;
	}

	/**
	 * Unknown or null levels fall back to ERROR (7).
	 */
	private static void setLogLevel(String level) {
		if ("FATAL".equalsIgnoreCase(level)) {
			Logger.setGlobalLevel(9);
		} else if ("ERROR".equalsIgnoreCase(level)) {
			Logger.setGlobalLevel(7);
		} else if ("WARN".equalsIgnoreCase(level)) {
			Logger.setGlobalLevel(5);
		} else if ("INFO".equalsIgnoreCase(level)) {
			Logger.setGlobalLevel(4);
		} else if ("DEBUG".equalsIgnoreCase(level)) {
			Logger.setGlobalLevel(3);
		} else if ("FINEST".equalsIgnoreCase(level)) {
			Logger.setGlobalLevel(0);
		} else {
			Logger.setGlobalLevel(7);
		}
	}
		
	 /** Computes the network buffer around the given input PointOnNet
	  *  for the given cost, using one hop per link as the cost.
	  *  Set direction to 0 to compute the network buffer,
	  *  any other value computes the reaching network buffer.
	  */	 
	 public static NetworkBuffer computeNetworkBuffer(PointOnNet pon, int intervalCost, int direction) {
		
		 NetworkBuffer nb = null;
		 try {

			 // Each call fetches the network analyst through the static connection and network
			 // name, so the two-argument constructor must have been called first; failures print a
			 // trace and return null.
			 NetworkAnalyst na= LODNetworkManager.getNetworkAnalyst(LODNetworkManager.getCachedNetworkIO(conn, networkName, networkName,null));
			 PointOnNet[] pons = new PointOnNet[1];
			 pons[0] = pon;
			 LinkCostCalculator[] lc = new LinkCostCalculator[1];
			 // Every link costs one hop, so intervalCost is a hop count, not a distance.
			 lc[0] = new LinkHopCostCalculator(); 
			 na.setLinkCostCalculators(lc);
			 
			 if (direction == 0) {
		    	 nb = na.networkBuffer(pons, intervalCost, null);
			 } else {
		    	 nb = na.reachingNetworkBuffer(pons, intervalCost, null);
			 }
			
		} catch(Exception ex) {
		  ex.printStackTrace();	
		}
		
		return nb;		
	 } 
	 
	 /** Returns a map with the links in the buffer and the percentage of traffic relative to speed limit.
	  *  @param nb the network buffer
	  *  @param startPosition the percentage along the link of the buffer's start point
	  *  @return Map of link ids and percentage of traffic relative to speed limit
	  */
	 public static Map<Long, Double> findLinksAndCostsInBuffer(NetworkBuffer nb, double startPosition){
			 Map<Long, Double> linksAndCosts = new HashMap<Long, Double>();
			 long[]	nodeIds = null;
			 try {
				 
			   NetworkBuffer.Elements elem = nb.getElements();
			   nodeIds = elem.getNodes();
			   NetworkBuffer.LinkIntervals[] li = elem.getLinkIntervals();
		       final LogicalLink[] links = new LogicalLink[li.length];
		       for (int i = 0; i < li.length; i++) {
			      links[i] = li[i].getLink();
			   }
			   int idx = 0;
			   for (int i=0; i < links.length; i++) {
					 idx = 0;
					 long id = links[i].getId();
					 long sNodeId = links[i].getStartNodeId();
					 long eNodeId = links[i].getEndNodeId();
					 PointOnNet p1 = null;
							
					// Cost is taken at the end of each link, not at its start.
					p1 = new PointOnNet(id, 1.0000);
					// Only the first cost entry is used; the point sits at the link's end
					// (percentage 1.0), so it is the cost of reaching the whole link.
					double[] costs1 = nb.getCosts(p1);
							
					// The cost read at the far end of the link counts hops from the buffer's
					// start, including the partial incident link, so rounding up gives whole hops.
					// Example: start 0.4 gives cost 0.6 on the incident link, rounded up to 1,
					// which maps to 0.2 of max speed.
					int linkCost = (int)Math.ceil(costs1[0]);

					double percentageTraffic = findPercentageOfMaxSpeed(linkCost);
					linksAndCosts.put(id,percentageTraffic);

				 }	
			 } catch (Exception ex) {
				ex.printStackTrace();  
			 }
		   return linksAndCosts;	 
	 }
	 
	 /** Returns a map with the links in the buffer, their percentage of traffic relative to speed limit
	  *  and the impact interval.
	  *  @param nb the network buffer
	  *  @param startPosition the percentage along the link of the buffer's start point
	  *  @param startDateTime start of the impact interval
	  *  @param endDateTime end of the impact interval
	  *  @return Map of link ids and impacted links
	  */
	 public static Map<Long,ImpactedLink> findLinksAndCostsInBuffer(NetworkBuffer nb, double startPosition, String startDateTime,String endDateTime){
		 
		
		 
		 	Map<Long,ImpactedLink> linksAndCosts = new HashMap<Long,ImpactedLink>();
			long[]	nodeIds = null;
			 try {
				 
			   NetworkBuffer.Elements elem = nb.getElements();
			   nodeIds = elem.getNodes();
			   NetworkBuffer.LinkIntervals[] li = elem.getLinkIntervals();
		       final LogicalLink[] links = new LogicalLink[li.length];
		       for (int i = 0; i < li.length; i++) {
			      links[i] = li[i].getLink();
			   }
			   int idx = 0;
			   for (int i=0; i < links.length; i++) {
					 idx = 0;
					 long id = links[i].getId();
					 long sNodeId = links[i].getStartNodeId();
					 long eNodeId = links[i].getEndNodeId();
					 PointOnNet p1 = null;
							
					p1 = new PointOnNet(id, 1.0000);
					double[] costs1 = nb.getCosts(p1);
							
					int linkCost = (int)Math.ceil(costs1[0]);

					double percentageTraffic = findPercentageOfMaxSpeed(linkCost);
					ImpactedLink impactLink = new ImpactedLink(id, percentageTraffic, new ImpactInterval(startDateTime,endDateTime));
					linksAndCosts.put(id,impactLink);

				 }
					 
			 } catch (Exception ex) {
				ex.printStackTrace();  
			 }
		
		
		   return linksAndCosts;	 
	 }

	 
	 /* Returns the links impacted around the given point, combining
	  * the network buffer and the reaching network buffer for the given cost,
	  * with their percentage of traffic relative to speed limit.
	  */	 
	 public static Map<Long, Double> findImpactedLinks(PointOnNet pon, int cost1) {
		 	Map<Long,Double> listImpactedLinks = new HashMap<Long,Double>();
		 	double startPosition = 0.0000;
		 	try {
		 		
		 		// On a node the start position stays 0; on a link it is the fraction along that
		 		// link, later subtracted from link costs.
		 		if (!pon.isNode()) {
		 			startPosition = pon.getPercentage();
		 		}
		 		
		 		NetworkBuffer networkBuffer1 = null;
		 		// Direction 0 is the forward buffer, any other value the reaching buffer; both use
		 		// the same hop cost.
		 		networkBuffer1 = computeNetworkBuffer(pon,cost1,0);
		 		Map<Long, Double> listForwardLinks = findLinksAndCostsInBuffer(networkBuffer1, startPosition);

		 		NetworkBuffer networkBuffer2 = null;
		 		networkBuffer2 = computeNetworkBuffer(pon,cost1,1);
			    Map<Long, Double> listBackwardLinks = findLinksAndCostsInBuffer(networkBuffer2, startPosition);
			    
			    // A link found in both directions gets the lower percentage of the two.
			    Map<Long, Double> listAllLinks = findUnionOfLinkMaps(listForwardLinks,listBackwardLinks);
			    listImpactedLinks = listAllLinks;
		 		
		 	} catch (Exception ex){
		 	 ex.printStackTrace();
		 	}
		 	return listImpactedLinks;
	 }

	 
	 /* Returns the links impacted around the given point, combining
	  * the network buffer and the reaching network buffer for the given cost,
	  * with their percentage of traffic relative to speed limit and impact interval.
	  */	 
	 public static Map<Long,ImpactedLink> findImpactedLinks(PointOnNet pon, int cost1, String startTime,String endTime) {
		 	Map<Long,ImpactedLink> listImpactedLinks = new HashMap<Long,ImpactedLink>();
		 	double startPosition = 0.00;
		 	try {
		 		
		 		if (!pon.isNode()) {
		 			startPosition = pon.getPercentage();
		 		}
		 		
		 		NetworkBuffer networkBuffer1 = null;
		 		networkBuffer1 = computeNetworkBuffer(pon,cost1,0);
		 		Map<Long, ImpactedLink> listForwardLinks = findLinksAndCostsInBuffer(networkBuffer1, startPosition, startTime, endTime);

		 		NetworkBuffer networkBuffer2 = null;
		 		networkBuffer2 = computeNetworkBuffer(pon,cost1,1);
			    Map<Long, ImpactedLink> listBackwardLinks = findLinksAndCostsInBuffer(networkBuffer2, startPosition, startTime, endTime);
			    
			    Map<Long, ImpactedLink> listAllLinks = findUnionOfLinkMaps(listForwardLinks,listBackwardLinks,startTime,endTime);
			    listImpactedLinks = listAllLinks;
		 		
		 	} catch (Exception ex){
		 	 ex.printStackTrace();
		 	}
		 	return listImpactedLinks;
	 }
		 
	 /* Takes two maps of linkIds and their percentage of traffic
	  * Returns their union; for links in both maps the lower percentage is kept.
	  */	 
	 public static Map<Long,Double> findUnionOfLinkMaps(Map<Long,Double> mapA, Map<Long,Double> mapB) {
		 
		 	Map<Long,Double> unionMap = new HashMap<Long,Double>();
		 	try {
		 		
		 		Set<Long> setA = mapA.keySet();
		 		Set<Long> setB = mapB.keySet();
		 		
		 		Set<Long> intersectionAB = new HashSet<Long>(setA);
		 		intersectionAB.retainAll(setB);
		 		
		 		Set<Long> diffSetA = new HashSet<Long>(setA);
		 		diffSetA.removeAll(setB);
		 		Set<Long> diffSetB = new HashSet<Long>(setB);
		 		diffSetB.removeAll(setA);

		 		long s_linkIDs[] = new long[diffSetA.size()];
		 		int count=0;
		 		double cost1=0;
		 		double cost2=0;
		 		double cost=0;
		 		// Ids are copied out of the set before lookup; the else branches below cannot run
		 		// because each id came from that map's own key set.
		 		for(long s:diffSetA) {
		 			s_linkIDs[count++] = s;
		 		}
		 		
				for(count=0;count < s_linkIDs.length;count++) {
					long linkId = s_linkIDs[count];
					if (mapA.containsKey(linkId)) {
						cost = mapA.get(linkId);
						unionMap.put(linkId,cost);
					} else {
						System.out.println("Link ID " +linkId+" should be in Map1");
					}
				}
				
		 		s_linkIDs = new long[diffSetB.size()];
		 		count=0;
		 		for(long s:diffSetB) {
		 			s_linkIDs[count++] = s;
		 		}
				for(count=0;count < s_linkIDs.length;count++) {
					long linkId = s_linkIDs[count];
					if (mapB.containsKey(linkId)) {
						cost = mapB.get(linkId);
						unionMap.put(linkId,cost);
					} else {
						System.out.println("Link ID " +linkId+" should be in Map2");
					}
				}
				
		 		s_linkIDs = new long[intersectionAB.size()];
		 		count=0;
		 		double minCost=0;
		 		for(long s:intersectionAB) {
		 			s_linkIDs[count++] = s;
		 		}
				// Every id here is in both maps, so both branches run; minCost starts from mapA
				// and is replaced only by a strictly lower mapB value.
				for(count=0;count < s_linkIDs.length;count++) {
					long linkId = s_linkIDs[count];
					if (mapA.containsKey(linkId)) {
						cost1 = mapA.get(linkId);
						minCost = cost1;
					}
					 
					if (mapB.containsKey(linkId)) {
						cost2 = mapB.get(linkId);
						// Lower percentage means slower traffic, so the more impacted value wins;
						// on a tie mapA's value is kept.
						if (cost2 < cost1) {
							minCost = cost2;
						}	
					} 
					unionMap.put(linkId,minCost);
					 
				}
				
		 		
		 		
		 	} catch (Exception ex){
		 	 ex.printStackTrace();
		 	}
		 	return unionMap;
	 }
	
	 /* Takes two maps of linkIds and their impacted links
	  * Returns their union; for links in both maps the lower percentage,
	  * the earlier start time and the later end time are kept.
	  */	 
	 public static Map<Long,ImpactedLink> findUnionOfLinkMaps(Map<Long,ImpactedLink> mapA, Map<Long,ImpactedLink> mapB, String startTime, String endTime) {
		 
		 	Map<Long,ImpactedLink> unionMap = new HashMap<Long,ImpactedLink>();
		 	try {
		 		
		 		Set<Long> setA = mapA.keySet();
		 		Set<Long> setB = mapB.keySet();
		 		
		 		Set<Long> intersectionAB = new HashSet<Long>(setA);
		 		intersectionAB.retainAll(setB);
		 		
		 		Set<Long> diffSetA = new HashSet<Long>(setA);
		 		diffSetA.removeAll(setB);
		 		Set<Long> diffSetB = new HashSet<Long>(setB);
		 		diffSetB.removeAll(setA);

		 		long s_linkIDs[] = new long[diffSetA.size()];
		 		int count=0;
		 		for(long s:diffSetA) {
		 			s_linkIDs[count++] = s;
		 		}
		 		
				for(count=0;count < s_linkIDs.length;count++) {
					long linkId = s_linkIDs[count];
					if (mapA.containsKey(linkId)) {
						unionMap.put(linkId,mapA.get(linkId));
					} else {
						System.out.println("Link ID " +linkId+" should be in Map1");
					}
				}
				
		 		s_linkIDs = new long[diffSetB.size()];
		 		count=0;
		 		for(long s:diffSetB) {
		 			s_linkIDs[count++] = s;
		 		}
				for(count=0;count < s_linkIDs.length;count++) {
					long linkId = s_linkIDs[count];
					if (mapB.containsKey(linkId)) {
						unionMap.put(linkId,mapB.get(linkId));
					} else {
						System.out.println("Link ID " +linkId+" should be in Map2");
					}
				}
				
		 		s_linkIDs = new long[intersectionAB.size()];
		 		count=0;
		 		double costA=0;
		 		double costB=0;
		 		
		 		Date startTimeA=null;
		 		Date startTimeB=null;
		 		String startTimeAstr=null;
		 		String startTimeBstr=null;
		 		Date endTimeA=null;
		 		Date endTimeB=null;
		 		String endTimeAstr=null;
		 		String endTimeBstr=null;
		 		for(long s:intersectionAB) {
		 			s_linkIDs[count++] = s;
		 		}
				for(count=0;count < s_linkIDs.length;count++) {
					long linkId = s_linkIDs[count];
					if (mapA.containsKey(linkId)) {
						costA = mapA.get(linkId).getPercentageOfMaxSpeed();
						endTimeA = mapA.get(linkId).getImpactInterval().getEndTime();
						endTimeAstr = mapA.get(linkId).getImpactInterval().getEndTimeStr();
						startTimeA = mapA.get(linkId).getImpactInterval().getStartTime();
						startTimeAstr = mapA.get(linkId).getImpactInterval().getStartTimeStr();
					}
					 
					if (mapB.containsKey(linkId)) {
						costB = mapB.get(linkId).getPercentageOfMaxSpeed();
						endTimeB = mapB.get(linkId).getImpactInterval().getEndTime();
						endTimeBstr = mapB.get(linkId).getImpactInterval().getEndTimeStr();
						startTimeB = mapB.get(linkId).getImpactInterval().getStartTime();
						startTimeBstr = mapB.get(linkId).getImpactInterval().getStartTimeStr();
					} 
					
					// Keeps the lower percentage of max speed, i.e. the worse congestion of the
					// two directions; costA is reused as the merged value.
					if (costB < costA) {
						costA = costB;
					}
					// startTimeA/B come from ImpactInterval parsing and are null when a time
					// string does not parse; compareTo then throws, the catch below stops the
					// merge and the union returned so far is partial.
					if (startTimeB.compareTo(startTimeA) < 0) {
						startTimeAstr = startTimeBstr;
					}
					// Keeps the later end; together with the earlier start the merged interval
					// covers both input intervals.
					if (endTimeB.compareTo(endTimeA) > 0) {
						endTimeAstr = endTimeBstr;
					}
					
					ImpactedLink impactLink = new ImpactedLink(linkId, costA, new ImpactInterval(startTimeAstr,endTimeAstr));
					unionMap.put(linkId,impactLink);
				}
				
		 		
		 		
		 	} catch (Exception ex){
		 	 ex.printStackTrace();
		 	}
		 	return unionMap;
	 }
	 /**
	  * Returns the percentage of max speed on a link
	  * using hardcoded values based on cost
	  */	 
	 private static double findPercentageOfMaxSpeed(int cost) {
		 double trafficSpeedFraction = 1;
		 
		 // Cost is the hop count from the incident: hop 1 runs at 0.2 of max speed, rising by 0.2
		 // per hop to 0.8 at hop 4; hop 5 and anything else, including 0 or negative, give 0.95.
		 switch (cost) {
		 case 1: 
                  trafficSpeedFraction = 0.2;
                  break;
		 case 2:
                  trafficSpeedFraction = 0.4;
                  break;
		 case 3:
                  trafficSpeedFraction = 0.6;
                  break;
		 case 4: 
                  trafficSpeedFraction = 0.8;
                  break;
		 case 5: 
                  trafficSpeedFraction = 0.95;
                  break;
                  default:
                	  trafficSpeedFraction = 0.95;
		 }
		 
		 return trafficSpeedFraction;
	 }
	 	 
	 /* Returns the normal distribution density for the values 1 to numValues
	  * with the given variance and mean.
	  */	 
	 public static double[] normalDistributionValue(int numValues, double variance, double mean) {
    	
		 	double[] pdfValue = new double[numValues];
    	 
		 	for (int i=1;i <= numValues;i++) {
		 		// Gaussian density at x = i for i from 1 to numValues, stored at index i-1.
		 		// Example: variance 1, mean 1, i = 1 gives 1/sqrt(2π) ≈ 0.399. A variance of 0
		 		// divides by zero.
		 		pdfValue[i - 1] = 1/Math.sqrt(2*Math.PI*variance)*Math.exp(-((i-mean)*(i-mean))/(2*variance));;
		 	}
    	 
   	 return pdfValue;
	 }
	 
	 
	 private static class LinkHopCostCalculator implements LinkCostCalculator {
		 int[] userDataCategries = { 0 };
		 
		  public LinkHopCostCalculator() {
		  }
	
		  @Override
		  public double getLinkCost(LODAnalysisInfo analysisInfo) {
			  // Constant cost of one per link, whatever the analysis info.
			  return 1.0f;
		  }

		  @Override
		  public int[] getUserDataCategories() {
			  return userDataCategries;
		  }
	 }

	 public static class ImpactedLink {
    	
		 private long linkId;
		 private double percentageOfMaxSpeed;
		 private ImpactInterval impactInterval;
    	
		 public ImpactedLink(long linkId, double percentageOfMaxSpeed) {
			 this.linkId = linkId;
			 this.percentageOfMaxSpeed = percentageOfMaxSpeed;
		 }

		 public ImpactedLink(long linkId, double percentageOfMaxSpeed, ImpactInterval impactInterval) {
			 this.linkId = linkId;
			 this.percentageOfMaxSpeed = percentageOfMaxSpeed;
			 this.impactInterval = impactInterval;
		 }
    	
		 public long getLinkId() {
			 return this.linkId;
		 }

		 public double getPercentageOfMaxSpeed() {
			 return this.percentageOfMaxSpeed;
		 }

		 public ImpactInterval getImpactInterval() {
			 return this.impactInterval;
		 }
	 }
	 
	 public static class ImpactInterval {
    	
		 private String startTimeStr;
		 private String endTimeStr;
		 private int impactPeriod;
		 private boolean endOfInterval;
		 /**
		  * Times are parsed in this pattern in the default locale, e.g. "05 Mar 2020 02:30 PM"; hh
		  * is 12-hour, so the a marker is needed to tell morning from afternoon.
		  */
		 private SimpleDateFormat dFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a");
    	 
		 /**
		  * Fixed-end form: the end comes from the given string.
		  */
		 public ImpactInterval(String startTime, String endTime) {
			 this.startTimeStr = startTime;
			 this.endTimeStr = endTime;
			 this.endOfInterval = true;
		 }

		 /**
		  * Duration form: the end time is derived as start plus impactPeriod minutes.
		  */
		 public ImpactInterval(String startTime, int impactPeriod) {
			 this.startTimeStr = startTime;
			 this.impactPeriod = impactPeriod;
			 this.endOfInterval = false;
		 }

		 public String getStartTimeStr() {
			 return this.startTimeStr;
		 }
		
		 public String getEndTimeStr() {
			 return this.endTimeStr;
		 } 
		
		 public Date getStartTime() {
			 Date startTime = null; 
			 try {
				 startTime = dFormat.parse(this.startTimeStr);
			 }  catch (Exception e) {
				 e.printStackTrace();
			 }

			 return startTime;
		 }

		 public Date getEndTime() {
			 Date endTime=null; 
			 try {
				 if (this.endOfInterval) {
					 endTime = dFormat.parse(this.endTimeStr);
				 } else {
					 Date startTime = dFormat.parse(this.startTimeStr);
					 // impactPeriod is in minutes. Example: 90 gives 90*60*1000 = 5,400,000 ms
					 // after the start. The long literal keeps the product from overflowing int.
					 endTime = new Date(startTime.getTime()+ this.impactPeriod*60*1000L);
				 }
			 }  catch(Exception e) {
				 e.printStackTrace(); 
			 }

			 return endTime;
		 }

		 public int getImpactPeriod() {
			 try {
				 if (this.endOfInterval) {
					 Date startTime = dFormat.parse(this.startTimeStr);
					 Date endTime = dFormat.parse(this.endTimeStr);
					 // Whole minutes between the parsed times, truncated. If parsing fails, the
					 // stored impactPeriod is returned, which is 0 for the fixed-end form.
					 return (int) ((endTime.getTime() -startTime.getTime())/1000/60);
				 }
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
			 return this.impactPeriod;
		 }
	 }
}
