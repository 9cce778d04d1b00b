package util

object ResultMaps {
    /** Records key as unhealthy unless a result is already there. */
    fun ensureEntry(map: LinkedHashMap<String, Boolean>, key: String) {
        map.putIfAbsent(key, false)
    }
}
