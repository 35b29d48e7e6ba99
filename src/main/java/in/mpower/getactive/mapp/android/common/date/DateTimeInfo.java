/*
 * Stores one persisted Realm record of the last server-time sync: the server time, the device
 * uptime and the boot time at that moment, plus the local wall clock. The fixed primary key "UNIQ"
 * keeps at most one record, which with() creates, get() loads and clear() removes. Changes to a
 * stored record go through startUpdate(), then the setters, then save(). onReboot marks the record
 * as rebooted and republishes it to GADateTime, which reads these values to estimate the current
 * time.
 */
package in.mpower.getactive.mapp.android.common.date;

import android.content.Context;

import in.mpower.getactive.mapp.android.common.data.CommonRealmModule;
import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

@RealmClass
public class DateTimeInfo implements RealmModel {
    @PrimaryKey
    private String id;
    /**
     * Server time in milliseconds as returned at the last sync; -1 when never set.
     */
    private long serverTime;
    /**
     * SystemClock.elapsedRealtime() at the sync, which restarts from zero after a reboot.
     */
    private long upTime;
    private long bootTime;
    private long localTime;
    private boolean timeChangedManually;
    private boolean hasRebooted;

    /**
     * -1 marks the times as unset; a no-argument constructor is what Realm uses to build
     * instances.
     */
    public DateTimeInfo() {
        this.id = null;
        this.serverTime = -1;
        this.upTime = -1;
        this.bootTime = -1;
        this.localTime = -1;
        this.timeChangedManually = false;
        this.hasRebooted = false;
    }

    long getServerTime() {
        return serverTime;
    }

    long getUpTime() {
        return upTime;
    }

    long getBootTime() {
        return bootTime;
    }

    static DateTimeInfo with(long serverTime, long upTime, long bootTime) {
        DateTimeInfo info = new DateTimeInfo();
        // Every record shares this key, so a later save replaces the earlier sync rather than
        // adding a second row.
        info.id = "UNIQ";
        info.serverTime = serverTime;
        info.upTime = upTime;
        info.bootTime = bootTime;
        // Wall-clock time of the sync, used by GADateTime after a reboot when the uptime baseline
        // is no longer valid.
        info.localTime = System.currentTimeMillis();
        return info;
    }

    static DateTimeInfo get() {
        return RealmObjectBase.getByPrimaryKey("UNIQ", DateTimeInfo.class, CommonRealmModule.getRealmConfig());
    }

    /**
     * Called before the setters on a stored record, as onReboot does, so the changes can then be
     * written by save().
     */
    DateTimeInfo startUpdate() {
        RealmObjectBase.startUpdate(this, CommonRealmModule.getRealmConfig());
        return this;
    }

    DateTimeInfo save() {
        RealmObjectBase.save(this, CommonRealmModule.getRealmConfig());
        return this;
    }

    void delete() {
        RealmObjectBase.delete(this, CommonRealmModule.getRealmConfig());
    }

    static void clear() {
        DateTimeInfo info = get();
        if (info != null) {
            info.delete();
        }
    }

    boolean isTimeChangedManually() {
        return timeChangedManually;
    }

    DateTimeInfo setTimeChangedManually(boolean timeChangedManually) {
        this.timeChangedManually = timeChangedManually;
        return this;
    }

    long getLocalTime() {
        return localTime;
    }

    boolean isRebooted() {
        return hasRebooted;
    }

    DateTimeInfo setRebooted(boolean rebooted) {
        this.hasRebooted = rebooted;
        return this;
    }

    public static void onReboot(Context context) {
        DateTimeInfo info = DateTimeInfo.get();

        if (info == null) {
            return;
        }

        info.startUpdate()
                .setRebooted(true)
                .save();

        // Keeps the in-memory copy GADateTime.now() reads in step with the stored record.
        GADateTime.lastDateTimeInfo = info;
    }
}
