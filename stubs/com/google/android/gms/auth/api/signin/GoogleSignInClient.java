/* Stand-in for Google Sign-In's GoogleSignInClient (see GoogleSignIn): silent sign-in gives the device's player. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        // Real silent sign-in needs no server client id and can fail when sign-in is required.
        // Here only a missing id fails.
        if (options.serverClientId == null || options.serverClientId.isEmpty()) {
            return Task.forException(new ApiException(10, "developer error: no server client id"));
        }
        return Task.forResult(GoogleSignIn.account(GoogleSignIn.PLAYER));
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra(GoogleSignIn.EXTRA_PLAYER, GoogleSignIn.PLAYER);
    }

    public Task<Void> signOut() {
        return Task.forResult(null);
    }
}
