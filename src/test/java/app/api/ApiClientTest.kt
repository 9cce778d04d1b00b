/*
 * Exercises ApiClient against local HTTP servers. It checks how a 401 is handed to the auth
 * handler, that a network failure repeats a GET on the new route but not a POST, and that non-JSON
 * or code-less error bodies surface as ApiException carrying the HTTP status. Each test gets a
 * fresh StubApiServer from setUp, and tearDown stops it, so tests share no server state.
 */
package app.api

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.sun.net.httpserver.HttpServer
import server.StubApiServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private lateinit var server: StubApiServer

    @Before
    fun setUp() {
        // Port 0 lets the OS choose a free port, and baseUrl is read back from the started server.
        server = StubApiServer().start(0)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun a401IsRetriedOnlyOnce() {
        var handled = 0
        val client = ApiClient({ server.baseUrl }, { "not-a-token" }, { handled++ }, null)
        val reply = client.request("GET", "/user/api/v1/wallet/balance", null, null, true)
        // The handler ran exactly once, and the reply still carries the 401 under "_httpStatus"
        // instead of throwing, so the client gave up after one handled 401.
        assertEquals(1, handled)
        assertEquals(401, reply.getInt("_httpStatus"))
        assertEquals(40100, reply.getInt("code"))
    }

    @Test
    fun aFailedGetIsRetriedOnTheNewRouteButAPostIsNot() {
        // Starting a stub and then stopping it leaves a URL whose port no longer listens, so
        // requests to it fail on the network.
        val dead = StubApiServer().start(0).let { stopped -> stopped.baseUrl.also { stopped.stop() } }
        var base = dead
        // On a network failure the last lambda points base at the live server and returns true, so
        // the GET succeeds on its second try. Setting base back to dead before the POST shows that
        // the POST surfaces the IOException rather than being repeated.
        val client = ApiClient({ base }, { null }, null, null, null, { _, _ -> base = server.baseUrl; true })
        assertEquals(0, client.request("GET", "/user/healthz", null, null, false).getInt("code"))
        base = dead
        try {
            client.request("POST", "/user/api/v1/auth/refresh", null, null, false)
            fail("a POST is not repeated")
        } catch (expected: IOException) {
        }
    }

    @Test
    fun anUploadRefusedWithABodyWithoutCodeFailsWithTheHttpStatus() {
        // A bare HttpServer answers every path with 413 and a JSON body that has no "code" field.
        val refusing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        refusing.createContext("/") { ex ->
            val body = """{"message":"too large"}""".toByteArray()
            ex.sendResponseHeaders(413, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        refusing.start()
        val file = File.createTempFile("upload", ".txt").apply { writeText("x") }
        try {
            ApiClient({ "http://127.0.0.1:${refusing.address.port}" }, { null }, null, null).uploadFile(file, null, "text/plain")
            fail("a refused upload is no success")
        } catch (e: ApiException) {
            assertEquals(413, e.statusCode)
        } finally {
            refusing.stop(0)
        }
    }

    @Test
    fun aBodyThatIsNotJsonFailsWithTheHttpStatus() {
        val client = ApiClient({ server.baseUrl }, { null }, null, null)
        try {
            client.request("GET", "/static/cover.png", null, null, false)
            fail("not JSON")
        } catch (e: ApiException) {
            // The stub serves this path with status 200 but a body that is not JSON, and the parse
            // failure keeps that status.
            assertEquals(200, e.statusCode)
        }
    }
}
