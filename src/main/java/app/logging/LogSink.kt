package app.logging

/** Receives one formatted log line. */
fun interface LogSink {
    fun log(message: String)
}
