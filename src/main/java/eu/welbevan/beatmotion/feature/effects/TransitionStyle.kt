/*
 * Lists the clip-to-clip transitions, each with a string resource label, and maps stored names
 * back to a style; ABWECHSELND and UEBERBLENDEN are singled out by flags.
 */
package eu.welbevan.beatmotion.feature.effects

import androidx.annotation.StringRes
import eu.welbevan.beatmotion.R

/** Visuelle Clip-zu-Clip-Übergänge — Transition glättet, Cut bleibt hart. */
enum class TransitionStyle(@StringRes val labelRes: Int) {
    HARTER_SCHNITT(R.string.transition_hard),
    BLENDE(R.string.transition_fade),
    SLIDE(R.string.transition_slide),
    ZOOM(R.string.transition_zoom),
    BLITZ(R.string.transition_flash),
    DREHUNG(R.string.transition_rotate),
    UEBERBLENDEN(R.string.transition_dissolve),

    /** Wechselnde Übergangsstile. */
    ABWECHSELND(R.string.varying);

    val isVariety: Boolean get() = this == ABWECHSELND

    /** Überblenden braucht zwei Spuren. */
    val needsTwoTracks: Boolean get() = this == UEBERBLENDEN

    companion object {
        /**
         * The name must match exactly, case included; any unknown name falls back to
         * HARTER_SCHNITT instead of throwing like valueOf.
         */
        fun fromName(name: String): TransitionStyle =
            values().firstOrNull { it.name == name } ?: HARTER_SCHNITT
    }
}
