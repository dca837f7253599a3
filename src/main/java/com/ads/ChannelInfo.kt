/*
 * Holds a channel's type, name and optional extra data.
 */
package com.ads

class ChannelInfo(
    val type: String,
    name: String?,
    val ext: String?
) {
    constructor(type: String) : this(type,null,null)
    /**
     * A null or empty name falls back to "default".
     */
    val name: String = if (name != null && name.isNotEmpty()) {
        name
    } else {
        "default"
    }
}
