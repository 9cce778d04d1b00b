/*
 * Bundles the arguments for one of two static calls, a room-entry phase dispatch on
 * LiveContainerFragment or a WindowSnapshotCapture timeout, into a single Runnable. The fields are
 * stored loosely typed and cast back in run().
 */
package com.zb.live.sdk

import java.io.Serializable

import kotlin.jvm.internal.Ref

// Runs one of two deferred actions, chosen by the constructor used.
internal class ViewCreatedTask : Runnable {
            /**
             * Set to 0 by the fragment constructor and to 1 by the snapshot constructor, and run()
             * branches on it.
             */
            private val mode: Int
            private val owner: Any?
            private val callback: Function1<*, *>
            /**
             * Holds a String in mode 0 and a WindowSnapshotCapture in mode 1.
             */
            private val target: Any?
            private val data: Serializable

            constructor(owner: LiveContainerFragment?, callback: Function1<*, *>, target: String?, data: String) {
                mode = 0
                this.owner = owner
                this.callback = callback
                this.target = target
                this.data = data
            }

            constructor(owner: Ref.BooleanRef?, target: WindowSnapshotCapture?, data: Ref.ObjectRef<*>, callback: Function1<*, *>) {
                mode = 1
                this.owner = owner
                this.target = target
                this.data = data
                this.callback = callback
            }

            override fun run() {
                // The casts hold only because each constructor fills the fields with the types its
                // own branch expects.
                when (mode) {
                    0 -> LiveContainerFragment.dispatchRoomEntryPhase(
                        owner as LiveContainerFragment?, callback, target as String?, data as String
                    )
                    else -> WindowSnapshotCapture.onTimeout(owner as Ref.BooleanRef?, target as WindowSnapshotCapture?, data as Ref.ObjectRef<*>, callback)
                }
            }
        }
