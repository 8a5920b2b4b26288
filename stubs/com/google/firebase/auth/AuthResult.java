/*
 * Stand-in for the Firebase Authentication client's AuthResult (see FirebaseAuth): the result of a
 * sign-in, of which the app reads nothing.
 */
package com.google.firebase.auth;

/**
 * No methods here; Firebase's AuthResult offers getUser().
 */
public interface AuthResult {
}
