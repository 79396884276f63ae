/*
 * Computes a link's travel time as its stored cost divided by a speed, where the speed comes from
 * time-dependent traffic patterns held in link user data. Constructors fix a start time (parsed in
 * US/Eastern through TrafficLinkCostCalculatorv3.eastern, with a fixed default), the number of
 * daily intervals, a speed conversion factor and the user data categories to read. For each link,
 * getLinkCost adds the cost already accumulated on the path to the start time. It then picks a
 * day-of-week pattern with findTrafficPatternIndex and a time-of-day interval with findTimeIndex,
 * and looks up the speed with binarySearchForClosestIndex. When no pattern applies, the link's
 * speed limit from user data category 0 is used instead.
 */
package oracle.spatial.network.apps.traffic;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalLink;

/**
 * getLinkCost only reads the fields and builds a new Calendar on each call, so after construction
 * an instance keeps no changing state between links.
 */
public class TrafficLinkCostCalculator implements LinkCostCalculator
{   
    /**
     * Category whose first element getLinkCost casts to a HashMap from pattern index to
     * CostArraysImpl.
     */
    private int temporalUserDataCategory;
    /**
     * Stays -1 unless a constructor sets it; getLinkCost reads the offset only when this is above
     * 0, so category 0 cannot carry it.
     */
    private int timeZoneUserDataCategory;
    /**
     * Either {0, temporal} or {0, temporal, time zone}; category 0 is where getLinkCost finds the
     * speed limit, as element 1.
     */
    private int[] userDataCategories;
    /**
     * 1-based interval numbers bounding a window of the day, computed with the same formula as
     * findTimeIndex.
     */
    private int startIndex;
    private int endIndex; 
    private float conversionFactor;
    private Date startTime;
    /**
     * Intervals per day; findTimeIndex divides it by 24, so any value below 24 gives 0 intervals
     * per hour and every time of day maps to index 1.
     */
    private int numIntervals;
    private static final int NUMBER_OF_INTERVALS = 96;
    private static final float DEFAULT_CONVERSION_FACTOR = (float) 0.2777778;
    private TimeZone est;
    
    public TrafficLinkCostCalculator(int temporalUserDataCategory)
    {
        this.temporalUserDataCategory = -1;
        timeZoneUserDataCategory = -1;
        userDataCategories = null;
        startIndex = 1;
        endIndex = NUMBER_OF_INTERVALS;
        est = TimeZone.getTimeZone("US/Eastern");
        
        this.temporalUserDataCategory = temporalUserDataCategory;
        conversionFactor = DEFAULT_CONVERSION_FACTOR;
        numIntervals = NUMBER_OF_INTERVALS;
        userDataCategories =new int[] { 0, this.temporalUserDataCategory};
        
        try {
            // The pattern ends at the AM/PM marker, and DateFormat.parse(String) needs only a
            // leading match, so the trailing zone text is ignored. If parsing fails, startTime
            // stays null, and getLinkCost's catch then returns each link's own cost.
            startTime = TrafficLinkCostCalculatorv3.eastern("dd MMM yyyy hh:mm a").parse("18 September 2013 4:00 PM EST");
            
        } catch (Exception e){
            
            e.printStackTrace();
        }
        
    }
    
