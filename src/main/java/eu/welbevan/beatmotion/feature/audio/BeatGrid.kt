package eu.welbevan.beatmotion.feature.audio

import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast

/**
 * Das Beat-Raster eines Songs: ermittelte BPM und der Zeitpunkt des ersten Downbeats. Alles danach
 * hängt mechanisch von diesen beiden Werten ab.
 *
 * Intervalle bleiben als Double — 60000.0/155 ist kein ganzzahliger Millisekunden-Wert, und frühes
 * Abrunden würde sich über viele Beats zu Drift summieren. Auf Millisekunden gerundet wird erst,
 * wenn ein konkreter Zeitpunkt gebraucht wird.
 */
data class BeatGrid(
    val bpm: Float,
    val confidence: Float,
    val firstBeatMs: Long,
    /** Ende der Spur. */
    val trackDurationMs: Long,
) {
    /** Dauer eines Beats in Millisekunden (unabgerundet). */
    val beatIntervalMs: Double get() = 60_000.0 / bpm

    /** Dauer eines 1/8-Intervalls in Millisekunden (unabgerundet). */
    val eighthIntervalMs: Double get() = beatIntervalMs / EIGHTHS_PER_BEAT

    /** Zeitpunkt von Beat [index], ab `firstBeatMs`. */
    fun beatTimeMs(index: Int): Long = subBeatTimeMs(index * EIGHTHS_PER_BEAT)

    /** Zeitpunkt des 1/8-Intervalls [eighths], ab `firstBeatMs`. Beat `n` an 1/8-Index `8n`. */
    fun subBeatTimeMs(eighths: Int): Long = firstBeatMs + (eighths * eighthIntervalMs).roundToLong()

    /** Wie viele Beat-Grid-Punkte innerhalb der Spur liegen (0, wenn die Spur vor dem ersten Beat endet). */
    val beatCount: Int
        get() {
            // Returns 0 when the track ends at or before the first beat, so the count is never
            // negative.
            if (trackDurationMs <= firstBeatMs) return 0
            // The +1 counts the beat at firstBeatMs itself. For example, 120 BPM (500 ms) with the
            // first beat at 0 and a duration of 2000 ms gives floor(4) + 1 = 5 beats.
            return floor((trackDurationMs - firstBeatMs) / beatIntervalMs).toInt() + 1
        }

    /** Index des Beat-Grid-Punkts, der `timeMs` am nächsten liegt. */
    fun nearestBeatIndex(timeMs: Long): Int = ((timeMs - firstBeatMs) / beatIntervalMs).roundToInt()

    /** `timeMs` auf den nächsten Beat-Grid-Punkt gesnappt, nie vor den ersten Beat. */
    fun snapToBeat(timeMs: Long): Long = beatTimeMs(nearestBeatIndex(timeMs).coerceAtLeast(0))

    /**
     * Eight eighths per beat, so beat n is always eighth index 8n and beatTimeMs and subBeatTimeMs
     * agree.
     */
    private companion object {
        /** Anzahl 1/8-Intervalle pro Beat. */
        const val EIGHTHS_PER_BEAT = 8
    }
}
