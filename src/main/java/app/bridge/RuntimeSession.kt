/*
 * Ties a generation number to a coroutine scope, an AuthManager and a TokenStore.
 */
package app.bridge

import kotlinx.coroutines.CoroutineScope
import live.auth.AuthManager
import live.auth.TokenStore

data class RuntimeSession(
    val generation: Long,
    val scope: CoroutineScope,
    val auth: AuthManager,
    val tokenStore: TokenStore
)
