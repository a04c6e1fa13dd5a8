package eu.welbevan.beatmotion.feature.effects

import android.graphics.Matrix

import androidx.media3.effect.MatrixTransformation

/**
 * Dreht das Bild zu Beginn aus einer Schräglage gerade und vergrößert es dabei
 * über das Bildmaß hinaus, damit beim Kippen keine leere Ecke sichtbar wird.
 * Mit [clockwise] wechselt der Drehsinn.
 */
class RotateInEffect(
    private val durationUs: Long,
    private val clockwise: Boolean,
) : MatrixTransformation {
    private val clock = RelativeClock()

    override fun getMatrix(presentationTimeUs: Long): Matrix {
        val progress = TransitionRamp.progress(clock.relativeUs(presentationTimeUs), durationUs)
        val eased = TransitionRamp.easeOut(progress)
        val remaining = 1f - eased
        // Drehsinn nach [clockwise]; am Ende steht das Bild gerade.
        val degrees = START_DEGREES * remaining * if (clockwise) 1f else -1f
        // Am Ende ohne Überhang, Skalierung 1.
        val scale = 1f + (COVER_SCALE - 1f) * remaining
        return Matrix().apply {
            // Scale is set first and the rotation appended, so the rotation acts on the enlarged
            // image.
            setScale(scale, scale)
            postRotate(degrees)
        }
    }

    private companion object {
        const val START_DEGREES = 14f

        // Überhang, damit beim Drehen keine Ecke frei wird.
        const val COVER_SCALE = 1.32f
    }
}
