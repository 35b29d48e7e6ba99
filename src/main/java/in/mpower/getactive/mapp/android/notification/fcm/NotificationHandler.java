/*
 * Turns incoming push payloads for the signed-in user into system notifications, or hands them to
 * feature-specific handlers. A payload arrives as a string map, or as a PersistableBundle that is
 * copied into one. Freshchat messages go straight to that SDK. Other payloads are validated, then
 * routed by the "category" key or by the "subtype" inside the JSON "purpose" carried in the
 * "notifications" value. Promotion payloads are split again by subtype into promo, contest,
 * walkathon, groupathon and survey notifications, each built through getNotification and posted
 * under a fixed ID.
 */
package in.mpower.getactive.mapp.android.notification.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.freshchat.consumer.sdk.Freshchat;

import in.mpower.getactive.mapp.android.activity.ActivityNotificationHandler;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.events.EventsNotificationHandler;
import in.mpower.getactive.mapp.android.feed.ui.notification.FeedNotificationHandler;
import in.mpower.getactive.mapp.android.notification.GroupathonNotificationActivity;
import in.mpower.getactive.mapp.android.notification.PromoDialogActivity;
import in.mpower.getactive.mapp.android.notification.R;
import in.mpower.getactive.mapp.android.notification.WithPagination.NotificationListActivity;
import in.mpower.getactive.mapp.android.notification.data.JUserNotification;
import in.mpower.getactive.mapp.android.rewards.notification.StampNotificationHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to handle Get Active Related Notifications
 */
public class NotificationHandler {

    /**
     * Public ID for buddy-invite notifications and for the fallback notification. Posting again
     * under the same ID replaces the earlier notification, so only the latest one stays in the
     * tray.
     */
    public static final int NOTIFICATION_ID = 1234;
    private static final String NOTIFICATION_CHANNEL_NAME = "Getactive Notifications";
    /**
     * IDs 10001 to 10006 identify the per-kind notifications. On Android O and later,
     * getNotification also uses the decimal form of the ID (for example "10004") as the channel
     * ID, so each kind gets its own channel.
     */
    private static final int NOTIFICATION_PROMO_ID = 10001;
    private static final int NOTIFICATION_SELFIE_ID = 10002;
    private static final int NOTIFICATION_STORY_ID = 10003;
    private static final int NOTIFICATION_QUIZ_ID = 10004;
    /**
     * Groupathon and walkathon notifications both use this ID, so either kind replaces the other
     * in the tray.
     */
    private static final int NOTIFICATION_GROUPATHON_ID = 10005;
    private static final int NOTIFICATION_SURVEY = 10006;
    NotificationCompat.Builder builder;
    private Context context;

    public NotificationHandler(Context context) {
        this.context = context;
    }

    /**
     * Get instance of the class
     */
    public static NotificationHandler getInstance(Context context) {
        // Builds a new instance on every call; nothing is cached between instances.
        return new NotificationHandler(context);
    }

