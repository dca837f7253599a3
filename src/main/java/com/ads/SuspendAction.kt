/*
 * Three choices: suspend, delay or stop; no behaviour is attached here.
 */
package com.ads

enum class SuspendAction {
    SUSPEND,
    DELAY,
    STOP,
}
