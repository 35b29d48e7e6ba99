/*
 * Caches parsed activity data as day, month and year models keyed by bucket strings, and tracks
 * which bucket and tab the screen shows. parseActivityData returns a cold Observable. On
 * subscription it fills today's entry when the day tab is active, rebuilds all three maps through
 * ExtendedDataParser, swaps them in, and emits the model for the current tab and key. The getData
 * overloads read the maps at the current display keys: one just picks a tab, one jumps to a
 * bucket, one moves to a neighbour on swipe. isNextAvailable and isPreviousAvailable tell whether
 * such a move lands on a cached entry. One shared instance comes from getInstance, and destroy
 * drops it.
 */
package in.mpower.getactive.mapp.android.activity.data;

import in.mpower.getactive.mapp.android.activity.parser.ExtendedDataParser;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityDataModel;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityDataModel.ActivityChronoType;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityDataViewModel;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityVMUtils;
import in.mpower.getactive.mapp.android.activity.viewModel.SingleDayData;
import in.mpower.getactive.mapp.android.activity.viewModel.SingleMonthData;
import in.mpower.getactive.mapp.android.activity.viewModel.SingleYearData;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ActivityDataHolder {

    /**
     * After destroy, the next getInstance builds a fresh holder with empty maps and keys reset to
     * today.
     */
    private static ActivityDataHolder instance;
    /**
     * NOT_STARTED becomes IN_PROGRESS through the first parse without autoStart. Every finished
     * parse sets FINISHED, which lets later non-autoStart calls reuse the maps.
     */
    private static final Integer NOT_STARTED = 0, IN_PROGRESS = 1, FINISHED = 2;

    private ExtendedDataParser extendedDataParser;
    /**
     * One current key per tab, so switching tabs returns to the bucket last shown there.
     */
    private String displayDayKey, displayMonthKey, displayYearKey;
    /**
     * Written by every getData(type, ...) call. Swipe navigation and notifyParseComplete read it
     * to choose the map.
     */
    private ActivityChronoType currentDisplayTab;
    private Map<String, SingleDayData> dayDataMap;
    private Map<String, SingleMonthData> monthDataMap;
    private Map<String, SingleYearData> yearDataMap;
    /**
     * Atomic so that compareAndSet lets only one caller claim the NOT_STARTED to IN_PROGRESS step.
     */
    private AtomicInteger parsingStatus;

    public ActivityDataHolder() {
        extendedDataParser = ExtendedDataParser.getInstance();
        // Today's midnight GMT time, passed through adjustTimeToGMT, is the starting point for all
        // three display keys. resetKeys repeats this computation.
        long todaysTime = ActivityVMUtils.adjustTimeToGMT(ActivityVMUtils.getTodays12amGMTTime().getTime()).getTime();
        currentDisplayTab = ActivityDataModel.ActivityChronoType.DAY;
        displayDayKey = ActivityVMUtils.getKeyString(todaysTime, ActivityChronoType.DAY);
        displayMonthKey = ActivityVMUtils.getKeyString(todaysTime, ActivityChronoType.MONTH);
        displayYearKey = ActivityVMUtils.getKeyString(todaysTime, ActivityChronoType.YEAR);
        dayDataMap = new HashMap<>();
        monthDataMap = new HashMap<>();
        yearDataMap = new HashMap<>();
        parsingStatus = new AtomicInteger(NOT_STARTED);
    }


    public static ActivityDataHolder getInstance() {
        if (instance == null)
            instance = new ActivityDataHolder();
        return instance;
    }

    public static void destroy() {
        instance = null;
    }

    /**
     * Returns null when no model is cached at the current key, for example before any parse.
     */
    public ActivityDataModel getData(ActivityChronoType requestedType) {
        currentDisplayTab = requestedType;
        switch (requestedType) {
            case MONTH:
                return monthDataMap.get(displayMonthKey);
            case YEAR:
                return yearDataMap.get(displayYearKey);
            case DAY:
            default:
                return dayDataMap.get(displayDayKey);
        }
    }

    /**
     * Moves the tab's key to bucket even when the map holds no entry for it, so a later swipe
     * starts from that bucket.
     */
    public ActivityDataModel getData(ActivityChronoType requestedType, String bucket) {
        currentDisplayTab = requestedType;
        switch (requestedType) {
            case MONTH:
                displayMonthKey = bucket;
                return monthDataMap.get(displayMonthKey);
            case YEAR:
                displayYearKey = bucket;
                return yearDataMap.get(displayYearKey);
            case DAY:
            default:
                displayDayKey = bucket;
                return dayDataMap.get(displayDayKey);
        }
    }

    /**
     * Load existing. Can be used for display forward or backwards.
     */
    public ActivityDataModel getData(ActivityDataViewModel.SwipeType type) {
        // LEFT moves to the next key and any other swipe moves to the previous one. The neighbour
        // key comes from the current entry, so that entry must be cached: check isNextAvailable or
        // isPreviousAvailable first.
        switch (currentDisplayTab) {
            case MONTH:
                displayMonthKey = type.equals(ActivityDataViewModel.SwipeType.LEFT)
                        ? monthDataMap.get(displayMonthKey).getNextKey()
                        : monthDataMap.get(displayMonthKey).getPreviousKey();
                return monthDataMap.get(displayMonthKey);
            case YEAR:
                displayYearKey = type.equals(ActivityDataViewModel.SwipeType.LEFT)
                        ? yearDataMap.get(displayYearKey).getNextKey()
                        : yearDataMap.get(displayYearKey).getPreviousKey();
                return yearDataMap.get(displayYearKey);
            case DAY:
            default:
                displayDayKey = type.equals(ActivityDataViewModel.SwipeType.LEFT)
                        ? dayDataMap.get(displayDayKey).getNextKey()
                        : dayDataMap.get(displayDayKey).getPreviousKey();
                return dayDataMap.get(displayDayKey);
        }
    }

    /**
     * Uses the parameter, not the field, to pick the map. It returns true only if the current
     * entry exists and its next key is also cached.
     */
    public boolean isNextAvailable(ActivityChronoType currentDisplayTab) {
        String nextKey;
        switch (currentDisplayTab) {
            case MONTH:
                if (monthDataMap.get(displayMonthKey) != null) {
                    nextKey = monthDataMap.get(displayMonthKey).getNextKey();
                    return monthDataMap.containsKey(nextKey);
                }
                return false;
            case YEAR:
                if (yearDataMap.get(displayYearKey) != null) {
                    nextKey = yearDataMap.get(displayYearKey).getNextKey();
                    return yearDataMap.containsKey(nextKey);
                }
                return false;
            case DAY:
                if (dayDataMap.get(displayDayKey) != null) {
                    nextKey = dayDataMap.get(displayDayKey).getNextKey();
                    return dayDataMap.containsKey(nextKey);
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Mirrors isNextAvailable using getPreviousKey.
     */
    public boolean isPreviousAvailable(ActivityChronoType currentDisplayTab) {
        String previousKey;
        switch (currentDisplayTab) {
            case MONTH:
                if (monthDataMap.get(displayMonthKey) != null) {
                    previousKey = monthDataMap.get(displayMonthKey).getPreviousKey();
                    return monthDataMap.containsKey(previousKey);
                }
                return false;
            case YEAR:
                if (yearDataMap.get(displayYearKey) != null) {
                    previousKey = yearDataMap.get(displayYearKey).getPreviousKey();
                    return yearDataMap.containsKey(previousKey);
                }
                return false;
            case DAY:
                if (dayDataMap.get(displayDayKey) != null) {
                    previousKey = dayDataMap.get(displayDayKey).getPreviousKey();
                    return dayDataMap.containsKey(previousKey);
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Nothing runs until subscription, and the method lock covers only building the Observable,
     * not the parse that runs later. A subscriber can get two onNext calls on the day tab: today's
     * model, then the current-tab model after the rebuild.
     */
    public synchronized Observable<ActivityDataModel> parseActivityData(ActivityData activityData, boolean autoStart) {
        return Observable.create(emitter -> {
            // With autoStart the parse always runs. Without it, only the first caller parses. A
            // later caller gets the cached result once parsing is FINISHED. While another parse is
            // IN_PROGRESS, it parses as well, so it still gets the items.
            if(!autoStart &&!parsingStatus.compareAndSet(NOT_STARTED, IN_PROGRESS)) {
                // either already running/finished
                if (parsingStatus.get() == FINISHED) {
                    notifyParseComplete(emitter);
                    return;
                }
            }

            // parse today's data
            if (currentDisplayTab.equals(ActivityChronoType.DAY)) {
                // Today's entry is keyed by the current time's bucket. The later map swap replaces
                // it unless the rebuilt map carries the same key.
                SingleDayData singleDayData = extendedDataParser.parseTodaysData(activityData);
                String todayBucket = ActivityVMUtils.getBucketFromTS(System.currentTimeMillis(), ActivityChronoType.DAY);
                dayDataMap.put(todayBucket, singleDayData);
                notifyParseCompleteForToday(singleDayData, emitter);
            }
            // Building into fresh maps and then swapping references means readers during a parse
            // see the old complete maps, not half-filled ones.
            Map<String, SingleDayData> newDayDataMap = new HashMap<>();
            Map<String, SingleMonthData> newMonthDataMap = new HashMap<>();
            Map<String, SingleYearData> newYearDataMap = new HashMap<>();
            extendedDataParser.segregateAndPopulateData(activityData, newYearDataMap, newMonthDataMap, newDayDataMap);
            // If any one map comes back empty, placeholder data is filled so the day, month and
            // year views all have entries.
            if (newDayDataMap.size() == 0 || newMonthDataMap.size() == 0 || newYearDataMap.size() == 0)
                extendedDataParser.populateEmptyDataForNewUser(newYearDataMap, newMonthDataMap, newDayDataMap);
            dayDataMap = newDayDataMap;
            monthDataMap = newMonthDataMap;
            yearDataMap = newYearDataMap;
            // Set before notifying, so a non-autoStart call made after this point takes the cached
            // path.
            parsingStatus.set(FINISHED);
            notifyParseComplete(emitter);
        });
    }

    private void yearMapPutAll(ConcurrentMap<String, SingleYearData> yearMap, Map<String, SingleYearData> newDataMap) {
        synchronized (this) {
            for (String key : newDataMap.keySet())
                yearMap.put(key, newDataMap.get(key));
        }
    }

    private void monthMapPutAll(ConcurrentMap<String, SingleMonthData> monthMap, Map<String, SingleMonthData> newDataMap) {
        synchronized (this) {
            for (String key : newDataMap.keySet())
                monthMap.put(key, newDataMap.get(key));
        }
    }

    private void dayMapPutAll(ConcurrentMap<String, SingleDayData> dayMap, Map<String, SingleDayData> newDataMap) {
        synchronized (this) {
            for (String key : newDataMap.keySet())
                dayMap.put(key, newDataMap.get(key));
        }
    }

    /**
     * A null parse result for today emits nothing, and the stream continues to the full parse.
     */
    private void notifyParseCompleteForToday(SingleDayData data, ObservableEmitter<ActivityDataModel> emitter) {
        if (data != null)
            emitter.onNext(data);
    }

    /**
     * Always completes, even when no model exists at the current key. In that case the subscriber
     * sees onComplete with no onNext.
     */
    private void notifyParseComplete(ObservableEmitter<ActivityDataModel> emitter) {
        ActivityDataModel model = getData(currentDisplayTab);
        if (model != null)
            emitter.onNext(model);
        emitter.onComplete();
    }

    /**
     * Like the constructor, but the cached maps and parsing status stay as they are, so only the
     * view returns to today's day tab.
     */
    public void resetKeys() {
        long todaysTime = ActivityVMUtils.adjustTimeToGMT(ActivityVMUtils.getTodays12amGMTTime().getTime()).getTime();
        currentDisplayTab = ActivityChronoType.DAY;
        displayDayKey = ActivityVMUtils.getKeyString(todaysTime, ActivityChronoType.DAY);
        displayMonthKey = ActivityVMUtils.getKeyString(todaysTime, ActivityChronoType.MONTH);
        displayYearKey = ActivityVMUtils.getKeyString(todaysTime, ActivityChronoType.YEAR);
    }
}
