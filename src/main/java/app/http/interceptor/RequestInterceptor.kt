package app.http.interceptor

import app.logging.LiveLog
import app.request.VersionRequest
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Kind 1 (application) adds the JSON accept header and the versions of the request's
 * VersionRequest tag; any other kind (network) logs the address the request went out on.
 */
class RequestInterceptor(private val kind: Int) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return when (kind) {
            1 -> {
                val builder = request.newBuilder().header("Accept", "application/json")
                request.tag(VersionRequest::class.java)?.let { version ->
                    builder.header("X-Sdk-Version", version.sdkVersion)
                        .header("X-H5-Version", version.h5Version)
                        .header("X-H5-Version-Code", version.h5VersionCode.toString())
                }
                chain.proceed(builder.build())
            }
            else -> {
                LiveLog.debug("HTTP", "${request.method} ${request.url.host} via ${chain.connection()?.route()?.socketAddress}")
                chain.proceed(request)
            }
        }
    }
}
