package eu.welbevan.beatmotion.feature.audio

import kotlin.math.roundToInt

/**
 * Glatte, auf [0, 1] normierte Energiekurve bei fester Rate.
 *
 * Normiert relativ zu den leisen und lauten Abschnitten der Spur, nicht absolut. Eine Ballade und ein Club-Track
 * nutzen so beide die ganze Skala.
 */
class EnergyProfile(
    val values: FloatArray,
    val rateHz: Float,
    /** Zeitpunkte erkannter Drops, ms. */
    val dropsMs: List<Long>,
) {
    val isEmpty: Boolean get() = values.isEmpty()

    /** Energie 0..1 bei [timeMs]. Wenn keine Hüllkurve vorliegt, neutral. */
    fun at(timeMs: Long): Float {
        if (values.isEmpty()) return NEUTRAL
        // Rounds to the nearest frame and clamps, so times before the start or past the end return
        // the first or last value.
        val index = ((timeMs / 1000.0) * rateHz).roundToInt()
        return values[index.coerceIn(0, values.lastIndex)]
    }

    /** Mittlere Energie über das Fenster [fromMs, toMs]. */
    fun meanBetween(fromMs: Long, toMs: Long): Float {
        // An empty profile or an empty or reversed window returns NEUTRAL.
        if (values.isEmpty() || toMs <= fromMs) return NEUTRAL
        val from = ((fromMs / 1000.0) * rateHz).roundToInt().coerceIn(0, values.lastIndex)
        // to is clamped to at least from, so at least one value is averaged.
        val to = ((toMs / 1000.0) * rateHz).roundToInt().coerceIn(from, values.lastIndex)
        var sum = 0f
        for (i in from..to) sum += values[i]
        return sum / (to - from + 1)
    }

    /** Erster Drop nach [afterMs], oder null, wenn keiner bekannt ist. */
    fun nextDropAfter(afterMs: Long): Long? = dropsMs.firstOrNull { it > afterMs }

    companion object {
        const val NEUTRAL = 0.5f
        /**
         * EMPTY has no values, so at and meanBetween always return NEUTRAL for it.
         */
        val EMPTY = EnergyProfile(FloatArray(0), 1f, emptyList())
    }
}
