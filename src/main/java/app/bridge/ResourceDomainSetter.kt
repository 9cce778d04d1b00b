package app.bridge

/** Receives the resource base URL each time DomainRouter discovers a new one. */
object ResourceDomainSetter {
    @Volatile
    var instance: ((String) -> Unit)? = null
}
