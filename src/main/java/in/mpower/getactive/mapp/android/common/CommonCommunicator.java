/*
 * Serves CommunicationInterface requests for the common module: it opens the More sheet for
 * NAV_ACCOUNT, runs REGISTER_ON_LAUNCH, and shuts down the profile and data tag managers when data
 * is cleared. Any other navigation key does nothing, and both fetchData overloads return null.
 */
package in.mpower.getactive.mapp.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import in.mpower.getactive.mapp.android.common.appLifeCycle.AppLifeCycleHandler;
import in.mpower.getactive.mapp.android.common.data.DataTagsManager;
import in.mpower.getactive.mapp.android.common.more.MoreBottomSheetActivity;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationCallback;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationInterface;

import java.util.Map;

public class CommonCommunicator  implements CommunicationInterface {

    String getHomeKey() {
        return "";
    }

    @Override
    public void navigate(Context context, String navKey, Intent data) {
        // Keys compare without regard to case, and navKey must not be null.
        if(navKey.equalsIgnoreCase("NAV_ACCOUNT")){
            // The context is cast to Activity so the transition can fade the sheet in while the
            // current screen stays.
            Intent intent = new Intent(context, MoreBottomSheetActivity.class);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.fadein, R.anim.stay);
        }
        return;
    }

    @Override
    public boolean performAction(String action) {
        if(action.equalsIgnoreCase("REGISTER_ON_LAUNCH")) {
            AppLifeCycleHandler.registerOnLaunch();
            return true;
        }
        return false;
    }

    @Override
    public Object fetchData(String name, Map<String, Object> params) {
        return null;
    }

    @Override
    public Object fetchData(String name, Map<String, Object> params, CommunicationCallback callback) {
        return null;
    }

    @Override
    public boolean clearData() {
        // Shuts down both managers and always reports success.
        ProfileDataManager.shutDown();
        DataTagsManager.shutDown();
        return true;
    }
}
