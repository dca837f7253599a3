/*
 * Checks how getAbConf layers its sources: ab_content over js_content over the built-in defaults.
 * A list-valued key picks its variant from the stored rewarded count, and the merged low-money
 * settings must reach the gold amounts shown in the shop.
 */
package org.cocos2dx.javascript

import com.tencent.mmkv.MMKV
import org.cocos2dx.javascript.ui.TrainShopFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AbConfTest {
    @Test
    fun getAbConfSendsTheRemoteValuesMergedOverTheDefaults() {
        val game = GameRun()
        // 25 rewarded views: at or above the remote ad_user_num (20), below the default (30).
        MMKV.defaultMMKV().encode("fl_dft#m_rewarded", 25)
        AppActivity.getAbConf()

        val conf = game.lastCall("callbackAbConf")
        assertEquals("300", conf["cold_time"]) // ab_content over js_content (480) over the default (600)
        assertEquals("6", conf["min_level"]) // js_content
        assertEquals("100", conf["low_money_start_lv"]) // the default, not sent remotely
        assertEquals("3", conf["gap"]) // inter_pos_gap, stored without its prefix
        assertEquals("8", conf["airdrop_diamond_rate1"]) // variant 2 of "12,0,8": the remote ad_user_num is reached

        // Above low_money_start_lv (100) the shop's gold amounts shrink by low_money_x_step per 4 levels: 230 x 2 x
        // (0.95 - 0.05), rounded down.
        AppActivity.chargeOpen("shop", "{\"head_level\":105,\"head_ratio\":2}")
        // ifEmpty turns a label that is not filled yet into null, which keeps await polling. The
        // expected 413 rather than 414 fits a factor of 0.95 - 0.05 that, in floating point, comes
        // out just under 0.9.
        assertEquals("413", await { TrainShopFragment.tvM1?.text?.toString()?.ifEmpty { null } })
    }
}
