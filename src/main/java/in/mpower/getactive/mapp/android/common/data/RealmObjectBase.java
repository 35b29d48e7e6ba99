/*
 * Static helpers around Realm for reading, saving and deleting model objects under a given
 * RealmConfiguration. Most methods open their own Realm instance and close it in finally, so
 * queries hand back copies made with copyFromRealm that stay usable after the close, or null when
 * nothing matched. Primary-key helpers read the key field name from the schema by the class's
 * simple name and reject classes without one. startUpdate and save form a pair for changing an
 * object already stored in Realm: startUpdate opens a write transaction, the caller edits the
 * object, and save commits it.
 */
package in.mpower.getactive.mapp.android.common.data;

import in.mpower.getactive.mapp.android.common.utils.Assert;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;

import java.util.Collections;
import java.util.List;

public final class RealmObjectBase {
    private RealmObjectBase() {
    }

    /**
     * Returns a detached copy of the first object whose field equals value, or null if none
     * matches.
     */
    public static <T extends RealmModel> T getByField(String fieldName, String value, Class<T> clazz, RealmConfiguration realmConfiguration) {
        Realm realm = getRealmInstance(realmConfiguration);
        try {
            return copyFromRealm(realm,
                    realm.where(clazz).equalTo(fieldName, value).findFirst());
        } finally {
            realm.close();
        }
    }

    /**
     * Works only on objects managed by Realm, returning false otherwise, and deletes through the
     * object's own Realm, which must already be in a write transaction.
     */
    public static boolean delete(RealmModel instance, RealmConfiguration realmConfiguration) {
        if (!RealmObject.isManaged(instance)) {
            return false;
        }

        RealmObject.deleteFromRealm(instance);
        return true;
    }

    /**
     * Begins a write transaction and leaves that instance open; the commit is expected from a
     * later save on the same thread with the same configuration. Unmanaged objects need no
     * transaction and are skipped.
     */
    public static void startUpdate(RealmModel instance, RealmConfiguration realmConfiguration) {
        if (!RealmObject.isManaged(instance)) {
            return;
        }

        Realm realm = getRealmInstance(realmConfiguration);
        realm.beginTransaction();
    }

    public static boolean hasPrimaryKey(RealmModel realmModel, RealmConfiguration realmConfiguration) {
        Realm realm = getRealmInstance(realmConfiguration);
        try {
            // Schema entries are looked up by the model's simple class name.
            RealmObjectSchema objectSchema = realm.getSchema().get(realmModel.getClass().getSimpleName());
            return objectSchema.hasPrimaryKey();
        } finally {
            realm.close();
        }
    }

    /**
     * A managed object is taken to be inside the transaction from startUpdate, which is committed
     * here. An unmanaged one is copied in within a new transaction: upserted by primary key when
     * the class has one, inserted otherwise. A RuntimeException cancels the open transaction and
     * is rethrown.
     */
    public static void save(RealmModel realmModel, RealmConfiguration realmConfiguration) {
        Realm realm = getRealmInstance(realmConfiguration);
        try {
            if (RealmObject.isManaged(realmModel)) {
                realm.commitTransaction();
                realm.close();
                return;
            }

            realm.beginTransaction();
            try {
                if (hasPrimaryKey(realmModel, realmConfiguration)) {
                    realm.copyToRealmOrUpdate(realmModel);
                } else {
                    realm.copyToRealm(realmModel);
                }
                realm.commitTransaction();
            } catch (RuntimeException e) {
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                throw e;
            }
        } finally {
            realm.close();
        }
    }

    /**
     * Throws IllegalArgumentException when the class has no primary key; otherwise returns a
     * detached copy of the matching object or null.
     */
    public static <T extends RealmModel> T getByPrimaryKey(String primaryKeyValue, Class<T> clazz,
                                                           RealmConfiguration realmConfiguration) {
        Realm realm = getRealmInstance(realmConfiguration);
        try {
            RealmObjectSchema objectSchema = realm.getSchema().get(clazz.getSimpleName());
            String primaryKeyField = objectSchema.getPrimaryKey();
            if (primaryKeyField == null) {
                throw new IllegalArgumentException("Class " + clazz.getSimpleName() +
                        " doesnt have a primary key");
            }

            return copyFromRealm(realm,
                    realm.where(clazz).equalTo(primaryKeyField, primaryKeyValue).findFirst());
        } finally {
            realm.close();
        }
    }

    public static <T extends RealmModel> T copyFromRealm(Realm realm, T data) {
        if (data == null) {
            return null;
        }
        return realm.copyFromRealm(data);
    }


