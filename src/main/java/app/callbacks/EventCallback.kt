package app.callbacks

/** Sends one named event with its data to the page. */
typealias EventCallback = (String, Map<String, Any?>) -> Unit
