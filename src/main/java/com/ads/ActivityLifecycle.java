/*
 * Static entry points that turn activity callbacks into events posted through
 * CallDispatcher.postWithFlag, each keyed by an EventType ordinal and always with the flag set to
 * true. Create, pause and resume pass the Activity as the payload, while start and stop pass null.
 * An activity result is wrapped once in an ActivityResult, posted as ON_ACTIVITY_RESULT, and may
 * also be posted a second time under an event looked up in UiHelper's request-code map.
 */
package com.ads;

import android.app.Activity;
import android.content.Intent;

import kotlin.jvm.JvmStatic;

/**
 * Forwards activity events and activity results to [CallDispatcher].
 */
public final class ActivityLifecycle {

    public static final ActivityLifecycle INSTANCE = new ActivityLifecycle();

    static {
        // Runs once, when the class is first initialised, before any of the static handlers below
        // can execute.
        AdsSdk.INSTANCE.logClassName();
    }

    @JvmStatic
    public static void onCreate(Activity activity) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        CallDispatcher.postWithFlag(EventType.ON_CREATE.ordinal(), activity, true);
    }

    @JvmStatic
    public static void onPause(Activity activity) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        CallDispatcher.postWithFlag(EventType.ON_PAUSE.ordinal(), activity, true);
    }

    @JvmStatic
    public static void onResume(Activity activity) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        CallDispatcher.postWithFlag(EventType.ON_RESUME.ordinal(), activity, true);
    }

    @JvmStatic
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResult payload = new ActivityResult(requestCode, resultCode, data);
        CallDispatcher.postWithFlag(EventType.ON_ACTIVITY_RESULT.ordinal(), payload, true);

        // An event registered for this request code is delivered once, then unregistered.
        Integer event = (Integer) UiHelper.getCodeMap().get(requestCode);
        // Request codes with no mapping get only the generic ON_ACTIVITY_RESULT post; mapped codes
        // get both posts with the same payload object.
        if (event != null) {
            CallDispatcher.postWithFlag(event.intValue(), payload, true);
            // Removing the boxed key drops the mapping, so a later result with the same request
            // code posts only ON_ACTIVITY_RESULT.
            UiHelper.codeMap.remove(Integer.valueOf(requestCode));
        }
    }

    @JvmStatic
    public static void onStart() {
        // No Activity is available here, so listeners for start and stop receive a null payload.
        CallDispatcher.postWithFlag(EventType.ON_START.ordinal(), null, true);
    }

    @JvmStatic
    public static void onStop() {
        CallDispatcher.postWithFlag(EventType.ON_STOP.ordinal(), null, true);
    }
}