    /**
     * numIntervals is set only inside the try block, so a start time that fails to parse leaves it
     * at 0 and startTime null.
     */
    public TrafficLinkCostCalculator(String startTime_, int temporalUserDataCategory)
    {
        this.temporalUserDataCategory = -1;
        timeZoneUserDataCategory = -1;
        userDataCategories = null;
        startIndex = 1;
        endIndex = NUMBER_OF_INTERVALS;
        est = TimeZone.getTimeZone("US/Eastern");
        
        this.temporalUserDataCategory = temporalUserDataCategory;
        conversionFactor = DEFAULT_CONVERSION_FACTOR;
        userDataCategories =new int[] { 0, this.temporalUserDataCategory};
        
        try {
            startTime = TrafficLinkCostCalculatorv3.eastern("dd MMM yyyy hh:mm a").parse(startTime_);
            this.numIntervals = NUMBER_OF_INTERVALS;
            startIndex = 1;
            endIndex = NUMBER_OF_INTERVALS;
            conversionFactor = DEFAULT_CONVERSION_FACTOR;
            
        }catch (Exception e){
            e.printStackTrace();
            
        }
    }
        /**
         * Base constructor for the chained ones below; it sets the default start time that they
         * overwrite.
         */
        public TrafficLinkCostCalculator(int temporalUserDataCategory, int timeZoneUserDataCategory)
    {
        this.temporalUserDataCategory = -1;
        this.timeZoneUserDataCategory = -1;
        userDataCategories = null;
        startIndex = 1;
        endIndex = NUMBER_OF_INTERVALS;
        est = TimeZone.getTimeZone("US/Eastern");
        
        this.temporalUserDataCategory = temporalUserDataCategory;
        this.timeZoneUserDataCategory = timeZoneUserDataCategory;
        conversionFactor = DEFAULT_CONVERSION_FACTOR;
        numIntervals = NUMBER_OF_INTERVALS;
        userDataCategories =new int[] { 0, this.temporalUserDataCategory, this.timeZoneUserDataCategory};

        try {
            startTime = TrafficLinkCostCalculatorv3.eastern("dd MMM yyyy hh:mm a").parse("18 September 2013 4:00 PM EST");
            
        } catch (Exception e){
            
            e.printStackTrace();
        }
        
    }
        
