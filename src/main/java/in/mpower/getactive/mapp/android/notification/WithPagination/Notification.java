/*
 * A notification row stored in the notification Realm and keyed by notificationid. Static helpers
 * save, delete and read rows through RealmObjectBase using the module's configuration. The sender
 * arrives as a list in the ignored from field. save serialises that list into fromString, and
 * getFrom later rebuilds a NotifUser from it by position: email, name, image. The purpose JSON
 * supplies the subtype, while the type and status strings map onto enums, with unparseable values
 * falling back to INFO or NONE.
 */
package in.mpower.getactive.mapp.android.notification.WithPagination;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.notification.NotificationRealmModule;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.List;
import java.util.Map;

public class Notification extends RealmObject {

    /**
     * insertOrUpdate in save replaces any stored row with the same id.
     */
    @PrimaryKey
    private Long notificationid;
    /**
     * Rows whose value is 0 count as unseen in getUnseenNotifications.
     */
    private Long seen;
    private String message;
    private String icon;
    private Long creationdate;
    private String fromString;
    private String status;
    private String type;
    private String purpose;
    /**
     * Not persisted. It reaches storage only as fromString through updateBeforeSave.
     */
    @Ignore
    private List<String> from;


    public Long getNotificationid() {
        return notificationid;
    }


    public void setSeen(Long seen) {
        this.seen = seen;
    }


    public Long getSeen() {
        return seen;
    }

    public String getMessage() {
        return message;
    }


    public String getIcon() {
        return icon;
    }


    public Long getCreationdate() {
        return creationdate;
    }


    public String getFromString() {
        return fromString;
    }


    /**
     * Any status other than ACCEPTED produces the rejected text. For example, ACCEPTED from sender
     * "Ravi" gives "You have accepted buddy request from Ravi".
     */
    void update(NOTIFICATION_STATUS status) {
        this.status = status.toString();
        this.message = String.format(getstatus() == NOTIFICATION_STATUS.ACCEPTED ?
                        "You have accepted buddy request from %s"
                        : "You have rejected buddy request from %s",
                getFrom().name);
    }


    /**
     * fromString is filled on each object first, so the sender survives storage. The whole list is
     * then written in one transaction.
     */
    static void save(List<Notification> notification) {
        for (Notification n : notification) {
            n.updateBeforeSave();
        }
        RealmObjectBase.executeTxn(realm -> {
                    realm.insertOrUpdate(notification);
                    return null;
                },
                NotificationRealmModule.getRealmConfig());
    }


    /**
     * Removes every Notification row. No other classes are in this module.
     */
    static void deleteAll() {
        RealmObjectBase.executeTxn(realm -> {
                    realm.delete(Notification.class);
                    return null;
                },
                NotificationRealmModule.getRealmConfig());
    }

    public static List<Notification> getNotifications() {
        return RealmObjectBase.executeStatement(realm ->
                        RealmObjectBase.copyList(realm.where(Notification.class).findAll(), realm),
                NotificationRealmModule.getRealmConfig());
    }

    public static List<Notification> getUnseenNotifications() {
        return RealmObjectBase.executeStatement(
                realm -> RealmObjectBase.copyList(
                        realm.where(Notification.class).equalTo("seen", 0)
                                .findAll(),
                        realm),
                NotificationRealmModule.getRealmConfig());
    }

    Map<String, Object> getPurpose() {
        return (Map<String, Object>) JSONAdapter.toObjectSafe(purpose, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    /**
     * Matching ignores case, so "accepted" maps to ACCEPTED. Null or unknown text gives NONE.
     */
    NOTIFICATION_STATUS getstatus() {
        if (status == null) {
            return NOTIFICATION_STATUS.NONE;
        }

        try {
            return NOTIFICATION_STATUS.valueOf(status.toUpperCase());
        } catch (Exception no) {
            return NOTIFICATION_STATUS.NONE;
        }
    }

    private void updateBeforeSave() {
        // Objects without a from list keep whatever fromString they already hold.
        if (this.from == null) {
            return;
        }

        fromString = JSONAdapter.toJSONString(from);
    }

    /**
     * An explicit icon wins. Otherwise the sender's image is used, which is null when fromString
     * has fewer than three entries.
     */
    String getIconUrl() {
        if (icon != null) {
            return icon;
        }
        NotifUser notifUser = getFrom();
        if (notifUser != null) {
            return notifUser.getImageUrl();
        }

        return null;
    }

    /**
     * Reads "subtype" from the purpose JSON, ignoring case. For example, {"subtype":"badge"} gives
     * BADGE, and a missing or unknown subtype gives NONE.
     */
    public NOTIFICATION_SUBTYPE getSubType() {
        Map<String, Object> purpose = getPurpose();
        if (!Assert.isNonEmpty(purpose)) {
            return NOTIFICATION_SUBTYPE.NONE;
        }
        String subType = (String) purpose.get(
                "subtype");
        if (subType == null) {
            return NOTIFICATION_SUBTYPE.NONE;
        }
        try {
            return NOTIFICATION_SUBTYPE.valueOf(
                    subType.toUpperCase());

        } catch (Exception e) {
            return NOTIFICATION_SUBTYPE.NONE;
        }

    }



    /**
     * Unlike status and subtype, the match is case-sensitive. "reward" therefore returns INFO, as
     * do a null or unknown type.
     */
    public NOTIFICATION_TYPE getType() {
        try {
            return NOTIFICATION_TYPE.valueOf(type);
        } catch (Exception no) {
            // Unknown or missing type falls back to INFO
        }

        return NOTIFICATION_TYPE.INFO;
    }

    private List<String> getFromList() {
        return (List<String>) JSONAdapter.toObjectSafe(fromString,
                new TypeToken<List<String>>() {
                }.getType());
    }

    public NotifUser getFrom() {
        NotifUser notifUser = new NotifUser();
        List<String> fromArray = getFromList();
        if (fromArray == null) {
            return notifUser;
        }
        if (fromArray.size() > 0) {
            notifUser.setEmailId( fromArray.get(0));
        }
        if (fromArray.size() > 1) {
            notifUser.setName( fromArray.get(1));
        }
        if (fromArray.size() > 2) {
            notifUser.setImageUrl( fromArray.get( 2));
        }
        return notifUser;

    }

    /**
     * getSubType compares these names against the uppercased purpose subtype.
     */
    public enum NOTIFICATION_SUBTYPE {
        PROMOTION,
        SELFIE,
        BADGE,
        GROUPATHON_START,
        GROUPATHON_END,
        WALKATHON_START,
        WALKATHON_END,
        FEED,
        CHECKIN,
        CHECKUP,
        QUIZ,
        HRA,
        SURVEY,
        FORM,
        FEEDBACK,
        BUDDYINVITE,
        TREK_INDIVIDUAL,
        NONE
    }

    enum NOTIFICATION_TYPE {
        INFO,
        PROMOTION,
        REWARD,
        INVITATION
    }

    enum NOTIFICATION_STATUS {
        NONE,
        ACCEPTED,
        REJECTED,
        CREATED,
    }

    public class NotifUser {
        String emailId, imageUrl, name;

        public void setEmailId(String emailId) {
            this.emailId = emailId;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getEmailId() {
            return emailId;
        }
    }
}
