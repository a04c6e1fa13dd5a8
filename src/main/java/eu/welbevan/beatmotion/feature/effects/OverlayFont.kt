/*
 * Lists the typefaces an overlay can use. Each entry pairs a label resource with a system font
 * family name and a bold flag, so no font files are needed.
 */
package eu.welbevan.beatmotion.feature.effects

import androidx.annotation.StringRes

import eu.welbevan.beatmotion.R

/**
 * Schriftschnitt einer Textebene. Nutzt die Standard-Familien des Systems
 * statt gebündelter Fonts.
 */
enum class OverlayFont(@StringRes val labelRes: Int, internal val family: String, internal val bold: Boolean) {
    /**
     * FETT and SCHLICHT share the sans-serif family and differ only in the bold flag.
     */
    FETT(R.string.font_bold, "sans-serif", bold = true),
    SCHLICHT(R.string.font_plain, "sans-serif", bold = false),
    SCHMAL(R.string.font_condensed, "sans-serif-condensed", bold = true),
    LEICHT(R.string.font_light, "sans-serif-light", bold = false),
    SERIFE(R.string.font_serif, "serif", bold = true),
    SCHREIBMASCHINE(R.string.font_mono, "monospace", bold = true);

    companion object {
        /**
         * A null or unknown name falls back to FETT.
         */
        fun fromName(name: String?): OverlayFont =
            entries.firstOrNull { it.name == name } ?: FETT
    }
}
