package eu.welbevan.beatmotion.feature.video

import eu.welbevan.beatmotion.feature.audio.BeatGrid

/**
 * Diashow ohne Song: ein künstliches Beat-Raster mit genau einem Beat pro Bild, auf das der
 * CutPlanner mit festen acht Achteln je Bild schneidet.
 */
object Slideshow {

    /** Dauer je Bild, wenn [totalMs] auf [count] Bilder verteilt wird; in denselben Grenzen wie die Einstellung je Bild. */
    fun perItemForTotal(totalMs: Long, count: Int): Long =
        (totalMs / count.coerceAtLeast(1)).coerceIn(MIN_PER_ITEM_MS, MAX_PER_ITEM_MS)

    /** Raster mit einem Beat je [perItemMs], ab 0 und [totalMs] lang. */
    fun gridFor(perItemMs: Long, totalMs: Long): BeatGrid {
        val beatMs = perItemMs.coerceAtLeast(1).toDouble()
        // BeatGrid keeps bpm as a Float. Rounded down, a beat would last a hair longer than
        // perItemMs, and the last slide would lose an eighth at the end of the grid.
        val bpm = (60_000.0 / beatMs).toFloat().let { if (60_000.0 / it > beatMs) Math.nextUp(it) else it }
        return BeatGrid(bpm = bpm, confidence = 1f, firstBeatMs = 0L, trackDurationMs = totalMs)
    }

    private const val MIN_PER_ITEM_MS = 1_000L
    private const val MAX_PER_ITEM_MS = 10_000L
}
