/*
 * Wraps a JSleepData and derives display summaries from it: deep and disturbed sleep minutes per
 * day, and week, month and year totals built from those days. On construction, process creates
 * four LongSparseArray caches. When data is present, it also precomputes the last few days, weeks
 * and months and the current year. The getters return a cached entry or build and store a missing
 * one. Day summaries read the sessions of the stored day and the day before, then clip each sleep
 * state to a window from 4 hours before the day start to the day end. Week and month summaries
 * rebuild each day, and a year sums twelve month summaries.
 */
package in.mpower.getactive.mapp.android.activity.data;

import android.support.v4.util.LongSparseArray;

import in.mpower.getactive.mapp.android.activity.MEASURE;
import in.mpower.getactive.mapp.android.activity.MEASURE.CHRONO_TYPE;
import in.mpower.getactive.mapp.android.activity.device.JSleepData;
import in.mpower.getactive.mapp.android.common.data.DataObject;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * 
 * Sleep data implementation.
 * 
 * Facilitates accessing the sleep data at a granularity of a day, week, month, year.
 * The getWeekDisplayData, getMonthDisplayData, getYearDisplayData provide aggregated views of the underlying data.
 *
 */
public class SleepData extends DataObject<JSleepData>
{

    /**
     * Both getFirst and getLast return -1 when no JSleepData is wrapped. process treats a first
     * value of -1 as no data and skips precaching.
     */
    public long getFirst()
    {
        return (null != _data ? _data.getFirst() : -1);
    }

    /**
     * Number of days, weeks and months to precache
     */
    private static final int    PRECACHE_DAYS   = 3;
    private static final int    PRECACHE_WEEKS  = 2;
    private static final int    PRECACHE_MONTHS = 2;

    private UserSleepActivityData      _usad           = null;

    /**
     * Caches keyed by period start. A stored null still counts as present, so a period with no
     * data is not rebuilt on later requests.
     */
    private LongSparseArray<DayDisplayData> _dayData        = null;
    private LongSparseArray<WMYDisplayData>  _weekData       = null;
    private LongSparseArray<WMYDisplayData>  _monthData      = null;
    private LongSparseArray<WMYDisplayData>  _yearData       = null;

    public long getLast()
    {
        return (null != _data ? _data.getLast() : -1);
    }

    public SleepData(JSleepData sleepSessions)
    {
        super(sleepSessions);

        process();
    }

    private void process()
    {
        // begin
        _dayData = new LongSparseArray<DayDisplayData>();
        // The caches are created even when there is no data, so the getters never find a null
        // array.
        _weekData = new LongSparseArray<WMYDisplayData>();
        _monthData = new LongSparseArray<WMYDisplayData>();
        _yearData = new LongSparseArray<WMYDisplayData>();

        if(null != _data && _data.getFirst() != -1) {
            createDayDisplayData();
            createWeekDisplayData();
            createMonthDisplayData();
            createYearDisplayData();
        }
    }

    private void createYearDisplayData()
    {
        // create year data
        long timeStamp = DateUtils.getStartofYear(new Date(DateUtils.getAdjustedUTCEpoch(TimeZone.getDefault())),
                DateUtils.GMT_TIME_ZONE).getTime();
        // The start of the current year is taken in GMT from the device clock adjusted to UTC, and
        // this one year is the only year precached.
        _yearData.append(timeStamp, createYearDisplayData(timeStamp));
    }

    private void createMonthDisplayData()
    {
        // create month data
        GregorianCalendar c = new GregorianCalendar(DateUtils.GMT_TIME_ZONE);
        c.set(GregorianCalendar.DAY_OF_MONTH, 1);
        c.set(GregorianCalendar.HOUR_OF_DAY, 0);
        c.set(GregorianCalendar.MINUTE, 0);
        c.set(GregorianCalendar.SECOND, 0);
        c.set(GregorianCalendar.MILLISECOND, 0);
        
        for(int i = 0; i < PRECACHE_MONTHS; i++) {
            long timeStamp = c.getTimeInMillis();
            WMYDisplayData m = createMonthDisplayData(timeStamp, false); 
            _monthData.append(timeStamp, m);
            c.add(GregorianCalendar.MONTH, -1);
        }
    }

