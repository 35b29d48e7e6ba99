/*
 * Serves the user's activity figures (daily and intra-day steps, calories, distance and duration,
 * plus sleep and weight) from a JActivityData object that the AbstractData base loads and keeps
 * behind a reference read through getDataFromReference. The query methods read that object and
 * return SegmentImpl series. Daily values are read by walking day keys 86400000 ms apart, extended
 * samples are folded into twelve bins, and year views call getDayData once per month. Device syncs
 * enter through addSyncData, which runs under the write lock: it parses the raw object, drops or
 * adjusts samples around device switches, merges them into the cached object, swaps the reference
 * and saves it locally. A successful download clears the cached sleep view and broadcasts a
 * refresh intent.
 */
package in.mpower.getactive.mapp.android.activity.data;

import android.content.Intent;

import in.mpower.getactive.mapp.android.activity.MEASURE;
import in.mpower.getactive.mapp.android.activity.device.JActivityData;
import in.mpower.getactive.mapp.android.activity.device.JStepsData;
import in.mpower.getactive.mapp.android.activity.device.JStepsData.JUserActivityData;
import in.mpower.getactive.mapp.android.activity.device.JStepsData.JUserActivityData.Total;
import in.mpower.getactive.mapp.android.activity.device.JStepsData.Samples;
import in.mpower.getactive.mapp.android.activity.device.JWeight;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceType;
import in.mpower.getactive.mapp.android.activity.device.ble.SyncData;
import in.mpower.getactive.mapp.android.activity.device.ble.SyncData.SyncDataSample;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager.DEVICE_SYNC_UPLOAD_STATUS;
import in.mpower.getactive.mapp.android.common.data.AbstractData;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager.DownloadRequest;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager.DownloadStatus;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.profile.DeviceSwitchInfo;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.BroadcastManager;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;

import java.lang.ref.SoftReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

public class ActivityDataImpl extends AbstractData<JActivityData,ActivityData> implements ActivityData {
    
    /**
     * Key under which addSyncDataInternal saves the merged activity data through
     * saveObjectToLocal; getLocalStoreKeyName hands it to the base class.
     */
    private static final String LOCAL_STORE_KEYNAME = "ga_local_store_key_actdata";
    private static final String LOG_CAT = "AcivityData";
    
    /**
     * Segment with fluent setters, so each query can build its result in one chained expression.
     * It keeps min, max and sum up to date as values are added, and getYearData can also give it
     * its own value count.
     */
    private class SegmentImpl<T> extends Segment<T> {
        
        /**
         * Number of underlying day values added through addValueCount. While it stays 0,
         * getValueCount falls back to the base count, which is one per added value.
         */
        private int _valueCount = 0;
        
        SegmentImpl<T> setType( TYPE type ) {
            _type = type;
            return this;
        }
        
        SegmentImpl<T> setMeasure( MEASURE measure ) {
            _measure = measure;
            return this;
        }
        
        SegmentImpl<T> setStartDate( long startDate ) {
            _startDate = startDate;
            return this;
        }
        
        SegmentImpl<T> setEndDate( long endDate ) {
            _endDate = endDate;
            return this;
        }
        
        SegmentImpl<T> setReqStartDate( long reqStartDate ) {
            _reqStartDate = reqStartDate;
            return this;
        }
        
        SegmentImpl<T> setReqEndDate( long reqEndDate ) {
            _reqEndDate = reqEndDate;
            return this;
        }
        
        
        /**
         * Adds a value to the list and updates the aggregates. The comparator decides min and max
         * and the summer folds the value into _sum, so callers pass _intComporator and _intSummer
         * to get their null and negative handling.
         */
        SegmentImpl<T> addValue( T value, Comparator<T> comparator, Summer<T> summer ) {
            if ( comparator.compare( value, _min ) < 0 ) {
                _min = value;
            }
            if ( comparator.compare( value, _max ) > 0 ) {
                _max = value;
            }
            _sum = summer.add( _sum, value );
            addValue( value );
            return this;
        }
        
        /**
         * Adds to the value list only, creating it lazily, and leaves min, max and sum untouched.
         */
        SegmentImpl<T> addValue( T value ) {
            if (_values == null) {
                _values = new ArrayList<>();
            }
            _values.add( value );
            return this;
        }
        
        SegmentImpl<T> setValue( List<T> value ) {
            _values = value;
            return this;
        }
        
        /**
         * Overwrites only the aggregates that are given non-null. getXtendedData uses this to
         * replace the binned sum with the day total while keeping the min and max of the bins.
         */
        SegmentImpl<T> resetAggregates(T total, T min, T max) {
            if (total != null) {
                _sum = total;
            }
            if (min != null) {
                _min = min;
            }
            if (max != null) {
                _max = max;
            }
            return this;
        }
        
        
        void addValueCount(int valueCount) {
            _valueCount += valueCount;
        }
        
