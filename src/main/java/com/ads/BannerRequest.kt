/*
 * Keeps a banner's view and its shown flag in atomics, so any thread can set them; they start as
 * null and false.
 */
package com.ads

import android.view.View
import kotlinx.atomicfu.atomic

/**
 * One banner placement: its layout (options), its network and unit, its view once created, and
 * whether it is attached (shown).
 */
class BannerRequest(val options: AdLayoutSpec, val platform: String, val unionId: String) {
    val viewState = atomic<View?>(null)
    val shown = atomic(false)
}