    /**
     * Process the notification and take appropriate action
     * <p>
     * The param is expected to have the following keys
     * <p>
     * message, category, user_id, notifications
     *
     * @param param the full notification data, refer to fcm documentation
     */
    public void handleNotification(Map<String, String> param) {
        // Freshchat payloads are handed to the SDK before validation, so they never face the key
        // and user checks below.
        if (Freshchat.isFreshchatNotification(param)) {
            Freshchat.getInstance(context).handleFcmMessage(param);
            return;
        }
        String message = param.get("message");
        String category = param.get("category");
        String user_id = param.get("user_id");
        String notification = param.get("notifications");

        // Drops the payload if a required key is missing or it is addressed to another user. The
        // values read above are reused by the routing below.
        if (!isValidNotification(param)) {
            return;
        }

        // Default title, replaced below according to the payload's "type"; for example, type
        // "invitation" gives "Buddy". Only the invite, promotion and fallback branches use this
        // title.
        String title = "Notification";

        Map<String, Object> map;
        try {
            // Parses the whole "notifications" JSON only to read its top-level "type". Unparseable
            // JSON ends handling silently.
            map = JSONAdapter.toMap(notification);
        } catch (DataAdapterException e) {
            return;
        }
        String type = (String) map.get("type");
        if ("reward".equalsIgnoreCase(type)) {
            title = "Badge";
        } else if ("invitation".equalsIgnoreCase(type)) {
            title = "Buddy";
        } else if ("getactiveday".equalsIgnoreCase(type)) {
            title = "It's Getactive Day!!!";
        }
        // Branch order matters: within each branch the category key is tried before the subtype,
        // and each checkIfSameSubtype call parses the purpose JSON again. For example, category
        // "PROMOTION" with purpose subtype "feed" goes to the feed handler, because that branch is
        // reached first. Subtype matching ignores case, so "CHECKUP" and "checkIn" match in any
        // casing.
        if ("CHAT".equalsIgnoreCase(category) || checkIfSameSubtype(notification, "chat")) {
            handleChatNotification(notification);
        } else if ("FEED".equalsIgnoreCase(category) || checkIfSameSubtype(notification, "feed")) {
            handleFeedNotification(notification);
        } else if ("STAMP".equalsIgnoreCase(category) || checkIfSameSubtype(notification, "stamp")) {
            handleStampNotification(notification);
        } else if ("INVITE_CATEGORY".equalsIgnoreCase(category)) {
            // Invites are routed by category alone; neither invites nor promotions have a subtype
            // check here.
            sendBigViewNotification(message, title, notification);
        } else if ("CHECKUP".equalsIgnoreCase(category) || checkIfSameSubtype(notification, "CHECKUP")) {
            handleHealthCheckupNotification(notification);
        } else if ("CHECK_IN".equalsIgnoreCase(category) || checkIfSameSubtype(notification, "checkIn")) {
            handleCheckInNotification(notification);
        } else if ("PROMOTION".equalsIgnoreCase(category)) {
            handlePromoNotification(message, title, notification);
        } else {
            // Any payload that matches no branch becomes a plain notification that opens the
            // notification list.
            sendNotification(message, title);
        }
    }

    /**
     * Passes the purpose's title, shortmsg and optional nested "data" map to the events handler. A
     * missing or unparseable purpose drops the notification.
     */
    private void handleHealthCheckupNotification(String notification) {
        Map<String, Object> purposeMap = getPurposeMap(notification);
        if (purposeMap == null) {
            return;
        }
        String title = getProperty(purposeMap, "title", null);
        String shortmsg = getProperty(purposeMap, "shortmsg", null);
        Map<String, Object> data = null;
        if (purposeMap.containsKey("data")) {
            // Because of erasure, this cast checks only for a Map; a "data" value that is not a
            // JSON object throws ClassCastException.
            data = (Map<String, Object>) purposeMap.get("data");
        }
        EventsNotificationHandler.getInstance().handleNotification(context, title, shortmsg, data);
    }

    /**
     * Same extraction as the health-checkup path, delivered to the activity handler instead.
     */
    private void handleCheckInNotification(String notification) {
        Map<String, Object> purposeMap = getPurposeMap(notification);
        if (purposeMap == null) {
            return;
        }
        String title = getProperty(purposeMap, "title", null);
        String shortmsg = getProperty(purposeMap, "shortmsg", null);
        Map<String, Object> data = null;
        if (purposeMap.containsKey("data")) {
            data = (Map<String, Object>) purposeMap.get("data");
        }
        ActivityNotificationHandler.getInstance().handleNotification(context, title, shortmsg, data);
    }

    /**
     * Same extraction as the health-checkup path, delivered to the stamp handler.
     */
    private void handleStampNotification(String notification) {
        Map<String, Object> purposeMap = getPurposeMap(notification);
        if (purposeMap == null) {
            return;
        }
        String title = getProperty(purposeMap, "title", null);
        String shortmsg = getProperty(purposeMap, "shortmsg", null);
        Map<String, Object> data = null;
        if (purposeMap.containsKey("data")) {
            data = (Map<String, Object>) purposeMap.get("data");
        }
        StampNotificationHandler.getInstance().handleNotification(context, title, shortmsg, data);
    }