        @Override
        public int getValueCount() {
            // In a year segment this reports the number of days behind the twelve monthly values
            // rather than the number of months, provided at least one month had day data.
            return _valueCount == 0 ? super.getValueCount() : _valueCount;
        }
    }
    
    
    /**
     * Orders Integers with null below any value. The identity check returns 0 early when both are
     * null, so neither null branch sees two nulls.
     */
    private Comparator<Integer> _intComporator = new Comparator<Integer>() {

        @Override
        public int compare( Integer a, Integer b ) {
            if ( a == b ) {
                return 0;
            }
            if ( a == null ) {
                return -1;
            }
            if ( b == null ) {
                return 1;
            }
            return a.compareTo( b );
        }
    };
    
    /**
     * Treats null or negative operands as absent rather than subtracting them. For example
     * add(null, 5) = 5, add(-1, null) = 0, add(3, -2) = 3 and add(4, 6) = 10.
     */
    private Summer<Integer> _intSummer = new Summer<Integer>() {

        @Override
        public Integer add( Integer a, Integer b ) {
            if ( a == null || a < 0 ) {
                return b == null ? 0 : b;
            }
            if ( b == null || b < 0 ) {
                return a;
            }
            return a + b;
        }
    };
    
    
    /**
     * Tag names for the steps, sleep and weight data sets, handed to the base class through
     * getCTagNames.
     */
    private static final String[] CTAG_NAMES = new String[] {
        "usersteps",
        "usersleep",
        "userweight",
    
    };
    
    /**
     * Lazily built sleep view over the loaded data. Being a SoftReference, it can be cleared under
     * memory pressure and is then rebuilt by getSleepData; resetCaches drops it whenever the
     * underlying data changes.
     */
    private SoftReference<SleepData> _sleepData;
    
    
    public ActivityDataImpl() {
        _sleepData = null;
    }
    
    @Override
    public Date getFirstSampleTS() {
        JActivityData data = getDataFromReference();
        if ( data == null || data.getSteps() == null || data.getSteps().getSteps() == null ) {
            return null;
        }
        // A negative first timestamp marks step data with no samples yet, so no date is produced.
        if ( data.getSteps().getSteps().getFirst() < 0 ) {
            return null;
        }
        return new Date ( data.getSteps().getSteps().getFirst() );
    }
    
    @Override
    public Date getFirstXtendedSampleTS()  {
        // can only assume that this would be the same as first data sample TS.
        return getFirstSampleTS();
    }
    
