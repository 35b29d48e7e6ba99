/*
 * Routes Realm's generic persistence operations to the generated proxy classes for six model
 * types. Each override takes a model Class, or works one out from an object, and compares it with
 * equals against the six classes in a fixed order. It then forwards the call to the matching
 * static method on that class's RealmProxy, and a class that matches none ends in
 * getMissingProxyClassException. The only shared state is the unmodifiable MODEL_CLASSES set,
 * built once in the static initializer. Methods that receive an object unwrap a proxy instance to
 * its superclass, so managed proxies and plain model instances reach the same branch; the
 * collection inserts pick one route from the first element and pass the rest of the iterator on
 * with a shared cache.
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
 * Marked as a Realm module and extends RealmProxyMediator, which supplies the checkClass and
 * getMissingProxyClassException helpers used by the dispatch methods below; the six classes
 * handled in every chain are the same six listed in MODEL_CLASSES.
 */
@RealmModule
class ActivityRealmModuleMediator extends RealmProxyMediator {

    /**
     * Fixed set of the six model classes this mediator serves; it is assigned once in the static
     * block below and never replaced, so getModelClasses returns the same instance on every call.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // Capacity 6 matches the number of classes added; a HashSet keeps no ordering, so callers
        // must not rely on the iteration order of getModelClasses.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(6);
        modelClasses.add(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData.class);
        modelClasses.add(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData.class);
        modelClasses.add(in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints.class);
        modelClasses.add(in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData.class);
        modelClasses.add(in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo.class);
        modelClasses.add(in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData.class);
        // Wrapping in unmodifiableSet means an add or remove attempted through getModelClasses
        // throws UnsupportedOperationException instead of changing which classes the mediator
        // reports.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Builds a fresh map on every call, pairing each model class with the schema description
     * returned by its proxy's static getExpectedObjectSchemaInfo; the keys are the same six
     * classes as in MODEL_CLASSES.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(6);
        infoMap.put(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData.class, io.realm.CheckInCumilativeDataRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData.class, io.realm.CheckInDataRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints.class, io.realm.OverallPersistancePointsRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData.class, io.realm.YearPersistanceDataRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo.class, io.realm.PointsTransactionInfoRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData.class, io.realm.WidgetPersistanceDataRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    /**
     * Returns the ColumnInfo for one model class by delegating to that class's proxy
     * createColumnInfo with the schemaInfo given by the caller.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // checkClass from the base class runs before any matching; the chain below compares with
        // Class.equals, so only the exact model class matches and a subclass of it falls through
        // to the exception.
        checkClass(clazz);

        // Example: passing CheckInData.class fails this test, matches the next one and returns
        // CheckInDataRealmProxy.createColumnInfo(schemaInfo); the order of tests does not change
        // results because each class can match at most one branch.
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData.class)) {
            return io.realm.CheckInCumilativeDataRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData.class)) {
            return io.realm.CheckInDataRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints.class)) {
            return io.realm.OverallPersistancePointsRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData.class)) {
            return io.realm.YearPersistanceDataRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo.class)) {
            return io.realm.PointsTransactionInfoRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData.class)) {
            return io.realm.WidgetPersistanceDataRealmProxy.createColumnInfo(schemaInfo);
        }
        // Reached only when clazz equals none of the six classes; the base class builds the
        // exception that is thrown, so this method never returns null.
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Same exact-class dispatch as createColumnInfo, returning the list of field names supplied by
     * the matching proxy's static getFieldNames.
     */
    @Override
    public List<String> getFieldNames(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData.class)) {
            return io.realm.CheckInCumilativeDataRealmProxy.getFieldNames();
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData.class)) {
            return io.realm.CheckInDataRealmProxy.getFieldNames();
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints.class)) {
            return io.realm.OverallPersistancePointsRealmProxy.getFieldNames();
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData.class)) {
            return io.realm.YearPersistanceDataRealmProxy.getFieldNames();
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo.class)) {
            return io.realm.PointsTransactionInfoRealmProxy.getFieldNames();
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData.class)) {
            return io.realm.WidgetPersistanceDataRealmProxy.getFieldNames();
        }
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Gets the class name from the matching proxy's static getSimpleClassName rather than calling
     * Class.getSimpleName on clazz itself.
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData.class)) {
            return io.realm.CheckInCumilativeDataRealmProxy.getSimpleClassName();
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData.class)) {
            return io.realm.CheckInDataRealmProxy.getSimpleClassName();
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints.class)) {
            return io.realm.OverallPersistancePointsRealmProxy.getSimpleClassName();
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData.class)) {
            return io.realm.YearPersistanceDataRealmProxy.getSimpleClassName();
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo.class)) {
            return io.realm.PointsTransactionInfoRealmProxy.getSimpleClassName();
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData.class)) {
            return io.realm.WidgetPersistanceDataRealmProxy.getSimpleClassName();
        }
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Creates a new proxy instance for clazz bound to the given realm, row and column info,
     * handing those values over through the shared object context rather than as constructor
     * arguments.
     */
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The context object is fetched once and reused for the set, for the construction and for
        // the clear in the finally block.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // baseRealm arrives as Object and is cast to BaseRealm here, so any other type raises
            // ClassCastException before checkClass runs; the context is filled before the
            // no-argument proxy constructors below are called.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // checkClass sits inside the try, so if it throws, the finally block still clears the
            // context that was just filled.
            checkClass(clazz);

            if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData.class)) {
                // clazz.cast succeeds because each proxy is a subclass of its model class, and it
                // returns the value typed as E without an unchecked cast.
                return clazz.cast(new io.realm.CheckInCumilativeDataRealmProxy());
            }
            if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData.class)) {
                return clazz.cast(new io.realm.CheckInDataRealmProxy());
            }
            if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints.class)) {
                return clazz.cast(new io.realm.OverallPersistancePointsRealmProxy());
            }
            if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData.class)) {
                return clazz.cast(new io.realm.YearPersistanceDataRealmProxy());
            }
            if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo.class)) {
                return clazz.cast(new io.realm.PointsTransactionInfoRealmProxy());
            }
            if (clazz.equals(in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData.class)) {
                return clazz.cast(new io.realm.WidgetPersistanceDataRealmProxy());
            }
            throw getMissingProxyClassException(clazz);
        } finally {
            // Runs on every exit path, whether a normal return or an exception from checkClass or
            // getMissingProxyClassException, so the realm, row and column info are not left in the
            // context after this call.
            objectContext.clear();
        }
    }

    /**
     * Returns the shared unmodifiable set itself, not a copy.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Forwards obj, the update flag and the caller's cache to the matching proxy's copyOrUpdate,
     * and returns that proxy's result cast back to E.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") final Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // Example: a CheckInDataRealmProxy instance resolves through getSuperclass to CheckInData,
        // and a plain CheckInData resolves to itself, so both take this chain's second branch;
        // unlike the Class-taking methods, no checkClass call comes first.
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData.class)) {
            return clazz.cast(io.realm.CheckInCumilativeDataRealmProxy.copyOrUpdate(realm, (in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData) obj, update, cache));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData.class)) {
            return clazz.cast(io.realm.CheckInDataRealmProxy.copyOrUpdate(realm, (in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData) obj, update, cache));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints.class)) {
            return clazz.cast(io.realm.OverallPersistancePointsRealmProxy.copyOrUpdate(realm, (in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints) obj, update, cache));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData.class)) {
            return clazz.cast(io.realm.YearPersistanceDataRealmProxy.copyOrUpdate(realm, (in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData) obj, update, cache));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo.class)) {
            return clazz.cast(io.realm.PointsTransactionInfoRealmProxy.copyOrUpdate(realm, (in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo) obj, update, cache));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData.class)) {
            return clazz.cast(io.realm.WidgetPersistanceDataRealmProxy.copyOrUpdate(realm, (in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData) obj, update, cache));
        }
        // Any object whose resolved class is not one of the six ends here, with the exception
        // supplied by the base class.
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Inserts a single object by passing it, together with the caller's object-to-long cache, to
     * the matching proxy's static insert; nothing is returned.
     */
    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel,Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") final Class<RealmModel> clazz = (Class<RealmModel>)
                ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        // The else-if chain with a final else means exactly one proxy insert runs or the exception
        // is thrown; the class is resolved the same way as in copyOrUpdate, so proxy and plain
        // instances share a branch.
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData.class)) {
            io.realm.CheckInCumilativeDataRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData.class)) {
            io.realm.CheckInDataRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints.class)) {
            io.realm.OverallPersistancePointsRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData.class)) {
            io.realm.YearPersistanceDataRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo.class)) {
            io.realm.PointsTransactionInfoRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData.class)) {
            io.realm.WidgetPersistanceDataRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts a whole collection in two steps: the first element alone through the proxy's
     * single-object insert, then the remaining elements through its iterator-taking insert, both
     * against one cache created here.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        // The same iterator is advanced once below and then handed on, so the bulk call starts at
        // the second element and the first is not inserted twice.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // Sized to the collection so one cache serves every element; it is a local, so nothing
        // carries over from one call to the next.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // An empty collection skips all work and returns silently, with no class check and no
        // exception.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") final Class<RealmModel> clazz = (Class<RealmModel>)
                    ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            // Only the first element's class chooses the proxy; the remaining elements go to that
            // same proxy's bulk insert whatever their own classes are.
            if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData.class)) {
                io.realm.CheckInCumilativeDataRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData.class)) {
                io.realm.CheckInDataRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints.class)) {
                io.realm.OverallPersistancePointsRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData.class)) {
                io.realm.YearPersistanceDataRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo.class)) {
                io.realm.PointsTransactionInfoRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData.class)) {
                io.realm.WidgetPersistanceDataRealmProxy.insert(realm, (in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // Example: for a list of three PointsTransactionInfo objects, the first goes through
            // PointsTransactionInfoRealmProxy.insert(realm, object, cache) above and the other two
            // through the iterator overload below; a one-element list stops after the first call.
            if (iterator.hasNext()) {
                if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData.class)) {
                    io.realm.CheckInCumilativeDataRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData.class)) {
                    io.realm.CheckInDataRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints.class)) {
                    io.realm.OverallPersistancePointsRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData.class)) {
                    io.realm.YearPersistanceDataRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo.class)) {
                    io.realm.PointsTransactionInfoRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData.class)) {
                    io.realm.WidgetPersistanceDataRealmProxy.insert(realm, iterator, cache);
                } else {
                    // This point is reached only when the first chain did not throw, which means
                    // clazz already matched one of the six classes, so one of the branches above
                    // always runs first.
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Same routing as the single-object insert, but forwards to each proxy's insertOrUpdate,
     * passing the caller's cache through unchanged.
     */
    @Override
    public void insertOrUpdate(Realm realm, RealmModel object, Map<RealmModel,Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") final Class<RealmModel> clazz = (Class<RealmModel>)
                ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData.class)) {
            io.realm.CheckInCumilativeDataRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData.class)) {
            io.realm.CheckInDataRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints.class)) {
            io.realm.OverallPersistancePointsRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData.class)) {
            io.realm.YearPersistanceDataRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo.class)) {
            io.realm.PointsTransactionInfoRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo) object, cache);
        } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData.class)) {
            io.realm.WidgetPersistanceDataRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Collection form of insertOrUpdate, following the same first-element-then-iterator pattern as
     * the collection insert above.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // One cache is shared by the single call and the bulk call for this collection; an empty
        // collection allocates it and returns without using it.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") final Class<RealmModel> clazz = (Class<RealmModel>)
                    ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            // The first element's class decides the route for every element of the collection.
            if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData.class)) {
                io.realm.CheckInCumilativeDataRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData.class)) {
                io.realm.CheckInDataRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints.class)) {
                io.realm.OverallPersistancePointsRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData.class)) {
                io.realm.YearPersistanceDataRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo.class)) {
                io.realm.PointsTransactionInfoRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo) object, cache);
            } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData.class)) {
                io.realm.WidgetPersistanceDataRealmProxy.insertOrUpdate(realm, (in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // With a single element nothing more is called; otherwise the same iterator, already
            // past the first element, goes to the proxy's iterator-taking insertOrUpdate.
            if (iterator.hasNext()) {
                if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData.class)) {
                    io.realm.CheckInCumilativeDataRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData.class)) {
                    io.realm.CheckInDataRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints.class)) {
                    io.realm.OverallPersistancePointsRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData.class)) {
                    io.realm.YearPersistanceDataRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo.class)) {
                    io.realm.PointsTransactionInfoRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData.class)) {
                    io.realm.WidgetPersistanceDataRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Builds or updates an object of clazz from a JSONObject by passing json and the update flag
     * to the matching proxy; a JSONException raised there propagates to the caller.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // The class is checked up front because the target type comes from the caller rather than
        // from an existing object.
        checkClass(clazz);

        if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData.class)) {
            return clazz.cast(io.realm.CheckInCumilativeDataRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData.class)) {
            return clazz.cast(io.realm.CheckInDataRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints.class)) {
            return clazz.cast(io.realm.OverallPersistancePointsRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData.class)) {
            return clazz.cast(io.realm.YearPersistanceDataRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo.class)) {
            return clazz.cast(io.realm.PointsTransactionInfoRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData.class)) {
            return clazz.cast(io.realm.WidgetPersistanceDataRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Reads one object of clazz from a streaming JsonReader through the matching proxy; unlike the
     * JSONObject form there is no update flag, and an IOException from reading propagates to the
     * caller.
     */
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        checkClass(clazz);

        if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData.class)) {
            return clazz.cast(io.realm.CheckInCumilativeDataRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData.class)) {
            return clazz.cast(io.realm.CheckInDataRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints.class)) {
            return clazz.cast(io.realm.OverallPersistancePointsRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData.class)) {
            return clazz.cast(io.realm.YearPersistanceDataRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo.class)) {
            return clazz.cast(io.realm.PointsTransactionInfoRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData.class)) {
            return clazz.cast(io.realm.WidgetPersistanceDataRealmProxy.createUsingJsonStream(realm, reader));
        }
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Produces a detached copy of realmObject through the matching proxy's createDetachedCopy,
     * sharing the caller's cache and passing maxDepth along.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") final Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        // The class always comes from getSuperclass, with no instanceof test, so the argument is
        // expected to be a proxy instance; for example a YearPersistanceDataRealmProxy resolves to
        // YearPersistanceData and takes the fourth branch.
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData.class)) {
            // 0 is passed as the current depth, alongside the caller's maxDepth and cache.
            return clazz.cast(io.realm.CheckInCumilativeDataRealmProxy.createDetachedCopy((in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData.class)) {
            return clazz.cast(io.realm.CheckInDataRealmProxy.createDetachedCopy((in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints.class)) {
            return clazz.cast(io.realm.OverallPersistancePointsRealmProxy.createDetachedCopy((in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData.class)) {
            return clazz.cast(io.realm.YearPersistanceDataRealmProxy.createDetachedCopy((in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo.class)) {
            return clazz.cast(io.realm.PointsTransactionInfoRealmProxy.createDetachedCopy((in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData.class)) {
            return clazz.cast(io.realm.WidgetPersistanceDataRealmProxy.createDetachedCopy((in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData) realmObject, 0, maxDepth, cache));
        }
        // Fallback for a resolved class outside the six; the base class supplies the thrown
        // exception.
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Reports a constant true to the base class, independent of any state or argument.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
