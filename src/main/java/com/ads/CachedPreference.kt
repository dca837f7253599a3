/*
 * Builds session ids from a TimeoutConfig tag, a fixed string, an optional persisted label, the
 * shared source value and the session id. The label is loaded lazily from MmkvStore under a
 * key-based name, and setLabel writes it back.
 */
package com.ads

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

open class CachedPreference(
    private val key: String,
    private val source: AtomicRef<String>,
    private val defaultValue: String,
) : SessionIdSource {

    init {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }

    /**
     * Loaded on first access. A missing or empty stored value falls back to defaultValue.
     */
    val label: AtomicRef<String> by lazy {
        MmkvStore.getInstance().getString(StringDecoder.decode(byteArrayOf(), byteArrayOf()) + key)
            .let { if (it.isNullOrEmpty()) atomic(defaultValue) else atomic(it) }
    }

    override fun buildId(sessionId: String): String {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())

        // An empty label gives tag, fixed string, source, session id. Otherwise label and source
        // are joined by "-". For example, label "a", source "b" and session "s" give tag, fixed
        // string, "a-b", "s".
        return if (label.value.isNullOrEmpty()) {
            StringBuilder().append(TimeoutConfig.getTag())
                .append(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)))
                .append(source.value)
                .append(sessionId)
                .toString()
        } else {
            StringBuilder().append(TimeoutConfig.getTag())
                .append(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)))
                .append("${this.label.value}-${this.source.value}")
                .append(sessionId)
                .toString()
        }
    }

    override fun setLabel(label: String) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())

        // Setting the label before its first read triggers the lazy load first. The new value is
        // then both held in memory and persisted.
        this.label.value = label
        MmkvStore.getInstance().putString(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + key, label)
    }
}
