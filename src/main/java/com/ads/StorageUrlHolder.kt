/*
 * Holds a shared atomic reference to a pending DataManager.UrlEntry, which starts as null.
 */
package com.ads

import kotlinx.atomicfu.atomic

object StorageUrlHolder {

    val pendingRef = atomic<DataManager.UrlEntry?>(null)

    fun clearPending() {
    }
}
