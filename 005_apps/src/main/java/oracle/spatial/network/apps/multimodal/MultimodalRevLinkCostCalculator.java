/*
 * Gives the travel cost of the next link in a reverse search, based on its type read from the
 * multimodal user data. Types 0, 2 and 3 divide the link cost by the speed in category 0 user
 * data, with type 3 adding 480. Type 1 uses the link cost as is, and other types cost 0. Two type
 * 3 links in a row, or any exception, cost positive infinity.
 */
package oracle.spatial.network.apps.multimodal;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalLink;

public class MultimodalRevLinkCostCalculator implements LinkCostCalculator{
    private int[] userDataCategories;
	  private int multiModalCategoryId = -1;
	  private Date startTime;
	  private Calendar cal;
	  private TimeZone est;
	  /**
	   * Leaves the categories null and the category id at -1, so getUserDataCategories returns
	   * null.
	   */
	  public MultimodalRevLinkCostCalculator() {
			userDataCategories = null;
			this.multiModalCategoryId = -1;
			est = TimeZone.getTimeZone("US/Eastern");			
	  }
	  
	  public MultimodalRevLinkCostCalculator(int multiModalCategoryId) {
			userDataCategories = null;
			this.multiModalCategoryId = -1;
			est = TimeZone.getTimeZone("US/Eastern");
			this.multiModalCategoryId = multiModalCategoryId;
			userDataCategories = (new int[]{
				   0, multiModalCategoryId
			});
	  }

		public double getLinkCost(LODAnalysisInfo lODAnalysisInfo) {
			double cost = 0.0D;
			LogicalLink next = lODAnalysisInfo.getNextLink();
			LogicalLink cur = lODAnalysisInfo.getCurrentLink();
			long currentLinkId = next.getId();
			double distance = next.getCost();
			int result = 0;
			int preResult = 0;
			try{
				next.getCategorizedUserData().getNumberOfCategories();
				int type = ((Integer)next.getCategorizedUserData().getUserData(multiModalCategoryId).get(0)).intValue();
				if(cur!=null){
					int curType = ((Integer)cur.getCategorizedUserData().getUserData(multiModalCategoryId).get(0)).intValue();
					// Forbids stepping from a type 3 link straight onto another type 3 link.
					if(type == 3&&curType==3)
					{
						return Double.POSITIVE_INFINITY;
					}
				}
				double speedLimit = 0;
				switch(type){
				case 0:
					// Without speed data, speedLimit stays 0 and the double division gives
					// infinity, or NaN for a zero-length link.
					if(next.getCategorizedUserData().getUserData(0).get(0)!=null)
						speedLimit = ((Double)next.getCategorizedUserData().getUserData(0).get(0)).doubleValue();
					cost = distance / speedLimit;
					break;
				case 1:										
					cost = distance;
					break;
				case 2:					
					if(next.getCategorizedUserData().getUserData(0).get(0)!=null)
						speedLimit = ((Double)next.getCategorizedUserData().getUserData(0).get(0)).doubleValue();
					cost = distance / speedLimit;
					break;
				case 3:
					if(next.getCategorizedUserData().getUserData(0).get(0)!=null)
						speedLimit = ((Double)next.getCategorizedUserData().getUserData(0).get(0)).doubleValue();
					// For example, a cost of 1200 at speed 10 gives 120 + 480 = 600.
					cost = distance / speedLimit + 8*60;//fixed 8 minute (480 second) penalty for type 3 links
					break;
				}						
			}catch(Exception e){
				e.printStackTrace();
				return Double.POSITIVE_INFINITY;
			}
			
			return cost;
		}

		public int[] getUserDataCategories() {
		    return userDataCategories;
		}
}
