/*
 * Stores, per route ID, a route's direction path as a JSON string and an image as bytes in Realm,
 * with routeId as the primary key. Each static save overload first looks up any existing record,
 * changes only one field and stores it, so a route's path and image share one record.
 * getTrekPathFor and getImageBytesFor load that record and convert its contents back, returning
 * null when nothing is stored.
 */
package in.mpower.getactive.mapp.android.events.data;

import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.events.EventsRealmModule;
import in.mpower.getactive.mapp.android.events.TrekPath;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RouteDirectionPersistance extends RealmObject {

    @PrimaryKey
    private long routeId;
    private String directionJson;
    private byte[] imageBytes;

    public void setRouteId(long routeId) {
        this.routeId = routeId;
    }

    public void setImageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    private TrekPath getTrekPath() {
        // A record saved only with an image has no JSON yet, so null is returned without parsing.
        return directionJson == null ? null : JSONAdapter.toObjectSafe(directionJson, TrekPath.class);
    }

    private void setDirectionJson(TrekPath directionJson) {
        this.directionJson = JSONAdapter.toJSONString(directionJson);
    }

    private byte[] getImageBytes() {
        // An empty array is treated the same as no image, so callers only ever see null or at
        // least one byte.
        return imageBytes == null  || imageBytes.length <= 0 ? null : imageBytes;
    }

    private void save() {
        RealmObjectBase.save(this, EventsRealmModule.getRealmConfig());
    }

    /**
     * Reuses the record found under routeId and changes only directionJson, leaving any stored
     * image as it was. A new record gets its key before its first save.
     */
    public static void save(TrekPath trekPath, long routeId) {
        RouteDirectionPersistance persistance = get(routeId);
        if (persistance == null) {
            persistance = new RouteDirectionPersistance();
            persistance.setRouteId(routeId);
        }

        persistance.setDirectionJson(trekPath);
        persistance.save();
    }

    public static void save(byte[] img, long routeId) {
        RouteDirectionPersistance persistance = get(routeId);
        if (persistance == null) {
            persistance = new RouteDirectionPersistance();
            persistance.setRouteId(routeId);
        }
        persistance.setImageBytes(img);
        persistance.save();
    }

    public static RouteDirectionPersistance get(long routeId) {
        return RealmObjectBase.getByPrimaryKey(routeId, RouteDirectionPersistance.class, EventsRealmModule.getRealmConfig());
    }

    public static TrekPath getTrekPathFor(long routeId) {
        RouteDirectionPersistance persistance = get(routeId);
        return persistance == null ? null : persistance.getTrekPath();
    }

    public static byte[] getImageBytesFor(long routeId) {
        RouteDirectionPersistance persistance = get(routeId);
        return persistance == null ? null : persistance.getImageBytes();
    }
}
