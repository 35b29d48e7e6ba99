// Stand-in for Realm (in-memory store; the real engine's native library can't load on this JVM).
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/**
 * Conditions on field values (names as declared, "a.b" through links), all of which must hold; groups
 * only bracket them. A comparison with null never matches.
 */
public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        return where(row -> same(Realm.read(row, fieldName), value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Object value) {
        return where(row -> !same(Realm.read(row, fieldName), value));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Object value) {
        return where(row -> compare(Realm.read(row, fieldName), value, result -> result >= 0));
    }

    public RealmQuery<E> lessThan(String fieldName, Object value) {
        return where(row -> compare(Realm.read(row, fieldName), value, result -> result < 0));
    }

    public RealmQuery<E> beginGroup() {
        return this;
    }

    public RealmQuery<E> endGroup() {
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    /** Nulls first when ascending; the first sort decides, later ones break its ties. */
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Comparator<Object> byField = (a, b) -> {
            Object x = Realm.read(a, fieldName);
            Object y = Realm.read(b, fieldName);
            int result = x == null ? (y == null ? 0 : -1) : y == null ? 1 : compareValues(x, y);
            return sortOrder == Sort.DESCENDING ? -result : result;
        };
        order = order == null ? byField : order.thenComparing(byField);
        return this;
    }

    public RealmResults<E> findAll() {
        // The rows are copied once here, so later writes don't show in these results, unlike
        // Realm, whose results are live and follow later changes.
        List<E> rows = new ArrayList<>();
        synchronized (Realm.LOCK) {
            for (RealmModel row : realm.store.table(clazz)) {
                if (matches(row)) {
                    rows.add(clazz.cast(row));
                }
            }
        }
        if (order != null) {
            rows.sort(order);
        }
        return new RealmResults<>(realm, rows);
    }

    public E findFirst() {
        RealmResults<E> rows = findAll();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Long for whole-number fields, Double for floating ones; null when no row has a value. */
    public Number max(String fieldName) {
        Number max = null;
        for (E row : findAll()) {
            Object value = Realm.read(row, fieldName);
            if (value instanceof Number && (max == null || compareValues(value, max) > 0)) {
                max = (Number) value;
            }
        }
        if (max == null) {
            return null;
        }
        return max instanceof Double || max instanceof Float ? (Number) max.doubleValue() : (Number) max.longValue();
    }

    private RealmQuery<E> where(Predicate<Object> condition) {
        conditions.add(condition);
        return this;
    }

    private boolean matches(Object row) {
        for (Predicate<Object> condition : conditions) {
            if (!condition.test(row)) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object stored, Object value) {
        if (stored instanceof Number && value instanceof Number) {
            return compareValues(stored, value) == 0;
        }
        return Objects.equals(stored, value);
    }

    private static boolean compare(Object stored, Object value, IntPredicate test) {
        return stored != null && value != null && test.test(compareValues(stored, value));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
