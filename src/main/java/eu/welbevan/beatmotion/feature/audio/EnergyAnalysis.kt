/*
 * Turns an onset envelope into an EnergyProfile. The envelope is first smoothed with a centred
 * moving average about 1.5 s wide. It is then rescaled to 0..1 between its 5th and 95th
 * percentiles and scanned for sudden rises, which are reported as drop times in ms. Envelopes with
 * fewer than 8 values or a non-positive rate yield EnergyProfile.EMPTY.
 */
package eu.welbevan.beatmotion.feature.audio

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Wertet die Energie-Hüllkurve aus.
 *
 * Fertigt aus robusten Grundprimitiven: gleitendes Mittel und Perzentil-Normalisierung. Perzentil statt
 * Maximum, damit ein einzelner lauter Schlag die Skala nicht zusammendrückt.
 */
object EnergyAnalysis {

    /** Fenster für die Glättung, ms. */
    private const val SMOOTH_MS = 1_500L

    /**
     * A drop needs a level of at least DROP_FLOOR and a rise of at least DROP_RISE over the mean
     * of the preceding LOOKBACK_MS. Two drops lie at least MIN_DROP_GAP_MS apart.
     */
    private const val LOOKBACK_MS = 6_000L
    private const val DROP_RISE = 0.22f
    private const val DROP_FLOOR = 0.55f
    private const val MIN_DROP_GAP_MS = 12_000L

    fun from(envelope: Envelope): EnergyProfile {
        if (envelope.size < 8 || envelope.rateHz <= 0f) return EnergyProfile.EMPTY

        // At 86 Hz the window is 1.5 × 86 = 129 values.
        val window = max(1, (SMOOTH_MS / 1000.0 * envelope.rateHz).roundToInt())
        val smoothed = normalize(movingAverage(envelope.values, window))
        return EnergyProfile(smoothed, envelope.rateHz, findDrops(smoothed, envelope.rateHz))
    }

    /** Gleitender Mittelwert mit rollender Summe — linear in der Signallänge. */
    internal fun movingAverage(values: FloatArray, window: Int): FloatArray {
        // Returns a copy even here, so the result never aliases the input.
        if (values.isEmpty() || window <= 1) return values.copyOf()
        // The span is 2·half+1 values, so an even window of 4 covers 5, and fewer at the edges.
        val half = window / 2
        val out = FloatArray(values.size)
        var sum = 0.0
        var lo = 0
        var hi = -1
        for (i in values.indices) {
            val wantLo = max(0, i - half)
            val wantHi = min(values.lastIndex, i + half)
            // lo and hi only move forward, so each value is added once and removed once.
            while (hi < wantHi) sum += values[++hi]
            while (lo < wantLo) sum -= values[lo++]
            out[i] = (sum / (hi - lo + 1)).toFloat()
        }
        return out
    }

    /** Auf [0,1] normieren, 5./95. Perzentil als Grenzen. */
    internal fun normalize(values: FloatArray): FloatArray {
        if (values.isEmpty()) return values
        val sorted = values.sortedArray()
        // With 100 values, the bounds are sorted[5] and sorted[95].
        val floor = sorted[(sorted.size * 0.05).toInt().coerceIn(0, sorted.lastIndex)]
        val top = sorted[(sorted.size * 0.95).toInt().coerceIn(0, sorted.lastIndex)]
        val range = top - floor
        val out = FloatArray(values.size)
        // A flat curve maps entirely to 0.5, the same value as EnergyProfile.NEUTRAL.
        if (range <= 1e-6f) {
            for (i in out.indices) out[i] = 0.5f
            return out
        }
        for (i in values.indices) {
            out[i] = ((values[i] - floor) / range).coerceIn(0f, 1f)
        }
        return out
    }

    internal fun findDrops(values: FloatArray, rateHz: Float): List<Long> {
        if (values.isEmpty() || rateHz <= 0f) return emptyList()

        val lookback = max(1, (LOOKBACK_MS / 1000.0 * rateHz).roundToInt())
        val gap = (MIN_DROP_GAP_MS / 1000.0 * rateHz).roundToInt()
        val drops = mutableListOf<Long>()
        // Starting at -gap lets the first candidate pass the spacing check.
        var lastAt = -gap

        for (i in lookback until values.size) {
            if (i - lastAt < gap) continue
            if (values[i] < DROP_FLOOR) continue

            var mean = 0f
            for (j in i - lookback until i) mean += values[j]
            mean /= lookback

            // For example, a mean of 0.40 and a value of 0.65 give a rise of 0.25 ≥ 0.22, so index
            // i is stored as i/rate·1000 ms, truncated.
            if (values[i] - mean >= DROP_RISE) {
                drops += (i / rateHz.toDouble() * 1000.0).toLong()
                lastAt = i
            }
        }
        return drops
    }
}