    private void createWeekDisplayData()
    {
        // create week data
        long endtime = DateUtils.getAdjustedUTCEpoch(TimeZone.getDefault());
        long timeStamp = 0;
        timeStamp = DateUtils.getStartofWeek(new Date(endtime), DateUtils.GMT_TIME_ZONE).getTime();
        // 604800000 ms is one week. Starting two weeks back and looping inclusively caches three
        // weeks, the current one included.
        long currWeek = (timeStamp - (PRECACHE_WEEKS * 604800000));
        while (currWeek <= timeStamp) {
            WMYDisplayData w = createWeekDisplayData(currWeek, false);
            _weekData.append(currWeek, w);
            currWeek += 604800000;
        }
    }

    private void createDayDisplayData()
    {
        long timeStamp = DateUtils.getTodayAsAdjustedUTC().getTime();
        // Starting three days back and looping inclusively caches four days, today included.
        long currDay = (timeStamp - (PRECACHE_DAYS * 86400000));
        while (currDay <= timeStamp) {
            DayDisplayData p = createDayDisplayData(currDay);
            _dayData.append(currDay, p);
            currDay += 86400000;
        }
    }

    public DayDisplayData getDayDisplayData(long measurementPeriodStart)
    {
        // A negative index means the key was never cached. A cached null is returned as it is.
        if (_dayData.indexOfKey(measurementPeriodStart) < 0) {
            DayDisplayData p = createDayDisplayData(measurementPeriodStart);
            _dayData.append(measurementPeriodStart, p);
        }
        return _dayData.get(measurementPeriodStart);
    }
    
    /**
     * Uses the already cached set of data store in <code>_data</code> to retrieve data for the week period 
     * as decided by <code>measurementPeriodStart</code>.
     * The retrieved data from the underlying cached data is then aggregated to the resolution needed for the weekly display.
     * 
     * @param measurementPeriodStart
     * @return
     */
    public WMYDisplayData getWeekDisplayData(long measurementPeriodStart)
    {
        if (_weekData.indexOfKey(measurementPeriodStart) < 0) {
            WMYDisplayData w = createWeekDisplayData(measurementPeriodStart, false);
            _weekData.append(measurementPeriodStart, w);
        }
        return _weekData.get(measurementPeriodStart);
    }

    /**
     *  
     * @param measurementPeriodStart
     * @return
     */
    public WMYDisplayData getMonthDisplayData(long measurementPeriodStart)
    {
        if (_monthData.indexOfKey(measurementPeriodStart) < 0) {
            WMYDisplayData m = createMonthDisplayData(measurementPeriodStart, false);
            _monthData.append(measurementPeriodStart, m);
        }
        return _monthData.get(measurementPeriodStart);
    }

    /**
     *  
     * @param measurementPeriodStart
     * @return
     */
    public WMYDisplayData getYearDisplayData(long measurementPeriodStart)
    {
        if (_yearData.indexOfKey(measurementPeriodStart) < 0) {
            WMYDisplayData y = createYearDisplayData(measurementPeriodStart);
            _yearData.append(measurementPeriodStart, y);
        }
        return _yearData.get(measurementPeriodStart);
    }

