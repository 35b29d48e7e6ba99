// Stand-in for Firebase Realtime Database's Query: ordering, range and limit over an in-memory location.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds query descriptions over one in-memory location: each modifier returns a changed copy, and
 * view() filters, sorts and trims the location's children when it is read.
 */
public class Query {
    private static final String BY_VALUE = "$value";

    final FirebaseDatabase db;
    final String path;
    private String orderBy;
    private Double startValue, endValue;
    private String startKey, endKey;
    private int limitToLast;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderBy = orderBy;
        q.startValue = startValue;
        q.startKey = startKey;
        q.endValue = endValue;
        q.endKey = endKey;
        q.limitToLast = limitToLast;
        return q;
    }

    /**
     * A later order call here replaces the earlier one, where Firebase throws when orderBy calls
     * are combined.
     */
    public Query orderByChild(String childPath) {
        Query q = copy();
        q.orderBy = FirebaseDatabase.normalize(childPath);
        return q;
    }

    public Query orderByValue() {
        Query q = copy();
        q.orderBy = BY_VALUE;
        return q;
    }

    public Query startAt(double value) {
        Query q = copy();
        q.startValue = value;
        return q;
    }

    public Query endAt(double value) {
        return endAt(value, null);
    }

    public Query endAt(double value, String key) {
        Query q = copy();
        q.endValue = value;
        q.endKey = key;
        return q;
    }

    /**
     * A limit of 0 or below is kept and read as no limit, where Firebase throws for a limit that
     * is not positive.
     */
    public Query limitToLast(int limit) {
        Query q = copy();
        q.limitToLast = limit;
        return q;
    }

    // Every location of the in-memory tree is always up to date.
    public void keepSynced(boolean keepSynced) {
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unlisten(path, listener);
    }

    /** The location's value, or for an ordered/ranged/limited query its matching children in query order. */
    Object view() {
        Object node = db.read(path);
        if (orderBy == null && startValue == null && endValue == null && limitToLast == 0) {
            return node;
        }
        if (!(node instanceof Map)) {
            return null;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
            Object value = orderValue(child.getValue());
            if ((startValue == null || compare(value, child.getKey(), startValue, startKey) >= 0)
                    && (endValue == null || compare(value, child.getKey(), endValue, endKey) <= 0)) {
                children.add(child);
            }
        }
        if (orderBy != null) {
            Collections.sort(children, (a, b) ->
                    compare(orderValue(a.getValue()), a.getKey(), orderValue(b.getValue()), b.getKey()));
        }
        if (limitToLast > 0 && children.size() > limitToLast) {
            children = children.subList(children.size() - limitToLast, children.size());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            result.put(child.getKey(), child.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Object child) {
        return orderBy == null ? null : BY_VALUE.equals(orderBy) ? child : FirebaseDatabase.at(child, orderBy);
    }

    // null < booleans < numbers < strings < objects, ties broken by key; a bound without a key takes in all ties.
    private static int compare(Object a, String keyA, Object b, String keyB) {
        int c = Integer.compare(rank(a), rank(b));
        if (c == 0 && a instanceof Boolean) {
            c = ((Boolean) a).compareTo((Boolean) b);
        } else if (c == 0 && a instanceof Number) {
            c = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (c == 0 && a instanceof String) {
            c = ((String) a).compareTo((String) b);
        }
        return c != 0 || keyB == null ? c : Mapper.KEY_ORDER.compare(keyA, keyB);
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }
}
