/*
 * Starts the app the way the launcher would and calls MainActivity's own method channels as Dart
 * does. It checks the registered plugins and the HEVC capability query against Robolectric's codec
 * list. It also checks the file-picker channel, whose replies wait until onActivityResult delivers
 * the picked or recorded media. send encodes a method call and idles the main looper so the reply
 * callback runs; call wraps send to return the decoded answer.
 */
package com.views.wyaw

import android.app.Activity
import android.content.Intent
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import app.video.VideoPlayerPlugin
import com.welririx.live.flutter.WelririxLiveSdkPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun start(): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        // Resolving the launch intent first confirms that the launcher entry points at
        // MainActivity, which is then built with that intent.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // The generated registrant has added the app's plugins.
        assertNotNull(activity.flutterEngine!!.plugins.get(WelririxLiveSdkPlugin::class.java))
        assertNotNull(activity.flutterEngine!!.plugins.get(VideoPlayerPlugin::class.java))
        return activity
    }

    /** Sends a method call as the Dart side does; [reply] gets the answer (null = not implemented). */
    private fun MainActivity.send(channel: String, method: String, reply: (Any?) -> Unit) {
        flutterEngine!!.dartExecutor.dispatch(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, null))) {
            // A null reply means no handler answered; an error envelope would make decodeEnvelope
            // throw FlutterException.
            reply(it?.let { StandardMethodCodec.INSTANCE.decodeEnvelope(it) })
        }
        ShadowLooper.idleMainLooper()
    }

    private fun MainActivity.call(channel: String, method: String): Any? {
        // The string sentinel survives only if the callback never ran, which tells a missing reply
        // apart from a null one.
        var reply: Any? = "no reply"
        send(channel, method) { reply = it }
        return reply
    }

    @Test
    fun hevcCapabilityAnswersFromTheDecoderList() {
        // A decoder, not an encoder, that advertises HEVC is registered before the activity
        // starts, so isHevcSupported should find it; an unknown method is expected to reply null.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("c2.test.hevc.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080))
                    .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel()))
                    .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                    .build()).build())
        val activity = start()
        assertEquals(true, activity.call("com.mater.bl/hevc_capability", "isHevcSupported"))
        assertNull(activity.call("com.mater.bl/hevc_capability", "unknown"))
    }

    @Test
    fun pickMediaRepliesTheUriOrEmptyWhenCancelled() {
        val activity = start()
        var reply: Any? = null
        activity.send("wysp/file_picker", "pickMedia") { reply = it }
        // The pick is answered later: the channel call starts an activity for result with request
        // code 9001, and the reply waits for onActivityResult.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(9001, started.requestCode)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        activity.onActivityResult(9001, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        ShadowLooper.idleMainLooper()
        assertEquals("content://media/1", reply)

        activity.send("wysp/file_picker", "pickMedia") { reply = it }
        // A cancelled pick without data is answered with an empty string, not null.
        activity.onActivityResult(9001, Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()
        assertEquals("", reply)
    }

    @Test
    fun feedVideoRepliesThePendingUriItWroteTo() {
        val activity = start()
        var reply: Any? = null
        activity.send("wysp/file_picker", "pickFeedVideo") { reply = it }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(9002, started.requestCode)
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.action)
        // The capture intent must carry a FileProvider content URI as its output target.
        val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertTrue(output.toString().startsWith("content://com.views.wyaw.fileprovider/"))
        // The capture result carries no data, so the reply must be the URI the activity handed
        // out, and pendingUri is cleared afterwards.
        activity.onActivityResult(9002, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper()
        assertEquals(output.toString(), reply)
        assertNull(activity.pendingUri)
    }
}
