/*
 * Keeps the activity data shown by a subclass current. refreshData(null) runs once at creation.
 * While the activity is resumed, a receiver listens for device-sync broadcasts. Each one either
 * asks ActivityDataManager for data through a refresh policy, whose callback sends results back to
 * refreshData on the UI thread, or calls refreshData(null) directly. The receiver is registered in
 * onResume and unregistered in onPause, so broadcasts sent while the activity is paused are not
 * handled.
 */
package in.mpower.getactive.mapp.android.activity.newui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.data.ActivityDataManager;
import in.mpower.getactive.mapp.android.activity.viewModel.DataCallbackBase;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;

public abstract class UserActivityBase extends AppCompatActivity {

    /**
     * The filter below registers three actions, but only the data-available action leads to any
     * work; the sync started and ended broadcasts are received and ignored.
     */
    protected BroadcastReceiver _syncDataBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("in.mpower.ga.action.ACTION_DEVICE_SYNC_DATA_AVLBL")) {
                // The extra defaults to true, so a broadcast that omits it triggers a full data
                // request rather than a local refresh.
                if (intent.getBooleanExtra("in.mpower.ga.extra.DEVICE_SYNC_RELOAD_SERVER", true)) {
                    ActivityDataManager.getInstance().getData(createDataRefreshPolicy());
                } else {
                    refreshData(null);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshData(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setSyncDataReceiver();
    }

    private void setSyncDataReceiver() {
        IntentFilter filter = new IntentFilter("in.mpower.ga.action.ACTION_DEVICE_SYNC_DATA_AVLBL");
        filter.addAction("in.mpower.ga.action.ACTION_DEVICE_SYNC_STARTED");
        filter.addAction("in.mpower.ga.action.ACTION_DEVICE_SYNC_ENDED");
        // The same receiver instance is unregistered in onPause, so every resume registers it
        // exactly once more.
        registerReceiver(_syncDataBroadcastReceiver, filter);
    }


    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(_syncDataBroadcastReceiver);
    }

    protected RefreshPolicy<ActivityData> createDataRefreshPolicy() {
        return RefreshPolicy.builder(ActivityData.class)
                .withCallback(new DataCallbackBase<ActivityData>() {
                    // isDestroyed only exists from API 18, so on older devices the check relies on
                    // isFinishing alone.
                    private boolean isActivityInActive() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                            if (isDestroyed()) {
                                return true;
                            }
                        if (isFinishing()) {
                            return true;
                        }
                        return false;
                    }
                    @Override
                    public void onRefreshFail(int code, ActivityData data, long lastUpdate) {
                        // On failure, any data handed back is still shown, but a null result
                        // leaves the screen unchanged.
                        if(isActivityInActive()) return;
                        runOnUiThread(() -> {
                            if(data != null){
                                refreshData(data);
                            }
                        });
                    }

                    @Override
                    public void onData(ActivityData data, long lastUpdate) {
                        if(isActivityInActive()) return;
                        runOnUiThread(() -> refreshData(data));
                    }
                })
                .withRefreshAlways(true)
                .build();
    }

    /**
     * Subclasses receive null from onCreate and from local-only sync broadcasts, so
     * implementations must accept a null argument.
     */
    protected abstract void refreshData(ActivityData data);
}
