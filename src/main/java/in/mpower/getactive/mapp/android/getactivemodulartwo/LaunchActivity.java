/*
 * Launch screen that routes by login state: a logged-in user is sent home from a background
 * thread, anyone else to onboarding. For a logged-in user onCreate also registers the push token,
 * publishes an app-launch event, requests a profile load that always refreshes and refreshes
 * notifications. The background thread waits until ProfileDataManager reports ready, then
 * prefetches the leaderboard, navigates home and finishes this activity. ActivityDataHolder is
 * destroyed on every launch, in both branches.
 */
package in.mpower.getactive.mapp.android.getactivemodulartwo;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import in.mpower.getactive.mapp.android.GaAnalytics;
import in.mpower.getactive.mapp.android.activity.data.ActivityDataHolder;
import in.mpower.getactive.mapp.android.activity.device.Notification.StepsDataNotifier;
import in.mpower.getactive.mapp.android.common.AbstractBaseActivity;
import in.mpower.getactive.mapp.android.common.analytics.api.AnalyticApi;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;
import in.mpower.getactive.mapp.android.common.analytics.models.UserAppAction;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;
import in.mpower.getactive.mapp.android.common.fcmTokenManager.FCMTokenManager;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.ServerTimeSynchronizer;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.leaderboard.data.PreFetchLeaderboardAsyncTask;
import in.mpower.getactive.mapp.android.notification.WithPagination.NotificationAPIHandler;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.OnBoardingActivity;

@GaAnalytics(feature = AppFeature.APP)
public class LaunchActivity extends AbstractBaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        GALogger.info("ServiceHandler", "LaunchActivity:onCreate()");
        if (AuthManager.getInstance().isLoggedIn()) {
            // openHomePage starts its thread before the profile request below, and that thread
            // waits for the profile to become ready.
            openHomePage();
            registerFCMToken();
            AnalyticApi.publishEvent(UserAppAction.APP_LAUNCH, getClass());
            ProfileDataManager.getInstance()
                    .getData(new RefreshPolicy.Builder<UserProfile>()
                            .withRefreshAlways(true)
                            .build());
            NotificationAPIHandler.refreshNotifications();
        } else {
            openLoginPage();
        }
        ActivityDataHolder.destroy();
    }

    private void registerFCMToken() {
        FCMTokenManager.getInstance(getApplicationContext()).registerToken(true);
    }

    private void openLoginPage() {
        Intent intent = new Intent(this, OnBoardingActivity.class);
        // CLEAR_TOP together with finish keeps this launch screen out of the back stack behind
        // onboarding.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void openHomePage() {
        // The notifier instance may be null, so the steps notification is shown only when one
        // exists.
        if (StepsDataNotifier.instance() != null) {
            StepsDataNotifier.instance().showNotification();
        }
        // Tags crash reports with the current user; this does nothing when crash reporting is
        // disabled.
        GetActive.addCrashlyticsTag("USER_STATUS", AuthManager.getInstance().getCurrentLoggedInUser());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ServerTimeSynchronizer.getServerTime(getApplicationContext());
                // wait until the profile data has been loaded
                while(!ProfileDataManager.getInstance().isReady()){}
                new PreFetchLeaderboardAsyncTask(LaunchActivity.this).execute();
                CommunicationHandler.getInstance().navigate("NAV_HOME", null, LaunchActivity.this);
                finish();
            }
        });
        thread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the transition as this screen leaves.
        overridePendingTransition(0, 0);
        GALogger.info("ServiceHandler", "LaunchActivity:onCreate()");
    }

    @Override
    protected void handleDataRefresh() {

    }
}
