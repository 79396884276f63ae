/*
 * Computes link travel times the same way as TrafficLinkCostCalculator, but reads traffic patterns
 * stored as flat arrays in a TemporalLinkUserDatav3. getLinkCost clones the start Calendar and
 * adds the accumulated path cost to it. It then asks the static findSpeedFromTrafficPatterns for a
 * speed, and falls back to the category-0 speed limit when that returns -1. conversionFactor and
 * numIntervals are static, so they are shared by every instance; the last constructor that sets
 * them decides the values for all. The class also supplies eastern, the US/Eastern formatter used
 * by both calculators.
 */
package oracle.spatial.network.apps.traffic;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalLink;

public class TrafficLinkCostCalculatorv3 implements LinkCostCalculator
{
    private int temporalUserDataCategory;
    private int timeZoneUserDataCategory;
    private int[] userDataCategories;
    private int startIndex;
    private int endIndex;
    /**
     * Static, so a constructor that passes a factor changes it for every instance, and
     * findSpeedFromTrafficPatterns reads it.
     */
    private static float conversionFactor = (float) 0.2777778;
    private Date startTime;
    /**
     * Static and 0 until a constructor sets it; findTimeIndex treats 0 as 96.
     */
    private static int numIntervals;
    private static final int NUMBER_OF_INTERVALS = 96;
    private static final float DEFAULT_CONVERSION_FACTOR = (float) 0.2777778;
    private TimeZone est;

    /** Parses the pattern in US English, reading the times in US/Eastern, the zone the lookups use. */
    static SimpleDateFormat eastern(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
        return format;
    }
    /**
     * getElapsedTime hands out this same static array, so a write through it is seen by every
     * caller.
     */
    private static long[] elapsedTime = {0L,0L,0L,0L,0L,0L,0L,0L};

    /**
     * getLinkCost adds each link's elapsed time to a copy of this Calendar, so it stays at the
     * start time across calls.
     */
    private Calendar cCurrentTime;

    public TrafficLinkCostCalculatorv3(int temporalUserDataCategory)
    {
        this.temporalUserDataCategory = -1;
        timeZoneUserDataCategory = -1;
        userDataCategories = null;
        startIndex = 1;
        endIndex = NUMBER_OF_INTERVALS;
        est = TimeZone.getTimeZone("US/Eastern");
        cCurrentTime = Calendar.getInstance(est, Locale.US);

        this.temporalUserDataCategory = temporalUserDataCategory;
        userDataCategories =new int[] { 0, this.temporalUserDataCategory};

        try {
            // The zone text after the AM/PM marker lies past the pattern and is ignored by the
            // parse.
            startTime = eastern("dd MMM yyyy hh:mm a").parse("18 September 2013 4:00 PM EST");
            cCurrentTime.setTime(startTime);

        } catch (Exception e){

            e.printStackTrace();
        }

    }

    public TrafficLinkCostCalculatorv3(String startTime_, int temporalUserDataCategory)
    {
        this.temporalUserDataCategory = -1;
        timeZoneUserDataCategory = -1;
        userDataCategories = null;
        startIndex = 1;
        endIndex = NUMBER_OF_INTERVALS;

        est = TimeZone.getTimeZone("US/Eastern");
        cCurrentTime = Calendar.getInstance(est, Locale.US);
        this.temporalUserDataCategory = temporalUserDataCategory;
        userDataCategories =new int[] { 0, this.temporalUserDataCategory};

        try {
            // numIntervals is set only after a successful parse. On failure, cCurrentTime keeps
            // the time of construction.
            startTime = eastern("dd MMM yyyy hh:mm a").parse(startTime_);
            this.numIntervals = NUMBER_OF_INTERVALS;
            startIndex = 1;
            endIndex = NUMBER_OF_INTERVALS;
            cCurrentTime.setTime(startTime);

        }catch (Exception e){
            e.printStackTrace();

        }
    }

