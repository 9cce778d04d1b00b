package app.bridge

/** Type of SdkRuntime.runtimeConfig; nothing sets or reads a configuration there yet. */
class RuntimeConfig