    /**
     * Works like the other delegating handlers but passes no shortmsg; the chat handler receives
     * only the title and data.
     */
    private void handleChatNotification(String notification) {
        Map<String, Object> purposeMap = getPurposeMap(notification);
        if (purposeMap == null) {
            return;
        }
        String title = getProperty(purposeMap, "title", null);
        Map<String, Object> data = null;
        if (purposeMap.containsKey("data")) {
            data = (Map<String, Object>) purposeMap.get("data");
        }
        ChatNotificationHandler.getInstance().handleNotification(context, title, data);
    }

    /**
     * The feed handler receives the whole purpose map and extracts its own fields.
     */
    private void handleFeedNotification(String notification) {
        Map<String, Object> purposeMap = getPurposeMap(notification);
        if (purposeMap == null) {
            return;
        }
        FeedNotificationHandler.handleFeedNotification(purposeMap, context);
    }

    /**
     * Returns the value's toString for a present key and defaultValue otherwise, so a numeric
     * value comes back in its string form. The result can be null when defaultValue is null.
     */
    @Nullable
    public static String getProperty(Map<String, Object> map, String key, String defaultValue) {
        return map.containsKey(key) ? map.get(key).toString() : defaultValue;
    }

    /**
     * Deserializes the "notifications" JSON into JUserNotification, whose purpose field is itself
     * a JSON string that is parsed a second time into a map. Returns null when the purpose is
     * empty or either parse fails, and every caller treats null as "ignore".
     */
    private Map<String, Object> getPurposeMap(String notification) {
        Map<String, Object> purposeMap;
        try {
            JUserNotification userNotification = JUserNotification.instance(notification, JUserNotification.class);
            if (TextUtils.isEmpty(userNotification.getPurpose())) {
                return null;
            }
            purposeMap = JSONAdapter.toMap(userNotification.getPurpose());
        } catch (DataAdapterException e) {
            return null;
        }
        return purposeMap;
    }

    /**
     * True when the purpose map's "subtype" passes Assert.isValid and equals the given subtype,
     * ignoring case. A missing purpose gives false, so routing falls through to the next branch.
     */
    private boolean checkIfSameSubtype(String notification, String subtype) {
        Map<String, Object> purposeMap = getPurposeMap(notification);
        if (purposeMap == null) {
            return false;
        }
        String stype = getProperty(purposeMap, "subtype", null);
        return Assert.isValid(stype) && subtype.equalsIgnoreCase(stype);
    }

    /**
     * A payload is valid when message, category and notifications are all present, and
     * notifications contains the text "type". That is a substring test, not a parse. user_id must
     * also equal the logged-in user's ID, so a payload for another account on the same device is
     * rejected.
     */
    private boolean isValidNotification(Map<String, String> params) {
        String message = params.get("message");
        String category = params.get("category");
        String user_id = params.get("user_id");
        String notification = params.get("notifications");

        return !(message == null ||
                category == null ||
                notification == null ||
                !notification.contains("type") ||
                user_id == null ||
                !user_id.equals(
                        AuthManager.getInstance().
                                getCurrentLoggedInUser())
        );

    }

