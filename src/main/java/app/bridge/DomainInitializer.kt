/*
 * Prefetches the router's seeds; any other exception is logged and swallowed, but cancellation is
 * rethrown so the enclosing coroutine still stops.
 */
package app.bridge

import app.domain.DomainRouter
import app.logging.LiveLog
import java.util.concurrent.CancellationException

class DomainInitializer(val router: DomainRouter) {

    suspend fun execute() {
        try {
            router.prefetchSeeds()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            LiveLog.warn("SdkRuntime", "domain initialization failed: ${error.message}", null)
        }
    }
}
