/*
 * Stores one follow-up event in Realm under its string id, along with its type name, its scheduled
 * and expiry time strings, its config and a free-form payload. The payload is kept in memory in
 * the Realm-ignored data field and is persisted only as JSON in dataString. save() serializes the
 * payload before it writes, and getData() parses that JSON back. The static get and delete
 * methods, like save, go through RealmObjectBase with the common Realm config. isExpired() parses
 * expiredAt and compares it with the current clock.
 */
package in.mpower.getactive.mapp.android.common.followUpEvent;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.CommonDataRealmModule;
import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FollowUpEventDetails extends RealmObject {

    /**
     * Unique ID of Follow Up Event
     */
    @PrimaryKey
    private String id;
    private String eventType;
    private String scheduledAt;
    private String expiredAt;
    private String config;
    private String dataString;
    /**
     * Realm skips this field, so a payload set here is lost unless save() or getDataString() first
     * copies it into dataString.
     */
    @Ignore
    private Object data;

    public FollowUpEventDetails() {
    }

    public String getId() {
        return id;
    }

    public String getScheduledAt() {
        return scheduledAt;
    }

    public String getExpiredAt() {
        return expiredAt;
    }

    public String getConfig() {
        return config;
    }

    /**
     * valueOf throws for a null string and for a name that is not a constant, and both cases fall
     * back to NONE.
     */
    FollowupEventType getEventType() {
        try {
            return FollowupEventType.valueOf(eventType);
        } catch (Exception e) {
            return FollowupEventType.NONE;
        }
    }

    public void save() {
        if (data != null) {
            dataString = new Gson().toJson(data, Object.class);
        }
        RealmObjectBase.save(this, CommonDataRealmModule.getRealmConfig());
    }

    public String getDataString() {
        if (dataString == null && data != null) {
            this.dataString = new Gson().toJson(data, Object.class);
        }
        return dataString;
    }

    /**
     * Parses dataString on every call and never reads the data field, so before save() or
     * getDataString() it returns null even when data is set; Gson parses JSON objects into maps
     * and numbers into Double.
     */
    public Object getData() {
        if (dataString == null) {
            return null;
        }
        return new Gson().fromJson(dataString, Object.class);
    }

    private Date getParsedDate() {
        if (expiredAt == null) {
            return null;
        }
        // The pattern has no zone, so the time is read in the device's default zone; parse(String)
        // stops when the pattern is used up, so trailing fractional seconds or an offset are
        // ignored.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        try {
            return format.parse(expiredAt);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A missing or unparsable expiredAt counts as not expired, and an expiry exactly equal to now
     * is also not expired.
     */
    public Boolean isExpired() {
        final Date date = getParsedDate();
        if (date == null) {
            return false;
        }
        if (date.getTime() < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    public static List<FollowUpEventDetails> get(FollowupEventType followupEventType) {
        return RealmObjectBase.executeTxn(realm -> {
            // Compares against the enum's name, so only rows whose stored eventType is exactly
            // "NONE" match a NONE query, not rows whose type is unrecognised.
            final RealmResults<FollowUpEventDetails> results = realm.where(FollowUpEventDetails.class).beginGroup()
                    .equalTo("eventType", followupEventType.toString()).endGroup().findAll();
            return RealmObjectBase.copyList(results, realm);
        }, CommonDataRealmModule.getRealmConfig());
    }


    public static FollowUpEventDetails get(String id) {
        return RealmObjectBase.getByPrimaryKey(id, FollowUpEventDetails.class, CommonDataRealmModule.getRealmConfig());
    }

    public static void delete(String id) {
        RealmObjectBase.deleteByPrimaryKey(id, FollowUpEventDetails.class, CommonDataRealmModule.getRealmConfig());
    }
}