    @Override
    public int getTodaysData( MEASURE measure ) {
        // Shifting the UTC clock by the local offset and then truncating in GMT gives the
        // UTC-midnight key of the local calendar day. For example at 20:00 UTC with a +05:30
        // offset the local time is 01:30 on the next day, so that next day's 00:00 UTC key is
        // used.
        long current = System.currentTimeMillis();
        long currentLocal = current + TimeZone.getDefault().getOffset( current );
        
        //Obtain have the start of the current date in user-local time-zone
        Date currentDateForUserTimeZone = DateUtils.getStartOfDate( new Date( currentLocal ), DateUtils.GMT_TIME_ZONE );
        // Start and end are the same day, so the segment holds exactly one value and its sum is
        // today's figure. The method returns 0 when there is no data.
        ActivityData.Segment<Integer> seg = getDayData(measure, currentDateForUserTimeZone.getTime(), currentDateForUserTimeZone.getTime());
        if (seg == null) {
            return 0;
        }
        return seg.getSum();
    }
    
    
    @Override
    public Segment<Integer> getDayData( MEASURE measure, long startDate, long endDate ) {
        // Returns null when there is no data, no samples, no first timestamp, an inverted range or
        // a range lying wholly outside first..latest. Otherwise the range is clipped to the data
        // bounds while the requested bounds are kept in reqStart/reqEnd.
        JActivityData data = getDataFromReference();
        if ( data == null || data.getSteps() == null || data.getSteps().getSteps() == null ) {
            return null;
        }
        
        if ( !Assert.isNonEmpty( data.getSteps().getSteps().getSamples() ) ) {
            return null;
        }
        
        JUserActivityData stepData = data.getSteps().getSteps();
        
        long dataFirst = stepData.getFirst();
        long dataLatest = stepData.getLatest();
        
        if ( dataFirst < 0 ) {
            return null;
        }
        
        if ( startDate > endDate ) {
            return null;
        }
        
        if (endDate < dataFirst || startDate > dataLatest) {
            return null;
        }
        
        // Clipping example: a request starting two days before dataFirst starts at dataFirst, and
        // an end past dataLatest is cut back to dataLatest, so the loop never reads outside the
        // stored range.
        long actualStartDate = startDate >= dataFirst ? startDate : dataFirst; 
        long actualEndDate = endDate > dataLatest ? dataLatest : endDate;
        
        Map<Long, int[]> iterMap = stepData.getSamples();
        
        // position of the measure inside each day's sample array
        int index = -1;
        // Each day's sample array holds steps at 0, calories at 1, distance at 2 and duration at
        // 3. RUNNING_STEPS has no slot, so it leaves index at -1 and the method returns null.
        switch ( measure ) {
            case CALORIES:
                index = 1;
                break;
            case DISTANCE:
                index = 2;
                break;
            case DURATION:
                index = 3;
                break;
            case RUNNING_STEPS:
                // we do not ever hope to support this usecase.
                break;
            case STEPS:
                index = 0;
                break;
        }
        if ( index < 0 ) {
            return null;
        }
        
        SegmentImpl<Integer> seg = new SegmentImpl<>();
        seg.setStartDate( actualStartDate )
           .setEndDate( actualEndDate )
           .setMeasure( measure )
           .setType( TYPE.DAY )
           .setReqStartDate( startDate )
           .setReqEndDate( endDate );
        
        // Samples are looked up by exact key, so the dates must line up with the day keys stored
        // in the map; the loop steps one day of milliseconds at a time. Days with no entry, short
        // arrays or negative values each add 0, so the segment has one value per day in range.
        for ( long date = actualStartDate; date <= actualEndDate; date += 86400000L ) {
            int[] value = iterMap.get( date );
            int result = value != null && value.length >= index + 1 ? value[index] : 0;
            result = result < 0 ? 0 : result;
            seg.addValue( result, _intComporator, _intSummer );
        }
        return seg;
    }
    
    
    @Override
    public int getSum( MEASURE measure, long startDate, long endDate ) {
        // Thin wrapper over getDayData that maps every null case to 0.
        Segment<Integer> seg = getDayData(measure, startDate, endDate);
        if (seg == null) {
            return  0;
        }
        return seg.getSum();
    }
    
    
    @Override
    public int getRecommendedSteps() {
        JActivityData data = getDataFromReference();
        if ( data == null || data.getSteps() == null || data.getSteps().getGoal() == null ) {
            // Falls back to 10000 steps when no goal was downloaded; getDaysGoalAchieved uses the
            // same default.
            return 10000;
        }
        return data.getSteps().getGoal().getDailyGoal();
    }

    
    @Override
    public int getTotal( MEASURE measure ) {
        JActivityData data = getDataFromReference();
        if ( data == null || data.getSteps() == null || data.getSteps().getSteps() == null ) {
            return 0;
        }
        // Lifetime totals come from the server-side Total object and are truncated to int.
        // RUNNING_STEPS has no total and yields 0.
        Total total = data.getSteps().getSteps().getTotal();
        if ( total == null ) {
            return 0;
        }
        
        switch ( measure ) {
            case CALORIES:
                return (int) total.getCalories();
            case DISTANCE:
                return (int) total.getDistance();
            case DURATION:
                return (int) total.getDuration();
            case RUNNING_STEPS:
                break;
            case STEPS:
                return (int)total.getSteps();
        }
        return 0;
    }
    
    
    @Override
    public Segment<Integer> getXtendedData( MEASURE measure, long dateWithTime ) {
        JActivityData data = getDataFromReference();
        if ( data == null || data.getSteps() == null || data.getSteps().getExtended() == null ) {
            return null;
        }
        
        Map<Long, Samples> dataMap = null;
        
        // Unlike getDayData, RUNNING_STEPS is supported here because the extended data has its own
        // running-steps map.
        switch ( measure ) {
            case CALORIES:
                dataMap = data.getSteps().getExtended().getCalories();
                break;
            case DISTANCE:
                dataMap = data.getSteps().getExtended().getDistance();
                break;
            case DURATION:
                dataMap = data.getSteps().getExtended().getDuration();
                break;
            case RUNNING_STEPS:
                dataMap = data.getSteps().getExtended().getRunningSteps();
                break;
            case STEPS:
                dataMap = data.getSteps().getExtended().getSteps();
                break;
            default: {}
        }
        
        // The key must match a stored day exactly; a missing measure map or missing day returns
        // null rather than an empty segment.
        if ( !Assert.isNonEmpty( dataMap ) || !dataMap.containsKey( dateWithTime ) ) {
            return null;
        }
        
        SegmentImpl<Integer> seg = new SegmentImpl<>();
        seg.setStartDate( dateWithTime )
           .setEndDate( dateWithTime )
           .setReqStartDate( dateWithTime )
           .setReqEndDate( dateWithTime )
           .setMeasure( measure )
           .setType( TYPE.EXTENDED );
        Integer[] samplesList = dataMap.get( dateWithTime ).getData();
        // An existing day with no samples gives an empty list with all aggregates forced to 0,
        // instead of null.
        if (samplesList == null || samplesList.length == 0) {
            seg.setValue( Collections.<Integer>emptyList() );
            seg.resetAggregates( 0, 0, 0 );
            return seg;
        }
        int accum = 0;
        // raw samples are grouped by 4, padded up to 12 groups
        int samplesGroupCount = samplesList.length / 4 + (samplesList.length % 4 == 0 ? 0 : 1);
        
        
        // Negative samples count as 0. A bin is closed every fourth sample and also at the last
        // sample, so a trailing partial group still becomes its own bin.
        for ( int i = 0; i < samplesList.length; ++i ) {
            int value = samplesList[i];
            value = value < 0 ? 0 : value;
            accum += value;
            if ((i + 1) % 4 == 0 || i == samplesList.length - 1) {
                seg.addValue( accum, _intComporator, _intSummer );
                accum = 0;
            }
        }
        // accum is 0 after the main loop, so this pads with zeros up to 12 values. With 10
        // samples, 3 bins are filled and 9 zeros are added. Input of more than 48 samples produces
        // more than 12 bins and no padding.
        for (int i = samplesGroupCount; i < 12; ++i) {
            seg.addValue( accum, _intComporator, _intSummer );
        }
        // Replaces the bin sum with the daily figure for the same day, so the extended total
        // matches getDayData. If that lookup fails, getSum returns 0 and the sum becomes 0.
        seg.resetAggregates( getSum(measure, dateWithTime, dateWithTime ), null, null );
        return seg;
    }
    
    
    @Override
    public Segment<Integer> getYearData( MEASURE measure, long startMonthOfYear ) {
        JActivityData data = getDataFromReference();
        if ( data == null || data.getSteps() == null || data.getSteps().getSteps() == null ) {
            return null;
        }
        
        if ( !Assert.isNonEmpty( data.getSteps().getSteps().getSamples() ) ) {
            return null;
        }
        
        JUserActivityData stepData = data.getSteps().getSteps();
        
        long dataFirst = stepData.getFirst();
        long dataLatest = stepData.getLatest();
        
        if ( dataFirst < -1 ) {
            return null;
        }
        
        // No data on or after the requested start means there is nothing to show for this period.
        if ( dataLatest < startMonthOfYear ) {
            return null;
        }
        
        Calendar tmpStartDate;
        Calendar tmpEndDate;

        //Check the data boundaries if the user has some data for this year 
        tmpStartDate = Calendar.getInstance( DateUtils.DEFAULT_TIME_ZONE );
        tmpStartDate.setTimeInMillis( startMonthOfYear );
        tmpEndDate = Calendar.getInstance( DateUtils.DEFAULT_TIME_ZONE );
        tmpEndDate.setTimeInMillis( dataFirst );
        // Rejects the period when the first data lies in a later calendar year than the requested
        // start, as seen in the default time zone.
        if (tmpEndDate.get( Calendar.YEAR ) > tmpStartDate.get( Calendar.YEAR )) {
            return null;
        }
        
        //Obtain first sample date to start from in user's timezone
        tmpStartDate = Calendar.getInstance( DateUtils.DEFAULT_TIME_ZONE );
        tmpEndDate = Calendar.getInstance( DateUtils.DEFAULT_TIME_ZONE );
        
        tmpStartDate.setTimeInMillis( startMonthOfYear );
        tmpEndDate.setTimeInMillis( startMonthOfYear );
        tmpEndDate.add( Calendar.YEAR, 1 ); //Add one year to set it next year
        // One year forward and one day back gives the last day of the twelve-month window; this
        // becomes the requested end even when the actual end is cut short below.
        tmpEndDate.add( Calendar.DAY_OF_YEAR, -1 ); //Go back one day to get the last day of the year period in the user time zone

        long calculatedEndOfMonthTS = tmpEndDate.getTimeInMillis();
        
        //Latest data might be earlier than the calculated end of the year
        if ( dataLatest < tmpEndDate.getTimeInMillis() ) {
            //Use data's latest timestamp
            tmpEndDate.setTimeInMillis( DateUtils.getEndofMonth( new Date( dataLatest ), DateUtils.GMT_TIME_ZONE ).getTime() );
        }
        
        long sampleStartDate = tmpStartDate.getTimeInMillis();
        
        long endTimeForSample = tmpEndDate.getTimeInMillis();
        
        SegmentImpl<Integer> seg = new SegmentImpl<>();
        seg.setStartDate( sampleStartDate )
           .setEndDate( endTimeForSample )
           .setReqStartDate( startMonthOfYear )
           .setReqEndDate( calculatedEndOfMonthTS )
           .setMeasure( measure )
           .setType( TYPE.YEAR );
        
        //Calculate the sum for every month for this year
        while (sampleStartDate < endTimeForSample) {
            tmpStartDate.add( Calendar.MONTH, 1 );
            tmpStartDate.add( Calendar.DAY_OF_YEAR, -1 ); //Add 1 month then go back 1 day to reach the end of the month
            long sampleEndDate = tmpStartDate.getTimeInMillis();
            Segment<Integer> daySeg = getDayData( measure, sampleStartDate, sampleEndDate );
            if ( daySeg != null ) {
                seg.addValue( daySeg.getSum(), _intComporator, _intSummer );
                // Accumulates the day count of each month so that getValueCount reflects the days
                // behind the twelve values.
                seg.addValueCount( daySeg.getValueCount() );
            } else {
                seg.addValue( 0, _intComporator, _intSummer );
            }
            //One day after the end of the month to count for the first dat of the month
            tmpStartDate.add( Calendar.DAY_OF_YEAR, 1 );
            sampleStartDate = tmpStartDate.getTimeInMillis();
        }
        return seg;
    }
    
    
    @Override
    public int getDaysGoalAchieved( long startDate, long endDate ) {
        JActivityData data = getDataFromReference();
        if ( data == null || data.getSteps() == null || data.getSteps().getSteps() == null ) {
            return 0;
        }
        
        if ( !Assert.isNonEmpty( data.getSteps().getSteps().getSamples() ) ) {
            return 0;
        }
        
        JUserActivityData stepData = data.getSteps().getSteps();
        
        long dataFirst = stepData.getFirst();
        long dataLatest = stepData.getLatest();
        
        if ( dataFirst < 0 ) {
            return 0;
        }
        
        if ( startDate > endDate ) {
            return 0;
        }
        
        if (endDate < dataFirst || startDate > dataLatest) {
            return 0;
        }
        
        long actualStartDate = startDate >= dataFirst ? startDate : dataFirst; 
        long actualEndDate = endDate > dataLatest ? dataLatest : endDate;
        
        int stepsGoal = data.getSteps().getGoal() == null ? 10000 : data.getSteps().getGoal().getDailyGoal();
        
        int result = 0;
        int index = 0;
        // Walks day keys exactly as getDayData does; days with no entry never count as achieved.
        for ( long date = actualStartDate; date <= actualEndDate; date += 86400000L ) {
            int[] value = stepData.getSamples().get( date );
            
            if ( value != null && value.length > index && value[index] >= stepsGoal ) {
                ++ result;
            }
        }
        return result;
    }
    
    
    @Override
    public SleepData getSleepData() {
        // Returns the cached sleep view when the soft reference still holds it. Otherwise it wraps
        // the current sleep section in a new SleepData. With no data loaded it returns null and
        // caches nothing.
        lockRead();
        try {
            if (_sleepData != null && _sleepData.get() != null) {
                return _sleepData.get();
            }
            JActivityData data = getDataFromReference();
            if (data == null) {
                return null;
            }
            _sleepData = new SoftReference<>( new SleepData( data.getSleep() ) );
            // Returns through get() on the reference just created; the new SleepData is not held
            // anywhere else while this happens.
            return _sleepData.get();
        } finally {
            unlockRead();
        }
    }
    
