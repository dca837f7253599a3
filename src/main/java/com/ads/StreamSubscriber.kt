package com.ads

/**
 * Forwards results for the given provider into the tracker: accounts are tracked
 * with the provider's name, failures are reported.
 */
class StreamSubscriber(sessionManager: SessionManager, private val provider: ProviderType) : ActionTracker(sessionManager) {

    override fun onStateChanged(state: Boolean) {
        logger.d { StringCipher.decode(byteArrayOf(), byteArrayOf()) }
        val post: (Int, Any?, ValueHolder) -> Unit = { _, data, _ ->
            if (data is Throwable) {
                AdLogger.logError(toSyncError(data, StringCipher.decode(byteArrayOf(), byteArrayOf(10))))
                store.sendCommand()
            } else if (data is SignInAccount) {
                track(data, provider.name)
            }
        }
        CallDispatcher.queue.post(post).also {
            store.cacheController.refresh(it, provider)
        }
    }

    companion object {
        private val logger = Logger(StreamSubscriber::class)
    }
}
