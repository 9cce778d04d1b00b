package app.bridge

import app.call.session.ImManager

class ReconnectLoop(
    val immediate: Boolean,
    val startedGeneration: Long,
    val current: ImSession,
    val callback: ImManager
) {

    suspend fun execute() {
        var attempt = 0
        if (!immediate) {
            // Unless immediate, one base backoff is waited first, so later retries start from
            // attempt 1.
            kotlinx.coroutines.delay(SdkRuntime.computeBackoffMs(0)).also { attempt = 1 }
        }
        if (!SdkRuntime.sessionState.isAccepted(startedGeneration) ||
            !SdkRuntime.enabled ||
            startedGeneration != SdkRuntime.generation.get()
        ) return
        var result = SdkRuntime.connectAccount(current, callback, SdkRuntime.roomSeq.incrementAndGet())
        while (true) {
            // A newer generation makes this loop stale; it exits without touching session state.
            if (startedGeneration != SdkRuntime.generation.get()) return
            // A null exists means the lookup failed, so retry with growing backoff; false clears
            // acceptance and stops.
            when (result.exists) {
                null -> kotlinx.coroutines.delay(SdkRuntime.computeBackoffMs(attempt)).also { attempt++ }
                false -> {
                    SdkRuntime.sessionState.setAccepted(startedGeneration, false)
                    return
                }
                true -> {
                    // Acceptance stays set only while the account exists but has not started.
                    SdkRuntime.sessionState.setAccepted(startedGeneration, !result.started)
                    if (result.started) return
                    kotlinx.coroutines.delay(SdkRuntime.computeBackoffMs(attempt)).also { attempt++ }
                }
            }
            if (!SdkRuntime.sessionState.isAccepted(startedGeneration) ||
                !SdkRuntime.enabled ||
                startedGeneration != SdkRuntime.generation.get()
            ) return
            result = SdkRuntime.connectAccount(current, callback, SdkRuntime.roomSeq.incrementAndGet())
        }
    }
}
