/*
 * Forwards each received broadcast to CommunicationHandler, using the intent's action as the
 * navigation target and passing along the intent with its extras.
 */
package in.mpower.getactive.mapp.android.notification.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;

public class OpenContestActivityReceiver extends BroadcastReceiver {
    public OpenContestActivityReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent parent) {
        String activityName = parent.getAction();
        final Intent intent = parent;
        CommunicationHandler.getInstance().navigate(activityName, intent, context);
    }
}
