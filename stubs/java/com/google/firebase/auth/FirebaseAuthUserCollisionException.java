// Stands in for Firebase Auth's FirebaseAuthUserCollisionException: e-mail already registered.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
