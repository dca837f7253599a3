/*
 * Makes every Remote Config fetch fail, then checks that getAbConf still answers the game's
 * callbackAbConf with exactly the fifteen built-in default keys and values.
 */
package org.cocos2dx.javascript

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class AbConfFetchFailTest {
    @Test
    fun getAbConfSendsTheDefaultsWhenRemoteConfigCannotBeFetched() {
        // Set before GameRun builds the activity, so any fetch made during start-up or by
        // getAbConf fails with this IOException.
        FirebaseRemoteConfig.getInstance().setFetchFailure(IOException("offline"))
        val game = GameRun()
        AppActivity.getAbConf()

        val conf = game.lastCall("callbackAbConf")
        assertEquals(
            mapOf(
                "min_level" to "8", "cold_time" to "600", "renwu" to "0", "iap_enable_starter_pack" to "1",
                "engine_ad_up_limit" to "0", "low_money_start_lv" to "100", "low_money_x_init" to "0.95",
                "ad_user_num" to "30", "airdrop_diamond_rate1" to "10", "airdrop_engine_rate1" to "15",
                "shop_engine_rate1" to "0.2", "redpack_diamond_rate1" to "2", "engine_ad_up_limit1" to "0",
                "redpack_gold_ad_num1" to "10-20", "airdrop_gold_num1" to "350-450",
            ),
            conf.keys().asSequence().associateWith { conf.get(it) },
        )
    }
}
