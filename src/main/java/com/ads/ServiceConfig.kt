/*
 * Holds one service's settings and, when constructed, derives the tag list, suffix and two flags
 * from the packed _tags text. The tag list sits in an atomic reference, so setTags can swap it
 * while other threads read getTags. The other derived fields are fixed once init ends. validate
 * rejects a config whose name or title is blank.
 */
package com.ads

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

class ServiceConfig(
    val name: String,
    val title: String,
    _tags: String,
    val path: String,
    val category: String,
    val enabled: Boolean,
    val source: String,
    val description: String,
    val url: String,
    val extra: String
) {
    private val tags: AtomicRef<List<String>>
    val suffix: String
    val debug: Boolean
    val primary: Boolean

    init {
        var initialTags = listOf(StringCipher.decode(byteArrayOf(), byteArrayOf()))
        val defaultSuffix = StringCipher.decode(byteArrayOf(), byteArrayOf())

        // Field 1 holds the tag list, 2 the suffix, 3 and 4 the flags; missing or empty fields keep the defaults
        val parts = _tags.split(*charArrayOf())

        // If the tag field parses to nothing, the single default tag stays in place instead of an
        // empty list.
        if (parts.size >= 2) {
            val parsedTags = parseTags(parts[1])
            if (parsedTags.isNotEmpty()) {
                initialTags = parsedTags
            }
        }

        // Emptiness is checked before trimming, so a field made only of spaces gives an empty
        // suffix, not the default.
        suffix = if (parts.size >= 3 && parts[2].isNotEmpty()) {
            parts[2].trim()
        } else {
            defaultSuffix
        }

        // debug stays true unless field 3 is present and equals the decoded value. primary works
        // the other way: it is true only on a match in field 4.
        debug = if (parts.size >= 4 && parts[3].isNotEmpty()) {
            StringCipher.decode(byteArrayOf(), byteArrayOf()) != parts[3]
        } else {
            true
        }

        primary = if (parts.size >= 5 && parts[4].isNotEmpty()) {
            StringCipher.decode(byteArrayOf(), byteArrayOf()) == parts[4]
        } else {
            false
        }

        tags = atomic(initialTags)
    }

    fun getTags(): List<String> = tags.value

    fun setTags(list: List<String>) {
        tags.value = list
    }

    fun validate() {
        if (name.isBlank() || title.isBlank()) {
            throw ProtocolException(StringCipher.decode(byteArrayOf(), byteArrayOf()))
        }
    }

    companion object {
        /**
         * Keeps a trimmed comma-separated entry only when ProviderType recognises it, and maps two
         * special tokens to one shared value. Duplicates are dropped in first-seen order, so for a
         * known name x the input "x, ,x" gives [x].
         */
        fun parseTags(s: String): List<String> = if (s.isEmpty()) {
            emptyList()
        } else {
            buildSet {
                for (raw in s.split(',')) {
                    val trimmed = raw.trim()
                    if (trimmed.isEmpty()) continue

                    if (trimmed == StringCipher.decode(byteArrayOf(), byteArrayOf(10)) ||
                        trimmed == StringCipher.decode(byteArrayOf(), byteArrayOf())
                    ) {
                        add(StringCipher.decode(byteArrayOf(), byteArrayOf()))
                        continue
                    }

                    val pt = ProviderType.fromName(trimmed)
                    if (pt != null) add(trimmed)
                }
            }.toList()
        }
    }
}
