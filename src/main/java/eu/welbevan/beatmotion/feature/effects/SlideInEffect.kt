package eu.welbevan.beatmotion.feature.effects

import android.graphics.Matrix

import androidx.media3.effect.MatrixTransformation

/**
 * Schiebt das Bild waagerecht herein, je nach [fromLeft] von links oder rechts.
 * Nach der Bewegung steht das Bild unverschoben.
 */
class SlideInEffect(
    private val durationUs: Long,
    private val fromLeft: Boolean,
) : MatrixTransformation {
    private val clock = RelativeClock()

    override fun getMatrix(presentationTimeUs: Long): Matrix {
        val progress = TransitionRamp.progress(clock.relativeUs(presentationTimeUs), durationUs)
        // Hereingleiten, ankommen — keine Rückfahrt.
        val offset = (1f - TransitionRamp.easeOut(progress)) * if (fromLeft) -2f else 2f
        return Matrix().apply { postTranslate(offset, 0f) }
    }
}
