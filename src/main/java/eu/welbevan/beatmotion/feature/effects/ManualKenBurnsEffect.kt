/*
 * Moves the frame step by step along a given `KenBurnsMove` over a segment: for each frame, the
 * segment progress sets a scale and an offset on the matrix.
 */
package eu.welbevan.beatmotion.feature.effects

import android.graphics.Matrix
import androidx.media3.effect.MatrixTransformation
import eu.welbevan.beatmotion.feature.video.KenBurnsMove

/**
 * Ken-Burns-Bewegung nach einer vorgegebenen [KenBurnsMove]: Skalierung und
 * Versatz folgen dem Fortschritt im Segment.
 */
class ManualKenBurnsEffect(
    private val segmentDurationUs: Long,
    private val move: KenBurnsMove,
) : MatrixTransformation {

    private val clock = RelativeClock()

    /**
     * The scale is set first and the translation is added after it, so the offset is applied after
     * scaling and is not scaled itself.
     */
    override fun getMatrix(presentationTimeUs: Long): Matrix {
        val progress = TransitionRamp.progress(clock.relativeUs(presentationTimeUs), segmentDurationUs)
        val scale = move.scaleAt(progress)
        val (offsetX, offsetY) = move.offsetAt(progress)
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        matrix.postTranslate(offsetX, offsetY)
        return matrix
    }
}
