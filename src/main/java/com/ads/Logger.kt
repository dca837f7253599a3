/*
 * Wraps Napier with a fixed tag and passes the message lambdas straight through, so a message is
 * only built if Napier calls the lambda. Several methods are aliases: log and debug call d, info
 * and logi call i, warn calls w, and error calls e.
 */
package com.ads

import io.github.aakira.napier.Napier
import kotlin.reflect.KClass

/**
 * The SDK's log: Napier, tagged with the owner's class name.
 */
class Logger(val tag: String?) {
    /**
     * simpleName is null for anonymous and local classes, so the tag can be null.
     */
    constructor(owner: KClass<*>) : this(owner.simpleName)

    /**
     * d, i and w let a single call override the tag; e and error always use this.tag.
     */
    fun d(tag: String? = this.tag, message: () -> String) = Napier.d(tag = tag, message = message)
    fun i(tag: String? = this.tag, message: () -> String) = Napier.i(tag = tag, message = message)
    fun w(tag: String? = this.tag, message: () -> String) = Napier.w(tag = tag, message = message)
    fun e(throwable: Throwable? = null, message: () -> String) = Napier.e(throwable, tag, message)

    fun log(message: () -> String) = Napier.d(tag = tag, message = message)
    fun debug(message: () -> String) = Napier.d(tag = tag, message = message)
    fun info(message: () -> String) = Napier.i(tag = tag, message = message)
    fun logi(message: () -> String) = Napier.i(tag = tag, message = message)
    fun warn(message: () -> String) = Napier.w(tag = tag, message = message)
    fun error(throwable: Throwable? = null, message: () -> String) = Napier.e(throwable, tag, message)
}

/**
 * The reified type lets a caller write Logger<Foo>() instead of passing Foo::class.
 */
inline fun <reified T : Any> Logger(): Logger = Logger(T::class)
