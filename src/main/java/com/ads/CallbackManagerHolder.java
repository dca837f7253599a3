package com.ads;

import com.facebook.CallbackManager;

// Holds the Facebook SDK CallbackManager, created lazily with double-checked
// locking, and forwards activity results to it.
public final class CallbackManagerHolder {

    public static final CallbackManagerHolder instance = new CallbackManagerHolder();

    public static volatile CallbackManager callbackManager;

    public final CallbackManager getCallbackManager() {
        CallbackManager currentCallbackManager = callbackManager;
        if (currentCallbackManager == null) {
            synchronized (this) {
                if (callbackManager == null) {
                    callbackManager = CallbackManager.Factory.create();
                }
                currentCallbackManager = callbackManager;
            }
        }
        return currentCallbackManager;
    }

    public final void dispatchActivityResult(ActivityResult result) {
        CallbackManager manager = callbackManager;
        if (manager != null) {
            try {
                manager.onActivityResult(result.getRequestCode(), result.getResultCode(), result.getData());
            } catch (Throwable th) {
                AdLogger.instance.logError(th, true);
            }
        }
    }
}
