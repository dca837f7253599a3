package com.google.firebase.installations;

/**
 * Stand-in for Firebase Installations' token result.
 */
public class InstallationTokenResult {
    private final String token;

    public InstallationTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
