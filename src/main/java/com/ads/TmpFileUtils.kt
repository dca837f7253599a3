/*
 * Helpers that keep per-user data in files under the current activity's files directory. Data is
 * written through NativeBridge to "gdatav2_tmp#<userId>", and tryRenameTmpFileAndGet then promotes
 * it to "gdatav2#<userId>" and returns that path. decodeTmpFile reads a file back through
 * NativeBridge, and saveDownload writes raw bytes. Most helpers report failures to ErrorReporter
 * and return false or null. saveDownload does not catch errors.
 */
package com.ads

import io.github.aakira.napier.Napier
import java.io.File

fun encodeAndSaveToTmp(data: String, userId: String): Boolean {
    return try {
        val activity = ActivityHolder.currentActivity!!
        val tmp = File(activity.filesDir, "gdatav2_tmp#$userId").absolutePath
        Napier.d { "encodeAndSaveDataToTmpFile, tmp=$tmp" }
        // A null result means success; any other value is the failure message, which becomes the
        // thrown exception.
        val msg = NativeBridge.data2File(data, tmp)
        if (msg != null) {
            throw Exception("encodeAndSaveDataToTmpFile fail,$msg")
        }
        true
    } catch (e: Throwable) {
        ErrorReporter.report(e)
        false
    }
}

fun tryRemoveFile(filePath: String) {
    try {
        Napier.d { "tryRemoveFile - $filePath" }
        val tmpFile = File(filePath)
        // The delete result is ignored, so a missing file is not treated as an error.
        tmpFile.delete()
    } catch (e: Throwable) {
        ErrorReporter.report(e)
    }
}

fun tryRenameTmpFileAndGet(userId: String): String? {
    return try {
        val activity = ActivityHolder.currentActivity!!
        val tmpFile = File(activity.filesDir, "gdatav2_tmp#$userId")
        val updateFile = File(activity.filesDir, "gdatav2#$userId")
        // The rename happens only if a tmp file exists; without one, an earlier "gdatav2" file is
        // still returned if present.
        if (tmpFile.exists() && !tmpFile.renameTo(updateFile)) {
            throw Exception("tryRenameTmpFileAndGetFile rename fail")
        }
        if (updateFile.exists()) {
            updateFile.absolutePath
        } else {
            throw Exception("tryRenameTmpFileAndGetFile file not exists")
        }
    } catch (e: Throwable) {
        ErrorReporter.report(e)
        null
    }
}

fun decodeTmpFile(filePath: String): String? {
    // This call is outside the try, so its exceptions reach the caller.
    val arr = NativeBridge.file2Data(filePath)
    try {
        // The array is read as data and message: null data fails with the message; with both set,
        // the message is reported but the data is still returned.
        return if (arr.size != 2) {
            throw Exception("decodeTmpFileToData,arr.size!=2")
        } else if (arr[0] == null) {
            throw Exception(arr[1] ?: "decodeTmpFileToData,arr[0] null")
        } else {
            if (arr[1] != null) {
                ErrorReporter.report(Exception("decodeTmpFileToData data invalid,${arr[1]}"))
            }
            arr[0]
        }
    } catch (e: Throwable) {
        ErrorReporter.report(e)
    }
    return null
}

/**
 * A downloaded save file, written where decodeTmpFile reads it ("gdatav2_get#uid"); its path.
 */
fun saveDownload(data: BinaryData, userId: String): String {
    val file = File(ActivityHolder.currentActivity!!.filesDir, "gdatav2_get#$userId")
    // Copies the bytes one by one through the indexer and overwrites any earlier file.
    file.writeBytes(ByteArray(data.size) { data[it] })
    return file.absolutePath
}
