/*
 * Stand-in for Google Sign-In (GoogleSignIn) with Play Games: not the sign-in service. This machine has one
 * stand-in player, signed in on the device; an account's server auth code reads "<player id>:<random>" (what the
 * Firebase Auth stand-in's PlayGamesAuthProvider reads). The interactive sign-in's result intent names the player.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class GoogleSignIn {
    static final String PLAYER = "g" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    static final String EXTRA_PLAYER = "googleSignInPlayer";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // A null intent throws here; the real call returns a failed task instead.
        String player = data.getStringExtra(EXTRA_PLAYER);
        if (player == null) return Task.forException(new ApiException(12501, "sign in cancelled"));
        return Task.forResult(account(player));
    }

    static GoogleSignInAccount account(String player) {
        return new GoogleSignInAccount(player + ":" + UUID.randomUUID());
    }
}
