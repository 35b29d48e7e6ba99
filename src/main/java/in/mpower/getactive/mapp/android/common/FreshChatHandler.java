package in.mpower.getactive.mapp.android.common;

import android.app.Activity;
import android.content.Context;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatUser;

import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;

public class FreshChatHandler {
    public static void updateFreshchatUserInfo(Context context) {
        // The context must be an Activity, or this cast throws.
        Activity activity = (Activity) context;
        final FreshchatUser freshchatUser = Freshchat.getInstance(activity.getApplicationContext()).getUser();

        if (freshchatUser == null) {
            return;
        }
        final UserProfile userProfile = ProfileDataManager.getInstance().getData(null);
        if (userProfile == null) {
            return;
        }

        String mEmail = userProfile.getPersonalDetails().getAltemail();

        if (mEmail == null || mEmail.isEmpty()) {
            return;
        }

        // When the profile has an alternate email, the chat user is reset and re-registered when it
        // has no email, or when its email differs from that alternate email. The comparison ignores case.
        if ((freshchatUser.getEmail() == null || freshchatUser.getEmail().isEmpty()) || !freshchatUser.getEmail().equalsIgnoreCase(mEmail)) {
            Freshchat.resetUser(activity.getApplicationContext());
            // After the reset, the profile's display name and alternate email become the chat
            // identity.
            freshchatUser.setFirstName(userProfile.getDisplayName());
            freshchatUser.setEmail(userProfile.getPersonalDetails().getAltemail());
            Freshchat.getInstance(activity.getApplicationContext()).setUser(freshchatUser);
        }
    }
}
