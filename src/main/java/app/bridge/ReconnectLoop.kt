/*
 * Retries the IM connection while home is pending for this generation and the runtime stays
 * enabled, and stops as soon as the generation changes. Each connect takes a fresh room sequence
 * number, and the waits between tries grow with the attempt count.
 */
package app.bridge

import app.call.session.ImManager

class ReconnectLoop(
    val immediate: Boolean,
    val startedGeneration: Long,
    val session: RuntimeSession,
    val manager: ImManager
) {

    suspend fun execute() {
        var attempt = 0
        if (!immediate) {
            // Without immediate, the first wait uses backoff(0), and later waits start from
            // attempt 1.
            kotlinx.coroutines.delay(SdkRuntime.backoffDelay(0)).also { attempt = 1 }
        }
        if (!SdkRuntime.sessionState.isHomePending(startedGeneration) ||
            !SdkRuntime.enabled ||
            startedGeneration != SdkRuntime.generation.get()
        ) return
        var result = SdkRuntime.connectIm(session, manager, SdkRuntime.roomSeq.incrementAndGet())
        while (true) {
            if (startedGeneration != SdkRuntime.generation.get()) return
            // Unknown existence retries; a missing account clears pending and stops; an existing
            // one stays pending until it has started.
            when (result.exists) {
                null -> kotlinx.coroutines.delay(SdkRuntime.backoffDelay(attempt)).also { attempt++ }
                false -> {
                    SdkRuntime.sessionState.setHomePending(startedGeneration, false)
                    return
                }
                true -> {
                    SdkRuntime.sessionState.setHomePending(startedGeneration, !result.started)
                    if (result.started) return
                    kotlinx.coroutines.delay(SdkRuntime.backoffDelay(attempt)).also { attempt++ }
                }
            }
            if (!SdkRuntime.sessionState.isHomePending(startedGeneration) ||
                !SdkRuntime.enabled ||
                startedGeneration != SdkRuntime.generation.get()
            ) return
            result = SdkRuntime.connectIm(session, manager, SdkRuntime.roomSeq.incrementAndGet())
        }
    }
}
