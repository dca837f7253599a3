/*
 * Redirects standard output into a buffer to see the game's callbacks, starts AppActivity and
 * points the SDK's host at the server. It then makes four videoPlay calls: a watched ad, an ad
 * closed before its reward, one with shouldJustRemoveAd on, and one with RECORDING_SCREEN metadata
 * set to "1". It checks each callback, the tab_b of the rv_succ events the server gets, and that
 * the last two sent no /flowsdk/ad report with their pname. The previous System.out is restored in
 * finally, even when an assertion fails.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.ads.SdkState;
import com.applovin.mediation.ads.MaxRewardedAd;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sdkserver.SdkServer;

/** G3: the game's videoPlay(pname) answers callbackVideoPlay('1') for a watched ad, '0' for one closed early. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {
    private final SdkServer server = SdkServer.get();
    /**
     * Receives everything printed while the test runs. It is reset between steps, so each check
     * sees only the latest step's output.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Runs the main looper for about [seconds]. */
    private void run(double seconds) {
        // Runs seconds * 10 rounds (run(2) is 20), each advancing the looper clock 100 ms, so
        // looper time matches seconds. The 10 ms sleeps give other threads time to post.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The rv_succ events that the server has received (their tab_b), once there are [n]. */
    private List<String> rewards(int n) throws Exception {
        // Polls up to 100 times, with 0.1 s of looper time between polls. It returns once there
        // are at least n, so more may come back; the check after the early close counts on that to
        // see exactly one.
        for (int i = 0; i < 100; i++) {
            List<String> tabs = new ArrayList<>();
            for (SdkServer.Received r : server.receivedAt("/flowsdk/event")) {
                if ("rv_succ".equals(r.fields.get("event"))) tabs.add(new JSONObject(r.fields.get("data")).getString("tab_b"));
            }
            if (tabs.size() >= n) return tabs;
            run(0.1);
        }
        throw new AssertionError("no " + n + " rv_succ events");
    }

    private String jsCalls() {
        return out.toString();
    }

    @Test
    public void videoPlayRewardsAWatchedAdOnly() throws Exception {
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Robolectric.buildActivity(AppActivity.class).setup().get();
            run(3);
            // Set by the test after 3 s of start-up, so the events below go to this server.
            SdkState.INSTANCE.getHostName().setValue(server.host());

            AppActivity.videoPlay("p1");
            run(2);
            assertTrue(jsCalls(), jsCalls().contains("callbackVideoPlay('1')"));
            // The same output must also hold callbackAbConf, so start-up's config reply reached
            // the game before the first reset.
            assertTrue(jsCalls(), jsCalls().contains("callbackAbConf("));
            assertEquals(List.of("0"), rewards(1));

            // Closed before its reward: '0', and no reward event.
            out.reset();
            // With rewardOnShow off, the next ad closes without granting its reward. finally turns
            // it back on whatever happens, so later ads reward again.
            MaxRewardedAd.rewardOnShow = false;
            try {
                AppActivity.videoPlay("p2");
                run(2);
            } finally {
                MaxRewardedAd.rewardOnShow = true;
            }
            assertTrue(jsCalls(), jsCalls().contains("callbackVideoPlay('0')"));
            assertEquals(1, rewards(1).size());

            // Owners of ad removal, and a RECORDING_SCREEN of "1", get the reward without an ad.
            out.reset();
            AppActivity.shouldJustRemoveAd = true;
            // Set only around this call, so the flag must be read while videoPlay runs.
            AppActivity.videoPlay("p3");
            AppActivity.shouldJustRemoveAd = false;
            AppActivity app = AppActivity.app;
            // Robolectric's package info for this app, edited in place so that RECORDING_SCREEN is
            // "1" when videoPlay("p4") runs. It stays set for the rest of the test.
            Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
            meta.putString("RECORDING_SCREEN", "1");
            AppActivity.videoPlay("p4");
            run(1);
            // A first index that differs from the last one proves at least two '1' callbacks in
            // the output, one for each of p3 and p4.
            assertTrue(jsCalls(), jsCalls().indexOf("callbackVideoPlay('1')") != jsCalls().lastIndexOf("callbackVideoPlay('1')"));
            assertEquals(List.of("0", "1", "1"), rewards(3));
            // Neither reward given without an ad reported an ad event naming its placement.
            for (SdkServer.Received r : server.receivedAt("/flowsdk/ad")) {
                String pname = new JSONObject(r.fields.get("data")).optString("pname");
                assertTrue(pname, !pname.equals("p3") && !pname.equals("p4"));
            }
        } finally {
            System.setOut(stdout);
        }
    }
}
