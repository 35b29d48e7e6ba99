/*
 * Persists, in the events Realm, a record linking a run id to the id of the simulation point set
 * downloaded for it. Every instance gets the same fixed primary key in its constructor, so get and
 * delete always address that one key and only one such row can exist. The simulated location
 * manager reads it to replay the same points when the same run starts again.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.sim;

import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.events.EventsRealmModule;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

@RealmClass
public class DownloadedLocation implements RealmModel {

    private static final String PK = "_PK_";

    @PrimaryKey
    private String id;

    private String runID;
    private String downloadID;

    public DownloadedLocation() {
        super();
        id = PK;
    }

    public void setDownloadID(String downloadID) {
        this.downloadID = downloadID;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRunID(String runID) {
        this.runID = runID;
    }

    public String getId() {
        return id;
    }

    public String getRunID() {
        return runID;
    }

    public String getDownloadID() {
        return downloadID;
    }

    public static DownloadedLocation get() {
        return RealmObjectBase.getByPrimaryKey(PK, DownloadedLocation.class, EventsRealmModule.getRealmConfig());
    }

    public void save() {
        RealmObjectBase.save(this, EventsRealmModule.getRealmConfig());
    }

    public static boolean delete() {
        return RealmObjectBase.deleteByPrimaryKey(PK, DownloadedLocation.class, EventsRealmModule.getRealmConfig());
    }

    /**
     * Returns an unsaved object; call save to persist it under the shared key.
     */
    public static DownloadedLocation create(String runId, String downloadId) {
        DownloadedLocation loc = new DownloadedLocation();
        loc.setRunID(runId);
        loc.setDownloadID(downloadId);
        return loc;
    }
}
