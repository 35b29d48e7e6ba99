/*
 * Maps the GPSLocationInfo model onto one row of a Realm table. Each realmGet$/realmSet$ accessor
 * reads or writes the row held in proxyState, using the column indices cached in
 * GPSLocationInfoColumnInfo. A proxy can only be used after realm$injectObjectContext has copied
 * the Realm, row and column info from the thread-local BaseRealm.objectContext. For that reason,
 * the static paths that build proxies set that context, call the constructor and clear the context
 * in a finally block. The static methods turn JSON, unmanaged objects or iterators into rows keyed
 * by the timestamp primary key, and createDetachedCopy builds an unmanaged copy. Equality and
 * hashing depend on Realm path, table name and row index, not on field values.
 */
package io.realm;

import android.annotation.TargetApi;
import android.util.JsonReader;
import android.util.JsonToken;

import in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo;

import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class GPSLocationInfoRealmProxy extends GPSLocationInfo
    implements RealmObjectProxy, GPSLocationInfoRealmProxyInterface {

    /**
     * Holds the native column index of each of the 18 persisted properties, resolved by name from
     * the schema, so accessors never look a column up by name at call time. Proxies get their
     * instance through the object context, and the two copy methods let ColumnInfo produce
     * duplicates with the mutable flag passed through.
     */
    static final class GPSLocationInfoColumnInfo extends ColumnInfo {
        /**
         * Each index field comes from the schema info given to the constructor, or from another
         * instance in the copy path, and is used directly as the column argument for every row and
         * table read or write.
         */
        long timestampIndex;
        long latitudeIndex;
        long longitudeIndex;
        long distanceCoveredIndex;
        long totalTimeTakenIndex;
        long currSpeedIndex;
        long bearingIndex;
        long stepsIndex;
        long runStatusIndex;
        long providerIndex;
        long accuracyIndex;
        long isCheatIndex;
        long reasonIndex;
        long sentToServerIndex;
        long runIdIndex;
        long modeIndex;
        long modeConfidenceIndex;
        long modeTimeIndex;

        GPSLocationInfoColumnInfo(OsSchemaInfo schemaInfo) {
            // The count 18 matches the number of addColumnDetails calls below. Adding or removing
            // a property means changing this count together with the calls, FIELD_NAMES, the
            // expected schema, the accessors and every copy, insert and JSON routine in this
            // class.
            super(18);
            // The schema entry is looked up under the class name GPSLocationInfo, the same name
            // the expected schema is built with further down.
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("GPSLocationInfo");
            // addColumnDetails returns the column index for the named property, and each result is
            // kept in its matching field for the accessors to use.
            this.timestampIndex = addColumnDetails("timestamp", objectSchemaInfo);
            this.latitudeIndex = addColumnDetails("latitude", objectSchemaInfo);
            this.longitudeIndex = addColumnDetails("longitude", objectSchemaInfo);
            this.distanceCoveredIndex = addColumnDetails("distanceCovered", objectSchemaInfo);
            this.totalTimeTakenIndex = addColumnDetails("totalTimeTaken", objectSchemaInfo);
            this.currSpeedIndex = addColumnDetails("currSpeed", objectSchemaInfo);
            this.bearingIndex = addColumnDetails("bearing", objectSchemaInfo);
            this.stepsIndex = addColumnDetails("steps", objectSchemaInfo);
            this.runStatusIndex = addColumnDetails("runStatus", objectSchemaInfo);
            this.providerIndex = addColumnDetails("provider", objectSchemaInfo);
            this.accuracyIndex = addColumnDetails("accuracy", objectSchemaInfo);
            this.isCheatIndex = addColumnDetails("isCheat", objectSchemaInfo);
            this.reasonIndex = addColumnDetails("reason", objectSchemaInfo);
            this.sentToServerIndex = addColumnDetails("sentToServer", objectSchemaInfo);
            this.runIdIndex = addColumnDetails("runId", objectSchemaInfo);
            this.modeIndex = addColumnDetails("mode", objectSchemaInfo);
            this.modeConfidenceIndex = addColumnDetails("modeConfidence", objectSchemaInfo);
            this.modeTimeIndex = addColumnDetails("modeTime", objectSchemaInfo);
        }

        /**
         * Builds a duplicate of src. The base constructor handles what ColumnInfo itself stores
         * plus the mutable flag, and copy then fills in the 18 index fields, which would otherwise
         * keep their zero default.
         */
        GPSLocationInfoColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new GPSLocationInfoColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            // Both arguments are cast without a check, so a ColumnInfo belonging to another model
            // throws ClassCastException. Every index field has to be listed here; one left out
            // would stay zero in the duplicate and point its accessor at column zero, the
            // timestamp column.
            final GPSLocationInfoColumnInfo src = (GPSLocationInfoColumnInfo) rawSrc;
            final GPSLocationInfoColumnInfo dst = (GPSLocationInfoColumnInfo) rawDst;
            dst.timestampIndex = src.timestampIndex;
            dst.latitudeIndex = src.latitudeIndex;
            dst.longitudeIndex = src.longitudeIndex;
            dst.distanceCoveredIndex = src.distanceCoveredIndex;
            dst.totalTimeTakenIndex = src.totalTimeTakenIndex;
            dst.currSpeedIndex = src.currSpeedIndex;
            dst.bearingIndex = src.bearingIndex;
            dst.stepsIndex = src.stepsIndex;
            dst.runStatusIndex = src.runStatusIndex;
            dst.providerIndex = src.providerIndex;
            dst.accuracyIndex = src.accuracyIndex;
            dst.isCheatIndex = src.isCheatIndex;
            dst.reasonIndex = src.reasonIndex;
            dst.sentToServerIndex = src.sentToServerIndex;
            dst.runIdIndex = src.runIdIndex;
            dst.modeIndex = src.modeIndex;
            dst.modeConfidenceIndex = src.modeConfidenceIndex;
            dst.modeTimeIndex = src.modeTimeIndex;
        }
    }

    /**
     * Set only by realm$injectObjectContext, and dereferenced by every accessor, so it must be
     * non-null before any realmGet$ or realmSet$ call on this proxy.
     */
    private GPSLocationInfoColumnInfo columnInfo;
    /**
     * Binds this proxy to its Realm and row. It is null until realm$injectObjectContext runs, and
     * that null check is also what limits injection to a single time.
     */
    private ProxyState<GPSLocationInfo> proxyState;
    /**
     * Property names in the same order as the column details and the expected schema. The list is
     * wrapped as unmodifiable, so the shared instance handed out by getFieldNames throws
     * UnsupportedOperationException if a caller tries to change it.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>(18);
        fieldNames.add("timestamp");
        fieldNames.add("latitude");
        fieldNames.add("longitude");
        fieldNames.add("distanceCovered");
        fieldNames.add("totalTimeTaken");
        fieldNames.add("currSpeed");
        fieldNames.add("bearing");
        fieldNames.add("steps");
        fieldNames.add("runStatus");
        fieldNames.add("provider");
        fieldNames.add("accuracy");
        fieldNames.add("isCheat");
        fieldNames.add("reason");
        fieldNames.add("sentToServer");
        fieldNames.add("runId");
        fieldNames.add("mode");
        fieldNames.add("modeConfidence");
        fieldNames.add("modeTime");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * The constructor body binds nothing itself. proxyState must already have been filled from the
     * thread-local context by realm$injectObjectContext, and the callers in this class set that
     * context just before new and clear it afterwards. Once this line runs, isUnderConstruction is
     * false, so setters write to the row directly and realmSet$timestamp starts throwing.
     */
    GPSLocationInfoRealmProxy() {
        proxyState.setConstructionFinished();
    }

    /**
     * Copies the Realm, row, column info, default-value policy and excluded-field list from the
     * current thread's BaseRealm.objectContext into a fresh ProxyState. Returning early when
     * proxyState is already set keeps the first binding and makes repeated calls harmless. The
     * context is only filled while a caller has set it, as createOrUpdateUsingJsonObject and
     * copyOrUpdate do around their constructor calls.
     */
    @SuppressWarnings("cast")
    @Override
    public void realm$injectObjectContext() {
        if (this.proxyState != null) {
            return;
        }
        // objectContext is thread-local, so only a context set on the current thread is seen here.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        // The cast assumes the context was filled with this model's column info; a context
        // prepared for another model throws ClassCastException at this point.
        this.columnInfo = (GPSLocationInfoColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<GPSLocationInfo>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // While isUnderConstruction is true, the setters read this flag to decide whether a
        // construction-time value is stored in the row or dropped.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    /**
     * Every getter first calls checkIfValid on the owning Realm, so an access the Realm does not
     * allow fails with an exception before the native row is read. This getter returns the primary
     * key, which copy, copyOrUpdate and the insert methods use to find or create the matching row.
     */
    @SuppressWarnings("cast")
    public long realmGet$timestamp() {
        proxyState.getRealm$realm().checkIfValid();
        return (long) proxyState.getRow$realm().getLong(columnInfo.timestampIndex);
    }

    /**
     * The primary key can be written only once. A value arriving while the proxy is still under
     * construction is ignored, and any later call throws RealmException. The key is set when the
     * row is created, which is why copy and update skip this setter on managed objects and only
     * createDetachedCopy, whose target is not a proxy, calls it.
     */
    public void realmSet$timestamp(long value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the primary key field must not be used for setting.
            return;
        }

        // Validity is checked first, so on an unusable Realm the caller sees that failure instead
        // of the primary-key message.
        proxyState.getRealm$realm().checkIfValid();
        throw new RealmException("Primary key field 'timestamp' cannot be changed after object was created.");
    }

    @SuppressWarnings("cast")
    public double realmGet$latitude() {
        proxyState.getRealm$realm().checkIfValid();
        // Backed by a required DOUBLE column, so the value round-trips at full double precision
        // and there is always a number to return.
        return (double) proxyState.getRow$realm().getDouble(columnInfo.latitudeIndex);
    }

    /**
     * The setters share two phases. During construction, the value goes through the table with the
     * trailing flag true, and only if the context accepts default values. After construction, it
     * is an ordinary row write, which Realm accepts only inside a write transaction.
     */
    public void realmSet$latitude(double value) {
        if (proxyState.isUnderConstruction()) {
            // When default values are not accepted, the construction-time value is simply dropped
            // and the column keeps what it held before; copy asks for exactly that by passing
            // false when it creates the row.
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = this.proxyState.getRow$realm();
            // During construction the write goes through row.getTable() with the row index and
            // flag true, while the insert methods further down write with false.
            row.getTable().setDouble(columnInfo.latitudeIndex, row.getIndex(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setDouble(columnInfo.latitudeIndex, value);
    }

    @SuppressWarnings("cast")
    public double realmGet$longitude() {
        proxyState.getRealm$realm().checkIfValid();
        // Same validity check and direct read as latitude, against the longitude column index.
        return (double) proxyState.getRow$realm().getDouble(columnInfo.longitudeIndex);
    }

    public void realmSet$longitude(double value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = this.proxyState.getRow$realm();
            row.getTable().setDouble(columnInfo.longitudeIndex, row.getIndex(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setDouble(columnInfo.longitudeIndex, value);
    }

    @SuppressWarnings("cast")
    public double realmGet$distanceCovered() {
        proxyState.getRealm$realm().checkIfValid();
        // Reads the required DOUBLE column for distance; there is no null state to handle.
        return (double) proxyState.getRow$realm().getDouble(columnInfo.distanceCoveredIndex);
    }

    public void realmSet$distanceCovered(double value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = this.proxyState.getRow$realm();
            row.getTable().setDouble(columnInfo.distanceCoveredIndex, row.getIndex(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setDouble(columnInfo.distanceCoveredIndex, value);
    }

    @SuppressWarnings("cast")
    public long realmGet$totalTimeTaken() {
        proxyState.getRealm$realm().checkIfValid();
        // A required INTEGER column read as a long, so the full 64-bit range comes back unchanged.
        return (long) proxyState.getRow$realm().getLong(columnInfo.totalTimeTakenIndex);
    }

    /**
     * Same two-phase pattern as latitude, writing a long into the INTEGER column through setLong.
     */
    public void realmSet$totalTimeTaken(long value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = this.proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.totalTimeTakenIndex, row.getIndex(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.totalTimeTakenIndex, value);
    }

    @SuppressWarnings("cast")
    public double realmGet$currSpeed() {
        proxyState.getRealm$realm().checkIfValid();
        // Required DOUBLE column; the cast only restates getDouble's return type.
        return (double) proxyState.getRow$realm().getDouble(columnInfo.currSpeedIndex);
    }

    public void realmSet$currSpeed(double value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = this.proxyState.getRow$realm();
            row.getTable().setDouble(columnInfo.currSpeedIndex, row.getIndex(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setDouble(columnInfo.currSpeedIndex, value);
    }

    @SuppressWarnings("cast")
    public float realmGet$bearing() {
        proxyState.getRealm$realm().checkIfValid();
        // FLOAT column. Values arriving as doubles, as in the JSON readers, are narrowed to float
        // before they reach the setter, so only float precision is stored.
        return (float) proxyState.getRow$realm().getFloat(columnInfo.bearingIndex);
    }

    /**
     * Float values go through setFloat in both phases; nothing here converts between float and
     * double.
     */
    public void realmSet$bearing(float value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = this.proxyState.getRow$realm();
            row.getTable().setFloat(columnInfo.bearingIndex, row.getIndex(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setFloat(columnInfo.bearingIndex, value);
    }

    @SuppressWarnings("cast")
    public long realmGet$steps() {
        proxyState.getRealm$realm().checkIfValid();
        // Required INTEGER column for steps, read as a long.
        return (long) proxyState.getRow$realm().getLong(columnInfo.stepsIndex);
    }

    public void realmSet$steps(long value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = this.proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.stepsIndex, row.getIndex(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.stepsIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$runStatus() {
        proxyState.getRealm$realm().checkIfValid();
        // A nullable STRING column, so this may return null; the expected schema marks runStatus
        // as not required.
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.runStatusIndex);
    }

    /**
     * null is sent to setNull rather than setString, both during construction and afterwards. That
     * is the pattern of every nullable setter here, and it matches the optional flag runStatus has
     * in the expected schema.
     */
    public void realmSet$runStatus(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = this.proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.runStatusIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.runStatusIndex, row.getIndex(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.runStatusIndex);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.runStatusIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$provider() {
        proxyState.getRealm$realm().checkIfValid();
        // Nullable string, read the same way as runStatus.
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.providerIndex);
    }

    /**
     * Same nullable-string pattern: a null value clears the provider column through setNull, and
     * anything else is stored as given.
     */
    public void realmSet$provider(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = this.proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.providerIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.providerIndex, row.getIndex(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.providerIndex);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.providerIndex, value);
    }

    @SuppressWarnings("cast")
    public float realmGet$accuracy() {
        proxyState.getRealm$realm().checkIfValid();
        // Required FLOAT column, read as is.
        return (float) proxyState.getRow$realm().getFloat(columnInfo.accuracyIndex);
    }

    public void realmSet$accuracy(float value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = this.proxyState.getRow$realm();
            row.getTable().setFloat(columnInfo.accuracyIndex, row.getIndex(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setFloat(columnInfo.accuracyIndex, value);
    }

    @SuppressWarnings("cast")
    public boolean realmGet$isCheat() {
        proxyState.getRealm$realm().checkIfValid();
        // Required BOOLEAN column, so there is always a true or false value to return.
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.isCheatIndex);
    }

    /**
     * Boolean writes use setBoolean in both phases, with no null branch because the column is
     * required.
     */
    public void realmSet$isCheat(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = this.proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.isCheatIndex, row.getIndex(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.isCheatIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$reason() {
        proxyState.getRealm$realm().checkIfValid();
        // Nullable STRING column, returned as null when cleared.
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.reasonIndex);
    }

    /**
     * Clearing reason with null uses setNull. Any other string, including an empty one, is stored
     * through setString.
     */
    public void realmSet$reason(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = this.proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.reasonIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.reasonIndex, row.getIndex(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.reasonIndex);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.reasonIndex, value);
    }

    @SuppressWarnings("cast")
    public boolean realmGet$sentToServer() {
        proxyState.getRealm$realm().checkIfValid();
        // Required BOOLEAN column read directly.
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.sentToServerIndex);
    }

    /**
     * Same required-boolean pattern as isCheat, against the sentToServer column.
     */
    public void realmSet$sentToServer(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = this.proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.sentToServerIndex, row.getIndex(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.sentToServerIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$runId() {
        proxyState.getRealm$realm().checkIfValid();
        // runId is the only indexed column besides the primary key in the expected schema; the
        // getter still reads it like any other nullable string.
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.runIdIndex);
    }

    /**
     * Nullable-string setter. Writes go to the indexed runId column, with null routed to setNull.
     */
    public void realmSet$runId(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = this.proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.runIdIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.runIdIndex, row.getIndex(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.runIdIndex);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.runIdIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$mode() {
        proxyState.getRealm$realm().checkIfValid();
        // Nullable STRING column, returned as null when cleared.
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.modeIndex);
    }

    /**
     * Same nullable-string pattern, for the mode column.
     */
    public void realmSet$mode(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = this.proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.modeIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.modeIndex, row.getIndex(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.modeIndex);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.modeIndex, value);
    }

    /**
     * Boxed Integer over a nullable INTEGER column. The null test must come first because getLong
     * returns a primitive and cannot express null. Otherwise the stored long is narrowed to int,
     * so a stored 80 reads back as Integer 80.
     */
    @SuppressWarnings("cast")
    public Integer realmGet$modeConfidence() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNull(columnInfo.modeConfidenceIndex)) {
            return null;
        }
        return (int) proxyState.getRow$realm().getLong(columnInfo.modeConfidenceIndex);
    }

    /**
     * The Integer is unboxed and widened into setLong; null goes to setNull, so the unboxing never
     * meets null.
     */
    public void realmSet$modeConfidence(Integer value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = this.proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.modeConfidenceIndex, row.getIndex(), true);
            } else {
                // value unboxes here, and the null branch just above keeps that from throwing
                // NullPointerException.
                row.getTable().setLong(columnInfo.modeConfidenceIndex, row.getIndex(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.modeConfidenceIndex);
            return;
        }
        proxyState.getRow$realm().setLong(columnInfo.modeConfidenceIndex, value);
    }

    @SuppressWarnings("cast")
    public Long realmGet$modeTime() {
        proxyState.getRealm$realm().checkIfValid();
        // Nullable INTEGER column exposed as a boxed Long. A null cell returns null, and any other
        // value is boxed from getLong without narrowing.
        if (proxyState.getRow$realm().isNull(columnInfo.modeTimeIndex)) {
            return null;
        }
        return (java.lang.Long) proxyState.getRow$realm().getLong(columnInfo.modeTimeIndex);
    }

    /**
     * Same nullable pattern as modeConfidence, but the long is written without any narrowing.
     */
    public void realmSet$modeTime(Long value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = this.proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.modeTimeIndex, row.getIndex(), true);
            } else {
                row.getTable().setLong(columnInfo.modeTimeIndex, row.getIndex(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.modeTimeIndex);
            return;
        }
        proxyState.getRow$realm().setLong(columnInfo.modeTimeIndex, value);
    }

    // Flags per property: isPrimaryKey, isIndexed, isRequired.
    @SuppressWarnings("cast")
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // Describes the table this class expects, in the same order as FIELD_NAMES: 18 persisted
        // properties and zero of the second kind the builder counts. timestamp is the primary key.
        // The seven optional properties are the five Strings plus the boxed modeConfidence and
        // modeTime, exactly the ones whose setters accept null. runId is the only other indexed
        // property.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("GPSLocationInfo", 18, 0);
        builder.addPersistedProperty("timestamp", RealmFieldType.INTEGER, true, true, true);
        builder.addPersistedProperty("latitude", RealmFieldType.DOUBLE, false, false, true);
        builder.addPersistedProperty("longitude", RealmFieldType.DOUBLE, false, false, true);
        builder.addPersistedProperty("distanceCovered", RealmFieldType.DOUBLE, false, false, true);
        builder.addPersistedProperty("totalTimeTaken", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("currSpeed", RealmFieldType.DOUBLE, false, false, true);
        builder.addPersistedProperty("bearing", RealmFieldType.FLOAT, false, false, true);
        builder.addPersistedProperty("steps", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("runStatus", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("provider", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("accuracy", RealmFieldType.FLOAT, false, false, true);
        builder.addPersistedProperty("isCheat", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty("reason", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("sentToServer", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty("runId", RealmFieldType.STRING, false, true, false);
        builder.addPersistedProperty("mode", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("modeConfidence", RealmFieldType.INTEGER, false, false, false);
        builder.addPersistedProperty("modeTime", RealmFieldType.INTEGER, false, false, false);
        return builder.build();
    }

    /**
     * Built once during class initialisation, after the FIELD_NAMES block above.
     * getExpectedObjectSchemaInfo returns this same instance on every call.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Each call resolves the indices afresh from schemaInfo and returns a new instance; nothing is
     * cached here.
     */
    public static GPSLocationInfoColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new GPSLocationInfoColumnInfo(schemaInfo);
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Turns one JSONObject into a managed GPSLocationInfo keyed by timestamp. With update true, it
     * first looks for a row with that timestamp and, if one exists, writes the JSON values onto
     * it; otherwise it creates a row. Only keys present in the JSON are written, so on update the
     * missing keys keep their stored values. Example: update true, a row with timestamp 1000
     * exists, and JSON {timestamp:1000, steps:42} changes only steps to 42.
     */
    public static GPSLocationInfo createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException{
        // A new object created from JSON excludes no fields.
        final List<String> excludeFields = Collections.<String> emptyList();
        GPSLocationInfo obj = null;
        if (update) {
            Table table = realm.getTable(GPSLocationInfo.class);
            final GPSLocationInfoColumnInfo columnInfo = (GPSLocationInfoColumnInfo) realm.getSchema().getColumnInfo(GPSLocationInfo.class);
            long pkColumnIndex = columnInfo.timestampIndex;
            long rowIndex = Table.NO_MATCH;
            // A JSON-null timestamp skips the lookup, leaving rowIndex at NO_MATCH so the creation
            // branch below runs.
            if (!json.isNull("timestamp")) {
                // findFirstLong returns the index of the first row whose timestamp equals the JSON
                // value, or NO_MATCH.
                rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("timestamp"));
            }
            if (rowIndex != Table.NO_MATCH) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    // The context has to be set before the constructor runs, so that
                    // realm$injectObjectContext binds the new proxy to this existing row. The
                    // false argument keeps construction-time values from being written onto it.
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(GPSLocationInfo.class), false, Collections.<String> emptyList());
                    obj = new io.realm.GPSLocationInfoRealmProxy();
                } finally {
                    // Clearing in finally keeps the thread-local context from leaking into the
                    // next object built on this thread, even when construction throws.
                    objectContext.clear();
                }
            }
        }
        if (obj == null) {
            // A missing timestamp key is rejected, while an explicit JSON null is passed to
            // createObjectInternal as a null primary key.
            if (json.has("timestamp")) {
                if (json.isNull("timestamp")) {
                    obj = (io.realm.GPSLocationInfoRealmProxy) realm.createObjectInternal(GPSLocationInfo.class, null, true, excludeFields);
                } else {
                    // Passes true for accepting default values, where copy passes false. Columns
                    // whose keys are absent from the JSON therefore keep whatever was stored while
                    // the proxy was being constructed.
                    obj = (io.realm.GPSLocationInfoRealmProxy) realm.createObjectInternal(GPSLocationInfo.class, json.getLong("timestamp"), true, excludeFields);
                }
            } else {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'timestamp'.");
            }
        }
        // Values are applied through the proxy interface in this fixed order, whatever the key
        // order in the JSON. An exception on a later key therefore leaves the earlier columns
        // already written on the managed row.
        final GPSLocationInfoRealmProxyInterface objProxy = (GPSLocationInfoRealmProxyInterface) obj;
        if (json.has("latitude")) {
            if (json.isNull("latitude")) {
                // Required numeric and boolean columns reject a JSON null with
                // IllegalArgumentException instead of storing zero or false.
                throw new IllegalArgumentException("Trying to set non-nullable field 'latitude' to null.");
            } else {
                objProxy.realmSet$latitude((double) json.getDouble("latitude"));
            }
        }
        if (json.has("longitude")) {
            if (json.isNull("longitude")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'longitude' to null.");
            } else {
                objProxy.realmSet$longitude((double) json.getDouble("longitude"));
            }
        }
        if (json.has("distanceCovered")) {
            if (json.isNull("distanceCovered")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'distanceCovered' to null.");
            } else {
                objProxy.realmSet$distanceCovered((double) json.getDouble("distanceCovered"));
            }
        }
        if (json.has("totalTimeTaken")) {
            if (json.isNull("totalTimeTaken")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'totalTimeTaken' to null.");
            } else {
                objProxy.realmSet$totalTimeTaken((long) json.getLong("totalTimeTaken"));
            }
        }
        if (json.has("currSpeed")) {
            if (json.isNull("currSpeed")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'currSpeed' to null.");
            } else {
                objProxy.realmSet$currSpeed((double) json.getDouble("currSpeed"));
            }
        }
        if (json.has("bearing")) {
            if (json.isNull("bearing")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'bearing' to null.");
            } else {
                // getDouble followed by a cast to float narrows the value, so a JSON 0.1 is stored
                // as the nearest float rather than the exact double.
                objProxy.realmSet$bearing((float) json.getDouble("bearing"));
            }
        }
        if (json.has("steps")) {
            if (json.isNull("steps")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'steps' to null.");
            } else {
                objProxy.realmSet$steps((long) json.getLong("steps"));
            }
        }
        if (json.has("runStatus")) {
            if (json.isNull("runStatus")) {
                // Nullable columns accept JSON null and clear the stored value, which on update
                // removes what the row held before.
                objProxy.realmSet$runStatus(null);
            } else {
                objProxy.realmSet$runStatus((String) json.getString("runStatus"));
            }
        }
        if (json.has("provider")) {
            if (json.isNull("provider")) {
                objProxy.realmSet$provider(null);
            } else {
                objProxy.realmSet$provider((String) json.getString("provider"));
            }
        }
        if (json.has("accuracy")) {
            if (json.isNull("accuracy")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'accuracy' to null.");
            } else {
                // Narrowed to float like bearing, because accuracy is a FLOAT column.
                objProxy.realmSet$accuracy((float) json.getDouble("accuracy"));
            }
        }
        if (json.has("isCheat")) {
            if (json.isNull("isCheat")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'isCheat' to null.");
            } else {
                objProxy.realmSet$isCheat((boolean) json.getBoolean("isCheat"));
            }
        }
        if (json.has("reason")) {
            if (json.isNull("reason")) {
                objProxy.realmSet$reason(null);
            } else {
                objProxy.realmSet$reason((String) json.getString("reason"));
            }
        }
        if (json.has("sentToServer")) {
            if (json.isNull("sentToServer")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'sentToServer' to null.");
            } else {
                objProxy.realmSet$sentToServer((boolean) json.getBoolean("sentToServer"));
            }
        }
        if (json.has("runId")) {
            if (json.isNull("runId")) {
                objProxy.realmSet$runId(null);
            } else {
                objProxy.realmSet$runId((String) json.getString("runId"));
            }
        }
        if (json.has("mode")) {
            if (json.isNull("mode")) {
                objProxy.realmSet$mode(null);
            } else {
                objProxy.realmSet$mode((String) json.getString("mode"));
            }
        }
        if (json.has("modeConfidence")) {
            if (json.isNull("modeConfidence")) {
                objProxy.realmSet$modeConfidence(null);
            } else {
                // getInt reads the number as an int, which is then boxed for the nullable Integer
                // setter.
                objProxy.realmSet$modeConfidence((int) json.getInt("modeConfidence"));
            }
        }
        if (json.has("modeTime")) {
            if (json.isNull("modeTime")) {
                objProxy.realmSet$modeTime(null);
            } else {
                objProxy.realmSet$modeTime((long) json.getLong("modeTime"));
            }
        }
        return obj;
    }

    /**
     * Reads one JSON object from the stream into an unmanaged GPSLocationInfo and copies it into
     * the Realm only after the whole object has been read. Because of that, properties that come
     * before timestamp in the stream are still accepted. The reader must be positioned at the
     * start of an object, since beginObject and endObject consume its braces.
     */
    @TargetApi(11)
    public static GPSLocationInfo createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // Set only after a non-null timestamp has been read, and checked once the loop has
        // finished.
        boolean jsonHasPrimaryKey = false;
        // Created with new, not as a proxy, so no row exists until copyToRealm at the end.
        final GPSLocationInfo obj = new GPSLocationInfo();
        final GPSLocationInfoRealmProxyInterface objProxy = (GPSLocationInfoRealmProxyInterface) obj;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("timestamp")) {
                if (reader.peek() == JsonToken.NULL) {
                    // The null token is consumed before throwing, so the reader has moved past the
                    // value when the exception leaves this method.
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'timestamp' to null.");
                } else {
                    // A timestamp of the wrong token type makes nextLong throw, and in that case
                    // jsonHasPrimaryKey stays false.
                    objProxy.realmSet$timestamp((long) reader.nextLong());
                }
                jsonHasPrimaryKey = true;
            } else if (name.equals("latitude")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'latitude' to null.");
                } else {
                    objProxy.realmSet$latitude((double) reader.nextDouble());
                }
            } else if (name.equals("longitude")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'longitude' to null.");
                } else {
                    objProxy.realmSet$longitude((double) reader.nextDouble());
                }
            } else if (name.equals("distanceCovered")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'distanceCovered' to null.");
                } else {
                    objProxy.realmSet$distanceCovered((double) reader.nextDouble());
                }
            } else if (name.equals("totalTimeTaken")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'totalTimeTaken' to null.");
                } else {
                    objProxy.realmSet$totalTimeTaken((long) reader.nextLong());
                }
            } else if (name.equals("currSpeed")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'currSpeed' to null.");
                } else {
                    objProxy.realmSet$currSpeed((double) reader.nextDouble());
                }
            } else if (name.equals("bearing")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'bearing' to null.");
                } else {
                    objProxy.realmSet$bearing((float) reader.nextDouble());
                }
            } else if (name.equals("steps")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'steps' to null.");
                } else {
                    objProxy.realmSet$steps((long) reader.nextLong());
                }
            } else if (name.equals("runStatus")) {
                // Nullable properties invert the test: a non-null token is read as a string, and a
                // null token is skipped and stored as null.
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$runStatus((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$runStatus(null);
                }
            } else if (name.equals("provider")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$provider((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$provider(null);
                }
            } else if (name.equals("accuracy")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'accuracy' to null.");
                } else {
                    objProxy.realmSet$accuracy((float) reader.nextDouble());
                }
            } else if (name.equals("isCheat")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'isCheat' to null.");
                } else {
                    objProxy.realmSet$isCheat((boolean) reader.nextBoolean());
                }
            } else if (name.equals("reason")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$reason((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$reason(null);
                }
            } else if (name.equals("sentToServer")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'sentToServer' to null.");
                } else {
                    objProxy.realmSet$sentToServer((boolean) reader.nextBoolean());
                }
            } else if (name.equals("runId")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$runId((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$runId(null);
                }
            } else if (name.equals("mode")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$mode((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$mode(null);
                }
            } else if (name.equals("modeConfidence")) {
                if (reader.peek() != JsonToken.NULL) {
                    // nextInt reads the number as an int before it is boxed for the nullable
                    // setter.
                    objProxy.realmSet$modeConfidence((int) reader.nextInt());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$modeConfidence(null);
                }
            } else if (name.equals("modeTime")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$modeTime((long) reader.nextLong());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$modeTime(null);
                }
            } else {
                // Keys that are not one of the 18 properties are consumed and ignored, so extra
                // JSON content does not stop parsing.
                reader.skipValue();
            }
        }
        reader.endObject();
        // The key may appear anywhere in the object, which is why this check waits until
        // endObject.
        if (!jsonHasPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'timestamp'.");
        }
        // copyToRealm creates the managed row from the filled-in unmanaged object and returns the
        // managed result, not obj itself.
        return realm.copyToRealm(obj);
    }

    /**
     * Returns a managed GPSLocationInfo for object in realm. An object already managed by a Realm
     * with the same path is returned unchanged, and one managed on another thread is rejected.
     * Otherwise, cache returns any copy already made for this source during the operation, and
     * update chooses between overwriting the row with the same timestamp and creating a new row.
     */
    public static GPSLocationInfo copyOrUpdate(Realm realm, GPSLocationInfo object, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy realmProxy = (RealmObjectProxy) object;
            BaseRealm otherRealm = realmProxy.realmGet$proxyState().getRealm$realm();
            if (otherRealm != null) {
                // The thread check runs before the path check, so an object from a Realm with the
                // same path on a different thread is rejected rather than returned.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other" +
                        " threads cannot be copied into this Realm instance.");
                }
                // A managed object from a Realm with a different path falls through and is copied
                // like an unmanaged one.
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache maps each source object to its managed counterpart, so an object reached twice
        // in one operation is copied only once.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (GPSLocationInfo) cachedRealmObject;
        } else {
            io.realm.GPSLocationInfoRealmProxy realmObject = null;
            if (update) {
                Table table = realm.getTable(GPSLocationInfo.class);
                final GPSLocationInfoColumnInfo columnInfo = (GPSLocationInfoColumnInfo) realm.getSchema().getColumnInfo(GPSLocationInfo.class);
                long pkColumnIndex = columnInfo.timestampIndex;
                // The source's timestamp selects the target row; findFirstLong yields NO_MATCH
                // when no row holds it.
                long rowIndex = table.findFirstLong(pkColumnIndex, ((GPSLocationInfoRealmProxyInterface) object).realmGet$timestamp());
                if (rowIndex != Table.NO_MATCH) {
                    try {
                        objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(GPSLocationInfo.class), false, Collections.<String> emptyList());
                        realmObject = new io.realm.GPSLocationInfoRealmProxy();
                        // The proxy is cached before update runs, so the source already maps to
                        // this row while its fields are being written.
                        cache.put(object, (RealmObjectProxy) realmObject);
                    } finally {
                        objectContext.clear();
                    }
                } else {
                    // No row holds this timestamp, so the request becomes a plain copy;
                    // reassigning update also means copy receives false.
                    update = false;
                }
            }

            if (update) {
                return update(realm, realmObject, object, cache);
            } else {
                return copy(realm, object, update, cache);
            }
        }
    }

    /**
     * Creates a new row keyed by the source's timestamp and copies the other 17 properties onto it
     * through the proxy setters. timestamp is not copied again because the proxy setter throws
     * once construction is over. Example: a source with timestamp 1000 and runId r1 yields a
     * managed row 1000 whose runId is r1.
     */
    public static GPSLocationInfo copy(Realm realm, GPSLocationInfo newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (GPSLocationInfo) cachedRealmObject;
        } else {
            // default values are not accepted for the new object.
            GPSLocationInfo realmObject = realm.createObjectInternal(GPSLocationInfo.class, ((GPSLocationInfoRealmProxyInterface) newObject).realmGet$timestamp(), false, Collections.<String>emptyList());
            // Caching right after creation, before any fields are copied, means a lookup of
            // newObject later in this operation finds the new row.
            cache.put(newObject, (RealmObjectProxy) realmObject);
            GPSLocationInfoRealmProxyInterface realmObjectSource = (GPSLocationInfoRealmProxyInterface) newObject;
            GPSLocationInfoRealmProxyInterface realmObjectCopy = (GPSLocationInfoRealmProxyInterface) realmObject;

            // Each setter runs after construction has finished, so it writes straight to the row;
            // a null from a nullable getter clears that column.
            realmObjectCopy.realmSet$latitude(realmObjectSource.realmGet$latitude());
            realmObjectCopy.realmSet$longitude(realmObjectSource.realmGet$longitude());
            realmObjectCopy.realmSet$distanceCovered(realmObjectSource.realmGet$distanceCovered());
            realmObjectCopy.realmSet$totalTimeTaken(realmObjectSource.realmGet$totalTimeTaken());
            realmObjectCopy.realmSet$currSpeed(realmObjectSource.realmGet$currSpeed());
            realmObjectCopy.realmSet$bearing(realmObjectSource.realmGet$bearing());
            realmObjectCopy.realmSet$steps(realmObjectSource.realmGet$steps());
            realmObjectCopy.realmSet$runStatus(realmObjectSource.realmGet$runStatus());
            realmObjectCopy.realmSet$provider(realmObjectSource.realmGet$provider());
            realmObjectCopy.realmSet$accuracy(realmObjectSource.realmGet$accuracy());
            realmObjectCopy.realmSet$isCheat(realmObjectSource.realmGet$isCheat());
            realmObjectCopy.realmSet$reason(realmObjectSource.realmGet$reason());
            realmObjectCopy.realmSet$sentToServer(realmObjectSource.realmGet$sentToServer());
            realmObjectCopy.realmSet$runId(realmObjectSource.realmGet$runId());
            realmObjectCopy.realmSet$mode(realmObjectSource.realmGet$mode());
            realmObjectCopy.realmSet$modeConfidence(realmObjectSource.realmGet$modeConfidence());
            realmObjectCopy.realmSet$modeTime(realmObjectSource.realmGet$modeTime());
            return realmObject;
        }
    }

    /**
     * Writes object as a new row through native table calls, without creating a proxy, and returns
     * the row index. An object already managed by a Realm with the same path is not written again;
     * its current row index is returned instead. A timestamp that already exists in the table goes
     * to throwDuplicatePrimaryKeyException rather than overwriting that row.
     */
    public static long insert(Realm realm, GPSLocationInfo object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy realmProxy = (RealmObjectProxy) object;
            if (realmProxy.realmGet$proxyState().getRealm$realm() != null && realmProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return realmProxy.realmGet$proxyState().getRow$realm().getIndex();
            }
        }
        Table table = realm.getTable(GPSLocationInfo.class);
        long tableNativePtr = table.getNativePtr();
        GPSLocationInfoColumnInfo columnInfo = (GPSLocationInfoColumnInfo) realm.getSchema().getColumnInfo(GPSLocationInfo.class);
        long pkColumnIndex = columnInfo.timestampIndex;
        long rowIndex = Table.NO_MATCH;
        // The timestamp is boxed into an Object so it can be handed to
        // throwDuplicatePrimaryKeyException for the error.
        Object primaryKeyValue = ((GPSLocationInfoRealmProxyInterface) object).realmGet$timestamp();
        if (primaryKeyValue != null) {
            rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$timestamp());
        }
        if (rowIndex == Table.NO_MATCH) {
            // createRowWithPrimaryKey creates the row with its key already set, so the native
            // setters below only fill the other 17 columns.
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$timestamp());
        } else {
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // The row index is recorded for the source object so that other work on the same object
        // can reuse it.
        cache.put(object, rowIndex);
        // Each native setter passes false as its last argument, where the construction-time branch
        // of the proxy setters passes true.
        Table.nativeSetDouble(tableNativePtr, columnInfo.latitudeIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$latitude(), false);
        Table.nativeSetDouble(tableNativePtr, columnInfo.longitudeIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$longitude(), false);
        Table.nativeSetDouble(tableNativePtr, columnInfo.distanceCoveredIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$distanceCovered(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.totalTimeTakenIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$totalTimeTaken(), false);
        Table.nativeSetDouble(tableNativePtr, columnInfo.currSpeedIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$currSpeed(), false);
        Table.nativeSetFloat(tableNativePtr, columnInfo.bearingIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$bearing(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.stepsIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$steps(), false);
        String realmGet$runStatus = ((GPSLocationInfoRealmProxyInterface)object).realmGet$runStatus();
        // A null string or boxed value is skipped instead of written, so that column keeps
        // whatever the new row was created with.
        if (realmGet$runStatus != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.runStatusIndex, rowIndex, realmGet$runStatus, false);
        }
        String realmGet$provider = ((GPSLocationInfoRealmProxyInterface)object).realmGet$provider();
        if (realmGet$provider != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.providerIndex, rowIndex, realmGet$provider, false);
        }
        Table.nativeSetFloat(tableNativePtr, columnInfo.accuracyIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$accuracy(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isCheatIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$isCheat(), false);
        String realmGet$reason = ((GPSLocationInfoRealmProxyInterface)object).realmGet$reason();
        if (realmGet$reason != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.reasonIndex, rowIndex, realmGet$reason, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.sentToServerIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$sentToServer(), false);
        String realmGet$runId = ((GPSLocationInfoRealmProxyInterface)object).realmGet$runId();
        if (realmGet$runId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.runIdIndex, rowIndex, realmGet$runId, false);
        }
        String realmGet$mode = ((GPSLocationInfoRealmProxyInterface)object).realmGet$mode();
        if (realmGet$mode != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.modeIndex, rowIndex, realmGet$mode, false);
        }
        Integer realmGet$modeConfidence = ((GPSLocationInfoRealmProxyInterface)object).realmGet$modeConfidence();
        if (realmGet$modeConfidence != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.modeConfidenceIndex, rowIndex, realmGet$modeConfidence, false);
        }
        Long realmGet$modeTime = ((GPSLocationInfoRealmProxyInterface)object).realmGet$modeTime();
        if (realmGet$modeTime != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.modeTimeIndex, rowIndex, realmGet$modeTime, false);
        }
        return rowIndex;
    }

    /**
     * Batch form of insert, resolving the table, its native pointer and the column info once for
     * all objects. Each element is cast to GPSLocationInfo, so an iterator containing another
     * model fails with ClassCastException. Objects already in cache are skipped, including repeats
     * earlier in the same iterator. A timestamp already in the table goes to the duplicate-key
     * path, after the rows written for earlier elements.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(GPSLocationInfo.class);
        long tableNativePtr = table.getNativePtr();
        GPSLocationInfoColumnInfo columnInfo = (GPSLocationInfoColumnInfo) realm.getSchema().getColumnInfo(GPSLocationInfo.class);
        long pkColumnIndex = columnInfo.timestampIndex;
        RealmModel object = null;
        while (objects.hasNext()) {
            object = (GPSLocationInfo) objects.next();
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy) {
                    RealmObjectProxy realmProxy = (RealmObjectProxy) object;
                    if (realmProxy.realmGet$proxyState().getRealm$realm() != null && realmProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        // Managed objects of the same Realm are only recorded with their existing
                        // row index, and continue skips writing their fields.
                        cache.put(object, realmProxy.realmGet$proxyState().getRow$realm().getIndex());
                        continue;
                    }
                }
                long rowIndex = Table.NO_MATCH;
                Object primaryKeyValue = ((GPSLocationInfoRealmProxyInterface) object).realmGet$timestamp();
                if (primaryKeyValue != null) {
                    rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$timestamp());
                }
                if (rowIndex == Table.NO_MATCH) {
                    rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$timestamp());
                } else {
                    Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
                }
                cache.put(object, rowIndex);
                Table.nativeSetDouble(tableNativePtr, columnInfo.latitudeIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$latitude(), false);
                Table.nativeSetDouble(tableNativePtr, columnInfo.longitudeIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$longitude(), false);
                Table.nativeSetDouble(tableNativePtr, columnInfo.distanceCoveredIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$distanceCovered(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.totalTimeTakenIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$totalTimeTaken(), false);
                Table.nativeSetDouble(tableNativePtr, columnInfo.currSpeedIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$currSpeed(), false);
                Table.nativeSetFloat(tableNativePtr, columnInfo.bearingIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$bearing(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.stepsIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$steps(), false);
                String realmGet$runStatus = ((GPSLocationInfoRealmProxyInterface)object).realmGet$runStatus();
                if (realmGet$runStatus != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.runStatusIndex, rowIndex, realmGet$runStatus, false);
                }
                String realmGet$provider = ((GPSLocationInfoRealmProxyInterface)object).realmGet$provider();
                if (realmGet$provider != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.providerIndex, rowIndex, realmGet$provider, false);
                }
                Table.nativeSetFloat(tableNativePtr, columnInfo.accuracyIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$accuracy(), false);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isCheatIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$isCheat(), false);
                String realmGet$reason = ((GPSLocationInfoRealmProxyInterface)object).realmGet$reason();
                if (realmGet$reason != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.reasonIndex, rowIndex, realmGet$reason, false);
                }
                Table.nativeSetBoolean(tableNativePtr, columnInfo.sentToServerIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$sentToServer(), false);
                String realmGet$runId = ((GPSLocationInfoRealmProxyInterface)object).realmGet$runId();
                if (realmGet$runId != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.runIdIndex, rowIndex, realmGet$runId, false);
                }
                String realmGet$mode = ((GPSLocationInfoRealmProxyInterface)object).realmGet$mode();
                if (realmGet$mode != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.modeIndex, rowIndex, realmGet$mode, false);
                }
                Integer realmGet$modeConfidence = ((GPSLocationInfoRealmProxyInterface)object).realmGet$modeConfidence();
                if (realmGet$modeConfidence != null) {
                    Table.nativeSetLong(tableNativePtr, columnInfo.modeConfidenceIndex, rowIndex, realmGet$modeConfidence, false);
                }
                Long realmGet$modeTime = ((GPSLocationInfoRealmProxyInterface)object).realmGet$modeTime();
                if (realmGet$modeTime != null) {
                    Table.nativeSetLong(tableNativePtr, columnInfo.modeTimeIndex, rowIndex, realmGet$modeTime, false);
                }
            }
        }
    }

    /**
     * Like insert, except that a row with the same timestamp is reused instead of being reported
     * as a duplicate, and every column is overwritten. Example: the table holds timestamp 1000
     * with mode walk. Writing an object with timestamp 1000 and mode null leaves row 1000 with
     * mode null, where insert would have reported a duplicate key.
     */
    public static long insertOrUpdate(Realm realm, GPSLocationInfo object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy realmProxy = (RealmObjectProxy) object;
            if (realmProxy.realmGet$proxyState().getRealm$realm() != null && realmProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return realmProxy.realmGet$proxyState().getRow$realm().getIndex();
            }
        }
        Table table = realm.getTable(GPSLocationInfo.class);
        long tableNativePtr = table.getNativePtr();
        GPSLocationInfoColumnInfo columnInfo = (GPSLocationInfoColumnInfo) realm.getSchema().getColumnInfo(GPSLocationInfo.class);
        long pkColumnIndex = columnInfo.timestampIndex;
        long rowIndex = Table.NO_MATCH;
        Object primaryKeyValue = ((GPSLocationInfoRealmProxyInterface) object).realmGet$timestamp();
        if (primaryKeyValue != null) {
            rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$timestamp());
        }
        if (rowIndex == Table.NO_MATCH) {
            // A row is created only when the lookup found none; otherwise the existing row is
            // written in place.
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$timestamp());
        }
        cache.put(object, rowIndex);
        Table.nativeSetDouble(tableNativePtr, columnInfo.latitudeIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$latitude(), false);
        Table.nativeSetDouble(tableNativePtr, columnInfo.longitudeIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$longitude(), false);
        Table.nativeSetDouble(tableNativePtr, columnInfo.distanceCoveredIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$distanceCovered(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.totalTimeTakenIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$totalTimeTaken(), false);
        Table.nativeSetDouble(tableNativePtr, columnInfo.currSpeedIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$currSpeed(), false);
        Table.nativeSetFloat(tableNativePtr, columnInfo.bearingIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$bearing(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.stepsIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$steps(), false);
        String realmGet$runStatus = ((GPSLocationInfoRealmProxyInterface)object).realmGet$runStatus();
        if (realmGet$runStatus != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.runStatusIndex, rowIndex, realmGet$runStatus, false);
        } else {
            // The explicit null write, which insert does not have, is what lets an update clear a
            // value stored earlier.
            Table.nativeSetNull(tableNativePtr, columnInfo.runStatusIndex, rowIndex, false);
        }
        String realmGet$provider = ((GPSLocationInfoRealmProxyInterface)object).realmGet$provider();
        if (realmGet$provider != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.providerIndex, rowIndex, realmGet$provider, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.providerIndex, rowIndex, false);
        }
        Table.nativeSetFloat(tableNativePtr, columnInfo.accuracyIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$accuracy(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isCheatIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$isCheat(), false);
        String realmGet$reason = ((GPSLocationInfoRealmProxyInterface)object).realmGet$reason();
        if (realmGet$reason != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.reasonIndex, rowIndex, realmGet$reason, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.reasonIndex, rowIndex, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.sentToServerIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$sentToServer(), false);
        String realmGet$runId = ((GPSLocationInfoRealmProxyInterface)object).realmGet$runId();
        if (realmGet$runId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.runIdIndex, rowIndex, realmGet$runId, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.runIdIndex, rowIndex, false);
        }
        String realmGet$mode = ((GPSLocationInfoRealmProxyInterface)object).realmGet$mode();
        if (realmGet$mode != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.modeIndex, rowIndex, realmGet$mode, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.modeIndex, rowIndex, false);
        }
        Integer realmGet$modeConfidence = ((GPSLocationInfoRealmProxyInterface)object).realmGet$modeConfidence();
        if (realmGet$modeConfidence != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.modeConfidenceIndex, rowIndex, realmGet$modeConfidence, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.modeConfidenceIndex, rowIndex, false);
        }
        Long realmGet$modeTime = ((GPSLocationInfoRealmProxyInterface)object).realmGet$modeTime();
        if (realmGet$modeTime != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.modeTimeIndex, rowIndex, realmGet$modeTime, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.modeTimeIndex, rowIndex, false);
        }
        return rowIndex;
    }

    /**
     * Batch form of insertOrUpdate with the same steps for each object. Objects already in cache
     * are skipped, but two distinct elements sharing a timestamp are both written to that one row,
     * so the later element's values are the ones left.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(GPSLocationInfo.class);
        long tableNativePtr = table.getNativePtr();
        GPSLocationInfoColumnInfo columnInfo = (GPSLocationInfoColumnInfo) realm.getSchema().getColumnInfo(GPSLocationInfo.class);
        long pkColumnIndex = columnInfo.timestampIndex;
        RealmModel object = null;
        while (objects.hasNext()) {
            object = (GPSLocationInfo) objects.next();
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy) {
                    RealmObjectProxy realmProxy = (RealmObjectProxy) object;
                    if (realmProxy.realmGet$proxyState().getRealm$realm() != null && realmProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        // A managed object from this Realm is recorded with its current row index
                        // and not rewritten.
                        cache.put(object, realmProxy.realmGet$proxyState().getRow$realm().getIndex());
                        continue;
                    }
                }
                long rowIndex = Table.NO_MATCH;
                Object primaryKeyValue = ((GPSLocationInfoRealmProxyInterface) object).realmGet$timestamp();
                if (primaryKeyValue != null) {
                    rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$timestamp());
                }
                if (rowIndex == Table.NO_MATCH) {
                    rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$timestamp());
                }
                cache.put(object, rowIndex);
                Table.nativeSetDouble(tableNativePtr, columnInfo.latitudeIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$latitude(), false);
                Table.nativeSetDouble(tableNativePtr, columnInfo.longitudeIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$longitude(), false);
                Table.nativeSetDouble(tableNativePtr, columnInfo.distanceCoveredIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$distanceCovered(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.totalTimeTakenIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$totalTimeTaken(), false);
                Table.nativeSetDouble(tableNativePtr, columnInfo.currSpeedIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$currSpeed(), false);
                Table.nativeSetFloat(tableNativePtr, columnInfo.bearingIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$bearing(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.stepsIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$steps(), false);
                String realmGet$runStatus = ((GPSLocationInfoRealmProxyInterface)object).realmGet$runStatus();
                if (realmGet$runStatus != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.runStatusIndex, rowIndex, realmGet$runStatus, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.runStatusIndex, rowIndex, false);
                }
                String realmGet$provider = ((GPSLocationInfoRealmProxyInterface)object).realmGet$provider();
                if (realmGet$provider != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.providerIndex, rowIndex, realmGet$provider, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.providerIndex, rowIndex, false);
                }
                Table.nativeSetFloat(tableNativePtr, columnInfo.accuracyIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$accuracy(), false);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isCheatIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$isCheat(), false);
                String realmGet$reason = ((GPSLocationInfoRealmProxyInterface)object).realmGet$reason();
                if (realmGet$reason != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.reasonIndex, rowIndex, realmGet$reason, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.reasonIndex, rowIndex, false);
                }
                Table.nativeSetBoolean(tableNativePtr, columnInfo.sentToServerIndex, rowIndex, ((GPSLocationInfoRealmProxyInterface)object).realmGet$sentToServer(), false);
                String realmGet$runId = ((GPSLocationInfoRealmProxyInterface)object).realmGet$runId();
                if (realmGet$runId != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.runIdIndex, rowIndex, realmGet$runId, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.runIdIndex, rowIndex, false);
                }
                String realmGet$mode = ((GPSLocationInfoRealmProxyInterface)object).realmGet$mode();
                if (realmGet$mode != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.modeIndex, rowIndex, realmGet$mode, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.modeIndex, rowIndex, false);
                }
                Integer realmGet$modeConfidence = ((GPSLocationInfoRealmProxyInterface)object).realmGet$modeConfidence();
                if (realmGet$modeConfidence != null) {
                    Table.nativeSetLong(tableNativePtr, columnInfo.modeConfidenceIndex, rowIndex, realmGet$modeConfidence, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.modeConfidenceIndex, rowIndex, false);
                }
                Long realmGet$modeTime = ((GPSLocationInfoRealmProxyInterface)object).realmGet$modeTime();
                if (realmGet$modeTime != null) {
                    Table.nativeSetLong(tableNativePtr, columnInfo.modeTimeIndex, rowIndex, realmGet$modeTime, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.modeTimeIndex, rowIndex, false);
                }
            }
        }
    }

    /**
     * Builds an unmanaged GPSLocationInfo holding the current values of realmObject. It returns
     * null for a null source or when currentDepth exceeds maxDepth: currentDepth 1 with maxDepth 0
     * yields null, while 0 and 0 copies. cache keeps one unmanaged copy per source together with
     * the smallest depth at which that source was reached.
     */
    public static GPSLocationInfo createDetachedCopy(GPSLocationInfo realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        RealmObjectProxy.CacheData<RealmModel> cachedObject = cache.get(realmObject);
        GPSLocationInfo unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new GPSLocationInfo();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                // Reached again at the same or a greater depth, so the earlier copy is returned
                // without copying values again.
                return (GPSLocationInfo)cachedObject.object;
            }
            // Reached at a smaller depth than before, for example 1 after 2: the same unmanaged
            // instance is refilled below and minDepth drops to 1.
            unmanagedObject = (GPSLocationInfo)cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        GPSLocationInfoRealmProxyInterface unmanagedCopy = (GPSLocationInfoRealmProxyInterface) unmanagedObject;
        GPSLocationInfoRealmProxyInterface realmSource = (GPSLocationInfoRealmProxyInterface) realmObject;
        // Unlike copy and update, timestamp is set here, because the target was made with new
        // GPSLocationInfo() and is not a proxy with a write-once primary key.
        unmanagedCopy.realmSet$timestamp(realmSource.realmGet$timestamp());
        unmanagedCopy.realmSet$latitude(realmSource.realmGet$latitude());
        unmanagedCopy.realmSet$longitude(realmSource.realmGet$longitude());
        unmanagedCopy.realmSet$distanceCovered(realmSource.realmGet$distanceCovered());
        unmanagedCopy.realmSet$totalTimeTaken(realmSource.realmGet$totalTimeTaken());
        unmanagedCopy.realmSet$currSpeed(realmSource.realmGet$currSpeed());
        unmanagedCopy.realmSet$bearing(realmSource.realmGet$bearing());
        unmanagedCopy.realmSet$steps(realmSource.realmGet$steps());
        unmanagedCopy.realmSet$runStatus(realmSource.realmGet$runStatus());
        unmanagedCopy.realmSet$provider(realmSource.realmGet$provider());
        unmanagedCopy.realmSet$accuracy(realmSource.realmGet$accuracy());
        unmanagedCopy.realmSet$isCheat(realmSource.realmGet$isCheat());
        unmanagedCopy.realmSet$reason(realmSource.realmGet$reason());
        unmanagedCopy.realmSet$sentToServer(realmSource.realmGet$sentToServer());
        unmanagedCopy.realmSet$runId(realmSource.realmGet$runId());
        unmanagedCopy.realmSet$mode(realmSource.realmGet$mode());
        unmanagedCopy.realmSet$modeConfidence(realmSource.realmGet$modeConfidence());
        unmanagedCopy.realmSet$modeTime(realmSource.realmGet$modeTime());

        return unmanagedObject;
    }

    /**
     * Overwrites every non-key column of the managed realmObject with the values of newObject and
     * returns realmObject. timestamp is left alone: copyOrUpdate found realmObject by that very
     * key, and the proxy setter would throw. cache is not read or written here.
     */
    static GPSLocationInfo update(Realm realm, GPSLocationInfo realmObject, GPSLocationInfo newObject, Map<RealmModel, RealmObjectProxy> cache) {
        GPSLocationInfoRealmProxyInterface realmObjectTarget = (GPSLocationInfoRealmProxyInterface) realmObject;
        GPSLocationInfoRealmProxyInterface realmObjectSource = (GPSLocationInfoRealmProxyInterface) newObject;
        realmObjectTarget.realmSet$latitude(realmObjectSource.realmGet$latitude());
        realmObjectTarget.realmSet$longitude(realmObjectSource.realmGet$longitude());
        realmObjectTarget.realmSet$distanceCovered(realmObjectSource.realmGet$distanceCovered());
        realmObjectTarget.realmSet$totalTimeTaken(realmObjectSource.realmGet$totalTimeTaken());
        realmObjectTarget.realmSet$currSpeed(realmObjectSource.realmGet$currSpeed());
        realmObjectTarget.realmSet$bearing(realmObjectSource.realmGet$bearing());
        realmObjectTarget.realmSet$steps(realmObjectSource.realmGet$steps());
        realmObjectTarget.realmSet$runStatus(realmObjectSource.realmGet$runStatus());
        realmObjectTarget.realmSet$provider(realmObjectSource.realmGet$provider());
        realmObjectTarget.realmSet$accuracy(realmObjectSource.realmGet$accuracy());
        realmObjectTarget.realmSet$isCheat(realmObjectSource.realmGet$isCheat());
        realmObjectTarget.realmSet$reason(realmObjectSource.realmGet$reason());
        realmObjectTarget.realmSet$sentToServer(realmObjectSource.realmGet$sentToServer());
        realmObjectTarget.realmSet$runId(realmObjectSource.realmGet$runId());
        realmObjectTarget.realmSet$mode(realmObjectSource.realmGet$mode());
        realmObjectTarget.realmSet$modeConfidence(realmObjectSource.realmGet$modeConfidence());
        realmObjectTarget.realmSet$modeTime(realmObjectSource.realmGet$modeTime());
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid object yields Invalid object without calling any getter.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        // For a valid object, the text looks like GPSLocationInfo =
        // proxy[{timestamp:1000},{latitude:12.5},...], with properties in schema order and no
        // trailing comma before the closing bracket.
        StringBuilder stringBuilder = new StringBuilder("GPSLocationInfo = proxy[");
        stringBuilder.append("{timestamp:");
        stringBuilder.append(realmGet$timestamp());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{latitude:");
        stringBuilder.append(realmGet$latitude());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{longitude:");
        stringBuilder.append(realmGet$longitude());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{distanceCovered:");
        stringBuilder.append(realmGet$distanceCovered());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{totalTimeTaken:");
        stringBuilder.append(realmGet$totalTimeTaken());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{currSpeed:");
        stringBuilder.append(realmGet$currSpeed());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{bearing:");
        stringBuilder.append(realmGet$bearing());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{steps:");
        stringBuilder.append(realmGet$steps());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{runStatus:");
        // Nullable getters are called twice here, once for the null test and once for the value,
        // so each is read from the row twice.
        stringBuilder.append(realmGet$runStatus() != null ? realmGet$runStatus() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{provider:");
        stringBuilder.append(realmGet$provider() != null ? realmGet$provider() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{accuracy:");
        stringBuilder.append(realmGet$accuracy());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isCheat:");
        stringBuilder.append(realmGet$isCheat());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{reason:");
        stringBuilder.append(realmGet$reason() != null ? realmGet$reason() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sentToServer:");
        stringBuilder.append(realmGet$sentToServer());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{runId:");
        stringBuilder.append(realmGet$runId() != null ? realmGet$runId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{mode:");
        stringBuilder.append(realmGet$mode() != null ? realmGet$mode() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{modeConfidence:");
        stringBuilder.append(realmGet$modeConfidence() != null ? realmGet$modeConfidence() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{modeTime:");
        stringBuilder.append(realmGet$modeTime() != null ? realmGet$modeTime() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public ProxyState<?> realmGet$proxyState() {
        // Null until realm$injectObjectContext runs; hashCode and equals use it without a null
        // check.
        return proxyState;
    }

    @Override
    public int hashCode() {
        // Combines the Realm path, table name and row index with the usual 17 and 31 multipliers,
        // so it depends on which row this proxy points to, not on its values. The row index is
        // folded the same way as Long.hashCode: index 5 contributes 5, while an index above 2^32
        // mixes its high and low halves. equals compares the same three parts, which keeps the two
        // consistent.
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Two proxies are equal only when they point to the same row: same Realm path, same table
        // name, same row index. Because getClass must match, an unmanaged GPSLocationInfo never
        // equals a proxy, even when every field value is identical.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GPSLocationInfoRealmProxy aGPSLocationInfo = (GPSLocationInfoRealmProxy)o;

        String path = proxyState.getRealm$realm().getPath();
        String otherPath = aGPSLocationInfo.proxyState.getRealm$realm().getPath();
        // Null-tolerant comparison: two null paths count as equal, while a null and a non-null
        // path do not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aGPSLocationInfo.proxyState.getRow$realm().getTable().getName();
        // The same null-tolerant rule applies to table names.
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Row index decides last, so two proxies over different rows with identical values are not
        // equal.
        if (proxyState.getRow$realm().getIndex() != aGPSLocationInfo.proxyState.getRow$realm().getIndex()) return false;

        return true;
    }

}
