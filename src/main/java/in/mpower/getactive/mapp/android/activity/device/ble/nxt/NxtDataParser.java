/*
 * Turns a byte buffer of band packets into step counts per 15-minute slot. parseInternal walks the
 * buffer packet by packet, keeps only dated step packets, adds each one's value to its slot, and
 * seeds a slot's first value from the day's steps already stored in rawData. The totals go into
 * SyncData's extended samples in time order.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.nxt;

import in.mpower.getactive.mapp.android.activity.MEASURE;
import in.mpower.getactive.mapp.android.activity.data.UserActivityDataExtended;
import in.mpower.getactive.mapp.android.activity.device.JActivityData;
import in.mpower.getactive.mapp.android.activity.device.JStepsData;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDataParser;
import in.mpower.getactive.mapp.android.activity.device.ble.SyncData;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class NxtDataParser implements DeviceDataParser {
    /**
     * Returns null for a null or empty buffer; rawData must be non-null, because its steps are
     * read before the loop.
     */
    private SyncData parseInternal(byte[] buffer, JActivityData rawData, UserProfile userProfile) throws DataException {
        if (buffer == null || buffer.length == 0) return null;
        UserActivityDataExtended existingDayActvStepData = new UserActivityDataExtended(rawData.getSteps().getExtended());
        int offset = 0;
        SyncData syncData = new SyncData();
        Map<Long, Integer> syncDataMap = new TreeMap<Long, Integer>();
        // Each Packet is read at the current offset, and the offset then moves past it by the
        // packet's own size.
        while (offset < buffer.length) {
            Packet pkt = new Packet(buffer, offset);
            offset += pkt.getPacketSize();
            // Only packets of type 37 that carry steps and a date other than -1 add to the totals.
            if (pkt.getPacketType() == 37 && pkt.getMeasure() == MEASURE.STEPS &&
                    pkt.getDate() != -1L) {
                // align to the start of the 15 minute slot
                long alignedMillis = pkt.getDate() - (pkt.getDate() % (60 * 1000L * 15));
                // Despite its name, this holds the slot's new running total.
                int previousEntry = 0;
                //check if the key exists
                if (syncDataMap.containsKey(alignedMillis)) {
                    int newEntry = syncDataMap.get(alignedMillis);
                    previousEntry = newEntry + pkt.getValue();
                } else {
                    //Need to get it from existing
                    previousEntry = getExistingSampleFromExtended(alignedMillis, existingDayActvStepData) + pkt.getValue();
                }
                syncDataMap.put(alignedMillis, previousEntry);
            }
        }
        //Populate Extended
        if (!syncDataMap.isEmpty()) {
            Set<Map.Entry<Long, Integer>> set = syncDataMap.entrySet();
            for (Map.Entry<Long, Integer> entry : set) {
                long key = entry.getKey();
                int value = entry.getValue();
                syncData.getXtendedSamples().put(key, new SyncData.SyncDataSample(value, 0));
            }
        }
        return syncData;
    }

    private int getExistingSampleFromExtended(long alignedMillis, UserActivityDataExtended existingDayActvStepData) {
        int value = 0;
        if (existingDayActvStepData != null && existingDayActvStepData.getUnderlyingJSONAdapterObject() != null) {
            long dayStart = moveToStartOfDay(alignedMillis);
            JStepsData.JUserActivityDataExtended dataObj = existingDayActvStepData.getUnderlyingJSONAdapterObject();
            long interval = 15;
            // Stored samples are keyed by local midnight, and that day's own interval replaces the
            // default 15.
            if (dataObj.getSteps().containsKey(dayStart)) {
            	JStepsData.Samples value2 = dataObj.getSteps().get(dayStart);
                interval = value2.getInterval();
                // Slot index is minutes since midnight divided by the interval: 10:30 is 630
                // minutes, so with interval 15 the index is 42.
                int pos = (int) ((alignedMillis - dayStart) / (interval * 60 * 1000L));
                // A negative index or one past the stored array gives 0 as the earlier count.
                if (pos >= 0 && value2.getData().length > pos) {
                    value = value2.getData()[pos] ;
                }
            }
        }

        return value;
    }

    private long moveToStartOfDay(long timestamp) {
        // Assume that the input timestamp holds the right date and only the
        // last segment is adjusted to the beginning of the day.
        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so the result is local midnight of the
        // timestamp's day.
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public SyncData parse(Object obj, JActivityData rawData, UserProfile userProfile) {
        return null;
    }
}
