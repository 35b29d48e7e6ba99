/*
 * Stores the widget data in Realm as one record per logged-in user, keyed by user id, with each
 * part kept as a JSON string. Writers call getOrCreate, set parts through the chained setters and
 * then save; readers call get or getData, and the typed getters parse the JSON back. The feed
 * unread part is written only through updateFeedUnreadCount, so a full save leaves the stored feed
 * count as it was.
 */
package in.mpower.getactive.mapp.android.activity.device.Notification;

import android.support.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.activity.RealmModule.ActivityRealmModule;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WidgetPersistanceData extends RealmObject {
    /**
     * The user id is the primary key, so each user has at most one record.
     */
    @PrimaryKey
    private String userId;

    private String stepsMapString;
    private String lbDataString;
    private String eventsString;
    private String feedUnreadDataString;

    /**
     * Looks up the current user's record; getData treats a null result as no stored data.
     */
    public static WidgetPersistanceData get() {
        return RealmObjectBase.getByPrimaryKey(AuthManager.getInstance().getCurrentLoggedInUser(),
                WidgetPersistanceData.class, ActivityRealmModule.getRealmConfig());
    }

    /**
     * An object built here is not in Realm until save is called on it.
     */
    public static WidgetPersistanceData getOrCreate() {
        String userId = AuthManager.getInstance().getCurrentLoggedInUser();
        WidgetPersistanceData data = RealmObjectBase.getByPrimaryKey(userId, WidgetPersistanceData.class,
                ActivityRealmModule.getRealmConfig());

        if (data == null) {
            data = new WidgetPersistanceData(userId);
        }
        return data;
    }

    /**
     * Overwrites the steps, leaderboard and events parts; the feed unread part keeps its last
     * stored value.
     */
    public static void save(WidgetData widgetData) {
        getOrCreate()
                .setWidgetData(widgetData)
                .save();
    }

    /**
     * Rewrites only the feed unread part and keeps the other stored parts.
     */
    public static void updateFeedUnreadCount(FeedUnreadData countObj) {
        getOrCreate().setFeedUnreadData(countObj)
                .save();
    }

    public static WidgetData getData() {
        WidgetPersistanceData dbData = WidgetPersistanceData.get();
        if (dbData == null)
            return null;

        return WidgetData.from(dbData);
    }

    /**
     * Public no-argument constructor, which Realm needs to create objects itself.
     */
    public WidgetPersistanceData() {
    }

    private WidgetPersistanceData(String userId) {
        this.userId = userId;
    }

    public void save() {
        RealmObjectBase.save(this, ActivityRealmModule.getRealmConfig());
    }

    public WidgetPersistanceData setWidgetData(@NonNull WidgetData widgetData) {
        stepsMapString = JSONAdapter.toJSONSafe(widgetData.getDaySteps());
        lbDataString = JSONAdapter.toJSONSafe(widgetData.getLbData());
        eventsString = JSONAdapter.toJSONSafe(widgetData.getEvents());
        return this;
    }

    public WidgetPersistanceData setFeedUnreadData(@NonNull FeedUnreadData feedUnreadData) {
        feedUnreadDataString = JSONAdapter.toJSONSafe(feedUnreadData);

        return this;
    }

    public LBData getLBData() {
        return JSONAdapter.toObjectSafe(lbDataString, LBData.class);
    }

    public FeedUnreadData getFeedUnreadData() {
        return JSONAdapter.toObjectSafe(feedUnreadDataString, FeedUnreadData.class);
    }

    @NonNull
    public List<EngagementInfo> getEventList() {
        // The anonymous TypeToken subclass keeps the generic element type, so the JSON array is
        // parsed into EngagementInfo objects rather than untyped maps.
        List<EngagementInfo> eventsInfoList =
                JSONAdapter.toObjectSafe(eventsString, new TypeToken<List<EngagementInfo>>() {
                }.getType());

        // An absent or unparsable string gives an empty list, so callers never receive null.
        return (eventsInfoList == null) ? Collections.<EngagementInfo>emptyList() : eventsInfoList;
    }

    @NonNull
    public Map<Long, Long> getDaySteps() {
        // JSON object keys are text, so the type token tells the parser to turn both keys and
        // values back into Long.
        Map<Long, Long> daySteps = JSONAdapter.toObjectSafe(stepsMapString, new TypeToken<Map<Long, Long>>() {
        }.getType());

        return (daySteps == null) ? Collections.<Long, Long>emptyMap() : daySteps;
    }

}
