package eu.welbevan.beatmotion.feature.effects

import android.graphics.Matrix
import androidx.media3.effect.MatrixTransformation

/**
 * Verschiebt den zentriert zugeschnittenen Bildausschnitt um einen Faktor
 * auf jeder Achse.
 */
class CropOffsetEffect(
    /** -1 bis 1: negativ zeigt nach links, positiv nach rechts. */
    private val offsetX: Float,
    /** -1 bis 1; positiv zeigt im Anzeigekoordinatensystem nach oben. */
    private val offsetY: Float,
    /** So weit darf das Quellbild an der jeweiligen Kante über den Rand greifen. */
    private val overshootX: Float,
    private val overshootY: Float,
) : MatrixTransformation {

    override fun getMatrix(presentationTimeUs: Long): Matrix =
        Matrix().apply {
            // The offset is clamped to -1..1, so the shift never exceeds the overshoot. For
            // example, offsetX 0.5 with overshootX 0.2 moves by 0.1.
            postTranslate(
                offsetX.coerceIn(-1f, 1f) * overshootX,
                offsetY.coerceIn(-1f, 1f) * overshootY,
            )
        }
}
