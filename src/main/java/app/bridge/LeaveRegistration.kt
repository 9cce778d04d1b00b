/*
 * Whether a leave was accepted, with the manager and room job involved.
 */
package app.bridge

import kotlinx.coroutines.Job
import app.call.session.ImManager

data class LeaveRegistration(
    val accepted: Boolean,
    val manager: ImManager?,
    val roomJob: Job?
)
