/*
 * Stores the time of the last exchange with the server as Realm records, one per direction, each
 * keyed by a fixed string id. Callers build a record with the push or pull factory, set
 * lastCommunicated and save it. get and delete choose the same fixed key from the RequestType, so
 * a record saved from getServerPushInstance is found again by get(PUSH).
 */
package in.mpower.getactive.mapp.android.events.runriot.model;

import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.events.EventsRealmModule;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import lombok.Getter;
import lombok.Setter;

@RealmClass
@Getter
@Setter
public class ServerCommunicationStatus implements RealmModel {

    private static final String UNIQ_ID_PUSH_TO_SERVER = "UNIQ_PUSH";
    private static final String UNIQ_ID_PULL_FROM_SERVER = "UNIQ_PULL";

    @PrimaryKey
    private String id;

    /**
     * -1 marks a record whose exchange time has not been set yet; any value set before save
     * replaces it.
     */
    private long lastCommunicated = -1;
    public enum RequestType {
        PUSH,PULL
    }

    /**
     * Public no-argument constructor, as Realm requires for model classes; it leaves id null.
     */
    public ServerCommunicationStatus() {
    }

    private ServerCommunicationStatus(String id) {
        this.id = id;
    }

    public static ServerCommunicationStatus getServerPushInstance () {
        return new ServerCommunicationStatus(UNIQ_ID_PUSH_TO_SERVER);
    }

    public static ServerCommunicationStatus getServerPullInstance () {
        return new ServerCommunicationStatus(UNIQ_ID_PULL_FROM_SERVER);
    }

    public void save () {
        RealmObjectBase.save(this, EventsRealmModule.getRealmConfig());
    }

    public static ServerCommunicationStatus get (RequestType requestType) {
        // Every type other than PUSH, which means PULL, maps to the pull key; a null requestType
        // throws NullPointerException from equals.
        String uniqId = requestType.equals(RequestType.PUSH) ? UNIQ_ID_PUSH_TO_SERVER : UNIQ_ID_PULL_FROM_SERVER;
        return RealmObjectBase.getByPrimaryKey(uniqId, ServerCommunicationStatus.class, EventsRealmModule.getRealmConfig());
    }

    public static boolean delete (RequestType requestType) {
        String uniqId = requestType.equals(RequestType.PUSH) ? UNIQ_ID_PUSH_TO_SERVER : UNIQ_ID_PULL_FROM_SERVER;
        return RealmObjectBase.deleteByPrimaryKey(uniqId, ServerCommunicationStatus.class, EventsRealmModule.getRealmConfig());
    }
}
