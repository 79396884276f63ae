/*
 * Computes link costs for multimodal path analysis from each link's categorized user data. A
 * constructor or init sets the multimodal category id and a transfer penalty.
 * getUserDataCategories then reports category 0 and that id. getLinkCost reads the link type from
 * the multimodal category and a divisor from category 0, and uses them to turn the link's base
 * cost into its cost. Two type-3 links in a row are barred with infinite cost.
 */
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

public class MultimodalLinkCostCalculator implements LinkCostCalculator, XMLConfigurable 
{

		private static final Logger logger = Logger.getLogger(MultimodalLinkCostCalculator.class.getName());
	    private int[] userDataCategories = null;
	    /**
	     * Stays -1 until a constructor or init sets it. getLinkCost uses it as the category index
	     * for every link-type lookup.
	     */
	    private int multiModalCategoryId = -1;
	    private int penalty;    
		private Date startTime;
		private Calendar cal;
		private TimeZone est = TimeZone.getTimeZone("US/Eastern");

		public MultimodalLinkCostCalculator(int categoryId) 
		{
			multiModalCategoryId = categoryId;
			// Category 0 is listed because getLinkCost reads its position 0 as the divisor for
			// types 0, 2 and 3.
			userDataCategories = new int[] {0,multiModalCategoryId};
	    }
		public MultimodalLinkCostCalculator(int penalty, int categoryId) 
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
		 * Replaces both constructor values. parseInt throws NumberFormatException if categoryId or
		 * transferPenalty is missing or is not an integer. userDataCategories is rebuilt with the
		 * configured category id.
		 */
		public void init(Element element) {
			System.out.println("init");
			multiModalCategoryId = Integer.parseInt(XMLUtility
					.getFirstChildElementValue(element, null, "categoryId"));
			userDataCategories = new int[] {0,multiModalCategoryId};
			logger.debug("Multimodal category ID is " + multiModalCategoryId);
			// This print shows the penalty held before the config value is read: the constructor's
			// value, or 0 after the one-argument constructor.
			System.out.println("From config, penalty = " + penalty);
			penalty = Integer.parseInt(XMLUtility.getFirstChildElementValue(
					element, null, "transferPenalty"));
			logger.debug("Number of transfers is " + penalty);
			System.out.println("From config, penalty = " + penalty);

		}

		public double getLinkCost(LODAnalysisInfo info) {
			double cost = 0.0;
			LogicalLink nextLink = info.getNextLink();
			// May be null, in which case the repeated-type check below is skipped.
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
					// A type-3 link reached from another type-3 link gets infinite cost, so a path
					// cannot chain them.
					if(linktype==3 && prevLinktype==3)
					{
						return Double.POSITIVE_INFINITY;
					}
				}
				
			double data=0.0;
			
			 switch (linktype)
		       {
	           case 0: 	// Walk Links
	        	   // If position 0 of category 0 is null, data stays 0.0. The division then gives
	        	   // infinity for nonzero c and NaN when c is 0.
	        	   if(nextLink.getCategorizedUserData().getUserData(0).get(0)!=null)
	        	   {
	        		   data = (Double)nextLink.getCategorizedUserData().getUserData(0).get(0);
	        	   }
	        	   
		             // Example: c = 120 and data = 2.0 give a cost of 60.
		             cost = c/(data);
	                  break;
	           case 1: 		// transit links
	                 cost = c;
	                 break;
	           case 2:		// on-board links- traffic API
	        	   if(nextLink.getCategorizedUserData().getUserData(0).get(0)!=null)
	        	   {        	   
	        		   data = (Double)nextLink.getCategorizedUserData().getUserData(0).get(0);
	        	   }
	                 cost = c/(data);
	                 break;
	           case 3:		// station / wait links - transit API
	        	   if(nextLink.getCategorizedUserData().getUserData(0).get(0)!=null)
	        	   {        	   
	        		   data = (Double)nextLink.getCategorizedUserData().getUserData(0).get(0);
	        		 
	        	   }
	        	   /*Apply penalty for changing the route according to the input*/
	        	   cost = (c/data)+((penalty*60));
	        	   break;
	           // Any other link type leaves the cost at 0.0.
	           default: 	// All other links - None
	                 break;
		       }
			 }
			 catch(Exception ex)
			 {
				 // Any failure (missing category, ClassCastException, or NullPointerException) is
				 // printed here and the link is given infinite cost so it is not traversed.
				 ex.printStackTrace();
				 cost = Double.POSITIVE_INFINITY;
			 }
			return cost;
		}
		
		/**
		 * Returns the stored array itself, rebuilt whenever init runs.
		 */
		public int[] getUserDataCategories()
		{
		    return userDataCategories;
		}
	}