    @Override
    protected void onDataDownloadResultSuccess( DownloadStatus status, JActivityData data) {
        // The base call comes first so the new data is in place before the cache is cleared and
        // listeners are told to reload.
        super.onDataDownloadResultSuccess( status, data );
        resetCaches();
        sendBroadcast();
    }
    
    @Override
    public boolean initialize() {
        // Clears the sleep cache before the base initialization, so a view built from earlier data
        // is never returned after initialize.
        resetCaches();
        super.initialize();
        return true;
    }
    
    private void resetCaches() {
        // Takes the write lock so that clearing the cache cannot overlap a getSleepData call
        // holding the read lock.
        lockWrite();
        try {
            _sleepData = null;
        } finally {
            unlockWrite();
        }
    }
    
    
    @Override
    protected DownloadRequest createDownloadRequest( Map<String, String> ctags ) {
        DownloadRequest.Builder builder = new DownloadRequest.Builder( 
                "https://api.stepsapp.example/api/m1/user/data/act/fetch", _dlmCallback);
        builder.asJSON( JActivityData.class )
            .asUserMode()
            .method( HTTP_METHOD.GET )
            .ctags( ctags );
        return builder.build();
    }
    
    private void sendBroadcast() {
        Intent intent = new Intent( "in.mpower.ga.action.ACTION_DATA_REFRESHED_FROM_SERVER" );
        // The extra carries getName(), so receivers of the shared refresh action can tell that the
        // activity data was the set refreshed.
        intent.putExtra( "in.mpower.ga.extra.DATA_WHAT", getName() );
        
        BroadcastManager.sendBroadcast( intent );
    }

