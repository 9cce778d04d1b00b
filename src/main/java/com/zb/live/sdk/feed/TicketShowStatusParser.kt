package com.zb.live.sdk.feed

import org.json.JSONObject

/** 状态无法解析时的结果（如有 ticket 但无有效状态） */
const val TICKET_SHOW_UNKNOWN = -1

/** 票务 show_status：进行中 */
const val TICKET_SHOW_RUNNING = 2

/**
 * Returns null for a missing key, JSON null, text that is not a number, or a value outside 0..3.
 * For example, " 2" gives 2, 7 gives null, and 2.9 truncates to 2.
 */
private fun JSONObject.readTicketStatus(source: String): Int? {
  if (!has(source) || isNull(source)) {
    return null
  }
  val raw = opt(source) ?: return null
  return when (raw) {
    is Number -> raw.toInt()
    is String -> raw.trim().toIntOrNull()
    else -> null
  }?.takeIf { it in 0..3 }
}

internal fun JSONObject.resolveTicketShowStatus(): Int {
  val liveKind = optString("live_kind", optString("liveKind"))
  // Show rooms use show_status instead. A value of 4 maps to 0, and JSON null or unparsable text
  // gives unknown.
  if (liveKind == "show") {
    val raw = when {
      has("show_status") -> opt("show_status")
      has("showStatus") -> opt("showStatus")
      else -> null
    }
    val status = when (raw) {
      is Number -> raw.toInt()
      is String -> raw.trim().toIntOrNull()
      else -> null
    }
    return when (status) {
      2 -> TICKET_SHOW_RUNNING
      0, 1, 3, 4 -> 0
      else -> TICKET_SHOW_UNKNOWN
    }
  }
  // snake_case key first, camelCase as fallback.
  val statusKeys = arrayOf("ticket_show_status", "ticketShowStatus")
  // Direct status keys win over anything nested in ticket.
  for (source in statusKeys) {
    readTicketStatus(source)?.let { return it }
  }
  val parsedTicket = when (val ticket = opt("ticket")) {
    is JSONObject -> ticket
    is String -> ticket.takeIf { it.isNotBlank() }?.let {
      // Malformed ticket JSON yields null and falls through to the later checks.
      runCatching { JSONObject(it) }.getOrNull()
    }
    else -> null
  }
  parsedTicket?.let { nested ->
    nested.readTicketStatus("status")?.let { return it }
    // An explicit ticket.is_ticket=false resolves to 0.
    if (nested.has("is_ticket") && !nested.optBoolean("is_ticket", true)) {
      return 0
    }
  }
  // A status key that is present but invalid or out of range gives unknown rather than 0.
  for (source in statusKeys) {
    if (has(source) && !isNull(source)) {
      return TICKET_SHOW_UNKNOWN
    }
  }
  // A non-null ticket with no resolvable status is unknown; only an absent or null ticket gives 0.
  return when {
    has("ticket") && !isNull("ticket") -> TICKET_SHOW_UNKNOWN
    else -> 0
  }
}
