package oracle.spatial.network.apps.multimodal;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.XMLConfigurable;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;

import org.w3c.dom.Element;

/**
 * Second variant of the cost calculator. Here type 4 is the one that cannot follow itself, and the
 * divisor is read from position 1 of category 0, which in MultimodalLinkUserData is linkCost.
 */
public class MultimodalLinkCostCalculatorVersion1 implements LinkCostCalculator, XMLConfigurable 
{

		private static final Logger logger = Logger.getLogger(MultimodalLinkCostCalculatorVersion1.class.getName());
	    private int[] userDataCategories = null;
	    private int multiModalCategoryId = -1;
	    private int penalty;    
		private Date startTime;
		private Calendar cal;
		/**
		 * startTime, cal, est and status are not read anywhere in this class.
		 */
		private TimeZone est = TimeZone.getTimeZone("US/Eastern");

		public MultimodalLinkCostCalculatorVersion1(int categoryId) 
		{
			multiModalCategoryId = categoryId;
			userDataCategories = new int[] {0,multiModalCategoryId};
	    }
		public MultimodalLinkCostCalculatorVersion1(int penalty, int categoryId) 
		{
			multiModalCategoryId = categoryId;
			userDataCategories = new int[] {0,multiModalCategoryId};
			this.penalty = penalty;
	    }

		public String getXMLSchema() 
		{
			return null;
		}
		/**
		 * Replaces both constructor values. parseInt throws NumberFormatException if either
		 * element is missing or is not an integer. userDataCategories is rebuilt with the
		 * configured category id.
		 */
		public void init(Element element) {
			System.out.println("init");
			multiModalCategoryId = Integer.parseInt(XMLUtility
					.getFirstChildElementValue(element, null, "categoryId"));
			userDataCategories = new int[] {0,multiModalCategoryId};
			logger.debug("Multimodal category ID is " + multiModalCategoryId);
			System.out.println("From config, penalty = " + penalty);
			penalty = Integer.parseInt(XMLUtility.getFirstChildElementValue(
					element, null, "transferPenalty"));
			logger.debug("Number of transfers is " + penalty);
			System.out.println("From config, penalty = " + penalty);

		}

		public double getLinkCost(LODAnalysisInfo info) {
			double cost = 0.0;
			LogicalLink nextLink = info.getNextLink();
			LogicalLink previousLink = info.getCurrentLink();
			nextLink.getId();
			double c = nextLink.getCost();
			int status = 0;
			int linktype = 0;
			 try
			 {
			nextLink.getCategorizedUserData().getNumberOfCategories();
			 linktype = (Integer)nextLink.getCategorizedUserData().getUserData(multiModalCategoryId).get(0);
			
			if (previousLink != null) 
				{
					int prevLinktype = (Integer)previousLink.getCategorizedUserData().getUserData(multiModalCategoryId).get(0);
					// Two type-4 ride links in a row are rejected with infinite cost before the
					// switch is reached.
					if(linktype==4 && prevLinktype==4)
					{
						return Double.POSITIVE_INFINITY;
					}
				}
				
			double data=0.0;
			
			 switch (linktype)
		       {
	           case 1: 	// Transfer Links
	        	   // The check is on position 0 but position 1 is read; if position 1 is null,
	        	   // unboxing throws NullPointerException and the catch below returns infinite cost.
	        	   if(nextLink.getCategorizedUserData().getUserData(0).get(0)!=null)
	        	   {
	        		   data = (Double)nextLink.getCategorizedUserData().getUserData(0).get(1);
	        	   }
	        	   
		             cost = c/(data);
	                  break;
	           case 2: 		// AccessEgress links -
	        	   cost = c;
	                 break;
	           case 3:		// Wait links - transit API
	        	   if(nextLink.getCategorizedUserData().getUserData(0).get(1)!=null)
	        	   {        	   
	        		   data = (Double)nextLink.getCategorizedUserData().getUserData(0).get(1);  
	        	   }
	        	   // When position 1 is null, data stays 0.0, so the cost becomes Infinity or NaN.
	        	   cost = c/data;
	        	   break;
	           case 4:		// RideLink - Include the transfer points holding time. 
	        	   if(nextLink.getCategorizedUserData().getUserData(0)!=null)
	        	   {
	        		   if(nextLink.getCategorizedUserData().getUserData(0).get(0)!=null)
	        	   {
		        	   // Penalty minutes are converted to seconds; for example, c=600, divisor 2,
		        	   // penalty 3 gives 300 + 180 = 480.
		        	   cost = (c/(Double)nextLink.getCategorizedUserData().getUserData(0).get(1))+((penalty*60));
		        	   
		        	   //penalty for the transfer points to minutes
	        	   }
	        	   else
	        	   {
	        		   // A type-4 link with no value at position 0 costs nothing.
	        		   cost=0;
	        	   }
	        	   }
	        	   break;
	           case 5: 	//Non-Transit / non-driving link - No changes
	        	   cost = c;
	        	   break;
	           default: 	
	                 break;
		       }
			 }
			 catch(Exception ex)
			 {
				 // Any exception gives the link infinite cost, so it is not used.
				 ex.printStackTrace();
				 return Double.POSITIVE_INFINITY;
			 }
			return cost;
		}
		
		public int[] getUserDataCategories()
		{
		    return userDataCategories;
		}
	}
