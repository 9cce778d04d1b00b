/*
 * Immutable record of an error code, its kind and whether it is recoverable.
 */
package app.call.session

data class ErrorState internal constructor(
      val code: Int,
      val kind: ErrorKind,
      val recoverable: Boolean,
      val epoch: Long,
      val roomGeneration: Long?
)