    @Override
    protected String[] getCTagNames() {
        return CTAG_NAMES;
    }

    @Override
    protected Type getDataType() {
        return JActivityData.class;
    }

    
    @Override
    public long getLastSampleTS() {
        JActivityData data = getDataFromReference();
        if ( data == null || data.getSteps() == null || data.getSteps().getSteps() == null ) {
            return -1;
        }
        return data.getSteps().getSteps().getLast();
    }
    
    @Override
    public boolean hasExtendedStepsData() {
        return true;
    }

    @Override
    public JWeight getWeightObj() {
        JActivityData data = getDataFromReference();
        if ( data == null ) {
            return null;
        }
        return data.getWeight();
    }

    @Override
    public boolean hasSleepData() {
        // True only when sleep data exists with at least one entry.
        JActivityData data = getDataFromReference();
        if ( data == null ) {
            return false;
        }
        return data.getSleep() == null || data.getSleep().getEntries() == null || data.getSleep().getEntries().size() <= 0 ?
                false : true;
    }

    @Override
    public JActivityData getData() {
        return getDataFromReference();
    }

    @Override
    public void addSyncData( final Object syncObject, final DeviceType deviceType, final DEVICE_SYNC_UPLOAD_STATUS status ) {
        UserProfile up = ProfileDataManager.getInstance().getData( null );
        if ( up == null ) {
            return;
        }
        GALogger.debug("ActivityDataImpl", "Updating sync data to cache status=%s", status.name());
        // The parse, the merge and the reference swap all run under the write lock, so readers
        // never see a half-merged object. Any exception is logged and swallowed, and the lock is
        // still released.
        lockWrite();
        try {
            JActivityData activityData = getDataFromReference();
            SyncData syncData = SyncData.parseRawData( syncObject, deviceType, activityData, up );
            addSyncDataInternal( syncData, activityData, up, status ); 
        } catch (Exception e) {
            GALogger.warning( LOG_CAT, "Failed to add sync data to cache", e );
        } finally {
            unlockWrite();
        }
    }
    
