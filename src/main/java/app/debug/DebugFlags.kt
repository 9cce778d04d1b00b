package app.debug

/** The SDK's debug switch, set from LiveConfig.debuggable by LiveSDK.initialize. */
object DebugFlags {
    @Volatile
    var enabled: Boolean = false
}
