// Stand-in for Realm (in-memory store; the real engine's native library can't load on this JVM).
package io.realm.internal;

/** Marks the real engine's generated proxies; the in-memory store has none, so nothing implements it. */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
