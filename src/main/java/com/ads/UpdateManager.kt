package com.ads

/**
 * The user's profile updates: a login's DisplayNameUpdate writes the SDK nickname into the
 * Firebase user's display name; UpdateUser changes the nickname and head picture, then writes it.
 */
class UpdateManager {
    /** The profile to write for the Firebase user [uid]. */
    data class DisplayNameUpdateData(val uid: String, val state: UserSession.DisplayName)

    fun registerHandlers(hooks: MutableList<EventStep<*, *>>) {
        hooks += PairEventHandler(SdkEvent.DisplayNameUpdate.ordinal, ::onDisplayNameUpdate)
        hooks += CallbackHandler(SdkEvent.UpdateUser.ordinal, ::callUpdateUser)
            .requireStates(SdkEvent.Login.ordinal)
    }

    private fun onDisplayNameUpdate(event: Int, data: DisplayNameUpdateData, context: EventHandlerContext) {
        AuthController.updateDisplayName(data.uid, data.state, SdkState.pipeline.photoUrl)
    }

    private fun callUpdateUser(event: Int, data: Any?, context: EventHandlerContext) {
        val pipeline = SdkState.pipeline
        val uid = AuthController.getUserInfo()?.uid
        if (uid == null) {
            EventDispatcher2.dispatch(event, 0, ResultText.NotReady.ordinal)
            return
        }
        when (data) {
            is UserProfile -> {
                data.name?.let { pipeline.userName = it }
                data.photo?.let { pipeline.photoUrl = it }
            }
            is UserUpdateOptions -> {
                data.nickName?.let { pipeline.userName = it }
                data.avatarUrl?.let { pipeline.photoUrl = it }
            }
        }
        AuthController.updateDisplayName(uid, pipeline.currentState, pipeline.photoUrl)
        EventDispatcher2.dispatch(event, 1, ResultText.Success.ordinal)
    }
}
