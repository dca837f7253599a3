/*
 * Uploads a local file to one Play Games saved-game snapshot and downloads that snapshot's parsed
 * text, reporting outcomes through Reporter.postWithFlag keyed by replyId. Both public methods
 * first get a client from CloudSaveClient.factory and sign in silently. They then open the
 * snapshot and continue on Delayer.SchedulerState.pool, in writeSnapshot or onSnapshotRead. An
 * upload posts null when it succeeds and an exception when it fails. A download posts a Pair of
 * result text and error, and exactly one of the two is non-null.
 */
package com.ads

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.Games
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotMetadata
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.google.android.gms.tasks.Task
import java.io.File

internal class SnapshotManager {

    fun uploadSnapshot(filePath: String, replyId: Int) {
        val keyA = byteArrayOf()
        val keyB = byteArrayOf(10)
        val clientExtraneousKey = byteArrayOf()
        val clientExtraneousKey2 = byteArrayOf()
        val clientExtraneousKey3 = byteArrayOf()
        val clientExtraneousKey4 = byteArrayOf(10)
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        // Without a client, the upload stops at once and posts an exception, and no sign-in is
        // attempted.
        val cloudSaveClient = CloudSaveClient.factory.getClient(true) ?: run {
            Reporter.postWithFlag(replyId, Exception(StringDecoder.decode(keyA, keyB)))
            return
        }

        val authClient = CloudSaveClient()
        authClient.signInSilently(cloudSaveClient) { taskAuth, error ->
            if (error != null) {
                Reporter.postWithFlag(replyId, error)
                return@signInSilently
            }
            // A sign-in that finishes without success is wrapped as OPERATION_FAILED, and the
            // task's exception is passed along.
            if (!taskAuth.isSuccessful) {
                Reporter.postWithFlag(
                    replyId,
                    SaveException(
                        EventKind.OPERATION_FAILED,
                        StringDecoder.decode(clientExtraneousKey, clientExtraneousKey2),
                        taskAuth.exception
                    )
                )
                return@signInSilently
            }

            val snapshotsClient =
                Games.getSnapshotsClient(ActivityProvider.getActivity(), taskAuth.result)

            // Passing true as the second argument creates the snapshot on the first upload.
            // Conflicts are resolved toward the most recently modified version.
            val openTask = snapshotsClient.open(
                StringDecoder.decode(clientExtraneousKey3, clientExtraneousKey4),
                true,
                SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED
            )

            // The result of the open call is handled on the pool executor, not on the calling
            // thread.
            openTask.addOnCompleteListener(Delayer.SchedulerState.pool) { task ->
                writeSnapshot(replyId, filePath, snapshotsClient, task)
            }
        }
    }