    /**
     * Adjusts or drops one daily sync sample around a device switch. Entry 0 of the map gives the
     * last data frame day; entry 1, if present, gives the earlier switch. Days before the frame
     * day return null, the frame day itself is recomputed, and later days pass through unchanged.
     */
    public static SyncDataSample filterDayStepsWithSwitchInfo( Map<Integer, DeviceSwitchInfo> map, 
            JStepsData stepsData, long startDayTime, SyncDataSample sample) {
        
        if (!Assert.isNonEmpty( map ) ) {
            GALogger.info( LOG_CAT, "filterDayStepsWithSwitchInfo:No switches found. returning unchanged: %d",
                    sample._running + sample._walking );
            return sample;
        }
        
        DeviceSwitchInfo prevDeviceSwitchInfo = map.get( 0 );
        Date lastDataFrameTime = prevDeviceSwitchInfo.getLastDataFrameTimeAsStartOfDay();
        
        if (lastDataFrameTime == null ) {
            GALogger.info( LOG_CAT, "filterDayStepsWithSwitchInfo:Could not find LastDataFrameTime. returning unchanged:%d", 
                    sample._running + sample._walking);
            return sample;
        }
        
        DeviceSwitchInfo switchInfo = null;
        
        if (map.size() > 1) {
            switchInfo = map.get( 1 );
        }
        
        // On the frame day with an earlier switch, steps = sample total - entry 0 day count +
        // entry 1 day count, with negative counts taken as 0. For example 8000 - 3000 + 1200 =
        // 6200. Without an earlier switch, the extended step sum for that day replaces the total
        // when one is stored.
        if (lastDataFrameTime.getTime() == startDayTime) {
            int steps = sample._running + sample._walking;
            int initialSteps = steps;
            //prev switch info is for the switch time day
            //we will check if there is a prev switch, compute from there..else no choice but to use the device count for that day from 
            //extended data
            int lastSwitchDayCount = 0;
            int currentSwitchDayCount = 0;
            if (switchInfo != null) {
                lastSwitchDayCount =  (int) Math.max( 0, switchInfo.getLastDataDayCount() );
                currentSwitchDayCount = (int) Math.max( 0, prevDeviceSwitchInfo.getLastDataDayCount() );
                steps = steps - currentSwitchDayCount+ lastSwitchDayCount;//sutracting day count of current switch and adding steps for prev switch
                GALogger.info( LOG_CAT, "filterDayStepsWithSwitchInfo:This is the switch day: Last switch found. lastSwitchDayCount=%d, currentSwitchDayCount=%d, steps=%d, calculated steps=%d", 
                        lastSwitchDayCount, currentSwitchDayCount, initialSteps, steps);
            } else {
                if (stepsData.getExtended() != null) {
                    Samples extendedSamples = stepsData.getExtended().getSteps().get( startDayTime );
                    if (extendedSamples != null) {
                        steps = extendedSamples.getSum();
                    }
                    GALogger.info( LOG_CAT, "filterDayStepsWithSwitchInfo:This is the switch day: No last switch found. Returning summed up CARD_COUNT from extended : %d, original was %d", steps, initialSteps );
                }
            }
            //remove running info - because a device swich happened in the middle
            sample._walking = steps;
            sample._running = 0;
            return sample;
        }
        
        if (startDayTime < lastDataFrameTime.getTime()) {
            //skip entry
            return null;
        }
        
        //the steps for the start day time is unmodified
        
        return sample;
    }
    
