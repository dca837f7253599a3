package com.ads

class AdException(
    val code: ErrorCode,
    message: String = code.name,
    cause: Throwable? = null
) : Exception(message, cause)
