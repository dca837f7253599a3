package org.cocos2dx.javascript;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.github.aakira.napier.Antilog;
import io.github.aakira.napier.LogLevel;
import io.github.aakira.napier.Napier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** G1: AppActivity's start hands the activity to the SDK, reads MMKV and asks the SDK to log in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startAttachesTheSdkAndAsksForLogin() {
        List<String> sdkLog = new CopyOnWriteArrayList<>();
        Napier.INSTANCE.base(new Antilog() {
            @Override
            protected void performLog(LogLevel priority, String tag, Throwable throwable, String message) {
                sdkLog.add(tag + ": " + message);
            }
        });
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(activity, AppActivity.app);
        assertTrue(AppActivity.mmkv.encode("train_speed_click", true));
        // the SDK started on the activity's OnCreate, and the shell's login request reached it
        assertTrue(sdkLog.toString(), sdkLog.stream().anyMatch(line -> line.startsWith("InitEventHandler: onCreate")));
        assertTrue(sdkLog.toString(), sdkLog.contains("Sdk: login"));
    }
}
