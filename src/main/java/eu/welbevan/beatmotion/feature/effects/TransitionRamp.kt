package eu.welbevan.beatmotion.feature.effects

import kotlin.math.min

/**
 * Gemeinsame Helfer für zeitbasierte Transitions (Blitz, Zoom, Überblenden).
 */
object TransitionRamp {

    /** Dauer einer Transition: höchstens ein Viertel der Szenendauer, mindestens 1 µs. */
    fun durationUsFor(segmentDurationUs: Long, preferredUs: Long): Long =
        min(preferredUs, segmentDurationUs / 4).coerceAtLeast(1L)

    /** Ease-out-cubic: `1 - (1 - t)^3`. */
    fun easeOut(progress: Float): Float {
        // Clamping keeps the result in 0..1 for any input. For example, t 0.5 gives 0.875.
        val t = progress.coerceIn(0f, 1f)
        val inv = 1f - t
        return 1f - inv * inv * inv
    }

    /** Fortschritt einer Transition ([durationUs] lang) zum Szenen-relativen Zeitpunkt [relativeUs], gekappt auf 0..1. */
    fun progress(relativeUs: Long, durationUs: Long): Float {
        // A zero or negative duration counts as already finished, which also avoids dividing by
        // zero.
        if (durationUs <= 0L) return 1f
        return (relativeUs.toFloat() / durationUs).coerceIn(0f, 1f)
    }

    /**
     * Hin-und-her-Fortschritt (0 → 1 → 0 über einen Zeitzyklus), gespiegelt an
     * der Mitte jedes Zyklus — für Effekte, die sich periodisch ein- und
     * ausblenden statt nur zu starten/zu enden.
     */
    fun pingPong(timeUs: Long, periodUs: Long): Float {
        if (periodUs <= 0L) return 0f
        // `mod` rather than `%` keeps the phase in 0..1 even for negative times. With periodUs
        // 1000, both 250 and 750 give 0.5.
        val phase = timeUs.mod(periodUs).toFloat() / periodUs
        return if (phase < 0.5f) phase * 2f else (1f - phase) * 2f
    }
}
