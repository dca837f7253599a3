/*
 * Exposes an ad unit's platform, type and union id through AccountInfo getters, plus a payload
 * string that can be replaced after construction.
 */
package com.ads

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

class AdUnitInfo(
    val platformName: String,
    val adType: String,
    val unionId: String
): AccountInfo {
    val uniqueId: String = AdManager.generateId()
    /**
     * Starts empty; setPayload replaces it atomically and getUserName reads it.
     */
    val payload: AtomicRef<String> = atomic("")
    override fun getToken() = unionId
    override fun getSecret() = platformName
    override fun getAppKey() = adType

    override fun getUserName() = payload.value

    override fun getId() = uniqueId
    fun setPayload(text: String) {
        payload.value = text
    }
}