    /**
     * Entry point for bundle payloads: it needs a logged-in user and a non-empty bundle, then
     * copies each entry into a string map and runs the map path.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void handleNotification(PersistableBundle data) {
        if (!AuthManager.getInstance().isLoggedIn()) {
            return;
        }
        if (data == null || data.isEmpty()) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        for (String key : data.keySet()) {
            // getString returns null for a value that is not a String. If that happens to a
            // required key, the map-based validation rejects the payload.
            map.put(key, data.getString(key));
        }
        handleNotification(map);
    }

    /**
     * Parses the purpose like getPurposeMap does but keeps the JUserNotification, which the promo
     * branch receives along with the map.
     */
    private void handlePromoNotification(String message, String title, String notification) {
        if (TextUtils.isEmpty(notification)) {
            return;
        }
        Map<String, Object> map;
        JUserNotification userNotification;
        try {
            userNotification = JUserNotification.instance(notification, JUserNotification.class);
            if (TextUtils.isEmpty(userNotification.getPurpose())) {
                return;
            }
            map = JSONAdapter.toMap(userNotification.getPurpose());

        } catch (DataAdapterException e) {
            return;
        }

        String subtype = getProperty(map, "subtype", null);
        // A promotion without a usable subtype is dropped. Subtypes not listed below are also
        // ignored, and no notification is posted.
        if (!Assert.isValid(subtype)) {
            return;
        }
        if ("promotion".equalsIgnoreCase(subtype)) {
            pushPromoNotification(map, title, message, userNotification);
        } else if ("selfie".equalsIgnoreCase(subtype)) {
            pushSelfieNotification(title, message, map);
        } else if ("story".equalsIgnoreCase(subtype)) {
            pushStoryNotification(title, message, map);
        } else if ("walkathon_start".equalsIgnoreCase(subtype) || "walkathon_end".equalsIgnoreCase(subtype)) {
            pushWalkathonNotification(title, message, map);
        } else if ("groupathon_start".equalsIgnoreCase(subtype) || "groupathon_end".equalsIgnoreCase(subtype)) {
            pushGroupathonNotification(title, message, map);
        } else if (isSurvey(subtype)) {
            pushSurveyNotification(title, message, map);
        }
    }

    /**
     * Matches the five survey-like subtypes while ignoring case; for example, "HRA" and "Feedback"
     * both count.
     */
    private boolean isSurvey(String subtype) {
        if (subtype == null) {
            return false;
        }
        return subtype.equalsIgnoreCase("quiz")
                || subtype.equalsIgnoreCase("hra")
                || subtype.equalsIgnoreCase("survey")
                || subtype.equalsIgnoreCase("form")
                || subtype.equalsIgnoreCase("feedback");
    }

    /**
     * Builds a survey notification whose tap sends a broadcast. The navigation extras are added
     * only when the survey has an ID and the current time lies inside its start/end window.
     */
    private void pushSurveyNotification(String title, String message, Map<String, Object> map) {
        title = getProperty(map, "title", title);
        String shortmsg = getProperty(map, "shortmsg", message);
        Map<String, Object> data = null;
        if (map.containsKey("data")) {
            data = (Map<String, Object>) map.get("data");
        }
        String surveyId = null;
        String eventId = null;
        // -1 marks a missing bound. With no endDate, end stays -1, no current time can satisfy
        // currentTime <= end, and the survey is not opened.
        long start = -1;
        long end = -1;

        boolean showWelcome = false;

        if (Assert.isNonEmpty(data)) {
            surveyId = getProperty(data, "surveyid", null);
            if (data.containsKey("startDate")) {
                // Dates are epoch milliseconds, compared with currentTimeMillis. They arrive as
                // JSON numbers cast to Double, and longValue drops any fraction.
                start = ((Double) data.get("startDate")).longValue();
            }
            if (data.containsKey("endDate")) {
                end = ((Double) data.get("endDate")).longValue();
            }
            // eventId is never null here: a missing "id" becomes the string "-1" rather than null.
            eventId = String.valueOf(data.containsKey("id") ? ((Double) data.get("id")).longValue() : -1L);
            long currentTime = System.currentTimeMillis();

            // Only open the survey while it is running
            if (currentTime >= start && currentTime <= end) {
                // Example: with start 1000, end 2000 and a current time of 1500, this is set; at
                // 2500 it stays false.
                showWelcome = true;
            } else {
                showWelcome = false;
            }
        }

        Intent target = new Intent();
        // Without a valid survey ID, or outside the window, the broadcast intent is left with no
        // action and no extras.
        if (Assert.isValid(surveyId) && Assert.isValid(eventId) && showWelcome) {
            target.setAction("NAV_HRA");
            target.putExtra("IS_FROM_NOTIFICATION", true);
            target.putExtra("ID", surveyId);
            target.putExtra("EVENT_ID", eventId);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means a later broadcast PendingIntent whose
        // intent matches this one reuses it and overwrites its extras, instead of creating a new
        // one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, target, PendingIntent.FLAG_UPDATE_CURRENT);

        // Posted under NOTIFICATION_SURVEY, so a newer survey notification replaces the older one.
        Notification notification = getNotification(title, shortmsg, pendingIntent, NOTIFICATION_SURVEY);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_SURVEY, notification);
    }

