// Stands in for Firebase Auth's FirebaseAuthRecentLoginRequiredException: caught by the app on
// delete; the stand-in never asks for a recent login.
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthInvalidUserException {
    public FirebaseAuthRecentLoginRequiredException(String message) {
        super(message);
    }
}
