package eu.welbevan.beatmotion.feature.effects

import android.graphics.Matrix

import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.MatrixTransformation

/**
 * Zoom-Transition: die neue Szene startet leicht vergrößert und geht mit
 * Ease-out auf Normalgröße zurück, als MatrixTransformation.
 */
@UnstableApi
class ZoomInEffect(private val durationUs: Long) : MatrixTransformation {

    private val clock = RelativeClock()

    override fun getMatrix(presentationTimeUs: Long): Matrix {
        val relative = clock.relativeUs(presentationTimeUs)
        val progress = TransitionRamp.easeOut(TransitionRamp.progress(relative, durationUs))
        // Scale runs from 1.18 down to 1.0. For example, eased progress 0.5 gives 1.09, and after
        // durationUs it stays at 1.0.
        val scale = START_SCALE - (START_SCALE - 1f) * progress
        return Matrix().apply { setScale(scale, scale) }
    }

    private companion object {
        const val START_SCALE = 1.18f
    }
}
