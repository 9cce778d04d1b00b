/*
 * Repeatedly fetches account info under the runtime state mutex, saves its chat credentials and
 * connects with them. It stops once saving succeeds, the runtime generation changes, or the
 * manager's account turns terminal, and waits a backoff that grows with the failure count between
 * rounds.
 */
package app.bridge

import app.call.session.ImManager
import kotlinx.coroutines.sync.withLock

class EventDispatchLoop(
    val startedGeneration: Long,
    val manager: ImManager,
    val session: RuntimeSession
) {

    suspend fun execute() {
        var failures = 0
        while (startedGeneration == SdkRuntime.generation.get() && manager.state.account != "terminal") {
            val refreshed = SdkRuntime.stateMutex.withLock {
                val accountInfo = session.auth.fetchAccount()
                // Rechecks the generation after the fetch, since the runtime may move on
                // meanwhile, so a stale loop saves nothing.
                if (startedGeneration != SdkRuntime.generation.get()) {
                    return@withLock false
                }
                val saved = accountInfo != null && accountInfo.exists && session.tokenStore.saveChatCredentials(
                    accountInfo.expiresAt,
                    accountInfo.appKey,
                    accountInfo.userId,
                    accountInfo.token
                )
                if (saved && startedGeneration == SdkRuntime.generation.get()) {
                    SdkRuntime.connectCredentials(startedGeneration, session.tokenStore, manager)
                }
                saved
            }
            if (refreshed) {
                SdkRuntime.sessionState.setHomePending(startedGeneration, false)
                return
            }
            kotlinx.coroutines.delay(SdkRuntime.backoffDelay(failures))
            failures++
        }
    }
}
