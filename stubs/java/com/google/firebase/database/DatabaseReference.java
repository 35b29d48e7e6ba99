// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-memory tree that can be written.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    public DatabaseReference child(String childPath) {
        // Characters the real client rejects in paths ('.', '#', '$', '[', ']') with a
        // DatabaseException pass unchecked here and become plain keys.
        return new DatabaseReference(db, FirebaseDatabase.normalize(path + "/" + childPath));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        return write(Collections.singletonMap("", value), null);
    }

    public void setValue(Object value, CompletionListener listener) {
        write(Collections.singletonMap("", value), listener);
    }

    /** Keys may be paths ("a/b/c"); each replaces only the value at its own path. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        return write(update, null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        write(update, listener);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect();
    }

    private Task<Void> write(Map<String, ?> relative, final CompletionListener listener) {
        Map<String, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, ?> e : relative.entrySet()) {
            writes.put(FirebaseDatabase.normalize(path + "/" + e.getKey()), Mapper.toStore(e.getValue()));
        }
        db.write(writes);
        if (listener != null) {
            // The error passed is always null here; the real client passes one when a write fails,
            // for example when it is denied.
            FirebaseDatabase.post(() -> listener.onComplete(null, this));
        }
        return Tasks.forResult(null);
    }

    @Override
    public String toString() {
        return path.isEmpty() ? db.url : db.url + "/" + path;
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