    /**
     * Adjusts or drops one extended sync sample around a device switch. The cutoff is entry 0's
     * last data frame time, or its switch-in time when that is null; earlier samples return null.
     * Only the sample exactly at the frame time is recomputed.
     */
    public static SyncDataSample filterExtendedStepsWithSwitchInfo(Map<Integer, DeviceSwitchInfo> map, JStepsData activityData, long extendedTimeStamp, SyncDataSample sample) {
        if (!Assert.isNonEmpty( map ) ) {
            GALogger.info( LOG_CAT, "filterExtendedStepsWithSwitchInfo:No switches found. returning unchanged: %d",
                    sample._running + sample._walking );
            return sample;
        }
        
        DeviceSwitchInfo prevDeviceSwitchInfo = map.get( 0 );
        DeviceSwitchInfo switchInfo = null;
        
        if (map.size() > 1) {
            switchInfo = map.get( 1 );
        }
        
        Date lastDataFrameTime = prevDeviceSwitchInfo.getLastDataFrameTime();
        Date timeForCompare = lastDataFrameTime == null ? prevDeviceSwitchInfo.getSwitchInTime() : lastDataFrameTime;
        Date date = new Date( extendedTimeStamp );
        if (date.getTime() < timeForCompare.getTime()) {
            //needs to be skipped
            GALogger.info( LOG_CAT,"filterExtendedStepsWithSwitchInfo:Skipping sample before switch time" );
            return null;
        }
        
        if (lastDataFrameTime != null) {
            // At the frame timestamp entry 0's last reading is always deducted. Entry 1's reading
            // is added back only when it has data at the same timestamp. For example 500 + 150 -
            // 200 = 450 with it, or 500 - 200 = 300 without it.
            if (lastDataFrameTime.getTime() == extendedTimeStamp) {
                int steps = sample._running + sample._walking;
                
                if (switchInfo != null && switchInfo.getLastDataFrameTime() != null && switchInfo.getLastDataFrameTime().getTime() == extendedTimeStamp) {
                    int sampleForPrevDeviceAtSwitchTime = Math.max( 0, switchInfo.getLastData() );
                    GALogger.info( LOG_CAT, "filterExtendedStepsWithSwitchInfo:sampleForPrevDeviceAtSwitchTime=%d", sampleForPrevDeviceAtSwitchTime);
                    //we will only subtract and add if the switch info has data for the lastDataFrameTime to indicate that the prev device was also connected at that time[it might not be]
                    steps = sampleForPrevDeviceAtSwitchTime + steps - Math.max( 0, prevDeviceSwitchInfo.getLastData() );//deduct from current and then add
                } else {
                    GALogger.info( LOG_CAT, "filterExtendedStepsWithSwitchInfo:No sampleForPrevDeviceAtSwitchTime" );
                    steps = steps - Math.max( 0, prevDeviceSwitchInfo.getLastData() );//no prev switch info, or it has no data for this period
                }
                //remove running info
                sample._walking = steps;
                sample._running = 0;
                GALogger.info( LOG_CAT,"filterExtendedStepsWithSwitchInfo:Adjusted steps=%d, timestamp=%d", steps, extendedTimeStamp );
            }
        }
        
        return sample;
    }
    
