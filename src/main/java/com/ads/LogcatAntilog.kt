/*
 * Sends Napier log calls to Android logcat under one tag, BuildConfig.sdkName, and once SdkState
 * reports ready also forwards every formatted message to ErrorReporter. isEnable decides whether
 * performLog runs at all. performLog formats the message once and then picks the logcat method
 * that matches the level.
 */
package com.ads

import android.util.Log
import io.github.aakira.napier.Antilog
import io.github.aakira.napier.LogLevel

class LogcatAntilog : Antilog() {
    // Everything is logged on debuggable builds or once ready; otherwise only above DEBUG
    override fun isEnable(priority: LogLevel, tag: String?): Boolean {
        // Napier levels are ordered VERBOSE, DEBUG, INFO, WARNING, ERROR, ASSERT, so the last
        // check lets INFO and above through while dropping VERBOSE and DEBUG.
        return Utils.isDebuggable() || SdkState.ready.value || priority.compareTo(LogLevel.DEBUG) > 0
    }

    override fun performLog(priority: LogLevel, tag: String?, throwable: Throwable?, message: String?) {
        val sdkTag = BuildConfig.sdkName
        val msg = LogFormatter.format(tag, throwable, message)
        // The message reaches ErrorReporter whatever the level, as long as performLog was reached.
        if (SdkState.ready.value) {
            ErrorReporter.logMessage(msg)
        }
        // The throwable's stack trace goes to logcat only on debuggable builds; otherwise only the
        // formatted text is written, which LogFormatter built from the throwable too.
        val debug = Utils.isDebuggable()
        when (priority) {
            LogLevel.VERBOSE -> {
                if (debug) {
                    Log.v(sdkTag, msg, throwable)
                } else {
                    Log.v(sdkTag, msg)
                }
            }
            LogLevel.DEBUG -> {
                if (debug) {
                    Log.d(sdkTag, msg, throwable)
                } else {
                    Log.d(sdkTag, msg)
                }
            }
            LogLevel.INFO -> {
                if (debug) {
                    Log.i(sdkTag, msg, throwable)
                } else {
                    Log.i(sdkTag, msg)
                }
            }
            LogLevel.WARNING -> {
                if (debug) {
                    Log.w(sdkTag, msg, throwable)
                } else {
                    Log.w(sdkTag, msg)
                }
            }
            LogLevel.ERROR -> {
                if (debug) {
                    Log.e(sdkTag, msg, throwable)
                } else {
                    Log.e(sdkTag, msg)
                }
            }
            LogLevel.ASSERT -> {
                if (debug) {
                    Log.wtf(sdkTag, msg, throwable)
                } else {
                    Log.wtf(sdkTag, msg)
                }
            }
        }
    }
}
