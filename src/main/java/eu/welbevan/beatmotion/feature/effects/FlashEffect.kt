package eu.welbevan.beatmotion.feature.effects

import androidx.media3.effect.RgbMatrix

/**
 * Blitz zum Szenenstart: das Bild beginnt weiß und klingt über [flashUs] zur normalen
 * Farbe ab.
 */
class FlashEffect(private val flashUs: Long) : RgbMatrix {

    private val clock = RelativeClock()

    override fun getMatrix(presentationTimeUs: Long, useHdr: Boolean): FloatArray {
        // white 1 gives a white frame, 0 leaves it unchanged.
        val white = 1f - TransitionRamp.easeOut(
            TransitionRamp.progress(clock.relativeUs(presentationTimeUs), flashUs),
        )
        val keep = 1f - white
        // Spaltenweise: die vierte Spalte addiert den Weißanteil zu jedem Farbkanal; Alpha bleibt.
        return floatArrayOf(
            keep, 0f, 0f, 0f,
            0f, keep, 0f, 0f,
            0f, 0f, keep, 0f,
            white, white, white, 1f,
        )
    }
}
