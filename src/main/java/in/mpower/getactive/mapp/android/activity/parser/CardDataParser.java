/*
 * Builds the models for today's two summary cards from an ActivityData and returns them in a map
 * keyed by card type. The steps model comes from the steps time series at today's 12am GMT key.
 * The sleep model is built by SleepDataParser from the session lists stored under that key and
 * under the midnight one day earlier.
 */
package in.mpower.getactive.mapp.android.activity.parser;

import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.device.JSleepData;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityCardType;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityVMUtils;
import in.mpower.getactive.mapp.android.activity.viewModel.CardDataViewModel;
import in.mpower.getactive.mapp.android.activity.viewModel.SleepCardViewModel;
import in.mpower.getactive.mapp.android.activity.viewModel.StepsCardViewModel;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardDataParser {

    private SleepDataParser sleepDataParser;

    public CardDataParser(){
        sleepDataParser = SleepDataParser.getInstance();
    }

    /**
     * Returns a new parser on each call rather than a shared one.
     */
    public static CardDataParser getInstance(){
        return new CardDataParser();
    }


    public Map<ActivityCardType, CardDataViewModel> parseCardData(ActivityData activityData) {
        // Both the steps key and the sleep key are always put, even when their models carry no
        // data.
        Map<ActivityCardType, CardDataViewModel> data = new HashMap<>();

        data.put(ActivityCardType.steps, parseStepsCardData(activityData));
        data.put(ActivityCardType.sleep, parseSleepCardData(activityData));

        return data;
    }

    public SleepCardViewModel parseSleepCardData(ActivityData activityData) {

        JSleepData jSleepData = activityData.getData().getSleep();
        Map<Long, List<JSleepData.SleepSession>> sleepMap = jSleepData.getEntries();

        Date startTime = ActivityVMUtils.getTodays12amGMTTime();
        // todayTime holds the midnight one day before startTime; the sessions under both keys go
        // to the builder.
        Date todayTime = ActivityVMUtils.getYesterDaysTimeFromTodaysTime(startTime);

        // Either list is null when the sleep map has no entry for that midnight; the builder
        // receives the lists as they are.
        List<JSleepData.SleepSession> dayBeforeStartSession = sleepMap.get(todayTime.getTime());
        List<JSleepData.SleepSession> startSession = sleepMap.get(startTime.getTime());

        return sleepDataParser.getSleepDataBuilder(todayTime.getTime(), startTime.getTime(), dayBeforeStartSession, startSession).buildSleepCard();
    }


    private StepsCardViewModel parseStepsCardData(ActivityData activityData) {
        Map<Long, int[]> stepsTS = ActivityVMUtils.getSteps(activityData);
        Date time = ActivityVMUtils.getTodays12amGMTTime();

        StepsCardViewModel stepsCardViewModel = new StepsCardViewModel();
        // If there is no entry for today's midnight, the model is returned without setData ever
        // being called.
        if(!stepsTS.containsKey(time.getTime())){
            return stepsCardViewModel;
        }
        int[] values = stepsTS.get((time.getTime()));
        // The first three values are clamped at zero, so a stored -1 becomes 0; the recommended
        // step count is passed alongside them.
        stepsCardViewModel.setData(Math.max(0, values[0]), Math.max(0, values[1]), Math.max(0, values[2]), activityData.getRecommendedSteps());
        return stepsCardViewModel;
    }



}
