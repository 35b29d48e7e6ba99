// Stand-in for Firebase Realtime Database's OnDisconnect: the in-memory database never disconnects, so writes are only checked.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {
    OnDisconnect() {
    }

    public Task<Void> setValue(Object value) {
        Mapper.toStore(value);
        return Tasks.forResult(null);
    }
}
