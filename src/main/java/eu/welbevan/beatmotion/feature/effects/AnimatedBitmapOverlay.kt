package eu.welbevan.beatmotion.feature.effects

import android.graphics.Bitmap
import androidx.media3.common.OverlaySettings
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.StaticOverlaySettings

/**
 * Beständiges Bild-Overlay, das im Takt animiert.
 *
 * Ein statisches [androidx.media3.effect.BitmapOverlay] hat feste
 * [StaticOverlaySettings]. Hier dagegen liefert [getOverlaySettings] pro
 * Frame neue Werte: Skalierung, Deckkraft oder Drehung schwingen im
 * Schlagrhythmus. Die Zeit kommt als `presentationTimeUs` herein und wird
 * relativ zum Segmentanfang gemessen.
 */
class AnimatedBitmapOverlay(
    private val bitmap: Bitmap,
    private val anchorX: Float,
    private val anchorY: Float,
    private val baseRotation: Float,
    private val baseScale: Float,
    private val animation: OverlayAnimation,
    private val beatIntervalUs: Long,
    private val segmentStartUs: Long,
) : BitmapOverlay() {

    private val clock = RelativeClock()
    /** Statische Settings für [OverlayAnimation.KEINE] — einmal gebaut, nicht pro Frame. */
    private val staticSettings =
        settings(scale = baseScale, alpha = 1f, rotation = baseRotation)

    override fun getBitmap(presentationTimeUs: Long): Bitmap = bitmap

    override fun getOverlaySettings(presentationTimeUs: Long): OverlaySettings {
        // KEINE returns the one prebuilt settings object, so no builder runs per frame for
        // overlays without animation.
        if (animation == OverlayAnimation.KEINE) return staticSettings
        // The phase depends on segmentStartUs as well as the frame time, so overlays with
        // different segment starts can be at different points of the beat.
        val t = segmentStartUs + clock.relativeUs(presentationTimeUs)
        return when (animation) {
            // Takt-Puls: die Skalierung federt im Beat in die Basisgröße zurück.
            OverlayAnimation.PULS -> {
                val bump = TransitionRamp.pingPong(t, beatIntervalUs)
                // Example: with bump 0.5 the scale is baseScale * 1.09; with bump 1 it is
                // baseScale * 1.18.
                settings(scale = baseScale * (1f + PULSE_AMOUNT * bump))
            }
            // Sanftes Ein-/Ausblenden über [FADE_BEATS] Takte.
            OverlayAnimation.EINBLENDEN -> {
                val phase = TransitionRamp.pingPong(t, beatIntervalUs * FADE_BEATS.toLong())
                // Alpha never drops below 0.05. With 500 ms beats, one fade period is 8 * 500 ms =
                // 4 s.
                settings(alpha = TransitionRamp.easeOut(phase).coerceIn(0.05f, 1f))
            }
            // Pendeln um den Basis-Drehwert (Periode = zwei Takte).
            OverlayAnimation.WACKELN -> {
                val phase = TransitionRamp.pingPong(t, beatIntervalUs * 2)
                // For phase 0 to 1, the offset runs from (0 - 0.5) * 2 * 5 = -5 degrees to +5
                // degrees.
                settings(rotation = baseRotation + (phase - 0.5f) * 2f * WOBBLE_DEGREES)
            }
            // This branch is unreachable because of the early return, but the when must still be
            // exhaustive.
            OverlayAnimation.KEINE -> staticSettings
        }
    }

    /**
     * Each call builds fresh settings. Any omitted value falls back to the base scale, full
     * opacity or the base rotation.
     */
    private fun settings(
        scale: Float = baseScale,
        alpha: Float = 1f,
        rotation: Float = baseRotation,
    ): StaticOverlaySettings = StaticOverlaySettings.Builder()
        .setBackgroundFrameAnchor(anchorX, anchorY)
        .setOverlayFrameAnchor(0f, 0f) // Bitmap-Mitte nach [anchor] setzen
        .setScale(scale, scale)
        .setAlphaScale(alpha)
        .setRotationDegrees(rotation)
        .build()

    private companion object {
        const val PULSE_AMOUNT = 0.18f     // bis zu 18 % Vergrößerung im Takt
        const val FADE_BEATS = 8           // Periode des Ein-/Ausblendens in Takten
        const val WOBBLE_DEGREES = 5f      // Wackel-Amplitude
    }
}
