/*
 * Whether a manager registration was accepted, and the manager involved.
 */
package app.bridge

import app.call.session.ImManager

data class Registration(
    val accepted: Boolean,
    val manager: ImManager?
)