    /**
     * In PRE_UPLOAD the new samples are filtered and merged into the cached object, which then
     * replaces the reference. For any status except UPLOAD_SUCCESS the current data is also saved
     * locally; an early return on missing sync data skips that save.
     */
    private void addSyncDataInternal( SyncData syncData, JActivityData activityData, UserProfile up, DEVICE_SYNC_UPLOAD_STATUS status ) {
        if (status == DEVICE_SYNC_UPLOAD_STATUS.PRE_UPLOAD) {
            // Ensures the steps containers exist, so the merges below can write into them even
            // when nothing has been downloaded yet.
            activityData = JActivityData.makeSureStepsObjectsAreCreated( activityData );

            if ( syncData == null ) {
                //did not have sufficient info to make a syncdata
                return;
            }

            Map<Long, SyncDataSample> xtendedSamples = new HashMap<>();
            Map<Long, SyncDataSample> daysSamples = new HashMap<>();
            
            Map<Integer, DeviceSwitchInfo> switchInfo = null;
            
            if (up != null && up.getDeviceInfo() != null) {
                switchInfo = up.getDeviceInfo().getDeviceSwitchHistory();
            }
            
            if ( Assert.isNonEmpty( syncData.getXtendedSamples() ) ) {
                Map<Long, SyncDataSample> tmp = syncData.getXtendedSamples();
                // Each filter adjusts the sample in place and returns that same object, or returns
                // null to drop it, so storing entry.getValue() keeps the adjusted counts.
                for (Entry<Long, SyncDataSample> entry : tmp.entrySet()) {
                    //filter and add
                    final SyncDataSample filteredSample = filterExtendedStepsWithSwitchInfo( switchInfo, activityData.getSteps(), entry.getKey(), entry.getValue() );
                    if (filteredSample != null) {
                        xtendedSamples.put( entry.getKey(), entry.getValue() );
                    }
                }
            }
            
            if ( Assert.isNonEmpty( syncData.getDaySamples() ) ) {
                Map<Long, SyncDataSample> tmp = syncData.getDaySamples();
                for (Entry<Long, SyncDataSample> entry : tmp.entrySet()) {
                    //filter and add
                    final SyncDataSample filteredSample = filterDayStepsWithSwitchInfo( switchInfo, activityData.getSteps(), entry.getKey(), entry.getValue() );
                    if (filteredSample != null) {
                        daysSamples.put( entry.getKey(), entry.getValue() );
                    }
                }
            }
            // Defaults of 165 height and 68 weight stand in when the profile has no health
            // details; both are passed to the merges for derived figures.
            float height = up == null || up.getHealthDetails() == null ? 
                    165.0F : up.getHealthDetails().getHeight();
            float weight = up == null || up.getHealthDetails() == null ? 
                    68.0F : up.getHealthDetails().getWeight();
            
            UserActivityDataExtended xtendedData = new UserActivityDataExtended( activityData.getSteps().getExtended() );
            xtendedData.addSyncData( xtendedSamples, height, weight );
            
            // When the device sent no daily totals, or all were filtered out, day totals are
            // rebuilt from the stored extended step arrays covering the synced days.
            if ( !Assert.isNonEmpty( daysSamples ) ) {
                daysSamples = getDaySamplesFromExtended( activityData.getSteps(), xtendedSamples );
            }

            if ( Assert.isNonEmpty( daysSamples ) ) {
                activityData.getSteps().getSteps().addSyncData( daysSamples, height, weight );
            }
            
            // Publishes the merged object by replacing the soft reference, so later reads return
            // the synced values.
            this._data = new MySoftReference<>( activityData ); //switch the reference to the new one.
        }
        
        if (status !=  DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_SUCCESS && activityData != null && activityData.getSteps() != null) {
            try {
                //store the activity data locally
                saveObjectToLocal( getLocalStoreKeyName(), activityData );
            } catch ( DataAdapterException e ) {
                GALogger.warning( LOG_CAT, "Failed to store data", e );
            }
        }
    }
    
    /**
     * Builds a TreeMap of day samples, one per day from the GMT start of the earliest extended key
     * to that of the latest. Each total is the sum of the positive values in the stored extended
     * step array for that day; days with no stored array or an empty one are skipped. It returns
     * null for empty input.
     */
    private Map<Long, SyncDataSample> getDaySamplesFromExtended(JStepsData stepsData, Map<Long, SyncDataSample> xtendedSamples) {
        if ( !Assert.isNonEmpty( xtendedSamples ) ) {
            return null;
        }
        TreeSet<Long> keySet = new TreeSet<>( xtendedSamples.keySet() );
        long start = moveToStartOfDay( keySet.first() );
        long end = moveToStartOfDay( keySet.last() );
        
        Map<Long, SyncDataSample> daySamples = new TreeMap<>();
        
        while (start <= end) {
            Samples samples = stepsData.getExtended().getSteps().get( start );
            if (samples == null) {
                start += 86400000L;
                //skip
                continue;
            }
            Integer[] sampleList = samples.getData();
            if (sampleList == null || sampleList.length == 0) {
                start += 86400000L;
                //skip
                continue;
            }
            //good.now total all non zero and non negative values in the array
            int total = 0;
            for ( int i : sampleList ) {
                if (i <= 0) {
                    continue;
                }
                total += i;
            }
            
            SyncDataSample ds = new SyncDataSample( total, 0 );
            daySamples.put( start, ds );
            start += 86400000L;
        }
        return daySamples;
    }
    
    private long moveToStartOfDay( long time ) {
        // Truncates to midnight in GMT rather than local time, matching the day keys used
        // elsewhere; for example 14:35 UTC becomes 00:00 UTC of the same date.
        Calendar cal = Calendar.getInstance( DateUtils.GMT_TIME_ZONE );
        cal.setTimeInMillis( time );
        cal.set( Calendar.HOUR_OF_DAY, 0 );
        cal.set( Calendar.MINUTE, 0 );
        cal.set( Calendar.SECOND, 0 );
        cal.set( Calendar.MILLISECOND, 0 );
        return cal.getTimeInMillis();
    }
    
    @Override
    public String getName() {
        // Also used as the data-kind extra in the refresh broadcast.
        return "ActivityData";
    }

    @Override
    protected String getLocalStoreKeyName() {
        return LOCAL_STORE_KEYNAME;
    }
}
