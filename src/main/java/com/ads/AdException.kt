/*
 * Exception carrying a string code, whose message defaults to that code.
 */
package com.ads

class AdException(
    val code: String,
    message: String = code,
    cause: Throwable? = null
) : Exception(message, cause)
