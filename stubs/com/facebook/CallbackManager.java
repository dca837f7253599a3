/*
 * Stand-in for the Facebook SDK's CallbackManager: hands an activity result to the callback registered for its
 * request code.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Registers what handles the results of one request code (the Login stand-in's LoginManager uses it). */
    void registerCallback(int requestCode, Handler handler);

    interface Handler {
        boolean onActivityResult(int resultCode, Intent data);
    }

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            Map<Integer, Handler> handlers = new HashMap<>();
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    Handler h = handlers.get(requestCode);
                    return h != null && h.onActivityResult(resultCode, data);
                }

                @Override
                public void registerCallback(int requestCode, Handler handler) {
                    handlers.put(requestCode, handler);
                }
            };
        }
    }
}
