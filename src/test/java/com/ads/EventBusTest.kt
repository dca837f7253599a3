/*
 * Checks EventDispatcher2's queuing on the main looper. Requests and posts sent before any handler
 * exists are held and replayed on registration. A handler that requires a state waits until that
 * state's event has been posted. Calls queued to one handler run one at a time, in order. A code
 * that no handler takes is answered at once with 0. Registry is a minimal AdRegistry that gives
 * the bus a fixed list of steps and no typed listeners.
 */
package com.ads

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class EventBusTest {
    private val replies = mutableListOf<Triple<Int, String, Any?>>()

    private class Registry(val adapters0: List<EventStep<*, *>>) : AdRegistry {
        override fun getAdapters(): List<EventStep<*, *>> = adapters0
        override fun getTypedListeners(): List<EventObserver<*>> = emptyList()
    }

    @Test
    fun requestWaitsForItsStatesThenRepliesThroughTheBus() {
        val calls = mutableListOf<String>()
        var creates = 0
        // Sent before any handler is registered: the bus holds them until registration.
        EventDispatcher2.request(SdkEvent.Init.ordinal, "a") { ret, msg, data: String? -> replies += Triple(ret, msg, data) }
        EventDispatcher2.request(SdkEvent.Init.ordinal, "b") { ret, msg, data: String? -> replies += Triple(ret, msg, data) }
        EventDispatcher2.post(SdkEvent.OnCreate.ordinal, null, true)
        EventDispatcher2.registry.register(Registry(listOf(
            CallbackHandler<String>(SdkEvent.Init.ordinal) { event, data, _ ->
                calls += data
                // Answers its own event with code 1, the Success ordinal and the data with "!"
                // appended; the caller sees that data as the reply.
                EventDispatcher2.dispatch(event, 1, ResultText.Success.ordinal, "$data!")
            }.requireStates(SdkEvent.OnBecomeActive.ordinal),
            // Like AppStartupManager's onCreate, this registers more handlers while the held
            // events are replayed.
            PairEventHandler<Any?>(SdkEvent.OnCreate.ordinal) { _, _, _ ->
                creates++
                EventDispatcher2.registry.register(Registry(emptyList()))
            },
        )))
        // Idling replays the held events: the OnCreate handler runs once, even though it registers
        // a further registry during the replay.
        ShadowLooper.idleMainLooper()
        assertEquals(1, creates)
        // requireStates(OnBecomeActive) keeps both Init requests waiting, because that state has
        // not been posted yet.
        assertEquals(emptyList<String>(), calls)

        // Posting the required state releases the held Init requests.
        EventDispatcher2.post(SdkEvent.OnBecomeActive.ordinal, null, true)
        ShadowLooper.idleMainLooper()
        // One call at a time, in order: the second waits until the first has replied.
        assertEquals(listOf("a", "b"), calls)
        // Each reply arrives with an empty message string and the handler's data.
        assertEquals(listOf(Triple(1, "", "a!"), Triple(1, "", "b!")), replies)

        // A code that no handler takes is answered at once with 0.
        EventDispatcher2.fetch(SdkEvent.SocialFrom.ordinal) { ret, msg, data: Any? -> replies += Triple(ret, msg, data) }
        ShadowLooper.idleMainLooper()
        // Answer for the unhandled code: 0, an empty message and no data.
        assertEquals(Triple(0, "", null), replies.last())
    }
}
