/*
 * Stand-in for Firebase Auth's FacebookAuthProvider. The Facebook Login stand-in's access tokens read
 * "<facebook user id>:<random>"; the account is the part before the colon.
 */
package com.google.firebase.auth;

public final class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, accessToken.split(":", 2)[0]);
    }
}
