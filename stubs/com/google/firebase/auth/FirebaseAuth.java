/*
 * Stand-in for the Firebase Authentication client, a sign-in service that can't be had here. It
 * keeps who is signed in for the life of the app (one instance per running application) and
 * signs in any non-empty e-mail and password as that e-mail: no accounts, no network.
 */
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;
import java.util.WeakHashMap;

public class FirebaseAuth {
    private static final Map<Context, FirebaseAuth> instances = new WeakHashMap<>();

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        Context app = ActivityThread.currentApplication();
        FirebaseAuth auth = instances.get(app);
        if (auth == null) {
            auth = new FirebaseAuth();
            instances.put(app, auth);
        }
        return auth;
    }

    /** The same object while the same user stays signed in; null when nobody is. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> result = new TaskCompletionSource<>();
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            // Here empty or null input fails the task; Firebase's client throws this from the call
            // itself.
            result.setException(new IllegalArgumentException("Given String is empty or null"));
        } else {
            // Signed in and done on return; Firebase's task completes later.
            currentUser = new FirebaseUser(email);
            result.setResult(new AuthResult() {
            });
        }
        return result.getTask();
    }
}
