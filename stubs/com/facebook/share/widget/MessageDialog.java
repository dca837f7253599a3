/*
 * Stand-in for the Facebook SDK's MessageDialog (share to Messenger): not the Messenger app. It shows a link that has
 * an http(s) address: show starts the share activity (request code 64207) and its result, handed to the registered
 * CallbackManager, completes the share (RESULT_CANCELED cancels).
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public final class MessageDialog {
    public static final int REQUEST_CODE = 64207;

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public MessageDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<Sharer.Result> cb) {
        callback = cb;
        manager.registerCallback(REQUEST_CODE, this::onActivityResult);
    }

    public boolean canShow(ShareLinkContent content) {
        String scheme = content.getContentUrl() == null ? null : content.getContentUrl().getScheme();
        return activity != null && ("http".equals(scheme) || "https".equals(scheme));
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent("com.facebook.SHARE").putExtra("link", content.getContentUrl().toString());
        if (content.getShareHashtag() != null) intent.putExtra("hashtag", content.getShareHashtag().getHashtag());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private boolean onActivityResult(int resultCode, Intent data) {
        if (callback == null) return false;
        if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(new Sharer.Result());
        } else {
            callback.onCancel();
        }
        return true;
    }
}
