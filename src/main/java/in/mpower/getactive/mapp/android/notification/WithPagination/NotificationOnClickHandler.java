/*
 * Routes a tapped notification to the screen that fits its subtype, reading the details from the
 * notification's purpose map. Most subtypes look under its "data" entry, while promotion,
 * groupathon and walkathon read top-level keys. Several cases start an activity from the given
 * context, which must be an Activity since it is cast to one. Selfie and survey-like cases go
 * through CommunicationHandler navigation keys instead. Cases missing the data they need return
 * without opening anything, and subtypes not listed do nothing.
 */
package in.mpower.getactive.mapp.android.notification.WithPagination;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.followUpEvent.FollowUpEventDetails;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.events.healthCheckUp.activity.HealthCheckupActivity;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckupNotificationData;
import in.mpower.getactive.mapp.android.feed.ui.notification.FeedNotificationHandler;
import in.mpower.getactive.mapp.android.feed.ui.single_feed.SingleFeedActivity;
import in.mpower.getactive.mapp.android.notification.GroupathonNotificationActivity;
import in.mpower.getactive.mapp.android.notification.PromoDialogActivity;
import in.mpower.getactive.mapp.android.survey.ui.popUpQuestions.FeedbackPopupActivity;

import java.util.Map;

public class NotificationOnClickHandler {

    /**
     * Same string as NotificationListActivity.KEY_PROMO_URL.
     */
    private static final String KEY_PROMO_URL = "KEY_PROMO_URL";

