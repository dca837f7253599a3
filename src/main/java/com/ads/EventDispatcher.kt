/*
 * Sends each analytics event to every registered listener, calling the listener method that
 * matches the event kind; all other event kinds are ignored.
 */
package com.ads

object EventDispatcher {

    /**
     * Built once, when the object is first touched.
     */
    private val listeners = createEventListeners()

    fun dispatch(event: AnalyticsEvent, map: Map<EventParam, Any?>) {
        when (event) {
            AnalyticsEvent.Reg -> {
                listeners.forEach {
                    it.onReg(map)
                }
            }

            AnalyticsEvent.Login -> {
                listeners.forEach {
                    it.onLogin(map)
                }
            }

            AnalyticsEvent.AdRevenue -> {
                listeners.forEach {
                    it.onAdRevenue(map)
                }
            }

            AnalyticsEvent.AdClick -> {
                listeners.forEach {
                    it.onAdClick(map)
                }
            }

            else -> {
            }
        }
    }

}
