/*
 * A third-party sign-in flow for a single Channel: startLogin registers a dispatcher callback and
 * asks the auth manager to sign in under that callback id.
 */
package com.ads

class PlatformLoginFlow(
    manager: LoginEventHandler,
    private val type: Channel,
) : LoginFlow(manager) {
    companion object {
        private val logger = Logger<PlatformLoginFlow>()
    }

    override fun startLogin(interactive: Boolean) {
        logger.d { "login start" }
        // A Throwable is reported and ends the login as failed; a LoginResult3 continues through
        // login with the channel name; any other data is ignored.
        val callbackId = EventDispatcher2.register { _, data: Any?, _ ->
            when (data) {
                is Throwable -> {
                    ErrorReporter.report(data)
                    manager.handleLoginFail()
                }

                is LoginResult3 -> login(data, type.name)
                else -> Unit
            }
        }
        manager.authManager.signInThirdParty(callbackId, type)
    }

}
