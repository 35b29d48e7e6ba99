/*
 * Holds the parsed result of one device sync as two TreeMaps of samples keyed by a long, so
 * iteration runs in ascending key order. parseRawData hands the raw packet to the parser chosen by
 * the device type and returns null, after logging, when parsing throws.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import in.mpower.getactive.mapp.android.activity.device.JActivityData;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.util.Map;
import java.util.TreeMap;

public class SyncData {

    /**
     * The getters return these live maps, so code holding a SyncData adds samples to them in
     * place.
     */
    private Map<Long, SyncDataSample> _xtendedSamples = new TreeMap<Long, SyncDataSample>();

    private Map<Long, SyncDataSample> _daySamples = new TreeMap<Long, SyncDataSample>();

    public SyncData() {

    }

    public static SyncData parseRawData(Object dataPacket, DeviceType deviceType, JActivityData jActivityData, UserProfile up) {

        try {
            return deviceType.getDataParser().parse(dataPacket, jActivityData, up);
        } catch (Exception e) {
            // Any parser exception is logged and turned into a null return, so callers must check
            // for null.
            GALogger.warning("SyncData", "SyncData parsing failed.", e);
        }
        return null;
    }

    public Map<Long, SyncDataSample> getXtendedSamples() {
        return _xtendedSamples;
    }

    public Map<Long, SyncDataSample> getDaySamples() {
        return _daySamples;
    }

    public static class SyncDataSample {
        /**
         * Both counts start at 0; the walking and running values are set only by the two-argument
         * constructor.
         */
        public long _totalDayCount = 0;
        public long _dayActivityCount = 0;
        public int _walking;
        public int _running;

        public SyncDataSample() {

        }

        public SyncDataSample(int walking, int running) {
            this._walking = walking;
            this._running = running;
        }
    }

    public static class SyncDataPacket {
        Map<Long, SyncDataSample> _samples = new TreeMap<Long, SyncDataSample>();
    }

}
