/*
 * dispatch builds the OkHttp request and retries transport failures after a one-second delay. Both
 * the failure path and the answer path go through deliver, which posts to the main looper and runs
 * check before complete. One OkHttpClient is shared, and each call derives a client from it
 * carrying the request's own call timeout. dispatchPath writes the resolved URL into the request
 * before dispatching.
 */
package com.ads

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * The SDK's HTTP executor over OkHttp. [dispatch] sends an [HttpRequest] (its method, URL and
 * query, headers, body, timeout and tries) and hands the outcome to `complete` on the main thread:
 * a [ResponseWrapper] when it failed, else the [BaseResponse]. `check` maps the raw outcome to the
 * failure that the caller sees; by default only a transport failure counts, [process] also reads
 * the SDK server's answer `{"code": 1, "msg", "content"}`.
 */
object RequestSender {
    /**
     * Clients made with newBuilder share this client's connection pool and dispatcher.
     */
    private val client = OkHttpClient()
    private val main = Handler(Looper.getMainLooper())

    fun dispatch(
        req: HttpRequest,
        complete: (ResponseWrapper?, BaseResponse?) -> Unit,
        check: (ResponseWrapper?, BaseResponse?) -> ResponseWrapper? = { e, _ -> e },
    ) {
        val request = try {
            build(req)
        } catch (e: Exception) {
            // A request that cannot be built still reaches complete on the main thread, with
            // status -1.
            return deliver(complete, check, ResponseWrapper(-1, "bad request ${req.urlRef.value}", e), null)
        }
        // callTimeout limits the whole call; each retry clone runs on the same derived client and
        // gets the same limit.
        val call = client.newBuilder().callTimeout(req.timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            .build().newCall(request)
        call.enqueue(object : Callback {
            // For example, tries 3 leaves 2 retries: the first two failures each schedule a clone,
            // and the third failure is delivered. With tries of 1 or less, the first failure is
            // delivered.
            var triesLeft = req.tries - 1

            override fun onFailure(call: Call, e: IOException) {
                // The same callback object is reused for every attempt, so triesLeft counts across
                // all of them.
                if (triesLeft-- > 0) {
                    // another try a second later
                    main.postDelayed({ call.clone().enqueue(this) }, 1000)
                    return
                }
                deliver(complete, check, ResponseWrapper(-1, "${e.javaClass.simpleName}: ${e.message}", e), null)
            }

            override fun onResponse(call: Call, response: Response) {
                // source is read inside use, before the response is closed.
                val r = response.use { OkHttpResponse(it).apply { source } }
                // Any HTTP status arrives here with a null error; only check can turn a status
                // into a failure.
                deliver(complete, check, null, r)
            }
        })
    }

    /** [dispatch] to [path] on the host that [redirect] resolves. */
    fun dispatchPath(
        path: String,
        redirect: Redirect,
        req: HttpRequest,
        complete: (ResponseWrapper?, BaseResponse?) -> Unit,
        check: (ResponseWrapper?, BaseResponse?) -> ResponseWrapper? = { e, _ -> e },
    ) {
        // Overwrites the request's URL, so a request object reused for another path carries the
        // new URL.
        req.urlRef.value = redirect.resolvePath(path)
        dispatch(req, complete, check)
    }

    /**
     * The failure in an SDK server answer: a transport failure, an HTTP status outside 200..399, a
     * body that is no JSON object, or `code` 0 (with the server's `msg`). Null when it succeeded.
     */
    fun process(error: ResponseWrapper?, response: BaseResponse?): ResponseWrapper? {
        if (error != null) return error
        val r = response ?: return ResponseWrapper(-1, "no response")
        // For example, a 302 passes this check, while a 404 returns status 404 with the body in
        // the message.
        if (r.statusCode !in 200..399) return ResponseWrapper(r.statusCode, "status=${r.statusCode},body=${r.source}")
        val json = runCatching { r.jsonBody }.getOrNull()
            ?: return ResponseWrapper(r.statusCode, "body is no JSON object: ${r.source}")
        // Only a code of exactly 0 fails. A missing code reads as -1, and any other value counts
        // as success.
        if (getLongOrDefault(json, "code", -1L) == 0L) {
            return ResponseWrapper(r.statusCode, getString(json, "msg") ?: "code=0")
        }
        return null
    }

    /** URL-encoded `k=v` pairs joined by '&'; null values are left out. */
    fun toQueryString(params: Map<String, Any?>): String =
        params.entries.filter { it.value != null }.joinToString("&") {
            // Each value goes through toString before encoding. URLEncoder uses form encoding, so
            // a space becomes '+'.
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value.toString(), "UTF-8")
        }

    private fun build(req: HttpRequest): Request {
        // A RequestWrapper is built into its body; a body of any other type is ignored.
        val body = when (val b = req.bodyRef.value) {
            is RequestWrapper -> b.build() as RequestBody
            is RequestBody -> b
            else -> null
        }
        val method = req.method.uppercase()
        val builder = Request.Builder().url(req.buildUrl())
        req.headers.forEach { (k, v) -> builder.header(k, v) }
        // GET and HEAD never carry a body. Other methods send an empty body when none is set,
        // because OkHttp requires a body for methods such as POST and PUT.
        return when (method) {
            "GET", "HEAD" -> builder.method(method, null)
            else -> builder.method(method, body ?: ByteArray(0).toRequestBody())
        }.build()
    }

    private fun deliver(
        complete: (ResponseWrapper?, BaseResponse?) -> Unit,
        check: (ResponseWrapper?, BaseResponse?) -> ResponseWrapper?,
        error: ResponseWrapper?,
        response: BaseResponse?,
    ) {
        main.post {
            // check runs on the main thread as well, immediately before complete, so a check that
            // throws never reaches complete.
            val e = check(error, response)
            complete(e, response)
        }
    }
}

/** A failed request: the HTTP status (-1 when no answer came) and what went wrong. */
class ResponseWrapper(val status: Int, message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The failure as one log line after [tags], e.g. "url_fail,times=1,status=500,...". */
    fun format(vararg tags: String): String = (tags.toList() + "status=$status" + (message ?: "")).joinToString(",")

    /**
     * Keeps the status, puts the text before the old message, and chains this wrapper as the
     * cause.
     */
    fun withMessage(text: String): ResponseWrapper = ResponseWrapper(status, "$text,$message", this)
}

/** Where a path is sent: the host of a region (InMemoryRegionUrlProvider), which an answer may change. */
interface Redirect {
    fun resolvePath(path: String): String

    fun setRegion(region: String)
}
