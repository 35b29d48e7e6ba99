/*
 * A JSON request holding an interval, 15 by default, and a map of GFitData entries keyed by
 * string, which is null until set; isValid accepts any state.
 */
package in.mpower.getactive.mapp.android.activity.device.nonble.googlefit;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.Map;

public class JGFitDataSyncRequest extends JSONAdapter {

    private int interval = 15;
    private Map<String, GFitData> entries = null;

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public Map<String, GFitData> getEntries() {
        return entries;
    }

    public void setEntries(Map<String, GFitData> entries) {
        this.entries = entries;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
