/*
 * A manual run rather than a check. It prints Robolectric's and Napier's logs to the console, gets
 * the SDK server, and brings AppActivity to the resumed state. It then advances the main looper
 * 100 ms at a time for start.seconds seconds, 10 by default. Nothing is asserted, and failing
 * looper tasks are only printed.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.github.aakira.napier.Antilog;
import io.github.aakira.napier.LogLevel;
import io.github.aakira.napier.Napier;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;

/**
 * Starts the game as Android would (README, "Start"): AppActivity is created, started and resumed
 * under Robolectric, with the SDK server stand-in on this machine (Remote Config's api_url points the
 * SDK at it), then the main looper runs for some seconds. The engine stand-in prints what
 * the game's JavaScript receives; the activity's and the SDK's log go to the console.
 * Run: mvn -q test -Dtest=StartGame [-Dstart.seconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() throws InterruptedException {
        // Makes Robolectric print Android Log calls to standard output as they happen.
        ShadowLog.stream = System.out;
        // Every Napier call reaches this antilog, which prints the priority, tag, message and any
        // throwable on one line.
        Napier.INSTANCE.base(new Antilog() {
            @Override
            protected void performLog(LogLevel priority, String tag, Throwable throwable, String message) {
                System.out.println(priority + " " + tag + ": " + message + (throwable == null ? "" : " " + throwable));
            }
        });
        // Obtained before the activity starts. Only the call matters; its result is dropped.
        SdkServer.get();
        Robolectric.buildActivity(AppActivity.class).create().start().resume();
        // Falls back to 10 when the property is unset or not a number.
        long seconds = Long.getLong("start.seconds", 10);
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            try {
                // Advances the looper clock 100 ms and runs what falls due, so looper time keeps
                // pace with the real sleep below.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } catch (Throwable t) {
                // A task that fails on the main thread is shown; the run goes on.
                System.out.println("[start] main-thread task failed: " + t);
            }
            Thread.sleep(100);
        }
    }
}
