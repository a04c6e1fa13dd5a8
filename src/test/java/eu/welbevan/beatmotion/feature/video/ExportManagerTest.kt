/*
 * Tests ExportManager and CompositionFactory directly, without the UI. Cached outcomes are found
 * only when the fingerprint matches and the file still exists, and copyTo reports success or
 * failure as a Boolean. Other tests check the bookend timing of the built composition and that a
 * real export ends either in an outcome or in an ExportException with a cause. The shared manager,
 * plan and preset are fresh for each test method.
 */
package eu.welbevan.beatmotion.feature.video

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.media3.transformer.ExportException
import androidx.test.core.app.ApplicationProvider
import eu.welbevan.beatmotion.data.model.SongInfo
import eu.welbevan.beatmotion.feature.common.ExportPreset
import eu.welbevan.beatmotion.feature.common.OutputAspect
import eu.welbevan.beatmotion.feature.common.Resolution
import eu.welbevan.beatmotion.feature.common.VideoFormat
import eu.welbevan.beatmotion.feature.device.CapabilityCache
import eu.welbevan.beatmotion.feature.effects.StyleSettings
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExportManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val manager = ExportManager(context, CapabilityCache(context))
    private val plan = CutPlan(listOf(CutSegment("p", 0, 1_000, 0, 2)), 0, 1_000, 120f, listOf(2))
    /**
     * The preset is 480p HEVC at 1 500 000, with the first output aspect.
     */
    private val preset = ExportPreset(Resolution.P480, VideoFormat.HEVC, 1_500_000, OutputAspect.entries.first())

    private fun file(name: String, bytes: ByteArray) = File(context.filesDir, name).apply { writeBytes(bytes) }

    @Test
    fun cachedOutcomeNeedsTheSameFingerprintAndTheFile() = runBlocking {
        val video = file("v.mp4", ByteArray(10))
        val outcome = ExportOutcome(Uri.fromFile(video), "v.mp4", 10, 1_000, "video/avc", 854, 480)
        // The fingerprints differ only in the slideshow clip-audio flag.
        fun fp(clipAudio: Boolean) = ExportFingerprint.of(plan, mapOf("p" to "content://p"), "diashow",
            StyleSettings(), preset, Bookends.NONE, clipAudio)
        manager.rememberOutcome(fp(false), outcome)

        assertEquals(outcome, manager.cachedOutcome(fp(false)))
        // switching the slideshow's clip audio is a change
        assertNull(manager.cachedOutcome(fp(true)))
        // With the file gone, the same fingerprint no longer returns the stored outcome.
        video.delete()
        assertNull(manager.cachedOutcome(fp(false)))
    }

    @Test
    fun copyToWritesTheBytesToTheTarget() = runBlocking {
        // 70 000 bytes of a repeating pattern, so a dropped or reordered chunk fails the array
        // comparison.
        val bytes = ByteArray(70_000) { it.toByte() }
        val target = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMovies%2Fv.mp4")
        val out = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(target, out)

        assertTrue(manager.copyTo(Uri.fromFile(file("v.mp4", bytes)), target))
        assertArrayEquals(bytes, out.toByteArray())
        // A missing source yields false instead of an exception.
        assertFalse(manager.copyTo(Uri.fromFile(File(context.filesDir, "weg.mp4")), target))
    }

    @Test
    fun soundStartsWithItsPictureAfterTheIntroAndAtTheOutro() {
        val video = MediaRef(Uri.parse("file:///v.mp4"), false, 5_000, "video/mp4", 640, 360)
        val photo = MediaRef(Uri.parse("file:///p.png"), true, 1_000, "image/png", 64, 64)
        val output = CompositionFactory.Output(640, 360, OutputAspect.entries.first())
        // 2000 ms bookends with a 500 ms crossfade: the clip's picture starts at 1500 ms, its
        // source start shifted to 1000 so 2000 ms of overhang remain.
        val bookend = Bookend(photo, audioRef = video, durationMs = 2_000, crossfadeMs = 500)
        val cut = CutPlan(listOf(CutSegment("v", 2_500, 2_000, 0, 4)), 0, 2_000, 120f, listOf(4))
        // Here the intro carries no sound of its own and there is no song, so only the clip's
        // audio fills the last sequence.
        val slideshow = CompositionFactory.build(context, cut, mapOf("v" to video), null, StyleSettings(),
            output, Bookends(intro = bookend.copy(audioRef = null)), clipAudio = true)
        // Index 1 skips the intro picture, which comes first in the picture sequence.
        val picture = slideshow.sequences.first().editedMediaItems[1].mediaItem
        val (gap, sound) = slideshow.sequences.last().editedMediaItems

        // 2000 ms intro minus 500 ms crossfade gives 1 500 000 µs of silence before the clip's
        // sound.
        assertEquals(1_500_000L, gap.durationUs)
        assertEquals(1_000L, picture.clippingConfiguration.startPositionMs)
        // The sound is clipped from the same source point as the picture (2500 − 1500 = 1000 ms),
        // so the two stay in sync.
        assertEquals(1_000L, sound.mediaItem.clippingConfiguration.startPositionMs)

        // With a song the outro's picture starts at 1500 + 2000 - 500 = 3000 ms, its own sound
        // after the intro's 2000 ms and a gap of 1000.
        val song = SongInfo(Uri.parse("file:///s.mp3"), "s", 10_000)
        val music = CompositionFactory.build(context, cut, mapOf("v" to video), song, StyleSettings(),
            output, Bookends(bookend, bookend))
        assertEquals(1_000_000L, music.sequences.last().editedMediaItems[1].durationUs)
    }

    @Test
    fun exportEndsInAnOutcomeOrANamedCause() {
        // A real PNG is encoded so the photo decodes as a valid image.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val photo = MediaRef(Uri.fromFile(file("p.png", png.toByteArray())), true, 1_000, "image/png", 64, 64)
        val result = runBlocking {
            // The timeout keeps a hung pipeline from blocking the suite; runCatching lets both the
            // success and the failure path be checked.
            withTimeout(60_000) {
                runCatching {
                    // The export has no song and no bookends, clip audio is off, and both
                    // callbacks do nothing.
                    manager.export(plan, mapOf("p" to photo), null, preset, StyleSettings(), Bookends.NONE,
                        false, {}, {})
                }
            }
        }
        result.onSuccess { assertTrue(File(it.uri.path!!).length() > 0) }
        // Without a GPU the video pipeline fails; the cause reaches the caller, no half file stays.
        result.onFailure {
            assertTrue("$it", it is ExportException && it.cause != null)
            // The exports directory must exist but hold no file after a failure.
            assertEquals(0, File(context.filesDir, "exports").list()!!.size)
        }
    }
}
