/*
 * Tells the GATT notification reader when a sync stream is finished, with a 10-second limit.
 * _isEnd is private and only ever set to false, so isEnd and handleNewNotify return false here.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.nxt;

import in.mpower.getactive.mapp.android.activity.device.ble.EndOfNotifcationStrategy;
import in.mpower.getactive.mapp.android.activity.device.ble.SynchronousGattReadWrite;

public class EndOfSyncPacketsStrategy implements EndOfNotifcationStrategy {
    private boolean _isEnd = false;

    @Override
    public void init() {
        _isEnd = false;
    }

    @Override
    public boolean isEnd() {
        return _isEnd;
    }

    @Override
    public boolean handleNewNotify(SynchronousGattReadWrite.Response resp) {
        return _isEnd;
    }

    @Override
    public long getTimeout() {
        // The value is in milliseconds.
        return 10 * 1000; //10 secs
    }

}
