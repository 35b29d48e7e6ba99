package in.mpower.getactive.mapp.android.activity.device;

import com.google.gson.annotations.SerializedName;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sleep sessions keyed by the GMT start of the day they are stored under; first/last are the
 * earliest and latest day keys held (-1 when none). Times are epoch ms, durations minutes.
 */
public class JSleepData extends JSONAdapter<JSleepData> {

    public enum STATE {
        @SerializedName("deep") DEEP_SLEEP("deep"),
        @SerializedName("dist") DISTURBED_SLEEP("dist"),
        @SerializedName("awake") AWAKE("awake");

        private final String code;

        STATE(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * One stretch in a single state.
     */
    public static class SleepState {
        private long startTime = -1;
        private int duration = 0;
        private STATE state = STATE.AWAKE;

        public long getStartTime() {
            return startTime;
        }

        public int getDuration() {
            return duration;
        }

        public STATE getState() {
            return state;
        }
    }

    /**
     * One night (or nap): its states indexed 0..count-1 in time order.
     */
    public static class SleepSession {
        private long timeStamp = -1;
        private int duration = 0;
        private int count = 0;
        private Map<Integer, SleepState> states = new TreeMap<Integer, SleepState>();

        public long getTimeStamp() {
            return timeStamp;
        }

        public int getDuration() {
            return duration;
        }

        public int getCount() {
            return count;
        }

        public Map<Integer, SleepState> getStates() {
            return states;
        }

        public SleepState getLastState() {
            return states == null ? null : states.get(count - 1);
        }
    }

    private long first = -1;
    private long last = -1;
    private Map<Long, List<SleepSession>> entries = new TreeMap<Long, List<SleepSession>>();

    public long getFirst() {
        return first;
    }

    public long getLast() {
        return last;
    }

    public Map<Long, List<SleepSession>> getEntries() {
        return entries;
    }

    /**
     * A day sent again replaces the held one; first only moves earlier, last only later.
     */
    @Override
    public boolean merge(JSleepData data) {
        if (data == null) {
            return false;
        }
        if (data.getEntries() != null) {
            if (entries == null) {
                entries = new TreeMap<Long, List<SleepSession>>();
            }
            entries.putAll(data.getEntries());
        }
        if (data.getFirst() != -1 && (first == -1 || data.getFirst() < first)) {
            first = data.getFirst();
        }
        if (data.getLast() > last) {
            last = data.getLast();
        }
        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