    private DayDisplayData createDayDisplayData(long measurementPeriodStart)
    {
        return createDayDisplayData(measurementPeriodStart, false);
    }
    /**
     * This creates a {@link DayDisplayData} object for a given measurementPeriodStart time which is expected to cover 
     * 4 hours before the start of the day up to the end of the day. Note that the _data available is per day (0 - 11.59 PM).
     * So here we use a part of yesterday's data and aggregate it in addition to a part of today's data to provide a nicer result.
     * 
     * @param measurementPeriodStart - If this is X then we are retrieving data from X-4 to X+24 (4 hours into the past 24 hours from X)
     * @return
     */
    private DayDisplayData createDayDisplayData(long measurementPeriodStart, boolean dontStoreSessions)
    {
        DayDisplayData dailyDisplayData = null;
        long precache_ms = 86400000;
        long startOffset = ((4 * 60 * 60 * 1000));
        // Entries are keyed by day start, so the previous day's sessions sit at the key one day
        // earlier. Both days are read because the window reaches 4 hours into the previous day.
        List<JSleepData.SleepSession> yesterdaySession = _data.getEntries().get(measurementPeriodStart - precache_ms);
        List<JSleepData.SleepSession> todaysSession = _data.getEntries().get(measurementPeriodStart);
        if ((yesterdaySession != null && !yesterdaySession.isEmpty()) || (todaysSession != null && !todaysSession.isEmpty())) {

            // Aggregate sleep sessions of both days
            List<JSleepData.SleepSession> completeSession = new ArrayList<JSleepData.SleepSession>();
            if (null != yesterdaySession) {
                completeSession.addAll(yesterdaySession);
            }
            if (null != todaysSession) {
                completeSession.addAll(todaysSession);
            }
            
            // Skip sessions outside the display window and sessions without entries
            for (JSleepData.SleepSession session : completeSession) {
                long endTimeInd = session.getTimeStamp() + (session.getDuration() * 60 * 1000);
                // A session is kept when it has a positive count and either zero duration or an
                // overlap with the window. Example: with the start at midnight the window opens at
                // 20:00 the day before. A session from 21:00 lasting 480 minutes ends at 05:00 and
                // is kept; one from 14:00 lasting 60 minutes ends at 15:00 and is skipped.
                if ((session.getDuration() > 0
                        && (endTimeInd < (measurementPeriodStart - startOffset)
                                || session.getTimeStamp() > (measurementPeriodStart + precache_ms)))
                        || session.getCount() <= 0) {
                    continue;
                }
                if (null == dailyDisplayData) {
                    // Created only when a session passes the filter, so a day with nothing in the
                    // window returns null.
                    dailyDisplayData = new DayDisplayData(measurementPeriodStart, dontStoreSessions);
                }
                dailyDisplayData.addSleepSession(session);
            }
        }
         return dailyDisplayData;
    }
    
    /**
     * Returns a WMYDisplayData object for a given time period of interest
     * 
     * @param wmyPeriodStart
     * @param startTime
     * @param endTime
     * @param eType
     * @return
     */
    private WMYDisplayData getWMDisplayDataInternal(long wmyPeriodStart, long startTime, long endTime, MEASURE.CHRONO_TYPE eType, boolean dontStoreIndividualAggregates)
    {
        WMYDisplayData d = null;
        // If there is no data on or after the period start, the result is null.
        if(_data.getLast() < startTime) {
            return d;
        }
        if(_data.getLast()+86400000 < endTime) {
            // The end is clamped to one day after the last data day, because that day's window
            // still reads the last day's sessions as its previous day.
            endTime = _data.getLast()+86400000;
        }

        // The day index rises for every day, empty or not, so aggregate keys are day offsets from
        // the period start, 0 to 6 for a week. Empty days are skipped and not counted.
        int weekMeasurementDay = -1;
        while (startTime <= endTime) {
            weekMeasurementDay += 1;
            DayDisplayData ddd = createDayDisplayData(startTime, true);
            startTime = startTime + 86400000;
            if (null == ddd) {
                continue;
            }
            if (null == d) {
                d = new WMYDisplayData(wmyPeriodStart, eType, dontStoreIndividualAggregates);
            }
            d.addAggregate(weekMeasurementDay, new SleepDuration(ddd._deepSleepDur,
                    ddd._distSleepDur));
        }
        return d;
        
    }
    /**
     * This creates a WMYDisplayData object for a given week period start epoch
     * 
     * @param weekPeriodStart
     * @return
     */
    private WMYDisplayData createWeekDisplayData(long weekPeriodStart, boolean dontStoreIndividualAggregates)
    {
        // 518400000 ms is six days; with the inclusive loop the week covers seven day starts.
        return getWMDisplayDataInternal(weekPeriodStart, weekPeriodStart, weekPeriodStart + 518400000, MEASURE.CHRONO_TYPE.WEEK, dontStoreIndividualAggregates);
    }

    private WMYDisplayData createMonthDisplayData(long monthPeriodStart, boolean dontStoreIndividualAggregates)
    {
        return getWMDisplayDataInternal(monthPeriodStart, monthPeriodStart,
                                        DateUtils.getEndofMonth(new Date(monthPeriodStart), DateUtils.GMT_TIME_ZONE).getTime(),
                                        MEASURE.CHRONO_TYPE.MONTH, dontStoreIndividualAggregates);
    }


