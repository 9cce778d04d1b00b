package app.bridge

class StatusPoller(val immediate: Boolean, val owner: RoomCredentialRequest) {

    suspend fun execute() {
        var attempt = 0
        if (!immediate) {
            kotlinx.coroutines.delay(SdkRuntime.backoffDelay(0)).also { attempt = 1 }
        }
        if (!SdkRuntime.isCurrent(owner)) return
        // Retries with growing backoff until joining succeeds or the owner stops being current.
        while (!SdkRuntime.joinRoomSuspend(owner)) {
            kotlinx.coroutines.delay(SdkRuntime.backoffDelay(attempt)).also { attempt++ }
            if (!SdkRuntime.isCurrent(owner)) return
        }
    }
}
