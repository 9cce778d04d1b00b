/*
 * Runs one of many deferred actions, picked by kind, with up to three untyped arguments that each
 * branch casts back. The public constructor takes kind directly, so each kind must come with the
 * argument types its branch expects, or run() throws a ClassCastException. Kind 0 queues gift URLs
 * for prefetch by priority, and kinds 1 and 2 end an SVGA or VAP playback and move GiftManager to
 * the next item. The other kinds relay key events, emoji font loading, player period updates,
 * chat, WebView and Flutter calls, a pay page request and media load data.
 */
package app.gift

import util.SdkHelpers
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.fragment.app.B_2
import androidx.fragment.app.e_2
import androidx.fragment.app.k0_2
import androidx.fragment.app.m_2
import androidx.fragment.app.v0_2
import app.bridge.SdkRuntime
import app.live.fallback.BridgeCallback
import app.logging.LiveLog
import callbacks.ReplyCallback
import collect.FrozenList
import collect.ListBuilder
import com.opensource.svgaplayer.SVGAImageView
import com.tencent.qgame.animplayer.AnimView
import dispatch.EventDispatcher
import emoji.EmojiLoaderTask
import emoji.FontRequestLoader
import emoji.LoadCallback
import emoji.MetadataRepoLoaderCallback
import entries.EntryHandle
import entries.EntrySource
import entries.EntryState
import io.agora.CallBack
import io.agora.ValueCallBack
import io.agora.chat.ChatClient
import io.agora.chat.ChatManager
import io.agora.chat.ChatMessage
import io.agora.chat.ChatThreadManager
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ThreadPoolExecutor
import keymap.KeyIds
import keys.KeyResponder
import loading.MediaLoadData
import media.MediaEventListener
import media.MediaPeriodId
import org.json.JSONObject
import playback.PlayerEventRelay
import playback.PlayerImpl
import timeline.PeriodInfo
import tracking.PeriodQueueTracker
import webview.handlers.ListenerLambda
import webview.handlers.RoomSnapshot

