/*
 * Carries an integer code, and its message puts ErrorReporter's text for that code first. With no
 * message given, it yields "<text>,exception".
 */
package com.ads

class SdkException(val code: Int, message: String? = null, cause: Throwable? = null) :
    Exception(message, cause) {
    constructor(code: Int, cause: Throwable?) : this(code, null, cause)
    
    override val message: String
        get() {
            val detail = super.message ?: "exception"
            val msg = ErrorReporter.formatMessage(code)
            return "$msg,$detail"
        }
}
