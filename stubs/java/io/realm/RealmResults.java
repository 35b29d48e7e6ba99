// Stand-in for Realm (in-memory store; the real engine's native library can't load on this JVM).
package io.realm;

import java.util.AbstractList;
import java.util.List;

/** The stored objects a query matched, in its order; read-only. */
public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> rows;

    RealmResults(Realm realm, List<E> rows) {
        this.realm = realm;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** Needs a write transaction; false when there was nothing to delete. */
    public boolean deleteAllFromRealm() {
        realm.checkWrite();
        if (rows.isEmpty()) {
            return false;
        }
        synchronized (Realm.LOCK) {
            for (E row : rows) {
                realm.store.remove((RealmModel) row);
            }
        }
        rows.clear();
        return true;
    }

    /** Long for whole-number fields, Double for floating ones; 0 when empty. */
    public Number sum(String fieldName) {
        long whole = 0;
        double floating = 0;
        boolean isFloating = false;
        for (E row : rows) {
            Object value = Realm.read(row, fieldName);
            if (value instanceof Double || value instanceof Float) {
                isFloating = true;
                floating += ((Number) value).doubleValue();
            } else if (value instanceof Number) {
                whole += ((Number) value).longValue();
            }
        }
        return isFloating ? (Number) (floating + whole) : (Number) whole;
    }
}
