/*
 * Routes named actions from the web bridge to native live-room, gift, RTC, clipboard, URL, upload
 * and metrics services held by SdkRuntime, and answers each through a BridgeCallback with a code,
 * a message and an optional JSON payload. dispatchAction reads the action's fields from the
 * payload, checks the required ones, and either replies at once or passes the callback to a task
 * that replies later. Network-bound work (session, HTTP, upload, IM join) is launched on
 * Dispatchers.IO in SdkRuntime.mainScope. UI and RTC changes are posted to the main looper or
 * rtc.runOnMain. The companion holds process-wide state (dismissed viewer ids, upload purposes)
 * and exitToFeed, which two actions share.
 */
package app.bridge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.domain.DomainCallback
import app.entry.EntryResultLambda
import app.gift.GiftPlayTask
import app.gift.GiftTask
import app.gift.PlayTrigger
import app.gift.SwitchTask
import app.live.fallback.BridgeCallback
import app.live.fallback.PlayResultCallback
import app.live.resources.VersionInfo
import app.logging.LiveLog
import app.rtc.VideoMaskSource
import com.zb.live.sdk.feed.FeedAcceptTrace
import com.zb.live.sdk.feed.FeedNavBridge
import com.zb.live.sdk.feed.FeedNavContext
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Bridge action 分发。
 */
class BridgeDispatcher {

