/*
 * Stores namespaced key/value pairs in the process-shared default MMKV instance, and can also
 * mirror each write into a SharedPreferences file named after the same namespace through a
 * main-thread queue. Every accessor first calls migrateIfNeeded, so after the registered error
 * handler flags a CRC or length failure, the next access re-imports the SharedPreferences copy
 * before touching MMKV. Keys are stored as namespace + "#" + key. initialize must run while
 * ActivityHolder has a current activity, and getInstance returns null until it has.
 */
package com.ads

import android.content.Context
import android.content.SharedPreferences
import com.getkeepsafe.relinker.ReLinker
import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVHandler
import com.tencent.mmkv.MMKVLogLevel
import com.tencent.mmkv.MMKVRecoverStrategic

class MmkvStore(
    encodedNs: String
) {

    /**
     * Prefixes every stored key and also names the SharedPreferences backup file.
     */
    private val namespace: String =
        StringDecoder.decode(byteArrayOf(), byteArrayOf()) + encodedNs

    /**
     * Multi-process mode lets other processes of the app share the mapped file; because the
     * default instance is used, different MmkvStore namespaces share one file and are kept apart
     * only by key prefix.
     */
    private val mmkvLazy: Lazy<MMKV> = lazy {
        MMKV.defaultMMKV(
            MMKV.MULTI_PROCESS_MODE,
            null
        ).also { mmkv ->
            mmkv.enableAutoKeyExpire(0)
        }
    }

    private val prefsLazy: Lazy<SharedPreferences> = lazy {
        // Throws NullPointerException if no activity is current when prefs is first read.
        ActivityHolder.currentActivity!!.getSharedPreferences(namespace, Context.MODE_PRIVATE)
    }

    val prefs: SharedPreferences
        get() = prefsLazy.value

    private val writeQueue: Scheduler = Delayer.getOrCreate()

    /**
     * The MMKV write is synchronous; with backupToPrefs the same full key is committed to
     * SharedPreferences later on the main thread, so the backup can lag behind. If namespace were
     * "n", key "k" would be stored as "n#k".
     */
    fun putString(key: String, value: String, backupToPrefs: Boolean = false) {
        this.migrateIfNeeded()
        val fullKey = namespace + "#" + key
        this.store.encode(fullKey, value)
        if (backupToPrefs) {
            writeQueue.runOnMain {
                prefs.edit().putString(fullKey, value).commit()
            }
        }
    }

    /**
     * Returns null when the key is absent.
     */
    fun getString(key: String): String? {
        this.migrateIfNeeded()
        return this.store.decodeString(namespace + "#" + key)
    }

    fun putInt(key: String, value: Int, backupToPrefs: Boolean = false) {
        this.migrateIfNeeded()
        val fullKey: String = namespace + "#" + key
        this.store.encode(fullKey, value)
        if (backupToPrefs) {
            writeQueue.runOnMain {
                prefs.edit().putInt(fullKey, value).commit()
            }
        }
    }

    /**
     * An absent key yields MMKV's default of 0 rather than an error.
     */
    fun getInt(key: String): Int {
        this.migrateIfNeeded()
        return this.store.decodeInt(namespace + "#" + key)
    }

    fun putLong(key: String, value: Long, backupToPrefs: Boolean = false) {
        this.migrateIfNeeded()
        val fullKey = namespace + "#" + key
        this.store.encode(fullKey, value)
        if (backupToPrefs) {
            writeQueue.runOnMain {
                prefs.edit().putLong(fullKey, value).commit()
            }
        }
    }

    fun getLong(key: String): Long {
        this.migrateIfNeeded()
        return this.store.decodeLong(namespace + "#" + key)
    }

    fun putBoolean(key: String, value: Boolean, backupToPrefs: Boolean = false) {
        this.migrateIfNeeded()
        val fullKey = namespace + "#" + key
        this.store.encode(fullKey, value)
        if (backupToPrefs) {
            writeQueue.runOnMain { prefs.edit().putBoolean(fullKey, value).commit() }
        }
    }

    fun getBoolean(key: String): Boolean {
        this.migrateIfNeeded()
        return this.store.decodeBool(namespace + "#" + key)
    }

    fun contains(key: String): Boolean {
        this.migrateIfNeeded()
        return this.store.containsKey(namespace + "#" + key)
    }

    fun remove(key: String) {
        this.migrateIfNeeded()
        this.store.removeValueForKey(namespace + "#" + key)
    }

    fun removeAll(vararg keys: String) {
        this.migrateIfNeeded()
        // Prefixes each key the same way the single-key methods do, then removes them all in one
        // batch call.
        val arr = Array(keys.size) { i -> namespace + "#" + keys[i] }
        this.store.removeValuesForKeys(arr)
    }

    // Re-imports the SharedPreferences copy after MMKV reported a damaged file.
    fun migrateIfNeeded() {
        // Unlocked fast path; the flag is read again inside the lock so that only one thread
        // imports after a failure.
        if (migrationPending) {
            val wasPending: Boolean
            synchronized(MmkvStore::class) {
                wasPending = migrationPending
                if (wasPending) {
                    try {
                        this.store.importFromSharedPreferences(this.prefs)
                        // Cleared only on success, so an import that throws leaves the flag set
                        // and the next access retries.
                        migrationPending = false
                    } catch (t: Throwable) {
                        ErrorReporter.report(t)
                    }
                }
            }
        }
    }

    /**
     * Reading this opens MMKV, which needs initialize to have run first.
     */
    val store: MMKV
        get() = this.mmkvLazy.value

    companion object {
        /**
         * Shared by all instances: set by the error handler and cleared by migrateIfNeeded.
         */
        @Volatile
        private var migrationPending = false

        @Volatile
        private var instance: MmkvStore? = null

        /**
         * Registers the recovery handler before creating the singleton, so errors found when the
         * store is first opened still trigger migration.
         */
        fun initialize() {
            MMKV.initialize(
                ActivityHolder.currentActivity!!, { libName ->
                    ReLinker.loadLibrary(ActivityHolder.currentActivity!!, libName)
                }, when (isDebuggable()) {
                    true -> MMKVLogLevel.LevelDebug
                    false -> MMKVLogLevel.LevelWarning
                }
            )
            MMKV.registerHandler(MmkvErrorHandler())
            instance = MmkvStore(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
        }

        class MmkvErrorHandler : MMKVHandler {
            override fun onMMKVCRCCheckFail(mmapId: String): MMKVRecoverStrategic {
                ErrorReporter.report(
                    Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf()) + mmapId)
                )
                MmkvStore.migrationPending = true
                // Discards the damaged data instead of recovering it, relying on the
                // SharedPreferences backup being re-imported on the next access.
                return MMKVRecoverStrategic.OnErrorDiscard
            }

            override fun onMMKVFileLengthError(mmapId: String): MMKVRecoverStrategic {
                ErrorReporter.report(
                    Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf()) + mmapId)
                )
                MmkvStore.migrationPending = true
                return MMKVRecoverStrategic.OnErrorDiscard
            }

            /**
             * Returning false leaves logging inside MMKV, so mmkvLog is never called and stays
             * empty.
             */
            override fun wantLogRedirecting(): Boolean {
                return false
            }

            override fun mmkvLog(
                level: MMKVLogLevel?,
                file: String?,
                line: Int,
                func: String?,
                message: String?
            ) {
            }
        }

        fun getInstance(): MmkvStore? {
            return instance
        }
    }
}
