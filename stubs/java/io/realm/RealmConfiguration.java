// Stand-in for Realm (in-memory store; the real engine's native library can't load on this JVM).
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Names the in-memory store; every Realm opened on the same name shares it. */
public class RealmConfiguration {
    private final String name;
    private final List<Object> modules;

    private RealmConfiguration(Builder builder) {
        name = builder.name;
        modules = Collections.unmodifiableList(new ArrayList<>(builder.modules));
    }

    public String getRealmFileName() {
        return name;
    }

    List<Object> getModules() {
        return modules;
    }

    public static class Builder {
        private String name = "default.realm";
        private final List<Object> modules = new ArrayList<>();

        public Builder name(String name) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.name = name;
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            modules.clear();
            modules.add(baseModule);
            modules.addAll(Arrays.asList(additionalModules));
            return this;
        }

        /** Nothing outlives the process in memory, so there is never an old schema to migrate or delete. */
        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
