/*
 * Numeric error codes for init, load, show, close, reward and timeout failures.
 */
package com.ads

object ErrorCodes {
    const val ERROR_INIT = 6001
    const val ERROR_LOAD = 6002
    const val ERROR_SHOW = 6003
    const val ERROR_CLOSE = 6005
    const val ERROR_REWARD = 6006
    const val ERROR_TIMEOUT = 6007
}