    private WMYDisplayData createYearDisplayData(long startTime)
    {
        WMYDisplayData w = null;
        // Only years that start on or before the last data day are built; otherwise the result is
        // null.
        if (_data.getLast() >= startTime) {

            int yearMeasurementPeriod = 0;
            int count = 0;
            // Calendar objects are time zone specific, so use the UTC time zone
            GregorianCalendar c = new GregorianCalendar(DateUtils.GMT_TIME_ZONE);
            c.setTimeInMillis(startTime);
            do {
                long timeStamp = c.getTimeInMillis();

                // Month summaries are built without per-day aggregates, because only their totals
                // and counts are used here.
                WMYDisplayData wmyd = createMonthDisplayData(c.getTimeInMillis(), true);
                if (null != wmyd) {
                    if (null == w) {
                        w = new WMYDisplayData(startTime, CHRONO_TYPE.YEAR);
                    }
                    w.addAggregate(yearMeasurementPeriod, wmyd.getFullAggregate());
                    // Sums the days with data across months. setAggregateCount below replaces the
                    // month count that addAggregate leaves, so the year's count is days with data.
                    // Example: months with 20 and 25 such days give 45.
                    count += wmyd.getAggregateCount();
                }
                yearMeasurementPeriod += 1;
                // roll changes the month without carrying into the year, so twelve steps from
                // January visit each month of that year exactly once.
                c.roll(GregorianCalendar.MONTH, 1);
            } while (yearMeasurementPeriod < 12);
            // count is above zero only when some month summary existed, and that summary also
            // created w.
            if (count > 0) {
                w.setAggregateCount(count);
            }
        }
        return w;
    }

    /**
     * DISPLAY DATA structure for day level aggregation
     */
    public static class DayDisplayData {

        private long          _time;                       // the start of the day

        /**
         * Whole minutes of deep and disturbed sleep inside the day's window, summed over all added
         * sessions.
         */
        private int           _deepSleepDur    = 0;
        private int           _distSleepDur    = 0;
        private double        _disSleep        = 0;
        private double        _deepSleep       = 0;
        private List<JSleepData.SleepSession> _sleepSessions   = null;
        private boolean       _dontStoreSessions = false;

        public DayDisplayData(long time)
        {
            this(time, false);
        }

        public DayDisplayData(long time, boolean dontStoreSession) {
            super();
            _time = time;
            _dontStoreSessions = dontStoreSession;
        }
        
        public long getTime()
        {
            return _time;
        }

        /**
         * Given a sleep session this goes in and fills up the deep sleep duration and disturbed sleep duration
         * @param s
         */
        public void addSleepSession(JSleepData.SleepSession s)
        {
            // The list is created on first use, and every added session is stored in it.
            if (null == _sleepSessions) {
                _sleepSessions = new ArrayList<JSleepData.SleepSession>();
            }
            _sleepSessions.add(s);
            // CHECK THIS - not sure this is right even if we dont need the individual session data based on input
            for (JSleepData.SleepState state : s.getStates().values()) {
                // States with no duration add nothing.
                if (state.getDuration() <= 0) {
                    continue;
                }
                Long stateStartTime = state.getStartTime();
                Long stateEndTime = stateStartTime + (state.getDuration() * 60 * 1000L);
                /*
                 * start time of aggregation, 4 hours before the start of the day
                 */
                Long aggregationStart = (_time-(4 * 60 * 60 * 1000));
                /*
                 * end time of aggregation, the end of the day
                 */
                Long aggregationEnd = _time+(24 * 60 * 60 * 1000);

                // Only deep and disturbed states that start before the window end count. A state
                // that starts before the window start counts from that start, and one that runs
                // past the window end counts up to that end. Example: at midnight, a deep-sleep
                // state from 19:00 for 120 minutes adds 60, and one from 23:00 for 120 minutes
                // adds 60.
                if (stateStartTime < aggregationEnd) {
                    if (state.getState() == JSleepData.STATE.DEEP_SLEEP) {
                        if (stateStartTime < aggregationStart && stateEndTime > aggregationStart) {
                            // Division by 60000 drops partial minutes on the clipped branches.
                            _deepSleepDur += (int) ((stateEndTime - aggregationStart) / (60 * 1000));
                        } else if (stateEndTime > aggregationEnd) {
                            _deepSleepDur += (int) ((aggregationEnd - stateStartTime) / (60 * 1000));
                        } else if (stateEndTime > aggregationStart) {
                            _deepSleepDur += state.getDuration();
                        }
                    } else if (state.getState() == JSleepData.STATE.DISTURBED_SLEEP) {
                        if (stateStartTime < aggregationStart && stateEndTime > aggregationStart) {
                            _distSleepDur += (int) ((stateEndTime - aggregationStart) / (60 * 1000));
                        } else if (stateEndTime > aggregationEnd) {
                            _distSleepDur += (int) ((aggregationEnd - stateStartTime) / (60 * 1000));
                        } else if (stateEndTime > aggregationStart) {
                            _distSleepDur += state.getDuration();
                        }
                    }
                }
            }

        }