    /**
     * Runs on the caller's thread. Branches that validate input return early with an error code
     * before they change any state. Many branches reply "success" right after posting or launching
     * work, so success means the work was scheduled, not that it finished. Branches such as
     * auth_getSession, http_request, media_upload, user_pickImage and gift_play send no reply here
     * and leave it to the object that receives the callback.
     */
    fun dispatchAction(
        action: String,
        `object`: JSONObject,
        versionInfo: VersionInfo,
        callback: BridgeCallback
    ) {
        when (action) {
            "pay_openH5" -> {
                // ifBlank treats a whitespace-only `url` as blank, so `pay_url` is used in that
                // case. trim then strips padding from whichever value was chosen.
                val target = `object`.optString("url").ifBlank { `object`.optString("pay_url") }
                val url = target.trim()
                if (url.isBlank()) {
                    callback.invoke(400, "url required", null)
                    return
                }
                // The switch is posted to the main looper, so it runs on the UI thread after this
                // call returns. The callback travels with the task, and no reply is sent from this
                // branch.
                Handler(Looper.getMainLooper()).post(SwitchTask(this, url, callback, 18))
            }
            "live_setAccessBlocked" -> {
                val blocked = `object`.optBoolean("blocked", false)
                // `roomId` is preferred and `room_id` is the fallback. If both are missing, an
                // empty string is passed on.
                val roomId = `object`.optString("roomId").ifBlank { `object`.optString("room_id") }
                SdkRuntime.rtc.runOnMain {
                    // The mask is set under the APP_ACCESS source. live_setVideoMasked uses
                    // TICKET, so each action drives its own mask source.
                    SdkRuntime.rtc.setVideoMasked(VideoMaskSource.APP_ACCESS, blocked, roomId)
                }
                SdkRuntime.rtc.runFeedUpdate(roomId, blocked)
                // Room access is the inverse of `blocked`: blocked=true calls
                // setRoomLiveAccess(roomId, false). The call is skipped when no coordinator is
                // set.
                SdkRuntime.roomCoordinator?.setRoomLiveAccess(roomId, !blocked)
                // The reply is sent before the main-thread mask task runs, and it echoes the
                // parsed `blocked` value.
                callback.invoke(0, "success", JSONObject().put("blocked", blocked))
            }
            "live_setTicketAudioMuted" -> {
                val muted = `object`.optBoolean("muted", false)
                val roomId = `object`.optString("roomId").ifBlank { `object`.optString("room_id") }
                SdkRuntime.rtc.runOnMain {
                    // Muting every remote audio stream is done on the main thread. The reply below
                    // goes out before this task runs.
                    SdkRuntime.rtc.muteAllRemoteAudio(muted, roomId)
                }
                callback.invoke(0, "success", null)
            }
            "user_pickImage" -> {
                val system = SdkRuntime.system
                // pickCallback wraps the bridge callback. The picker receives it, so the bridge
                // answer comes from DomainCallback once a pick completes.
                val pickCallback = DomainCallback(1, callback, this)
                val picker = system.imagePicker
                if (picker == null) {
                    Log.w("SystemCapability", "pickImage — no picker wired")
                    // With no picker wired, pickCallback is invoked with two nulls, the same
                    // callback the picker would receive. The empty result therefore goes through
                    // DomainCallback rather than being answered directly.
                    pickCallback.invoke(null, null)
                    return
                }
                picker.invoke(pickCallback)
            }
            "app_close" -> {
                SdkRuntime.closeLive()
                callback.invoke(0, "success", null)
            }
            "auth_getSession" -> {
                SdkRuntime.mainScope.launch(Dispatchers.IO) {
                    // The session request runs off the main thread. AuthRequest is handed the
                    // callback and sends the reply itself.
                    AuthRequest(callback).execute()
                }
            }
            "http_request" -> {
                SdkRuntime.mainScope.launch(Dispatchers.IO) {
                    // The coroutine's scope is passed to ApiCallLambda as its argument. The lambda
                    // also gets the payload and versionInfo and replies through the callback.
                    ApiCallLambda(this@BridgeDispatcher, versionInfo, `object`, callback).invoke(this)
                }
            }
            "media_upload" -> {
                val path = `object`.optString("path").ifBlank { `object`.optString("localPath") }
                val purposeRaw = `object`.optString("purpose", "chat")
                // purpose defaults to "chat" when the key is absent, and it is normalized before
                // the whitelist check. For example, " Room_Cover " becomes "room_cover" and is
                // accepted, while "video" is rejected.
                val purpose = purposeRaw.trim().lowercase()
                // The path check comes before the purpose check, so a payload with neither field
                // reports "path required".
                if (path.isBlank()) {
                    callback.invoke(400, "path required", null)
                    return
                }
                if (purpose !in allowedUploadPurposes) {
                    callback.invoke(400, "unsupported upload purpose", null)
                    return
                }
                SdkRuntime.mainScope.launch(Dispatchers.IO) {
                    // The upload runs on IO with the normalized purpose. MediaUploader sends the
                    // reply.
                    MediaUploader(path, callback, purpose, versionInfo)
                        .execute()
                }
            }
            "system_copyText" -> {
                val text = `object`.optString("text")
                if (text.isBlank()) {
                    callback.invoke(400, "text required", null)
                    return
                }
                // Length counts UTF-16 chars. 4096 passes and 4097 is rejected with 400.
                if (text.length > 4096) {
                    callback.invoke(400, "text too long", null)
                    return
                }
                // The label defaults to "text" when the key is absent and is cut to its first 64
                // chars.
                val label = `object`.optString("label", "text").take(64)
                val system = SdkRuntime.system
                var ok = false
                if (!text.isBlank()) {
                    try {
                        // "clipboard" is the value of Context.CLIPBOARD_SERVICE. The safe cast
                        // yields null if the service is not a ClipboardManager, which leaves ok
                        // false and leads to a 500 reply.
                        val manager = system.context.getSystemService("clipboard") as? ClipboardManager
                        if (manager != null) {
                            // A blank label, such as an explicit "", is replaced by "text" for the
                            // clip description.
                            manager.setPrimaryClip(ClipData.newPlainText(if (!label.isBlank()) label else "text", text))
                            ok = true
                        }
                    } catch (e: Throwable) {
                        // Any Throwable from the clipboard call is logged and swallowed, so the
                        // bridge gets "copy failed" instead of an exception.
                        Log.w("SystemCapability", "copyText failed", e)
                    }
                }
                if (ok) callback.invoke(0, "success", null)
                else callback.invoke(500, "copy failed", null)
            }
            "live_joinRoom" -> {
                // A join is skipped only when the coordinator's snapshot is in ROOM mode and the
                // RTC engine is ready. A FEED snapshot, a missing coordinator or an engine that is
                // not ready all lead to a fresh join.
                val existing = if (SdkRuntime.roomCoordinator != null) SdkRuntime.roomCoordinator?.snapshot() else null
                if (existing != null && existing.mode?.name == "ROOM" && SdkRuntime.rtc.engineReady) {
                    LiveLog.info("BridgeDispatcher", "live_joinRoom skipped — already in room ${existing.roomId}")
                    callback.invoke(0, "already_in_room", JSONObject()
                        .put("roomId", existing.roomId)
                        .put("rtcUpgradedInPlace", existing.rtcUpgradedInPlace))
                } else {
                    val roomId = `object`.optString("roomId")
                    val channel = `object`.optString("channel")
                    val token = `object`.optString("token")
                    val rawUid = `object`.optInt("uid", 0)
                    // A positive payload uid wins. Otherwise the stored userId is parsed, and 0 is
                    // used if that fails. For example, uid 0 with userId "123" gives 123, and
                    // userId "abc" gives 0.
                    val effectiveUid = if (rawUid > 0) rawUid else SdkRuntime.tokenStore.userId.toIntOrNull() ?: 0
                    // Only values inside 0..Int.MAX_VALUE are accepted as a host uid.
                    fun uidInRange(value: Long): Int = if (value in 0L until 2147483648L) value.toInt() else 0
                    // hostUid may arrive as a number or a string. An Int is used as is. Long and
                    // other Numbers are truncated to Long and range-checked. Strings are parsed,
                    // so "42" gives 42 and "5000000000" gives 0. A missing key or JSON null gives
                    // 0.
                    val hostUid = when (val raw = if (`object`.has("hostUid") && !`object`.isNull("hostUid")) `object`.opt("hostUid") else null) {
                        is Int -> raw
                        is Long -> uidInRange(raw)
                        is Number -> uidInRange(raw.toLong())
                        is String -> raw.toLongOrNull()?.let { uidInRange(it) } ?: 0
                        else -> 0
                    }
                    // The app id is checked before channel and token. A payload missing both
                    // reports 500, not 400.
                    val appId = SdkRuntime.tokenStore.agoraAppId
                    if (appId.isBlank()) {
                        callback.invoke(500, "agora appId missing — login first", null)
                    } else if (token.isBlank() || channel.isBlank()) {
                        callback.invoke(400, "channel/token required", null)
                    } else {
                        // Only the app id's length and whether a token is present are logged,
                        // never their values.
                        LiveLog.info("BridgeDispatcher", "live_joinRoom roomId=$roomId channel=$channel rawUid=$rawUid uid=$effectiveUid appIdLen=${appId.length} tokenPresent=${!token.isBlank()}")
                        // IM credentials accept several key spellings; the first non-blank one wins.
                        val imToken = `object`.optString("imToken").ifBlank { `object`.optString("im_token") }
                        val imAppKey = `object`.optString("imAppKey")
                            .ifBlank { `object`.optString("im_app_key") }
                            .ifBlank { `object`.optString("appkey") }
                            .ifBlank { `object`.optString("app_key") }
                        val imUserId = `object`.optString("imUserId")
                            .ifBlank { `object`.optString("im_user_id") }
                            .ifBlank { `object`.optString("userId") }
                            .ifBlank { `object`.optString("user_id") }
                        // The IM channel falls back to the room id when neither channel key is
                        // given.
                        val imChannel = `object`.optString("imChannel")
                            .ifBlank { `object`.optString("im_channel") }
                            .ifBlank { roomId }

                        // The room ticket is created before the RTC join is scheduled. The same
                        // ticket is passed to joinRoom, which runs on IO.
                        val ticket = SdkRuntime.createRoomTicket(roomId)
                        // The RTC join is scheduled on the calling thread, and the IM join is
                        // launched afterwards. The success reply below is sent before either
                        // finishes.
                        SdkRuntime.rtc.scheduleJoin(effectiveUid, hostUid, roomId, channel, token, appId)

                        SdkRuntime.mainScope.launch(Dispatchers.IO) {
                            this@BridgeDispatcher.joinRoom(
                                ticket = ticket,
                                imAppKey = imAppKey,
                                imUserId = imUserId,
                                imToken = imToken,
                                params = `object`,
                                imChannel = imChannel,
                                roomId = roomId
                            )
                        }
                        // The reply carries the payload roomId, which may be empty because roomId
                        // is not validated.
                        callback.invoke(0, "success", JSONObject().put("roomId", roomId))
                    }
                }
            }
            "live_firstRechargePromptDismissal" -> {
                // Without a viewerId, no state is read or changed.
                val viewerId = `object`.optString("viewerId")
                if (viewerId.isBlank()) {
                    callback.invoke(400, "viewerId required", null)
                    return
                }
                // `dismiss: true` records the viewer as dismissed; the reply always carries the current state.
                if (`object`.optBoolean("dismiss", false)) {
                    // The set is a concurrent key set in the companion, so dismissals are shared
                    // by every dispatcher instance. Adding the same id twice has no further
                    // effect.
                    dismissedViewerIds.add(viewerId)
                }
                // A call with dismiss=false only queries. It replies false until some call with
                // dismiss=true has added the same viewerId.
                callback.invoke(0, "ok", JSONObject().put("dismissed", dismissedViewerIds.contains(viewerId)))
            }
            "gift_preload" -> {
                // Web URLs come in as a flat array under "urls".
                val urls = ArrayList<String>()
                // A missing or non-array "urls" leaves the list empty.
                val arr = `object`.optJSONArray("urls")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val u = arr.optString(i, "").trim()
                        // Entries that are blank after trimming are dropped. ["a", " ", ""] yields
                        // one URL, and the reply's count is 1.
                        if (u.isNotEmpty()) urls += u
                    }
                }
                val priorityName = `object`.optString("priority").lowercase()
                // Matching is case-insensitive because of lowercase above. Any value other than
                // "event" or "visible", including a missing key, maps to BACKGROUND.
                val priority = when (priorityName) {
                    "event" -> PlayTrigger.EVENT
                    "visible" -> PlayTrigger.VISIBLE
                    else -> PlayTrigger.BACKGROUND
                }
                val gift = SdkRuntime.gift
                if (urls.isNotEmpty()) {
                    // Nothing is posted for an empty list, but the reply is still success with
                    // count 0.
                    gift.mainHandler.post(SwitchTask(urls, gift, priority, 0))
                }
                callback.invoke(0, "success", JSONObject().put("count", urls.size))
            }
            "gift_play" -> {
                val url = `object`.optString("url").trim()
                val rawCount = `object`.optInt("count", 1)
                // A missing count gives 1, and values below 1 are raised to 1.
                val count = if (rawCount < 1) 1 else rawCount
                // snake_case 优先, camelCase 兜底.
                val fullScreen = if (`object`.has("full_screen")) {
                    // Because has() is checked, an explicit full_screen:false wins over
                    // fullScreen:true. Both keys default to true.
                    `object`.optBoolean("full_screen", true)
                } else {
                    `object`.optBoolean("fullScreen", true)
                }
                val gift = SdkRuntime.gift
                // waitCb receives count, which is floored at 1 but not capped. The task below
                // receives playCount.
                val waitCb = PlayResultCallback(callback, count)
                if (url.isBlank()) {
                    // A blank url is answered through waitCb(false), and no play task is posted.
                    waitCb(false)
                    return
                }
                // The play count is limited to 1..520, so a count of 1000 plays 520 times.
                val playCount = count.coerceIn(1, 520)
                // The gift epoch is read now and given to the task, so the task carries the
                // generation that was current when the request arrived.
                val generation = gift.epoch
                gift.mainHandler.post(GiftPlayTask(generation, gift, url, waitCb, playCount, fullScreen))
            }
            "gift_stop" -> {
                val gift = SdkRuntime.gift
                // The stop task is posted to the gift handler. The success reply is sent before it
                // runs.
                gift.mainHandler.post(GiftTask(gift, 2))
                callback.invoke(0, "success", null)
            }
            "live_leaveRoom" -> {
                // This action and live_exitToFeed share exitToFeed with the same defaults:
                // keepPlayback true and roomClosed false.
                exitToFeed(
                    `object`.optBoolean("keepPlayback", true),
                    `object`.optBoolean("roomClosed", false),
                    callback
                )
            }
            "live_exitToFeed" -> {
                exitToFeed(
                    `object`.optBoolean("keepPlayback", true),
                    `object`.optBoolean("roomClosed", false),
                    callback
                )
            }
            "live_previewStop" -> {
                val coordinator = SdkRuntime.roomCoordinator
                // When a room coordinator exists, the stop request is answered with
                // "ignored_native_feed" and changes nothing.
                if (coordinator != null) {
                    callback.invoke(0, "ignored_native_feed", null)
                } else {
                    val rtc = SdkRuntime.rtc
                    // rtc.enabled is read before the texture is cleared and the join generation is
                    // advanced. The feed page therefore opens with animation only if RTC was off
                    // beforehand.
                    val wasEnabled = rtc.enabled
                    rtc.sharedTexture = null
                    rtc.nextJoinGen()
                    rtc.runOnMain {
                        SdkRuntime.containerRef?.get()?.openFeedPage(animate = !wasEnabled)
                    }
                    callback.invoke(0, "success", null)
                }
            }
            "live_roomEntryPainted", "live_prepareRoomEntry", "live_cancelRoomEntry" -> {
                val entryId = `object`.optString("entryId")
                val guard = SdkRuntime.roomEntryGuard
                // A missing entryId or no installed guard gives -1 "room_entry_unavailable" for
                // any of the three phases.
                if (entryId.isBlank() || guard == null) {
                    callback.invoke(-1, "room_entry_unavailable", null)
                } else {
                    // The three actions share one guard and differ only in the phase string passed
                    // to it.
                    val phase = when (action) {
                        "live_prepareRoomEntry" -> "prepare"
                        "live_roomEntryPainted" -> "painted"
                        else -> "cancel"
                    }
                    guard(phase, entryId, ResultCallback(callback, 0))
                }
            }
            "live_setEntitlementLoading" -> {
                val coordinator = SdkRuntime.roomCoordinator
                if (coordinator != null) {
                    // This call is skipped when no coordinator is set, and the reply is still
                    // success. loading defaults to false.
                    coordinator.setEntitlementLoading(
                        `object`.optString("roomId"),
                        `object`.optString("requestId"),
                        `object`.optBoolean("loading")
                    )
                }
                callback.invoke(0, "success", null)
            }
            "live_setVideoMasked" -> {
                val masked = `object`.optBoolean("masked", false)
                val roomId = `object`.optString("roomId").ifBlank { `object`.optString("room_id") }
                val id = SdkRuntime.rtc
                id.runOnMain {
                    // This mask uses the TICKET source, separate from the APP_ACCESS source set by
                    // live_setAccessBlocked.
                    id.setVideoMasked(VideoMaskSource.TICKET, masked, roomId)
                }
                callback.invoke(0, "success", null)
            }
            "live_feed_refresh" -> {
                // The hook is optional. The reply is success whether or not a listener is set.
                SdkRuntime.onFeedRefresh?.invoke()
                callback.invoke(0, "success", null)
            }
            "live_requestHostTabSwitch" -> {
                val direction = `object`.optString("direction")
                // The comparison is exact and case-sensitive, so "Next" or an empty direction gets
                // 400.
                if (direction != "previous" && direction != "next") {
                    callback.invoke(400, "invalid host tab direction", null)
                    return
                }
                SdkRuntime.onHostTabSwitch?.invoke(direction)
                callback.invoke(0, "success", null)
            }

