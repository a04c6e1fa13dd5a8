package eu.welbevan.beatmotion.feature.ui

import kotlin.ranges.coerceIn

/**
 * Coordinate math for the text overlay: screen pixels to and from the
 * normalized anchor.
 */
object OverlayCoordinates {
    /**
     * Pixels (top-left origin, y down) → anchor (x right, y up), clamped to [-1, 1].
     * A not-yet-measured container (size 0) maps to the centre.
     */
    fun toAnchor(px: Float, py: Float, width: Float, height: Float): Pair<Float, Float> {
        // Also guards the divisions below. A zero size would give infinity or NaN.
        if (width <= 0f || height <= 0f) return 0f to 0f
        // Example: px 75 in width 100 gives 0.5. px 150 gives 2, which is clamped to 1.
        val x = (px / width * 2f - 1f).coerceIn(-1f, 1f)
        // The y axis is flipped: py 25 in height 100 gives 0.5.
        val y = (1f - py / height * 2f).coerceIn(-1f, 1f)
        return x to y
    }

    /** Anchor → pixels (inverse of [toAnchor], unclamped). */
    fun toPixels(anchorX: Float, anchorY: Float, width: Float, height: Float): Pair<Float, Float> {
        // Example: anchor (0.5, 0.5) in 100×100 gives (75, 25). Out-of-range anchors give pixels
        // outside the box.
        val px = (anchorX + 1f) / 2f * width
        val py = (1f - anchorY) / 2f * height
        return px to py
    }
}