    /**
     * Same lookup as the String overload, for numeric primary keys.
     */
    public static <T extends RealmModel> T getByPrimaryKey(Long primaryKeyValue, Class<T> clazz,
                                                           RealmConfiguration realmConfiguration) {
        Realm realm = getRealmInstance(realmConfiguration);
        try {
            RealmObjectSchema objectSchema = realm.getSchema().get(clazz.getSimpleName());
            String primaryKeyField = objectSchema.getPrimaryKey();
            if (primaryKeyField == null) {
                throw new IllegalArgumentException("Class " + clazz.getSimpleName() +
                        " doesnt have a primary key");
            }

            return copyFromRealm(realm,
                    realm.where(clazz).equalTo(primaryKeyField, primaryKeyValue).findFirst());
        } finally {
            realm.close();
        }
    }

    /**
     * Deletes inside a transaction of its own, so it must not be called while one is open on this
     * thread; returns false without starting a transaction when no object has the key.
     */
    public static <T extends RealmModel> boolean deleteByPrimaryKey(String primaryKeyValue, Class<T> clazz,
                                                                    RealmConfiguration realmConfiguration) {
        Realm realm = getRealmInstance(realmConfiguration);
        try {
            RealmObjectSchema objectSchema = realm.getSchema().get(clazz.getSimpleName());
            String primaryKeyField = objectSchema.getPrimaryKey();
            if (primaryKeyField == null) {
                throw new IllegalArgumentException("Class " + clazz.getSimpleName() +
                        " doesnt have a primary key");
            }

            RealmModel realmModel =  realm.where(clazz).equalTo(primaryKeyField, primaryKeyValue).findFirst();

            if (realmModel == null) {
                return false;
            }

            realm.beginTransaction();
            RealmObject.deleteFromRealm(realmModel);
            realm.commitTransaction();
            return true;
        } finally {
            realm.close();
        }
    }

    public static <T extends RealmObject> boolean deleteByPrimaryKey(Long primaryKeyValue, Class<T> clazz,
                                                                     RealmConfiguration realmConfiguration) {
        Realm realm = getRealmInstance(realmConfiguration);
        try {
            RealmObjectSchema objectSchema = realm.getSchema().get(clazz.getSimpleName());
            String primaryKeyField = objectSchema.getPrimaryKey();
            if (primaryKeyField == null) {
                throw new IllegalArgumentException("Class " + clazz.getSimpleName() +
                        " doesnt have a primary key");
            }

            RealmObject realmModel = realm.where(clazz).equalTo(primaryKeyField, primaryKeyValue).findFirst();

            if (realmModel == null) {
                return false;
            }

            realm.beginTransaction();
            RealmObject.deleteFromRealm(realmModel);
            realm.commitTransaction();
            return true;
        } finally {
            realm.close();
        }
    }

    /**
     * Runs the callable on an open Realm that is closed right after, so any managed object it
     * returns is no longer usable; return plain values or copies made with copyFromRealm or
     * copyList.
     */
    public static <T> T executeStatement(RealmCallable<T> callable,
                                         RealmConfiguration realmConfiguration) {
        Realm realm = getRealmInstance(realmConfiguration);
        try {
            return callable.execute(realm);
        } finally {
            realm.close();
        }
    }

    /**
     * Wraps the callable in its own transaction, committed on success and cancelled on a
     * RuntimeException. When this thread's Realm is already in a transaction, the callable joins
     * it and nothing is committed here.
     */
    public static <T> T executeTxn(RealmCallable<T> callable,
                                   RealmConfiguration realmConfiguration) {
        Realm realm = getRealmInstance(realmConfiguration);
        try {
            if (!realm.isInTransaction()) {
                T result;
                realm.beginTransaction();
                try {
                    result = callable.execute(realm);
                    realm.commitTransaction();
                } catch (RuntimeException e) {
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    throw e;
                }
                return result;
            } else {
                return callable.execute(realm);
            }
        } finally {
            realm.close();
        }
    }

    /**
     * Builds an unmanaged RealmList holding the same elements in order.
     */
    public static <T> RealmList<T> toRealmList(List<T> list) {
        RealmList<T> realmList = new RealmList<T>();
        realmList.addAll(list);
        return realmList;
    }

    /**
     * Null or empty input gives an immutable empty list without touching Realm; otherwise detached
     * copies of every result.
     */
    public static <T extends RealmModel> List<T> copyList(List<T> results, Realm realm) {
        if (!Assert.isNonEmpty(results)) {
            return Collections.emptyList();
        }

        return  realm.copyFromRealm(results);
    }

    public static Realm getRealmInstance(RealmConfiguration realmConfiguration) {
        return Realm.getInstance(realmConfiguration);
    }

    public interface RealmCallable<T> {
        T execute(Realm realm);
    }
}
