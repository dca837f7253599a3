/*
 * Stand-in for Facebook Login's LoginManager: not the sign-in service. This machine has one stand-in Facebook
 * account; logging in starts the login activity (request code 64206) and its result, handed to the registered
 * CallbackManager, grants a token of that account with the asked permissions (RESULT_CANCELED cancels).
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class LoginManager {
    public static final int REQUEST_CODE = 64206;
    static final String USER = "fb" + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 1000000000000L);
    private static final LoginManager INSTANCE = new LoginManager();

    private volatile FacebookCallback<LoginResult> callback;
    private Set<String> asked = new HashSet<>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> cb) {
        callback = cb;
        manager.registerCallback(REQUEST_CODE, this::onActivityResult);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        asked = new HashSet<>(permissions);
        activity.startActivityForResult(new Intent("com.facebook.LOGIN").putExtra("user", USER), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean onActivityResult(int resultCode, Intent data) {
        FacebookCallback<LoginResult> cb = callback;
        if (cb == null) return false;
        if (resultCode != Activity.RESULT_OK || data == null) {
            cb.onCancel();
            return true;
        }
        String user = data.getStringExtra("user");
        AccessToken token = new AccessToken(user + ":" + UUID.randomUUID(), user, asked,
                System.currentTimeMillis() + 60L * 24 * 3600 * 1000);
        AccessToken.setCurrentAccessToken(token);
        cb.onSuccess(new LoginResult(token));
        return true;
    }
}
