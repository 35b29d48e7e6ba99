/*
 * Turns a raw byte buffer from a Klik device into daily step totals and 15-minute step samples.
 * The buffer is cut into fixed 20-byte packets, and step packets are grouped into one StepPacket
 * per day, each group starting at sequence number 1. Groups are keyed by their header date in a
 * sorted map. Days that are today or later, end-of-history headers and undated groups are dropped
 * before samples are written into SyncData.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.klik;

import in.mpower.getactive.mapp.android.activity.device.JActivityData;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDataParser;
import in.mpower.getactive.mapp.android.activity.device.ble.SyncData;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class KlikDataParser implements DeviceDataParser {

    private static final String LOG_TAG = "KlikDataParser";

    /**
     * The buffer length must be an exact multiple of this size, or parsing returns null.
     */
    static final int PACKET_SIZE = 20;

    /**
     * 15 minutes equals 900000 ms, so 96 samples cover 24 hours.
     */
    private static final long SAMPLE_FREQUENCY_IN_MS = 15 * 60 * 1000;

    @Override
    public SyncData parse(Object data, JActivityData summaryHeader, UserProfile userProfile) {
        try {
            // A DataException anywhere in parsing yields null instead of a partial result.
            return parseInternal((byte[])data, summaryHeader, userProfile);
        } catch (DataException e) {
            return null;
        }
    }

    /**
     * Coming from the input stream on BLE, there is no "break" or similar concept
     * available in the data. We need to handle this aspect from the packet and interpret
     * it correctly
     */
    private SyncData parseInternal(byte[] data, JActivityData summaryHeader, UserProfile userProfile) throws DataException {
        if(data == null || data.length == 0) return null;
        if(data.length % PACKET_SIZE != 0) return null;

        // For example, a 60-byte buffer gives three packets, at offsets 0, 20 and 40.
        int n = data.length / PACKET_SIZE;

        StepPacket stepPacket = null;
        // The TreeMap keeps days in ascending date order. A second group with the same date
        // replaces the earlier one.
        Map<Long, StepPacket> dayWisePacket = new TreeMap<Long, StepPacket>();
        for(int i = 0; i < n; i++) {
            Packet p = null;
            try {
                p = new Packet(data, i * PACKET_SIZE);
            } catch(DataException de) {
                GALogger.warning(LOG_TAG, "Skipping invalid packet", de);
                continue;
            }
            // Packets that are not step packets are ignored here.
            if (p.isTypeSteps()) {
                // Sequence number 1 marks the start of a new day group, so the group being built
                // is stored before a new one begins.
                if (p.getSeqNo() == 1) {
                    try {
                        addStepPacket(stepPacket, dayWisePacket);
                    } catch(DataException de) {
                        de.printStackTrace();
                    }
                    stepPacket = new StepPacket();
                }
                // Step packets that arrive before any sequence-1 packet have no group and are
                // dropped.
                if(stepPacket != null) {
                    stepPacket.add(p);
                } else {
                    GALogger.warning(LOG_TAG, "Got an out of sequence step packet at seq no:" + p.getSeqNo());
                }
            }
        }
        // Stores the last group, which no later sequence-1 packet would flush.
        try {
            addStepPacket(stepPacket, dayWisePacket);
        } catch(DataException de) {
            de.printStackTrace();
        }
        if(dayWisePacket.isEmpty()) return null;
        return getSyncData(dayWisePacket, userProfile);
    }

    /**
     * The buffer can have multiple days worth of data.
     */
    private SyncData getSyncData(Map<Long, StepPacket> dayWisePacket, UserProfile userProfile) {
        SyncData syncData = new SyncData();

        for(Long key : dayWisePacket.keySet()) {
            StepPacket stepPacket = dayWisePacket.get(key);
            StepPacket.Header1 h1 = stepPacket.getHeader1();
            if(h1.isEndOfHistoryDataHeader || h1.date == null) continue;
            getSyncData(syncData, stepPacket, userProfile);
        }
        return syncData;
    }

    private void getSyncData(SyncData syncData, StepPacket stepPacket, UserProfile userProfile) {
        Date date = stepPacket.getHeader1().date;

        long dateStartInMs = moveToStartOfDay(System.currentTimeMillis());
        // The cutoff is GMT midnight of today. Any date after it is skipped, and a date exactly at
        // it is also skipped when the packet type is 5.
        if(date.getTime() > dateStartInMs || (stepPacket.getPacketType() == 5 && date.getTime() == dateStartInMs)) {
            GALogger.info(LOG_TAG, "Got a future packet or current day figured in history. Skipping");
            return;
        }

        StepPacket.Header2 h2 = stepPacket.getHeader2();
        int steps = h2.totalSteps;

        List<StepPacket.ActivityData> list = stepPacket.getSamples();

        // With no samples, nothing is stored for the day, not even the day total.
        if(!Assert.isNonEmpty(list)) return;

        long sampleTimeInMillis = date.getTime();
        long testTimeInMs = System.currentTimeMillis();
        // The current time is shifted by the local zone offset so it can be compared with the
        // device's sample times.
        testTimeInMs = testTimeInMs + TimeZone.getDefault().getOffset(testTimeInMs);
        int count = 0;
        for(StepPacket.ActivityData activityData : list) {
            syncData.getXtendedSamples().put(sampleTimeInMillis, new SyncData.SyncDataSample(activityData.steps, 0));
            sampleTimeInMillis += SAMPLE_FREQUENCY_IN_MS;
            count++;
            // A sample is always written before this check, so the first sample is always stored.
            // The loop stops once the next sample time passes the shifted now, or after 97 samples
            // (count reaches 97).
            if(sampleTimeInMillis > testTimeInMs || count > 96) break;
        }
        // The day total from the second header is stored under the day's start time, separately
        // from the 15-minute samples.
        syncData.getDaySamples().put(date.getTime(), new SyncData.SyncDataSample(steps, 0));
    }

    private void addStepPacket(StepPacket stepPacket, Map<Long, StepPacket> dayWisePacket) throws DataException {
        if(stepPacket == null) return;

        if(!stepPacket.hasPackets()) return;

        // process() builds the headers from the collected packets and may throw DataException,
        // which the callers catch and log.
        stepPacket.process();

        Date date = stepPacket.getHeader1().date;
        if(date == null) return;
        dayWisePacket.put(date.getTime(), stepPacket);
    }

    /**
     * Convert to start of day in GMT
     */
    private long moveToStartOfDay(long dateMs) {
        // Fields are cleared in GMT, so for example 10:30 GMT becomes 00:00 GMT on the same day.
        Calendar c = Calendar.getInstance(DateUtils.GMT_TIME_ZONE);
        c.setTimeInMillis(dateMs);

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Reads only the date from the start of the buffer, without the sequence grouping used by
     * parseInternal.
     */
    public static Date getFirstPacketDate(byte[] data) {
        if(data == null || data.length == 0) return null;

        if(data.length % PACKET_SIZE != 0) return null;

        int n = data.length / PACKET_SIZE;

        StepPacket stepPacket = null;
        int limit = 0;
        for(int i = 0; i < n; i++) {
            Packet p = null;
            try {
                p = new Packet(data, i * PACKET_SIZE);
            } catch(DataException de) {
                GALogger.warning(LOG_TAG, "Skipping invalid packet", de);
                continue;
            }
            // Every valid packet is added regardless of its type or sequence number.
            if (stepPacket == null) {
                stepPacket = new StepPacket();
            }
            stepPacket.add(p);
            limit++;
            // Stops after three valid packets have been added, which is assumed to be enough for
            // process() to fill the first header.
            if(limit > 2) break;
        }
        if(stepPacket == null) return null;
        try {
            stepPacket.process();
        } catch(DataException de) {
            return null;
        }
        return stepPacket.getHeader1().date;
    }

}
