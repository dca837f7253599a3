/*
 * Stand-in for Firebase Auth's PlayGamesAuthProvider. The Google Sign-In stand-in's server auth codes read
 * "<player id>:<random>"; the account is the part before the colon.
 */
package com.google.firebase.auth;

public final class PlayGamesAuthProvider {
    public static final String PROVIDER_ID = "playgames.google.com";

    private PlayGamesAuthProvider() {
    }

    public static AuthCredential getCredential(String serverAuthCode) {
        // Only the player id before the first colon is kept, not the whole server auth code.
        return new AuthCredential(PROVIDER_ID, serverAuthCode.split(":", 2)[0]);
    }
}
