/*
 * Bootstraps app-wide services as a ServiceHandler. initialize stores the application context and
 * runs initComponents, which initialises Realm, migrates local data, configures Firebase Database,
 * analytics and the image loader, and passes the context to shared singletons. onUserLogin creates
 * data-manager singletons and the app modules. onUserLogout clears stored tokens, forwards the
 * logout, and registers the ACTIVITY and MAIN_APP communicators unless ACTIVITY is already
 * registered.
 */
package in.mpower.getactive.mapp.android.getactivemodulartwo;

import android.content.Context;
import android.util.Log;

import co.nebulabs.phonehome.PhoneHomeConfig;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Logger;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import in.mpower.getactive.mapp.android.activity.ActivityCommunicator;
import in.mpower.getactive.mapp.android.activity.device.Notification.StepsDataNotifier;
import in.mpower.getactive.mapp.android.activity.device.ResidualDataHandler;
import in.mpower.getactive.mapp.android.buddies.data.BuddyDataManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.data.DataTagsManager;
import in.mpower.getactive.mapp.android.common.data.fileupload.FileUploader;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.service.NotificationInfo;
import in.mpower.getactive.mapp.android.common.service.ServiceHandler;
import in.mpower.getactive.mapp.android.common.service.ServiceHandlerContext;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.BroadcastManager;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.multimedia.VideoCompressor;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class BootstrapServiceHandler implements ServiceHandler {
    private ServiceHandlerContext handlerContext;
    private Context context;
    private Tracker analyticsTracker;

    @Override
    public void initialize(ServiceHandlerContext handlerContext) {
        // Both fields must be set before initComponents, because every step there uses context.
        this.handlerContext = handlerContext;
        this.context = handlerContext.getAppContext();
        initComponents();
    }

    @Override
    public void onUserLogin(String bkey) {
        //Data related initializations etc
        DataTagsManager.getInstance();
        ProfileDataManager.getInstance();
        BuddyDataManager.getInstance();

        ModuleConfigHandler.createModules(context);
    }

    @Override
    public void onUserLogout(String bkey) {
        //Clean up user specific data related code goes here
        DataStoreManager.clearFirebaseToken();
        DataStoreManager.clearReauth();
        DataStoreManager.clearDefault();

        CommunicationHandler.getInstance().onUserLogout(bkey);

        // If ACTIVITY is already registered, neither communicator is registered again; otherwise
        // both are registered together.
        if (CommunicationHandler.getInstance().hasInterface("ACTIVITY"))
            return;

        //Register the activity communicator
        List<String> activityActions = new ArrayList<>();
        activityActions.add("RDH_RUN");
        activityActions.add("RDH_RUN_FORCE");
        // ActivityCommunicator is registered under ACTIVITY with the RDH_RUN and RDH_RUN_FORCE
        // actions.
        CommunicationHandler.getInstance().registerCommunicationInterface(new ActivityCommunicator(), "ACTIVITY", activityActions);

        //Register the application communicator
        List<String> mainAppActions = new ArrayList<>();
        mainAppActions.add("NAV_LOGIN");
        // ApplicationCommunicator is registered under MAIN_APP with only NAV_LOGIN in its action
        // list.
        CommunicationHandler.getInstance().registerCommunicationInterface(new ApplicationCommunicator(), "MAIN_APP", mainAppActions);
    }

    private void initComponents() {
        // Realm must be initialised before any Realm instance is opened.
        Realm.init(context);

        //Set the application context in the DataStoreManager so that any module can access it
        DataStoreManager.setContext(context);

        //Migrates data stored in the older structure to the modular structure
        DataMigrationJob.dataTransferJob(context);

        //Settings for firebase
        FirebaseDatabase.getInstance().setLogLevel(Logger.Level.DEBUG);
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);

        //Initialization of PhoneHome libraries
        PhoneHomeConfig.getInstance().productionLogLevel(Log.ERROR);

        //Initialization of components present in Common / core module
        VideoCompressor.init(context);

        // The tracker is created once and then shared through AndroidUtils.
        analyticsTracker = createAnalyticsTracker();
        AndroidUtils.setAnalyticsTracker (analyticsTracker);
        initImageLoader();
        BroadcastManager.setContext(context);
        StepsDataNotifier.instance().setContext(context);
        DataDownloadManager.getInstance().setContext(context);

        CommunicationHandler.getInstance().setContext(context);
        ResidualDataHandler.getInstance().setContext(context);
        // FileUploader is started here rather than just given the context.
        FileUploader.getInstance().start(context);

    }

    private Tracker createAnalyticsTracker() {
        // A second call reuses the existing tracker instead of creating another.
        if(analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            analyticsTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return analyticsTracker;
    }

    private void initImageLoader() {
        ImageLoaderConfiguration.Builder b = new ImageLoaderConfiguration.Builder(context);

        // NORM_PRIORITY - 2 gives loader threads priority 3, below normal.
        b.threadPriority(Thread.NORM_PRIORITY - 2);
        // Keeps one decoded size per image in the memory cache.
        b.denyCacheImageMultipleSizesInMemory();
        // Cached files are named by the MD5 hash of the image URI.
        b.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 20 * 1024 * 1024 = 20,971,520 bytes of disk cache.
        b.diskCacheSize(20 * 1024 * 1024);
        // LIFO loads the most recently requested images first.
        b.tasksProcessingOrder(QueueProcessingType.LIFO);

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(b.build());
    }

    @Override
    public NotificationInfo getNotification() {
        // No notification is provided.
        return null;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }
}
