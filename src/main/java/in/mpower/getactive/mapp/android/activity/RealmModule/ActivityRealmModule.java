/*
 * Defines the Realm schema for the activity data classes and holds one shared configuration for
 * the "activity.realm" file. Callers open instances with getRealmConfig(), and clearData() empties
 * every object stored under it.
 */
package in.mpower.getactive.mapp.android.activity.RealmModule;

import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData;
import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData;
import in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData;
import in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints;
import in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo;
import in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.annotations.RealmModule;

@RealmModule(classes = {PointsTransactionInfo.class, YearPersistanceData.class, OverallPersistancePoints.class, WidgetPersistanceData.class, CheckInData.class, CheckInCumilativeData.class},library = true)
public class ActivityRealmModule {
    public static final long SCHEMA_VERSION = 1;
    // Built once when the class loads and shared by all callers; deleteRealmIfMigrationNeeded
    // means a schema change that needs a migration wipes the file instead of failing to open.
    private static RealmConfiguration realmConfig = new RealmConfiguration.Builder()
            .name("activity.realm")
            .modules(new ActivityRealmModule())
            .schemaVersion(SCHEMA_VERSION)
            .deleteRealmIfMigrationNeeded()
            .build();

    public static RealmConfiguration getRealmConfig(){
        return realmConfig;
    }

    // Opens the realm, deletes everything in one write transaction and closes it again, so no
    // handle is left open for the caller.
    public static void clearData(){
        Realm realm = Realm.getInstance(ActivityRealmModule.getRealmConfig());
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
    }
}