        public int getDeepSleepDur()
        {
            return _deepSleepDur;
        }

        public int getDisturbedSleepDur()
        {
            return _distSleepDur;
        }

        public int getSleepDur()
        {
            return _distSleepDur + _deepSleepDur;
        }

        public List<JSleepData.SleepSession> getSleepSessionList()
        {
            return _sleepSessions;
        }
    }

    /**
     * Mutable pair of minute totals. WMYDisplayData sums into its own instance, so addAggregate
     * does not change the instances passed to it.
     */
    public final static class SleepDuration {
        public int _deepSleepDur = 0;
        public int _distSleepDur = 0;

        public SleepDuration() {
            super();
        }

        public SleepDuration(int deep, int dist) {
            this();
            _deepSleepDur = deep;
            _distSleepDur = dist;
        }
    }

    /**
     * AGGREGATE STRUCTURES for week, month and year
    */
    public static class WMYDisplayData
    {

        private long                        _time;
        private CHRONO_TYPE                 _chronoType;

        /**
         * Running totals across all added aggregates. getFullAggregate returns this object itself,
         * so changes made through it alter the summary.
         */
        SleepDuration                       _sleepDuration = new SleepDuration(0,0);
        /**
         * Null when individual aggregates are not stored, in which case getAggregate returns null.
         */
        private LongSparseArray<SleepDuration> _aggregates    = null;
        private boolean _dontStoreIndividualAggregates = false;

        /**
         * Number of addAggregate calls, which for weeks and months is the number of days with
         * data. The year builder overrides it with setAggregateCount.
         */
        private int                         _count         = 0;

        public WMYDisplayData(long time, CHRONO_TYPE chronoType) {
            this(time, chronoType, false);
        }
        
        public WMYDisplayData(long time, CHRONO_TYPE chronoType, boolean dontStoreIndividualAggregates)
        {
            super();
            _time = time;
            _chronoType = chronoType;
            _dontStoreIndividualAggregates = dontStoreIndividualAggregates;
            if(!_dontStoreIndividualAggregates) {
                _aggregates = new LongSparseArray<SleepDuration>();
            }
        }

        public long getTime()
        {
            return _time;
        }

        public CHRONO_TYPE getChronoType()
        {
            return _chronoType;
        }

        /**
         * 
         * @param time
         * @param sleepDuration
         */
        public void addAggregate(int time, SleepDuration sleepDuration)
        {
            if(!_dontStoreIndividualAggregates) {
                // The int period index is widened to a long key in the sparse array.
                _aggregates.append(time, sleepDuration);
            }
            
            _sleepDuration._deepSleepDur += sleepDuration._deepSleepDur;
            _sleepDuration._distSleepDur += sleepDuration._distSleepDur;

            _count += 1;
        }

        /**
         * 
         * @param time
         * @return
         */
        public SleepDuration getAggregate(int time)
        {
            return (null == _aggregates ? null : _aggregates.get(time));
        }

        /**
         * 
         * @return
         */
        public SleepDuration getFullAggregate()
        {
            return _sleepDuration ;
        }

        public int getAggregateCount()
        {
            return _count;
        }

        public LongSparseArray<SleepDuration> getAggregates()
        {
            return _aggregates;
        }

        public void setAggregateCount(int v)
        {
            _count = v;
        }
    }

}