    fun downloadSnapshot(replyId: Int) {
        // Works like uploadSnapshot, except that every report here is a Pair of result and error.
        val client = CloudSaveClient.factory.getClient(true) ?: run {
            Reporter.postWithFlag(replyId, Pair(null, Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf()))))
            return
        }

        val authClient = CloudSaveClient()
        authClient.signInSilently(client) { taskAuth, error ->
            if (error != null) {
                Reporter.postWithFlag(replyId, Pair(null, error))
                return@signInSilently
            }
            
            if (!taskAuth.isSuccessful) {
                Reporter.postWithFlag(replyId, Pair(null, SaveException(EventKind.OPERATION_FAILED, StringDecoder.decode(byteArrayOf(), byteArrayOf()), taskAuth.exception)))
                return@signInSilently
            }

            val snapshotsClient = Games.getSnapshotsClient(ActivityProvider.getActivity(), taskAuth.result)
            
            // Passing false means a missing snapshot fails the open task. onSnapshotRead maps that
            // failure to SNAPSHOT_NOT_FOUND when the status code is 26570.
            val openTask = snapshotsClient.open(
                StringDecoder.decode(byteArrayOf(), byteArrayOf(10)),
                false,
                SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED
            )

            openTask.addOnCompleteListener(Delayer.SchedulerState.pool) { task ->
                onSnapshotRead(replyId, task)
            }
        }
    }

    private fun onSnapshotRead(
        replyId: Int, 
        task: Task<SnapshotsClient.DataOrConflict<Snapshot>>
    ) {
        StringDecoder.decode(byteArrayOf(115, 126), byteArrayOf())
        
        if (!task.isSuccessful) {
            val exception = task.exception
            // 26570: the requested snapshot does not exist
            if (exception is ApiException && exception.statusCode == 26570) {
                 Reporter.postWithFlag(replyId, Pair(null, SaveException(EventKind.SNAPSHOT_NOT_FOUND)))
            } else {
                 Reporter.postWithFlag(replyId, Pair(null, SaveException(EventKind.OPERATION_FAILED, StringDecoder.decode(byteArrayOf(), byteArrayOf(10)), task.exception)))
            }
            return
        }

        try {
            // If data is null, the next access throws, and the outer catch reports it as the error
            // half of the Pair.
            val snapshot = task.result.data
            
            // Extract to temp file
            val tempFile = File.createTempFile(
                StringDecoder.decode(byteArrayOf(), byteArrayOf(10)),
                ""
            )
            
            // The contents are written to a temporary file because TextUtils2.extractResult takes
            // a path, not bytes.
            tempFile.writeBytes(snapshot.snapshotContents.readFully()) 
            
            // Parse the result from the temp file path.
            val result = TextUtils2.extractResult(tempFile.absolutePath)
            
            try {
                // The file is removed before the result is reported, and any throwable from the
                // removal is ignored so the parsed result still goes out.
                tempFile.delete() // Cleanup
            } catch (_: Throwable) {}
            
            // A null result and an empty result are both reported as EMPTY_SNAPSHOT, so a
            // successful reply always carries non-empty text.
            if (result.isNullOrEmpty()) {
                Reporter.postWithFlag(replyId, Pair(null, SaveException(EventKind.EMPTY_SNAPSHOT)))
            } else {
                Reporter.postWithFlag(replyId, Pair(result, null))
            }

        } catch (e: Throwable) {
            // Failures while reading, copying or parsing the snapshot are posted as the second
            // item of the Pair.
            Reporter.postWithFlag(replyId, Pair(null, e))
        }
    }

    private fun writeSnapshot(
        replyId: Int, 
        filePath: String, 
        client: SnapshotsClient, 
        task: Task<SnapshotsClient.DataOrConflict<Snapshot>>
    ) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        val primaryKey = StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) 
        val secondaryKey = StringDecoder.decode(byteArrayOf(), byteArrayOf())
        
        // If the open failed, OPERATION_FAILED is reported and the local file is never read.
        if (!task.isSuccessful) {
             Reporter.postWithFlag(replyId, SaveException(EventKind.OPERATION_FAILED, 
                StringDecoder.decode(byteArrayOf(), byteArrayOf()), 
                task.exception
            ))
            return
        }

        try {
            val snapshot = task.result.data
            
            val file = File(filePath)
            // The whole file is read before the size check, so a missing or unreadable file throws
            // here and is posted by the catch.
            val fileBytes = file.readBytes()
            
            // Reject payloads larger than 3 MiB
            if (fileBytes.size > 3 * 1024 * 1024) { 
                 // The message ends with the byte count. For example, 3,145,729 bytes exceeds 3 *
                 // 1024 * 1024 = 3,145,728 and is rejected, while exactly 3,145,728 bytes passes.
                 throw Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf()) + fileBytes.size)
            }

            // writeBytes returns false when the write fails, and that is turned into an exception
            // so it follows the same catch path.
            val success = snapshot.snapshotContents.writeBytes(fileBytes)
            if (!success) {
                throw Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
            }

            val metadata = SnapshotMetadataChange.Builder()
                .setDescription(StringDecoder.decode(byteArrayOf(), byteArrayOf())) 
                .build()

            // Committing closes the snapshot. Unlike the open listeners, this listener is
            // registered without an explicit executor.
            client.commitAndClose(snapshot, metadata)
                .addOnCompleteListener { task ->
                    onSnapshotCommitted(replyId, task)
                }
                
        } catch (e: Throwable) {
            Reporter.postWithFlag(replyId, e)
        }
    }

    private fun onSnapshotCommitted(
        replyId: Int, 
        task: Task<SnapshotMetadata>
    ) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        if (task.isSuccessful) {
            // A completed upload is signalled by posting null in place of an error.
            Reporter.postWithFlag(replyId, null)
        } else {
             Reporter.postWithFlag(replyId, SaveException(EventKind.OPERATION_FAILED, 
                StringDecoder.decode(byteArrayOf(), byteArrayOf(10)), 
                task.exception
            ))
        }
    }
}
