/*
 * Suspends while the cache returns the SVGA file, downloading it if needed. It then re-checks the
 * view, container, epoch and current request before giving the parser a stream of the file along
 * with the load listener. Any failure other than cancellation stops the request.
 */
package app.gift

import android.util.Log
import com.opensource.svgaplayer.SVGAImageView
import java.io.FileInputStream
import java.util.concurrent.CancellationException

/** Coroutine body: loads the SVGA file from the cache and decodes it. */
internal class SvgaPlayCoroutine(
    private val owner: GiftManager,
    private val source: String,
    private val view: SVGAImageView,
    private val epoch: Int,
    private val item: PlayItem,
    private val callback: SvgaLoadListener,
) {
    suspend fun run() {
        try {
            val file = owner.cache.loadOrDownload(source)
            if (owner.svgaView !== view) return
            // Only a lost container stops the request. The later stale cases just return, because
            // a newer request now owns the manager's state.
            if (owner.containerRef?.get() == null) { owner.stopRequest(item); return }
            if (epoch != owner.epoch) return
            if (owner.currentRequest !== item) return
            owner.svgaParser.decodeFromInputStream(
                FileInputStream(file),
                file.absolutePath,
                callback,
                true,
            )
        } catch (cancelled: CancellationException) {
            // cancelled: nothing to report
        } catch (e: Throwable) {
            Log.e("GiftManager", "svga cache/play failed source=$source", e)
            owner.stopRequest(item)
        }
    }
}
