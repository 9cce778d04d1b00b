package app.bridge

class ConfigValidator(val request: RoomCredentialRequest, val mode: Int) : () -> Boolean {

    // Mode 1 stores the request's chat credentials; any other mode checks that stored ones are complete.
    override fun invoke(): Boolean = when (mode) {
        1 -> request.session.tokenStore.saveChatCredentials(
            request.expireAt.toLong(),
            request.appKey,
            request.userId,
            request.token
        )
        else -> request.session.tokenStore.chatAppKey.isNotEmpty() &&
            request.session.tokenStore.chatUserId.isNotEmpty() &&
            request.session.tokenStore.chatToken.isNotEmpty()
    }
}
