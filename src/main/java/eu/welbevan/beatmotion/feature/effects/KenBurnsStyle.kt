package eu.welbevan.beatmotion.feature.effects

import androidx.annotation.StringRes
import eu.welbevan.beatmotion.R

/** Ken-Burns-Stil mit Anzeigetext. */
enum class KenBurnsStyle(@StringRes val labelRes: Int) {
    /** Kein Zoom. */
    KEINE(R.string.kenburns_off),

    /** Langsames Hereinzoomen. */
    ZOOM_HINEIN(R.string.kenburns_in),

    /** Langsames Herauszoomen. */
    ZOOM_HERAUS(R.string.kenburns_out),

    /** Schwenk. */
    SCHWENK(R.string.kenburns_pan),

    /** Wechselnde Bewegung. */
    ABWECHSELND(R.string.varying),
    ;

    /**
     * Names match exactly and case-sensitively. Renaming an entry makes stored names fall back to
     * KEINE.
     */
    companion object {
        /** Unbekannte oder fehlende Namen ergeben [KEINE]. */
        fun fromName(name: String?): KenBurnsStyle =
            entries.firstOrNull { it.name == name } ?: KEINE
    }
}
