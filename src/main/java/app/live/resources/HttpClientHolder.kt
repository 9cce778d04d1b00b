package app.live.resources

import okhttp3.OkHttpClient

/** Holds the HTTP client a resource loader downloads with. */
class HttpClientHolder(val client: OkHttpClient)
