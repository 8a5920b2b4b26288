/*
 * Stand-in for the Firebase Realtime Database client's DatabaseReference (see FirebaseDatabase):
 * a place in the data tree to read, write and remove.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, FirebaseDatabase.split(new ArrayList<>(path), pathString));
    }

    /** A child with a fresh key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(db.nextPushKey());
    }

    public String getKey() {
        return key();
    }

    /** Stores a copy of the value: later changes to the Java object don't reach the database. */
    public void setValue(Object value) {
        // Writes at once and returns nothing; Firebase's setValue returns a Task that completes
        // after the write.
        db.write(path, DataSnapshot.toData(value));
    }

    public void removeValue() {
        db.write(path, null);
    }
}
