/*
 * Stand-in for Firebase Auth (FirebaseAuth). Not the sign-in service: its users live in this process. A custom
 * token is accepted when it verifies as one that FirebaseTokens minted (the SDK server stand-in mints them); a
 * provider credential signs in the user that it is linked to, or a new user.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, FirebaseUser> linked = new HashMap<>();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        // Always makes a new user, even while an anonymous user is signed in; the real call
        // returns that user instead.
        return signIn(user(UUID.randomUUID().toString().replace("-", "")));
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        String uid = FirebaseTokens.verify(token, FirebaseTokens.CUSTOM);
        if (uid == null) {
            // Real Firebase fails here with FirebaseAuthInvalidCredentialsException, not
            // IllegalArgumentException.
            return Task.forException(new IllegalArgumentException("The custom token format is incorrect."));
        }
        return signIn(user(uid));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser owner = ownerOf(credential);
        if (owner != null) return signIn(Map.entry(owner, false));
        Map.Entry<FirebaseUser, Boolean> created = user(UUID.randomUUID().toString().replace("-", ""));
        link(created.getKey(), credential);
        return signIn(created);
    }

    public void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signIn(Map.Entry<FirebaseUser, Boolean> user) {
        currentUser = user.getKey();
        return Task.forResult(result(user.getKey(), user.getValue()));
    }

    private synchronized Map.Entry<FirebaseUser, Boolean> user(String uid) {
        FirebaseUser u = users.get(uid);
        if (u != null) return Map.entry(u, false);
        u = new FirebaseUser(uid);
        users.put(uid, u);
        return Map.entry(u, true);
    }

    synchronized FirebaseUser ownerOf(AuthCredential c) {
        return linked.get(c.getProvider() + "|" + c.providerUid);
    }

    synchronized void link(FirebaseUser user, AuthCredential c) {
        linked.put(c.getProvider() + "|" + c.providerUid, user);
        synchronized (user) {
            user.providers.add(new Provider(c.getProvider(), c.providerUid));
        }
    }

    synchronized boolean unlink(FirebaseUser user, String provider) {
        synchronized (user) {
            for (UserInfo p : user.providers) {
                if (p.getProviderId().equals(provider)) {
                    user.providers.remove(p);
                    linked.remove(provider + "|" + p.getUid());
                    return true;
                }
            }
        }
        return false;
    }

    static AuthResult result(FirebaseUser user, boolean isNew) {
        return new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }

            @Override
            public AdditionalUserInfo getAdditionalUserInfo() {
                return () -> isNew;
            }
        };
    }

    private static final class Provider implements UserInfo {
        private final String providerId;
        private final String uid;

        Provider(String providerId, String uid) {
            this.providerId = providerId;
            this.uid = uid;
        }

        public String getProviderId() {
            return providerId;
        }

        public String getUid() {
            return uid;
        }

        public String getDisplayName() {
            return null;
        }

        public android.net.Uri getPhotoUrl() {
            return null;
        }
    }
}
