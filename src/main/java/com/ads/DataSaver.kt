/*
 * Queues a string for upload against the signed-in user and runs the upload as a chain. saveData
 * validates the input and schedules uploadData on the main thread. uploadData throttles, writes
 * the data to a temporary file, and then either starts a URL request or queues the user. After the
 * URL arrives, uploadFile renames the file and PUTs it, and onUploadComplete decides whether to
 * request again 5 seconds later. Two locks and atomic slots hold the shared state: pendingUserId
 * marks the upload in flight and nextUserId holds one queued follow-up.
 */
package com.ads

import io.github.aakira.napier.Napier
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.atomic

class DataSaver private constructor() {

    companion object {

        /**
         * The limit is 10,485,760 and applies to the string length in characters, not bytes.
         */
        const val MAX_DATA_SIZE = 10 * 1024 * 1024

        private val instanceLazy = lazy { DataSaver() }

        fun getInstance(): DataSaver {
            return DataSaver.instanceLazy.value
        }
    }

    /**
     * syncLock serialises writing and renaming the temporary file. stateLock guards the throttle
     * time and the two user-id slots.
     */
    private val syncLock = Any()
    private val stateLock = Any()

    /**
     * Null means no upload attempt is active in the throttle window.
     */
    private val lastUploadTime = atomic<Long?>(null)

    private val pendingUserId = atomic<String?>(null)

    /**
     * Only the latest queued user is kept, because each new call overwrites it.
     */
    private val nextUserId = atomic<String?>(null)

    /**
     * The count is never reset, so every fifth failure across all uploads is reported.
     */
    private val failCount = atomic(0)

    private fun requestUploadUrl(userId: String) {
        val existingUrlItem = StorageUrlHolder.pendingRef.value
        // A stored entry that is still usable for this user skips the fetch.
        if (existingUrlItem?.isUsableBy(userId) == true) {
            onUrlItemResponse(true, existingUrlItem)
            return
        }
        // The response is handled on the main thread, and a null entry counts as a failure.
        EventDispatcher2.fetch(SdkEvent.DataURL.ordinal) { _: Int, _: String, urlItem: DataManager.UrlEntry? ->
            Delayer.postToMain {
                onUrlItemResponse(urlItem != null, urlItem)
            }
        }
    }

    /**
     * True when the data is taken for upload (the storage dialog reports it); the upload itself
     * reports nothing.
     */
    fun saveData(data: String): Boolean {
        if (data.isEmpty()) {
            ErrorReporter.report(
                Exception("DataSave,empty data")
            )
            return false
        }
        if (data.length > MAX_DATA_SIZE) {
            ErrorReporter.report(
                Exception("DataSave,data too large-${data.length}")
            )
            return false
        }
        if (getLinkedProviders().isEmpty()) {
            ErrorReporter.report(
                Exception("DataSave,should link before")
            )
            return false
        }

        // Throws if no user id is set. It is captured now so the upload targets this user even if
        // the id changes later.
        val userId = SdkState.pipeline.userId!!

        Delayer.postToMain {
            uploadData(data, userId)
        }
        // Returns true even if uploadData later drops the data because of the throttle.
        return true
    }

    private fun uploadData(data: String, userId: String) {

        synchronized(stateLock) {
            val last = lastUploadTime.value
            val now = System.currentTimeMillis()
            // The window is 120,000 ms. For example, a save at 119,999 ms after the last one is
            // logged and discarded.
            if (last != null && now - last < 1000 * 60 * 2) {
                Napier.i { "DataSave,frequency too fast - $last" }
                return
            }
            // Set before encoding, so a save that arrives during encoding is throttled as well.
            lastUploadTime.value = now
        }

        val success = synchronized(syncLock) {
            encodeAndSaveToTmp(data, userId)
        }

        if (!success) {
            Napier.e { "DataSave,encodeAndSaveDataToTmpFile fail" }
            // Clearing the time lets the next save try immediately.
            synchronized(stateLock) { lastUploadTime.value = null }
            return
        }

        val shouldRequest = synchronized(stateLock) {
            // The slot is claimed only when idle. Otherwise the user is queued for
            // onUploadComplete to pick up. Doing this under stateLock keeps it consistent with
            // onUploadComplete.
            if (pendingUserId.compareAndSet(null, userId)) {
                true
            } else {
                nextUserId.value = userId
                false
            }
        }
        if (shouldRequest) {
            requestUploadUrl(userId)
        }
    }

    private fun onUrlItemResponse(ok: Boolean, urlItem: DataManager.UrlEntry?) {
        Napier.d { "DataSave,workURLItemResponse,ok=$ok,item=$urlItem" }
        if (ok) {
            uploadFile(urlItem!!)
        } else {
            onUploadComplete(false)
        }
    }

    private fun uploadFile(item: DataManager.UrlEntry) {
        val filePath = synchronized(syncLock) {
            // Renaming happens under syncLock so it cannot interleave with a new write to the
            // temporary file.
            tryRenameTmpFileAndGet(item.userId)
        }

        Napier.d { "DataSave,workUpload,filePath=$filePath" }

        if (filePath == null) {
            Napier.e { "DataSave,tryRenameTmpFileAndGetFile fail" }
            // Passing true means a missing file is not retried for the pending user.
            onUploadComplete(true)
            return
        }

        val request = HttpRequest(
            method = "PUT",
            url = item.uploadUrl,
            timeout = 30.0.seconds
        ).apply {
            setBody(RequestWrapper.fromFile(filePath))
        }

        RequestSender.dispatch(
            request,
            { err, resp ->
                var uploadOk = false
                if (err != null) {
                    // Counts run across calls; for example, the 5th and 10th failures are
                    // reported.
                    if (failCount.incrementAndGet() % 5 == 0) {
                        ErrorReporter.report(
                            Exception(
                                err.format("DataSave,upload fail")
                            )
                        )
                    }
                } else if (resp!!.statusCode != 200) {
                    if (failCount.incrementAndGet() % 5 == 0) {
                        ErrorReporter.report(
                            Exception("DataSave,upload status=${resp.statusCode}")
                        )
                    }
                } else {
                    // The file is deleted only on a 200 response, and then the storage update
                    // event fires for that user.
                    synchronized(stateLock) { tryRemoveFile(filePath) }
                    EventDispatcher2.dispatch(SdkEvent.UpdateUserStorage.ordinal, item.userId)
                    uploadOk = true
                }
                onUploadComplete(uploadOk)
            }
        )
    }

    private fun onUploadComplete(ok: Boolean) {
        Napier.d { "DataSave,workUploadComplete,ok=$ok" }

        val newId: String?
        synchronized(stateLock) {
            // A queued user always wins. Otherwise, success clears the pending slot and failure
            // keeps it for a retry. For example, a failed upload with nothing queued retries the
            // same user every 5 seconds.
            val pending = nextUserId.getAndSet(null)

            if (pending != null) {
                pendingUserId.value = pending
                newId = pending
            } else if (ok) {
                pendingUserId.value = null
                newId = null
            } else {
                newId = pendingUserId.value
            }
        }

        newId?.let { target ->
            Delayer.postDelayedOnMain(5.0.seconds) {
                // Retrying goes straight to the URL request, skipping the throttle and encoding.
                requestUploadUrl(target)
            }
        }
    }
}