    public TrafficLinkCostCalculator(String startTime_, int temporalUserDataCategory, int timeZoneUserDataCategory)
    {
        // Because this(...) already stored the default start time, a startTime_ that fails to
        // parse keeps that default, and the rest of the try block is skipped.
        this(temporalUserDataCategory, timeZoneUserDataCategory);
        
        try {
            startTime = TrafficLinkCostCalculatorv3.eastern("dd MMM yyyy hh:mm a").parse(startTime_);
            numIntervals = NUMBER_OF_INTERVALS;
            this.startIndex = 1;
            this.endIndex = NUMBER_OF_INTERVALS;
            conversionFactor = DEFAULT_CONVERSION_FACTOR;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * endIndex_ also becomes numIntervals, so it sets how many intervals the day has, e.g. 48
     * gives 2 per hour in findTimeIndex.
     */
    public TrafficLinkCostCalculator(String startTime_, int endIndex_, int temporalUserDataCategory, int timeZoneUserDataCategory)
    {
        this(temporalUserDataCategory, timeZoneUserDataCategory);
        try {
            this.startTime = TrafficLinkCostCalculatorv3.eastern("dd MMM yyyy hh:mm a").parse(startTime_);
            this.conversionFactor = DEFAULT_CONVERSION_FACTOR;
            startIndex = 1;
            endIndex = endIndex_;
            this.numIntervals = endIndex_;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same as the constructor above, but also replaces the default conversion factor applied to
     * pattern speeds.
     */
    public TrafficLinkCostCalculator(String startTime_, int endIndex_, float conversionFactor, int temporalUserDataCategory, int timeZoneUserDataCategory)
    {
    	this(temporalUserDataCategory, timeZoneUserDataCategory);
    	try {
            this.startTime = TrafficLinkCostCalculatorv3.eastern("dd MMM yyyy hh:mm a").parse(startTime_);
            this.conversionFactor = conversionFactor;
            startIndex = 1;
            endIndex = endIndex_;
            this.numIntervals = endIndex_;
    	} catch (Exception e) {
           e.printStackTrace();
        }
    }

   /**
     * 
     * @param startTime_ start date and time, in the form dd MMM yyyy hh:mm a
     * @param firstInterval_ clock time for the first interval, e.g. 8:00 AM
     * @param lastInterval_ clock time for the last interval, e.g. 5:00 PM
     * @param numIntervals_ nr of intervals that the day is split into
     * @param conversionFactor_ multiplication factor applied to the stored speed values
     * @param temporalUserDataCategory_ user data category holding the traffic patterns
     * @param timeZoneUserDataCategory_ user data category holding the time zone offset
     */
    public TrafficLinkCostCalculator(String startTime_, String firstInterval_, String lastInterval_, int numIntervals_, float conversionFactor_, int temporalUserDataCategory_, int timeZoneUserDataCategory_)
    {
        this(temporalUserDataCategory_, timeZoneUserDataCategory_);
        try {
            this.startTime = TrafficLinkCostCalculatorv3.eastern("dd MMM yyyy hh:mm a").parse(startTime_);
            this.conversionFactor = conversionFactor_;
            
            //find the corresponding indexes for the start and end time intervals
            SimpleDateFormat format = TrafficLinkCostCalculatorv3.eastern("hh:mm a");
            Date stDate = format.parse(firstInterval_);
            Date endDate = format.parse(lastInterval_);

            Calendar cTemp = Calendar.getInstance(est, Locale.US);
            cTemp.setTime(stDate);
            int currentHour = cTemp.get(Calendar.HOUR_OF_DAY);
            int currentMin = cTemp.get(Calendar.MINUTE);
            // Despite the name, this is intervals per hour: 96 / 24 = 4.
            int minsPerInt = numIntervals_/24;

            // With 96 intervals, 8:00 AM gives 8*4 + 0 + 1 = 33.
            this.startIndex = (currentHour * minsPerInt) + (currentMin*minsPerInt/60) + 1 ;

            cTemp.setTime(endDate);
             currentHour = cTemp.get(Calendar.HOUR_OF_DAY);
             currentMin = cTemp.get(Calendar.MINUTE);
            // With 96 intervals, 5:00 PM gives 17*4 + 0 + 1 = 69.
            this.endIndex = (currentHour * minsPerInt) + (currentMin*minsPerInt/60) + 1 ;

            // Set last, so if either interval string fails to parse, numIntervals keeps the 96 set
            // by this(...).
            this.numIntervals = numIntervals_;
        } catch (Exception e)
        {
            System.out.println();
            e.printStackTrace();
        }
    }

    /**
     * Returns linkCost / speed for the next link, at the time when the path reaches it. Returns
     * 0.0 when the analysis has no current costs. Returns the link's own cost if any step throws,
     * such as a missing category-0 speed limit or a null start time.
     */
    public double getLinkCost(LODAnalysisInfo info)
    {
        double travelTime;    
        LogicalLink link;         
        int timeZoneOffset;

        link = info.getNextLink();

        long linkId = link.getId();
        double linkCost = link.getCost();
        double currentLinkCost = 1;
        
        timeZoneOffset = 0;
        double chosenInterval = 1;
        int chosenLink = 0;
        Calendar theCal;
        
        try {
            
            if(timeZoneUserDataCategory > 0)
            {
                if(link.getCategorizedUserData().getUserData(timeZoneUserDataCategory) != null)
                    timeZoneOffset = (Integer)link.getCategorizedUserData().getUserData(timeZoneUserDataCategory).get(0);
                
                // The stored offset is subtracted from the lookup hour, so an offset of 2 moves
                // the lookup two hours earlier. A link without that data keeps offset 0.
                timeZoneOffset = - timeZoneOffset;
            }

            theCal = Calendar.getInstance(est, Locale.US);
            theCal.setTime(startTime);
            
            
            double[] currentCosts;
            currentCosts = info.getCurrentCosts();
            if(currentCosts == null)
                return 0.0;
            double currentCost = currentCosts[0];

            // currentCost is split into hours, minutes and seconds. For example, 5000 gives 1 h,
            // 83 - 60 = 23 min and round(5000 - 3600 - 1380) = 20 s.
            int currentHour = (int)currentCost/3600;
            int currentMin = (int)currentCost/60 - (currentHour*60);
            int currentSec = (int)Math.round(currentCost - (currentHour*60*60) - (currentMin*60));

            // Calendar.add rolls over into the next day, so a long path can move the lookup to
            // another day's pattern.
            theCal.add(Calendar.HOUR, currentHour+timeZoneOffset);
            theCal.add(Calendar.MINUTE, currentMin);
            theCal.add(Calendar.SECOND, currentSec);

            if (link.getCategorizedUserData().getUserData(temporalUserDataCategory) != null)
            {
                HashMap<Short, CostArraysImpl> hmTemporalData = (HashMap<Short, CostArraysImpl>)link.getCategorizedUserData().getUserData(temporalUserDataCategory).get(0);

                int personPrefSetting = 1;

                short patternIndex = findTrafficPatternIndex(theCal);
                short timeIndex = findTimeIndex(theCal);

                CostArraysImpl costArrays = null;

                // If the map itself is null, currentLinkCost stays 1, and the travel time equals
                // the link cost.
                if(hmTemporalData != null)
                {
                    if (hmTemporalData.containsKey(patternIndex)) {
                        costArrays = hmTemporalData.get(patternIndex);
                        // note: for this always use the last value
                        short speedFromArray = costArrays.getValuesArray()[costArrays.getValuesArray().length - 1];
                        // if the length of the index array is only 1, then there are no time-values for this pattern & we need to simply use the last value
                        if (costArrays.getIndexArray().length == 1) {
                            speedFromArray = speedFromArray;
                        }
                        else {
                            // Picks the index entry at or below timeIndex, and reads the speed at
                            // the same position in the values array.
                            short indexOfArrays = binarySearchForClosestIndex(costArrays.getIndexArray(), timeIndex);
                            speedFromArray = costArrays.getValuesArray()[indexOfArrays];
                        }
                        // The stored speed is scaled by conversionFactor before dividing, e.g. 50
                        // * 0.2777778 ≈ 13.9.
                        currentLinkCost = speedFromArray * conversionFactor;

                    } else {
                        // if the trafficPattern does not exist then use the linkSpeedLimit to compute the travel time
                        System.out.println("Traffic pattern does not exist for the day" + patternIndex);
                        System.out.println("Link speed limit will be used to compute travel time");
                        // Element 1 of user data category 0 must be a Double, or the cast throws
                        // and the catch returns the link's cost.
                        currentLinkCost = (Double) link.getUserData(0).get(1);
                    }
                }
            } else {
                // if no temporal user data exists for the link then use the linkSpeedLimit to compute the travel time
                currentLinkCost = (Double) link.getUserData(0).get(1);
            }
            
        
            // at this point currentLinkCost is the speed
            travelTime = linkCost/currentLinkCost;
                
        }
        catch (Exception e)
        {
            System.out.println("Error while processing link " + linkId);
            e.printStackTrace();
            return linkCost;
        }
        

        return travelTime;
    }

    public int [] getUserDataCategories()
    {
        // Returns the field itself, so changes a caller makes to the array change this
        // calculator's categories.
        return userDataCategories;
    }

    private Calendar getCalendarTime(Date Date)
    {
        // Builds a US/Eastern calendar at the given instant, the same zone that getLinkCost uses.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("US/Eastern"), Locale.US);
        cal.setTime(Date);
        return cal;  
    }
    
    /**
     * Maps a time of day to a 1-based interval. With 96 intervals, 16:30 gives 16*4 + 30*4/60 + 1
     * = 67, and 23:45 gives 96.
     */
    private short findTimeIndex(Calendar cal)
    {
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int currentMin = cal.get(Calendar.MINUTE);
        int minsPerInt = 0;
        minsPerInt = this.numIntervals/24;

        short index = 0;
        index =  (short) ((currentHour * minsPerInt) + (currentMin*minsPerInt/60) + 1) ;

        return index;
    }
    
    private int findDayOfWeek(Calendar cal)
    {
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek; 
    }
    
    private int findMonth(Calendar cal)
    {
        // Calendar.MONTH is zero-based, so January returns 0.
        int foo = cal.get(Calendar.MONTH);
        return foo;
    }
    
    private int findDayOfMonth(Calendar cal)
    {
        int foo = cal.get(Calendar.DAY_OF_MONTH);
        return foo;
    }
    
    private int findYear(Calendar cal)
    {
        int foo = cal.get(Calendar.YEAR);
        return foo;
    }
    
    /**
     * Parses with the default locale and time zone, not US/Eastern. A parse failure ends the loop
     * and leaves that entry and all later entries null.
     */
    private Date [] convertHolidaysToDates(String [] holidays)
    {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
        int num = holidays.length;
        Date [] dates = new Date[num];
        
        try{
            for(int i = 0; i < num; i++)
            {
                Date foo = format.parse(holidays[i]);
                dates[i] = foo;
            }
        }catch (Exception e){
            e.printStackTrace();
        }            
        
        return dates;
    }
    
    private boolean isDateAHoliday(Date [] dates, Date day )
    {
        boolean holiday = false;
        
        for(int i = 0; i < dates.length; i++)
        {
            // Date.equals compares exact milliseconds, so day must be the same midnight instant
            // that parsing produced.
            if(dates[i].equals(day))
                return true;
        }
        
        return holiday;
    }

    /**
     * Sunday through Saturday map to 1 through 7, the same numbers as Calendar.DAY_OF_WEEK. These
     * are the keys looked up in the temporal HashMap.
     */
    private short findTrafficPatternIndex(Calendar cal)
    {
        short value = 1;
        int dayOfWeek = findDayOfWeek(cal);

        short Monday_PatternIndex = 2;
        short Tuesday_PatternIndex = 3;
        short Wednesday_PatternIndex = 4;
        short Thursday_PatternIndex = 5;
        short Friday_PatternIndex = 6;
        short Saturday_PatternIndex = 7;
        short Sunday_PatternIndex = 1;

        switch (dayOfWeek){
            case  Calendar.MONDAY :
                value = Monday_PatternIndex;
                break;
            case  Calendar.TUESDAY :
                value = Tuesday_PatternIndex;
                break;
            case  Calendar.WEDNESDAY :
                value = Wednesday_PatternIndex;
                break;
            case  Calendar.THURSDAY :
                value = Thursday_PatternIndex;
                break;
            case  Calendar.FRIDAY :
                value = Friday_PatternIndex;
                break;
            case  Calendar.SATURDAY :
                value = Saturday_PatternIndex;
                break;
            case  Calendar.SUNDAY :
                value = Sunday_PatternIndex;
                break;
            default :
                value = Monday_PatternIndex;
                break;
            }
        
        return value;
   }

    /**
     * Returns the position of the last entry at or below key, searching only up to position
     * a.length-2. For a = {1, 33, 65, 96}: key 70 returns 2 at once, because 70 >= a[2]. For key
     * 50, mid 1 holds 33 < 50 < 65, so it returns 1.
     */
    public static short binarySearchForClosestIndex (short[] a, short key)
    {

        short low, mid, high;
        low = 0;
        high = (short)(a.length-2);
        if (key >= a[a.length-2])
            return (short)(a.length-2);
        if (low == (high))
            return low;

        while (low < high)
        {
            mid = (short) ((low+high)/2);
            if (a[mid] == (key))
                return mid;
            if (key < a[mid])
            {
                if (key > a[mid-1])
                    return (short)(mid-1);

                high = mid;
            }

            else if (key > a[mid])
            {
                if (key < a[mid+1])
                    return mid;

                low = mid;
            }
        }
        // Reached only when the loop ends without returning a position.
        return -1;
    }

}
