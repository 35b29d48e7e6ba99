/*
 * Converts a map of day-start timestamps to GFitData into the SyncData shape used by the device
 * sync pipeline. Each day adds one day total keyed by its start millis. Each extended sample adds
 * one entry keyed by the day start plus its minute offset in milliseconds. Parsing waits until
 * current activity data with steps exists. Any failure is logged and returns null, including input
 * that is not a Map or a null day value.
 */
package in.mpower.getactive.mapp.android.activity.device.nonble.googlefit;

import in.mpower.getactive.mapp.android.activity.device.JActivityData;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDataParser;
import in.mpower.getactive.mapp.android.activity.device.ble.SyncData;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class GFitDataParser implements DeviceDataParser {

    private static final String LOG_TAG = "GFitParser";

    @Override
    public SyncData parse(final Object incomingData, final JActivityData currentActivityData, final UserProfile userProfile) {
        try {
            if (currentActivityData == null || currentActivityData.getSteps() == null) {
                //don't parse the data right away. Now is not the time
                return null;
            }
            // A non-Map input throws ClassCastException, which the catch below turns into a null
            // result.
            return parseInternal((Map<Long, GFitData>) incomingData, userProfile);
        } catch (Exception e) {
            GALogger.e(LOG_TAG, "Error parsing gfit data");
        }
        return null;
    }

    @SuppressWarnings("Duplicates")
    private static SyncData parseInternal(final Map<Long, GFitData> incomingData, final UserProfile userProfile) {

        // A null or empty map gives null rather than an empty SyncData.
        if (!Assert.isNonEmpty(incomingData)) return null;

        SyncData currentSyncdata = new SyncData();

        for (Long millis : incomingData.keySet()) {
            GFitData gfitData = incomingData.get(millis);
            List<GFitDataExtended> extiData = gfitData.getExtended();
            if (Assert.isNonEmpty(extiData)) {
                for (GFitDataExtended exti : extiData) {
                    // The offset is converted from minutes to milliseconds. Example: day start
                    // 1,000,000,000 with offset 90 gives 1,000,000,000 + 5,400,000 =
                    // 1,005,400,000. Samples with equal keys overwrite each other.
                    currentSyncdata.getXtendedSamples().put(millis + 60L * exti.getT() * 1000, new SyncData.SyncDataSample(exti.getS(), 0));
                }
            }
            // Every day gets a total entry, even when it has no extended samples.
            currentSyncdata.getDaySamples().put(millis, new SyncData.SyncDataSample(gfitData.getSteps(), 0));
        }
        return currentSyncdata;
    }


    private static long getStartTimeOfDay(String dateStamp) {

        // Returns -1 for an invalid stamp. Otherwise it returns midnight of the parsed ddMMyyyy
        // date, with the time fields zeroed in a GMT calendar. A malformed stamp throws
        // RuntimeException.
        if (!Assert.isValid(dateStamp)) return -1;

        SimpleDateFormat dateStampFormat = new SimpleDateFormat("ddMMyyyy");
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(DateUtils.GMT_TIME_ZONE);

        try {
            calendar.setTime(dateStampFormat.parse(dateStamp));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTimeInMillis();
        } catch (ParseException e) {
            throw new RuntimeException("Date Parse failed");
        }
    }


}
