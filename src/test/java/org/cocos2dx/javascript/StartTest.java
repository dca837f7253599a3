/*
 * Builds AppActivity with the SDK server in place and checks that it becomes AppActivity.app. It
 * then calls chargeInit and waits for the no_ads price, and checks three things: a successful
 * login was logged, the pipeline's login type is device, and a second price arrived.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ads.SdkState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;

/** G1: AppActivity's start hands the activity to the SDK, whose device login answers; then the prices are fetched. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLogsTheDeviceInAndFetchesThePrices() {
        SdkServer.get();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertSame(activity, AppActivity.app);
        // the game's JavaScript sets the store up; the login's answer starts the price fetch
        AppActivity.chargeInit("{\"head_star\":2}");
        // The lambda answers null, not false, while the price is not there yet, because await
        // stops only on a non-null value.
        GameRunKt.await(() -> AppActivity.productsMap.get("no_ads").equals("€14.99") ? true : null);

        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("login ret:1")));
        assertEquals("device", SdkState.INSTANCE.getPipeline().getLoginType());
        assertEquals("€0.99", AppActivity.productsMap.get("diamond_4_train"));
    }
}
