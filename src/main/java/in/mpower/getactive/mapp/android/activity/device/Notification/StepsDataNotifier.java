/*
 * Keeps an ongoing, minimum-priority notification current with today's steps and goal percentage,
 * the leaderboard rank, the number of events and the unread feed count. The singleton needs
 * setContext before enable, onLogin or showNotification, because every path reads mContext.
 * Enabling registers broadcast receivers, a network listener, an UpdateTask and a
 * self-rescheduling alarm. Each trigger first redraws the notification from the persisted widget
 * data. It then asks the server for fresh data, at most once per 15 minutes per user, and redraws
 * again when that succeeds. Disabling undoes all of this and clears the user's fetch time, and the
 * on/off choice is stored so onLogin can restore it.
 */
package in.mpower.getactive.mapp.android.activity.device.Notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.RemoteViews;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.MEASURE;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.data.ActivityDataManager;
import in.mpower.getactive.mapp.android.activity.device.DeviceServiceInterface;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEDeviceManager;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEDeviceManagerFactory;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceManagerFactory;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.auth.AuthState;
import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.service.NotificationInfo;
import in.mpower.getactive.mapp.android.common.service.ServiceContinuityManager;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.FormatterUtil;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.ThreadPool;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class StepsDataNotifier {

    private static final String LOG_TAG = "StepsDataNotifier";
    private static int MINUTE_IN_MS = 60 * 1000;
    /**
     * 15 × 60,000 = 900,000 ms. refreshFromServerAndFeed skips the network when the current user's
     * last successful fetch is closer than this.
     */
    private static final int MINIMUM_SERVER_FETCH_INTERVAL = 15 * MINUTE_IN_MS;
    /**
     * Fixed notification id, so each notify replaces the single shown notification and
     * cancelNotification removes it by the same id.
     */
    private static int ANDROID_NOTIF_ID_STEPS_UPDATE = 10000;
    public static final String NOTIFICATION_CHANNEL_ID = "GA_DEV_INFO";

    /**
     * Key in the default DataStoreManager store for the user's on/off choice. It defaults to true,
     * so a user who never chose gets the notification on login.
     */
    private static final String NOTIF_ENABLED_STATUS = "STATUS_NOTIFICATION_ENABLED";
    private static final boolean DEFAULT_VALUE_NOTIF_ENABLED = true;



    private static Notification cachedNotification = null;
    /**
     * Created eagerly; with the private constructor every caller shares this object, its receivers
     * and its alarm.
     */
    private static StepsDataNotifier _instance = new StepsDataNotifier();

    private Context mContext;
    private DataUpdateBroadcastReceiver _broadcastReceiver = null;
    private ReloadBroadcastReceiver _reloadBroadcastReciever = null;
    private NotifierSyncButtonListener syncButtonReceiver = null;

    /**
     * In-memory on/off state, written only in enable and close. Every redraw is guarded by it.
     */
    private boolean _isEnabled = false;
    /**
     * Broadcast PendingIntent for the next AlarmReceiver delivery. handleAlarmTrigger nulls it to
     * consume an alarm, and setAlarm replaces it.
     */
    private PendingIntent _alarmIntent = null;

    /**
     * Used by getNextSchedule as follows. 30 minutes while the screen is on, or from 06:00 to
     * 22:59 with it off. 60 minutes from 23:00 to 00:59 and from 04:00 to 05:59. 120 minutes from
     * 01:00 to 03:59.
     */
    public static final int UPDATE_INTERVAL_MINUTES_REGULAR = 30;
    public static final int UPDATE_INTERVAL_MINUTES_NIGHT = 60;
    public static final int UPDATE_INTERVAL_MINUTES_GRAVEYARD = 120;

    /**
     * Created fresh in each initialize, then disabled and dropped in close. It is null while
     * disabled, so the null checks before triggerNow skip refreshes then.
     */
    private UpdateTask updateTask = null;

    /**
     * Registered in initialize and removed in close. Regaining the network starts a refresh, which
     * is still subject to the 15-minute throttle.
     */
    private DataDownloadManager.NWStateListener _nwStateListener = new DataDownloadManager.NWStateListener() {
        @Override
        public void onNetworkOn() {
            if (updateTask != null) {
                updateTask.triggerNow(REASON.NW_CHANGE);
            }
        }

        @Override
        public void onNetworkOff() {
            // Do nothing
        }
    };

    private StepsDataNotifier() {

    }

    public static StepsDataNotifier instance() {
        return _instance;
    }

    /**
     * Keeps the application context rather than the one passed in, so the long-lived singleton and
     * its registered receivers do not hold on to an Activity.
     */
    public void setContext (Context context) {
        this.mContext = context.getApplicationContext();
    }



    /**
     * Builds a whole new notification each time and posts it under the fixed id, returning quietly
     * when the system service is unavailable.
     */
    private void loadNotificationWidget() {
        NotificationManager notificationManager = (NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        NotificationInfo notificationInfo = createNotification();
        notificationManager.notify(notificationInfo.getId(), notificationInfo.getNotification());
        GALogger.info(LOG_TAG, "Reloaded notification");
    }


    /**
     * Two-step refresh. It redraws at once from persisted data, then starts an asynchronous server
     * refresh whose success redraws again. The reason is passed to the server call and decides
     * whether the feed count is fetched.
     */
    private void reloadAndUpdateNotification(REASON reason) {
        if (!isEnabled()) {
            GALogger.warning(LOG_TAG, "reloadAndUpdateNotification called after disable call, See the stack trace=>", new Exception());
            return;
        }
        updateNotification();
        if (updateTask != null) {
            updateTask.triggerNow(reason);
        }
    }

    /**
     * Guarded redraw used by both refresh steps and by ReloadBroadcastReceiver. The logged
     * exception only records the caller's stack when a redraw arrives after disabling.
     */
    private void updateNotification() {
        if (!isEnabled()) {
            GALogger.warning(LOG_TAG, "updateNotification called after disable call, See the stack trace=>", new Exception());
            return;
        }
        loadNotificationWidget();
    }




        /**
         * Builds the notification around the custom layout. On API 26 and later the channel
         * carries the minimum importance. Below that, the compat builder sets PRIORITY_MIN on 16
         * and later and swaps the small icon on 21 and later. Click intents and data are applied
         * to notification.contentView after build, so both calls must run before the notification
         * is posted.
         */
        public NotificationInfo createNotification() {
            RemoteViews expandedView = new RemoteViews(mContext.getPackageName(), R.layout.notification_widget_layout);
            expandedView.setImageViewResource(R.id.image, R.drawable.icon_android);
            expandedView.setTextViewText(R.id.title, "GetActive");
            expandedView.setTextViewText(R.id.text, "This is a custom layout");

            Notification notification;

            if (Build.VERSION.SDK_INT >= 26) {
                String NTF_CHNL_ID = createNotificationChannel(mContext);

                notification = new Notification.Builder(mContext, NTF_CHNL_ID)
                        .setOngoing(true)
                        .setContentTitle(mContext.getResources().getString(R.string.getactive))
                        .setSmallIcon(R.drawable.getactive_logo_yellow)
                        .setContent(expandedView)
                        .build();
            } else {
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                        .setOngoing(true)
                        .setContentTitle(mContext.getResources().getString(R.string.getactive))
                        .setSmallIcon(R.drawable.getactive_logo_yellow)
                        .setContent(expandedView);


                if (Build.VERSION.SDK_INT >= 16) {
                    notificationBuilder.setPriority(Notification.PRIORITY_MIN);
                }
                if (Build.VERSION.SDK_INT >= 21) {
                    notificationBuilder.setSmallIcon(R.drawable.g2_loading_logo);
                }
                notification = notificationBuilder.build();
            }

            setIntents(notification);
            updateUI(notification);

            return new NotificationInfo(ANDROID_NOTIF_ID_STEPS_UPDATE, notification);

        }

    /**
     * Emits one Boolean telling whether a redraw is worthwhile. Within 15 minutes of the last
     * fetch, it only reports whether persisted data exists; Math.abs makes a stored time up to 15
     * minutes in the future count as recent too. Otherwise it zips the server update with the
     * unread count on the io scheduler. With no logged-in user the stored time is -1, so the
     * server is always asked. Example: last fetch 10:00, trigger 10:12 gives 720,000 ms, under
     * 900,000, so no network; at 10:16 it fetches.
     */
    private Observable<Boolean> refreshFromServerAndFeed(REASON reason) {
        long lastServerFetchTime = getLastServerFetchTime();
        if (Math.abs(System.currentTimeMillis() - lastServerFetchTime) < MINIMUM_SERVER_FETCH_INTERVAL) {
            // Fetched within the last 15 minutes, use the stored data
            return Observable.just(WidgetPersistanceData.getData() != null);
        }
        // The reason's lowercased name goes to the server, e.g. ALARM_TRIGGER becomes
        // alarm_trigger.
        Observable<BaseAPIResponse<WidgetData>> updateFromServerObs = NotificationWidgetApiHandler.updateFromServer(reason.name().toLowerCase());
        Observable<Integer> unreadData;
        // Data-reload triggers skip the feed request. -1 marks the count as not fetched for the
        // combiner below.
        if (reason == REASON.DATA_RELOAD) {
            unreadData = Observable.just(-1);
        } else {
            unreadData = NotificationWidgetApiHandler.refreshFeedUnreadCount();
        }
        return Observable.zip(
                updateFromServerObs,
                unreadData,
                (baseAPIResponse, integer) -> {
                    // The combiner ignores the response object and reads the persisted widget data
                    // instead. The fetch time is recorded only when that data exists, so a false
                    // result leaves the next trigger free to retry. zip emits only once both
                    // sources emit, and an error from either reaches onError in
                    // UpdateTask.process.
                    WidgetData widgetData = WidgetPersistanceData.getData();
                    if (widgetData == null) {
                        // This is an error, should not happen
                        return false;
                    }
                    setLastServerFetchTime();
                    // A negative count means the feed request was skipped, so the stored unread
                    // count is left as it is.
                    if (integer >= 0) {
                        // Feed refresh is fetched as well
                        FeedUnreadData feedUnreadData = widgetData.getFeedUnreadData();
                        if (feedUnreadData != null) {
                            feedUnreadData.setCount(integer);
                        }
                        WidgetPersistanceData.updateFeedUnreadCount(feedUnreadData);
                    }
                    return true;
                }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Fetch times are kept per user under LSFT_ plus the user id in the StepsDataUpdater
     * preferences, so switching accounts never reuses another user's throttle window. apply writes
     * asynchronously.
     */
    private void setLastServerFetchTime() {
        String currentUser = AuthManager.getInstance().getCurrentLoggedInUser();
        if (currentUser == null) {
            // No currently logged in user
            // Do nothing. Maybe user has not logged it
            return;
        }
        this.mContext.getSharedPreferences("StepsDataUpdater", Context.MODE_PRIVATE).edit()
                .putLong("LSFT_" + currentUser, System.currentTimeMillis())
                .apply();
    }

    /**
     * Returns -1 when no user is logged in or no time was stored, which refreshFromServerAndFeed
     * treats as long ago.
     */
    private long getLastServerFetchTime() {
        String currentUser = AuthManager.getInstance().getCurrentLoggedInUser();
        if (currentUser == null) {
            // No currently logged in user
            // Do nothing. Maybe user has not logged it
            return -1;
        }
        return this.mContext.getSharedPreferences("StepsDataUpdater", Context.MODE_PRIVATE)
                .getLong("LSFT_" + currentUser, -1);
    }

    /**
     * Clearing the time forces the next refresh to go to the server. It is called from close and
     * when the next alarm crosses midnight.
     */
    private void removeLastServerFetchTime() {
        String currentUser = AuthManager.getInstance().getCurrentLoggedInUser();
        if (currentUser == null) {
            // No currently logged in user
            // Do nothing. Maybe user has not logged it
            return;
        }
        this.mContext.getSharedPreferences("StepsDataUpdater", Context.MODE_PRIVATE)
                .edit()
                .remove("LSFT_" + currentUser)
                .apply();
    }

    /**
     * Each section reads the same persisted snapshot. A null snapshot still draws steps from local
     * activity data and hides the leaderboard and events.
     */
    private void updateUI(Notification notification) {
        WidgetData widgetData = WidgetPersistanceData.getData();
        updateStepsAndFeed(notification, widgetData);
        updateLB(notification, widgetData);
        updateEvents(notification, widgetData);
    }

    /**
     * Attaches a click target to each of the four containers. A type whose intent or view id comes
     * back null leaves its view without a click action.
     */
    private void setIntents(Notification notification) {
        for (PENDING_INTENT_TYPE intentType : PENDING_INTENT_TYPE.values()) {
            PendingIntent intent = getPendingIntent(intentType);
            Integer viewId = getViewId(intentType);
            if (intent != null && viewId != null) {
                notification.contentView.setOnClickPendingIntent(viewId, intent);
            }
        }
    }

    /**
     * Maps each click type to its container view. It returns null only for a value not listed
     * here, which setIntents skips.
     */
    @Nullable
    private Integer getViewId(PENDING_INTENT_TYPE intentType) {
        switch (intentType) {
            case DATA:
                return R.id.steps_container;
            case FEED:
                return R.id.feed_container;
            case LB:
                return R.id.leaderboard_container;
            case EVENTS:
                return R.id.events_container;
        }
        return null;
    }

    /**
     * The container is shown only when leaderboard data exists and reports itself valid.
     * Visibility is always set explicitly rather than left at the layout default.
     */
    private void updateLB(Notification notification, WidgetData widgetData) {
        boolean showLB = widgetData != null && widgetData.getLbData() != null && widgetData.getLbData().isValid();
        notification.contentView.setViewVisibility(R.id.leaderboard_container,
                showLB ? View.VISIBLE : View.GONE
        );
        if (!showLB) {
            return;
        }
        LBData lbData = widgetData.getLbData();
        notification.contentView.setTextViewText(R.id.lb_rank_tv,
                String.valueOf(lbData.getRank()));
    }


    /**
     * Shows the container with the event count only for a non-empty list: three events display as
     * 3, while an empty or null list hides the container.
     */
    private void updateEvents(Notification notification, WidgetData widgetData) {
        boolean showEvents = widgetData != null && widgetData.getEvents() != null && !widgetData.getEvents().isEmpty();
        notification.contentView.setViewVisibility(R.id.events_container,
                showEvents ? View.VISIBLE : View.GONE
        );
        if (!showEvents) {
            return;
        }
        int eventCount = widgetData.getEvents().size();
        notification.contentView.setTextViewText(R.id.num_of_events_tv,
                String.format("%s", eventCount));
    }

    /**
     * Steps come from local activity data, falling back to a goal of 10,000 and zero steps when
     * none is loaded. The server's day total wins when it is larger, so the display never drops
     * below either source.
     */
    private void updateStepsAndFeed(Notification notification, WidgetData widgetData) {
        ActivityData activityData = ActivityDataManager.getInstance().getData(null);
        int stepGoal = activityData == null ? 10000 : activityData.getRecommendedSteps();
        long todaysSteps = activityData == null ? 0 : activityData.getTodaysData(MEASURE.STEPS);

        if (widgetData != null && widgetData.getDayStepsValue() != null) {
            if (widgetData.getDayStepsValue() > todaysSteps) {
                todaysSteps = widgetData.getDayStepsValue();
            }
        }

        // Percent of goal, rounded and passed to Assert.putToRange with bounds 0 and 100 before
        // choosing the progress image. Example: 7,480 of 10,000 is 74.8, rounded to 75; 12,340 of
        // 8,000 is 154. A goal of 0 makes the float division infinite, which Math.round turns into
        // Integer.MAX_VALUE, or NaN and so 0 when steps are also 0.
        int percent = Assert.putToRange(0, 100, Math.round((todaysSteps * 100.0f) / stepGoal));

        notification.contentView.setTextViewText(R.id.steps_value_tv,
                FormatterUtil.formatNumber(todaysSteps));

        notification.contentView.setTextViewText(R.id.percent_lable,
                String.format("%s%%", percent));

        notification.contentView.setImageViewResource(R.id.progress_bar, WidgetImageProvider.getPercentImage(percent));



                 // Without persisted widget data, the feed container keeps whatever visibility the
                 // layout gives it.
                 if (widgetData == null) {
                    return;
                }

                FeedUnreadData feedUnreadData = widgetData.getFeedUnreadData();
                // A zero or missing count hides the feed container; any positive count is shown
                // formatted.
                if (feedUnreadData != null && feedUnreadData.getCount() > 0) {
                    int count = feedUnreadData.getCount();
                    notification.contentView.setViewVisibility(R.id.feed_container, View.VISIBLE);
                    notification.contentView.setTextViewText(R.id.feed_unread_tv,
                            FormatterUtil.formatNumber(count));
                } else {
                    notification.contentView.setViewVisibility(R.id.feed_container, View.GONE);
                }

    }



    private long getTraffic() {
        int uid = android.os.Process.myUid();
        return TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
    }

    /**
     * Reuses the channel when it already exists. Once created, the system keeps a channel's
     * importance and user-facing settings, so editing them here does not change a channel a device
     * already has.
     */
    @RequiresApi(api = 26)
    private static String createNotificationChannel(Context mContext) {

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null) {
            return NOTIFICATION_CHANNEL_ID;
        }
        String channelName = mContext.getResources().getString(R.string.getactive);
        // Minimum importance keeps the ongoing notification quiet, and secret lock-screen
        // visibility hides it on a secure lock screen.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);
        chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        chan.enableVibration(false);
        chan.setShowBadge(false);
        chan.enableLights(false);
        notificationManager.createNotificationChannel(chan);
        return NOTIFICATION_CHANNEL_ID;

    }







    /**
     * Asks CommunicationHandler for the target Intent by key, passing the context under DATA. A
     * null Intent means that view gets no click action.
     */
    private PendingIntent getPendingIntent(PENDING_INTENT_TYPE intentType) {
        Intent intent = null;
        Map<String, Object> params = new HashMap<>();
        params.put("DATA", mContext);
        switch (intentType) {
            case DATA:
                intent = (Intent) CommunicationHandler.getInstance().fetchData("DATA_INTENT", params);
                break;
            case FEED:
                intent = (Intent) CommunicationHandler.getInstance().fetchData("FEED_INTENT", params);
                break;
            case LB:
                intent = (Intent) CommunicationHandler.getInstance().fetchData("LB_INTENT", params);
                break;
            case EVENTS:
                intent = (Intent) CommunicationHandler.getInstance().fetchData("EVENT_INTENT", params);
                break;
        }
        if (intent == null) {
            return null;
        }
        // A unique action keeps the pending intents of the different views from overlapping
        intent.setAction(String.valueOf(System.nanoTime()));
        // All four share request code 0 and no flags, and PendingIntent matching ignores extras.
        // Without the distinct action, each call would get back the same PendingIntent.
        return PendingIntent.getActivity(this.mContext, 0,
                intent, 0);
    }

    /**
     * Registers on the given context, which enable always passes as mContext, the same context
     * close unregisters from. The null checks keep a second enable from registering a receiver
     * twice, while the UpdateTask is replaced each time. The first redraw runs before the alarm is
     * set.
     */
    private void initialize(Context context) {
        GALogger.info(LOG_TAG, "Initializing");
        if(_broadcastReceiver == null) {
            _broadcastReceiver = new DataUpdateBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("in.mpower.ga.action.ACTION_DATA_REFRESHED_FROM_SERVER");
            intentFilter.addAction("in.mpower.ga.action.ACTION_DEVICE_SYNC_DATA_AVLBL");
            context.registerReceiver(_broadcastReceiver, intentFilter);
        }

        if(_reloadBroadcastReciever == null) {
            _reloadBroadcastReciever = new ReloadBroadcastReceiver();
            IntentFilter reloadIntentFilter = new IntentFilter();
            reloadIntentFilter.addAction("in.mpower.ga.extra.DEVICE_SYNC_RELOAD_SERVER");
            context.registerReceiver(_reloadBroadcastReciever, reloadIntentFilter);
        }

        if (syncButtonReceiver == null) {
            syncButtonReceiver = new NotifierSyncButtonListener();
            context.registerReceiver(syncButtonReceiver, new IntentFilter("SYNC_DATA_NOTIFICATION_TRIGGER"));
        }

        updateTask = new UpdateTask();

        reloadAndUpdateNotification(REASON.INITIALIZE);

        // Set alarm
        setAlarm(context);

        DataDownloadManager.getInstance().registerNWStateListener(_nwStateListener);
    }

    /**
     * Replaces any pending alarm with one for getNextSchedule's time, and FLAG_UPDATE_CURRENT with
     * the fixed request code keeps a single AlarmReceiver PendingIntent. From API 19 set is
     * inexact, so setExact is used there. RTC does not wake the device, so a due alarm fires when
     * the device next wakes.
     */
    private void setAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (_alarmIntent != null) {
            alarmManager.cancel(_alarmIntent);
        }
        _alarmIntent = PendingIntent.getBroadcast(context, 10000,
                new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendarTime = getNextSchedule();
        GALogger.d("TIME_NEXT",String.format("%s",calendarTime.getTimeInMillis()));
        if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.RTC, calendarTime.getTimeInMillis(), _alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC, calendarTime.getTimeInMillis(), _alarmIntent);
        }
    }

    /**
     * Picks the interval from screen state and hour, then snaps any time that lands on a later day
     * to 00:00:30 of that day. Example: screen off at 23:40 gives 60 minutes, i.e. 00:40 next day,
     * snapped to 00:00:30. Screen off at 02:15 gives 120 minutes, i.e. 04:15. The snap also clears
     * the stored fetch time, so the next refresh ignores the throttle.
     */
    @NonNull
    private Calendar getNextSchedule() {
        // Set next alarm
        Calendar currentDate = Calendar.getInstance();
        int currentHour = currentDate.get(Calendar.HOUR_OF_DAY);
        int nexMinutes = AndroidUtils.isScreenOn(mContext) ? UPDATE_INTERVAL_MINUTES_REGULAR :
                (currentHour < 23 && currentHour >= 1) ?
                        ((currentHour >= 4 && currentHour < 6) ?  UPDATE_INTERVAL_MINUTES_NIGHT :
                                ((currentHour >= 1 && currentHour < 4) ? UPDATE_INTERVAL_MINUTES_GRAVEYARD :
                                        UPDATE_INTERVAL_MINUTES_REGULAR
                                )) :
                        UPDATE_INTERVAL_MINUTES_NIGHT;

        currentDate.add(Calendar.MINUTE, nexMinutes);
        Calendar currentCalendar = Calendar.getInstance();
        // Comparing DAY_OF_YEAR also catches the change of year, since 31 December and 1 January
        // differ.
        if (currentDate.get(Calendar.DAY_OF_YEAR) != currentCalendar.get(Calendar.DAY_OF_YEAR)) {
            // New day, so set the time as such
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 30);
            currentDate.set(Calendar.MILLISECOND, 0);
            removeLastServerFetchTime();
        }
        return currentDate;
    }

    /**
     * Cancels the pending alarm but leaves the field set, so setAlarm cancels that same
     * PendingIntent again before creating a new one.
     */
    private void removeAlarmIntent(Context context) {
        if (_alarmIntent == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(_alarmIntent);
    }

    /**
     * Requires mContext to be set. Each receiver is unregistered only while registered and then
     * nulled, so a repeated close skips them. The user's fetch time is cleared so the next enable
     * fetches from the server, and the flag is cleared last.
     */
    private void close() {
        DataDownloadManager.getInstance().removeNWStateListener(_nwStateListener);
        cancelNotification();
        if (_broadcastReceiver != null) {
            mContext.unregisterReceiver(_broadcastReceiver);
            _broadcastReceiver = null;
        }

        if (_reloadBroadcastReciever != null) {
            mContext.unregisterReceiver(_reloadBroadcastReciever);
            _reloadBroadcastReciever = null;
        }

        if (updateTask != null) {
            updateTask.disable();
            updateTask = null;
        }

        if (syncButtonReceiver != null) {
            mContext.unregisterReceiver(syncButtonReceiver);
            syncButtonReceiver = null;
        }

        removeAlarmIntent(mContext);

        removeLastServerFetchTime();

        _isEnabled = false;
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null)
            return;

        notificationManager.cancel(ANDROID_NOTIF_ID_STEPS_UPDATE);
    }



    /**
     * Only the check-and-set of the flag is locked; setup and teardown run outside the lock. The
     * flag is set before initialize so the isEnabled guards in its first redraw pass. When the
     * state already matches and updatePref is false, it returns early; otherwise setup or teardown
     * reruns and the choice is saved to the default store. It returns the requested state, not
     * whether setup worked.
     */
    public boolean enable(boolean enable, boolean updatePref) {
        synchronized (this) {
            if (isEnabled() == enable && !updatePref) {
                return enable;
            }
            _isEnabled = enable;
        }
        if (enable) {
            ServiceContinuityManager.onInfoBarEnabled(mContext);
            initialize(mContext);
        } else {
            ServiceContinuityManager.onInfoBarDisabled(mContext);
            close();
        }
        DataStoreManager.saveToDefault(NOTIF_ENABLED_STATUS, enable, DataStoreManager.ObjectType.BOOLEAN);
        return enable;
    }




    public boolean isEnabled() {
        return _isEnabled;
    }

    /**
     * Tears down without telling ServiceContinuityManager, unlike enable(false, ...). The stored
     * choice becomes false only when updatePref is true, so a later onLogin can turn the
     * notification back on.
     */
    public void remove(boolean updatePref) {
        close();
        if (updatePref) {
            DataStoreManager.saveToDefault(NOTIF_ENABLED_STATUS, false, DataStoreManager.ObjectType.BOOLEAN);
        }
    }

    /**
     * Restores the stored choice, defaulting to enabled. With updatePref false, nothing happens
     * when the in-memory state already matches.
     */
    public void onLogin(AuthState authState) {
        DataStoreManager.StoredItem storedItem = DataStoreManager.getFromDefault(NOTIF_ENABLED_STATUS, DataStoreManager.ObjectType.BOOLEAN, DEFAULT_VALUE_NOTIF_ENABLED);
        boolean enable = (boolean) storedItem.getData();
        enable(enable, false);
    }

    /**
     * Flips the state and always persists it, so a user's toggle survives the next login.
     */
    public boolean toggle() {
        if (isEnabled()) {
            return enable(false, true);
        } else {
            return enable(true, true);
        }
    }

    private DeviceDetails getDeviceDetails() {
        DeviceServiceInterface deviceServiceInterface = CommonUtils.getDeviceServiceInterface();
        BLEDeviceManagerFactory bleDeviceManagerFactory = deviceServiceInterface.getBleDeviceManagerFactory();
        DeviceDetails deviceDetails = null;
        if (bleDeviceManagerFactory != null) {
            BLEDeviceManager bleDeviceManager = bleDeviceManagerFactory.getDeviceManager();
            if (bleDeviceManager != null) {
                deviceDetails = bleDeviceManager.getDeviceDetails();
            }
        } else {
            DeviceManagerFactory deviceManagerFactory = deviceServiceInterface.getDeviceManagerFactory();
            if (deviceManagerFactory != null && deviceManagerFactory.getDeviceManager() != null) {
                deviceDetails = deviceManagerFactory.getDeviceManager().getDevice();
            }
        }
        return deviceDetails;
    }

    /**
     * Static and public so the alarm's explicit intent can target it without an outer instance.
     * While enabled it redraws and reschedules through the singleton; otherwise it tears
     * everything down, so a leftover alarm ends the cycle.
     */
    public static class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            StepsDataNotifier instance = StepsDataNotifier.instance();
            if (instance.isEnabled()) {
                // Is enabled
                instance.handleAlarmTrigger(context);
            } else {
                instance.close();
            }
        }
    }

    /**
     * Rechecks the actions in code. A server-refresh broadcast counts only when its DATA_WHAT
     * extra is ActivityData, while a device-sync broadcast always counts. DATA_RELOAD makes the
     * follow-up server refresh skip the feed count.
     */
    private class DataUpdateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!action.equals("in.mpower.ga.action.ACTION_DEVICE_SYNC_DATA_AVLBL")
                    && !action.equals("in.mpower.ga.action.ACTION_DATA_REFRESHED_FROM_SERVER")) {
                return;
            }
            if (action.equals("in.mpower.ga.action.ACTION_DATA_REFRESHED_FROM_SERVER") &&
                    !"ActivityData".equals(intent.getStringExtra("in.mpower.ga.extra.DATA_WHAT"))) {
                // Let's only handle activity data update
                return;
            }

            GALogger.debug(LOG_TAG, "DataUpdateBroadcastReceiver : Updating notification");
            reloadAndUpdateNotification(REASON.DATA_RELOAD);
        }
    }

    /**
     * Redraws from persisted data only, with no server refresh, unlike
     * DataUpdateBroadcastReceiver.
     */
    private class ReloadBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals("in.mpower.ga.extra.DEVICE_SYNC_RELOAD_SERVER")) {
                return;
            }
            GALogger.debug(LOG_TAG, "reloadBroadCastReciever : Updating notification");
            updateNotification();
        }
    }

    /**
     * A null alarm intent means no alarm is pending, so a stray delivery is ignored. Nulling it
     * first consumes this alarm and makes setAlarm skip its cancel step before scheduling the next
     * one.
     */
    private void handleAlarmTrigger(Context context) {
        if (_alarmIntent == null) {
            return;
        }
        _alarmIntent = null;

        reloadAndUpdateNotification(REASON.ALARM_TRIGGER);

        // Set up the next alarm
        setAlarm(context);
    }

    private void triggerDataSync() {
        DeviceServiceInterface deviceServiceInterface = CommonUtils.getDeviceServiceInterface();
        if (deviceServiceInterface != null) {
            deviceServiceInterface.triggerDataSync();
        }
    }

    /**
     * Why a refresh started. The lowercased name is sent with the server request, and DATA_RELOAD
     * alone skips the feed count fetch.
     */
    enum REASON {
        INITIALIZE,
        DATA_RELOAD,
        ALARM_TRIGGER,
        NW_CHANGE,
        TASK_RUN,
        USER_RESUME
    }
    /**
     * Handles the notification's sync action by asking the device service to start a data sync.
     */
    private class NotifierSyncButtonListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("SYNC_DATA_NOTIFICATION_TRIGGER".equals(intent.getAction())) {
                DeviceServiceInterface deviceServiceInterface = CommonUtils.getDeviceServiceInterface();
                deviceServiceInterface.triggerDataSync();
            }
        }
    }

    /**
     * Runs the refresh pipeline. Its own flag, cleared by close, lets a run already posted to the
     * thread pool return without acting.
     */
    private class UpdateTask implements Runnable {

        private boolean _enabled = false;

        UpdateTask() {
            _enabled = true;
        }

        @Override
        public void run() {

            // Both checks are needed. _enabled covers a task that close has disabled, and
            // isEnabled covers the notifier being turned off.
            if (!_enabled) {
                return;
            }

            if (!isEnabled()) {
                return;
            }

            process(REASON.TASK_RUN);
        }

        public void triggerNow(REASON reason) {
            process(reason);
        }

        /**
         * Subscribes once per trigger. The result is observed on the main thread, where a true
         * value redraws, and the subscription is disposed after the first value or an error.
         * Overlapping triggers are not merged; each subscribes separately and relies on the
         * throttle to avoid repeat fetches.
         */
        private void process(REASON reason) {
            refreshFromServerAndFeed(reason).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {

                private Disposable disposable = null;

                @Override
                public void onSubscribe(Disposable d) {
                    disposable = d;
                }

                @Override
                public void onNext(Boolean aBoolean) {
                    GALogger.info(LOG_TAG, "refreshFromServerAndFeed: result =%b", aBoolean);
                    if (aBoolean) {
                        // updateNotification checks isEnabled again, since the notifier may have
                        // been disabled while the request ran.
                        updateNotification();
                    }
                    dispose();
                }

                @Override
                public void onError(Throwable e) {
                    GALogger.warning(LOG_TAG, "Error on refreshFromServerAndFeed", e);
                    dispose();
                }

                @Override
                public void onComplete() {
                }

                private void dispose() {
                    if (disposable != null) {
                        disposable.dispose();
                        disposable = null;
                    }
                }
            });
        }


        public void scheduleNext(long delay) {
            GALogger.info(LOG_TAG, "refreshFromServerAndFeed: Scheduling next after %d ms", delay);
            if (delay <= 0) {
                ThreadPool.get().postTask(this);
            } else {
                ThreadPool.get().postTaskDelayed(this, delay);
            }
        }

        /**
         * Called from close so a run already posted to the thread pool returns without refreshing.
         */
        void disable() {
            _enabled = false;
        }

    }

    /**
     * Each value maps to a container view in getViewId and to an intent key in getPendingIntent.
     */
    enum PENDING_INTENT_TYPE {
        DATA,
        FEED,
        LB,
        EVENTS
    }

    private void updateProgress() {


    }


    private void setBatteryDisplay(int batteryPercentage, Notification notification) {

            notification.contentView.setImageViewResource(R.id.batteryHead, R.drawable.battery_cell_empty);
            notification.contentView.setImageViewResource(R.id.batteryCellOne, R.drawable.battery_cell_empty);
            notification.contentView.setImageViewResource(R.id.batteryCellTwo, R.drawable.battery_cell_empty);
            notification.contentView.setImageViewResource(R.id.batteryCellThree, R.drawable.battery_cell_empty);
            notification.contentView.setImageViewResource(R.id.batteryCellFour, R.drawable.battery_cell_empty);
            if (batteryPercentage > 70 && batteryPercentage <= 100) {
                notification.contentView.setImageViewResource(R.id.batteryHead, R.drawable.battery_cell_green);
                notification.contentView.setImageViewResource(R.id.batteryCellOne, R.drawable.battery_cell_green);
                notification.contentView.setImageViewResource(R.id.batteryCellTwo, R.drawable.battery_cell_green);
                notification.contentView.setImageViewResource(R.id.batteryCellThree, R.drawable.battery_cell_green);
                notification.contentView.setImageViewResource(R.id.batteryCellFour, R.drawable.battery_cell_green);
            }
            else if (batteryPercentage > 50 && batteryPercentage <= 70)
            {
                notification.contentView.setImageViewResource(R.id.batteryCellTwo, R.drawable.battery_cell_light_green);
                notification.contentView.setImageViewResource(R.id.batteryCellThree, R.drawable.battery_cell_light_green);
                notification.contentView.setImageViewResource(R.id.batteryCellFour, R.drawable.battery_cell_light_green);
            }
            else if (batteryPercentage > 30 && batteryPercentage <= 50)
            {
                notification.contentView.setImageViewResource(R.id.batteryCellThree, R.drawable.battery_cell_yellow);
                notification.contentView.setImageViewResource(R.id.batteryCellFour, R.drawable.battery_cell_yellow);
            }
            else if (batteryPercentage > 0 && batteryPercentage <= 30)
            {
                notification.contentView.setImageViewResource(R.id.batteryCellFour, R.drawable.battery_cell_red);
            }



    }

    /**
     * Redraws on demand only when the stored choice is on and the system allows this app's
     * notifications. reloadAndUpdateNotification still returns early unless the in-memory state is
     * enabled.
     */
    public void showNotification()
    {
        if (isNotificationEnabled())
        {
            reloadAndUpdateNotification(REASON.USER_RESUME);

        }
    }

    /**
     * Combines the stored choice, defaulting to true, with
     * NotificationManagerCompat.areNotificationsEnabled, which reflects the user's system-level
     * notification setting for the app.
     */
    private boolean isNotificationEnabled() {
        DataStoreManager.StoredItem storedItem = DataStoreManager.getFromDefault(NOTIF_ENABLED_STATUS,
                DataStoreManager.ObjectType.BOOLEAN, DEFAULT_VALUE_NOTIF_ENABLED);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);

        return (boolean) storedItem.getData() && notificationManagerCompat.areNotificationsEnabled();
    }
}
