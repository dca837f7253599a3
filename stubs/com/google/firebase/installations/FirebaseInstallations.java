package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Firebase Installations: one auth token per process, made on this device.
 */
public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    private InstallationTokenResult token;

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        if (token == null || forceRefresh) {
            // A local random UUID with no expiry, not a token issued by the Firebase servers.
            token = new InstallationTokenResult(UUID.randomUUID().toString());
        }
        return Task.forResult(token);
    }
}
