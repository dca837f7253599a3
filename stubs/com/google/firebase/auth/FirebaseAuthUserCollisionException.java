/* Stand-in for Firebase Auth's FirebaseAuthUserCollisionException: the credential belongs to another user. */
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends Exception {
    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
