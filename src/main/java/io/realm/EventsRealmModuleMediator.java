/*
 * Routes Realm schema and persistence requests for eight model classes to each class's proxy type.
 * Each method either takes a model Class or derives one from an object. It compares that class by
 * equals against the eight classes in one fixed order and forwards its arguments to the matching
 * static proxy method. An unmatched class ends in the exception built by
 * getMissingProxyClassException. Shared state is the unmodifiable MODEL_CLASSES set, built once
 * when the class loads; newInstance also fills and clears BaseRealm's object context around
 * building a proxy. A model class added to the set must also go into the schema map and into every
 * dispatch chain below, or calls for it fall through to that exception.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.annotations.RealmModule;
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
 * Inherits checkClass and getMissingProxyClassException from RealmProxyMediator and uses both
 * throughout. It keeps no instance fields, so one instance can serve any number of calls.
 */
@RealmModule
class EventsRealmModuleMediator extends RealmProxyMediator {

    /**
     * Fixed membership of this module: the eight model classes whose proxies the dispatch chains
     * below can reach. getModelClasses hands out this exact set.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // Built in a local set first so the field is only ever assigned the read-only wrapper. A
        // HashSet keeps no order, so the order of the adds below has no effect on lookups.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(8);
        modelClasses.add(in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance.class);
        modelClasses.add(in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation.class);
        modelClasses.add(in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance.class);
        modelClasses.add(in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus.class);
        modelClasses.add(in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo.class);
        modelClasses.add(in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse.class);
        modelClasses.add(in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus.class);
        modelClasses.add(in.mpower.getactive.mapp.android.events.runriot.model.UserState.class);
        // Only the local variable held the writable set, and it goes out of scope here, so the
        // published set cannot change after class initialization; an add or remove through it
        // throws UnsupportedOperationException.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Builds the schema each model class is expected to have, keyed by the same eight classes as
     * MODEL_CLASSES, by asking each proxy for its expected object schema info.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // A new map is built on every call rather than cached, so a caller that changes the
        // returned map does not affect later calls.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(8);
        infoMap.put(in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance.class, io.realm.RouteDirectionPersistanceRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation.class, io.realm.DownloadedLocationRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance.class, io.realm.RunEventPersistanceRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus.class, io.realm.ServerCommunicationStatusRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo.class, io.realm.GPSLocationInfoRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse.class, io.realm.CheckUpEventResponseRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus.class, io.realm.ServerUserRunStatusRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(in.mpower.getactive.mapp.android.events.runriot.model.UserState.class, io.realm.UserStateRealmProxy.getExpectedObjectSchemaInfo());
        // The map holds exactly eight entries, one per put above; a class missing here but present
        // in MODEL_CLASSES would get no expected schema.
        return infoMap;
    }

    /**
     * Returns the column info for one model class, built by that class's proxy from the schema
     * info the caller passes in; this method adds nothing of its own to the result.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // Runs the base class check before any comparison below, so whatever that check rejects
        // never reaches the dispatch chain.
        checkClass(clazz);

        // Matching uses Class.equals, so only the exact model class is accepted. A subclass of a
        // model class, or its proxy class passed in directly, matches no branch and reaches the
        // final else.
        if (clazz.equals(in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance.class)) {
            return io.realm.RouteDirectionPersistanceRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation.class)) {
            return io.realm.DownloadedLocationRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance.class)) {
            return io.realm.RunEventPersistanceRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus.class)) {
            return io.realm.ServerCommunicationStatusRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo.class)) {
            return io.realm.GPSLocationInfoRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse.class)) {
            return io.realm.CheckUpEventResponseRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus.class)) {
            return io.realm.ServerUserRunStatusRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.UserState.class)) {
            return io.realm.UserStateRealmProxy.createColumnInfo(schemaInfo);
        } else {
            // Reached for a class that passed checkClass but is not one of the eight listed here;
            // the exception is built by the base class and thrown from this method.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns the field name list that the matching proxy reports for the given model class,
     * unchanged.
     */
    @Override
    public List<String> getFieldNames(Class<? extends RealmModel> clazz) {
        // Same up-front check as in createColumnInfo, done before the class comparisons.
        checkClass(clazz);

        // One branch per model class, in the same order as every other chain in this class. The
        // order has no effect on results because the eight classes are distinct.
        if (clazz.equals(in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance.class)) {
            return io.realm.RouteDirectionPersistanceRealmProxy.getFieldNames();
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation.class)) {
            return io.realm.DownloadedLocationRealmProxy.getFieldNames();
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance.class)) {
            return io.realm.RunEventPersistanceRealmProxy.getFieldNames();
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus.class)) {
            return io.realm.ServerCommunicationStatusRealmProxy.getFieldNames();
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo.class)) {
            return io.realm.GPSLocationInfoRealmProxy.getFieldNames();
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse.class)) {
            return io.realm.CheckUpEventResponseRealmProxy.getFieldNames();
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus.class)) {
            return io.realm.ServerUserRunStatusRealmProxy.getFieldNames();
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.UserState.class)) {
            return io.realm.UserStateRealmProxy.getFieldNames();
        } else {
            // A class outside the eight listed ones ends here instead of returning null.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns the name the proxy reports for the model class. The result comes from the proxy's
     * getSimpleClassName, not from Class.getSimpleName.
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        // Checked first, as in the other lookups that take a Class directly.
        checkClass(clazz);

        // Exact-class dispatch; for example, passing UserState.class selects the UserState branch
        // and returns whatever UserStateRealmProxy.getSimpleClassName gives.
        if (clazz.equals(in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance.class)) {
            return io.realm.RouteDirectionPersistanceRealmProxy.getSimpleClassName();
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation.class)) {
            return io.realm.DownloadedLocationRealmProxy.getSimpleClassName();
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance.class)) {
            return io.realm.RunEventPersistanceRealmProxy.getSimpleClassName();
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus.class)) {
            return io.realm.ServerCommunicationStatusRealmProxy.getSimpleClassName();
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo.class)) {
            return io.realm.GPSLocationInfoRealmProxy.getSimpleClassName();
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse.class)) {
            return io.realm.CheckUpEventResponseRealmProxy.getSimpleClassName();
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus.class)) {
            return io.realm.ServerUserRunStatusRealmProxy.getSimpleClassName();
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.UserState.class)) {
            return io.realm.UserStateRealmProxy.getSimpleClassName();
        } else {
            // Unknown classes fail here rather than returning a derived name.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Creates a proxy object for the given model class, bound to the given realm, row and column
     * info. baseRealm arrives as Object and is cast to BaseRealm when stored in the context, so
     * any other type fails with ClassCastException before a proxy is built.
     */
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // Takes the object context from BaseRealm.objectContext; it is the only state outside this
        // class that a method here writes.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The try starts before the context is filled, so the finally below clears it on every
        // exit, including when set, checkClass or the missing-proxy branch throws.
        try {
            // The realm, row, column info, default-value flag and excluded fields are all stored
            // before any proxy constructor runs below, which is why set comes first.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // The class is checked only after the context is filled; a rejected class still leaves
            // through the finally, so the context is cleared either way.
            checkClass(clazz);

            // Each branch builds a proxy with its no-argument constructor and casts it to the
            // requested type. The cast succeeding shows each proxy type is a subtype of its model
            // class, e.g. a new UserStateRealmProxy cast to UserState.
            if (clazz.equals(in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance.class)) {
                return clazz.cast(new io.realm.RouteDirectionPersistanceRealmProxy());
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation.class)) {
                return clazz.cast(new io.realm.DownloadedLocationRealmProxy());
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance.class)) {
                return clazz.cast(new io.realm.RunEventPersistanceRealmProxy());
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus.class)) {
                return clazz.cast(new io.realm.ServerCommunicationStatusRealmProxy());
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo.class)) {
                return clazz.cast(new io.realm.GPSLocationInfoRealmProxy());
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse.class)) {
                return clazz.cast(new io.realm.CheckUpEventResponseRealmProxy());
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus.class)) {
                return clazz.cast(new io.realm.ServerUserRunStatusRealmProxy());
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.UserState.class)) {
                return clazz.cast(new io.realm.UserStateRealmProxy());
            } else {
                // The exception leaves through the finally, so the context is cleared even though
                // no proxy was built.
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Runs after the proxy has been built and the return value chosen, so whatever the
            // constructor read from the context was present for the whole construction.
            objectContext.clear();
        }
    }

    /**
     * Returns the shared read-only set, the same instance on every call.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Copies or updates an object into the realm through the proxy for its model class and returns
     * the result cast to the caller's type. The model class comes from the object, not from a
     * parameter, and checkClass is not called here.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // For a proxy instance the superclass is used, so a UserStateRealmProxy object dispatches
        // as UserState. A plain UserState object dispatches as itself. The update flag and the
        // caller's cache map go through to the proxy as they are.
        if (clazz.equals(in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance.class)) {
            return clazz.cast(io.realm.RouteDirectionPersistanceRealmProxy.copyOrUpdate(realm, (in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance) obj, update, cache));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation.class)) {
            return clazz.cast(io.realm.DownloadedLocationRealmProxy.copyOrUpdate(realm, (in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation) obj, update, cache));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance.class)) {
            return clazz.cast(io.realm.RunEventPersistanceRealmProxy.copyOrUpdate(realm, (in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance) obj, update, cache));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus.class)) {
            return clazz.cast(io.realm.ServerCommunicationStatusRealmProxy.copyOrUpdate(realm, (in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus) obj, update, cache));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo.class)) {
            return clazz.cast(io.realm.GPSLocationInfoRealmProxy.copyOrUpdate(realm, (in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo) obj, update, cache));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse.class)) {
            return clazz.cast(io.realm.CheckUpEventResponseRealmProxy.copyOrUpdate(realm, (in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse) obj, update, cache));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus.class)) {
            return clazz.cast(io.realm.ServerUserRunStatusRealmProxy.copyOrUpdate(realm, (in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus) obj, update, cache));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.UserState.class)) {
            return clazz.cast(io.realm.UserStateRealmProxy.copyOrUpdate(realm, (in.mpower.getactive.mapp.android.events.runriot.model.UserState) obj, update, cache));
        } else {
            // Reached when the derived class is none of the eight, e.g. an object whose class
            // extends a model class rather than being the model class or its proxy.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts one object with the proxy for its model class, using the caller's cache map. Nothing
     * is returned; any result of the insert is left to the proxy and the cache.
     */
    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel,Long> cache) {
        // This cast is correct because object is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        // Same superclass rule as copyOrUpdate: a proxy instance is routed by its model class. The
        // object is cast to that model class before the call.
        if (clazz.equals(in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance.class)) {
            io.realm.RouteDirectionPersistanceRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation.class)) {
            io.realm.DownloadedLocationRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance.class)) {
            io.realm.RunEventPersistanceRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus.class)) {
            io.realm.ServerCommunicationStatusRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo.class)) {
            io.realm.GPSLocationInfoRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse.class)) {
            io.realm.CheckUpEventResponseRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus.class)) {
            io.realm.ServerUserRunStatusRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.UserState.class)) {
            io.realm.UserStateRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.events.runriot.model.UserState) object, cache);
        } else {
            // An object of a class outside the module stops the insert here with the missing-proxy
            // exception.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts a whole collection through one proxy type chosen from the first element. One cache
     * map is created here and shared by every insert in the call.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        // One iterator feeds both steps below: the first element is taken from it here, and the
        // same iterator, now past that element, is handed to the proxy for the rest.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // Sized to the collection so the map has room for one entry per element. It is local to
        // this call, so cached values never carry over between calls.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // An empty collection skips everything: no proxy is called and no exception is thrown.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because object is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            // The first element is inserted on its own with the shared cache. For a list of three
            // UserState objects, the first goes to UserStateRealmProxy.insert with one object and
            // the other two go to the iterator call below.
            if (clazz.equals(in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance.class)) {
                io.realm.RouteDirectionPersistanceRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation.class)) {
                io.realm.DownloadedLocationRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance.class)) {
                io.realm.RunEventPersistanceRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus.class)) {
                io.realm.ServerCommunicationStatusRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo.class)) {
                io.realm.GPSLocationInfoRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse.class)) {
                io.realm.CheckUpEventResponseRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus.class)) {
                io.realm.ServerUserRunStatusRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.UserState.class)) {
                io.realm.UserStateRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.events.runriot.model.UserState) object, cache);
            } else {
                // The class is judged from the first element alone; if that element's class is not
                // in the module, the call fails before anything else from the collection is
                // touched.
                throw getMissingProxyClassException(clazz);
            }
            // For a one-element collection the iterator is already exhausted, so only the single
            // insert above runs.
            if (iterator.hasNext()) {
                // The same class chosen from the first element picks the proxy here; the later
                // elements' own classes are not checked in this method.
                if (clazz.equals(in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance.class)) {
                    io.realm.RouteDirectionPersistanceRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation.class)) {
                    io.realm.DownloadedLocationRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance.class)) {
                    io.realm.RunEventPersistanceRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus.class)) {
                    io.realm.ServerCommunicationStatusRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo.class)) {
                    io.realm.GPSLocationInfoRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse.class)) {
                    io.realm.CheckUpEventResponseRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus.class)) {
                    io.realm.ServerUserRunStatusRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.UserState.class)) {
                    io.realm.UserStateRealmProxy.insert(realm, iterator, cache);
                } else {
                    // Reached only if the class failed to match above, which would already have
                    // thrown, so this branch keeps the chain complete rather than adding a new
                    // case.
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Inserts or updates one object through the proxy for its model class, with the same class
     * derivation and cache passing as insert.
     */
    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel,Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // A proxy instance is routed by its superclass, a plain model object by its own class, and
        // the caller's cache map is passed through unchanged.
        if (clazz.equals(in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance.class)) {
            io.realm.RouteDirectionPersistanceRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance) obj, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation.class)) {
            io.realm.DownloadedLocationRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation) obj, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance.class)) {
            io.realm.RunEventPersistanceRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance) obj, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus.class)) {
            io.realm.ServerCommunicationStatusRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus) obj, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo.class)) {
            io.realm.GPSLocationInfoRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo) obj, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse.class)) {
            io.realm.CheckUpEventResponseRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse) obj, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus.class)) {
            io.realm.ServerUserRunStatusRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus) obj, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.UserState.class)) {
            io.realm.UserStateRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.events.runriot.model.UserState) obj, cache);
        } else {
            // Unlisted classes fail with the missing-proxy exception, as in insert.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Collection form of insertOrUpdate, built the same way as the collection insert: the class is
     * chosen from the first element and one cache is shared across the whole call.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        // The iterator is shared by the single-element call and the iterator call below, so each
        // element is handled once.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // Cache sized to the collection and created fresh for each call.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // An empty collection leaves the method without any proxy call.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because object is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            // The first element goes through the single-object insertOrUpdate of its proxy so that
            // its class can be checked before the rest are handled.
            if (clazz.equals(in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance.class)) {
                io.realm.RouteDirectionPersistanceRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation.class)) {
                io.realm.DownloadedLocationRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance.class)) {
                io.realm.RunEventPersistanceRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus.class)) {
                io.realm.ServerCommunicationStatusRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo.class)) {
                io.realm.GPSLocationInfoRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse.class)) {
                io.realm.CheckUpEventResponseRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus.class)) {
                io.realm.ServerUserRunStatusRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.UserState.class)) {
                io.realm.UserStateRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.events.runriot.model.UserState) object, cache);
            } else {
                // A first element of a class outside the module stops the whole call before any
                // later element is processed.
                throw getMissingProxyClassException(clazz);
            }
            // Skipped when the collection had one element, because the iterator has nothing left.
            if (iterator.hasNext()) {
                // The remaining elements go to the same proxy as the first, via the iterator and
                // the shared cache. In a three-element list, two elements arrive here.
                if (clazz.equals(in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance.class)) {
                    io.realm.RouteDirectionPersistanceRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation.class)) {
                    io.realm.DownloadedLocationRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance.class)) {
                    io.realm.RunEventPersistanceRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus.class)) {
                    io.realm.ServerCommunicationStatusRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo.class)) {
                    io.realm.GPSLocationInfoRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse.class)) {
                    io.realm.CheckUpEventResponseRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus.class)) {
                    io.realm.ServerUserRunStatusRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.UserState.class)) {
                    io.realm.UserStateRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    // Same completeness branch as in the collection insert; a class that got this
                    // far already matched above.
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Creates or updates an object of the given class from a JSONObject by delegating to that
     * class's proxy. A JSONException from the proxy propagates to the caller unchanged.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
            // The class comes from the caller here rather than from an object, so it is checked
            // before dispatch, as in the schema lookups.
            checkClass(clazz);

            // Each branch passes the realm, the JSON object and the update flag straight through
            // and casts the proxy's result to the requested type.
            if (clazz.equals(in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance.class)) {
                return clazz.cast(io.realm.RouteDirectionPersistanceRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation.class)) {
                return clazz.cast(io.realm.DownloadedLocationRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance.class)) {
                return clazz.cast(io.realm.RunEventPersistanceRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus.class)) {
                return clazz.cast(io.realm.ServerCommunicationStatusRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo.class)) {
                return clazz.cast(io.realm.GPSLocationInfoRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse.class)) {
                return clazz.cast(io.realm.CheckUpEventResponseRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus.class)) {
                return clazz.cast(io.realm.ServerUserRunStatusRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.UserState.class)) {
                return clazz.cast(io.realm.UserStateRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
            } else {
                // An unknown class fails before any JSON is read.
                throw getMissingProxyClassException(clazz);
            }
    }

    /**
     * Creates an object of the given class from an android.util.JsonReader stream through that
     * class's proxy. An IOException from reading propagates to the caller. Unlike the JSONObject
     * form, no update flag exists here.
     */
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
            // Checked before dispatch, so a rejected class leaves the reader untouched.
            checkClass(clazz);

            // The reader is handed to the proxy as is; where it is left after the call depends on
            // the proxy's parsing.
            if (clazz.equals(in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance.class)) {
                return clazz.cast(io.realm.RouteDirectionPersistanceRealmProxy.createUsingJsonStream(realm, reader));
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation.class)) {
                return clazz.cast(io.realm.DownloadedLocationRealmProxy.createUsingJsonStream(realm, reader));
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance.class)) {
                return clazz.cast(io.realm.RunEventPersistanceRealmProxy.createUsingJsonStream(realm, reader));
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus.class)) {
                return clazz.cast(io.realm.ServerCommunicationStatusRealmProxy.createUsingJsonStream(realm, reader));
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo.class)) {
                return clazz.cast(io.realm.GPSLocationInfoRealmProxy.createUsingJsonStream(realm, reader));
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse.class)) {
                return clazz.cast(io.realm.CheckUpEventResponseRealmProxy.createUsingJsonStream(realm, reader));
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus.class)) {
                return clazz.cast(io.realm.ServerUserRunStatusRealmProxy.createUsingJsonStream(realm, reader));
            } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.UserState.class)) {
                return clazz.cast(io.realm.UserStateRealmProxy.createUsingJsonStream(realm, reader));
            } else {
                // An unknown class fails before the stream is touched.
                throw getMissingProxyClassException(clazz);
            }
    }

    /**
     * Makes a copy of an object detached from the realm, down to maxDepth, through the proxy for
     * its model class, sharing the caller's cache across the copy.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // realmObject is expected to be a generated RealmProxy, so its superclass is the model class
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        // Unlike copyOrUpdate and insert, the class is always taken from the superclass with no
        // instanceof test, so this dispatch relies on the object's own class being a proxy type.
        if (clazz.equals(in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance.class)) {
            // Each branch starts the copy at depth 0 and passes maxDepth and the cache through;
            // with maxDepth 2, the copy begins at depth 0 of the allowed 2.
            return clazz.cast(io.realm.RouteDirectionPersistanceRealmProxy.createDetachedCopy((in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation.class)) {
            return clazz.cast(io.realm.DownloadedLocationRealmProxy.createDetachedCopy((in.mpower.getactive.mapp.android.events.runriot.marvel.sim.DownloadedLocation) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance.class)) {
            return clazz.cast(io.realm.RunEventPersistanceRealmProxy.createDetachedCopy((in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus.class)) {
            return clazz.cast(io.realm.ServerCommunicationStatusRealmProxy.createDetachedCopy((in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo.class)) {
            return clazz.cast(io.realm.GPSLocationInfoRealmProxy.createDetachedCopy((in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse.class)) {
            return clazz.cast(io.realm.CheckUpEventResponseRealmProxy.createDetachedCopy((in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus.class)) {
            return clazz.cast(io.realm.ServerUserRunStatusRealmProxy.createDetachedCopy((in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(in.mpower.getactive.mapp.android.events.runriot.model.UserState.class)) {
            return clazz.cast(io.realm.UserStateRealmProxy.createDetachedCopy((in.mpower.getactive.mapp.android.events.runriot.model.UserState) realmObject, 0, maxDepth, cache));
        } else {
            // Objects whose superclass is none of the eight model classes end here.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Reports true for every call; the answer does not depend on any argument or state.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
