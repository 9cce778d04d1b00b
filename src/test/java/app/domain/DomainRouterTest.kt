/*
 * Tests DomainRouter and DomainDiscovery against two StubApiServers that share one State holding
 * the domain list, its expiry and the set of unhealthy domains. The router is built as for a
 * release config and must discover and probe domains, fail over and rebase resource URLs.
 * AuthManager is wired to the router's callbacks, so a network failure on one domain moves the
 * request to the next. Other tests show that an expired list, a discovery that finishes after
 * close, a truncated response and an unhealthy domain are never applied, and that a fixed domain
 * must be an allowed HTTPS origin.
 */
package app.domain

import android.content.Context
import com.zb.live.sdk.LiveConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import live.auth.AuthManager
import live.auth.TokenStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.StubApiServer
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout

@RunWith(RobolectricTestRunner::class)
class DomainRouterTest {
    /**
     * Both servers read this one State, so each serves the same domain list and health flags.
     */
    private val state = StubApiServer.State()
    private val first = StubApiServer(state).start(0)
    private val second = StubApiServer(state).start(0)
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so the later tests can still
     * launch work on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Before
    fun setUp() {
        System.setProperty("live.api_base_url", first.baseUrl)
        // Both servers are listed in order, so discovery takes first as current and keeps second
        // as the fallback.
        state.apiDomains += listOf(first.baseUrl, second.baseUrl)
    }

    @After
    fun tearDown() {
        System.clearProperty("live.api_base_url")
        first.stop()
        second.stop()
    }

    /** As LiveSDK.initialize builds it for a release config. */
    private fun router() = DomainRouter(context, LiveConfig.PROD_API_BASE_URL, true, { Unit }, { true }, scope)

    @Test
    fun discoversProbesFailsOverAndRebasesResources() {
        val router = router()
        val store = TokenStore(context)
        val auth = AuthManager(
            LiveConfig("demo-app", "host-1", "demo-secret"), store,
            { router.signingHost() }, { router.reportFailure() }, { router.refresh() }, { router.markRequestFailed() },
            {}, { router.onAccountInvalidated() }, { router.awaitRefreshCompleted() },
        )
        // Login runs discovery: afterwards first is current, second is the only fallback, and the
        // current base is stored under "client.active_base_url".
        runBlocking { auth.login(null) }
        assertEquals(first.baseUrl, router.currentBaseUrl())
        assertEquals(listOf(second.baseUrl), router.fallbackBaseUrls())
        assertEquals(first.baseUrl, router.preferenceStore.sharedPreferences.getString("client.active_base_url", null))
        // A resource URL on another host is rewritten onto the current base, keeping its path and
        // query.
        assertEquals("${first.baseUrl}/static/c.png?x=1", router.resolveResourceUrl("https://cdn.other/static/c.png?x=1"))

        // The first domain goes down: the GET fails on the network, the router fails over, the GET is repeated.
        first.stop()
        assertEquals(0, auth.authRequest("GET", AuthManager.WALLET_PATH).getInt("code"))
        assertEquals(second.baseUrl, router.currentBaseUrl())
    }

    @Test
    fun anExpiredDomainListIsNeverApplied() {
        // The expiry is in epoch seconds and set 60 seconds in the past, so prefetchSeeds throws
        // IOException and the current base stays empty.
        state.domainsExpireAt = System.currentTimeMillis() / 1000 - 60
        val router = router()
        try {
            runBlocking { router.prefetchSeeds() }
            fail("an expired list must not be used")
        } catch (expected: IOException) {
        }
        assertEquals("", router.currentBaseUrl())
    }

    @Test
    fun aDiscoveryClosedWhileProbingIsNotApplied() {
        val probing = CountDownLatch(1)
        val release = CountDownLatch(1)
        val slow = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The health probe signals probing and then blocks until release, so close can happen
        // while discovery is in the middle of probing.
        slow.createContext("/user/healthz") { ex -> probing.countDown(); release.await(); ex.sendResponseHeaders(200, -1); ex.close() }
        slow.start()
        state.apiDomains.clear()
        state.apiDomains += "http://127.0.0.1:${slow.address.port}"
        val router = router()
        val discovery = scope.async { router.prefetchSeeds() }
        assertTrue(probing.await(5, TimeUnit.SECONDS))
        // close runs while the probe is blocked; once released, the discovery ends in
        // CancellationException and the current base stays empty.
        router.close()
        release.countDown()
        try {
            runBlocking { discovery.await() }
            fail("a discovery from before close is not applied")
        } catch (expected: CancellationException) {
        } finally {
            slow.stop(0)
        }
        assertEquals("", router.currentBaseUrl())
    }

    @Test
    fun aDomainListCutOffWhileReadIsAFailedFetch() {
        // The backlog is 1. The thread reads the request, then sends headers promising 100 bytes
        // but only the 9 bytes of {"code":0, and closes the socket.
        val cut = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            cut.accept().use { socket ->
                socket.getInputStream().read(ByteArray(4096))
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"code\":0".toByteArray())
            }
        }
        val discovery = DomainDiscovery(emptyList(), requireHttps = false)
        val url = "http://127.0.0.1:${cut.localPort}"
        // The truncated body yields null rather than a partial list; withTimeout bounds the test
        // to 5 seconds in case the read hangs.
        assertNull(runBlocking { withTimeout(5_000) { discovery.fetchRemoteDomains(url, 0, System.currentTimeMillis()) } })
        cut.close()
    }

    @Test
    fun unhealthyDomainsAreSkipped() {
        // With first marked unhealthy, prefetchSeeds settles on second.
        state.unhealthy += first.baseUrl
        val router = router()
        runBlocking { router.prefetchSeeds() }
        assertEquals(second.baseUrl, router.currentBaseUrl())
    }

    @Test
    fun resourceUrlsKeepLocalSchemesAndTheAvatarHost() {
        val router = router()
        runBlocking { router.prefetchSeeds() }
        // A data: URL is kept as is, a protocol-relative URL gets https:, and a relative path is
        // rebased onto the current base.
        assertEquals("data:image/png;base64,AA", router.resolveResourceUrl("data:image/png;base64,AA"))
        assertEquals("https://api.dicebear.com/a.svg", router.resolveResourceUrl("//api.dicebear.com/a.svg"))
        assertEquals("${first.baseUrl}/covers/1.png", router.resolveResourceUrl("covers/1.png"))
    }

    @Test
    fun aFixedDomainMustBeAnAllowedHttpsOrigin() {
        // The property is cleared so the constructor checks the fixed domain passed in, not the
        // test server.
        System.clearProperty("live.api_base_url")
        try {
            DomainRouter(context, "https://node-a.example", false, { Unit }, { true }, scope)
            fail("a bootstrap host is not a fixed API domain")
        } catch (expected: IllegalStateException) {
        }
        // An allowed HTTPS origin is taken as the current base without any discovery.
        assertTrue(DomainRouter(context, "https://api.example", false, { Unit }, { true }, scope).currentBaseUrl() == "https://api.example")
    }
}
