/*
 * Process-wide flags; @Volatile makes each write visible to all threads.
 */
package com.ads

import kotlin.jvm.Volatile

@Volatile
var sdkTag: String = ""

@Volatile
var cachedDebuggable: Boolean? = null
