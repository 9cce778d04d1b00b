package app.gift

/** A preload finished (either way): frees its load slot and starts the next queued one. */
fun finishPreload(manager: GiftManager, url: String) {
    manager.inFlightKeys.remove(url)
    manager.activeLoads--
    manager.drainQueue()
}
