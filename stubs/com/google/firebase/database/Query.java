/*
 * Stand-in for the Firebase Realtime Database client's Query (see FirebaseDatabase): a place in
 * the data tree, optionally narrowed to the children whose given child equals a value.
 */
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String orderBy;
    private final Object equalTo;

    Query(FirebaseDatabase db, List<String> path, String orderBy, Object equalTo) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    /**
     * Until equalTo is called, this stub keeps only children that lack this child or aren't maps,
     * whereas Firebase's orderByChild alone returns every child, sorted by that child's value.
     */
    public Query orderByChild(String child) {
        return new Query(db, path, child, null);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderBy, value);
    }

    /** The data is in memory already. */
    public void keepSynced(boolean keepSynced) {
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(db.new Listening(this, null, listener, false));
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(db.new Listening(this, listener, null, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(db.new Listening(this, listener, null, true));
    }

    /** Removes the listener only where it listens to this same query (same place, child and value). */
    public void removeEventListener(ChildEventListener listener) {
        db.stop(this, listener);
    }

    boolean sameAs(Query other) {
        return path.equals(other.path) && Objects.equals(orderBy, other.orderBy) && Objects.equals(equalTo, other.equalTo);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** What is at this place now, with the children that don't match left out; null for nothing. */
    Object data() {
        Object node = db.get(path);
        if (orderBy == null || !(node instanceof Map)) return orderBy == null ? node : null;
        TreeMap<String, Object> matching = new TreeMap<>();
        for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
            Object value = child.getValue() instanceof Map ? ((Map<?, ?>) child.getValue()).get(orderBy) : null;
            if (Objects.equals(value, equalTo)) matching.put((String) child.getKey(), child.getValue());
        }
        return matching.isEmpty() ? null : matching;
    }
}
