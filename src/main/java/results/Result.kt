package results

/** Reads a kotlin.Result handed over as a plain object. */
object Result {
    /** The failure's exception, or null when the value is not a failed Result. */
    @JvmStatic
    fun failureOrNull(value: Any?): Throwable? = (value as? kotlin.Result<*>)?.exceptionOrNull()
}
