/*
 * Declares the Realm schema for the events library and one shared configuration for the
 * "data.events" file. Run-tracking, location, checkup and route classes are stored there, and
 * other event code opens that Realm through getRealmConfig. clearData deletes every object in the
 * file inside a single write transaction. Because deleteRealmIfMigrationNeeded is set, a schema
 * mismatch deletes and recreates the file instead of migrating it, which loses the stored data.
 */
package in.mpower.getactive.mapp.android.events;

import in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse;
import in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation;
import in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo;
import in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance;
import in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus;
import in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus;
import in.mpower.getactive.mapp.android.events.runriot.model.UserState;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.annotations.RealmModule;

/**
 * Only the listed classes belong to this Realm; library = true marks it as a library module, which
 * has to name its classes explicitly.
 */
@RealmModule(classes={GPSLocationInfo.class, ServerCommunicationStatus.class, RunEventPersistance.class
        , ServerUserRunStatus.class, UserState.class, DownloadedLocation.class, CheckUpEventResponse.class,
        RouteDirectionPersistance.class
}, library = true)
public class EventsRealmModule {

    // Raise this when the listed classes change; with deleteRealmIfMigrationNeeded, the existing
    // file is then discarded rather than migrated.
    public static final long SCHEMA_VERSION = 1;
    private static RealmConfiguration realmConfig = new RealmConfiguration.Builder()
            .name("data.events")
            .modules(new EventsRealmModule())
            .schemaVersion(SCHEMA_VERSION)
            .deleteRealmIfMigrationNeeded()
            .build();

    public static RealmConfiguration getRealmConfig(){
        return realmConfig;
    }

    public static void clearData(){
        // deleteAll is a write, so it must run inside a transaction, and the instance is closed
        // afterwards to release it.
        Realm realm = Realm.getInstance(getRealmConfig());
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
    }

}
