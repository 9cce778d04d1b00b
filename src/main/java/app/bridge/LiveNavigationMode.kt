package app.bridge

/** How the full-screen container lays out its navigation: header entries or bottom tabs. */
enum class LiveNavigationMode {
    HEADER_ENTRIES,
    BOTTOM_TABS,
}
