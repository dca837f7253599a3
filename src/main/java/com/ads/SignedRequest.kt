/*
 * Builds signed requests: each send copies the caller's data, adds common fields and a signature,
 * sets that map as the request body and hands the request to RequestSender, either at once or
 * through Delayer.postToMain. The complete callback receives the final parameter map alongside the
 * response. A second callback turns the error and response into a failure and logs some of those
 * failures. sign and addCommonParams both read values from SdkState.
 */
package com.ads

import kotlinx.atomicfu.atomic

object SignedRequest {

    /**
     * These are bit flags that can be combined with or; for example FLAG_OS or FLAG_TOKEN equals
     * 5, which adds os and token but not package.
     */
    const val FLAG_OS = 1
    const val FLAG_PACKAGE = 1 shl 1
    const val FLAG_TOKEN = 1 shl 2

    fun send(
        req: HttpRequest, data: Map<String, Any?>, flags: Int,
        complete: (ResponseWrapper?, BaseResponse?, Map<String, Any?>) -> Unit
    ) {
        send(req, data, flags, false, complete)
    }

    fun send(
        req: HttpRequest, data: Map<String, Any?>, flags: Int, sync: Boolean,
        complete: (ResponseWrapper?, BaseResponse?, Map<String, Any?>) -> Unit
    ) {
        // The work is wrapped in a lambda so that the sync flag alone decides whether it runs on
        // the calling thread or is posted.
        val post = {
            val urlRef = req.urlRef
            val failures = atomic(0)
            val completeData = data.toMutableMap()
            addCommonParams(completeData, flags)
            req.setBody(RequestWrapper(completeData))

            RequestSender.dispatch(req,
                { error, response -> complete(error, response, completeData) },
                { error, response ->
                    val failure = RequestSender.process(error, response)
                    if (failure != null) {
                        // failures is created inside post, so the count covers only the failure
                        // callbacks of this one dispatch.
                        val times = failures.incrementAndGet()
                        //第1、6、11…次失败时上报
                        if (times % 5 == 1) {
                            Delayer.postToMain {
                                ErrorReporter.logMessage(
                                    failure.format(
                                        "${urlRef}_fail", "times=$times"
                                    )
                                )
                            }
                        }
                    }
                    // The failure is returned as the lambda's result for RequestSender to use.
                    failure
                })
        }
        if (sync) {
            post.invoke()
        } else {
            Delayer.postToMain(post)
        }
    }

    fun sendWithPath(
        path: String, redirect: Redirect, req: HttpRequest, data: Map<String, Any?>,
        flags: Int, complete: (ResponseWrapper?, BaseResponse?, Map<String, Any?>) -> Unit
    ) {
        sendWithPath(path, redirect, req, data, flags, false, complete)
    }

    fun sendWithPath(
        path: String, redirect: Redirect, req: HttpRequest, data: Map<String, Any?>,
        flags: Int, sync: Boolean, complete: (ResponseWrapper?, BaseResponse?, Map<String, Any?>) -> Unit
    ) {
        // This follows the same flow as send, but the request is routed by path and redirect
        // through dispatchPath, and failures are logged under the path.
        val post = {
            val failures = atomic(0)
            val completeData = data.toMutableMap()
            addCommonParams(completeData, flags)
            req.setBody(RequestWrapper(completeData))

            RequestSender.dispatchPath(path, redirect, req,
                { error, response -> complete(error, response, completeData) },
                { error, response ->
                    val failure = RequestSender.process(error, response)
                    if (failure != null) {
                        val times = failures.incrementAndGet()
                        //第1、6、11…次失败时上报
                        if (times % 5 == 1) {
                            Delayer.postToMain {
                                ErrorReporter.logMessage(
                                    failure.format(
                                        "$path fail", "times=$times"
                                    )
                                )
                            }
                        }
                    }
                    failure
                })

        }
        if (sync) {
            post.invoke()
        } else {
            Delayer.postToMain(post)
        }
    }

    /**
     * Joins key=value pairs in sorted key order with no separator, skipping null values, then
     * appends the session sign key and hashes the result with md5String; for example {b=2, a=1,
     * c=null} signs "a=1b=2" plus the key.
     */
    fun sign(data: Map<String, Any?>): String {
        val sb = StringBuilder()
        val keys = data.keys.sorted()
        for (k in keys) {
            if (data[k] == null) {
                continue
            }
            sb.append(k)
            sb.append("=")
            sb.append(data[k]?.toString() ?: "")
        }
        val s = sb.toString()
        val signKey = SdkState.session.signKey
        return md5String(s + signKey)
    }

    fun parseSegments(s: String): List<String> {
        // A string of two or fewer characters leaves nothing after the two-character prefix, so
        // there are no segments.
        if (s.length <= 2) {
            return emptyList()
        }
        val s2 = s.substring(2)
        val s3 = decodeText(s2) ?: return emptyList()
        val s1 = s3.split("_^")

        // At least one "_^" separator is needed, and only the second piece is split by commas; for
        // example "x_^a,b_^y" gives [a, b].
        if (s1.size < 2) {
            return emptyList()
        }
        return s1[1].split(',')
    }

    fun addCommonParams(data: MutableMap<String, Any?>, flags: Int) {
        //load hash
        val tempMap = linkedMapOf<String, Any?>()
        // HashedString entries are collected first and rewritten after the loop, so data is not
        // written while it is being iterated.
        data.forEach {
            if (it.value is HashedString) {
                tempMap[it.key] = it.value
            }
        }
        tempMap.forEach {
            data[it.key] = (it.value as HashedString).hash
        }

        // app_id, time in seconds, did and appv are always set, overwriting any caller value under
        // those keys.
        data["app_id"] = SdkState.session.appId
        data["time"] = (System.currentTimeMillis() / 1000).toString()
        if (flags and FLAG_OS != 0) {
            data["os"] = SdkState.settings.toJsonElement().toString()
        }
        data["did"] = SdkState.settings.deviceId
        data["appv"] = SdkState.settings.appVersion
        if (flags and FLAG_PACKAGE != 0) {
            data["package"] = encodeText(",${SdkState.settings.deviceId}")
        }
        if (flags and FLAG_TOKEN != 0) {
            data["token"] = SdkState.pipeline.token
        }
        // The signature is computed last, so it covers every field added above, including the
        // replaced hashes.
        data["sign"] = sign(data)
    }
}
