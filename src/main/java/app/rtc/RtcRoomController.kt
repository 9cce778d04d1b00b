/*
 * Keeps per-room RTC state for several channels joined on one RtcEngineEx, binds each room's
 * remote video to a TextureView, and lets only the active room be heard after its first frame.
 * Canvas ownership is tracked in both directions in canvasBindings, and by view in canvasRoomIds.
 * getRoomView returns a view only when those links agree with room.textureView. Claiming a canvas,
 * losing one, or leaving a room bumps the room's generation and clears firstFrame. onFrameReady
 * marks the first frame, binds video and unmutes the active room, while muteWarmRooms silences and
 * unsubscribes the audio of every other room.
 */
package app.rtc

import android.os.Handler
import util.SdkHelpers
import android.util.Log
import android.view.TextureView
import app.debug.DebugFlags
import app.live.resources.Dispatcher
import app.render.RevealGate
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.video.VideoCanvas
import java.util.IdentityHashMap

class RtcRoomController(
    val handler: Handler,
    val debugLogger: (String, String) -> Unit,
    val logger: (String) -> Unit,
) {
    /**
     * Set by nudgeVideo and cleanup; the bind, rebind and unmute helpers return early while it is
     * null.
     */
    var engine: RtcEngineEx? = null
    /**
     * Order matters: touchRoom moves a room to the end, and leaveAllRooms iterates a copy of the
     * keys because leaveRoom removes entries.
     */
    val rooms = LinkedHashMap<String, FeedState>()
    /**
     * Only this room can get its audio unmuted; muteWarmRooms and inactiveRoomIds treat every
     * other room as warm. It is cleared when this room is left.
     */
    var activeRoomId: String? = null
    var statusCallback: ((String, Int) -> Unit)? = null
    var firstFrameCallback: ((String, Int) -> Unit)? = null

    // primary maps a room to its canvas, secondary maps a canvas back to its room
    val canvasBindings = Dispatcher(6)
    /**
     * Keyed by view identity, it holds the last room id that claimed each canvas. claimCanvas uses
     * it to flag a recycled canvas, and cleanup prunes it, since leaveRoom does not.
     */
    val canvasRoomIds = IdentityHashMap<TextureView, String>()
    /**
     * When false, the active room is hard-muted like a warm room and unmuteAudioAfterVideo does
     * nothing.
     */
    var audioAfterVideoEnabled = true
    /** The room a promotion is waiting on (PromoteProbe), or null. */
    var pendingPromotion: String? = null

    /**
     * Video is always requested and only the audio flag varies. For example, muteWarmRooms passes
     * false, so a success leaves videoSubscribed=true and audioSubscribed=false.
     */
    fun updateSubscription(engine: RtcEngineEx, room: FeedState, subscribeAudio: Boolean, phase: String) {
        val options = ChannelMediaOptions().apply {
            autoSubscribeVideo = true
            autoSubscribeAudio = subscribeAudio
        }
        // A throwing engine call is logged and reported as code -1. Only a call that succeeded
        // changes the subscribed flags, so a failed one is tried again.
        val code = try {
            engine.updateChannelMediaOptionsEx(options, room.connection)
        } catch (t: Throwable) {
            if (DebugFlags.enabled) Log.e("LiveSDK.RTC", "updateChannelMediaOptionsEx failed phase=$phase", t) else Log.e("LiveSDK.RTC", "updateChannelMediaOptionsEx failed phase=$phase")
            -1
        }
        if (code >= 0) {
            room.videoSubscribed = true
            room.audioSubscribed = subscribeAudio
        }
        debugLogger("ex.sub", "room=${room.roomId} v=true a=$subscribeAudio phase=$phase code=$code")
    }

    fun matchesUid(room: FeedState, uid: Int): Boolean {
        // When SdkHelpers.isValidUid rejects hostUid, every uid matches.
        return !SdkHelpers.isValidUid(room.hostUid) || uid == room.hostUid
    }

    /**
     * Audio stays on only for the active room, with the feature enabled and audio subscribed; any
     * one of the three failing leads to a hard mute.
     */
    fun maybeHardMuteAudio(engine: RtcEngineEx, room: FeedState, phase: String) {
        val shouldHardMute = activeRoomId != room.roomId || !audioAfterVideoEnabled || !room.audioSubscribed
        if (!shouldHardMute) {
            return
        }
        hardMuteAudio(engine, room, phase)
    }

    /**
     * Each engine error is swallowed, so every mute step is attempted and both log lines always
     * run.
     */
    fun hardMuteAudio(engine: RtcEngineEx, room: FeedState, phase: String) {
        // Per-user mute and zero volume need a uid SdkHelpers.isValidUid accepts; the mute-all call always runs.
        if (SdkHelpers.isValidUid(room.remoteUid)) {
            try { engine.muteRemoteAudioStreamEx(room.remoteUid, true, room.connection) } catch (_: Throwable) {}
            setUserVolume(engine, room, 0, phase)
        }
        try { engine.muteAllRemoteAudioStreamsEx(true, room.connection) } catch (_: Throwable) {}
        debugLogger("ex.audioHardMute", "room=${room.roomId} uid=${room.remoteUid} phase=$phase")
        logger("RTC_EX_AUDIO_HARD_MUTE room=${room.roomId} uid=${room.remoteUid} phase=$phase")
    }

    /**
     * Makes no call and writes no log when remoteUid is rejected; a throwing engine call is logged
     * as code -1.
     */
    fun setUserVolume(engine: RtcEngineEx, room: FeedState, volume: Int, phase: String) {
        if (!SdkHelpers.isValidUid(room.remoteUid)) {
            return
        }
        val code = try { engine.adjustUserPlaybackSignalVolumeEx(room.remoteUid, volume, room.connection) } catch (_: Throwable) { -1 }
        debugLogger("ex.userVolume", "room=${room.roomId} uid=${room.remoteUid} volume=$volume phase=$phase code=$code")
        logger("RTC_EX_USER_VOLUME room=${room.roomId} uid=${room.remoteUid} volume=$volume phase=$phase code=$code")
    }

    /**
     * Does nothing unless an engine is set and getRoomView confirms the room still owns its
     * canvas; a throw from the engine also skips both log lines.
     */
    fun bindRemoteVideo(room: FeedState, uid: Int) {
        val engine = engine ?: return
        val canvas = getRoomView(room) ?: return
        val roomId = room.roomId
        try {
            engine.setupRemoteVideoEx(VideoCanvas(canvas, Constants.RENDER_MODE_HIDDEN, uid), room.connection)
            logger("RTC_CANVAS_BIND path=ex room=$roomId active=${activeRoomId ?: ""} uidMatch=${if (uid == room.hostUid) 1 else 0} view=${System.identityHashCode(canvas)} hard=0")
            debugLogger("ex.bindVideo", "uid=$uid room=$roomId")
        } catch (_: Throwable) {}
    }

    /**
     * Unlike bindRemoteVideo, it first detaches the uid with a null-view canvas and then binds the
     * view again; a failure of the detach does not stop the bind.
     */
    fun hardBindVideo(room: FeedState, uid: Int) {
        val engine = engine ?: return
        val canvas = getRoomView(room) ?: return
        val roomId = room.roomId
        val connection = room.connection
        try { engine.setupRemoteVideoEx(VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, uid), connection) } catch (_: Throwable) {}
        try {
            engine.setupRemoteVideoEx(VideoCanvas(canvas, Constants.RENDER_MODE_HIDDEN, uid), connection)
            logger("RTC_CANVAS_BIND path=ex room=$roomId active=${activeRoomId ?: ""} uidMatch=${if (uid == room.hostUid) 1 else 0} view=${System.identityHashCode(canvas)} hard=1")
            debugLogger("ex.hardBindVideo", "uid=$uid room=$roomId")
        } catch (_: Throwable) {}
    }

    fun claimCanvas(engine: RtcEngineEx, room: FeedState, canvas: TextureView): Boolean {
        val previousRoomId = canvasRoomIds[canvas]
        val roomId = room.roomId
        val recycled = previousRoomId != null && previousRoomId != roomId
        val canvasByRoom = canvasBindings.primary as IdentityHashMap<Any?, Any?>
        val currentCanvas = canvasByRoom[room]
        val roomByCanvas = canvasBindings.secondary as IdentityHashMap<Any?, Any?>
        var displaced: Any? = null
        // Skips the map edits when both directions already pair this room with this canvas.
        if (!(currentCanvas === canvas && roomByCanvas[canvas] === room)) {
            // The old canvas is unlinked only if its reverse entry still points at this room, so a
            // canvas another room owns now is left alone.
            if (currentCanvas != null && roomByCanvas[currentCanvas] === room) {
                roomByCanvas.remove(currentCanvas)
            }
            // put returns the room that held this canvas before, if any, and that room then loses
            // its forward entry.
            displaced = roomByCanvas.put(canvas, room)
            if (displaced != null && displaced !== room) {
                canvasByRoom.remove(displaced)
            }
            canvasByRoom[room] = canvas
        }
        // For example, room A holds view V1 and claims view V2, which room B holds. B is
        // displaced, while A's changed is true, so its generation increments and its firstFrame
        // resets.
        val changed = currentCanvas !== canvas
        val displacedRoom = displaced as FeedState?
        if (displacedRoom != null && displacedRoom !== room) {
            // With its generation bumped, its flags cleared and textureView nulled, getRoomView
            // returns null for the displaced room. Its engine canvas is detached only if its
            // remoteUid is valid.
            displacedRoom.generation++
            displacedRoom.firstFrame = false
            displacedRoom.recycled = false
            displacedRoom.textureView = null
            if (SdkHelpers.isValidUid(displacedRoom.remoteUid)) {
                try {
                    engine.setupRemoteVideoEx(VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, displacedRoom.remoteUid), displacedRoom.connection)
                } catch (_: Throwable) {}
            }
            logger("RTC_CANVAS_RELEASE room=${displacedRoom.roomId} canvas=${System.identityHashCode(canvas)} reason=reassigned_to_$roomId")
        }
        if (changed) {
            room.generation++
            room.firstFrame = false
            // recycled is true only when canvasRoomIds last recorded a different room id for this
            // view; onFrameReady passes it to RevealGate.
            room.recycled = recycled
        }
        room.textureView = canvas
        canvasRoomIds[canvas] = roomId
        // The claim is logged when the canvas changed or when put returned any previous holder,
        // including this same room.
        if (changed || displaced != null) {
            logger("RTC_CANVAS_CLAIM room=$roomId canvas=${System.identityHashCode(canvas)} changed=${if (changed) 1 else 0}")
        }
        return changed
    }

    /**
     * The steps run in this order: resubscribe audio, unmute the uid at volume 100, then lift the
     * mute-all. The unmutes run even if the subscription update failed; audioSubscribed then stays
     * false, so a later call tries again.
     */
    fun unmuteAudioAfterVideo(room: FeedState) {
        val shouldUnmute = activeRoomId == room.roomId
        if (!shouldUnmute) {
            return
        }
        if (!audioAfterVideoEnabled || !room.firstFrame || getRoomView(room) == null) {
            return
        }
        if (room.audioSubscribed) {
            return
        }
        val engine = engine ?: return
        updateSubscription(engine, room, subscribeAudio = true, phase = "audio_after_video")
        if (SdkHelpers.isValidUid(room.remoteUid)) {
            try { engine.muteRemoteAudioStreamEx(room.remoteUid, false, room.connection) } catch (_: Throwable) {}
            setUserVolume(engine, room, 100, "audio_after_video")
        }
        try { engine.muteAllRemoteAudioStreamsEx(false, room.connection) } catch (_: Throwable) {}
        logger("RTC_AUDIO_AFTER_VIDEO room=${room.roomId} uid=${room.remoteUid}")
        logger("RTC_AUDIO_READY room=${room.roomId} uid=${room.remoteUid} via=audio_after_video")
    }

    internal fun isRoomJoined(roomId: String): Boolean {
        return rooms[roomId]?.state == FeedStatus.JOINED
    }

    /**
     * All five must hold: the room is joined, a first frame was seen, video is subscribed, the
     * view is still owned, and remoteUid passes isValidUid.
     */
    internal fun isRoomRenderable(roomId: String): Boolean {
        val room = rooms[roomId] ?: return false
        return room.state == FeedStatus.JOINED && room.firstFrame && room.videoSubscribed && getRoomView(room) != null && SdkHelpers.isValidUid(room.remoteUid)
    }

    internal fun leaveAllRooms(engine: RtcEngineEx) {
        rooms.keys.toList().forEach { leaveRoom(engine, it, "leave_all") }
        activeRoomId = null
    }

    /**
     * The room leaves the map before any engine call, so getRoomView and the lookups treat it as
     * gone at once. Engine failures are swallowed.
     */
    internal fun leaveRoom(engine: RtcEngineEx, roomId: String, reason: String) {
        val room = rooms.remove(roomId) ?: return
        room.state = FeedStatus.LEAVING
        // The reverse link is dropped only if the canvas still points at this room.
        val canvas = (canvasBindings.primary as IdentityHashMap<Any?, Any?>).remove(room)
        if (canvas != null) {
            val roomByCanvas = canvasBindings.secondary as IdentityHashMap<Any?, Any?>
            if (roomByCanvas[canvas] === room) {
                roomByCanvas.remove(canvas)
            }
        }
        // This is the same reset a displaced room gets in claimCanvas.
        room.generation++
        room.firstFrame = false
        room.recycled = false
        room.textureView = null
        if (activeRoomId == roomId) {
            activeRoomId = null
        }
        debugLogger("ex.leave", "room=$roomId reason=$reason")
        try {
            if (SdkHelpers.isValidUid(room.remoteUid)) {
                engine.setupRemoteVideoEx(VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, room.remoteUid), room.connection)
            }
            engine.leaveChannelEx(room.connection)
        } catch (_: Throwable) {}
    }

    /**
     * Every room except the active one is hard-muted, then resubscribed with video only; with no
     * active room, all rooms are muted.
     */
    internal fun muteWarmRooms(engine: RtcEngineEx) {
        val active = activeRoomId
        rooms.forEach { (roomId, room) ->
            if (active != null && roomId == active) return@forEach
            hardMuteAudio(engine, room, "mute_warm")
            updateSubscription(engine, room, subscribeAudio = false, phase = "mute_warm")
        }
    }

    /**
     * Returns false and changes nothing unless the room is joined, still owns its view, passes
     * RevealGate for its recycled flag, and has some valid uid. firstFrameCallback fires only on
     * the first success after firstFrame was last reset.
     */
    internal fun onFrameReady(uid: Int, roomId: String, phase: String): Boolean {
        val room = rooms[roomId] ?: return false
        if (room.state != FeedStatus.JOINED || getRoomView(room) == null) {
            return false
        }
        if (!RevealGate.allows(FrameSource.SYNTHESIZED, room.recycled)) {
            logger("RTC_FRAME_REVEAL_BLOCK room=$roomId via=$phase reason=recycled_canvas")
            return false
        }
        // Uid preference: the callback uid, then the stored remoteUid, then hostUid, each only if
        // SdkHelpers.isValidUid accepts it.
        val revealUid = when {
            SdkHelpers.isValidUid(uid) -> uid
            SdkHelpers.isValidUid(room.remoteUid) -> room.remoteUid
            SdkHelpers.isValidUid(room.hostUid) -> room.hostUid
            else -> return false
        }
        // The chosen uid is stored, so later binds and mutes use it.
        room.remoteUid = revealUid
        val wasFirstFrame = room.firstFrame
        room.firstFrame = true
        bindRemoteVideo(room, revealUid)
        if (activeRoomId == roomId) {
            unmuteAudioAfterVideo(room)
        }
        if (!wasFirstFrame) {
            logger("RTC_DUAL_FIRST_FRAME room=$roomId uid=$revealUid via=$phase")
            firstFrameCallback?.invoke(roomId, revealUid)
        }
        return true
    }

    /**
     * Returns false when the room is not joined or neither remoteUid nor hostUid is valid.
     * Otherwise it resubscribes video when needed, keeping the current audio flag, then unmutes
     * and hard-binds the chosen uid.
     */
    internal fun nudgeVideo(engine: RtcEngineEx, roomId: String): Boolean {
        val room = rooms[roomId] ?: return false
        if (room.state != FeedStatus.JOINED) {
            return false
        }
        this.engine = engine
        if (!room.videoSubscribed) {
            updateSubscription(engine, room, room.audioSubscribed, "nudge_video")
        }
        val uid = when {
            SdkHelpers.isValidUid(room.remoteUid) -> room.remoteUid
            SdkHelpers.isValidUid(room.hostUid) -> room.hostUid
            else -> 0
        }
        if (!SdkHelpers.isValidUid(uid)) {
            return false
        }
        room.remoteUid = uid
        try { engine.muteRemoteVideoStreamEx(uid, false, room.connection) } catch (_: Throwable) {}
        hardBindVideo(room, uid)
        logger("RTC_NUDGE_VIDEO room=$roomId uid=$uid frame=${if (room.firstFrame) 1 else 0}")
        return true
    }

    /**
     * A room object that was replaced in rooms, displaced from its canvas, or whose textureView
     * points elsewhere gets null.
     */
    fun getRoomView(room: FeedState): TextureView? {
        if (rooms[room.roomId] !== room) {
            return null
        }
        val bound = (canvasBindings.primary as IdentityHashMap<Any?, Any?>)[room]
        val view = (if (bound == null || (canvasBindings.secondary as IdentityHashMap<Any?, Any?>)[bound] !== room) null else bound) as TextureView?
        if (view == null) {
            return null
        }
        return if (room.textureView === view) view else null
    }

    fun rebindCanvas(roomId: String, texture: TextureView, force: Boolean): Boolean {
        val room = rooms[roomId] ?: return false
        val engine = engine ?: return false
        // The room is moved to the end of the order even when a later check returns false.
        touchRoom(roomId)
        val sameCanvas = getRoomView(room) === texture
        // Canvas ownership is updated even when the method then returns false for a remoteUid that
        // SdkHelpers.isValidUid rejects.
        val changed = claimCanvas(engine, room, texture)
        if (!SdkHelpers.isValidUid(room.remoteUid)) {
            return false
        }
        // For example, with force=false, the same view and firstFrame=true, it returns true
        // without touching the engine; force=true always rebinds.
        if (!force && sameCanvas && room.firstFrame) {
            logger("RTC_REBIND skip_same_canvas room=$roomId")
            return true
        }
        try {
            this.engine?.muteRemoteVideoStreamEx(room.remoteUid, false, room.connection)
        } catch (_: Throwable) {}
        hardBindVideo(room, room.remoteUid)
        // Only when the canvas object changed is a CanvasRebindTask posted 48 ms later, carrying
        // the generation, view and uid captured now.
        if (changed) {
            val uid = room.remoteUid
            val generation = room.generation
            val view = getRoomView(room)
            if (view != null) {
                handler.postDelayed(CanvasRebindTask(this, room, generation, view, uid), 48L)
            }
        }
        if (force) {
            logger("RTC_REBIND force room=$roomId uid=${room.remoteUid} same=${if (sameCanvas) 1 else 0}")
        }
        return true
    }

    fun getRemoteUid(roomId: String): Int {
        // 0 for an unknown room.
        return rooms[roomId]?.remoteUid ?: 0
    }

    fun getRoomSnapshot(roomId: String): SlotSnapshot? {
        val room = rooms[roomId] ?: return null
        val hostUid = room.hostUid
        val remoteUid = room.remoteUid
        // The view is null whenever the ownership checks in getRoomView fail, even for a joined
        // room.
        val view = getRoomView(room)
        val firstFrame = room.firstFrame
        val joined = room.state == FeedStatus.JOINED
        return SlotSnapshot(room.roomId, room.channelName, hostUid, remoteUid, view, room.connection, firstFrame, joined, room.localUid)
    }

    // Moves the room to the end of the insertion order
    fun touchRoom(roomId: String) {
        val room = rooms.remove(roomId) ?: return
        rooms[roomId] = room
    }

    /** Forgets canvases still named after rooms that were left. */
    fun cleanup(engine: RtcEngineEx) {
        this.engine = engine
        // retainAll on the values view removes the map entries whose room id is no longer a key in
        // rooms.
        canvasRoomIds.values.retainAll(rooms.keys)
    }

    /** One line per room: id, state, uid, frame. */
    fun warmSummary(): String =
        rooms.values.joinToString(",", "[", "]") { "${it.roomId}:${it.state}:${it.remoteUid}:${if (it.firstFrame) 1 else 0}" }

    fun inactiveRoomIds(): ArrayList<String> {
        // Includes every room when activeRoomId is null.
        return rooms.keys.filterTo(ArrayList()) { it != activeRoomId }
    }
}
