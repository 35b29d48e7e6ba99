/*
 * Turns per-day sleep sessions into one view model per night: a minute-by-minute bar timeline, a
 * matching color list, and deep, light and awake totals. parseSleepData walks back one day at a
 * time from today's GMT midnight. For each day it hands getSleepDataBuilder the previous day's
 * sessions, read from noon onward, and that day's own sessions, read from its start. Both passes
 * share the timeline, color and duration collections. They also share a flag, so that only the
 * first contributing state sets the start time. populateUnSyncedDayDataFromToday can fill days
 * that have no model with zero-valued entries.
 */
package in.mpower.getactive.mapp.android.activity.parser;

import android.graphics.Color;

import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.device.JSleepData;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityDataModel;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityVMUtils;
import in.mpower.getactive.mapp.android.activity.viewModel.DaySleepDataViewModel;
import in.mpower.getactive.mapp.android.activity.viewModel.SleepDataVMBuilder;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SleepDataParser {
    /**
     * Returns a new instance on every call; no fields are kept.
     */
    public static SleepDataParser getInstance() {
        return new SleepDataParser();
    }

    /**
     * Both emissions carry the same map instance. The first comes after the first night is built,
     * so the latest night can be shown early; the second comes when all nights are in and is
     * followed by completion. If today's day key already equals that of the first recorded sleep,
     * no night is built and only the empty map is emitted.
     */
    public Observable<Map<String,DaySleepDataViewModel>> parseSleepData(final ActivityData activityData) {
        return Observable.create(emitter -> {
                Map<String, DaySleepDataViewModel> sleepDataViewModelMap = new HashMap<>();
                long first = activityData.getSleepData().getFirst();

                // Sessions are keyed by a day's midnight timestamp, so the lookups below need
                // exact midnight values. A day with no entry yields a null list, which the builder
                // treats as no data.
                Map<Long, List<JSleepData.SleepSession>> sessions = activityData.getData().getSleep().getEntries();
                long dayTime = ActivityVMUtils.getTodays12amGMTTime().getTime();
                String lastBucket = ActivityVMUtils.getKeyString(dayTime, ActivityDataModel.ActivityChronoType.DAY);
                String firstBucket = ActivityVMUtils.getKeyString(first, ActivityDataModel.ActivityChronoType.DAY);
                boolean firstEmit = true;
                // The loop stops before building a night for the first recorded day itself,
                // because each pass builds the night that starts on the day before dayTime.
                while (!lastBucket.equals(firstBucket)) {
                    long yesterdayTime = ActivityVMUtils.getYesterDaysTimeFromTodaysTime(new Date(dayTime)).getTime();
                    List<JSleepData.SleepSession> listData = sessions.get(dayTime);
                    List<JSleepData.SleepSession> list = sessions.get(yesterdayTime);
                    SleepDataVMBuilder sleepDataBuilder = getSleepDataBuilder(yesterdayTime, dayTime, list, listData);
                    // Files the night under its evening's day: the night from yesterday noon into
                    // today is stored under yesterday.
                    sleepDataViewModelMap.put(ActivityVMUtils.getBucketFromTS(ActivityVMUtils.adjustTimeToGMT(yesterdayTime).getTime(), ActivityDataModel.ActivityChronoType.DAY), sleepDataBuilder.build());
                    dayTime = ActivityVMUtils.getYesterDaysTimeFromTodaysTime(new Date(dayTime)).getTime();
                    lastBucket = ActivityVMUtils.getKeyString(dayTime, ActivityDataModel.ActivityChronoType.DAY);
                    if (firstEmit) {
                        emitter.onNext(sleepDataViewModelMap);
                    }
                    firstEmit = false;
                }
                emitter.onNext(sleepDataViewModelMap);
                emitter.onComplete();
            });
    }

    /**
     * Starts all three counters at zero so both passes can read and add to them. The evening pass
     * runs first and returns the start-time flag, so the morning pass sets a start time only when
     * the evening contributed nothing. Light sleep is the dist total, total sleep is deep plus
     * light, and awake minutes are kept apart.
     */
    public SleepDataVMBuilder getSleepDataBuilder(Long yesterdayTimestamp, Long slideTimestamp, List<JSleepData.SleepSession> list, List<JSleepData.SleepSession> listData) {
        ArrayList<Integer> timeLine = new ArrayList<>();
        ArrayList<Integer> color = new ArrayList<>();
        long time = ActivityVMUtils.adjustTimeToGMT(yesterdayTimestamp).getTime();
        SleepDataVMBuilder sleepDataBuilder = new SleepDataVMBuilder(time);
        Map<SleepType, Integer> durationMap = new HashMap<>();
        durationMap.put(SleepType.deep, 0);
        durationMap.put(SleepType.dist, 0);
        durationMap.put(SleepType.awake, 0);
        boolean isFirstStartTimeSet = true;
        if (list != null  && list.size() > 0) {
            isFirstStartTimeSet = calculateSleepData(yesterdayTimestamp, list, isFirstStartTimeSet, sleepDataBuilder, timeLine, color, durationMap);
        }

        if (listData != null && listData.size() > 0) {
            calculateSleepTimeFromNextDayData(listData, sleepDataBuilder, timeLine, color, durationMap, slideTimestamp, isFirstStartTimeSet);
        }

        sleepDataBuilder.withTotalDeepSleep(durationMap.get(SleepType.deep));
        sleepDataBuilder.withSleepData(timeLine);
        sleepDataBuilder.withSleepDataColor(color);
        sleepDataBuilder.withTotalSleepDuration(durationMap.get(SleepType.deep) + durationMap.get(SleepType.dist));
        sleepDataBuilder.withTotalLightSleep(durationMap.get(SleepType.dist));
        sleepDataBuilder.withTotalAwakeDuaration(durationMap.get(SleepType.awake));
        return sleepDataBuilder;
    }

    /**
     * Reads the evening half of a night. Offsets are minutes after yesterday's midnight, and 720
     * minutes marks noon. The sort is done in place, so the caller's list from the session map is
     * reordered. States are read by index 0..count-1, so the state map must hold each of those
     * keys.
     */
    private boolean calculateSleepData(Long yesterdayTimestamp, List<JSleepData.SleepSession> list, boolean isFirstStartTimeSet, SleepDataVMBuilder sleepDataBuilder, List<Integer> timeLine, List<Integer> color, Map<SleepType, Integer> durationMap) {
        int deep = durationMap.get(SleepType.deep);
        int dist = durationMap.get(SleepType.dist);
        int awake = durationMap.get(SleepType.awake);
        Collections.sort(list, new Comparator<JSleepData.SleepSession>() {
            @Override
            public int compare(JSleepData.SleepSession sleepSession, JSleepData.SleepSession t1) {
                return (int) (sleepSession.getTimeStamp() - t1.getTimeStamp());
            }
        });
        for(JSleepData.SleepSession sleepSession : list) {
            long timeStamp = sleepSession.getTimeStamp();
            int duration = sleepSession.getDuration();
            int count = sleepSession.getCount();
            int offsetMins = (int) ((timeStamp - yesterdayTimestamp) / (60 * 1000));
            // Skips sessions that end before noon; session durations are treated as minutes here.
            if (offsetMins + duration < 720) {
                continue;
            }
            Map<Integer, JSleepData.SleepState> states = sleepSession.getStates();

            for (int index =0;index < count;index++) {
                JSleepData.SleepState sleepState = states.get(index);
                long startTime = sleepState.getStartTime();
                int stateDuration = sleepState.getDuration();
                int minuteOffset = (int) ((startTime - yesterdayTimestamp) / (60 * 1000));
                // A state ending at or before noon adds nothing. A state that straddles noon is
                // cut to its part after noon: start 700 with length 40 becomes 700 + 40 - 720 = 20
                // minutes. The start time recorded below is still the state's own start.
                if (minuteOffset + stateDuration <= 720) {
                    continue;
                }
                if (minuteOffset < 720 && minuteOffset + stateDuration > 720) {
                    stateDuration = minuteOffset +  stateDuration - 720;
                }
                if (isFirstStartTimeSet) {
                    sleepDataBuilder.withStartTime(startTime);
                    isFirstStartTimeSet = false;
                }
                // Each minute adds one bar height and one color, so the timeline and color lists
                // stay the same length. Any code other than deep or dist counts as awake.
                for (int i = 0 ;i < stateDuration;i++) {
                    String code = sleepState.getState().getCode();
                    timeLine.add(getHeightForState(code));
                    color.add(getColorForState(code));
                    if (code.equals(DaySleepDataViewModel.State.deep.toString())) {
                        deep++;
                    } else if (code.equals(DaySleepDataViewModel.State.dist.toString())) {
                        dist++;
                    } else {
                        awake++;
                    }
                }
                // Set after every contributing state, so the final end time is the end of the last
                // state of the last session read.
                sleepDataBuilder.withEndTime(addMinutesToTS(sleepSession.getLastState().getStartTime(), sleepSession.getLastState().getDuration()));
            }
        }
        durationMap.put(SleepType.deep, deep);
        durationMap.put(SleepType.dist, dist);
        durationMap.put(SleepType.awake, awake);
        return isFirstStartTimeSet;
    }

    /**
     * Reads the morning half of a night. Its timestamp parameter receives the night's own midnight
     * from getSleepDataBuilder, not yesterday's. Sessions starting after noon are skipped. A
     * session starting before noon contributes states of any length until one starts 24 hours or
     * more after midnight, which ends that session. The start-time flag is a local copy, so
     * changes to it do not reach the caller.
     */
    private void calculateSleepTimeFromNextDayData(List<JSleepData.SleepSession> listData, SleepDataVMBuilder sleepDataBuilder, List<Integer> timeLine, List<Integer> color, Map<SleepType, Integer> durationMap, long yesterdayTimestamp, boolean isFirstStartTimeSet) {
        int deep,dist, awake;
        deep = durationMap.get(SleepType.deep);
        dist = durationMap.get(SleepType.dist);
        awake = durationMap.get(SleepType.awake);
        Collections.sort(listData, new Comparator<JSleepData.SleepSession>() {
            @Override
            public int compare(JSleepData.SleepSession sleepSession, JSleepData.SleepSession t1) {
                return (int) (sleepSession.getTimeStamp() - t1.getTimeStamp());
            }
        });
        for(JSleepData.SleepSession sleepSession : listData) {
            long timeStamp = sleepSession.getTimeStamp();
            int count = sleepSession.getCount();

            int dayTimeOffsetMins = (int) ((timeStamp - yesterdayTimestamp) / (60 * 1000));
            if (dayTimeOffsetMins > 12 * 60) {
                continue;//12 hours gone
            }
            Map<Integer, JSleepData.SleepState> states = sleepSession.getStates();

            for (int index =0;index < count;index++) {
                JSleepData.SleepState sleepState = states.get(index);
                long startTime = sleepState.getStartTime();
                int duration    = sleepState.getDuration();
                int dayStartGrmOffset = (int) ((startTime - yesterdayTimestamp) / (60 * 1000));
                // The break stops only the remaining states of this session; later sessions are
                // still read.
                if (dayStartGrmOffset >= 24*60) {
                    break;
                }
                if (isFirstStartTimeSet) {
                    sleepDataBuilder.withStartTime(startTime);
                    isFirstStartTimeSet = false;
                }
                for (int i = 0 ;i < duration;i++) {
                    String code = sleepState.getState().getCode();
                    timeLine.add(getHeightForState(code));
                    color.add(getColorForState(code));
                    if (code.equals(DaySleepDataViewModel.State.deep.toString())) {
                        deep++;
                    } else if (code.equals(DaySleepDataViewModel.State.dist.toString())) {
                        dist++;
                    } else {
                        awake++;
                    }
                }

                // Each state moves the end time to its own end, so the last state read sets it.
                sleepDataBuilder.withEndTime(addMinutesToTS(startTime, duration));

            }
        }
        durationMap.put(SleepType.deep, deep);
        durationMap.put(SleepType.dist, dist);
        durationMap.put(SleepType.awake, awake);
    }

    /**
     * Walks back from the day before now (the current time, not a midnight) toward the day of
     * firstTimeStamp, stopping before that day. For each day whose key is missing, it adds a
     * zero-valued model whose start and end both equal that day's timestamp. Both branches step
     * back one day the same way.
     */
    protected void populateUnSyncedDayDataFromToday(long firstTimeStamp, Map<String, DaySleepDataViewModel> sleepDataViewModelMap) {
        long todays12AMTime = System.currentTimeMillis();
        long startTime = ActivityVMUtils.getPrevKeyTimeStamp(todays12AMTime, ActivityDataModel.ActivityChronoType.DAY);
        String start = ActivityVMUtils.getKeyString(startTime, ActivityDataModel.ActivityChronoType.DAY);
        String finish = ActivityVMUtils.getKeyString(firstTimeStamp, ActivityDataModel.ActivityChronoType.DAY);
        while (!start.equals(finish)) {
             if (!sleepDataViewModelMap.containsKey(start)) {
                 SleepDataVMBuilder sleepDataVMBuilder = new SleepDataVMBuilder(startTime);
                 String keyString = ActivityVMUtils.getBucketFromTS(startTime, ActivityDataModel.ActivityChronoType.DAY);
                 sleepDataVMBuilder.withTotalDeepSleep(0);
                 sleepDataVMBuilder.withTotalSleepDuration(0);
                 sleepDataVMBuilder.withTotalLightSleep(0);
                 sleepDataVMBuilder.withTotalAwakeDuaration(0);
                 sleepDataVMBuilder.withStartTime(startTime);
                 sleepDataVMBuilder.withEndTime(startTime);
                 sleepDataViewModelMap.put(keyString, sleepDataVMBuilder.build());
                 startTime = ActivityVMUtils.getPrevKeyTimeStamp(startTime, ActivityDataModel.ActivityChronoType.DAY);
                 start = ActivityVMUtils.getKeyString(startTime, ActivityDataModel.ActivityChronoType.DAY);
            } else {
                 startTime = ActivityVMUtils.getPrevKeyTimeStamp(startTime, ActivityDataModel.ActivityChronoType.DAY);
                 start = ActivityVMUtils.getKeyString(startTime, ActivityDataModel.ActivityChronoType.DAY);
            }
        }
    }
    /**
     * Deep, light (dist) and any other code each map to a fixed color; the else branch matches the
     * awake count in the passes above.
     */
    private int getColorForState(String code) {
        if (code.equals(DaySleepDataViewModel.State.deep.toString())) {
            return Color.parseColor("#004767");
        } else if (code.equals(DaySleepDataViewModel.State.dist.toString())) {
            return Color.parseColor("#0288d1");
        } else {
            return Color.parseColor("#ff5302");
        }
    }

    /**
     * Awake minutes draw at height 2 and every other state at height 1.
     */
    private int getHeightForState(String code) {
        if (code.equals(DaySleepDataViewModel.State.awake.toString())) {
            return 2;
        } else {
            return 1;
        }
    }
    /**
     * Adds the minutes through a Calendar in the default time zone; lastState is a number of
     * minutes, not a state.
     */
    private long addMinutesToTS(long startTime, int lastState) {
          Date date = new Date(startTime);
          Calendar calendar = Calendar.getInstance();
          calendar.setTime(date);
          calendar.add(Calendar.MINUTE, lastState);
          return calendar.getTimeInMillis();
    }

    /**
     * Keys of the shared duration map; dist holds light sleep.
     */
    public enum SleepType{deep,dist,awake}
}
