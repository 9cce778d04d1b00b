/*
 * Runs ImManager against LocalChatServer in process, attached to SdkRuntime as the session of a
 * new generation, and records every bridge event the runtime emits. Tests save credentials through
 * TokenStore, connect through SdkRuntime.connectCredentialsFinal and post room intents onto
 * im.chatRoom. They then poll im.state and the recorded events while advancing the main looper.
 * The cases cover login and join, history replay, gift and private messages, room switch and
 * leave, a redelivered message, a terminal init failure, token expiry and renewal, join retry with
 * backoff, reconnect after dropped connections, and a token issued for another user.
 */
package app.call.session

import android.os.Looper
import app.bridge.BridgeBinding
import app.bridge.SdkRuntime
import io.agora.chat.LocalChatServer
import io.agora.chat.TextMessageBody
import java.time.Duration
import live.auth.TokenStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The IM session against the in-process chat service, attached to the runtime as LiveSDK does. */
@RunWith(RobolectricTestRunner::class)
class ImManagerTest {
    private val appKey = "stub#live"
    /**
     * Events can be added while waitFor iterates this list in its condition, and a copy-on-write
     * list lets the test read it without a ConcurrentModificationException.
     */
    private val events = java.util.concurrent.CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
    private lateinit var im: ImManager
    private var generation = 0L

    @Before
    fun setUp() {
        // The chat server is reset first so rooms, members and messages from an earlier test are
        // gone.
        LocalChatServer.reset()
        // The same generation number is given to sessionState, the event sink, onSessionAttached
        // and the connect call, so they all refer to this test's session.
        generation = SdkRuntime.generation.incrementAndGet()
        SdkRuntime.sessionState.advanceGeneration(generation)
        SdkRuntime.eventSink = BridgeBinding(generation) { name, data -> events.add(name to data) }
        im = ImManager(RuntimeEnvironment.getApplication())
        SdkRuntime.onSessionAttached(generation, im, false)
    }

    @After
    fun tearDown() = im.close()

    private fun token(user: String, lifeMs: Long = 60_000) =
        LocalChatServer.issueToken(appKey, user, System.currentTimeMillis() + lifeMs)

    /** Credentials go through the token store and the runtime's connect; the room as retryRoomJoin posts it. */
    private fun connect(user: String, token: String, room: String) {
        val store = TokenStore(RuntimeEnvironment.getApplication())
        // The credentials are saved with a 60-second expiry before connectCredentialsFinal reads
        // them back from the store.
        store.saveChatCredentials(System.currentTimeMillis() + 60_000, appKey, user, token)
        SdkRuntime.connectCredentialsFinal(generation, store, im, 1L)
        im.chatRoom.post(RoomStateLambda(2, 1L, im.chatRoom, room))
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Each pass advances the main looper by 50 ms of clock time and waits for the chat server
        // to go idle, so delayed retries and backoffs get to fire. The deadline is 8 seconds, and
        // a timeout prints the state and events.
        val end = System.currentTimeMillis() + 8_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            LocalChatServer.awaitIdle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what; state=${im.state} events=$events")
    }

    private fun event(name: String, key: String, value: Any?) =
        events.firstOrNull { it.first == name && it.second[key] == value }?.second

    @Test
    fun logsInJoinsSwitchesAndLeavesWithMessagesAsBridgeEvents() {
        // The message is posted before the user connects, so it can only reach the client as
        // history.
        LocalChatServer.postText("room-a", "host", "earlier")
        connect("u1", token("u1"), "room-a")
        waitFor("join") { im.state.room == "joined" && im.state.joinedRoomId == "room-a" }
        assertEquals("connected", im.state.account)
        assertTrue(LocalChatServer.members("room-a").contains("u1"))
        waitFor("im_state joined") { event("im_state", "room", "joined") != null }
        // The room's history is replayed after the join, then closed by history_complete.
        waitFor("history") { event("im_message", "customEvent", "history_complete") != null }
        assertEquals(true, event("im_message", "content", "earlier")!!["isHistory"])
        // historyChatCount is 1 because exactly one message was posted before the join.
        assertEquals(1, event("im_message", "customEvent", "history_complete")!!["historyChatCount"])

        LocalChatServer.postCustom("room-a", "u2", "gift", mapOf("payload" to """{"nickname":"Ann","gift_name":"Rose","count":3}"""))
        waitFor("gift") { event("im_message", "type", "gift") != null }
        val gift = event("im_message", "type", "gift")!!
        assertEquals("Ann", gift["nickname"])
        assertEquals("Rose", gift["gift_name"])
        // count comes back as the number 3, so the payload string is parsed into separate fields
        // rather than passed on as text.
        assertEquals(3, gift["count"])
        assertEquals(false, gift["isHistory"])

        LocalChatServer.postPrivate("u2", "u1", TextMessageBody("psst"), null)
        waitFor("private") { event("im_private_message", "content", "psst") != null }
        assertEquals("u2", event("im_private_message", "content", "psst")!!["fromUserId"])

        // An intent for room-b with a higher sequence than the first one moves the user, and
        // room-a no longer lists u1.
        im.chatRoom.post(RoomStateLambda(2, 2L, im.chatRoom, "room-b"))
        waitFor("switch") { im.state.joinedRoomId == "room-b" }
        assertFalse(LocalChatServer.members("room-a").contains("u1"))

        // A newer room intent with no room (a cancel) leaves the room.
        im.chatRoom.post(ConnectionTask(3L, im.chatRoom, 0))
        waitFor("leave") { im.state.room == "none" }
        assertTrue(LocalChatServer.members("room-b").isEmpty())
    }

