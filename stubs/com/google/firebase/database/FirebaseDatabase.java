/*
 * Stand-in for the Firebase Realtime Database client, which can't be had here. It keeps the data
 * tree in memory for the life of the app (one instance per running application, as the real
 * client keeps one per app) and serves the calls the app makes: references, push keys, writes,
 * queries by child value and listeners, whose callbacks are posted to the main thread's Looper.
 */
package com.google.firebase.database;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.WeakHashMap;

public class FirebaseDatabase {
    private static final Map<Context, FirebaseDatabase> instances = new WeakHashMap<>();

    /** Nested TreeMaps with String, Long, Double and Boolean leaves; a write copies its path. */
    private Object root;
    private long lastPushId;
    private final List<Listening> listenings = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        Context app = ActivityThread.currentApplication();
        FirebaseDatabase db = instances.get(app);
        if (db == null) {
            db = new FirebaseDatabase();
            instances.put(app, db);
        }
        return db;
    }

    /** The data stays in memory for the life of the app either way. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(new ArrayList<String>(), path));
    }

    static List<String> split(List<String> path, String more) {
        for (String segment : more.split("/")) {
            if (!segment.isEmpty()) path.add(segment);
        }
        return path;
    }

    String nextPushKey() {
        // Push keys here are "-" and a 19-digit counter, unique and in push order within one app
        // run; Firebase's are built from the time and random characters.
        return String.format(Locale.ROOT, "-%019d", ++lastPushId);
    }

    Object get(List<String> path) {
        Object node = root;
        for (String segment : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    void write(List<String> path, Object data) {
        root = put(root, path, 0, data);
        for (Listening listening : new ArrayList<>(listenings)) {
            listening.update();
        }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object data) {
        if (i == path.size()) return data;
        TreeMap<String, Object> copy = node instanceof Map
                ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = put(copy.get(path.get(i)), path, i + 1, data);
        if (child == null) copy.remove(path.get(i));
        else copy.put(path.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    void listen(Listening listening) {
        listenings.add(listening);
        listening.update();
    }

    void stop(Query query, Object listener) {
        for (Listening listening : new ArrayList<>(listenings)) {
            if ((listening.value == listener || listening.child == listener) && listening.query.sameAs(query)) {
                listening.active = false;
                listenings.remove(listening);
            }
        }
    }

    /** One listener on one query: what it was last told, to tell it only what changed. */
    final class Listening {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean once;
        boolean active = true;
        private boolean told;
        private Object last;

        Listening(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
            this.query = query;
            this.value = value;
            this.child = child;
            this.once = once;
        }

        void update() {
            Object now = query.data();
            if (value != null) {
                if (told && Objects.equals(now, last)) return;
                told = true;
                last = now;
                final DataSnapshot snapshot = new DataSnapshot(query.key(), now);
                if (once) listenings.remove(this);
                post(new Runnable() {
                    public void run() {
                        value.onDataChange(snapshot);
                    }
                });
                return;
            }
            Map<?, ?> before = last instanceof Map ? (Map<?, ?>) last : new TreeMap<>();
            Map<?, ?> after = now instanceof Map ? (Map<?, ?>) now : new TreeMap<>();
            last = now;
            for (Map.Entry<?, ?> old : before.entrySet()) {
                if (!after.containsKey(old.getKey())) {
                    final DataSnapshot snapshot = new DataSnapshot((String) old.getKey(), old.getValue());
                    post(new Runnable() {
                        public void run() {
                            child.onChildRemoved(snapshot);
                        }
                    });
                }
            }
            String previous = null;
            // onChildMoved is never called here, and the previous name is the prior key in string
            // order; Firebase calls onChildMoved when a child's place in the query order changes.
            for (Map.Entry<?, ?> entry : after.entrySet()) {
                final DataSnapshot snapshot = new DataSnapshot((String) entry.getKey(), entry.getValue());
                final String previousKey = previous;
                previous = (String) entry.getKey();
                if (!before.containsKey(entry.getKey())) {
                    post(new Runnable() {
                        public void run() {
                            child.onChildAdded(snapshot, previousKey);
                        }
                    });
                } else if (!entry.getValue().equals(before.get(entry.getKey()))) {
                    post(new Runnable() {
                        public void run() {
                            child.onChildChanged(snapshot, previousKey);
                        }
                    });
                }
            }
        }

        private void post(final Runnable event) {
            mainThread.post(new Runnable() {
                public void run() {
                    if (active) event.run();
                }
            });
        }
    }
}
