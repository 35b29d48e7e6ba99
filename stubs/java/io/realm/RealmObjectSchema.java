// Stand-in for Realm (in-memory store; the real engine's native library can't load on this JVM).
package io.realm;

import java.lang.reflect.Field;

public class RealmObjectSchema {
    private final Class<?> clazz;

    RealmObjectSchema(Class<?> clazz) {
        this.clazz = clazz;
    }

    public boolean hasPrimaryKey() {
        return getPrimaryKey() != null;
    }

    /** The name of the @PrimaryKey field, or null when there is none. */
    public String getPrimaryKey() {
        Field key = Realm.primaryKey(clazz);
        return key == null ? null : key.getName();
    }
}
