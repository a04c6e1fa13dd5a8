package eu.welbevan.beatmotion.feature.effects

import androidx.media3.effect.RgbMatrix

/**
 * Blendet aus Schwarz ein: über [fadeUs] steigt der Faktor, mit dem die
 * Farbkanäle skaliert werden, von 0 auf 1.
 */
class FadeInEffect(private val fadeUs: Long) : RgbMatrix {

    private val clock = RelativeClock()

    override fun getMatrix(presentationTimeUs: Long, useHdr: Boolean): FloatArray {
        // gain scales R, G and B alike: 0 gives black and 1 leaves the frame unchanged.
        val gain = TransitionRamp.easeOut(
            TransitionRamp.progress(clock.relativeUs(presentationTimeUs), fadeUs),
        )
        // Farbmatrix, die jeden Farbkanal mit demselben Faktor skaliert; Alpha bleibt.
        return floatArrayOf(
            gain, 0f, 0f, 0f,
            0f, gain, 0f, 0f,
            0f, 0f, gain, 0f,
            0f, 0f, 0f, 1f,
        )
    }
}