    /**
     * Opens GroupathonNotificationActivity with the event name and start date. When present, the
     * team details are serialized back to a JSON string so they fit in a string extra.
     */
    private void pushGroupathonNotification(String title, String message, Map<String, Object> map) {
        title = getProperty(map, "title", title);
        String shortmsg = getProperty(map, "shortmsg", message);
        Intent intent = new Intent(context, GroupathonNotificationActivity.class);
        intent.putExtra("in.mpower.getactive.mapp.android.gcm.EXTRAS_NOTIFICATION_VIEW", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String eventName = getProperty(map, "eventname", null);
        String date = getProperty(map, "eventstartdate", null);
        intent.putExtra("KEY_EVENT_NAME", eventName);
        intent.putExtra("KEY_EVENT_START_DATE", date);
        // Set only for the end subtype, so the screen knows the event has finished.
        if ("groupathon_end".equals(map.get("subtype"))) {
            intent.putExtra("KEY_IS_ENDED", true);
        }
        String teamDetails = null;
        try {
            if (map.containsKey("teamdetails")) {
                teamDetails = JSONAdapter.toJSON(map.get("teamdetails"));
            }
        } catch (DataAdapterException e) {
            e.printStackTrace();
        }
        intent.putExtra("KEY_TEAM_DETAILS", teamDetails);
        // Groupathon and walkathon intents target the same activity with no action and request
        // code 0. They therefore share one PendingIntent, and FLAG_UPDATE_CURRENT lets the newer
        // extras replace the older ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = getNotification(title, shortmsg, pendingIntent, NOTIFICATION_GROUPATHON_ID);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_GROUPATHON_ID, notification);
    }

    /**
     * Reuses the groupathon screen with KEY_IS_WALKATHON set, adding position and percentage when
     * the payload has them.
     */
    private void pushWalkathonNotification(String title, String message, Map<String, Object> map) {
        title = getProperty(map, "title", title);
        String shortmsg = getProperty(map, "shortmsg", message);
        Intent intent = new Intent(context, GroupathonNotificationActivity.class);
        intent.putExtra("in.mpower.getactive.mapp.android.gcm.EXTRAS_NOTIFICATION_VIEW", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String eventName = getProperty(map, "eventname", null);
        String date = getProperty(map, "eventstartdate", null);
        // -1 means "absent", and the extra is then left out, which also happens for a payload
        // value of exactly -1. Numbers arrive as Double and intValue truncates them; for example,
        // 42.9 becomes 42.
        int position = -1;
        if (map.containsKey("position")) {
            position = ((Double) map.get("position")).intValue();
        }
        int percentage = -1;
        if (map.containsKey("percentage")) {
            percentage = ((Double) map.get("percentage")).intValue();
        }
        intent.putExtra("KEY_EVENT_NAME", eventName);
        intent.putExtra("KEY_EVENT_START_DATE", date);
        intent.putExtra("KEY_IS_WALKATHON", true);
        if (position != -1) {
            intent.putExtra("KEY_POSITION", position);
        }
        if (percentage != -1) {
            intent.putExtra("KEY_PERCENTAGE", percentage);
        }
        if ("walkathon_end".equals(map.get("subtype"))) {
            intent.putExtra("KEY_IS_ENDED", true);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = getNotification(title, shortmsg, pendingIntent, NOTIFICATION_GROUPATHON_ID);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_GROUPATHON_ID, notification);
    }

    /**
     * Story and quiz contests also pass the purpose's url; selfie contests do not.
     */
    private void pushStoryNotification(String title, String message, Map<String, Object> map) {
        pushContestNotification(title, message, map, true,
                "NAV_STORY", NOTIFICATION_STORY_ID);
    }

    private void pushQuizNotification(String title, String message, Map<String, Object> map) {
        pushContestNotification(title, message, map, true,
                "NAV_QUIZ", NOTIFICATION_QUIZ_ID);
    }

    private void pushSelfieNotification(String title, String message, Map<String, Object> map) {
        pushContestNotification(title, message, map, false, "NAV_SELFIE", NOTIFICATION_SELFIE_ID);
    }

    /**
     * Shared builder for contest notifications: title and shortmsg fall back to the caller's
     * values, prizes and winners are serialized back to JSON strings, and longmsg becomes the
     * description. Tapping sends a broadcast with the given action, such as "NAV_STORY". The
     * notification is posted under the given ID.
     */
    private void pushContestNotification(String title, String message, Map<String, Object> map,
                                         boolean requiredUrl, String action, int id) {
        title = getProperty(map, "title", title);
        String shortmsg = getProperty(map, "shortmsg", message);

        String prizes = null;
        String winners = null;
        String description = null;
        // A single try covers all three fields, so a failure while serializing prizes skips
        // winners and description too, leaving them null. The notification is still sent.
        try {
            if (map.containsKey("prizes")) {
                prizes = JSONAdapter.toJSON(map.get("prizes"));
            }
            if (map.containsKey("winners")) {
                winners = JSONAdapter.toJSON(map.get("winners"));
            }
            if (map.containsKey("longmsg")) {
                description = (String) map.get("longmsg");
            }
        } catch (DataAdapterException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("IS_FROM_NOTIFICATION", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("KEY_TITLE", title);
        intent.putExtra("KEY_PRIZES", prizes);
        intent.putExtra("KEY_WINNERS", winners);
        intent.putExtra("KEY_DESCRIPTION", description);
        if (requiredUrl) {
            String url = getProperty(map, "url", null);
            // url is null when the purpose has none; the extra is added either way.
            intent.putExtra("KEY_URL",
                    url);
        }
        // Contest kinds use different actions and so get distinct PendingIntents. Two contests of
        // the same kind share one PendingIntent, and the newer extras win.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = getNotification(title, shortmsg, pendingIntent, id);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);

    }

    /**
     * Unlike the other builders, this one defaults the title to "GetActive" instead of the
     * caller's title.
     */
    private void pushPromoNotification(Map<String, Object> map, String title, String message, JUserNotification userNotification) {


        title = getProperty(map, "title", "GetActive");
        String shortmsg = getProperty(map, "shortmsg", message);

        String url = getProperty(map, "url", null);

        String longmsg = getProperty(map, "longmsg", userNotification.getMessage());


        // Tapping opens PromoDialogActivity with the promo url, which may be null.
        Intent intent = new Intent(context, PromoDialogActivity.class);
        intent.putExtra("KEY_PROMO_URL", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = getNotification(title, shortmsg, pendingIntent, NOTIFICATION_PROMO_ID);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_PROMO_ID, notification);

    }

    /**
     * On Android O and later, it creates a channel named after the ID and uses the platform
     * builder; repeating the call for an existing channel does not reset that channel's
     * importance. Older versions use NotificationCompat with big-text style so long messages can
     * expand.
     */
    private Notification getNotification(String title, String message, PendingIntent pendingIntent, int id) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context, Integer.toString(id));
            Notification.Builder builder = new Notification.Builder(context, Integer.toString(id));


            builder
                    .setSmallIcon(R.drawable.getactive_logo_yellow)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            notification = builder.build();
        } else {
            // Before O, the small icon starts as icon_android and is swapped for g2_loading_logo
            // from Lollipop on.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.icon_android)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.g2_loading_logo);
            }
            notification = builder.build();
        }
        return notification;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context, String id) {
        NotificationChannel mChannel =
                new NotificationChannel(id, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
        // Configure the notification channel.
        mChannel.setLightColor(Color.BLUE);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        mChannel.enableVibration(false);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Sends a big text notification with buttons
     *
     * @param message             Message to be displayed in the big notification
     * @param title               Title of the notification
     * @param associatedDataArray JSONObject string associated with the notification
     */

    private void sendBigViewNotification(String message, String title, String associatedDataArray) {


        // The raw notifications JSON rides on both the accept and decline broadcasts under the
        // "NOTIFICATION" extra, so the receiver acts on the same invite whichever button is
        // pressed.
        String jsonString = associatedDataArray;

        Intent acceptIntent = new Intent();
        acceptIntent.putExtra("NOTIFICATION", jsonString);
        acceptIntent.setAction("in.mpower.getactive.mapp.android.gcm.ACTION_ACCEPT");
        // From Android O, implicit broadcasts do not reach manifest-registered receivers, so the
        // intent names BuddyRequestNotificationReceiver explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            acceptIntent.setClass(context, BuddyRequestNotificationReceiver.class);
        }
        // Accept and decline share request code NOTIFICATION_ID but use different actions, so they
        // remain two distinct PendingIntents.
        PendingIntent acceptPendingIntent = PendingIntent.getBroadcast(context,
                NOTIFICATION_ID, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent declineIntent = new Intent();
        declineIntent.putExtra("NOTIFICATION", jsonString);
        declineIntent.setAction("in.mpower.getactive.mapp.android.gcm.ACTION_DECLINE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            declineIntent.setClass(context, BuddyRequestNotificationReceiver.class);
        }
        PendingIntent declinePendingIntent = PendingIntent.getBroadcast(context,
                NOTIFICATION_ID, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;

        // Tapping the body, rather than a button, opens the notification list.
        Intent resultIntent = new Intent(context, NotificationListActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification = getInviteNotification(title, message, resultPendingIntent, NOTIFICATION_ID,
                acceptPendingIntent, declinePendingIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under NOTIFICATION_ID, the same ID the fallback notification uses, so each
        // replaces the other.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Built the same way as getNotification, plus Accept and Decline action buttons. O and later
     * build Icon-based actions; older versions pass resource IDs to NotificationCompat.
     */
    private Notification getInviteNotification(String title, String message, PendingIntent pendingIntent,
                                               int id, PendingIntent acceptPendingIntent, PendingIntent declinePendingIntent) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context, Integer.toString(id));
            Notification.Builder builder = new Notification.Builder(context, Integer.toString(id));
            builder
                    .setSmallIcon(R.drawable.getactive_logo_yellow)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            Notification.Action acceptAction = new Notification.Action.Builder(
                    Icon.createWithResource(context, android.R.drawable.ic_input_add),
                    context.getString(R.string.action_accept), acceptPendingIntent)
                    .build();
            builder.addAction(acceptAction);
            Notification.Action declineAction = new Notification.Action.Builder(
                    Icon.createWithResource(context, android.R.drawable.ic_delete),
                    context.getString(R.string.action_decline), declinePendingIntent)
                    .build();
            builder.addAction(declineAction);

            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.getactive_logo_yellow)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.g2_loading_logo);
            }
            builder.addAction(android.R.drawable.ic_input_add, context.getString(R.string.action_accept), acceptPendingIntent);
            builder.addAction(android.R.drawable.ic_delete, context.getString(R.string.action_decline), declinePendingIntent);
            notification = builder.build();

        }
        return notification;
    }

    /**
     * Fallback notification: tapping it opens the notification list with the notification-view
     * flag set.
     */
    private void sendNotification(String message, String title) {
        Intent intent = new Intent(context, NotificationListActivity.class);
        intent.putExtra("in.mpower.getactive.mapp.android.gcm.EXTRAS_NOTIFICATION_VIEW", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = getNotification(title, message, pendingIntent, NOTIFICATION_PROMO_ID);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // It is built with the promo ID, which is also its channel on O, but posted under
        // NOTIFICATION_ID. It therefore replaces an invite notification rather than a promo one.
        notificationManager.notify(NotificationHandler.NOTIFICATION_ID, notification);
    }
}
