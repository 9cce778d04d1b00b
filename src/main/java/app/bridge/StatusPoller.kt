package app.bridge

class StatusPoller(val immediate: Boolean, val owner: ImAccount) {

    suspend fun execute() {
        var attempt = 0
        if (!immediate) {
            kotlinx.coroutines.delay(SdkRuntime.computeBackoffMs(0)).also { attempt = 1 }
        }
        if (!SdkRuntime.isCurrent(owner)) return
        // Retries with growing backoff until joining succeeds or the owner stops being current.
        while (!SdkRuntime.joinRoom(owner)) {
            kotlinx.coroutines.delay(SdkRuntime.computeBackoffMs(attempt)).also { attempt++ }
            if (!SdkRuntime.isCurrent(owner)) return
        }
    }
}
