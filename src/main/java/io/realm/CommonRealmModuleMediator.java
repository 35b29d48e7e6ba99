/*
 * Routes Realm operations for three model classes, FileUploadPersistence, TaskPersistence and
 * DateTimeInfo, to the matching static methods on their proxy classes. Each method first works out
 * a model class, either from its argument or from the object passed in, then compares it against
 * the three classes in a fixed chain and delegates to the first match. A class matching none of
 * them ends in the exception from getMissingProxyClassException. The only shared state is
 * MODEL_CLASSES, built once in the static initializer and never changed afterwards. newInstance
 * also fills an object context from BaseRealm before building a proxy and clears it afterwards, so
 * the call order there matters.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A RealmProxyMediator for the model classes of the common module.
 */
@SuppressWarnings("unchecked")
@io.realm.annotations.RealmModule
class CommonRealmModuleMediator extends RealmProxyMediator {

    /**
     * The three model classes this mediator covers; getModelClasses returns this same set, and the
     * unmodifiable wrapper makes any add or remove by a caller throw
     * UnsupportedOperationException.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // Initial capacity 3 matches the three classes added just below.
        final Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(3);
        modelClasses.add(in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence.class);
        modelClasses.add(in.mpower.getactive.mapp.android.common.data.task.TaskPersistence.class);
        modelClasses.add(in.mpower.getactive.mapp.android.common.date.DateTimeInfo.class);
        // Only the unmodifiable view is published; the mutable modelClasses set stays local to the
        // initializer.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // A fresh map is built on every call, one entry per model class holding that proxy's
        // expected schema, so a caller changing the map does not affect later calls.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(3);
        infoMap.put(in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence.class, io.realm.FileUploadPersistenceRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(in.mpower.getactive.mapp.android.common.data.task.TaskPersistence.class, io.realm.TaskPersistenceRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(in.mpower.getactive.mapp.android.common.date.DateTimeInfo.class, io.realm.DateTimeInfoRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // checkClass runs before the comparison chain, so whatever it enforces applies before any
        // proxy is asked for column info.
        checkClass(clazz);

        if (clazz.equals(in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence.class)) {
            return io.realm.FileUploadPersistenceRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.common.data.task.TaskPersistence.class)) {
            return io.realm.TaskPersistenceRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.common.date.DateTimeInfo.class)) {
            return io.realm.DateTimeInfoRealmProxy.createColumnInfo(schemaInfo);
        }
        // Reached only when clazz equals none of the three model classes.
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public List<String> getFieldNames(Class<? extends RealmModel> clazz) {
        // Same routing as createColumnInfo; the field-name list comes straight from the matching
        // proxy.
        checkClass(clazz);

        if (clazz.equals(in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence.class)) {
            return io.realm.FileUploadPersistenceRealmProxy.getFieldNames();
        } else if (clazz.equals(in.mpower.getactive.mapp.android.common.data.task.TaskPersistence.class)) {
            return io.realm.TaskPersistenceRealmProxy.getFieldNames();
        } else if (clazz.equals(in.mpower.getactive.mapp.android.common.date.DateTimeInfo.class)) {
            return io.realm.DateTimeInfoRealmProxy.getFieldNames();
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        // Same routing again, returning the name each proxy reports for its model class.
        checkClass(clazz);

        if (clazz.equals(in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence.class)) {
            return io.realm.FileUploadPersistenceRealmProxy.getSimpleClassName();
        } else if (clazz.equals(in.mpower.getactive.mapp.android.common.data.task.TaskPersistence.class)) {
            return io.realm.TaskPersistenceRealmProxy.getSimpleClassName();
        } else if (clazz.equals(in.mpower.getactive.mapp.android.common.date.DateTimeInfo.class)) {
            return io.realm.DateTimeInfoRealmProxy.getSimpleClassName();
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The context object is filled below before the proxy is built and is cleared in the
        // finally block whatever happens.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // The realm, row, column info, default-value flag and excluded fields are stored
            // first, so they are already in place when the proxy constructor below runs; a
            // baseRealm that is not a BaseRealm fails this cast with ClassCastException, and the
            // finally block still clears.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // Called after the context is set, so a failing check still leaves it to the finally
            // block to clear.
            checkClass(clazz);

            if (clazz.equals(in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence.class)) {
                return clazz.cast(new io.realm.FileUploadPersistenceRealmProxy());
            } else if (clazz.equals(in.mpower.getactive.mapp.android.common.data.task.TaskPersistence.class)) {
                return clazz.cast(new io.realm.TaskPersistenceRealmProxy());
            } else if (clazz.equals(in.mpower.getactive.mapp.android.common.date.DateTimeInfo.class)) {
                return clazz.cast(new io.realm.DateTimeInfoRealmProxy());
            }
            // Thrown inside the try, so the context is cleared even on this path.
            throw getMissingProxyClassException(clazz);
        } finally {
            // Clearing in finally means the context never keeps this call's realm and row after
            // newInstance returns or throws.
            objectContext.clear();
        }
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        // Returns the shared unmodifiable set, not a copy.
        return MODEL_CLASSES;
    }

    /**
     * The model class comes from the object itself: a RealmObjectProxy instance is a subclass of
     * its model, so its superclass is taken, while a plain model instance gives its own class; for
     * example, a TaskPersistenceRealmProxy object resolves to TaskPersistence.class. No checkClass
     * call is made here, and update and cache are passed through unchanged.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (obj instanceof RealmObjectProxy) ? (Class<E>) obj.getClass().getSuperclass() : (Class<E>) obj.getClass();

        // clazz.cast on the result keeps the return type E that the caller asked for.
        if (clazz.equals(in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence.class)) {
            return clazz.cast(io.realm.FileUploadPersistenceRealmProxy.copyOrUpdate(realm, (in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence) obj, update, cache));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.common.data.task.TaskPersistence.class)) {
            return clazz.cast(io.realm.TaskPersistenceRealmProxy.copyOrUpdate(realm, (in.mpower.getactive.mapp.android.common.data.task.TaskPersistence) obj, update, cache));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.common.date.DateTimeInfo.class)) {
            return clazz.cast(io.realm.DateTimeInfoRealmProxy.copyOrUpdate(realm, (in.mpower.getactive.mapp.android.common.date.DateTimeInfo) obj, update, cache));
        }
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Resolves the model class the same way as copyOrUpdate and hands the object and the caller's
     * cache to the matching proxy's single-object insert.
     */
    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") final Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ? (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

