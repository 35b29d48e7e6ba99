// Stand-in for Realm (in-memory store; the real engine's native library can't load on this JVM).
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
