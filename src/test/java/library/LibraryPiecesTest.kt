/*
 * Drives several small library pieces under Robolectric: a frame scheduler's late and early frame
 * decisions, refresh-rate delivery to the engine, a parcelable metadata entry, a key-format
 * message, file iterators over a temporary folder, enum entries through Java serialization and a
 * startup coroutine feeding a text builder. Each test builds its own objects, so no state passes
 * between them apart from the application context and the folder rule.
 */
package library

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Parcel
import android.os.SystemClock
import app.coroutine.StartupCoroutine
import app.enums.EnumEntriesSerialized
import app.io.PostOrderFileIterator
import app.io.PreOrderFileIterator
import app.io.walk.FileWalkConfig
import app.text.ToStringBuilder
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite
import com.squareup.wire.WireFieldLabel
import display.sync.DisplayListenerAdapter
import display.sync.FrameRenderer
import display.sync.FrameScheduler
import display.sync.FrameTiming
import io.flutter.embedding.engine.FlutterJNI
import keyformat.KeyFormat
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import media.metadata.MdtaMetadataEntry
import media.metadata.Mp4LocationData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vsync.VsyncTracker
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    @get:Rule val temp = TemporaryFolder()

    /**
     * A getter rather than a stored value, so each access reads the application Robolectric set up
     * for the running test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun lateFramesSkipToKeyframeThenDrop() {
        var skippable = 3
        // also returns the old count before zeroing it, so the first skip request reports 3 frames
        // and every later one reports 0.
        val renderer = FrameRenderer { skippable.also { skippable = 0 } }
        renderer.pendingBufferCount = 2
        val scheduler = FrameScheduler(context, renderer)
        scheduler.start()
        scheduler.dropLevel = 3 // first frame already rendered
        val timing = FrameTiming()
        // The same wall-clock instant, in microseconds, goes to every decideFrame call, so only
        // the position arguments change the outcome.
        val nowUs = SystemClock.elapsedRealtime() * 1000
        // Position not advanced yet: try later.
        assertEquals(5, scheduler.decideFrame(0, 0, nowUs, 0, false, timing))
        // 1 s late: the source skips to the next keyframe and the decoder is flushed.
        assertEquals(4, scheduler.decideFrame(1_000_000, 2_000_000, nowUs, 0, false, timing))
        // The expected 5 drops equal the 3 frames the renderer reports as skipped plus the 2
        // pending buffers, which the flush empties to 0.
        assertEquals(1, renderer.frameStats.dropToKeyframeCount)
        assertEquals(5, renderer.droppedFrameCount)
        assertEquals(0, renderer.pendingBufferCount)
        // Still late with nothing left to skip: dropped.
        assertEquals(2, scheduler.decideFrame(1_033_000, 2_000_000, nowUs, 0, false, timing))
        // 10 ms ahead: released at a computed time.
        assertEquals(1, scheduler.decideFrame(2_010_000, 2_000_000, nowUs, 0, false, timing))
        // 80 ms of media ahead waits at normal speed, but is only 40 ms of wall time at 2x.
        scheduler.setPlaybackSpeed(2f)
        assertEquals(1, scheduler.decideFrame(2_080_000, 2_000_000, nowUs, 0, false, timing))
        // Stops the scheduler that start began, so the test leaves nothing running.
        scheduler.stop()
    }

    @Test
    fun refreshRateReachesTheEngine() {
        val engine = FlutterJNI()
        val tracker = VsyncTracker(engine)
        // Reporting a change on display 0 makes the tracker read the display's rate; at 60 Hz that
        // gives 1_000_000_000 / 60 = 16_666_666.67 ns, kept as 16_666_666.
        DisplayListenerAdapter(tracker, context.getSystemService(DisplayManager::class.java), 1).onDisplayChanged(0)
        assertEquals(16_666_666L, tracker.frameIntervalNs)
        assertEquals(60f, engine.refreshRateFPS)
    }

    @Test
    fun metadataEntryParcelRoundTrip() {
        // ByteBuffer writes big-endian by default, so the four value bytes hold the float 30,
        // which toString prints as 30.0.
        val entry = MdtaMetadataEntry(0, "com.android.capture.fps", 23, ByteBuffer.allocate(4).putFloat(30f).array())
        val parcel = Parcel.obtain()
        entry.writeToParcel(parcel, 0)
        // Writing leaves the position at the end; rewinding to 0 lets the creator read the entry
        // from the start.
        parcel.setDataPosition(0)
        val read = MdtaMetadataEntry.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        assertEquals(entry, read)
        assertEquals("mdta: key=com.android.capture.fps, value=30.0", read.toString())
        // runCatching returns null from exceptionOrNull when nothing is thrown, so this passes
        // only if the constructor rejects these arguments with IllegalArgumentException.
        assertTrue(runCatching { Mp4LocationData(91f, 0f) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun keyFormatSerializesAndParses() {
        val bytes = KeyFormat.newBuilder().setKeySize(32).build().toByteString()
        assertArrayEquals(byteArrayOf(0x10, 0x20), bytes.toByteArray())
        // Parsing with an empty extension registry round-trips the key size of 32 from the encoded
        // bytes.
        assertEquals(32, KeyFormat.parseFrom(bytes, ExtensionRegistryLite.getEmptyRegistry()).keySize)
    }

    @Test
    fun wireLabelPackedOrRepeated() {
        assertTrue(WireFieldLabel.PACKED.isRepeated())
        assertFalse(WireFieldLabel.OPTIONAL.isRepeated())
    }

    @Test
    fun fileIteratorsVisitRootBeforeOrAfterChildren() {
        val root = temp.newFolder("root")
        File(root, "a").writeText("a")
        File(root, "b").writeText("b")
        // generateSequence ends at the first null, so each iterator's next must return null once
        // the walk is done.
        fun walk(next: () -> File?) = generateSequence(next).map { it.name }.toList()
        val pre = walk(PreOrderFileIterator(FileWalkConfig(), root)::next)
        val post = walk(PostOrderFileIterator(FileWalkConfig(), root)::next)
        assertEquals("root", pre.first())
        // Sibling order depends on the file system listing, so the children are compared as a set
        // and only the root's place is fixed.
        assertEquals(setOf("a", "b"), pre.drop(1).toSet())
        assertEquals("root", post.last())
        assertEquals(setOf("a", "b"), post.dropLast(1).toSet())
    }

    @Test
    fun enumEntriesSurviveSerialization() {
        val out = ByteArrayOutputStream()
        ObjectOutputStream(out).use { it.writeObject(EnumEntriesSerialized(WireFieldLabel.values())) }
        val read = ObjectInputStream(ByteArrayInputStream(out.toByteArray())).use { it.readObject() }
        // The deserialized object must equal a plain List of the same entries in declaration
        // order.
        assertEquals(WireFieldLabel.values().toList(), read)
    }

    @Test
    fun startupCoroutineCollectsTheSource() {
        val text = ToStringBuilder()
        // runBlocking waits until the coroutine has collected all three values before the
        // assertion reads the text; null is written as the word null.
        runBlocking { StartupCoroutine(flowOf(1, "two", null), text)(this) }
        assertEquals("1, two, null", text.toString())
    }
}
