// Stand-in for Realm (in-memory store; the real engine's native library can't load on this JVM).
package io.realm;

/** Managed means stored in a Realm; deleting one needs that store's write transaction on this thread. */
public abstract class RealmObject implements RealmModel {

    public final void deleteFromRealm() {
        deleteFromRealm(this);
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        synchronized (Realm.LOCK) {
            Realm.Store store = Realm.MANAGED.get(object);
            if (store == null) {
                throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
            }
            store.checkWrite();
            store.remove(object);
        }
    }

    public static <E extends RealmModel> boolean isManaged(E object) {
        synchronized (Realm.LOCK) {
            return Realm.MANAGED.containsKey(object);
        }
    }
}
