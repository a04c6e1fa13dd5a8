package eu.welbevan.beatmotion.feature.video

import eu.welbevan.beatmotion.data.model.MediaClip
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: kotlin.random (CutPlanner) probes android.os.Build, which breaks outside it.
@RunWith(RobolectricTestRunner::class)
class SlideshowTest {

    @Test
    fun gridHasOneBeatPerSlide() {
        // 30 s over 7 slides: 4285 ms each, a length that is no whole number of beats per minute
        val perItemMs = Slideshow.perItemForTotal(30_000, 7)
        val grid = Slideshow.gridFor(perItemMs, 7 * perItemMs)
        val slides = (1..7).map { ClipMaterial("bild$it", MediaClip.IMAGE_VIRTUAL_DURATION_MS, isImage = true) }
        val plan = CutPlanner.plan(
            slides, emptyMap(), grid, grid.trackDurationMs,
            CutLimits(maxTotalDurationMs = grid.trackDurationMs, pattern = listOf(8), fixedCadence = true, dynamicMix = false),
        )

        assertEquals(4_285L, perItemMs)
        assertEquals(slides.map { it.id }.toSet(), plan.segments.map { it.clipId }.toSet())
        plan.segments.forEachIndexed { i, segment ->
            assertEquals(8 * i, segment.subBeatIndex)
            assertEquals(perItemMs, segment.durationMs)
        }
        // the per-slide length stays within the 1–10 s of the per-slide setting
        assertEquals(1_000L, Slideshow.perItemForTotal(30_000, 40))
        assertEquals(10_000L, Slideshow.perItemForTotal(60_000, 2))
    }
}
