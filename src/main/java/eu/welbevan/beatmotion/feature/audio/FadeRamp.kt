package eu.welbevan.beatmotion.feature.audio

import kotlin.math.min

/**
 * Verstärkungsverlauf für ein- und ausblendende Kanten.
 *
 * Liegt als reine Funktion vor dem [FadeAudioProcessor], getrennt von der Audio-Pipeline.
 * Der Verlauf ist linear.
 */
object FadeRamp {

    /**
     * Verstärkungsfaktor 0..1 bei [positionUs] des Ausgabestroms der Dauer [totalUs], mit Fensterdauer
     * [fadeUs] an BEIDEN Enden, höchstens der halben Gesamtdauer.
     */
    fun gainAt(positionUs: Long, totalUs: Long, fadeUs: Long): Float {
        // A non-positive fade or duration disables the ramp, giving gain 1.
        if (fadeUs <= 0L || totalUs <= 0L) return 1f
        // Capped at half the duration so the two ramps meet instead of overlapping. For example,
        // total 1 s with fade 2 s ramps 500 ms each way.
        val fade = min(fadeUs, totalUs / 2)
        return when {
            // Positions outside [0, totalUs) are silent.
            positionUs < 0 || positionUs >= totalUs -> 0f
            positionUs < fade -> positionUs.toFloat() / fade
            positionUs > totalUs - fade -> (totalUs - positionUs).toFloat() / fade
            else -> 1f
        }.coerceIn(0f, 1f)
    }
}
