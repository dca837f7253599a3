package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

/**
 * Stand-in for Google Play services' advertising id client. This device has no Play services to
 * hand out an advertising id, so the id is null, as when the user has deleted it. Like the real
 * call, it refuses the main thread.
 */
public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        return new Info(null);
    }

    public static class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
