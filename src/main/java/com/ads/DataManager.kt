/*
 * Resolves per-user storage URLs and downloads the user's stored data, answering two events that
 * both require the Login state. For DataURL, callURL looks for a UrlEntry first in the in-memory
 * StorageUrlHolder.pendingRef, then in the per-user MMKV cache, then through a signed POST to the
 * server. A server result is written back to both the memory slot and the cache. For DataRead,
 * doRead either reports an empty payload while the pipeline is not ready, or fetches DataURL and
 * hands the entry to DownloadAction, which downloads fetchUrl into a temp file and dispatches the
 * decoded text. Every result goes out through EventDispatcher2.dispatch with a 0/1 flag and a
 * ResultText ordinal.
 */
package com.ads

import com.ads.ResultText.Fail
import com.ads.ResultText.NotReady
import com.ads.ResultText.Success
import com.ads.SdkEvent.DataRead
import com.ads.SdkEvent.DataURL
import com.ads.SdkEvent.Login
import io.github.aakira.napier.Napier
import kotlinx.serialization.json.JsonObject
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class DataManager : AdRegistry {

    /**
     * Missing JSON keys default to "" or 0, so such an entry fails isValid. expireAt is in seconds
     * and is compared against milliseconds after multiplying by 1000; for example, expire=100
     * stays usable until currentTimeMillis reaches 100000.
     */
    class UrlEntry(
        val userId: String,
        content: JsonObject,
    ) {
        val fetchUrl: String = getStringOrDefault(content, "get_url", "")
        val uploadUrl: String = getStringOrDefault(content, "put_url", "")
        val expireAt: Long = getLongOrDefault(content, "expire", 0)

        /**
         * Requires both URLs to look like http(s) and the entry to be unexpired. isUsableBy checks
         * only the owner and the expiry, not the URLs.
         */
        val isValid: Boolean
            get() = fetchUrl.startsWith("http") &&
                    uploadUrl.startsWith("http") &&
                    System.currentTimeMillis() < expireAt * 1000

        fun isUsableBy(userId: String): Boolean =
            userId == this.userId && System.currentTimeMillis() < expireAt * 1000

        /**
         * Serializes the entry, including the owning user under "uid", for the Napier log lines in
         * callURL.
         */
        override fun toString(): String {
            return toJsonElement(
                mapOf(
                    "uid" to userId,
                    "get_url" to fetchUrl,
                    "put_url" to uploadUrl,
                    "expire" to expireAt,
                )
            ).toString()
        }
    }

    /**
     * Only exceptions thrown synchronously by doRead become NotReady on the incoming event.
     * Failures after the request starts are reported inside DownloadAction.
     */
    fun callRead(event: Int, data: Unit, context: EventHandlerContext) {
        runCatching { doRead() }.onFailure { EventDispatcher2.dispatch(event, 0, NotReady.ordinal) }
    }

    /**
     * Receives the result of the DataURL fetch started in doRead. A null entry means the URL
     * lookup failed, so DataRead is answered with Fail.
     */
    private object DownloadAction : (Int, String, UrlEntry?) -> Unit {
        override fun invoke(event: Int, data: String, entry: UrlEntry?) {
            if (entry == null) return EventDispatcher2.dispatch(DataRead.ordinal, 0, Fail.ordinal)
            val req = HttpRequest(
                method = "GET",
                url = entry.fetchUrl,
                timeout = 30.0.toDuration(DurationUnit.SECONDS),
            )
            req.setBody(RequestWrapper.empty())
            RequestSender.dispatch(req, object : (ResponseWrapper?, BaseResponse?) -> Unit {
                override fun invoke(error: ResponseWrapper?, response: BaseResponse?) {
                    if (error != null) {
                        ErrorReporter.report(error.withMessage("DataRead,download fail"))
                        return EventDispatcher2.dispatch(DataRead.ordinal, 0, Fail.ordinal)
                    }
                    // Assumes a non-null response whenever error is null. The body is saved to a
                    // temp file for this user before the status is checked, so that file exists on
                    // every status branch.
                    val path = saveDownload(response!!.source, entry.userId)
                    val code = response.statusCode
                    when (code) {
                        200 -> {
                            val text = decodeTmpFile(path)
                            if (text != null) {
                                EventDispatcher2.dispatch(DataRead.ordinal, 1, Success.ordinal, text)
                            } else {
                                EventDispatcher2.dispatch(DataRead.ordinal, 0, Fail.ordinal)
                            }
                        }

                        // A 404 means no stored data yet and gives the same empty-string success
                        // as the not-ready branch in doRead.
                        404 -> {
                            EventDispatcher2.dispatch(DataRead.ordinal, 1, Success.ordinal, "")
                        }

                        else -> {
                            ErrorReporter.report(Exception("DataRead,download status=$code"))
                            EventDispatcher2.dispatch(DataRead.ordinal, 0, Fail.ordinal)
                        }
                    }
                    //delete tmp
                    if (path.isNotEmpty()) {
                        // Runs after every status branch, so the temp file never outlives the
                        // callback. An empty path means nothing was saved.
                        tryRemoveFile(path)
                    }
                }
            })
        }
    }

    fun callURL(event: Int, data: Unit, context: EventHandlerContext) {
        val pipeline = SdkState.pipeline
        if (!pipeline.isLoggedIn()) {
            Napier.e(tag = "DataManager") { "callURL,user not logged" }
            return EventDispatcher2.dispatch(event, 0, Fail.ordinal)
        }
        val userId = pipeline.userId!!

        // 内存 PendingItem
        val pending = StorageUrlHolder.pendingRef.value
        // The memory entry is reused only if it belongs to the current user and is unexpired.
        // Otherwise it is cleared below, so a stale or foreign entry cannot be returned later.
        if (pending != null && pending.isUsableBy(userId)) {
            return EventDispatcher2.dispatch(event, 1, Success.ordinal, pending)
        }
        StorageUrlHolder.pendingRef.value = null

        // The cache read and the server request both run inside Delayer.runOnUi.
        Delayer.runOnUi {
            // 缓存
            val cachedStr = MmkvStore.getInstance()!!.getString(
                CacheKeys.dataUrlKey(userId)
            )
            // The cache is keyed per user. A stale or malformed entry falls through to the server
            // request; return@runOnUi skips that request on a hit.
            cachedStr
                ?.let { JsonUtils.asJsonObject(it) }
                ?.let { UrlEntry(userId, it) }
                ?.takeIf { it.isValid }
                ?.let {
                    Napier.i { "callURL, item=$it" }
                    StorageUrlHolder.pendingRef.value = it
                    return@runOnUi EventDispatcher2.dispatch(event, 1, Success.ordinal, it)
                }

            // Without a region the server request is not sent and the event fails.
            val region = SdkState.pipeline.userRegion()
            if (region.isNullOrEmpty()) {
                Napier.w(tag = "DataManager") {
                    "callURL,region empty"
                }
                return@runOnUi EventDispatcher2.dispatch(event, 0, Fail.ordinal)
            }

            SignedRequest.send(
                HttpRequest(
                    method = "POST",
                    url = SdkState.buildDefaultUrl("/proxygo/sdk/user/storage2"),
                ),
                mapOf("api_region" to region),
                6,
                true,
            ) { error, resp, map ->
                if (error != null) {
                    Napier.e(tag = "DataManager") { "callURL, api fail" }
                    return@send EventDispatcher2.dispatch(event, 0, Fail.ordinal)
                }
                try {
                    val obj = resp!!.jsonBody!!
                    // A missing or invalid content object throws into the catch below, which
                    // reports the error and dispatches Fail.
                    val content = getJsonObject(obj, "content")
                        ?: throw Exception("callURL,resp[content] null")
                    val item = UrlEntry(userId, content)
                    if (!item.isValid) throw Exception("callURL,resp[content] invalid")

                    Napier.i { "callURL, item=$item" }
                    // On success the entry goes into memory and the raw content JSON into the
                    // user's cache key, so the next callURL can hit either layer.
                    StorageUrlHolder.pendingRef.value = item
                    MmkvStore.getInstance()!!.putString(
                        CacheKeys.dataUrlKey(userId), content.toString()
                    )
                    EventDispatcher2.dispatch(event, 1, Success.ordinal, item)
                } catch (e: Throwable) {
                    ErrorReporter.report(e)
                    EventDispatcher2.dispatch(event, 0, Fail.ordinal)
                }
            }
        }
    }

    private fun doRead() {
        // 1) Not ready yet: report empty payload to scene via DataRead.
        if (!SdkState.pipeline.readyFlow.value) {
            return EventDispatcher2.dispatch(DataRead.ordinal, 1, Success.ordinal, "")
        }

        // 2) Fetch URLs (cache / server); result returns to this DataRead step.
        EventDispatcher2.fetch(DataURL.ordinal, DownloadAction)
    }

    /**
     * Both handlers are gated on the Login state. DataRead is additionally wrapped with
     * LogoutGuard::trackLogin.
     */
    override fun getAdapters() = listOf(
        CallbackHandler(DataURL.ordinal, ::callURL).requireStates(Login.ordinal),
        HookedEventHandler(DataRead.ordinal, ::callRead, LogoutGuard::trackLogin).requireStates(Login.ordinal),
    )

    override fun getTypedListeners() = emptyList<EventObserver<*>>()
}
