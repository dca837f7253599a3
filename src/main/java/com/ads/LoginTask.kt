/*
 * Starts a login by registering a callback with EventDispatcher2 and triggering it through
 * authManager; failures on a real event id are retried after 3 seconds, and a LoginResult3
 * completes a guest login.
 */
package com.ads

import kotlin.time.Duration.Companion.seconds

class LoginTask(authManager: LoginEventHandler):LinkTask(authManager) {

    companion object{
        private val logger2 = Logger2(LoginTask::class)
    }

    override fun startLogin(interactive: Boolean) {
        logger2.debug{"login start"}
        val times = if (interactive) 1 else Int.MAX_VALUE
        // Counts attempts across every callback of this registration, so retries keep increasing
        // it.
        var loginTimes = 0
        val handlerID = EventDispatcher2.getInstance().register(times) { eventID, data, context ->
            val attempt = ++loginTimes
            if (data is Throwable) {
                // only every fifth failure is reported
                if (attempt % 5 == 1) {
                    // Attempts 1, 6, 11 and so on are reported, and the message carries the
                    // running count.
                    ErrorReporter.report2(AdException(javaClass.kotlin.simpleName + "_fail", "times=" + loginTimes + ',' + data.message, data))
                }
                // An eventID of -1 ends retrying and hands the failure to authManager.
                if (eventID == -1) this.authManager.handleLoginFail() else
                    Bootstrap.MainThreadTaskRunner.postDelayed(3.seconds){ this.authManager.trigger(eventID) }
            }
            else if(data is LoginResult3){
                if(eventID != -1)context.eventQueue.removeListeners(eventID)
                login(data,"guest")
            }
        }

        authManager.trigger(handlerID)
    }
}
