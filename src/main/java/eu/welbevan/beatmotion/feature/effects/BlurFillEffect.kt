package eu.welbevan.beatmotion.feature.effects

import android.content.Context
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

/**
 * Weichzeichner-Hintergrund: füllt die Fläche außerhalb des Bildbereichs
 * mit einer weichgezeichneten Fassung des Clips.
 */
class BlurFillEffect(
    private val contentWidthFraction: Float,
    private val contentHeightFraction: Float,
) : GlEffect {
    /**
     * useHdr is not passed on. The fractions are clamped inside the program on every frame.
     */
    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
        BlurFillShaderProgram(contentWidthFraction, contentHeightFraction)
}
