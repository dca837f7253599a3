package com.ads

/**
 * The SDK's event tracker (SdkState.tracker): events and flow reports go to the SDK server's
 * /flowsdk paths as signed posts; a failed post is only reported.
 */
class SdkTracker {
    fun track(event: String, data: Map<String, Any>, includeStats: Boolean) = sendEvent(event, data)

    fun sendEvent(name: String, data: Map<String, Any?>) =
        sendPathEvent("/flowsdk/event", mapOf("event" to name, "data" to data))

    fun sendPathEvent(path: String, data: Map<String, Any?>) {
        SignedRequest.send(HttpRequest("POST", SdkState.buildUrl(path)), data, 0) { err, _, _ ->
            if (err != null) ErrorReporter.report(err, false)
        }
    }
}
