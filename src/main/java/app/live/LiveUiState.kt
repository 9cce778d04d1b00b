package app.live

/** What a live screen shows. */
class LiveUiState
