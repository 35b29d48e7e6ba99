// Stand-in for Realm (in-memory store; the real engine's native library can't load on this JVM).
package io.realm;

import io.realm.annotations.RealmModule;

public class RealmSchema {
    private final RealmConfiguration configuration;

    RealmSchema(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    /** The schema of the module class with this simple name, or null when the configuration's modules don't hold it. */
    public RealmObjectSchema get(String className) {
        for (Object module : configuration.getModules()) {
            RealmModule annotation = module.getClass().getAnnotation(RealmModule.class);
            if (annotation == null) {
                continue;
            }
            for (Class<?> clazz : annotation.classes()) {
                if (clazz.getSimpleName().equals(className)) {
                    return new RealmObjectSchema(clazz);
                }
            }
        }
        return null;
    }
}
