/*
 * Realm-stored copy of a GroupRunEventDetails, keyed by event id. The run level map is not kept as
 * a map field: save serialises it to a JSON string with JSONAdapter, and get parses it back while
 * rebuilding a GroupRunEventDetails from the stored row. The two private converters copy the same
 * six fields in each direction, so a field added to one class must be added to both converters.
 */
package in.mpower.getactive.mapp.android.events.runriot.model;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.events.EventsRealmModule;
import in.mpower.getactive.mapp.android.events.data.RunRiotData;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.util.Map;

@RealmClass
public class RunEventPersistance implements RealmModel {

    /**
     * The event id is the primary key, so get looks a row up by it directly.
     */
    @PrimaryKey
    private String      id;
    private Long        start, end, serverTime;
    /**
     * runLevelString holds the JSON form of GroupRunEventDetails.runLevelMap.
     */
    private String      desc, runLevelString;

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRunLevelString(String runLevelString) {
        this.runLevelString = runLevelString;
    }

    public void setServerTime(Long serverTime) {
        this.serverTime = serverTime;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    /**
     * Realm requires a public no-argument constructor for model classes.
     */
    public RunEventPersistance() { }

    public String getId() {
        return id;
    }

    public Long getStart() {
        return start;
    }

    public Long getEnd() {
        return end;
    }

    public String getDesc() {
        return desc;
    }

    public Long getServerTime() {
        return serverTime;
    }

    public String getRunLevelString() {
        return runLevelString;
    }

    /**
     * Returns null when no row has this id; otherwise converts the stored row into a new
     * GroupRunEventDetails.
     */
    public static GroupRunEventDetails get(String eventId) {
        RunEventPersistance eventPersistance = RealmObjectBase.getByPrimaryKey(eventId, RunEventPersistance.class, EventsRealmModule.getRealmConfig());
        if (eventPersistance == null) return null;
        return toRunEventDetails(eventPersistance);
    }

    /**
     * Builds a fresh persistence object from the details and passes it to RealmObjectBase.save.
     */
    public static void save(GroupRunEventDetails details) {
        RealmObjectBase.save(toRunEventPersistance(details), EventsRealmModule.getRealmConfig());
    }

    private static GroupRunEventDetails toRunEventDetails(RunEventPersistance instance) {
        GroupRunEventDetails details = new GroupRunEventDetails();
        details.setId(instance.getId());
        details.setStart(instance.getStart());
        details.setEnd(instance.getEnd());
        details.setDesc(instance.getDesc());
        details.setServerTime(instance.getServerTime());
        details.setRunLevelMap(stringToMap(instance.getRunLevelString()));
        return details;
    }

    private static RunEventPersistance toRunEventPersistance(GroupRunEventDetails details) {
        RunEventPersistance instance = new RunEventPersistance();
        instance.setId(details.getId());
        instance.setStart(details.getStart());
        instance.setEnd(details.getEnd());
        instance.setDesc(details.getDesc());
        instance.setServerTime(details.getServerTime());
        instance.setRunLevelString(mapToString(details.getRunLevelMap()));
        return instance;
    }

    private static String mapToString(Map<String, RunRiotData.RunLevel> runLevelMap) {
        try {
            // A DataAdapterException is logged and rethrown as an unchecked RuntimeException, so
            // save fails rather than storing a row without levels.
            return JSONAdapter.toJSON((Object) runLevelMap);
        } catch (DataAdapterException e) {
            GALogger.e("RUNRIOT", "Error while map to string ");
            throw new RuntimeException(e);
        }
    }

    private static Map<String, RunRiotData.RunLevel> stringToMap(String runLevelString) {
        try {
            // The anonymous TypeToken subclass passes the full generic type Map<String, RunLevel>
            // to JSONAdapter, which a plain class literal cannot express. The cast to the map type
            // is unchecked.
            return (Map<String, RunRiotData.RunLevel>) JSONAdapter.toObject(runLevelString, (new TypeToken<Map<String, RunRiotData.RunLevel>>() {}).getType());
        } catch (DataAdapterException e) {
            // Parse failures are also logged and rethrown unchecked, so get throws instead of
            // returning details without a map.
            GALogger.e("RUNRIOT", "Error while map to string ");
            throw new RuntimeException(e);
        }
    }
}
