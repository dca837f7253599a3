/*
 * Ad session that records its creation time and, once a SessionState is stored in stateRef, keeps
 * per-show event data and a rewarded flag; until then the setters do nothing and the getters
 * return null, false or an empty string.
 */
package com.ads

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

class TimedVideoSession(val platform: AdUnitInfo, eventBase: Int, private val showing: Boolean, val timeout: Duration = 60.seconds) : AdHolder(eventBase) {
    override fun getAdInfo(): AdUnitInfo {
        return platform
    }

    val startTime: Long = currentTimeMillis()

    val stateRef=atomic<SessionState?>(null)

    fun setEventData(data:AdEventData){
        stateRef.value?.dataRef?.value=data
    }

    val eventData: AdEventData?
        get() = stateRef.value?.dataRef?.value

    /**
     * Inside run, startTime resolves to the SessionState's own start time, so this measures time
     * since the state was built, not since the session was created.
     */
    fun getElapsedTime():String=stateRef.value?.run {
        (System.currentTimeMillis() - startTime).toString()
    }?:""

    fun isShowing():Boolean=showing

    val sessionElapsed:String
        get() = cacheEntry.value?.run {
            (first-startTime).toString()
        }?:""

    val isRewarded:Boolean
        get() = stateRef.value?.rewardedFlag?.value?:false

    fun markRewarded(){
        stateRef.value?.rewardedFlag?.value=true
    }

    inner class SessionState(pname: String) {
        val startTime: Long
        val dataRef: AtomicRef<AdEventData?>
        val rewardedFlag: AtomicBoolean

        init {
            // Building a state writes pname into the ad info as a side effect.
            getAdInfo().setPayload(pname)
            this.startTime = currentTimeMillis()
            this.dataRef = atomic(null)
            this.rewardedFlag = atomic(false)
        }
    }
}
