/*
 * Built from ActivityData by iterating its extended step samples, each keyed by epoch
 * milliseconds.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.device.JStepsData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DayActivityDataViewModel {

    Map<String, SingleDayData> dataMap = new HashMap<>();


    public DayActivityDataViewModel(ActivityData activityData) {

        // activityData and every level down to getExtended() must be non-null. Each sample time is
        // formatted as a dd-MMM-yyyy day string in the default zone, the same pattern as the day
        // keys in ActivityVMUtils.
        for (Map.Entry<Long, JStepsData.Samples> entry : activityData.getData().getSteps().getExtended().getSteps()
            .entrySet()) {
            Long time = entry.getKey();
            JStepsData.Samples steps = entry.getValue();

            Date date = new Date(time);
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
            String format = sdf.format(date);
        }
    }
}