/** Runnables for several posted actions, selected by [kind]. */
class SwitchTask(val first: Any?, val second: Any?, val third: Any?, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val sources = first as ArrayList<String>
                val m = second as GiftManager
                val trigger = third as PlayTrigger
                var appended = 0
                for (raw in sources) {
                    val s = raw.trim()
                    if (s.isEmpty()) continue
                    if (!s.contains("://")) continue
                    val lower = s.lowercase()
                    if (!(lower.startsWith("http://") || lower.startsWith("https://"))) continue
                    if (m.cache.isCached(s)) continue
                    if (s in m.inFlightKeys) continue
                    // The queues are searched from EVENT down to BACKGROUND, and the first match
                    // gives the URL's current trigger.
                    val existing: PlayTrigger? = when {
                        s in m.eventQueue -> PlayTrigger.EVENT
                        s in m.visibleQueue -> PlayTrigger.VISIBLE
                        s in m.backgroundQueue -> PlayTrigger.BACKGROUND
                        else -> null
                    }
                    // A URL only ever moves to a higher priority; if it is already queued at equal
                    // or higher priority it is skipped. Example: a URL in backgroundQueue
                    // requested with VISIBLE moves to visibleQueue when VISIBLE has the higher
                    // priority. A URL listed twice in one batch is queued once, because the second
                    // copy finds itself queued at equal priority.
                    if (existing != null && existing.priority >= trigger.priority) continue
                    m.eventQueue.remove(s)
                    m.visibleQueue.remove(s)
                    m.backgroundQueue.remove(s)
                    when (trigger) {
                        PlayTrigger.EVENT -> m.eventQueue.addLast(s)
                        PlayTrigger.VISIBLE -> m.visibleQueue.addLast(s)
                        PlayTrigger.BACKGROUND -> m.backgroundQueue.addLast(s)
                    }
                    appended++
                }
                // drainQueue runs only when at least one URL was queued, so a batch that was
                // filtered out entirely changes nothing.
                if (appended > 0) m.drainQueue()
            }
            1 -> {
                val item = first as PlayItem
                val m = second as GiftManager
                val view = third as SVGAImageView
                if (item.epoch != m.epoch) return
                if (m.currentRequest !== item) return
                if (m.svgaView !== view) return
                // Ends the SVGA playback if it still belongs to the current request.
                m.currentRequest = null
                m.playing = false
                view.visibility = View.GONE
                // The view is hidden and cleared before playNext runs, so the next item starts
                // with this animation already torn down.
                view.clear()
                m.playNext()
            }
            2 -> {
                val item = first as PlayItem
                val m = second as GiftManager
                val view = third as AnimView
                // These are the same guards as in kind 1, checked against the VAP view. On a match
                // the request is released and the view hidden but, unlike kind 1, not cleared.
                if (item.epoch != m.epoch) return
                if (m.currentRequest !== item) return
                if (m.vapView !== view) return
                m.currentRequest = null
                m.playing = false
                view.visibility = View.GONE
                m.playNext()
            }
            3 -> {
                val responder = first as KeyResponder
                val keys = second as KeyIds
                responder.sendKeyEvent(false, keys.physicalKey, keys.logicalKey, (third as KeyEvent).eventTime)
            }
            4 -> {
                val task = first as EmojiLoaderTask
                val callback = second as MetadataRepoLoaderCallback
                val executor = third as ThreadPoolExecutor
                try {
                    // A missing config throws into the catch below and reaches callback.onFailed
                    // like any other failure. The cast to FontRequestLoader fails the same way for
                    // any other loader type.
                    val config = SdkHelpers.defaultEmojiConfig(task.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val fontLoader = config.loader as FontRequestLoader
                    synchronized(fontLoader.lock) {
                        fontLoader.executor = executor
                    }
                    config.loader.load(LoadCallback(callback, executor))
                } catch (e: Throwable) {
                    callback.onFailed(e)
                    // On any failure the callback is told and the executor is shut down, so it
                    // accepts no further tasks.
                    executor.shutdown()
                }
            }
            5 -> {
                val container = first as ViewGroup
                val effects = third as e_2
                container.endViewTransition(second as View)
                effects.c.a_4.c(effects)
            }
            6 -> {
                val controller = third as m_2
                val inFragment: B_2 = (first as v0_2).c
                val outFragment: B_2 = (second as v0_2).c
                val transitionImpl = k0_2.a
                if (controller.o) {
                    outFragment.getEnterTransitionCallback()
                } else {
                    inFragment.getEnterTransitionCallback()
                }
            }
            7 -> {
                val relay = first as PlayerEventRelay
                val periods = (second as ListBuilder).build()
                val collector = relay.collector
                val player = collector.player
                val tracker = collector.queueTracker
                tracker.queue = FrozenList.copyOf(periods)
                // With no periods, playingPeriod and readingPeriod keep their earlier values.
                // Otherwise the first period becomes the playing one and third becomes the reading
                // one.
                if (!periods.isEmpty()) {
                    tracker.playingPeriod = periods.get(0) as MediaPeriodId?
                    tracker.readingPeriod = third as MediaPeriodId
                }
                // currentPeriod is recomputed only when it is unset, using the player, the new
                // queue, the playing period and the stored period info; a value already set is
                // kept.
                if (tracker.currentPeriod == null) {
                    tracker.currentPeriod = PeriodQueueTracker.findCurrentPeriod(
                        player,
                        tracker.queue as FrozenList,
                        tracker.playingPeriod as MediaPeriodId?,
                        tracker.period as PeriodInfo?,
                    )
                }
                tracker.updateTimelines((player as PlayerImpl).currentTimeline())
            }
            // Kinds 8 to 11 only forward their arguments, in order, to static helpers on the chat
            // classes.
            8 -> ChatClient.a(first as ChatClient, second as String?, third as CallBack?)
            9 -> ChatManager.m(first as ChatManager, second as String?, third as ValueCallBack<*>?)
            10 -> ChatManager.p(first as ChatManager, second as ChatMessage?, third as ValueCallBack<*>?)
            11 -> ChatThreadManager.a(first as ChatThreadManager, second as List<*>?, third as ValueCallBack<*>?)
            // Kinds 12 to 15 relay WebView client events to the client's api. RoomSnapshot clients
            // get ReplyCallback(5) and ListenerLambda clients ReplyCallback(6), the same pairing
            // as in CallbackTask's error branches.
            12 -> {
                val reply = ReplyCallback(5)
                val client = first as RoomSnapshot
                client.api.onReceivedClientCertRequest(client, second as WebView, third as ClientCertRequest, reply)
            }
            13 -> {
                val reply = ReplyCallback(5)
                val client = first as RoomSnapshot
                client.api.onResourceRequest(client, second as WebView, third as WebResourceRequest, reply)
            }
            14 -> {
                val reply = ReplyCallback(6)
                val client = first as ListenerLambda
                client.api.onReceivedClientCertRequest(client, second as WebView, third as ClientCertRequest, reply)
            }
            15 -> {
                val reply = ReplyCallback(6)
                val client = first as ListenerLambda
                client.api.onResourceRequest(client, second as WebView, third as WebResourceRequest, reply)
            }
            // second becomes the error code and third the message; no details are sent.
            16 -> (first as MethodChannel.Result).error(second as String?, third as String?, null)
            17 -> {
                val holder = (first as EntryHandle).holder
                val key = second as String?
                val state = holder.value as EntryState
                // currentKey is set before the item is built, and refresh runs whether or not
                // createItem returns an item. A null item leaves the table and the changed flag
                // untouched.
                state.currentKey = key
                val source = third as EntrySource
                val item = source.createItem()
                val controller = state.controller
                if (item != null) {
                    val owner = controller.owner
                    val id = source.itemId()
                    val table = owner.itemTable
                    table.items.put(id, item)
                    controller.changed = true
                }
                controller.refresh()
            }
            18 -> {
                val url = second as String
                val callback = third as BridgeCallback
                try {
                    val service = SdkRuntime.system
                    val trimmed = url.trim()
                    // A blank URL only logs a warning and opens nothing; the reply below is sent
                    // in both cases.
                    if (trimmed.isBlank()) {
                        Log.w("SystemCapability", "openPayH5 empty url")
                    } else {
                        val openPayPage = service.openPayPage
                        Log.i("SystemCapability", "openPayH5 url=$trimmed")
                        openPayPage.invoke(trimmed)
                    }
                    // The reply carries the url as passed in, not the trimmed one.
                    callback.invoke(0, "success", JSONObject().put("url", url))
                } catch (e: Throwable) {
                    LiveLog.error("BridgeDispatcher", "pay_openH5 failed url=$url", e)
                    // Any thrown error, including one from SdkRuntime.system or the page opener,
                    // is answered with code 500 and its message, or a fixed text when the message
                    // is null.
                    callback.invoke(500, e.message ?: "open pay failed", null)
                }
            }
            else -> {
                val dispatcher = first as EventDispatcher
                // The listener in second receives the dispatcher's window index and media period
                // id, together with the MediaLoadData from third.
                val windowIndex = dispatcher.windowIndex
                val listener = second
                (listener as MediaEventListener).onMediaLoadData(windowIndex, dispatcher.mediaPeriodId, third as MediaLoadData)
            }
        }
    }
}
