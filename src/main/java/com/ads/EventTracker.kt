package com.ads

import kotlin.time.Duration.Companion.seconds

/**
 * The SDK's event tracker (SdkState.tracker). Flow reports (sendPathEvent: /flowsdk/start, /flowsdk/ad, ...) and
 * named events (track, sendEvent) go to the SDK server as signed form posts, nested maps and lists as JSON text.
 * A failed post is reported, and one that got no answer is sent again.
 */
class EventTracker {

  fun track(event: String, data: Map<String, Any?>, includeStats: Boolean) = logDetailed(event, data, includeStats)

  fun sendEvent(name: String, data: Map<String, Any?>) = logDetailed(name, data)

  fun sendPathEvent(path: String, data: Map<String, Any?>) = logBasic(path, data)

  fun logBasic(eventType: String, params: Map<String, Any?>) {
    val payload = params.mapValues { (_, v) -> if (v is Map<*, *> || v is List<*>) toJsonElement(v).toString() else v }
    SignedRequest.send(HttpRequest("POST", SdkState.buildUrl(eventType), 3), payload, 0) { err, _, _ ->
      if (err == null) return@send
      ErrorReporter.report(err, false)
      // A report that got no answer (no server host yet, no network) is held and sent again after the other
      // version's writer delay, 5 s.
      if (err.status == -1) Delayer.postDelayedOnMain(5.seconds) { logBasic(eventType, params) }
    }
  }

  // A named event goes to /flowsdk/event as {event, data}, the shape of the login and reg events. The session
  // counters that includeStats adds in the other version sit under hidden keys and are not sent.
  fun logDetailed(eventType: String, params: Map<String, Any?>, includeStats: Boolean = false) {
    logBasic("/flowsdk/event", mapOf("event" to eventType, "data" to params))
  }
}
