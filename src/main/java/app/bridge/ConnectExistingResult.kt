/*
 * Carries a nullable exists flag, a started flag and a ConnectionState.
 */
package app.bridge

import app.call.session.ConnectionState

data class ConnectExistingResult(
    val exists: Boolean?,
    val started: Boolean,
    val state: ConnectionState
)
