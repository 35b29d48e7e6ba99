/*
 * Serves as the main app's endpoint for cross-module calls through CommunicationInterface.
 * fetchData returns menu item lists from ModuleConfigHandler for two keys, and navigate maps route
 * strings to the login screen, a logout screen, the full logout sequence, the chat screen, or the
 * home module. The remaining interface methods return fixed values.
 */
package in.mpower.getactive.mapp.android.getactivemodulartwo;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.freshchat.consumer.sdk.Freshchat;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.fcmTokenManager.FCMTokenManager;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationCallback;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationInterface;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.OnBoardingActivity;

import java.util.Map;

public class ApplicationCommunicator implements CommunicationInterface {

    @Override
    public Object fetchData(String key, Map<String, Object> args) {
        // key must be non-null; keys other than the two menu keys return null.
        if (key.equals("CREATE_BOTTOM_MENU"))
            return ModuleConfigHandler.getBottomMenuItems();
        else {
            if (key.equals("CREATE_MORE_MENU"))
                return ModuleConfigHandler.getMoreMenuItems();
        }
        return null;
    }

    @Override
    public void navigate(Context context, String route, Intent intent) {
        // Routes are matched with case mattering, except NAV_HOME, which ignores case.
        if (route.equals("NAV_LOGIN"))
            openLoginPage(context, intent);
        else if (route.equals("NAV_LOGOUT")) {
            // The logout screen opens only when a user is logged in. The flags start it in a new
            // task and clear the existing one, which also lets a non-Activity context start it.
            if (AuthManager.getInstance().isLoggedIn()) {
                Intent logoutIntent = new Intent(context, LogoutActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(logoutIntent);
            }
        } else if (route.equals("LOGOUT")) {
            //Open the Login page
            openLoginPage(context, null);

            // The login screen is opened before the session is torn down, and teardown runs only
            // if a user is still logged in.
            if (AuthManager.getInstance().isLoggedIn()) {
                //do the logout stuff
                FCMTokenManager tokenManager = FCMTokenManager.getInstance();
                // Unregisters the FCM token and clears the token manager before the auth logout.
                if (tokenManager != null) {
                    tokenManager.unRegisterToken();
                    tokenManager.clearInstanceAndLogout();
                }
                // The user id is read before doLogout, so the same id reaches AuthManager and
                // GetActive.onLogout.
                String userId = AuthManager.getInstance().getCurrentLoggedInUser();
                AuthManager.getInstance().doLogout(userId);
                GetActive.onLogout(userId);
                clearNotifications(context);
            }
        } else if (route.equals("NAV_CHAT")) {
            //open the fresh chat dashboard
            Freshchat.showConversations(context);
        } else if (route.equalsIgnoreCase("NAV_HOME")) {
            //open home screen
            CommunicationHandler.getInstance().navigate(ModuleConfigHandler.getHomeItemKey(), null, context);
        }
    }

    private void openLoginPage(Context context, Intent intent) {
        // A caller's intent keeps its extras but is retargeted to the onboarding screen.
        if (intent == null)
            intent = new Intent(context, OnBoardingActivity.class);
        else
            intent.setClass(context, OnBoardingActivity.class);
        // setFlags replaces any flags the caller set and clears the existing task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tells the onboarding screen to start at sign-in.
        intent.putExtra("shouldShowSignInScreenInTheBeginning", true);
        context.startActivity(intent);
    }

    private void clearNotifications(@NonNull Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, so cancelAll is skipped in that case.
        if (notificationManager != null)
            notificationManager.cancelAll();
    }

    @Override
    public boolean performAction(String actionName) {
        // Reports every action as not handled.
        return false;
    }

    @Override
    public boolean clearData() {
        // Reports success without clearing anything.
        return true;
    }

    @Override
    public Object fetchData(String actionName, Map<String, Object> args, CommunicationCallback callback) {
        // The callback is never invoked, and null is returned.
        return null;
    }
}
