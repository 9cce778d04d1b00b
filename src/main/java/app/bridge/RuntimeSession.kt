package app.bridge

import scope.CoroutineScopeHolder
import live.auth.AuthManager
import live.auth.TokenStore

/**
 * Data class equality compares generation together with scope, auth and tokenStore.
 */
internal data class RuntimeSession(
    val generation: Long,
    val scope: CoroutineScopeHolder,
    val auth: AuthManager,
    val tokenStore: TokenStore
)
