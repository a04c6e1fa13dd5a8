package eu.welbevan.beatmotion.feature.effects

import android.graphics.Matrix
import androidx.media3.effect.MatrixTransformation

/**
 * Langsame Kamerafahrt über einem Segment per [MatrixTransformation]:
 * durch Zoomen oder Verschieben der Matrix bewegt sich der Bildausschnitt.
 */
class KenBurnsEffect(
    /** Dauer des Segments (für die Rampe von 0..1). */
    private val segmentDurationUs: Long,
    private val mode: Mode,
) : MatrixTransformation {

    enum class Mode { ZOOM_IN, ZOOM_OUT, PAN_LEFT, PAN_RIGHT }

    private val clock = RelativeClock()

    override fun getMatrix(presentationTimeUs: Long): Matrix {
        val progress = TransitionRamp.progress(clock.relativeUs(presentationTimeUs), segmentDurationUs)
        val matrix = Matrix()
        when (mode) {
            Mode.ZOOM_IN -> {
                // Scale grows linearly from 1.0 to 1.12 over the segment; ZOOM_OUT runs the same
                // ramp backwards.
                val scale = 1f + ZOOM_RANGE * progress
                matrix.setScale(scale, scale)
            }
            Mode.ZOOM_OUT -> {
                val scale = 1f + ZOOM_RANGE * (1f - progress)
                matrix.setScale(scale, scale)
            }
            // Scale stays fixed at 1.12 while the shift grows to 0.12. The two pan modes differ
            // only in the shift's sign.
            Mode.PAN_LEFT -> {
                val scale = 1f + ZOOM_RANGE
                matrix.setScale(scale, scale)
                matrix.postTranslate(-ZOOM_RANGE * progress, 0f)
            }
            Mode.PAN_RIGHT -> {
                val scale = 1f + ZOOM_RANGE
                matrix.setScale(scale, scale)
                matrix.postTranslate(ZOOM_RANGE * progress, 0f)
            }
        }
        return matrix
    }

    private companion object {
        // 12 % Skalenänderung bzw. Verschiebung über das ganze Segment.
        const val ZOOM_RANGE = 0.12f
    }
}
