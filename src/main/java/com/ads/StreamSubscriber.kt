package com.ads

/**
 * Forwards results for the given engine into the tracker: accounts are tracked
 * with the engine's name, failures are reported.
 */
class StreamSubscriber(sessionManager: SessionManager, private val engine: ProviderType) : ActionTracker(sessionManager) {

    override fun onStateChanged(state: Boolean) {
        logger.d { StringCipher.decode(byteArrayOf(), byteArrayOf()) }
        val post: (Int, Any?, ValueHolder) -> Unit = { _, data, _ ->
            if (data is Throwable) {
                AdLogger.logError(toSyncError(data, StringCipher.decode(byteArrayOf(), byteArrayOf(10))))
                store.sendCommand()
            } else if (data is SignInAccount) {
                track(data, engine.name)
            }
        }
        CallDispatcher.queue.post(post).also {
            store.cacheController.refresh(it, engine)
        }
    }

    companion object {
        private val logger = Logger(StreamSubscriber::class)
    }
}
