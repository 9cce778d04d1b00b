package app.bridge

class StatusPoller(val immediate: Boolean, val request: RoomCredentialRequest) {

    suspend fun execute() {
        var attempt = 0
        if (!immediate) {
            kotlinx.coroutines.delay(SdkRuntime.backoffDelay(0)).also { attempt = 1 }
        }
        if (!SdkRuntime.isCurrent(request)) return
        // Retries with growing backoff until joining succeeds or the request stops being current.
        while (!SdkRuntime.joinRoomSuspend(request)) {
            kotlinx.coroutines.delay(SdkRuntime.backoffDelay(attempt)).also { attempt++ }
            if (!SdkRuntime.isCurrent(request)) return
        }
    }
}
