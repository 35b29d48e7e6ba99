/*
 * Stores one user's run progress per event in Realm, keyed by eventId and with runId indexed for
 * lookup. The static finders return detached copies made with copyFromRealm, so edits only persist
 * after save(). The status is kept as the enum's name string and converted on read and write. The
 * display helpers divide raw distance by UnitSystemUtils' conversion value, and the reset methods
 * clear progress fields before saving.
 */
package in.mpower.getactive.mapp.android.events.runriot.model;

import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.events.EventsRealmModule;
import in.mpower.getactive.mapp.android.events.runriot.RunriotUtils;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.math.RoundingMode;
import java.text.DecimalFormat;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
@RealmClass
public class UserState extends RealmObject {
    @PrimaryKey
    private String eventId;
    @Index
    private String runId;
    private double distCovered;
    private long duration;
    private Integer eventDistance;
    private Long runStartTime;
    private String status;


    public static UserState getUserState(final String runId) {
        // runId is indexed but not unique, so the first matching row is returned.
        return RealmObjectBase.executeStatement(realm -> RealmObjectBase.copyFromRealm(realm, realm.where(UserState.class).equalTo("runId", runId).findFirst()), EventsRealmModule.getRealmConfig());
    }

    public static UserState getUserStateFromEventId(String eventId) {
        return RealmObjectBase.executeStatement(realm -> RealmObjectBase.copyFromRealm(realm, realm.where(UserState.class).equalTo("eventId", eventId).findFirst()), EventsRealmModule.getRealmConfig());
    }

    public UserState save() {
        RealmObjectBase.save(this, EventsRealmModule.getRealmConfig());
        return this;
    }

    public RunStatus getStatus() {
        // valueOf throws IllegalArgumentException if the stored string is not a RunStatus constant
        // name.
        return status == null ? null : RunStatus.valueOf(status);
    }

    public UserState setStatus(RunStatus mStatus) {
        // A null status throws NullPointerException here. The method returns this so calls can be
        // chained before save().
        status = mStatus.name();
        return this;
    }

    public String getDistance(double dist) {
        String distanceStr;
        double tempDist = dist / UnitSystemUtils.getConversationValue();
        DecimalFormat decimalFormat = new DecimalFormat(
                "###,###,##0.00");
        decimalFormat.setRoundingMode(RoundingMode.DOWN);
        // If the conversion value were 1000, then 3000 would print "3.0" and 2500 would print
        // "2.50", truncating rather than rounding.
        distanceStr = (dist % UnitSystemUtils.getConversationValue() == 0) ? Double
                .toString(tempDist) : decimalFormat.format(tempDist);
        return distanceStr;
    }

    public int getProgress() {
        return RunriotUtils.getProgress(getStatus(), getDistCovered(), getEventDistance());
    }

    public String getAvgSpeed() {
        // Returns "0" rather than "NA", for both distances under 50 and a zero duration.
        String speedStr = "0";
        if (getDistCovered() < 50.0) return speedStr;
        DecimalFormat loginFormatter = new DecimalFormat(
                "###,###,##0.0");
        if (getDuration() > 0) {
            // Avg speed in distance units per hour, duration in millis
            double avgspeed = calculateAvgSpeed();
            speedStr = loginFormatter.format(avgspeed);
        }
        return speedStr;
    }

    private double calculateAvgSpeed() {
        // Same formula as the distance over conversion value per hour, so 5000 in 1,800,000 ms
        // with a value of 1000 gives 10.0.
        return getDistCovered() / UnitSystemUtils.getConversationValue() / ((double) getDuration() / (1000 * 60 * 60));
    }

    public String getPace() {
        if (getDistCovered() < 50.0) return "00' 00\"";

        // Pace is seconds per distance unit. For example, 1,500,000 ms over 5000 with a value of
        // 1000 gives 1500 / 5 = 300 seconds, shown as "5' 0\"".
        double timeElapsedInSecs = (double) getDuration() / 1000;
        Double distCoveredInKms = (getDistCovered() / UnitSystemUtils.getConversationValue());
        // Pace = totalTt(in millis)/1000 / distCovered in KM
        Double totalTime = timeElapsedInSecs / distCoveredInKms;
        int mins = 0;
        int secs = 0;
        String pace = "00' 00\"";
        if (totalTime > 0) {

            // Seconds are not zero-padded, so 65 seconds reads "1' 5\"".
            secs = ((totalTime.intValue()) % 60);
            mins = ((totalTime.intValue()) / 60);
            pace = mins + "' " + secs + "\"";
        }
        return pace;
    }

    public static void resetAllDataExceptStatus(String eventId) {
        // Loads by eventId, clears run progress, keeps the status, and persists.
        UserState userState = getUserStateFromEventId(eventId);
        // No stored record means there is nothing to reset.
        if (userState == null) return;
        userState.setRunId(null);
        userState.setEventDistance(null);
        userState.setDistCovered(0);
        userState.setDuration(0);
        userState.setRunStartTime(null);
        userState.save();
    }

    public void resetAllData() {
        // These resets should match resetAllDataExceptStatus field for field, and reset the status
        // too.
        setRunId(null);
        setEventDistance(null);
        setDistCovered(0);
        setDuration(0);
        setRunStartTime(null);
        // Persists this instance with NOT_REGISTERED, the one field resetAllDataExceptStatus
        // leaves alone.
        setStatus(RunStatus.NOT_REGISTERED);
        save();
    }

    public static void deleteAll(final String eventId) {
        RealmObjectBase.executeTxn(realm -> {
            // eventId is the primary key, so at most one row is deleted, inside a transaction.
            realm.where(UserState.class).equalTo("eventId", eventId).findAll().deleteAllFromRealm();
            return null;
        }, EventsRealmModule.getRealmConfig());
    }
}
