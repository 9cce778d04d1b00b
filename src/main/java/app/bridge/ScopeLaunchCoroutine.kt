package app.bridge

import app.api.ApiEndpoint
import app.domain.DomainCheckTask
import app.domain.DomainRouter
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body run when a request through [failed] hit a network error: the router checks for
 * another domain within [budgetMs]; true when it moved to one.
 */
class ScopeLaunchCoroutine(
    private val budgetMs: Long,
    private val previous: Any?,
    private val router: DomainRouter,
    private val failed: ApiEndpoint,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = DomainCheckTask(router, failed, budgetMs).run(scope)
}