    /**
     * Lookups use the zone of the caller's Calendar, not est. This constructor also resets the
     * shared numIntervals and conversionFactor.
     */
    public TrafficLinkCostCalculatorv3(Calendar startTime, int numIntervals_, float conversionFactor_, int temporalUserDataCategory)
    {
        this.temporalUserDataCategory = -1;
        timeZoneUserDataCategory = -1;
        userDataCategories = null;
        startIndex = 1;
        endIndex = NUMBER_OF_INTERVALS;
        est = TimeZone.getTimeZone("US/Eastern");

        this.temporalUserDataCategory = temporalUserDataCategory;
        userDataCategories =new int[] { 0, this.temporalUserDataCategory};

        try {
            // The Calendar passed in is kept as is and read as the start time; startTime is
            // left null.
            cCurrentTime = startTime;
            this.numIntervals = numIntervals_;
            startIndex = 1;
            endIndex = numIntervals_;
            conversionFactor = conversionFactor_;

        }catch (Exception e){
            e.printStackTrace();

        }
    }

    public TrafficLinkCostCalculatorv3(String startTime_, int numIntervals_, float conversionFactor_, int temporalUserDataCategory)
    {
        this.temporalUserDataCategory = -1;
        timeZoneUserDataCategory = -1;
        userDataCategories = null;
        startIndex = 1;
        endIndex = NUMBER_OF_INTERVALS;

        this.est = TimeZone.getTimeZone("US/Eastern");
        this.cCurrentTime = Calendar.getInstance(est, Locale.US);
        this.temporalUserDataCategory = temporalUserDataCategory;
        userDataCategories =new int[] { 0, this.temporalUserDataCategory};

        try {
            startTime = eastern("dd MMM yyyy hh:mm a").parse(startTime_);
            this.numIntervals = numIntervals_;
            startIndex = 1;
            endIndex = numIntervals_;
            conversionFactor= conversionFactor_;
            cCurrentTime.setTime(startTime);

        }catch (Exception e){
            e.printStackTrace();

        }
    }
    /**
     * Base constructor for the chained ones below. cCurrentTime starts at the default start time,
     * which they replace.
     */
    public TrafficLinkCostCalculatorv3(int temporalUserDataCategory, int timeZoneUserDataCategory)
    {
        this.temporalUserDataCategory = -1;
        this.timeZoneUserDataCategory = -1;
        userDataCategories = null;
        startIndex = 1;
        endIndex = NUMBER_OF_INTERVALS;

        est = TimeZone.getTimeZone("US/Eastern");
        cCurrentTime = Calendar.getInstance(est, Locale.US);

        this.temporalUserDataCategory = temporalUserDataCategory;
        this.timeZoneUserDataCategory = timeZoneUserDataCategory;
        userDataCategories = new int[] { 0, this.temporalUserDataCategory, this.timeZoneUserDataCategory};

        try {
            startTime = eastern("dd MMM yyyy hh:mm a").parse("18 September 2013 4:00 PM EST");
            cCurrentTime.setTime(startTime);

        } catch (Exception e){

            e.printStackTrace();
        }

    }

    public TrafficLinkCostCalculatorv3(String startTime_, int temporalUserDataCategory, int timeZoneUserDataCategory)
    {
        // If startTime_ fails to parse, cCurrentTime keeps the default start time set by
        // this(...).
        this(temporalUserDataCategory, timeZoneUserDataCategory);
        try {
            startTime = eastern("dd MMM yyyy hh:mm a").parse(startTime_);
            this.numIntervals = NUMBER_OF_INTERVALS;
            this.startIndex = 1;
            this.endIndex = NUMBER_OF_INTERVALS;
            cCurrentTime.setTime(startTime);

        }catch (Exception e){
            e.printStackTrace();

        }

    }

