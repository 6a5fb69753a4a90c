// Stands in for Firebase Auth's FirebaseAuthException (FirebaseException is the served one).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
