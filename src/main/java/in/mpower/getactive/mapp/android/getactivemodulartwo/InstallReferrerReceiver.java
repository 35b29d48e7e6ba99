/*
 * Receiver whose onReceive is empty, so any delivered intent is neither read nor acted on.
 */
package in.mpower.getactive.mapp.android.getactivemodulartwo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }

}
