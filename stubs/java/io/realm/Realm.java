// Stand-in for Realm (in-memory store; the real engine's native library can't load on this JVM).
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One store per configuration name, shared by every instance opened on it. Stored objects are copies of what
 * was given (their @Ignore fields left as the no-arg constructor sets them); queries hand out those copies
 * (managed) and copyFromRealm detached copies of them. A write transaction holds the store for one thread
 * (instances on that thread share it); cancelling it, or closing the thread's last instance while it is
 * open, undoes its inserts, replacements and deletes.
 */
public class Realm implements Closeable {
    /**
     * Each change to a store's tables appends an undo action, and rollback runs them newest first,
     * so that the removals restore their original indexes; commit just drops the log. MANAGED maps
     * each stored copy, by identity, to its store, which lets put return an object already held by
     * that store as it is. Per-thread open counts in the store decide when close must undo a
     * transaction that is still open.
     */
    static final Object LOCK = new Object();
    static final Map<Object, Store> MANAGED = new IdentityHashMap<>();
    private static final Map<String, Store> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private final RealmConfiguration configuration;
    final Store store;
    private boolean closed;

    private Realm(RealmConfiguration configuration, Store store) {
        this.configuration = configuration;
        this.store = store;
        store.open.merge(Thread.currentThread(), 1, Integer::sum);
    }

    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
    }

    /**
     * Each call here makes a new instance with its own closed flag, counted per thread in the
     * store, where Realm hands a thread its cached instance and counts references to it.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        synchronized (LOCK) {
            return new Realm(configuration, STORES.computeIfAbsent(configuration.getRealmFileName(), name -> new Store()));
        }
    }

    public RealmSchema getSchema() {
        checkOpen();
        return new RealmSchema(configuration);
    }

    public void beginTransaction() {
        checkOpen();
        if (store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.writeLock.lock();
    }

    public void commitTransaction() {
        checkWrite();
        synchronized (LOCK) {
            store.undo.clear();
        }
        store.writeLock.unlock();
    }

    public void cancelTransaction() {
        checkWrite();
        rollback();
    }

    private void rollback() {
        synchronized (LOCK) {
            for (int i = store.undo.size() - 1; i >= 0; i--) {
                store.undo.get(i).run();
            }
            store.undo.clear();
        }
        store.writeLock.unlock();
    }

    public boolean isInTransaction() {
        checkOpen();
        return store.writeLock.isHeldByCurrentThread();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        return put(object, false);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return put(object, true);
    }

    public void insertOrUpdate(RealmModel object) {
        put(object, true);
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        for (RealmModel object : objects) {
            put(object, true);
        }
    }

    /** Stores a copy; with update a row of the same primary key is replaced, without it such a row is an error. */
    private <E extends RealmModel> E put(E object, boolean update) {
        checkWrite();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        Field key = primaryKey(object.getClass());
        if (update && key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        synchronized (LOCK) {
            if (MANAGED.get(object) == store) {
                return object;
            }
            E copy = copy(object);
            List<RealmModel> table = store.table(object.getClass());
            if (key != null) {
                Object id = read(copy, key);
                for (int i = 0; i < table.size(); i++) {
                    if (Objects.equals(read(table.get(i), key), id)) {
                        if (!update) {
                            throw new IllegalArgumentException("Primary key value already exists: " + id
                                    + " in " + object.getClass().getSimpleName());
                        }
                        store.set(table, i, copy);
                        return copy;
                    }
                }
            }
            store.add(table, copy);
            return copy;
        }
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkWrite();
        synchronized (LOCK) {
            store.clear(store.table(clazz));
        }
    }

    public void deleteAll() {
        checkWrite();
        synchronized (LOCK) {
            for (List<RealmModel> table : store.tables.values()) {
                store.clear(table);
            }
        }
    }

    /**
     * Any object is copied here, unmanaged ones included, and null gives null, where Realm throws
     * IllegalArgumentException for a null or unmanaged object.
     */
    public <E extends RealmModel> E copyFromRealm(E object) {
        checkOpen();
        synchronized (LOCK) {
            return copy(object);
        }
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        checkOpen();
        List<E> copies = new ArrayList<>();
        synchronized (LOCK) {
            for (E object : objects) {
                copies.add(copy(object));
            }
        }
        return copies;
    }

    /** The thread's last open instance cancels a transaction the thread left open. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        boolean last;
        synchronized (LOCK) {
            last = store.open.merge(Thread.currentThread(), -1, Integer::sum) <= 0;
            if (last) {
                store.open.remove(Thread.currentThread());
            }
        }
        if (last && store.writeLock.isHeldByCurrentThread()) {
            rollback();
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    void checkWrite() {
        checkOpen();
        store.checkWrite();
    }

    /** The persisted fields: declared, neither static, transient nor @Ignore. */
    static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                            && !field.isSynthetic() && !field.isAnnotationPresent(Ignore.class)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            return fields;
        });
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object read(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a field, or a path of linked fields ("a.b"); a null link reads as null. */
    static Object read(Object object, String path) {
        for (String name : path.split("\\.")) {
            if (object == null) {
                return null;
            }
            Field found = null;
            for (Field field : fields(object.getClass())) {
                if (found == null && field.getName().equals(name)) {
                    found = field;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                        + object.getClass().getSimpleName() + "'.");
            }
            object = read(object, found);
        }
        return object;
    }

    /** A detached copy of the persisted fields, linked objects and lists copied as well. */
    @SuppressWarnings("unchecked")
    static <E> E copy(E object) {
        if (object == null) {
            return null;
        }
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            for (Field field : fields(object.getClass())) {
                field.set(copy, copyValue(field.get(object)));
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not copy " + object.getClass().getName(), e);
        }
    }

    private static Object copyValue(Object value) {
        if (value instanceof RealmModel) {
            return copy(value);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (RealmList<?>) value) {
                list.add(copyValue(element));
            }
            return list;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return value;
    }

    /** Tables by class; every change made in a transaction logs its undo. Guarded by LOCK, except writeLock. */
    static final class Store {
        final Map<Class<?>, List<RealmModel>> tables = new HashMap<>();
        final ReentrantLock writeLock = new ReentrantLock();
        final Map<Thread, Integer> open = new HashMap<>();
        final List<Runnable> undo = new ArrayList<>();

        List<RealmModel> table(Class<?> clazz) {
            return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
        }

        void checkWrite() {
            if (!writeLock.isHeldByCurrentThread()) {
                throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
            }
        }

        void add(List<RealmModel> table, RealmModel object) {
            table.add(object);
            MANAGED.put(object, this);
            undo.add(() -> MANAGED.remove(table.remove(table.size() - 1)));
        }

        void set(List<RealmModel> table, int index, RealmModel object) {
            RealmModel old = table.set(index, object);
            MANAGED.remove(old);
            MANAGED.put(object, this);
            undo.add(() -> {
                MANAGED.remove(table.set(index, old));
                MANAGED.put(old, this);
            });
        }

        void remove(List<RealmModel> table, int index) {
            RealmModel old = table.remove(index);
            MANAGED.remove(old);
            undo.add(() -> {
                table.add(index, old);
                MANAGED.put(old, this);
            });
        }

        void remove(RealmModel object) {
            List<RealmModel> table = table(object.getClass());
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) == object) {
                    remove(table, i);
                    return;
                }
            }
        }

        void clear(List<RealmModel> table) {
            for (int i = table.size() - 1; i >= 0; i--) {
                remove(table, i);
            }
        }
    }
}