    public TrafficLinkCostCalculatorv3(String startTime_, int endIndex_, int temporalUserDataCategory, int timeZoneUserDataCategory)
    {
        this(temporalUserDataCategory, timeZoneUserDataCategory);
        try {
            this.startTime = eastern("dd MMM yyyy hh:mm a").parse(startTime_);

            startIndex = 1;
            endIndex = endIndex_;
            // endIndex_ becomes the shared number of intervals per day, e.g. 48 gives 2 per hour.
            this.numIntervals = endIndex_;
            cCurrentTime.setTime(startTime);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TrafficLinkCostCalculatorv3(String startTime_, int endIndex_, float conversionFactor, int temporalUserDataCategory, int timeZoneUserDataCategory)
    {
        this(temporalUserDataCategory, timeZoneUserDataCategory);
        try {
            this.startTime = eastern("dd MMM yyyy hh:mm a").parse(startTime_);
            // Although written with this., it assigns the static factor shared by all instances.
            this.conversionFactor = conversionFactor;
            startIndex = 1;
            endIndex = endIndex_;
            this.numIntervals = endIndex_;
            cCurrentTime.setTime(startTime);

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
    public TrafficLinkCostCalculatorv3(String startTime_, String firstInterval_, String lastInterval_, int numIntervals_, float conversionFactor_, int temporalUserDataCategory_, int timeZoneUserDataCategory_)
    {
        this(temporalUserDataCategory_, timeZoneUserDataCategory_);
        try {
            this.startTime = eastern("dd MMM yyyy hh:mm a").parse(startTime_);
            this.conversionFactor = conversionFactor_;

            cCurrentTime.setTime(startTime);
            //find the corresponding indexes for the start and end time intervals
            SimpleDateFormat format = eastern("hh:mm a");
            Date stDate = format.parse(firstInterval_);
            Date endDate = format.parse(lastInterval_);

            Calendar cTemp = Calendar.getInstance(est, Locale.US);
            cTemp.setTime(stDate);
            int currentHour = cTemp.get(Calendar.HOUR_OF_DAY);
            int currentMin = cTemp.get(Calendar.MINUTE);
            // Intervals per hour: 96 / 24 = 4, so 8:00 AM yields startIndex 33 and 5:00 PM yields
            // endIndex 69.
            int minsPerInt = numIntervals_/24;

            this.startIndex = (currentHour * minsPerInt) + (currentMin*minsPerInt/60) + 1 ;

            cTemp.setTime(endDate);
            currentHour = cTemp.get(Calendar.HOUR_OF_DAY);
            currentMin = cTemp.get(Calendar.MINUTE);
            this.endIndex = (currentHour * minsPerInt) + (currentMin*minsPerInt/60) + 1 ;

            // Assigned last, so if an interval string fails to parse, the shared value is left as
            // it was.
            this.numIntervals = numIntervals_;
        } catch (Exception e)
        {
            System.out.println();
            e.printStackTrace();
        }
    }

    /**
     * Returns linkCost / speed for the next link. Returns 0.0 when no current costs exist. Returns
     * the link's own cost when anything throws.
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
        double speedLimit;

        timeZoneOffset = 0;
        double chosenInterval = 1;
        int chosenLink = 0;

        try {

                double[] currentCosts;
                currentCosts = info.getCurrentCosts();
                if(currentCosts == null)
                    return 0.0;
                double currentCost = currentCosts[0];
                // Read before the pattern lookup, so a link without a category-0 speed limit
                // throws here and gets its plain cost, even if it has patterns.
                speedLimit = (Double)link.getUserData(0).get(1);

                // Only whole hours and minutes are added. For example, 5000 gives 1 h and 23 min,
                // and the remaining 20 s are dropped.
                int currentHour = (int)currentCost/3600;
                int currentMin = (int)currentCost/60 - (currentHour*60);


                // Cloning leaves cCurrentTime at the start time, so each link is measured from the
                // same origin.
                Calendar lookupTime = (Calendar) cCurrentTime.clone();
                lookupTime.add(Calendar.HOUR, currentHour+timeZoneOffset);
                lookupTime.add(Calendar.MINUTE, currentMin);

                currentLinkCost = findSpeedFromTrafficPatterns(link, lookupTime, temporalUserDataCategory);
                // -1 is the sentinel for no pattern data or a failed lookup.
                if(currentLinkCost == -1)
                {
                    // if no temporal user data exists for the link then use the linkSpeedLimit to compute the travel time
                    currentLinkCost = speedLimit;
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
        return userDataCategories;
    }


    public static long[] getElapsedTime()
    {
        // Returns the shared static array itself, not a copy.
        return elapsedTime;
    }
    private Calendar getCalendarTime(Date Date)
    {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("US/Eastern"), Locale.US);
        cal.setTime(Date);
        return cal;
    }

    private static short findTimeIndex(Calendar cal)
    {
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int currentMin = cal.get(Calendar.MINUTE);
        int minsPerInt = 0;
        // Reads the shared static count; with the default 96, 16:30 gives 16*4 + 2 + 1 = 67.
        minsPerInt = (numIntervals == 0 ? NUMBER_OF_INTERVALS : numIntervals)/24;

        short index = 0;
        index =  (short) ((currentHour * minsPerInt) + (currentMin*minsPerInt/60) + 1) ;

        return index;
    }

    private static int findDayOfWeek(Calendar cal)
    {
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek;
    }

    private int findMonth(Calendar cal)
    {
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
            if(dates[i].equals(day))
                return true;
        }

        return holiday;
    }

    /**
     * Monday to Friday map to pattern 4 and weekends to pattern 1. These values are matched
     * against TemporalLinkUserDatav3's pattern index array.
     */
    private static short findTrafficPatternIndex(Calendar cal)
    {
        short value = 1;
        int dayOfWeek = findDayOfWeek(cal);

        short Monday_PatternIndex = 4;
        short Tuesday_PatternIndex = 4;
        short Wednesday_PatternIndex = 4;
        short Thursday_PatternIndex = 4;
        short Friday_PatternIndex = 4;
        short Saturday_PatternIndex = 1;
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
                value = Wednesday_PatternIndex;
                break;
        }

        return value;
    }

    /**
     * Searches a[lowIndex..highIndex] for the last entry at or below key, but returns highIndex-2
     * for any key at or above a[highIndex-2]. With positions 3..7 holding 1, 33, 65, 80, 96, key
     * 50 tests mid 5 (65) and then a[4] = 33 < 50, so it returns 4.
     */
    public static short binarySearchForClosestIndex (short[] a, short lowIndex, short highIndex, short key)
    {

        short low, mid, high;
        low = (lowIndex);
        high = (highIndex);
        if (key >= a[highIndex-2])
            return (short)(highIndex-2);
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
        return -1;
    }

    /**
     * Returns the pattern speed for the link at the given time, scaled by the shared
     * conversionFactor. Returns -1 when the category is absent, its data is null, or any step
     * throws.
     */
    public static double findSpeedFromTrafficPatterns(LogicalLink link, Calendar cCurrentTime, int temporalUserDataCategory)
    {
        double speed = 0;


        try {
            if (link.getCategorizedUserData().getUserData(temporalUserDataCategory) != null) {

                TemporalLinkUserDatav3 temporalData = (TemporalLinkUserDatav3)(TemporalLinkUserDatav3)link.getCategorizedUserData().getUserData(temporalUserDataCategory).get(0);

                if (temporalData == null)
                {
                    return -1;
                }
                int personPrefSetting = 1;

                // Patterns are compared as bytes, since pattern indexes are held as bytes in the
                // pattern index array.
                byte patternIndex = Short.valueOf(findTrafficPatternIndex(cCurrentTime)).byteValue();
                short timeIndex = findTimeIndex(cCurrentTime);

                int currentPattern = 0;
                boolean found=false;
                // If no pattern matches, currentPattern ends at the array length, and the next
                // read throws; the catch then returns -1.
                do
                {
                    if(temporalData.getPatternIndexArray()[currentPattern] == (patternIndex)) {
                        found=true;
                        break;
                    }
                    else {
                        currentPattern++;
                    }
                } while (found == false && currentPattern<temporalData.getPatternIndexArray().length);

                    // maxSpeed is held once per pattern, at the same position as the matched
                    // pattern index.
                    short maxSpeed = temporalData.getMaxSpeedArray()[currentPattern];

                    // the patterns are stored one after another, so the current one starts after the lengths of all earlier ones
                    int start = 0;
                    for(int i = 0;i<currentPattern;i++)
                    {
                        start = start + temporalData.getLengthArray()[i];
                    }
                    // end is inclusive. With lengths {3, 5}, pattern 1 gives start 3 and end 3 + 5
                    // - 1 = 7.
                    int end = start + temporalData.getLengthArray()[currentPattern] -1;

                    // A pattern of length 2 or 3 has no time entries to search, so it uses
                    // maxSpeed directly.
                    if(end-start == 2 || end-start == 1)
                    {
                        speed = maxSpeed;
                    } else {
                        short indexOfzSpeed = binarySearchForClosestIndex(temporalData.getIndexArray(), (short) start, (short) end, timeIndex);

                        short zSpeed = temporalData.getOffsetArray()[indexOfzSpeed];

                        // The stored offset is taken from maxSpeed, e.g. 100 - 20 = 80, and the
                        // result is truncated to a short.
                        speed = (short) (maxSpeed - zSpeed);
                    }

        } else {
            return -1;
        }
        } catch(Exception e){
            e.printStackTrace();
            return -1;
        }
        // Only real speeds get scaled here. The -1 sentinels return earlier, so they stay exactly
        // -1.
        return (float) speed*conversionFactor;
    }

}
