// Stand-in for Realm (in-memory store; the real engine's native library can't load on this JVM).
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