            "live_applyFeedPool" -> {
                val coordinator = SdkRuntime.roomCoordinator
                if (coordinator == null) {
                    callback.invoke(400, "native feed coordinator missing", null)
                    return
                }
                // startRoomId is preferred, with roomId as the fallback.
                val startRoomId = `object`.optString("startRoomId").ifBlank { `object`.optString("roomId") }
                // An unknown or missing feedContext falls back to RECOMMEND, so this action always
                // has a context.
                val context = FeedNavContext.fromBridge(`object`.optString("feedContext"))
                    ?: FeedNavContext.RECOMMEND
                val roomsArr = `object`.optJSONArray("rooms")
                // Both a start room and a non-empty raw array are required before parsing.
                if (startRoomId.isBlank() || roomsArr == null || roomsArr.length() == 0) {
                    callback.invoke(400, "startRoomId and rooms required", null)
                    return
                }
                val rooms = FeedNavBridge.parseRooms(roomsArr)
                // The parsed list is checked separately, which covers arrays whose entries yield
                // no rooms.
                if (rooms.isEmpty()) {
                    callback.invoke(400, "rooms empty", null)
                    return
                }
                val page = `object`.optInt("page", 1)
                val hasMore = `object`.optBoolean("hasMore", false)
                LiveLog.info("BridgeDispatcher", "live_applyFeedPool context=$context roomId=$startRoomId rooms=${rooms.size} page=$page hasMore=$hasMore")
                coordinator.applyFeedPool(startRoomId, context, rooms, page, hasMore)
                // The reply reports the resolved context, so the caller sees the RECOMMEND
                // fallback when it applied.
                callback.invoke(0, "success", JSONObject().put("roomId", startRoomId).put("feedContext", context.bridgeName()))
            }
            "live_seamlessEnter" -> {
                val coordinator = SdkRuntime.roomCoordinator
                if (coordinator == null) {
                    callback.invoke(400, "native feed coordinator missing", null)
                    return
                }
                val roomId = `object`.optString("roomId")
                // Unlike live_applyFeedPool, there is no default here: an unknown context stays
                // null.
                val context = FeedNavContext.fromBridge(`object`.optString("feedContext"))
                val roomsArr = `object`.optJSONArray("rooms")
                // Rooms are parsed only when both the array and a known context are present.
                // Otherwise null is passed and the coordinator decides from its own pool.
                val rooms = if (roomsArr == null || context == null) null else FeedNavBridge.parseRooms(roomsArr)
                val page = `object`.optInt("page", 1)
                val hasMore = `object`.optBoolean("hasMore", false)
                val preferCurrentPool = `object`.optBoolean("preferCurrentPool", false)
                val maxLookupPages = `object`.optInt("maxLookupPages", 0)
                // The trace labels a blank roomId as "current_feed".
                FeedAcceptTrace.enterRoom("seamless", roomId.ifBlank { "current_feed" })
                LiveLog.info(
                    "BridgeDispatcher",
                    "live_seamlessEnter roomId=$roomId feedContext=$context rooms=${rooms?.size} page=$page hasMore=$hasMore preferCurrentPool=$preferCurrentPool maxLookupPages=$maxLookupPages"
                )

                // The local function captures every parsed value, so it can run now or later
                // through the guard with the same arguments.
                fun startSeamlessRoom() {
                    coordinator.seamlessEnterRoom(
                        roomId = roomId,
                        context = context,
                        rooms = rooms,
                        page = page,
                        hasMore = hasMore,
                        preferCurrentPool = preferCurrentPool,
                        maxLookupPages = maxLookupPages,
                        callback = callback
                    )
                }

                val entryId = `object`.optString("entryId")
                // Without an entryId the room is entered at once and the guard is not consulted.
                if (entryId.isBlank()) {
                    startSeamlessRoom()
                } else {
                    val guard = SdkRuntime.roomEntryGuard
                    if (guard == null) {
                        // An entryId given with no guard installed is answered as cancelled, and
                        // the room is not entered.
                        callback.invoke(-1, "room_entry_cancelled", null)
                    } else {
                        // The start function is handed to EntryResultLambda instead of being
                        // called here, so entering waits on the guard's answer for the "submit"
                        // phase.
                        guard("submit", entryId, EntryResultLambda(1, ::startSeamlessRoom, callback))
                    }
                }
            }
            "live_openUrl" -> {
                val system = SdkRuntime.system
                val url = `object`.optString("url").trim()
                val opened: Boolean
                if (!url.isBlank()) {
                    val lower = url.lowercase()
                    if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                        Log.w("SystemCapability", "openExternalUrl rejected scheme url=$url")
                        opened = false
                    } else {
                        opened = try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            // NEW_TASK is needed to start an activity from a context that is not
                            // an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            system.context.startActivity(intent)
                            Log.i("SystemCapability", "openExternalUrl url=$url")
                            true
                        } catch (e: Throwable) {
                            Log.w("SystemCapability", "openExternalUrl failed url=$url", e)
                            false
                        }
                    }
                } else {
                    opened = false
                }
                if (opened) {
                    callback.invoke(0, "success", null)
                } else {
                    callback.invoke(-1, "open_url_failed", null)
                }
            }
            "live_restoreRecommendFeed" -> {
                val coordinator = SdkRuntime.roomCoordinator
                if (coordinator == null) {
                    callback.invoke(400, "native feed coordinator missing", null)
                    return
                }
                coordinator.restoreRecommendFeed()
                callback.invoke(0, "success", null)
            }
            "live_switchRoom" -> {
                val coordinator = SdkRuntime.roomCoordinator
                if (coordinator == null) {
                    callback.invoke(400, "native feed coordinator missing", null)
                    return
                }
                // A missing delta defaults to 0 and is rejected, so callers must send a non-zero
                // step.
                val delta = `object`.optInt("delta", 0)
                if (delta == 0) {
                    callback.invoke(400, "delta required", null)
                    return
                }
                coordinator.switchByDelta(delta)
                // The reply code is "accepted" and echoes the delta. It is sent right after
                // switchByDelta is called.
                callback.invoke(0, "accepted", JSONObject().put("delta", delta))
            }
            "live_pageRendered" -> {
                // JS confirms its render of `page` finished.
                val page = `object`.optString("page").trim()
                // The trimmed page and roomVisible, which defaults to false, go to the optional
                // hook. The reply echoes the page.
                SdkRuntime.onPageRendered?.invoke(page, `object`.optBoolean("roomVisible", false))
                callback.invoke(0, "success", JSONObject().put("page", page))
            }
            "live_prepareSecondary" -> {
                val page = `object`.optString("page").trim()
                val guard = SdkRuntime.onPrepareSecondary
                if (guard == null) {
                    // With no hook installed, the step counts as not needed and the reply reports
                    // accepted=true.
                    callback.invoke(0, "not_required", JSONObject().put("accepted", true))
                } else {
                    // The hook receives the callback wrapped in ResultCallback and answers through
                    // it.
                    guard(page, ResultCallback(callback, 1))
                }
            }
            "live_setScreenCapturePage" -> {
                val page = `object`.optString("page").trim()
                val roomVisible = `object`.optBoolean("roomVisible", false)
                // The reply echoes both values whether or not a listener is set.
                SdkRuntime.onScreenCapturePage?.invoke(page, roomVisible)
                callback.invoke(0, "success", JSONObject().put("page", page).put("roomVisible", roomVisible))
            }
            "live_setPanelOpen" -> {
                // The panel counts as open if either `open` or `blocking` is true.
                val open = `object`.optBoolean("open", false) || `object`.optBoolean("blocking", false)
                SdkRuntime.onPanelOpenChanged?.invoke(open)
                callback.invoke(0, "success", JSONObject().put("open", open))
            }
            "live_setFeedVisible" -> {
                // A missing `visible` key means visible. The trace is updated before the listener
                // is notified.
                val visible = `object`.optBoolean("visible", true)
                FeedAcceptTrace.feedVisibilityChanged(visible)
                SdkRuntime.onFeedVisibleChanged?.invoke(visible)
                callback.invoke(0, "success", JSONObject().put("visible", visible))
            }
            "live_feedAcceptTrace" -> {
                val event = `object`.optString("event")
                // Both values go into the feed trace as-is. A missing event is an empty string.
                val detail = `object`.optString("detail", "")
                FeedAcceptTrace.h5(event, detail)
                callback.invoke(0, "ok", null)
            }
            "live_setHorizontalGestureLock" -> {
                val locked = `object`.optBoolean("locked", false)
                SdkRuntime.onHorizontalGestureLock?.invoke(locked)
                callback.invoke(0, "success", JSONObject().put("locked", locked))
            }
            "live_setGlobalLiveAccess" -> {
                // accessMode comes first, then access_mode. "free" is used only when neither key
                // is present, so an explicit empty access_mode stays empty.
                val accessMode = `object`.optString("accessMode").ifBlank { `object`.optString("access_mode", "free") }
                // `entitled` wins whenever the key exists, even if it is false. `active` is read
                // only when `entitled` is absent.
                val entitled = if (`object`.has("entitled")) `object`.optBoolean("entitled", false) else `object`.optBoolean("active", false)
                SdkRuntime.roomCoordinator?.setGlobalLiveAccess(accessMode, entitled)
                callback.invoke(0, "success", JSONObject().put("accessMode", accessMode).put("entitled", entitled))
            }
            "live_getContainerState" -> {
                // Without a coordinator, the reply describes a plain feed: mode FEED, empty
                // roomId, and playing taken from RTC engine readiness.
                val snapshot = SdkRuntime.roomCoordinator?.snapshot()
                if (snapshot == null) {
                    callback.invoke(0, "success", JSONObject()
                        .put("mode", "FEED")
                        .put("roomId", "")
                        .put("playing", SdkRuntime.rtc.engineReady))
                } else {
                    // Capabilities and session maps are wrapped as nested JSON objects.
                    // errorMessage and session are added only when non-null.
                    val state = JSONObject()
                        .put("mode", snapshot.mode.name)
                        .put("overlay", snapshot.overlay.name)
                        .put("roomId", snapshot.roomId)
                        .put("playing", snapshot.playing)
                        .put("rtcUpgradedInPlace", snapshot.rtcUpgradedInPlace)
                        .put("switchGeneration", snapshot.switchGeneration)
                        .put("capabilities", JSONObject(snapshot.capabilities.toMap()))
                    snapshot.errorMessage?.let { state.put("errorMessage", it) }
                    snapshot.session?.let { state.put("session", JSONObject(it.toMap())) }
                    callback.invoke(0, "success", state)
                }
            }

            "metrics_track" -> {
                val name = `object`.optString("name")
                val propsObj = `object`.optJSONObject("props")
                val props = LinkedHashMap<String, Any?>()
                if (propsObj != null) {
                    // Values are copied with opt, so nested objects and arrays stay as JSON types
                    // and JSON null stays JSONObject.NULL. A missing props object gives an empty
                    // map.
                    for (key in propsObj.keys()) {
                        props[key] = propsObj.opt(key)
                    }
                }
                // A missing name is tracked as an empty string.
                SdkRuntime.metrics.track(name, props)
                callback.invoke(0, "success", null)
            }
            "metrics_flush" -> {
                // Flush is only logged.
                LiveLog.info("BridgeDispatcher", "metrics_flush")
                callback.invoke(0, "success", null)
            }
            "live_muteRemote" -> {
                val mute = `object`.optBoolean("mute", false)
                // The mute flag is applied on the main thread, and the reply is sent before the
                // task runs.
                SdkRuntime.rtc.runOnMain { SdkRuntime.rtc.applyH5Mute(mute) }
                callback.invoke(0, "success", null)
            }
            "im_connectExisting" -> {
                SdkRuntime.mainScope.launch(Dispatchers.IO) {
                    // The connection status query runs on IO and replies through the callback.
                    ConnectionStatusQuery(callback).execute()
                }
            }

            else -> {
                // Unknown actions are logged as warnings and answered with 404 and the action
                // name.
                LiveLog.warn("BridgeDispatcher", "unknown action: $action", null)
                callback.invoke(404, "unknown action: $action", null)
            }
        }
    }

    /**
     * Whether the IM join started by live_joinRoom for [roomId] is still wanted: the current room
     * intent is still the one for that room.
     */
    fun isRoomIntentCurrent(roomId: String): Boolean =
        SdkRuntime.sessionState.getRoomRequest(SdkRuntime.generation.get())?.ticket?.businessRoomId == roomId

    /**
     * Members here are shared by all dispatcher instances. They are exposed as static fields and
     * methods for Java callers.
     */
    companion object {
        /** viewerIds that dismissed the first-recharge prompt. */
        @JvmField
        val dismissedViewerIds: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

        /**
         * These values are compared after the purpose is trimmed and lowercased.
         */
        @JvmField
        val allowedUploadPurposes: Set<String> = setOf("avatar", "room_cover", "chat", "file", "common")

        /**
         * With a coordinator, exit is delegated and answered with "exit_to_feed", and only that
         * path uses keepPlayback and roomClosed. Without one, the room intent is cancelled, the
         * join generation is advanced, the feed page is opened on the main thread, gifts are
         * stopped, and the reply is "success".
         */
        @JvmStatic
        fun exitToFeed(keepPlayback: Boolean, roomClosed: Boolean, callback: BridgeCallback) {
            val coordinator = SdkRuntime.roomCoordinator
            if (coordinator != null) {
                coordinator.exitToFeed(keepPlayback, roomClosed)
                callback.invoke(0, "exit_to_feed", null)
                return
            }
            // With no current RTC room, an empty id is passed to cancelRoomIntent.
            val roomId = SdkRuntime.rtc.currentRoomId ?: ""
            SdkRuntime.cancelRoomIntent(roomId)
            val rtc = SdkRuntime.rtc
            // As in live_previewStop, enabled is read before the generation changes, so the feed
            // page animates only when RTC was off.
            val wasEnabled = rtc.enabled
            rtc.nextJoinGen()
            rtc.runOnMain {
                SdkRuntime.containerRef?.get()?.openFeedPage(animate = !wasEnabled)
            }
            val gift = SdkRuntime.gift
            // The same gift stop task as gift_stop is posted, so playback ends when leaving
            // without a coordinator.
            gift.mainHandler.post(GiftTask(gift, 2))
            callback.invoke(0, "success", null)
        }
    }
}
