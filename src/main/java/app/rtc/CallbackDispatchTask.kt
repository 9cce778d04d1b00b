/*
 * Packs several kinds of posted callback into one Runnable. The integer kind picks the branch in
 * run(), and code, target and payload carry that branch's arguments, cast back to the needed types
 * only when it runs. The two narrow constructors fix kind 0 (room controller and feed slot) or
 * kind 5 (fragment and string). Branches 0 and 1 first confirm that the slot or remote view is
 * still the current one, so a task for a replaced slot or view does nothing.
 */
package app.rtc

import android.content.Intent
import android.content.IntentSender
import android.view.TextureView
import android.view.View
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract

import com.zb.live.sdk.LiveContainerFragment

import java.io.Serializable
import java.util.concurrent.CopyOnWriteArraySet

// Runs one of several posted callbacks, selected by kind.
class CallbackDispatchTask : Runnable {
    /**
     * Values 0 to 5 have their own branches; any other value falls to the final else branch.
     */
    val kind: Int
    /**
     * Its meaning depends on kind: a remote uid for kinds 0 and 1, the rcToKey lookup key for 2,
     * the first dispatchResult argument for 3, and a flag or -1 for 4.
     */
    val code: Int
    /**
     * Stored as Any and cast per branch, so a target that doesn't fit its kind fails with
     * ClassCastException in run(), not at construction.
     */
    val target: Any
    val payload: Any?

    constructor(
        code: Int,
        target: LiveContainerFragment,
        payload: String
    ) : this(code, 5, target, payload)

    /**
     * Kind 0: run() stores code as the slot's remoteUid and binds that uid's video.
     */
    constructor(target: RtcRoomController, payload: FeedState, code: Int) : this(code, 0, target, payload)

    constructor(code: Int, kind: Int, target: Any, payload: Any?) {
        this.kind = kind
        this.code = code
        this.target = target
        this.payload = payload
    }

    override fun run() {
        when (kind) {
            0 -> {
                val owner = target as RtcRoomController
                val slot = payload as FeedState?
                if (owner.rooms[slot!!.roomId] === slot) {
                    // remoteUid is stored before the engine check, so it is kept even when engine
                    // is null and nothing gets bound.
                    slot.remoteUid = code
                    val uid = code
                    val engine = owner.engine
                    if (engine != null) {
                        owner.maybeHardMuteAudio(engine, slot, "preload_user_joined")
                        owner.bindRemoteVideo(slot, uid)
                    }
                }
            }

            // Acts only while the controller still has the same remote uid and the same
            // TextureView as when the task was posted.
            1 -> {
                val owner = target as RtcController
                val textureView = payload as TextureView?
                if (owner.remoteUid == code && owner.remoteView === textureView) {
                    // A view not yet laid out is forced to the size of rootView, or containerView
                    // when rootView is null, by an exact measure and a layout at 0,0; for example,
                    // a 1080x1920 container makes a 1080x1920 view.
                    if (textureView!!.width <= 0 || textureView.height <= 0) {
                        var container: View? = owner.rootView
                        if (container == null) {
                            container = owner.containerView
                        }

                        if (container != null && container.width > 0 && container.height > 0) {
                            textureView.measure(
                                View.MeasureSpec.makeMeasureSpec(container.width, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(container.height, View.MeasureSpec.EXACTLY)
                            )
                            textureView.layout(0, 0, container.width, container.height)
                        }
                    }

                    // With no positive size or no available surface, nothing is bound and the
                    // pre-draw hook stays attached.
                    if (textureView.width > 0 && textureView.height > 0 && textureView.isAvailable) {
                        owner.bindRemoteVideo(textureView, code)
                        owner.detachPreDraw()
                    }
                }
            }

            // If the entry for the key has no callback, the value is parked in h.pendingResults;
            // otherwise it is delivered only if h.launchedKeys.remove(key) succeeds.
            2 -> {
                val valueV2 = (payload as ActivityResultContract.SynchronousResult<*>).value as Serializable
                val h = target as c.l_2
                val key = h.rcToKey[code] as String?
                if (key != null) {
                    val mContext = h.keyToCallback[key] as e.f_2?
                    if (mContext?.callback == null) {
                        // Clears any parsed entry for the key, so only the raw value stays pending
                        // for it.
                        h.parsedPendingResults.remove(key)
                        h.pendingResults[key] = valueV2
                    } else {
                        val launcher = mContext.callback as ActivityResultCallback<Any?>
                        if (h.launchedKeys.remove(key)) {
                            launcher.onActivityResult(valueV2)
                        }
                    }
                }
            }

            // Wraps the SendIntentException in an INTENT_SENDER_REQUEST intent and passes it to
            // h.dispatchResult with code and 0.
            3 -> {
                val h = target as c.l_2
                val ex = payload as IntentSender.SendIntentException?
                val intent = Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra(
                        "androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                        ex
                    )
                h.dispatchResult(code, 0, intent)
            }

            // A CopyOnWriteArraySet iterator walks a snapshot, so changes made during the loop do
            // not disturb it; released holders are skipped.
            4 -> {
                // target is the holder set itself, and payload is applied to each listener in
                // turn.
                val onCancelled = target as CopyOnWriteArraySet<c0.i_2>
                val iterator = onCancelled.iterator()

                while (iterator.hasNext()) {
                    val holder = iterator.next()
                    if (!holder.released) {
                        // A code of -1 means no flag is passed to holder.flagsBuilder.
                        if (code != -1) {
                            val flag = code
                            holder.flagsBuilder.add(flag)
                        }

                        // needsIterationFinishedEvent is set before the payload callback runs.
                        holder.needsIterationFinishedEvent = true
                        (payload as c0.g_2).invoke(holder.listener)
                    }
                }
            }

            // Forwards code, the fragment and the string to the static onSecondaryPaintTimeout.
            5 -> {
                LiveContainerFragment.onSecondaryPaintTimeout(
                    code,
                    target as LiveContainerFragment?,
                    payload as String?
                )
            }

            else -> {
                (target as o1.a_2).b.g(code, payload as java.io.Serializable?)
            }
        }
    }
}
