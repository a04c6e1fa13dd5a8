/*
 * Checks that VideoAnalyzer scores each sampled frame of a video by how much it differs from the
 * frame before, and reports progress. Shadowed retriever frames at one-second steps step up in
 * grey level: a small jump at 3 s and a large one at 6 s. The image clip is expected to produce no
 * samples and no frames. Progress reports are collected under a lock and checked for the active
 * clip name and the final counts.
 */
package eu.welbevan.beatmotion.feature.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import eu.welbevan.beatmotion.data.model.ClipKind
import eu.welbevan.beatmotion.data.model.MediaClip
import eu.welbevan.beatmotion.feature.common.RenderStrategies
import eu.welbevan.beatmotion.feature.device.DeviceClass
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoAnalyzerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * A uniform grey frame at the given level, 64 × 36.
     */
    private fun gray(level: Int): Bitmap =
        Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(level, level, level)) }

    @Test
    fun interestRisesWhereTheFramesChangeMost() {
        val video = Uri.parse("content://media/external/video/media/1")
        // The shadow retriever keys its frames by this data source, which must match what the
        // analyzer opens for the URI.
        val source = DataSource.toDataSource(context, video)
        // one frame a second (the budget stride): a small change at 3 s, a large one at 6 s
        val levels = listOf(0, 0, 0, 40, 40, 40, 220, 220, 220, 220)
        // Frame s sits at s seconds in microseconds, for s = 0 to 9.
        levels.forEachIndexed { s, level -> ShadowMediaMetadataRetriever.addScaledFrame(source, s * 1_000_000L, 64, 36, gray(level)) }
        val clips = listOf(
            MediaClip("video", video, "urlaub.mp4", 10_000, 64, 36, 0),
            MediaClip("bild", Uri.parse("content://media/external/images/media/2"), "foto.jpg", 600_000, 64, 36, 0, kind = ClipKind.BILD),
        )
        val reports = mutableListOf<AnalysisProgress>()

        val analyses = runBlocking {
            // The budget device class sets the one-second sampling stride the frames above are
            // laid out for.
            VideoAnalyzer(context, RenderStrategies.forClass(DeviceClass.BUDGET)).analyze(clips) { synchronized(reports) { reports += it } }
        }

        val interest = analyses.getValue("video").samples.associate { it.timeMs to it.interest }
        // Ten samples, one per stored frame, from 0 to 9000 ms.
        assertEquals((0L..9_000L step 1_000).toList(), interest.keys.toList())
        // The 0→220 jump at 6 s outscores the 0→40 jump at 3 s, which outscores the unchanged
        // frame at 1 s.
        assertTrue("$interest", interest.getValue(6_000) > interest.getValue(3_000))
        assertTrue("$interest", interest.getValue(3_000) > interest.getValue(1_000))
        assertEquals(interest.getValue(6_000), interest.values.max())
        assertTrue(analyses.getValue("bild").samples.isEmpty())
        assertTrue(reports.any { it.activeClips == listOf("urlaub.mp4") })
        with(reports.last()) {
            assertEquals(1f, fraction)
            // Both clips are complete, but only the video's 10 frames count toward the frame
            // totals.
            assertEquals(listOf(2, 2, 10, 10), listOf(completedClips, totalClips, framesDone, framesTotal))
        }
    }
}
