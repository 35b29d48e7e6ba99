/*
 * Broadcast receiver that, for any intent it receives, gives the context to the AuthManager
 * singleton, runs DateTimeInfo's reboot handling with that context, refreshes GADateTime and logs
 * the event. The intent itself is never read.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.date.DateTimeInfo;
import in.mpower.getactive.mapp.android.common.date.GADateTime;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

public class BootEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        AuthManager.getInstance().setContext(ctx);
        DateTimeInfo.onReboot(ctx);
        GADateTime.refresh();
        GALogger.i("ServiceHandler", "BootEventReceiver:onReceive");
    }
}
