/*
 * Lists the motion patterns an overlay can use, each with a string resource for its label.
 */
package eu.welbevan.beatmotion.feature.effects

import androidx.annotation.StringRes

import eu.welbevan.beatmotion.R

/** Bewegungsfigur einer Textebene über der Zeit. */
enum class OverlayAnimation(@StringRes val labelRes: Int) {
    KEINE(R.string.anim_none),
    PULS(R.string.anim_pulse),
    EINBLENDEN(R.string.anim_fade),
    WACKELN(R.string.anim_wobble);

    companion object {
        /**
         * Matches the exact enum name; a null or unknown name falls back to KEINE instead of
         * throwing.
         */
        fun fromName(name: String?): OverlayAnimation =
            entries.firstOrNull { it.name == name } ?: KEINE
    }
}