    /**
     * Package-private static entry called from the adapter's row click on the UI thread. Each call
     * starts at most one screen.
     */
    static void onclick(Notification notification, Context context){
        Map<String, Object> purposeMap = notification.getPurpose();
        Activity activity = (Activity) context;
        // Stays null when the purpose map has no "data" entry. Each case that uses it tests it
        // with Assert.isNonEmpty before reading.
        Map<String, Object> data = null;

            switch (notification.getSubType()) {

                case FEED:
                    if(purposeMap.containsKey("data")){
                        data = (Map<String, Object>) purposeMap.get("data");

                    }
                    if(!Assert.isNonEmpty(data)) return;
                    // Missing keys fall back to an empty string, so the feed screen always
                    // receives all four id extras.
                    String tileId = getProperty(data, "tileId", "");
                    String commentId =  getProperty(data, "commentId", "");
                    String replyId = getProperty(data, "replyId", "");
                    String byTheUserId = getProperty(data, "byTheUserId", "");
                    String actionType = getProperty(data, "actionType", "");
                    Intent intent = new Intent(context, SingleFeedActivity.class);
                    intent.putExtra("extra_tile_id", tileId);
                    intent.putExtra("extra_comment_id", commentId);
                    intent.putExtra("extra_reply_id", replyId);
                    intent.putExtra("extra_by_user_id", byTheUserId);
                    // True only when actionType exactly equals the REACTED_TO_POST constant's
                    // name. An empty or different value gives false.
                    intent.putExtra("extra_is_reaction",
                            FeedNotificationHandler.NotificationActionType.REACTED_TO_POST.name()
                                    .equals(actionType));
                    activity.startActivity(intent);
                    break;

                case CHECKIN:
                    if(purposeMap.containsKey("data")){
                        data = (Map<String, Object>) purposeMap.get("data");
                    }
                    if(!Assert.isNonEmpty(data)) return;

                    Object obj = data.get("eventDetails");
                    if(obj == null) return;
                    // Round-trips the untyped value through JSON to get a typed
                    // FollowUpEventDetails. Missing or expired details open nothing.
                    String strEvent = new Gson().toJson(obj, Object.class);
                    FollowUpEventDetails eventDetails = new Gson().fromJson(strEvent, FollowUpEventDetails.class);
                    if(eventDetails ==  null || eventDetails.isExpired()) return;

                    // The whole data map, not just eventDetails, is passed on as a JSON string.
                    String json = new Gson().toJson(data, Object.class);
                    intent = new Intent(context, FeedbackPopupActivity.class);
                    intent.putExtra("FEEDBACK_NOTIF", json);
                    activity.startActivity(intent);
                    break;
                case CHECKUP:
                    Map<String, Object> payload = (Map<String, Object>) purposeMap.get("data");

                    if(!Assert.isNonEmpty(payload)) return;

                    // Uses the same JSON round-trip to turn the payload map into
                    // CheckupNotificationData, so its event id can be read and passed as a string.
                    String strData = new Gson().toJson(payload, Object.class);

                    CheckupNotificationData checkupNotificationData = new Gson().fromJson(strData, CheckupNotificationData.class);

                    intent = new Intent(context, HealthCheckupActivity.class);

                    intent.putExtra("HEALTH_CHECKUP", String.valueOf(checkupNotificationData.getCheckUpEventId()));

                    activity.startActivity(intent);

                    break;

                case SELFIE:
                    if(purposeMap == null) return;
                    intent = new Intent();
                    // Clear-top is set before the data checks, but the intent is only used if an
                    // eventId is found.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if(!purposeMap.containsKey("data")) return;
                    Map<String, Object> map  = (Map<String, Object>) purposeMap.get("data");
                    if(map != null && map.containsKey("eventId")){
                        // Going through the string form accepts both a numeric and a text id: 42.0
                        // and "42" each become 42.
                        long id = (long)Double.parseDouble(map.get("eventId").toString());
                        intent.putExtra("CONTEST_ID", id);
                        CommunicationHandler.getInstance().navigate("NAV_SELFIE", intent, context);
                    }
                    break;
                case QUIZ:
                case FORM:
                case FEEDBACK:
                case SURVEY:
                case HRA:
                    if(purposeMap.containsKey("data")){
                        data = (Map<String, Object>) purposeMap.get("data");
                    }
                    if(!Assert.isNonEmpty(data)) return;
                    // The casts through double require these values to be Double. An id of 42.0
                    // becomes "42", and an absent id becomes "-1".
                    String surveyId = data.containsKey("surveyid") ? (String)data.get("surveyid") : null;
                    long start = data.containsKey("startDate") ? (long)((double)data.get("startDate")) : -1L;
                    long end = data.containsKey("endDate") ? (long)((double)data.get("endDate")) : -1L;
                    String eventId = String.valueOf(data.containsKey("id") ? (long)((double)data.get("id")) : -1L);
                    long curr = System.currentTimeMillis();
                    // Only open while the current time is inside the event window
                    if(curr >= start && curr <= end) {
                        intent = new Intent();
                        intent.putExtra("ID", surveyId);
                        intent.putExtra("EVENT_ID", eventId);
                        CommunicationHandler.getInstance().navigate("NAV_HRA", intent, context);
                    }
                    break;
                case PROMOTION:
                    if(purposeMap == null) return;
                    // Promotion reads the url from the top of the purpose map, not from "data".
                    String promoUrl = (String) purposeMap.get("url");
                    if(promoUrl == null) return;
                    intent = new Intent(context, PromoDialogActivity.class);
                    intent.putExtra(KEY_PROMO_URL, promoUrl);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    break;
                case GROUPATHON_START:
                case GROUPATHON_END:
                    intent = new Intent(context, GroupathonNotificationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Absent keys leave the name and start-date extras null.
                    String eventName = purposeMap.containsKey("eventname") ? purposeMap.get("eventname").toString() : null;
                    String startDate = purposeMap.containsKey("eventstartdate") ? purposeMap.get("eventstartdate").toString() : null;
                    intent.putExtra("KEY_EVENT_NAME", eventName);
                    intent.putExtra("KEY_EVENT_START_DATE", startDate);
                    // KEY_IS_ENDED is set only for end notifications; for start ones the extra is
                    // absent.
                    if(notification.getSubType() == Notification.NOTIFICATION_SUBTYPE.GROUPATHON_END) {
                        intent.putExtra("KEY_IS_ENDED", true);
                    }
                    // Team details are turned back into a JSON string with JSONAdapter.toJSONSafe.
                    String teamDetails = purposeMap.containsKey("teamdetails") ? JSONAdapter.toJSONSafe(purposeMap.get("teamdetails")) : null;
                    intent.putExtra("KEY_TEAM_DETAILS", teamDetails);
                    activity.startActivity(intent);
                    break;
                case WALKATHON_START:
                case WALKATHON_END:
                    intent = new Intent(context, GroupathonNotificationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    String evName = purposeMap.containsKey("eventname") ? purposeMap.get("eventname").toString() : null;
                    String stDate = purposeMap.containsKey("eventstartdate") ? purposeMap.get("eventstartdate").toString() : null;
                    // Numbers are read as Double and truncated, so 72.9 gives 72. A missing key
                    // gives 0.
                    int pos = purposeMap.containsKey("position") ? ((Double)purposeMap.get("position")).intValue() : 0;
                    int percent = purposeMap.containsKey("percentage") ? ((Double) purposeMap.get("percentage")).intValue() : 0;
                    intent.putExtra("KEY_EVENT_NAME", evName);
                    intent.putExtra("KEY_EVENT_START_DATE", stDate);
                    intent.putExtra("KEY_IS_WALKATHON", true);
                    // Zero or negative values leave these extras out, so the screen sees them as
                    // absent rather than 0.
                    if(pos > 0) {
                        intent.putExtra("KEY_POSITION", pos);
                    }
                    if(percent > 0) {
                        intent.putExtra("KEY_PERCENTAGE", percent);
                    }
                    if(notification.getSubType() == Notification.NOTIFICATION_SUBTYPE.WALKATHON_END) {
                        intent.putExtra("KEY_IS_ENDED", true);
                    }
                    activity.startActivity(intent);
                    break;
                default:
                    break;
            }

    }

    /**
     * Returns the value's toString, so a Double 12.0 comes back as "12.0". Absent keys give the
     * default.
     */
    private static String getProperty(Map<String, Object> data, String property, String defaultValue) {
        return data.containsKey(property) ? data.get(property).toString() : defaultValue;
    }
}
