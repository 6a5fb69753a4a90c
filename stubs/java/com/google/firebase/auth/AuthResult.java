// Stands in for Firebase Auth's AuthResult: the app reads only the task outcome, so it is empty.
package com.google.firebase.auth;

public interface AuthResult {
}
