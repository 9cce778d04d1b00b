/*
 * Illegal-state error that also records whether the failure is recoverable.
 */
package app.gift

class GiftStateException(message: String, val recoverable: Boolean) : IllegalStateException(message)
