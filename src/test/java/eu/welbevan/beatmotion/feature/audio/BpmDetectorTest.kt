/*
 * Checks beat detection from start to finish on synthetic click tracks. A click track with a known
 * tempo and first click is installed at one content uri, then decoded and analysed under the
 * render strategy of every device class. The resulting grid is compared with the known tempo,
 * click phase and length. A second test passes the detected grid and energy to the cut planner and
 * walks the plan to check that every cut starts exactly on a sub-beat of that grid.
 */
package eu.welbevan.beatmotion.feature.audio

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import eu.welbevan.beatmotion.feature.common.RenderStrategies
import eu.welbevan.beatmotion.feature.device.DeviceClass
import eu.welbevan.beatmotion.feature.video.ClipMaterial
import eu.welbevan.beatmotion.feature.video.CutLimits
import eu.welbevan.beatmotion.feature.video.CutPlanner
import eu.welbevan.beatmotion.testing.TestMedia
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BpmDetectorTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Both tests install their own click track at this uri before detecting, so neither depends on
     * the other's audio.
     */
    private val song = Uri.parse("content://media/external/audio/media/7")

    /**
     * detect suspends, so it runs blocking; a new detector and decoder are built on each call.
     */
    private fun detect(deviceClass: DeviceClass): SongAnalysis = runBlocking {
        BpmDetector(AudioDecoder(context)).detect(song, RenderStrategies.forClass(deviceClass))
    }

    @Test
    fun findsTempoAndFirstBeatOfAClickTrack() {
        TestMedia.installSong(context, song, TestMedia.clickTrack(bpm = 128.0, firstBeatMs = 300, durationMs = 20_000))
        for (deviceClass in DeviceClass.entries) {
            val grid = detect(deviceClass).grid
            assertEquals("$deviceClass bpm", 128f, grid.bpm, 1.5f)
            // the first beat may be any beat of the grid: its phase must match the clicks
            val phase = (grid.firstBeatMs - 300).toDouble().mod(60_000.0 / 128)
            // Both ends of the interval mean "on a click", so the check allows 40 ms on either
            // side of the wrap.
            assertTrue("$deviceClass phase $phase", phase < 40 || phase > 60_000.0 / 128 - 40)
            assertEquals(20_000L, grid.trackDurationMs)
        }
    }

    @Test
    fun cutPlanLiesOnTheDetectedGridWithinTheLimit() {
        TestMedia.installSong(context, song, TestMedia.clickTrack(bpm = 100.0, firstBeatMs = 500, durationMs = 30_000))
        val analysis = detect(DeviceClass.MID_RANGE)
        val clips = listOf(ClipMaterial("a", 8_000), ClipMaterial("b", 12_000), ClipMaterial("c", 600_000, isImage = true))
        // The planner gets the 30 s song length but a 15 s cap on the total, so it can use only
        // part of the song.
        val plan = CutPlanner.plan(clips, emptyMap(), analysis.grid, 30_000, CutLimits(maxTotalDurationMs = 15_000, energy = analysis.energy))

        assertTrue(plan.segments.size > 2)
        assertTrue(plan.totalDurationMs <= 15_000)
        // The cursor starts at the plan's audio start and adds each segment's duration, so it
        // always holds the start time of the current cut.
        var cursor = plan.audioStartMs
        for (segment in plan.segments) {
            val beats = (cursor - analysis.grid.firstBeatMs) / analysis.grid.eighthIntervalMs
            // Each cut must lie a whole number of eighth intervals after the first beat, within
            // 0.05 of an interval.
            assertTrue("cut at $cursor off the grid", abs(beats - Math.round(beats)) < 0.05)
            // This is exact equality, so the segment durations must add up to the grid's sub-beat
            // times with no rounding drift.
            assertEquals(analysis.grid.subBeatTimeMs(segment.subBeatIndex), cursor)
            cursor += segment.durationMs
        }
    }
}
