// Stand-in for Realm (in-memory store; the real engine's native library can't load on this JVM).
package io.realm;

import java.io.Closeable;

/** Works on the same store as a Realm opened on the same configuration. */
public class DynamicRealm implements Closeable {
    private final Realm realm;

    private DynamicRealm(Realm realm) {
        this.realm = realm;
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        return new DynamicRealm(Realm.getInstance(configuration));
    }

    public RealmSchema getSchema() {
        return realm.getSchema();
    }

    public void deleteAll() {
        realm.deleteAll();
    }

    /** Commits when the transaction returns; anything it throws undoes its writes and is rethrown. */
    public void executeTransaction(Transaction transaction) {
        realm.beginTransaction();
        try {
            transaction.execute(this);
            realm.commitTransaction();
        } catch (Throwable e) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            throw e;
        }
    }

    @Override
    public void close() {
        realm.close();
    }

    public interface Transaction {
        void execute(DynamicRealm realm);
    }
}
