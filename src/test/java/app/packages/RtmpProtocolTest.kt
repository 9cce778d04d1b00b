package app.packages

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.StubApiServer
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class RtmpProtocolTest {
    private val context = RuntimeEnvironment.getApplication()

    /** The first reachable base serves the package; offline the unpacked one is kept; with none, it fails. */
    @Test
    fun entryComesFromTheFirstReachableBaseThenFromDisk() = runBlocking {
        // The directory is removed so that the first call must download the package.
        File(context.filesDir, "live_h5").deleteRecursively()
        val server = StubApiServer().start()
        // This base is used as one that does not answer, so the package has to come from the
        // server in the list.
        val dead = "http://127.0.0.1:1"
        val entry = RtmpProtocol(context, { dead }, { listOf(server.baseUrl) }).entry()
        assertTrue(entry, entry.startsWith("file://") && entry.endsWith("/live_h5/1/index.html"))
        assertTrue(File(entry.removePrefix("file://")).isFile)
        server.stop()

        // With the server stopped and an empty list, the entry comes from the copy already on
        // disk.
        assertEquals(entry, RtmpProtocol(context, { dead }, { emptyList() }).entry())
        File(context.filesDir, "live_h5").deleteRecursively()
        assertTrue(runCatching { RtmpProtocol(context, { dead }, { emptyList() }).entry() }.exceptionOrNull() is IOException)
    }
}
