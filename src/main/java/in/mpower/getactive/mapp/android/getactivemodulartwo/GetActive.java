/*
 * Application subclass that sets up process-wide services once at startup and offers static hooks
 * for login, logout and crash tags. onCreate first stores the application context in a static
 * field, because initServiceHandler and the static onLogin and onLogout pass that field on, so
 * those hooks work only after onCreate has run. It then starts crash reporting, the StrictMode VM
 * policy, Firebase offline persistence, the auth and service-continuity managers, the chat SDK,
 * AnalyticApi and Speech, in that order. onLogout tells each feature module to drop its per-user
 * data.
 */
package in.mpower.getactive.mapp.android.getactivemodulartwo;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatConfig;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.database.FirebaseDatabase;

import in.mpower.getactive.mapp.android.activity.data.ActivityDataHolder;
import in.mpower.getactive.mapp.android.activity.data.ActivityUtils;
import in.mpower.getactive.mapp.android.chat.newChat.chatEngine.ChatManager;
import in.mpower.getactive.mapp.android.common.analytics.api.AnalyticApi;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.service.ServiceContinuityManager;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.Constants;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.events.runriot.texttospeech.Speech;
import in.mpower.getactive.mapp.android.feed.utils.FeedUtils;
import in.mpower.getactive.mapp.android.notification.NotificationUtils;
import in.mpower.getactive.mapp.android.rewards.StampUtils;
import in.mpower.getactive.mapp.android.survey.ui.SurveyUtils;

import io.fabric.sdk.android.Fabric;

public class GetActive extends Application {

    /**
     * Holds the application context rather than an activity, so no screen is kept alive by it; it
     * stays null until onCreate runs.
     */
    private static Context context;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        initCrashlytics();
        initSystem();
        initFirebase();
        initServiceHandler();
        initFreshChatConfiguration();
        AnalyticApi.init(this);
        Speech.init(this, this.getPackageName());
    }

    private void initServiceHandler() {
        AuthManager.getInstance().setContext(context);
        ServiceContinuityManager.onStart(context);
    }

    private void initSystem() {
        // A VmPolicy built with no detect options replaces any earlier VM policy, so no VM
        // violations are detected or penalised.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    private void initFirebase() {
        // Firebase requires persistence to be set before any other use of a database instance,
        // otherwise it throws; the default instance and the named instance below are configured
        // separately.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        FirebaseDatabase database = FirebaseDatabase.getInstance("https://app-database.example/");
        // 50 * 1000 * 1000 is 50,000,000 bytes of on-disk cache for the named instance; like
        // persistence, this must be set before the instance is first used.
        database.setPersistenceCacheSizeBytes(50 * 1000 * 1000);
        database.setPersistenceEnabled(true);

    }

    private void initFreshChatConfiguration() {
        FreshchatConfig freshchatConfig = new FreshchatConfig("FRESHCHAT_APP_ID", "FRESHCHAT_APP_KEY");
        Freshchat.getInstance(getApplicationContext()).init(freshchatConfig);
    }

    private void initCrashlytics() {
        // addCrashlyticsTag checks the same flag, so Crashlytics is never called when Fabric was
        // not started here.
        if (Constants.isCrashlyticsEnabled) {
            Crashlytics crashlytics = new Crashlytics();
            Fabric.with(new Fabric.Builder(this)
                    .kits(crashlytics)
                    .build());
        }
    }

    /**
     * The service-continuity manager is told about the user first, and each module then clears its
     * cached data; this relies on context already set by onCreate.
     */
    public static void onLogout(String userId) {

        ServiceContinuityManager.onLogout(context, userId);
        ActivityDataHolder.destroy();
        GALogger.info("CHATDATAHANDLER", "GetActive => onLogout()");
        ChatManager.clearChatDataOnLogout();
        StampUtils.clearDataOnLogout();
        ActivityUtils.clearDataOnLogout();
        FeedUtils.clearOnLogout();
        CommonUtil.clearOnLogout();
        SurveyUtils.clearDataOnLogout();
        NotificationUtils.clearData();
    }

    public static void onLogin(String userId) {

        ServiceContinuityManager.onLogin(context, userId);
    }

    public static void addCrashlyticsTag(String key, String value) {
        if (!Constants.isCrashlyticsEnabled) {
            return;
        }

        Crashlytics.setString(key, value);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes held in secondary dex files can
        // be loaded by the initialisation that follows.
        MultiDex.install(this);
    }
}
