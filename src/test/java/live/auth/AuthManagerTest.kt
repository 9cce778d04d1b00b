/*
 * Runs AuthManager against a StubApiServer started before each test and a TokenStore on the
 * Robolectric application. Tests simulate expired or revoked credentials by clearing the server's
 * token collections directly. They then check how the manager recovers: a single refresh after a
 * 401, a fresh login after a refused refresh, and failure on a wrongly signed login.
 */
package live.auth

import app.api.ApiException
import app.request.VersionRequest
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.WalletBalance
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.StubApiServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AuthManagerTest {
    private lateinit var server: StubApiServer
    private lateinit var store: TokenStore
    /**
     * Counts calls of the invalidation callback; JUnit makes a new instance per test, so it starts
     * at 0 each time.
     */
    private var invalidations = 0

    @Before
    fun setUp() {
        // Port 0 lets the system choose a free port, and the base URL is read through a lambda
        // once the server is up.
        server = StubApiServer().start(0)
        store = TokenStore(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The callbacks are positional; only the one storing the nickname and the one counting
     * invalidations are observed here.
     */
    private fun auth(secret: String = "demo-secret") = AuthManager(
        LiveConfig("demo-app", "host-1", secret), store,
        { server.baseUrl }, {}, {}, {}, { store.nickname = it }, { invalidations++ }, {},
    )

    @Test
    fun logsInRefreshesOnceOn401AndCallsTheApi() = runBlocking {
        val auth = auth()
        auth.login(null)
        assertTrue(store.accessToken.startsWith("at_"))
        assertEquals("Viewer ${store.userId}", store.nickname)
        assertEquals(WalletBalance(1_000L, 0L), auth.fetchWalletBalance())

        // The server forgets the access token: the call gets 401, refreshes once and is repeated.
        val oldRefreshToken = store.refreshToken
        // With its access token gone, the next authenticated call is answered with 401.
        server.state.accessTokens.clear()
        val reply = auth.authRequest("GET", AuthManager.WALLET_PATH)
        assertEquals(0, reply.getInt("code"))
        // The status is that of the repeated call, not of the first 401.
        assertEquals(200, reply.getInt("_httpStatus"))
        // A successful refresh replaces the stored refresh token as well.
        assertNotEquals(oldRefreshToken, store.refreshToken)

        val version = object : VersionRequest {
            override val sdkVersion = "1.0.0"
            override val h5Version = "2.3.0"
            override val h5VersionCode = 230L
        }
        assertTrue(auth.recordEnter(version))
        assertEquals("2.3.0", server.state.enterRecords.single().getString("h5_version"))

        val file = File.createTempFile("avatar", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val uploaded = auth.uploadFile(file, "avatar", "image/png", null)
        // The path returned by the upload keys the bytes the server received.
        assertArrayEquals(byteArrayOf(1, 2, 3), server.state.uploads[uploaded.getString("path")])

        // A refusal comes back as the envelope, with its HTTP status, not as an exception.
        val closed = auth.authRequest("POST", "/room/api/v1/rooms/1007/enter")
        assertEquals(6002, closed.getInt("code"))
        assertEquals(200, closed.getInt("_httpStatus"))
    }

    @Test
    fun aRefusedRefreshTokenInvalidatesTheAccountAndLogsInAgain() = runBlocking {
        val auth = auth()
        auth.login(null)
        server.state.accessTokens.clear()
        // With both tokens gone the refresh is refused, so the manager invalidates the account
        // once and logs in again before the wallet call succeeds.
        server.state.refreshTokens.clear()
        assertEquals(0, auth.authRequest("GET", AuthManager.WALLET_PATH).getInt("code"))
        assertEquals(1, invalidations)
    }

    @Test
    fun aLoginSignedWithTheWrongSecretIsRefused() = runBlocking {
        try {
            auth(secret = "wrong").login(null)
            fail("login must fail")
        } catch (e: ApiException) {
            assertEquals(401, e.statusCode)
            assertEquals(40103, e.code)
        }
        // The refused login leaves no access token stored.
        assertEquals("", store.accessToken)
    }
}
