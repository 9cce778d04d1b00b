/*
 * Wraps a Flutter method-channel result so that only the first success, error or notImplemented
 * call reaches the wrapped result, and that reply always runs on the main thread; later calls are
 * silently dropped.
 */
package com.welririx.live.flutter

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel.Result as ChannelResult
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 保证 [ChannelResult] 仅被调用一次，并切回主线程。
 */
internal class OnceResult(
  private val raw: ChannelResult,
  private val mainHandler: Handler,
) : ChannelResult {

  private val done = AtomicBoolean(false)

  private fun reply(action: () -> Unit) {
    // compareAndSet lets exactly one caller win even when replies race from different threads, so
    // a second reply returns here without forwarding.
    if (!done.compareAndSet(false, true)) return
    if (Looper.myLooper() == Looper.getMainLooper()) {
      action()
    } else {
      mainHandler.post { action() }
    }
  }

  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    reply { raw.error(errorCode, errorMessage, errorDetails) }
  }

  override fun notImplemented() {
    reply { raw.notImplemented() }
  }

  override fun success(result: Any?) {
    reply { raw.success(result) }
  }

  companion object {
    /** Body of a reply posted to the main thread. */
    @JvmStatic
    fun runAction(action: () -> Any?) {
      action()
    }
  }
}
