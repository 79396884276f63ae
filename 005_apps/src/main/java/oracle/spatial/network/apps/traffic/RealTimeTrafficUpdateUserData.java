/*
 * Finds the links affected around a set of network points and writes each link's speed fraction to
 * a binary file. writeTrafficUserData queries TrafficImpactZones for the first point, merges each
 * further point's result into the running map with findUnionOfLinkMaps, and then passes the merged
 * map to the matching file writer. The network name is a static field set by the constructor. An
 * instance must therefore be created with the name before the static writeTrafficUserData methods
 * are called, and the most recent constructor call sets the name for all callers.
 */
package oracle.spatial.network.apps.traffic;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import oracle.spatial.network.lod.PointOnNet;

public class RealTimeTrafficUpdateUserData {

  private static String networkName;
 
  public RealTimeTrafficUpdateUserData(){
  }
  public RealTimeTrafficUpdateUserData(String _networkName){
    networkName = _networkName;  
  }
  
  public static void writeTrafficUpdateUserDataInFile(String filename, Map<Long, Double> linkSet) throws IOException {
    // Version 0 layout: a two-byte version, then for each entry an eight-byte link id and an
    // eight-byte double, both big-endian as DataOutputStream writes them. No entry count is
    // written.
    DataOutputStream dis = new DataOutputStream(new FileOutputStream(filename));
    short version = 0;  // version 0 Map<Long, Double> impactSet, specifies speed percentage of link, 1.0 represents the max speed limit    
    dis.writeShort(version);          
    // Entries are written in the map's iteration order.
    Iterator<Entry<Long, Double>> entries = linkSet.entrySet().iterator();
    while (entries.hasNext()) {
      Entry<Long, Double> entry = entries.next();
      long linkId = entry.getKey();
      double speedPercentage = entry.getValue();                  
      dis.writeLong(linkId);
      dis.writeDouble(speedPercentage);                  
    }
    dis.flush();
  }
 
  public static void writeTrafficUpdateUserDataInFile(String filename, Map<Long, TrafficImpactZones.ImpactedLink> linkSet, String sCurrentStartTime,String sCurrentEndTime) throws IOException {
    DataOutputStream dis = new DataOutputStream(new FileOutputStream(filename));
    // Version 1 writes the same id and fraction for each link, followed by the link's impact
    // window as two length-prefixed strings.
    short version = 1;  // version 1 Map<Long, ImpactedLink> impactSet, adds the impact time interval to the speed percentage    
    dis.writeShort(version);          
    Iterator<Entry<Long, TrafficImpactZones.ImpactedLink> > entries = linkSet.entrySet().iterator();
    while (entries.hasNext()) {
      Entry<Long, TrafficImpactZones.ImpactedLink> entry = entries.next();
      long linkId = entry.getKey();
      TrafficImpactZones.ImpactedLink impliedLimit = entry.getValue();
      System.out.println(linkId);
      dis.writeLong(linkId);
      dis.writeDouble(impliedLimit.getPercentageOfMaxSpeed());
      String sStartTime = impliedLimit.getImpactInterval().getStartTimeStr();
      String sEndTime = impliedLimit.getImpactInterval().getEndTimeStr();
      // Each string is written as its char count followed by two bytes per char; "10:00 AM" takes
      // 4 + 16 bytes.
      dis.writeInt(sStartTime.length());
      dis.writeChars(sStartTime);
      dis.writeInt(sEndTime.length());
      dis.writeChars( sEndTime );
      
    }
    dis.flush();
  }
  
  public static void writeTrafficUserData(Connection conn, PointOnNet[] pArray, int radiusMeters, String filename) {
	  try {
	      TrafficImpactZones tiz = new TrafficImpactZones(conn, networkName);
	      Map<Long, Double> linkSet = tiz.findImpactedLinks(pArray[0], radiusMeters);
	      Map<Long, Double> linkSet2 = new HashMap<Long, Double>();
	      // With a single point the loop does not run. With an empty array, pArray[0] throws; the
	      // exception is printed, and no file is written.
	      for (int i = 1; i < pArray.length; ++i) {
	          linkSet2 = tiz.findUnionOfLinkMaps(linkSet, tiz.findImpactedLinks(pArray[i], radiusMeters));
	          linkSet = linkSet2;
	      }
	      RealTimeTrafficUpdateUserData.writeTrafficUpdateUserDataInFile(filename, linkSet);	   
	    
	  } catch (Exception e) {
	      e.printStackTrace();
	  }
  }
  
  public static void writeTrafficUserData(Connection conn, PointOnNet[] pArray, int radiusMeters, 
		  String[] startTime, String[] endTime, String filename) {
	  try {
	      TrafficImpactZones tiz = new TrafficImpactZones(conn, networkName);
	      Map<Long, TrafficImpactZones.ImpactedLink> linkSet = tiz.findImpactedLinks(pArray[0], radiusMeters,startTime[0],endTime[0]);
	      Map<Long, TrafficImpactZones.ImpactedLink> linkSet2 = new HashMap<Long, TrafficImpactZones.ImpactedLink>();
	      for (int i = 1; i < pArray.length; ++i) {
	          // startTime and endTime need an entry for every point index; each merge uses the
	          // window of the point being added.
	          linkSet2 = tiz.findUnionOfLinkMaps(linkSet, tiz.findImpactedLinks(pArray[i], radiusMeters, startTime[i], endTime[i]),startTime[i],endTime[i]);
	          linkSet = linkSet2;
	      }
	      RealTimeTrafficUpdateUserData.writeTrafficUpdateUserDataInFile(filename, linkSet, null, null);	   
	    
	  } catch (Exception e) {
	      e.printStackTrace();
	  }
  }
 
}
