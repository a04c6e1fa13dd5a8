/*
 * Defines the coarse overlay placements as anchor coordinates, each with a label resource.
 */
package eu.welbevan.beatmotion.feature.effects

import androidx.annotation.StringRes

import eu.welbevan.beatmotion.R

/** Grobe Ankerposition einer Textebene im Bild. */
enum class OverlayPosition(@StringRes val labelRes: Int, val anchorX: Float, val anchorY: Float) {
    /**
     * Every anchor keeps x at 0. The y values are symmetric around MITTE: OBEN sits at +0.72 and
     * UNTEN at -0.72.
     */
    OBEN(R.string.overlay_top, anchorX = 0f, anchorY = 0.72f),
    MITTE(R.string.overlay_middle, anchorX = 0f, anchorY = 0f),
    UNTEN(R.string.overlay_bottom, anchorX = 0f, anchorY = -0.72f);

    companion object {
        /**
         * A null or unknown name falls back to UNTEN.
         */
        fun fromName(name: String?): OverlayPosition =
            entries.firstOrNull { it.name == name } ?: UNTEN
    }
}
