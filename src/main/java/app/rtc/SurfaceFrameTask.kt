/*
 * A Runnable whose six fields carry two unrelated jobs; kind, set only by the constructor used,
 * decides how they are cast. Kind 0 polls a TextureView every 16 ms on the controller's main
 * handler until its surface timestamp changes, then fires onFirstFrame. Kind 1 assigns transition
 * names pairwise across two view lists. Kind 0 runs one watcher at a time through
 * controller.frameWatcher: only the stored instance does any work, and it clears the field on
 * entry and sets it again only when it reposts.
 */
package app.rtc

import android.view.TextureView
import android.view.View
import androidx.core.view.ViewCompat
import java.io.Serializable

class SurfaceFrameTask : Runnable {
    // 0: polls the canvas surface for its first frame, 1: applies transition names to view lists
    val kind: Int
    val uidOrCount: Int
    val controllerOrViews: Any
    val viewOrNames: Any
    val roomIdOrViews: Serializable
    val targetOrNames: Any

    /**
     * count must not exceed the size of any of the four lists, or indexing throws
     * IndexOutOfBoundsException.
     */
    constructor(count: Int, views: ArrayList<*>, names: ArrayList<*>, sharedViews: ArrayList<*>, sharedNames: ArrayList<*>) {
        this.kind = 1
        this.uidOrCount = count
        this.controllerOrViews = views
        this.viewOrNames = names
        this.roomIdOrViews = sharedViews
        this.targetOrNames = sharedNames
    }

    constructor(controller: RtcController, view: TextureView, uid: Int, roomId: String, target: CanvasTarget) {
        this.kind = 0
        this.controllerOrViews = controller
        this.viewOrNames = view
        this.uidOrCount = uid
        this.roomIdOrViews = roomId
        this.targetOrNames = target
    }

    override fun run() {
        when (kind) {
            0 -> {
                val controller = controllerOrViews as RtcController
                // A task that has been replaced in frameWatcher, or cleared from it, stops
                // silently.
                if (controller.frameWatcher === this) {
                    var timestamp: Long? = null
                    controller.frameWatcher = null
                    val view = viewOrNames as TextureView
                    val roomId = roomIdOrViews as String
                    val target = targetOrNames as CanvasTarget
                    // Polling goes on only while there is no default connection, the view is still
                    // the canvas texture, the uid and room match and the generation is current. A
                    // mismatch ends the loop, because frameWatcher is already cleared.
                    if (controller.connection == null && controller.canvasTexture === view &&
                        controller.remoteUid == uidOrCount && controller.currentRoomId == roomId &&
                        controller.joinGeneration.get() == target.generation
                    ) {
                        val surfaceTexture = view.surfaceTexture
                        if (surfaceTexture != null) {
                            // A failed read yields null, which never counts as a new frame.
                            timestamp = runCatching { surfaceTexture.timestamp }.getOrNull()
                        }
                        // The record returned by track supplies the earlier timestamp used in the
                        // comparison below.
                        val tracked = controller.canvasTracker
                            .track(target.generation, roomId, uidOrCount, view, surfaceTexture, timestamp)
                        if (controller.engineReady) {
                            // Frame detection also needs the tracked record to be the tracker's
                            // current one, not yet ready, and to have a surface.
                            if (controller.surfaceReady && controller.remoteVideoBound && controller.firstFrameDecoded) {
                                val tracker = controller.canvasTracker
                                if (tracker.current === tracked && !tracked.frameReady && tracked.surfaceTexture != null) {
                                    // a changed surface timestamp means a frame was drawn
                                    val previous = tracked.timestamp
                                    // For example, previous 5000 and new 5016 marks the frame
                                    // ready, while a new value of 5000 or 0 keeps polling.
                                    if (previous != null && timestamp != null && timestamp != 0L && timestamp != previous) {
                                        tracked.frameReady = true
                                        controller.log(
                                            "RTC_CANVAS_FRAME_READY room=$roomId view=" +
                                                System.identityHashCode(view) + " gen=" + target.generation
                                        )
                                        // Returning here skips the repost, so polling ends at the
                                        // first ready frame.
                                        controller.onFirstFrame?.invoke(uidOrCount, "surface_frame")
                                        return
                                    }
                                }
                            }
                        }
                        // The task reposts while the frame is not ready, with no attempt limit. It
                        // stops only when a guard fails or a frame is seen.
                        if (!tracked.frameReady) {
                            controller.frameWatcher = this
                            controller.mainHandler.postDelayed(this, 16L)
                        }
                    }
                }
            }
            else -> {
                // For each index i, view i and shared view i get their names. A null name is
                // passed through.
                for (i in 0 until uidOrCount) {
                    val view = (controllerOrViews as ArrayList<*>)[i] as View
                    val name = (viewOrNames as ArrayList<*>)[i] as String?
                    ViewCompat.setTransitionName(view, name)
                    ViewCompat.setTransitionName(
                        (roomIdOrViews as ArrayList<*>)[i] as View,
                        (targetOrNames as ArrayList<*>)[i] as String?
                    )
                }
            }
        }
    }
}
