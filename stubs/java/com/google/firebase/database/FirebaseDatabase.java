// Stand-in for Firebase Realtime Database: an in-memory tree per database URL; listeners are called on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> DATABASES = new HashMap<>();
    private static final Object INFO = Collections.singletonMap(".info", Collections.singletonMap("connected", true));

    final String url;
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    /** The default app's database URL; JOBS.md names app-database.example when no FirebaseApp gives one. */
    public static FirebaseDatabase getInstance() {
        String url = null;
        try {
            url = FirebaseApp.getInstance().getOptions().getDatabaseUrl();
        } catch (IllegalStateException noDefaultApp) {
        }
        // With no default FirebaseApp this falls back to a fixed URL, whereas the real getInstance
        // throws an IllegalStateException.
        return getInstance(url != null ? url : "https://app-database.example");
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        String key = url.replaceAll("/+$", "").toLowerCase(Locale.US);
        FirebaseDatabase db = DATABASES.get(key);
        if (db == null) {
            DATABASES.put(key, db = new FirebaseDatabase(key));
        }
        return db;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    // The tree lives in memory only: there is no disk cache to size or enable, and no client log.
    public void setPersistenceEnabled(boolean enabled) {
    }

    /**
     * Any size is accepted here; the real client throws a DatabaseException for a cache below 1 MB
     * or above 100 MB.
     */
    public void setPersistenceCacheSizeBytes(long bytes) {
    }

    public void setLogLevel(Logger.Level level) {
    }

    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "/").append(segment);
            }
        }
        return sb.toString();
    }

    static Object at(Object node, String path) {
        if (path.isEmpty()) {
            return node;
        }
        for (String segment : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    synchronized Object read(String path) {
        // Paths under .info read a fixed tree where .info/connected is always true and never
        // changes; the real client reports the live connection state there.
        return at(path.startsWith(".info") ? INFO : root, path);
    }

    /** Applies absolute path -> stored value writes together, then tells every listener whose view changed. */
    synchronized void write(Map<String, Object> writes) {
        for (Map.Entry<String, Object> write : writes.entrySet()) {
            String path = write.getKey();
            root = put(root, path.isEmpty() ? new String[0] : path.split("/"), 0, write.getValue());
        }
        for (Registration registration : registrations) {
            fire(registration, false);
        }
    }

    // Copy-on-write, so snapshots already handed out never change; empty nodes disappear.
    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(Mapper.KEY_ORDER);
        if (node instanceof Map) {
            copy.putAll((Map<String, Object>) node);
        }
        Object child = put(copy.get(path[i]), path, i + 1, value);
        if (child == null) {
            copy.remove(path[i]);
        } else {
            copy.put(path[i], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    synchronized void listen(Query query, Object listener, boolean once) {
        Registration registration = new Registration(query, listener);
        if (!once) {
            registrations.add(registration);
        }
        fire(registration, true);
    }

    synchronized void unlisten(String path, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.query.path.equals(path)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    private void fire(final Registration r, boolean initial) {
        Object now = r.query.view();
        Object old = r.last;
        if (!initial && (now == null ? old == null : now.equals(old))) {
            return;
        }
        r.last = now;
        DatabaseReference ref = r.query.getRef();
        if (r.listener instanceof ValueEventListener) {
            final DataSnapshot snapshot = new DataSnapshot(ref, now);
            r.post(() -> ((ValueEventListener) r.listener).onDataChange(snapshot));
            return;
        }
        final ChildEventListener listener = (ChildEventListener) r.listener;
        Map<String, Object> before = old instanceof Map ? (Map<String, Object>) old : Collections.emptyMap();
        Map<String, Object> after = now instanceof Map ? (Map<String, Object>) now : Collections.emptyMap();
        for (Map.Entry<String, Object> child : before.entrySet()) {
            if (!after.containsKey(child.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot(ref.child(child.getKey()), child.getValue());
                r.post(() -> listener.onChildRemoved(snapshot));
            }
        }
        String previous = null;
        // No onChildMoved event is ever raised here, even when a child's place in the view
        // changes; the real client raises one for such moves in ordered queries.
        for (Map.Entry<String, Object> child : after.entrySet()) {
            final DataSnapshot snapshot = new DataSnapshot(ref.child(child.getKey()), child.getValue());
            final String previousName = previous;
            if (!before.containsKey(child.getKey())) {
                r.post(() -> listener.onChildAdded(snapshot, previousName));
            } else if (!child.getValue().equals(before.get(child.getKey()))) {
                r.post(() -> listener.onChildChanged(snapshot, previousName));
            }
            previous = child.getKey();
        }
    }

    private static final class Registration {
        final Query query;
        final Object listener;
        Object last;
        volatile boolean active = true;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        void post(final Runnable event) {
            FirebaseDatabase.post(() -> {
                if (active) {
                    event.run();
                }
            });
        }
    }
}
