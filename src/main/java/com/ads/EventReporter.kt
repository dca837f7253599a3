/*
 * Builds signed form bodies for ad event requests and sends them, either on the caller's thread or
 * through Scheduler2's pool. send and sendEvent are shorthands that post to the pool. They call
 * sendNow, which goes through ApiClient.sendRequest with an event name and session id source, and
 * sendEventNow, which goes straight to HttpExecutor. Both copy the caller's params, enrich and
 * sign that copy in enrichParams, pass the copy to the result callback, and send a sample of body
 * errors to AdLogger. parseCodes separately unpacks an encrypted comma-separated list.
 */
package com.ads

import kotlinx.atomicfu.atomic

object EventReporter {
    /**
     * These flags form a bitmask that enrichParams tests bit by bit, so flags = 5 adds the device
     * and system fields but not the app field.
     */
    const val FLAG_DEVICE = 1
    const val FLAG_APP = 2
    const val FLAG_SYSTEM = 4

    fun send(
        eventName: String,
        idSource: SessionIdSource,
        request: ApiRequest,
        params: Map<String, Any?>,
        flags: Int,
        callback: (ApiError?, JsonConfig?, Map<String, Any?>) -> Unit
    ) {
        sendNow(eventName, idSource, request, params, flags, runOnCallingThread = false, callback)
    }

    fun sendNow(
        eventName: String,
        idSource: SessionIdSource,
        request: ApiRequest,
        params: Map<String, Any?>,
        flags: Int,
        runOnCallingThread: Boolean,
        callback: (ApiError?, JsonConfig?, Map<String, Any?>) -> Unit
    ) {
        // The caller's map is never written, and the enriched copy is what the callback receives.
        // The counter is created inside the task, so it counts only the failures seen by this one
        // call's error handler.
        val task = {
            val counter = atomic(0)
            val copy = params.toMutableMap()
            request.started.value = true
            request.withBody(FormPayload(enrichParams(copy, flags)))
            ApiClient.sendRequest(eventName, idSource, request, { error, config ->
                callback(error, config, copy)
            }, { error, cfg ->
                val checked = ApiClient.checkBodyError(error, cfg)
                // checked is returned whether or not it is null, so sampling changes only what is
                // logged, never the value passed back to ApiClient.
                if (checked != null) {
                    val n = counter.incrementAndGet()
                    // Report only every 50th failure, starting with the first one.
                    if (n % 50 == 1) {
                        // Logging is posted to the pool so the error handler can return without
                        // waiting on AdLogger.
                        Scheduler2.instance.postToPool {
                            AdLogger.instance.logError(
                                checked.toThrowable(
                                    "$eventName${StringDecoder.decode(byteArrayOf(), byteArrayOf())}",
                                    StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + n
                                )
                            )
                        }
                    }
                }
                checked
            })
        }
        // When runOnCallingThread is true, the whole build-and-send runs synchronously before
        // sendNow returns.
        if (runOnCallingThread) {
            task()
        } else {
            Scheduler2.instance.postToPool(task)
        }
    }

    fun sendEvent(
        request: ApiRequest,
        params: Map<String, Any?>,
        flags: Int,
        callback: (ApiError?, JsonConfig?, Map<String, Any?>) -> Unit
    ) {
        sendEventNow(request, params, flags, runOnCallingThread = false, callback)
    }

    fun sendEventNow(
        request: ApiRequest,
        params: Map<String, Any?>,
        flags: Int,
        runOnCallingThread: Boolean,
        callback: (ApiError?, JsonConfig?, Map<String, Any?>) -> Unit
    ) {
        // This follows the same flow as sendNow, but the request goes to HttpExecutor.execute with
        // no event name or session id source. Failures are labelled with the request path read
        // when the task starts.
        val task = {
            val path = request.path
            val counter = atomic(0)
            val copy = params.toMutableMap()
            request.started.value = true
            request.withBody(FormPayload(enrichParams(copy, flags)))

            HttpExecutor.execute(request, { error, cfg ->
                callback(error, cfg, copy)
            }, { error, cfg ->
                val checked = ApiClient.checkBodyError(error, cfg)
                if (checked != null) {
                    val n = counter.incrementAndGet()
                    // Report only every 50th failure, starting with the first one.
                    if (n % 50 == 1) {
                        Scheduler2.instance.postToPool {
                            AdLogger.instance.logError(
                                checked.toThrowable(
                                    "$path${StringDecoder.decode(byteArrayOf(), byteArrayOf())}",
                                    StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + n
                                )
                            )
                        }
                    }
                }
                checked
            })
        }
        if (runOnCallingThread) {
            task()
        } else {
            Scheduler2.instance.postToPool(task)
        }
    }

    private fun enrichParams(params: MutableMap<String, Any?>, flags: Int): Map<String, Any?> {
        // Matching entries are collected into a list before any writes, so the map is not changed
        // while it is being filtered. Each EncryptedValue is replaced by its encoded form before
        // signing.
        val entries = params.entries.filter { it.value is EncryptedValue }
        for ((key, value) in entries) {
            params[key] = (value as EncryptedValue).encoded
        }
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = AppGraph.settings.name
        // The timestamp is in whole seconds, so 1700000000123 ms becomes "1700000000".
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf(10))] = (System.currentTimeMillis() / 1000).toString()
        if (flags and FLAG_DEVICE != 0) {
            params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = AppGraph.logger.toJson().toString()
        }
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = AppGraph.logger.sessionId
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = AppGraph.logger.slot5
        if (flags and FLAG_APP != 0) {
            params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = AppUtils.encrypt(",${AppGraph.logger.sessionId}")
        }
        if (flags and FLAG_SYSTEM != 0) {
            params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = AppGraph.prefs.read()
        }
        // The signature is added after all other fields so it covers them, and ParamEncoder then
        // encodes the whole map including it.
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = computeSignature(params)
        return ParamEncoder.encodeParams(params)
    }

    /**
     * Keys are sorted so the hash does not depend on map order, null values are skipped, and pairs
     * are joined with no separator. For example, {b=2, a=1, c=null} gives "a=1b=2", and
     * settings.title is appended before hashing.
     */
    fun computeSignature(params: Map<String, Any?>): String {
        val builder = StringBuilder()
        for (key in params.keys.sorted()) {
            params[key]?.let { builder.append(key).append('=').append(it.toString()) }
        }
        val combined = builder.toString()
        return AppUtils.hashString(combined + AppGraph.settings.title)
    }

    fun parseCodes(raw: String): List<String> {
        // The first two characters are dropped before decrypting. Inputs of two characters or
        // fewer, a failed decrypt, or fewer than two segments all give an empty list. Otherwise
        // the second segment is split on commas, so "A,B" gives [A, B].
        if (raw.length <= 2) return emptyList()
        val decrypted = AppUtils.decrypt(raw.substring(2)) ?: return emptyList()
        val split = decrypted.split(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
        if (split.size < 2) return emptyList()
        return split[1].split(',')
    }
}
