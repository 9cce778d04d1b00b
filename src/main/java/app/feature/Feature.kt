package app.feature

/** A feature that may or may not be supported on this device. */
interface Feature