    @Test
    fun aMessageDeliveredAgainAfterAnotherIsEmittedOnce() {
        connect("u1", token("u1"), "room-d")
        waitFor("history") { event("im_message", "customEvent", "history_complete") != null }
        val first = LocalChatServer.postText("room-d", "u2", "one")
        LocalChatServer.postText("room-d", "u2", "two")
        waitFor("two") { event("im_message", "content", "two") != null }
        // Message "one" is delivered again after "two" has arrived.
        im.messageListener.onMessageReceived(mutableListOf(first))
        // Waiting for "three" makes sure the redelivered "one" has been handled before the count,
        // and the count of 1 shows it was not emitted again.
        LocalChatServer.postText("room-d", "u2", "three")
        waitFor("three") { event("im_message", "content", "three") != null }
        assertEquals(1, events.count { it.first == "im_message" && it.second["content"] == "one" })
    }

    @Test
    fun aFailedInitializationKeepsItsErrorWhenTerminal() {
        // The chat client reports -3: it was initialized with another app key.
        im.chatRoom.post { LoginCallback(im.chatRoom.generation, im.chatRoom, im.chatRoom.initAttempt, -3).invoke() }
        waitFor("terminal") { im.state.account == "terminal" }
        assertEquals("config", im.state.errorKind)
        assertEquals(-3, im.state.errorCode)
    }

    @Test
    fun expiredTokenIsRenewedAndTheRoomRejoined() {
        connect("u1", token("u1", 1_500), "room-t")
        waitFor("join") { im.state.room == "joined" }
        // The 1.5-second token expires after the join, and the account drops to disconnected with
        // errorKind "token".
        waitFor("expiry") { im.state.errorKind == "token" && im.state.account == "disconnected" }
        // The fresh token, as SdkRuntime.connectCredentials posts it for the connected user.
        im.chatRoom.post(RoomIdLambda(im.chatRoom, token("u1")))
        waitFor("rejoin") { im.state.account == "connected" && im.state.room == "joined" }
        assertTrue(LocalChatServer.members("room-t").contains("u1"))
    }

    @Test
    fun failedJoinAndDroppedConnectionRecoverWithBackoff() {
        // The first join fails, so the room goes to retry_waiting and joins only after the
        // backoff.
        LocalChatServer.failNextJoins(1, 500)
        connect("u1", token("u1"), "room-r")
        waitFor("retry wait") { im.state.room == "retry_waiting" }
        waitFor("join after backoff") { im.state.room == "joined" }
        // After connections are dropped, the account goes disconnected and then reconnects and
        // rejoins without any new connect call from the test.
        LocalChatServer.dropConnections(300)
        waitFor("disconnect") { im.state.account == "disconnected" }
        waitFor("reconnect") { im.state.account == "connected" && im.state.room == "joined" }
        assertTrue(LocalChatServer.members("room-r").contains("u1"))
    }

    @Test
    fun aTokenIssuedForAnotherUserIsATokenError() {
        // The token was issued for a different user, so login fails with a token error and room-x
        // stays empty.
        connect("u1", token("someone-else"), "room-x")
        waitFor("token error") { im.state.errorKind == "token" }
        assertEquals(104, im.state.errorCode)
        assertTrue(LocalChatServer.members("room-x").isEmpty())
    }
}
