/*
 * Stand-in for Firebase Auth's FirebaseUser: a user of the FirebaseAuth stand-in, with its linked providers.
 */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser {
    private final String uid;
    private final long created = System.currentTimeMillis();
    private String displayName;
    private Uri photoUrl;
    final List<UserInfo> providers = new ArrayList<>();

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public synchronized List<? extends UserInfo> getProviderData() {
        return new ArrayList<>(providers);
    }

    public FirebaseUserMetadata getMetadata() {
        return () -> created;
    }

    /**
     * forceRefresh is ignored and FirebaseTokens.mint makes a fresh token on every call, unlike
     * Firebase Auth, which returns its cached token and asks its server only when it is stale or a
     * refresh is asked for.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Task.forResult(new GetTokenResult(FirebaseTokens.mint(uid, FirebaseTokens.ID)));
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        FirebaseUser owner = FirebaseAuth.getInstance().ownerOf(credential);
        if (owner != null && owner != this) {
            return Task.forException(new FirebaseAuthUserCollisionException(
                    "This credential is already associated with a different user account."));
        }
        if (owner == null) FirebaseAuth.getInstance().link(this, credential);
        return Task.forResult(FirebaseAuth.result(this, false));
    }

    public Task<AuthResult> unlink(String provider) {
        if (!FirebaseAuth.getInstance().unlink(this, provider)) {
            return Task.forException(new IllegalStateException("User was not linked to an account with the given provider."));
        }
        return Task.forResult(FirebaseAuth.result(this, false));
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.displayName != null) displayName = request.displayName;
        if (request.photoUri != null) photoUrl = request.photoUri;
        return Task.forResult(null);
    }
}