        if (clazz.equals(in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence.class)) {
            io.realm.FileUploadPersistenceRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.common.data.task.TaskPersistence.class)) {
            io.realm.TaskPersistenceRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.common.data.task.TaskPersistence) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.common.date.DateTimeInfo.class)) {
            io.realm.DateTimeInfoRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.common.date.DateTimeInfo) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Routing uses only the first element's class. That element goes through the single-object
     * insert, and the same iterator, now past it, goes to that proxy's iterator insert. For
     * example, with [t1, t2, t3] of TaskPersistence, t1 is inserted alone and the iterator at t2
     * goes to TaskPersistenceRealmProxy. An empty collection does nothing.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        // One iterator serves both calls, so the first element is consumed here and never reaches
        // the bulk call twice.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // A single cache, sized to the collection, is shared by the first-element call and the
        // iterator call, so both work from the same map.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") final Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ? (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

            // The first element is dispatched on its own before the remaining elements are looked
            // at.
            if (clazz.equals(in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence.class)) {
                io.realm.FileUploadPersistenceRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.common.data.task.TaskPersistence.class)) {
                io.realm.TaskPersistenceRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.common.data.task.TaskPersistence) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.common.date.DateTimeInfo.class)) {
                io.realm.DateTimeInfoRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.common.date.DateTimeInfo) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // Skipped for a one-element collection, which is finished after the single insert
            // above.
            if (iterator.hasNext()) {
                // The iterator is cast to the first element's model type; the later elements are
                // not checked here before being handed over.
                if (clazz.equals(in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence.class)) {
                    io.realm.FileUploadPersistenceRealmProxy.insert(realm, (Iterator<? extends in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence>) iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.common.data.task.TaskPersistence.class)) {
                    io.realm.TaskPersistenceRealmProxy.insert(realm, (Iterator<? extends in.mpower.getactive.mapp.android.common.data.task.TaskPersistence>) iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.common.date.DateTimeInfo.class)) {
                    io.realm.DateTimeInfoRealmProxy.insert(realm, (Iterator<? extends in.mpower.getactive.mapp.android.common.date.DateTimeInfo>) iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Same class resolution and routing as the single-object insert, but delegating to each
     * proxy's insertOrUpdate.
     */
    @Override
    public void insertOrUpdate(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") final Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ? (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

        if (clazz.equals(in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence.class)) {
            io.realm.FileUploadPersistenceRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.common.data.task.TaskPersistence.class)) {
            io.realm.TaskPersistenceRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.common.data.task.TaskPersistence) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.common.date.DateTimeInfo.class)) {
            io.realm.DateTimeInfoRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.common.date.DateTimeInfo) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Same first-element routing as the collection insert: the first object goes to the
     * single-object insertOrUpdate and the rest of the iterator to the matching proxy's iterator
     * form, sharing one cache; an empty collection does nothing.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // Sized to the collection and shared by both calls below, as in the collection insert.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") final Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ? (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

            if (clazz.equals(in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence.class)) {
                io.realm.FileUploadPersistenceRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.common.data.task.TaskPersistence.class)) {
                io.realm.TaskPersistenceRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.common.data.task.TaskPersistence) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.common.date.DateTimeInfo.class)) {
                io.realm.DateTimeInfoRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.common.date.DateTimeInfo) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // Only when elements remain after the first; otherwise the method ends after the
            // single call.
            if (iterator.hasNext()) {
                if (clazz.equals(in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence.class)) {
                    io.realm.FileUploadPersistenceRealmProxy.insertOrUpdate(realm, (Iterator<? extends in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence>) iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.common.data.task.TaskPersistence.class)) {
                    io.realm.TaskPersistenceRealmProxy.insertOrUpdate(realm, (Iterator<? extends in.mpower.getactive.mapp.android.common.data.task.TaskPersistence>) iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.common.date.DateTimeInfo.class)) {
                    io.realm.DateTimeInfoRealmProxy.insertOrUpdate(realm, (Iterator<? extends in.mpower.getactive.mapp.android.common.date.DateTimeInfo>) iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // The class is given by the caller here, not taken from an object, so it is checked before
        // routing.
        checkClass(clazz);

        if (clazz.equals(in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence.class)) {
            // The JSON object and update flag pass through unchanged; a JSONException from the
            // proxy reaches the caller.
            return clazz.cast(io.realm.FileUploadPersistenceRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.common.data.task.TaskPersistence.class)) {
            return clazz.cast(io.realm.TaskPersistenceRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.common.date.DateTimeInfo.class)) {
            return clazz.cast(io.realm.DateTimeInfoRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        // As with the JSON object variant, the caller supplies the class and it is checked first.
        checkClass(clazz);

        if (clazz.equals(in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence.class)) {
            // The reader is handed straight to the proxy; an IOException it raises reaches the
            // caller.
            return clazz.cast(io.realm.FileUploadPersistenceRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.common.data.task.TaskPersistence.class)) {
            return clazz.cast(io.realm.TaskPersistenceRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.common.date.DateTimeInfo.class)) {
            return clazz.cast(io.realm.DateTimeInfoRealmProxy.createUsingJsonStream(realm, reader));
        }
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Unlike copyOrUpdate, this always takes the superclass, so it resolves the model class only
     * when realmObject is a proxy instance; a plain model object gives a different class and ends
     * in the missing-proxy exception.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // realmObject is a generated RealmProxy, so its superclass is the model class
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence.class)) {
            // Copying starts at depth 0 and maxDepth bounds how deep it goes; the cache is passed
            // through unchanged to the proxy.
            return clazz.cast(io.realm.FileUploadPersistenceRealmProxy.createDetachedCopy((in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.common.data.task.TaskPersistence.class)) {
            return clazz.cast(io.realm.TaskPersistenceRealmProxy.createDetachedCopy((in.mpower.getactive.mapp.android.common.data.task.TaskPersistence) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.common.date.DateTimeInfo.class)) {
            return clazz.cast(io.realm.DateTimeInfoRealmProxy.createDetachedCopy((in.mpower.getactive.mapp.android.common.date.DateTimeInfo) realmObject, 0, maxDepth, cache));
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public boolean transformerApplied() {
        // Returns true unconditionally.
        return true;
    }
}
